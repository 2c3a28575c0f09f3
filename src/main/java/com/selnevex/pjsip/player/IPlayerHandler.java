/*
 * Contract for starting and stopping playback; both calls may throw
 * SipService.SameThreadException.
 */
package com.selnevex.pjsip.player;

import com.selnevex.service.SipService;

public interface IPlayerHandler {	
	public void startPlaying() throws SipService.SameThreadException;
	public void stopPlaying() throws SipService.SameThreadException;
}
