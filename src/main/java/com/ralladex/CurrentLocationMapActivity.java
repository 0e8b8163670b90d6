package com.ralladex;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

/**
 * Shows the user's position and the saved car marker. The car coordinates and address are kept in
 * SharedPreferences, so they outlast the activity.
 */
public class CurrentLocationMapActivity extends SherlockFragmentActivity {

	public static final String SHARED_PREFERENCES = "com.ralladex.SHARED_PREFERENCES";
	public static final String KEY_SAVED_LATITUDE = "com.ralladex.KEY_SAVED_LATITUDE";
	public static final String KEY_SAVED_LONGITUDE = "com.ralladex.KEY_SAVED_LONGITUDE";
	public static final String KEY_SAVED_ADDRESS = "com.ralladex.KEY_SAVED_ADDRESS";

	SharedPreferences mPrefs;
	SharedPreferences.Editor mEditor;

	private static final int ERROR_DIALOG_ON_CREATE_REQUEST_CODE = 4055;
	private static final int ERROR_DIALOG_ON_RESUME_REQUEST_CODE = 4056;

	/**
	 * Static, so it reflects the last instance to resume or pause: true from onResume until
	 * onPause.
	 */
	public static boolean isAppForeground = false;

	/**
	 * Updates are wanted every 5 s, but faster fixes requested elsewhere on the device may be
	 * accepted as often as every 16 ms.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create() // create
			.setInterval(5000) // 5 seconds
			.setFastestInterval(16) // 16ms
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); // high accuracy

	/**
	 * Error dialog shown when Google Play Services is unavailable.
	 */
	private Dialog errorDialog;
	/**
	 * The Google Map.
	 */
	private GoogleMap mGoogleMap;
	/**
	 * The Location Client.
	 */
	private LocationClient mLocationClient;
	/**
	 * The current Location Listener.
	 */
	private LocationCallback mLocationCallback = new LocationCallback();
	/**
	 * The current Location.
	 */
	private Location mCurrentLocation;
	/**
	 * The address parsed from coordinates.
	 */
	private String mAddress;

