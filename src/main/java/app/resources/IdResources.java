/*
 * Declares named int constants for other code to look up by name. No code here computes or changes
 * a value after class initialization. Fields given a value in their declaration are compile-time
 * constants, so the compiler copies their numbers into every class that uses them. Fields declared
 * without a value are filled in by the static initializer at the end of the class, and other code
 * reads those at run time. Both kinds share one numeric sequence, so a field's declaration style
 * tells nothing about the range of its number.
 */
package app.resources;

/**
 * Final, so it cannot be subclassed. It declares no constructor, so Java supplies a public
 * no-argument one, but every field is static and an instance would carry no state of its own.
 */
public final class IdResources {

    /**
     * Uppercase and lowercase spellings are separate Java identifiers with separate values. ALWAYS
     * is 2131296257 while always is 2131296334, and NEVER is 2131296263 while never is 2131296597.
     * Changing the case of a reference therefore still compiles but silently switches to a
     * different number.
     */
    public static final int ALT = 2131296256;
    public static final int ALWAYS = 2131296257;
    /**
     * The numbers have gaps: ALWAYS is 2131296257 but CTRL, the next field, is 2131296260, and no
     * field here holds the two values between them. A constant can't be found by adding an offset
     * to a neighbour; refer to each one by its name.
     */
    public static final int CTRL = 2131296260;
    public static final int FUNCTION = 2131296261;
    public static final int META = 2131296262;
    public static final int NEVER = 2131296263;
    public static final int OVER = 2131296265;
    public static final int SHIFT = 2131296266;
    public static final int SYM = 2131296270;
    public static final int UNDER = 2131296273;
    public static final int accessibility_action_clickable_span = 2131296275;
    /**
     * The numbered custom actions are declared in character order of their names, not by their
     * numeric suffix, and their values follow that order. _0 is 2131296276, _1 is 2131296277 and
     * _10 is 2131296278, while _2 only comes at 2131296288. Computing the field for index n as the
     * _0 value plus n gives the wrong constant for every n from 2 to 31. For example, n = 2 gives
     * 2131296278, which is _10. Pick the field by its full name instead.
     */
    public static final int accessibility_custom_action_0 = 2131296276;
    public static final int accessibility_custom_action_1 = 2131296277;
    public static final int accessibility_custom_action_10 = 2131296278;
    public static final int accessibility_custom_action_11 = 2131296279;
    public static final int accessibility_custom_action_12 = 2131296280;
    public static final int accessibility_custom_action_13 = 2131296281;
    public static final int accessibility_custom_action_14 = 2131296282;
    public static final int accessibility_custom_action_15 = 2131296283;
    public static final int accessibility_custom_action_16 = 2131296284;
    public static final int accessibility_custom_action_17 = 2131296285;
    public static final int accessibility_custom_action_18 = 2131296286;
    public static final int accessibility_custom_action_19 = 2131296287;
    /**
     * The _2 field lands after _19 at 2131296287 and before _20 at 2131296289, which is where the
     * character ordering of the names places it.
     */
    public static final int accessibility_custom_action_2 = 2131296288;
    public static final int accessibility_custom_action_20 = 2131296289;
    public static final int accessibility_custom_action_21 = 2131296290;
    public static final int accessibility_custom_action_22 = 2131296291;
    public static final int accessibility_custom_action_23 = 2131296292;
    public static final int accessibility_custom_action_24 = 2131296293;
    public static final int accessibility_custom_action_25 = 2131296294;
    public static final int accessibility_custom_action_26 = 2131296295;
    public static final int accessibility_custom_action_27 = 2131296296;
    public static final int accessibility_custom_action_28 = 2131296297;
    public static final int accessibility_custom_action_29 = 2131296298;
    public static final int accessibility_custom_action_3 = 2131296299;
    public static final int accessibility_custom_action_30 = 2131296300;
    public static final int accessibility_custom_action_31 = 2131296301;
    public static final int accessibility_custom_action_4 = 2131296302;
    public static final int accessibility_custom_action_5 = 2131296303;
    public static final int accessibility_custom_action_6 = 2131296304;
    public static final int accessibility_custom_action_7 = 2131296305;
    public static final int accessibility_custom_action_8 = 2131296306;
    public static final int accessibility_custom_action_9 = 2131296307;
    public static final int action_bar = 2131296308;
    public static final int action_bar_activity_content = 2131296309;
    public static final int action_bar_container = 2131296310;
    public static final int action_bar_root = 2131296311;
    public static final int action_bar_spinner = 2131296312;
    public static final int action_bar_subtitle = 2131296313;
    public static final int action_bar_title = 2131296314;
    public static final int action_container = 2131296315;
    public static final int action_context_bar = 2131296316;
    public static final int action_divider = 2131296317;
    public static final int action_image = 2131296318;
    public static final int action_menu_divider = 2131296319;
    public static final int action_menu_presenter = 2131296320;
    public static final int action_mode_bar = 2131296321;
    public static final int action_mode_bar_stub = 2131296322;
    public static final int action_mode_close_button = 2131296323;
    public static final int action_text = 2131296324;
    public static final int actions = 2131296325;
    public static final int activity_chooser_view_content = 2131296326;
    public static final int add = 2131296327;
    public static final int adjust_height = 2131296328;
    public static final int adjust_width = 2131296329;
    /**
     * Declared without an initializer, so this is a blank final. The static block must assign it
     * exactly once, and the compiler rejects both a missing and a second assignment. Its value is
     * not a constant expression, so unlike adjust_width just above, it cannot serve as a switch
     * case label or an annotation element value. Its number, 2131296330 from the static block,
     * still fits between adjust_width at 2131296329 and alertTitle at 2131296331.
     */
    public static final int agent_name;
    public static final int alertTitle = 2131296331;
    public static final int all = 2131296333;
    public static final int always = 2131296334;
    public static final int async = 2131296338;
    public static final int attachment_layout;
    public static final int attachment_selector;
    public static final int auto = 2131296341;
    public static final int avatar_agent_name_container;
    public static final int avatar_img;
    public static final int avatar_img_container;
    public static final int back;
    public static final int backBadge;
    public static final int back_button;
    public static final int back_view;
    public static final int badge;
    public static final int beginning = 2131296356;
    public static final int big_cell_view;
    public static final int blocking = 2131296358;
    public static final int bottom = 2131296359;
    public static final int buttonPanel = 2131296366;
    public static final int card_view_image;
    public static final int center = 2131296369;
    public static final int center_horizontal = 2131296371;
    public static final int center_vertical = 2131296372;
    public static final int chat_container;
    public static final int chat_layout = 2131296376;
    public static final int checkbox = 2131296377;
    public static final int chronometer = 2131296384;
    public static final int clip_horizontal = 2131296387;
    public static final int clip_vertical = 2131296388;
    public static final int close;
    public static final int close_image_view;
    public static final int close_view;
    public static final int collapseActionView = 2131296393;
    public static final int company_message_subtitle;
    public static final int company_message_title;
    public static final int company_message_view;
    public static final int container = 2131296398;
    public static final int container_options_view;
    public static final int container_url;
    public static final int content = 2131296401;
    public static final int contentPanel = 2131296402;
    public static final int coordinator = 2131296404;
    public static final int create_thread_button;
    public static final int custom = 2131296408;
    public static final int customPanel = 2131296409;
    public static final int dark = 2131296411;
    public static final int date;
    public static final int date_container;
    public static final int decor_content_parent = 2131296417;
    public static final int default_activity_button = 2131296418;
    public static final int design_bottom_sheet = 2131296420;
    public static final int design_menu_item_action_area = 2131296421;
    public static final int design_menu_item_action_area_stub = 2131296422;
    public static final int design_menu_item_text = 2131296423;
    public static final int design_navigation_view = 2131296424;
    public static final int dialog_button = 2131296425;
    /**
     * These names sit out of alphabetical place between dialog_button and disableHome. Their
     * values, 2131296426 through 2131296434 as set in the static block, fall between
     * dialog_button's 2131296425 and disableHome's 2131296437. Here the position of a declaration
     * follows its number rather than its spelling.
     */
    public static final int mitanix_attachment_image_view;
    public static final int mitanix_chat_inputbar;
    public static final int mitanix_message_field;
    public static final int mitanix_send_button;
    public static final int mitanix_send_button_image_view;
    public static final int mitanix_user_image_message_error_icon;
    public static final int mitanix_user_location_message_error_icon;
    public static final int mitanix_user_row_spinner;
    public static final int mitanix_user_text_message_error_icon;
    /**
     * disableHome at 2131296437 follows the last mitanix value, 2131296434, and no field in this
     * class holds 2131296435 or 2131296436.
     */
    public static final int disableHome = 2131296437;
    public static final int edit_query = 2131296451;
    public static final int end = 2131296453;
    public static final int enterAlways = 2131296455;
    public static final int enterAlwaysCollapsed = 2131296456;
    public static final int exitUntilCollapsed = 2131296457;
    public static final int expand_activities_button = 2131296458;
    public static final int expanded_menu = 2131296459;
    public static final int file_name;
    public static final int fill = 2131296462;
    public static final int fill_horizontal = 2131296463;
    public static final int fill_vertical = 2131296464;
    public static final int filled = 2131296465;
    public static final int first_separator;
    public static final int fixed = 2131296474;
    public static final int footer;
    public static final int footerView;
    public static final int forever = 2131296479;
    public static final int forward;
    public static final int gallery_image_view;
    public static final int gallery_list_view;
    public static final int ghost_view = 2131296484;
    public static final int gif_label;
    public static final int gif_view;
    public static final int group_divider = 2131296491;
    public static final int header_container;
    public static final int header_toolbar;
    public static final int home = 2131296498;
    public static final int homeAsUp = 2131296499;
    public static final int horizontal_recycler_view;
    public static final int hour;
    public static final int hour_text_view;
    public static final int hybrid = 2131296504;
    public static final int icon;
    public static final int icon_group = 2131296506;
    public static final int icon_only = 2131296507;
    public static final int ifRoom = 2131296508;
    public static final int image;
    public static final int image_bubble_background;
    public static final int image_clickable_frame;
    public static final int image_view;
    public static final int image_view_container;
    public static final int info = 2131296516;
    public static final int italic = 2131296519;
    public static final int item_text_view;
    /**
     * Neighbouring names can differ in kind. item_text_view gets 2131296520 from the static block,
     * while item_text_view_layout is a compile-time constant one higher. Code that branches on
     * both can use a case label for this field but must test item_text_view with an if/else
     * comparison.
     */
    public static final int item_text_view_layout = 2131296521;
    public static final int item_touch_helper_previous_elevation = 2131296522;
    public static final int items_container;
    public static final int labeled = 2131296527;
    public static final int largeLabel = 2131296528;
    public static final int left = 2131296530;
    public static final int light = 2131296532;
    public static final int line1 = 2131296533;
    public static final int line3 = 2131296534;
    public static final int listMode = 2131296536;
    public static final int list_item = 2131296537;
    public static final int map_container;
    public static final int masked = 2131296539;
    public static final int message = 2131296559;
    public static final int message_list;
    public static final int middle = 2131296561;
    public static final int mini = 2131296562;
    public static final int mtrl_child_content_container = 2131296580;
    public static final int mtrl_internal_children_alpha_tag = 2131296581;
    public static final int multiply = 2131296593;
    public static final int myToolbarBackground;
    public static final int my_location_image_view;
    public static final int navigation_header_container = 2131296596;
    public static final int never = 2131296597;
    public static final int none = 2131296599;
    public static final int normal = 2131296600;
    public static final int notification_background = 2131296601;
    public static final int notification_main_column = 2131296602;
    public static final int notification_main_column_container = 2131296603;
    public static final int open_gallery_fab;
    public static final int outline = 2131296607;
    public static final int parallax = 2131296610;
    public static final int parentPanel = 2131296612;
    public static final int parent_container;
    public static final int parent_matrix = 2131296615;
    public static final int photo_camera_image_view;
    public static final int pin = 2131296622;
    public static final int play_gif;
    public static final int progress_bar;
    public static final int progress_circular = 2131296627;
    public static final int progress_horizontal = 2131296628;
    public static final int progress_spinner;
    public static final int quick_gallery_selection_view = 2131296630;
    public static final int quick_replies;
    public static final int radio = 2131296632;
    public static final int rc_agent_name_hour_container = 2131296634;
    public static final int rc_custom_toolbar;
    public static final int rc_date_text_view_container = 2131296636;
    public static final int rc_date_text_view_frame = 2131296637;
    public static final int reload_image;
    public static final int right = 2131296641;
    public static final int right_icon = 2131296643;
    public static final int right_side = 2131296644;
    public static final int root;
    public static final int row_place_holder;
    public static final int row_root;
    public static final int satellite = 2131296650;
    public static final int save_non_transition_alpha = 2131296651;
    public static final int screen = 2131296655;
    public static final int scroll = 2131296656;
    public static final int scrollIndicatorDown = 2131296657;
    public static final int scrollIndicatorUp = 2131296658;
    public static final int scrollView = 2131296659;
    public static final int scrollable = 2131296660;
    public static final int search_badge = 2131296661;
    public static final int search_bar = 2131296662;
    public static final int search_button = 2131296663;
    public static final int search_close_btn = 2131296664;
    public static final int search_edit_frame = 2131296665;
    public static final int search_go_btn = 2131296666;
    public static final int search_mag_icon = 2131296667;
    public static final int search_plate = 2131296668;
    public static final int search_src_text = 2131296669;
    public static final int search_voice_btn = 2131296670;
    public static final int second_file_name;
    public static final int second_icon;
    public static final int select_dialog_listview = 2131296673;
    public static final int selected = 2131296674;
    public static final int separator;
    public static final int shading_view;
    public static final int share_button;
    public static final int shortcut = 2131296679;
    public static final int showCustom = 2131296680;
    public static final int showHome = 2131296681;
    public static final int showTitle = 2131296682;
    public static final int size;
    public static final int smallLabel = 2131296687;
    public static final int small_cell_view;
    public static final int snackbar_action = 2131296689;
    public static final int snackbar_text = 2131296690;
    public static final int snap = 2131296691;
    public static final int snapMargins = 2131296692;
    public static final int spacer = 2131296693;
    public static final int split_action_bar = 2131296696;
    public static final int src_atop = 2131296700;
    public static final int src_in = 2131296701;
    public static final int src_over = 2131296702;
    public static final int standard = 2131296703;
    public static final int start = 2131296704;
    public static final int static_map_container;
    public static final int stretch = 2131296712;
    public static final int sub_title_text_view;
    public static final int submenuarrow = 2131296714;
    public static final int submit_area = 2131296715;
    public static final int swipe_refresh_layout;
    public static final int tabMode = 2131296717;
    public static final int tag_accessibility_actions = 2131296718;
    public static final int tag_accessibility_clickable_spans = 2131296719;
    public static final int tag_accessibility_heading = 2131296720;
    public static final int tag_accessibility_pane_title = 2131296721;
    public static final int tag_screen_reader_focusable = 2131296722;
    public static final int tag_transition_group = 2131296723;
    public static final int tag_unhandled_key_event_manager = 2131296724;
    public static final int tag_unhandled_key_listeners = 2131296725;
    public static final int terrain = 2131296726;
    public static final int text;
    public static final int text2 = 2131296732;
    public static final int textSpacerNoButtons = 2131296734;
    public static final int textSpacerNoTitle = 2131296735;
    public static final int textStart = 2131296736;
    public static final int text_placeholder;
    public static final int textinput_counter = 2131296742;
    public static final int textinput_error = 2131296743;
    public static final int textinput_helper_text = 2131296744;
    public static final int thread_container;
    public static final int thread_view;
    public static final int threads_layout;
    public static final int threads_list;
    public static final int time = 2131296752;
    public static final int title = 2131296753;
    public static final int titleDividerNoCustom = 2131296754;
    /**
     * title_text_view is declared before title_template, yet its static-block value 2131296756 is
     * one above title_template's 2131296755. Declaration order therefore follows neither value
     * order nor strict alphabetical order. Don't rely on a field's position in this list to guess
     * its number.
     */
    public static final int title_text_view;
    public static final int title_template = 2131296755;
    public static final int toolbar;
    public static final int toolbar_fragment;
    public static final int top = 2131296760;
    public static final int topPanel = 2131296761;
    public static final int touch_outside = 2131296762;
    public static final int transition_current_scene = 2131296765;
    public static final int transition_layout_save = 2131296766;
    public static final int transition_position = 2131296767;
    public static final int transition_scene_layoutid_cache = 2131296768;
    public static final int transition_transform = 2131296769;
    public static final int uniform = 2131296772;
    public static final int unlabeled = 2131296773;
    public static final int up = 2131296774;
    public static final int url_text_view;
    public static final int useLogo = 2131296776;
    public static final int user_name;
    public static final int validate_image_view = 2131296778;
    public static final int view_offset_helper = 2131296779;
    public static final int visible = 2131296783;
    public static final int webView_container;
    public static final int wide = 2131296787;
    public static final int withText = 2131296788;
    /**
     * wrap_content holds the largest value declared in this class, 2131296791. That is three above
     * withText's 2131296788, and above webView_container's 2131296785, the largest value the
     * static block assigns.
     */
    public static final int wrap_content = 2131296791;

