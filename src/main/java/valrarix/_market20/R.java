package valrarix._market20;

/*  Resource identifiers used by the market library code.
 */
public final class R {

    public static final class drawable {
        public static final int ic_launcher = 0x7f020081;
    }

    public static final class layout {
        public static final int market_upsell = 0x7f030031;
    }

    public static final class id {
        public static final int button_close = 0x7f0e009f;
        public static final int button_otherproducts = 0x7f0e009a;
        public static final int button_upgrade = 0x7f0e0099;
        public static final int button_buy = 0x7f0e00ac;
        public static final int button_web = 0x7f0e00ad;

        public static final int howto_linearlayout = 0x7f0e0092;
        
        public static final int upsell_title = 0x7f0e00ae;
        public static final int upsell_desc = 0x7f0e00a5;
        public static final int upsell_header = 0x7f0e00a4;
        public static final int upsell_bullet1 = 0x7f0e00a6;
        public static final int upsell_bullet2 = 0x7f0e00a7;
        public static final int upsell_bullet3 = 0x7f0e00a8;
        public static final int upsell_bullet4 = 0x7f0e00a9;
        public static final int upsell_bullet5 = 0x7f0e00aa;
        public static final int buttons_linearlayout = 0x7f0e00ab;
        public static final int horizlayout = 0x7f0e00af;
        public static final int horizlayout2 = 0x7f0e00b0;
        public static final int horizlayout3 = 0x7f0e00b1;
    }
    
    public static final class string {
        public static final int app_name = 0x7f09001a;
        public static final int market_upsell_title = 0x7f09001b;
        public static final int market_upsell_unlockfull = 0x7f09001c;
        public static final int market_upsell_buyfull = 0x7f09001d;
        public static final int market_upsell_visitwebpage = 0x7f09001e;
        public static final int market_upsell_products = 0x7f09001f;

        public static final int market_restoring_transactions_title = 0x7f090020;
        public static final int market_billing_not_supported_title = 0x7f090021;
        public static final int market_billing_not_supported_message = 0x7f090022;
    }
}
