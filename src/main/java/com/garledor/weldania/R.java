package com.garledor.weldania;

public final class R {

    private R() {}

    public static final class attr {
        private attr() {}
        public static int background = 2130903101;
        public static int img = 2130903454;
        public static int indicator = 2130903456;
        public static int radius = 2130903701;
        public static int select_src = 2130903732;
        public static int src = 2130903763;
        public static int tag = 2130903824;
        public static int text = 2130903829;
        public static int text_color = 2130903860;
        public static int text_size = 2130903861;
        public static int unable_src = 2130903916;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034260;
        public static int splash_test_background = 2131034358;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_back_24 = 2131165332;
        public static int ic_clear_24 = 2131165333;
        public static int ic_clear_24_select = 2131165334;
        public static int ic_clear_24_unable = 2131165335;
        public static int ic_color_24 = 2131165336;
        public static int ic_image_137_128 = 2131165337;
        public static int ic_launcher_background = 2131165339;
        public static int ic_launcher_foreground = 2131165340;
        public static int ic_layer_position = 2131165341;
        public static int ic_layer_position_select = 2131165342;
        public static int ic_magic_24 = 2131165343;
        public static int ic_magic_24_select = 2131165344;
        public static int ic_magic_24_unable = 2131165345;
        public static int ic_match_24 = 2131165346;
        public static int ic_measure_24 = 2131165347;
        public static int ic_more_24 = 2131165348;
        public static int ic_pen_24 = 2131165353;
        public static int ic_pen_24_select = 2131165354;
        public static int ic_pen_24_unable = 2131165355;
        public static int ic_reset_24 = 2131165356;
        public static int seekbar = 2131165428;
        public static int shape_menu_white_bg = 2131165429;
        public static int splash = 2131165430;
        public static int splash_test_foreground = 2131165431;
    }

    public static final class id {
        private id() {}
        public static int actionBar = 2131230769;
        public static int button2 = 2131230837;
        public static int cardView = 2131230842;
        public static int constraintLayoutImgContent = 2131230861;
        public static int constraintLayoutValueChange = 2131230862;
        public static int horizontalScrollView = 2131230939;
        public static int imageButtonBack = 2131230948;
        public static int imageButtonColor = 2131230949;
        public static int imageButtonLayerPoint1 = 2131230950;
        public static int imageButtonLayerPoint2 = 2131230951;
        public static int imageButtonLayerPoint3 = 2131230952;
        public static int imageButtonLayerPoint4 = 2131230953;
        public static int imageButtonMatch = 2131230954;
        public static int imageButtonMeasure = 2131230955;
        public static int imageButtonMore = 2131230956;
        public static int imageButtonSelectImage = 2131230957;
        public static int imageView = 2131230958;
        public static int imageViewContent = 2131230959;
        public static int layerSelectorForth = 2131230976;
        public static int layerSelectorOne = 2131230977;
        public static int layerSelectorSecond = 2131230978;
        public static int layerSelectorThird = 2131230979;
        public static int linearLayoutImagTool = 2131230987;
        public static int linearLayoutLayerPosition = 2131230988;
        public static int linearLayout_bottom = 2131230989;
        public static int ll_custom_menu = 2131230993;
        public static int nestedScrollView = 2131231029;
        public static int seekBar = 2131231090;
        public static int switchLayerPosition = 2131231131;
        public static int tabLayout = 2131231132;
        public static int textView = 2131231157;
        public static int textView2 = 2131231158;
        public static int textViewColorFrom = 2131231159;
        public static int textViewCurrentColor = 2131231160;
        public static int textViewLayerPosition = 2131231161;
        public static int textViewTitile = 2131231162;
        public static int textViewTool = 2131231163;
        public static int textViewToolTitle = 2131231164;
        public static int toolSelectorClear = 2131231179;
        public static int toolSelectorMagic = 2131231180;
        public static int toolSelectorPen = 2131231181;
        public static int tv_menu_cancel = 2131231193;
        public static int tv_menu_reset = 2131231194;
        public static int tv_menu_save = 2131231195;
        public static int viewLine = 2131231210;
    }

    public static final class layout {
        private layout() {}
        public static int activity_idea_view = 2131427359;
        public static int activity_main = 2131427360;
        public static int dialog_full_screen = 2131427382;
        public static int dialog_idea_view = 2131427383;
        public static int view_layer_selector = 2131427483;
        public static int view_tool_selector = 2131427484;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
        public static int splash_test = 2131492879;
        public static int splash_test_round = 2131492880;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689528;
        public static int hello_blank_fragment = 2131689542;
        public static int package_name = 2131689588;
        public static int tag_layer_forth = 2131689601;
        public static int tag_layer_one = 2131689602;
        public static int tag_layer_second = 2131689603;
        public static int tag_layer_third = 2131689604;
        public static int tag_tool_clear = 2131689605;
        public static int tag_tool_magic = 2131689606;
        public static int tag_tool_pen = 2131689607;
        public static int title_activity_main = 2131689608;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131755016;
        public static int AppTheme_NoActionBar = 2131755017;
        public static int AppTheme_NoActionBarLaunch = 2131755018;
        public static int Dialog_FullScreen = 2131755239;
        public static int NoActionBar = 2131755259;
        public static int SeekBarStyle = 2131755291;
    }

    public static final class styleable {
        private styleable() {}
        public static int[] Selector = {
            2130903101, 2130903454, 2130903456, 2130903701,
            2130903732, 2130903763, 2130903824, 2130903829,
            2130903860, 2130903861, 2130903916
        };
        public static int Selector_background = 0;
        public static int Selector_img = 1;
        public static int Selector_indicator = 2;
        public static int Selector_radius = 3;
        public static int Selector_select_src = 4;
        public static int Selector_src = 5;
        public static int Selector_tag = 6;
        public static int Selector_text = 7;
        public static int Selector_text_color = 8;
        public static int Selector_text_size = 9;
        public static int Selector_unable_src = 10;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131886081;
        public static int file_paths = 2131886082;
        public static int network_security_config = 2131886084;
    }
}
