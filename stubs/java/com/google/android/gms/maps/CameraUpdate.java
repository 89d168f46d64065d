// Stand-in for Google Play services' CameraUpdate (Play services is not available here): a camera
// move that GoogleMap.animateCamera applies at once.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition toPosition() {
        return new CameraPosition(target, zoom);
    }
}
