/*
 * Shows the main map screen of a bike rental app. onCreateView inflates the layout, tints buttons
 * from a stored project color and picks a start point from stored station, user or project
 * coordinates; when the map is ready it draws one marker per station from the StationsInfo JSON in
 * default SharedPreferences. Handlers drive the screen over time: a 1.5 s loop calls setButtons,
 * which shows the button set for the current login, location and rental state and, during a
 * rental, starts the 5 s camera-follow loop in updateMyPosition, while a one-shot 20 s check
 * reloads the fragment if no location has arrived. unlockBike sends a Basic-auth Volley request
 * and reports the result in a dialog, and the lifecycle methods forward to the embedded MapView
 * and stop the refresh loop.
 */
package gr.cytaza.agrinio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.ramotion.paperonboarding.PaperOnboardingFragment;
import com.ramotion.paperonboarding.PaperOnboardingPage;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnLeftOutListener;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

/**
 * got_location, darkerColor, checkUserRentals, isNetworkAvailable and requestQueue are not
 * declared in this class and come from MyFragment; the fields below are the state shared between
 * onCreateView, the timed runnables and the click listeners.
 */
public class MapActivity extends MyFragment {
    /**
     * Follow-mode flag toggled by the btn_update_location button: "1" lets updateMyPosition
     * recenter the camera on the user every 5 s during a rental, "0" leaves the camera alone. Each
     * new instance starts with it off.
     */
    String update_position = "0";
    String checked_info = "0";
    /**
     * Guard for updateMyPosition: it is "1" while the follow loop is scheduled, so the repeated
     * setButtons calls start at most one loop, and it is reset to "0" when the loop finds the view
     * gone.
     */
    String checked_location = "0";
    /**
     * Zoom level used only by the follow loop in updateMyPosition; the other camera moves in this
     * class pass 16 directly.
     */
    int zoom = 16;
    /**
     * Parsed StationsInfo preference, set in onMapReady; the btn_station listener reads its
     * "closest" object later, at click time.
     */
    JSONObject stations_info_json;
    JSONObject geofences_json;
    /**
     * Stroke and fill colors derived from the stored project color in onCreateView, with an opaque
     * red and a translucent red fallback (alpha 0xff and 0x2b) when no color can be parsed.
     */
    int strokeColor;
    int fillColor;
    /**
     * Assigned only inside onMapReady, so it is null until the map has loaded; updateMyPosition
     * and the listeners set later move the camera through it.
     */
    GoogleMap googleMap;
    GoogleMap map;
    /**
     * Embedded map view; because it sits in a fragment, its lifecycle calls are forwarded by hand
     * in onCreateView and in the lifecycle methods at the end of the class.
     */
    MapView mMapView;

    /**
     * Handler and Runnable for the 1.5 s setButtons refresh, kept as fields so onDestroyView and
     * onDestroy can remove the pending callback.
     */
    Handler handler;
    Runnable runnable;

