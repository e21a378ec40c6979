/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), a map renderer backed by a
 * Google service: no build of it works with the support libraries here, and under Robolectric its
 * map never becomes ready. The station map only sets state on its map, so this stand-in draws
 * nothing and keeps that state for the screen and its tests to read.
 * The map keeps what the station map sets on it: markers, camera position (an animated move
 * lands at once), zoom bounds, style, "my location" layer and info window adapter. openInfoWindow
 * builds a marker's info window through the adapter, as the real map does when a marker is tapped.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition;
    private float minZoom = 2.0f;
    private float maxZoom = 21.0f;
    private MapStyleOptions style;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition target = update.position;
        float zoom = Math.max(minZoom, Math.min(maxZoom, target.zoom));
        cameraPosition = new CameraPosition(target.target, zoom, target.tilt, target.bearing);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = maxZoomPreference;
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = minZoomPreference;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        return true;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // --- what the map shows, for its readers ---

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public MapStyleOptions getMapStyle() {
        return style;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The view shown over a tapped marker: the adapter's own window, else its contents, else none. */
    public View openInfoWindow(Marker marker) {
        if (infoWindowAdapter == null) {
            return null;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        return window != null ? window : infoWindowAdapter.getInfoContents(marker);
    }
}
