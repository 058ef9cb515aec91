package it.jalvono.mainapp;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import it.jalvono.mainapp.controller.LocationController;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.network.RSClient;
import it.jalvono.mainapp.network.RSSession;

/**
 * Drives the app in tests as its host and its user would: fresh singletons for each test, waiting
 * for the app's background work while the main looper runs, and finding shown fragments.
 */
public final class AppDriver {
    private AppDriver() {
    }

    /** The app's singletons outlive a test in Robolectric's class loader; each test starts anew. */
    public static void resetApp() throws Exception {
        for (Class<?> type : new Class<?>[]{RSSession.class, RSController.class, RSClient.class, LocationController.class}) {
            for (String name : new String[]{"sCurrent", "sInstance"}) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(null, null);
                } catch (NoSuchFieldException e) {
                    // the other name
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, failing after the given seconds. */
    public static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (Boolean.TRUE.equals(condition.call())) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The shown fragment of the given type, or null. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        if (activity.getSupportFragmentManager().getFragments() == null) return null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) return type.cast(fragment);
        }
        return null;
    }
}
