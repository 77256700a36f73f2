/*
 * Robolectric tests of the main activity's screen flow. A cold launch must land on the welcome
 * screen with the splash hidden and no bottom bar. A signed-in user must move between tabs through
 * the bottom navigation without stacking screens.
 */
package ca.fenrovex.coach;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsSplashThenWelcomeButtons() {
        MainActivity activity = Harness.launch();
        Harness.waitForScreen(activity, WelcomeFragment.class);
        View view = Harness.shown(activity).getView();
        assertEquals(View.GONE, view.findViewById(R.id.splashLayout).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.welcomeLayout).getVisibility());
        // The bottom bar stays hidden before sign-in; bottomNavigationSwitchesTabs checks that it
        // shows once the dashboard is up.
        assertEquals(View.GONE, activity.findViewById(R.id.bottomNav).getVisibility());
    }

    @Test
    public void bottomNavigationSwitchesTabs() {
        MainActivity activity = Harness.launchSignedIn(Harness.newEmail());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomNav).getVisibility());
        activity.findViewById(R.id.nav_videos).performClick();
        Harness.waitForScreen(activity, VideoListFragment.class);
        assertEquals(VideoListFragment.MODE_VIDEOS_TAB, ((VideoListFragment) Harness.shown(activity)).getMode());
        activity.findViewById(R.id.nav_simulator).performClick();
        Harness.waitForScreen(activity, SimulatorFragment.class);
        activity.findViewById(R.id.nav_dashboard).performClick();
        Harness.waitForScreen(activity, DashboardFragment.class);
        // Tab taps replace the content rather than push it, so after three taps the back stack is
        // still empty.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
