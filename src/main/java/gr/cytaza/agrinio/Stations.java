/*
 * Holds one bike station's data exactly as the strings found in the server's JSON;
 * StationsActivity.showStations creates the objects and StationsAdapter reads them.
 */
package gr.cytaza.agrinio;

public class Stations {

    String station_id;
    String station_label;
    String available_bikes;
    String available_bikes_amea;
    String available_slots;
    String total_slots;
    String lat;
    String lng;

    /**
     * The values are stored unparsed, so counts such as "0" or "1" are later compared as text.
     * Fields missing from the JSON arrive here as "" because optString supplies them.
     */
    public Stations(String station_id, String station_label, String available_bikes, String available_bikes_amea, String available_slots, String total_slots, String lat, String lng) {
        this.station_id = station_id;
        this.station_label = station_label;
        this.available_bikes = available_bikes;
        this.available_bikes_amea = available_bikes_amea;
        this.available_slots = available_slots;
        this.total_slots = total_slots;
        this.lat = lat;
        this.lng = lng;
    }
    public String getStationID() {
        return this.station_id;
    }
    public String getStationLabel() {
        return this.station_label;
    }
    public String getStationAvailableBikes() {
        return this.available_bikes;
    }
    public String getStationAvailableSlots() {
        return this.available_slots;
    }
    public String getStationTotalSlots() {
        return this.total_slots;
    }
    public String getStationAvailableBikesAmea() {
        return this.available_bikes_amea;
    }
    /**
     * The latitude and longitude strings are copied to shared preferences when the station's row
     * is tapped.
     */
    public String getStationLat() {
        return this.lat;
    }
    public String getStationLng() {
        return this.lng;
    }
}
