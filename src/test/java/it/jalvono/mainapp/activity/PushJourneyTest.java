/*
 * Drives push messaging end to end on a main screen built at fixed coordinates. The registration
 * service started at launch is run by hand. Each push is delivered by starting the GCM service
 * with a RECEIVE intent, and the posted notification's content intent is then handed to the main
 * activity as a new intent. The helpers chain as open, push and shown: open remembers the fragment
 * in the container, pushes the link, and waits until a different fragment of the expected type
 * replaces it. One activity controller is shared by all helpers and is torn down after each test.
 */
package it.jalvono.mainapp.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import it.jalvono.mainapp.AppDriver;
import it.jalvono.mainapp.GCMIntentService;
import it.jalvono.mainapp.R;
import it.jalvono.mainapp.adapters.ProductsAdapter;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.SingleLeafletFetchedEvent;
import it.jalvono.mainapp.fragment.LeafletDetailFragment;
import it.jalvono.mainapp.fragment.LeafletsFragment;
import it.jalvono.mainapp.fragment.ProductDetailFragment;
import it.jalvono.mainapp.fragment.ProductsFragment;
import it.jalvono.mainapp.fragment.StoreDetailFragment;
import it.jalvono.mainapp.fragment.StoreProductsFragment;
import it.jalvono.mainapp.model.RSProducts;
import it.jalvono.mainapp.network.RSClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Device registration and push links, as a new user in Milano (area 1) gets them; the test runs
 * the started GCM service as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJourneyTest {
    /**
     * Controller of the main activity; push feeds it new intents, and shown reads its fragment
     * container.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh main screen built at the same coordinates, which the expected
        // names and counts below rely on.
        main = AppDriver.mainScreen(45.4642, 9.19);
    }

    @After
    public void tearDown() {
        // Runs the lifecycle down to destroy so that the next test's screen never shares a live
        // activity with this one.
        main.pause().stop().destroy();
    }

    @Test
    public void startRegistersTheDeviceWithTheServer() throws Exception {
        // Starting the main screen must have queued the registration service; this takes the next
        // started-service intent it left behind.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the test creates the service and
        // delivers one start command with the captured intent.
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        // The stand-in keeps one registration per device id and answers with the user's count.
        AppDriver.waitFor("the device id on the server", 30,
                () -> "{\"Value\":2}".equals(RSClient.getInstance().registerTokenDevice("other-device")));
        // The wait above only ends once the service's registration has reached the server next to
        // other-device. Sending the service's own id again must still answer 2, which shows that
        // id was already counted.
        assertEquals("{\"Value\":2}", RSClient.getInstance().registerTokenDevice(registration.getStringExtra("registration_id")));
    }

    @Test
    public void pushLinksOpenTheirScreens() throws Exception {
        // Each link's prefix selects the screen type passed to open; every open waits for a new
        // fragment of that type before its content is read.
        assertEquals("Latte intero fresco 1 L", AppDriver.text(open("L01?ID=1", ProductDetailFragment.class).getView(), R.id.tv_product_name));
        assertEquals("Spesa Facile", open("L02?ID=3", StoreDetailFragment.class).getTitle());
        StoreProductsFragment store = open("L03?ID=1", StoreProductsFragment.class);
        assertEquals("SuperCasa", store.getTitle());
        // The store's offers come in before the next link, so they land in their own screen.
        AppDriver.waitFor("the store's offers", 30, () -> store.getListAdapter().getCount() > 0);
        // Links open one after another without going back, so each one must replace whatever
        // fragment the previous link left in the container.
        ProductsFragment offers = open("L04?ID=11", ProductsFragment.class);
        AppDriver.waitFor("the category's offers", 30, () -> offers.getListAdapter().getCount() > 0);
        // Every product loaded for the category link must carry the category ID given in the link.
        for (RSProducts.RSProduct p : ((ProductsAdapter) offers.getListAdapter()).getItems()) assertEquals(11, p.CategoryID);
        assertEquals("SuperCasa", AppDriver.text(open("L05?ID=1", LeafletDetailFragment.class).getView(), R.id.tv_leaflet_title));
        // This link passes Market instead of ID and must still land on a store detail showing that
        // brand's title.
        StoreDetailFragment brand = open("L06?Market=2", StoreDetailFragment.class);
        assertEquals("Mercato Verde", brand.getTitle());
        // A non-numeric ID and a link with no parameters must both be ignored: after draining the
        // looper, the container still holds the very same fragment instance.
        for (String bad : new String[]{"L01?ID=latte", "L02"}) {
            push(bad);
            ShadowLooper.idleMainLooper();
            assertSame(brand, shown());
        }
    }

    @Test
    public void unknownLeafletLinkLeavesTheLeafletsListAlone() throws Exception {
        // Opens the leaflets list through the menu and waits for exactly its three rows before the
        // push.
        AppDriver.menu(main.get(), 1, 2);
        LeafletsFragment leaflets = AppDriver.fragment(main.get(), LeafletsFragment.class);
        AppDriver.waitFor("the leaflets", 30, () -> leaflets.getListAdapter().getCount() == 3);
        Seen seen = new Seen();
        // Subscribes to the controller's events, because the expected outcome leaves the screen
        // unchanged, so only the event shows that the fetch has ended.
        RSController.getInstance().registerForEvents(seen);
        push("L05?ID=999");
        // Waits for the fetch to end, then requires that it ended with an error rather than a
        // leaflet.
        AppDriver.waitFor("the failed leaflet fetch", 30, () -> seen.event != null);
        assertNotNull(seen.event.getError());
        ShadowLooper.idleMainLooper();
        // The list must still be shown with its three rows, and the only dialog allowed to remain
        // is a progress dialog.
        assertSame(leaflets, shown());
        assertEquals(3, leaflets.getListAdapter().getCount());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert == null || alert instanceof ProgressDialog);
    }

    /** Sees the leaflet fetch end, as the app's screens do. */
    public static class Seen {
        /**
         * Volatile, so the polling wait sees the value written when the event is delivered.
         */
        volatile SingleLeafletFetchedEvent event;

        /**
         * The controller delivers the single-leaflet result here, including a failed fetch that
         * carries an error.
         */
        public void onEventMainThread(SingleLeafletFetchedEvent event) {
            this.event = event;
        }
    }

    /** Delivers a push with the link, then opens its notification on the main screen. */
    private void push(String url) throws Exception {
        // Reads posted notifications through the shadow of the app's notification manager.
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification with id 0 is remembered so that the wait below can tell when a new one
        // replaces it; every push is expected to reuse that id.
        Notification before = notifications.getNotification(0);
        // The RECEIVE action and the data.-prefixed extras match the form of a GCM message; the
        // link is sent both as the message text and as the url.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("data.title", "Offerta").putExtra("data.message", url).putExtra("data.url", url);
        Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);
        // Compared by identity, so a repeated push with the same text is still seen as a new
        // notification.
        AppDriver.waitFor("the notification", 30, () -> notifications.getNotification(0) != before);
        Notification shown = notifications.getNotification(0);
        assertEquals("Offerta", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(url, String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Unwraps the pending intent's saved intent, which must target the main activity;
        // delivering it through newIntent plays the user tapping the notification.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        main.newIntent(open);
    }

    /**
     * Returns the new screen cast to the expected type; the wait fails by timeout if the link
     * keeps the same fragment or shows another type.
     */
    private <T extends Fragment> T open(String url, Class<T> type) throws Exception {
        Fragment before = shown();
        push(url);
        // Both conditions are needed, because two links in a row may open the same fragment class,
        // so the class check alone would pass at once.
        AppDriver.waitFor(url, 30, () -> shown() != before && type.isInstance(shown()));
        return type.cast(shown());
    }

    /**
     * The fragment currently in the main container, or null while none is attached.
     */
    private Fragment shown() {
        return main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
