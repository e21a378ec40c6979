/*
 * Supplies the contents of a Google Map marker's info window. getInfoWindow returns null, so the
 * map keeps its default frame and asks getInfoContents, which inflates the layout and renders the
 * marker's tag as HTML.
 */
package gr.cytaza.agrinio;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * The map's info window: shows the HTML of the marker's InfoWindowData inside the map's default
 * window frame.
 */
public class CustomInfoWindowGoogleMap implements GoogleMap.InfoWindowAdapter {

    private Context context;

    public CustomInfoWindowGoogleMap(Context ctx) {
        context = ctx;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_info_window, null);

        // Precondition: each marker shown with this adapter carries an InfoWindowData tag.
        InfoWindowData infoWindowData = (InfoWindowData) marker.getTag();

        TextView info = (TextView) view.findViewById(R.id.info_html);
        info.setText(Html.fromHtml(infoWindowData.getHTML()));

        return view;
    }
}
