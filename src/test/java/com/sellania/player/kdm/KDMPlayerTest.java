/*
 * Runs each KDMPlayer call against KdmDaemonStub and CbossServerStub and checks three things: the
 * return code at the call, the KDMResCode in the callback and, where it matters, the commands the
 * daemon receives. The servers, the titles folder and the tcl.deviceid property are set up once
 * for the whole class. Each test gets a fresh KDMRequest.init and RecordingPlayer and settles them
 * afterwards. writeTitles, assertCode and the two uuids are also used by the other kdm tests.
 */
package com.sellania.player.kdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sellania.player.kdm.KDMDeviceID.CompanyType;
import com.sellania.player.kdm.RecordingPlayer.Call;
import com.sellania.player.stubs.CbossServerStub;
import com.sellania.player.stubs.KdmDaemonStub;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every KDMPlayer call over the kdmServer daemon, as an app makes it. */
@RunWith(RobolectricTestRunner.class)
public class KDMPlayerTest {
	static final String UUID1 = "urn:uuid:91a60aff-7c18-4b5a-a67e-bd28c9787790";
	static final String UUID2 = "urn:uuid:152dd2e9-4a27-4d66-91d4-ef3a156ce3d1";
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static KdmDaemonStub daemon;
	static CbossServerStub cboss;
	static File titles;
	private RecordingPlayer player;

	/** A titles folder: each file is a title, its uuid on the first line, its seconds on the second. */
	static File writeTitles(File titles) throws Exception {
		titles.mkdirs();
		Files.write(new File(titles, "Alpha").toPath(), (UUID1 + "\n5400\n").getBytes());
		Files.write(new File(titles, "Beta").toPath(), (UUID2 + "\n6000\n").getBytes());
		return titles;
	}

	/**
	 * Compares both parts of a callback's KDMResCode, and the failure message names whichever part
	 * differs.
	 */
	static void assertCode(int result, int errno, Call call) {
		assertEquals("result", result, call.code.getResult());
		assertEquals("errno", errno, call.code.getErrno());
	}

	@BeforeClass
	public static void startServers() throws Exception {
		daemon = new KdmDaemonStub();
		cboss = new CbossServerStub(0);
		titles = writeTitles(folder.newFolder("titles"));
		// getDeviceID reads the TCL id from this property.
		System.setProperty("tcl.deviceid", "TCL0042");
	}

	@AfterClass
	public static void stopServers() throws Exception {
		daemon.close();
		cboss.close();
	}

	@Before
	public void init() {
		Context context = RuntimeEnvironment.getApplication();
		KDMRequest.init(context);
		player = new RecordingPlayer(context);
	}

	@After
	public void settle() throws Exception {
		player.settle();
	}

	@Test
	public void initKdmInitsOrRegisters() throws Exception {
		assertEquals(0, player.initKdm(CompanyType.TCL, cboss.url(), false));
		Call init = player.await("init");
		assertCode(0, 0, init);
		assertEquals(KDMPlayer.BOTH, init.code.init.getType());
		// With the false flag, init gives type BOTH and isFirst false, and isSupport stays false
		// because this class puts no native library in place.
		assertFalse(init.code.init.isFirst());
		assertFalse(KDMInterface.isSupport());

		// With the true flag, init is reported as the first one and the daemon receives a REGISTER
		// command.
		assertEquals(0, player.initKdm(CompanyType.TCL, cboss.url(), true));
		init = player.await("init");
		assertEquals(0, init.code.getResult());
		assertTrue(init.code.init.isFirst());
		assertTrue(daemon.commands.contains("REGISTER"));

		// These arguments are refused at the call, before any request is made: 20001 for OTHER and
		// 20000 for a null company.
		assertEquals(20001, player.initKdm(CompanyType.OTHER, cboss.url(), false));
		assertEquals(20000, player.initKdm(null, cboss.url(), false));
	}

	@Test
	public void getVersionGivesTheDaemons() throws Exception {
		assertEquals(0, player.getVersion());
		Call version = player.await("version");
		assertCode(0, 0, version);
		assertEquals(KdmDaemonStub.PLATFORM, version.code.version.getPlatform());
		assertEquals(KdmDaemonStub.VERSION, version.code.version.getVersion());
	}

