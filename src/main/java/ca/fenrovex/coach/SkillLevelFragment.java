/*
 * Lets the user pick one of three camera skill levels, remembers the pick and moves on to the
 * registration welcome screen. onCreateView wires the three option buttons so that each highlights
 * its own card, tints the other two and arms the next button through enableNextButton. The next
 * button then stores the choice locally, sends it and a numeric code to the network and activity
 * helpers, and swaps in the next fragment. onResume replays any saved choice from shared
 * preferences and, in welcome mode, shows a one-time account-created dialog.
 */
package ca.fenrovex.coach;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ca.fenrovex.coach.util.Network;
import ca.fenrovex.coach.util.OnFragmentInteractionListener;
import ca.fenrovex.coach.util.OneClickListener;
import ca.fenrovex.coach.util.Utilities;

import java.util.HashMap;

public class SkillLevelFragment extends Fragment {

    public static final String MODE_WELCOME = "W";
    public static final String MODE_PREFERENCES = "P";
    private static final String TAG = "SkillLevelFragment";
    private static final String ARG_MODE = "mode";

    /**
     * Read from the fragment arguments in onCreate, so it stays null when the fragment is built
     * without newInstance.
     */
    public String mode;
    /**
     * Set to true after the first onResume, so a return to this fragment from the back stack does
     * not show the dialog again.
     */
    boolean hasShownAccountCreated = false;

    private OnFragmentInteractionListener mListener;

