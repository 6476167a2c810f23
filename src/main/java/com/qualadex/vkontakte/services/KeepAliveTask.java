/*
 * Timer task that sends a setOnline request each time it fires, unless the invisible preference is
 * set. Scheduling it repeatedly keeps the account shown as online.
 */
package com.qualadex.vkontakte.services;

import com.qualadex.vkontakte.Preferences;
import com.qualadex.vkontakte.api.requests.AccountMethods;

import java.util.TimerTask;

class KeepAliveTask extends TimerTask {
	
	final LongPollService service;
	
	KeepAliveTask(LongPollService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		if (!Preferences.isInvisible())
			AccountMethods.setOnline().execute();
	}
	
}
