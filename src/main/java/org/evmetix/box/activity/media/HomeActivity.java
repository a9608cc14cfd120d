/*
 * Only inflates the home layout; the Stripe screen starts it once app access is paid, and it adds
 * no logic of its own.
 */
package org.evmetix.box.activity.media;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.evmetix.box.R;

public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }
}
