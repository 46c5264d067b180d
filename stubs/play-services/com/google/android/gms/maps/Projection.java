/*
 * Stand-in for the Google Maps SDK's Projection (run by Google Play services on a phone): the
 * visible region worked out from the camera and the view's size in dp, in Web Mercator, where the
 * whole world is 256 dp wide at zoom 0.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion region;

    Projection(CameraPosition camera, double widthDp, double heightDp) {
        double world = 256 * Math.pow(2, camera.zoom);
        double x = (camera.target.longitude + 180) / 360 * world;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        LatLng southwest = new LatLng(latitude((y + heightDp / 2) / world), (x - widthDp / 2) / world * 360 - 180);
        LatLng northeast = new LatLng(latitude((y - heightDp / 2) / world), (x + widthDp / 2) / world * 360 - 180);
        region = new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static double latitude(double yFraction) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * yFraction))));
    }

    public VisibleRegion getVisibleRegion() {
        return region;
    }
}
