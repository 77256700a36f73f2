/*
 * Holds one video's metadata and watch progress, plus several orderings: a playlist order, a list
 * order read from a tag, and one initial-playlist order for each of "BeginnerPlaylist",
 * "IntermediatePlaylist" and "AdvancedPlaylist". An order of -1 means unset. The initial-playlist
 * orders start at -1, and the constructors without a playlistOrder argument set playlistOrder to
 * -1. Any instance also works as a Comparator: it sorts by playlistOrder when both items have one,
 * and by listOrder otherwise. isInPlaylist matches by id against the static MainActivity.playlist,
 * so that shared playlist must exist before it is called.
 */
package ca.fenrovex.coach.model;

import android.util.Log;

import ca.fenrovex.coach.MainActivity;

import com.google.gson.JsonObject;

import java.util.Comparator;

public class VideoItem implements Comparator<VideoItem> {

    public String levelFilterTag;
    /**
     * isInPlaylist calls id.equals, so id must be non-null before that check runs.
     */
    public String id = null;
    public String uuid = null;
    public String name = null;
    public String lessonName = null;
    public String details = null;
    public String thumbUrl = null;
    public String videoUrl;
    public int seconds;
    /**
     * Progress on a 0 to 100 scale. setPercentComplete only lets it grow, while setUnwatched
     * resets it to 0.
     */
    public int percentComplete;
    /**
     * Header rows get the header layout in the register adapter and ignore taps there.
     */
    public boolean isHeader = false;
    public JsonObject originalJsonObject = null;

    /**
     * Above -1 means this item sorts by playlist position in compare.
     */
    private int playlistOrder;
    /**
     * Fallback sort key, parsed from the digits of a tag by setListOrderFromTag.
     */
    private int listOrder;

    /**
     * -1 means the item is not in that skill level's initial playlist.
     */
    private int initialPlaylistBeginnerOrder = -1;
    private int initialPlaylistIntermediateOrder = -1;
    private int initialPlaylistAdvancedOrder = -1;
    /**
     * Each tag is the skill level followed by its order, for example "BeginnerPlaylist3", which is
     * the same form setInitialPlaylistOrderFromTag reads.
     */
    private String initialPlaylistBeginnerTag;
    private String initialPlaylistIntermediateTag;
    private String initialPlaylistAdvancedTag;

    public boolean overlayMode = false;

    /**
     * playlistOrder stays at 0 here rather than -1, so compare treats an item built this way as
     * having a playlist order.
     */
    public VideoItem() {
        TAG = "VideoItem";
    }

    public VideoItem(JsonObject originalJsonObject, String id, String uuid, String name, String lessonName, String details, String thumbUrl, String videoUrl, int seconds) {
        this.originalJsonObject = originalJsonObject;
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.lessonName = lessonName;
        this.details = details;
        this.thumbUrl = thumbUrl;
        this.videoUrl = videoUrl;
        this.seconds = seconds;
        this.percentComplete = 0;
        this.playlistOrder = -1;
        // TAG is final and must be set in every constructor. It is built after name is assigned,
        // so the log tag shows the name together with the hash code.
        TAG = "VideoItem (" + this + ")";
    }

    public VideoItem(JsonObject originalJsonObject, String id, String uuid, String name, String lessonName, String details, String thumbUrl, String videoUrl, int seconds, int playlistOrder) {
        this.originalJsonObject = originalJsonObject;
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.lessonName = lessonName;
        this.details = details;
        this.thumbUrl = thumbUrl;
        this.videoUrl = videoUrl;
        this.seconds = seconds;
        this.percentComplete = 0;
        this.playlistOrder = playlistOrder;
        TAG = "VideoItem (" + this + ")";
    }

