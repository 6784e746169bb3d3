package com.elrevia.oscardrive;

public final class R {
    private R() {
    }

    public static final class color {
        public static int od_bg = 2131100682;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_drive = 2131230949;
        public static int ic_notify = 2131231131;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886092;

        private style() {
        }
    }
}
