package com.qualadex.vkontakte.util;

/**
 * Marks whether data came fresh or from an earlier state.
 */
public enum DataFreshness {
	NewData,
	OldData
}
