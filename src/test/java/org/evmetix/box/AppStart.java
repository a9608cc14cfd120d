/*
 * Reads the launcher from the package manager instead of naming a class, so it follows whatever
 * the manifest declares; the server is stopped in finally even when the launch throws.
 */
package org.evmetix.box;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.evmetix.box.server.BoxServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host (no test of a job): the server stand-in, then the manifest's launcher
 * activity, and prints what its screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BoxServer server = new BoxServer();
        // Must come before the launch so the first screen's requests reach the test server instead
        // of the default base.
        API.setBaseUrl(server.getBaseUrl());
        try {
            String packageName = RuntimeEnvironment.getApplication().getPackageName();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
            // asSubclass throws ClassCastException at once if the launcher class is not an
            // Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("== " + activity.getTitle() + " (" + launcher.getSimpleName() + ")");
            print(activity.findViewById(android.R.id.content));
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first: check boxes and radios print "(x)" or "( )" before their
     * text, buttons print in brackets, other text views as is. CompoundButton is tested before
     * Button because it extends Button, and Button before TextView for the same reason.
     */
    private static void print(View view) {
        if (view instanceof CompoundButton)
            System.out.println((((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + ((TextView) view).getText());
        else if (view instanceof Button)
            System.out.println("[" + ((TextView) view).getText() + "]");
        else if (view instanceof TextView)
            System.out.println(((TextView) view).getText());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
