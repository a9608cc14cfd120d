/*
 * Shows a PayPal checkout page in a WebView and polls the backend until the subscription being
 * bought turns active. The "PayType" extra picks the flow. "AppAccess" or "VPN" chooses the page
 * URL, built from device id, MAC address and a price constant, and which of two Handler/Runnable
 * pairs polls its status endpoint. A poll whose status is not ACTIVE schedules the next one
 * check_time later. An ACTIVE status moves on to the next screen and finishes this one. For VPN,
 * the returned credentials are stored in KingdomBoxApp and a "Vpn_Paid_success" local broadcast
 * carries "launch" or "Settings". onDestroy cancels and nulls both handlers, so no poll is
 * scheduled after the screen is gone.
 */
package org.evmetix.box.activity.payment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.evmetix.box.API;
import org.evmetix.box.Constant;
import org.evmetix.box.KingdomBoxApp;
import org.evmetix.box.R;
import org.evmetix.box.activity.media.HomeActivity;
import org.evmetix.box.utils.SharePrefUtil;
import org.evmetix.box.utils.Utils;

public class PayPal_Pay_Activity extends AppCompatActivity {

    WebView webView;

    /**
     * Read once in onCreate and reused by onBackPressed to choose the back behaviour.
     */
    String PayType;
    String loadUrl;

    LocalBroadcastManager localBroadcastManager;

