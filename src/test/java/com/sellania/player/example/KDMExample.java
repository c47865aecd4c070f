/*
 * Runs the KDMPlayer calls an app makes, one after another, against KdmDaemonStub and
 * CbossServerStub, then plays a short playlist with GoPlayer and prints every result. Each
 * KDMPlayer call is followed by next(), which runs the main looper until that call's callback has
 * printed, so calls never overlap. Try-with-resources closes both servers before the GoPlayer part
 * begins.
 */
package com.sellania.player.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sellania.player.GoPlayer;
import com.sellania.player.kdm.KDMDeviceID.CompanyType;
import com.sellania.player.kdm.KDMMetadata;
import com.sellania.player.kdm.KDMPlayer;
import com.sellania.player.kdm.KDMRequest;
import com.sellania.player.kdm.KDMResCode;
import com.sellania.player.kdm.KDMStatus;
import com.sellania.player.stubs.CbossServerStub;
import com.sellania.player.stubs.KdmDaemonStub;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: the library as an app uses it, against the stand-ins. Run: mvn test -Dtest=KDMExample */
@RunWith(RobolectricTestRunner.class)
public class KDMExample {
	private static final String UUID = "urn:uuid:91a60aff-7c18-4b5a-a67e-bd28c9787790";
	/**
	 * Incremented by print in every callback, and next() watches it to learn that a callback has
	 * arrived.
	 */
	private int callbacks = 0;

	private void print(String call, KDMResCode code, Object data) {
		System.out.println(call + ": result " + code.getResult() + ", errno " + code.getErrno() + (data != null ? ", " + data : ""));
		callbacks++;
	}

	/** An app's main looper runs by itself; here it is run until the next callback comes. */
	private void next() throws InterruptedException {
		// Remembers the current count, then idles the Robolectric main looper every 10 ms until a
		// callback raises it, with no time limit.
		for (int seen = callbacks; callbacks == seen; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = Files.createTempDirectory("example").toFile();
		File titles = new File(dir, "titles");
		titles.mkdir();
		// Each title file holds a uuid on its first line and a running time in seconds on its
		// second; Alpha's uuid is the one later asked for a key and played.
		Files.write(new File(titles, "Alpha").toPath(), (UUID + "\n5400\n").getBytes());
		Files.write(new File(titles, "Beta").toPath(), "urn:uuid:152dd2e9-4a27-4d66-91d4-ef3a156ce3d1\n6000\n".getBytes());
		// KDMDeviceID reads the TCL device id from this property.
		System.setProperty("tcl.deviceid", "TCL0042");

		try (KdmDaemonStub daemon = new KdmDaemonStub(); CbossServerStub cboss = new CbossServerStub(0)) {
			// KDMRequest.init has to come before the player calls, because calls made without it
			// are refused with an error code.
			KDMRequest.init(context);
			KDMPlayer player = new KDMPlayer(context) {
				public void initKdmCallback(KDMResCode code) {
					print("initKdm", code, "type " + code.init.getType());
				}

				public void getVerCallback(KDMResCode code) {
					print("getVersion", code, code.version.getPlatform() + " " + code.version.getVersion());
				}

				public void getMovieListCallback(KDMResCode code, List<KDMMetadata> movies) {
					StringBuilder names = new StringBuilder();
					for (KDMMetadata movie : movies)
						names.append(movie.getTitleName()).append(" ").append(movie.getTitleUuid()).append("; ");
					print("getMediaList", code, names);
				}

				public void getKDMKeyCallback(KDMResCode code, String uuid, String key) {
					print("getKdmKey", code, key);
				}

				public void playCallback(KDMResCode code, KDMStatus status) {
					print("playKdm", code, status);
				}

				public void stopCallback(KDMResCode code) {
					print("stopKdm", code, null);
				}

				public void uninitKdmCallback(KDMResCode code) {
					print("uninitKdm", code, null);
				}
			};
			player.initKdm(CompanyType.TCL, cboss.url(), false);
			next();
			player.getVersion();
			next();
			player.getMediaList(titles.getPath());
			next();
			player.getKdmKey(CompanyType.TCL, UUID, cboss.url());
			next();
			player.playKdm(CompanyType.TCL, UUID, false, 0);
			next();
			player.stopKdm();
			next();
			player.uninitKdm();
			next();
		}

		Files.write(new File(dir, "seg0.ts").toPath(), new byte[] {0x47});
		Files.write(new File(dir, "seg1.ts").toPath(), new byte[] {0x47});
		File list = new File(dir, "list.m3u8");
		Files.write(list.toPath(), "#EXTM3U\n#EXTINF:1.0,\nseg0.ts\n#EXTINF:1.0,\nseg1.ts\n#EXT-X-ENDLIST\n".getBytes());
		final CountDownLatch completed = new CountDownLatch(1);
		GoPlayer goPlayer = new GoPlayer(context, null, GoPlayer.AMD_PLAYER);
		// The callbacks print the duration and the completion position, and onError returns false.
		goPlayer.prepareAsync(list.getPath(), new GoPlayer.OnEventCallback() {
			public void onPrepared(GoPlayer mp) {
				System.out.println("GoPlayer prepared, duration " + mp.duration() + " ms");
			}

			public void onCompleted(GoPlayer mp) {
				System.out.println("GoPlayer completed at " + mp.position() + " ms");
				completed.countDown();
			}

			public boolean onError(GoPlayer mp, int what, int extra) {
				System.out.println("GoPlayer error " + what + ", " + extra);
				return false;
			}
		});
		goPlayer.start();
		Thread.sleep(500);
		System.out.println("GoPlayer started, position " + goPlayer.position() + " ms");
		// Waits up to five seconds for onCompleted; the result is not checked, and release follows
		// either way.
		completed.await(5, TimeUnit.SECONDS);
		goPlayer.release();
		System.out.println("GoPlayer released");
	}
}
