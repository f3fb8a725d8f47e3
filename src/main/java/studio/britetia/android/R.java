package studio.britetia.android;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int ic_logo = 2130968585;
        public static int ic_stat_api = 2130968586;
    }

    public static final class color {
        private color() {}
        public static int bg = 2130837506;
        public static int ic_launcher_background = 2130837509;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131427328;
    }

    public static final class style {
        private style() {}
        public static int SlopTheme = 2131296256;
    }
}
