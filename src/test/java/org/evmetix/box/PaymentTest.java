package org.evmetix.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.stripe.android.Stripe;

import org.evmetix.box.activity.media.HomeActivity;
import org.evmetix.box.activity.payment.AppAccessPaymentActivity;
import org.evmetix.box.activity.payment.IPTVAccessPaymentActivity;
import org.evmetix.box.activity.payment.PayPal_Pay_Activity;
import org.evmetix.box.activity.payment.Stripe_Pay_Activity;
import org.evmetix.box.activity.payment.VPNAccessPaymentActivity;
import org.evmetix.box.utils.SharePrefUtil;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Robolectric tests for the payment flow across the app-access, IPTV, Stripe, PayPal and VPN
 * screens, run against the server ServerTest provides. Each test builds a screen, picks an option
 * or clicks, then checks the started Intent, the request the server recorded, toasts, dialogs and
 * finishing state. Network and Stripe calls finish in the background, so tests wait with waitFor
 * and idle the main looper before reading results. PAYTYPE is global, so restorePayType resets it
 * after each test.
 */
public class PaymentTest extends ServerTest {

    /**
     * Time limit handed to waitFor in the PayPal tests.
     */
    private static final Duration SECOND = Duration.ofSeconds(1);
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Constant.PAYTYPE is a static that outlives each test, so a test that switches to PayPal
     * would otherwise change the path later tests take.
     */
    @After
    public void restorePayType() {
        Constant.PAYTYPE = "Stripe";
    }

    /**
     * Checks a radio option and presses Next, the way a user starts each payment.
     */
    private static void choose(Activity activity, int group, int option) {
        ((RadioGroup) activity.findViewById(group)).check(option);
        click(activity, R.id.btn_next);
    }

    /**
     * Back must only open the exit dialog, leaving the activity alive; the Yes click is handled
     * through the main looper, which is idled before finishing is checked.
     */
    private static void assertBackAsksToExit(Activity activity) {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the Stripe screen with a fixed client secret and a 29.99 amount, as the app-access
     * screen would.
     */
    private Stripe_Pay_Activity stripeScreen(String payType) {
        Intent intent = new Intent(app, Stripe_Pay_Activity.class)
                .putExtra("PayType", payType).putExtra("client_secret", "pi_7_secret_ab12").putExtra("amount", 29.99);
        return Robolectric.buildActivity(Stripe_Pay_Activity.class, intent).setup().get();
    }

    private PayPal_Pay_Activity payPalScreen(Intent intent) {
        return Robolectric.buildActivity(PayPal_Pay_Activity.class, intent).setup().get();
    }

    // the PayPal SDK's PaymentActivity can't run here: its confirmation is made as it would make it
    private static Intent payPalConfirmation(PayPalPayment payment) throws Exception {
        // The constructor is not public, so reflection opens it; the confirmation carries the
        // given payment and no proof of payment.
        Constructor<PaymentConfirmation> constructor = PaymentConfirmation.class
                .getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        constructor.setAccessible(true);
        return new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, constructor.newInstance("live", payment, null));
    }

    /**
     * With no package checked, Next must show this warning dialog.
     */
    @Test
    public void appAccessWithoutPackageWarns() {
        AppAccessPaymentActivity activity = Robolectric.buildActivity(AppAccessPaymentActivity.class).setup().get();
        click(activity, R.id.btn_next);
        assertEquals("Please select one package for app access", dialogMessage());
    }