    Runnable runnable_app_sub_state;
    Runnable runnable_vpn_sub_state;
    Handler handler_app_sub_state_check;
    Handler handler_vpn_sub_state_check;
    /**
     * Delay in milliseconds for postDelayed, so 60000 waits 60 seconds. The first poll runs 60
     * seconds after onCreate, and each later one 60 seconds after the previous response arrives.
     */
    long check_time = 60000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_pal_pay);

        webView = findViewById(R.id.webView);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        PayType = getIntent().getStringExtra("PayType");
        if (PayType.equalsIgnoreCase("AppAccess")) {
            // The URL is the endpoint base followed by device id, MAC address and price as
            // "/"-separated path segments.
            loadUrl = API.PAYPAL_APP_ACCESS_CHARGE +
                    KingdomBoxApp.getmInstance().getDevice_id() + "/" +
                    KingdomBoxApp.getmInstance().getMacAddress() + "/" +
                    Constant.STR_APP_ACCESS_PRICE_PAYPAL;
        }
        else if (PayType.equalsIgnoreCase("VPN")) {
            loadUrl = API.PAYPAL_VPN_ACCESS_CHARGE +
                    KingdomBoxApp.getmInstance().getDevice_id() + "/" +
                    KingdomBoxApp.getmInstance().getMacAddress() + "/" +
                    Constant.STR_VPN_PRICE_PAYPAL;

            // Only the VPN flow reads "VPN_State"; checkVPNSubState later compares it with
            // "launch".
            str_vpn_state = getIntent().getStringExtra("VPN_State");
        }

        webView.loadUrl(loadUrl);

        // Handlers made with the no-argument constructor bind to the current thread's Looper, here
        // the main thread, so both runnables run on the UI thread.
        handler_app_sub_state_check = new Handler();
        handler_vpn_sub_state_check = new Handler();
        runnable_app_sub_state = new Runnable() {
            @Override
            public void run() {
                checkAppAccessSubState();
            }
        };
        runnable_vpn_sub_state = new Runnable() {
            @Override
            public void run() {
                checkVPNSubState();
            }
        };

        // Only the poll for the chosen PayType is started; the other runnable is not posted.
        if (PayType.equalsIgnoreCase("AppAccess")) {
            startAppAccessSubStateCheckHandler();
        }
        else if (PayType.equalsIgnoreCase("VPN")) {
            startVPNSubStateCheckHandler();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending runs are removed first, then the handlers are nulled. A response arriving after
        // destroy then finds a null handler in the start methods and schedules nothing.
        stopAppAccessSubStateCheckHandler();
        stopVPNSubStateCheckHandler();

        handler_app_sub_state_check = null;
        handler_vpn_sub_state_check = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // App access shows the exit alert instead of leaving; the VPN flow uses normal back
        // navigation.
        if (PayType.equalsIgnoreCase("AppAccess")) {
            Utils.showExitAlert(this);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Get current subscription state of paypal App access service
     */
    private void checkAppAccessSubState() {
        // Posts device id and MAC address; the reply's "result" and "status" decide whether
        // polling continues.
        AndroidNetworking.post(API.PAYPAL_APPACCESS_SUB_CHECK)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("deviceid", KingdomBoxApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", KingdomBoxApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response != null) {
                                // A null response or a result other than "success" ends polling,
                                // since nothing schedules another run.
                                if (response.getString("result").equalsIgnoreCase("success")) {
                                    String str_status = response.getString("status");
                                    if (str_status.equalsIgnoreCase("ACTIVE")) {

                                        // The "Has_Showed_VPN_Pay" preference, false when unset,
                                        // picks the next screen: true opens HomeActivity, and
                                        // false opens VPNAccessPaymentActivity with "VPN" set to
                                        // "launch".
                                        boolean bShowed = SharePrefUtil.getBoolean(PayPal_Pay_Activity.this,
                                                                                   "Has_Showed_VPN_Pay",
                                                                                   false);
                                        if (bShowed) {
                                            Intent intent = new Intent(PayPal_Pay_Activity.this, HomeActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                        else {
                                            Intent intent = new Intent(PayPal_Pay_Activity.this, VPNAccessPaymentActivity.class);
                                            intent.putExtra("VPN", "launch");
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                    else {//Check once more.
                                        // A status other than ACTIVE, compared ignoring case,
                                        // schedules another poll check_time later.
                                        startAppAccessSubStateCheckHandler();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            String err = "Check App access subscription getting parsing error.";
                            Utils.handleError(PayPal_Pay_Activity.this, err);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Network errors show a message and do not reschedule, so polling stops
                        // here.
                        String err = "Check App access subscription getting network error.";
                        Utils.handleError(PayPal_Pay_Activity.this, err);
                    }
                });
    }

    /**
     * Get current subscription state of paypal VPN service
     */
    private void checkVPNSubState() {
        AndroidNetworking.post(API.PAYPAL_VPN_SUB_CHECK)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("deviceid", KingdomBoxApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", KingdomBoxApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response != null) {
                                if (response.getString("result").equalsIgnoreCase("success")) {
                                    String str_status = response.getString("status");
                                    if (str_status.equalsIgnoreCase("ACTIVE")) {

                                        // The VPN credentials are saved in KingdomBoxApp before
                                        // the screen change and the broadcast that follow.
                                        String str_name = response.getString("vpn_username");
                                        String str_pwd = response.getString("vpn_password");

                                        KingdomBoxApp.setVPN_UserName(str_name);
                                        KingdomBoxApp.setVPN_Password(str_pwd);

                                        // When started with "launch", HomeActivity is opened and
                                        // the broadcast carries "launch"; otherwise only the
                                        // broadcast is sent, carrying "Settings".
                                        if (str_vpn_state.equalsIgnoreCase("launch")) {

                                            Intent intent = new Intent(PayPal_Pay_Activity.this, HomeActivity.class);
                                            startActivity(intent);

                                            Intent intent_refresh = new Intent("Vpn_Paid_success");
                                            intent_refresh.putExtra("VPN_State", "launch");
                                            localBroadcastManager.sendBroadcast(intent_refresh);
                                        }
                                        else {
                                            Intent intent = new Intent("Vpn_Paid_success");
                                            intent.putExtra("VPN_State", "Settings");
                                            localBroadcastManager.sendBroadcast(intent);
                                        }

                                        // Finished in both branches; onDestroy then clears any
                                        // pending poll.
                                        finish();
                                    }
                                    else {//Check once more.
                                        startVPNSubStateCheckHandler();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            String err = "Check vpn subscription getting parsing error.";
                            Utils.handleError(PayPal_Pay_Activity.this, err);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        String err = "Check vpn subscription getting network error.";
                        Utils.handleError(PayPal_Pay_Activity.this, err);
                    }
                });
    }

    /**
     * start timer to check paypal payment state
     */
    private void startAppAccessSubStateCheckHandler() {
        // Removing first keeps at most one pending run, so repeated calls do not stack polls;
        // after onDestroy the null check makes this do nothing.
        this.stopAppAccessSubStateCheckHandler();
        if (handler_app_sub_state_check != null) {
            handler_app_sub_state_check.postDelayed(runnable_app_sub_state, check_time);
        }
    }

    /**
     * Stop timer to check paypal payment state
     */
    private void stopAppAccessSubStateCheckHandler() {
        // The handler is null after onDestroy, and this check keeps a late call from throwing.
        if (handler_app_sub_state_check != null) {
            handler_app_sub_state_check.removeCallbacks(runnable_app_sub_state);
        }
    }

    /**
     * start timer to check vpn paypal payment state
     */
    private void startVPNSubStateCheckHandler() {
        this.stopVPNSubStateCheckHandler();
        if (handler_vpn_sub_state_check != null) {
            handler_vpn_sub_state_check.postDelayed(runnable_vpn_sub_state, check_time);
        }
    }

    /**
     * Stop timer to check vpn paypal payment state
     */
    private void stopVPNSubStateCheckHandler() {
        // Same null guard as the app-access stop method, for the VPN handler.
        if (handler_vpn_sub_state_check != null) {
            handler_vpn_sub_state_check.removeCallbacks(runnable_vpn_sub_state);
        }
    }

    /**
     * Starts empty and is replaced only in the VPN branch of onCreate; the VPN poll reads it once
     * the status becomes ACTIVE.
     */
    String str_vpn_state = "";
}
