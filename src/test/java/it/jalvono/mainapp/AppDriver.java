/*
 * Static helpers for Robolectric tests of the app. resetApp and waitForServer prepare each test,
 * and the screen helpers press buttons and fill fields. All waits go through waitFor, which runs
 * the main looper in short steps and polls a condition until a wall-clock deadline. Helpers that
 * click do not wait for the result, so callers follow them with a wait. Several helpers read
 * private fields of the app, Ion and the support library by reflection, and getDeclaredField
 * throws NoSuchFieldException if one is renamed.
 */
package it.jalvono.mainapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import it.jalvono.mainapp.activity.LoginActivity;
import it.jalvono.mainapp.activity.MainActivity;
import it.jalvono.mainapp.adapters.MenuAdapter;
import it.jalvono.mainapp.fragment.dialog.LocateDialogFragment;
import it.jalvono.mainapp.fragment.dialog.SignupDialogFragment;

import static org.robolectric.Shadows.shadowOf;

import it.jalvono.mainapp.controller.LocationController;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSSession;
import it.jalvono.mainapp.widget.DialogSpinner;

/**
 * Drives the app in tests as its host and its user would: fresh singletons for each test, waiting
 * for the app's background work while the main looper runs, and finding shown fragments.
 */
public final class AppDriver {
    private AppDriver() {
    }

