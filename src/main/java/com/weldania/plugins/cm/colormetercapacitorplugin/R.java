package com.weldania.plugins.cm.colormetercapacitorplugin;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_parse = 2131427361;
        public static int activity_receive_intent = 2131427362;
        public static int bridge_layout_main = 2131427363;

        private layout() {}
    }

    public static final class id {
        public static int button = 2131230836;
        public static int webview = 2131231218;
        public static int imageButton = 2131230947;
        public static int include = 2131230965;
        private id() {}
    }

    public static final class string {
        public static int file_permission_error = 2131689540;
        public static int my_string = 2131689586;

        private string() {}
    }
}
