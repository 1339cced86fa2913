package org.velvador.launcher;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_terminal = 0x7f040009;
        public static int ic_launcher = 0x7f040007;
        public static int ic_launcher_round = 0x7f040008;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        public static int prompt_placeholder = 0x7f08004c;
        public static int super_key_hint = 0x7f080051;

        private string() {}
    }

    public static final class style {
        public static int Theme_VelvadorLauncher = 0x7f090008;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0b0000;

        private xml() {}
    }
}
