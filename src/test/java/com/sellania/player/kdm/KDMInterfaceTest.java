/*
 * Drives KDMPlayer with the native kdmServer library copied into place, which makes
 * KDMInterface.isSupport() true. RecordingPlayer keeps each callback as a Call, await takes the
 * next Call of a given kind, and settle runs after each test. The tests also cover the static
 * KDMInterface.onStatusCallback mapping into KDMStatus.mStatus, the Play and Status polling
 * through playNewCallback and statusNewCallback, and two KDMNEWTask list requests run side by
 * side.
 */
package com.sellania.player.kdm;

import static com.sellania.player.kdm.KDMPlayerTest.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sellania.player.kdm.KDMDeviceID.CompanyType;
import com.sellania.player.kdm.RecordingPlayer.Call;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** KDMPlayer's calls through the kdmserver-jni library, once the app has put it in place. */
@RunWith(RobolectricTestRunner.class)
public class KDMInterfaceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private RecordingPlayer player;

	@Before
	public void init() {
		Context context = RuntimeEnvironment.getApplication();
		// Copies armeabi/libkdmServer.so into place as libkdmServer.so, which the isSupport check
		// below depends on.
		assertTrue(KDMUtils.prepareFile(context, "libkdmServer.so", "armeabi/libkdmServer.so"));
		KDMRequest.init(context);
		player = new RecordingPlayer(context);
	}

	@After
	public void settle() throws Exception {
		player.settle();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void callsRunThroughTheLibrary() throws Exception {
		assertTrue(KDMInterface.isSupport());
		System.setProperty("tcl.deviceid", "TCL0042");
		assertEquals(0, player.initKdm(CompanyType.TCL, "http://127.0.0.1:1", false));
		Call init = player.await("init");
		assertCode(0, 0, init);
		// Through the library, init reports type BOTH and version 1.2.3, while most later calls
		// answer with result -1 and errno 20101.
		assertEquals(KDMPlayer.BOTH, init.code.init.getType());

		player.getVersion();
		assertEquals("1.2.3", player.await("version").code.version.getVersion());

		player.getMediaList(KDMPlayerTest.writeTitles(folder.newFolder("titles")).getPath());
		Call movies = player.await("movies");
		assertCode(0, 0, movies);
		Set<String> names = new HashSet<String>();
		for (KDMMetadata movie : (List<KDMMetadata>) movies.data)
			names.add(movie.getTitleName() + " " + movie.getTitleUuid());
		assertEquals(Set.of("Alpha " + KDMPlayerTest.UUID1, "Beta " + KDMPlayerTest.UUID2), names);
		// A missing titles folder gives errno 20101 on this path, whereas the daemon path in
		// KDMPlayerTest gives 102.
		player.getMediaList(new File(folder.getRoot(), "none").getPath());
		assertCode(-1, 20101, player.await("movies"));

		player.setKdmKey(KDMPlayerTest.UUID1, "key");
		assertCode(-1, 20101, player.await("setKey"));
		assertEquals(0, player.playKdm(CompanyType.TCL, KDMPlayerTest.UUID1, false, 0));
		assertCode(-1, 20101, player.await("play"));
		player.pauseKdm();
		assertCode(-1, 20101, player.await("pause"));
		player.resumeKdm();
		assertCode(-1, 20101, player.await("resume"));
		player.stopKdm();
		assertCode(-1, 20101, player.await("stop"));
		// Stop follows the second play at once, yet both callbacks still arrive, play first.
		player.playKdm(CompanyType.TCL, KDMPlayerTest.UUID1, true, 90);
		player.stopKdm();
		assertCode(-1, 20101, player.await("play"));
		assertCode(-1, 20101, player.await("stop"));
		// These three calls return 0 at once, and the final isEmpty check requires that no
		// recorded Call is left once uninit's has been taken.
		assertEquals(0, player.initKdm(CompanyType.TCL, "http://127.0.0.1:1", true));
		assertEquals(0, player.upgradeKdm("patch"));
		assertEquals(0, player.upLog());
		player.uninitKdm();
		assertCode(0, 0, player.await("uninit"));
		assertTrue(player.calls.isEmpty());
	}

	@Test
	public void statusCallbackMapsStateTimeAndSpeed() {
		// mStatus is static and shared, so clearing it makes the reads below see only the
		// following callbacks.
		KDMStatus.mStatus = null;
		// Only the first of the two callbacks is kept, because Beta's call does not replace
		// Alpha's status.
		KDMInterface.onStatusCallback("Alpha", "u1", 5400, 65999, 3000000, "FALSE", 1, true, 0);
		KDMInterface.onStatusCallback("Beta", "u2", 6000, 0, 0, "FALSE", 3, false, 0);
		KDMStatus status = KDMStatus.mStatus;
		assertEquals("Alpha", status.getName());
		assertEquals(KDMStatus.StatusType.PLAYING, status.getState());
		// The current time is milliseconds cut down to whole seconds, so 65999 gives "65", and the
		// speed 3000000 divided by 1048576 gives 2.86MB/s.
		assertEquals("65", status.getCurrent());
		assertEquals("2.86MB/s", status.getSpeed());

		KDMStatus.StatusType[] states = {KDMStatus.StatusType.NULL, KDMStatus.StatusType.PLAYING,
				KDMStatus.StatusType.PAUSING, KDMStatus.StatusType.FREE, KDMStatus.StatusType.FREE};
		// State codes 0 to 4 map to NULL, PLAYING, PAUSING, FREE and FREE, and a speed of 1024
		// stays in bytes while 2048 becomes 2KB/s.
		int[] speeds = {1024, 2048, 1, 1, 1};
		String[] texts = {"1024B/s", "2KB/s", "1B/s", "1B/s", "1B/s"};
		for (int state = 0; state < states.length; state++) {
			KDMStatus.mStatus = null;
			KDMInterface.onStatusCallback("Alpha", "u1", 5400, 0, speeds[state], "FALSE", state, false, 0);
			assertEquals(states[state], KDMStatus.mStatus.getState());
			assertEquals(texts[state], KDMStatus.mStatus.getSpeed());
		}
		// Reset so that the static value does not carry into other tests.
		KDMStatus.mStatus = null;
	}

	@Test
	public void statusRepliesPollWhileTheTitlePlays() throws Exception {
		// A Play reply first gives a play callback that carries a FREE status.
		player.playNewCallback("Play[0]");
		assertEquals(KDMStatus.StatusType.FREE, ((KDMStatus) player.await("play").data).getState());

		KDMStatus playing = new KDMStatus();
		playing.setState(KDMStatus.StatusType.PLAYING);
		player.statusNewCallback("Status[0]", playing);
		// A PLAYING status is passed on as the same object, then one more poll gives FREE and
		// polling stops, so nothing is recorded in the following second.
		assertSame(playing, player.await("play").data);
		assertEquals(KDMStatus.StatusType.FREE, ((KDMStatus) player.await("play").data).getState());
		assertTrue(player.during(1000).isEmpty());

		KDMStatus failed = new KDMStatus();
		failed.setState(KDMStatus.StatusType.FREE);
		// A FREE status carrying errno 198 becomes result -1 with errno 198, and no status at all
		// gives errno 20101.
		failed.setErrno(198);
		player.statusNewCallback("Status[0]", failed);
		assertCode(-1, 198, player.await("play"));
		player.statusNewCallback("Status[0]", null);
		assertCode(-1, 20101, player.await("play"));
	}

	@Test
	public void eachListRequestGetsItsOwnTitles() throws Exception {
		String titles = KDMPlayerTest.writeTitles(folder.newFolder("titles")).getPath();
		KDMNEWTask first = new KDMNEWTask(RuntimeEnvironment.getApplication(), player, null);
		KDMNEWTask second = new KDMNEWTask(RuntimeEnvironment.getApplication(), player, null);
		// Both background runs finish before either onPostExecute, so each task has to keep its
		// own list, and each callback carries two titles rather than four.
		String firstResult = first.doInBackground("FALSE", "GetList", titles);
		String secondResult = second.doInBackground("FALSE", "GetList", titles);
		first.onPostExecute(firstResult);
		second.onPostExecute(secondResult);
		assertEquals(2, ((List<?>) player.await("movies").data).size());
		assertEquals(2, ((List<?>) player.await("movies").data).size());
	}
}
