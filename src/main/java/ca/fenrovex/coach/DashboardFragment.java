/*
 * Runs the app's dashboard screen: it loads the shared playlist, shows overall progress as a
 * percentage and a circular bar, and lets the user open settings or play the next unfinished
 * video. Playlist callbacks from MainActivity.playlist (onPlaylistLoaded, onPlaylistChanged) drive
 * calculateOverallProgress and setOverlayFromPlaylist, which update the screen from the playlist's
 * counts. On resume it refreshes the Cognito token when online. A valid token in onTokenRefreshed
 * sends queued video progress and then copies the user's Cognito attributes into the "prefs"
 * SharedPreferences. calculateOverallProgress later reads those stored values back to build the
 * attribute map it sends out, so it only sends what an earlier token refresh stored, or empty
 * strings.
 */
package ca.fenrovex.coach;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.fenrovex.coach.model.VideoItem;
import ca.fenrovex.coach.util.CircularSeekBar;
import ca.fenrovex.coach.util.Network;
import ca.fenrovex.coach.util.OneClickListener;
import ca.fenrovex.coach.util.PlaylistCallbackListener;
import ca.fenrovex.coach.util.SessionTokenListener;
import ca.fenrovex.coach.util.Utilities;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the listener for both token refreshes and playlist events, so the playlist
 * and Network calls below report back through the overridden callbacks.
 */
