/*
 * Holds one playback status snapshot: a state, a buffering flag, name, uuid, duration, current,
 * speed and remote strings, and an error number. The static mStatus is a handoff slot. KDMNEWTask
 * reads it right after getPlayStatus returns and resets it to null, while holding the KDMTask
 * class lock.
 */
package com.sellania.player.kdm;

public class KDMStatus {
    /**
     * The NULL constant is the default state and is distinct from a null reference.
     */
    public static enum StatusType {
        NULL,
        PLAYING,
        PAUSING,
        FREE;
    }
    
    /**
     * Defaults to StatusType.NULL, so getState returns null only after setState(null).
     */
    private StatusType mState = StatusType.NULL;
    private boolean mBuffer = false;
    private String mName = null;
    private String mUuid = null;
    private String mDuration = null;
    private String mCurrent = null;
    private String mSpeed = null;
    private String mRemote = null;
    private int mErrno = 0;
    
    public StatusType getState() {
        return mState;
    }
    
    public void setState(StatusType pState) {
        mState = pState;
    }
    
    public boolean isBuffer() {
        return mBuffer;
    }
    
    public void setBuffer(boolean pBuffer) {
        mBuffer = pBuffer;
    }
    
    public String getName() {
        return mName;
    }
    
    public void setName(String pName) {
        mName = pName;
    }
    
    public String getUuid() {
        return mUuid;
    }
    
    public void setUuid(String pUuid) {
        mUuid = pUuid;
    }
    
    public String getDuration() {
        return mDuration;
    }
    
    public void setDuration(String pDuration) {
        mDuration = pDuration;
    }
    
    public String getCurrent() {
        return mCurrent;
    }
    
    public void setCurrent(String pCurrent) {
        mCurrent = pCurrent;
    }
    
    public String getSpeed() {
        return mSpeed;
    }
    
    public void setSpeed(String pSpeed) {
        mSpeed = pSpeed;
    }
    
    public String getRemote() {
        return mRemote;
    }
    
    public void setRemote(String pRemote) {
        mRemote = pRemote;
    }
    
    public int getErrno() {
        return mErrno;
    }
    
    public void setErrno(int errno) {
        mErrno = errno;
    }
    
    /**
     * A single slot shared by all callers; each Status command takes its value and clears it.
     */
    public static KDMStatus mStatus = null;
    
}
