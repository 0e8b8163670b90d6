/* Stand-in for Google Play Services (see README). */
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	private final BitmapDescriptor icon;
	private String title;
	private String snippet;

	/**
	 * Built directly from its options, unlike the Maps SDK, where markers come only from
	 * GoogleMap.addMarker.
	 */
	public Marker(MarkerOptions options) {
		position = options.position;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}
}
