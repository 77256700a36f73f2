/*
 * Drives MainActivity under Robolectric through lesson playback, the dashboard playlist, the
 * library's filters and row menu, captions, downloads and configuration changes. Each test checks
 * its results both on screen and on the test server held in Harness.SERVER. The helpers signedIn
 * and seed give a new user server-side progress and a playlist, clear the app's playlist caches
 * and reopen the dashboard so that it shows the seeded data. The helpers nav, tap, row and player
 * pair each UI step with a wait, so the asserts that follow see a settled screen. The helpers
 * serverDown and network make the server or the connection unreachable for a while and then
 * restore them, so the tests can reach offline paths.
 */
package ca.fenrovex.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.gson.JsonArray;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ca.fenrovex.coach.util.Network;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /** Signs in, gives the user these progress values and a playlist on the server, and shows the dashboard. */
    private static MainActivity signedIn(String email, String[] playlist, String... progress) {
        return seed(Harness.launchSignedIn(email), email, playlist, progress);
    }

    /**
     * Takes an already launched activity, which lets the dashboard test check the empty state
     * before seeding the same user.
     */
    private static MainActivity seed(MainActivity activity, String email, String[] playlist, String... progress) {
        // Waits until the sign-in's own playlist load has written its cache, so that the cache
        // clear further down comes after that load and not before it.
        Harness.waitFor("first playlist load", () -> activity.getSharedPreferences("prefs", 0).getString("SETTINGS_CACHED_PLAYLIST1", null) != null);
        // The progress values are flat pairs of id and percent: ("5001", "100", "5002", "50")
        // sends 5001 at 100 and then 5002 at 50. An odd count makes progress[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < progress.length; i += 2) {
            Network.sendVideoInfo(activity, progress[i], Integer.parseInt(progress[i + 1]));
        }
        JsonArray ids = new JsonArray();
        for (String id : playlist) ids.add(id);
        Network.savePlaylist(ids);
        // Only the id of the last progress pair is polled, so the sends are taken to land in
        // order. With no progress, only the playlist size is checked.
        Harness.waitFor("seeded", () -> Harness.SERVER.playlist(email).size() == playlist.length
                && (progress.length == 0 || Harness.SERVER.progress(email, progress[progress.length - 2]) != null));
        // Without this, the dashboard could show the playlist cached before seeding instead of the
        // one now on the server.
        Network.clearPlaylistCaches(activity);
        nav(activity, R.id.nav_dashboard);
        Harness.waitForScreen(activity, DashboardFragment.class);
        // For an empty playlist this waits for an adapter with zero items, not for any rows.
        Harness.waitFor("playlist shown", () -> list(activity) != null && list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == playlist.length);
        return activity;
    }

    private static void nav(MainActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottomNav)).setSelectedItemId(item);
        Harness.idle(700);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Player player(MainActivity activity) {
        // A duration above zero means the media has been prepared. The test lessons report 5000 ms
        // once ready.
        Harness.waitFor("player", () -> Harness.shown(activity) instanceof VideoFragment
                && ((VideoFragment) Harness.shown(activity)).playerView.getPlayer() != null
                && ((VideoFragment) Harness.shown(activity)).playerView.getPlayer().getDuration() > 0);
        return ((VideoFragment) Harness.shown(activity)).playerView.getPlayer();
    }

    private static RecyclerView list(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    private static View row(MainActivity activity, int position) {
        // findViewHolderForAdapterPosition gives null until the row has been laid out, so callers
        // never get a null holder from here.
        Harness.waitFor("row " + position, () -> list(activity).findViewHolderForAdapterPosition(position) != null);
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(View view, int id) {
        view.findViewById(id).performClick();
        Harness.idle(700);
    }

    /** Runs the steps while the server can't be reached. */
    private static void serverDown(Runnable steps) throws Exception {
        String server = System.getProperty("coach.server");
        // Port 0 asks the system for a free port. The socket closes when the try ends, so nothing
        // listens there and connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("coach.server", "http://localhost:" + closed.getLocalPort());
        }
        try {
            steps.run();
        } finally {
            // The finally block restores the property even when a step inside throws, so later
            // tests reach the server again.
            System.setProperty("coach.server", server);
        }
    }

    private static NetworkInfo network(NetworkInfo info) {
        // The previous NetworkInfo is returned so that the caller can put it back. Passing null
        // leaves the shadow with no active network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo old = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        return old;
    }

    @Test
    public void dashboardShowsPlaylistProgressOrEmptyOverlay() {
        String email = Harness.newEmail();
        MainActivity empty = Harness.launchSignedIn(email);
        // Before any seeding, the new user's dashboard shows the empty overlay and hides the start
        // button.
        Harness.waitFor("overlay", () -> empty.findViewById(R.id.emptyPlaylistOverlay).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.startPlaylist).getVisibility());
        // Seeds three lessons, with 5001 fully watched, 5002 at half and 5003 untouched.
        MainActivity activity = seed(empty, email, new String[]{"5001", "5002", "5003"}, "5001", "100", "5002", "50");
        Harness.idle(600);
        View view = Harness.shown(activity).getView();
        assertEquals(View.GONE, view.findViewById(R.id.emptyPlaylistOverlay).getVisibility());
        // One complete lesson out of three gives 100 / 3 = 33 once the fraction is dropped.
        assertEquals("33%", text(view, R.id.textPercentOverall));
        assertEquals("1 of 3 lessons watched", text(view, R.id.textOverall));
        assertEquals(3, list(activity).getAdapter().getItemCount());
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Row 0 is 5001 at 100%, so its progress bar spans the whole screen width.
        assertEquals(width, row(activity, 0).findViewById(R.id.progress).getLayoutParams().width);
    }

    @Test
    public void startPlaysUnwatchedLessonsInTurnEachSentOnceThenCloses() {
        String email = Harness.newEmail();
        // 5004 is seeded at 96, which the model snaps to complete, so Start should skip it.
        MainActivity activity = signedIn(email, new String[]{"5001", "5002", "5004", "5003", "5008"}, "5004", "96");
        Harness.idle(600);
        Harness.click(activity, R.id.startPlaylist);
        player(activity);
        Harness.idle(10200); // the first lesson ends, and as long again passes before its send is answered
        for (String id : new String[]{"5001", "5002", "5003", "5008"}) {
            Harness.waitFor("sent " + id, () -> Harness.SERVER.sends(email).contains(id));
        }
        Harness.waitFor("closed", () -> Harness.shown(activity) instanceof DashboardFragment);
        // The first entry is the seeding send for 5004. Each of the four played lessons then
        // appears exactly once, in playlist order.
        assertEquals(Arrays.asList("5004", "5001", "5002", "5003", "5008"), Harness.SERVER.sends(email));
        // The seeded 96 stays on the server, because 5004 is never played and never sent again.
        assertEquals(Integer.valueOf(96), Harness.SERVER.progress(email, "5004"));
        // The last lesson played to its end reports 100.
        assertEquals(Integer.valueOf(100), Harness.SERVER.progress(email, "5008"));
    }

    @Test
    public void backMidLessonSavesProgressThatTheLessonResumesFrom() throws Exception {
        String email = Harness.newEmail();
        MainActivity activity = Harness.launchSignedIn(email);
        nav(activity, R.id.nav_videos);
        // Row 2 of the library is lesson 5003, the id checked on the server below.
        tap(row(activity, 2), R.id.playButton);
        player(activity);
        Harness.idle(2000);
        Thread.sleep(1500); // the progress poll runs on a wall-clock timer
        activity.onBackPressed();
        Harness.waitFor("sent", () -> Harness.SERVER.progress(email, "5003") != null);
        // About 2000 ms of a 5000 ms lesson is 40%. The small range allows for the poll ticking
        // slightly later.
        assertTrue(Harness.SERVER.progress(email, "5003") >= 40 && Harness.SERVER.progress(email, "5003") <= 42);
        Harness.waitForScreen(activity, VideoListFragment.class);
        tap(row(activity, 2), R.id.playButton);
        Player player = player(activity);
        Harness.idle(100);
        // Reopening starts from the saved position: 40% of 5000 ms is 2000 ms, not the beginning.
        assertTrue(player.getCurrentPosition() >= 2000);
    }

    @Test
    public void lessonPlaysOnWhenTheScreenIsRecreated() {
        MainActivity activity = Harness.launchSignedIn(Harness.newEmail());
        nav(activity, R.id.nav_videos);
        tap(row(activity, 0), R.id.playButton);
        player(activity);
        VideoFragment old = (VideoFragment) Harness.shown(activity);
        MainActivity again = Harness.recreate();
        // The recreated activity holds its own prepared player with the same 5000 ms lesson.
        assertEquals(5000, player(again).getDuration());
        old.onVidyardCaptionsRetrieved(new JsonArray()); // captions that arrive after the old screen is gone
        assertEquals(5000, old.playerView.getPlayer().getDuration()); // its released player is not prepared again
        again.onBackPressed(); // so that the lesson doesn't end, and send, during a later test
        Harness.waitForScreen(again, VideoListFragment.class);
    }

    @Test
    @Config(qualifiers = "fr")
    public void frenchLessonGetsFrenchCaptionsCachedToFile() throws Exception {
        String email = Harness.newEmail();
        MainActivity activity = Harness.launchSignedIn(email);
        nav(activity, R.id.nav_videos);
        // Under the fr qualifier the library shows French titles, and row 0 is lesson 5101 rather
        // than 5001.
        assertEquals("Tenir son appareil", text(row(activity, 0), R.id.nameView));
        tap(row(activity, 0), R.id.playButton);
        player(activity);
        // Captions are written into the app's files directory, under a name built from the
        // language and the lesson id.
        File cached = new File(activity.getFilesDir(), "cap_fr_5101.vtt");
        Harness.waitFor("captions cached", cached::exists);
        assertTrue(new String(Files.readAllBytes(cached.toPath()), "UTF-8").contains("Sous-titres"));
        // Lets the 5000 ms lesson run to its end, which closes the player and sends 100.
        Harness.idle(5100);
        Harness.waitFor("closed", () -> Harness.shown(activity) instanceof VideoListFragment);
        assertEquals(Integer.valueOf(100), Harness.SERVER.progress(email, "5101"));
    }

    @Test
    public void failedSendIsQueuedAndSentAtNextDashboard() throws Exception {
        String email = Harness.newEmail();
        // A single-lesson playlist, so Start plays only 5001 before returning to the dashboard.
        MainActivity activity = signedIn(email, new String[]{"5001"});
        Harness.idle(600);
        Harness.click(activity, R.id.startPlaylist);
        player(activity);
        serverDown(() -> {
            Harness.idle(5100);
            // With the server unreachable, the final 100% send fails and ends up in the vidq
            // preference instead.
            Harness.waitFor("queued", () -> activity.getSharedPreferences("prefs", 0).getString("vidq", "").contains("\"percent\":100"));
            Harness.waitFor("closed", () -> Harness.shown(activity) instanceof DashboardFragment);
        });
        // Nothing reached the server while it was down.
        assertEquals(null, Harness.SERVER.progress(email, "5001"));
        nav(activity, R.id.nav_dashboard);
        // Opening the dashboard again sends the queued progress now that the server is back.
        Harness.waitFor("sent", () -> Integer.valueOf(100).equals(Harness.SERVER.progress(email, "5001")));
        // After a successful send the queue is left as an empty JSON object, not removed.
        Harness.waitFor("dequeued", () -> "{}".equals(activity.getSharedPreferences("prefs", 0).getString("vidq", "")));
    }

    @Test
    public void libraryFiltersAndRowMenu() {
        String email = Harness.newEmail();
        MainActivity activity = signedIn(email, new String[]{});
        nav(activity, R.id.nav_videos);
        assertEquals("Holding your camera", text(row(activity, 0), R.id.nameView));
        // The unfiltered library lists seven lessons; the Intermediate filter narrows this to two,
        // with 5004 first.
        assertEquals(7, list(activity).getAdapter().getItemCount());
        Harness.click(activity, R.id.intermediate);
        assertEquals("Reading the histogram", text(row(activity, 0), R.id.nameView));
        assertEquals(2, list(activity).getAdapter().getItemCount());
        View row = row(activity, 0);
        // Tapping the row itself opens its overlay menu, whose buttons are used below.
        row.performClick();
        Harness.idle(700);
        assertEquals(View.VISIBLE, row.findViewById(R.id.overlay).getVisibility());
        assertEquals("Mark watched", text(row, R.id.markunwatchedText));
        // Each tap on this button flips the lesson between 100 and 0 on the server, and the label
        // follows the state.
        tap(row, R.id.markunwatchedButton);
        Harness.waitFor("watched", () -> Integer.valueOf(100).equals(Harness.SERVER.progress(email, "5004")));
        assertEquals("Mark unwatched", text(row, R.id.markunwatchedText));
        tap(row, R.id.markunwatchedButton);
        Harness.waitFor("unwatched", () -> Integer.valueOf(0).equals(Harness.SERVER.progress(email, "5004")));
        // The caption button toggles the shared captions preference, first to en and then to none.
        tap(row, R.id.ccButton);
        assertEquals("en", activity.getSharedPreferences("prefs", 0).getString("captions", null));
        tap(row, R.id.ccButton);
        assertEquals("none", activity.getSharedPreferences("prefs", 0).getString("captions", null));
        tap(row, R.id.addToPlaylistButton);
        Harness.waitFor("added", () -> Harness.SERVER.playlist(email).contains("5004"));
        // Once the lesson is in the playlist, the row offers removal instead.
        assertEquals(View.VISIBLE, row.findViewById(R.id.removeFromPlaylistButton).getVisibility());
        tap(row, R.id.removeFromPlaylistButton);
        Harness.waitFor("removed", () -> Harness.SERVER.playlist(email).isEmpty());
    }

    @Test
    public void downloadPlaysOfflineAndIsDeleted() throws Exception {
        String email = Harness.newEmail();
        MainActivity activity = signedIn(email, new String[]{});
        nav(activity, R.id.nav_videos);
        View row = row(activity, 0);
        row.performClick();
        Harness.idle(700);
        tap(row, R.id.downloadButton);
        // Starting a download asks for confirmation in a dialog; the right button accepts.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonRight).performClick();
        // The small pie shows progress while the file is still downloading; the indicator replaces
        // it once done.
        assertEquals(View.VISIBLE, row.findViewById(R.id.downloadPieSmall).getVisibility());
        Harness.waitFor("downloaded", () -> row.findViewById(R.id.downloadIndicator).getVisibility() == View.VISIBLE);
        File file = new File(activity.getFilesDir(), "vid_5001.mp4");
        assertTrue(file.exists());
        assertEquals("Delete download", text(row, R.id.downloadText));
        // Goes offline both ways, with no active network and no reachable server, so playback must
        // come from the downloaded file.
        NetworkInfo online = network(null);
        serverDown(() -> {
            tap(row, R.id.playButton);
            assertEquals(5000, player(activity).getDuration());
            activity.onBackPressed();
        });
        network(online);
        Harness.waitForScreen(activity, VideoListFragment.class);
        View again = row(activity, 0);
        again.performClick();
        // On a downloaded lesson the same button deletes the file straight away, with no dialog to
        // confirm.
        tap(again, R.id.downloadButton);
        assertFalse(file.exists());
        assertEquals("Download", text(again, R.id.downloadText));
    }

    @Test
    public void introVideoPlaysFromWelcome() {
        // Not signed in, so the app opens on the welcome screen.
        MainActivity activity = Harness.launch();
        Harness.waitForScreen(activity, WelcomeFragment.class);
        Harness.click(activity, R.id.playVideo);
        assertEquals(5000, player(activity).getDuration());
        // The intro is 5000 ms long, and once it ends the welcome screen is shown again.
        Harness.idle(5100);
        Harness.waitForScreen(activity, WelcomeFragment.class);
    }

    @Test
    public void rotationKeepsLibraryPlace() {
        MainActivity activity = Harness.launchSignedIn(Harness.newEmail());
        nav(activity, R.id.nav_videos);
        row(activity, 0);
        // Keeps the old adapter so that the reload can be detected by identity.
        RecyclerView.Adapter before = list(activity).getAdapter();
        ((LinearLayoutManager) list(activity).getLayoutManager()).scrollToPositionWithOffset(2, 0);
        Harness.idle(100);
        // Switches the configuration to landscape and hands it straight to the activity, which
        // rebuilds the list.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        Harness.waitFor("reloaded", () -> list(activity).getAdapter() != before);
        Harness.idle(100);
        // The new list is scrolled back to the row that was at the top before the change.
        assertEquals(2, ((LinearLayoutManager) list(activity).getLayoutManager()).findFirstVisibleItemPosition());
    }
}
