/*
 * Holds string-array resource ids as compile-time int constants. TimeUtils indexes months,
 * months_full and months_short by month from 0, so each needs twelve entries. It indexes
 * date_ago_hrs by hour count, so that array needs at least three.
 */
package com.qualadex.vkontakte.api;

public final class ArrayRes {
	public static final int months = 2130903051;
	public static final int months_full = 2130903052;
	public static final int months_short = 2130903053;
	public static final int group_type = 2130903049;
	public static final int gender = 2130903048;
	public static final int life_main = 2130903050;
	public static final int date_ago_hrs = 2130903045;
	public static final int date_ago_mins = 2130903046;
	public static final int date_ago_secs = 2130903047;
	public static final int people_main = 2130903056;
	public static final int personal_views = 2130903057;
	public static final int political = 2130903060;
	public static final int relation_male = 2130903063;
	public static final int relation_female = 2130903062;
}
