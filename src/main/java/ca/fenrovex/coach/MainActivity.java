/*
 * Hosts the whole app in one content container whose fragment is swapped by three navigation
 * helpers: showTab clears the back stack and shows a bottom-navigation tab, showScreen stacks a
 * screen over the current one, and goSignedOut returns to the welcome screen. Fragments report
 * back through onFragmentInteraction and the public go methods, and each helper posts its
 * transaction with runOnUiThread, so they can be reached from callbacks on other threads. A web
 * overlay hides the content container while a page is shown, and Back closes it before any
 * fragment is popped. The activity also owns the Cognito user pool, Firebase analytics and the app
 * version saved in the "prefs" preferences that signals an upgrade.
 */
package ca.fenrovex.coach;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import ca.fenrovex.coach.model.Playlist;
import ca.fenrovex.coach.model.VideoItem;
import ca.fenrovex.coach.util.OnFragmentInteractionListener;
import ca.fenrovex.coach.util.OneClickListener;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.salesforce.marketingcloud.MarketingCloudContact;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    private static final String TAG = "MainActivity";

    /**
     * Replaced with a new Playlist on each onCreate, so after a recreation every reader sees the
     * one built for the current activity.
     */
    public static Playlist playlist;

    public static final String VIDYARD_KEY = "VIDYARD_KEY_PLACEHOLDER";
    static final String COGNITO_POOL_ID = "COGNITO_POOL_ID_PLACEHOLDER";
    static final String COGNITO_POOL_CLIENTID = "COGNITO_POOL_CLIENTID_PLACEHOLDER";
    static final String COGNITO_POOL_CLIENT_SECRET = "COGNITO_POOL_CLIENT_SECRET_PLACEHOLDER";

    // The first version of the app whose saved data needs no upgrade
    private static final int UPGRADE_VERSION = 11;

    private CognitoUserPool userPool;
    private FirebaseAnalytics firebaseAnalytics;
    private BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        playlist = new Playlist(this);
        // getCognitoUser reads the current user or a named user from this pool.
        userPool = new CognitoUserPool(this, COGNITO_POOL_ID, COGNITO_POOL_CLIENTID, COGNITO_POOL_CLIENT_SECRET, new ClientConfiguration());
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        bottomNav = (BottomNavigationView) findViewById(R.id.bottomNav);
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Every item other than the dashboard and videos items opens a new simulator;
                // returning true lets the tapped item show as selected.
                if (item.getItemId() == R.id.nav_dashboard) {
                    goDashboard();
                } else if (item.getItemId() == R.id.nav_videos) {
                    goVideoList();
                } else {
                    showTab(SimulatorFragment.newInstance(), R.id.nav_simulator);
                }
                return true;
            }
        });
        findViewById(R.id.webClose).setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                closeWebPage();
            }
        });

        // Only on a fresh start: after a recreation the fragment manager restores the screen that
        // was shown, which a replace here would throw away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, WelcomeFragment.newInstance(true), WelcomeFragment.TAG)
                    .commit();
        }
    }

    /**
     * Clears the back stack and shows the fragment as the content of a bottom navigation tab.
     */
    private void showTab(final Fragment fragment, final int navItemId) {
        runOnUiThread(new Runnable() {
            public void run() {
                FragmentManager fm = getSupportFragmentManager();
                // With a null name and POP_BACK_STACK_INCLUSIVE every back-stack entry is popped,
                // so a tab starts with an empty back stack.
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // commitAllowingStateLoss keeps a transaction started by a late callback, after
                // the activity has saved its state, from throwing.
                fm.beginTransaction().replace(R.id.content, fragment, fragment.getClass().getSimpleName()).commitAllowingStateLoss();
                // Checks the matching nav item so the bar agrees with the content when the tab was
                // opened from code.
                bottomNav.getMenu().findItem(navItemId).setChecked(true);
            }
        });
    }

    public void goSignedOut() {
        Log.w(TAG, "goSignedOut()");
        runOnUiThread(new Runnable() {
            public void run() {
                FragmentManager fm = getSupportFragmentManager();
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.beginTransaction().replace(R.id.content, WelcomeFragment.newInstance(false), WelcomeFragment.TAG).commitAllowingStateLoss();
            }
        });
    }

    public void goDashboard() {
        Log.w(TAG, "goDashboard()");
        showTab(DashboardFragment.newInstance(), R.id.nav_dashboard);
        // The camera profile step follows the sign-up flow once
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // The camera step runs once: it needs the welcome-visited flag set and no camera brand
        // saved, and the flag is cleared before the screen opens. showTab and showScreen both go
        // through runOnUiThread, so the camera screen lands on top of the dashboard in call order.
        if (prefs.getBoolean(SettingsFragment.SETTINGS_WELCOME_VISITED, false) && prefs.getString(SettingsFragment.SETTINGS_CAMERA_BRAND, null) == null) {
            prefs.edit().putBoolean(SettingsFragment.SETTINGS_WELCOME_VISITED, false).apply();
            showScreen(CameraFragment.newInstance(null));
        }
    }

    public void goVideoList() {
        showTab(VideoListFragment.getNewInstance(Playlist.VIDEOS_BEGINNER, true, false), R.id.nav_videos);
    }

    /**
     * Shows the fragment over the current content, on the back stack.
     */
    private void showScreen(final Fragment fragment) {
        runOnUiThread(new Runnable() {
            public void run() {
                String tag = fragment.getClass().getSimpleName();
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
            }
        });
    }

    public void toggleBottomNav(boolean show) {
        if (bottomNav != null) {
            bottomNav.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With null, the user last signed in on this device and not signed out, or null.
     */
    public CognitoUser getCognitoUser(String email) {
        return email == null ? userPool.getCurrentUser() : userPool.getUser(email);
    }

    @Override
    public void onFragmentInteraction(Fragment fragment, Object message) {
        // Only "NEXT" from the register or reset screen and VideoItem messages are handled, and
        // anything else is ignored. A finished registration opens the skill-level screen as the
        // dashboard tab, and a video autoplays only when it was picked from a VideoListFragment in
        // playlist-tab mode.
        if ("NEXT".equals(message) && fragment instanceof RegisterFragment) {
            showTab(SkillLevelFragment.newInstance(SkillLevelFragment.MODE_WELCOME), R.id.nav_dashboard);
        } else if ("NEXT".equals(message) && fragment instanceof ResetPasswordFragment) {
            goDashboard();
        } else if (message instanceof VideoItem) {
            boolean autoPlay = fragment instanceof VideoListFragment
                    && VideoListFragment.MODE_PLAYLIST_TAB.equals(((VideoListFragment) fragment).getMode());
            showScreen(VideoFragment.newInstance((VideoItem) message, autoPlay));
        }
    }

    private int getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.w(TAG, "version err", e);
            // A failed lookup yields 0, which saveCurrentAppVersion stores and userNeedsUpgrade
            // reads as older than 11.
            return 0;
        }
    }

    public void saveCurrentAppVersion() {
        getSharedPreferences("prefs", MODE_PRIVATE).edit().putInt(SettingsFragment.SETTINGS_APP_VERSION, getAppVersion()).apply();
    }

    /**
     * True when an older version of the app saved its version; nothing saved means a new install.
     */
    public boolean userNeedsUpgrade() {
        int saved = getSharedPreferences("prefs", MODE_PRIVATE).getInt(SettingsFragment.SETTINGS_APP_VERSION, UPGRADE_VERSION);
        // With UPGRADE_VERSION 11, a saved 10 means an upgrade is due, and a saved 11 or higher
        // means none is.
        return saved < UPGRADE_VERSION;
    }

    public void startUpgrade(int version) {
        Log.w(TAG, "startUpgrade() to " + version);
        // The version is only logged; the upgrade opens the registration welcome screen as the
        // dashboard tab.
        showTab(RegisterWelcomeFragment.newInstance(true), R.id.nav_dashboard);
    }

    public void showWebPage(String title, String url) {
        ((TextView) findViewById(R.id.webTitle)).setText(title);
        ((WebView) findViewById(R.id.webView)).loadUrl(url);
        // The fragment in the content container stays in place while hidden, so closing the page
        // shows it again unchanged.
        findViewById(R.id.content).setVisibility(View.GONE);
        findViewById(R.id.webLayout).setVisibility(View.VISIBLE);
    }

    private void closeWebPage() {
        findViewById(R.id.webLayout).setVisibility(View.GONE);
        findViewById(R.id.content).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // An open web page takes Back first; Back reaches the fragments only once the page is
        // closed.
        if (findViewById(R.id.webLayout).getVisibility() == View.VISIBLE) {
            closeWebPage();
        } else {
            // A lesson left with Back keeps its progress
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content);
            if (shown instanceof VideoFragment) {
                ((VideoFragment) shown).updateVideoProgress();
            }
            // With nothing on the back stack, as after any showTab, this finishes the activity.
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of the activity's own requests (Facebook log-in) belong to the welcome screen
        Fragment welcome = getSupportFragmentManager().findFragmentByTag(WelcomeFragment.TAG);
        // The support fragment manager puts a fragment's index in the upper 16 bits of the request
        // codes it starts. Only codes whose upper half is zero came from the activity itself and
        // are handed to the welcome screen: a code of 100 is passed on, while 65636 is not,
        // because 65636 >> 16 = 1.
        if ((requestCode >> 16) == 0 && welcome != null) {
            welcome.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content);
        // Only a VideoListFragment is told about the change; other screens get nothing beyond the
        // framework's own handling.
        if (shown instanceof VideoListFragment) {
            ((VideoListFragment) shown).onConfigChanged();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tapped notification: open the screen it names when signed in
        setIntent(intent);
        // setIntent comes first because goNotificationScreen reads getIntent, and the screen opens
        // only when a current user is remembered on this device.
        if (getCognitoUser(null) != null) {
            goNotificationScreen();
        }
    }

    /**
     * Opens the screen that the notification which started or last reached the activity names.
     */
    public void goNotificationScreen() {
        // Only a "video" screen extra is acted on. LoginFragment calls this right after
        // goDashboard, so a notification that launched the app before sign-in is acted on once the
        // user signs in.
        if ("video".equals(getIntent().getStringExtra("screen"))) {
            goVideoList();
        }
    }

    public void trackPageView(String screenName) {
        firebaseAnalytics.setCurrentScreen(this, screenName, null);
    }

    public void trackEvent(String category, String action, String label) {
        // The category becomes the Firebase event name, and action and label are sent as its
        // parameters.
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        firebaseEvent(category, params);
    }

    public void firebaseEvent(String event, Bundle params) {
        firebaseAnalytics.logEvent(event, params);
    }

    public void setFireBaseUserProperty(String name, String value) {
        firebaseAnalytics.setUserProperty(name, value);
    }

    public void setSalesForceProperties(HashMap<String, Object> properties) {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            // Each value is sent as its String.valueOf text, so a null value arrives as "null".
            setSalesForceProperty(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public void setSalesForceProperty(String name, String value) {
        MarketingCloudContact.get(this).setAttribute(name, value);
    }
}
