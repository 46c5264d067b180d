/* Stand-in for the Google Maps SDK (run by Google Play services on a phone). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
