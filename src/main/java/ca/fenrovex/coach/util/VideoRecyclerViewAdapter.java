/*
 * Shows video rows in a RecyclerView, each with a tap-to-open overlay for playing, marking
 * watched, toggling captions, downloading or deleting the local copy, and editing the playlist.
 * onBindViewHolder fills a row and calls the setup methods. Those methods choose labels and
 * listeners from the item, from whether vid_<id>.mp4 exists in app storage, and from the "prefs"
 * preferences. Downloads are tracked in the static map of expected sizes: startDownload and
 * onDownloadProgress add entries, a static Timer polls file lengths and feeds visible rows through
 * updateDownloadDisplay, and completion, deletion or failure removes them. ViewHolder callbacks
 * post view changes with runOnUiThread.
 */
package ca.fenrovex.coach.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.fenrovex.coach.MainActivity;
import ca.fenrovex.coach.MainApplication;
import ca.fenrovex.coach.R;
import ca.fenrovex.coach.model.VideoItem;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two view types share one holder class: header rows only get their item set, while item rows get
 * text, thumbnail, progress bar and all overlay buttons wired on every bind.
 */
public class VideoRecyclerViewAdapter extends android.support.v7.widget.RecyclerView.Adapter<VideoRecyclerViewAdapter.ViewHolder> {
    /**
     * Mode strings are compared with equals in setupAddRemoveButtons and
     * setupRemoveFromPlaylistButton; any value other than MODE_VIDEOS gets the playlist behaviour,
     * where removing deletes the row from the adapter.
     */
    public static final String MODE_VIDEOS = "MODE_VIDEOS";
    public static final String MODE_PLAYLIST = "MODE_PLAYLIST";

    /**
     * Per-instance log tag, extended in the constructor with the mode, e.g. "VideoRecyclerView
     * (MODE_PLAYLIST)".
     */
    private String TAG = "VideoRecyclerView";
    /**
     * Used to reach the holders of visible rows, both when closing other overlays and from the
     * timer task.
     */
    private RecyclerView mRecyclerView;
    private final OnFragmentInteractionListener mListener;
    private final Fragment mParentFragment;
    private final String mode; // add item to playlist button vs remove item
    private final PlaylistCallbackListener playlistCallbackListener;

    private static Timer myTimer; // one timer to track all active download progress views

    // expected total sizes of the incoming video files, keyed by file name; the timer, UI and
    // download threads all use it
    private static Map hashFileSizes = new ConcurrentHashMap();

    /**
     * Holds the caller's list by reference, with no copy made, so adapter positions here are
     * positions in that list.
     */
    private List<VideoItem> list;

    /**
     * View type values returned by getItemViewType from each item's isHeader flag and switched on
     * in onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Static flag polled by the timer task: when it is true at a tick, the task sets it back to
     * false and empties the size map, so every row stops getting progress updates.
     */
    public static boolean removeAllPRogressDownloads = false;

