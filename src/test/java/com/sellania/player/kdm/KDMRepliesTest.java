/*
 * Feeds KDMPlayer's inline callbacks with reply strings and checks the KDMResCode each one
 * becomes. The strings are either written by hand in the Name[...] form or produced by
 * KDMController from canned XML. replying builds a KDMConnect whose sendMsg answers every message
 * with one fixed XML reply, so KDMController's parsing runs without a socket. The shared
 * KdmDaemonStub's command list is cleared before each test, so the list shows only the commands
 * the callbacks themselves send, such as RECOVER and GETPLAYBACKSTATUS.
 */
package com.sellania.player.kdm;

import static com.sellania.player.kdm.KDMPlayerTest.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sellania.player.kdm.RecordingPlayer.Call;
import com.sellania.player.stubs.KdmDaemonStub;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that turn the daemon's replies into KDMResCodes, and Status polling. */
@RunWith(RobolectricTestRunner.class)
public class KDMRepliesTest {
	/**
	 * Put in front of every canned reply so that each one reads as a full XML document.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
	static KdmDaemonStub daemon;
	private RecordingPlayer player;

	@BeforeClass
	public static void startDaemon() throws Exception {
		daemon = new KdmDaemonStub();
	}

	@AfterClass
	public static void stopDaemon() throws Exception {
		daemon.close();
	}

	@Before
	public void init() {
		Context context = RuntimeEnvironment.getApplication();
		KDMRequest.init(context);
		player = new RecordingPlayer(context);
		daemon.commands.clear();
	}

	/** A connection whose daemon answers every message with this reply. */
	private static KDMConnect replying(final String reply) {
		return new KDMConnect() {
			@Override
			public String sendMsg(String msg) {
				return XML + reply;
			}
		};
	}

	private static KDMStatus playing() {
		KDMStatus status = new KDMStatus();
		status.setState(KDMStatus.StatusType.PLAYING);
		return status;
	}

	@After
	public void settle() throws Exception {
		player.settle();
	}

	@Test
	public void initRepliesCarryTheirDetails() throws Exception {
		// The controller's result is wrapped as InitKdm[...] before it is handed to the callback.
		String reply = KDMController.initKdm(replying("<response cmd=\"init\" status=\"OK\" type=\"1\"><errno>2</errno>"
				+ "<error>7</error><initUrl>http://reg</initUrl><initContent>busy</initContent><desc>later</desc></response>"), "mid", "url");
		player.initKdmInlineCallback("InitKdm[" + reply + "]");
		Call init = player.await("init");
		// status OK with errno 2 still gives result -1 and errno 2, the details are copied into
		// code.init, and type "1" maps to ONLINE.
		assertCode(-1, 2, init);
		assertEquals(7, init.code.init.getCode());
		assertEquals("http://reg", init.code.init.getUrl());
		assertEquals("busy", init.code.init.getContent());
		assertEquals("later", init.code.init.getDesc());
		assertEquals(KDMPlayer.ONLINE, init.code.init.getType());

		reply = KDMController.initKdm(replying("<response cmd=\"init\" status=\"OK\"><errno>6</errno><desc>server</desc></response>"), "mid", "url");
		player.initKdmInlineCallback("InitKdm[" + reply + "]");
		init = player.await("init");
		assertCode(-1, 6, init);
		assertEquals("server", init.code.init.getDesc());
		// With no type attribute the type is DOWNLOAD, and an OK response with no errno element
		// gives errno 20101.
		assertEquals(KDMPlayer.DOWNLOAD, init.code.init.getType());

		reply = KDMController.initKdm(replying("<response cmd=\"init\" status=\"OK\"></response>"), "mid", "url");
		player.initKdmInlineCallback("InitKdm[" + reply + "]");
		assertCode(-1, 20101, player.await("init"));
	}

	@Test
	public void initErrno3GoesOnToRecover() throws Exception {
		// Errno 3 does not count as a failure: the result is 0 and the player sends RECOVER to the
		// daemon.
		player.initKdmInlineCallback("InitKdm[OK:3,TYPE:2]");
		Call init = player.await("init");
		assertEquals(0, init.code.getResult());
		assertFalse(init.code.init.isFirst());
		assertEquals(Collections.singletonList("RECOVER"), daemon.commands);
	}

