package com.valbebex;

/**
 * 资源ID类
 */
public final class R {
    private R() {}
    public static final class drawable {
        public static int aimi_splash_img = 0x7f07004f;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        private string() {}
    }
}
