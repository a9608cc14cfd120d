// Stand-in for Stripe's Android SDK (see com.stripe.android.Stripe): an error Stripe answers.
package com.stripe.android.exception;

public class StripeException extends Exception {

    public StripeException(String message) {
        super(message);
    }
}
