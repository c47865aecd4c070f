/*
 * Serializable string record for one licensed title, with a getter and setter per field.
 * KDMInterface.onMoviesCallback fills one record per movie and collects them in the static
 * mMovieList.
 */
package com.sellania.player.kdm;

import java.io.Serializable;
import java.util.ArrayList;

public class KDMMetadata implements Serializable {
	private static final long serialVersionUID = 0L;
	private String mTitleName;
	/**
	 * Starts as "" while the other fields start as null.
	 */
	private String mTitleUuid = "";
	private String mTitleDuration;
	private String mTitleResource;
	private String mTitleResume;
	private String mTitleAuthorizeStart;
	private String mTitleAuthorizeExpire;
	private String mTitleAuthorizeCount;
	/**
	 * Shared by all instances and, being static, not written during serialization; null means no
	 * list was built or the last query failed.
	 */
	public static ArrayList<KDMMetadata> mMovieList = null;
	public String getTitleName() {
		return mTitleName;
	}
	public void setTitleName(String name) {
		mTitleName = name;
	}	
	public String getTitleUuid() {
		return mTitleUuid;
	}
	public void setTitleUuid(String uuid) {
		mTitleUuid = uuid;
	}
	public String getTitleDuration() {
		return mTitleDuration;
	}
	public void setTitleDuration(String duration) {
		mTitleDuration = duration;
	}
	public String getTitleResource() {
		return mTitleResource;
	}
	/**
	 * onMoviesCallback never sets this field, so it stays null for entries built there.
	 */
	public void setTitleResource(String resource) {
		mTitleResource = resource;
	}
	public String getTitleResume() {
		return mTitleResume;
	}
	public void setTitleResume(String resume) {
		mTitleResume = resume;
	}
	public String getTitleAuthorizeStart() {
		return mTitleAuthorizeStart;
	}
	public void setTitleAuthorizeStart(String start) {
		mTitleAuthorizeStart = start;
	}
	public String getTitleAuthorizeExpire() {
		return mTitleAuthorizeExpire;
	}
	public void setTitleAuthorizeExpire(String expire) {
		mTitleAuthorizeExpire = expire;
	}	
	public String getTitleAuthorizeCount() {
		return mTitleAuthorizeCount;
	}
	public void setTitleAuthorizeCount(String count) {
		mTitleAuthorizeCount = count;
	}
}