public class DashboardFragment extends Fragment implements SessionTokenListener,
        PlaylistCallbackListener
{
    /**
     * Time in epoch milliseconds of the last calculateOverallProgress call. It is static, so it is
     * shared by every instance, and a new fragment still sees a recent call. Its starting value of
     * 0 makes the first delta very large, so the first call always animates.
     */
    private static long lastAnimation = 0;

    public static String TAG = "DashboardFragment";
    public JsonObject videoInfo;

    /**
     * Takes no arguments and sets none, so the new fragment has no state until onCreateView runs.
     */
    public static DashboardFragment newInstance()
    {
        DashboardFragment fragment = new DashboardFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cast assumes the host is always MainActivity; the click handlers below also rely on
        // this when they cast getActivity().
        final MainActivity activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // OneClickListener is the base class of every click handler here, and onOneClick holds
        // each handler's work.
        final View.OnClickListener settingsListener = new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                android.support.v4.app.FragmentManager fragmentManager = DashboardFragment.this.getActivity().getSupportFragmentManager();
                SettingsFragment fragment = new SettingsFragment();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The fragment's simple class name serves as both the tag and the back-stack name,
                // so Back returns to this dashboard.
                transaction.replace(R.id.content, fragment, fragment.getClass().getSimpleName());
                transaction.addToBackStack(fragment.getClass().getSimpleName());
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
                ((MainActivity) DashboardFragment.this.getActivity()).trackPageView("SettingsScreen");
            }
        };

        // Setup header icon
        view.findViewById(R.id.settingsAction).setOnClickListener(settingsListener);

        // Play Next Playlist video
        view.findViewById(R.id.startPlaylist).setOnClickListener(
                new OneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        // When offline, nothing is navigated; the dialog's right button is reused
                        // as a "got it" button that only dismisses it.
                        if (!Utilities.isNetworkAvailable(activity)) {
                            final Dialog networkDialog = Utilities.showCustomDialog(activity,
                                    activity.getResources().getString(R.string.no_network_playlist_error), null,
                                    activity.getResources().getString(R.string.got_it));
                            final TextView gotItText = (TextView) networkDialog.findViewById(R.id.buttonRight);
                            gotItText.setOnClickListener(
                                    new OneClickListener() {
                                        @Override
                                        public void onOneClick(View v) {
                                            networkDialog.dismiss();

                                        }
                                    }
                            );
                        } else {
                            // Asks the shared playlist for the first video not yet finished; null
                            // means the playlist is complete and the tap only logs.
                            VideoItem nextVideo = MainActivity.playlist.getNextIncompleteVideoInPlaylist();
                            if (nextVideo != null) {
                                Log.w(TAG, "Play next Video: " + nextVideo);
                                android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                VideoFragment fragment = VideoFragment.newInstance(nextVideo, true);
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.replace(R.id.content, fragment, VideoFragment.class.getSimpleName());
                                transaction.addToBackStack(VideoFragment.class.getSimpleName());
                                // Unlike the settings transaction, this one does not throw if the
                                // activity's state has already been saved, but the change may be
                                // lost if that state is restored.
                                transaction.commitAllowingStateLoss();
                            } else {
                                Log.w(TAG, "There is no next video, playlist is complete");
                            }
                        }
                    }
                }
        );

        // Load tab videos
        MainActivity.playlist.loadPlaylist( (MainActivity) getActivity(), this );
        // The list is built in playlist-tab mode, and this fragment is passed as its listener, so
        // list events also reach the callbacks below.
        VideoListFragment playlistFragment = VideoListFragment.getNewInstance("Playlist", false, "MODE_PLAYLIST_TAB", this);
        FragmentManager child = getChildFragmentManager();
        // The child fragment manager is used so the list lives inside this fragment's view and is
        // removed with it.
        child.beginTransaction().replace(R.id.playlistFragment, playlistFragment).commit();

        // The null check guards only this call; the earlier getActivity() results have already
        // been used without one.
        if(null != activity)
        {
            activity.toggleBottomNav(true);
        }

        return  view;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        Log.w(TAG, "onResume()");

        MainActivity activity = (MainActivity)getActivity();

        // Forces the shared content container visible, in case another screen hid it before
        // returning here.
        final View mainView = activity.findViewById(R.id.content);
        mainView.setVisibility(View.VISIBLE);
        // Locks the dashboard to portrait while it is in the foreground; onPause gives rotation
        // back.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Runs before any playlist callback, so it may draw progress from whatever the shared
        // playlist already holds. It also resets the static animation timer.
        calculateOverallProgress();

        // Ensure that our cognito secret token is still valid
        if (Utilities.isNetworkAvailable(activity)) {
            // The result arrives in onTokenRefreshed. When offline the refresh is skipped, and so
            // are the progress upload and the attribute sync.
            Network.refreshCognitoTokenIfNeeded(activity, this);
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Undoes the portrait lock from onResume so other screens can rotate with the sensor.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    // Refresh cognito access tokens callback
    @Override
    public void onTokenRefreshed(String idToken, Exception exception) {
        Log.w(TAG, "onTokenRefreshed() " + exception);

        // A null token means the refresh failed; only the exception is logged and nothing is sent
        // or fetched.
        if (idToken != null) {

            final MainActivity activity = (MainActivity)getActivity();
            // A user who needs an upgrade is sent into the upgrade flow, and the progress upload
            // and detail fetch are skipped entirely.
            if (activity != null && activity.userNeedsUpgrade()) {
                activity.startUpgrade(11);
                return;
            }

            // The return value records whether any queued progress was sent, and the background
            // task uses it to decide whether to wait.
            final boolean sentItems = Network.sendQueuedVideoProgress(getActivity());
            // Update locally stored user details to catch any changes
            final GetDetailsHandler handler = new GetDetailsHandler() {
                @Override
                public void onSuccess(final CognitoUserDetails cognitoUserDetails) {

                    // Store details in your app
                    Log.w(TAG, "User get details success!");
                    Map<String, String> attributes = cognitoUserDetails.getAttributes().getAttributes();
                    Log.w(TAG, "User: " + attributes.get("given_name") + " " + attributes.get("custom:lang"));
                    Log.w(TAG, "Cognito Attributes: " + attributes);

                    // Writes into the same "prefs" file and under the same keys that
                    // calculateOverallProgress reads when it builds its attribute map.
                    SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    try {
                        // Each get returns null for a missing attribute, which is skipped and
                        // leaves its stored value as it was.
                        if (attributes.get("email") != null) editor.putString("email", attributes.get("email"));
                        if (attributes.get("given_name") != null) editor.putString("given_name", attributes.get("given_name"));
                        if (attributes.get("family_name") != null) editor.putString("family_name", attributes.get("family_name"));
                        if (attributes.get("custom:province") != null) editor.putString("custom:province", attributes.get("custom:province"));
                        if (attributes.get("referral_source") != null) editor.putString("referral_source", attributes.get("referral_source"));
                        if (attributes.get("referral_source_other") != null) editor.putString("referral_source_other", attributes.get("referral_source_other"));
                        if (attributes.get("custom:camera_body_brand") != null) editor.putString("custom:camera_body_brand", attributes.get("custom:camera_body_brand"));
                        if (attributes.get("custom:camera_lens_brand") != null) editor.putString("custom:camera_lens_brand", attributes.get("custom:camera_lens_brand"));
                        if (attributes.get("custom:camera_serial") != null) editor.putString("custom:camera_serial", attributes.get("custom:camera_serial"));
                        if (attributes.get("custom:first_lens") != null) editor.putString("custom:first_lens", attributes.get("custom:first_lens"));
                        if (attributes.get("custom:last_purchase") != null) editor.putString("custom:last_purchase", attributes.get("custom:last_purchase"));
                        if (attributes.get("custom:camera_interests") != null) editor.putString("custom:camera_interests", attributes.get("custom:camera_interests"));
                        if (attributes.get("custom:camera_lens") != null) editor.putString("custom:camera_lens", attributes.get("custom:camera_lens"));
                        if (attributes.get("custom:camera_body") != null) editor.putString("custom:camera_body", attributes.get("custom:camera_body"));
                        if (attributes.get("custom:camera_skill") != null) editor.putString("custom:camera_skill", attributes.get("custom:camera_skill"));
                    }
                    catch (Exception e) {
                        // Any failure is logged and otherwise ignored
                        Log.w(TAG, "Missing attributes: " + e);
                    }
                    // apply() writes the edits in the background; any puts made before an
                    // exception in the try block are still saved.
                    editor.apply();

                }
                @Override
                public void onFailure(Exception exception) {
                    // Fetch user details failed, check exception for the cause
                    Log.e(TAG, "User get details fail: ",  exception);
                }
            };
            // The user object is fetched on the calling thread before the background task starts,
            // and the task then uses the captured reference.
            final CognitoUser cognitoUser = ((MainActivity)getActivity()).getCognitoUser(null);
            // Runs the sleep and the network detail request off the main thread. Any exception
            // from getDetails is swallowed, so a failure there gives no log unless the handler's
            // onFailure is called.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    // Example: if sendQueuedVideoProgress returned true, the fetch starts about
                    // 2000 ms later; if it returned false, the fetch starts at once.
                    if (sentItems) {
                        // Wait briefly after queued video progress was sent
                        try { Thread.sleep(2000); } catch (Exception e) { }
                    }

                    // Fetch the current cognito user details
                    try {
                        cognitoUser.getDetails(handler);
                    } catch (Exception ex) { }

                    return null;
                }
            }.execute();
        }
        else {
            Log.w(TAG, "Token err: " + exception);
        }
    }

    @Override
    public void onPlaylistLoaded()
    {
        Log.w(TAG, "onPlaylistLoaded");
        // Both updates run after loading because the playlist counts they read only become
        // meaningful once the playlist is filled.
        calculateOverallProgress();
        setOverlayFromPlaylist();
    }

    /**
     * Saves need no screen update, so this callback does nothing.
     */
    @Override
    public void onPlaylistSaved()
    {

    }

    /**
     * Called when a playlistVideoItem has changed.
     */
    @Override
    public void onPlaylistChanged()
    {
        Log.w(TAG, "onPlaylistChanged");

        // If playlist changed then make sure to reset all totals based on new
        // data set.
        MainActivity.playlist.updatePlaylistCaches();

        // Recomputes after the cache update above, so the percentages come from the changed data.
        // The overlay is then switched to match the new item count.
        calculateOverallProgress();
        setOverlayFromPlaylist();

    }

    @Override
    public void onVideosLoaded()
    {
        Log.w(TAG, "onVideosLoaded");
    }


    /**
     * Reads the shared playlist's counts and shows them after 500 ms. It animates the circular bar
     * and sends the user attributes only when more than 3000 ms have passed since the previous
     * call; otherwise it just sets the bar.
     */
    private void calculateOverallProgress() {
        Log.w(TAG, "calculateOverallProgress");

        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) {
            return;
        }
        // The timestamp is updated before the view check, so even a call that returns early
        // restarts the 3-second window. Example: calls at t=10000 and t=12000 give a delta of
        // 2000, so the second call does not animate.
        long animationTimeDelta = System.currentTimeMillis() - lastAnimation;
        lastAnimation = System.currentTimeMillis();

        // Without a view there is nothing to post to; the timer is still updated.
        if (getView() == null) {
            return;
        }

        // Render the progress after a short delay so that it can be animated.
        TextView textOverall = (TextView)getView().findViewById(R.id.textPercentOverall);
        // The runnable is posted on the view's message queue and runs 500 ms later on the UI
        // thread.
        textOverall.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The view is fetched again here because the fragment's view may have been
                // destroyed during the 500 ms delay.
                final View view = DashboardFragment.this.getView();
                if (view == null) {
                    // For safety we also need to handle this case.
                    return;
                }
                final Resources resources = DashboardFragment.this.getResources();

                Log.w(TAG, "calculateOverallProgress() playlist size: " + MainActivity.playlist.playlistVideoItems.size());

                // All counts are read when the runnable runs, not when it was posted, so changes
                // made during the delay are shown.
                int numberVideos = MainActivity.playlist.playlistVideoItems.size();
                int numberCompleted = MainActivity.playlist.getPlaylistLessonsCompleted();
                int playlistPercentageOverall = MainActivity.playlist.getPlaylistProgressPercentage();
                int percentOverallTotal = MainActivity.playlist.getOverallCompletionPercentage();
                int percentOverallBeginner = MainActivity.playlist.getOverallCompletionPercentage("BeginnerPlaylist");
                int percentOverallIntermediate = MainActivity.playlist.getOverallCompletionPercentage("IntermediatePlaylist");
                int percentOverallAdvanced = MainActivity.playlist.getOverallCompletionPercentage("AdvancedPlaylist");

                final TextView textOverall = (TextView) view.findViewById(R.id.textPercentOverall);
                TextView textInfoOverall = (TextView) view.findViewById(R.id.textOverall);
                try {
                    // "--" appears only when both the percentage and the item count are zero.
                    // Example: 0 items shows "--", while 5 items at 0% shows "0%".
                    if (playlistPercentageOverall == 0 && numberVideos == 0) {
                        textOverall.setText("--");
                    }
                    else {
                        textOverall.setText(playlistPercentageOverall + "%");
                    }
                    // The format string gets the number completed and the total number of items,
                    // in that order.
                    textInfoOverall.setText(String.format(resources.getString(R.string.dashboard_video_info_no_arrow), numberCompleted, numberVideos));

                    final CircularSeekBar progressOverall = (CircularSeekBar) view.findViewById(R.id.progressOverall);
                    // Only this branch animates and sends attributes; within any 3-second burst of
                    // calls, only the first does either.
                    if (animationTimeDelta > 3000) {
                        // Animate graphic progress when it has been more than 3 seconds since
                        // last animation.
                        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, playlistPercentageOverall);
                        // Over 1000 ms the float climbs from 0 to the percentage and each frame
                        // sets its integer part. Example: for 40%, the bar runs 0, 1, …, 40.
                        valueAnimator.setDuration(1000);
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Float value = (Float) animation.getAnimatedValue();
                                progressOverall.setProgress(value.intValue());
                                progressOverall.invalidate();
                            }
                        });

                        valueAnimator.start();
                        Log.w(TAG, "animation started!" + playlistPercentageOverall);

                        // Also update the oracle attributes
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        // The map mixes live values (the date and the four completion percentages)
                        // with user details read from stored preferences.
                        params.put("last_login_date", Utilities.toISODate(new Date()));
                        params.put("total_completed_pct", percentOverallTotal);
                        params.put("beginner_completed_pct", percentOverallBeginner);
                        params.put("intermediate_completed_pct", percentOverallIntermediate);
                        params.put("advanced_completed_pct", percentOverallAdvanced);

                        // Keys missing from prefs become empty strings, so these fields are sent
                        // as "" until onTokenRefreshed has stored them.
                        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

                        params.put("email", prefs.getString("email", ""));
                        params.put("given_name", prefs.getString("given_name", ""));
                        params.put("family_name", prefs.getString("family_name", ""));
                        // The stored province string is passed through
                        // RegisterFragment.getOracleProvinceCode rather than being sent as it is.
                        params.put("province", RegisterFragment.getOracleProvinceCode(prefs.getString("custom:province", "")));
                        params.put("operating_system", 1700);
                        String skillLevel = prefs.getString("custom:camera_skill", "");
                        // The default code covers every stored value other than "Intermediate" or
                        // "Advanced", including an empty string.
                        int skillLevelCode = 1632;
                        if ("Intermediate".equals(skillLevel)) {
                            skillLevelCode = 1633;
                        }
                        else if ("Advanced".equals(skillLevel)) {
                            skillLevelCode = 1634;
                        }
                        params.put("skill_level", skillLevelCode);
                        params.put("ilc_manufacturer", prefs.getString("custom:camera_body_brand", ""));
                        params.put("ilc_model", prefs.getString("custom:camera_body", ""));
                        params.put("lens_manufacturer", prefs.getString("custom:camera_lens_brand", ""));
                        params.put("lens_model", prefs.getString("custom:camera_lens", ""));

                        // The same params map is passed to both calls; the count of completed
                        // items is then sent on its own as a string.
                        Network.saveOracleAttributes(activity, params);
                        activity.setSalesForceProperties(params);

                        // Also send at this same time number of videos completed.
                        activity.setFireBaseUserProperty("num_videos_completed", "" + numberCompleted);
                        activity.setSalesForceProperty("num_videos_completed", "" + numberCompleted);

                    }
                    else {
                        // The bar jumps straight to the value with no animation and sends nothing.
                        progressOverall.setProgress(playlistPercentageOverall);
                        progressOverall.invalidate();
                        Log.w(TAG, "progress set: " + playlistPercentageOverall);
                    }
                }
                catch (Exception ex) {
                    // Any render errors are logged and ignored.
                    Log.e(TAG, "render error", ex);
                }
            }
        }, 500);
    }

    /**
     * Picks the runnable from the playlist size at call time, then posts it to the main looper.
     * That way the view changes run on the UI thread whichever thread calls this.
     */
    private void setOverlayFromPlaylist()
    {
        Runnable uiAction;

        // An empty playlist shows the overlay; any other size hides it. The size is read now, not
        // when the runnable runs.
        if ( MainActivity.playlist.playlistVideoItems.size() == 0 )
        {
            uiAction = new Runnable()
            {
                @Override
                public void run()
                {
                    showEmptyPlaylistOverlay();
                }
            };
        }
        else
        {
            uiAction = new Runnable()
            {
                @Override
                public void run()
                {
                    hideEmptyPlaylistOverlay();
                }
            };
        }

        // The post is asynchronous, so the overlay changes after this method returns.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(uiAction);
    }
    /**
     * Views are looked up through the activity rather than the fragment's view, and each is
     * null-checked, so a missing view is skipped.
     */
    private void showEmptyPlaylistOverlay()
    {
        Log.w(TAG, "showEmptyPlaylistOverlay");
        Activity activity = getActivity();
        if(null != activity)
        {
            LinearLayout overlay = (LinearLayout)activity.findViewById(R.id.emptyPlaylistOverlay);
            if(null != overlay)
            {
                overlay.setVisibility(View.VISIBLE);
            }

            Button startButton = (Button)activity.findViewById(R.id.startPlaylist);
            if(null != startButton)
            {
                // INVISIBLE keeps the button's space in the layout while the overlay is showing.
                startButton.setVisibility(View.INVISIBLE);
            }

            TextView textOverall = (TextView)activity.findViewById(R.id.textPercentOverall);
            if(null != textOverall)
            {
                textOverall.setText("--");
            }
        }
    }

    /**
     * Also reverses showEmptyPlaylistOverlay except for the percentage text, which
     * calculateOverallProgress sets instead.
     */
    private void hideEmptyPlaylistOverlay()
    {
        Log.w(TAG, "hideEmptyPlaylistOverlay");
        Activity activity = getActivity();
        if(null != activity)
        {
            LinearLayout overlay = (LinearLayout)activity.findViewById(R.id.emptyPlaylistOverlay);
            if(null != overlay)
            {
                overlay.setVisibility(View.GONE);
            }

            Button startButton = (Button)activity.findViewById(R.id.startPlaylist);
            if(null != startButton)
            {
                // Restores the button hidden by showEmptyPlaylistOverlay so the next video can be
                // started.
                startButton.setVisibility(View.VISIBLE);
            }
        }
    }



    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        Log.w(TAG, "onDetach");

        super.onDetach();
    }


}
