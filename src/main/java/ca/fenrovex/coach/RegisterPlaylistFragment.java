/*
 * Registration step that shows a VideoListFragment filtered by the user's saved skill level and
 * loads the playlist with this fragment as its callback listener. Each onPlaylistChanged call
 * checks whether the initial playlist for that skill level is empty: if so Next is disabled and,
 * once per fragment instance, a dialog offers to go back and change the skill level. Next applies
 * the initial playlist, and the later onPlaylistSaved callback moves to the dashboard. Back pushes
 * a new SkillLevelFragment instead of popping the back stack.
 */
package ca.fenrovex.coach;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ca.fenrovex.coach.model.Playlist;
import ca.fenrovex.coach.util.OnFragmentInteractionListener;
import ca.fenrovex.coach.util.OneClickListener;
import ca.fenrovex.coach.util.PlaylistCallbackListener;
import ca.fenrovex.coach.util.Utilities;

/**
 * To use this fragment, instantiate it and add it to a view
 */

public class RegisterPlaylistFragment extends Fragment implements PlaylistCallbackListener
{
    private static final String TAG = "RegisterPlaylistF";

    private OnFragmentInteractionListener mListener;
    /**
     * Per-instance guard for promptSkillLevelChange; goBack and RegisterWelcomeFragment create new
     * instances, and a new instance starts with this false, so the prompt can appear again.
     */
    private boolean skillLevelPrompted = false;

    public RegisterPlaylistFragment()
    {
        Log.w(TAG, "skillLevelPrompted = false");
        skillLevelPrompted = false;
    }

    /**
     * Maps the stored skill to a playlist filter key; matching is exact and case-sensitive, so a
     * missing value (default ""), "advanced" or any other text yields "BeginnerPlaylist".
     */
    private String getSelectedSkillLevelFilter()
    {
        Activity activity = getActivity();
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String trainingLevel = prefs.getString("custom:camera_skill", "");
        if (trainingLevel.equals("Advanced")) {
            return "AdvancedPlaylist";
        } else if (trainingLevel.equals("Intermediate")) {
            return "IntermediatePlaylist";
        } else { //Beginner
            return "BeginnerPlaylist";
        }
    }

    /**
     * Each change re-runs the empty check, so the Next button follows the current playlist size.
     * A change that arrives once the view is gone is dropped.
     */
    @Override
    public void onPlaylistChanged()
    {
        Log.w(TAG, "onPlaylistChanged");
        // Both button helpers dereference getView(), so this guard also keeps them from running
        // without a view.
        if (getView() != null) playlistEmptyCheck();
    }

    //loading playlist done
    @Override
    public void onPlaylistLoaded()
    {
        Log.w(TAG, "onPlaylistLoaded");
    }

    //loading videos data done
    @Override
    public void onVideosLoaded()
    {
        Log.w(TAG, "onVideosLoaded");
    }

    //playlist save attempt complete
    @Override
    public void onPlaylistSaved()
    {
        Log.w(TAG, "onPlaylistSaved");
        MainActivity activity = (MainActivity)getActivity();
        // A null activity means the fragment is detached, and the dashboard navigation is skipped;
        // runOnUiThread runs goDashboard on the main thread whichever thread delivers this
        // callback.
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.goDashboard();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.w(TAG, "onCreateView");
        Resources res = getResources();
        final View layout = inflater.inflate(R.layout.fragment_register_playlist, container, false);

        // Load Playlist Data
        Playlist.setCacheIsValidFalse();
        // The cache flag is cleared on the line above before loading; this fragment is passed as
        // the PlaylistCallbackListener, so the playlist callbacks above arrive here.
        MainActivity.playlist.loadPlaylist((MainActivity)getActivity(), this);

        // Load Video List
        String selectedSkillLevel = getSelectedSkillLevelFilter();
        Log.w(TAG, "onCreateView selectedSkillLevel: " + selectedSkillLevel);
        // The list gets the same skill filter, the registration mode string and this fragment as
        // listener; replace in the child manager swaps out any list already in that container.
        VideoListFragment videoList = VideoListFragment.getNewInstance(selectedSkillLevel, false, "MODE_REGISTRATION", this);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.registerPlaylistFragment, videoList).commit();

        // Next Button
        Button nextButton = (Button)layout.findViewById(R.id.nextButton);
        Drawable d = res.getDrawable(R.drawable.grey_button_selector);
        nextButton.setBackground(d);
        // Next starts enabled with a listener; playlistEmptyCheck toggles only its clickable flag
        // afterwards, so this listener stays attached throughout.
        nextButton.setOnClickListener(new OneClickListener(){
            public void onOneClick(View v){
                goNext();
            }
        });

        // Back Button
        Button backButton = (Button)layout.findViewById(R.id.backButton);
        d = res.getDrawable(R.drawable.grey_button_selector);
        backButton.setBackground(d);
        backButton.setOnClickListener(new OneClickListener(){
            public void onOneClick(View v){
                goBack();
            }
        });

