/*
 * Lists videos, with header rows, for one skill level and lets the user tap a row to add it to or
 * remove it from that level's initial playlist. Membership and position live in each VideoItem's
 * initial-playlist order for skillLevel. Binding reads that order, and tapping writes it through
 * setInPlaylist or setNotInPlaylist. Both methods also swap the add and remove buttons, shade the
 * overlay and call onPlaylistChanged. Binding calls them with false, which updates the view only,
 * yet still reports a change on every bind.
 */
package ca.fenrovex.coach.util;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.fenrovex.coach.MainActivity;
import ca.fenrovex.coach.R;
import ca.fenrovex.coach.model.VideoItem;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link VideoItem} and toggles whether it is
 * in the initial playlist for the given skill level.
 */
public class RegisterPlaylistRecyclerViewAdapter extends RecyclerView.Adapter<RegisterPlaylistRecyclerViewAdapter.ViewHolder> {

    private final PlaylistCallbackListener playlistCallbackListener;
    private final OnFragmentInteractionListener mListener;
    private final Fragment mParentFragment;

    private static final String TAG = "RegisterPlaylistRecycle";
    /**
     * The list is shared with the caller. Items are changed in place (overlayMode and
     * initial-playlist orders), not copied.
     */
    private List<VideoItem> list;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Must be "BeginnerPlaylist", "IntermediatePlaylist" or "AdvancedPlaylist". For any other
     * value, no item reads as a member, and setting an order is only logged.
     */
    private String skillLevel;

    private RecyclerView mRecyclerView;

    public RegisterPlaylistRecyclerViewAdapter(Fragment parentFragment, RecyclerView recyclerView, List<VideoItem> items,
                                                OnFragmentInteractionListener listener, PlaylistCallbackListener playlistCallbackListener,
                                                String skillLevel) {
        list = items;
        this.playlistCallbackListener = playlistCallbackListener;
        this.skillLevel = skillLevel;
        mListener = listener;
        mParentFragment = parentFragment;
        mRecyclerView = recyclerView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // getItemViewType picks the view type from the item's isHeader flag.
        if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_video_header, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_video, parent, false);
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Holders are recycled, so the item is fetched again from the list on every bind.
        holder.mItem = list.get(position);
        holder.mItem.overlayMode = true; // Anytime the adapter binds, the overlay should be shown

        Log.w(TAG, "onBindViewHolder");
        Log.w(TAG, position + ": " + holder.mItem.name + " - " + holder.mItem.isHeader + " " + holder.mItem.overlayMode);

        MainActivity mainActivity = (MainActivity)mParentFragment.getActivity();

        // When the fragment is not attached, binding stops before the text, thumbnail and click
        // listener are set.
        if (mainActivity == null) return;

