/*
 * Checks AppStateUtils.isOnline under Robolectric. The shadow ConnectivityManager is given an
 * active network in a chosen state, or none. A second context, whose every service lookup throws,
 * shows that a failed lookup answers with the result of the last successful call.
 */
package com.ralladex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppStateUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The second test depends on the answer from one isOnline call being kept by this object for
	 * the next call.
	 */
	private final AppStateUtils utils = AppStateUtils.getInstance(context);
	/** A context whose connectivity lookup throws. */
	private final Context failing = new ContextWrapper(context) {
		@Override
		public Object getSystemService(String name) {
			// Any service lookup fails here, so isOnline cannot reach ConnectivityManager through
			// this context.
			throw new SecurityException(name);
		}
	};

	/**
	 * A null state removes the active network; any other state installs an available Wi-Fi network
	 * in that state.
	 */
	private void network(NetworkInfo.State state) {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(state == null ? null : ShadowNetworkInfo.newInstance(null,
						ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	@Test
	public void onlineOnlyWithAConnectedActiveNetwork() {
		network(NetworkInfo.State.CONNECTED);
		assertTrue(utils.isOnline(context));
		network(NetworkInfo.State.DISCONNECTED);
		assertFalse(utils.isOnline(context));
		network(null);
		assertFalse(utils.isOnline(context));
	}

	@Test
	public void failedLookupKeepsThePreviousAnswer() {
		network(NetworkInfo.State.CONNECTED);
		utils.isOnline(context);
		// The true comes from the CONNECTED lookup just before, because this lookup throws.
		assertTrue(utils.isOnline(failing));
		network(null);
		utils.isOnline(context);
		assertFalse(utils.isOnline(failing));
	}
}
