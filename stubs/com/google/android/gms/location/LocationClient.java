/* Stand-in for Google Play Services (see README). */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;

import java.util.HashMap;
import java.util.Map;

/** Hands on to Android's LocationManager: the device's own location. */
public class LocationClient {

	private final LocationManager locationManager;
	private final ConnectionCallbacks callbacks;
	private final Map<LocationListener, android.location.LocationListener> updates = new HashMap<>();
	private boolean connected;
	private boolean connecting;

	/**
	 * The failure listener is dropped, so unlike Play Services, onConnectionFailed is never
	 * called.
	 */
	public LocationClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	/** As on a device, the connection completes later, on the main thread. */
	public void connect() {
		connecting = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (connecting) {
				connecting = false;
				connected = true;
				callbacks.onConnected(null);
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void disconnect() {
		for (LocationListener listener : updates.keySet().toArray(new LocationListener[0])) {
			removeLocationUpdates(listener);
		}
		connected = false;
		connecting = false;
		callbacks.onDisconnected();
	}

	/** The newest last known fix of the GPS and network providers, or null. */
	public Location getLastLocation() {
		Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return gps == null || (network != null && network.getTime() > gps.getTime()) ? network : gps;
	}

	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		if (!connected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected().");
		}
		removeLocationUpdates(listener);
		android.location.LocationListener update = listener::onLocationChanged;
		updates.put(listener, update);
		// Only GPS is asked for, at the request's interval with no minimum distance; unlike the
		// fused provider, priority and fastest interval change nothing.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0,
				update, Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener update = updates.remove(listener);
		if (update != null) {
			locationManager.removeUpdates(update);
		}
	}
}
