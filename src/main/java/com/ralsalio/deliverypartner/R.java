package com.ralsalio.deliverypartner;

public final class R {
    private R() {}

    public static final class color {
        public static int background_shell = 2130837506, brand_green = 2130837507,
            brand_green_dark = 2130837508, ink = 2130837511,
            ink_muted = 2130837512, paper = 2130837515, soft_bg = 2130837516,
            warning_bg = 2130837519, warning_ink = 2130837520;
        private color() {}
    }

    public static final class drawable {
        public static int brand_logo = 2130968576, ic_launcher_foreground = 2130968583,
            ic_launcher_monochrome = 2130968584,
            ic_notification = 2130968585;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131361793;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720, ic_launcher_round = 2131230721;
        private mipmap() {}
    }

    public static final class raw {
        public static int new_order_alert = 2131296256;
        private raw() {}
    }

    public static final class style {
        public static int Theme_BharatiDeliveryPartner = 2131427337;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131558400, network_security_config = 2131558401;
        private xml() {}
    }
}
