package com.Renrivo.android.slitte.utils;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int ambientEnabled = 2130968621;
        public static final int appTheme = 2130968622;
        public static final int buttonSize = 2130968682;
        public static final int buyButtonAppearance = 2130968687;
        public static final int buyButtonHeight = 2130968688;
        public static final int buyButtonText = 2130968689;
        public static final int buyButtonWidth = 2130968690;
        public static final int cameraBearing = 2130968691;
        public static final int cameraMaxZoomPreference = 2130968692;
        public static final int cameraMinZoomPreference = 2130968693;
        public static final int cameraTargetLat = 2130968694;
        public static final int cameraTargetLng = 2130968695;
        public static final int cameraTilt = 2130968696;
        public static final int cameraZoom = 2130968697;
        public static final int circleCrop = 2130968736;
        public static final int colorScheme = 2130968765;
        public static final int environment = 2130968857;
        public static final int fragmentMode = 2130968907;
        public static final int fragmentStyle = 2130968908;
        public static final int imageAspectRatio = 2130968940;
        public static final int imageAspectRatioAdjust = 2130968941;
        public static final int latLngBoundsNorthEastLatitude = 2130968965;
        public static final int latLngBoundsNorthEastLongitude = 2130968966;
        public static final int latLngBoundsSouthWestLatitude = 2130968967;
        public static final int latLngBoundsSouthWestLongitude = 2130968968;
        public static final int liteMode = 2130969051;
        public static final int mapType = 2130969071;
        public static final int maskedWalletDetailsBackground = 2130969072;
        public static final int maskedWalletDetailsButtonBackground = 2130969073;
        public static final int maskedWalletDetailsButtonTextAppearance = 2130969074;
        public static final int maskedWalletDetailsHeaderTextAppearance = 2130969075;
        public static final int maskedWalletDetailsLogoImageType = 2130969076;
        public static final int maskedWalletDetailsLogoTextColor = 2130969077;
        public static final int maskedWalletDetailsTextAppearance = 2130969078;
        public static final int scopeUris = 2130969169;
        public static final int toolbarTextColorStyle = 2130969325;
        public static final int uiCompass = 2130969347;
        public static final int uiMapToolbar = 2130969348;
        public static final int uiRotateGestures = 2130969349;
        public static final int uiScrollGestures = 2130969350;
        public static final int uiTiltGestures = 2130969351;
        public static final int uiZoomControls = 2130969352;
        public static final int uiZoomGestures = 2130969353;
        public static final int useViewLifecycle = 2130969373;
        public static final int windowTransitionStyle = 2130969393;
        public static final int zOrderOnTop = 2130969394;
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
        public static final int wallet_bright_foreground_disabled_holo_light = 2131099963;
        public static final int wallet_bright_foreground_holo_dark = 2131099964;
        public static final int wallet_bright_foreground_holo_light = 2131099965;
        public static final int wallet_dim_foreground_disabled_holo_dark = 2131099966;
        public static final int wallet_dim_foreground_holo_dark = 2131099967;
        public static final int wallet_highlighted_text_holo_dark = 2131099968;
        public static final int wallet_highlighted_text_holo_light = 2131099969;
        public static final int wallet_hint_foreground_holo_dark = 2131099970;
        public static final int wallet_hint_foreground_holo_light = 2131099971;
        public static final int wallet_holo_blue_light = 2131099972;
        public static final int wallet_link_text_light = 2131099973;
        public static final int wallet_primary_text_holo_light = 2131099974;
        public static final int wallet_secondary_text_holo_dark = 2131099975;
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
        public static final int android_pay = 2131296335;
        public static final int android_pay_dark = 2131296336;
        public static final int android_pay_light = 2131296337;
        public static final int android_pay_light_with_border = 2131296338;
        public static final int auto = 2131296342;
        public static final int book_now = 2131296360;
        public static final int button = 2131296391;
        public static final int buyButton = 2131296393;
        public static final int buy_now = 2131296394;
        public static final int buy_with = 2131296395;
        public static final int buy_with_google = 2131296396;
        public static final int center = 2131296409;
        public static final int classic = 2131296422;
        public static final int dark = 2131296455;
        public static final int donate_with = 2131296470;
        public static final int donate_with_google = 2131296471;
        public static final int google_wallet_classic = 2131296516;
        public static final int google_wallet_grayscale = 2131296517;
        public static final int google_wallet_monochrome = 2131296518;
        public static final int grayscale = 2131296519;
        public static final int holo_dark = 2131296532;
        public static final int holo_light = 2131296533;
        public static final int hybrid = 2131296538;
        public static final int icon_only = 2131296542;
        public static final int light = 2131296604;
        public static final int logo_only = 2131296629;
        public static final int match_parent = 2131296640;
        public static final int monochrome = 2131296652;
        public static final int none = 2131296668;
        public static final int normal = 2131296669;
        public static final int production = 2131296701;
        public static final int radio = 2131296712;
        public static final int sandbox = 2131296769;
        public static final int satellite = 2131296770;
        public static final int selectionDetails = 2131296802;
        public static final int slide = 2131296811;
        public static final int standard = 2131296832;
        public static final int strict_sandbox = 2131296837;
        public static final int terrain = 2131296866;
        public static final int test = 2131296867;
        public static final int text = 2131296868;
        public static final int text2 = 2131296869;
        public static final int wide = 2131297049;
        public static final int wrap_content = 2131297054;
    }

    public static final class integer {
        private integer() {}

        public static final int google_play_services_version = 2131361809;
    }

    public static final class layout {
        private layout() {}

        public static final int wallet_test_layout = 2131493064;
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
        public static final int fcm_fallback_notification_channel_label = 2131820757;
        public static final int wallet_buy_button_place_holder = 2131820967;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131886086;
        public static final int AppTheme = 2131886087;
        public static final int WalletFragmentDefaultButtonTextAppearance = 2131886551;
        public static final int WalletFragmentDefaultDetailsHeaderTextAppearance = 2131886552;
        public static final int WalletFragmentDefaultDetailsTextAppearance = 2131886553;
        public static final int WalletFragmentDefaultStyle = 2131886554;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] CustomWalletTheme = { 2130968814, 2130969325, 2130969393 };
        public static final int CustomWalletTheme_customThemeStyle = 0;
        public static final int CustomWalletTheme_toolbarTextColorStyle = 1;
        public static final int CustomWalletTheme_windowTransitionStyle = 2;
        public static final int[] LoadingImageView = { 2130968736, 2130968940, 2130968941 };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] MapAttrs = { 2130968621, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968965, 2130968966, 2130968967, 2130968968, 2130969051, 2130969071, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969373, 2130969394 };
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraMaxZoomPreference = 2;
        public static final int MapAttrs_cameraMinZoomPreference = 3;
        public static final int MapAttrs_cameraTargetLat = 4;
        public static final int MapAttrs_cameraTargetLng = 5;
        public static final int MapAttrs_cameraTilt = 6;
        public static final int MapAttrs_cameraZoom = 7;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;
        public static final int MapAttrs_liteMode = 12;
        public static final int MapAttrs_mapType = 13;
        public static final int MapAttrs_uiCompass = 14;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 16;
        public static final int MapAttrs_uiScrollGestures = 17;
        public static final int MapAttrs_uiTiltGestures = 18;
        public static final int MapAttrs_uiZoomControls = 19;
        public static final int MapAttrs_uiZoomGestures = 20;
        public static final int MapAttrs_useViewLifecycle = 21;
        public static final int MapAttrs_zOrderOnTop = 22;
        public static final int[] SignInButton = { 2130968682, 2130968765, 2130969169 };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] WalletFragmentOptions = { 2130968622, 2130968857, 2130968907, 2130968908 };
        public static final int WalletFragmentOptions_appTheme = 0;
        public static final int WalletFragmentOptions_environment = 1;
        public static final int WalletFragmentOptions_fragmentMode = 2;
        public static final int WalletFragmentOptions_fragmentStyle = 3;
        public static final int[] WalletFragmentStyle = { 2130968687, 2130968688, 2130968689, 2130968690, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078 };
        public static final int WalletFragmentStyle_buyButtonAppearance = 0;
        public static final int WalletFragmentStyle_buyButtonHeight = 1;
        public static final int WalletFragmentStyle_buyButtonText = 2;
        public static final int WalletFragmentStyle_buyButtonWidth = 3;
        public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 4;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 5;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 6;
        public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 7;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 8;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
        public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 10;
    }
}
