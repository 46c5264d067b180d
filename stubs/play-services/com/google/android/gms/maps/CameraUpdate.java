/* Stand-in for the Google Maps SDK (run by Google Play services on a phone): a camera move. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition target;

    CameraUpdate(CameraPosition target) {
        this.target = target;
    }
}