    static {
        // Runs once, when the class is first initialized, for example on the first read of one of
        // the fields set below. Reading only the compile-time constant fields from another class
        // does not trigger it, because those values were already copied into the caller. Each
        // statement here targets a field declared without an initializer above. Since none of
        // these statements reads another field, their order does not matter.
        agent_name = 2131296330;
        attachment_layout = 2131296339;
        attachment_selector = 2131296340;
        avatar_agent_name_container = 2131296345;
        avatar_img = 2131296346;
        avatar_img_container = 2131296347;
        back = 2131296348;
        backBadge = 2131296349;
        back_button = 2131296350;
        back_view = 2131296351;
        badge = 2131296352;
        big_cell_view = 2131296357;
        card_view_image = 2131296368;
        chat_container = 2131296375;
        close = 2131296390;
        close_image_view = 2131296391;
        close_view = 2131296392;
        company_message_subtitle = 2131296394;
        company_message_title = 2131296395;
        company_message_view = 2131296396;
        container_options_view = 2131296399;
        container_url = 2131296400;
        create_thread_button = 2131296407;
        date = 2131296412;
        date_container = 2131296413;
        // The nine mitanix assignments are consecutive numbers, which sit directly after
        // dialog_button's 2131296425 and two below disableHome.
        mitanix_attachment_image_view = 2131296426;
        mitanix_chat_inputbar = 2131296427;
        mitanix_message_field = 2131296428;
        mitanix_send_button = 2131296429;
        mitanix_send_button_image_view = 2131296430;
        mitanix_user_image_message_error_icon = 2131296431;
        mitanix_user_location_message_error_icon = 2131296432;
        mitanix_user_row_spinner = 2131296433;
        mitanix_user_text_message_error_icon = 2131296434;
        // file_name's 2131296461 falls between expanded_menu at 2131296459 and fill at 2131296462,
        // so the static-block numbers interleave with the constants declared above rather than
        // forming a block of their own.
        file_name = 2131296461;
        first_separator = 2131296470;
        footer = 2131296477;
        footerView = 2131296478;
        forward = 2131296480;
        gallery_image_view = 2131296482;
        gallery_list_view = 2131296483;
        gif_label = 2131296486;
        gif_view = 2131296487;
        header_container = 2131296494;
        header_toolbar = 2131296496;
        horizontal_recycler_view = 2131296501;
        hour = 2131296502;
        hour_text_view = 2131296503;
        icon = 2131296505;
        image = 2131296511;
        image_bubble_background = 2131296512;
        image_clickable_frame = 2131296513;
        image_view = 2131296514;
        image_view_container = 2131296515;
        item_text_view = 2131296520;
        items_container = 2131296523;
        map_container = 2131296538;
        message_list = 2131296560;
        myToolbarBackground = 2131296594;
        my_location_image_view = 2131296595;
        open_gallery_fab = 2131296606;
        parent_container = 2131296614;
        photo_camera_image_view = 2131296621;
        play_gif = 2131296623;
        progress_bar = 2131296626;
        progress_spinner = 2131296629;
        quick_replies = 2131296631;
        rc_custom_toolbar = 2131296635;
        reload_image = 2131296639;
        root = 2131296645;
        row_place_holder = 2131296648;
        row_root = 2131296649;
        second_file_name = 2131296671;
        second_icon = 2131296672;
        separator = 2131296676;
        shading_view = 2131296677;
        share_button = 2131296678;
        size = 2131296684;
        small_cell_view = 2131296688;
        static_map_container = 2131296710;
        sub_title_text_view = 2131296713;
        swipe_refresh_layout = 2131296716;
        text = 2131296731;
        text_placeholder = 2131296741;
        thread_container = 2131296748;
        thread_view = 2131296749;
        threads_layout = 2131296750;
        threads_list = 2131296751;
        title_text_view = 2131296756;
        toolbar = 2131296758;
        toolbar_fragment = 2131296759;
        url_text_view = 2131296775;
        user_name = 2131296777;
        // Last assignment in the block. Any field added above without an initializer needs its own
        // line in this block, or the class will not compile.
        webView_container = 2131296785;
    }

}
