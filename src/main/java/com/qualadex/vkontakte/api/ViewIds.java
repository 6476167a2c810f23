/*
 * Holds view and tag resource ids as static final int constants, which Java inlines into every
 * class that reads them, so a changed value reaches only code compiled against it. Across the
 * class the values rise in the character order of the names (uppercase before underscore), not in
 * declaration order. The blank lines group names without any effect on values.
 */
package com.qualadex.vkontakte.api;

public final class ViewIds {
	/**
	 * The search_ ids form an unbroken run from 2131362283 to 2131362292 in name order, from
	 * search_badge to search_voice_btn. submit_area sits apart at 2131362342.
	 */
	public static final int search_voice_btn = 2131362292;
	public static final int search_src_text = 2131362291;
	public static final int search_plate = 2131362290;
	public static final int search_button = 2131362285;
	public static final int submit_area = 2131362342;
	public static final int search_badge = 2131362283;
	public static final int search_bar = 2131362284;
	public static final int search_mag_icon = 2131362289;
	public static final int search_edit_frame = 2131362287;
	public static final int search_go_btn = 2131362288;
	public static final int search_close_btn = 2131362286;

	/**
	 * Camel-case names such as progressBar and captchaAnswer must be used exactly as spelled.
	 * captchaAnswer and captcha_container are separate ids with neighbouring values.
	 */
	public static final int progressBar = 2131362243;
	public static final int webView = 2131362425;
	public static final int imageView = 2131362096;
	public static final int captchaAnswer = 2131361917;

	/**
	 * These five are declared together, but their values are scattered, so they cannot be treated
	 * as a contiguous range or looped over by arithmetic.
	 */
	public static final int src_over = 2131362328;
	public static final int src_in = 2131362327;
	public static final int src_atop = 2131362326;
	public static final int multiply = 2131362173;
	public static final int screen = 2131362277;

