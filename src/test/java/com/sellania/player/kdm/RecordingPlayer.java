package com.sellania.player.kdm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A KDMPlayer as an app subclasses it: it records each callback, which a test then awaits. */
class RecordingPlayer extends KDMPlayer {
	static class Call {
		final String name;
		final KDMResCode code;
		final Object data;

		Call(String name, KDMResCode code, Object data) {
			this.name = name;
			this.code = code;
			this.data = data;
		}
	}

	final List<Call> calls = new CopyOnWriteArrayList<Call>();

	RecordingPlayer(Context context) {
		super(context);
	}

	/** Runs the main looper until the first callback of that name comes, and takes it. */
	Call await(String name) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Call call : calls) {
				if (call.name.equals(name)) {
					calls.remove(call);
					return call;
				}
			}
			Thread.sleep(10);
		}
		fail("no " + name + " callback");
		return null;
	}

	/**
	 * Waits until the requests queued before are answered: Robolectric drops what is posted to
	 * the main looper when a test ends, and KDMRequest's queue would then wait for it for good.
	 */
	void settle() throws InterruptedException {
		getVersion();
		await("version");
	}

	/** Runs the main looper for a while and gives what was called back meanwhile. */
	List<Call> during(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return calls;
	}

	private void record(String name, KDMResCode code, Object data) {
		calls.add(new Call(name, code, data));
	}

	@Override
	public void initKdmCallback(KDMResCode code) {
		record("init", code, null);
	}

	@Override
	public void uninitKdmCallback(KDMResCode code) {
		record("uninit", code, null);
	}

	@Override
	public void getVerCallback(KDMResCode code) {
		record("version", code, null);
	}

	@Override
	public void upgradeCallback(KDMResCode code) {
		record("upgrade", code, null);
	}

	@Override
	public void getMovieListCallback(KDMResCode code, List<KDMMetadata> movies) {
		record("movies", code, movies);
	}

	@Override
	public void getKDMKeyCallback(KDMResCode code, String uuid, String key) {
		record("getKey", code, key);
	}

	@Override
	public void setKDMKeyCallback(KDMResCode code) {
		record("setKey", code, null);
	}

	@Override
	public void playCallback(KDMResCode code, KDMStatus status) {
		record("play", code, status);
	}

	@Override
	public void pauseCallback(KDMResCode code) {
		record("pause", code, null);
	}

	@Override
	public void resumeCallback(KDMResCode code) {
		record("resume", code, null);
	}

	@Override
	public void stopCallback(KDMResCode code) {
		record("stop", code, null);
	}

	@Override
	public void setCertCallback(KDMResCode code) {
		record("setCert", code, null);
	}

	@Override
	public void upLogCallback(KDMResCode code) {
		record("upLog", code, null);
	}
}
