/*
 * Plural resource ids that TimeUtils.getYearsText chooses between for age text.
 */
package com.qualadex.vkontakte.api;

public final class PluralRes {
	public static final int years = 2131689477;
	public static final int years_will_be = 2131689478;
}
