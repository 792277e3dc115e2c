package com.ralvatec.barcode.frag.libv2;

/* Automatically generated file. DO NOT MODIFY */
public final class R {
	private R() {}

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 0x7f07004c;
        public static final int activity_vertical_margin = 0x7f07004f;
    }
    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 0x7f080096;
    }
    public static final class id {
        private id() {}

        public static final int action_settings = 0x7f0a0017;
        public static final int barcodeFragment = 0x7f0a0037;
        public static final int button1 = 0x7f0a0042;
        public static final int testFragmentHolder = 0x7f0a01f0;
    }
    public static final class layout {
        private layout() {}

        public static final int activity_barcode_fragment_example = 0x7f0d001d;
    }
    public static final class menu {
        private menu() {}

        public static final int barcode_fragment_example = 0x7f0e0000;
    }
    public static final class string {
        private string() {}

        public static final int action_settings = 0x7f100028;
        public static final int app_name = 0x7f10002d;
        public static final int hello_world = 0x7f10044d;
    }
    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 0x7f110006;
        public static final int AppTheme = 0x7f110007;
    }
}
