/*
 * Sells IPTV access through two choices: the paid one-month package (option 1, priced by
 * Constant.IPTV_1_MONTH_PRICE) or a free trial (option 5). The free trial is a single POST to
 * API.IPTV_CHARGE, and the screen finishes on success. For the paid package, Constant.PAYTYPE
 * picks the route: "Stripe" fetches a client secret and opens Stripe_Pay_Activity, while "Paypal"
 * opens the PayPal SDK PaymentActivity, both with request code PAYPAL_REQUEST_CODE.
 * onActivityResult then finishes directly for Stripe; for a PayPal confirmation it calls
 * completeIPTVPayment, which reports the paid amount to the same endpoint and finishes on success.
 * The fields amount and description carry the chosen package from onClick to that final request.
 */
package org.evmetix.box.activity.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;
import org.evmetix.box.API;
import org.evmetix.box.Constant;
import org.evmetix.box.KingdomBoxApp;
import org.evmetix.box.R;
import org.evmetix.box.utils.Utils;

public class IPTVAccessPaymentActivity extends AppCompatActivity implements View.OnClickListener,
                                                                      RadioGroup.OnCheckedChangeListener {

    Button btn_next;
    RadioGroup radioGroup;
    RadioButton radioButton_option1;
    KProgressHUD progressHUD;

    /**
     * Stays 0 until a radio button is checked, then becomes 1 for the month package or 5 for the
     * free trial.
     */
    int selected_option = 0;
    double amount = 0;
    String type = "";
    /**
     * Set in onClick and read again by completeIPTVPayment after the PayPal screen returns, so it
     * must keep its value in between.
     */
    String description = "";

    /**
     * Both the Stripe and the PayPal screens are started with this one code; onActivityResult
     * tells them apart by Constant.PAYTYPE, not by the code.
     */
    private static final int PAYPAL_REQUEST_CODE = 102;
    PayPalPayment thingToBuy;
    PayPalConfiguration config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_p_t_v_access_payment);

        radioGroup = findViewById(R.id.radio_group_iptv_pay_option);
        radioGroup.setOnCheckedChangeListener(this);

        radioButton_option1 = findViewById(R.id.radioButton_option1);
        // The option's label is built at runtime from Constant.STR_IPTV_1_MONTH_PRICE followed by
        // " - 1 Month", replacing whatever text the layout gave it.
        radioButton_option1.setText(Constant.STR_IPTV_1_MONTH_PRICE + " - 1 Month");

        btn_next = findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);

        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        Intent intent = getIntent();
        type = intent.getStringExtra("Type");

        //Initialize paypal if a client id is set
        if (!KingdomBoxApp.getClient_ID().isEmpty()) {
            //Configure Paypal environment
            config = new PayPalConfiguration()
                    .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
                    .clientId(KingdomBoxApp.getClient_ID())
                    .merchantName(getResources().getString(R.string.app_name));

            // The PayPal SDK service is started with this configuration only when a client id is
            // present; otherwise config stays null and no service is started.
            Intent intentService = new Intent(this, PayPalService.class);
            intentService.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
            startService(intentService);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_next) {
            // The HUD is shown first, so the empty-selection branch dismisses it before warning.
            startProgress();
            if (selected_option == 0) {
                stopProgress();
                Utils.showAlert(this, "Warning", "Please select one package for app access");
            }
            else {

                // The free trial skips both the price lookup and the PAYTYPE choice.
                if (selected_option == 5) {//Free trial
                    accessFreeTrial();
                }
                else {
                    // Only option 1 has a price: amount becomes Constant.IPTV_1_MONTH_PRICE and
                    // description becomes "1 month".
                    switch (selected_option)
                    {
                        case 1:
                            amount = Constant.IPTV_1_MONTH_PRICE;
                            description = "1 month";
                            break;
                    }

                    // PAYTYPE is compared ignoring case; a value that is neither "Stripe" nor
                    // "Paypal" sends nothing.
                    if (Constant.PAYTYPE.equalsIgnoreCase("Stripe")) {
                        getClientSecret(amount, description);
                    }
                    else if (Constant.PAYTYPE.equalsIgnoreCase("Paypal")) {
                        paywithPayPal(amount, description);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK return with this request code is handled; any other result, such as a
        // cancelled payment, leaves the screen open.
        if (requestCode == PAYPAL_REQUEST_CODE && resultCode == RESULT_OK) {
            // For Stripe nothing more is sent from here; an OK result simply closes this screen.
            if (Constant.PAYTYPE.equalsIgnoreCase("Stripe")) {
                finish();
            }
            else if (Constant.PAYTYPE.equalsIgnoreCase("Paypal")) {
                // The PayPal SDK returns its PaymentConfirmation under EXTRA_RESULT_CONFIRMATION,
                // and only a non-null confirmation leads to reporting the payment to the backend.
                PaymentConfirmation confirmation =
                        data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);

                if (confirmation != null) {
                    completeIPTVPayment();
                }
            }
        }
    }

    /**
     * Access free trial to IPTV service
     */
    public void accessFreeTrial() {
        // Sends amount "0", description "Free Trial", stripeToken "FreeTrial" and payment_success
        // "true", with no email field, to the same endpoint used for paid access.
        AndroidNetworking.post(API.IPTV_CHARGE)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("stripeToken", "FreeTrial")
                .addBodyParameter("deviceid", KingdomBoxApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", KingdomBoxApp.getmInstance().getMacAddress())
                .addBodyParameter("amount", String.valueOf(0))
                .addBodyParameter("description", "Free Trial")
                .addBodyParameter("payment_success", "true")
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        stopProgress();
                        if (jsonObject != null) {
                            try {
                                // Success closes the screen; any other result shows the server's
                                // "error" text.
                                if (jsonObject.getString("result").equalsIgnoreCase("success")) {

                                    finish();

                                } else {
                                    String error = jsonObject.getString("error");
                                    Utils.handleError(IPTVAccessPaymentActivity.this, error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        stopProgress();
                        String error = "Free Trial request failed";
                        Utils.handleError(IPTVAccessPaymentActivity.this, error);
                    }
                });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the month option and the free-trial option are mapped; other ids leave
        // selected_option unchanged.
        switch (checkedId)
        {
            case R.id.radioButton_option1:
                selected_option = 1;
                break;

            case R.id.radioButton_option5:
                selected_option = 5;
                break;
        }
    }

    /**
     * Get stripe Pay intent client secret for one of IPTV access price
     *
     * @param amount
     */
    private void getClientSecret(double amount, String description) {
        // Built like the app-access request but sent to API.IPTV_CHARGE with an extra description
        // field; payment_success is "false" here, unlike the "true" sent by completeIPTVPayment
        // and the free trial.
        AndroidNetworking.post(API.IPTV_CHARGE)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("deviceid", KingdomBoxApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", KingdomBoxApp.getmInstance().getMacAddress())
                .addBodyParameter("email", KingdomBoxApp.getEmailAddress())
                .addBodyParameter("amount", String.valueOf(amount))
                .addBodyParameter("description", description)
                .addBodyParameter("payment_success", "false")
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        stopProgress();
                        if (jsonObject != null) {
                            try {
                                if (jsonObject.getString("result").equalsIgnoreCase("success")) {

                                    String str_client_Secret_key = jsonObject.getString("payment_intent_client_secret");

                                    Intent intent = new Intent(IPTVAccessPaymentActivity.this, Stripe_Pay_Activity.class);
                                    intent.putExtra("PayType", "IPTV");
                                    intent.putExtra("client_secret", str_client_Secret_key);
                                    intent.putExtra("amount", amount);
                                    intent.putExtra("description", description);

                                    // The package number goes along as "Option", so the Stripe
                                    // screen receives it together with amount and description.
                                    intent.putExtra("Option", selected_option);

                                    // Started for a result with PAYPAL_REQUEST_CODE, so an OK
                                    // return reaches the Stripe branch of onActivityResult and
                                    // closes this screen.
                                    startActivityForResult(intent, PAYPAL_REQUEST_CODE);

                                } else {
                                    String error = jsonObject.getString("error");
                                    Utils.handleError(IPTVAccessPaymentActivity.this, error);
                                }
                            } catch (JSONException e) {
                                // A missing "result", "error" or client secret key is only
                                // printed, and no message is shown.
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        stopProgress();
                        String error = "IPTV access payment getting network error";
                        Utils.handleError(IPTVAccessPaymentActivity.this, error);
                    }
                });
    }

    private void startProgress() {
        progressHUD.setLabel("Wait a moment ...");
        progressHUD.setCancellable(false);
        progressHUD.show();
    }

    private void stopProgress() {
        progressHUD.dismiss();
    }

    private void paywithPayPal(double amount, String description) {
        // The price passes through String.valueOf before BigDecimal, so 9.99 becomes exactly 9.99.
        // new BigDecimal(double) would instead give the binary expansion 9.9900000000000002131...
        // The sale intent and Constant.STR_CURRENCY go to the PayPal SDK with it.
        thingToBuy = new PayPalPayment(new BigDecimal(String.valueOf(amount)), Constant.STR_CURRENCY, description,
                PayPalPayment.PAYMENT_INTENT_SALE);

        Intent intent = new Intent(IPTVAccessPaymentActivity.this, PaymentActivity.class);

        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);

        // The result comes back through onActivityResult under the same request code the Stripe
        // screen uses.
        startActivityForResult(intent, PAYPAL_REQUEST_CODE);
    }

    private void completeIPTVPayment() {
        // The HUD is shown again for this final request and dismissed in both callbacks.
        startProgress();

        // Reuses the amount and description fields set in onClick, now with payment_success "true"
        // to report the confirmed PayPal payment.
        AndroidNetworking.post(API.IPTV_CHARGE)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("deviceid", KingdomBoxApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", KingdomBoxApp.getmInstance().getMacAddress())
                .addBodyParameter("email", KingdomBoxApp.getEmailAddress())
                .addBodyParameter("amount", String.valueOf(amount))
                .addBodyParameter("description", description)
                .addBodyParameter("payment_success", "true")
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        stopProgress();
                        if (jsonObject != null) {
                            try {
                                if (jsonObject.getString("result").equalsIgnoreCase("success")) {

                                    finish();

                                } else {
                                    String error = jsonObject.getString("error");
                                    Utils.handleError(IPTVAccessPaymentActivity.this, error);
                                }
                            } catch (JSONException e) {
                                // Unlike the other handlers in this screen, a parse error here is
                                // also shown to the user.
                                e.printStackTrace();
                                String error = "IPTV access payment getting parsing error";
                                Utils.handleError(IPTVAccessPaymentActivity.this, error);
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        stopProgress();
                        // Network failures show a fixed message rather than details from anError.
                        String error = "IPTV access payment getting network error";
                        Utils.handleError(IPTVAccessPaymentActivity.this, error);
                    }
                });
    }
}
