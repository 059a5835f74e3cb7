package com.pelnezo.glucemiacontrol;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int title_activity_main = 2131558441;
        public static int package_name = 2131558438;
        public static int custom_url_scheme = 2131558436;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_adaptive_back = 2131492865;
        public static int ic_launcher_adaptive_fore = 2131492866;
        public static int ic_launcher_foreground = 2131492867;
        public static int ic_launcher_round = 2131492868;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int kiama_widget_background = 2131165284;
        public static int splash = 2131165298;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int widget_glucemia = 2131427374;
    }

    public static final class id {
        private id() {}

        public static int widget_root = 2131230915;
        public static int widget_titulo = 2131230916;
        public static int widget_glucosa_valor = 2131230913;
        public static int widget_glucosa_hora = 2131230912;
        public static int widget_proximo_recordatorio = 2131230914;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034168;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int kiama_widget_info = 2131755010;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }
}
