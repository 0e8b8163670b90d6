/*
 * Drives CurrentLocationMapActivity under Robolectric. It is launched from the package's launcher
 * intent, fed GPS fixes through the shadow LocationManager, given address answers through a shadow
 * Geocoder, and operated through its menu. AsyncTask work is held on a paused executor, so
 * runTasks must drain the main looper and that executor before results are checked. The saved car
 * lives in SharedPreferences under the activity's key constants, with coordinates stored as raw
 * double bits. The map, its markers and its camera are read back from the GoogleMap that the
 * layout's fragment holds.
 */
package com.ralladex;

import static android.os.Looper.getMainLooper;
import static com.ralladex.CurrentLocationMapActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Every Geocoder in the test process is replaced by TestGeocoder, so address lookups return
 * whatever the test last set and never reach a real service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CurrentLocationMapActivityTest.TestGeocoder.class)
public class CurrentLocationMapActivityTest {

	/** The device's Geocoder, answering what the test gives it. */
	@Implements(Geocoder.class)
	public static class TestGeocoder {
		/**
		 * Static, so fix() can set it without a handle on the Geocoder the activity uses; an empty
		 * list means the lookup finds nothing.
		 */
		static List<Address> addresses = Arrays.asList();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = (LocationManager) context
			.getSystemService(Context.LOCATION_SERVICE);
	private final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES,
			Context.MODE_PRIVATE);
	/**
	 * Holds AsyncTask background work until runAll, so each test decides when address lookups
	 * finish.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	private ActivityController<CurrentLocationMapActivity> controller;
	private CurrentLocationMapActivity activity;
	private GoogleMap map;

	@Before
	public void setUp() {
		// Must run before launch, so tasks started while the screen is created already queue on
		// this executor.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// Makes the Play Services package look installed; the test without Play Services removes
		// it again.
		shadowOf(context.getPackageManager()).addPackage("com.google.android.gms");
	}

	/** Starts the screen as the launcher does. */
	private void launch() {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails if the launcher entry points to another class, so the manifest is checked along
		// with the screen.
		assertEquals(CurrentLocationMapActivity.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(CurrentLocationMapActivity.class, intent).setup();
		activity = controller.get();
		// Fetched once after setup; later assertions rely on the fragment keeping this same map
		// object.
		map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
				.getMap();
		runTasks();
	}

	private void runTasks() {
		// Idle first so main-thread posts, such as the location client's connect callback, run and
		// queue tasks; then run the background work; then idle again so results posted back to the
		// main thread are delivered.
		shadowOf(getMainLooper()).idle();
		executor.runAll();
		shadowOf(getMainLooper()).idle();
	}

	private static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/** A new fix 5 s after the last, whose place the geocoder finds at the addresses given. */
	private void fix(double latitude, double longitude, Address... addresses) {
		TestGeocoder.addresses = Arrays.asList(addresses);
		// Keeps successive fixes at least the 5000 ms request interval apart.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		shadowOf(locationManager).simulateLocation(location(latitude, longitude));
		runTasks();
	}

	private static Address address(String locality, String adminArea, String... lines) {
		Address address = new Address(Locale.US);
		for (int i = 0; i < lines.length; i++) {
			address.setAddressLine(i, lines[i]);
		}
		address.setLocality(locality);
		address.setAdminArea(adminArea);
		return address;
	}

	private void click(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		shadowOf(getMainLooper()).idle();
	}

	private Menu menu() {
		// Builds a fresh menu on each call, so an item lookup reflects whether a car is saved at
		// that moment.
		Menu menu = new MenuWrapper(new RoboMenu(activity));
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	private void saveCar(double latitude, double longitude, String address) {
		// Stored the way the activity stores the car: doubles as raw long bits, so they round-trip
		// exactly. commit finishes the write before launch reads it.
		prefs.edit().putLong(KEY_SAVED_LATITUDE, Double.doubleToLongBits(latitude))
				.putLong(KEY_SAVED_LONGITUDE, Double.doubleToLongBits(longitude))
				.putString(KEY_SAVED_ADDRESS, address).commit();
	}

	private static void assertCamera(double latitude, double longitude, float zoom, CameraPosition camera) {
		// A delta of 0 means the camera must hold exactly these values.
		assertEquals(latitude, camera.target.latitude, 0);
		assertEquals(longitude, camera.target.longitude, 0);
		assertEquals(zoom, camera.zoom, 0);
	}

	private void assertStarted(String uri) {
		// Consumes the next started intent, so two calls check two separate starts.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(uri), intent.getData());
	}

	@Test
	public void launchesWithActionBarMapAndMainMenu() {
		launch();

		assertTrue(activity.getSupportActionBar().isShowing());
		assertNotNull(map);
		// While no car is saved, the main menu offers save but not reset.
		assertNotNull(menu().findItem(R.id.action_save));
		assertNull(menu().findItem(R.id.action_reset));
	}

	@Test
	public void startCentresOnLastKnownFixAndRequestsUpdates() {
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(51.5, -0.12));
		launch();

		assertTrue(map.isMyLocationEnabled());
		// A last known fix centres the camera at zoom 15, while a new fix uses 16.
		assertCamera(51.5, -0.12, 15, map.getCameraPosition());
		// The activity's 5000 ms request interval reaches LocationManager as a GPS request.
		assertEquals(5000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER)
				.get(0).getIntervalMillis());
	}

