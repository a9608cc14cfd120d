/*
 * Offers VPN access: it records in preferences that the offer was shown, starts the PayPal screen
 * with pay type "VPN" on click, and finishes itself when a local "Vpn_Paid_success" broadcast
 * arrives. The receiver is registered in onCreate and removed in onDestroy.
 */
package org.evmetix.box.activity.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.evmetix.box.R;
import org.evmetix.box.utils.SharePrefUtil;

/**
 * The VPN offer, shown once after app access is paid ("VPN" extra "launch") or from settings.
 */
public class VPNAccessPaymentActivity extends AppCompatActivity implements View.OnClickListener {

    LocalBroadcastManager localBroadcastManager;
    BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v_p_n_access_payment);

        // Set on every open; the PayPal app-access flow reads it and goes straight to Home instead
        // of showing this offer again.
        SharePrefUtil.setBoolean(this, "Has_Showed_VPN_Pay", true);
        findViewById(R.id.btn_next).setOnClickListener(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("Vpn_Paid_success"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the local manager would keep the
        // receiver and the finished activity.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, PayPal_Pay_Activity.class);
        intent.putExtra("PayType", "VPN");
        // Passes the "VPN" extra through as VPN_State, e.g. "launch"; it is null when the offer
        // was opened without it.
        intent.putExtra("VPN_State", getIntent().getStringExtra("VPN"));
        startActivity(intent);
    }
}
