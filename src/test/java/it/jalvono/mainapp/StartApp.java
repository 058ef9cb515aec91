/*
 * Starts the app the way a launcher would and writes its first screen as text. The launch intent
 * from the package manager names the activity, and Robolectric takes it through create, start and
 * resume. The main looper then runs what was posted. Finally the window's view tree is printed
 * depth first, followed by that of any dialog still showing.
 */
package it.jalvono.mainapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start on its host (the README's start command): launches the manifest's launcher
 * activity under Robolectric and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is loaded from the component's name, which is why the cast is unchecked.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();

        StringBuilder screen = new StringBuilder("Screen: " + launcher.getSimpleName() + "\nTitle: " + activity.getTitle() + "\n");
        print(activity.getWindow().getDecorView(), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that was shown earlier and then dismissed, so it is
        // printed only while it is showing.
        if (dialog != null && dialog.isShowing()) {
            screen.append("Dialog:\n");
            print(dialog.getWindow().getDecorView(), screen);
        }
        System.out.println(screen);
    }

    /** Each shown text, or an empty field's hint in brackets, one a line. */
    private static void print(View view, StringBuilder out) {
        // isShown is false when this view or any ancestor is not visible, so a hidden group is
        // skipped together with all its children.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0) out.append("  ").append(text.getText()).append('\n');
            else if (text instanceof EditText && text.getHint() != null) out.append("  [").append(text.getHint()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