        return layout;
    }

    private void playlistEmptyCheck()
    {
        String selectedSkillLevel = getSelectedSkillLevelFilter();
        Log.w(TAG, "playlistEmptyCheck: selectedSkillLevelFilter: " + selectedSkillLevel);

        // Asks for the initial playlist size under the current filter; zero means the chosen skill
        // level offers nothing to start with.
        int count = MainActivity.playlist.getInitialPlaylistSize(selectedSkillLevel);
        if(count == 0)
        {
            Log.w(TAG, "playlistEmptyCheck: playlist is empty");
            // The prompt runs before the button is greyed out, and at most once per instance
            // because of skillLevelPrompted.
            promptSkillLevelChange();
            disableNextButton();
        }
        else
        {
            Log.w(TAG, "playlistEmptyCheck: playlist is not empty: " + count);
            enableNextButton();
        }
    }

    private void promptSkillLevelChange()
    {
        //only prompt once
        Log.w(TAG, "promptSkillLevelChange");
        if(!skillLevelPrompted)
        {
            Resources res = getResources();
            // The left button is labelled "no" and the right "yes"; both are found by the
            // buttonLeft and buttonRight ids inside the custom dialog.
            final Dialog dialog = Utilities.showCustomDialog(getActivity(), res.getString(R.string.change_skill_level_prompt), res.getString(R.string.no), res.getString(R.string.yes));
            TextView rightButton = (TextView) dialog.findViewById(R.id.buttonRight);
            rightButton.setOnClickListener(new OneClickListener() {
                public void onOneClick(View v) {
                    Log.w(TAG, "rightButton dismiss");
                    dialog.dismiss(); //dismiss the dialog
                    // Yes leads back to the skill level screen so the user can pick another level.
                    goBack();
                }
            });

            //Left button dismisses the prompt and tells the user to pick at least one video
            TextView leftButton = (TextView) dialog.findViewById(R.id.buttonLeft);
            leftButton.setOnClickListener(new OneClickListener(){
                public void onOneClick(View v) {
                    Log.w(TAG, "leftButton dismiss");
                    dialog.dismiss(); //dismiss the dialog
                    final Dialog selectVideoDialog = Utilities.showCustomDialog(getActivity(), res.getString(R.string.at_least_one_video), res.getString(R.string.ok), res.getString(R.string.ok));
                    TextView rightVideoButton = (TextView) selectVideoDialog.findViewById(R.id.buttonRight);
                    TextView leftVideoButton = (TextView) selectVideoDialog.findViewById(R.id.buttonLeft);
                    // Both buttons of this second dialog carry the same OK label, so hiding the
                    // left one leaves a single OK that just dismisses it.
                    leftVideoButton.setVisibility(View.GONE);
                    rightVideoButton.setOnClickListener(new OneClickListener() {
                        public void onOneClick(View v) {
                            selectVideoDialog.dismiss();
                        }
                    });
                }
            });

            //Do not prompt again this session
            skillLevelPrompted = true;
        }
        else
        {
            // Later empty checks in this instance still disable Next; only the dialog is
            // suppressed.
            Log.w(TAG, "Skipping Skill Level Prompt");
        }
    }

    private void goBack()
    {
        // Go to previous fragment
        FragmentManager fm = getActivity().getSupportFragmentManager();
        SkillLevelFragment skillLevelFragment = new SkillLevelFragment();
        FragmentTransaction ft = fm.beginTransaction();
        // Adding to the back stack means system Back from the skill level screen returns to this
        // fragment; the tag is the class's simple name.
        ft.replace(R.id.content, skillLevelFragment, skillLevelFragment.getClass().getSimpleName());
        ft.addToBackStack(skillLevelFragment.getClass().getSimpleName());
        ft.commit();
    }

    private void goNext()
    {
        MainActivity mainActivity = (MainActivity)getActivity();
        String selectedSkillLevel = getSelectedSkillLevelFilter();
        // When user clicks next, apply the initial playlist.
        Log.w(TAG, "nextButton applyInitialPlaylist");
        // This fragment is the listener, so dashboard navigation happens in onPlaylistSaved rather
        // than here.
        MainActivity.playlist.applyInitialPlaylist(mainActivity, selectedSkillLevel, this);

        // Save the app's current version
        mainActivity.saveCurrentAppVersion();
    }

    private void disableNextButton()
    {
        Log.w(TAG, "disableNextButton");

        Button nextButton = (Button)getView().findViewById(R.id.nextButton);
        nextButton.setBackgroundColor(getResources().getColor(R.color.dark_gray));
        // Only clickable is turned off and the listener stays attached; any later
        // setOnClickListener call on this button would make it clickable again.
        nextButton.setClickable(false);
    }

    private void enableNextButton()
    {
        Log.w(TAG, "enableNextButton");
        Button nextButton = (Button)getView().findViewById(R.id.nextButton);
        Drawable d = getResources().getDrawable(R.drawable.grey_button_selector);
        nextButton.setBackground(d);
        nextButton.setClickable(true);
    }

    @Override
    public void onAttach(Context context) {
        Log.w(TAG, "onAttach");
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, or attaching throws a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        Log.w(TAG, "onDetach");
        super.onDetach();
        mListener = null;
    }
}
