package com.misato;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131034117;

        private string() {
        }
    }

    public static final class mipmap {

        public static int app_icon = 2130968576;

        public static int app_icon_round = 2130968577;

        private mipmap() {
        }
    }

}
