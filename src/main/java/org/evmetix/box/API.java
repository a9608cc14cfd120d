/*
 * Holds the server URLs as static strings, each derived from one base; setBaseUrl rewrites them
 * together, and the static block sets a local default before first use.
 */
package org.evmetix.box;

/**
 * The server's URLs, all built from one base address (a setting: setBaseUrl points them elsewhere).
 */
public class API {

    public static String BASE_URL;
    public static String GET_LIVE_TV_CHANNEL_DATA_URL, LIVETV_RECORD;
    public static String APP_ACCESS_CHARGE, IPTV_CHARGE;
    public static String PAYPAL_APP_ACCESS_CHARGE, PAYPAL_VPN_ACCESS_CHARGE;
    public static String PAYPAL_APPACCESS_SUB_CHECK, PAYPAL_VPN_SUB_CHECK;

    static {
        setBaseUrl("http://localhost:8080/api/");
    }

    /**
     * Paths are appended straight to base, so base needs its trailing slash; the PayPal charge
     * URLs keep one for the segments callers append.
     */
    public static void setBaseUrl(String base) {
        BASE_URL                    = base;
        GET_LIVE_TV_CHANNEL_DATA_URL = base + "livetv/channel";
        LIVETV_RECORD               = base + "livetv/record";
        APP_ACCESS_CHARGE           = base + "stripe/app_access";
        IPTV_CHARGE                 = base + "stripe/iptv";
        PAYPAL_APP_ACCESS_CHARGE    = base + "paypal/app_access/";
        PAYPAL_VPN_ACCESS_CHARGE    = base + "paypal/vpn/";
        PAYPAL_APPACCESS_SUB_CHECK  = base + "paypal/app_access_state";
        PAYPAL_VPN_SUB_CHECK        = base + "paypal/vpn_state";
    }
}