    /**
     * Starting the timer here means each new adapter replaces any timer left by an earlier one,
     * and downloads still in the static size map go on updating rows of this adapter.
     */
    public VideoRecyclerViewAdapter(String mode, Fragment parentFragment, RecyclerView recyclerView, List<VideoItem> items, OnFragmentInteractionListener listener, PlaylistCallbackListener playlistCallbackListener)  {
        super();
        TAG += " (" + mode + ")";
        this.mode = mode;
        this.playlistCallbackListener = playlistCallbackListener;

        list = items;
        mListener = listener;
        mParentFragment = parentFragment;
        mRecyclerView = recyclerView;

        // start tracking the progress of pending downloads
        restoreDownloadProgressMeters();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header rows inflate their own layout; everything else uses the item layout. attachToRoot
        // is false because RecyclerView attaches the view itself.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_video_header, parent, false);
            return new ViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Runs for every row that comes on screen, recycled views included, so every text, visibility
     * and listener has to be set again here.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The item is stored before the activity check, so even a bind that stops early leaves
        // mItem matching this position, which the click listeners and the timer read.
        holder.mItem = list.get(position);

        final MainActivity activity = (MainActivity)mParentFragment.getActivity();
        // A fragment that is no longer attached returns null here; the row is then left with only
        // mItem updated.
        if(activity == null) { return; }

        if(holder.mItem.isHeader != true) {

            // Rebinding restores the overlay state kept on the item, so a recycled view shows the
            // overlay only for the item that opened it.
            if(holder.mItem.overlayMode == true) {
                holder.overlay.setVisibility(View.VISIBLE);

            } else {
                holder.overlay.setVisibility(View.GONE);
            }

            holder.nameView.setText(holder.mItem.name);
            holder.detailsView.setText(holder.mItem.details);
            holder.categoryView.setText(holder.mItem.lessonName);
            holder.categoryView2.setText(holder.mItem.lessonName);

            String progressText = String.format(activity.getResources().getString(R.string.video_percent_complete), holder.mItem.percentComplete + "%");

            try {
                int screenWidth = Utilities.getScreenWidth(mParentFragment.getActivity(), 1.0f);
                // Bar width is a share of the full screen width: at 40 percent on a 1080 px
                // screen, 40 * 1080 / 100 = 432 px. Multiplying first keeps integer division from
                // rounding every value under 100 percent down to zero.
                int requiredWidth =  holder.mItem.percentComplete * screenWidth / 100;
                holder.progress.getLayoutParams().width = requiredWidth;
                holder.progress.requestLayout();

            } catch(Exception e) {
                Log.w(TAG, "Progress bar error: " + e);
            }

            // video length
            String secString = ("" + (holder.mItem.seconds % 60));
            // Seconds are zero-padded to two digits: 125 seconds gives 125 % 60 = 5, padded to
            // "05", and 125 / 60 = 2, so the label reads "2:05".
            if(secString.length() == 1) {
                secString = "0" + secString;
            }
            String durationText = holder.mItem.seconds/60 + ":" + secString;
            holder.videoLength.setText(durationText);

            try {
                // Glide loads the thumbnail asynchronously, tied to the fragment's lifecycle; an
                // exception while starting the load is only logged, so the rest of the row still
                // binds.
                Glide
                    .with(mParentFragment)
                    .load(holder.mItem.thumbUrl)
                    .centerCrop()
                    .into(holder.thumbView);
            } catch(Exception e) {
                Log.w(TAG,"thumb error", e);
            }
        }
        // A header row has no overlay or buttons to set up
        if (holder.mItem.isHeader) return;

        // Tapping a row toggles its overlay. An open overlay fades out; otherwise every visible
        // open overlay fades out, the flag is cleared across the whole list, and this one fades
        // in.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear other overlays first
                if(holder.mItem.overlayMode == true) {
                    // since this one is overlaid already, just animate it away
                    animateAway(holder);

                } else {

                    // iterate over the old ones and animate them away
                    int count = mRecyclerView.getChildCount();
                    // Only attached child views are visited here; rows scrolled off screen are
                    // handled by the flag reset in the next loop.
                    for (int i = 0; i < count; i ++) {
                        final ViewHolder otherHolder = (ViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));

                        if(otherHolder.mItem.overlayMode == true) {
                            animateAway(otherHolder);
                        }
                    }
                    // also mark them as not being overlaid so we don't turn them on the next
                    // time we scroll back to them
                    for(int i = 0; i < list.size(); i++) {
                        list.get(i).overlayMode = false;
                    }

                    // now animate the new one on
                    holder.overlay.setVisibility(View.VISIBLE);
                    ObjectAnimator.ofFloat(holder.overlay, "alpha", 1f).start();

                    holder.mItem.overlayMode = true;
                    Log.w(TAG, holder.mItem.name + " is overlayed " + holder.mItem.overlayMode);

                    // The caption button's dimming is refreshed on open, because the preference
                    // may have been toggled from another row since this one was bound.
                    final MainActivity ma = (MainActivity) mParentFragment.getActivity();
                    SharedPreferences settings = ma.getSharedPreferences("prefs", 0);
                    String captions = settings.getString("captions", "none");
                    if(captions.equals("none")) {
                        holder.ccButton.setAlpha(0.5f);
                    } else {
                        holder.ccButton.setAlpha(1.0f);
                    }
                }
            }
        });

        // Playing needs either the local file or a network connection. When both are missing a
        // dialog is shown and nothing else happens; otherwise the listener is told and the overlay
        // closes.
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MainActivity activity = (MainActivity)mParentFragment.getActivity();
                // video is not downloaded, if there is no network, don't go into player
                if(isVideoDownloaded(holder) == false) {
                    // see if we have network
                    if(!Utilities.isNetworkAvailable(activity)) {
                        // do nothing because we have no video file locally and no connection
                        final Dialog d = Utilities.showCustomDialog(activity, activity.getResources().getString(R.string.no_network_video_error), null, activity.getResources().getString(R.string.got_it));
                        TextView okButton =  (TextView) d.findViewById(R.id.buttonRight);
                        okButton.setOnClickListener(new OneClickListener() {
                            public void onOneClick(View view) {
                                d.dismiss();
                            }
                        });

                        return; // abort playing this video
                    }
                }

                // network isn't needed to play an already downloaded video
                if (mListener != null) {
                    mListener.onFragmentInteraction(mParentFragment, holder.mItem);
                }

                // video started, hide the overlay
                animateAway(holder);
            }
        });

        // The four setup calls run on every bind because recycled holders keep listeners and
        // labels from the item they showed before.
        setupUnwatchedButton(holder);
        setupDownloadButton(holder);
        setupCCButton(holder);
        setupAddRemoveButtons(holder);
    }

    /**
     * Label and action follow isComplete at bind time; updateVideoProgress calls this again after
     * a click, so the button flips between mark-watched and mark-unwatched without a rebind.
     */
    private void setupUnwatchedButton(final ViewHolder holder) {
        int pos = holder.getAdapterPosition();
        if (holder.mItem.isComplete()) {
            holder.markunwatchedText.setText(mParentFragment.getResources().getString(R.string.video_mark_unwatched));
            holder.unwatchedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.w(TAG, "setUnWatched video: " + holder.mItem);

                    // set the watched marker unwatched
                    updateVideoProgress(holder, -1);

                    // video is no longer watched, mark as not watched
                    VideoItem vid = MainActivity.playlist.getById(holder.mItem.id);
                    vid.setUnwatched();

                    // update lesson and lesson progress fragments
                    playlistCallbackListener.onPlaylistChanged();
                }
            });
        } else {
            holder.markunwatchedText.setText(mParentFragment.getResources().getString(R.string.video_mark_watched));
            holder.unwatchedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.w(TAG, "setWatched video: " + holder.mItem);

                    // set the watched marker watched
                    updateVideoProgress(holder, 100);

                    // video is watched, mark as watched
                    VideoItem vid = MainActivity.playlist.getById(holder.mItem.id);
                    vid.setWatched();

                    // update lesson and lesson progress fragments
                    playlistCallbackListener.onPlaylistChanged();
                }
            });
        }
    }


    /**
     * Resets the download area to its idle look, then picks one of two modes from whether
     * vid_<id>.mp4 exists: delete when it does, download when it does not. It is called again
     * after a delete, from startDownload and at completion to switch modes.
     */
    private void setupDownloadButton(final ViewHolder holder) {
        final MainActivity activity = (MainActivity)mParentFragment.getActivity();
        if(activity == null) { return; }

        // clear the animation
        holder.downloadIcon.setVisibility(View.VISIBLE);
        // The pies start hidden on the queue drawable; startDownload and updateDownloadDisplay
        // make them visible while a download runs.
        holder.downloadPieSmall.setImageDrawable(activity.getResources().getDrawable(R.drawable.queue));
        holder.downloadPieLarge.setImageDrawable(activity.getResources().getDrawable(R.drawable.queue));
        holder.downloadPieSmall.setVisibility(View.INVISIBLE);
        holder.downloadPieLarge.setVisibility(View.GONE);

        if (isVideoDownloaded(holder) == true) {
            // A file that exists but is still shorter than its recorded size is a download in
            // progress, so the finished indicator and the menu icon are left as they are.
            if(isCurrentlyDownloading(holder) == false) {
                // download finished, show the indicator and hide the menu icon
                holder.downloadIndicator.setVisibility(View.VISIBLE);
                holder.menuIcon.setVisibility(View.GONE);
            }
            holder.downloadText.setText(activity.getResources().getString(R.string.video_download_delete));
            holder.downloadIcon.setImageResource(R.drawable.delete);

            holder.downloadButton.setOnClickListener(new OneClickListener() {
                @Override
                public void onOneClick(View button) {
                    Log.w(TAG, "download delete click " + VideoRecyclerViewAdapter.this.toString());
                    MainActivity activity = (MainActivity) mParentFragment.getActivity();
                    if (activity == null) { return;  }

                    String filename = "vid_" + holder.mItem.id + ".mp4";
                    // Tracking and view changes follow only a successful delete; if deleteFile
                    // reports failure the row stays in delete mode.
                    if(Utilities.deleteFile(activity, filename)) {
                        // Dropping the entry stops the timer from updating this row for a file
                        // that no longer exists.
                        hashFileSizes.remove(filename);
                        holder.downloadIndicator.setVisibility(View.INVISIBLE);
                        holder.downloadText.setText(activity.getResources().getString(R.string.video_download));
                        holder.downloadIcon.setImageResource(R.drawable.download);
                        holder.menuIcon.setVisibility(View.VISIBLE);
                        // animate the menu away
                        animateAway(holder);
                        // now set up this button for download
                        setupDownloadButton(holder);
                    }
                }
            });

        } else {
            holder.downloadIndicator.setVisibility(View.INVISIBLE);
            holder.downloadText.setText(activity.getResources().getString(R.string.video_download));
            holder.downloadIcon.setImageResource(R.drawable.download);

            holder.downloadButton.setOnClickListener(new OneClickListener() {
                @Override
                public void onOneClick(View button) {
                    Log.w(TAG, "download click " + VideoRecyclerViewAdapter.this.toString());
                    final MainActivity a = (MainActivity) mParentFragment.getActivity();
                    // Checks run in this order: offline shows a dialog and stops; a failed
                    // connected check shows a toast; Wi-Fi or a switched-off warning starts at
                    // once; otherwise a warning dialog asks first.
                    boolean hasNetwork = Utilities.isNetworkAvailable(a);
                    if(hasNetwork == false) {
                        final Dialog d = Utilities.showCustomDialog(a, a.getResources().getString(R.string.no_network_download_error), null, a.getResources().getString(R.string.got_it));
                        TextView okButton =  (TextView) d.findViewById(R.id.buttonRight);
                        okButton.setOnClickListener(new OneClickListener() {
                            public void onOneClick(View view) {
                                d.dismiss();
                            }
                        });

                        return;
                    }

                    if(a == null) { return; }
                    final Resources res = a.getResources();

                    boolean connected = Utilities.isNetworkConnected(a);
                    boolean isWifi = Utilities.isNetworkConnectionWifi(a);
                    if (connected == false) {
                        Utilities.showToast(res.getString(R.string.network_video_play_error), a);

                    } else {
                        // if there's a network connection we're either on wifi or not
                        // if we're not, warn folks by showing the download alert
                        SharedPreferences settings = a.getSharedPreferences("prefs", 0);
                        // Defaults to true, so the mobile-data warning keeps showing until the
                        // user ticks the never-show box in that dialog.
                        boolean doShowDownloadWarning = settings.getBoolean("downloadwarn2", true);

                        if (isWifi || doShowDownloadWarning == false) {
                            // either we're on wifi or we're not warning
                            startDownload(a, holder);

                        } else {
                            // Both dialog buttons store the inverse of the checkbox, so ticking
                            // never-show writes false for downloadwarn2 even when cancelling; only
                            // the right button starts the download.
                            final Dialog d = Utilities.showCustomLongDialog(a, res.getString(R.string.video_download_lesson), res.getString(R.string.video_download_warning), res.getString(R.string.cancel), res.getString(R.string.got_it));
                            final CheckBox checkNeverShow =  (CheckBox) d.findViewById(R.id.checkNeverShow);
                            checkNeverShow.setVisibility(View.VISIBLE);
                            d.findViewById(R.id.buttonLeft).setOnClickListener(new OneClickListener() {
                                public void onOneClick(View view) {
                                    SharedPreferences settings = a.getSharedPreferences("prefs", 0);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean("downloadwarn2", ! checkNeverShow.isChecked());
                                    editor.apply();
                                    d.dismiss();
                                }
                            });
                            d.findViewById(R.id.buttonRight).setOnClickListener(new OneClickListener() {
                                public void onOneClick(View view) {
                                    startDownload(a, holder);

                                    SharedPreferences settings = a.getSharedPreferences("prefs", 0);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean("downloadwarn2", ! checkNeverShow.isChecked());
                                    editor.apply();
                                    d.dismiss();
                                }
                            });

                        }
                    }
                }
            });
        }
    }


    /**
     * Caption state lives in the "captions" preference: "none" means off and is shown at half
     * alpha; any other value means on and is shown at full alpha.
     */
    private void setupCCButton(final ViewHolder holder) {

        final MainActivity ma = (MainActivity)mParentFragment.getActivity();
        if(ma == null) { return; }
        SharedPreferences settings = ma.getSharedPreferences("prefs", 0);
        String captions = settings.getString("captions", "none");
        if(captions.equals("none")) {
            holder.ccButton.setAlpha(0.5f);
        } else {
            holder.ccButton.setAlpha(1.0f);
        }

        // if we're french, disable this
        if(MainApplication.lang.equals("fr")) {
            // When the app language is French the button is hidden and gets no new listener.
            holder.ccButton.setVisibility(View.GONE);
        } else  {
            holder.ccButton.setVisibility(View.VISIBLE);
            holder.ccButton.setOnClickListener(new OneClickListener() {
                @Override
                public void onOneClick(View button) {
                    MainActivity activity = (MainActivity) mParentFragment.getActivity();
                    SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    // The button's current alpha doubles as the toggle state: at 1.0 captions are
                    // switched off, otherwise they are set to whatever MainApplication.lang holds.
                    if (holder.ccButton.getAlpha() == 1.0f) {
                        editor.putString("captions", "none");
                        holder.ccButton.setAlpha(0.5f);

                    } else {
                        editor.putString("captions", MainApplication.lang);
                        holder.ccButton.setAlpha(1.0f);
                    }
                    // apply writes to disk asynchronously, but the new value is seen at once by
                    // the next getString, such as the one run when a row's overlay opens.
                    editor.apply();
                }
            });
        }
    }


    /**
     * The remove listener is set in both modes and the add listener only in MODE_VIDEOS; then the
     * visible one of the two is chosen from the item's playlist membership.
     */
    private void setupAddRemoveButtons(final ViewHolder holder) {
        setupRemoveFromPlaylistButton(holder);
        if (mode.equals(MODE_VIDEOS)) { // only show this button for videos
            setupAddToPlaylistButton(holder);
        }
        updateAddRemoveButton(holder);
    }

    private void setupRemoveFromPlaylistButton(final ViewHolder holder) {
        final MainActivity activity = (MainActivity)mParentFragment.getActivity();
        if(activity == null) { return; }

        OneClickListener l;
        // In MODE_VIDEOS removing keeps the row and swaps it to the add button; in playlist mode
        // the row itself is removed from the adapter.
        if (mode.equals(MODE_VIDEOS)) {
            l = new OneClickListener() {
                @Override
                public void onOneClick(View button) {
                    // Playlist edits are refused offline with a dialog, the same as the add button
                    // does.
                    if(!Utilities.isNetworkAvailable(activity)) {
                        final Dialog d = Utilities.showCustomDialog(activity, activity.getResources().getString(R.string.no_network_playlist_error), null, activity.getResources().getString(R.string.got_it));
                        TextView okButton =  (TextView) d.findViewById(R.id.buttonRight);
                        okButton.setOnClickListener(new OneClickListener() {
                            public void onOneClick(View view) {
                                d.dismiss();
                            }
                        });

                        return;
                    }

                    Log.w(TAG, "removeFromPlaylistButton clicked");
                    final MainActivity activity = (MainActivity) mParentFragment.getActivity();
                    int pos = holder.getAdapterPosition();
                    Log.w(TAG, "removeFromPlaylistButton adapterPosition: " + pos);

                    // The row stays in this adapter, so only the playlist, its listener and
                    // storage are updated before the button is swapped.
                    MainActivity.playlist.removeVideoId(holder.mItem.id);
                    playlistCallbackListener.onPlaylistChanged();
                    MainActivity.playlist.savePlaylist();
                    updateAddRemoveButton(holder);
                }
            };

        } else {
            l = new OneClickListener() {

                @Override
                public void onOneClick(View button) {
                    if(!Utilities.isNetworkAvailable(activity)) {
                        final Dialog d = Utilities.showCustomDialog(activity, activity.getResources().getString(R.string.no_network_playlist_error), null, activity.getResources().getString(R.string.got_it));
                        TextView okButton =  (TextView) d.findViewById(R.id.buttonRight);
                        okButton.setOnClickListener(new OneClickListener() {
                            public void onOneClick(View view) {
                                d.dismiss();
                            }
                        });

                        return;
                    }

                    Log.w(TAG, "removeFromPlaylistButton clicked");
                    MainActivity activity = (MainActivity) mParentFragment.getActivity();
                    int adapterPosition = holder.getAdapterPosition();
                    Log.w(TAG, "removeFromPlaylistButton adapterPosition: " + adapterPosition);

                    // The index that removeVideoId returns is passed to notifyItemRangeRemoved as
                    // the position of the single row to animate out.
                    int indexAfterRemove = MainActivity.playlist.removeVideoId(holder.mItem.id);
                    notifyItemRangeRemoved(indexAfterRemove, 1);
                    playlistCallbackListener.onPlaylistChanged();
                    MainActivity.playlist.savePlaylist();
                }
            };
        }

        holder.removeFromPlaylistButton.setOnClickListener(l);
    }

     /**
      * Adds the row's item to the playlist, saves it, notifies the listener and swaps to the
      * remove button; offline it only shows the dialog.
      */
     private void setupAddToPlaylistButton(final ViewHolder holder) {
         final MainActivity activity = (MainActivity)mParentFragment.getActivity();

         holder.addToPlaylistButton.setOnClickListener(new OneClickListener() {
             @Override
             public void onOneClick(View button) {
                 // if there is no network, don't allow playlist changes
                 if(!Utilities.isNetworkAvailable(activity)) {
                     final Dialog d = Utilities.showCustomDialog(activity, activity.getResources().getString(R.string.no_network_playlist_error), null, activity.getResources().getString(R.string.got_it));
                     TextView okButton =  (TextView) d.findViewById(R.id.buttonRight);
                     okButton.setOnClickListener(new OneClickListener() {
                         public void onOneClick(View view) {
                             d.dismiss();
                         }
                     });

                     return;
                 }

                 Log.w(TAG, "addToPlaylistButton clicked");
                 MainActivity.playlist.addVideoItem(holder.mItem);
                 MainActivity.playlist.savePlaylist();
                 playlistCallbackListener.onPlaylistChanged();
                 updateAddRemoveButton(holder);
             }
         });
     }

    // after add or remove, change what button is shown
    private void updateAddRemoveButton(ViewHolder holder) {
        // isInPlaylist decides which of the two buttons shows; after this call exactly one of them
        // is visible and the other is gone.
        boolean isInPlaylist = holder.mItem.isInPlaylist();
        if (!isInPlaylist) {
            showAddButton(holder);
        } else {
            showRemoveButton(holder);
        }
    }

    private void showAddButton(ViewHolder holder) {
        View addButton = holder.mView.findViewById(R.id.addToPlaylistButton);
        addButton.setVisibility(View.VISIBLE);
        View removeButton = holder.mView.findViewById(R.id.removeFromPlaylistButton);
        removeButton.setVisibility(View.GONE);
    }

    private void showRemoveButton(ViewHolder holder) {
        View removeButton = holder.mView.findViewById(R.id.removeFromPlaylistButton);
        removeButton.setVisibility(View.VISIBLE);
        View addButton = holder.mView.findViewById(R.id.addToPlaylistButton);
        addButton.setVisibility(View.GONE);
    }

    /**
     * Replaces the shared timer with one whose task is bound to this adapter. The task polls each
     * tracked file's size on disk and pushes the fraction to the matching visible row.
     */
    private void restoreDownloadProgressMeters() {
        Log.w(TAG,"restoreDownloadProgressMeters()");
        // start a timer that polls download progress; a running one polls the rows of the
        // adapter that created it, so it is replaced
        if(myTimer != null) {
            // Timer.cancel stops future runs of the old task; a run already under way finishes.
            myTimer.cancel();
            myTimer = null;
        }
        if(myTimer == null) {
            Log.w(TAG, "restoreDownloadProgressMeters -- new TIMER");
            // One java.util.Timer thread serves the newest adapter. The task keeps reading the
            // fragment, list and RecyclerView of the adapter that created it.
            myTimer = new Timer();


            // Runs on the Timer's background thread, not the UI thread, so it only reads files and
            // the map and leaves view changes to updateDownloadDisplay, which posts them.
            class MyTimerTask extends TimerTask {
                @Override
                public void run() {
                    try {
                        // A detached fragment means this screen is gone, so the task stops the
                        // shared timer and clears the static reference; the next adapter created
                        // starts a new one.
                        MainActivity activity = (MainActivity) mParentFragment.getActivity();
                        if (activity == null) {
                            Log.w(TAG, "======= restoreDownloadProgressMeters Activity dead, cancel timer");
                            myTimer.purge();
                            myTimer.cancel();
                            myTimer = null;
                            return;
                        }

                        // clear them all?
                        if (removeAllPRogressDownloads) {
                            Log.w(TAG, "Clearing all in progress downloads!");
                            removeAllPRogressDownloads = false;
                            hashFileSizes.clear();
                        }

                        // check all the tracked files and update the associated progress displays
                        for (String filename : (Set<String>)hashFileSizes.keySet()) {
                            Integer totalFileSize = (Integer)hashFileSizes.get(filename);
                            File path = activity.getFilesDir();
                            File file = new File(path, filename);
                            // File.length returns 0 for a missing file, so a download that has not
                            // written anything yet reads as 0 percent.
                            long length = file.length();

                            Log.w(TAG, hashFileSizes.keySet().size() + "  " + filename + " *** " + length + " " + totalFileSize + " " + file.exists());

                            // some sanity checks, if the length we get back at this point is more than the
                            // total, it's broken
                            if (length < 0 || length > totalFileSize) {
                                continue;
                            }

                            // find the item associated with this file name
                            for (int i = 0; i < list.size(); i++) {
                                // get the holder that corresponds to this local array index
                                final ViewHolder existingHolder = (ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
                                if (existingHolder == null || existingHolder.mItem == null) {
                                    continue;
                                }
                                // found the holder that corresponds to the filename we're looking for
                                String short1 = "vid_" + existingHolder.mItem.id + ".mp4";
                                if (short1.equals(filename)) {
                                    // found the item
                                    float percentComplete = ((float) length / (float) totalFileSize);

                                    // update it
                                    existingHolder.updateDownloadDisplay(percentComplete, (int) length, totalFileSize);
                                    // The search for this file stops at the first row whose item
                                    // id matches.
                                    break;
                                }
                            }
                        }
                    } catch(Exception e) {
                        Log.e(TAG, "Timer error", e);
                    }
                }
            }


            // First tick after 100 ms, then every 600 ms with fixed delay, so a slow tick pushes
            // later ones back instead of bunching them.
            MyTimerTask dlProgressTask = new MyTimerTask();
                /*period is how often the event timer fires in milliseconds, this way we can track
                and show a progress meter on each progress bar*/
            myTimer.schedule(dlProgressTask, 100, 600);
        }
    }


    /**
     * Switches the row to its downloading look and registers the file before asking the network
     * for the video info, so the timer and isCurrentlyDownloading already see it as pending while
     * the request is in flight.
     */
    private void startDownload(Activity activity, ViewHolder holder) {
        Log.w(TAG, "START DOWNLOAD");

        // animate the menu away
        animateAway(holder);

        // now set up this view for download
        setupDownloadButton(holder);
        // setupDownloadButton above resets the pies to hidden, so these lines must come after it
        // to show them.
        holder.downloadPieSmall.setVisibility(View.VISIBLE);
        holder.downloadPieLarge.setVisibility(View.VISIBLE);
        holder.downloadPieSmall.setImageDrawable(activity.getResources().getDrawable(R.drawable.queue));
        holder.downloadPieLarge.setImageDrawable(activity.getResources().getDrawable(R.drawable.queue));

        holder.downloadIcon.setVisibility(View.GONE);
        holder.menuIcon.setVisibility(View.GONE);

        // track this pending download
        String filename = "vid_" + holder.mItem.id + ".mp4";
        // 50,000,000 bytes is recorded as the expected size until onDownloadProgress reports the
        // real total at zero percent.
        hashFileSizes.put(filename, 50000000);
        Log.w(TAG, "--------------tracking a new file total tracked is " + hashFileSizes.keySet().size());

        // kick off the request for the download, once it is tracked
        Network.getVideoMP4(activity, holder, holder.mItem.id);
    }

    /**
     * Only existence is checked, so a partly written file already counts as downloaded;
     * setupDownloadButton uses isCurrentlyDownloading to tell the two apart.
     */
    private boolean isVideoDownloaded(ViewHolder holder) {
        String filename = "vid_" + holder.mItem.id + ".mp4";

        MainActivity ma = (MainActivity) mParentFragment.getActivity();
        File path = ma.getFilesDir();
        File file = new File(path, filename);
        boolean videoExists = file.exists();

        return videoExists;
    }

    /**
     * True only while the file is tracked and shorter than its recorded size: recorded 50,000,000
     * with 0 bytes on disk, or no file, gives true; an untracked or full-length file gives false.
     */
    private boolean isCurrentlyDownloading(ViewHolder holder) {
        String filename = "vid_" + holder.mItem.id + ".mp4";

        MainActivity ma = (MainActivity) mParentFragment.getActivity();
        File path = ma.getFilesDir();
        File file = new File(path, filename);

        if(hashFileSizes.get(filename) == null) {
            return false;

        } if(((Integer)hashFileSizes.get(filename)).intValue() > file.length()) {
            return true;
        }

        return false;
    }


    /**
     * The server gets the raw value, including -1 for unwatched, while the item keeps it clamped
     * at 0 or more: -1 is sent, 0 is stored, and the bar shrinks to zero width.
     */
    private void updateVideoProgress(final ViewHolder holder, int percentComplete) {
        // tell the server we have watched this video

        MainActivity a = (MainActivity) mParentFragment.getActivity();
        Network.sendVideoInfo(a, holder.mItem.id, percentComplete);
        if(percentComplete < 0) {
            percentComplete = 0;
        }
        holder.mItem.percentComplete = percentComplete;
        // the rest is just for display
        try {
            int screenWidth = Utilities.getScreenWidth(mParentFragment.getActivity(), 1.0f);
            int requiredWidth =  holder.mItem.percentComplete * screenWidth / 100;
            holder.progress.getLayoutParams().width = requiredWidth;
            holder.progress.requestLayout();

            // Rewires the watched button for the new state; it sits in the try, so a failed layout
            // update also skips it.
            setupUnwatchedButton(holder);

        } catch(Exception e) {
            Log.w(TAG, "Progress bar error: " + e);
        }

        // animate the menu away
        animateAway(holder);
    }


    /**
     * Fades the overlay to transparent and hides it once the fade ends, so it stops taking
     * touches. The flag is cleared at once, not at the end, so a bind during the fade shows no
     * overlay.
     */
    private void animateAway(final ViewHolder holder) {
        ObjectAnimator animation = ObjectAnimator.ofFloat(holder.overlay, "alpha", 0f);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                holder.overlay.setVisibility(View.GONE);
            }
        });
        animation.start();
        holder.mItem.overlayMode = false;
    }


    @Override
    public int getItemViewType(int position) {
        // The header flag is read from the item, so any position can be a header, not just the
        // first.
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return list.get(position).isHeader;
    }


    /**
     * Counts headers and items alike, since both live in the same list.
     */
    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Inner, non-static class, so its callbacks can reach the adapter's fragment, tag and size
     * map. It is handed to Network.getVideoMP4 and Utilities.saveFileToSDCard, and its methods
     * post view changes with runOnUiThread.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on every bind and null before the first one.
         */
        VideoItem mItem;
        View overlay;

        TextView nameView;
        TextView detailsView;
        TextView categoryView;
        TextView categoryView2;
        TextView videoLength;
        TextView markunwatchedText;
        TextView downloadText;
        RelativeLayout progress;
        View menuIcon;

        ImageView thumbView;
        ImageView downloadIcon;

        View playButton = null;
        View unwatchedButton = null;
        View ccButton = null;
        View removeFromPlaylistButton = null;
        View addToPlaylistButton = null;
        View downloadButton = null;
        View downloadIndicator = null;

        ImageView downloadPieSmall = null;
        ImageView downloadPieLarge = null;

        /**
         * Per-holder pie drawables reused for every progress update; their level, 0 to 100, is the
         * percent drawn.
         */
        PieProgressDrawable downloadPieSmallDrawable = null;
        PieProgressDrawable downloadPieLargeDrawable = null;

        final View mView;

        /**
         * Called when the video info request fails; it resets the pies and icons on the UI thread.
         */
        void onVidyardMP4Error() {
            Log.w(TAG, "onVidyardMP4Error()");
            final MainActivity activity = (MainActivity)mParentFragment.getActivity();
            if(activity == null) { return; }

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    downloadPieSmall.setVisibility(View.INVISIBLE);
                    downloadPieLarge.setVisibility(View.GONE);
                    downloadIndicator.setVisibility(View.VISIBLE);
                    downloadIcon.setVisibility(View.VISIBLE);
                    menuIcon.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Takes the video info JSON, shows the queued label, then downloads the "hd" URL from its
         * "urls" object in a background task.
         */
        void onVidyardMP4Retrieved(final JsonObject videoInfo) {
            Log.w(TAG,"onVidyardMP4Retrieved()");
            final MainActivity a = (MainActivity) mParentFragment.getActivity();
            if(a == null) { return; }

            // create an async task to download this video so we don't hog the UI thread

            a.runOnUiThread(new Runnable() {
                public void run() {
                    downloadText.setText(a.getResources().getString(R.string.video_queued));
                }
            });

            // Runs on THREAD_POOL_EXECUTOR instead of the default serial executor, so several
            // downloads can proceed at once.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... voids) {
                    final int remoteId = videoInfo.get("id").getAsInt();

                    JsonObject urls = videoInfo.get("urls").getAsJsonObject();
                    final String downloadUrl = urls.get("hd").getAsString();
                    final String filename = "vid_" + mItem.id + ".mp4";
                    if(a!= null) {
                        try {
                            // The save runs inside doInBackground, off the UI thread; an exception
                            // from it leads to the cleanup below.
                            Utilities.saveFileToSDCard(0, a, downloadUrl, "vid_" + remoteId + ".mp4", ViewHolder.this);

                        } catch(Exception e) {
                            // there was an IO error during the download
                            Log.w(TAG, "saveFileToSDCard err", e);
                            // get rid of that file so reloading it starts from zero
                            Utilities.showToast(a.getResources().getString(R.string.network_download_error), a);

                            // The partial file is deleted so the next attempt starts from zero and
                            // isVideoDownloaded no longer reports it.
                            Utilities.deleteFile(a, filename);
                            // Map removal and view resets are posted together to the UI thread, so
                            // the timer stops tracking the file and the row returns to its
                            // download state.
                            a.runOnUiThread(new Runnable() {
                                public void run() {
                                    // remove the pending download
                                    hashFileSizes.remove(filename);

                                    // remove the progress display
                                    downloadPieSmall.setVisibility(View.INVISIBLE);
                                    downloadPieLarge.setVisibility(View.GONE);
                                    downloadIndicator.setVisibility(View.INVISIBLE);
                                    menuIcon.setVisibility(View.VISIBLE);
                                    downloadIcon.setVisibility(View.VISIBLE);
                                    downloadText.setText(a.getResources().getString(R.string.video_download));
                                }
                            });
                        }
                    }
                    return null;
                }
            };

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        }


        // records the expected total size when a download starts
        void onDownloadProgress(String filename, final float percentComplete2, final int bytesSoFar, final int totalBytes) {
            // Only the call reporting exactly 0 percent records totalBytes, replacing the
            // 50,000,000 set by startDownload; later calls change nothing, since the timer reads
            // the file size itself.
            if(percentComplete2 == 0.0f) {
                hashFileSizes.put(filename, new Integer(totalBytes));
                Log.w(TAG, "-----------------------------------------------------tracking a new file total tracked is " + hashFileSizes.keySet().size());
            }
        }


        // called from timer updates not from downloadProgress right now
        void updateDownloadDisplay(final float percentComplete, final long dlCurrent, final int dlTotal) {
            // Called from the timer thread with length divided by total; all view work is posted
            // to the UI thread.
            final MainActivity a = (MainActivity) mParentFragment.getActivity();
            if(a == null) { return; }

            // Below 1.0 the row shows progress, and exactly 1.0 is completion; a value above 1
            // does nothing, though the timer already skips those.
            if (percentComplete < 1) {
                final Resources res = a.getResources();
                a.runOnUiThread(new Runnable() {
                    public void run() {
                        downloadIndicator.setVisibility(View.INVISIBLE);
                        downloadIcon.setVisibility(View.GONE);
                        downloadPieSmall.setVisibility(View.VISIBLE);
                        downloadPieLarge.setVisibility(View.VISIBLE);
                        menuIcon.setVisibility(View.GONE);

                        // Up to 1 percent the queue drawable is shown instead of a nearly empty
                        // pie; above that, level = percent * 100, e.g. 0.25 gives 25.
                        if (percentComplete > 0.01) {
                            downloadPieSmall.setImageDrawable(downloadPieSmallDrawable);
                            downloadPieLarge.setImageDrawable(downloadPieLargeDrawable);

                            downloadPieSmallDrawable.setLevel((int) (percentComplete * 100));
                            downloadPieSmall.invalidate();

                            downloadPieLargeDrawable.setLevel((int) (percentComplete * 100));
                            downloadPieLarge.invalidate();

                        } else {
                            downloadPieSmall.setImageDrawable(a.getResources().getDrawable(R.drawable.queue));
                            downloadPieLarge.setImageDrawable(a.getResources().getDrawable(R.drawable.queue));
                        }

                        // Sizes are shown in whole MiB by integer division: 12,500,000 / 1,048,576
                        // = 11 and 50,000,000 / 1,048,576 = 47.
                        downloadText.setText(String.format(res.getString(R.string.video_downloading), dlCurrent / 1048576, dlTotal / (1048576)));
                    }
                });

            } else if (percentComplete == 1.0f) {
                // Download complete
                final String filename = "vid_" + mItem.id + ".mp4";

                Log.w(TAG, "---- " + filename + "is complete!");
                // Removing the entry ends polling for this file and makes isCurrentlyDownloading
                // false, so the rebuilt button below shows the finished indicator and the delete
                // action.
                hashFileSizes.remove(filename);

                // The rebuild runs only when the indicator is hidden, so a row that already shows
                // the finished state is not reset again.
                if (downloadIndicator.getVisibility() != View.VISIBLE) {
                    a.runOnUiThread(new Runnable() {
                        public void run() {
                            setupDownloadButton(ViewHolder.this);
                        }
                    });
                }

            }
        }

        /**
         * Looks up every child view once per holder; any exception from the lookups or casts is
         * swallowed, leaving the fields after it null.
         */
        ViewHolder(View view) {
            super(view);
            mView = view;

            try {
                overlay = view.findViewById(R.id.overlay);
                nameView = (TextView) view.findViewById(R.id.nameView);
                detailsView = (TextView) view.findViewById(R.id.detailsView);
                categoryView = (TextView) view.findViewById(R.id.categoryView);
                categoryView2 = (TextView) view.findViewById(R.id.categoryView2);
                videoLength = (TextView) view.findViewById(R.id.videoLength);
                markunwatchedText = (TextView) view.findViewById(R.id.markunwatchedText);
                downloadText = (TextView) view.findViewById(R.id.downloadText);

                menuIcon = (ImageView) view.findViewById(R.id.menuIcon);

                thumbView = (ImageView) view.findViewById(R.id.thumbView);
                downloadIcon = (ImageView) view.findViewById(R.id.downloadIcon);

                playButton = view.findViewById(R.id.playButton);

                unwatchedButton = view.findViewById(R.id.markunwatchedButton);

                ccButton = view.findViewById(R.id.ccButton);

                // for playlist management
                removeFromPlaylistButton = view.findViewById(R.id.removeFromPlaylistButton);
                addToPlaylistButton = view.findViewById(R.id.addToPlaylistButton);

                // for download
                downloadButton = view.findViewById(R.id.downloadButton);
                downloadIndicator = view.findViewById(R.id.downloadIndicator);
                downloadPieSmall = (ImageView) view.findViewById(R.id.downloadPieSmall);
                downloadPieLarge = (ImageView) view.findViewById(R.id.downloadPieLarge);


                progress = (RelativeLayout) view.findViewById(R.id.progress);

                // The drawable fields are always null at this point, because their initializers
                // run just before this body, so each holder gets its own pair.
                if(downloadPieSmallDrawable==null) {
                    downloadPieSmallDrawable = new PieProgressDrawable();
                    downloadPieSmallDrawable.setColor(0xFFFFFFFF);
                }

                if(downloadPieLargeDrawable==null) {
                    downloadPieLargeDrawable = new PieProgressDrawable();
                    downloadPieLargeDrawable.setColor(0xFFFFFFFF);
                }
            } catch(Exception e) {
                // ignore view lookup failures
            }
        }
    }
}
