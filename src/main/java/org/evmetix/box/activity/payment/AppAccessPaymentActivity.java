/*
 * Lets the user pick one of four app-access packages, turns the pick into a price, and asks the
 * backend for a Stripe payment intent client secret. It then opens Stripe_Pay_Activity with that
 * secret and the amount. onCheckedChanged records the pick in selected_option. onClick checks it,
 * sets amount and calls getClientSecret, whose callback either opens the next screen or reports
 * the error. A local broadcast named "Paid_success" finishes this screen, and a single
 * KProgressHUD is shown while a request is pending.
 */
package org.evmetix.box.activity.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;
import org.evmetix.box.API;
import org.evmetix.box.KingdomBoxApp;
import org.evmetix.box.R;
import org.evmetix.box.utils.Utils;

public class AppAccessPaymentActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    Button btn_next;
    RadioGroup radioGroup;
    KProgressHUD progressHUD;

    /**
     * 0 means no package has been chosen yet; onCheckedChanged sets 1 to 4, and onClick refuses to
     * continue while the value is still 0.
     */
    int selected_option = 0;
    double amount = 0;

    LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_access_payment);

        radioGroup = findViewById(R.id.radio_group_pay_option);
        radioGroup.setOnCheckedChangeListener(this);
        btn_next = findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);

        // The receiver hears only broadcasts sent through LocalBroadcastManager inside this app;
        // receiving "Paid_success" closes this screen.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("Paid_success"));

        // One HUD is created here and reused by startProgress and stopProgress for every request.
        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onClick disables the button before sending a request, so it becomes usable again only
        // when the activity resumes, for example after returning from the Stripe screen.
        btn_next.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_next) {
            // The HUD is shown before the selection is checked, so the empty-selection branch has
            // to dismiss it again before showing the warning.
            startProgress();
            if (selected_option == 0) {
                stopProgress();
                Utils.showAlert(this, "Warning", "Please select one package for app access");
            }
            else {
                // Disabling the button stops a second tap from sending another request while this
                // one is pending.
                btn_next.setEnabled(false);

                // Maps the package number to its price. For example, option 3 sets amount to
                // 64.99, which getClientSecret sends as the string "64.99".
                switch (selected_option)
                {
                    case 1:
                        amount = 29.99;
                        break;

                    case 2:
                        amount = 47.99;
                        break;

                    case 3:
                        amount = 64.99;
                        break;

                    case 4:
                        amount = 79.99;
                        break;
                }

                getClientSecret(amount);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id leaves selected_option as it was.
        switch (checkedId)
        {
            case R.id.radioButton_option1:
                selected_option = 1;
                break;

            case R.id.radioButton_option2:
                selected_option = 2;
                break;

            case R.id.radioButton_option3:
                selected_option = 3;
                break;

            case R.id.radioButton_option4:
                selected_option = 4;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back shows the exit alert instead of closing this screen.
        Utils.showExitAlert(this);
    }

    /**
     * Get stripe Pay intent client secret for one of app access price
     *
     * @param amount
     */
    private void getClientSecret(double amount) {
        // Sends device id, MAC address, email and amount as form fields with payment_success set
        // to "false"; the JSON reply arrives in the listener below.
        AndroidNetworking.post(API.APP_ACCESS_CHARGE)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("deviceid", KingdomBoxApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", KingdomBoxApp.getmInstance().getMacAddress())
                .addBodyParameter("email", KingdomBoxApp.getEmailAddress())
                .addBodyParameter("amount", String.valueOf(amount))
                .addBodyParameter("payment_success", "false")
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The HUD is dismissed on every response, before the body is checked.
                        stopProgress();
                        if (jsonObject != null) {
                            try {
                                // result is compared ignoring case, and any other value shows the
                                // server's "error" text; a missing key throws JSONException, which
                                // is only printed.
                                if (jsonObject.getString("result").equalsIgnoreCase("success")) {

                                    String str_client_Secret_key = jsonObject.getString("payment_intent_client_secret");

                                    Intent intent = new Intent(AppAccessPaymentActivity.this, Stripe_Pay_Activity.class);
                                    intent.putExtra("PayType", "AppAccess");
                                    intent.putExtra("client_secret", str_client_Secret_key);
                                    // Here amount is the method parameter, which shadows the field
                                    // but holds the same value onClick just set.
                                    intent.putExtra("amount", amount);
                                    // Started without expecting a result; this screen is closed by
                                    // the "Paid_success" broadcast instead.
                                    startActivity(intent);

                                } else {
                                    String error = jsonObject.getString("error");
                                    Utils.handleError(AppAccessPaymentActivity.this, error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        stopProgress();
                        // Network failures show a fixed message rather than details from anError.
                        String error = "App access payment getting network error";
                        Utils.handleError(AppAccessPaymentActivity.this, error);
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
}
