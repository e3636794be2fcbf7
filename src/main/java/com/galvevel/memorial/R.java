package com.galvevel.memorial;

/**
 * R — resource ids for the app's res/ folder, referenced as R.id / R.layout / R.drawable / R.string.
 */
public final class R {

    private R() {
    }

    public static final class id {
        public static int alot_hashachar = 0x7f090056;
        public static int announcement_card_1 = 0x7f09005a;
        public static int announcement_indicator = 0x7f09005b;
        public static int announcement_message_1 = 0x7f09005c;
        public static int announcement_title_1 = 0x7f09005d;
        public static int candle_flame = 0x7f09008a;
        public static int candle_glow = 0x7f09008b;
        public static int chatzot = 0x7f090095;
        public static int combined_schedule_container = 0x7f0900a1;
        public static int combined_title_banner = 0x7f0900a2;
        public static int current_time = 0x7f0900ba;
        public static int daily_times_content = 0x7f0900be;
        public static int daily_times_row = 0x7f0900bf;
        public static int entry_card = 0x7f0900f9;
        public static int entry_label = 0x7f0900fa;
        public static int exit_card = 0x7f0900fd;
        public static int exit_label = 0x7f0900fe;
        public static int fade_overlay = 0x7f090105;
        public static int gregorian_date = 0x7f09011c;
        public static int haftarah = 0x7f09013a;
        public static int haftarah_name = 0x7f09013b;
        public static int halacha_content = 0x7f09013c;
        public static int halacha_content_container = 0x7f09013d;
        public static int halacha_reference = 0x7f09013e;
        public static int halacha_title = 0x7f09013f;
        public static int header = 0x7f090140;
        public static int hebrew_date = 0x7f090142;
        public static int holiday_content = 0x7f090145;
        public static int holiday_entry = 0x7f090146;
        public static int holiday_exit = 0x7f090147;
        public static int holiday_name = 0x7f090148;
        public static int instruction_text = 0x7f09015d;
        public static int loading_indicator = 0x7f090190;
        public static int maariv = 0x7f090193;
        public static int member_date = 0x7f0901bc;
        public static int member_mother = 0x7f0901bd;
        public static int member_name = 0x7f0901be;
        public static int member_tnzbh = 0x7f0901bf;
        public static int members_recycler = 0x7f0901c0;
        public static int mincha = 0x7f0901c3;
        public static int mincha_friday = 0x7f0901c4;
        public static int mishna_content = 0x7f0901c6;
        public static int mishna_content_container = 0x7f0901c7;
        public static int mishna_reference = 0x7f0901c8;
        public static int mishna_title = 0x7f0901c9;
        public static int off_season_message = 0x7f0901fe;
        public static int omer_blessing = 0x7f0901ff;
        public static int omer_blessing_card = 0x7f090200;
        public static int omer_conclusion = 0x7f090201;
        public static int omer_conclusion_card = 0x7f090202;
        public static int omer_content_container = 0x7f090203;
        public static int omer_count = 0x7f090204;
        public static int omer_count_card = 0x7f090205;
        public static int omer_title = 0x7f090206;
        public static int parsha = 0x7f090223;
        public static int parsha_verse = 0x7f090224;
        public static int parsha_verse_card = 0x7f090225;
        public static int prayer_times_container = 0x7f090236;
        public static int prayer_times_content = 0x7f090237;
        public static int save_button = 0x7f090249;
        public static int shabbat_entry = 0x7f090266;
        public static int shabbat_exit = 0x7f090267;
        public static int shabbat_prayer_times_content = 0x7f090268;
        public static int shabbat_times_content = 0x7f090269;
        public static int shacharit = 0x7f09026a;
        public static int single_day_section = 0x7f090272;
        public static int sof_zman_shma_gra = 0x7f09027a;
        public static int sof_zman_shma_mga = 0x7f09027b;
        public static int sof_zman_tfilla = 0x7f09027c;
        public static int sunrise = 0x7f090295;
        public static int sunset = 0x7f090296;
        public static int synagogue_id_input = 0x7f090298;
        public static int synagogue_name = 0x7f090299;
        public static int tallit_tefillin = 0x7f0902a8;
        public static int title_text = 0x7f0902c0;
        public static int top_cards_row = 0x7f0902c4;
        public static int tzeit = 0x7f0902d1;
        public static int update_progress = 0x7f0902d6;
        public static int update_status_container = 0x7f0902d7;
        public static int update_status_text = 0x7f0902d8;
        public static int view_pager = 0x7f0902de;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int activity_setup = 0x7f0c001d;
        public static int fragment_announcements = 0x7f0c002e;
        public static int fragment_daily_times = 0x7f0c002f;
        public static int fragment_halacha_daily = 0x7f0c0030;
        public static int fragment_holiday_times = 0x7f0c0031;
        public static int fragment_memorial = 0x7f0c0032;
        public static int fragment_memorial_all = 0x7f0c0033;
        public static int fragment_mishna_daily = 0x7f0c0034;
        public static int fragment_omer_counting = 0x7f0c0035;
        public static int fragment_shabbat_times = 0x7f0c0036;
        public static int fragment_times = 0x7f0c0037;
        public static int item_member_card = 0x7f0c003a;
        public static int item_member_card_large = 0x7f0c003b;

