/*
 * Holds int identifiers in three nested classes: one for layouts, one for strings and one for view
 * ids. Each hex number shares a high half with the rest of its class. There are no methods;
 * callers read the fields directly. Most fields are constant expressions that the compiler copies
 * into every class that names them. A few are blank finals set in static blocks, so they are read
 * at run time and cause their nested class to be initialized, and they cannot serve as switch case
 * labels or annotation values.
 */
package com.alvivex;

/**
 * Rクラス再定義
 */
public final class Resources2 {

    /**
     * Layout identifiers, all with high half 0x7f0b, so none can equal a value from StringRes
     * (0x7f0f) or IdRes (0x7f09).
     */
    public static final class LayoutRes2{
        /**
         * Low halves run 0x0001 to 0x001b, one apart in declaration order, through abc_tooltip: 27
         * fields for 27 numbers.
         */
        public static final int abc_action_bar_title_item = 0x7f0b0001;
        public static final int abc_action_bar_up_container = 0x7f0b0002;
        public static final int abc_action_menu_item_layout = 0x7f0b0003;
        public static final int abc_action_menu_layout = 0x7f0b0004;
        public static final int abc_action_mode_bar = 0x7f0b0005;
        public static final int abc_action_mode_close_item_material = 0x7f0b0006;
        public static final int abc_activity_chooser_view = 0x7f0b0007;
        public static final int abc_activity_chooser_view_list_item = 0x7f0b0008;
        public static final int abc_alert_dialog_button_bar_material = 0x7f0b0009;
        public static final int abc_alert_dialog_material = 0x7f0b000a;
        public static final int abc_alert_dialog_title_material = 0x7f0b000b;
        public static final int abc_dialog_title_material = 0x7f0b000c;
        public static final int abc_expanded_menu_layout = 0x7f0b000d;
        public static final int abc_list_menu_item_checkbox = 0x7f0b000e;
        public static final int abc_list_menu_item_icon = 0x7f0b000f;
        public static final int abc_list_menu_item_layout = 0x7f0b0010;
        public static final int abc_list_menu_item_radio = 0x7f0b0011;
        public static final int abc_popup_menu_header_item_layout = 0x7f0b0012;
        public static final int abc_popup_menu_item_layout = 0x7f0b0013;
        public static final int abc_screen_content_include = 0x7f0b0014;
        public static final int abc_screen_simple = 0x7f0b0015;
        public static final int abc_screen_simple_overlay_action_mode = 0x7f0b0016;
        public static final int abc_screen_toolbar = 0x7f0b0017;
        public static final int abc_search_dropdown_item_icons_2line = 0x7f0b0018;
        public static final int abc_search_view = 0x7f0b0019;
        public static final int abc_select_dialog_material = 0x7f0b001a;
        public static final int abc_tooltip = 0x7f0b001b;
        /**
         * The numbers jump from here on (0x001b, then 0x007a, 0x007b, 0x0082), so no identifier
         * can be worked out from a neighbour by adding an offset; each must be read from its own
         * field.
         */
        public static final int notification_action = 0x7f0b007a;
        public static final int notification_action_tombstone = 0x7f0b007b;
        public static final int notification_template_custom_big = 0x7f0b0082;
        public static final int notification_template_icon_group = 0x7f0b0083;
        public static final int notification_template_part_chronometer = 0x7f0b0087;
        public static final int notification_template_part_time = 0x7f0b0088;
        public static final int select_dialog_item_material = 0x7f0b00a3;
        public static final int select_dialog_multichoice_material = 0x7f0b00a4;
        public static final int select_dialog_singlechoice_material = 0x7f0b00a5;
        public static final int support_simple_spinner_dropdown_item = 0x7f0b00ac;
        /**
         * Blank final, so it is not a constant variable: code that names it reads the field at run
         * time instead of having 0x7f0b0044 copied in, and it cannot be a case label in a switch.
         */
        public static final int dialog_alvivex;

