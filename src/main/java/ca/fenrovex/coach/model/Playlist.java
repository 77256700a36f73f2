/*
 * Holds the app's video catalogue (allVideoItems) and the user's playlist (playlistVideoItems),
 * and fills the catalogue through a chain of server callbacks: stored progress arrives first, then
 * the saved playlist ids, then the full video records, which are parsed, tagged and filtered by
 * language. addVideoItem reuses a catalogue object when one exists, so both lists can share one
 * VideoItem and its progress. Playlist edits renumber each item's playlist order and are sent out
 * as an id array through Network.savePlaylist. The cache-valid flag is static, so every instance
 * sees the same value.
 */
package ca.fenrovex.coach.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ca.fenrovex.coach.MainActivity;
import ca.fenrovex.coach.MainApplication;
import ca.fenrovex.coach.util.Network;
import ca.fenrovex.coach.util.PlaylistCallbackListener;
import ca.fenrovex.coach.util.ServerVideoListener;
import ca.fenrovex.coach.util.Utilities;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;

public class Playlist implements ServerVideoListener {

    private static final String TAG = "Playlist";

    // VIDEO_COMPLETE_THRESHOLD is the pct progress for video to be considered "complete"; 95 => 95% complete
    public static int VIDEO_COMPLETE_THRESHOLD = 95;

    public static final String VIDEOS_PLAYLIST = "Playlist";
    /**
     * These three are matched exactly against tag names in onVidyardVideosRetrieved; the last
     * match in a video's tag list becomes its levelFilterTag.
     */
    public static final String VIDEOS_INTERMEDIATE = "Intermediate";
    public static final String VIDEOS_ADVANCED = "Advanced";
    public static final String VIDEOS_BEGINNER = "Beginner";

    /**
     * A tag only has to begin with one of these names to be handed to
     * VideoItem.setInitialPlaylistOrderFromTag.
     */
    public static final String INITIAL_PLAYLIST_BEGINNER = "BeginnerPlaylist";
    public static final String INITIAL_PLAYLIST_INTERMEDIATE = "IntermediatePlaylist";
    public static final String INITIAL_PLAYLIST_ADVANCED = "AdvancedPlaylist";

    /**
     * Private and static, written only by setCacheIsValidTrue; setCacheIsValidFalse leaves it
     * alone, so once true it stays true for the life of the process.
     */
    private static boolean cacheIsValid = false;

    /**
     * Every loaded video in the app's language; onVidyardVideosRetrieved clears and rebuilds it.
     */
    public ArrayList<VideoItem> allVideoItems = new ArrayList<>();
    /**
     * The user's playlist in play order; get, size and the progress methods read this list rather
     * than the catalogue.
     */
    public ArrayList<VideoItem> playlistVideoItems = new ArrayList<>();

    /**
     * Used only by the cache methods; the load methods take their own activity argument.
     */
    private final MainActivity context;

    public Playlist(MainActivity context) {
        this.context = context;
    }

    /**
     * Index is a playlist position; an out-of-range value throws from ArrayList.get.
     */
    public VideoItem get(int index) {
        return playlistVideoItems.get(index);
    }

    public int size() {
        return playlistVideoItems.size();
    }

    /**
     * Searches the catalogue before the playlist, so when both hold an object with this id the
     * catalogue's one is returned; null when neither has it.
     */
    public VideoItem getById(String id) {
        for(int i = 0; i < allVideoItems.size(); i++) {
            if(allVideoItems.get(i).id.equals(id)) {
                return allVideoItems.get(i);
            }
        }

        for(int i = 0; i < playlistVideoItems.size(); i++) {
            if(playlistVideoItems.get(i).id.equals(id)) {
                return playlistVideoItems.get(i);
            }
        }
        return null;
    }

