/*
 * Declares named int constants. Most of them are fixed in their declarations as compile-time
 * constants, and a run of rc_ names is assigned in the static initializer at the end. Callers of
 * the first kind get the number compiled in. Callers of the second kind read the field at run
 * time, after the class has been initialized on first access to one of those fields.
 */
package app.resources;

/**
 * Final and holding only static fields. Java still supplies a public no-argument constructor,
 * since none is declared.
 */
public final class StringResources {

    /**
     * The abc_ values run consecutively from 2131820544 through 2131820570 and then jump to
     * 2131820574 for appbar_scrolling_view_behavior. An offset from one name can't be trusted to
     * reach another.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    public static final int appbar_scrolling_view_behavior = 2131820574;
    public static final int bottom_sheet_behavior = 2131820575;
    public static final int character_counter_content_description = 2131820578;
    public static final int character_counter_pattern = 2131820580;
    public static final int common_google_play_services_enable_button = 2131820583;
    public static final int common_google_play_services_enable_text = 2131820584;
    public static final int common_google_play_services_enable_title = 2131820585;
    public static final int common_google_play_services_install_button = 2131820586;
    public static final int common_google_play_services_install_text = 2131820587;
    public static final int common_google_play_services_install_title = 2131820588;
    public static final int common_google_play_services_notification_channel_name = 2131820589;
    public static final int common_google_play_services_notification_ticker = 2131820590;
    public static final int common_google_play_services_unknown_issue = 2131820591;
    public static final int common_google_play_services_unsupported_text = 2131820592;
    public static final int common_google_play_services_update_button = 2131820593;
    public static final int common_google_play_services_update_text = 2131820594;
    public static final int common_google_play_services_update_title = 2131820595;
    public static final int common_google_play_services_updating_text = 2131820596;
    public static final int common_google_play_services_wear_update_text = 2131820597;
    public static final int common_open_on_phone = 2131820598;
    public static final int common_signin_button_text = 2131820599;
    public static final int common_signin_button_text_long = 2131820600;
    /**
     * mitanix_toolbar_title at 2131820607 sits out of alphabetical place between
     * common_signin_button_text_long at 2131820600 and fab_transformation_scrim_behavior at
     * 2131820610. Its position matches its number, not its spelling.
     */
    public static final int mitanix_toolbar_title = 2131820607;
    public static final int fab_transformation_scrim_behavior = 2131820610;
    public static final int fab_transformation_sheet_behavior = 2131820611;
    public static final int hide_bottom_view_on_scroll_behavior = 2131820630;
    public static final int mtrl_chip_close_icon_content_description = 2131820658;
    public static final int password_toggle_content_description = 2131820695;
    public static final int path_password_eye = 2131820696;
    public static final int path_password_eye_mask_strike_through = 2131820697;
    public static final int path_password_eye_mask_visible = 2131820698;
    public static final int path_password_strike_through = 2131820699;
    /**
     * Blank finals that the static block fills in. Their values are not constant expressions, so
     * they can't be switch case labels, and each needs exactly one assignment below.
     */
    public static final int rc_attachment_img;
    public static final int rc_attachment_size_label_kilobyte_unit;
    public static final int rc_attachment_size_label_megabyte_unit;
    public static final int rc_back_to_all_chats;
    public static final int rc_cancel_button_title;
    public static final int rc_failed_send_message;
    /**
     * Although it sits inside the rc_ run, this field is a compile-time constant. Its 2131820708
     * falls between rc_failed_send_message at 2131820707 and rc_loading at 2131820709, both from
     * the static block. Moving a field between the two styles changes whether callers hold a
     * copied number or read the field at run time.
     */
    public static final int rc_hint_input_text = 2131820708;
    public static final int rc_loading;
    public static final int rc_notification_reply_response;
    public static final int rc_notification_reply_title;
    public static final int rc_permission_camera_explanation;
    public static final int rc_permission_explanation_title;
    public static final int rc_permission_library_explanation;
    public static final int rc_permission_location_explanation;
    public static final int rc_reload_img;
    public static final int rc_retry_button_title;
    public static final int rc_row_gallery_img;
    public static final int rc_select_attachment_img;
    public static final int rc_select_from_album_img;
    public static final int rc_select_from_camera_img;
    public static final int rc_select_from_map_img;
    public static final int rc_send_message_image;
    public static final int rc_settings;
    public static final int rc_share;
    /**
     * Another compile-time constant inside the rc_ run. Its 2131820726 falls between rc_share at
     * 2131820725 and rc_today at 2131820727, both assigned in the static block.
     */
    public static final int rc_threads_title = 2131820726;
    public static final int rc_today;
    public static final int rc_waiting_for_agent;
    public static final int rc_you;
    public static final int search_menu_title = 2131820731;
    /**
     * Largest value in this class, 2131820732, one above search_menu_title. No field here holds
     * 2131820730, which falls between rc_you at 2131820729 and search_menu_title at 2131820731.
     */
    public static final int status_bar_notification_info_overflow = 2131820732;

    static {
        // Assigns the 26 blank finals, using every number from 2131820702 through 2131820729
        // except 2131820708 and 2131820726. Those two belong to the compile-time constants
        // rc_hint_input_text and rc_threads_title. Each field gets exactly one assignment, and
        // because no statement reads another field, their order does not matter.
        rc_attachment_img = 2131820702;
        rc_attachment_size_label_kilobyte_unit = 2131820703;
        rc_attachment_size_label_megabyte_unit = 2131820704;
        rc_back_to_all_chats = 2131820705;
        rc_cancel_button_title = 2131820706;
        rc_failed_send_message = 2131820707;
        rc_loading = 2131820709;
        rc_notification_reply_response = 2131820710;
        rc_notification_reply_title = 2131820711;
        rc_permission_camera_explanation = 2131820712;
        rc_permission_explanation_title = 2131820713;
        rc_permission_library_explanation = 2131820714;
        rc_permission_location_explanation = 2131820715;
        rc_reload_img = 2131820716;
        rc_retry_button_title = 2131820717;
        rc_row_gallery_img = 2131820718;
        rc_select_attachment_img = 2131820719;
        rc_select_from_album_img = 2131820720;
        rc_select_from_camera_img = 2131820721;
        rc_select_from_map_img = 2131820722;
        rc_send_message_image = 2131820723;
        rc_settings = 2131820724;
        rc_share = 2131820725;
        rc_today = 2131820727;
        rc_waiting_for_agent = 2131820728;
        rc_you = 2131820729;
    }

}
