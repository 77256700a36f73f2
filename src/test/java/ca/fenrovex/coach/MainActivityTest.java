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
        assertEquals(View.GONE, activity.findViewById(R.id.bottomNav).getVisibility());
    }

    @Test
    public void logInReachesDashboardWithBottomNavigation() {
        MainActivity activity = Harness.launchSignedIn(Harness.newEmail());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomNav).getVisibility());
    }
}
