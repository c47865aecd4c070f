package com.sellania.player.amd;

import static org.junit.Assert.assertArrayEquals;

import com.sellania.player.GoPlayer;
import com.sellania.player.GoPlayerTest;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final GoPlayer player = new GoPlayer(RuntimeEnvironment.getApplication(), null, GoPlayer.AMD_PLAYER);

	@After
	public void release() {
		player.release();
	}

	private static byte[] get(File file) throws Exception {
		// The file's absolute path is used directly as the URL path after the port.
		try (InputStream in = new URL("http://127.0.0.1:7179" + file.getPath()).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void servesPlaylistsAndSegmentsOnceTheyAreThere() throws Exception {
		File list = GoPlayerTest.writePlaylist(folder.getRoot());
		assertArrayEquals(Files.readAllBytes(list.toPath()), get(list));
		File segment = new File(folder.getRoot(), "seg0.ts");
		assertArrayEquals(Files.readAllBytes(segment.toPath()), get(segment));

		final File later = new File(folder.getRoot(), "seg2.ts");
		Future<byte[]> answer = Executors.newSingleThreadExecutor().submit(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				return get(later);
			}
		});
		// Gives the request time to reach the server before seg2.ts exists, so the test checks
		// waiting rather than a plain read.
		Thread.sleep(500);
		File part = folder.newFile("seg2.part");
		Files.write(part.toPath(), new byte[] {0x47, 5, 6});
		// The bytes are written under another name and moved atomically, so the server can only
		// see the complete three bytes under seg2.ts.
		Files.move(part.toPath(), later.toPath(), StandardCopyOption.ATOMIC_MOVE);
		assertArrayEquals(new byte[] {0x47, 5, 6}, answer.get(5, TimeUnit.SECONDS));
	}
}
