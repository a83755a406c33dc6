package ru.pelvovan.app;

/**
 * Идентификаторы ресурсов приложения.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f07001b;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher         = 0x7f0b0000;
        public static int ic_launcher_round   = 0x7f0b0002;
        public static int ic_launcher_fg     = 0x7f0b0001;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f05000f;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d0003;
        private string() {}
    }

    public static final class style {
        public static int Theme_Pool = 0x7f0e0009;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;
        public static int network_security_config = 0x7f100001;
        private xml() {}
    }
}
