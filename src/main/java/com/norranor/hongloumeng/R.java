package com.norranor.hongloumeng;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f050000;
        public static final int blue=0x7f050001;
        public static final int white=0x7f050002;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int beijing=0x7f020001;
        public static final int bg=0x7f020002;
        public static final int bgg=0x7f020003;
        public static final int exit=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int in=0x7f020006;
        public static final int nextpage=0x7f020007;
        public static final int out=0x7f020008;
        public static final int prepage=0x7f020009;
        public static final int setting=0x7f02000a;
        public static final int toc=0x7f02000b;
    }
    public static final class id {
        public static final int bkColor=0x7f07000b;
        public static final int bookmark=0x7f070009;
        public static final int buttonbar=0x7f070001;
        public static final int exit=0x7f07000c;
        public static final int exit_button=0x7f070008;
        public static final int in_button=0x7f070005;
        public static final int next=0x7f07000a;
        public static final int next_button=0x7f070004;
        public static final int out_button=0x7f070006;
        public static final int pre=0x7f07000d;
        public static final int pre_button=0x7f070003;
        public static final int setting=0x7f07000f;
        public static final int setting_button=0x7f070007;
        public static final int toc=0x7f07000e;
        public static final int toc_button=0x7f070002;
        public static final int webview=0x7f070000;
    }
    public static final class layout {
        public static final int readbook=0x7f030000;
    }
    public static final class menu {
        public static final int con_menu=0x7f060000;
        public static final int hw_menu=0x7f060001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int downnotice=0x7f040008;
        public static final int kong=0x7f040005;
        public static final int loading=0x7f040007;
        public static final int ok=0x7f040002;
        public static final int searchHint=0x7f040003;
        public static final int searchLabel=0x7f040004;
        public static final int searchtext=0x7f040006;
        public static final int welcome=0x7f040001;
    }
}
