/*
 * End-to-end Robolectric tests of sign-up, of the onboarding steps (skill level, welcome, starter
 * playlist, camera, purchase dates, interests) and of the settings screens. Each test registers or
 * logs in a fresh account through Harness, drives views by id, then checks up to three places a
 * choice lands: the app's "prefs" SharedPreferences, the user attributes in the Cognito pool, and
 * the CRM contacts and playlists recorded by Harness.SERVER. Remote writes happen on network
 * threads, so pool and CRM checks go through waitCognito and waitCrm, which poll while idling the
 * main looper; local preferences are read directly. A Next or Save button counts as armed only
 * when it has a click listener.
 */
package ca.fenrovex.coach;

import static ca.fenrovex.coach.Harness.view;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.google.gson.JsonObject;

import ca.fenrovex.coach.util.Network;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    // As on Android, a spinner reports a selection at its next layout, not inside setSelection
    @BeforeClass
    public static void realSpinners() {
        // Must be set before the first activity of the class is built; the 400 ms idle in select
        // is what lets that layout, and so the selection listener, run.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void shadowSpinners() {
        // Cleared so later test classes in the same run get Robolectric's default spinner
        // behaviour back.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void signUpSavesSkillGreetsByNameAndSavesTheStarterPlaylist() throws Exception {
        final String email = Harness.newEmail();
        MainActivity a = signUp(email);
        // signUp has already pressed the right button of the dialog shown after account creation;
        // that dialog is still the latest one, so its message can be read here.
        assertEquals("Your account has been created.", text(ShadowDialog.getLatestDialog(), R.id.dialogMessage));
        Harness.click(a, R.id.intermediate);
        assertEquals(View.VISIBLE, view(a, R.id.intermediateOverlay).getVisibility());
        Harness.click(a, R.id.nextButton);
        Harness.waitForScreen(a, RegisterWelcomeFragment.class);
        assertEquals("Welcome, Ann!", text(a, R.id.textWelcomeName));
        // The skill is written to preferences at once, while the pool attribute and the CRM field
        // follow over the network and need polling.
        assertEquals("Intermediate", prefs().getString("custom:camera_skill", null));
        waitCognito("custom:camera_skill", "Intermediate");
        // Compared as the JSON text of the field, so after choosing Intermediate the contact's
        // skill_level must read exactly {"id":1633}.
        waitCrm(email, "skill_level", "{\"id\":1633}");
        Harness.click(a, R.id.nextButton);
        RecyclerView list = rows(a);
        assertEquals(asList("Shutter speed basics", "Reading the histogram", "Metering modes"), names(list));
        // Tapping the first row takes that video off the list and shows its add button; only the
        // two rows left are saved below.
        list.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.addButton).getVisibility());
        // Kept so it can still be called after the playlist screen has been replaced.
        RegisterPlaylistFragment starter = (RegisterPlaylistFragment) Harness.shown(a);
        Harness.click(a, R.id.nextButton);
        // The server's playlist for the e-mail must hold exactly the two remaining ids, in list
        // order.
        Harness.waitFor("saved playlist", () -> Harness.SERVER.playlist(email).equals(asList("5004", "5005")));
        Harness.waitForScreen(a, CameraFragment.class);
        starter.onPlaylistChanged(); // a late change reaches the starter list once it is gone
        a.onBackPressed();
        Harness.waitForScreen(a, DashboardFragment.class);
        // Leaving onboarding stores 11 as the app version;
        // olderVersionIsWelcomedBackToAStarterPlaylist starts from 10 and expects the same value
        // at its end.
        assertEquals(11, prefs().getInt("SETTINGS_APP_VERSION", 0));
    }

    @Test
    public void emptiedStarterListOffersAnotherLevelOrAsksForAVideo() throws Exception {
        MainActivity a = signUp(Harness.newEmail());
        Harness.click(a, R.id.beginner);
        RecyclerView list = starterList(a);
        // Removing every starter video opens a prompt to change the skill level, and Next loses
        // its listener while the list is empty.
        Dialog prompt = emptyList(list);
        assertEquals(a.getString(R.string.change_skill_level_prompt), text(prompt, R.id.dialogMessage));
        assertFalse(view(a, R.id.nextButton).isClickable());
        // Declining the prompt with the left button brings a second dialog asking for a video,
        // with its left button hidden.
        prompt.findViewById(R.id.buttonLeft).performClick();
        Dialog pick = ShadowDialog.getLatestDialog();
        assertEquals("Please choose at least one video for your playlist.", text(pick, R.id.dialogMessage));
        assertEquals(View.GONE, pick.findViewById(R.id.buttonLeft).getVisibility());
        pick.findViewById(R.id.buttonRight).performClick();
        // Re-adding one video arms Next; removing it again disarms Next but opens no new dialog,
        // so the latest dialog is still the same one.
        list.getChildAt(1).performClick();
        assertTrue(view(a, R.id.nextButton).isClickable());
        list.getChildAt(1).performClick();
        assertSame(pick, ShadowDialog.getLatestDialog());
        assertFalse(view(a, R.id.nextButton).isClickable());

        // Back returns to the skill screen with Beginner still chosen, so starterList can walk the
        // same path again.
        Harness.click(a, R.id.backButton);
        Harness.waitForScreen(a, SkillLevelFragment.class);
        // This time the prompt's right button is taken, which must lead back to the skill screen.
        emptyList(starterList(a)).findViewById(R.id.buttonRight).performClick();
        Harness.idle(700);
        Harness.waitForScreen(a, SkillLevelFragment.class);
    }

    @Test
    public void eachLevelListsItsOwnStarterVideos() throws Exception {
        String email = Harness.newEmail();
        MainActivity a = signUp(email);
        Harness.click(a, R.id.beginner);
        // Beginner lists three starter videos and sets skill_level {"id":1632} in the CRM.
        assertEquals(asList("Holding your camera", "Shutter speed basics", "Aperture and depth of field"), names(starterList(a)));
        waitCrm(email, "skill_level", "{\"id\":1632}");
        Harness.click(a, R.id.backButton);
        Harness.waitForScreen(a, SkillLevelFragment.class);
        Harness.click(a, R.id.advanced);
        // Advanced has no starter videos at all, so names returns an empty list, yet the CRM still
        // gets its own skill_level value.
        assertEquals(new ArrayList<String>(), names(starterList(a)));
        waitCrm(email, "skill_level", "{\"id\":1634}");
    }

    @Test
    public void olderVersionIsWelcomedBackToAStarterPlaylist() throws Exception {
        final String email = Harness.newEmail();
        // The log-in starts from stored app version 10 and an already stored camera brand; from
        // these the test expects the welcome-back screen and, after the playlist, the dashboard.
        prefs().edit().putInt("SETTINGS_APP_VERSION", 10).putString("custom:camera_body_brand", "CANON").commit();
        MainActivity a = Harness.logIn(email, null);
        Harness.waitForScreen(a, RegisterWelcomeFragment.class);
        assertEquals("Welcome back, Ann!", text(a, R.id.textWelcomeName));
        // The new account has no skill attribute, and the welcome text reports Beginner.
        assertTrue(text(a, R.id.textWelcomeBody).contains("Your skill level is Beginner"));
        Harness.click(a, R.id.nextButton);
        assertEquals(3, names(rows(a)).size());
        Harness.click(a, R.id.nextButton);
        // None of the three rows is removed, so all three ids are saved in list order.
        Harness.waitFor("saved playlist", () -> Harness.SERVER.playlist(email).equals(asList("5001", "5002", "5003")));
        Harness.waitForScreen(a, DashboardFragment.class);
        // An extra second of looper time gives any delayed step the chance to leave the dashboard
        // before the check.
        Harness.idle(1000);
        assertTrue(Harness.shown(a) instanceof DashboardFragment);
        assertEquals(11, prefs().getInt("SETTINGS_APP_VERSION", 0));
    }

    @Test
    public void cameraStepWithAnotherBrandAsksDatesAndInterests() throws Exception {
        String email = Harness.newEmail();
        MainActivity a = cameraStep(email);
        // Camera brand position 4 is what the pool ends up holding as OTHER, with the model typed
        // into otherCameraModelText; lens brand position 4 is stored as NO LENS.
        select(a, R.id.cameraBrandSpinner, 4);
        type(a, R.id.otherCameraModelText, "X100");
        select(a, R.id.lensBrandSpinner, 4);
        Harness.click(a, R.id.nextButton);
        Harness.waitForScreen(a, CameraDatesFragment.class);
        // Both purchase questions need an answer before Next works;
        // purchaseDatesArmNextOnlyWhenBothAreAnswered traces that rule.
        select(a, R.id.firstSpinner, 1);
        select(a, R.id.lastSpinner, 3);
        Harness.click(a, R.id.nextButton);
        Harness.waitForScreen(a, PhotographyFragment.class);
        Harness.click(a, R.id.pref_travel);
        Harness.click(a, R.id.nextButton);
        Harness.waitForScreen(a, DashboardFragment.class);
        // The typed model and an empty lens model are stored in preferences, while brand and
        // interests are checked in the pool and model, timeframe, first-time flag and interests in
        // the CRM.
        assertEquals("X100", prefs().getString("custom:camera_body", null));
        assertEquals("NO LENS", prefs().getString("custom:camera_lens_brand", null));
        assertEquals("", prefs().getString("custom:camera_lens", null));
        waitCognito("custom:camera_interests", "[\"Travel\"]");
        assertEquals("OTHER", cognito("custom:camera_body_brand"));
        waitCrm(email, "ilc_model", "\"X100\"");
        // The two date answers reach the CRM as purchase_timeframe and first_time_ilc_user, not as
        // raw spinner positions.
        waitCrm(email, "purchase_timeframe", "{\"id\":3}");
        waitCrm(email, "first_time_ilc_user", "true");
        // Interests go to the CRM as a plain comma-joined string, unlike the JSON list kept in the
        // pool.
        waitCrm(email, "ilc_applications", "\"Travel\"");
    }

    @Test
    public void cameraStepLeftWithBackIsNotShownAgain() throws Exception {
        String email = Harness.newEmail();
        MainActivity a = cameraStep(email);
        // Back on the camera step goes to the dashboard, and neither the dashboard tab nor a new
        // launch may bring the camera step back.
        a.onBackPressed();
        Harness.waitForScreen(a, DashboardFragment.class);
        a.findViewById(R.id.nav_dashboard).performClick();
        Harness.idle(700);
        // Each check idles first, so a delayed switch back to the camera screen would already have
        // happened.
        assertTrue(Harness.shown(a) instanceof DashboardFragment);
        MainActivity next = Harness.launch();
        Harness.waitForScreen(next, DashboardFragment.class);
        Harness.idle(700);
        assertTrue(Harness.shown(next) instanceof DashboardFragment);
    }

    @Test
    public void noCameraSkipsTheDatesAndClearsTheLens() throws Exception {
        // A lens model stored beforehand must be cleared once the user reports having no camera.
        prefs().edit().putString("custom:camera_lens", "EF 50mm f/1.8").commit();
        MainActivity a = cameraStep(Harness.newEmail());
        // Camera brand position 5 is stored as NO CAMERA; it hides the lens spinner and the next
        // step skips the dates screen.
        select(a, R.id.cameraBrandSpinner, 5);
        assertEquals(View.GONE, view(a, R.id.lensBrandSpinner).getVisibility());
        Harness.click(a, R.id.nextButton);
        Harness.waitForScreen(a, PhotographyFragment.class);
        assertEquals("NO CAMERA", prefs().getString("custom:camera_body_brand", null));
        assertEquals("", prefs().getString("custom:camera_lens_brand", null));
        assertEquals("", prefs().getString("custom:camera_lens", null));
        Harness.click(a, R.id.pref_food);
        Harness.click(a, R.id.nextButton);
        Harness.waitForScreen(a, DashboardFragment.class);
    }

    @Test
    public void cameraNextNeedsCanonModelsOnly() throws Exception {
        MainActivity a = cameraStep(Harness.newEmail());
        // The steps trace when Next is armed: a camera model alone is not enough, adding a lens
        // model arms it, brand position 1 keeps it armed, lens model back at 0 disarms it, and
        // brand position 5 arms it again.
        assertFalse(armed(a, R.id.nextButton));
        expectNext(a, R.id.cameraModelSpinner, 5, false);
        expectNext(a, R.id.lensModelSpinner, 5, true);
        expectNext(a, R.id.cameraBrandSpinner, 1, true);
        expectNext(a, R.id.lensModelSpinner, 0, false);
        expectNext(a, R.id.cameraBrandSpinner, 5, true);
        select(a, R.id.cameraBrandSpinner, 2);
        type(a, R.id.otherCameraModelText, "A7");
        Harness.click(a, R.id.backButton);
        // Back also stores the current choices: brand position 2 is saved as SONY with the typed
        // model, and the lens brand stays CANON.
        assertEquals("SONY", prefs().getString("custom:camera_body_brand", null));
        assertEquals("A7", prefs().getString("custom:camera_body", null));
        assertEquals("CANON", prefs().getString("custom:camera_lens_brand", null));
    }

    @Test
    public void purchaseDatesArmNextOnlyWhenBothAreAnswered() throws Exception {
        MainActivity a = cameraStep(Harness.newEmail());
        select(a, R.id.cameraBrandSpinner, 3);
        select(a, R.id.lensBrandSpinner, 4);
        Harness.click(a, R.id.nextButton);
        Harness.waitForScreen(a, CameraDatesFragment.class);
        // Next stays disarmed until both purchase spinners are past position 0: last alone fails,
        // both pass, and last back at 0 fails again.
        assertFalse(armed(a, R.id.nextButton));
        expectNext(a, R.id.lastSpinner, 2, false);
        expectNext(a, R.id.firstSpinner, 2, true);
        expectNext(a, R.id.lastSpinner, 0, false);
        select(a, R.id.lastSpinner, 4);
        Harness.click(a, R.id.backButton);
        // The answer picked before Back is stored, then restored when the dates screen opens
        // again, which keeps Next armed.
        Harness.waitForScreen(a, CameraFragment.class);
        Harness.click(a, R.id.nextButton);
        Harness.waitForScreen(a, CameraDatesFragment.class);
        // 400 ms lets the restored selections report through layout before Next is checked.
        Harness.idle(400);
        assertEquals("4", prefs().getString("custom:last_purchase", null));
        assertTrue(armed(a, R.id.nextButton));
    }

    @Test
    public void settingsCameraSaveSendsPurchaseDatesOnlyWhenBothAreAnswered() {
        String email = Harness.newEmail();
        MainActivity a = settings(email);
        Harness.click(a, R.id.cameraLayout);
        Harness.waitForScreen(a, CameraFragment.class);
        Harness.idle(400);
        // Opened from settings, the camera screen shows its edit header and the purchase questions
        // on the same page, and saves with Save instead of Next.
        assertEquals(View.VISIBLE, view(a, R.id.editHeader).getVisibility());
        assertEquals(View.VISIBLE, view(a, R.id.moreInfoLayout).getVisibility());
        select(a, R.id.cameraModelSpinner, 5);
        select(a, R.id.lensModelSpinner, 5);
        // Only the last-purchase question is answered, so the CRM gets the model but no
        // purchase_timeframe, while the answer is still stored locally.
        select(a, R.id.lastSpinner, 2);
        Harness.click(a, R.id.saveButton);
        Harness.waitForScreen(a, SettingsFragment.class);
        String model = prefs().getString("custom:camera_body", null);
        // Model position 5 is read back from preferences instead of being assumed; it only has to
        // start with EOS.
        assertTrue(model.startsWith("EOS"));
        waitCognito("custom:camera_body", model);
        waitCrm(email, "ilc_model", "\"" + model + "\"");
        assertEquals("2", prefs().getString("custom:last_purchase", null));
        // crm returns the last matching contact, so this looks at the contact written by the Save.
        assertFalse(crm(email).toString().contains("purchase_timeframe"));
    }

    @Test
    public void settingsInterestsAreSavedAsAJsonListInTileOrder() {
        String email = Harness.newEmail();
        prefs().edit().putString("custom:camera_interests", "[\"Video\",\"Macro\"]").commit();
        MainActivity a = settings(email);
        Harness.click(a, R.id.photographyLayout);
        Harness.waitForScreen(a, PhotographyFragment.class);
        // Stored Macro shows as the closeup tile, so the tile ids and the saved labels differ.
        assertEquals(View.VISIBLE, view(a, R.id.closeupOverlay).getVisibility());
        assertEquals(View.VISIBLE, view(a, R.id.videoOverlay).getVisibility());
        // Save stays disarmed while the selection matches what was stored.
        assertFalse(armed(a, R.id.saveButton));
        Harness.click(a, R.id.pref_food);
        Harness.click(a, R.id.saveButton);
        Harness.waitForScreen(a, SettingsFragment.class);
        // The stored list Video, Macro is written back in tile order, with the new Food placed
        // between them.
        assertEquals("[\"Macro\",\"Food\",\"Video\"]", prefs().getString("custom:camera_interests", null));
        waitCognito("custom:camera_interests", "[\"Macro\",\"Food\",\"Video\"]");
        waitCrm(email, "ilc_applications", "\"Macro,Food,Video\"");
        Harness.click(a, R.id.photographyLayout);
        Harness.waitForScreen(a, PhotographyFragment.class);
        for (int tile : new int[]{R.id.pref_closeup, R.id.pref_food, R.id.pref_video}) {
            Harness.click(a, tile);
        }
        // Toggling all three tiles leaves nothing chosen, and Save is disarmed for an empty choice
        // just as for an unchanged one.
        assertFalse(armed(a, R.id.saveButton));
    }

    @Test
    public void personalDetailsSaveOnlyWhatChangedAndRefuseAShortPassword() throws Exception {
        String email = Harness.newEmail();
        MainActivity a = settings(email);
        // The first name is changed in preferences only, to show that the form reads preferences
        // and that an unedited field is not sent to the pool.
        prefs().edit().putString("given_name", "Zed").commit();
        personalDetails(a, "Ng");
        type(a, R.id.passwordText, "abc");
        Harness.click(a, R.id.saveButton);
        // A three-letter password is refused with a toast, yet the screen still closes and saves
        // the other edits; the stored password stays as it was.
        assertEquals("Your password must have at least 6 characters.", ShadowToast.getTextOfLatestToast());
        Harness.waitForScreen(a, SettingsFragment.class);
        assertEquals("Ng", prefs().getString("family_name", null));
        assertEquals(Harness.PASSWORD, prefs().getString("password", null));

        personalDetails(a, "Ox");
        // The e-mail field is hidden when editing existing details.
        assertEquals(View.GONE, view(a, R.id.emailText).getVisibility());
        assertEquals("Zed", text(a, R.id.firstNameText));
        Harness.click(a, R.id.saveButton);
        Harness.waitForScreen(a, SettingsFragment.class);
        assertEquals("Ox", prefs().getString("family_name", null));
        // Province position 3 is stored as MB and reaches the CRM as {"id":7}.
        assertEquals("MB", prefs().getString("custom:province", null));
        waitCognito("family_name", "Ox");
        waitCognito("custom:province", "MB");
        // Only changed attributes are sent: given_name stays Ann in the pool although preferences
        // hold Zed.
        assertEquals("Ann", cognito("given_name"));
        waitCrm(email, "province", "{\"id\":7}");
        assertEquals("Ox", crm(email).getAsJsonObject("name").get("last").getAsString());
        assertEquals(Harness.PASSWORD, prefs().getString("password", null));
    }

    @Test
    public void backInSettingsScreensDiscardsChanges() throws Exception {
        MainActivity a = settings(Harness.newEmail());
        // No 700 ms idle follows this click, so back is pressed while the camera screen is still
        // opening.
        view(a, R.id.cameraLayout).performClick();
        Harness.idle(50);
        a.onBackPressed();
        Harness.idle(700); // the camera screen's delayed steps come after it is gone
        Harness.waitForScreen(a, SettingsFragment.class);
        Harness.click(a, R.id.cameraLayout);
        Harness.waitForScreen(a, CameraFragment.class);
        select(a, R.id.cameraBrandSpinner, 5);
        Harness.click(a, R.id.backButton);
        Harness.waitForScreen(a, SettingsFragment.class);
        Harness.click(a, R.id.photographyLayout);
        Harness.waitForScreen(a, PhotographyFragment.class);
        Harness.click(a, R.id.pref_food);
        Harness.click(a, R.id.backButton);
        Harness.waitForScreen(a, SettingsFragment.class);
        personalDetails(a, "Ng");
        Harness.click(a, R.id.backButton);
        Harness.waitForScreen(a, SettingsFragment.class);
        // Back from each screen must leave the stored values as they were: no brand, no interests
        // and the original last name.
        assertNull(prefs().getString("custom:camera_body_brand", null));
        assertNull(prefs().getString("custom:camera_interests", null));
        assertEquals("Lee", prefs().getString("family_name", null));
    }

    @Test
    public void dashboardStoresEachProfileAttributeTheAccountHas() {
        MainActivity a = Harness.launchSignedIn(Harness.newEmail());
        // Writes the skill straight to the pool; opening the dashboard tab must then copy it into
        // preferences.
        Network.saveCognitoAttribute(a, "custom:camera_skill", "Advanced");
        waitCognito("custom:camera_skill", "Advanced");
        a.findViewById(R.id.nav_dashboard).performClick();
        Harness.waitFor("skill from Cognito", () -> "Advanced".equals(prefs().getString("custom:camera_skill", null)));
    }

    @Test
    public void captionsChoiceIsSavedAndCancelKeepsIt() {
        MainActivity a = settings(Harness.newEmail());
        // Captions start at Off; picking position 1 and saving must show English next time, and a
        // cancelled change keeps the stored code en.
        captions(a, "Off", 1, R.id.saveButton);
        captions(a, "English", 2, R.id.cancelButton);
        assertEquals("en", prefs().getString("captions", null));
    }

    @Test
    public void supportOpensTheBrowserAndTermsAndPrivacyOpenTheirPages() {
        MainActivity a = settings(Harness.newEmail());
        assertEquals("Version 2.0", text(a, R.id.versionText));
        Harness.click(a, R.id.supportLayout);
        // Support leaves the app: the next started activity is a VIEW intent for the support page.
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://vendor.example/en/Contact-Support/Consumer", browser.getDataString());
        WebView web = (WebView) a.findViewById(R.id.webView);
        // Terms and privacy load local asset pages into the activity's web view, which covers the
        // content area until closed with its button or with back.
        Harness.click(a, R.id.termsLayout);
        assertEquals("file:///android_asset/terms_en.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Terms of Use", ((TextView) a.findViewById(R.id.webTitle)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.webLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.content).getVisibility());
        a.findViewById(R.id.webClose).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.content).getVisibility());
        Harness.click(a, R.id.privacyLayout);
        assertEquals("file:///android_asset/privacy_en.html", shadowOf(web).getLastLoadedUrl());
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.webLayout).getVisibility());
        assertTrue(Harness.shown(a) instanceof SettingsFragment);
    }

    @Test
    public void removeDownloadsDeletesTheVideoFilesOnly() throws Exception {
        MainActivity a = settings(Harness.newEmail());
        // Only the file named like a downloaded video is removed; another file in the same
        // directory stays.
        File video = new File(a.getFilesDir(), "vid_5001.mp4");
        File other = new File(a.getFilesDir(), "notes.txt");
        assertTrue(video.createNewFile() && other.createNewFile());
        Harness.click(a, R.id.removeOfflineLayout);
        assertFalse(video.exists());
        assertTrue(other.exists());
        assertEquals("Downloaded videos removed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutReturnsToTheWelcomeButtons() {
        MainActivity a = settings(Harness.newEmail());
        Harness.click(a, R.id.logoutLayout);
        Harness.waitForScreen(a, WelcomeFragment.class);
        assertEquals(View.VISIBLE, view(a, R.id.welcomeLayout).getVisibility());
        // Logging out drops the current user, the stored password and every stacked screen.
        assertNull(a.getCognitoUser(null));
        assertNull(prefs().getString("password", null));
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    // helpers -------------------------------------------------------------------------------

    private static SharedPreferences prefs() {
        // Every preference these tests read or seed lives in the single file named prefs.
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void type(MainActivity a, int id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    private static void select(MainActivity a, int spinner, int position) {
        ((Spinner) view(a, spinner)).setSelection(position);
        // 400 ms covers the layout pass that reports the selection under the setting made in
        // realSpinners.
        Harness.idle(400);
    }

    /** Selects a spinner item and checks whether Next then has its listener. */
    private static void expectNext(MainActivity a, int spinner, int position, boolean armed) {
        select(a, spinner, position);
        assertEquals(armed, armed(a, R.id.nextButton));
    }

    private static boolean armed(MainActivity a, int button) {
        // Only the presence of a click listener is checked, not the enabled or clickable state.
        return view(a, button).hasOnClickListeners();
    }

    /** Signs up through the welcome and register screens, up to the skill screen's dialog. */
    private static MainActivity signUp(String email) throws InterruptedException {
        MainActivity a = Harness.launch();
        Harness.click(a, R.id.register_button);
        Harness.waitForScreen(a, RegisterFragment.class);
        Thread.sleep(1100); // edits count from a second (wall clock) after the form is built
        type(a, R.id.firstNameText, "Ann");
        type(a, R.id.lastNameText, "Lee");
        type(a, R.id.emailText, email);
        type(a, R.id.passwordText, Harness.PASSWORD);
        // Both spinners are moved off position 0 so the form can be submitted.
        select(a, R.id.provinceSpinner, 2);
        select(a, R.id.howHearSpinner, 2);
        Harness.click(a, R.id.createAccountButton);
        Harness.waitForScreen(a, SkillLevelFragment.class);
        // 600 ms lets the dialog shown on the skill screen appear before its right button is
        // pressed.
        Harness.idle(600);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonRight).performClick();
        return a;
    }

    private static MainActivity cameraStep(String email) {
        // welcome_visited is set, and with it the log-in of a new account lands on the camera step
        // that the next line waits for.
        prefs().edit().putBoolean("welcome_visited", true).commit();
        MainActivity a = Harness.logIn(email, null);
        Harness.waitForScreen(a, CameraFragment.class);
        Harness.idle(400);
        return a;
    }

    private static MainActivity settings(String email) {
        MainActivity a = Harness.launchSignedIn(email);
        // Settings shows the account details, so the test waits until family_name has been copied
        // from the pool into preferences.
        Harness.waitFor("details from Cognito", () -> prefs().contains("family_name"));
        Harness.click(a, R.id.settingsAction);
        Harness.waitForScreen(a, SettingsFragment.class);
        return a;
    }

    private static void personalDetails(MainActivity a, String lastName) throws InterruptedException {
        Harness.click(a, R.id.personalLayout);
        Harness.waitForScreen(a, RegisterFragment.class);
        // Save is disarmed on opening, as nothing has changed yet.
        assertFalse(armed(a, R.id.saveButton));
        // The same one-second wall-clock wait as in signUp, before edits count.
        Thread.sleep(1100);
        type(a, R.id.lastNameText, lastName);
        select(a, R.id.provinceSpinner, 3);
    }

    /** Opens captions, checks the choice shown, picks another and leaves with the button. */
    private static void captions(MainActivity a, String shown, int pick, int button) {
        Harness.click(a, R.id.captionsLayout);
        Harness.waitForScreen(a, CaptionsFragment.class);
        assertEquals(shown, ((Spinner) view(a, R.id.captionsSpinner)).getSelectedItem().toString());
        select(a, R.id.captionsSpinner, pick);
        Harness.click(a, button);
        Harness.waitForScreen(a, SettingsFragment.class);
    }

    /** From the skill screen with a level chosen, through the welcome to the starter list. */
    private static RecyclerView starterList(MainActivity a) {
        Harness.click(a, R.id.nextButton);
        Harness.waitForScreen(a, RegisterWelcomeFragment.class);
        Harness.click(a, R.id.nextButton);
        return rows(a);
    }

    private static RecyclerView rows(MainActivity a) {
        Harness.waitForScreen(a, RegisterPlaylistFragment.class);
        final RecyclerView list = (RecyclerView) view(a, R.id.recyclerView);
        // The adapter is set once the list data arrives; 100 ms more lets the rows be laid out so
        // getChildAt finds them.
        Harness.waitFor("starter list", () -> list.getAdapter() != null);
        Harness.idle(100);
        return list;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads the laid-out child rows in order, so the names follow the list order.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nameView)).getText().toString());
        }
        return names;
    }

    /** Takes every video off the starter list and returns the dialog that follows. */
    private static Dialog emptyList(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each click takes a row off the list; once every row is clicked the list is empty and
            // the prompt appears.
            list.getChildAt(i).performClick();
        }
        return ShadowDialog.getLatestDialog();
    }

    /** An attribute of the signed-in user in the stand-in pool. */
    private static String cognito(String name) {
        final Map<String, String> attributes = new HashMap<>();
        // getDetails is the blocking call of the Cognito SDK, so the handler has filled the map
        // before the attribute is read below.
        new CognitoUserPool(RuntimeEnvironment.getApplication(), "", "", "", new ClientConfiguration())
                .getCurrentUser().getDetails(new GetDetailsHandler() {
                    public void onSuccess(CognitoUserDetails details) {
                        attributes.putAll(details.getAttributes().getAttributes());
                    }

                    public void onFailure(Exception e) {
                        throw new AssertionError(e);
                    }
                });
        // An attribute the user does not have comes back as null.
        return attributes.get(name);
    }

    private static void waitCognito(final String name, final String value) {
        // Polls through Harness.waitFor, so a value that never arrives fails after 10 seconds with
        // the attribute name in the message.
        Harness.waitFor("Cognito " + name, () -> value.equals(cognito(name)));
    }

    /** The newest CRM contact with that e-mail. */
    private static JsonObject crm(String email) {
        JsonObject found = null;
        for (JsonObject contact : Harness.SERVER.contacts()) {
            // Matches the quoted e-mail anywhere in the contact's JSON; keeping the last match in
            // the server's list gives the newest contact.
            if (contact.toString().contains("\"" + email + "\"")) {
                found = contact;
            }
        }
        return found;
    }

    private static void waitCrm(final String email, final String field, final String json) {
        Harness.waitFor("CRM " + field, () -> {
            JsonObject contact = crm(email);
            // The field under customFields.c is compared as JSON text, so strings need their
            // quotes and objects their braces; a missing field gives the text null and polling
            // goes on.
            return contact != null && json.equals(String.valueOf(contact.getAsJsonObject("customFields").getAsJsonObject("c").get(field)));
        });
    }
}