	@Test
	public void followsNewFixesAndLooksUpTheirAddress() {
		launch();
		fix(1, 2, address("A", "AA", "1 First St", "x"));
		assertCamera(1, 2, 16, map.getCameraPosition());

		fix(3, 4, address("B", "BB", "2 Second St", "x"));
		fix(3, 4, address("C", "CC", "3 Third St", "x"));
		click(R.id.action_save);

		// Later fixes at 3,4 leave the camera at 1,2, where the first fix put it.
		assertCamera(1, 2, 16, map.getCameraPosition());
		Marker marker = map.getMarkers().get(0);
		assertEquals(3, marker.getPosition().latitude, 0);
		// The snippet comes from the second fix's lookup, not the third's, although both fixes
		// were at 3,4.
		assertEquals("2 Second St, B, BB", marker.getSnippet());
	}

	@Test
	public void addressUsesTheStreetLineAndFallsBackToCoordinates() {
		launch();
		fix(1, 2, address("A", "AA", "1 First St"));
		activity.saveLocation();
		assertEquals("1 First St, A, AA", map.getMarkers().get(0).getSnippet());
		fix(3, 4);
		activity.saveLocation();
		// When no address is found, the snippet falls back to the coordinates as Java prints
		// doubles, "3.0, 4.0".
		assertEquals("3.0, 4.0", map.getMarkers().get(0).getSnippet());
	}

	@Test
	public void mapAndSatelliteItemsSetTheMapType() {
		launch();
		click(R.id.action_show_satellite);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		click(R.id.action_show_map);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
	}

	@Test
	public void saveStoresTheFixAndShowsAnAzureNavigateMarkerButNothingBeforeAFix() {
		launch();
		click(R.id.action_save);
		// Before any fix, save writes nothing and draws no marker, and the menu keeps offering
		// save.
		assertTrue(prefs.getAll().isEmpty());
		assertTrue(map.getMarkers().isEmpty());
		assertNotNull(menu().findItem(R.id.action_save));

		fix(51.5, -0.12, address("London", "England", "10 Downing St", "x"));
		click(R.id.action_save);

		// Read back with longBitsToDouble because the coordinates are stored as raw bits.
		assertEquals(51.5, Double.longBitsToDouble(prefs.getLong(KEY_SAVED_LATITUDE, 0)), 0);
		assertEquals(-0.12, Double.longBitsToDouble(prefs.getLong(KEY_SAVED_LONGITUDE, 0)), 0);
		assertEquals("10 Downing St, London, England", prefs.getString(KEY_SAVED_ADDRESS, null));
		assertEquals(1, map.getMarkers().size());
		Marker marker = map.getMarkers().get(0);
		assertEquals(-0.12, marker.getPosition().longitude, 0);
		assertEquals("Navigate", marker.getTitle());
		assertEquals("10 Downing St, London, England", marker.getSnippet());
		// The icon's hue is read by reflection because the descriptor has no getter; 210 is the
		// azure hue.
		assertEquals(210f, (float) ReflectionHelpers.getField(ReflectionHelpers.getField(marker, "icon"), "hue"), 0);
		assertNotNull(menu().findItem(R.id.action_reset));
	}