        static {
            // Java requires a blank static final to be assigned exactly once in a static
            // initializer; dropping this line or assigning twice fails compilation. The block runs
            // when LayoutRes2 is first initialized, which reading dialog_alvivex causes but
            // reading the constant fields above does not.
            dialog_alvivex = 0x7f0b0044;
        }
    }
    /**
     * String identifiers, all with high half 0x7f0f; three of them are blank finals set in the
     * static block below.
     */
    public static final class StringRes{
        /**
         * Declared first but assigned 0x7f0f0073 in the static block, so declaration order here
         * does not follow numeric order.
         */
        public static final int callback_implement_msg_alvivex;
        public static final int abc_action_bar_home_description = 0x7f0f0001;
        public static final int abc_action_bar_up_description = 0x7f0f0002;
        public static final int abc_action_menu_overflow_description = 0x7f0f0003;
        public static final int abc_action_mode_done = 0x7f0f0004;
        public static final int abc_activity_chooser_view_see_all = 0x7f0f0005;
        public static final int abc_activitychooserview_choose_application = 0x7f0f0006;
        public static final int abc_capital_off = 0x7f0f0007;
        public static final int abc_capital_on = 0x7f0f0008;
        public static final int abc_font_family_body_1_material = 0x7f0f0009;
        public static final int abc_font_family_body_2_material = 0x7f0f000a;
        public static final int abc_font_family_button_material = 0x7f0f000b;
        public static final int abc_font_family_caption_material = 0x7f0f000c;
        public static final int abc_font_family_display_1_material = 0x7f0f000d;
        public static final int abc_font_family_display_2_material = 0x7f0f000e;
        public static final int abc_font_family_display_3_material = 0x7f0f000f;
        public static final int abc_font_family_display_4_material = 0x7f0f0010;
        public static final int abc_font_family_headline_material = 0x7f0f0011;
        public static final int abc_font_family_menu_material = 0x7f0f0012;
        public static final int abc_font_family_subhead_material = 0x7f0f0013;
        public static final int abc_font_family_title_material = 0x7f0f0014;
        public static final int abc_search_hint = 0x7f0f0015;
        public static final int abc_searchview_description_clear = 0x7f0f0016;
        public static final int abc_searchview_description_query = 0x7f0f0017;
        public static final int abc_searchview_description_search = 0x7f0f0018;
        public static final int abc_searchview_description_submit = 0x7f0f0019;
        public static final int abc_searchview_description_voice = 0x7f0f001a;
        public static final int abc_shareactionprovider_share_with = 0x7f0f001b;
        public static final int abc_shareactionprovider_share_with_application = 0x7f0f001c;
        public static final int abc_toolbar_collapse_description = 0x7f0f001d;
        /**
         * Low halves jump from 0x001d to 0x01f3 and then 0x020b, so as with layouts no value
         * follows from its neighbour.
         */
        public static final int search_menu_title = 0x7f0f01f3;
        public static final int status_bar_notification_info_overflow = 0x7f0f020b;
        /**
         * This field and color_param_fmt are blank finals, assigned 0x7f0f0087 and 0x7f0f0088
         * below; they compare equal to those literals but cannot be switch case labels.
         */
        public static final int color_fmt;
        public static final int color_param_fmt;

        static {
            // Assigns all three blank finals of StringRes. Moving a value into its declaration
            // would make it a compile-time constant that other classes copy at build time, so any
            // later change to it would then need those classes recompiled too.
            callback_implement_msg_alvivex = 0x7f0f0073;
            color_fmt = 0x7f0f0087;
            color_param_fmt = 0x7f0f0088;
        }
    }
    /**
     * View id identifiers, all with high half 0x7f09; the fields with inline values rise in value
     * in declaration order, from 0x000d up to 0x0398.
     */
    public final static class  IdRes {


