/*
 * Renders each Stations entry as a row showing its label and its bike and slot counts, with
 * singular or plural wording, and turns a tap into a jump to the map. getView inflates a fresh row
 * on every call and builds the texts by comparing the string counts with "0" and "1". The click
 * handler stores the station's StationLat and StationLng in the default shared preferences, then
 * replaces the content fragment with MapActivity. The list and the owning StationsActivity are the
 * ones passed to the constructor.
 */
package gr.cytaza.agrinio;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StationsAdapter extends BaseAdapter {

    private List<Stations> stations = new ArrayList<Stations>();
    private StationsActivity activity;

    public StationsAdapter(List<Stations> stations, StationsActivity activity) {
        // Only the reference is kept, so this is the very list that StationsActivity fills.
        this.stations = stations;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Object getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View oldView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A new row is inflated on each call, and oldView is not reused.
        View theView = inflater.inflate(R.layout.stations_adapter_item, parent, false);

        final Stations item = stations.get(position);

        String availableSlots = "";
        String totalSlots = "";

        String availableB = item.getStationAvailableBikes();
        String availableBA = item.getStationAvailableBikesAmea();
        String availableS = item.getStationAvailableSlots();
        String totalS = item.getStationTotalSlots();

        String text;

        // Counts are compared as strings: only "0" means none, and any other text, including "",
        // counts as some. When both the regular and the amea counts are "0", only the no-bikes
        // string is shown.
        if (availableB.equals("0")&&availableBA.equals("0")){
            text="";
            text+=theView.getResources().getString(R.string.code_no_available_bikes);
        }else{
            text="";
        }

        if (!availableB.equals("0")){
            String amount = availableB;
            String bikesLabel = theView.getResources().getString(R.string.code_available_bikes);
            // "1" selects the singular label, while "3" gives "3 " followed by the plural label.
            if (availableB.equals("1")){
                bikesLabel = theView.getResources().getString(R.string.code_available_bike);
            }
            text+=amount+" "+bikesLabel;
        }

        if (!availableBA.equals("0")) {
            String amountA = availableBA;
            String ameaBikesLabel = theView.getResources().getString(R.string.code_available_bikes_amea);
            if (availableBA.equals("1")) {
                ameaBikesLabel = theView.getResources().getString(R.string.code_available_bike_amea);
            }

            // A newline is added only when a regular-bike line comes first. Counts of "2" and "1"
            // give "2 <bikes>\n1 <amea bike>", while "0" and "1" give only the amea line.
            if (!availableB.equals("0")){
                text+="\n";
            }
            text += amountA + " " + ameaBikesLabel;
        }

        // A "0" count leaves the slot text empty, and "1" swaps the plural wording for the
        // singular.
        if (!availableS.equals("0")){
            availableSlots += availableS+" "+theView.getResources().getString(R.string.code_available_slots);
            if (availableS.equals("1")){
                availableSlots = availableS+" "+theView.getResources().getString(R.string.code_available_slot);
            }
        }

        if (!totalS.equals("0")){
            totalSlots += totalS+" "+theView.getResources().getString(R.string.code_total_slots);
            if (totalS.equals("1")){
                totalSlots = totalS+" "+theView.getResources().getString(R.string.code_total_slot);
            }
        }

        TextView totalSlotsText = theView.findViewById(R.id.totalslots);
        totalSlotsText.setText(totalSlots);

        TextView availableBikesText = theView.findViewById(R.id.availablebikes);
        availableBikesText.setText(text);

        TextView availableSlotsText = theView.findViewById(R.id.availableslots);
        availableSlotsText.setText(availableSlots);

        TextView stationLabel = theView.findViewById(R.id.stationlabel);
        stationLabel.setText(item.getStationLabel());

        // The listener is attached to the whole station layout, so a tap anywhere on the row
        // counts.
        LinearLayout SelectStation = theView.findViewById(R.id.thestation);
        SelectStation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                // The coordinates are stored as the raw strings, which can be "" if they were
                // missing from the JSON.
                editor.putString("StationLat", item.getStationLat());
                editor.putString("StationLng", item.getStationLng());
                editor.apply();

                // The owning fragment's fragment manager is used, and the back stack entry lets
                // Back return to the list.
                android.support.v4.app.FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                transaction.commit();
            }
        });

        return theView;
    }

}