    /**
     * Mode should be MODE_WELCOME or MODE_PREFERENCES; only MODE_WELCOME changes behavior, by
     * enabling the account-created dialog.
     */
    public static SkillLevelFragment newInstance(String mode) {
        SkillLevelFragment fragment = new SkillLevelFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "onCreate()");
        if (getArguments() != null) {
            mode = getArguments().getString(ARG_MODE);
        }
    }

    @Override
    public void onResume() {
        Log.w(TAG, "onResume()");
        super.onResume();

        // The dialog needs getView(), which is available here because onResume runs after
        // onCreateView.
        if (MODE_WELCOME.equals(mode) && !hasShownAccountCreated) {
            showAccountCreated();
        }
        hasShownAccountCreated = true;

        // Reads the same file and key that saveLocalPrefs writes, so a choice made earlier is
        // restored.
        SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String savedSkill = prefs.getString("custom:camera_skill", "");
        View v = getView();
        // callOnClick runs the listener set in onCreateView, which re-highlights the saved card
        // and re-arms the next button just as a tap would; an empty or unknown value matches no
        // branch and leaves the layout as inflated.
        if ("Beginner".equals(savedSkill)) {
            v.findViewById(R.id.beginner).callOnClick();
        } else if ("Intermediate".equals(savedSkill)) {
            v.findViewById(R.id.intermediate).callOnClick();
        } else if ("Advanced".equals(savedSkill)) {
            v.findViewById(R.id.advanced).callOnClick();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.w(TAG, "onCreateView() " + mode);
        View view = inflater.inflate(R.layout.fragment_skill_level, container, false);

        // The overlays and images are final because the click listeners below capture them and
        // change them later.
        final View beginnerOverLay = view.findViewById(R.id.beginnerOverlay);
        final View intermediateOverLay = view.findViewById(R.id.intermediateOverlay);
        final View advancedOverLay = view.findViewById(R.id.advancedOverlay);
        final ImageView beginnerImage = (ImageView) view.findViewById(R.id.beginnerImage);
        final ImageView intermediateImage = (ImageView) view.findViewById(R.id.intermediateImage);
        final ImageView advancedImage = (ImageView) view.findViewById(R.id.advancedImage);
        View beginnerButton = view.findViewById(R.id.beginner);
        View intermediateButton = view.findViewById(R.id.intermediate);
        View advancedButton = view.findViewById(R.id.advanced);

        // Each listener shows only its own overlay, clears the tint on its own image and tints the
        // other two, so exactly one card looks selected.
        beginnerButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                beginnerOverLay.setVisibility(View.VISIBLE);
                intermediateOverLay.setVisibility(View.GONE);
                advancedOverLay.setVisibility(View.GONE);
                beginnerImage.setColorFilter(getResources().getColor(R.color.skill_transparent), PorterDuff.Mode.SRC_OVER);
                intermediateImage.setColorFilter(getResources().getColor(R.color.skill_tint), PorterDuff.Mode.SRC_OVER);
                advancedImage.setColorFilter(getResources().getColor(R.color.skill_tint), PorterDuff.Mode.SRC_OVER);

                // The label passed here is the exact string later saved and compared in onResume
                // and in the next button's handler.
                enableNextButton("Beginner");
            }
        });

        intermediateButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                beginnerOverLay.setVisibility(View.GONE);
                intermediateOverLay.setVisibility(View.VISIBLE);
                advancedOverLay.setVisibility(View.GONE);
                beginnerImage.setColorFilter(getResources().getColor(R.color.skill_tint), PorterDuff.Mode.SRC_OVER);
                intermediateImage.setColorFilter(getResources().getColor(R.color.skill_transparent), PorterDuff.Mode.SRC_OVER);
                advancedImage.setColorFilter(getResources().getColor(R.color.skill_tint), PorterDuff.Mode.SRC_OVER);

                enableNextButton("Intermediate");
            }
        });

        advancedButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                beginnerOverLay.setVisibility(View.GONE);
                intermediateOverLay.setVisibility(View.GONE);
                advancedOverLay.setVisibility(View.VISIBLE);
                beginnerImage.setColorFilter(getResources().getColor(R.color.skill_tint), PorterDuff.Mode.SRC_OVER);
                intermediateImage.setColorFilter(getResources().getColor(R.color.skill_tint), PorterDuff.Mode.SRC_OVER);
                advancedImage.setColorFilter(getResources().getColor(R.color.skill_transparent), PorterDuff.Mode.SRC_OVER);

                enableNextButton("Advanced");
            }
        });

        return view;
    }

    /**
     * Called on every selection, so the listener set last wins; tapping Beginner and then Advanced
     * leaves the next button saving "Advanced".
     */
    private void enableNextButton(final String selectedSkill) {
        Log.w(TAG, "enableNextButton selectedSkill: " + selectedSkill);
        Resources res = getResources();

        Button nextButton = (Button) getView().findViewById(R.id.nextButton);
        // Swaps in the grey selector drawable to show that the button is now usable.
        nextButton.setBackground(res.getDrawable(R.drawable.grey_button_selector));

        nextButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View button) {
                MainActivity activity = (MainActivity) getActivity();
                // Saved first so that a later return to this fragment restores the choice in
                // onResume.
                saveLocalPrefs(selectedSkill);
                Network.saveCognitoAttribute(activity, "custom:camera_skill", selectedSkill);

                // Numeric skill code sent to the backends; beginner is the default
                int skillLevel = 1632;
                // For example, "Intermediate" gives 1633 and "Advanced" gives 1634, while any
                // other label keeps 1632.
                if ("Intermediate".equals(selectedSkill)) {
                    skillLevel = 1633;
                } else if ("Advanced".equals(selectedSkill)) {
                    skillLevel = 1634;
                }

                // One map carries the code to both the network call and the activity.
                HashMap<String, Object> attribMap = new HashMap<>();
                attribMap.put("skill_level", skillLevel);
                Network.saveOracleAttributes(activity, attribMap);
                activity.setSalesForceProperties(attribMap);

                FragmentManager fm = activity.getSupportFragmentManager();
                Fragment nextFragment = new RegisterWelcomeFragment();
                FragmentTransaction ft = fm.beginTransaction();
                // replace removes this fragment from the content container, and addToBackStack
                // lets Back bring it back, which runs onResume again.
                ft.replace(R.id.content, nextFragment, nextFragment.getClass().getSimpleName());
                ft.addToBackStack(nextFragment.getClass().getSimpleName());
                ft.commit();
            }
        });
    }

    /**
     * Public, but it needs a created view because it posts to getView().
     */
    public void showAccountCreated() {
        Log.w(TAG, "showAccountCreated()");

        // The half-second delay runs the runnable later on the view's handler, and getResources
        // and getActivity are read only when it runs.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "showAccountCreated 2");

                Resources res = getResources();
                // The title argument is null, and the dialog's right button is the one wired to
                // close it.
                final Dialog dialog = Utilities.showCustomDialog(getActivity(), res.getString(R.string.register_success_alert), null, res.getString(R.string.got_it));
                TextView okButton = (TextView) dialog.findViewById(R.id.buttonRight);
                okButton.setOnClickListener(new OneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        },500);


    }

    /**
     * Uses commit rather than apply, so the write finishes before the handler goes on to replace
     * the fragment.
     */
    private void saveLocalPrefs(String selectedSkill) {
        MainActivity activity = (MainActivity) getActivity();
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("custom:camera_skill", selectedSkill);
        editor.commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host activity must implement the listener interface, or attaching fails at once with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment holds no reference to an activity it is no longer
        // attached to.
        mListener = null;
    }

}
