package cn.bingoogolapple.transformerstip;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int ad_arrowExtraOffsetX = 0x7f040029;
        public static final int ad_arrowExtraOffsetY = 0x7f04002a;
        public static final int ad_arrowGravity = 0x7f04002b;
        public static final int ad_arrowHeight = 0x7f04002c;
        public static final int ad_bgColor = 0x7f04002d;
        public static final int ad_radius = 0x7f04002e;
        public static final int ad_shadowColor = 0x7f04002f;
        public static final int ad_shadowSize = 0x7f040030;

        private attr() {
        }
    }

    public static final class styleable {

        public static final int[] ArrowDrawable = {
                0x7f040029, 0x7f04002a, 0x7f04002b, 0x7f04002c,
                0x7f04002d, 0x7f04002e, 0x7f04002f, 0x7f040030
        };
        public static final int ArrowDrawable_ad_arrowExtraOffsetX = 0;
        public static final int ArrowDrawable_ad_arrowExtraOffsetY = 1;
        public static final int ArrowDrawable_ad_arrowGravity = 2;
        public static final int ArrowDrawable_ad_arrowHeight = 3;
        public static final int ArrowDrawable_ad_bgColor = 4;
        public static final int ArrowDrawable_ad_radius = 5;
        public static final int ArrowDrawable_ad_shadowColor = 6;
        public static final int ArrowDrawable_ad_shadowSize = 7;

        private styleable() {
        }
    }
}
