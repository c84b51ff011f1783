package com.weltetia.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launcher_bg = 0x7f020004;

        private color() {
        }
    }

    public static final class drawable {
        public static int weltetia_logo = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_stat_weltetia = 0x7f040008;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_WelteTia = 0x7f0a000a;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {
        }
    }
}
