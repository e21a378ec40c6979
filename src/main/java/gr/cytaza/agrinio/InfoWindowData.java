package gr.cytaza.agrinio;

/**
 * What a station marker's info window shows: the HTML that MapActivity builds for the station.
 */
public class InfoWindowData {

    private String html;

    public String getHTML() {
        return html;
    }

    public void setHTML(String html) {
        this.html = html;
    }
}
