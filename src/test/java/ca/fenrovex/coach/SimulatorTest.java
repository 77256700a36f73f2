/*
 * Robolectric tests drive the simulator screen of MainActivity through its real views. Each test
 * signs in, opens the simulator tab and answers the welcome dialog, then taps buttons, drags
 * slider notches and answers dialogs. Results are read back from view text, text colour,
 * visibility and drawable resource ids. The private helpers build on one another: open sets the
 * activity and sim fields that view, tap, drag and every reader use, so each test calls open
 * first. dialog always returns the latest dialog Robolectric recorded, so answer and
 * text(dialog(), ...) act on whichever dialog opened last.
 */
package ca.fenrovex.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SimulatorTest {

    private static final String PHOTOS = "http://www.simulator-photos.example/images/photos/";
    /**
     * Overlay views in aperture, shutter, ISO order; locks() turns them into a three-character
     * string such as "L-L", where L marks a visible overlay over that slider.
     */
    private static final int[] OVERLAYS = {R.id.apertureOverlay, R.id.shutterOverlay, R.id.isoOverlay};
    private MainActivity activity;
    private SimulatorFragment sim;

    /**
     * The flag becomes the never-show tick on the welcome dialog, which is answered with its
     * right-hand button.
     */
    private void open(boolean neverShowIntro) {
        activity = Harness.launchSignedIn(Harness.newEmail());
        activity.findViewById(R.id.nav_simulator).performClick();
        Harness.waitForScreen(activity, SimulatorFragment.class);
        Harness.idle(600);
        sim = (SimulatorFragment) Harness.shown(activity);
        // Fails early if the latest dialog is not the welcome dialog, before answer clicks
        // anything on it.
        assertEquals(activity.getString(R.string.sim_welcome_title), text(dialog(), R.id.dialogTitle));
        answer(R.id.buttonRight, neverShowIntro);
    }

    private View view(int id) {
        return sim.getView().findViewById(id);
    }

    /**
     * A Dialog argument is searched through the dialog and anything else, null in these tests,
     * through the fragment's view; the id must name a TextView or the cast throws.
     */
    private String text(Object from, int id) {
        View v = from instanceof Dialog ? ((Dialog) from).findViewById(id) : view(id);
        return ((TextView) v).getText().toString();
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private void tap(int id) {
        view(id).performClick();
        Harness.idle(700);
    }

    /**
     * The checkbox is set before the click, so the choice is recorded when the button closes the
     * dialog.
     */
    private void answer(int button, boolean neverShow) {
        ((CheckBox) dialog().findViewById(R.id.checkNeverShow)).setChecked(neverShow);
        dialog().findViewById(button).performClick();
        Harness.idle(700);
    }

    /**
     * The release x is the left edge of the slider child whose text equals stop; with duplicates
     * the last match wins, and with no match x stays 0, the slider's left end.
     */
    private void drag(int notchId, int sliderId, String stop) {
        View notch = view(notchId);
        ViewGroup slider = (ViewGroup) view(sliderId);
        int x = 0;
        for (int i = 0; i < slider.getChildCount(); i++) {
            if (stop.equals(((TextView) slider.getChildAt(i)).getText().toString())) {
                x = slider.getChildAt(i).getLeft();
            }
        }
        // Only a down event at the notch's current x and an up event at the target x are sent,
        // with y fixed at 5 and no move events, so the drop position comes from the ACTION_UP
        // coordinate alone.
        notch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, notch.getX(), 5, 0));
        notch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        Harness.idle(300);
    }

    /**
     * Drags always run in aperture, shutter, ISO order, one slider after another.
     */
    private void set(String aperture, String shutter, String iso) {
        drag(R.id.aperture_notch, R.id.aperture_slider, aperture);
        drag(R.id.shutter_notch, R.id.shutter_slider, shutter);
        drag(R.id.iso_notch, R.id.iso_slider, iso);
    }

    /**
     * The selected stop is the child whose text is opaque white (ARGB 0xFFFFFFFF); if none is
     * white this returns null, which settings() would print as "null".
     */
    private String selected(int sliderId) {
        ViewGroup slider = (ViewGroup) view(sliderId);
        for (int i = 0; i < slider.getChildCount(); i++) {
            TextView stop = (TextView) slider.getChildAt(i);
            if (stop.getCurrentTextColor() == 0xFFFFFFFF) {
                return stop.getText().toString();
            }
        }
        return null;
    }

    private String settings() {
        return selected(R.id.aperture_slider) + " " + selected(R.id.shutter_slider) + " " + selected(R.id.iso_slider);
    }

    /**
     * Joins the selected exposure stop with the meter text, giving for example "-1 Exposure:
     * underexposed".
     */
    private String meter() {
        return selected(R.id.exposure_slider) + " " + text(null, R.id.exposureText);
    }

    /**
     * Reads, through the Robolectric shadow, the resource id the ImageView's drawable was built
     * from, so tests can compare it with R.drawable ids.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private String locks() {
        String s = "";
        for (int id : OVERLAYS) {
            s += view(id).getVisibility() == View.VISIBLE ? "L" : "-";
        }
        return s;
    }

    /**
     * Answers the mode tip with never-show ticked, so later taps on the same mode raise no tip.
     */
    private void mode(int id) {
        tap(id);
        answer(R.id.button, true);
    }

    /**
     * Parses "mm:ss" as minutes times 60 plus seconds, so "01:05" gives 65; text without a colon
     * throws.
     */
    private int seconds() {
        String[] t = text(null, R.id.timerText).split(":");
        return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
    }

    private void shoot() {
        tap(R.id.cameraButton);
        Harness.idle(1000);
    }

    /**
     * Answers the opening dialog, then for each of the six steps checks the numbered title and
     * shoots without moving any slider, so the default settings are judged every time.
     */
    private void runChallenge() {
        answer(R.id.button, false);
        for (int i = 1; i <= 6; i++) {
            assertEquals(i + ". " + activity.getResources().getStringArray(R.array.challenges_title_array)[i - 1], text(dialog(), R.id.dialogTitle));
            answer(R.id.button, false);
            shoot();
        }
    }

    @Test
    public void modeTipShowsUntilNeverShowTickedAndLocksSliders() {
        open(true);
        int[] modes = {R.id.modeTv, R.id.modeAv, R.id.modeM};
        int[] titles = {R.string.sim_shutter_priority_title, R.string.sim_aperture_priority_title, R.string.sim_manual_title};
        // Expected locks per mode: Tv locks aperture and ISO, Av locks shutter and ISO, and M
        // locks none.
        String[] locks = {"L-L", "-LL", "---"};
        for (int m = 0; m < 3; m++) {
            // Round 0 shows the tip and answers unticked, round 1 shows it again and ticks
            // never-show, and round 2 must raise no new dialog.
            for (int round = 0; round < 3; round++) {
                Dialog before = dialog();
                tap(modes[m]);
                assertEquals(locks[m], locks());
                if (round < 2) {
                    assertNotSame(before, dialog());
                    assertEquals(activity.getString(titles[m]), text(dialog(), R.id.dialogTitle));
                    answer(R.id.button, round == 1);
                } else {
                    assertSame(before, dialog());
                }
            }
        }
        // Leaving for the dashboard and coming back must raise no new dialog, so neither the
        // welcome tick nor the mode ticks are reset by changing screens.
        Dialog before = dialog();
        activity.findViewById(R.id.nav_dashboard).performClick();
        Harness.idle(700);
        activity.findViewById(R.id.nav_simulator).performClick();
        Harness.idle(1000);
        assertSame(before, dialog());
    }

    @Test
    public void movingStopUpdatesMeterAndPriorityModesSolveDependentSliders() {
        open(false);
        drag(R.id.aperture_notch, R.id.aperture_slider, "8.0");
        assertEquals("8.0 1/60 400", settings());
        assertEquals("-1 Exposure: underexposed", meter());
        mode(R.id.modeTv);
        drag(R.id.shutter_notch, R.id.shutter_slider, "1/15");
        assertEquals("11 1/15 400", settings());
        assertEquals("0 Exposure: good", meter());
        mode(R.id.modeAv);
        // Av solves the shutter: 11 to 22 is two stops less light, matched by 1/15 to 1/4, two
        // stops longer, so the meter stays at 0.
        drag(R.id.aperture_notch, R.id.aperture_slider, "22");
        assertEquals("22 1/4 400", settings());
        assertEquals("0 Exposure: good", meter());
    }

    @Test
    @Config(qualifiers = "h720dp") // a phone's height leaves room for the photo
    public void cameraButtonShowsPhotoWithSuccessIconAndDescriptions() {
        open(false);
        tap(R.id.cameraButton);
        ViewPager pager = (ViewPager) view(R.id.imagePager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(1, pager.getAdapter().getCount());
        // The first practice shot is stored at index 0 of challengeResults; its file name begins
        // with the ISO and then the shutter.
        assertEquals(PHOTOS + "400_ISO_60_0005.jpg", sim.challengeResults.get(0).photoUrl);
        ImageView photo = (ImageView) view(R.id.serverImage);
        // Waits until the photo has loaded as a bitmap with a nonzero width.
        Harness.waitFor("photo", () -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() > 0);
        assertEquals(R.drawable.check, icon(R.id.dismissServerPhoto));
        assertEquals("good|Shallow depth of field: the background is blurred.|Slow shutter: moving subjects blur until they almost vanish.",
                text(null, R.id.exposureDescription) + "|" + text(null, R.id.apertureDescription) + "|" + text(null, R.id.shutterDescription));
        // While the photo shows, all three sliders are locked and the gallery and camera row is
        // hidden; dismissing the photo restores both.
        assertEquals("LLL", locks());
        assertEquals(View.GONE, view(R.id.galleryAndCameraLayout).getVisibility());
        tap(R.id.dismissServerPhoto);
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.galleryAndCameraLayout).getVisibility());
        assertEquals("---", locks());
    }

    @Test
    public void challengeRunsSixStepsThenDoneDialogResultsTryAgainAndExit() {
        open(false);
        tap(R.id.startChallenge);
        assertEquals("Challenge mode", text(null, R.id.mainTitle));
        assertEquals(activity.getString(R.string.sim_challenge), text(dialog(), R.id.dialogTitle));
        answer(R.id.button, false);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.dialogImage).getVisibility());
        answer(R.id.button, false);
        assertEquals("1. Take a well-exposed photo.", text(null, R.id.challengeDescription));
        // Timer reading taken at the start of step 1, used as the base for the later time checks.
        int start = seconds();
        tap(R.id.helpHint);
        Harness.idle(1000);
        ViewGroup tip = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        String shown = "";
        for (int i = 0; i < tip.getChildCount(); i++) {
            shown += tip.getChildAt(i) instanceof TextView ? ((TextView) tip.getChildAt(i)).getText() : "";
        }
        assertEquals("EXPOSURE\n\nMove any slider until the exposure meter sits on 0.", shown);
        int hinted = seconds() - start;
        // Opening the hint must add between 30 and 35 seconds to the timer; the upper bound leaves
        // room for time that passes during the waits.
        assertTrue(hinted >= 30 && hinted < 36);
        tap(R.id.targetPhoto);
        assertEquals("1. Take a well-exposed photo.", text(dialog(), R.id.dialogTitle));
        answer(R.id.button, false);
        Harness.idle(1000);
        // After the repeated step dialog, at least 40 seconds have passed since start.
        assertTrue(seconds() - start >= 40);
        shoot();
        answer(R.id.button, false);
        tap(R.id.exitChallenge);
        assertEquals("Practice", text(null, R.id.mainTitle));
        assertEquals(View.GONE, view(R.id.timerTextLayout).getVisibility());
        tap(R.id.startChallenge);
        runChallenge();
        String done = text(dialog(), R.id.dialogMessage);
        // With the sliders never moved, exactly one of the six steps is judged right.
        assertTrue(done, done.matches("Your time: \\d\\d min \\d\\d s. You got 1 of 6 photos right."));
        dialog().findViewById(R.id.tryAgainButton).performClick();
        Harness.idle(700);
        runChallenge();
        dialog().findViewById(R.id.resultsButton).performClick();
        Harness.idle(700);
        ViewGroup dots = (ViewGroup) view(R.id.resultDots);
        assertEquals(6, dots.getChildCount());
        assertEquals(6, ((ViewPager) view(R.id.imagePager)).getAdapter().getCount());
        assertEquals("1", text(null, R.id.challengeNumber));
        assertEquals(R.drawable.check, icon(R.id.dismissServerPhoto));
        // Selecting the second dot moves the pager to item 1, shows number 2 with the reject icon,
        // and swaps the filled circle onto that dot while the first dot keeps only a border.
        dots.getChildAt(1).performClick();
        Harness.idle(700);
        assertEquals("2", text(null, R.id.challengeNumber));
        assertEquals(R.drawable.reject, icon(R.id.dismissServerPhoto));
        assertEquals(1, ((ViewPager) view(R.id.imagePager)).getCurrentItem());
        assertEquals(R.drawable.grey_circle_solid, shadowOf(dots.getChildAt(1).findViewById(R.id.circle).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.grey_circle_border, shadowOf(dots.getChildAt(0).findViewById(R.id.circle).getBackground()).getCreatedFromResId());
        tap(R.id.exitChallenge);
        assertEquals("Practice", text(null, R.id.mainTitle));
        // Exiting hides the dots and the pager and shows the start button again.
        assertEquals(View.GONE, dots.getVisibility());
        assertEquals(View.GONE, view(R.id.imagePager).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.startChallenge).getVisibility());
    }

    @Test
    public void meterTruncatesEstimateToWholeStopsAndClampsAtThree() {
        open(false);
        drag(R.id.aperture_notch, R.id.aperture_slider, "2.8");
        assertEquals("+1 Exposure: overexposed", meter());
        drag(R.id.shutter_notch, R.id.shutter_slider, "1/15");
        assertEquals("+3 Exposure: very overexposed", meter());
        drag(R.id.aperture_notch, R.id.aperture_slider, "4.0");
        assertEquals("+2 Exposure: very overexposed", meter());
        set("11", "1/60", "400");
        assertEquals("-2 Exposure: very underexposed", meter());
        drag(R.id.aperture_notch, R.id.aperture_slider, "22");
        // Readings beyond three stops are clamped: 22 is two stops darker than 11, which read -2,
        // yet the meter shows -3.
        assertEquals("-3 Exposure: very underexposed", meter());
    }

    @Test
    public void shutterPriorityChangesIsoWhenNoApertureFits() {
        open(false);
        mode(R.id.modeTv);
        drag(R.id.shutter_notch, R.id.shutter_slider, "1s");
        // Shutter priority at 1s: even 22 lets in too much light at ISO 400, so ISO drops to 200.
        assertEquals("22 1s 200", settings());
        drag(R.id.shutter_notch, R.id.shutter_slider, "1/4000");
        // At 1/4000 even 2.8 is too dark at ISO 400, so ISO rises to 6400 and the meter reads 0.
        assertEquals("2.8 1/4000 6400", settings());
        assertEquals("0 Exposure: good", meter());
    }

    @Test
    public void eachChallengeJudgesExposureAndItsOwnStop() {
        open(false);
        tap(R.id.startChallenge);
        answer(R.id.button, false);
        // Steps 3 and 6 use the same settings but expect check and reject, so each step is judged
        // on its own stop as well as on exposure.
        String[][] steps = {{"8.0", "1/60", "400"}, {"2.8", "1/4000", "6400"}, {"2.8", "1/1000", "1600"},
                {"4.0", "1/1000", "3200"}, {"16", "1/4", "400"}, {"2.8", "1/1000", "1600"}};
        int[] icons = {R.drawable.reject, R.drawable.check, R.drawable.check, R.drawable.check, R.drawable.reject, R.drawable.reject};
        for (int i = 0; i < 6; i++) {
            // Dismisses the current step's dialog before the sliders are set.
            answer(R.id.button, false);
            set(steps[i][0], steps[i][1], steps[i][2]);
            tap(R.id.cameraButton);
            // The overlay icon is read at once after the shot, before the wait that moves on to
            // the next step.
            assertEquals(icons[i], icon(R.id.challengeOverlayImage));
            Harness.idle(1000);
        }
        assertTrue(text(dialog(), R.id.dialogMessage).endsWith("You got 3 of 6 photos right."));
    }

    @Test
    public void photoNameMapsShutterAndApertureToFileName() {
        open(false);
        set("2.8", "1/4", "1600");
        tap(R.id.cameraButton);
        assertEquals(PHOTOS + "1600_ISO_4_0002.jpg", sim.challengeResults.get(0).photoUrl);
        tap(R.id.dismissServerPhoto);
        drag(R.id.shutter_notch, R.id.shutter_slider, "1s");
        tap(R.id.cameraButton);
        // Practice mode keeps the latest shot at index 0, and only the shutter part of the name
        // changes when the shutter moves to 1s.
        assertEquals(PHOTOS + "1600_ISO_07_0001.jpg", sim.challengeResults.get(0).photoUrl);
    }
}
