/*
 * Plays one lesson video, or a chain of them, full screen with ExoPlayer, and reports how far the
 * viewer got. playVideo picks a cached MP4 in app storage or asks Network for a stream URL. That
 * URL comes back through onVidyardMP4Retrieved and, when captions must be fetched, through
 * onVidyardCaptionsRetrieved, and each path ends in playMediaSource. The player queues the source
 * twice, so reaching the second copy marks the end, while a one-second Timer writes
 * percentComplete. onVideoEnded sends that value with updateVideoProgress and, once the send
 * completes, either loads the next incomplete playlist video into the same player or pops the
 * fragment off the back stack.
 */
package ca.fenrovex.coach;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import ca.fenrovex.coach.model.BackgroundCallbackListener;
import ca.fenrovex.coach.model.VideoItem;
import ca.fenrovex.coach.util.Network;
import ca.fenrovex.coach.util.OnFragmentInteractionListener;
import ca.fenrovex.coach.util.OneClickListener;
import ca.fenrovex.coach.util.Utilities;
import ca.fenrovex.coach.util.VideoCallbackListener;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Passed as the callback to Network requests, so stream URLs, caption lists and the end of a
 * progress send all come back here; its onSendVideoInfoComplete closes the fragment.
 */
public class VideoFragment extends Fragment implements VideoCallbackListener {
    public static final String TAG = "VideoFragment";

    private static final String ARG_VIDEO_ID = "videoId";
    private static final String ARG_AUTOPLAY = "autoPlay";

    private String videoId;
    private VideoItem videoItem;
    private String videoUrl;
    /**
     * True once the resume seek for the current video has run; setVideo resets it for the next
     * lesson.
     */
    private boolean skipped = false;
    /**
     * Read from the arguments; when true and the network is up, the end of one video moves on to
     * the next incomplete playlist entry instead of closing.
     */
    private boolean autoplay = false;
    /**
     * Progress of the current video from 0 to 100; volatile because the Timer thread writes it
     * while the main thread reads it in updateVideoProgress.
     */
    private volatile int percentComplete;
    /**
     * Polls progress once a second; a new one is made on each playMediaSource and cancelled when a
     * video ends or the fragment detaches.
     */
    private Timer timer;

