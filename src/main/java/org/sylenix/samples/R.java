package org.sylenix.samples;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class anim {
        public static final int scale=0x7f040000;
        public static final int unscale=0x7f040001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int background=0x7f050000;
    }
    public static final class drawable {
        public static final int allyac=0x7f020000;
        public static final int allypas=0x7f020001;
        public static final int brightness=0x7f020002;
        public static final int bubble=0x7f020003;
        public static final int bubblegreen=0x7f020004;
        public static final int enemyac=0x7f020005;
        public static final int enemypas=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int larrow=0x7f020008;
        public static final int locationac=0x7f020009;
        public static final int locationpas=0x7f02000a;
        public static final int message=0x7f02000b;
        public static final int rarrow=0x7f02000c;
        public static final int zoom=0x7f02000d;
    }
    public static final class id {
        public static final int alias=0x7f070009;
        public static final int brightness=0x7f070005;
        public static final int button_bar=0x7f070002;
        public static final int enemy=0x7f070008;
        public static final int frameButtonBar=0x7f070003;
        public static final int image=0x7f070012;
        public static final int informationBar=0x7f07000c;
        public static final int layout_zoom=0x7f07000f;
        public static final int location=0x7f070007;
        public static final int message=0x7f070004;
        public static final int myMap=0x7f070001;
        public static final int name=0x7f07000d;
        public static final int openButtonBar=0x7f07000a;
        public static final int openInfoBar=0x7f07000e;
        public static final int relativeInfo=0x7f07000b;
        public static final int sb_brightbar=0x7f070010;
        public static final int text=0x7f070013;
        public static final int toast_layout_root=0x7f070011;
        public static final int topLayout=0x7f070000;
        public static final int zoom=0x7f070006;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int toast_layout=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int hello=0x7f060000;
    }
}
