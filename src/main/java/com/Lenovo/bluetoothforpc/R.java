package com.Lenovo.bluetoothforpc;

public final class R {

    public static final class anim {
        public static final int anim_loading = 2130968576;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int black = 2131099674;
        public static final int color_about = 2131099679;
        public static final int color_about_bottom = 2131099681;
        public static final int color_about_list = 2131099680;
        public static final int color_bind_disconnect = 2131099685;
        public static final int color_bind_hint = 2131099684;
        public static final int color_bind_pcname = 2131099682;
        public static final int color_bind_usename = 2131099683;
        public static final int color_hint = 2131099677;
        public static final int color_main_info = 2131099688;
        public static final int color_noQR = 2131099686;
        public static final int color_oobe_info = 2131099690;
        public static final int color_oobe_title = 2131099689;
        public static final int color_setting_disconnnect = 2131099687;
        public static final int color_title_text = 2131099678;
        public static final int contents_text = 2131099648;
        public static final int encode_view = 2131099649;
        public static final int gray = 2131099676;
        public static final int green = 2131099673;
        public static final int help_button_view = 2131099650;
        public static final int help_view = 2131099651;
        public static final int possible_result_points = 2131099652;
        public static final int red = 2131099672;
        public static final int result_image_border = 2131099653;
        public static final int result_minor_text = 2131099654;
        public static final int result_points = 2131099655;
        public static final int result_text = 2131099656;
        public static final int result_view = 2131099657;
        public static final int sbc_header_text = 2131099658;
        public static final int sbc_header_view = 2131099659;
        public static final int sbc_layout_view = 2131099661;
        public static final int sbc_list_item = 2131099660;
        public static final int sbc_page_number_text = 2131099662;
        public static final int sbc_snippet_text = 2131099663;
        public static final int share_text = 2131099664;
        public static final int share_view = 2131099665;
        public static final int status_text = 2131099667;
        public static final int status_view = 2131099666;
        public static final int transparent = 2131099668;
        public static final int viewfinder_frame = 2131099669;
        public static final int viewfinder_laser = 2131099670;
        public static final int viewfinder_mask = 2131099671;
        public static final int write = 2131099675;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165184;
        public static final int activity_vertical_margin = 2131165185;
        public static final int dialog_width = 2131165186;
    }

    public static final class drawable {
        public static final int about_bottom_bg = 2130837504;
        public static final int about_image = 2130837505;
        public static final int about_right = 2130837506;
        public static final int back_button_down = 2130837507;
        public static final int back_button_normal = 2130837508;
        public static final int bind_fali = 2130837509;
        public static final int bind_success = 2130837510;
        public static final int binding1 = 2130837511;
        public static final int bottom_button_down = 2130837512;
        public static final int bottom_button_normal = 2130837513;
        public static final int button_divider = 2130837514;
        public static final int close_button_down = 2130837515;
        public static final int close_button_normal = 2130837516;
        public static final int cursor = 2130837517;
        public static final int dialog_bg = 2130837518;
        public static final int dialog_button_down = 2130837519;
        public static final int dialog_button_normal = 2130837520;
        public static final int experience_button_down = 2130837521;
        public static final int experience_button_nopassword_down = 2130837522;
        public static final int experience_button_nopassword_normal = 2130837523;
        public static final int eye_normal = 2130837524;
        public static final int eye_press = 2130837525;
        public static final int find_phone = 2130837526;
        public static final int ic_launcher = 2130837527;
        public static final int icon_dialog = 2130837528;
        public static final int indication_select = 2130837529;
        public static final int indication_unchecked = 2130837530;
        public static final int info_button_down = 2130837531;
        public static final int info_button_normal = 2130837532;
        public static final int line = 2130837533;
        public static final int list_bg_down = 2130837534;
        public static final int list_bg_normal = 2130837535;
        public static final int list_divider_dark = 2130837536;
        public static final int list_divider_light = 2130837537;
        public static final int loading = 2130837538;
        public static final int main_action_bar_bg = 2130837539;
        public static final int me_list_bg_1_p = 2130837540;
        public static final int notification = 2130837541;
        public static final int notification_lock = 2130837542;
        public static final int notification_unlock = 2130837543;
        public static final int oobe_bg = 2130837544;
        public static final int popup_divider = 2130837545;
        public static final int popup_divider2 = 2130837546;
        public static final int qrscan_scanray = 2130837547;
        public static final int ready1_lock_screen = 2130837548;
        public static final int ready1_phone = 2130837549;
        public static final int ready1_unlock_screen = 2130837550;
        public static final int ready2_image = 2130837551;
        public static final int ready_button_down = 2130837552;
        public static final int ready_button_normal = 2130837553;
        public static final int select_bind_eye = 2130837554;
        public static final int select_bind_nopw = 2130837555;
        public static final int select_bottom_button = 2130837556;
        public static final int select_button_cancel = 2130837557;
        public static final int select_color_dialog_text = 2130837558;
        public static final int select_color_disconnect_text = 2130837559;
        public static final int select_dialog_button = 2130837560;
        public static final int select_list = 2130837561;
        public static final int select_ready_button = 2130837562;
        public static final int select_switch = 2130837563;
        public static final int select_title_back = 2130837564;
        public static final int select_title_info = 2130837565;
        public static final int switch_button = 2130837566;
        public static final int switch_off_bg = 2130837567;
        public static final int switch_on_bg = 2130837568;
        public static final int textfield = 2130837569;
        public static final int textfield_1 = 2130837570;
    }

