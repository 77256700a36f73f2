/*
 * Onboarding welcome screen that greets the user by given name, taken from the "prefs"
 * SharedPreferences or, when missing there, from the "given_name" claim of Network.jwt. Creating
 * the view also records "welcome_visited" as true. Next pushes a RegisterPlaylistFragment and Back
 * pushes a new SkillLevelFragment, both onto the back stack. When built with isUpgrade true, the
 * greeting and body switch to upgrade text, and the resolved skill level is written to
 * "custom:camera_skill", the key RegisterPlaylistFragment reads for its filter.
 */
package ca.fenrovex.coach;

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

import ca.fenrovex.coach.util.Network;
import ca.fenrovex.coach.util.OnFragmentInteractionListener;
import ca.fenrovex.coach.util.OneClickListener;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RegisterWelcomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RegisterWelcomeFragment extends Fragment {

    private static final String TAG = "RegisterWelcomeFragment";
    private OnFragmentInteractionListener mListener;
    private static final String ARG_IS_UPGRADE = "isUpgrade";
    /**
     * Set only from the arguments Bundle in onCreate; a fragment made with the plain constructor
     * keeps false and shows the normal onboarding text.
     */
    private boolean isUpgrade = false;
    boolean hasShownAccountCreated = false;

    public RegisterWelcomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RegisterWelcomeFragment.
     */
    public static RegisterWelcomeFragment newInstance(boolean isUpgrade) {
        // The flag travels in the arguments Bundle so it is restored when the framework recreates
        // the fragment.
        RegisterWelcomeFragment fragment = new RegisterWelcomeFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_UPGRADE, isUpgrade);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "onCreate()");
        if (getArguments() != null) {
            isUpgrade = getArguments().getBoolean(ARG_IS_UPGRADE);
        }
    }

    @Override
    public void onResume() {
        Log.w(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();
        View layout = inflater.inflate(R.layout.fragment_register_welcome, container, false);
        TextView nameText = (TextView)layout.findViewById(R.id.textWelcomeName);
        SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String givenName = prefs.getString("given_name", null);
        if (null == givenName)
            givenName = Network.jwt.getClaim("given_name").asString();
        nameText.setText(String.format(res.getString(R.string.onboarding_welcome_name), givenName));

        //Mark the welcome screen as visited
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("welcome_visited", true);
        // apply writes in the background, so the flag is visible in memory at once but may reach
        // disk later.
        editor.apply();

        // Next Button
        Button nextButton = (Button)layout.findViewById(R.id.nextButton);
        Drawable d = res.getDrawable(R.drawable.grey_button_selector);
        nextButton.setBackground(d);
        nextButton.setOnClickListener(new OneClickListener(){
            public void onOneClick(View v){
                MainActivity activity = (MainActivity)getActivity();
                FragmentManager fm = activity.getSupportFragmentManager();
                RegisterPlaylistFragment registerPlaylistFragment = new RegisterPlaylistFragment();
                FragmentTransaction ft = fm.beginTransaction();
                // Replacing the content container and adding to the back stack lets system Back
                // return to this welcome screen.
                ft.replace(R.id.content, registerPlaylistFragment, registerPlaylistFragment.getClass().getSimpleName());
                ft.addToBackStack(registerPlaylistFragment.getClass().getSimpleName());
                ft.commit();
            }
        });

        // Back Button
        Button backButton = (Button)layout.findViewById(R.id.backButton);
        d = res.getDrawable(R.drawable.grey_button_selector);
        backButton.setBackground(d);
        backButton.setOnClickListener(new OneClickListener(){
            public void onOneClick(View v){
                MainActivity activity = (MainActivity)getActivity();

                FragmentManager fm = activity.getSupportFragmentManager();
                SkillLevelFragment skillLevelFragment = new SkillLevelFragment();
                FragmentTransaction ft = fm.beginTransaction();
                // Back navigates by pushing a new SkillLevelFragment, not by popping, so the stack
                // grows with each round trip.
                ft.replace(R.id.content, skillLevelFragment, skillLevelFragment.getClass().getSimpleName());
                ft.addToBackStack(skillLevelFragment.getClass().getSimpleName());
                ft.commit();
            }
        });

        Log.w(TAG, "onCreateView isUpgrade: " + isUpgrade);
        if (isUpgrade) {
            // Overwrites the onboarding greeting set above with the upgrade wording, using the
            // same given name.
            nameText.setText(String.format(res.getString(R.string.upgrade_welcome_name), givenName));
            TextView infoText = (TextView)layout.findViewById(R.id.textWelcomeBody);
            Log.w(TAG, "JWT present: " + (Network.jwt != null));
            // In this branch Network.jwt is read without a null check, so an upgrade flow needs it
            // set before this view is created.
            Log.w(TAG, "JWT Skill Claim: " + Network.jwt.getClaim("custom:camera_skill").asString());
            String skillLevel = Network.jwt.getClaim("custom:camera_skill").asString();
            Log.w(TAG, "Cognito JWT skillLevel: " + skillLevel);
            // Priority is the JWT claim, then the locally saved value, then the beginner string
            // resource.
            if (null == skillLevel) { //fall back to the locally saved skill level
                skillLevel = prefs.getString("custom:camera_skill", getResources().getString(R.string.beginner));
                Log.w(TAG, "Fallback to local prefs skill level: " + skillLevel);
            }
            infoText.setText(String.format(res.getString(R.string.upgrade_welcome_info), skillLevel));
            // The same editor is reused; this second apply stores the resolved level for
            // RegisterPlaylistFragment's filter, which treats any text other than "Advanced" or
            // "Intermediate" as beginner.
            editor.putString("custom:camera_skill", skillLevel);
            editor.apply();
        }

        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // As in RegisterPlaylistFragment, the host must implement OnFragmentInteractionListener or
        // attaching throws a RuntimeException.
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
        mListener = null;
    }

}
