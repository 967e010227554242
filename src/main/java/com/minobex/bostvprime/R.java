package com.minobex.bostvprime;

/** Resource IDs used by this app. */
public final class R {
    private R() { }

    public static final class layout {
        private layout() { }
        public static int activity_activation = 2131558428;
        public static int activity_channels   = 2131558429;
        public static int activity_home       = 2131558430;
        public static int activity_live       = 2131558431;
        public static int activity_main       = 2131558432;
        public static int activity_movies     = 2131558433;
        public static int activity_player     = 2131558435;
        public static int activity_settings   = 2131558437;
        public static int activity_series = 2131558436;
        public static int activity_pending  = 2131558434;
        public static int activity_vlc      = 2131558438;
}

    public static final class drawable {
        private drawable() { }
        public static int blob_red     = 2131230845;
        public static int blob_blue    = 2131230843;
        public static int blob_purple  = 2131230844;
        public static int circle_gold  = 2131230857;
        public static int circle_dark  = 2131230856;
        public static int ring_gold    = 2131231030;
        public static int gold_box     = 2131230943;
        public static int gold_patch   = 2131230944;
        public static int banner       = 2131230842;
        public static int button_gold = 2131230854;
        public static int button_gold_focus = 2131230855;
        public static int tile_gold   = 2131231032;
        public static int tile_gold_focus = 2131231033;
        public static int code_input_bg = 2131230858;
        public static int ic_launcher_background = 2131230949;
        public static int ic_launcher_foreground = 2131230950;
    }

    public static final class id {
        private id() { }
        public static int tvMac        = 2131362401;
        public static int tvStatus     = 2131362404;
        public static int macDisplay   = 2131362124;
        public static int copyBtn      = 2131361948;
        public static int checkBtn     = 2131361925;
        public static int codeInput    = 2131361935;
        public static int codeSubmitBtn = 2131361936;
        public static int acCodeInput  = 2131361806;
        public static int acLoginBtn   = 2131361807;
        public static int acMac        = 2131361808;
        public static int acStatus     = 2131361809;
        public static int loading         = 2131362121;
        public static int errorTv        = 2131362005;
        public static int btnLive        = 2131361901;
        public static int btnSeries      = 2131361908;
        public static int btnMovies      = 2131361902;
        public static int categoriesRv  = 2131361915;
        public static int channelsRv    = 2131361924;
        public static int moviesRv        = 2131362162;
        public static int seriesRv        = 2131362298;
        public static int loadingPb      = 2131362122;
        public static int vlcLayout      = 2131362422;
        public static int playerView      = 2131362239;
        public static int detailBox       = 2131361974;
        public static int dName          = 2131361959;
        public static int dGenre          = 2131361957;
        public static int dPlot           = 2131361960;
        public static int dCast          = 2131361956;
        public static int dMeta          = 2131361958;
        public static int dPoster        = 2131361961;
        public static int expiryText      = 2131362058;
        public static int btnFull        = 2131361900;

        public static int tvUser          = 2131362405;
        public static int tvExpiry        = 2131362399;
        public static int tvVersion       = 2131362406;
        public static int rowPlayer       = 2131362270;
        public static int tvPlayerValue   = 2131362403;
        public static int rowBuffer       = 2131362265;
        public static int tvBufferValue   = 2131362398;
        public static int rowAspect       = 2131362263;
        public static int tvAspectValue   = 2131362396;
        public static int rowAutoplay     = 2131362264;
        public static int tvAutoplayValue = 2131362397;
        public static int rowClearCache   = 2131362266;
        public static int rowUpdate = 2131362272;
        public static int rowLanguage     = 2131362268;
        public static int tvLangValue     = 2131362400;
        public static int rowParental     = 2131362269;
        public static int tvParentalValue = 2131362402;
        public static int rowReregister   = 2131362271;
        public static int rowAccount      = 2131362262;
        public static int rowClearHistory = 2131362267;
        public static int welcomeBanner   = 2131362423;
        public static int ring1           = 2131362259;
        public static int ring2           = 2131362260;
        public static int blob1           = 2131361889;
        public static int blob2           = 2131361890;
        public static int blob3           = 2131361891;

        public static int timeTotal       = 2131362380;
        public static int seekBar         = 2131362294;
        public static int playerTitle      = 2131362238;
        public static int tapCatch        = 2131362358;
public static int controlBar      = 2131361946;
public static int btnSeekBack    = 2131361906;
public static int btnSeekFwd     = 2131361907;
public static int btnPlayPause   = 2131361904;
public static int timeCurrent    = 2131362379;
public static int btnAudio       = 2131361899;
public static int btnPrev        = 2131361905;
public static int btnNext        = 2131361903;
public static int btnAspect      = 2131361898;
}

    public static final class color {
        private color() { }
        public static int black                = 2131099681;
        public static int white                = 2131100430;
        public static int button_text_color    = 2131099690;
        public static int tile_text_color      = 2131100426;
        public static int tile_text_color_sub  = 2131100427;
        public static int ic_launcher_background = 2131099751;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher            = 2131689472;
        public static int ic_launcher_round      = 2131689474;
        public static int ic_launcher_foreground = 2131689473;
    }

    public static final class style {
        private style() { }
        public static int Theme_MinoBexPrime      = 2131886663;
        public static int Base_Theme_MinoBexPrime = 2131886169;
    }

    public static final class string {
        private string() { }
        public static int app_name = 2131820572;
    }

    public static final class xml {
        private xml() { }
        public static int data_extraction_rules = 2132017153;
        public static int backup_rules          = 2132017152;
    }
}
