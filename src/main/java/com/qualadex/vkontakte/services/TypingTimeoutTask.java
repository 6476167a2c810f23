/*
 * Timer task that expires typing indicators. Holding the service lock, it scans typingTimes and,
 * for each entry older than six seconds, broadcasts "polyglot.vk.user.typing" with typing false
 * and removes that entry.
 */
package com.qualadex.vkontakte.services;

import android.content.Intent;

import com.qualadex.vkontakte.BroadcastSender;

import java.util.Iterator;
import java.util.TimerTask;

class TypingTimeoutTask extends TimerTask {
	
	final LongPollService service;
	
	TypingTimeoutTask(LongPollService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
	
		try {
			
			service.lock.acquire();
			
			// Key holds the chat id in the upper 32 bits and the user id in the lower 32 bits
			Iterator<Long> it = service.typingTimes.keySet().iterator();
			while (it.hasNext()) {
				long key = it.next();
				long value = service.typingTimes.get(key);
				// Example: a stamp 7000 ms old exceeds 6000 and expires; one exactly 6000 ms old
				// stays until a later run.
				if (System.currentTimeMillis() - value > 6 * 1000) {
					Intent intent = new Intent("polyglot.vk.user.typing");
					// Example: key 0x0000000500000007 gives user_id 7 and chat_id 5.
					intent.putExtra("user_id", key & 0xFFFFFFFFL);
					intent.putExtra("chat_id", key >> 32);
					intent.putExtra("typing", false);
					BroadcastSender.sendLocalBroadcast(intent);
					// Removing through the iterator avoids a ConcurrentModificationException on
					// the key set.
					it.remove();
				}
			}
			
			service.lock.release();
			
		} catch (InterruptedException ex) { }
		
	}
}
