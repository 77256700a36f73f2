/*
 * Tests the rules of Playlist and VideoItem (percentages, ordering, forward-only progress),
 * Network's queue of failed progress sends, and MainActivity's choice of resume point. The video
 * helper builds items whose tags set their order: a tag starting with "#" sets list order, any
 * other sets initial-playlist order. The playlist helper installs its Playlist as the static
 * MainActivity.playlist, so code that reads that field sees the list under test. waitFor
 * alternates short sleeps with advancing the main looper, so asynchronous callbacks get to run.
 */
package ca.fenrovex.coach.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import ca.fenrovex.coach.MainActivity;
import ca.fenrovex.coach.R;
import ca.fenrovex.coach.VideoFragment;
import ca.fenrovex.coach.util.Network;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static VideoItem video(String id, int percent, String... tags) {
        VideoItem v = new VideoItem(id, id, "v" + id, "", "", "", null, 5);
        v.percentComplete = percent;
        for (String tag : tags) {
            // "#3" sets list position 3, while a tag such as "IntermediatePlaylist12" sets order
            // 12 in that level's initial playlist, as asserted below.
            if (tag.startsWith("#")) v.setListOrderFromTag(tag); else v.setInitialPlaylistOrderFromTag(tag);
        }
        return v;
    }

    private static Playlist playlist(VideoItem... all) {
        Playlist p = new Playlist(null);
        // Each call replaces the shared static, so the last playlist built in a test is the one
        // the app sees.
        MainActivity.playlist = p;
        p.allVideoItems.addAll(Arrays.asList(all));
        return p;
    }

    private static String ids(List<VideoItem> videos) {
        StringBuilder s = new StringBuilder();
        for (VideoItem v : videos) s.append(v.id);
        return s.toString();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs at most 500 rounds of a 20 ms sleep plus 50 ms of looper time. If the condition
        // never holds, the final assert fails the test.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.call());
    }

    @Test
    public void percentagesCountCompleteLessonsAndSurviveEmptyLists() {
        Playlist p = playlist();
        // Empty lists give 0 rather than failing on a division by zero.
        assertEquals(0, p.getPlaylistProgressPercentage());
        assertEquals(0, p.getOverallCompletionPercentage());
        VideoItem a = video("1", 100, "BeginnerPlaylist1");
        VideoItem b = video("2", 96);
        VideoItem c = video("3", 95, "BeginnerPlaylist2");
        p = playlist(a, b, c, video("4", 0, "BeginnerPlaylist3"));
        p.playlistVideoItems.addAll(Arrays.asList(a, b, c));
        assertEquals(2, p.getPlaylistLessonsCompleted());
        // The expected 66 matches two lessons out of three with the fraction dropped, and b counts
        // even though its percent was set directly to 96.
        assertEquals(66, p.getPlaylistProgressPercentage());
        assertEquals(75, p.getOverallCompletionPercentage());
        assertEquals(66, p.getOverallCompletionPercentage(Playlist.INITIAL_PLAYLIST_BEGINNER));
        assertEquals(0, p.getOverallCompletionPercentage(Playlist.INITIAL_PLAYLIST_ADVANCED));
    }

    @Test
    public void listsFollowTagOrderAndPlaylistOrder() {
        VideoItem a = video("1", 0, "#3", "BeginnerPlaylist2");
        VideoItem b = video("2", 0, "#1", "IntermediatePlaylist12");
        VideoItem c = video("3", 100, "#2", "BeginnerPlaylist1");
        VideoItem d = video("4", 0, "#4");
        a.levelFilterTag = b.levelFilterTag = c.levelFilterTag = Playlist.VIDEOS_BEGINNER;
        Playlist p = playlist(a, b, c, d);
        // d has no level tag and is left out. The rest sort by their # tag: b(1), c(2), a(3).
        assertEquals("231", ids(p.getFilteredList(Playlist.VIDEOS_BEGINNER)));
        assertEquals("31", ids(p.getInitialPlaylistFromTag(Playlist.INITIAL_PLAYLIST_BEGINNER)));
        assertEquals(12, b.getInitialPlaylistOrder(Playlist.INITIAL_PLAYLIST_INTERMEDIATE));
        assertEquals(1, p.getInitialPlaylistSize(Playlist.INITIAL_PLAYLIST_INTERMEDIATE));

        // A new item with id 4 resolves to the existing d from allVideoItems, as assertSame shows.
        p.addVideoItem(video("4", 0));
        p.addVideoItem(c);
        p.addVideoItem(a);
        // A second lesson with id 3 is already in the list and is not added again.
        p.addVideoItem(video("3", 0));
        assertEquals("431", ids(p.playlistVideoItems));
        assertSame(d, p.playlistVideoItems.get(0));
        assertEquals("431", ids(p.getPlaylist()));
        // The search starts at index 1; c there is at 100%, so the next incomplete lesson is a.
        assertSame(a, p.getNextIncompleteVideoInPlaylist(1));
        // Returns the index the lesson had, or -1 once it is gone.
        assertEquals(1, p.removeVideoId("3"));
        assertEquals(-1, p.removeVideoId("3"));
        assertNull(p.getNextIncompleteVideoInPlaylist(2));
        assertEquals("41", ids(p.getPlaylist()));
    }

    @Test
    public void progressOnlyMovesForwardAndSnapsToDone() {
        VideoItem v = video("1", 0);
        // Progress only moves forward: the later 30 is ignored and 40 is kept.
        v.setPercentComplete(40);
        v.setPercentComplete(30);
        assertEquals(40, v.percentComplete);
        v.setPercentComplete(95);
        assertEquals(95, v.percentComplete);
        assertTrue(!v.isComplete());
        // Anything above 95 is stored as 100 and counts as complete.
        v.setPercentComplete(96);
        assertEquals(100, v.percentComplete);
        assertTrue(v.isComplete());
        // Resetting to unwatched goes back to 0, unlike a lower setPercentComplete.
        v.setUnwatched();
        assertEquals(0, v.percentComplete);
    }

    @Test
    public void failedSendsQueueTheHighestPercentUnlessMarkedUnwatched() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        String server = System.getProperty("coach.server");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("coach.server", "http://localhost:" + closed.getLocalPort());
        }
        try {
            // Each row is an id, the percent sent and the percent then expected in the queue. A
            // second 7 at 30 keeps 60, and 7 at -1 replaces 60 despite being lower.
            for (String[] send : new String[][]{{"7", "60", "60"}, {"7", "30", "60"}, {"8", "20", "20"}, {"7", "-1", "-1"}}) {
                boolean[] done = {false};
                Network.sendVideoInfo(activity, send[0], Integer.parseInt(send[1]), () -> done[0] = true);
                waitFor(() -> done[0]);
                assertTrue(activity.getSharedPreferences("prefs", 0).getString("vidq", "")
                        .contains("\"" + send[0] + "\",\"percent\":" + send[2] + "}"));
            }
            // This returns true even though the server is still down, and the final assert shows
            // the queue left as it was.
            assertTrue(Network.sendQueuedVideoProgress(activity));
        } finally {
            if (server == null) System.clearProperty("coach.server"); else System.setProperty("coach.server", server);
        }
        // The queue is a JSON object keyed by lesson id, holding one entry per lesson.
        assertEquals("{\"7\":{\"id\":\"7\",\"percent\":-1},\"8\":{\"id\":\"8\",\"percent\":20}}",
                activity.getSharedPreferences("prefs", 0).getString("vidq", null));
    }

    @Test
    public void lessonResumesOnlyBetweenOneAndNinetyFivePercent() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 40 resumes at 40% of 5000 ms, that is 2000 ms, while 1 and 95 both start from 0.
        for (int percent : new int[]{40, 1, 95}) {
            VideoItem v = new VideoItem("9", "9", "intro", "", "", "", "asset:///intro_video.mp4", 5);
            v.percentComplete = percent;
            activity.onFragmentInteraction(null, v);
            activity.getSupportFragmentManager().executePendingTransactions();
            Player player = ((PlayerView) activity.findViewById(R.id.videoView)).getPlayer();
            // Paused so the position stays where the resume logic put it while the test waits for
            // preparation.
            player.setPlayWhenReady(false);
            waitFor(() -> player.getDuration() == 5000);
            assertEquals(percent == 40 ? 2000 : 0, player.getCurrentPosition());
        }
    }
}
