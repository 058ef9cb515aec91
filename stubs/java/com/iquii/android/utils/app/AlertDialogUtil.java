/* Stand-in for the iquii Android utilities' AlertDialogUtil (not the real library). */
package com.iquii.android.utils.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a framework alert with a title, the message and one OK button, without blocking. A null,
 * non-Activity or finishing context shows nothing.
 */
public class AlertDialogUtil {

    public static void showErrorAlertDialog(Context context, String message) {
        show(context, "Errore", message);
    }

    public static void showWarningAlertDialog(Context context, String message) {
        show(context, "Attenzione", message);
    }

    private static void show(Context context, String title, String message) {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
