/* Stand-in for the AppRater "rate this app" library (not the real library). */
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and, from the fifth on, asks the user to rate the app until they rate it or
 * refuse. "Più tardi" starts the count again.
 */
public class AppRater {

    private static final int LAUNCHES_UNTIL_PROMPT = 5;
    private static final String PREF_COUNT = "launch_count";
    private static final String PREF_DONE = "dont_show_again";

    public static void app_launched(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean(PREF_DONE, false)) {
            return;
        }
        int count = prefs.getInt(PREF_COUNT, 0) + 1;
        prefs.edit().putInt(PREF_COUNT, count).apply();
        // AppRater also waits a number of days after the first launch before it prompts. This stub
        // counts launches only, so the dialog can appear on the fifth launch of the first day.
        if (count < LAUNCHES_UNTIL_PROMPT) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("Valuta l'app")
                .setMessage("Ti piace l'app? Lasciaci una valutazione.")
                .setPositiveButton("Valuta", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(PREF_DONE, true).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton("Più tardi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt(PREF_COUNT, 0).apply();
                    }
                })
                .setNegativeButton("No, grazie", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(PREF_DONE, true).apply();
                    }
                })
                .show();
    }
}
