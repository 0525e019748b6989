package com.elrevia.tv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int elrevia_accent = 0x7f03000e;
        public static int elrevia_bg = 0x7f03000f;
    }

    public static final class drawable {
        private drawable() {}
        public static int tv_banner = 0x7f050065;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_ElreviaTv = 0x7f0c002d;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0e0000;
    }
}
