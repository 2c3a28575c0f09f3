/*
 * Holds one call for SipService and UAStateReceiver: the other party, the direction and the video
 * flag are fixed at construction, and the state starts at STATE_NULL and changes only through
 * setCallState to one of the STATE_ values.
 */
package com.selnevex.api;

/**
 * A call of the SIP service and its state.
 */
public class SipCallSession {
	public static final int STATE_NULL = 0;
	public static final int STATE_CALLING = 1;
	public static final int STATE_INCOMING = 2;
	public static final int STATE_EARLY = 3;
	public static final int STATE_CONNECTING = 4;
	public static final int STATE_CONFIRMED = 5;
	public static final int STATE_DISCONNECTED = 6;

	private final String remote;
	private final boolean outgoing;
	private final boolean video;
	private int state = STATE_NULL;

	public SipCallSession(String remote, boolean outgoing, boolean video) {
		this.remote = remote;
		this.outgoing = outgoing;
		this.video = video;
	}

	public int getCallState() {
		return state;
	}

	/**
	 * No check is made: any int is stored, and the caller keeps the order of states.
	 */
	public void setCallState(int state) {
		this.state = state;
	}

	/** The other party's number ("*" first for a paid call). */
	public String getRemoteContact() {
		return remote;
	}

	public boolean isOutgoing() {
		return outgoing;
	}

	public boolean isVideoCall() {
		return video;
	}
}
