/*
 * Orders videos ascending by their initial-playlist position for one tag; equal positions compare
 * as 0, so Collections.sort keeps their earlier relative order.
 */
package ca.fenrovex.coach.model;

import java.util.Comparator;

public class InitialPlaylistSorter implements Comparator<VideoItem> {
    private String skillLevel;
    InitialPlaylistSorter(String skillLevel) {
        this.skillLevel = skillLevel;
    }
    public int compare(VideoItem a, VideoItem b) {
        if (a.getInitialPlaylistOrder(skillLevel) < b.getInitialPlaylistOrder(skillLevel)) return -1;
        if (a.getInitialPlaylistOrder(skillLevel) > b.getInitialPlaylistOrder(skillLevel)) return +1;
        return 0;
    }
}
