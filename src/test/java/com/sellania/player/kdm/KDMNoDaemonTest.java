/*
 * Covers KDMPlayer calls made before KDMRequest.init, then calls made after init with no daemon
 * listening. NAME_ASCENDING keeps a_ ahead of b_, because b_ runs KDMRequest.init and a_ needs it
 * not to have run yet.
 */
package com.sellania.player.kdm;

import static com.sellania.player.kdm.KDMPlayerTest.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sellania.player.kdm.KDMDeviceID.CompanyType;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Calls made too early, then with no daemon to answer them. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KDMNoDaemonTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void a_callsBeforeInitAreRefused() {
		System.setProperty("tcl.deviceid", "TCL0042");
		RecordingPlayer player = new RecordingPlayer(context);
		// Without KDMRequest.init the refusal comes back at the call: 20002 for playKdm and 20003
		// for initKdm and getVersion.
		assertEquals(20002, player.playKdm(CompanyType.TCL, KDMPlayerTest.UUID1, false, 0));
		assertEquals(20003, player.initKdm(CompanyType.TCL, "http://127.0.0.1:1", false));
		assertEquals(20003, player.getVersion());
	}

	@Test
	public void b_anUnreachableDaemonIsReported() throws Exception {
		KDMRequest.init(context);
		RecordingPlayer player = new RecordingPlayer(context);
		// The call itself is accepted, and the failure arrives in the callback as -1 with errno
		// 20103, along with a toast whose text starts with [IERR:800.
		assertEquals(0, player.getVersion());
		assertCode(-1, 20103, player.await("version"));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("[IERR:800"));
	}
}
