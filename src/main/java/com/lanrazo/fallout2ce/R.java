package com.lanrazo.fallout2ce;

/** Resource ids for the app's layouts, views, strings, drawables and colors. */
public final class R {
    private R() {
    }

    public static final class id {
        public static int button_row_text_size = 0x7f030000;
        public static int dialog_area = 0x7f030001;
        public static int dialog_back = 0x7f030002;
        public static int dialog_buttons = 0x7f030003;
        public static int dialog_input = 0x7f030004;
        public static int dialog_message = 0x7f030005;
        public static int dialog_note = 0x7f030006;
        public static int dialog_panel = 0x7f030007;
        public static int dialog_root = 0x7f030008;
        public static int dialog_row = 0x7f030009;
        public static int dialog_spacer = 0x7f03000a;
        public static int dialog_title = 0x7f03000b;
        public static int game_badge = 0x7f03000c;
        public static int game_name = 0x7f03000d;
        public static int game_no_thumb = 0x7f03000e;
        public static int game_thumb = 0x7f03000f;
        public static int game_thumb_frame = 0x7f030010;
        public static int game_when = 0x7f030011;
        public static int games_actions = 0x7f030012;
        public static int games_add = 0x7f030013;
        public static int games_back = 0x7f030014;
        public static int games_bottom = 0x7f030015;
        public static int games_card = 0x7f030016;
        public static int games_cover = 0x7f030017;
        public static int games_delete = 0x7f030018;
        public static int games_details = 0x7f030019;
        public static int games_details_actions = 0x7f03001a;
        public static int games_details_info = 0x7f03001b;
        public static int games_details_left = 0x7f03001c;
        public static int games_details_name = 0x7f03001d;
        public static int games_details_page = 0x7f03001e;
        public static int games_details_picture = 0x7f03001f;
        public static int games_details_version = 0x7f030020;
        public static int games_info = 0x7f030021;
        public static int games_last = 0x7f030022;
        public static int games_left = 0x7f030023;
        public static int games_list = 0x7f030024;
        public static int games_location = 0x7f030025;
        public static int games_mods = 0x7f030026;
        public static int games_name = 0x7f030027;
        public static int games_no_picture = 0x7f030028;
        public static int games_page = 0x7f030029;
        public static int games_picture = 0x7f03002a;
        public static int games_play = 0x7f03002b;
        public static int games_rename = 0x7f03002c;
        public static int games_replace = 0x7f03002d;
        public static int games_root = 0x7f03002e;
        public static int games_scroll = 0x7f03002f;
        public static int games_shade_bottom = 0x7f030030;
        public static int games_shade_top = 0x7f030031;
        public static int games_spare = 0x7f030032;
        public static int games_stats = 0x7f030033;
        public static int games_window = 0x7f030034;
        public static int import_back = 0x7f030035;
        public static int import_details = 0x7f030036;
        public static int import_message = 0x7f030037;
        public static int import_panel = 0x7f030038;
        public static int import_primary = 0x7f030039;
        public static int import_progress = 0x7f03003a;
        public static int import_progress_text = 0x7f03003b;
        public static int import_root = 0x7f03003c;
        public static int import_scroll = 0x7f03003d;
        public static int import_secondary = 0x7f03003e;
        public static int import_title = 0x7f03003f;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_games = 0x7f040000;
        public static int activity_import = 0x7f040001;
        public static int dialog_games = 0x7f040002;
        public static int row_game = 0x7f040003;

        private layout() {
        }
    }

