// Stand-in for Stripe's Android SDK (see com.stripe.android.Stripe): a confirmed payment intent.
package com.stripe.android.model;

public class PaymentIntent implements StripeIntent {

    private final Status status;

    public PaymentIntent(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
