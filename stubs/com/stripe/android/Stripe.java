// Stand-in for Stripe's Android SDK (a billing service, not reachable here): the one call that
// Stripe_Pay_Activity makes. It answers unpaid, the card declined, unless a test's own call to
// setPaymentsSucceed(true) says the card is paid.
package com.stripe.android;

import android.content.Context;

import com.stripe.android.exception.StripeException;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;

public class Stripe {

    private static volatile boolean paymentsSucceed = false;

    public static void setPaymentsSucceed(boolean succeed) {
        paymentsSucceed = succeed;
    }

    public Stripe(Context context, String publishableKey) {
    }

    // Confirms the payment intent that the client secret names; blocks, so call it off the main thread.
    public PaymentIntent confirmPaymentIntentSynchronous(ConfirmPaymentIntentParams params) throws StripeException {
        String secret = params.getClientSecret();
        if (secret == null || !secret.startsWith("pi_") || !secret.contains("_secret_"))
            throw new StripeException("No such payment_intent: " + secret);
        if (!paymentsSucceed)
            throw new StripeException("Your card was declined.");
        return new PaymentIntent(StripeIntent.Status.Succeeded);
    }
}
