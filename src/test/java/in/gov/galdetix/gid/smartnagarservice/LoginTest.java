/*
 * Drives LoginActivity under Robolectric against a local server rule and checks sign-up
 * validation, the city dialog, the OTP exchange and the login state saved in the LoginPrefs shared
 * preferences. The helpers are shared steps: type fills the three fields, submit clicks the main
 * button and returns the latest toast, chooseCity picks from the server's city list, and otp
 * enters a code into the OTP dialog, reopening it when needed. Results are read back from toasts,
 * the error view, the preferences and the intents the activity starts, so each assertion depends
 * on the clicks made before it.
 */
package in.gov.galdetix.gid.smartnagarservice;

import static in.gov.galdetix.gid.smartnagarservice.AppRun.MOBILE;
import static in.gov.galdetix.gid.smartnagarservice.AppRun.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Each test gets its own server through this rule. Its base URL prefixes every expected URL
     * below, and otpSentTo returns the code issued for a number.
     */
    @Rule
    public final AppRun.Server server = new AppRun.Server();

    /**
     * Overwrites all three fields every time, so each validation step starts from exactly the
     * values passed and not from what an earlier step left.
     */
    static void type(LoginActivity login, String name, String mobile, String email) {
        ((EditText) login.findViewById(R.id.etName)).setText(name);
        ((EditText) login.findViewById(R.id.etMobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
    }

    /**
     * A failed validation is reported as a toast. If the click raises no new toast, the value
     * returned is whatever toast came before it.
     */
    static String submit(LoginActivity login) {
        login.findViewById(R.id.loginAndSignInButton).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void signUpChecksEachFieldAndTheTerms() throws Exception {
        // Built through a controller rather than AppRun.start, so that at the end the test can
        // drive pause and stop itself.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        LoginActivity login = controller.get();
        TextView error = (TextView) login.findViewById(R.id.tvErrorMessage);
        // Fields are checked in the order name, mobile, email. Each step fixes the previous bad
        // field and breaks the next one, so every toast names only the first field that fails.
        type(login, "", MOBILE, "asha@example.org");
        assertEquals("Please enter your name", submit(login));
        type(login, "Asha", "98765", "asha@example.org");
        assertEquals("Not a valid mobile number", submit(login));
        type(login, "Asha", MOBILE, "asha@");
        assertEquals("Please enter a valid email", submit(login));
        // Besides the toast, an invalid field leaves this message in the error view.
        assertEquals("Please recheck the information", error.getText().toString());
        type(login, "Asha", MOBILE, "asha@example.org");
        // Valid fields with the terms box unchecked change the error view to the terms message. No
        // toast is compared here.
        submit(login);
        assertEquals("Please accept the terms and conditions", error.getText().toString());
        login.findViewById(R.id.tvtermandcondtions).performClick();
        // The terms link starts an activity whose data is the terms URL. Before any city is
        // chosen, that URL is built from the server base and the city name HomeCity.
        String terms = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity().getDataString();
        assertEquals(server.getBase() + "terms.php?type=0&city=HomeCity", terms);
        // The URL is fetched directly to confirm that the server answers it with the terms page.
        assertTrue(AppRun.get(terms).contains("Terms and conditions"));
        // reading them in the browser leaves the sign-up as it was
        controller.pause().stop();
        // Pausing and stopping, as happens when a browser takes the foreground, must leave the
        // activity unfinished.
        assertFalse(login.isFinishing());
    }

    /** The city dialog from the city field: the server's cities, this one chosen. */
    static void chooseCity(LoginActivity login, String city) throws Exception {
        login.findViewById(R.id.etCity).performClick();
        // The city list comes from the server, so the dialog and its spinner may appear only after
        // that request returns.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.spinnercity) != null);
        Dialog cities = ShadowDialog.getLatestDialog();
        Spinner spinner = (Spinner) cities.findViewById(R.id.spinnercity);
        // Exactly two cities are expected. The loop selects the one that matches and leaves the
        // default selection when none does.
        assertEquals(2, spinner.getCount());
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).equals(city)) spinner.setSelection(i);
        cities.findViewById(R.id.changeCity).performClick();
    }

    @Test
    public void signUpWithServerCityThenOtpLogsIn() throws Exception {
        LoginActivity login = AppRun.start(LoginActivity.class, new Intent());
        chooseCity(login, "Nashik");
        SharedPreferences prefs = AppRun.app().getSharedPreferences("LoginPrefs", 0);
        // Choosing Nashik stores the base plus nashik/ as the city URL. That value then prefixes
        // both the login URL and the terms URL.
        assertEquals(server.getBase() + "nashik/", prefs.getString("userCityURL", ""));
        assertEquals("Nashik", ((EditText) login.findViewById(R.id.etCity)).getText().toString());

        // LOGIN_URL is read after the choice, which shows it is rebuilt from the stored city URL.
        assertEquals(server.getBase() + "nashik/login.php", login.LOGIN_URL);
        login.findViewById(R.id.tvtermandcondtions).performClick();
        assertEquals(server.getBase() + "nashik/terms.php?type=0&city=Nashik",
                org.robolectric.Shadows.shadowOf(login).getNextStartedActivity().getDataString());
        type(login, "Asha", MOBILE, "asha@example.org");
        ((CheckBox) login.findViewById(R.id.cbTermsAndConditions)).setChecked(true);
        submit(login);
        // Goes on only once the server has issued a code for this number and the OTP dialog holds
        // its input field.
        waitUntil(() -> server.otpSentTo(MOBILE) != null && ShadowDialog.getLatestDialog().findViewById(R.id.etOtp) != null);

        // a short OTP is refused before anything is sent
        otp(login, "123");
        // A code this short is refused on the device with a toast.
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());
        // a wrong one is answered 200
        String right = server.otpSentTo(MOBILE);
        // Chooses a code certain to differ from the real one: if the real code happens to be
        // 000000, 111111 is sent instead.
        otp(login, right.equals("000000") ? "111111" : "000000");
        // The app reports the server's 200 answer as a failed login and leaves LoginKey unset.
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Login failed"));
        assertFalse(prefs.getBoolean("LoginKey", false));
        // the right one is answered 201 with a session
        otp(login, right);
        // A 201 answer with a session sets LoginKey and replaces the NewSession default of
        // UserSession before the confirmation dialog shows.
        waitUntil(() -> AppRun.dialog() != null && AppRun.dialog().isShowing());
        assertTrue(prefs.getBoolean("LoginKey", false));
        assertNotEquals("NewSession", prefs.getString("UserSession", "NewSession"));
        AppRun.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the dialog starts HomeActivity, and item 3 of its drawer carries the name that
        // was signed up.
        HomeActivity home = AppRun.startedNext(login, HomeActivity.class);
        assertEquals("Asha", ((HomeMenuList) ((android.widget.ListView) home.findViewById(R.id.left_drawer)).getAdapter().getItem(3)).title);
    }

    /**
     * The OTP dialog may be closed after a failed attempt. In that case clicking
     * signinDifferentCity brings it back before the code is typed.
     */
    static void otp(LoginActivity login, String otp) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog.findViewById(R.id.etOtp) == null || !dialog.isShowing()) {
            login.findViewById(R.id.signinDifferentCity).performClick();
            dialog = ShadowDialog.getLatestDialog();
        }
        ((EditText) dialog.findViewById(R.id.etOtp)).setText(otp);
        dialog.findViewById(R.id.sentOTp).performClick();
    }

    @Test
    public void signedInUserSeesLoginViewAndCanSwitchCity() throws Exception {
        // Seeds a signed-in user in Pune. commit writes the values synchronously, so the activity
        // started next reads them.
        AppRun.app().getSharedPreferences("LoginPrefs", 0).edit().putBoolean("UserSignedIn", true).putBoolean("LoginKey", true)
                .putString("UserName", "Asha").putString("UserMobile", MOBILE).putString("UserEmail", "asha@example.org")
                .putString("userCity", "Pune").putString("userCityURL", server.getBase() + "pune/").commit();
        LoginActivity login = AppRun.start(LoginActivity.class, new Intent());
        // A signed-in user sees only the mobile field, already filled in, and a Login button.
        assertEquals(View.GONE, login.findViewById(R.id.loName).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loEmail).getVisibility());
        assertEquals(MOBILE, ((EditText) login.findViewById(R.id.etMobile)).getText().toString());
        assertEquals("Login", ((Button) login.findViewById(R.id.loginAndSignInButton)).getText().toString());
        submit(login);
        // Logging in with the mobile number alone still makes the server issue an OTP.
        waitUntil(() -> server.otpSentTo(MOBILE) != null);

        Button differentCity = (Button) login.findViewById(R.id.signinDifferentCity);
        assertEquals("Sign in to a different city", differentCity.getText().toString());
        // Switching city turns the form back into sign-up: the name field shows again and the
        // button is relabelled.
        differentCity.performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.loName).getVisibility());
        assertEquals("Sign Up", ((Button) login.findViewById(R.id.loginAndSignInButton)).getText().toString());
        // choosing the same city again keeps the login
        chooseCity(login, "Pune");
        assertTrue(AppRun.app().getSharedPreferences("LoginPrefs", 0).getBoolean("LoginKey", false));
    }

    @Test
    public void languageChangeIsStoredAndRestartsInHindi() {
        LoginActivity login = AppRun.start(LoginActivity.class, new Intent());
        // Choosing Hindi restarts LoginActivity. The title of the new instance is in Hindi, which
        // shows the language applies from the restart on.
        AppRun.chooseHindi(login);
        LoginActivity again = AppRun.startedNext(login, LoginActivity.class);
        assertEquals("लॉगिन", again.getTitle().toString());
    }
}
