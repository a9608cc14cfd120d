/*
 * Shared UI helpers and EPG time handling. Every EPG time goes through the one UTC formatter from
 * getEPGFormat, so stored times, the current time and comparisons share fixed-width text and plain
 * string comparison stands in for date comparison.
 */
package org.evmetix.box.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.evmetix.box.R;

public class Utils {

    // the one EPG time format: UTC, so that its strings sort and compare in time order
    public static final String EPG_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static void hideStatusBar(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Shows the error as a Toast, which outlives the screen that is often finishing right after.
     */
    public static void handleError(Context context, String error) {
        Toast.makeText(context.getApplicationContext(), error, Toast.LENGTH_LONG).show();
    }

    /**
     * A new instance per call means no SimpleDateFormat, which is not thread-safe, is shared
     * between threads; UTC and Locale.US keep the digits and zone fixed whatever the device
     * settings.
     */
    private static SimpleDateFormat getEPGFormat() {
        SimpleDateFormat format = new SimpleDateFormat(EPG_TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String getUTCTime() {
        return getEPGFormat().format(new Date());
    }

    /**
     * True when start <= now < end, compared as text: a same-day programme from 10:00:00 to
     * 11:00:00 is current at 10:00:00 but not at 11:00:00. A null argument throws.
     */
    public static boolean checkIsCurrentPro(String start_time, String end_time) {
        String now = getUTCTime();
        return start_time.compareTo(now) <= 0 && end_time.compareTo(now) > 0;
    }

    // start and end in the device's local time, "HH:mm - HH:mm"
    public static String convertTimeFormatToHHMM(String start_time, String end_time) {
        // Parsing reads the strings as UTC while the HH:mm formatter uses the device's zone, so a
        // 10:00 UTC start shows as 11:00 on a UTC+1 device; unparsable input gives empty text.
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
        try {
            return hhmm.format(getEPGFormat().parse(start_time)) + " - " + hhmm.format(getEPGFormat().parse(end_time));
        } catch (ParseException e) {
            return "";
        }
    }

    public static void showAlert(Activity activity, String title, String message) {
        View view = LayoutInflater.from(activity).inflate(R.layout.custom_dialog_singlebutton, null);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        ((TextView) view.findViewById(R.id.txt_title)).setText(title);
        ((TextView) view.findViewById(R.id.txt_message)).setText(message);
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Yes calls finishAffinity, closing this activity and those below it in the same task; No only
     * dismisses the dialog.
     */
    public static void showExitAlert(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage("Do you want to exit?")
                .setPositiveButton("Yes", (dialog, which) -> activity.finishAffinity())
                .setNegativeButton("No", null)
                .show();
    }
}
