package jigsaw.engine.lib;

public final class R {
    public static final class array {
        public static final int rates=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg1=0x7f020000;
        public static final int bg2=0x7f020001;
        public static final int bg3=0x7f020002;
        public static final int bg4=0x7f020003;
        public static final int bg5=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int m1=0x7f020006;
        public static final int m10=0x7f020007;
        public static final int m11=0x7f020008;
        public static final int m12=0x7f020009;
        public static final int m2=0x7f02000a;
        public static final int m3=0x7f02000b;
        public static final int m4=0x7f02000c;
        public static final int m5=0x7f02000d;
        public static final int m6=0x7f02000e;
        public static final int m7=0x7f02000f;
        public static final int m8=0x7f020010;
        public static final int m9=0x7f020011;
        public static final int picplace=0x7f020012;
        public static final int wbg=0x7f020013;
    }
    public static final class id {
        public static final int analogClock=0x7f070000;
    }
    public static final class layout {
        public static final int appwidget_provider=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f060018;
        public static final int diaBonus=0x7f06000c;
        public static final int diaBonusMes=0x7f06000d;
        public static final int diaHint=0x7f060016;
        public static final int diaHintText=0x7f060017;
        public static final int diaRate=0x7f06000e;
        public static final int level1=0x7f06000f;
        public static final int level2=0x7f060010;
        public static final int level3=0x7f060011;
        public static final int levelNew=0x7f060012;
        public static final int levelRate=0x7f060015;
        public static final int levelSolved=0x7f060014;
        public static final int levelUnsolved=0x7f060013;
        public static final int menuBG1=0x7f060001;
        public static final int menuBG2=0x7f060002;
        public static final int menuBG3=0x7f060003;
        public static final int menuBG4=0x7f060004;
        public static final int menuBG5=0x7f060005;
        public static final int menuBackGround=0x7f060000;
        public static final int menuRestart=0x7f060006;
        public static final int menuSavePic=0x7f060007;
        public static final int mesSaveError=0x7f060009;
        public static final int mesSaveError2=0x7f06000a;
        public static final int mesSaveOk=0x7f06000b;
        public static final int mesSaveWarning=0x7f060008;
        public static final int wallp_name=0x7f060019;
    }
    public static final class xml {
        public static final int appw=0x7f040000;
        public static final int wallp=0x7f040001;
    }
}
