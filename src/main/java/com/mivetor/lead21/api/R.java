package com.mivetor.lead21.api;

public final class R {
    public static final class anim {
        public static final int btn_auto_playing = 2131034122;
    }
    public static final class color {
        public static final int deep_gray = 2131492904;
        public static final int white = 2131493258;
    }
    public static final class dimen {
        public static final int action_bar_button_wh = 2131230788;
        public static final int action_bar_height = 2131230789;
        public static final int action_bar_text_size = 2131230790;
        public static final int checkmark_area = 2131230800;
        public static final int control_bar_btn_height = 2131230804;
        public static final int control_bar_btn_width = 2131230805;
        public static final int custom_dialog_btn_height = 2131230806;
        public static final int info_window_text_size = 2131230815;
        public static final int leadg = 2131230818;
        public static final int leadj = 2131230819;
        public static final int recharge_btn_margin = 2131230864;
        public static final int recharge_item_height = 2131230865;
        public static final int tab_bar_height = 2131230867;
    }
    public static final class drawable {
        public static final int actionbar_btn_back = 2130837564;
        public static final int autoplay_icon = 2130837571;
        public static final int back_button = 2130837572;
        public static final int back_button_pressed = 2130837573;
        public static final int block_arrow = 2130837575;
        public static final int block_arrow_series = 2130837576;
        public static final int btn_reader_menu_bg = 2130837609;
        public static final int btn_reader_w = 2130837610;
        public static final int btn_reader_w_disable = 2130837611;
        public static final int btn_reader_w_pressed = 2130837612;
        public static final int btn_reader_window_bg = 2130837613;
        public static final int cover = 2130837636;
        public static final int drawn_rectangle = 2130837651;
        public static final int flying_arrow = 2130837660;
        public static final int glossary_icon = 2130837662;
        public static final int ic_download_misc_file_type = 2130837685;
        public static final int menu_bar_button = 2130837725;
        public static final int menu_bar_button_disable = 2130837726;
        public static final int menu_bar_button_pressed = 2130837727;
        public static final int next_button = 2130837732;
        public static final int next_button_pressed = 2130837733;
        public static final int online_icon = 2130837736;
        public static final int orientation_auto = 2130837737;
        public static final int orientation_land = 2130837738;
        public static final int orientation_port = 2130837739;
        public static final int playing1 = 2130837757;
        public static final int playing2 = 2130837758;
        public static final int playing3 = 2130837759;
        public static final int prev_button = 2130837767;
        public static final int prev_button_pressed = 2130837768;
        public static final int preview_icon = 2130837769;
        public static final int question_mark = 2130837776;
        public static final int read_control_bar_btn_next = 2130837780;
        public static final int read_control_bar_btn_prev = 2130837781;
        public static final int sprite_20001 = 2130837801;
        public static final int star = 2130837803;
        public static final int title_bar = 2130837820;
        public static final int underline = 2130837825;
    }
    public static final class id {
        public static final int action_bar_title = 2131558440;
        public static final int actionbar_title = 2131558505;
        public static final int appIcon = 2131558864;
        public static final int btn_auto_play = 2131558501;
        public static final int btn_back = 2131558494;
        public static final int btn_glossary = 2131558502;
        public static final int btn_next = 2131558498;
        public static final int btn_online_coach = 2131558500;
        public static final int btn_orientation = 2131558491;
        public static final int btn_play = 2131558506;
        public static final int btn_prev = 2131558496;
        public static final int btn_preview_coach = 2131558499;
        public static final int btn_reset_size = 2131558492;
        public static final int coach_cover_view = 2131558503;
        public static final int control_bar = 2131558495;
        public static final int control_bar_cover = 2131558497;
        public static final int cover_view = 2131558490;
        public static final int curl = 2131558489;
        public static final int custom_action_bar = 2131558493;
        public static final int custom_actionbar = 2131558504;
        public static final int date_ordered_list = 2131558607;
        public static final int description = 2131558632;
        public static final int deselect_all = 2131558611;
        public static final int download_checkbox = 2131558612;
        public static final int download_icon = 2131558613;
        public static final int download_progress = 2131558615;
        public static final int download_title = 2131558614;
        public static final int empty = 2131558549;
        public static final int imageView1 = 2131558485;
        public static final int last_modified_date = 2131558616;
        public static final int paused_text = 2131558867;
        public static final int progress_bar = 2131558866;
        public static final int progress_text = 2131558865;
        public static final int selection_delete = 2131558610;
        public static final int selection_menu = 2131558609;
        public static final int size_ordered_list = 2131558608;
        public static final int size_text = 2131558618;
        public static final int status_text = 2131558617;
        public static final int title = 2131558449;
    }
    public static final class layout {
        public static final int activity_book_reader = 2130968602;
        public static final int activity_book_reader_coach = 2130968603;
        public static final int activity_book_reader_preview_coach = 2130968604;
        public static final int download_list = 2130968637;
        public static final int download_list_item = 2130968638;
        public static final int list_group_header = 2130968659;
        public static final int status_bar_ongoing_event_progress_bar = 2130968718;
    }
    public static final class raw {
        public static final int beep = 2131099648;
        public static final int block_arrow = 2131099649;
        public static final int block_arrow_series = 2131099650;
        public static final int drawn_oval = 2131099651;
        public static final int flying_arrow = 2131099652;
        public static final int question_mark = 2131099653;
        public static final int realm_properties = 2131099654;
        public static final int star = 2131099655;
    }
    public static final class string {
        public static final int app_name = 2131165220;
        public static final int back_to_read = 2131165226;
        public static final int button_cancel_download = 2131165255;
        public static final int button_queue_for_wifi = 2131165256;
        public static final int button_start_now = 2131165257;
        public static final int cancel_running_download = 2131165259;
        public static final int confirm_exit_read = 2131165274;
        public static final int delete_download = 2131165297;
        public static final int deselect_all = 2131165299;
        public static final int dialog_cannot_resume = 2131165300;
        public static final int dialog_failed_body = 2131165302;
        public static final int dialog_file_already_exists = 2131165303;
        public static final int dialog_file_missing_body = 2131165304;
        public static final int dialog_insufficient_space_on_cache = 2131165305;
        public static final int dialog_insufficient_space_on_external = 2131165306;
        public static final int dialog_media_not_found = 2131165307;
        public static final int dialog_paused_body = 2131165308;
        public static final int dialog_queued_body = 2131165309;
        public static final int dialog_running_body = 2131165310;
        public static final int dialog_title_not_available = 2131165311;
        public static final int dialog_title_queued_body = 2131165312;
        public static final int download_book_name = 2131165322;
        public static final int download_book_name_default = 2131165323;
        public static final int download_error = 2131165324;
        public static final int download_menu_sort_by_date = 2131165326;
        public static final int download_menu_sort_by_size = 2131165327;
        public static final int download_no_application_title = 2131165328;
        public static final int download_paused = 2131165329;
        public static final int download_queued = 2131165330;
        public static final int download_running = 2131165331;
        public static final int download_success = 2131165332;
        public static final int download_title = 2131165333;
        public static final int download_unknown_title = 2131165334;
        public static final int keep_queued_download = 2131165409;
        public static final int leadi = 2131165411;
        public static final int leadn = 2131165412;
        public static final int leadz = 2131165413;
        public static final int missing_title = 2131165447;
        public static final int no_downloads = 2131165463;
        public static final int notification_download_complete = 2131165476;
        public static final int notification_download_failed = 2131165477;
        public static final int notification_filename_extras = 2131165478;
        public static final int notification_filename_separator = 2131165479;
        public static final int notification_need_wifi_for_size = 2131165480;
        public static final int pause_download = 2131165497;
        public static final int permdesc_accessAllDownloads = 2131165510;
        public static final int permdesc_downloadCacheNonPurgeable = 2131165511;
        public static final int permdesc_downloadCompletedIntent = 2131165512;
        public static final int permdesc_downloadManager = 2131165513;
        public static final int permdesc_downloadManagerAdvanced = 2131165514;
        public static final int permlab_accessAllDownloads = 2131165515;
        public static final int permlab_downloadCacheNonPurgeable = 2131165516;
        public static final int permlab_downloadCompletedIntent = 2131165517;
        public static final int permlab_downloadManager = 2131165518;
        public static final int permlab_downloadManagerAdvanced = 2131165519;
        public static final int read_not_finished = 2131165552;
        public static final int reader_action_bar_default_title = 2131165560;
        public static final int remove_download = 2131165570;
        public static final int resume_download = 2131165574;
        public static final int retry_download = 2131165576;
        public static final int title_activity_book_reader = 2131165633;
        public static final int title_activity_book_reader_online_coach = 2131165634;
        public static final int title_activity_book_reader_preview_coach = 2131165635;
        public static final int warning = 2131165666;
        public static final int wifi_recommended_body = 2131165670;
        public static final int wifi_recommended_title = 2131165671;
        public static final int wifi_required_body = 2131165672;
        public static final int wifi_required_title = 2131165673;
    }

}