    /**
     * Builds the ten tutorial pages shown by the info button. Page colors alternate between the
     * project color and its darker shade, starting with the project color; the slide resources run
     * 01 to 07, then 10, 11 and 13.
     */
    private ArrayList<PaperOnboardingPage> getDataForOnboarding() {

        // Resource colors become "#" plus the hex of the ARGB int; for example an opaque
        // 0xff336699 gives "#ff336699", which Color.parseColor reads as #AARRGGBB. These are the
        // fallbacks when no stored color parses.
        String projectColor = "#" + Integer.toHexString(ContextCompat.getColor(getContext(), R.color.appMainColor));
        String projectColor_darker = "#" + Integer.toHexString(ContextCompat.getColor(getContext(), R.color.appMainColorDarker));

        // A stored ProjectColor from default preferences overrides the resource colors when it
        // parses.
        String theColor = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("ProjectColor", "");

        try{
            if (theColor!= null){
                // Computed before projectColor is replaced, so if parseColor throws here both
                // variables keep their resource values and the catch below only logs. darkerColor
                // is given the factors 0.8 and 1.0.
                projectColor_darker = "#" + Integer.toHexString(darkerColor(Color.parseColor(theColor), 0.8f, 1.0f));
                projectColor = theColor;
            }
        } catch (Exception e){
            e.printStackTrace();
        }


        PaperOnboardingPage scr1 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_01), getResources().getString(R.string.code_slide_text_01),
                Color.parseColor(projectColor), R.drawable.slide_01, R.drawable.slide_01);
        PaperOnboardingPage scr2 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_02), getResources().getString(R.string.code_slide_text_02),
                Color.parseColor(projectColor_darker), R.drawable.slide_02, R.drawable.slide_02);
        PaperOnboardingPage scr3 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_03), getResources().getString(R.string.code_slide_text_03),
                Color.parseColor(projectColor), R.drawable.slide_03, R.drawable.slide_03);
        PaperOnboardingPage scr4 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_04), getResources().getString(R.string.code_slide_text_04),
                Color.parseColor(projectColor_darker), R.drawable.slide_04, R.drawable.slide_04);
        PaperOnboardingPage scr5 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_05), getResources().getString(R.string.code_slide_text_05),
                Color.parseColor(projectColor), R.drawable.slide_05, R.drawable.slide_05);
        PaperOnboardingPage scr6 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_06), getResources().getString(R.string.code_slide_text_06),
                Color.parseColor(projectColor_darker), R.drawable.slide_06, R.drawable.slide_06);
        PaperOnboardingPage scr7 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_07), getResources().getString(R.string.code_slide_text_07),
                Color.parseColor(projectColor), R.drawable.slide_07, R.drawable.slide_07);
        PaperOnboardingPage scr8 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_10), getResources().getString(R.string.code_slide_text_10),
                Color.parseColor(projectColor_darker), R.drawable.slide_10, R.drawable.slide_10);
        PaperOnboardingPage scr9 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_11),getResources().getString(R.string.code_slide_text_11),
                Color.parseColor(projectColor), R.drawable.slide_11, R.drawable.slide_11);
        PaperOnboardingPage scr10 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_13), getResources().getString(R.string.code_slide_text_13),
                Color.parseColor(projectColor_darker), R.drawable.slide_13, R.drawable.slide_13);

        // List order is page order, so scr1 opens first and scr10 is last; swiping past either end
        // fires the out listeners set in onCreateView.
        ArrayList<PaperOnboardingPage> elements = new ArrayList<>();
        elements.add(scr1);
        elements.add(scr2);
        elements.add(scr3);
        elements.add(scr4);
        elements.add(scr5);
        elements.add(scr6);
        elements.add(scr7);
        elements.add(scr8);
        elements.add(scr9);
        elements.add(scr10);
        return elements;
    }

    /**
     * Builds the screen and starts its timers. Order matters: the handlers and most listeners are
     * set before the map loads, the first-run tutorial may open at once, and all map drawing waits
     * for the getMapAsync callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Gives ApiHelper the hosting activity before anything in this screen uses it; unlockBike
        // later reads its username and password.
        ApiHelper.setupContext(getActivity());

        View myInflatedView = inflater.inflate(R.layout.activity_map, container, false);
        // -------------------------------- //
        checkUserRentals();
        // Reset so the 20 second check below reloads the screen unless a location arrives first.
        // Each new MapActivity schedules its own check, so the reload repeats every 20 seconds
        // until got_location is "1", while the map is still the screen shown.
        got_location = "0";
        // reload the map if no location has arrived after 20 seconds
        Handler UIHandler = new Handler();
        // Runs once, 20 s after the view is created; isAdded keeps it from touching the fragment
        // manager after this fragment has left.
        Runnable TheRunnable = new Runnable() {
            @Override
            public void run() {
                if (!got_location.equals("1") && isAdded()) {
                    try {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                        ft.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        UIHandler.postDelayed(TheRunnable, 20000);


        // Follow-mode toggle: the icon shows the state, red for off and green for on, and
        // update_position carries it to updateMyPosition.
        final ImageButton update_location = (ImageButton) myInflatedView.findViewById(R.id.btn_update_location);
        update_location.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) { // update the position of the map event
                if (update_position.equals("1")){
                    update_location.setImageResource(R.drawable.updatepostionred);
                    update_position = "0";
                }else {
                    update_location.setImageResource(R.drawable.updatepostiongreen);
                    update_position = "1";
                }
            }
        });


        // -------------------------------- //
        handler = new Handler();
        // Reschedules itself after every run, even after an exception, so the loop stops only when
        // onDestroyView or onDestroy removes it.
        runnable = new Runnable(){
            public void run() {
                try {
                    // refresh the buttons every 1.5 seconds
                    setButtons(got_location);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.postDelayed(this, 1500);
            }
        };
        // post runs the first refresh on the next main-loop pass instead of waiting 1.5 s.
        handler.post(runnable);
        // -------------------------------- //
        final PaperOnboardingFragment[] onBoardingFragment = {PaperOnboardingFragment.newInstance(getDataForOnboarding())};


        // check project color
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The stored project color drives the shape colors and the button tints below.
        String theColor = pref.getString("ProjectColor", "");
        // Fallback colors, kept when the stored color is missing or does not parse.
        strokeColor = 0xffde1002;
        fillColor = 0x2bde1002;

        if (theColor != null) {
            try {
                // Stroke keeps full strength while fill gets 0.30 as darkerColor's second factor.
                // parseColor runs again for each use, and the first failure jumps to the catch,
                // skipping every tint after it and leaving those buttons with their layout
                // backgrounds.
                strokeColor = darkerColor(Color.parseColor(theColor), 1.0f, 1.0f);
                fillColor = darkerColor(Color.parseColor(theColor), 1.0f, 0.30f);

                ImageButton btn_go = (ImageButton) myInflatedView.findViewById(R.id.btn_parking);
                btn_go.setBackgroundColor(Color.parseColor(theColor));

                ImageButton btn_unlock = (ImageButton) myInflatedView.findViewById(R.id.btn_unlock_bike);
                btn_unlock.setBackgroundColor(Color.parseColor(theColor));

                Button btn_rental_complete = (Button) myInflatedView.findViewById(R.id.btn_rental_complete);
                btn_rental_complete.setBackgroundColor(Color.parseColor(theColor));

                ImageButton btn_rental_new_qr = (ImageButton) myInflatedView.findViewById(R.id.btn_rental_new_qr);
                btn_rental_new_qr.setBackgroundColor(Color.parseColor(theColor));

                ImageButton btn_rental_new_shake = (ImageButton) myInflatedView.findViewById(R.id.btn_rental_new_shake);
                btn_rental_new_shake.setBackgroundColor(Color.parseColor(theColor));

                Button btn_rental_new = (Button) myInflatedView.findViewById(R.id.btn_rental_new);
                btn_rental_new.setBackgroundColor(Color.parseColor(theColor));

            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // -------------------------------- //
        String PrefProjectLat = pref.getString("ProjectLat", "0");
        // Every coordinate is stored as a string and "0" means not set; the chain further down
        // picks the first pair that is set.
        String PrefProjectLng = pref.getString("ProjectLng", "0");
        String user_latitude = pref.getString("latitude", "0");
        String user_longitude = pref.getString("longitude", "0");
        String station_latitude = pref.getString("StationLat", "0");
        String station_longitude = pref.getString("StationLng", "0");
        // -------------------------------- //
        ImageButton btn_info = (ImageButton) myInflatedView.findViewById(R.id.btn_info);
        // Adds the tutorial over the map rather than replacing it, then sets out listeners so
        // swiping past the first or the last page loads a fresh MapActivity.
        btn_info.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.content_fragment, onBoardingFragment[0]);
                ft.commit();
                // Both directions do the same thing: they replace the content with a new map
                // screen, which also rebuilds the timers and the tutorial fragment.
                onBoardingFragment[0].setOnRightOutListener(new PaperOnboardingOnRightOutListener() {
                    @Override
                    public void onRightOut() {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        ft.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                        ft.commit();
                    }
                });

                // Set leave informing tutorial when leaving to the left
                onBoardingFragment[0].setOnLeftOutListener(new PaperOnboardingOnLeftOutListener() {
                    @Override
                    public void onLeftOut() {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        ft.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                        ft.commit();
                    }
                });
            }
        });
        // check if this is the first run
        // if it is run the app slide info
        String vieved_info = pref.getString("ViewedInfo", "0");
        // The flag is saved before the click, so the tutorial opens by itself only on the first
        // visit while the preference stays set, even if this screen is rebuilt right away.
        if (vieved_info.equals("0")){
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("ViewedInfo", "1");
            editor.apply();
            btn_info.performClick();
        }



        ImageButton btn_map_stations = (ImageButton) myInflatedView.findViewById(R.id.btn_stations);
        // Opens the station list in place of the map and keeps the map on the back stack.
        btn_map_stations.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new StationsActivity()).addToBackStack(null);
                ft.commit();
            }
        });
        // -------------------------------- //


        LatLng my_coordinates = null;

        // Priority is a stored station, then the user's last stored location, then the project
        // center. Each pair needs both values set; for example StationLat "38.62" with StationLng
        // "0" skips the station. The & operator evaluates both sides every time.
        if ((station_latitude.equals("0") == false) & (station_longitude.equals("0") == false)){
            // bring first the station the user just came from
            my_coordinates = new LatLng(Double.parseDouble(station_latitude), Double.parseDouble(station_longitude));
        } else if ((user_latitude.equals("0") == false) & (user_longitude.equals("0") == false)){
            // bring the user to his permitted location
            my_coordinates = new LatLng(Double.parseDouble(user_latitude), Double.parseDouble(user_longitude));
        } else {
            // bring the user to proper booted location
            my_coordinates = new LatLng(Double.parseDouble(PrefProjectLat), Double.parseDouble(PrefProjectLng));
        }


        // build the map here
        this.mMapView = (MapView) myInflatedView.findViewById(R.id.mapView);
        // MapView needs its lifecycle forwarded by the host, and onCreate has to come before
        // getMapAsync below; the saved state lets it restore its own state.
        mMapView.onCreate(savedInstanceState);

        // Resumed here at creation time; the fragment's onPause, onResume and onDestroyView pass
        // the later lifecycle on to mMapView.
        mMapView.onResume(); // needed to get the map to display immediately

        try {
            // Any failure is only logged, and view creation continues.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // -------------------------------- //
        // the map drawings
        final LatLng project_center = my_coordinates;

        // Everything in this callback runs later on the main thread once the map is ready, by
        // which time the timers above may already have ticked.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                // Stored in the field so updateMyPosition and the click listeners can move the
                // camera.
                googleMap = mMap;

                // reposition the location button
                View locationButton = ((View) mMapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
                // Looks up the views with ids 1 and 2 inside the map view and moves the second to
                // the bottom-left: the top and right rules are cleared, bottom and left are set,
                // with 20 px margins. This runs before the permission check, so it applies even
                // without location permission.
                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
                rl.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                rl.setMargins(20, 20, 20, 20);

                // With neither fine nor coarse location granted the callback returns here, so in
                // that case no style, camera move or station markers are applied.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                googleMap.setMyLocationEnabled(true);
                googleMap.setMaxZoomPreference(18);
                // Zoom is limited to 11..18; the 16 used by every camera move in this class falls
                // inside that range.
                googleMap.setMinZoomPreference(11);
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.style_json));

                // go to position
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(project_center) // Sets the center of the map
                        .zoom(16)                   // Sets the zoom
                        .build();                   // Creates a CameraPosition from the builder

                // 2000 ms animation; the null callback means nothing runs when it ends.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);

                // ---------------------------- //

                String stations_info = pref.getString("StationsInfo", "0");

                // A second camera step runs 3 s later. It uses the station pair captured at
                // creation but re-reads the user's location, which may have arrived in the
                // meantime.
                Handler handler = new Handler();
                final String finalStation_latitude = station_latitude;
                final String finalStation_longitude = station_longitude;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LatLng my_coordinates = new LatLng(0.0,0.0);
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                            String PrefUserLat = pref.getString("latitude", "0");
                            String PrefUserLng = pref.getString("longitude", "0");

                            // When a station was used, its stored pair is reset to "0" so the next
                            // map screen centers on the user instead, and the camera stays on the
                            // station.
                            if ((finalStation_latitude.equals("0") == false) & (finalStation_longitude.equals("0") == false)){
                                // bring first the station the user just came from
                                my_coordinates = new LatLng(Double.parseDouble(finalStation_latitude), Double.parseDouble(finalStation_longitude));
                                // clear station location
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("StationLat", "0");
                                editor.putString("StationLng", "0");
                                editor.apply();
                            } else if ((PrefUserLat.equals("0") == false) & (PrefUserLng.equals("0") == false)){
                                // Otherwise the camera moves to the user's current stored
                                // location; when neither pair is set it stays on the project
                                // center.
                                my_coordinates = new LatLng(Double.parseDouble(PrefUserLat), Double.parseDouble(PrefUserLng));
                                // go there
                                final LatLng project_center = my_coordinates;

                                // go to position
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(project_center) // Sets the center of the map
                                        .zoom(16)                   // Sets the zoom
                                        .build();                   // Creates a CameraPosition from the builder

                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, 3000);


                try {
                    // The default "0" is not a JSON object, so with no StationsInfo stored this
                    // throws and the outer catch skips both the markers and the closest-station
                    // button.
                    stations_info_json = new JSONObject(stations_info);

                    try {
                        // A missing or non-array "stations" key only skips the markers; the
                        // closest-station check below still runs because it has its own try.
                        JSONArray stations_array = stations_info_json.getJSONArray("stations");
                        for (int i = 0; i < stations_array.length(); i++) {
                            JSONObject jo_inside = stations_array.getJSONObject(i);
                            Log.wtf("stations_array item", String.valueOf(jo_inside));

                            //Retrieve object data
                            String id = jo_inside.optString("id");
                            // optString yields the counts as text, so every check below compares
                            // strings such as "0" and "1" rather than numbers.
                            String label = jo_inside.optString("label");
                            String available_bikes = jo_inside.optString("available_bikes");
                            String available_bikes_amea = jo_inside.optString("available_bikes_amea");
                            String available_slots = jo_inside.optString("available_slots");
                            String total_slots = jo_inside.optString("total_slots");
                            // optDouble returns NaN for a missing or non-numeric value instead of
                            // throwing.
                            Double lat = jo_inside.optDouble("lat");
                            Double lng = jo_inside.optDouble("lng");

                            // - - - - - - - - - - - - - - - - - - - //

                            IconGenerator iconFactory = new IconGenerator(getContext());
                            iconFactory.setColor(getContext().getResources().getColor(R.color.appMainColor));
                            iconFactory.setTextAppearance(R.style.iconGenText);

                            // Each part is an HTML fragment, and the final text is label, total
                            // slots, bikes, amea bikes, then available slots, so the checks below
                            // only swap or blank single parts.
                            String lbl = "<h2 style=\"width:100%; text-align:center\"><strong>"+label+"</strong></h2>";
                            String av_bikes = "<h1 style=\"width:100%; text-align:center\"><strong><font color='#4f7ca1'>" + available_bikes + "</font></strong></h1><p style=\"width:100%; text-align:center\">"+ getResources().getString(R.string.code_available_bikes_label)+"</p>";
                            String av_bikes_amea = "<h1 style=\"width:100%; text-align:center\"><strong><font color='#4f7ca1'>" + available_bikes_amea + "</font></strong></h1><p style=\"width:100%; text-align:center\">"+ getResources().getString(R.string.code_available_bikes_label_amea)+"</p>";
                            String av_slots = "<br/><h1 style=\"width:100%; text-align:center\"><strong><font color='#4f7ca1'>" + available_slots + "</font></strong></h1><p style=\"width:100%; text-align:center\">"+ getResources().getString(R.string.code_available_slots_label)+"</p>";
                            String to_slots = "<br/><h1 style=\"width:100%; text-align:center\"><strong><font color='#4f7ca1'>" + total_slots + "</font></strong></h1><p style=\"width:100%; text-align:center\">"+ getResources().getString(R.string.code_total_slots_label)+"</p>";


                            // A count of exactly "1" swaps in the singular label string; the same
                            // rule applies to total slots, bikes and amea bikes below.
                            if (available_slots.equals("1")){
                                av_slots = "<br/><h1 style=\"width:100%; text-align:center\"><strong><font color='#4f7ca1'>" + available_slots + "</font></strong></h1><p style=\"width:100%; text-align:center\">"+ getResources().getString(R.string.code_available_slot_label)+"</p><br/>";
                            }

                            if (total_slots.equals("1")){
                                to_slots = "<br/><h1 style=\"width:100%; text-align:center\"><strong><font color='#4f7ca1'>" + total_slots + "</font></strong></h1><p style=\"width:100%; text-align:center\">"+ getResources().getString(R.string.code_total_slot_label)+"</p>";
                            }

                            // Both bike counts zero: one no-bikes message replaces the bike parts.
                            // Traced cases: bikes "0", amea "0" gives the message only; bikes "3",
                            // amea "0" keeps bikes and blanks amea at the last check; bikes "0",
                            // amea "2" blanks bikes; bikes "1" uses the singular label.
                            if (available_bikes.equals("0") & available_bikes_amea.equals("0")) {
                                av_bikes = "<p style=\"width:100%; text-align:center\">" + getResources().getString(R.string.code_no_available_bikes_label) + "</p>";
                                av_bikes_amea = "";
                            }

                            if (available_bikes.equals("1")){
                                av_bikes = "<h1 style=\"width:100%; text-align:center\"><strong><font color='#4f7ca1'>" + available_bikes + "</font></strong></h1><p style=\"width:100%; text-align:center\">"+ getResources().getString(R.string.code_available_bike_label)+"</p>";
                            }

                            if (available_bikes_amea.equals("1")){
                                av_bikes_amea = "<h1 style=\"width:100%; text-align:center\"><strong><font color='#4f7ca1'>" + available_bikes_amea + "</font></strong></h1><p style=\"width:100%; text-align:center\">"+ getResources().getString(R.string.code_available_bike_label_amea)+"</p>";
                            }

                            // When exactly one of the two counts is "0" only the other is shown;
                            // these checks run after the singular swaps, so blanking wins.
                            if (available_bikes.equals("0") & !available_bikes_amea.equals("0")){
                                av_bikes = "";
                            }

                            if (!available_bikes.equals("0") & available_bikes_amea.equals("0")){
                                av_bikes_amea = "";
                            }

                            // The marker icon is the stationmarker drawable scaled to 120 x 140
                            // pixels, and the marker title is the station label.
                            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(lat, lng)).title(label).icon(BitmapDescriptorFactory.fromBitmap(resizeBitmap("stationmarker", 120, 140)));

                            // Set custom info window adapter
                            InfoWindowData info = new InfoWindowData();

                            // Passing value
                            info.setHTML(lbl + to_slots + av_bikes + av_bikes_amea + av_slots);

                            // setInfoWindowAdapter applies to every marker on the map; the
                            // per-station HTML travels with each marker as the tag set below.
                            CustomInfoWindowGoogleMap customInfoWindow = new CustomInfoWindowGoogleMap(getContext());
                            googleMap.setInfoWindowAdapter(customInfoWindow);

                            Marker m = googleMap.addMarker(markerOptions);

                            m.setTag(info);

                        }
                    } catch (JSONException e){
                        e.printStackTrace();
                    }

                    // =============================== //

                    // check if there is closest station
                    // in order to actually return a bike
                    try {
                        // getString throws when this key is missing, which leaves btn_station
                        // without a new listener; the lookup uses the key exactly as spelled here.
                        String has_closest = stations_info_json.getString("retunsClosest");

                        if (has_closest.equals("1")){
                            // find the button the toggle it
                            ImageButton btn_station = (ImageButton) getActivity().findViewById(R.id.btn_station);
                            // btn_station is found through the activity, not this view. Its
                            // listener reads "closest" from stations_info_json at click time and
                            // moves the camera there at zoom 16; a missing lat or lng is only
                            // logged.
                            btn_station.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View view) {
                                    String closest_latitude = null;
                                    String closest_longitude = null;
                                    try {
                                        closest_latitude = stations_info_json.getJSONObject("closest").getString("lat");
                                        closest_longitude = stations_info_json.getJSONObject("closest").getString("lng");

                                        // go to position
                                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                                .target(new LatLng(Double.parseDouble(closest_latitude), Double.parseDouble(closest_longitude))) // Sets the center of the map
                                                .zoom(16)                   // Sets the zoom
                                                .build();                   // Creates a CameraPosition from the builder

                                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                    // =============================== //

                } catch (JSONException e){
                    e.printStackTrace();
                }

                // ---------------------------- //

            }
        }); // map ready
        // -------------------------------------------- //

        return myInflatedView;
    }

    /**
     * Looks up a drawable by name in the activity's package and scales it to exact pixel sizes,
     * with filter false for nearest-neighbour scaling. Aspect ratio is not kept: the marker call
     * always gets 120 x 140 whatever the source shape.
     */
    public Bitmap resizeBitmap(String drawableName, int width, int height){
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(drawableName , "drawable", getActivity().getPackageName()));
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);
        return resizedBitmap;
    }

    /**
     * checked_location makes sure only one 5 second follow loop runs per fragment instance, even
     * though setButtons calls this every 1.5 s during a rental.
     */
    public void updateMyPosition(Context context){
        if (checked_location.equals("0")){
            checked_location = "1";

            final Handler delayHandler = new Handler();
            // First run comes after 100 ms, then one run every 5000 ms while the view exists.
            delayHandler.postDelayed(new Runnable(){
                public void run() {
                    // The loop ends once the view is gone; the next view's setButtons starts it again.
                    if (getView() == null) {
                        checked_location = "0";
                        return;
                    }
                    try{
                        // With follow mode off a tick does nothing but still reschedules, so
                        // turning the toggle on takes effect within 5 s.
                        if (update_position.equals("1")){
                            // check if there is location
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                            String user_latitude = pref.getString("latitude", "0");
                            String user_longitude = pref.getString("longitude", "0");
                            String rental_id = pref.getString("TheRentalID", "-1");

                            // Needs a stored location and a real rental id; "-1" and "0" are the
                            // two no-rental values that setButtons also treats as their own cases.
                            if (!user_latitude.equals("0") & !user_longitude.equals("0") & !rental_id.equals("-1") & !rental_id.equals("0")){
                                LatLng my_coordinates = new LatLng(Double.parseDouble(user_latitude), Double.parseDouble(user_longitude));
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(my_coordinates) // Sets the center of the map
                                        .zoom(zoom)                   // Sets the zoom
                                        .build();                   // Creates a CameraPosition from the builder

                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
                            }

                        }
                    } catch (Error e){
                        e.printStackTrace();
                    }
                    delayHandler.postDelayed(this, 5000);
                }
            },100);
        }

    }

    /**
     * Sets which rental controls are visible from the stored login and rental state, then
     * reattaches every click listener. It is called every 1.5 s, and each call replaces the
     * previous listeners rather than adding to them. The got_location parameter shadows the
     * inherited field of the same name.
     */
    public void setButtons(String got_location){
        // check if there is location
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String rental_id = pref.getString("TheRentalID", "-1");
        String UserId = pref.getString("UserID", "0");
        String payments_verified = pref.getString("UserPaymentVerified", "0");
        String mobile_verified = pref.getString("UserMobileVerified", "0");


        // A missing user id or either verification flag at "0" hides every action and shows the
        // searching animation, whatever the location state.
        if (UserId.equals("0") || payments_verified.equals("0") || mobile_verified.equals("0")){
            Button btn_rent_complete = ((Button) getActivity().findViewById(R.id.btn_rental_complete));
            btn_rent_complete.setVisibility(View.GONE);

            Button btn_rent_new = ((Button) getActivity().findViewById(R.id.btn_rental_new));
            btn_rent_new.setVisibility(View.GONE);

            ImageButton btn_rent_new_qr = ((ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr));
            btn_rent_new_qr.setVisibility(View.GONE);

            ImageButton btn_rent_new_shake = ((ImageButton) getActivity().findViewById(R.id.btn_rental_new_shake));
            btn_rent_new_shake.setVisibility(View.GONE);

            ImageButton btn_go = ((ImageButton) getActivity().findViewById(R.id.btn_parking));
            btn_go.setVisibility(View.GONE);

            ImageButton btn_unlock = ((ImageButton) getActivity().findViewById(R.id.btn_unlock_bike));
            btn_unlock.setVisibility(View.GONE);

            GifTextView searching = ((GifTextView) getActivity().findViewById(R.id.search_location));
            searching.setVisibility(View.VISIBLE);

            ImageButton btn_update_location = (ImageButton)  getActivity().findViewById(R.id.btn_update_location);
            btn_update_location.setVisibility(View.GONE);
        } else {
            // Without a location ("1") the visibility set by the previous call stays as it was;
            // only the listeners below are refreshed.
            if (got_location.equals("1")){
                // The rental id picks the set: "-1", the default, hides all actions like the
                // unverified case; "0" shows the new-rental and QR buttons; any other value is an
                // active rental and shows complete, unlock and the follow toggle.
                if (rental_id.equals("-1")){
                    // disable all buttons
                    Button btn_rent_complete = ((Button) getActivity().findViewById(R.id.btn_rental_complete));
                    btn_rent_complete.setVisibility(View.GONE);

                    Button btn_rent_new = ((Button) getActivity().findViewById(R.id.btn_rental_new));
                    btn_rent_new.setVisibility(View.GONE);

                    ImageButton btn_rent_new_qr = ((ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr));
                    btn_rent_new_qr.setVisibility(View.GONE);

                    ImageButton btn_rent_new_shake = ((ImageButton) getActivity().findViewById(R.id.btn_rental_new_shake));
                    btn_rent_new_shake.setVisibility(View.GONE);

                    ImageButton btn_go = ((ImageButton) getActivity().findViewById(R.id.btn_parking));
                    btn_go.setVisibility(View.GONE);

                    ImageButton btn_unlock = ((ImageButton) getActivity().findViewById(R.id.btn_unlock_bike));
                    btn_unlock.setVisibility(View.GONE);

                    GifTextView searching = ((GifTextView) getActivity().findViewById(R.id.search_location));
                    searching.setVisibility(View.VISIBLE);

                    ImageButton btn_update_location = (ImageButton)  getActivity().findViewById(R.id.btn_update_location);
                    btn_update_location.setVisibility(View.GONE);

                } else if (rental_id.equals("0")) {
                    // enable rental buttons


                    Button btn_rent_complete = ((Button) getActivity().findViewById(R.id.btn_rental_complete));
                    btn_rent_complete.setVisibility(View.GONE);

                    Button btn_rent_new = ((Button) getActivity().findViewById(R.id.btn_rental_new));
                    btn_rent_new.setVisibility(View.VISIBLE);

                    ImageButton btn_rent_new_qr = ((ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr));
                    btn_rent_new_qr.setVisibility(View.VISIBLE);

                    ImageButton btn_rent_new_shake = ((ImageButton) getActivity().findViewById(R.id.btn_rental_new_shake));
                    btn_rent_new_shake.setVisibility(View.GONE);

                    ImageButton btn_go = ((ImageButton) getActivity().findViewById(R.id.btn_parking));
                    btn_go.setVisibility(View.GONE);

                    ImageButton btn_unlock = ((ImageButton) getActivity().findViewById(R.id.btn_unlock_bike));
                    btn_unlock.setVisibility(View.GONE);

                    GifTextView searching = ((GifTextView) getActivity().findViewById(R.id.search_location));
                    searching.setVisibility(View.GONE);

                    ImageButton btn_update_location = (ImageButton)  getActivity().findViewById(R.id.btn_update_location);
                    btn_update_location.setVisibility(View.GONE);
                } else {
                    // on rental, allow unlock, disable rent
                    Button btn_rent_complete = ((Button) getActivity().findViewById(R.id.btn_rental_complete));
                    btn_rent_complete.setVisibility(View.VISIBLE);

                    Button btn_rent_new = ((Button) getActivity().findViewById(R.id.btn_rental_new));
                    btn_rent_new.setVisibility(View.GONE);

                    ImageButton btn_rent_new_qr = ((ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr));
                    btn_rent_new_qr.setVisibility(View.GONE);

                    ImageButton btn_rent_new_shake = ((ImageButton) getActivity().findViewById(R.id.btn_rental_new_shake));
                    btn_rent_new_shake.setVisibility(View.GONE);

                    ImageButton btn_go = ((ImageButton) getActivity().findViewById(R.id.btn_parking));
                    btn_go.setVisibility(View.GONE);

                    ImageButton btn_unlock = ((ImageButton) getActivity().findViewById(R.id.btn_unlock_bike));
                    btn_unlock.setVisibility(View.VISIBLE);

                    GifTextView searching = ((GifTextView) getActivity().findViewById(R.id.search_location));
                    searching.setVisibility(View.GONE);

                    ImageButton btn_update_location = (ImageButton)  getActivity().findViewById(R.id.btn_update_location);
                    btn_update_location.setVisibility(View.VISIBLE);

                    // Starts the follow loop; calls while checked_location is "1" are ignored.
                    updateMyPosition(getContext());

                }
            }
        }


        Button btn_rent_complete = ((Button)  getActivity().findViewById(R.id.btn_rental_complete));
        // Completing a rent only shows instructions, and OK reloads the map. The dialog is not
        // cancelable, so OK is the only way to close it.
        btn_rent_complete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) { // Completing rent event

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // reload the map
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        ft.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                        ft.commit();
                    }

                });

                AlertDialog alert = builder.create();

                alert.setTitle(getResources().getString(R.string.activity_how_to_complete));
                alert.setMessage(getResources().getString(R.string.activity_how_to_complete_text));
                alert.setIcon(R.drawable.rent);

                alert.setCancelable(false);
                alert.show();
            }
        }); // completing rent



        ImageButton btn_rent_new_qr = ((ImageButton)  getActivity().findViewById(R.id.btn_rental_new_qr));
        btn_rent_new_qr.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // check the camera permission
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Without camera permission this click only asks for it, with request code
                    // 12345; the scanner opens on a later click once permission is granted.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 12345);
                } else {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    ft.replace(R.id.content_fragment, new QrScanActivity()).addToBackStack(null);
                    ft.commit();
                }
            }
        }); // qr code rent



        ImageButton btn_unlock_bike = ((ImageButton)  getActivity().findViewById(R.id.btn_unlock_bike));
        btn_unlock_bike.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                // TheBikeID defaults to "-1" when no bike is stored, and that value goes into the
                // unlock URL unchanged.
                String bike_id = pref.getString("TheBikeID", "-1");

                // go and unlock the bike
                unlockBike(bike_id);
            }
        }); // unlock


        Button btn_rent_new = ((Button)  getActivity().findViewById(R.id.btn_rental_new));
        // Same flow as the QR button: a permission check, then the scan screen.
        btn_rent_new.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // check the camera permission
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 12345);
                } else {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    ft.replace(R.id.content_fragment, new QrScanActivity()).addToBackStack(null);
                    ft.commit();
                }
            }
        }); // home rent
    } // set buttons


    // ----------------------- //
    public void unlockBike(String bike_id){
        // Without a network nothing is sent and no message is shown.
        if (isNetworkAvailable()) {
            final ProgressDialog progress;
            // Blocking progress dialog, dismissed in both the success and the error callback.
            progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading),
                    getResources().getString(R.string.code_please_wait));

            // The URL is the stored api_url followed by /api/bike/<id>/unlock; bike 42 gives
            // <api_url>/api/bike/42/unlock.
            String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/bike/"+bike_id+"/unlock";

            // Request a JSON response from the provided URL.
            JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    // The dismiss comes first so the spinner closes even when the fragment has
                    // gone; everything after it needs an attached fragment for getResources and
                    // getContext.
                    if (!isAdded()) return;

                    try {
                        // Any count other than "0" counts as success; a missing count throws,
                        // which is logged, and no dialog appears.
                        String count = response.getString("count");
                        if (!count.equals("0")) {

                            final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();

                            alertDialog.setTitle(getResources().getString(R.string.unlock_bike));
                            alertDialog.setMessage(getResources().getString(R.string.unlock_bike_text));
                            alertDialog.setIcon(R.drawable.rent);
                            alertDialog.show();
                            // set the timeout

                            Handler h = new Handler();
                            // The dialog closes itself after 10 s if the user has not closed it
                            // first.
                            int delay = 10000;

                            h.postDelayed(new Runnable() {
                                public void run() {
                                    alertDialog.dismiss();
                                }
                            }, delay);

                        } else {

                            final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();

                            alertDialog.setTitle(getResources().getString(R.string.unlock_bike));
                            alertDialog.setMessage(getResources().getString(R.string.unlock_bike_fail_text));
                            alertDialog.setIcon(R.drawable.rent);
                            alertDialog.show();
                            // set the timeout

                            Handler h = new Handler();
                            int delay = 10000;

                            h.postDelayed(new Runnable() {
                                public void run() {
                                    alertDialog.dismiss();
                                }
                            }, delay);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or HTTP error only the spinner closes; nothing is shown to the
                    // user.
                    progress.dismiss();
                    error.printStackTrace();
                }
            }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Basic auth from ApiHelper's username and password; NO_WRAP keeps the encoded
                    // value on one line, as a header value needs. For example "u:p" becomes "Basic
                    // dTpw".
                    Map<String, String> params = new HashMap<>();
                    String userpass = null;
                    userpass = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                    String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);

                    params.put("Content-Type", "application/json");
                    params.put("Authorization", basicAuth);
                    return params;
                }

            };

            // 20 s timeout and 0 retries, so each click sends the unlock GET at most once.
            getRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Sent through the app's one request queue.
            requestQueue(getContext()).add(getRequest);
        }
    }




    // ==================================================================
    // ==================================================================
    // ----------------- cycle event management algorithms --------------------- //
    @Override
    public void onResume() {
        super.onResume();
        // The map view follows the fragment's resume and pause here and its view destruction
        // below.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() { // opposite of on create
        try {
            // Removing a callback twice has no further effect; the catch covers a handler still
            // null when onCreateView never ran.
            handler.removeCallbacks(runnable);
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The refresh is stopped when the view goes away, because setButtons looks up these views
        // on every tick; the map view goes with it.
        try {
            // The 20 s reload check and the follow loop are not removed here; they test isAdded
            // and getView themselves before acting.
            handler.removeCallbacks(runnable);
            mMapView.onDestroy();
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public void onLowMemory(){
        // Low memory is handled only by the fragment base class here.
        super.onLowMemory();
    }



}