    public static final class drawable {
        public static int games_badge = 0x7f020000;
        public static int games_frame = 0x7f020001;
        public static int games_frame_border = 0x7f020002;
        public static int games_picture = 0x7f020003;
        public static int games_plus = 0x7f020004;
        public static int games_row = 0x7f020005;
        public static int games_shade_bottom = 0x7f020006;
        public static int games_shade_top = 0x7f020007;
        public static int games_thumb = 0x7f020008;
        public static int games_thumb_border = 0x7f020009;
        public static int import_back = 0x7f02000a;
        public static int import_button = 0x7f02000b;
        public static int import_button_danger = 0x7f02000c;
        public static int import_button_primary = 0x7f02000d;
        public static int import_panel = 0x7f02000e;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_foreground = 0x7f050001;
        public static int ic_launcher_round = 0x7f050002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f070000;
        public static int games_add = 0x7f070001;
        public static int games_add_note = 0x7f070002;
        public static int games_add_text = 0x7f070003;
        public static int games_back = 0x7f070004;
        public static int games_cancel = 0x7f070005;
        public static int games_delete = 0x7f070006;
        public static int games_delete_note = 0x7f070007;
        public static int games_delete_text = 0x7f070008;
        public static int games_delete_title = 0x7f070009;
        public static int games_details = 0x7f07000a;
        public static int games_export_saves = 0x7f07000b;
        public static int games_failed_action = 0x7f07000c;
        public static int games_failed_text = 0x7f07000d;
        public static int games_failed_title = 0x7f07000e;
        public static int games_folder_hidden = 0x7f07000f;
        public static int games_folder_hidden_short = 0x7f070010;
        public static int games_folder_make_hidden = 0x7f070011;
        public static int games_folder_make_open = 0x7f070012;
        public static int games_folder_moving = 0x7f070013;
        public static int games_folder_no_space = 0x7f070014;
        public static int games_folder_note = 0x7f070015;
        public static int games_folder_open = 0x7f070016;
        public static int games_folder_open_short = 0x7f070017;
        public static int games_folder_progress = 0x7f070018;
        public static int games_folder_title = 0x7f070019;
        public static int games_label_added = 0x7f07001a;
        public static int games_label_folder = 0x7f07001b;
        public static int games_label_language = 0x7f07001c;
        public static int games_label_played = 0x7f07001d;
        public static int games_label_saves = 0x7f07001e;
        public static int games_label_size = 0x7f07001f;
        public static int games_last_save = 0x7f070020;
        public static int games_mods_more = 0x7f070021;
        public static int games_mods_none = 0x7f070022;
        public static int games_mods_one = 0x7f070023;
        public static int games_mods_title = 0x7f070024;
        public static int games_never_played = 0x7f070025;
        public static int games_no_saves = 0x7f070026;
        public static int games_ok = 0x7f070027;
        public static int games_picture_later = 0x7f070028;
        public static int games_play = 0x7f070029;
        public static int games_played_today = 0x7f07002a;
        public static int games_played_yesterday = 0x7f07002b;
        public static int games_rename = 0x7f07002c;
        public static int games_rename_title = 0x7f07002d;
        public static int games_replace = 0x7f07002e;
        public static int games_running = 0x7f07002f;
        public static int games_save = 0x7f070030;
        public static int games_unnamed = 0x7f070031;
        public static int import_again = 0x7f070032;
        public static int import_back_to_game = 0x7f070033;
        public static int import_cancel = 0x7f070034;
        public static int import_cancelled = 0x7f070035;
        public static int import_changes = 0x7f070036;
        public static int import_checking = 0x7f070037;
        public static int import_choose_archive = 0x7f070038;
        public static int import_choose_folder = 0x7f070039;
        public static int import_choose_game = 0x7f07003a;
        public static int import_choose_other = 0x7f07003b;
        public static int import_copy = 0x7f07003c;
        public static int import_copying = 0x7f07003d;
        public static int import_corrupt = 0x7f07003e;
        public static int import_encrypted = 0x7f07003f;
        public static int import_failed = 0x7f070040;
        public static int import_fallout2 = 0x7f070041;
        public static int import_found = 0x7f070042;
        public static int import_game_running = 0x7f070043;
        public static int import_installing = 0x7f070044;
        public static int import_language = 0x7f070045;
        public static int import_mods = 0x7f070046;
        public static int import_mods_added = 0x7f070047;
        public static int import_mods_removed = 0x7f070048;
        public static int import_multivolume = 0x7f070049;
        public static int import_no_mods = 0x7f07004a;
        public static int import_no_space = 0x7f07004b;
        public static int import_no_space_left = 0x7f07004c;
        public static int import_not_found = 0x7f07004d;
        public static int import_not_seekable = 0x7f07004e;
        public static int import_originals_kept = 0x7f07004f;
        public static int import_progress = 0x7f070050;
        public static int import_removed_from = 0x7f070051;
        public static int import_replace = 0x7f070052;
        public static int import_replace_cancelled = 0x7f070053;
        public static int import_replace_welcome = 0x7f070054;
        public static int import_root = 0x7f070055;
        public static int import_saves = 0x7f070056;
        public static int import_saves_not_taken = 0x7f070057;
        public static int import_saves_untouched = 0x7f070058;
        public static int import_several = 0x7f070059;
        public static int import_size = 0x7f07005a;
        public static int import_title = 0x7f07005b;
        public static int import_unofficial = 0x7f07005c;
        public static int import_unreadable = 0x7f07005d;
        public static int import_unsupported = 0x7f07005e;
        public static int import_welcome = 0x7f07005f;
        public static int saves_add = 0x7f070060;
        public static int saves_already_there = 0x7f070061;
        public static int saves_change_added = 0x7f070062;
        public static int saves_change_game = 0x7f070063;
        public static int saves_change_removed = 0x7f070064;
        public static int saves_change_updated = 0x7f070065;
        public static int saves_copying = 0x7f070066;
        public static int saves_count_duplicate = 0x7f070067;
        public static int saves_count_likely = 0x7f070068;
        public static int saves_count_same = 0x7f070069;
        public static int saves_count_unknown = 0x7f07006a;
        public static int saves_count_unlikely = 0x7f07006b;
        public static int saves_done = 0x7f07006c;
        public static int saves_export_first = 0x7f07006d;
        public static int saves_export_name = 0x7f07006e;
        public static int saves_export_none = 0x7f07006f;
        public static int saves_exported = 0x7f070070;
        public static int saves_exporting = 0x7f070071;
        public static int saves_found = 0x7f070072;
        public static int saves_import_welcome = 0x7f070073;
        public static int saves_no_room = 0x7f070074;
        public static int saves_none_found = 0x7f070075;
        public static int saves_replace = 0x7f070076;
        public static int saves_replace_all = 0x7f070077;
        public static int saves_replace_confirm = 0x7f070078;
        public static int saves_title = 0x7f070079;

