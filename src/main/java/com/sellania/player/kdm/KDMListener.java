/*
 * Declares the callbacks a client implements to receive the outcome of each KDM operation, every
 * one carrying a KDMResCode.
 */
package com.sellania.player.kdm;

import java.util.List;

public interface KDMListener {
	public abstract void initKdmCallback(KDMResCode code);
	public abstract void uninitKdmCallback(KDMResCode code);
	public abstract void getVerCallback(KDMResCode code);
	public abstract void upgradeCallback(KDMResCode code);
	public abstract void getMovieListCallback(KDMResCode code, List<KDMMetadata> movies);
	/**
	 * Passes the title uuid alongside the key string.
	 */
	public abstract void getKDMKeyCallback(KDMResCode code, String uuid, String key);
	public abstract void setKDMKeyCallback(KDMResCode code);
	public abstract void playCallback(KDMResCode code, KDMStatus status);
	public abstract void pauseCallback(KDMResCode code);
	public abstract void resumeCallback(KDMResCode code);
	public abstract void stopCallback(KDMResCode code);
	public abstract void setCertCallback(KDMResCode code);
	public abstract void upLogCallback(KDMResCode code);
}
