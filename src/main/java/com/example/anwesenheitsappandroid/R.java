package com.example.anwesenheitsappandroid;

/**
 * Auto-generated R class with resource IDs
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int anwesend_button1 = 2131230801;
        public static int anwesend_button2 = 2131230802;
        public static int anwesend_button3 = 2131230803;
        public static int anwesend_button4 = 2131230804;
        public static int button2 = 2131230825;
        public static int textView = 2131231199;
        public static int textView2 = 2131231200;
        public static int textView3 = 2131231201;
        public static int textView4 = 2131231202;
        public static int textView5 = 2131231203;
        public static int textView6 = 2131231204;
        public static int imageView = 2131230951;
        public static int eingabefeld = 2131230901;
        public static int main = 2131230973;
        public static int offen_button1 = 2131231060;
        public static int offen_button2 = 2131231061;
        public static int offen_button3 = 2131231062;
        public static int offen_button4 = 2131231063;
        public static int scrollView2 = 2131231120;
        public static int tableLayoutAnwesend = 2131231174;
        public static int tableLayoutOffen = 2131231175;
        public static int tableLayoutoA = 2131231176;
        public static int manuell_button1 = 2131230974;
        public static int manuell_button2 = 2131230975;
        public static int manuell_button3 = 2131230976;
        public static int manuell_button4 = 2131230977;
        public static int oA_button1 = 2131231055;
        public static int oA_button2 = 2131231056;
        public static int oA_button3 = 2131231057;
        public static int oA_button4 = 2131231058;
    }

    public static final class layout {
        private layout() {}
        public static int activity_activity2_anwesend = 2131427357;
        public static int activity_activity1_offen = 2131427356;
        public static int activity_main = 2131427360;
        public static int activity_activity3_ohne_anmeldung = 2131427358;
        public static int activity_activity4_manuell = 2131427359;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_AnwesenheitsAppAndroid = 2131820619;
        public static int Theme_AnwesenheitsAppAndroid = 2131821068;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class color {
        private color() {}
        public static int green = 2131034206;
        public static int yellow = 2131034889;
        public static int ic_launcher_background = 2131034209;
        public static int black = 2131034145;
        public static int white = 2131034888;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }

    public static final class drawable {
        private drawable() {}
        public static int pictogram3 = 2131165414;
        public static int pictogram4 = 2131165415;
        public static int pictogram1 = 2131165412;
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
        public static int titelbild = 2131165417;
        public static int pictogram2 = 2131165413;
    }

    public static final class raw {
        private raw() {}
        public static int soundfail = 2131689472;
        public static int soundok = 2131689473;
    }
}
