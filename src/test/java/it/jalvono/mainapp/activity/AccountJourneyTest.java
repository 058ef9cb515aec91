/*
 * Each test starts from resetApp and a wait for the test server, then runs one job end to end
 * through AppDriver: sign-up, sign-in and sign-out, password recovery, locating by fix or by typed
 * address, and what happens when the server no longer knows the session. Every account comes from
 * newEmail, so tests share no user. Waits use waitFor with their own limits in seconds. Checks
 * made right after a click rely on the app answering without the network.
 */
package it.jalvono.mainapp.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import it.jalvono.mainapp.AppDriver;
import it.jalvono.mainapp.R;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.fragment.ProductsFragment;
import it.jalvono.mainapp.fragment.dialog.LocateDialogFragment;
import it.jalvono.mainapp.fragment.dialog.RecoveryDialogFragment;
import it.jalvono.mainapp.fragment.dialog.SigninDialogFragment;
import it.jalvono.mainapp.model.RSUser;
import it.jalvono.mainapp.network.RSSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account and first-run jobs, through the app's screens against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJourneyTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.resetApp();
        AppDriver.waitForServer();
    }

    @Test
    public void signUpReachesMainScreen() throws Exception {
        Intent next = AppDriver.signUp(AppDriver.newEmail(), "secret1");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(RSSession.getCurrentSession().getUserProfile());
    }

    @Test
    public void signUpWithOtherConfirmationShowsMismatch() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppDriver.signUpForm(login, AppDriver.newEmail(), "secret1", "secret2");
        // The mismatch is asserted straight after the click with no wait, so it must be caught
        // before any request is made; the session then holds no user.
        assertEquals(login.getString(R.string.validation_confirm_mismatch), AppDriver.alertMessage());
        assertNull(RSSession.getCurrentSession().getUser());
    }

    @Test
    public void firstRunLocatesAndLoadsMarketOneOffers() throws Exception {
        MainActivity main = AppDriver.mainScreen(45.4642, 9.19).get();
        TextView label = (TextView) main.findViewById(R.id.tv_location);
        // The label text and area id 1 are what the server answers for this point, and at least 10
        // offers must load.
        AppDriver.waitFor("the located address", 30, () -> label.getText().toString().contains("Milano"));
        assertEquals(1, RSSession.getCurrentSession().getUserLocation().areaId);
        ProductsFragment offers = AppDriver.fragment(main, ProductsFragment.class);
        AppDriver.waitFor("the offers", 30, () -> offers.getListAdapter().getCount() >= 10);
    }

    @Test
    public void withoutFixTheTypedAddressLocates() throws Exception {
        MainActivity main = AppDriver.mainScreen().get();
        // No fix is ever given here, so this longer wait outlasts the locating until the app opens
        // the address dialog.
        AppDriver.waitFor("the address dialog", 45, () -> AppDriver.fragment(main, LocateDialogFragment.class) != null);
        View dialog = AppDriver.fragment(main, LocateDialogFragment.class).getView();

        dialog.findViewById(R.id.btn_send).performClick();
        // Sending an empty address gives the required-address alert at once.
        assertEquals(main.getString(R.string.validation_address_required), AppDriver.alertMessage());

        AppDriver.type(dialog, R.id.et_address, "Roma 00185 Via Merulana 10");
        dialog.findViewById(R.id.btn_send).performClick();
        TextView label = (TextView) main.findViewById(R.id.tv_location);
        AppDriver.waitFor("the typed place", 30, () -> label.getText().toString().contains("Roma"));
        assertEquals(2, RSSession.getCurrentSession().getUserLocation().areaId);
    }

    @Test
    public void signOutThenSignInAgainWithItsPassword() throws Exception {
        String email = AppDriver.newEmail();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, AppDriver.signUp(email, "secret1")).setup();
        // Drawer entry section 4, row 4 asks to sign out. The positive button confirms it, and
        // nextActivity then ends the finished main screen.
        AppDriver.menu(main.get(), 4, 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = AppDriver.nextActivity(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(RSSession.getCurrentSession().getUser());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        signIn(login, email, "wrong1");
        String wrong = login.getString(R.string.login_wrong_credentials);
        AppDriver.waitFor("the wrong-password message", 30, () -> wrong.equals(AppDriver.alertMessage()));
        // A wrong password keeps the user on the login screen: no other screen is started.
        assertNull(shadowOf(login).getNextStartedActivity());

        signIn(login, email, "secret1");
        assertEquals(MainActivity.class.getName(), AppDriver.nextActivity(login).getComponent().getClassName());
    }

    @Test
    public void recoveryFromTheSigninLink() throws Exception {
        String email = AppDriver.newEmail();
        AppDriver.signUp(email, "secret1");
        // Signing out directly clears the session, and the test then expects the new login screen
        // to show the sign-in dialog.
        RSSession.getCurrentSession().signout();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // In the sign-in dialog the view with id tv_signup opens the recovery dialog, whose send
        // button has id btn_signin.
        AppDriver.fragment(login, SigninDialogFragment.class).getView().findViewById(R.id.tv_signup).performClick();
        ShadowLooper.idleMainLooper();
        View recovery = AppDriver.fragment(login, RecoveryDialogFragment.class).getView();
        AppDriver.type(recovery, R.id.et_email, email);
        recovery.findViewById(R.id.btn_signin).performClick();
        String sent = login.getString(R.string.recovery_sent);
        // Success is shown as a toast, not an alert.
        AppDriver.waitFor("the recovery message", 30, () -> sent.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void leavingWhileLocatingLocatesOnReturn() throws Exception {
        long started = System.currentTimeMillis();
        ActivityController<MainActivity> main = AppDriver.mainScreen();
        // Pausing and resuming before any fix interrupts the locate that the sign-up started; the
        // fix arrives only after the return.
        main.pause().resume();
        AppDriver.fix(45.4642, 9.19);
        TextView label = (TextView) main.get().findViewById(R.id.tv_location);
        AppDriver.waitFor("the located address", 30, () -> label.getText().toString().contains("Milano"));
        // The locate stopped on leaving does not time out afterwards.
        AppDriver.waitFor("the first locate's timeout", 45, () -> System.currentTimeMillis() > started + 32000);
        // Waiting until 32 seconds after the start lets any timer left from the first locate fire.
        // After that, the label must still show the place and no address dialog may have opened.
        assertTrue(label.getText().toString().contains("Milano"));
        assertNull(AppDriver.fragment(main.get(), LocateDialogFragment.class));
    }

    @Test
    public void typedAddressWithSessionUnknownToTheServerReturnsToSignin() throws Exception {
        ActivityController<MainActivity> main = mainScreenWithForgottenSession();
        AppDriver.relocate(main.get(), "Roma 00185 Via Merulana 10");
        assertEquals(LoginActivity.class.getName(), AppDriver.nextActivity(main).getComponent().getClassName());
    }

    @Test
    public void addProductFormWithSessionUnknownToTheServerReturnsToSignin() throws Exception {
        ActivityController<MainActivity> main = mainScreenWithForgottenSession();
        // The code is handed to the add-product form. Building the activity from the started
        // intent runs the form against the forgotten session, and the main screen must then move
        // to login.
        AddProductModalActivity.show(main.get(), "8009999000024");
        Robolectric.buildActivity(AddProductModalActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        assertEquals(LoginActivity.class.getName(), AppDriver.nextActivity(main).getComponent().getClassName());
    }

    @Test
    public void sessionUnknownToTheServerReturnsToSignin() throws Exception {
        ActivityController<MainActivity> main = mainScreenWithForgottenSession();

        // Drawer entry section 3, row 2 must, with the forgotten session, send the user back to
        // login and clear the session's user.
        AppDriver.menu(main.get(), 3, 2);
        Intent next = AppDriver.nextActivity(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(RSSession.getCurrentSession().getUser());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // Every screen the new login starts must itself be the login screen, and the sign-in
        // dialog must be shown, so the app does not move on to another screen.
        for (Intent started; (started = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        }
        assertNotNull(AppDriver.fragment(login, SigninDialogFragment.class));
    }

    /**
     * An unlocated main screen, so nothing loads behind it, whose session the server no longer
     * knows, as after its restart.
     */
    private static ActivityController<MainActivity> mainScreenWithForgottenSession() throws Exception {
        ActivityController<MainActivity> main = AppDriver.mainScreen();
        // Waiting for the store brands lets the load made with the valid session finish before
        // UserId is replaced; setUser stores the changed user so later calls use the unknown id.
        AppDriver.waitFor("the store brands", 30, () -> RSController.getInstance().hasStoreBrands());
        RSUser user = RSSession.getCurrentSession().getUser();
        user.UserId = "restarted-server-forgot-me";
        RSSession.getCurrentSession().setUser(user);
        return main;
    }

    private static void signIn(LoginActivity login, String email, String password) {
        // Fills and sends the sign-in dialog without waiting for the answer.
        View form = AppDriver.fragment(login, SigninDialogFragment.class).getView();
        AppDriver.type(form, R.id.et_email, email);
        AppDriver.type(form, R.id.et_password, password);
        form.findViewById(R.id.btn_signin).performClick();
    }
}