    /**
     * Linear search by id; -1 when the id is not in the playlist.
     */
    public int getPlaylistIndexById(String id) {
        for(int i = 0; i < playlistVideoItems.size(); i++) {
            if(playlistVideoItems.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public int getPlaylistLessonsCompleted() {
        int completeVideos = 0;
        for(int i = 0; i < playlistVideoItems.size(); i++) {
            // Uses each item's own isComplete test, not VIDEO_COMPLETE_THRESHOLD directly.
            if(playlistVideoItems.get(i).isComplete()){
                completeVideos = completeVideos + 1;
            }
        }
        Log.w(TAG, "getPlaylistLessonsCompleted completeVideos: " + completeVideos);
        return completeVideos;
    }

    public int getPlaylistProgressPercentage() {
        int playlistSize = playlistVideoItems.size();
        int completedLessonCount = getPlaylistLessonsCompleted();
        int totalPercent = 0;
        // Skipping the division when nothing is complete also avoids dividing by zero for an empty
        // playlist.
        if(completedLessonCount > 0) {
            // The int division truncates before Math.round runs, so 2 of 3 gives 200 / 3 = 66, not
            // 67.
            totalPercent = Math.round((completedLessonCount * 100) / playlistSize);
        }
        Log.w(TAG, "getPlaylistProgressPercentage totalPercent: " + totalPercent);
        return totalPercent;
    }

    public int getOverallCompletionPercentage() { return getOverallCompletionPercentage(null); }
    public int getOverallCompletionPercentage(String initialPlaylistTag) {
        float totalVideoCount = 0;
        float completedVideoCount = 0;

        for(int i = 0; i < allVideoItems.size(); i++) {
            // A null tag counts every catalogue video; otherwise only videos in that initial
            // playlist count toward both totals.
            if (initialPlaylistTag == null) {
                totalVideoCount = totalVideoCount + 1;
                if(allVideoItems.get(i).percentComplete >= VIDEO_COMPLETE_THRESHOLD) {
                    Log.w(TAG, "VideoItem " + allVideoItems.get(i).id + " is complete");
                    completedVideoCount = completedVideoCount + 1;
                }
            } else {
                if (allVideoItems.get(i).isInInitialPlaylist(initialPlaylistTag)) {
                    totalVideoCount = totalVideoCount + 1;
                    if (allVideoItems.get(i).percentComplete >= VIDEO_COMPLETE_THRESHOLD) {
                        Log.w(TAG, "VideoItem " + allVideoItems.get(i).id + " is complete");
                        completedVideoCount = completedVideoCount + 1;
                    }
                }
            }
        }
        // Float division: 1 of 3 gives 33.33, cast down to 33; with no matching videos 0/0 is NaN,
        // which the int cast turns into 0.
        int filteredPercentage = (int)((completedVideoCount/totalVideoCount) * 100);

        return filteredPercentage;
    }

    public ArrayList<VideoItem> getFilteredList(String filterTag) {
        Log.w(TAG, "getFilteredList filterTag: " + filterTag );
        ArrayList<VideoItem> filteredVideoItems = new ArrayList<>();

        for(int i = 0; i < allVideoItems.size(); i++) {
            // Null level tags never match, so untagged videos are left out of every filter.
            if(allVideoItems.get(i).levelFilterTag != null && allVideoItems.get(i).levelFilterTag.equals(filterTag)) {
                filteredVideoItems.add(allVideoItems.get(i));
            }
        }
        // Sorting a new list with VideoItem's comparator leaves the catalogue's order untouched.
        Collections.sort(filteredVideoItems, new VideoItem());

        Log.w(TAG, "getFilteredList size: " + filteredVideoItems.size());
        return filteredVideoItems;
    }

    public ArrayList<VideoItem> getInitialPlaylistFromTag(String initialPlaylistTag) {
        Log.w(TAG, "getInitialPlaylistFromTag initialPlaylistTag: " + initialPlaylistTag);
        ArrayList<VideoItem> initialPlaylist = new ArrayList<>();
        for(int i = 0; i < allVideoItems.size(); i++) {
            // A failure on one item is logged and that item skipped, so the rest of the list still
            // builds.
            try {
                VideoItem tempVid = allVideoItems.get(i);
                    if (tempVid.isInInitialPlaylist(initialPlaylistTag)) {
                        initialPlaylist.add(tempVid);
                    }
            }
            catch (Exception e){
                Log.e(TAG, "getInitialPlaylistFromTag" + e);
            }
        }
        // Sorted by each video's position for this tag, via InitialPlaylistSorter.
        Collections.sort(initialPlaylist, new InitialPlaylistSorter(initialPlaylistTag));
        Log.w(TAG, "getInitialPlaylistFromTag " + initialPlaylistTag + " initialPlaylist Size: " + initialPlaylist.size());
        return initialPlaylist;
    }

    public int getInitialPlaylistSize(String initialPlaylistTag) {
        Log.w(TAG, "getInitialPlaylist");
        int count = 0;

        // Same membership test as getInitialPlaylistFromTag, without building or sorting a list.
        for(int i = 0; i < allVideoItems.size(); i++) {
            if (allVideoItems.get(i).isInInitialPlaylist(initialPlaylistTag)) {
                count = count + 1;
            }
        }
        return count;
    }

    public ArrayList<VideoItem> getPlaylist() {
        Log.w(TAG, "getPlaylist");
        ArrayList<VideoItem> playlist = new ArrayList<>();
        // Built from the catalogue, not from playlistVideoItems: every video passing isInPlaylist,
        // then sorted with VideoItem's comparator.
        for(int i = 0; i < allVideoItems.size(); i++) {
            VideoItem tempVid = allVideoItems.get(i);
            if (tempVid.isInPlaylist()) {
                playlist.add(tempVid);
            }
        }
        Collections.sort(playlist, new VideoItem());
        Log.w(TAG, "getPlaylist" + playlist.size());
        return playlist;
    }

    /**
     * A video already in the playlist is not added again; only the stored copy's order is reset to
     * its current position, counted from 1. Otherwise the catalogue copy is reused when one
     * exists, so both lists share one object and its progress.
     */
    public void addVideoItem(VideoItem item) {
        // make sure we're not adding to the playlist twice
        for(int i = 0; i < playlistVideoItems.size(); i++) {
            // Re-adding an existing entry only renumbers it to its 1-based position; the second
            // item gets order 2.
            if(playlistVideoItems.get(i).id.equals(item.id)) {
                playlistVideoItems.get(i).setPlaylistOrder(i + 1);
                return;
            }
        }

        // The loop above has already ruled out the playlist, so a hit here comes from the
        // catalogue.
        VideoItem existingItem = getById(item.id);
        if(existingItem == null) {
            // if not already in list, add ITEM to the list of all videos and sort it
            allVideoItems.add(item);
            // Re-sorting after the insert keeps the catalogue in VideoItem's comparator order.
            Collections.sort(allVideoItems, new VideoItem());
        } else {
            item = existingItem;
        }

        playlistVideoItems.add(item);
        // Order equals the new length, so the first item added gets 1 and the third gets 3.
        item.setPlaylistOrder(playlistVideoItems.size());
    }

    /**
     * Removes only the first matching playlist entry and sets order -1 on every catalogue item
     * with that id; later entries keep their old numbers. Returns the removed index, or -1 when
     * the id was not in the playlist.
     */
    public int removeVideoId(String id) {
        Log.w(TAG, "removeVideoId: " + id);
        int index = -1;
        for(int i = 0; i < playlistVideoItems.size(); i++) {
            if(playlistVideoItems.get(i).id.equals(id)) {
                index = i;
                playlistVideoItems.remove(index);
                Log.w(TAG, "removeVideoId Removed Video at index: " + index);
                break;
            }
        }
        for(int i = 0; i < allVideoItems.size(); i++) {
            if(allVideoItems.get(i).id.equals(id)) {
                allVideoItems.get(i).setPlaylistOrder(-1);
            }
        }
        return index;
    }

    public void removeVideoAtIndex(int index) {
        Log.w(TAG, "removeVideoAtIndex: " + index);
        // The order is reset before removal because the item can no longer be reached by index
        // afterwards; an invalid index throws here.
        playlistVideoItems.get(index).setPlaylistOrder(-1);
        playlistVideoItems.remove(index);
    }

    public void savePlaylist() {
        savePlaylist(null);
    }

    public void savePlaylist(PlaylistCallbackListener listener) {
        JsonArray ids = new JsonArray();

        // The array carries ids in current playlist order.
        for(int index = 0; index < playlistVideoItems.size(); index++) {
            ids.add(playlistVideoItems.get(index).id);
        }

        // Without a listener the Network overload that takes no callback is used.
        if(listener == null) {
            Network.savePlaylist(ids);
        } else {
            Network.savePlaylist(ids, listener);
        }
    }

    public void applyInitialPlaylist(MainActivity mActivity, String masterPlaylistTag, PlaylistCallbackListener listener) {
        Log.w(TAG, "applyInitialPlaylist");
        SharedPreferences prefs = mActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes null under both cached-playlist keys before the playlist is replaced.
        editor.putString("SETTINGS_CACHED_PLAYLIST1", null);
        editor.putString("SETTINGS_CACHED_PLAYLIST_VIDEO_IDS1", null);
        editor.apply();

        // Clearing first resets every catalogue order to -1, so addVideoItem then numbers the
        // initial videos 1, 2, 3 in InitialPlaylistSorter order.
        setPlaylistEmpty();
        ArrayList<VideoItem> menuListVideos = getInitialPlaylistFromTag(masterPlaylistTag);
        for(int i = 0; i < menuListVideos.size(); i++) {
            if(menuListVideos.get(i).isInInitialPlaylist(masterPlaylistTag)) {
                addVideoItem(menuListVideos.get(i));
            }
        }
        // The rebuilt playlist is saved with the caller's listener.
        savePlaylist(listener);
    }

    public static boolean getCacheIsValid() { return cacheIsValid; }
    public static boolean getCacheIsValid(MainActivity activity) {
        // Offline always reports the cache as valid; online it returns the stored flag.
        if (!Utilities.isNetworkAvailable(activity)) {  // offline
            return true;
        } else { // online
            return getCacheIsValid();
        }
    }
    public static void setCacheIsValidTrue() {
        cacheIsValid = true;
    }
    public static void setCacheIsValidFalse() {
        // Only logs; the flag keeps its current value.
        Log.e(TAG, "setCacheIsValidFalse [disabled]");
    }

    public void updatePlaylistCaches() {
        Log.w(TAG, "updatePlaylistCaches");
        // Both cache writers receive the activity stored at construction.
        Network.setPlaylistVideoIdsCache(context);
        Network.setPlaylistVideoCache(context);
    }

    public void clearPlaylistCaches() {
        Network.clearPlaylistCaches(context);
    }








    public VideoItem getNextIncompleteVideoInPlaylist() {
        return getNextIncompleteVideoInPlaylist(0);
    }

    public VideoItem getNextIncompleteVideoInPlaylist(int startingIndex) {
        Log.w(TAG, "getNextIncompleteVideoInPlaylist startingIndex: " + startingIndex);
        Log.w(TAG, "getNextIncompleteVideoInPlaylist playlist is " + playlistVideoItems.size() + " videos long");

        // A startingIndex at or past the end skips the loop and returns null, as does a tail in
        // which every item is complete.
        for(int index = startingIndex; index < playlistVideoItems.size(); index++) {
            // Because getById also searches the playlist, this lookup finds at least the playlist
            // item itself, so video is not null here.
            VideoItem video = getById(playlistVideoItems.get(index).id); // resolve from the list of all video items which has all the percentComplete attributes populated correctly.
            if(!video.isComplete()) {
                Log.w(TAG, "getNextIncompleteVideoInPlaylist next incomplete video is: " + video);
                return video;
            }
        }

        return null;
    }

    private void setPlaylistEmpty() {
        Log.w(TAG, "setPlaylistEmpty");
        if(allVideoItems != null) {
            for (int index = 0; index < allVideoItems.size(); index++) {
                // -1 is the same order value the removal methods use.
                allVideoItems.get(index).setPlaylistOrder(-1);
            }
        }
        // The catalogue objects stay; only the playlist's references are dropped.
        playlistVideoItems.clear();
    }

    private void sortPlaylistVideoItems() {
        Log.w(TAG, "sortPlaylistVideoItems: " + playlistVideoItems);
        // A blank VideoItem serves only as the comparator instance.
        VideoItem BaseVideo = new VideoItem();
        Collections.sort(this.playlistVideoItems, BaseVideo);
        Log.w(TAG, "sortPlaylistVideoItems: " + playlistVideoItems);
    }

    public void loadPlaylist(MainActivity context,PlaylistCallbackListener listener) {
        Log.w(TAG, "loadPlaylist");
        // This Playlist is passed as the server listener and the caller's listener is passed on
        // with it.
        Network.getPlaylistVideoInfo(context, this, listener);
    }

    public void loadAllVideos(MainActivity context, PlaylistCallbackListener listener) {
        Log.w(TAG, "loadAllVideos");
        // Starts the chain: this Playlist receives each server step, and the listener is carried
        // through to onVidyardVideosRetrieved, which calls onVideosLoaded.
        Network.getVideoInfo(context, this, listener);
    }

    public void loadAllVideosInBackground(MainActivity context) {
        Log.w(TAG, "loadAllVideosInBackground");
        // A BackgroundCallbackListener as the end listener means completion only logs.
        Network.getVideoInfo(context, this, new BackgroundCallbackListener());
    }

    @Override
    public void onPlaylistRetrieved(PlaylistCallbackListener listener, JsonArray videos) {
        // Cleared first, then every parsed video goes through MainActivity.playlist.addVideoItem.
        playlistVideoItems.clear();
        for (int i = 0; i < videos.size(); i++) {
            try {
                JsonObject cloudVideo = videos.get(i).getAsJsonObject();
                // Fields come from the first chapter's video_attributes; a missing key throws and
                // the catch skips only that video.
                JsonObject video_attributes = cloudVideo.getAsJsonArray("chapters_attributes").get(0).getAsJsonObject().get("video_attributes").getAsJsonObject();

                String vidyardId = video_attributes.get("id").getAsString();
                String vidyardUuid = cloudVideo.get("uuid").getAsString();

                // The thumbnail link is built from the record's uuid.
                String thumbnail = "http://play.vidyard.com/" + vidyardUuid + ".jpg";

                String videoTitle = video_attributes.get("name").getAsString();
                String videoName = cloudVideo.get("name").getAsString();
                String videoDesc = video_attributes.get("description").getAsString();
                int videoDuration = video_attributes.get("seconds").getAsInt();

                JsonObject canon_playlist_meta = cloudVideo.get("canon_playlist_meta").getAsJsonObject();
                Log.w(TAG, "playlist video canon_playlist_meta: " + canon_playlist_meta);
                // Order and progress come from each record's canon_playlist_meta.
                int playlistOrder = canon_playlist_meta.get("playlistOrder").getAsInt();
                int videoPercent = canon_playlist_meta.get("percent").getAsInt();

                // If the catalogue already holds this id, addVideoItem keeps the catalogue object
                // and this new one, with its percent, is dropped; either way the order becomes its
                // arrival position.
                VideoItem video = new VideoItem(cloudVideo, vidyardId, vidyardUuid, videoTitle, videoName, videoDesc, thumbnail, null, videoDuration, playlistOrder);
                video.percentComplete = videoPercent;
                MainActivity.playlist.addVideoItem(video);
            } catch (Exception e) {
                Log.e(TAG, i + " Video parse error", e);
            }
        }
        // Reorders this.playlistVideoItems with VideoItem's comparator after all adds.
        sortPlaylistVideoItems();
        // listener must be non-null here.
        listener.onPlaylistLoaded();
    }

    /**
     * Progress response kept for onVidyardVideosRetrieved, which reads data.<id>.percent from it.
     */
    private JsonObject videoProgressInfo;

    @Override
    public void onAmazonVideoInfoRetrieved(MainActivity context, PlaylistCallbackListener listener, JsonObject videoProgressInfo) {
        // after we're done with Amazon, fetch the playlist video ids
        Log.w(TAG, "onAmazonVideoInfoRetrieved: " + videoProgressInfo);
        // Stored before the next request, so it is in place when the video records arrive.
        this.videoProgressInfo = videoProgressInfo;
        Network.getPlaylistVideoIdsOnly(context, this, listener);
    }
    /**
     * Saved playlist ids; each id's index becomes that video's playlist order.
     */
    private String[] initialVideoIds;

    @Override
    public void onPlaylistVideoIdsRetrieved(MainActivity context, PlaylistCallbackListener listener, JsonArray videoIds) {
        // after we're done with vidyard playlist, get final videos from Vidyard API!
        Log.w(TAG, "onPlaylistVideoIdsRetrieved: " + videoIds);
        // Replaces any earlier id list; each element must be a JSON string.
        initialVideoIds = new String[videoIds.size()];
        for(int i = 0 ; i < videoIds.size(); i ++) {
            initialVideoIds[i] = videoIds.get(i).getAsString();
        }
        Network.getVidyardVideos(context, this, listener);
    }

    @Override
    public void onVidyardVideosRetrieved(MainActivity context, PlaylistCallbackListener listener, JsonArray videos) {
        Log.w(TAG, "onVidyardVideosRetrieved videos: " + videos);
        // Cleared first, so a record that fails to parse simply drops out of the catalogue.
        allVideoItems.clear();
        int i = 0;
        VideoItem video = null;
        String currentLang = null;
        for (i = 0; i < videos.size(); i++) {
            try {
                JsonObject cloudVideo = videos.get(i).getAsJsonObject();
                JsonObject video_attributes = cloudVideo.getAsJsonArray("chapters_attributes").get(0).getAsJsonObject().get("video_attributes").getAsJsonObject();

                String vidyardId = video_attributes.get("id").getAsString();
                String vidyardUuid = cloudVideo.get("uuid").getAsString();

                String thumbnail = "http://play.vidyard.com/" + vidyardUuid + ".jpg";

                String videoTitle = video_attributes.get("name").getAsString();
                String videoName = cloudVideo.get("name").getAsString();
                String videoDesc = video_attributes.get("description").getAsString();
                int videoDuration = video_attributes.get("seconds").getAsInt();


                video = new VideoItem(cloudVideo, vidyardId, vidyardUuid, videoTitle, videoName, videoDesc, thumbnail, null, videoDuration);
                // Order is the id's 0-based position: with ids [a, b], video b gets 1; videos not
                // listed keep the order the constructor gave them.
                for(int p = 0; p < initialVideoIds.length; p ++) {
                    if(initialVideoIds[p].equals(vidyardId)){
                        video.setPlaylistOrder(p);
                        break;
                    }
                }


                try {
                    // A missing progress object, id or percent throws, and the inner catch leaves
                    // percentComplete at its prior value.
                    video.percentComplete = videoProgressInfo.get("data").getAsJsonObject().get(vidyardId).getAsJsonObject().get("percent").getAsInt();
                } catch (Exception e) {
                    // no progress recorded for this video
                }

                // Reset for each video, so each defaults to English unless one of its tags is fr
                // in any letter case.
                currentLang = "en";
                JsonArray videoTags = cloudVideo.getAsJsonArray("tags_attributes");
                String levelTag = null;
                String initialPlaylistTag = null;
                // When several tags match, the later one wins for both the # tag and the level
                // tag.
                for(int a = 0; a < videoTags.size(); a++) {
                    String tag = videoTags.get(a).getAsJsonObject().get("name").getAsString();
                    if(tag.startsWith("#")) {
                        initialPlaylistTag = tag;
                    }
                    if (tag.equals(VIDEOS_INTERMEDIATE)) {
                        levelTag = VIDEOS_INTERMEDIATE;
                    } else if (tag.equals(VIDEOS_ADVANCED)) {
                        levelTag = VIDEOS_ADVANCED;
                    } else if (tag.equals(VIDEOS_BEGINNER)) {
                        levelTag = VIDEOS_BEGINNER;
                    }
                    if(tag.startsWith(INITIAL_PLAYLIST_BEGINNER)) {
                        video.setInitialPlaylistOrderFromTag(tag);
                    } else if(tag.startsWith(INITIAL_PLAYLIST_INTERMEDIATE)) {
                        video.setInitialPlaylistOrderFromTag(tag);
                    } else if(tag.startsWith(INITIAL_PLAYLIST_ADVANCED)) {
                        video.setInitialPlaylistOrderFromTag(tag);
                    }

                    if (tag.toLowerCase().equals("fr")) {
                        currentLang = "fr";
                    }
                }
                // Only videos in the app's current language are added; the rest are parsed and
                // then dropped.
                if (MainApplication.lang.equals(currentLang)) {
                    // add Level filter tag
                    video.levelFilterTag = levelTag;

                    // add video order from tag
                    if (initialPlaylistTag != null) {
                        // The # tag's list order is applied only to videos that are kept.
                        video.setListOrderFromTag(initialPlaylistTag);
                    }

                    allVideoItems.add(video);
                }
            } catch (Exception e) {
                // skip videos that fail to parse
            }
        }
        // Fires even if every record failed, leaving an empty catalogue.
        listener.onVideosLoaded();
    }

}
