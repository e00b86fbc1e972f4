/*
 * Holds integer identifiers as public static final fields, listed in name order with strictly
 * rising values, so every value is distinct and a new entry's position follows from its name. All
 * fields except webview are compile-time constants, which Java inlines into each class that reads
 * them; a changed value reaches those classes only when they are recompiled. webview is instead
 * assigned in the static initializer and is read from this class at run time.
 */
package com.getcapacitor.resources;

/**
 * The class is final but keeps the implicit public constructor, so it cannot be subclassed yet can
 * still be instantiated; an instance carries no state, since every field is static.
 */
public final class Id {
  /**
   * The custom-action names sort as text, so _10 through _19 come between _1 and _2, and _2
   * follows _19 (0x7f090020 after 0x7f09001f). The suffix number is therefore not the offset from
   * _0.
   */
  public static final int accessibility_action_clickable_span = 0x7f090013;
  public static final int accessibility_custom_action_0 = 0x7f090014;
  public static final int accessibility_custom_action_1 = 0x7f090015;
  public static final int accessibility_custom_action_10 = 0x7f090016;
  public static final int accessibility_custom_action_11 = 0x7f090017;
  public static final int accessibility_custom_action_12 = 0x7f090018;
  public static final int accessibility_custom_action_13 = 0x7f090019;
  public static final int accessibility_custom_action_14 = 0x7f09001a;
  public static final int accessibility_custom_action_15 = 0x7f09001b;
  public static final int accessibility_custom_action_16 = 0x7f09001c;
  public static final int accessibility_custom_action_17 = 0x7f09001d;
  public static final int accessibility_custom_action_18 = 0x7f09001e;
  public static final int accessibility_custom_action_19 = 0x7f09001f;
  public static final int accessibility_custom_action_2 = 0x7f090020;
  public static final int accessibility_custom_action_20 = 0x7f090021;
  public static final int accessibility_custom_action_21 = 0x7f090022;
  public static final int accessibility_custom_action_22 = 0x7f090023;
  public static final int accessibility_custom_action_23 = 0x7f090024;
  public static final int accessibility_custom_action_24 = 0x7f090025;
  public static final int accessibility_custom_action_25 = 0x7f090026;
  public static final int accessibility_custom_action_26 = 0x7f090027;
  public static final int accessibility_custom_action_27 = 0x7f090028;
  public static final int accessibility_custom_action_28 = 0x7f090029;
  public static final int accessibility_custom_action_29 = 0x7f09002a;
  public static final int accessibility_custom_action_3 = 0x7f09002b;
  public static final int accessibility_custom_action_30 = 0x7f09002c;
  public static final int accessibility_custom_action_31 = 0x7f09002d;
  public static final int accessibility_custom_action_4 = 0x7f09002e;
  public static final int accessibility_custom_action_5 = 0x7f09002f;
  public static final int accessibility_custom_action_6 = 0x7f090030;
  public static final int accessibility_custom_action_7 = 0x7f090031;
  public static final int accessibility_custom_action_8 = 0x7f090032;
  public static final int accessibility_custom_action_9 = 0x7f090033;

  /**
   * A name sorts before every longer name it begins, which is why action_bar precedes
   * action_bar_activity_content and the rest of its group.
   */
  public static final int action_bar = 0x7f090034;

  public static final int action_bar_activity_content = 0x7f090035;
  public static final int action_bar_container = 0x7f090036;

  public static final int action_bar_root = 0x7f090037;
  public static final int action_bar_spinner = 0x7f090038;
  public static final int action_bar_subtitle = 0x7f090039;
  public static final int action_bar_title = 0x7f09003a;

  public static final int action_container = 0x7f09003b;

  public static final int action_context_bar = 0x7f09003c;
  public static final int action_divider = 0x7f09003d;

  public static final int action_image = 0x7f09003e;
  public static final int action_menu_divider = 0x7f09003f;
  public static final int action_menu_presenter = 0x7f090040;
  public static final int action_mode_bar = 0x7f090041;

  public static final int action_mode_bar_stub = 0x7f090042;
  public static final int action_mode_close_button = 0x7f090043;
  public static final int action_text = 0x7f090044;
  public static final int actions = 0x7f090045;
  public static final int activity_chooser_view_content = 0x7f090046;
  /**
   * Values run without a gap from 0x7f090013 up to this one. From alertTitle on they jump, so no
   * id can be derived by adding to a neighbour.
   */
  public static final int add = 0x7f090047;

  public static final int alertTitle = 0x7f09004b;

  public static final int async = 0x7f090052;

  public static final int blocking = 0x7f090066;

  public static final int bottom = 0x7f090067;

  public static final int buttonPanel = 0x7f09006e;

  public static final int checkbox = 0x7f090079;

  public static final int checked = 0x7f09007a;

  public static final int chronometer = 0x7f090080;

  public static final int content = 0x7f090091;

  public static final int contentPanel = 0x7f090092;

  public static final int custom = 0x7f090098;

  public static final int customPanel = 0x7f090099;

  public static final int decor_content_parent = 0x7f0900a1;

  public static final int default_activity_button = 0x7f0900a2;

  public static final int dialog_button = 0x7f0900a9;

  public static final int edit_query = 0x7f0900c3;

  public static final int end = 0x7f0900c5;

  public static final int expand_activities_button = 0x7f0900ca;

  public static final int expanded_menu = 0x7f0900cb;

  public static final int forever = 0x7f0900df;