	@Test
	public void carSavedEarlierIsDrawnOnResume() {
		// Stored before launch, so the marker must come from reading the preferences at start.
		saveCar(48.85, 2.35, "Paris");
		launch();

		Marker marker = map.getMarkers().get(0);
		assertEquals(48.85, marker.getPosition().latitude, 0);
		assertEquals(2.35, marker.getPosition().longitude, 0);
		assertEquals("Paris", marker.getSnippet());
	}

	@Test
	public void locateMyCarMovesTheCameraToTheCar() {
		saveCar(48.85, 2.35, "Paris");
		launch();
		fix(1, 2);
		click(R.id.action_locate_my_car);

		// The camera goes to the car at zoom 16, wherever the last fix was.
		assertCamera(48.85, 2.35, 16, map.getCameraPosition());
	}

	@Test
	public void navigateFromMenuAndInfoWindowOnlyWithSavedCar() {
		launch();
		activity.startNavigation();
		// With no saved car, navigation starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Saved after launch and without a restart, so navigation must read the preferences at the
		// moment it runs.
		saveCar(48.85, 2.35, "Paris");
		click(R.id.action_navigate);
		assertStarted("google.navigation:q=48.85,2.35");
		// The map offers no way to tap the info window, so its listener is fetched by reflection
		// and called with a null marker; the activity's handler must work without the marker.
		ReflectionHelpers.<GoogleMap.OnInfoWindowClickListener>getField(map, "onInfoWindowClickListener")
				.onInfoWindowClick(null);
		assertStarted("google.navigation:q=48.85,2.35");
	}

	@Test
	public void resetForgetsTheCar() {
		launch();
		fix(1, 2);
		click(R.id.action_save);
		click(R.id.action_reset);

		assertTrue(map.getMarkers().isEmpty());
		assertTrue(prefs.getAll().isEmpty());
		assertNotNull(menu().findItem(R.id.action_save));
	}

	@Test
	public void removeAdsOpensTheStoreOrElseItsWebPage() {
		launch();
		click(R.id.action_remove_ads);
		assertStarted("market://details?id=com.ralladex.premium");

		String page = "http://play.google.com/store/apps/details?id=com.ralladex.premium";
		// From here on, startActivity fails unless something resolves the intent. Only the web
		// page gets a resolver, so the market intent fails and the activity must fall back to the
		// page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(page)), new android.content.pm.ResolveInfo());
		click(R.id.action_remove_ads);
		assertStarted(page);
	}

	@Test
	public void withoutPlayServicesTheScreenRunsWithoutMapOrClientAndResetStillForgetsTheCar() {
		// With the package uninstalled, the Play Services check fails, so the screen runs without
		// its map features and location client.
		shadowOf(context.getPackageManager()).removePackage("com.google.android.gms");
		saveCar(48.85, 2.35, "Paris");
		launch();
		// None of these calls may throw; the one assertion is that reset still clears the
		// preferences.
		click(R.id.action_show_satellite);
		click(R.id.action_locate_my_car);
		activity.onActivityResult(4056, Activity.RESULT_OK, null); // the resume dialog's request code
		controller.pause().resume();
		click(R.id.action_reset);

		assertTrue(prefs.getAll().isEmpty());
	}

	@Test
	public void pauseStopsUpdatesAndResumeRestartsThem() {
		launch();
		fix(1, 2);
		controller.pause();
		// Pausing removes the GPS request, so the later fix at 3,4 is never delivered and save
		// still uses 1,2.
		assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		fix(3, 4);
		activity.saveLocation();
		assertEquals(1, map.getMarkers().get(0).getPosition().latitude, 0);

		controller.resume();
		// Resume reconnects the client, whose connect callback is posted to the main thread, so
		// the looper must idle before updates are requested again.
		shadowOf(getMainLooper()).idle();
		assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}
}
