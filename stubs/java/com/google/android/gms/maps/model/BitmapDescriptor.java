/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), a map renderer backed by a
 * Google service: no build of it works with the support libraries here, and under Robolectric its
 * map never becomes ready. The station map only sets state on its map, so this stand-in draws
 * nothing and keeps that state for the screen and its tests to read.
 * A marker's icon: the bitmap that the station map made for it.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
