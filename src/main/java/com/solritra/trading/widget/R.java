package com.solritra.trading.widget;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f05006a;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f0700a5;
        public static int widget_bg = 0x7f0700fa;
    }

    public static final class id {
        private id() {}

        public static int widgetBody = 0x7f0801f7;
        public static int widgetMeta = 0x7f0801f8;
        public static int widgetTitle = 0x7f0801f9;
    }

    public static final class layout {
        private layout() {}

        public static int widget_trading_alert = 0x7f0b006b;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f100047;
        public static int google_api_key = 0x7f100048;
        public static int google_app_id = 0x7f100049;
        public static int google_crash_reporting_api_key = 0x7f10004a;
        public static int google_storage_bucket = 0x7f10004b;
        public static int project_id = 0x7f1000b8;
        public static int setup_save = 0x7f1000bd;
        public static int setup_saved = 0x7f1000be;
        public static int setup_title = 0x7f1000bf;
        public static int setup_token_hint = 0x7f1000c0;
        public static int widget_desc = 0x7f1000c4;
        public static int widget_name = 0x7f1000c5;
        public static int widget_placeholder_body = 0x7f1000c6;
        public static int widget_placeholder_status = 0x7f1000c7;
        public static int widget_placeholder_title = 0x7f1000c8;
    }

    public static final class style {
        private style() {}

        public static int WidgetAppTheme = 0x7f110466;
    }

    public static final class xml {
        private xml() {}

        public static int trading_alert_widget_info = 0x7f130000;
    }
}
