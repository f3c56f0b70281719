package pl.veldatro.przystanek;

public final class R {
  private R() { }

  public static final class color {
    public static int alert_bg = 0x7f05001b;

    public static int alert_dr = 0x7f05001c;

    public static int alert_gap = 0x7f05001d;

    public static int alert_text = 0x7f05001e;

    private color() { }
  }

  public static final class drawable {
    public static int bg_tile = 0x7f07004f;

    public static int bg_tile_dark = 0x7f070050;

    public static int bg_tile_dr = 0x7f070051;

    public static int ic_przystanek = 0x7f070060;

    public static int lc_bed_double = 0x7f070061;

    public static int lc_beer = 0x7f070062;

    public static int lc_bike = 0x7f070063;

    public static int lc_binoculars = 0x7f070064;

    public static int lc_castle = 0x7f070065;

    public static int lc_check = 0x7f070066;

    public static int lc_chevron_right = 0x7f070067;

    public static int lc_clock = 0x7f070068;

    public static int lc_coffee = 0x7f070069;

    public static int lc_croissant = 0x7f07006a;

    public static int lc_download = 0x7f07006b;

    public static int lc_droplet = 0x7f07006c;

    public static int lc_flag = 0x7f07006d;

    public static int lc_fuel = 0x7f07006e;

    public static int lc_hamburger = 0x7f07006f;

    public static int lc_ice_cream_cone = 0x7f070070;

    public static int lc_landmark = 0x7f070071;

    public static int lc_locate_fixed = 0x7f070072;

    public static int lc_map = 0x7f070073;

    public static int lc_map_pin = 0x7f070074;

    public static int lc_milestone = 0x7f070075;

    public static int lc_mountain = 0x7f070076;

    public static int lc_navigation_2 = 0x7f070077;

    public static int lc_plus = 0x7f070078;

    public static int lc_qr_code = 0x7f070079;

    public static int lc_refresh_cw = 0x7f07007a;

    public static int lc_route = 0x7f07007b;

    public static int lc_sandwich = 0x7f07007c;

    public static int lc_settings = 0x7f07007d;

    public static int lc_shopping_basket = 0x7f07007e;

    public static int lc_star = 0x7f07007f;

    public static int lc_store = 0x7f070080;

    public static int lc_tent = 0x7f070081;

    public static int lc_toilet = 0x7f070082;

    public static int lc_trash_2 = 0x7f070083;

    public static int lc_trees = 0x7f070084;

    public static int lc_triangle_alert = 0x7f070085;

    public static int lc_utensils = 0x7f070086;

    public static int lc_wrench = 0x7f070087;

    public static int lc_x = 0x7f070088;

    public static int lcw_bed_double = 0x7f070089;

    public static int lcw_beer = 0x7f07008a;

    public static int lcw_bike = 0x7f07008b;

    public static int lcw_binoculars = 0x7f07008c;

    public static int lcw_castle = 0x7f07008d;

    public static int lcw_check = 0x7f07008e;

    public static int lcw_chevron_right = 0x7f07008f;

    public static int lcw_clock = 0x7f070090;

    public static int lcw_coffee = 0x7f070091;

    public static int lcw_croissant = 0x7f070092;

    public static int lcw_download = 0x7f070093;

    public static int lcw_droplet = 0x7f070094;

    public static int lcw_flag = 0x7f070095;

    public static int lcw_fuel = 0x7f070096;

    public static int lcw_hamburger = 0x7f070097;

    public static int lcw_ice_cream_cone = 0x7f070098;

    public static int lcw_landmark = 0x7f070099;

    public static int lcw_locate_fixed = 0x7f07009a;

    public static int lcw_map = 0x7f07009b;

    public static int lcw_map_pin = 0x7f07009c;

    public static int lcw_milestone = 0x7f07009d;

    public static int lcw_mountain = 0x7f07009e;

    public static int lcw_navigation_2 = 0x7f07009f;

    public static int lcw_plus = 0x7f0700a0;

    public static int lcw_qr_code = 0x7f0700a1;

    public static int lcw_refresh_cw = 0x7f0700a2;

    public static int lcw_route = 0x7f0700a3;

    public static int lcw_sandwich = 0x7f0700a4;

    public static int lcw_settings = 0x7f0700a5;

    public static int lcw_shopping_basket = 0x7f0700a6;

    public static int lcw_star = 0x7f0700a7;

    public static int lcw_store = 0x7f0700a8;

    public static int lcw_tent = 0x7f0700a9;

    public static int lcw_toilet = 0x7f0700aa;

    public static int lcw_trash_2 = 0x7f0700ab;

    public static int lcw_trees = 0x7f0700ac;

    public static int lcw_triangle_alert = 0x7f0700ad;

    public static int lcw_utensils = 0x7f0700ae;

    public static int lcw_wrench = 0x7f0700af;

    public static int lcw_x = 0x7f0700b0;

    private drawable() { }
  }

  public static final class font {
    public static int inter_extrabold = 0x7f080000;

    public static int inter_lightitalic = 0x7f080001;

    public static int inter_regular = 0x7f080002;

