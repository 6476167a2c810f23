/*
 * Connection stages of the long-poll service, from Stopped to Connected.
 */
package com.qualadex.vkontakte.services;

public enum LongPollState {
	Stopped,
	Started,
	UpdatingServerInfo,
	Connected
}