        if (!holder.mItem.isHeader) {
            if (holder.mItem.isInInitialPlaylist(skillLevel)) {
                Log.w(TAG, "IsInPlaylist");
                // false leaves the stored order alone and only makes the row match it.
                setInPlaylist(holder, false);
            } else {
                Log.w(TAG, "Not in playlist");
                setNotInPlaylist(holder, false);
            }

            holder.nameView.setText(holder.mItem.name);
            holder.detailsView.setText(holder.mItem.details);
            holder.categoryView.setText(holder.mItem.lessonName);
            // Formats the duration as m:ss. For example, 125 seconds gives 125 % 60 = 5, padded to
            // "05", and 125 / 60 = 2, so "2:05".
            String seconds = holder.mItem.seconds % 60 + "";
            if (seconds.length() == 1) { seconds = "0" + seconds; }
            String videoLength = holder.mItem.seconds / 60 + ":" + seconds;
            holder.videoLength.setText(videoLength);

            try {
                // Glide follows the fragment's lifecycle. A load failure is logged and does not
                // break the bind.
                Glide.with(mParentFragment).load(holder.mItem.thumbUrl).centerCrop().into(holder.thumbView);
            } catch (Exception e) {
                Log.w(TAG, "thumb error", e);
            }
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.w(TAG, "onClick");
                // The holder's current mItem is read at click time, so a recycled row acts on the
                // item it now shows.
                toggleInPlaylist(holder);

            }
        });

    }

    /**
     * Counts the items whose order for skillLevel is 0 or more.
     */
    private int getInitialPlaylistSize() {
        int size = 0;
        for(int i = 0; i < list.size(); i++) {
            if (list.get(i).isInInitialPlaylist(skillLevel)) {
                size++;
            }
        }
        Log.w(TAG, "getInitialPlaylistSize size: " + size);
        return size;
    }

    // Check if playlist contains the video
    // If isInPlaylist, remove from playlist, else add to playlist; a header row has no buttons
    private void toggleInPlaylist(ViewHolder holder) {
        if (holder.mItem.isHeader) return;
        if(holder.mItem.isInInitialPlaylist(skillLevel)){
            setNotInPlaylist(holder, true);
        } else {
            setInPlaylist(holder, true);
        }
    }

    private void setInPlaylist(ViewHolder holder, boolean addToPlaylist) {
        if (addToPlaylist) {
            // A new item is numbered after the highest order in the list, e.g. with orders 1, 2
            // and 5 in, it gets order 6.
            int order = 0;
            // When no item is in the playlist, each returns -1 + 1 = 0, so the first item added
            // gets order 0. The tapped item is still at -1 at this point, so it does not raise the
            // maximum.
            for (VideoItem item : list) order = Math.max(order, item.getInitialPlaylistOrder(skillLevel) + 1);
            holder.mItem.setInitialPlaylistOrder(order, skillLevel);
        }

        // INVISIBLE rather than GONE keeps the buttons' space, so the row layout does not shift.
        holder.addButton.setVisibility(View.INVISIBLE);
        holder.removeButton.setVisibility(View.VISIBLE);
        // Members get a clear overlay, and non-members get the half-shaded one in
        // setNotInPlaylist.
        holder.playlistModeOverlay.setBackgroundColor(holder.mView.getContext().getResources().getColor(R.color.transparency_0pc));

        playlistCallbackListener.onPlaylistChanged();
    }

    private void setNotInPlaylist(ViewHolder holder, boolean removeFromPlaylist) {
        if (removeFromPlaylist) {
            // The other items keep their orders, so removals can leave gaps. Later additions still
            // go after the highest remaining order.
            holder.mItem.setInitialPlaylistOrder(-1, skillLevel);
        }

        holder.addButton.setVisibility(View.VISIBLE);
        holder.removeButton.setVisibility(View.INVISIBLE);
        holder.playlistModeOverlay.setBackgroundColor(holder.mView.getContext().getResources().getColor(R.color.transparency_50pc));

        playlistCallbackListener.onPlaylistChanged();
    }

    // Check if no item is in the initial playlist for this skill level
    private boolean isPlaylistEmpty() {
        int size = getInitialPlaylistSize();
        boolean isEmpty = false;
        if (size == 0) {
            isEmpty = true;
        }
        Log.w(TAG, "isPlaylistEmpty: " + isEmpty);
        return isEmpty;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return list.get(position).isHeader;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * The same holder serves both header and item rows. If the inflated layout lacks one of these
     * views, the first call on the null reference throws. The empty catch then leaves the
     * remaining fields unassigned.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        View playlistModeOverlay;
        ImageView addButton = null;
        ImageView removeButton = null;
        TextView nameView = null;
        TextView detailsView = null;
        TextView categoryView = null;
        TextView categoryView2 = null;
        TextView videoLength = null;
        ImageView thumbView = null;
        RelativeLayout progress;
        VideoItem mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;

            try {
                playlistModeOverlay = view.findViewById(R.id.playlistModeOverlay);
                addButton = view.findViewById(R.id.addButton);
                removeButton = view.findViewById(R.id.removeButton);
                nameView = view.findViewById(R.id.nameView);
                detailsView = view.findViewById(R.id.detailsView);
                categoryView = view.findViewById(R.id.categoryView);
                categoryView2 = view.findViewById(R.id.categoryView2);
                videoLength = view.findViewById(R.id.videoLength);
                thumbView = view.findViewById(R.id.thumbView);

                progress = view.findViewById(R.id.progress);
                // Progress and the menu icon are hidden in this picker, and the overlay is always
                // shown at full alpha, with its color set per row when bound.
                progress.setVisibility(View.INVISIBLE);

                View v = view.findViewById(R.id.menuIcon);
                v.setVisibility(View.INVISIBLE);

                playlistModeOverlay.setAlpha(1.0f);
                playlistModeOverlay.setVisibility(View.VISIBLE);

            }
            catch (Exception ex) {

            }
        }
    }
}
