package com.caltefen.awwpics.billing;

public final class R {
    public static final class drawable {
        public static final int button_back_blue=0x7f020020;
        public static final int button_back_green=0x7f020021;
        public static final int friends_loader_dialog_bg_new=0x7f0200db;
        public static final int ic_launcher=0x7f02010c;
    }
    public static final class id {
        public static final int button1=0x7f0500b3;
        public static final int button2=0x7f0500b4;
        public static final int textView1=0x7f050024;
        public static final int textView2=0x7f05004f;
    }
    public static final class layout {
        public static final int purchase_dialog=0x7f030036;
    }
    public static final class string {
        public static final int app_name=0x7f060019;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090002;
        public static final int AppTheme=0x7f090003;
        public static final int BlueButtonNew=0x7f090008;
        public static final int DialogNoBorderNew=0x7f090006;
        public static final int GreenButtonNew=0x7f090007;
    }
}
