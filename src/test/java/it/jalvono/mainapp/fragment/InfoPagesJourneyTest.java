/*
 * Drives the main activity, placed at Milano's coordinates, through the menu's three information
 * pages and the rating offer, and checks what each screen shows once loading ends. setUp gives
 * every test a fresh activity controller, and tearDown destroys whatever controller main holds at
 * the end. A test that rebuilds the activity must therefore store the new controller in main. Page
 * loads finish asynchronously, so each check first waits for a visible sign that loading is over.
 */
package it.jalvono.mainapp.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;

import it.jalvono.mainapp.AppDriver;
import it.jalvono.mainapp.R;
import it.jalvono.mainapp.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The information pages of the menu and the rate dialog, as a new user in Milano sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesJourneyTest {
    /**
     * Kept as a controller rather than the activity so a test can destroy it and build another,
     * which acts as a new app start.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        main = AppDriver.mainScreen(45.4642, 9.19);
    }

    @After
    public void tearDown() {
        // Only the controller held last is torn down here; the rating test destroys each earlier
        // one itself before replacing it.
        main.pause().stop().destroy();
    }

    @Test
    public void infoTermsAndPrivacyShowTheirTexts() throws Exception {
        String[] titles = {"Info", "Termini e Condizioni", "Privacy"};
        String[] heads = {"Informazioni\n", "Termini e condizioni\n", "Informativa sulla privacy\n"};
        // Items 1 to 3 of menu section 4 open the pages in the order of titles and heads, and the
        // page view is looked up again after every tap because each item opens its own fragment.
        for (int i = 0; i < 3; i++) {
            AppDriver.menu(main.get(), 4, i + 1);
            View page = AppDriver.fragment(main.get(), BaseWebFragment.class).getView();
            String head = heads[i];
            // head is copied into a local because the lambda cannot capture the changing loop
            // index i.
            AppDriver.waitFor(titles[i], 30, () -> AppDriver.text(page, R.id.text).startsWith(head));
            assertEquals(View.GONE, page.findViewById(R.id.loading_screen).getVisibility());
            assertEquals(titles[i], main.get().getSupportActionBar().getTitle());
        }
    }

    @Test
    public void pageThatCannotBeFetchedShowsTheErrorWithoutSpinner() throws Exception {
        // Saved before the port is replaced so the finally block can put it back, letting later
        // tests reach the proxy again.
        String proxy = System.getProperty("http.proxyPort");
        // The host no longer reaches the proxy: nothing listens on a just closed port.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        View page;
        try {
            AppDriver.menu(main.get(), 4, 3);
            page = AppDriver.fragment(main.get(), PrivacyFragment.class).getView();
            View spinner = page.findViewById(R.id.pb_loader_progressbar);
            // The spinner hiding is the sign that the failed fetch has been handled; the property
            // is restored even if this wait fails.
            AppDriver.waitFor("the error", 30, () -> spinner.getVisibility() == View.GONE);
        } finally {
            System.setProperty("http.proxyPort", proxy);
        }
        // The loading screen stays visible after a failure because it carries the error message.
        assertEquals(View.VISIBLE, page.findViewById(R.id.loading_screen).getVisibility());
        String message = AppDriver.text(page, R.id.tv_loader_message);
        // The message must have been replaced, so it may be neither empty nor the usual loading
        // text.
        assertFalse(message.isEmpty() || message.equals(main.get().getString(R.string.loading_message)));
        assertEquals("", AppDriver.text(page, R.id.text));
    }

    @Test
    public void fifthStartOffersRatingAndRefusalIsRemembered() throws Exception {
        // setUp made start 1; each pass checks the current start and then builds the next one, so
        // after four passes the activity on screen is start 5.
        for (int start = 1; start < 5; start++) {
            assertNull(rater());
            main.pause().stop().destroy();
            main = Robolectric.buildActivity(MainActivity.class).setup();
        }
        AlertDialog offer = rater();
        assertNotNull(offer);
        // The negative button is the refusal. Idling the main looper runs the click's posted work,
        // so the refusal is recorded before the activity is destroyed.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The sixth start must not offer rating again once it has been refused.
        assertNull(rater());
    }

    /** The dialog shown last, unless it is gone or only a progress dialog. */
    private static AlertDialog rater() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog stays the latest one, so isShowing filters it out. ProgressDialog
        // extends AlertDialog, so without the instanceof check a loading spinner would count as
        // the offer.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }
}
