/*
 * Only inflates the PIN code verification layout; the activity itself adds no listeners or state.
 */
package org.evmetix.box.activity.auth;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.evmetix.box.R;

public class PinCodeVerifyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_code_verify);
    }
}
