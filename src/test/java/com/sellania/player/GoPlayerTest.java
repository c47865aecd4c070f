/*
 * Plays a two-segment HLS playlist through GoPlayer in AMD_PLAYER mode and checks the whole
 * callback path. prepareAsync reports onPrepared before it returns, start, pause, seek and resume
 * move the position, and onCompleted fires at the end. The callback object writes into the shared
 * fields prepared, completed and errors, which the tests read after each call, and the @After
 * release frees the player between tests. A second test feeds sources that cannot be read and
 * counts one onError per failed prepare.
 */
package com.sellania.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoPlayerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private GoPlayer player;
	private GoPlayer prepared;
	/**
	 * Counted down once by onCompleted, so await times out if playback never reaches its end.
	 */
	private final CountDownLatch completed = new CountDownLatch(1);
	private final AtomicInteger errors = new AtomicInteger();

	private final GoPlayer.OnEventCallback callback = new GoPlayer.OnEventCallback() {
		public void onPrepared(GoPlayer mp) {
			prepared = mp;
		}

		public void onCompleted(GoPlayer mp) {
			completed.countDown();
		}

		public boolean onError(GoPlayer mp, int what, int extra) {
			errors.incrementAndGet();
			return false;
		}
	};

	/** A playlist of two segments of one second each. */
	public static File writePlaylist(File dir) throws Exception {
		// Each segment starts with 0x47, and the playlist's two #EXTINF:1.0 entries add up to the
		// 2000 ms duration asserted below.
		Files.write(new File(dir, "seg0.ts").toPath(), new byte[] {0x47, 1, 2});
		Files.write(new File(dir, "seg1.ts").toPath(), new byte[] {0x47, 3, 4});
		File list = new File(dir, "list.m3u8");
		Files.write(list.toPath(), ("#EXTM3U\n#EXTINF:1.0,\nseg0.ts\n#EXTINF:1.0,\nseg1.ts\n#EXT-X-ENDLIST\n").getBytes());
		return list;
	}

	@After
	public void release() {
		if (player != null)
			player.release();
	}

	@Test
	public void playsAPlaylistToItsEnd() throws Exception {
		player = new GoPlayer(RuntimeEnvironment.getApplication(), null, GoPlayer.AMD_PLAYER);
		assertEquals(0, player.prepareAsync(writePlaylist(folder.getRoot()).getPath(), callback));
		// onPrepared has already run by the time prepareAsync returns 0, so prepared is set
		// without any waiting.
		assertSame(player, prepared);
		assertEquals(2000, player.duration());

		assertEquals(0, player.start());
		Thread.sleep(200);
		player.pause();
		int paused = player.position();
		// The position advanced during the 200 ms of play and must stay fixed for the 100 ms spent
		// paused.
		assertTrue(paused > 0);
		Thread.sleep(100);
		assertEquals(paused, player.position());
		player.seek(1500);
		assertEquals(1500, player.position());
		player.resume();
		assertTrue(completed.await(5, TimeUnit.SECONDS));
		assertEquals(2000, player.position());
		assertEquals(0, errors.get());

		player.release();
		player = null;
		// Binding port 7179 throws unless release has closed the player's HTTP server on that
		// port.
		new ServerSocket(7179).close();
	}

	@Test
	public void sourcesThatCannotBeReadGiveOneError() throws Exception {
		player = new GoPlayer(RuntimeEnvironment.getApplication(), null, GoPlayer.AMD_PLAYER);
		// A playlist file that does not exist makes prepareAsync return nonzero and call onError
		// exactly once.
		assertNotEquals(0, player.prepareAsync(new File(folder.getRoot(), "none.m3u8").getPath(), callback));
		assertEquals(1, errors.get());

		File list = writePlaylist(folder.getRoot());
		// With seg1.ts deleted the playlist still reads but one segment is missing, which counts
		// as one more error, and onPrepared is never called.
		new File(folder.getRoot(), "seg1.ts").delete();
		player.prepareAsync(list.getPath(), callback);
		assertEquals(2, errors.get());
		assertEquals(null, prepared);
	}
}