    public static int inter_semibold = 0x7f080003;

    private font() { }
  }

  public static final class id {
    public static int canvas = 0x7f090043;

    public static int root = 0x7f09007f;

    private id() { }
  }

  public static final class layout {
    public static int field_bitmap = 0x7f0c001d;

    private layout() { }
  }

  public static final class string {
    public static int about_place = 0x7f0d001b;

    public static int action_add = 0x7f0d001c;

    public static int action_list = 0x7f0d001d;

    public static int action_mute = 0x7f0d001e;

    public static int action_navigate = 0x7f0d001f;

    public static int action_stop = 0x7f0d0020;

    public static int active_now = 0x7f0d0021;

    public static int add_eyebrow = 0x7f0d0022;

    public static int add_hint = 0x7f0d0023;

    public static int add_name = 0x7f0d0024;

    public static int add_need_gps = 0x7f0d0025;

    public static int add_place = 0x7f0d0026;

    public static int add_save = 0x7f0d0027;

    public static int add_saved = 0x7f0d0028;

    public static int add_saved_title = 0x7f0d0029;

    public static int add_title_a = 0x7f0d002a;

    public static int add_title_b = 0x7f0d002b;

    public static int alert_break = 0x7f0d002c;

    public static int alert_gap = 0x7f0d002d;

    public static int alerts_not_recording = 0x7f0d002e;

    public static int app_name = 0x7f0d0030;

    public static int arrive = 0x7f0d0031;

    public static int attribution = 0x7f0d0032;

    public static int available = 0x7f0d0033;

    public static int back = 0x7f0d0034;

    public static int beep = 0x7f0d0035;

    public static int bike_parking = 0x7f0d0036;

    public static int break_chip = 0x7f0d0037;

    public static int break_km = 0x7f0d0038;

    public static int break_min = 0x7f0d0039;

    public static int cancel = 0x7f0d0041;

    public static int cat_bakery = 0x7f0d0042;

    public static int cat_bikeshop = 0x7f0d0043;

    public static int cat_coffee = 0x7f0d0044;

    public static int cat_fastfood = 0x7f0d0045;

    public static int cat_food = 0x7f0d0046;

    public static int cat_fuel = 0x7f0d0047;

    public static int cat_historic = 0x7f0d0048;

    public static int cat_icecream = 0x7f0d0049;

    public static int cat_lodging = 0x7f0d004a;

    public static int cat_museum = 0x7f0d004b;

    public static int cat_nature = 0x7f0d004c;

    public static int cat_pub = 0x7f0d004d;

    public static int cat_repair = 0x7f0d004e;

    public static int cat_shelter = 0x7f0d004f;

    public static int cat_shop = 0x7f0d0050;

    public static int cat_toilets = 0x7f0d0051;

    public static int cat_viewpoint = 0x7f0d0052;

    public static int cat_water = 0x7f0d0053;

    public static int categories = 0x7f0d0054;

    public static int close = 0x7f0d0055;

    public static int closed = 0x7f0d0058;

    public static int closed_opens = 0x7f0d0059;

    public static int closing_at = 0x7f0d005a;

    public static int col_alert = 0x7f0d005b;

    public static int col_map = 0x7f0d005c;

    public static int dash_avg = 0x7f0d005d;

    public static int dash_clock = 0x7f0d005e;

    public static int dash_done = 0x7f0d005f;

    public static int dash_gear = 0x7f0d0060;

    public static int dash_left = 0x7f0d0061;

    public static int dash_ride_time = 0x7f0d0062;

    public static int data_regions = 0x7f0d0063;

    public static int data_stats = 0x7f0d0064;

    public static int data_version = 0x7f0d0065;

    public static int delete = 0x7f0d0068;

    public static int delete_data = 0x7f0d0069;

    public static int delete_profile = 0x7f0d006a;

    public static int delete_region_body = 0x7f0d006b;

    public static int delete_region_q = 0x7f0d006c;

    public static int download = 0x7f0d006d;

    public static int download_around = 0x7f0d006e;

    public static int downloaded = 0x7f0d006f;

    public static int downloading = 0x7f0d0070;

    public static int dr_badge = 0x7f0d0071;

    public static int dr_cat_coffee = 0x7f0d0072;

    public static int dr_cat_repair = 0x7f0d0073;

    public static int dr_cat_service = 0x7f0d0074;

    public static int dr_cat_service_coffee = 0x7f0d0075;

    public static int dr_cat_sleep = 0x7f0d0076;

    public static int dr_cat_water = 0x7f0d0077;

    public static int dr_says = 0x7f0d0078;

    public static int dt_dashboard = 0x7f0d007a;

    public static int dt_dashboard_desc = 0x7f0d007b;

    public static int dt_next_bike = 0x7f0d007c;

    public static int dt_next_bike_desc = 0x7f0d007d;

    public static int dt_next_food = 0x7f0d007e;

    public static int dt_next_food_desc = 0x7f0d007f;

    public static int dt_next_sight = 0x7f0d0080;

    public static int dt_next_sight_desc = 0x7f0d0081;

    public static int dt_next_stop = 0x7f0d0082;

