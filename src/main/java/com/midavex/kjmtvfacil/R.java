package com.midavex.kjmtvfacil;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_setup  = 0x7f0b0003;
        public static int activity_home   = 0x7f0b0000;
        public static int activity_list   = 0x7f0b0001;
        public static int activity_player = 0x7f0b0002;
        public static int item_row        = 0x7f0b000f;
    }

    public static final class id {
        private id() {}
        public static int server    = 0x7f090092;
        public static int user      = 0x7f0900ad;
        public static int pass      = 0x7f090089;
        public static int save      = 0x7f090091;
        public static int status    = 0x7f090095;
        public static int msg       = 0x7f090080;
        public static int tileLive  = 0x7f0900a8;
        public static int tileMovies = 0x7f0900a9;
        public static int tileSeries = 0x7f0900aa;
        public static int badge     = 0x7f09002a;
        public static int title     = 0x7f0900ac;
        public static int bannerName = 0x7f09002d;
        public static int bannerNum  = 0x7f09002e;
        public static int bannerHint = 0x7f09002c;
        public static int guide     = 0x7f090070;
        public static int guideTitle = 0x7f090072;
        public static int guideList = 0x7f090071;
        public static int icon      = 0x7f090074;
        public static int rowTitle  = 0x7f090090;
        public static int rowSub    = 0x7f09008f;
        public static int list      = 0x7f09007d;
        public static int empty     = 0x7f090035;
        public static int playerView = 0x7f09008a;
        public static int vodBar    = 0x7f0900b3;
        public static int vodProgress = 0x7f0900b4;
        public static int vodTime   = 0x7f0900b6;
        public static int vodTitle  = 0x7f0900b7;
        public static int vodState  = 0x7f0900b5;
        public static int rowProgress = 0x7f09008e;
        public static int banner    = 0x7f09002b;
        public static int hint      = 0x7f090073;
        public static int invert    = 0x7f090077;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_pill    = 0x7f070006;
        public static int bg_banner  = 0x7f070001;
        public static int bg_bottom  = 0x7f070002;
        public static int ic_tv      = 0x7f070062;
        public static int ic_movie   = 0x7f07005d;
        public static int ic_series  = 0x7f070060;
        public static int ic_star    = 0x7f070061;
        public static int ic_folder  = 0x7f07005c;
        public static int ic_play    = 0x7f07005e;
        public static int ic_az      = 0x7f07005a;
        public static int ic_check   = 0x7f07005b;
        public static int ic_resume  = 0x7f07005f;
        public static int progress_bar = 0x7f07006f;
        public static int bg_button  = 0x7f070003;
        public static int bg_row     = 0x7f070007;
        public static int bg_tile    = 0x7f070008;
        public static int bg_edit    = 0x7f070004;
        public static int bg_panel   = 0x7f070005;
        public static int banner     = 0x7f070000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f050002;
        public static int on_focus_text = 0x7f05000f;
        public static int on_focus_sub  = 0x7f05000e;
        public static int on_focus_icon = 0x7f05000d;
        public static int tile_icon     = 0x7f050012;
        public static int yellow        = 0x7f050013;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e0000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme    = 0x7f0f0000;
        public static int Big         = 0x7f0f0001;
        public static int Edit        = 0x7f0f0002;
        public static int Tile        = 0x7f0f002d;
        public static int TileText    = 0x7f0f002f;
        public static int TileIcon    = 0x7f0f002e;
    }
}
