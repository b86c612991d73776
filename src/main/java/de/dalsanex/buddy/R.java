package de.dalsanex.buddy;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background  = 0x7f070076;
        public static int ic_launcher_foreground  = 0x7f070077;
        public static int onboarding_products_robot = 0x7f070085;
        public static int onboarding_recipes_robot  = 0x7f070086;
        public static int onboarding_shopping_robot = 0x7f070087;
        public static int onboarding_welcome_robot  = 0x7f070088;
        public static int home_products_robot       = 0x7f07006d;
        public static int home_recipes_robot        = 0x7f07006e;
        public static int home_shopping_robot       = 0x7f07006f;
        public static int home_foodblogger_robot    = 0x7f07006c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_round      = 0x7f0c0003;
    }

    public static final class raw {
        private raw() {}
        public static int shopping_terms_de = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001e;
    }

    public static final class style {
        private style() {}
        public static int Theme_SuMaBuddy = 0x7f0f010e;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f110000;
    }
}
