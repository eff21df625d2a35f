package at.privadex.grundton;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int ic_launcher_monochrome = 0x7f040009;
        public static int ic_notification = 0x7f04000a;
        public static int ic_widget_play = 0x7f04000b;
        public static int ic_widget_stop = 0x7f04000c;
        public static int sun_logo = 0x7f04001a;
        public static int widget_background = 0x7f04001b;
        public static int widget_dial = 0x7f04001c;
        public static int widget_dial_active = 0x7f04001d;
        private drawable() {}
    }

    public static final class font {
        public static int montserrat = 0x7f050000;
        public static int montserrat_medium = 0x7f050001;
        public static int montserrat_regular = 0x7f050002;
        public static int montserrat_semibold = 0x7f050003;
        private font() {}
    }

    public static final class id {
        public static int widget_button = 0x7f060057;
        public static int widget_root = 0x7f060058;
        public static int widget_status = 0x7f060059;
        public static int widget_title = 0x7f06005a;
        private id() {}
    }

    public static final class layout {
        public static int widget_grundton = 0x7f080009;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
        private mipmap() {}
    }

    public static final class string {
        public static int about_developed = 0x7f0a0000;
        public static int about_learn_more = 0x7f0a0001;
        public static int about_link = 0x7f0a0002;
        public static int about_visit = 0x7f0a0003;
        public static int ambience_forest = 0x7f0a0004;
        public static int ambience_ocean = 0x7f0a0005;
        public static int ambience_rain = 0x7f0a0006;
        public static int ambience_storm = 0x7f0a0007;
        public static int app_name = 0x7f0a0009;
        public static int bpm_value = 0x7f0a000a;
        public static int cancel = 0x7f0a0012;
        public static int carrier = 0x7f0a0013;
        public static int close = 0x7f0a0014;
        public static int delete = 0x7f0a0019;
        public static int delete_preset = 0x7f0a001a;
        public static int dim_screen = 0x7f0a001b;
        public static int fade_out = 0x7f0a001d;
        public static int fading_out = 0x7f0a001e;
        public static int footer = 0x7f0a001f;
        public static int heartbeat_on = 0x7f0a0020;
        public static int hz_value = 0x7f0a0021;
        public static int isochronic_on = 0x7f0a0024;
        public static int keep_screen_on = 0x7f0a0025;
        public static int layer_birds = 0x7f0a0026;
        public static int layer_brook = 0x7f0a0027;
        public static int layer_drops = 0x7f0a0028;
        public static int layer_hiss = 0x7f0a0029;
        public static int layer_leaves = 0x7f0a002a;
        public static int layer_rain = 0x7f0a002b;
        public static int layer_thunder = 0x7f0a002c;
        public static int layer_wind = 0x7f0a002d;
        public static int layers = 0x7f0a002e;
        public static int limiting = 0x7f0a002f;
        public static int master_volume = 0x7f0a0069;
        public static int minutes_value = 0x7f0a006a;
        public static int no_timer = 0x7f0a006c;
        public static int none = 0x7f0a006d;
        public static int notif_channel_desc = 0x7f0a006f;
        public static int notif_channel_name = 0x7f0a0070;
        public static int notif_playing = 0x7f0a0071;
        public static int notif_remaining = 0x7f0a0072;
        public static int off = 0x7f0a0073;
        public static int pause = 0x7f0a0074;
        public static int paused = 0x7f0a0075;
        public static int preset_deep_sleep = 0x7f0a0076;
        public static int preset_name = 0x7f0a0077;
        public static int preset_rain_night = 0x7f0a0078;
        public static int preset_shore = 0x7f0a0079;
        public static int preset_sitting = 0x7f0a007a;
        public static int pulse = 0x7f0a007b;
        public static int pulse_ramp = 0x7f0a007c;
        public static int pulse_target = 0x7f0a007d;
        public static int rate = 0x7f0a0080;
        public static int resume = 0x7f0a0081;
        public static int save = 0x7f0a0082;
        public static int save_preset = 0x7f0a0083;
        public static int section_ambience = 0x7f0a0084;
        public static int section_heartbeat = 0x7f0a0085;
        public static int section_isochronic = 0x7f0a0086;
        public static int section_output = 0x7f0a0087;
        public static int section_presets = 0x7f0a0088;
        public static int section_timer = 0x7f0a0089;
        public static int section_tone = 0x7f0a008a;
        public static int start = 0x7f0a008c;
        public static int stop = 0x7f0a0091;
        public static int tagline = 0x7f0a0094;
        public static int tap_to_wake = 0x7f0a0095;
        public static int timbre = 0x7f0a0097;
        public static int timbre_choir = 0x7f0a0098;
        public static int timbre_deep = 0x7f0a0099;
        public static int timbre_deep_drift = 0x7f0a009a;
        public static int timbre_drift = 0x7f0a009b;
        public static int timbre_fifth = 0x7f0a009c;
        public static int timbre_octave = 0x7f0a009d;
        public static int timbre_pure = 0x7f0a009e;
        public static int timbre_slow_drift = 0x7f0a009f;
        public static int timbre_warm = 0x7f0a00a0;
        public static int tone_on = 0x7f0a00a1;
        public static int volume = 0x7f0a00a4;
        public static int widget_description = 0x7f0a00a5;
        private string() {}
    }

    public static final class style {
        public static int Theme_Grundton = 0x7f0b000a;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int widget_info = 0x7f0d0002;
        private xml() {}
    }
}
