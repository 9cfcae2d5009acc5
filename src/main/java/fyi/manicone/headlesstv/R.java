package fyi.manicone.headlesstv;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 0x7f030000;
        public static int bg = 0x7f030003;
        public static int focus = 0x7f03000f;
        public static int ic_launcher_background = 0x7f030010;
        public static int ink = 0x7f030011;
        public static int live = 0x7f030012;
        public static int muted = 0x7f030013;
        public static int panel = 0x7f030017;

    }

    public static final class drawable {
        private drawable() {}

        public static int banner = 0x7f050000;
        public static int bg_badge = 0x7f050001;
        public static int bg_bottom = 0x7f050002;
        public static int bg_mini_ring = 0x7f050003;
        public static int bg_top = 0x7f050004;
        public static int ic_pip_close = 0x7f050056;
        public static int ic_pip_pause = 0x7f050057;
        public static int ic_pip_play = 0x7f050058;
        public static int splash_bg = 0x7f050065;
        public static int splash_mark = 0x7f050066;

    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f090000;
        public static int activity_player = 0x7f090001;

    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;

    }

    public static final class id {
        private id() {}

        public static int bottomPanel = 0x7f07002c;
        public static int chanName = 0x7f070034;
        public static int chanNum = 0x7f070035;
        public static int clock = 0x7f070037;
        public static int digits = 0x7f070039;
        public static int errorPanel = 0x7f07003b;
        public static int errorText = 0x7f07003c;
        public static int hint = 0x7f070074;
        public static int miniCaption = 0x7f07007f;
        public static int miniChannel = 0x7f070080;
        public static int miniClose = 0x7f070081;
        public static int miniHint = 0x7f070082;
        public static int miniNow = 0x7f070083;
        public static int nextTitle = 0x7f070085;
        public static int nowTitle = 0x7f07008b;
        public static int player = 0x7f07008e;
        public static int playerView = 0x7f07008f;
        public static int progressBar = 0x7f070091;
        public static int root = 0x7f070094;
        public static int statusPanel = 0x7f070096;
        public static int statusText = 0x7f070097;
        public static int topPanel = 0x7f0700ac;
        public static int web = 0x7f0700af;
        public static int zapBadge = 0x7f0700b1;
        public static int zapName = 0x7f0700b2;
        public static int zapNum = 0x7f0700b3;

    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f0f0001;

    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0000;
        public static int hint = 0x7f0c0039;
        public static int hint_touch = 0x7f0c003a;
        public static int install_permission_failed = 0x7f0c003b;
        public static int install_permission_message = 0x7f0c003c;
        public static int install_permission_open = 0x7f0c003d;
        public static int install_permission_title = 0x7f0c003e;
        public static int mini_hint_touch = 0x7f0c003f;
        public static int mini_hint_tv = 0x7f0c0040;
        public static int mini_hint_tv_guide = 0x7f0c0041;
        public static int mini_stop = 0x7f0c0042;
        public static int retry = 0x7f0c0043;
        public static int signin_browser_hint = 0x7f0c0044;
        public static int tuning = 0x7f0c0046;
        public static int update_downloading = 0x7f0c0047;
        public static int update_failed = 0x7f0c0048;
        public static int update_later = 0x7f0c0049;
        public static int update_message = 0x7f0c004a;
        public static int update_now = 0x7f0c004b;
        public static int update_title = 0x7f0c004c;

    }

    public static final class style {
        private style() {}

        public static int Theme_HeadlessTV = 0x7f0d002a;

    }
}