    public static final class id {
        public static final int Spinner01 = 2131230799;
        public static final int Spinner02 = 2131230801;
        public static final int action_settings = 2131230815;
        public static final int auto_focus = 2131230720;
        public static final int button_bind = 2131230753;
        public static final int button_bind_cancel = 2131230746;
        public static final int button_bind_eye = 2131230752;
        public static final int button_bind_fail = 2131230756;
        public static final int button_dialog_cancle = 2131230793;
        public static final int button_dialog_confirm = 2131230794;
        public static final int button_dialog_disconnecg_cancel = 2131230781;
        public static final int button_dialog_disconnecg_ok = 2131230782;
        public static final int button_dialog_ok = 2131230787;
        public static final int button_feedback = 2131230761;
        public static final int button_lock = 2131230802;
        public static final int button_qr_error_dialog_ok = 2131230786;
        public static final int button_ready1Scan = 2131230810;
        public static final int button_readyScan = 2131230770;
        public static final int button_title = 2131230804;
        public static final int button_unlock = 2131230803;
        public static final int decode = 2131230721;
        public static final int decode_failed = 2131230722;
        public static final int decode_succeeded = 2131230723;
        public static final int dialog_disconnect_text = 2131230780;
        public static final int dialog_parent_layout = 2131230788;
        public static final int edit_bind = 2131230751;
        public static final int edit_feedback = 2131230764;
        public static final int edit_feedback_contact = 2131230763;
        public static final int encode_failed = 2131230724;
        public static final int encode_succeeded = 2131230725;
        public static final int et_send_traffic = 2131230734;
        public static final int image_bind = 2131230747;
        public static final int image_dialog_loading = 2131230783;
        public static final int image_icon = 2131230754;
        public static final int image_icon_unlock = 2131230795;
        public static final int image_ready1_pc = 2131230806;
        public static final int image_ready1_phone = 2131230807;
        public static final int launch_product_query = 2131230726;
        public static final int layout_about = 2131230732;
        public static final int layout_about_bottom = 2131230736;
        public static final int layout_about_show = 2131230740;
        public static final int layout_about_version = 2131230737;
        public static final int layout_bind_info = 2131230745;
        public static final int layout_buttom = 2131230749;
        public static final int layout_ready_select = 2131230811;
        public static final int layout_setting_about = 2131230774;
        public static final int layout_setting_autoUp = 2131230772;
        public static final int layout_setting_disconnect = 2131230778;
        public static final int layout_setting_feedback = 2131230776;
        public static final int line_feedback = 2131230762;
        public static final int preview_view = 2131230757;
        public static final int quit = 2131230727;
        public static final int restart_preview = 2131230728;
        public static final int return_scan_result = 2131230729;
        public static final int rssi = 2131230789;
        public static final int scroll_bind = 2131230744;
        public static final int search_book_contents_failed = 2131230730;
        public static final int search_book_contents_succeeded = 2131230731;
        public static final int seekBar1 = 2131230743;
        public static final int sheng_dian = 2131230814;
        public static final int sliding_body = 2131230769;
        public static final int sliding_check_verson = 2131230768;
        public static final int sliding_disconnect = 2131230767;
        public static final int sliding_menu_view = 2131230765;
        public static final int sliding_tab = 2131230766;
        public static final int spinnerText = 2131230798;
        public static final int spinnerText1 = 2131230800;
        public static final int statistics_button = 2131230733;
        public static final int switch_setting_autoUp = 2131230773;
        public static final int textView_dialog_content = 2131230790;
        public static final int textView_dialog_light = 2131230791;
        public static final int textView_dialog_sensor = 2131230792;
        public static final int text_about_show = 2131230741;
        public static final int text_about_version = 2131230735;
        public static final int text_about_version_info = 2131230739;
        public static final int text_about_version_show = 2131230738;
        public static final int text_bind_fail = 2131230755;
        public static final int text_bind_pcname = 2131230748;
        public static final int text_bind_user_name = 2131230750;
        public static final int text_capture_noQR = 2131230760;
        public static final int text_dialog_qr_error_content = 2131230785;
        public static final int text_dialog_qr_error_title = 2131230784;
        public static final int text_disconnect = 2131230797;
        public static final int text_main = 2131230796;
        public static final int text_ready1_pc = 2131230812;
        public static final int text_seekBar1 = 2131230742;
        public static final int text_setting_about = 2131230775;
        public static final int text_setting_disconnect = 2131230779;
        public static final int text_setting_feedback = 2131230777;
        public static final int text_title = 2131230805;
        public static final int tv_version_tip = 2131230809;
        public static final int tv_wellcome = 2131230808;
        public static final int tv_zhuanli = 2131230813;
        public static final int txtResult = 2131230759;
        public static final int viewPager = 2131230771;
        public static final int viewfinder_view = 2131230758;
    }