	/**
	 * The availability check calls init() when Play Services is ready. Otherwise its dialog
	 * reports back through onActivityResult with the create request code.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_current_location_map);

		mPrefs = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		mEditor = mPrefs.edit();

		checkGooglePlayServiceAvailability(ERROR_DIALOG_ON_CREATE_REQUEST_CODE);
	}

	/*
	 * Called when the Activity becomes visible.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isAppForeground = true;
		checkGooglePlayServiceAvailability(ERROR_DIALOG_ON_RESUME_REQUEST_CODE);
		// restartLocationClient needs mLocationClient, which only init() creates, so the
		// availability check above must run first.
		restartLocationClient();

		if (mPrefs.contains(KEY_SAVED_LATITUDE)
				&& mPrefs.contains(KEY_SAVED_LONGITUDE)) {
			// SharedPreferences has no double type, so coordinates are stored as raw long bits.
			// The 0 default is never read because both keys were checked above.
			double latitude = Double.longBitsToDouble(mPrefs.getLong(
					KEY_SAVED_LATITUDE, 0));
			double longitude = Double.longBitsToDouble(mPrefs.getLong(
					KEY_SAVED_LONGITUDE, 0));
			mAddress = mPrefs.getString(KEY_SAVED_ADDRESS, null);
			LatLng latLng = new LatLng(latitude, longitude);
			// The saved marker is redrawn on every resume. Its address is the one saved with the
			// coordinates and may be null.
			mLocationCallback.addMarker(latLng, mAddress);
		}
	}

	/*
	 * Called when the Activity is no longer visible.
	 */
	@Override
	public void onPause() {
		super.onPause();
		isAppForeground = false;
		// Updates are removed before disconnecting; if the client is not connected, nothing is
		// done.
		if (mLocationClient != null && mLocationClient.isConnected()) {
			mLocationClient.removeLocationUpdates(mLocationCallback);
			mLocationClient.disconnect();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Initialize our Google Map and LocationClient.
	 */
	private void init() {
		if (mGoogleMap == null) {
			SupportMapFragment myMapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			// getMap may return null, leaving mGoogleMap null so a later init() tries again.
			mGoogleMap = myMapFragment.getMap();
			if (mGoogleMap != null) {
				mGoogleMap.setMyLocationEnabled(true);
				mGoogleMap
						.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
							@Override
							public void onInfoWindowClick(Marker marker) {
								startNavigation();
							}
						});
			}
		}
		if (mLocationClient == null) {
			// The same LocationCallback serves as both the connection callback and the failure
			// listener.
			mLocationClient = new LocationClient(this,
					mLocationCallback, mLocationCallback);
			if (!mLocationClient.isConnected()
					&& !mLocationClient.isConnecting())
				mLocationClient.connect();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// handle result based on resultCode returned by StartIntent
		switch (resultCode) {

		// Only RESULT_OK acts. After the create dialog the full init() runs; after the resume
		// dialog only the client is restarted.
		case RESULT_OK:
			switch (requestCode) {
			case ERROR_DIALOG_ON_CREATE_REQUEST_CODE:
				init();
				break;
			case ERROR_DIALOG_ON_RESUME_REQUEST_CODE:
				restartLocationClient();
				break;

			}
		}
	}

	/**
	 * Connects the LocationClient, or requests location updates if it is
	 * already connected. This is called from onResume() and
	 * onActivityResult().
	 */
	private void restartLocationClient() {
		// Without Play Services init() made no client, so there is nothing to restart.
		if (mLocationClient == null) {
			return;
		}
		// When idle, connect and let onConnected request updates; when connected, request them
		// directly. While connecting, onConnected requests them.
		if (!mLocationClient.isConnected() && !mLocationClient.isConnecting()) {
			mLocationClient.connect();
		}

		else if (mLocationClient.isConnected()) {
			mLocationClient.requestLocationUpdates(REQUEST, mLocationCallback);
		}
	}

	/*
	 * Called whenever the device configuration changes, such as when the screen
	 * is turned from portrait mode to landscape mode.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// The menu depends on whether a car location is saved, so save and reset call
		// invalidateOptionsMenu to rebuild it.
		if (mPrefs.contains(KEY_SAVED_LATITUDE)
				&& mPrefs.contains(KEY_SAVED_LONGITUDE)) {
			inflater.inflate(R.menu.marker, menu);
		} else {
			inflater.inflate(R.menu.main, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_show_map:
			if (mGoogleMap != null)
				mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			return true;
		case R.id.action_show_satellite:
			if (mGoogleMap != null)
				mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			return true;
		case R.id.action_save:
			saveLocation();
			invalidateOptionsMenu();
			return true;
		case R.id.action_locate_my_car:
			if (mGoogleMap != null && mPrefs.contains(KEY_SAVED_LATITUDE)
					&& mPrefs.contains(KEY_SAVED_LONGITUDE)) {
				double latitude = Double.longBitsToDouble(mPrefs.getLong(
						KEY_SAVED_LATITUDE, 0));
				double longitude = Double.longBitsToDouble(mPrefs.getLong(
						KEY_SAVED_LONGITUDE, 0));
				LatLng latLng = new LatLng(latitude, longitude);
				CameraUpdate latlongcentre = CameraUpdateFactory
						.newLatLng(latLng);
				CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
				// The camera centres at once on the saved spot, then animates to zoom 16.
				mGoogleMap.moveCamera(latlongcentre);
				mGoogleMap.animateCamera(zoom);
			}
			return true;
		case R.id.action_remove_ads:
			String appName = "com.ralladex.premium";
			try {
				// Opens the store app first and falls back to the web page when no activity
				// handles market: links.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + appName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://play.google.com/store/apps/details?id="
								+ appName)));
			}
			return true;
		case R.id.action_reset:
			clearMap();
			invalidateOptionsMenu();
			return true;
		case R.id.action_navigate:
			startNavigation();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void clearMap() {
		if (mGoogleMap != null)
			mGoogleMap.clear();
		// Clears every key in this preferences file, which removes the saved car for the menu,
		// resume and navigation.
		mEditor.clear();
		mEditor.commit();
	}

	public void startNavigation() {
		if (mPrefs.contains(KEY_SAVED_LATITUDE)
				&& mPrefs.contains(KEY_SAVED_LONGITUDE)) {
			double latitude = Double.longBitsToDouble(mPrefs.getLong(
					KEY_SAVED_LATITUDE, 0));
			double longitude = Double.longBitsToDouble(mPrefs.getLong(
					KEY_SAVED_LONGITUDE, 0));
			// Builds a URI such as "google.navigation:q=51.5,-0.12" from the saved bits.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("google.navigation:q=" + Double.toString(latitude)
							+ "," + Double.toString(longitude)));
			startActivity(intent);
		}
	}

	private void checkGooglePlayServiceAvailability(int requestCode) {
		int statusCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getBaseContext());
		if (statusCode == ConnectionResult.SUCCESS) {
			init();
		} else {
			// A dialog is shown only for user-recoverable errors; otherwise init() is not called
			// at all.
			if (GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
				errorDialog = GooglePlayServicesUtil.getErrorDialog(statusCode,
						this, requestCode);
				errorDialog.show();
			}
		}

	}

	public void saveLocation() {
		// If a location is known
		if (mCurrentLocation != null) {
			mEditor.putLong(KEY_SAVED_LATITUDE,
					Double.doubleToLongBits(mCurrentLocation.getLatitude()));
			mEditor.putLong(KEY_SAVED_LONGITUDE,
					Double.doubleToLongBits(mCurrentLocation.getLongitude()));
			mEditor.putString(KEY_SAVED_ADDRESS, mAddress);
			mEditor.commit();
			mLocationCallback.handleLocation(mCurrentLocation);
			LatLng latLng = new LatLng(
					mCurrentLocation.getLatitude(),
					mCurrentLocation.getLongitude());
			mLocationCallback.addMarker(latLng,
					mAddress);
		}
	}

	/**
	 * Define a LocationListener.
	 */
	private class LocationCallback implements
			GooglePlayServicesClient.ConnectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener,
			LocationListener {

		/** AsyncTask to Get the Address the Location */
		protected class GetAddressTask extends AsyncTask<Location, Void, String> {
			Context localContext;

			public GetAddressTask(Context context) {
				super();
				localContext = context;
			}

			/**
			 * Get a Geocoder instance, get the latitude and longitude look up
			 * the address, and return it
			 */
			@Override
			protected String doInBackground(Location... params) {
				// Runs off the UI thread. It asks for at most one address, and any lookup failure
				// falls through to the coordinate text.
				Geocoder geocoder = new Geocoder(localContext, Locale
						.getDefault());
				Location location = params[0];
				List<Address> addresses = null;
				try {
					addresses = geocoder.getFromLocation(
							location.getLatitude(), location.getLongitude(), 1);
				} catch (Exception ioException) {
					// Catch network or other I/O problems
				}

				String address;
				if (addresses != null && addresses.size() > 0) {
					// The first address line is used when there is one (max index >= 0); otherwise the
					// street is left empty.
					Address firstAddress = addresses.get(0);
					// Format the first line of address
					address = getString(
							R.string.address_output_string,
							// If there's a street address, add it
							firstAddress.getMaxAddressLineIndex() >= 0 ? firstAddress
									.getAddressLine(0) : "",
							// Include locality
							firstAddress.getLocality(),
							// Include administrative area; may be a State or
							// Province in North America
							firstAddress.getAdminArea());
				} else {
					// Built from mCurrentLocation, for example "51.5, -0.12".
					address = mCurrentLocation.getLatitude() + ", "
							+ mCurrentLocation.getLongitude();
				}

				return address;
			}

			/** A method that's called once doInBackground() completes. */
			@Override
			protected void onPostExecute(String address) {
				// Store the resolved address
				mAddress = address;
			}
		}

		@Override
		public void onLocationChanged(Location location) {
			// Null fixes and fixes at unchanged coordinates are ignored, so geocoding runs only
			// after movement.
			if (location != null
					&& (mCurrentLocation == null
							|| mCurrentLocation.getLatitude() != location
									.getLatitude() || mCurrentLocation
							.getLongitude() != location.getLongitude())) {

				handleLocation(location);
			}
		}

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
		}

		/**
		 * Gets last known location. Construct a LatLng and move the camera.
		 */
		@Override
		public void onConnected(Bundle connectionHint) {
			// May be null right after connecting, in which case only updates are requested.
			Location location = mLocationClient.getLastLocation();
			if (location != null) {
				handleLocation(location);
				LatLng latLng = new LatLng(location.getLatitude(),
						location.getLongitude());
				CameraUpdate latlongcentre = CameraUpdateFactory
						.newLatLng(latLng);
				CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
				if (mGoogleMap != null) {
					mGoogleMap.moveCamera(latlongcentre);
					mGoogleMap.animateCamera(zoom);
				}
				mCurrentLocation = location;
			}

			mLocationClient.requestLocationUpdates(REQUEST, mLocationCallback);
		}

		@Override
		public void onDisconnected() {
		}

		private void handleLocation(Location location) {
			// Only the first fix moves the camera (zoom 16); later fixes leave the view where the
			// user put it.
			if (mCurrentLocation == null && mGoogleMap != null) {
				mGoogleMap.moveCamera(CameraUpdateFactory
						.newCameraPosition(CameraPosition.fromLatLngZoom(
								new LatLng(location.getLatitude(), location
										.getLongitude()), 16)));
			}
			mCurrentLocation = location;
			(new GetAddressTask(getApplicationContext()))
					.execute(mCurrentLocation);
		}

		/**
		 * Azure marker titled for navigation; tapping its info window calls startNavigation
		 * through the listener set in init().
		 */
		private void addMarker(LatLng latLng, String address) {
			// Without a map there is nothing to draw; a later resume draws the saved car.
			if (mGoogleMap == null)
				return;
			// The marker drawn before is cleared, so each resume redraws one car marker.
			mGoogleMap.clear();
			Marker marker = mGoogleMap
					.addMarker(new MarkerOptions()
							.position(latLng)
							.icon(BitmapDescriptorFactory
									.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
			marker.setSnippet(address);
			marker.setTitle(getString(R.string.navigate));
		}
	}
}
