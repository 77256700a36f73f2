/*
 * Drives the account flows end to end under Robolectric: registration, log-in, password reset and
 * Google and Facebook sign-in, each started from a launch of MainActivity and checked through the
 * screen shown, toasts, dialogs and the contacts kept by the Harness SERVER. The small helpers
 * type or select and then idle so the app's listeners settle, while waitFor, waitForToast and
 * waitForDialog poll until the expected text appears. Tests that need accounts make them with
 * fresh e-mails from newEmail, so one test's accounts do not clash with another's.
 */
package ca.fenrovex.coach;

import static ca.fenrovex.coach.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Idles after each edit so the form's listeners have run before the next step reads its state.
     */
    private static void type(MainActivity a, int id, String text) {
        ((EditText) view(a, id)).setText(text);
        idle(50);
    }

    private static void select(MainActivity a, int id, int position) {
        ((Spinner) view(a, id)).setSelection(position);
        idle(50);
    }

    private static boolean armed(MainActivity a) {
        // The create button is judged armed by whether it has a click listener at all.
        return view(a, R.id.createAccountButton).hasOnClickListeners();
    }

    private static void waitForToast(MainActivity a, int string) {
        String text = a.getString(string);
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void waitForDialog(MainActivity a, int string) {
        String text = a.getString(string);
        waitFor(text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Passes only while the latest dialog is still showing and its message view holds the
            // text.
            return d != null && d.isShowing() && text.equals(((TextView) d.findViewById(R.id.dialogMessage)).getText().toString());
        });
    }

    /** Opens the register form and fills it in once the form counts edits as changes. */
    private static MainActivity fillRegisterForm(String email, String password) throws Exception {
        MainActivity a = launch();
        click(a, R.id.register_button);
        waitForScreen(a, RegisterFragment.class);
        // Edits made in about the first second after the form opens do not arm the create button,
        // as createButtonArmedOnlyWhenFormFilledAndChanged shows, so the form is filled after this
        // pause.
        Thread.sleep(1100);
        type(a, R.id.firstNameText, "Ann");
        type(a, R.id.lastNameText, "Lee");
        type(a, R.id.emailText, email);
        type(a, R.id.passwordText, password);
        // Position 9 of the province list is items[9], whose code is 12 in
        // emailRuleAndProvinceCodes; the registration test expects that 12 in the contact.
        select(a, R.id.provinceSpinner, 9);
        select(a, R.id.howHearSpinner, 2);
        return a;
    }

    private static JsonObject contact(String email) {
        for (JsonObject c : SERVER.contacts()) {
            // Returns null until a contact with this address exists, which is what the waitFor in
            // the registration test polls on.
            if (email.equals(c.getAsJsonObject("emails").get("address").getAsString())) {
                return c;
            }
        }
        return null;
    }

    /** Taps a social button and answers the outside sign-in screen with the account. */
    private static void socialSignIn(MainActivity a, int button, String id, String email) {
        click(a, button);
        // Answers the next activity started for a result with RESULT_OK and an account intent that
        // carries the id under both "id" and "user_id", together with the e-mail and name extras.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        Intent account = new Intent().putExtra("id", id).putExtra("user_id", id).putExtra("email", email)
                .putExtra("given_name", "Ann").putExtra("family_name", "Lee").putExtra("name", "Ann Lee");
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, account);
        idle(100);
    }

    private static void socialNewThenKnownUser(int button) {
        String email = newEmail();
        MainActivity a = launch();
        // Prefixing "77" to the button id gives each provider its own social id.
        socialSignIn(a, button, "77" + button, email);
        waitForScreen(a, RegisterFragment.class);
        // A new social user gets the register form with names, e-mail and password hidden but
        // filled from the account, and a generated password of at least six characters.
        for (int id : new int[] {R.id.firstNameText, R.id.lastNameText, R.id.emailText, R.id.passwordLayout}) {
            assertEquals(View.GONE, view(a, id).getVisibility());
        }
        assertEquals("Ann", ((EditText) view(a, R.id.firstNameText)).getText().toString());
        assertEquals("Lee", ((EditText) view(a, R.id.lastNameText)).getText().toString());
        assertEquals(email, ((EditText) view(a, R.id.emailText)).getText().toString());
        String password = ((EditText) view(a, R.id.passwordText)).getText().toString();
        assertTrue(password.length() >= 6);

        // Creating the account with that generated password makes the second sign-in, with the
        // same id and e-mail, a known user who goes straight to the dashboard.
        account(email, password);
        click(a, R.id.backButton);
        waitForScreen(a, WelcomeFragment.class);
        socialSignIn(a, button, "77" + button, email);
        waitForScreen(a, DashboardFragment.class);
    }

    @Test
    public void registerShowsAccountCreatedThenSkillLevelAndCreatesContact() throws Exception {
        String email = newEmail();
        MainActivity a = fillRegisterForm(email, PASSWORD);
        RegisterFragment form = (RegisterFragment) shown(a);
        click(a, R.id.createAccountButton);
        waitForScreen(a, SkillLevelFragment.class);
        waitForDialog(a, R.string.register_success_alert);
        form.onTokenRefreshed("token", null); // sign-in answers that reach the form once it is gone
        form.onTokenRefreshed(null, new Exception("offline"));
        waitFor("contact", () -> contact(email) != null);
        JsonObject c = contact(email);
        assertEquals("Ann", c.getAsJsonObject("name").get("first").getAsString());
        // The chosen province is sent as its numeric code rather than as the list position 9.
        assertEquals(12, c.getAsJsonObject("customFields").getAsJsonObject("c").getAsJsonObject("province").get("id").getAsInt());
    }

    @Test
    public void createButtonArmedOnlyWhenFormFilledAndChanged() throws Exception {
        MainActivity a = launch();
        click(a, R.id.register_button);
        waitForScreen(a, RegisterFragment.class);
        type(a, R.id.firstNameText, "Ann");
        type(a, R.id.lastNameText, "Lee");
        type(a, R.id.emailText, newEmail());
        type(a, R.id.passwordText, PASSWORD);
        select(a, R.id.provinceSpinner, 1);
        select(a, R.id.howHearSpinner, 1);
        // Filled before the pause, so still not armed.
        assertFalse(armed(a));
        Thread.sleep(1100);
        // Position 0 of the how-heard list does not count as a change that arms the button.
        select(a, R.id.howHearSpinner, 0);
        assertFalse(armed(a));
        select(a, R.id.howHearSpinner, 6);
        // Position 6 also reveals the how-heard layout.
        assertEquals(View.VISIBLE, view(a, R.id.howHearLayout).getVisibility());
        assertTrue(armed(a));
        type(a, R.id.lastNameText, "");
        // Clearing a required field disarms the button again.
        assertFalse(armed(a));
    }

    @Test
    public void registerRefusesBadEmailExistingAccountAndShortPassword() throws Exception {
        String existing = newEmail();
        account(existing);
        // Three refusals are checked in order: a malformed address, an e-mail that already has an
        // account, then a three-character password, and the form stays shown throughout.
        MainActivity a = fillRegisterForm("ann@", PASSWORD);
        click(a, R.id.createAccountButton);
        waitForToast(a, R.string.register_err_email);
        type(a, R.id.emailText, existing);
        click(a, R.id.createAccountButton);
        waitForToast(a, R.string.register_err_exists);
        type(a, R.id.emailText, newEmail());
        type(a, R.id.passwordText, "abc");
        click(a, R.id.createAccountButton);
        waitForToast(a, R.string.register_password_requirements);
        assertTrue(shown(a) instanceof RegisterFragment);
    }

    @Test
    public void logInRefusesBadEmailWrongPasswordAndUnknownUser() {
        String email = newEmail();
        account(email);
        MainActivity a = openLogIn();
        type(a, R.id.emailText, "ann@");
        type(a, R.id.passwordText, PASSWORD);
        click(a, R.id.loginButton);
        waitForToast(a, R.string.register_err_email);
        type(a, R.id.emailText, email);
        // A wrong password for a known user gets the general message, and an unknown e-mail the
        // user-not-found one, matching the two failure branches of LoginFragment.onTokenRefreshed.
        type(a, R.id.passwordText, "wrong1");
        click(a, R.id.loginButton);
        waitForToast(a, R.string.login_err_general);
        type(a, R.id.emailText, newEmail());
        click(a, R.id.loginButton);
        waitForToast(a, R.string.login_user_not_found);
        click(a, R.id.backButton);
        waitForScreen(a, WelcomeFragment.class);
    }

    @Test
    public void savedLoginSignsInAgainAtNextStart() {
        launchSignedIn(newEmail());
        // A second launch without signing in reaches the dashboard from the session saved by the
        // first.
        MainActivity again = launch();
        waitForScreen(again, DashboardFragment.class);
    }

    @Test
    public void resetPasswordWithWrongThenRightCodeReachesDashboard() {
        String email = newEmail();
        account(email);
        MainActivity a = openLogIn();
        type(a, R.id.emailText, email);
        click(a, R.id.forgotPassword);
        waitForScreen(a, ResetPasswordFragment.class);
        waitForDialog(a, R.string.login_reset_msg);
        // A leading "x" turns the code recorded on CognitoUser into a wrong one before the right
        // code is tried.
        type(a, R.id.resetCodeText, "x" + CognitoUser.lastResetCode);
        type(a, R.id.passwordText, "newpass1");
        click(a, R.id.change_password_button);
        waitForToast(a, R.string.login_reset_err_token);
        type(a, R.id.resetCodeText, CognitoUser.lastResetCode);
        click(a, R.id.change_password_button);
        waitForScreen(a, DashboardFragment.class);
        // After the reset, the preferences hold the new password under "password".
        assertEquals("newpass1", a.getSharedPreferences("prefs", 0).getString("password", null));
    }

    @Test
    public void resetPasswordRefusesUnknownUserAndShortPassword() {
        String email = newEmail();
        account(email);
        MainActivity a = openLogIn();
        type(a, R.id.emailText, newEmail());
        click(a, R.id.forgotPassword);
        // An unknown e-mail is reported with a toast, and cancel_button then leads back to the
        // log-in screen.
        waitForToast(a, R.string.login_user_not_found);
        click(a, R.id.cancel_button);
        waitForScreen(a, LoginFragment.class);
        type(a, R.id.emailText, email);
        click(a, R.id.forgotPassword);
        waitForDialog(a, R.string.login_reset_msg);
        type(a, R.id.resetCodeText, CognitoUser.lastResetCode);
        type(a, R.id.passwordText, "abc");
        click(a, R.id.change_password_button);
        waitForToast(a, R.string.register_password_requirements);
    }

    @Test
    public void googleSignInOpensHiddenRegisterFormForNewUserAndDashboardForKnown() {
        socialNewThenKnownUser(R.id.google_button);
    }

    @Test
    public void facebookSignInOpensHiddenRegisterFormForNewUserAndDashboardForKnown() {
        socialNewThenKnownUser(R.id.facebook_button);
    }

    @Test
    public void facebookSignInWithoutEmailSaysSignInFailed() {
        MainActivity a = launch();
        // A Facebook account without an e-mail cannot sign in, and the welcome screen stays.
        socialSignIn(a, R.id.facebook_button, "78", null);
        waitForToast(a, R.string.login_err_general);
        assertTrue(shown(a) instanceof WelcomeFragment);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so a point finds its link
    public void termsLinkOpensOnTheRegisterScreenShownLast() {
        MainActivity first = launch();
        click(first, R.id.register_button);
        // Two launches each open the register screen, and the link must open in the second
        // activity's web overlay.
        MainActivity a = launch();
        click(a, R.id.register_button);
        waitForScreen(a, RegisterFragment.class);
        TextView terms = (TextView) view(a, R.id.terms);
        // Two characters into "Terms of Use" lands inside the link, away from its edges.
        int at = terms.getText().toString().indexOf("Terms of Use") + 2;
        Layout layout = terms.getLayout();
        int line = layout.getLineForOffset(at);
        float x = layout.getPrimaryHorizontal(at) + terms.getTotalPaddingLeft();
        // The touch point is the middle of that character's line, shifted by the view's padding
        // into view coordinates.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + terms.getTotalPaddingTop();
        // An ACTION_UP sent straight to the movement method is what a link movement method acts on
        // as a tap.
        terms.getMovementMethod().onTouchEvent(terms, (Spannable) terms.getText(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.webLayout).getVisibility());
        assertEquals("file:///android_asset/terms_en.html", shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void socialSignInOfEmailAccountAsksForPassword() {
        String email = newEmail();
        account(email);
        MainActivity a = launch();
        socialSignIn(a, R.id.google_button, "42", email);
        // The expected toast text has the e-mail filled into its format.
        String text = a.getString(R.string.login_err_incorrect_login_social, email);
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(a) instanceof WelcomeFragment);
    }

    @Test
    public void emailRuleAndProvinceCodes() {
        assertTrue(RegisterFragment.isValidEmail("ann.lee@example.ca"));
        for (String bad : new String[] {null, "", "ann@", "ann lee@example.ca", "example.ca"}) {
            assertFalse(bad, RegisterFragment.isValidEmail(bad));
        }
        String[] items = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.provinces_array);
        int[] codes = {5, 6, 7, 8, 10, 9, 11, 17, 12, 13, 14, 15, 16};
        // The list has one more entry than there are codes and its first entry is skipped, so
        // items[1] must map to 5 and items[13] to 16.
        assertEquals(codes.length + 1, items.length);
        for (int i = 0; i < codes.length; i++) {
            String id = items[i + 1].substring(0, items[i + 1].indexOf('|'));
            assertEquals(id, codes[i], RegisterFragment.getOracleProvinceCode(id));
        }
    }
}