        private layout() {
        }
    }

    public static final class drawable {
        public static int app_banner = 0x7f070077;
        public static int background_beige = 0x7f07007a;
        public static int candle_flame = 0x7f070083;
        public static int candle_flame_new = 0x7f070084;
        public static int candle_glow = 0x7f070085;
        public static int candle_glow_new = 0x7f070086;
        public static int candle_stick = 0x7f070087;
        public static int card_glow = 0x7f070088;
        public static int classic_curtain_background_image = 0x7f070089;
        public static int classic_golden_banner_image = 0x7f07008a;
        public static int classic_golden_frame_image = 0x7f07008b;
        public static int clock_frame = 0x7f07008c;
        public static int curtain_memorial_frame = 0x7f07008d;
        public static int curtain_shabbat_card_large = 0x7f07008e;
        public static int curtain_shabbat_card_transparent = 0x7f07008f;
        public static int curtain_times_card = 0x7f070090;
        public static int curtain_times_section = 0x7f070091;
        public static int curtain_transparent_card = 0x7f070092;
        public static int daily_time_card = 0x7f070093;
        public static int daily_time_card_highlighted = 0x7f070094;
        public static int daily_times_background = 0x7f070095;
        public static int daily_times_background_drawable = 0x7f070096;
        public static int daily_times_card = 0x7f070097;
        public static int daily_times_section = 0x7f070098;
        public static int elegant_golden_banner = 0x7f07009e;
        public static int gold_frame = 0x7f07009f;
        public static int gold_frame_filled = 0x7f0700a0;
        public static int header_gradient = 0x7f0700a1;
        public static int header_info_card = 0x7f0700a2;
        public static int ic_launcher_foreground = 0x7f0700ad;
        public static int memorial_background_image = 0x7f0700fd;
        public static int memorial_background_texture = 0x7f0700fe;
        public static int memorial_background_textured = 0x7f0700ff;
        public static int prayer_times_card = 0x7f070133;
        public static int recycler_divider = 0x7f070134;
        public static int rosh_hashana = 0x7f070135;
        public static int rosh_hashana_background = 0x7f070136;
        public static int shabbat_background = 0x7f070137;
        public static int shabbat_candles_background = 0x7f070138;
        public static int shabbat_card_large = 0x7f070139;
        public static int shabbat_card_transparent = 0x7f07013a;
        public static int time_card_unified = 0x7f07013c;
        public static int time_label_frame = 0x7f07013d;
        public static int time_section_background = 0x7f07013e;
        public static int time_value_frame = 0x7f07013f;
        public static int transparent_card = 0x7f070142;
        public static int wooden_frame = 0x7f070143;
        public static int wooden_frame_border = 0x7f070144;
        public static int wooden_frame_enhanced = 0x7f070145;
        public static int wooden_frame_image = 0x7f070146;
        public static int wooden_frame_inner = 0x7f070147;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int remote_web_app_url = 0x7f1100c8;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {
        }
    }

    public static final class dimen {
        public static int candle_height = 0x7f060052;
        public static int candle_width = 0x7f060053;
        public static int card_margin = 0x7f060054;
        public static int card_padding = 0x7f060055;
        public static int flame_height = 0x7f060097;
        public static int flame_width = 0x7f060098;
        public static int header_padding = 0x7f060099;
        public static int holiday_card_padding = 0x7f0600a1;
        public static int holiday_center_card_width = 0x7f0600a2;
        public static int holiday_column_gap = 0x7f0600a3;
        public static int holiday_day_header_size = 0x7f0600a4;
        public static int holiday_header_height = 0x7f0600a5;
        public static int holiday_slot_label_size = 0x7f0600a6;
        public static int holiday_slot_time_size = 0x7f0600a7;
        public static int holiday_title_size = 0x7f0600a8;
        public static int holiday_top_card_width = 0x7f0600a9;
        public static int text_size_large = 0x7f06041a;
        public static int text_size_medium = 0x7f06041b;
        public static int text_size_small = 0x7f06041c;
        public static int text_size_tiny = 0x7f06041d;

        private dimen() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f150000;
        public static int network_security_config = 0x7f150001;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_Leanback = 0x7f120244;

        private style() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f05005f;

        private color() {
        }
    }

    public static final class anim {
        public static int fade_in = 0x7f01001c;
        public static int slide_in_right = 0x7f01002f;
        public static int slide_out_left = 0x7f010030;

        private anim() {
        }
    }
}