    /**
     * Set in onAttach from the host activity, which must implement the interface, and cleared in
     * onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * videoItem and videoUrl are set as fields, not arguments. If the fragment is recreated, only
     * videoId and autoplay come back from the bundle in onCreate, and videoItem is looked up again.
     */
    public static VideoFragment newInstance(VideoItem v, boolean doAutoPlay) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        fragment.videoItem = v;
        fragment.videoId = v.id;
        if (v.videoUrl != null) fragment.videoUrl = v.videoUrl; // only set if provided
        args.putString(ARG_VIDEO_ID, fragment.videoId);
        args.putBoolean(ARG_AUTOPLAY, doAutoPlay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            videoId = getArguments().getString(ARG_VIDEO_ID);
            autoplay = getArguments().getBoolean(ARG_AUTOPLAY);
        }
        // After recreation videoItem is null, so it is looked up in the global playlist; an id
        // missing there yields a placeholder built from the id alone, so playVideo and the player
        // listener still have an item to read.
        if (videoItem == null) videoItem = MainActivity.playlist.getById(videoId);
        if (videoItem == null) videoItem = new VideoItem(videoId, videoId, null, null, null, null, null, 0);
    }

    /**
     * Holds the one player for the fragment's life; playMediaSource reuses whatever player it
     * already carries.
     */
    PlayerView playerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_video, container, false);
        playerView = v.findViewById(R.id.videoView);

        AppCompatImageButton nextButton = v.findViewById(R.id.exo_next);
        // Skipping ahead goes through the same end handling as a finished video, so the progress
        // at the moment of the click is saved and autoplay still moves on.
        nextButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                Log.w(TAG, "Next Button Clicked");
                onVideoEnded();
            }
        });

        // A URL is only present when given through newInstance; otherwise playVideo chooses
        // between the cached file and the network.
        if (videoUrl == null) {
            playVideo();
        } else {
            // stored videoUrl gets the bundled French subtitles when the app language is French
            Uri videoUri = Uri.parse(videoUrl);
            Uri captionUri = null;
            if ("fr".equals(MainApplication.lang)) {
                captionUri = Uri.parse("asset:///intro_video_fr.vtt");
            }
            Log.w(TAG, "Intro subs: " + captionUri);
            playMediaSource(videoUri, captionUri, MimeTypes.TEXT_VTT);
        }

        return v;
    }

    private void playVideo() {
        String localFileName = "vid_" + videoId + ".mp4";
        // If there is a local cached copy, play that.
        MainActivity a = ((MainActivity) getActivity());
        // Without an attached activity there is no files directory or analytics, so nothing is
        // played or tracked.
        if (a == null) return;

        File internalDir = a.getFilesDir();
        File localFile = new File(internalDir, localFileName);
        long lastModified = localFile.lastModified();
        // if a local copy exists && (offline || written more than 5 minutes ago)
        if (localFile.exists() &&
                (!Utilities.isNetworkAvailable(a) || System.currentTimeMillis() - lastModified > 1000 * 60 * 5)) {

            // Play the local copy
            Uri videoUri = Uri.fromFile(localFile);
            Log.w(TAG, "Play from local copy: " + videoUri.getPath());

            String captionsPref = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("captions", "");
            // Captions are added when the user chose en or fr, or when no choice is stored and the
            // app language is French. The file looked up uses the app language, not the chosen
            // one: pref "en" with app language "fr" loads cap_fr_<id>.vtt.
            if (captionsPref.equals("en") ||
                    captionsPref.equals("fr") ||
                    ("fr".equals(MainApplication.lang) && captionsPref.length() == 0)) {
                // Load the extra caption file
                Uri captionUri = getLocalCaptionUri(videoId, MainApplication.lang);
                if (captionUri != null) {
                    playMediaSource(videoUri, captionUri, MimeTypes.TEXT_VTT);
                } else {
                    // Unlike the streaming path, this one does not fetch captions from the
                    // network; a missing caption file means the cached video plays without them.
                    Log.w(TAG, "Warning - captions are missing and they shouldn't be. " + captionsPref);
                    playMediaSource(videoUri, null, null);
                }
            } else {
                playMediaSource(videoUri, null, null);
            }
        } else {
            // Kick off a network request to Vidyard to retrieve the MP4
            Network.getVideoMP4(getActivity(), this, videoId);
        }

        // The play is tracked whichever source is chosen, including on the network path before the
        // URL has arrived, and again for each video reached by autoplay.
        Log.d(TAG, "Tracking Video Play: " + videoItem.id + " (" + videoItem.name + ")");
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, videoItem.id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, videoItem.name);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
        a.firebaseEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w(TAG, "onResume()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.w(TAG, "onStop()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.w(TAG, "onPause()");
        // Prevent audio from sticking around once video has been closed
        if (playerView != null && playerView.getPlayer() != null) {
            playerView.getPlayer().setPlayWhenReady(false);
        }
    }

    public void onVidyardMP4Retrieved(JsonObject json) {
        Log.w(TAG, "onVidyardMP4Retrieved()");
        MainActivity a = ((MainActivity) getActivity());
        if (a == null) return;
        // The stream URL comes from the hd entry of the urls object and is kept in videoUrl, which
        // onVidyardCaptionsRetrieved reads later.
        JsonObject urls = json.get("urls").getAsJsonObject();
        videoUrl = urls.get("hd").getAsString();
        Log.w(TAG, videoUrl);

        String captionsPref = a.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("captions", "");
        Log.w(TAG, "--------------------------- Captions pref2: " + captionsPref);
        if (captionsPref.equals("en") ||
                captionsPref.equals("fr") ||
                ("fr".equals(MainApplication.lang) && captionsPref.length() == 0)) {
            // Load the extra caption file
            Uri captionUri = getLocalCaptionUri(videoId, MainApplication.lang);
            if (captionUri != null) {
                playMediaSource(Uri.parse(videoUrl), captionUri, MimeTypes.TEXT_VTT);
            } else {
                // With no cached caption file, playback waits: captions are requested, and
                // onVidyardCaptionsRetrieved starts the player with or without them.
                Log.w(TAG, "Warning - captions are missing and they shouldn't be 1. " + captionsPref);
                Network.getVideoCaptions(getActivity(), this, videoId);
            }
        } else {
            playMediaSource(Uri.parse(videoUrl), null, null);
        }
    }

    private Uri getLocalCaptionUri(String videoId, String lang) {
        // Example: lang "fr" and id "abc" give cap_fr_abc.vtt in the files directory; null is
        // returned when it is absent, so callers take another path.
        String localCaptionFileName = "cap_" + lang + "_" + videoId + ".vtt";
        // If there is a local cached caption file, use that.
        File internalDir = getActivity().getFilesDir();
        File localFile = new File(internalDir, localCaptionFileName);
        if (localFile.exists()) {
            Uri captionUri = Uri.fromFile(localFile);
            return captionUri;
        }
        return null;
    }

    public void onVidyardCaptionsRetrieved(JsonArray captions) {
        Log.w(TAG, "onVidyardCaptionRetrieved()");
        if (getActivity() == null) return;
        try {
            HashMap captionMap = new HashMap();
            for (int i = 0; i < captions.size(); i++) {
                JsonObject captionObj = captions.get(i).getAsJsonObject();
                String captionUrl = "http:" + captionObj.get("vtt_url").getAsString();
                String lang = captionObj.get("language").getAsString();
                Log.w(TAG, i + " caption: " + lang);
                captionMap.put(lang, captionUrl);

                // Save to local file on a background thread
                AsyncTask<Void, Void, Void> asyncCaption = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            String localCaptionFileName = "cap_" + lang + "_" + videoId + ".vtt";
                            Utilities.saveFileToSDCard(0, getActivity(), captionUrl, localCaptionFileName, null);
                        } catch (Exception e) {
                            Log.w(TAG, "save caption err", e);
                        }
                        return null;
                    }
                };
                asyncCaption.execute();
            }

            String captionsPref = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("captions", "");
            Log.w(TAG, "--------------------------- Captions pref: " + captionsPref);

            if (captionsPref.equals("en") ||
                    captionsPref.equals("fr") ||
                    ("fr".equals(MainApplication.lang) && captionsPref.length() == 0)) {

                // Load the extra caption file from Vidyard
                String captionUrl = (String) captionMap.get(MainApplication.lang);
                if (captionUrl != null) {
                    playMediaSource(Uri.parse(videoUrl), Uri.parse(captionUrl), MimeTypes.TEXT_VTT);
                } else {
                    Log.w(TAG, "Warning - captions are missing and they shouldn't be 2." + captionsPref);
                    playMediaSource(Uri.parse(videoUrl), null, null);
                }
            } else {
                playMediaSource(Uri.parse(videoUrl), null, null);
            }
        } catch (Exception err) {
            Log.w(TAG, "caption err: " + err);
            playMediaSource(Uri.parse(videoUrl), null, null);
        }
    }

    /**
     * Builds the media source and starts playback for whichever loading path reached it. The
     * prepare step is posted through ThreadUtils.runOnUiThread, so the player is prepared on the
     * main thread whichever thread delivered the URL.
     */
    private void playMediaSource(Uri videoUri, Uri captionUri, String mimeType) {
        Log.w(TAG, "playMediaSource() videoUri: " + videoUri);
        MainActivity a = ((MainActivity) getActivity());
        // Create a default TrackSelector
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        // This is the MediaSource for our main video
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(a, Util.getUserAgent(a, "Canon Coach"), bandwidthMeter);

        // 2. Create the player
        SimpleExoPlayer player;
        // A player already on the view is kept, as when autoplay moves to the next lesson;
        // preparing it with the new source replaces the previous one.
        boolean reused = playerView.getPlayer() != null;
        if (reused) {
            // Re-use previous exoplayer
            Log.w(TAG, "A player already exists");
            player = (SimpleExoPlayer) playerView.getPlayer();
        } else {
            Log.w(TAG, "Create a new Player");
            player = ExoPlayerFactory.newSimpleInstance(a, trackSelector);
            playerView.setPlayer(player);
        }
        final SimpleExoPlayer activePlayer = player;

        // This is the MediaSource representing the video
        final MediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(videoUri);

        // Only add the caption track sometimes
        if (captionUri != null) {
            // The default selection flag makes the caption track show without the user picking it.
            Format textFormat = Format.createTextSampleFormat(null, mimeType,
                    null, Format.NO_VALUE, C.SELECTION_FLAG_DEFAULT, null, null, 0L);

            // This is the MediaSource representing the subtitle source
            final MediaSource subtitleSource = new SingleSampleMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(captionUri, textFormat, C.TIME_UNSET);

            // Add both sources
            final MediaSource mergedSource = new MergingMediaSource(videoSource, subtitleSource);

            // 3. Prepare the player
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Two copies of the same source make two windows: window 0 is the lesson, and
                    // entering window 1 means the lesson ran to its end, which the listener below
                    // treats as the end.
                    activePlayer.prepare(new ConcatenatingMediaSource(mergedSource, mergedSource));
                }
            });
        } else {
            // 3. Prepare the player
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activePlayer.prepare(new ConcatenatingMediaSource(videoSource, videoSource));
                }
            });
        }

        Log.w(TAG, "Player player.getCurrentTrackSelections():");

        // 4. Listen for events
        if (!reused) player.addListener(new Player.DefaultEventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                super.onTracksChanged(trackGroups, trackSelections);
                // Any window other than 0 means the first copy finished; onVideoEnded then pauses
                // the player so the second copy does not play on.
                if (activePlayer.getCurrentWindowIndex() != 0) {
                    onVideoEnded();
                }
            }

            // Once ready, resume from the saved progress
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    onVideoEnded();
                } else if (playbackState == Player.STATE_READY && !skipped && videoItem.percentComplete > 1 && videoItem.percentComplete < 95) {
                    long skipAmount = (activePlayer.getDuration() * videoItem.percentComplete) / 100;
                    Log.w(TAG, activePlayer.getDuration() + " skip to: " + skipAmount);
                    activePlayer.seekTo(skipAmount);
                    // Setting this flag means the resume seek happens at most once per lesson
                    // (setVideo clears it), even though STATE_READY is reported again after every
                    // seek or buffer.
                    skipped = true;
                }
            }
        });

        // Playback starts as soon as the player is ready; onPause clears this again.
        player.setPlayWhenReady(true);

        // Poll the video progress and set the global value
        startExoProgressTimer();
    }

    /**
     * Shared end handler for the next button, the window check and STATE_ENDED. The final progress
     * is 100 once the player has left window 0; otherwise it is the position at the time of the
     * call.
     */
    private void onVideoEnded() {
        Log.w(TAG, "Video has ended");
        setLocalVideoProgressFromPlayer();
        // The second copy waits, paused, for the next lesson or the close, so that its own end
        // can't end this lesson again while the progress is being sent.
        playerView.getPlayer().setPlayWhenReady(false);
        // Cancelled so the polling thread can't overwrite the final value before it is sent.
        if (timer != null) {
            timer.cancel(); // Kill this timer anytime the video ends
            timer = null;
        }

        MainActivity a = ((MainActivity) getActivity());

        // Without autoplay, or when offline, the progress is sent and the fragment closes once the
        // send completes.
        if (autoplay && Utilities.isNetworkAvailable(a)) {
            Log.w(TAG, "Autoplay is enabled.");

            BackgroundCallbackListener callback = new BackgroundCallbackListener() {
                @Override
                public void onSendVideoInfoComplete() {
                    // The search starts one past the current playlist position, so the video just
                    // finished is not picked again; a null result means nothing incomplete remains
                    // after it.
                    int currentVidIndex = MainActivity.playlist.getPlaylistIndexById(videoId);
                    VideoItem nextVideo = MainActivity.playlist.getNextIncompleteVideoInPlaylist(currentVidIndex + 1);
                    if (nextVideo == null) {
                        Log.w(TAG, "Playlist is complete.");
                        // Close the modal; its progress was just sent.
                        closeVideo();
                    } else {
                        Log.w(TAG, "Playing next video: " + nextVideo.name);
                        // setVideo swaps the item and clears skipped before playVideo, so the
                        // resume seek applies to the new video and the existing player is reused.
                        setVideo(nextVideo);
                        playVideo();
                    }
                }
            };
            // Sync the progress of the local and remote player object, take action if it's complete.
            updateVideoProgress(callback);
        } else {
            closeVideoAfterVideoUpdate();
        }
    }

    private void setVideo(VideoItem v) {
        videoId = v.id;
        videoItem = v;
        skipped = false;
    }

    private void closeVideoAfterVideoUpdate() {
        // Passes the fragment itself as the callback, so onSendVideoInfoComplete closes it after
        // the server update.
        Log.w(TAG, "closeVideoAfterVideoUpdate()");
        // Determine current state of player and update local remote copies
        updateVideoProgress(this);
    }

    @Override
    public void onSendVideoInfoComplete() {
        closeVideo();
    }

    private void closeVideo() {
        // Popping the back stack removes this fragment; its onDetach then releases the player and
        // restores the window.
        Log.w(TAG, "closeVideo()");
        MainActivity a = ((MainActivity) getActivity());
        if (a != null) {
            a.getSupportFragmentManager().popBackStack();
        } else {
            Log.w(TAG, "closeVideo() Activity is null");
        }
    }

    public void updateVideoProgress() {
        // Sends the current progress with no follow-up action.
        updateVideoProgress(null);
    }

    public void updateVideoProgress(VideoCallbackListener callback) {
        Log.w(TAG, "updateVideoProgress() " + percentComplete);
        MainActivity a = ((MainActivity) getActivity());
        // The matching entry in the global playlist is updated, so the shared playlist holds the
        // latest value before the send.
        if (videoItem != null) {
            VideoItem item = MainActivity.playlist.getById(videoItem.id);
            if (item != null) item.setPercentComplete(percentComplete); // update global instance
        }
        // Update server
        Network.sendVideoInfo(a, videoId, percentComplete, callback);
    }

    private void startExoProgressTimer() {
        // The task runs on the Timer's own thread, once at start and then every 1000 ms, until it
        // is cancelled in onVideoEnded or onDetach.
        Log.w(TAG, "startExoProgressTimer()");
        timer = new Timer();
        TimerTask videoProgress = new TimerTask() {
            @Override
            public void run() {
                setLocalVideoProgressFromPlayer();
            }
        };
        timer.schedule(videoProgress, 0, 1000);
    }

    private void setLocalVideoProgressFromPlayer() {
        Player player = playerView.getPlayer();
        // In window 0, progress is the position times 100 over the duration in whole-number long
        // division: 45000 ms of 120000 ms gives 4500000 / 120000 = 37. Any later window counts as
        // 100.
        if (player.getCurrentWindowIndex() == 0) {
            long duration = player.getDuration();
            percentComplete = Math.round(player.getCurrentPosition() * 100 / duration);
        } else if (player.getCurrentWindowIndex() != 0) {
            percentComplete = 100; // video has ended
        }
        Log.w(TAG, "Video percent complete: " + percentComplete);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.w(TAG, "onDetach()");
        // The try keeps a release failure from skipping the timer, listener and window cleanup
        // below.
        try {
            playerView.getPlayer().release();
        } catch (Exception err) {
            Log.w(TAG, "release err", err);
        }

        if (timer != null) timer.cancel();
        timer = null;
        mListener = null;

        // Restores the window state that onAttach changed.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        ((MainActivity) getActivity()).toggleBottomNav(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) getActivity()).toggleBottomNav(false);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }

        // Full screen and the hidden bottom navigation last as long as the fragment is attached;
        // onDetach reverses both.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only logs the new orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.w(TAG, "onConfigurationChanged LANDSCAPE");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.w(TAG, "onConfigurationChanged PORTRAIT");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "onDestroy");
        // Releases the player if the view still holds one; onDetach also calls release, inside its
        // try.
        if (playerView.getPlayer() != null)
            playerView.getPlayer().release();
    }
}