    public static final class layout {
        public static final int activity_about = 2130903040;
        public static final int activity_bind = 2130903041;
        public static final int activity_bind_fail = 2130903042;
        public static final int activity_capture = 2130903043;
        public static final int activity_feedback = 2130903044;
        public static final int activity_main = 2130903045;
        public static final int activity_ready_scan = 2130903046;
        public static final int activity_setting = 2130903047;
        public static final int dialog_disconnect = 2130903048;
        public static final int dialog_loading = 2130903049;
        public static final int dialog_qr_error = 2130903050;
        public static final int dialog_qr_help = 2130903051;
        public static final int prompt_dialog = 2130903052;
        public static final int view_dialog = 2130903053;
        public static final int view_main = 2130903054;
        public static final int view_title = 2130903055;
        public static final int view_title_about = 2130903056;
        public static final int viewpager_ready_1 = 2130903057;
        public static final int viewpager_ready_2 = 2130903058;
        public static final int viewpager_ready_3 = 2130903059;
    }

    public static final class menu {
        public static final int main = 2131427328;
    }

    public static final class raw {
        public static final int beep = 2131034112;
    }

    public static final class string {
        public static final int BTstate_on = 2131296293;
        public static final int Lock_distance_far = 2131296330;
        public static final int Lock_distance_furthest = 2131296332;
        public static final int Lock_distance_near = 2131296331;
        public static final int Lock_distance_nearest = 2131296333;
        public static final int Lock_standard_distance = 2131296334;
        public static final int QR_noQR = 2131296295;
        public static final int QR_string = 2131296294;
        public static final int about = 2131296256;
        public static final int about_autoUp = 2131296312;
        public static final int about_copyright_cn = 2131296265;
        public static final int about_copyright_en = 2131296266;
        public static final int about_feedback = 2131296264;
        public static final int about_name = 2131296257;
        public static final int about_show = 2131296313;
        public static final int about_version = 2131296314;
        public static final int about_version_newest = 2131296316;
        public static final int about_version_up = 2131296315;
        public static final int action_settings = 2131296285;
        public static final int app_name = 2131296260;
        public static final int bind = 2131296321;
        public static final int bind_fail = 2131296324;
        public static final int bind_fail_pw_error = 2131296325;
        public static final int bind_fail_pw_error_button = 2131296268;
        public static final int bind_haspw = 2131296322;
        public static final int bind_hint = 2131296320;
        public static final int bind_info = 2131296319;
        public static final int bind_pcname = 2131296318;
        public static final int bind_re = 2131296327;
        public static final int bind_success = 2131296323;
        public static final int binding = 2131296328;
        public static final int building = 2131296269;
        public static final int contect_success = 2131296288;
        public static final int contecting_content = 2131296290;
        public static final int contecting_title = 2131296289;
        public static final int dialog_button_Cancle_bluetooth_desabled = 2131296273;
        public static final int dialog_button_Confirm_bluetooth_desabled = 2131296274;
        public static final int dialog_contant_bluetooth_desabled = 2131296280;
        public static final int dialog_contant_hasMac = 2131296287;
        public static final int dialog_title_bluetooth_desabled = 2131296279;
        public static final int dialog_title_hasMac = 2131296286;
        public static final int disconnect_content = 2131296292;
        public static final int disconnect_title = 2131296291;
        public static final int error_noBT = 2131296281;
        public static final int error_scaning_button = 2131296284;
        public static final int error_scaning_content = 2131296283;
        public static final int error_scaning_title = 2131296282;
        public static final int fail_pw_error = 2131296326;
        public static final int feedback_button = 2131296317;
        public static final int feedback_edit = 2131296258;
        public static final int feedback_edit_contact = 2131296259;
        public static final int find_phone = 2131296270;
        public static final int hello_world = 2131296339;
        public static final int lenovo_company = 2131296271;
        public static final int lenovo_warn = 2131296338;
        public static final int main_connected = 2131296300;
        public static final int main_connecting = 2131296299;
        public static final int main_info = 2131296276;
        public static final int notice_dialog_button = 2131296304;
        public static final int notice_dialog_content = 2131296303;
        public static final int notice_dialog_content_url = 2131296267;
        public static final int notice_dialog_title = 2131296302;
        public static final int notification_message = 2131296306;
        public static final int notification_message_lock = 2131296307;
        public static final int notification_message_lost = 2131296309;
        public static final int notification_message_unlock = 2131296308;
        public static final int notification_title = 2131296305;
        public static final int readyScan_lock = 2131296297;
        public static final int readyScan_start = 2131296277;
        public static final int readyScan_text = 2131296298;
        public static final int readyScan_unlock = 2131296296;
        public static final int readyScan_welcome = 2131296278;
        public static final int scan_link_pc = 2131296329;
        public static final int setting_about = 2131296262;
        public static final int setting_check_verson = 2131296301;
        public static final int setting_disconnect = 2131296275;
        public static final int setting_feedback = 2131296263;
        public static final int setting_title = 2131296261;
        public static final int tip_bluetooth_power = 2131296337;
        public static final int tip_changed_psw = 2131296336;
        public static final int tip_defferent_user = 2131296272;
        public static final int tip_system_version = 2131296335;
        public static final int update_dialog_content = 2131296311;
        public static final int update_dialog_title = 2131296310;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361792;
        public static final int AppTheme = 2131361793;
        public static final int CustomTextBackground = 2131361797;
        public static final int CustomWindowTitleBackground = 2131361795;
        public static final int NoticeDialog = 2131361799;
        public static final int Style_switch = 2131361800;
        public static final int notitle_style = 2131361798;
        public static final int prompt_dialog = 2131361794;
        public static final int title_style = 2131361796;
    }
}
