package com.meldefen.drama;

public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_download = 2131034220;
        public static int ic_launcher = 2131034221;

        private drawable() { }
    }

    public static final class style {
        public static int AppTheme = 2131492864;

        private style() { }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131623936;
        public static int file_paths = 2131623937;
        public static int usb_accessory = 2131623938;

        private xml() { }
    }
}