        private string() {
        }
    }

    public static final class plurals {
        public static int games_saves = 0x7f060000;

        private plurals() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f080000;

        private style() {
        }
    }

    public static final class color {
        public static int colorAccent = 0x7f010000;
        public static int colorPrimary = 0x7f010001;
        public static int colorPrimaryDark = 0x7f010002;
        public static int games_cover_text = 0x7f010003;
        public static int games_cover_text_dim = 0x7f010004;
        public static int games_selected = 0x7f010005;
        public static int games_thumb_border = 0x7f010006;
        public static int ic_launcher_background = 0x7f010007;
        public static int import_accent = 0x7f010008;
        public static int import_background = 0x7f010009;
        public static int import_button = 0x7f01000a;
        public static int import_button_border = 0x7f01000b;
        public static int import_button_pressed = 0x7f01000c;
        public static int import_button_primary = 0x7f01000d;
        public static int import_button_primary_text = 0x7f01000e;
        public static int import_button_text = 0x7f01000f;
        public static int import_danger = 0x7f010010;
        public static int import_danger_border = 0x7f010011;
        public static int import_danger_pressed = 0x7f010012;
        public static int import_danger_text = 0x7f010013;
        public static int import_panel = 0x7f010014;
        public static int import_panel_border = 0x7f010015;
        public static int import_text = 0x7f010016;
        public static int import_text_dim = 0x7f010017;
        public static int import_warning = 0x7f010018;

        private color() {
        }
    }
}