    public static int dt_next_stop_desc = 0x7f0d0083;

    public static int dt_next_water = 0x7f0d0084;

    public static int dt_next_water_desc = 0x7f0d0085;

    public static int empty_body = 0x7f0d0086;

    public static int empty_cta = 0x7f0d0087;

    public static int empty_title = 0x7f0d0088;

    public static int extension_name = 0x7f0d0089;

    public static int eyebrow_nearby = 0x7f0d008a;

    public static int eyebrow_route = 0x7f0d008b;

    public static int field_no_data = 0x7f0d008c;

    public static int field_nothing = 0x7f0d008d;

    public static int field_waiting_gps = 0x7f0d008e;

    public static int from_wikipedia = 0x7f0d008f;

    public static int gap_row = 0x7f0d0090;

    public static int gap_until_end = 0x7f0d0091;

    public static int gap_warn = 0x7f0d0092;

    public static int hours_label = 0x7f0d0093;

    public static int hours_unknown = 0x7f0d0094;

    public static int index_missing = 0x7f0d0097;

    public static int km_range = 0x7f0d0098;

    public static int lang_auto = 0x7f0d0099;

    public static int last_error = 0x7f0d009a;

    public static int lbl_alert_distance = 0x7f0d009b;

    public static int lbl_corridor = 0x7f0d009c;

    public static int lbl_max_alerts = 0x7f0d009d;

    public static int lbl_min_score = 0x7f0d009e;

    public static int licenses = 0x7f0d009f;

    public static int maps_eyebrow = 0x7f0d00d9;

    public static int maps_hint = 0x7f0d00da;

    public static int maps_title_a = 0x7f0d00db;

    public static int maps_title_b = 0x7f0d00dc;

    public static int mode_free = 0x7f0d00dd;

    public static int mode_route = 0x7f0d00de;

    public static int more_on_phone = 0x7f0d00df;

    public static int muted_hour = 0x7f0d00e0;

    public static int navigate = 0x7f0d00e1;

    public static int nearby_title_a = 0x7f0d00e3;

    public static int nearby_title_b = 0x7f0d00e4;

    public static int no_data_hint = 0x7f0d00e5;

    public static int nothing_nearby = 0x7f0d00e7;

    public static int off = 0x7f0d00e8;

    public static int off_route = 0x7f0d00e9;

    public static int open_24h = 0x7f0d00ea;

    public static int open_until = 0x7f0d00eb;

    public static int photo_credit = 0x7f0d00ec;

    public static int preset_applied = 0x7f0d00ed;

    public static int preset_gravel = 0x7f0d00ee;

    public static int preset_training = 0x7f0d00ef;

    public static int preset_trip = 0x7f0d00f0;

    public static int presets = 0x7f0d00f1;

    public static int profile_default_name = 0x7f0d00f2;

    public static int profiles = 0x7f0d00f3;

    public static int profiles_hint = 0x7f0d00f4;

    public static int region_here = 0x7f0d00f7;

    public static int region_meta = 0x7f0d00f8;

    public static int route_title_a = 0x7f0d00f9;

    public static int route_title_b = 0x7f0d00fa;

    public static int scan_qr = 0x7f0d00fb;

    public static int section_alerts = 0x7f0d00fd;

    public static int section_general = 0x7f0d00fe;

    public static int server_url = 0x7f0d0100;

    public static int settings_auto_route = 0x7f0d0101;

    public static int settings_eyebrow = 0x7f0d0102;

    public static int settings_field_theme = 0x7f0d0103;

    public static int settings_language = 0x7f0d0104;

    public static int settings_launcher_bg = 0x7f0d0105;

    public static int settings_title_a = 0x7f0d0106;

    public static int settings_title_b = 0x7f0d0107;

    public static int skip_closed = 0x7f0d0108;

    public static int stat_countries = 0x7f0d0109;

    public static int stat_distance = 0x7f0d010a;

    public static int stat_gap = 0x7f0d010b;

    public static int stat_on_karoo = 0x7f0d010c;

    public static int stat_places = 0x7f0d010d;

    public static int stat_remaining = 0x7f0d010e;

    public static int stat_stops = 0x7f0d010f;

    public static int stop_marked = 0x7f0d0114;

    public static int stops_none = 0x7f0d0115;

    public static int sub_pending = 0x7f0d0116;

    public static int sub_sent = 0x7f0d0117;

    public static int subs_title = 0x7f0d0118;

    public static int tab_data = 0x7f0d011b;

    public static int tab_maps = 0x7f0d011c;

    public static int tab_nearby = 0x7f0d011d;

    public static int tab_route = 0x7f0d011e;

    public static int tab_settings = 0x7f0d011f;

    public static int theme_auto = 0x7f0d0121;

    public static int theme_dark = 0x7f0d0122;

    public static int theme_light = 0x7f0d0123;

    public static int thousands = 0x7f0d0124;

    public static int update = 0x7f0d0127;

    public static int update_all = 0x7f0d0128;

    private string() { }
  }

  public static final class xml {
    public static int extension_info = 0x7f100000;

    private xml() { }
  }
}