	/**
	 * From here on, declarations follow no order of name or value, so find an entry by its name
	 * rather than its position.
	 */
	public static final int home = 2131362086;
	public static final int info = 2131362103;
	public static final int custom = 2131361976;
	public static final int time = 2131362375;
	public static final int title_template = 2131362378;
	public static final int expanded_menu = 2131362044;
	public static final int action_divider = 2131361853;
	public static final int parentPanel = 2131362200;
	public static final int textSpacerNoTitle = 2131362364;
	public static final int scrollIndicatorDown = 2131362279;
	public static final int contentPanel = 2131361954;
	public static final int async = 2131361879;
	public static final int forever = 2131362060;
	public static final int blocking = 2131361903;
	public static final int group_divider = 2131362081;
	public static final int add = 2131361864;
	public static final int scrollView = 2131362281;
	public static final int normal = 2131362183;
	public static final int action_bar_root = 2131361847;
	public static final int decor_content_parent = 2131361987;
	public static final int action_bar_container = 2131361846;
	public static final int up = 2131362404;
	public static final int action_bar = 2131361844;
	public static final int spacer = 2131362320;
	public static final int split_action_bar = 2131362322;
	public static final int action_context_bar = 2131361852;
	public static final int action_bar_spinner = 2131361848;
	public static final int action_bar_subtitle = 2131361849;
	public static final int action_mode_close_button = 2131361859;
	public static final int list_item = 2131362134;
	public static final int action_bar_title = 2131361850;
	public static final int action_menu_presenter = 2131361856;
	public static final int none = 2131362182;
	public static final int progress_circular = 2131362244;
	public static final int action_bar_activity_content = 2131361845;
	public static final int expand_activities_button = 2131362041;
	public static final int image = 2131362095;
	public static final int default_activity_button = 2131361988;
	public static final int select_dialog_listview = 2131362295;
	public static final int progress_horizontal = 2131362245;
	public static final int radio = 2131362250;
	public static final int uniform = 2131362400;
	public static final int checkbox = 2131361926;
	public static final int action_mode_bar_stub = 2131361858;
	public static final int wrap_content = 2131362430;
	public static final int shortcut = 2131362303;
	public static final int action_mode_bar = 2131361857;
	public static final int notification_main_column_container = 2131362186;
	public static final int activity_chooser_view_content = 2131361863;
	public static final int dialog_button = 2131362000;
	public static final int icon = 2131362089;
	public static final int chronometer = 2131361933;
	public static final int action_text = 2131361860;
	public static final int actions = 2131361861;
	public static final int topPanel = 2131362384;
	public static final int listMode = 2131362133;
	public static final int captcha_container = 2131361918;
	public static final int action_image = 2131361854;
	public static final int tabMode = 2131362346;
	public static final int checked = 2131361927;
	public static final int textSpacerNoButtons = 2131362363;
	public static final int action_container = 2131361851;
	public static final int line1 = 2131362124;
	public static final int content = 2131361953;
	public static final int italic = 2131362106;
	public static final int scrollIndicatorUp = 2131362280;
	public static final int unchecked = 2131362399;
	public static final int off = 2131362190;
	public static final int title = 2131362376;
	public static final int titleDividerNoCustom = 2131362377;
	public static final int edit_query = 2131362024;
	public static final int line3 = 2131362125;
	public static final int on = 2131362191;
	public static final int alertTitle = 2131361871;
	public static final int submenuarrow = 2131362341;
	public static final int action_menu_divider = 2131361855;
	public static final int notification_background = 2131362184;
	public static final int notification_main_column = 2131362185;
	/**
	 * The tag_ ids run from 2131362348 to 2131362355 in name order, though they are declared in
	 * mixed order among the accessibility entries.
	 */
	public static final int tag_accessibility_actions = 2131362348;
	/**
	 * The accessibility_custom_action_ ids for indexes 0 to 31 fill 2131361809 to 2131361840 with
	 * no gaps, but they follow the string order of the suffix: _1 is 2131361810, _10 is 2131361811
	 * and _2 is 2131361821. An id therefore cannot be computed as a base plus the index.
	 */
	public static final int accessibility_custom_action_0 = 2131361809;
	public static final int tag_accessibility_heading = 2131362350;
	public static final int accessibility_custom_action_1 = 2131361810;
	public static final int accessibility_custom_action_30 = 2131361833;
	public static final int tag_transition_group = 2131362353;
	public static final int accessibility_custom_action_12 = 2131361813;
	public static final int accessibility_custom_action_13 = 2131361814;
	public static final int accessibility_custom_action_10 = 2131361811;
	public static final int accessibility_custom_action_11 = 2131361812;
	public static final int accessibility_custom_action_18 = 2131361819;
	public static final int accessibility_custom_action_19 = 2131361820;
	public static final int accessibility_custom_action_14 = 2131361815;
	public static final int accessibility_custom_action_15 = 2131361816;
	public static final int accessibility_custom_action_16 = 2131361817;
	public static final int accessibility_custom_action_17 = 2131361818;
	public static final int accessibility_custom_action_24 = 2131361826;
	public static final int tag_unhandled_key_listeners = 2131362355;
	public static final int accessibility_custom_action_25 = 2131361827;
	public static final int accessibility_custom_action_22 = 2131361824;
	public static final int accessibility_custom_action_23 = 2131361825;
	public static final int accessibility_custom_action_20 = 2131361822;
	public static final int accessibility_custom_action_21 = 2131361823;
	public static final int accessibility_custom_action_3 = 2131361832;
	public static final int accessibility_custom_action_2 = 2131361821;
	public static final int accessibility_custom_action_5 = 2131361836;
	public static final int accessibility_custom_action_4 = 2131361835;
	public static final int accessibility_custom_action_7 = 2131361838;
	public static final int accessibility_custom_action_6 = 2131361837;
	public static final int accessibility_custom_action_9 = 2131361840;
	public static final int accessibility_custom_action_31 = 2131361834;
	public static final int accessibility_custom_action_8 = 2131361839;
	public static final int accessibility_custom_action_29 = 2131361831;
	public static final int accessibility_custom_action_27 = 2131361829;
	public static final int tag_screen_reader_focusable = 2131362352;
	public static final int accessibility_custom_action_28 = 2131361830;
	public static final int tag_unhandled_key_event_manager = 2131362354;
	public static final int accessibility_custom_action_26 = 2131361828;
	public static final int tag_accessibility_clickable_spans = 2131362349;
	/**
	 * Sits one below the accessibility_custom_action_ run, since its name sorts before theirs.
	 */
	public static final int accessibility_action_clickable_span = 2131361808;
	public static final int tag_accessibility_pane_title = 2131362351;
	public static final int text = 2131362360;
	public static final int buttonPanel = 2131361912;
	public static final int right_icon = 2131362264;
	public static final int right_side = 2131362265;
	public static final int message = 2131362140;
	public static final int customPanel = 2131361977;
	public static final int icon_group = 2131362090;
	public static final int text2 = 2131362361;
}
