/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), a map renderer backed by a
 * Google service: no build of it works with the support libraries here, and under Robolectric its
 * map never becomes ready. The station map only sets state on its map, so this stand-in draws
 * nothing and keeps that state for the screen and its tests to read.
 * The view draws no map. It holds the map's own controls as the real one does: a view with id 1
 * whose parent also holds the "my location" button (id 2), laid out by RelativeLayout.LayoutParams,
 * which the station map moves. getMapAsync hands over the map on the main thread.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();
    private boolean created;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (created) {
            return;
        }
        created = true;
        RelativeLayout controls = new RelativeLayout(getContext());

        View compass = new View(getContext());
        compass.setId(1);
        RelativeLayout.LayoutParams compassParams = new RelativeLayout.LayoutParams(48, 48);
        compassParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        compassParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        controls.addView(compass, compassParams);

        View myLocationButton = new View(getContext());
        myLocationButton.setId(2);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(48, 48);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        controls.addView(myLocationButton, buttonParams);

        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void onResume() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