    public VideoItem(String id, String uuid, String name, String lessonName, String details, String thumbUrl, String videoUrl, int seconds) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.lessonName = lessonName;
        this.details = details;
        this.thumbUrl = thumbUrl;
        this.videoUrl = videoUrl;
        this.seconds = seconds;
        this.percentComplete = 0;
        this.playlistOrder = -1;
        TAG = "VideoItem (" + this + ")";
    }

    public boolean isComplete() {
        // The test is strictly greater than the threshold, so a value equal to it does not count
        // as complete.
        if (percentComplete > Playlist.VIDEO_COMPLETE_THRESHOLD) return true;
        return false;
    }

    public boolean isInPlaylist() {
        boolean isInPlaylist = false;
        // Linear scan of the shared playlist. It stops at the first matching id.
        for(int i = 0; i < MainActivity.playlist.playlistVideoItems.size(); i++) {
            if (this.id.equals(MainActivity.playlist.playlistVideoItems.get(i).id)) {
                isInPlaylist = true;
                break;
            }
        }
        return isInPlaylist;
    }

    /**
     * Any other string, including a wrong-case one, gives false. skillLevel must not be null.
     */
    public boolean isInInitialPlaylist(String skillLevel) {
        if (skillLevel.equals("BeginnerPlaylist")) {
            if (initialPlaylistBeginnerOrder < 0) {
                return false;
            } else {
                return true;
            }
        }
        if (skillLevel.equals("IntermediatePlaylist")) {
            if (initialPlaylistIntermediateOrder < 0) {
                return false;
            } else {
                return true;
            }
        }
        if (skillLevel.equals("AdvancedPlaylist")) {
            if (initialPlaylistAdvancedOrder < 0) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public int getInitialPlaylistOrder(String skillLevel) {
        Log.w(TAG, "getInitialPlaylistOrder skillLevel: " + skillLevel);
        if (skillLevel.equals("BeginnerPlaylist")) {
            return initialPlaylistBeginnerOrder;
        }
        if (skillLevel.equals("IntermediatePlaylist")) {
            return initialPlaylistIntermediateOrder;
        }
        if (skillLevel.equals("AdvancedPlaylist")) {
            return initialPlaylistAdvancedOrder;
        }
        // Unrecognized levels report -1, the same value as "not in playlist", so callers cannot
        // tell the two cases apart.
        return -1;
    }

    private boolean usePlaylistOrder() {
        return playlistOrder > -1;
    }


    // SETTERS
    public void setPlaylistOrder(int order) {
        playlistOrder = order;
    }

    /**
     * The register adapter passes -1 to remove the item. An unknown level is only logged, and no
     * field changes.
     */
    public void setInitialPlaylistOrder(int order, String skillLevel) {
        if (skillLevel.equals("BeginnerPlaylist")) {
            initialPlaylistBeginnerTag = skillLevel + order;
            this.initialPlaylistBeginnerOrder = order;
        }
        else if (skillLevel.equals("IntermediatePlaylist")) {
            initialPlaylistIntermediateTag = skillLevel + order;
            this.initialPlaylistIntermediateOrder = order;
        }
        else if (skillLevel.equals("AdvancedPlaylist")) {
            initialPlaylistAdvancedTag = skillLevel + order;
            this.initialPlaylistAdvancedOrder = order;
        } else {
            Log.w(TAG, "Unrecognized Skill Lvel: " + skillLevel);
        }
    }

    public void setWatched() {
        percentComplete = 100;
    }

    public void setUnwatched() {
        percentComplete = 0;
    }


    @Override
    public String toString() {
        // hashCode tells apart items that share a name. This string is also built into TAG.
        return name + " (" + hashCode() + ")";
    }

    private final String TAG;

    @Override
    public int compare(VideoItem v1, VideoItem v2) {
        // If either item has no playlist order, both items are compared by listOrder. Equal
        // playlist orders fall through to 0.
        if (v1.usePlaylistOrder() && v2.usePlaylistOrder()) {
            int v1Order = v1.playlistOrder;
            int v2Order = v2.playlistOrder;
            if (v1Order < v2Order) return -1;
            if (v1Order > v2Order) return 1;
        } else {
            return compareListOrder(v1, v2);
        }
        return 0;
    }

    private int compareListOrder(VideoItem v1, VideoItem v2) {
        int v1Order = v1.listOrder;
        int v2Order = v2.listOrder;
        if (v1Order < v2Order) return -1;
        if (v1Order > v2Order) return 1;
        return 0;
    }

    public void setInitialPlaylistOrderFromTag(String tag) {
        // Letters and digits are split apart. For example, "IntermediatePlaylist12" gives the
        // level "IntermediatePlaylist" and the order 12. A tag without digits makes parseInt throw
        // NumberFormatException.
        String skillLevel = tag.replaceAll("[^A-Za-z]","");
        int order = Integer.parseInt(tag.replaceAll("[^0-9]",""));
        setInitialPlaylistOrder(order, skillLevel);
    }

    public void setListOrderFromTag(String tag) {
        // Every digit in the tag is joined together. For example, "row7" gives 7, and "a1b2" gives
        // 12.
        listOrder = Integer.parseInt(tag.replaceAll("[^0-9]",""));
    }


    public void setPercentComplete(int percentComplete) {
        // A value above the threshold snaps to 100, so a nearly finished video reads as fully
        // watched.
        if (percentComplete > Playlist.VIDEO_COMPLETE_THRESHOLD) {
            percentComplete = 100;
        }

        // Only equal or higher values are kept. For example, with 40 stored, a call with 30 is
        // logged and the value stays 40.
        if (percentComplete >= this.percentComplete) {
            this.percentComplete = percentComplete;
            Log.w(TAG, "" + this.percentComplete + "%");
        } else {
            Log.w(TAG, "setPercentComplete Ignoring backwards progress: this.percentComplete: " + this.percentComplete + " percentComplete: " + percentComplete);
        }
    }
}
