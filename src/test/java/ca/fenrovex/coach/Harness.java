package ca.fenrovex.coach;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;

import stubs.StubServer;

/**
 * Starts the stand-in server once and points the app at it; launches the app as Android would and
 * waits, idling the main looper, for what the network threads deliver.
 */
final class Harness {

    static final StubServer SERVER = StubServer.start(0);

    static {
        System.setProperty("coach.server", SERVER.url());
    }

    static final String PASSWORD = "secret1";
    private static int users;
    private static ActivityController<MainActivity> launched;

    private Harness() {
    }

    /** A new e-mail address, unknown to the stand-in server and the user pool. */
    static String newEmail() {
        return "user" + System.nanoTime() + "." + (++users) + "@example.com";
    }

    /** A new account in the user pool. */
    static void account(String email) {
        account(email, PASSWORD);
    }

    static void account(String email, String password) {
        CognitoUserAttributes attributes = new CognitoUserAttributes();
        attributes.addAttribute("email", email);
        attributes.addAttribute("given_name", "Ann");
        attributes.addAttribute("family_name", "Lee");
        new CognitoUserPool(RuntimeEnvironment.getApplication(), "", "", "", new ClientConfiguration()).signUpInBackground(email, password, attributes, null, new SignUpHandler() {
            public void onSuccess(CognitoUser user, boolean confirmed, CognitoUserCodeDeliveryDetails details) {
            }

            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        idle(10);
    }

    /** Starts the app with the intent (null: as the launcher does) and opens the log-in screen from the welcome buttons. */
    static MainActivity openLogIn(Intent intent) {
        MainActivity activity = launch(intent);
        waitForScreen(activity, WelcomeFragment.class);
        click(activity, R.id.login_button);
        waitForScreen(activity, LoginFragment.class);
        return activity;
    }

    static MainActivity openLogIn() {
        return openLogIn(null);
    }

    /** Starts the app with the intent and logs in with a new account, leaving the wait for the next screen to the caller. */
    static MainActivity logIn(String email, Intent intent) {
        account(email);
        MainActivity activity = openLogIn(intent);
        View login = shown(activity).getView();
        ((EditText) login.findViewById(R.id.emailText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordText)).setText(PASSWORD);
        click(activity, R.id.loginButton);
        return activity;
    }

    /** Starts the app, logs in with a new account from the welcome screen and waits for the dashboard. */
    static MainActivity launchSignedIn(String email) {
        MainActivity activity = logIn(email, null);
        waitForScreen(activity, DashboardFragment.class);
        return activity;
    }

    /** Launches MainActivity and lets the splash pass. */
    static MainActivity launch() {
        return launch(null);
    }

    static MainActivity launch(Intent intent) {
        launched = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(2600);
        return launched.get();
    }

    /** Recreates the last launched activity from its saved state, as Android does after a configuration change it handles not itself. */
    static MainActivity recreate() {
        launched.recreate();
        idle(700);
        return launched.get();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
                idle(50);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static void waitForScreen(final MainActivity activity, final Class<?> screen) {
        waitFor(screen.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = shown(activity);
                return screen.isInstance(f) && f.getView() != null;
            }
        });
    }

    /** The view with that id on the screen shown. */
    static View view(MainActivity activity, int id) {
        return shown(activity).getView().findViewById(id);
    }

    static void click(MainActivity activity, int id) {
        View view = view(activity, id);
        if (view == null) {
            fail("no view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        idle(700);
    }
}
