/* Stand-in for Google Play Services (see README). */
package com.google.android.gms.maps.model;

/** A marker's icon: the default marker in one hue. */
public final class BitmapDescriptor {
	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
