package cloud.tellevel.durak;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001d;

        public static int activity_game = 0x7f0b001c;

        public static int dialog_settings = 0x7f0b002e;

        private layout() {}
    }

    public static final class dimen {
        public static int screen_padding = 0x7f06034e;
        public static int panel_radius = 0x7f06034d;
        public static int panel_padding = 0x7f06034c;
        public static int touch_min = 0x7f06035c;
        public static int action_button_min_height = 0x7f060068;
        public static int card_corner = 0x7f06006b;
        public static int table_card_width = 0x7f060353;
        public static int table_card_height = 0x7f060352;
        public static int status_main_text_size = 0x7f060351;
        public static int status_main_min_height = 0x7f060350;
        public static int status_detail_height = 0x7f06034f;
        public static int action_row_height = 0x7f060069;
        public static int hand_card_width = 0x7f0600b7;
        public static int hand_card_height = 0x7f0600b3;
        public static int hand_card_overlap = 0x7f0600b5;
        public static int hand_card_min_step = 0x7f0600b4;
        public static int hand_card_raise = 0x7f0600b6;
        public static int hand_height = 0x7f0600b8;
        public static int hand_side_padding = 0x7f0600b9;
        public static int pair_gap_h = 0x7f060345;
        public static int pair_gap_v = 0x7f060346;
        public static int pair_beat_dx = 0x7f060342;
        public static int pair_beat_dy = 0x7f060343;
        public static int pair_beat_elevation = 0x7f060344;
        public static int pair_width = 0x7f06034b;
        public static int pair_height = 0x7f060347;
        public static int pair_padding = 0x7f06034a;
        public static int pair_label_text_size = 0x7f060349;
        public static int pair_label_height = 0x7f060348;
        public static int fan_width = 0x7f0600af;
        public static int fan_height = 0x7f0600ac;
        public static int fan_card_width = 0x7f0600ab;
        public static int fan_card_height = 0x7f0600aa;
        public static int fan_step = 0x7f0600ad;
        public static int fan_top_margin = 0x7f0600ae;
        public static int trump_card_width = 0x7f06035e;
        public static int trump_card_height = 0x7f06035d;
        public static int a11y_status_text_size = 0x7f060012;
        public static int a11y_status_detail_text_size = 0x7f060011;
        public static int a11y_status_detail_height = 0x7f060010;
        public static int a11y_main_status_text_size = 0x7f06000c;
        public static int a11y_table_text_size = 0x7f060016;
        public static int a11y_hand_text_size = 0x7f06000a;
        public static int a11y_action_text_size = 0x7f060002;
        public static int a11y_button_text_size = 0x7f060004;
        public static int a11y_hand_column_gap = 0x7f060008;
        public static int a11y_hand_row_gap = 0x7f060009;
        public static int a11y_action_row_height = 0x7f060001;
        public static int a11y_action_button_height = 0x7f060000;
        public static int a11y_gear_text_size = 0x7f060007;
        public static int a11y_table_row_height = 0x7f060015;
        public static int a11y_table_row_gap = 0x7f060014;
        public static int a11y_panel_padding = 0x7f06000d;
        public static int a11y_control_min_height = 0x7f060005;
        public static int a11y_dialog_button_height = 0x7f060006;
        public static int a11y_table_header_text_size = 0x7f060013;
        public static int a11y_label_text_size = 0x7f06000b;
        public static int a11y_body_text_size = 0x7f060003;
        public static int a11y_small_text_size = 0x7f06000f;
        public static int a11y_row_min_height = 0x7f06000e;

        private dimen() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e0027;

        public static int main_title = 0x7f0e00b4;

        public static int main_subtitle = 0x7f0e00b3;

        public static int label_join = 0x7f0e0095;

        public static int label_your_name = 0x7f0e0096;

        public static int hint_room_code = 0x7f0e0092;

        public static int hint_name = 0x7f0e0091;

        public static int settings_glyph = 0x7f0e011e;

        public static int btn_create = 0x7f0e0031;

        public static int btn_join = 0x7f0e0034;

        public static int btn_copy_code = 0x7f0e0030;

        public static int btn_paste = 0x7f0e0035;

        public static int btn_start = 0x7f0e003b;

        public static int btn_take = 0x7f0e003d;

        public static int btn_stay = 0x7f0e003c;

        public static int btn_finish = 0x7f0e0033;

        public static int btn_bot = 0x7f0e002f;

        public static int btn_repeat = 0x7f0e0037;

        public static int btn_rules = 0x7f0e0038;

        public static int btn_settings = 0x7f0e0039;

        public static int btn_speak_table = 0x7f0e003a;

        public static int btn_play_again = 0x7f0e0036;

        public static int cd_room_field = 0x7f0e005e;

        public static int cd_name_field = 0x7f0e0056;

        public static int cd_create_room = 0x7f0e004d;

        public static int cd_join_room = 0x7f0e0053;

        public static int cd_paste_code = 0x7f0e005b;

        public static int cd_copy_code = 0x7f0e004c;

        public static int cd_room_code = 0x7f0e005d;

        public static int cd_start_game = 0x7f0e0065;

        public static int cd_take_cards = 0x7f0e0069;

        public static int cd_finish_turn = 0x7f0e0050;

        public static int cd_bot = 0x7f0e0047;

        public static int cd_repeat_last = 0x7f0e005c;

        public static int cd_rules = 0x7f0e005f;

        public static int cd_settings_app = 0x7f0e0061;

        public static int cd_settings_rate = 0x7f0e0063;

        public static int cd_settings_game = 0x7f0e0062;

        public static int cd_server_url = 0x7f0e0060;

        public static int cd_switch = 0x7f0e0066;

        public static int cd_speak_table = 0x7f0e0064;

        public static int toast_server_error = 0x7f0e0143;

        public static int deck_count = 0x7f0e0072;

        public static int discard_count = 0x7f0e0076;

        public static int room_label = 0x7f0e0110;

        public static int trump_label = 0x7f0e0145;

        public static int trump_none = 0x7f0e0146;

        public static int score_line = 0x7f0e0114;

        public static int wins_count = 0x7f0e014d;

        public static int player_default = 0x7f0e010f;

        public static int hand_title = 0x7f0e008c;

        public static int hand_title_wins = 0x7f0e008d;

        public static int status_connecting = 0x7f0e0136;

        public static int status_waiting = 0x7f0e013f;

        public static int status_ready = 0x7f0e013c;

        public static int status_game_over = 0x7f0e0138;

        public static int status_attack = 0x7f0e0132;

        public static int status_defend = 0x7f0e0137;

        public static int status_add = 0x7f0e0131;

        public static int status_took = 0x7f0e013e;

        public static int status_opponent_turn = 0x7f0e013b;

        public static int status_win = 0x7f0e0140;

        public static int status_lose = 0x7f0e0139;

        public static int end_win = 0x7f0e007a;

        public static int end_lose = 0x7f0e0077;

        public static int end_neutral = 0x7f0e0079;

        public static int end_message = 0x7f0e0078;

        public static int status_connected = 0x7f0e0135;

        public static int status_sending = 0x7f0e013d;

        public static int status_no_server = 0x7f0e013a;

        public static int dialog_cancel = 0x7f0e0073;

        public static int exit_title = 0x7f0e0088;

        public static int exit_message = 0x7f0e0087;

        public static int btn_yes_exit = 0x7f0e003e;

        public static int status_bot_connecting = 0x7f0e0134;

        public static int rules_title = 0x7f0e0113;

        public static int rules_text = 0x7f0e0112;

        public static int rules_missing = 0x7f0e0111;

        public static int settings_title = 0x7f0e012c;

        public static int settings_hint = 0x7f0e0121;

        public static int settings_reset = 0x7f0e0129;

        public static int settings_invalid = 0x7f0e0122;

        public static int settings_saved = 0x7f0e012a;

        public static int settings_default = 0x7f0e011d;

        public static int settings_server = 0x7f0e012b;

        public static int settings_rate_preview = 0x7f0e0126;

        public static int settings_rate_value = 0x7f0e0128;

        public static int settings_rate_slow = 0x7f0e0127;

        public static int settings_rate_normal = 0x7f0e0125;

        public static int settings_rate_fast = 0x7f0e0123;

        public static int settings_rate_fastest = 0x7f0e0124;

        public static int settings_voice_title = 0x7f0e012e;

        public static int settings_voice_summary = 0x7f0e012d;

        public static int voice_on = 0x7f0e0149;

        public static int voice_off = 0x7f0e0148;

        public static int voice_toggle_on = 0x7f0e014b;

        public static int voice_toggle_off = 0x7f0e014a;

        public static int settings_a11y_title = 0x7f0e011c;

        public static int settings_a11y_summary = 0x7f0e011b;

        public static int a11y_on = 0x7f0e0005;

        public static int a11y_off = 0x7f0e0004;

        public static int settings_haptics_title = 0x7f0e0120;

        public static int settings_haptics_summary = 0x7f0e011f;

        public static int haptics_on = 0x7f0e008f;

        public static int haptics_off = 0x7f0e008e;

        public static int cards_count = 0x7f0e0046;

        public static int unbeaten_label = 0x7f0e0147;

        public static int trump_card_desc = 0x7f0e0144;

        public static int cd_opponent_full = 0x7f0e0058;

        public static int cd_table = 0x7f0e0067;

        public static int cd_table_summary = 0x7f0e0068;

        public static int cd_opponent_panel = 0x7f0e005a;

        public static int cd_your_hand = 0x7f0e006a;

        public static int cd_hand_header = 0x7f0e0051;

        public static int lobby_hint_waiting = 0x7f0e009b;

        public static int lobby_hint_ready = 0x7f0e0099;

        public static int lobby_hint_started = 0x7f0e009a;

        public static int lobby_players_title = 0x7f0e009d;

        public static int lobby_you = 0x7f0e009e;

        public static int lobby_player_wins = 0x7f0e009c;

        public static int lobby_code_title = 0x7f0e0097;

        public static int lobby_hint_not_ready = 0x7f0e0098;

        public static int toast_code_copied = 0x7f0e0142;

        public static int toast_clipboard_empty = 0x7f0e0141;

        public static int conn_lost_banner = 0x7f0e0070;

        public static int conn_banner_retry_desc = 0x7f0e006f;

        public static int conn_restored = 0x7f0e0071;

        public static int opponent_waiting = 0x7f0e0109;

        public static int waiting_next_game = 0x7f0e014c;

        public static int seat_expired = 0x7f0e0119;

        public static int error_name_empty = 0x7f0e0085;

        public static int error_room_code = 0x7f0e0086;

        public static int cd_in_network = 0x7f0e0052;

        public static int cd_off_network = 0x7f0e0057;

        public static int log_title = 0x7f0e009f;

        public static int log_title_open = 0x7f0e00a0;

        public static int log_title_short = 0x7f0e00a1;

        public static int log_title_short_open = 0x7f0e00a2;

        public static int cd_log_collapsed = 0x7f0e0054;

        public static int cd_log_expanded = 0x7f0e0055;

        public static int dialog_ok = 0x7f0e0074;

        public static int dialog_save = 0x7f0e0075;

        public static int action_sent = 0x7f0e0025;

        public static int a11y_table_header = 0x7f0e0009;

        public static int a11y_pair_row_desc = 0x7f0e0007;

        public static int a11y_pair_beaten = 0x7f0e0006;

        public static int a11y_pair_unbeaten = 0x7f0e0008;

        public static int a11y_no_pairs = 0x7f0e0003;

        public static int cd_card = 0x7f0e0048;

        public static int cd_card_legal = 0x7f0e004b;

        public static int cd_card_illegal = 0x7f0e004a;

        public static int cd_card_back = 0x7f0e0049;

        public static int a11y_legal_short = 0x7f0e0002;

        public static int a11y_illegal_short = 0x7f0e0000;

        public static int a11y_illegal_tap = 0x7f0e0001;

        public static int cd_dot_online = 0x7f0e004f;

        public static int cd_dot_offline = 0x7f0e004e;

        public static int cd_opponent_hand = 0x7f0e0059;

        public static int btn_exit = 0x7f0e0032;

        public static int server_error_fallback = 0x7f0e011a;

        public static int err_not_your_turn = 0x7f0e0080;

        public static int err_room_full = 0x7f0e0081;

        public static int err_no_room = 0x7f0e007f;

        public static int err_game_started = 0x7f0e007d;

        public static int err_illegal_move = 0x7f0e007e;

        public static int err_bad_room = 0x7f0e007b;

        public static int err_bad_type = 0x7f0e007c;

        public static int err_unknown = 0x7f0e0082;

        private string() {}
    }

    public static final class drawable {
        public static int bg_felt = 0x7f070080;

        public static int bg_panel = 0x7f070082;

        public static int bg_pair_slot = 0x7f070081;

        public static int bg_code = 0x7f07007c;

        public static int bg_a11y_row = 0x7f07007b;

        public static int bg_a11y_card_legal = 0x7f07007a;

        public static int bg_a11y_card_illegal = 0x7f070079;

        public static int bg_conn_banner = 0x7f07007d;

        public static int bg_dot_on = 0x7f07007f;

        public static int bg_dot_off = 0x7f07007e;

        public static int ic_launcher = 0x7f07009a;

        private drawable() {}
    }

    public static final class color {
        public static int amber = 0x7f050020;

        public static int amber_dark = 0x7f050021;

        public static int panel = 0x7f0502fd;

        public static int panel_stroke = 0x7f0502fe;

        public static int text_primary = 0x7f050313;

        public static int text_secondary = 0x7f050314;

        public static int danger = 0x7f050037;

        public static int black = 0x7f050028;

        public static int felt_light = 0x7f050067;

        public static int felt_mid = 0x7f050068;

        public static int felt_dark = 0x7f050066;

        public static int a11y_text_dim = 0x7f050004;

        public static int a11y_border_off = 0x7f050000;

        public static int a11y_button_bg = 0x7f050001;

        public static int a11y_button_bg_off = 0x7f050002;

        public static int a11y_row_bg = 0x7f050003;

        public static int dot_on = 0x7f050063;

        public static int dot_off = 0x7f050062;

        private color() {}
    }

    public static final class id {
        public static int rootMain = 0x7f08016f;

        public static int lobbyPanel = 0x7f0800e9;

        public static int labelRoom = 0x7f0800dc;

        public static int roomInput = 0x7f08016c;

        public static int pasteBtn = 0x7f080157;

        public static int labelName = 0x7f0800db;

        public static int nameInput = 0x7f080129;

        public static int createBtn = 0x7f08007b;

        public static int joinBtn = 0x7f0800d8;

        public static int lobbyHint = 0x7f0800e8;

        public static int lobbyCode = 0x7f0800e7;

        public static int copyBtn = 0x7f080077;

        public static int lobbyPlayers = 0x7f0800ea;

        public static int startBtn = 0x7f0801ad;

        public static int connBanner = 0x7f080071;

        public static int rootGame = 0x7f08016e;

        public static int infoPanel = 0x7f0800d3;

        public static int roomSmall = 0x7f08016d;

        public static int utilityBar = 0x7f0801f5;

        public static int utilityContainer = 0x7f0801f6;

        public static int trumpText = 0x7f0801ef;

        public static int deckText = 0x7f080082;

        public static int discardText = 0x7f080091;

        public static int statusMain = 0x7f0801b4;

        public static int statusDetail = 0x7f0801b3;

        public static int logToggle = 0x7f0800ed;

        public static int logScroll = 0x7f0800eb;

        public static int logText = 0x7f0800ec;

        public static int tableScroll = 0x7f0801bc;

        public static int tablePanel = 0x7f0801bb;

        public static int trumpHolder = 0x7f0801ee;

        public static int tableFlow = 0x7f0801ba;

        public static int oppPanel = 0x7f08014c;

        public static int oppName = 0x7f08014b;

        public static int oppDot = 0x7f080149;

        public static int oppCards = 0x7f080148;

        public static int oppWins = 0x7f08014d;

        public static int oppFan = 0x7f08014a;

        public static int actionRow = 0x7f080033;

        public static int takeBtn = 0x7f0801ca;

        public static int finishBtn = 0x7f0800af;

        public static int botBtn = 0x7f08005a;

        public static int repeatBtn = 0x7f080165;

        public static int handView = 0x7f0800c4;

        public static int speakTableBtn = 0x7f0801a1;

        public static int settingsBtn = 0x7f08018c;

        public static int settingsGameBtn = 0x7f08018e;

        public static int rulesBtn = 0x7f080172;

        public static int a11yTableScroll = 0x7f080010;

        public static int a11yTable = 0x7f08000f;

        public static int handTitle = 0x7f0800c3;

        public static int a11yHand = 0x7f08000e;

        public static int settingsRateBtn = 0x7f080191;

        public static int voiceToggleBtn = 0x7f0801fe;

        public static int settingsDefault = 0x7f08018d;

        public static int settingsUrl = 0x7f080192;

        public static int settingsVoiceSwitch = 0x7f080194;

        public static int settingsA11ySwitch = 0x7f08018b;

        public static int settingsA11ySummary = 0x7f08018a;

        public static int settingsHapticsSwitch = 0x7f080190;

        public static int settingsHapticsSummary = 0x7f08018f;

        public static int settingsVoiceSummary = 0x7f080193;

        public static int handContainer = 0x7f0800c2;

        private id() {}
    }

    public static final class style {
        public static int Theme_Durak = 0x7f0f0228;

        public static int A11yCardButton = 0x7f0f0000;

        private style() {}
    }
}
