package rocks.aston.hongguotv;

/** Generated resource IDs. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f050000;
        public static int ic_stat_core = 0x7f050001;
        public static int startup_loading = 0x7f05000e;
        public static int startup_mark = 0x7f05000f;
        public static int tv_banner = 0x7f050010;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int notification_title = 0x7f09000b;
        public static int notification_running = 0x7f09000a;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class animator {
        public static int startup_rotation = 0x7f010000;
        private animator() {}
    }
}