        public final static int action_bar = 0x7f09000d;
        public final static int action_bar_activity_content = 0x7f09000e;
        public final static int action_bar_container = 0x7f09000f;
        public final static int action_bar_root = 0x7f090010;
        public final static int action_bar_spinner = 0x7f090011;
        public final static int action_bar_subtitle = 0x7f090012;
        public final static int action_bar_title = 0x7f090013;
        public final static int action_container = 0x7f090014;
        public final static int action_context_bar = 0x7f090015;
        public final static int action_divider = 0x7f090016;
        public final static int action_image = 0x7f09001a;
        public final static int action_menu_divider = 0x7f09001b;
        public final static int action_menu_presenter = 0x7f09001c;
        public final static int action_mode_bar = 0x7f09001d;
        public final static int action_mode_bar_stub = 0x7f09001e;
        public final static int action_mode_close_button = 0x7f09001f;
        public final static int action_text = 0x7f090027;
        public final static int actions = 0x7f090028;
        public final static int activity_chooser_view_content = 0x7f090029;
        public final static int add = 0x7f09002b;
        public final static int alertTitle = 0x7f090040;
        public final static int async = 0x7f09004d;
        public final static int blocking = 0x7f090065;
        public final static int bottom = 0x7f090066;
        public final static int buttonPanel = 0x7f090078;
        public final static int checkbox = 0x7f090094;
        public final static int chronometer = 0x7f090096;
        public final static int container_color_indicater = 0x7f0900b4;
        public final static int container_color_indicater_ = 0x7f0900b5;
        public final static int contentPanel = 0x7f0900c1;
        public final static int custom = 0x7f0900d2;
        public final static int customPanel = 0x7f0900d3;
        public final static int decor_content_parent = 0x7f0900e7;
        public final static int default_activity_button = 0x7f0900eb;
        /**
         * Blank final, set to 0x7f090127 in the static block; it is declared before edit_query
         * (0x7f090126) although its number is one higher.
         */
        public final static int edit_text_color_code;
        public final static int edit_query = 0x7f090126;
        public final static int end = 0x7f09012f;
        public final static int expand_activities_button = 0x7f090137;
        public final static int expanded_menu = 0x7f090139;
        public final static int forever = 0x7f090144;
        public final static int home = 0x7f09015f;
        public final static int icon = 0x7f090162;
        public final static int icon_group = 0x7f090164;
        public final static int image = 0x7f09016a;
        public final static int info = 0x7f09018f;
        public final static int italic = 0x7f090197;
        public final static int left = 0x7f0901b3;
        public final static int line1 = 0x7f0901b8;
        public final static int line3 = 0x7f0901b9;
        public final static int listMode = 0x7f0901ba;
        public final static int list_item = 0x7f0901bb;
        public final static int message = 0x7f0901d9;
        public final static int multiply = 0x7f0901e4;
        public final static int none = 0x7f0901ed;
        public final static int normal = 0x7f0901ee;
        public final static int notification_background = 0x7f0901f0;
        public final static int notification_main_column = 0x7f0901f1;
        public final static int notification_main_column_container = 0x7f0901f2;
        public final static int parentPanel = 0x7f090208;
        public final static int progress_circular = 0x7f090259;
        public final static int progress_horizontal = 0x7f09025a;
        public final static int radio = 0x7f090270;
        public final static int right = 0x7f090282;
        public final static int right_icon = 0x7f090283;
        public final static int right_side = 0x7f090284;
        public final static int screen = 0x7f0902b0;
        public final static int scrollIndicatorDown = 0x7f0902b2;
        public final static int scrollIndicatorUp = 0x7f0902b3;
        public final static int scrollView = 0x7f0902b4;
        public final static int search_badge = 0x7f0902b6;
        public final static int search_bar = 0x7f0902b7;
        public final static int search_button = 0x7f0902b8;
        public final static int search_close_btn = 0x7f0902bb;
        public final static int search_edit_frame = 0x7f0902bc;
        public final static int search_go_btn = 0x7f0902bd;
        public final static int search_mag_icon = 0x7f0902be;
        public final static int search_plate = 0x7f0902bf;
        public final static int search_src_text = 0x7f0902c0;
        public final static int search_voice_btn = 0x7f0902c1;
        /**
         * Blank final, assigned 0x7f0902cf below, a number lying between search_voice_btn (0x02c1)
         * and select_dialog_listview (0x02d0).
         */
        public final static int seek_bar_alpha;
        public final static int select_dialog_listview = 0x7f0902d0;
        public final static int shortcut = 0x7f0902dd;
        public final static int spacer = 0x7f0902f6;
        public final static int split_action_bar = 0x7f090309;
        public final static int src_atop = 0x7f09030c;
        public final static int src_in = 0x7f09030d;
        public final static int src_over = 0x7f09030e;
        public final static int start = 0x7f090311;
        public final static int submenuarrow = 0x7f090324;
        public final static int submit_area = 0x7f090325;
        public final static int tabMode = 0x7f09032d;
        public final static int tag_transition_group = 0x7f09032f;
        public final static int text = 0x7f090333;
        public final static int text2 = 0x7f090334;
        public final static int textSpacerNoButtons = 0x7f090339;
        public final static int textSpacerNoTitle = 0x7f09033a;
        /**
         * Blank final, assigned 0x7f09033b below, between textSpacerNoTitle (0x033a) and time
         * (0x033f).
         */
        public final static int text_color_code_params;
        public final static int time = 0x7f09033f;
        public final static int title = 0x7f090340;
        public final static int titleDividerNoCustom = 0x7f090341;
        public final static int title_template = 0x7f090348;
        public final static int top = 0x7f09034f;
        public final static int topPanel = 0x7f090350;
        public final static int uniform = 0x7f090377;
        public final static int up = 0x7f090378;
        /**
         * This field and view_color_picker are blank finals taking the adjacent numbers 0x7f090387
         * and 0x7f090388, both between up and wrap_content.
         */
        public final static int view_color_indicater;
        public final static int view_color_picker;
        public final static int wrap_content = 0x7f090398;

        static {
            // Sets the five blank finals of IdRes once each when the class is first initialized. A
            // switch over an int id can use the constant fields as case labels, but these five
            // need an if test instead; for example, id == IdRes.seek_bar_alpha is true for
            // 0x7f0902cf.
            edit_text_color_code = 0x7f090127;
            seek_bar_alpha = 0x7f0902cf;
            text_color_code_params = 0x7f09033b;
            view_color_indicater = 0x7f090387;
            view_color_picker = 0x7f090388;
        }
    }
}
