/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), a map renderer backed by a
 * Google service: no build of it works with the support libraries here, and under Robolectric its
 * map never becomes ready. The station map only sets state on its map, so this stand-in draws
 * nothing and keeps that state for the screen and its tests to read.
 * The station map moves its camera only to a whole camera position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
