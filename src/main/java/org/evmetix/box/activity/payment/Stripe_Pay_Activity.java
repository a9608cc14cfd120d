/*
 * Confirms a Stripe payment intent using the client secret from the launching Intent. A click
 * disables the button and shows a spinner, a worker thread confirms the intent, and the outcome
 * returns to the main thread. Success for "AppAccess" broadcasts "Paid_success" locally, opens
 * HomeActivity and finishes; any other pay type finishes with RESULT_OK. Failures re-enable the
 * button for a retry.
 */
package org.evmetix.box.activity.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.stripe.android.Stripe;
import com.stripe.android.exception.StripeException;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;

import org.evmetix.box.Constant;
import org.evmetix.box.R;
import org.evmetix.box.activity.media.HomeActivity;
import org.evmetix.box.utils.Utils;

/**
 * Pays the payment intent whose client secret the server made, for app access (PayType "AppAccess")
 * or IPTV access (PayType "IPTV").
 */
public class Stripe_Pay_Activity extends AppCompatActivity implements View.OnClickListener {

    Button btn_pay;
    KProgressHUD progressHUD;
    Stripe stripe;

    /**
     * Null if the Intent lacks the extra; onPaymentConfirmed calls equalsIgnoreCase on payType, so
     * launchers must set PayType.
     */
    String payType = "";
    String client_secret = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe_pay);

        Intent intent = getIntent();
        payType = intent.getStringExtra("PayType");
        client_secret = intent.getStringExtra("client_secret");

        btn_pay = findViewById(R.id.btn_next);
        // The amount extra is only shown on the button, so 29.99 shows "Pay $29.99"; the
        // confirmation sends just the client secret, not this amount.
        btn_pay.setText("Pay $" + intent.getDoubleExtra("amount", 0));
        btn_pay.setOnClickListener(this);

        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        progressHUD.setCancellable(false);

        stripe = new Stripe(getApplicationContext(), Constant.STRIPE_PUBLISHABLE_KEY);
    }

    @Override
    public void onClick(View v) {
        // Disabling first keeps a second click from confirming the same intent again while the
        // first call runs.
        btn_pay.setEnabled(false);
        progressHUD.setLabel("Paying ...");
        progressHUD.show();

        // Stripe's confirmation blocks, so it runs off the main thread.
        new Thread(() -> {
            try {
                PaymentIntent paymentIntent = stripe.confirmPaymentIntentSynchronous(ConfirmPaymentIntentParams.create(client_secret));
                runOnUiThread(() -> onPaymentConfirmed(paymentIntent.getStatus()));
            } catch (StripeException e) {
                runOnUiThread(() -> onPaymentFailed(e.getMessage()));
            }
        }).start();
    }

    private void onPaymentConfirmed(StripeIntent.Status status) {
        progressHUD.dismiss();
        // Any status other than Succeeded, such as one needing further action, is reported like a
        // failure with the status in the message.
        if (status != StripeIntent.Status.Succeeded) {
            onPaymentFailed("Payment " + status);
        } else if (payType.equalsIgnoreCase("AppAccess")) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("Paid_success"));
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void onPaymentFailed(String error) {
        progressHUD.dismiss();
        btn_pay.setEnabled(true);
        Utils.handleError(this, error);
    }
}