    /**
     * Option 2 is the 47.99 package: the server is asked for an intent with that amount and
     * payment_success false, and the client secret it returns is handed to the Stripe screen.
     */
    @Test
    public void appAccessPackageOpensStripeWithTheServersClientSecret() throws Exception {
        AppAccessPaymentActivity activity = Robolectric.buildActivity(AppAccessPaymentActivity.class).setup().get();
        choose(activity, R.id.radio_group_pay_option, R.id.radioButton_option2);

        // The charge request runs in the background, so the started activity only appears after
        // waiting.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent started = nextStarted(activity);
        assertEquals(Stripe_Pay_Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("AppAccess", started.getStringExtra("PayType"));
        assertTrue(started.getStringExtra("client_secret").matches("pi_\\d+_secret_\\w+"));
        assertEquals(47.99, started.getDoubleExtra("amount", 0), 0);
        Map<String, String> request = server.getLastRequest("stripe/app_access");
        assertEquals("47.99", request.get("amount"));
        assertEquals(DEVICE, request.get("deviceid"));
        assertEquals(KingdomBoxApp.getmInstance().getMacAddress(), request.get("macaddress"));
        assertEquals("false", request.get("payment_success"));
        assertTrue(request.containsKey("email"));

        // A Paid_success broadcast, as the Stripe screen sends, must close the package screen as
        // well.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("Paid_success"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appAccessNetworkErrorIsShownAndBackAsksToExit() throws Exception {
        // An unknown path under the server makes the charge request fail, which the screen reports
        // as a network error.
        API.setBaseUrl(server.getBaseUrl() + "gone/");
        AppAccessPaymentActivity activity = Robolectric.buildActivity(AppAccessPaymentActivity.class).setup().get();
        choose(activity, R.id.radio_group_pay_option, R.id.radioButton_option1);
        assertTrue(toastShown("App access payment getting network error"));
        assertNull(nextStarted(activity));
        assertBackAsksToExit(activity);
    }

    /**
     * broadcasts collects Paid_success intents from here on; without setPaymentsSucceed(true) the
     * confirmation is declined, no broadcast goes out and Pay is enabled again for a retry.
     */
    @Test
    public void stripeDeclinesUnpaidCards() throws Exception {
        List<Intent> paid = broadcasts("Paid_success");
        Stripe_Pay_Activity activity = stripeScreen("AppAccess");
        click(activity, R.id.btn_next);
        assertTrue(toastShown("Your card was declined."));
        assertFalse(activity.isFinishing());
        assertNull(nextStarted(activity));
        assertTrue(paid.isEmpty());
        assertTrue(activity.findViewById(R.id.btn_next).isEnabled());
    }

    @Test
    public void stripePaymentEndsAppAccessAndIPTVScreens() throws Exception {
        // Makes confirmations succeed; the app-access screen then broadcasts once and opens Home,
        // while the IPTV screen only returns RESULT_OK.
        Stripe.setPaymentsSucceed(true);
        List<Intent> paid = broadcasts("Paid_success");
        Stripe_Pay_Activity appAccess = stripeScreen("AppAccess");
        click(appAccess, R.id.btn_next);
        assertTrue(waitFor(appAccess::isFinishing));
        // The local broadcast is delivered through the main looper, so it is idled before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, paid.size());
        assertEquals(HomeActivity.class.getName(), nextStarted(appAccess).getComponent().getClassName());

        Stripe_Pay_Activity iptv = stripeScreen("IPTV");
        click(iptv, R.id.btn_next);
        assertTrue(waitFor(iptv::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(iptv).getResultCode());
        assertNull(nextStarted(iptv));
    }

    /**
     * Option 1 is one month at IPTV_1_MONTH_PRICE; with PAYTYPE Stripe the screen starts the
     * Stripe screen for a result and asks the server with description "1 month".
     */
    @Test
    public void iptvWithStripeClosesOnItsResult() throws Exception {
        IPTVAccessPaymentActivity activity = Robolectric.buildActivity(IPTVAccessPaymentActivity.class).setup().get();
        choose(activity, R.id.radio_group_iptv_pay_option, R.id.radioButton_option1);

        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Stripe_Pay_Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("IPTV", started.getStringExtra("PayType"));
        assertEquals(Constant.IPTV_1_MONTH_PRICE, started.getDoubleExtra("amount", 0), 0);
        assertEquals("1 month", server.getLastRequest("stripe/iptv").get("description"));

        // Delivering RESULT_OK from the Stripe screen must finish the IPTV screen.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void iptvWithPayPalSendsTheConfirmationAndClosesOncePaid() throws Exception {
        // Switches IPTV to the PayPal SDK path; restorePayType resets it afterwards.
        Constant.PAYTYPE = "Paypal";
        IPTVAccessPaymentActivity activity = Robolectric.buildActivity(IPTVAccessPaymentActivity.class).setup().get();
        choose(activity, R.id.radio_group_iptv_pay_option, R.id.radioButton_option1);

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), started.getComponent().getClassName());
        PayPalPayment payment = started.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        JSONObject json = payment.toJSONObject();
        assertEquals("9.99", json.getString("amount"));
        assertEquals("1 month", json.getString("short_description"));

        // The first confirmation arrives before the server has marked the device paid, so the app
        // reports it with payment_success true, gets a not-received answer and stays open.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, payPalConfirmation(payment));
        assertTrue(toastShown("Payment has not been received"));
        assertEquals("true", server.getLastRequest("stripe/iptv").get("payment_success"));
        assertFalse(activity.isFinishing());

        // Once the server records the payment, the same confirmation closes the screen.
        server.pay(DEVICE);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, payPalConfirmation(payment));
        assertTrue(waitFor(activity::isFinishing));
    }

    @Test
    public void iptvFreeTrialIsAskedOfTheServer() throws Exception {
        IPTVAccessPaymentActivity activity = Robolectric.buildActivity(IPTVAccessPaymentActivity.class).setup().get();
        // Option 5 is the free trial: the request carries stripeToken FreeTrial and the server
        // refuses until a trial is granted, after which Next closes the screen.
        choose(activity, R.id.radio_group_iptv_pay_option, R.id.radioButton_option5);
        assertTrue(toastShown("Free trial is not available for this device"));
        assertEquals("FreeTrial", server.getLastRequest("stripe/iptv").get("stripeToken"));
        assertFalse(activity.isFinishing());

        server.grantTrial(DEVICE);
        click(activity, R.id.btn_next);
        assertTrue(waitFor(activity::isFinishing));
    }

    /**
     * Loads the PayPal app-access URL built from device id, MAC address and price, then polls the
     * app-access state on the server until it reports access.
     */
    @Test
    public void payPalAppAccessPollsUntilActive() throws Exception {
        PayPal_Pay_Activity activity = payPalScreen(new Intent(app, PayPal_Pay_Activity.class).putExtra("PayType", "AppAccess"));
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(API.PAYPAL_APP_ACCESS_CHARGE + DEVICE + "/" + KingdomBoxApp.getmInstance().getMacAddress() + "/"
                + Constant.STR_APP_ACCESS_PRICE_PAYPAL, shadowOf(webView).getLastLoadedUrl());

        String route = "paypal/app_access_state";
        // No state poll may happen in the first 59 seconds; one must follow within the next
        // second, then another, and the screen stays open meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(server.getLastRequest(route));
        assertTrue(waitFor(SECOND, () -> server.getLastRequest(route) != null));
        Map<String, String> first = server.getLastRequest(route);
        assertTrue(waitFor(SECOND, () -> server.getLastRequest(route) != first));
        assertFalse(activity.isFinishing());

        // Once active, the screen finishes and opens the VPN offer with VPN "launch", since the
        // offer has not been marked as shown yet.
        server.activateAppAccess(DEVICE);
        assertTrue(waitFor(SECOND, activity::isFinishing));
        Intent started = nextStarted(activity);
        assertEquals(VPNAccessPaymentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("launch", started.getStringExtra("VPN"));

        // With the offer marked as shown, a second app-access payment skips it and goes straight
        // to Home.
        SharePrefUtil.setBoolean(app, "Has_Showed_VPN_Pay", true);
        PayPal_Pay_Activity again = payPalScreen(new Intent(app, PayPal_Pay_Activity.class).putExtra("PayType", "AppAccess"));
        assertTrue(waitFor(SECOND, again::isFinishing));
        assertEquals(HomeActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void payPalAppAccessBackAsksToExit() {
        assertBackAsksToExit(payPalScreen(new Intent(app, PayPal_Pay_Activity.class).putExtra("PayType", "AppAccess")));
    }

    /**
     * Runs the VPN path end to end: the offer marks itself shown and hands "launch" on as
     * VPN_State, the PayPal screen loads the VPN charge URL, and once the server activates the VPN
     * it broadcasts Vpn_Paid_success with that state and opens Home, while the offer closes on the
     * broadcast.
     */
    @Test
    public void vpnOfferOpensPayPalAndClosesWhenTheVPNIsPaid() throws Exception {
        List<Intent> vpnPaid = broadcasts("Vpn_Paid_success");
        VPNAccessPaymentActivity offer = Robolectric.buildActivity(VPNAccessPaymentActivity.class,
                new Intent(app, VPNAccessPaymentActivity.class).putExtra("VPN", "launch")).setup().get();
        assertTrue(SharePrefUtil.getBoolean(app, "Has_Showed_VPN_Pay", false));

        click(offer, R.id.btn_next);
        Intent started = nextStarted(offer);
        assertEquals(PayPal_Pay_Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("VPN", started.getStringExtra("PayType"));
        assertEquals("launch", started.getStringExtra("VPN_State"));

        PayPal_Pay_Activity payPal = payPalScreen(started);
        WebView webView = payPal.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(API.PAYPAL_VPN_ACCESS_CHARGE + DEVICE + "/"));
        server.activateVPN(DEVICE, "vpn-user", "vpn-secret");
        assertTrue(waitFor(SECOND, payPal::isFinishing));
        // Idling delivers the local broadcast to the collected list and to the offer's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("launch", vpnPaid.get(0).getStringExtra("VPN_State"));
        assertEquals(HomeActivity.class.getName(), nextStarted(payPal).getComponent().getClassName());
        assertTrue(offer.isFinishing());
    }
}
