/*
 * Fixed prices, currency and the Stripe key; PAYTYPE alone is mutable, so tests can switch the
 * IPTV payment path and must set it back.
 */
package org.evmetix.box;

public class Constant {

    public static final double IPTV_1_MONTH_PRICE = 9.99;
    public static final String STR_IPTV_1_MONTH_PRICE = "$9.99";
    public static final String STR_CURRENCY = "USD";
    public static final String STR_APP_ACCESS_PRICE_PAYPAL = "29.99";
    public static final String STR_VPN_PRICE_PAYPAL = "4.99";
    public static final String STRIPE_PUBLISHABLE_KEY = "";

    // how IPTV access is paid: "Stripe" or "Paypal"
    public static String PAYTYPE = "Stripe";
}
