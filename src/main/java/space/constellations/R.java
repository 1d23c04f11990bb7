package space.constellations;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name      = 0x7f0b0001;
        public static int widget_empty  = 0x7f0b0069;
        public static int widget_desc   = 0x7f0b0068;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f04001c;
        public static int ic_launcher_foreground = 0x7f04001d;
        public static int ic_launcher_monochrome = 0x7f04001e;
        public static int ic_stat_mesh           = 0x7f04001f;
        public static int widget_bg              = 0x7f04002d;
    }

    public static final class font {
        private font() {}
        public static int fraunces_vf           = 0x7f050000;
        public static int ibm_plex_mono_medium  = 0x7f050001;
        public static int ibm_plex_mono_regular = 0x7f050002;
        public static int ibm_plex_sans_vf      = 0x7f050003;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Constellations = 0x7f0c0008;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0e0000;
        public static int file_paths            = 0x7f0e0001;
        public static int sky_widget_info       = 0x7f0e0002;
    }

    public static final class id {
        private id() {}
        public static int cell0 = 0x7f06002c;
        public static int cell1 = 0x7f06002d;
        public static int cell2 = 0x7f06002e;
        public static int cell3 = 0x7f06002f;
        public static int cell4 = 0x7f060030;
        public static int cell5 = 0x7f060031;
        public static int empty = 0x7f060038;
        public static int widget_root = 0x7f060066;
    }

    public static final class layout {
        private layout() {}
        public static int sky_widget = 0x7f080009;
    }

    public static final class raw {
        private raw() {}
        public static int bip39_en  = 0x7f0a0000;
        public static int changelog = 0x7f0a0001;
    }
}
