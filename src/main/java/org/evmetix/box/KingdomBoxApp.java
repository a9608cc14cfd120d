/*
 * Application subclass that stores itself statically in onCreate, so getmInstance and the static
 * isIsTV can reach the context; those calls need onCreate to have run first. It reports device
 * identifiers, hands out the shared live channel and content lists, and keeps account and VPN
 * credentials in static fields for the process lifetime.
 */
package org.evmetix.box;

import android.app.Application;
import android.content.res.Configuration;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.util.ArrayList;

public class KingdomBoxApp extends Application {

    private static KingdomBoxApp mInstance;

    // live channels (LiveTVChannelModel) and live content (ContentModel) that the menus load
    private static final ArrayList<Object> array_live_channel = new ArrayList<>();
    /**
     * The lists are final and handed out directly, so every caller fills and clears the same
     * instances.
     */
    private static final ArrayList<Object> array_live_content = new ArrayList<>();

    private static String emailAddress = "";
    private static String client_ID = "";
    private static String VPN_UserName = "", VPN_Password = "";

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static KingdomBoxApp getmInstance() {
        return mInstance;
    }

    public String getDevice_id() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Formats wlan0's hardware address as upper-case hex pairs joined by colons, so bytes 0x0A,
     * 0x1B give "0A:1B"; with no such interface, no address or any exception it returns the fixed
     * fallback string.
     */
    public String getMacAddress() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac != null) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac)
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Needs onCreate to have set mInstance; only the UI mode type bits are compared, so a TV in
     * night mode still counts.
     */
    public static boolean isIsTV() {
        int uiMode = mInstance.getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static ArrayList<Object> getArray_live_channel() {
        return array_live_channel;
    }

    public static ArrayList<Object> getArray_live_content() {
        return array_live_content;
    }

    public static String getEmailAddress() {
        return emailAddress;
    }

    public static String getClient_ID() {
        return client_ID;
    }

    public static void setVPN_UserName(String userName) {
        VPN_UserName = userName;
    }

    public static void setVPN_Password(String password) {
        VPN_Password = password;
    }
}
