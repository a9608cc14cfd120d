// Stand-in for Stripe's Android SDK (see com.stripe.android.Stripe): an intent's states.
package com.stripe.android.model;

public interface StripeIntent {

    enum Status { RequiresPaymentMethod, RequiresConfirmation, RequiresAction, Processing, Succeeded, Canceled }

    Status getStatus();
}
