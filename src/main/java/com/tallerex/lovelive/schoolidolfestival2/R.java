package com.tallerex.lovelive.schoolidolfestival2;

public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int app_icon = 2131558400;
        public static int app_icon_background = 2131558401;
        public static int app_icon_foreground = 2131558402;
        public static int app_icon_round = 2131558403;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689508;
        public static int game_view_content_description = 2131689543;
    }

    public static final class xml {
        private xml() {}
        public static int filepaths = 2131886080;
        public static int network_security_config = 2131886086;
    }

    public static final class style {
        private style() {}
        public static int BaseUnityTheme = 2131755298;
        public static int UnityThemeSelector = 2131755826;
        public static int UnityThemeSelector_Translucent = 2131755827;
    }
}
