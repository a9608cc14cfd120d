package org.evmetix.box;

import static org.junit.Assert.assertEquals;

import org.evmetix.box.activity.payment.AppAccessPaymentActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PaymentTest extends ServerTest {

    @Test
    public void appAccessWithoutPackageWarns() {
        AppAccessPaymentActivity activity = Robolectric.buildActivity(AppAccessPaymentActivity.class).setup().get();
        click(activity, R.id.btn_next);
        assertEquals("Please select one package for app access", dialogMessage());
    }
}