    /**
     * The app's singletons (and the support library's broadcast manager, where earlier tests'
     * screens stay registered) outlive a test in Robolectric's class loader; each test starts anew.
     * A locating left running by an earlier test would time out into this one, so it ends here.
     * Ion and AsyncTask keep work across tests too: an image load cut off by an earlier test's end
     * never completes, and blocks the marker downloads behind it, so both start anew.
     */
    public static void resetApp() throws Exception {
        ((Map<?, ?>) field(Ion.class, null, "instances")).clear();
        // A new single-thread executor replaces the one that may still hold an earlier test's
        // queued tasks, so this test's AsyncTasks run one at a time on a fresh thread.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        // The locating timer is reached through the controller before the loop below clears
        // sInstance; afterwards the old controller could not be reached and its timer would still
        // fire. Each step yields null when there is no controller, listener or timer.
        Object locating = field(LocationController.class, null, "sInstance");
        Object listener = locating == null ? null : field(LocationController.class, locating, "mLocationListener");
        Timer timeout = listener == null ? null : (Timer) field(listener.getClass(), listener, "mTimerTimeout");
        if (timeout != null) timeout.cancel();
        for (Class<?> type : new Class<?>[]{LocationController.class, RSController.class, RSClient.class, RSSession.class, LocalBroadcastManager.class}) {
            // RSSession keeps its single instance in sCurrent and LocalBroadcastManager keeps it
            // in mInstance; the other classes use sInstance. All are static fields, so set is
            // called with a null owner.
            Field single = type.getDeclaredField(type == RSSession.class ? "sCurrent" : type == LocalBroadcastManager.class ? "mInstance" : "sInstance");
            single.setAccessible(true);
            single.set(null, null);
        }
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField searches only the given class, not its superclasses, so the field must
        // be declared by exactly that class; owner is null for a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The stand-in server makes its trust store and then listens; https needs both. */
    public static void waitForServer() throws Exception {
        // Both system properties must be set. Without the trust-store path the File constructor
        // throws, and without the port, unboxing the null from Integer.getInteger throws; either
        // happens before any waiting.
        final File trustStore = new File(System.getProperty("javax.net.ssl.trustStore"));
        final int port = Integer.getInteger("https.proxyPort");
        waitFor("the stand-in server", 60, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (!trustStore.exists()) return false;
                // A connection that opens means the port is listening, and try-with-resources
                // closes it again at once; a refused connection counts as not ready yet.
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    public static String newEmail() {
        // Eight characters of a random UUID make each call a new address, so sign-ups do not clash
        // with accounts made by earlier tests on the same server.
        return "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.it";
    }

    /** Types into a text field of a view. */
    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The text of a text field of a view. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Fills and sends the sign-up form that the login screen's "Registrati" opens. */
    public static void signUpForm(LoginActivity login, String email, String password, String confirmation) {
        login.findViewById(R.id.btn_login_signup).performClick();
        // Idling runs the pending fragment transaction, so the sign-up dialog and its view exist
        // before the fields are filled. The final click does not wait for the server.
        ShadowLooper.idleMainLooper();
        View form = fragment(login, SignupDialogFragment.class).getView();
        type(form, R.id.et_firstname, "Anna");
        type(form, R.id.et_lastname, "Bianchi");
        type(form, R.id.et_email, email);
        type(form, R.id.et_password, password);
        type(form, R.id.et_confirm_password, confirmation);
        form.findViewById(R.id.btn_signup).performClick();
    }

    /** Signs up through the login screen and returns the intent of the screen it opens next. */
    public static Intent signUp(String email, String password) throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        signUpForm(login.get(), email, password, password);
        // nextActivity also destroys the login screen when it finished itself.
        return nextActivity(login);
    }

    /** A new user's main screen, as sign-up opens it (not yet located). */
    public static ActivityController<MainActivity> mainScreen() throws Exception {
        // Passing the sign-up's intent gives MainActivity the same start it gets after a real
        // sign-up.
        return Robolectric.buildActivity(MainActivity.class, signUp(newEmail(), "secret1")).setup();
    }

    /** In a fresh app, a new user signed up and located by the host at the given point: the main screen. */
    public static ActivityController<MainActivity> mainScreen(double latitude, double longitude) throws Exception {
        resetApp();
        waitForServer();
        ActivityController<MainActivity> main = mainScreen();
        // The fix comes after the screen is set up, so the app's location listener is already
        // registered when simulateLocation delivers it.
        fix(latitude, longitude);
        waitFor("the user's area", 30, () -> RSSession.getCurrentSession().getUserLocation() != null);
        return main;
    }

    /** Taps a drawer menu entry (section and row of MenuAdapter), opening its section first. */
    public static void menu(MainActivity main, int section, int row) {
        ListView list = (ListView) main.findViewById(R.id.lv_menu);
        MenuAdapter menu = (MenuAdapter) list.getAdapter();
        // When another section is selected, row 0 of the wanted section is tapped first to open
        // it. That inner call has row 0, so it never recurses further.
        if (row > 0 && menu.getSelectedSection() != section) menu(main, section, 0);
        // Positions are scanned from the start, so the first match wins; a missing entry ends in
        // the AssertionError below.
        for (int position = 0; position < menu.getCount(); position++) {
            if (menu.getSectionForPosition(position) == section && menu.getRowForPosition(position) == row) {
                list.performItemClick(null, position, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu entry " + section + "/" + row);
    }

    /** Types the address into the dialog that "change location" opens, and sends it. */
    public static void relocate(MainActivity main, String address) {
        main.findViewById(R.id.tv_change_location).performClick();
        ShadowLooper.idleMainLooper();
        View form = fragment(main, LocateDialogFragment.class).getView();
        type(form, R.id.et_address, address);
        form.findViewById(R.id.btn_send).performClick();
    }

    /** The row view that a list screen's adapter makes for the position. */
    public static View row(ListFragment fragment, int position) {
        // The view is newly made with no convertView; it is not the row shown on screen.
        return fragment.getListAdapter().getView(position, null, fragment.getListView());
    }

    /** Taps the row of a list screen. */
    public static void tap(ListFragment fragment, int position) {
        fragment.getListView().performItemClick(row(fragment, position), position, fragment.getListAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps the labelled rows of a DialogSpinner's dialog (then OK if multi-choice), opening it again
     * until its list has loaded.
     */
    public static void choose(View form, int spinner, String... labels) throws Exception {
        DialogSpinner<?> field = (DialogSpinner<?>) form.findViewById(spinner);
        // Each attempt opens the dialog again, ticks every row whose text equals a label, and
        // dismisses it. labels[0] only names the wait, but at least one label is needed. found
        // counts matching rows, so one label shown on two rows counts twice.
        waitFor(labels[0], 30, () -> {
            field.performClick();
            // The dialog is drawn, its ticked rows with it, before the user taps.
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListAdapter items = dialog.getListView().getAdapter();
            int found = 0;
            for (int i = 0; i < items.getCount(); i++) {
                if (Arrays.asList(labels).contains(String.valueOf(items.getItem(i)))) {
                    shadowOf(dialog).clickOnItem(i);
                    found++;
                }
            }
            // OK is pressed only when every label matched, so a list still loading is never
            // confirmed with only part of the choice; a single-choice dialog takes the tap itself.
            if (found == labels.length && !field.getSingleChoice()) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            dialog.dismiss();
            return found == labels.length;
        });
    }

    /** The message of the alert dialog shown last, or null. */
    public static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog without a message gives the text "null", because String.valueOf turns a null
        // CharSequence into that word.
        return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
    }

    /**
     * Waits for the screen to start another one and, as the host does, ends the screen when it
     * finished itself.
     */
    public static Intent nextActivity(ActivityController<? extends Activity> screen) throws Exception {
        Intent next = nextActivity(screen.get());
        // The finished screen is taken through pause, stop and destroy, as the system would do, so
        // its teardown code runs.
        if (screen.get().isFinishing()) screen.pause().stop().destroy();
        return next;
    }

    /** Waits for the activity to start another one, and returns its intent. */
    public static Intent nextActivity(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("the next screen", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns from the shadow's queue, so
                // the intent found here is not seen again; the array carries it out of the
                // anonymous class.
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** The host's location fix, from its GPS provider. */
    public static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the fix to the listeners registered with the shadowed manager.
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * Runs the main looper, its clock moving with the time waited (so the app's delayed steps run),
     * until the condition holds; fails after the given seconds.
     */
    public static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // Each round advances the looper clock by 20 ms and runs whatever became due, checks
            // the condition, then sleeps 20 ms so background threads can progress. The deadline is
            // checked after the condition, so the condition is always tried at least once and a
            // true result counts even at the deadline.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (Boolean.TRUE.equals(condition.call())) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The shown fragment of the given type, or null. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Fragments in the list that are null are skipped because isInstance is false for null,
        // and only fragments still added count.
        if (activity.getSupportFragmentManager().getFragments() == null) return null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) return type.cast(fragment);
        }
        return null;
    }

    /** Waits for a fragment of the type to be shown, and returns it. */
    public static <T extends Fragment> T waitForFragment(FragmentActivity activity, Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), 30, () -> fragment(activity, type) != null);
        // The fragment is looked up once more after the wait; this finds the same one the
        // condition saw unless it was removed in between.
        return fragment(activity, type);
    }

    /** Waits for the shown list screen of the type to hold the given number of rows. */
    public static <T extends ListFragment> T list(FragmentActivity activity, Class<T> type, int rows) throws Exception {
        // Idling first runs a pending fragment transaction so the lookup finds the screen. The
        // wait needs the exact row count, so one row more or fewer keeps it waiting until it
        // fails.
        ShadowLooper.idleMainLooper();
        T shown = fragment(activity, type);
        waitFor(rows + " rows in " + type.getSimpleName(), 30, () -> shown.getListAdapter().getCount() == rows);
        return shown;
    }
}
