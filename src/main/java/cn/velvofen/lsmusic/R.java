package cn.velvofen.lsmusic;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f030004;

        private color() {}
    }

    public static final class drawable {
        public static int ic_wave = 0x7f050006;
        public static int n_back = 0x7f050053;
        public static int n_check = 0x7f050054;
        public static int n_close = 0x7f050055;
        public static int n_down = 0x7f050056;
        public static int n_download = 0x7f050057;
        public static int n_folder = 0x7f050058;
        public static int n_headphones = 0x7f050059;
        public static int n_heart = 0x7f05005a;
        public static int n_home = 0x7f05005b;
        public static int n_import = 0x7f05005c;
        public static int n_library = 0x7f05005d;
        public static int n_logout = 0x7f05005e;
        public static int n_lyrics = 0x7f05005f;
        public static int n_more = 0x7f050060;
        public static int n_next = 0x7f050061;
        public static int n_note = 0x7f050062;
        public static int n_pause = 0x7f050063;
        public static int n_play = 0x7f050064;
        public static int n_previous = 0x7f050065;
        public static int n_queue = 0x7f050066;
        public static int n_refresh = 0x7f050067;
        public static int n_repeat = 0x7f050068;
        public static int n_right = 0x7f050069;
        public static int n_search = 0x7f05006a;
        public static int n_settings = 0x7f05006b;
        public static int n_share = 0x7f05006c;
        public static int n_shuffle = 0x7f05006d;
        public static int n_trash = 0x7f05006e;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        public static int update_files = 0x7f0d0001;

        private xml() {}
    }
}
