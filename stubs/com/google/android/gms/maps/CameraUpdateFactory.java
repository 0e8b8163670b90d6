/* Stand-in for Google Play Services (see README). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}

	/**
	 * Keeps only target and zoom, whereas the Maps SDK also applies the position's bearing and
	 * tilt.
	 */
	public static CameraUpdate newCameraPosition(CameraPosition camera) {
		return new CameraUpdate(camera.target, camera.zoom);
	}
}
