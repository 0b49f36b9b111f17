package com.selsaria.businessdistrict;

public final class R {
    private R() {}

    public static final class anim {
        public static final int bottom_dialog_exit = 2130771996;
        public static final int bottom_dialog_in = 2130771997;

        private anim() {}
    }

    public static final class color {
        public static final int a1 = 2131099648;
        public static final int a15 = 2131099649;
        public static final int a4 = 2131099650;
        public static final int black = 2131099684;
        public static final int mode_night_layout = 2131099879;
        public static final int mode_night_title = 2131099880;
        public static final int purple_200 = 2131099983;
        public static final int purple_500 = 2131099984;
        public static final int purple_700 = 2131099985;
        public static final int teal_200 = 2131100012;
        public static final int teal_700 = 2131100013;
        public static final int white = 2131100051;

        private color() {}
    }

    public static final class drawable {
        public static final int background_order = 2131230808;
        public static final int ic_back = 2131230859;
        public static final int ic_black_back = 2131230860;
        public static final int ic_launcher_background = 2131230865;
        public static final int ic_launcher_foreground = 2131230866;
        public static final int splash = 2131231074;
        public static final int splash2 = 2131231075;
        public static final int tdm_logo = 2131231090;

        private drawable() {}
    }

    public static final class id {
        public static final int WebView = 2131296296;
        public static final int WebViewLayout = 2131296297;
        public static final int splash_icon = 2131296908;
        public static final int title = 2131296985;
        public static final int top_layout = 2131296998;
        public static final int upVersion = 2131297059;
        public static final int upapp_background = 2131297060;
        public static final int upapp_cancel = 2131297061;
        public static final int upapp_content = 2131297062;
        public static final int upapp_download = 2131297063;
        public static final int upapp_title = 2131297064;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 2131492892;
        public static final int activity_splash = 2131492893;
        public static final int activity_web_view = 2131492894;
        public static final int dialog_upapp = 2131492912;
        public static final int protocol_dialog = 2131493061;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131820590;
        public static final int content_privacy_explain_again = 2131820608;
        public static final int content_think_about_it_again = 2131820609;
        public static final int lab_agree = 2131820618;
        public static final int lab_disagree = 2131820619;
        public static final int lab_exit_app = 2131820620;
        public static final int lab_look_again = 2131820621;
        public static final int lab_privacy_name = 2131820622;
        public static final int lab_still_disagree = 2131820623;
        public static final int title_reminder = 2131820754;

        private string() {}
    }

    public static final class style {
        public static final int DialogTheme = 2131886343;
        public static final int Theme_PersonalCenter = 2131886659;

        private style() {}
    }
}
