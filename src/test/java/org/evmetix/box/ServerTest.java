/*
 * Sets up every Robolectric test that extends it: before each test a new BoxServer starts on
 * loopback, API is pointed at its base URL, the emulated ANDROID_ID becomes DEVICE and Stripe
 * payments are made to fail, and after each test the server stops. The static helpers share the
 * shadow main looper. They run posted work on it, poll conditions across it and real threads, and
 * read dialogs, toasts, broadcasts and started activities through Robolectric's shadows.
 */
package org.evmetix.box;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.stripe.android.Stripe;

import org.evmetix.box.server.BoxServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs each test against a fresh server stand-in, with this device unregistered and unpaid. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    /**
     * The id the server keeps paid and registered state under; the tests assert that the app's
     * requests send it as deviceid.
     */
    protected static final String DEVICE = "test-device-1";
    protected BoxServer server;

    @Before
    public void startServer() throws Exception {
        server = new BoxServer();
        API.setBaseUrl(server.getBaseUrl());
        // Writing ANDROID_ID here is what makes the app's requests carry DEVICE, as the channel
        // and record tests check.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // The flag is static in Stripe, so it is reset here to keep one test's
        // setPaymentsSucceed(true) from reaching the next.
        Stripe.setPaymentsSucceed(false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the main looper and real threads (network, ExoPlayer) run until cond holds. */
    protected static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
        return waitFor(Duration.ofMillis(10), cond);
    }

    protected static boolean waitFor(Duration step, BooleanSupplier cond) throws InterruptedException {
        // Up to 3000 rounds, each advancing the main looper's clock by step and then sleeping 5 ms
        // of real time for network and player threads. With the 10 ms default that is at most 30 s
        // of looper time before giving up, and the final value of cond is returned for the caller
        // to assert.
        for (int i = 0; i < 3000 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(5);
        }
        return cond.getAsBoolean();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String dialogMessage() {
        // Fails with a NullPointerException if no dialog has been shown.
        View view = ShadowDialog.getLatestDialog().findViewById(R.id.txt_message);
        return ((TextView) view).getText().toString();
    }

    protected static boolean toastShown(String text) throws InterruptedException {
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Collects the local broadcasts of this action sent from now on. */
    protected static List<Intent> broadcasts(String action) {
        List<Intent> received = new ArrayList<>();
        // LocalBroadcastManager delivers on the main looper, so the list fills only once that
        // looper is idled.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    protected static Intent nextStarted(Activity activity) {
        // Each call takes one started intent off the queue and gives null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
