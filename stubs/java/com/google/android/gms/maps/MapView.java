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
        addControl(controls, 1, RelativeLayout.ALIGN_PARENT_LEFT);   // compass
        addControl(controls, 2, RelativeLayout.ALIGN_PARENT_RIGHT);  // "my location" button
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** A 48 px control at the top of controls, on the side that rule names. */
    private void addControl(RelativeLayout controls, int id, int rule) {
        View control = new View(getContext());
        control.setId(id);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(48, 48);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.addRule(rule, RelativeLayout.TRUE);
        controls.addView(control, params);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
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
