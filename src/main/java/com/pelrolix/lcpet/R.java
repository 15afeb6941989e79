package com.pelrolix.lcpet;

public final class R {

    public static final class drawable {
        public static final int btn_plain = 0x7f010000;
        public static final int btn_primary = 0x7f010001;
        public static final int bubble = 0x7f010002;
        public static final int card = 0x7f010003;
        public static final int pet = 0x7f010004;
    }

    public static final class layout {
        public static final int pet = 0x7f030000;
    }

    public static final class id {
        public static final int bubble = 0x7f020000;
        public static final int bubbleWrap = 0x7f020001;
        public static final int pet = 0x7f020002;
    }
}