  public static final int fragment_container_view_tag = 0x7f0900e1;

  public static final int group_divider = 0x7f0900eb;

  public static final int home = 0x7f0900f2;

  public static final int icon = 0x7f0900f9;

  public static final int icon_group = 0x7f0900fa;

  public static final int image = 0x7f0900ff;

  public static final int info = 0x7f090104;

  public static final int italic = 0x7f090107;

  public static final int left = 0x7f090112;

  public static final int line1 = 0x7f090115;

  public static final int line3 = 0x7f090116;

  /**
   * Ordering is by character code, not case-folded: listMode precedes list_item because uppercase
   * letters sort before the underscore.
   */
  public static final int listMode = 0x7f090118;

  public static final int list_item = 0x7f090119;

  public static final int message = 0x7f09012f;

  public static final int multiply = 0x7f090151;

  public static final int none = 0x7f090157;

  public static final int normal = 0x7f090158;

  public static final int notification_background = 0x7f090159;

  public static final int notification_main_column = 0x7f09015a;

  public static final int notification_main_column_container = 0x7f09015b;

  public static final int off = 0x7f09015c;

  public static final int on = 0x7f09015d;

  public static final int parentPanel = 0x7f090164;

  public static final int progress_circular = 0x7f090173;

  public static final int progress_horizontal = 0x7f090174;

  public static final int radio = 0x7f090178;

  public static final int right = 0x7f090181;

  public static final int right_icon = 0x7f090183;

  public static final int right_side = 0x7f090184;

  public static final int screen = 0x7f09018f;

  public static final int scrollIndicatorDown = 0x7f090191;

  public static final int scrollIndicatorUp = 0x7f090192;

  public static final int scrollView = 0x7f090193;

  public static final int search_badge = 0x7f090195;

  public static final int search_bar = 0x7f090196;

  public static final int search_button = 0x7f090197;

  public static final int search_close_btn = 0x7f090198;

  public static final int search_edit_frame = 0x7f090199;

  public static final int search_go_btn = 0x7f09019a;

  public static final int search_mag_icon = 0x7f09019b;

  public static final int search_plate = 0x7f09019c;

  public static final int search_src_text = 0x7f09019d;

  public static final int search_voice_btn = 0x7f09019e;

  public static final int select_dialog_listview = 0x7f0901a1;

  public static final int shortcut = 0x7f0901a7;

  public static final int spacer = 0x7f0901b5;

  public static final int special_effects_controller_view_tag = 0x7f0901b6;

  public static final int split_action_bar = 0x7f0901b8;

  public static final int src_atop = 0x7f0901bc;

  public static final int src_in = 0x7f0901bd;

  public static final int src_over = 0x7f0901be;

  public static final int start = 0x7f0901c0;

  public static final int submenuarrow = 0x7f0901ca;

  public static final int submit_area = 0x7f0901cb;

  public static final int tabMode = 0x7f0901cd;

  /**
   * The tag_ entries occupy the unbroken run 0x7f0901ce to 0x7f0901d5 in the same order as their
   * names.
   */
  public static final int tag_accessibility_actions = 0x7f0901ce;

  public static final int tag_accessibility_clickable_spans = 0x7f0901cf;

  public static final int tag_accessibility_heading = 0x7f0901d0;

  public static final int tag_accessibility_pane_title = 0x7f0901d1;

  public static final int tag_screen_reader_focusable = 0x7f0901d2;

  public static final int tag_transition_group = 0x7f0901d3;

  public static final int tag_unhandled_key_event_manager = 0x7f0901d4;

  public static final int tag_unhandled_key_listeners = 0x7f0901d5;

  public static final int text = 0x7f0901db;

  public static final int text2 = 0x7f0901dc;

  /**
   * Digits sort before letters, which is why text2 sits ahead of textSpacerNoButtons.
   */
  public static final int textSpacerNoButtons = 0x7f0901de;

  public static final int textSpacerNoTitle = 0x7f0901df;

  public static final int time = 0x7f0901f0;

  public static final int title = 0x7f0901f1;

  public static final int titleDividerNoCustom = 0x7f0901f2;

  public static final int title_template = 0x7f0901f3;

  public static final int top = 0x7f0901f8;

  public static final int topPanel = 0x7f0901f9;

  /**
   * checked (0x7f09007a) and unchecked here are placed by name alone, so paired meanings imply no
   * numeric relation between their ids.
   */
  public static final int unchecked = 0x7f090203;

  public static final int uniform = 0x7f090204;

  public static final int up = 0x7f090206;

  public static final int view_tree_lifecycle_owner = 0x7f09020c;

  public static final int view_tree_saved_state_registry_owner = 0x7f09020d;

  public static final int view_tree_view_model_store_owner = 0x7f09020e;

  public static final int visible_removing_fragment_view_tag = 0x7f090210;

  /**
   * This is a blank final assigned only in the static block below. Because it is not a constant
   * variable, it cannot label a switch case or initialize another compile-time constant.
   */
  public static final int webview;

  /**
   * The rising order still holds across webview, whose 0x7f090212 falls between 0x7f090210 and
   * this 0x7f090217.
   */
  public static final int wrap_content = 0x7f090217;

  static {
    // Definite assignment requires exactly one assignment here. Since webview is not a constant,
    // the first read of it from another class triggers initialization of Id, which reads of the
    // inlined constants above do not.
    webview = 0x7f090212;
  }
}
