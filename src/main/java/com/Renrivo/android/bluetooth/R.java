package com.Renrivo.android.bluetooth;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int buttonSize = 2130968682;
        public static final int circleCrop = 2130968736;
        public static final int colorScheme = 2130968765;
        public static final int imageAspectRatio = 2130968940;
        public static final int imageAspectRatioAdjust = 2130968941;
        public static final int scopeUris = 2130969169;
    }

    public static final class color {
        private color() {}

        public static final int common_google_signin_btn_text_dark = 2131099733;
        public static final int common_google_signin_btn_text_dark_default = 2131099734;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099735;
        public static final int common_google_signin_btn_text_dark_focused = 2131099736;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099737;
        public static final int common_google_signin_btn_text_light = 2131099738;
        public static final int common_google_signin_btn_text_light_default = 2131099739;
        public static final int common_google_signin_btn_text_light_disabled = 2131099740;
        public static final int common_google_signin_btn_text_light_focused = 2131099741;
        public static final int common_google_signin_btn_text_light_pressed = 2131099742;
        public static final int common_google_signin_btn_tint = 2131099743;
    }

    public static final class drawable {
        private drawable() {}

        public static final int common_full_open_on_phone = 2131231350;
        public static final int common_google_signin_btn_icon_dark = 2131231351;
        public static final int common_google_signin_btn_icon_dark_focused = 2131231352;
        public static final int common_google_signin_btn_icon_dark_normal = 2131231353;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131231354;
        public static final int common_google_signin_btn_icon_disabled = 2131231355;
        public static final int common_google_signin_btn_icon_light = 2131231356;
        public static final int common_google_signin_btn_icon_light_focused = 2131231357;
        public static final int common_google_signin_btn_icon_light_normal = 2131231358;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131231359;
        public static final int common_google_signin_btn_text_dark = 2131231360;
        public static final int common_google_signin_btn_text_dark_focused = 2131231361;
        public static final int common_google_signin_btn_text_dark_normal = 2131231362;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131231363;
        public static final int common_google_signin_btn_text_disabled = 2131231364;
        public static final int common_google_signin_btn_text_light = 2131231365;
        public static final int common_google_signin_btn_text_light_focused = 2131231366;
        public static final int common_google_signin_btn_text_light_normal = 2131231367;
        public static final int common_google_signin_btn_text_light_normal_background = 2131231368;
        public static final int googleg_disabled_color_18 = 2131231687;
        public static final int googleg_standard_color_18 = 2131231688;
        public static final int ic_launcher = 2131231837;
    }

    public static final class id {
        private id() {}

        public static final int adjust_height = 2131296329;
        public static final int adjust_width = 2131296330;
        public static final int auto = 2131296342;
        public static final int dark = 2131296455;
        public static final int icon_only = 2131296542;
        public static final int light = 2131296604;
        public static final int none = 2131296668;
        public static final int standard = 2131296832;
        public static final int wide = 2131297049;
    }

    public static final class integer {
        private integer() {}

        public static final int google_play_services_version = 2131361809;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131820648;
        public static final int common_google_play_services_enable_button = 2131820727;
        public static final int common_google_play_services_enable_text = 2131820728;
        public static final int common_google_play_services_enable_title = 2131820729;
        public static final int common_google_play_services_install_button = 2131820730;
        public static final int common_google_play_services_install_text = 2131820731;
        public static final int common_google_play_services_install_title = 2131820732;
        public static final int common_google_play_services_notification_ticker = 2131820734;
        public static final int common_google_play_services_unknown_issue = 2131820735;
        public static final int common_google_play_services_unsupported_text = 2131820736;
        public static final int common_google_play_services_update_button = 2131820737;
        public static final int common_google_play_services_update_text = 2131820738;
        public static final int common_google_play_services_update_title = 2131820739;
        public static final int common_google_play_services_updating_text = 2131820740;
        public static final int common_google_play_services_wear_update_text = 2131820741;
        public static final int common_open_on_phone = 2131820742;
        public static final int common_signin_button_text = 2131820743;
        public static final int common_signin_button_text_long = 2131820744;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131886086;
        public static final int AppTheme = 2131886087;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] LoadingImageView = {
            2130968736, 2130968940, 2130968941
        };
        public static final int[] SignInButton = {
            2130968682, 2130968765, 2130969169
        };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