	@Test
	public void upgradeKdmUpdatesThenTakesEffect() throws Exception {
		daemon.commands.clear();
		// An existing patch file makes the daemon receive SERVERUPDATE then TAKEEFFECT, in that
		// order, a missing file fails in the callback with errno 106, and null is refused at the
		// call with 20000.
		assertEquals(0, player.upgradeKdm(folder.newFile("patch").getPath()));
		assertCode(0, 0, player.await("upgrade"));
		assertEquals(Arrays.asList("SERVERUPDATE", "TAKEEFFECT"), daemon.commands);

		assertEquals(0, player.upgradeKdm(new File(folder.getRoot(), "none").getPath()));
		assertCode(-1, 106, player.await("upgrade"));
		assertEquals(20000, player.upgradeKdm(null));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void getMediaListGivesTheTitles() throws Exception {
		assertEquals(0, player.getMediaList(titles.getPath()));
		Call movies = player.await("movies");
		assertCode(0, 0, movies);
		List<KDMMetadata> list = (List<KDMMetadata>) movies.data;
		assertEquals(2, list.size());
		// Titles come back as Alpha then Beta, and the duration is the second line of the file,
		// kept as text.
		assertEquals("Alpha", list.get(0).getTitleName());
		assertEquals(UUID1, list.get(0).getTitleUuid());
		assertEquals("5400", list.get(0).getTitleDuration());
		assertEquals("Beta", list.get(1).getTitleName());

		// A missing folder gives errno 102, and an empty folder gives result -1 with no list at
		// all.
		player.getMediaList(new File(folder.getRoot(), "none").getPath());
		assertCode(-1, 102, player.await("movies"));
		player.getMediaList(folder.newFolder("empty").getPath());
		movies = player.await("movies");
		assertEquals(-1, movies.code.getResult());
		assertNull(movies.data);
	}

	@Test
	public void getKdmKeyIsRefusedByTheLicenceServer() throws Exception {
		assertEquals(0, player.getKdmKey(CompanyType.TCL, UUID1, cboss.url()));
		Call key = player.await("getKey");
		// The licence server's refusal code, CbossServerStub.REFUSED parsed as an int, becomes the
		// errno, and no key is passed on.
		assertCode(-1, Integer.parseInt(CbossServerStub.REFUSED), key);
		assertNull(key.data);

		// A uuid that matches no title gives 20102, and a null uuid is refused at the call with
		// 20000.
		player.getKdmKey(CompanyType.TCL, "urn:uuid:0000", cboss.url());
		assertCode(-1, 20102, player.await("getKey"));
		assertEquals(20000, player.getKdmKey(CompanyType.TCL, null, cboss.url()));
	}

	@Test
	public void setKdmKeyIsRefused() throws Exception {
		assertEquals(0, player.setKdmKey(UUID1, "key"));
		assertCode(-1, 124, player.await("setKey"));
		assertEquals(20000, player.setKdmKey(UUID1, null));
	}

	@Test
	public void playKdmInitsAndIsRefusedThePlay() throws Exception {
		player.initKdm(CompanyType.TCL, cboss.url(), false);
		player.await("init");
		// The list is cleared after the init so that it shows playKdm itself sending INIT before
		// PLAY.
		daemon.commands.clear();
		assertEquals(0, player.playKdm(CompanyType.TCL, UUID1, false, 0));
		assertCode(-1, 122, player.await("play"));
		assertEquals(Arrays.asList("INIT", "PLAY"), daemon.commands);

		daemon.commands.clear();
		// stopKdm is called while the play is still in flight; the callbacks arrive play then
		// stop, and STOP follows the second INIT and PLAY.
		player.playKdm(CompanyType.TCL, UUID1, true, 90);
		assertEquals(0, player.stopKdm());
		assertCode(-1, 122, player.await("play"));
		assertCode(-1, 119, player.await("stop"));
		assertEquals(Arrays.asList("INIT", "PLAY", "STOP"), daemon.commands);
	}

	@Test
	public void pauseResumeAndStopAreRefusedWhileNothingPlays() throws Exception {
		// With nothing playing, pause, resume and stop each return 0, then fail in their callbacks
		// with 116, 117 and 119.
		assertEquals(0, player.pauseKdm());
		assertCode(-1, 116, player.await("pause"));
		assertEquals(0, player.resumeKdm());
		assertCode(-1, 117, player.await("resume"));
		assertEquals(0, player.stopKdm());
		assertCode(-1, 119, player.await("stop"));
	}

	@Test
	public void uninitEndsTheWorkerWaitingOnATask() throws Exception {
		player.getVersion();
		player.upLog();
		Thread.sleep(500); // the worker has posted getVersion and waits for it, holding upLog
		// KDMRequest is restarted while its worker holds upLog: getVersion's callback still
		// arrives, but upLog's does not arrive within the following second.
		KDMRequest.uninit();
		KDMRequest.init(RuntimeEnvironment.getApplication());
		player.await("version");
		assertTrue(player.during(1000).isEmpty());
	}

	@Test
	public void uninitAndUpLogAnswerOk() throws Exception {
		assertEquals(0, player.uninitKdm());
		assertCode(0, 0, player.await("uninit"));
		assertEquals(0, player.upLog());
		assertCode(0, 0, player.await("upLog"));
	}

	@Test
	public void getServerTimeAsksTheCbossServer() {
		// A reachable server gives an ISO-style timestamp, and an unreachable port gives a string
		// that starts with ERROR:.
		assertTrue(KDMHello.getServerTime(cboss.url()).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d.*"));
		assertTrue(KDMHello.getServerTime("http://127.0.0.1:1").startsWith("ERROR:"));
	}
}
