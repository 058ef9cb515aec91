/*
 * Checks the sign-in path with no stored session: after a reset, the login activity is built and
 * its queued main-thread work is run. The sign-in dialog fragment must then be present, and
 * tapping sign-in on the empty form must raise the email-required alert.
 */
package it.jalvono.mainapp.activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import it.jalvono.mainapp.AppDriver;
import it.jalvono.mainapp.R;
import it.jalvono.mainapp.fragment.dialog.SigninDialogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test builds its activity from the same reset state
        // rather than from whatever an earlier test left behind.
        AppDriver.resetApp();
    }

    @Test
    public void withoutSessionShowsSigninFormThatRequiresEmail() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Drains queued main-thread work so that a dialog fragment added by posted work is
        // attached before the lookup below.
        ShadowLooper.idleMainLooper();
        SigninDialogFragment signin = AppDriver.fragment(activity, SigninDialogFragment.class);
        assertNotNull("sign-in form shown", signin);

        // No email was typed, so the click reaches the empty-email check, and its alert text is
        // compared with the string resource.
        signin.getView().findViewById(R.id.btn_signin).performClick();
        assertEquals(activity.getString(R.string.validation_email_required), AppDriver.alertMessage());
    }
}