	@Test
	public void playRefusalsCarryTheirDetails() throws Exception {
		String reply = KDMController.play(replying("<response cmd=\"play\" status=\"ERROR\"><error>111</error><uuid>u1</uuid>"
				+ "<before>2026-12-01</before><after>2026-11-01</after><current>2026-12-16</current></response>"), "u1", false, 0);
		player.playInlineCallback("Play[" + reply + "]");
		Call play = player.await("play");
		// The error number of an ERROR reply becomes the errno, and its uuid and its before, after
		// and current dates fill code.play.
		assertCode(-1, 111, play);
		assertEquals("u1", play.code.play.getUuid());
		assertEquals("2026-12-01", play.code.play.getBefore());
		assertEquals("2026-11-01", play.code.play.getAfter());
		assertEquals("2026-12-16", play.code.play.getCurrent());

		// The plain reply ERROR:rtk is playing gives 114, and BUSY gives 20101.
		player.playInlineCallback("Play[ERROR:rtk is playing]");
		assertCode(-1, 114, player.await("play"));
		player.playInlineCallback("Play[BUSY]");
		assertCode(-1, 20101, player.await("play"));
	}

	@Test
	public void keyRepliesReachTheKeyCallback() throws Exception {
		// A GetKDM[key][uuid] reply passed through KDMTask delivers the key text as data with
		// result 0, while an ERROR reply gives 20100.
		new KDMTask(RuntimeEnvironment.getApplication(), player, null).onPostExecute("GetKDM[<kdm>Update</kdm>][u1]");
		Call key = player.await("getKey");
		assertCode(0, 0, key);
		assertEquals("<kdm>Update</kdm>", key.data);

		player.getKDMKeyInlineCallback("GetKDM[ERROR:busy]");
		assertCode(-1, 20100, player.await("getKey"));
	}

	@Test
	public void anAcceptedPlayPollsStatusWhileTheTitlePlays() throws Exception {
		// Play[OK] gives result 0 and a FREE status, and starts a status poll that sends
		// GETPLAYBACKSTATUS.
		player.playInlineCallback("Play[OK]");
		Call status = player.await("play");
		assertCode(0, 0, status);
		assertEquals(KDMStatus.StatusType.FREE, ((KDMStatus) status.data).getState());

		KDMStatus playing = playing();
		player.statusInlineCallback("Status[OK]", playing);
		// The PLAYING status is passed on as the same object and triggers a second poll, whose
		// FREE status ends polling, so the daemon sees exactly two GETPLAYBACKSTATUS commands.
		assertSame(playing, player.await("play").data);
		assertEquals(KDMStatus.StatusType.FREE, ((KDMStatus) player.await("play").data).getState());
		assertTrue(player.during(1000).isEmpty());
		assertEquals(Arrays.asList("GETPLAYBACKSTATUS", "GETPLAYBACKSTATUS"), daemon.commands);
	}

	@Test
	public void stopKdmEndsPolling() throws Exception {
		player.playInlineCallback("Play[OK]");
		player.await("play");
		player.stopKdm();
		assertCode(-1, 119, player.await("stop"));
		// After stop, a late PLAYING status triggers no further poll, so the daemon sees only the
		// first GETPLAYBACKSTATUS and then STOP.
		player.statusInlineCallback("Status[OK]", playing());
		assertTrue(player.during(1000).isEmpty());
		assertEquals(Arrays.asList("GETPLAYBACKSTATUS", "STOP"), daemon.commands);
	}

	@Test
	public void statusErrorsMapTheirErrno() throws Exception {
		// A reply with state ERROR gives a null status, and the error it carried then comes back
		// through KDMErrMsg.getStatueErr() as errno 199 with its desc.
		assertNull(KDMController.getPlaybackStatus(replying("<response cmd=\"getplaybackstatus\" status=\"OK\" state=\"ERROR\">"
				+ "<error>199</error><desc>no record</desc></response>")));
		player.statusInlineCallback("Status[" + KDMErrMsg.getStatueErr() + "]", null);
		Call status = player.await("play");
		assertCode(-1, 199, status);
		assertEquals("no record", status.code.play.getDesc());

		// The unlisted status error 555 comes out as errno 200.
		player.statusInlineCallback("Status[ERROR:555]", null);
		assertCode(-1, 200, player.await("play"));
	}

	@Test
	public void uninitFailuresGiveTheirErrno() throws Exception {
		// Any ERROR reply to uninit gives 20101. A null reply gives the connect errno last set,
		// which is used only once, and gives 20104 when no new one has been set.
		player.uninitKdmInlineCallback("UninitKdm[ERROR:5]");
		assertCode(-1, 20101, player.await("uninit"));
		KDMErrMsg.setConnectErrno(20107);
		player.uninitKdmInlineCallback("UninitKdm[null]");
		assertCode(-1, 20107, player.await("uninit"));
		KDMErrMsg.setConnectErrno(20108);
		player.uninitKdmInlineCallback("UninitKdm[null]");
		assertCode(-1, 20108, player.await("uninit"));
		player.uninitKdmInlineCallback("UninitKdm[null]");
		assertCode(-1, 20104, player.await("uninit"));
	}
}
