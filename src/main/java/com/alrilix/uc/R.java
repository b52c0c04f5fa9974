package com.alrilix.uc;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int app_icon=0x7f020000;
    }
    public static final class id {
        public static int notifyImage=0x7f060000;
        public static int pushContext=0x7f060003;
        public static int pushTittle=0x7f060001;
        public static int pushWhen=0x7f060002;
        public static int updatePercent=0x7f060005;
        public static int updateProgress=0x7f060006;
        public static int updateTittle=0x7f060004;
    }
    public static final class layout {
        public static int push_notification=0x7f030000;
        public static int update_notification=0x7f030001;
    }
    public static final class string {
        public static int API_KEY=0x7f040006;
        public static int CP_ID=0x7f040004;
        public static int GAME_ID=0x7f040005;
        public static int SERVER_ID=0x7f040007;
        public static int app_name=0x7f040000;
        public static int merchant=0x7f040001;
        public static int open_device_url=0x7f040003;
        public static int server_url=0x7f040002;
    }
    public static final class style {
        public static int AppBaseTheme=0x7f050000;
        public static int AppTheme=0x7f050001;
    }
}
