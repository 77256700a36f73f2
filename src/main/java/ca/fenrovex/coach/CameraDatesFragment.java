/*
 * Shows two spinners that collect a customer-attribute pair: one loaded from a yes/no list, one
 * from a purchase-timing list. Both selections are restored from the private "prefs" store in
 * onCreateView and again in onResume. The Next button becomes clickable only while both spinners
 * sit past their first entry. Next and Back both write the pair to prefs through saveLocalPrefs,
 * which also pushes it to remote attribute services once both values are non-empty. Next then
 * replaces this fragment with PhotographyFragment on the back stack.
 */
package ca.fenrovex.coach;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import ca.fenrovex.coach.model.SpinnerItem;
import ca.fenrovex.coach.util.Network;
import ca.fenrovex.coach.util.OnFragmentInteractionListener;
import ca.fenrovex.coach.util.OneClickListener;
import ca.fenrovex.coach.util.Utilities;

import java.util.HashMap;

public class CameraDatesFragment extends Fragment {
    private static final String TAG = "CameraDatesFragment";

    public static CameraDatesFragment newInstance() {
        CameraDatesFragment fragment = new CameraDatesFragment();

        return fragment;
    }

    public CameraDatesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_dates, container, false);

        final MainActivity mainActivity = (MainActivity) getActivity();
        Resources resources = getResources();

        // The spinners are final so the Back listener and each selection listener below can read
        // the other spinner's current choice.
        final Spinner firstSpinner = (Spinner) view.findViewById(R.id.firstSpinner);
        final Spinner lastSpinner = (Spinner) view.findViewById(R.id.lastSpinner);

        Utilities.loadSpinner(mainActivity, resources, firstSpinner, R.array.yes_no_array);
        Utilities.loadSpinner(mainActivity, resources, lastSpinner, R.array.when_purchase_array);

        Button backButton = (Button) view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Back saves whatever is selected, even a placeholder, before popping, so a
                // partial answer survives in prefs without enabling Next.
                String first_lens = ((SpinnerItem) firstSpinner.getSelectedItem()).id;
                String last_purchase = ((SpinnerItem) lastSpinner.getSelectedItem()).id;
                saveLocalPrefs(first_lens, last_purchase);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Index 0 counts as "no answer", so Next is enabled only when both positions are at least
        // 1; for example first=1, last=0 keeps it disabled until the second spinner also moves off
        // its first entry.
        firstSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && lastSpinner.getSelectedItemPosition() > 0) {
                    enableNextButton();
                } else {
                    disableNextButton();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        lastSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && firstSpinner.getSelectedItemPosition() > 0) {
                    enableNextButton();
                } else {
                    disableNextButton();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // An absent key reads as the empty string, and that is what gets passed to
        // setSpinnerSelected for a fresh install.
        SharedPreferences prefs = mainActivity.getSharedPreferences("prefs",Context.MODE_PRIVATE);
        String first_lens = prefs.getString("custom:first_lens", "");
        String last_purchase = prefs.getString("custom:last_purchase", "");

        Utilities.setSpinnerSelected(firstSpinner, first_lens);
        Utilities.setSpinnerSelected(lastSpinner, last_purchase);

        return view;
    }

    @Override
    public void onResume() {
        Log.w(TAG, "onResume()");
        super.onResume();

        // The same prefs read is repeated from onCreateView, so the stored choice is put back on
        // the spinners every time the fragment resumes.
        MainActivity mainActivity = (MainActivity) getActivity();

        View view = getView();

        Spinner firstSpinner = (Spinner) view.findViewById(R.id.firstSpinner);
        Spinner lastSpinner = (Spinner) view.findViewById(R.id.lastSpinner);

        SharedPreferences prefs = mainActivity.getSharedPreferences("prefs",Context.MODE_PRIVATE);
        String first_lens = prefs.getString("custom:first_lens", "");
        String last_purchase = prefs.getString("custom:last_purchase", "");

        Utilities.setSpinnerSelected(firstSpinner, first_lens);
        Utilities.setSpinnerSelected(lastSpinner, last_purchase);
    }

    /**
     * Both the look and the click handler change here, so enabling and disabling must always go
     * through this pair of methods to keep them consistent.
     */
    private void enableNextButton() {
        Log.w(TAG, "enableNextButton()");

        Resources resources = getResources();

        View view = getView();

        Button button = (Button) view.findViewById(R.id.nextButton);
        button.setBackground(resources.getDrawable(R.drawable.grey_button_selector));
        button.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Values are read from the current view at click time rather than captured when
                // the listener was attached, so later spinner changes are honoured.
                View view = getView();
                Spinner first_spinner = (Spinner) view.findViewById(R.id.firstSpinner);
                Spinner last_spinner = (Spinner) view.findViewById(R.id.lastSpinner);
                String first_lens = ((SpinnerItem) first_spinner.getSelectedItem()).id;
                String last_purchase = ((SpinnerItem) last_spinner.getSelectedItem()).id;
                // Prefs are written, with commit, before Network.saveCognitoAttributes is called
                // with the activity.
                saveLocalPrefs(first_lens, last_purchase);

                MainActivity mainActivity = (MainActivity) getActivity();
                Network.saveCognitoAttributes(mainActivity);

                FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                Slide enter = new Slide(Gravity.RIGHT);
                Slide exit = new Slide(Gravity.LEFT);
                Fragment fragment = new PhotographyFragment();
                fragment.setEnterTransition(enter);
                fragment.setExitTransition(exit);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Replacing inside R.id.content and adding to the back stack under the class's
                // simple name lets the system back action, or the Back button's popBackStack,
                // return here.
                transaction.replace(R.id.content, fragment, fragment.getClass().getSimpleName());
                transaction.addToBackStack(fragment.getClass().getSimpleName());
                transaction.commit();
            }
        });
    }

    private void disableNextButton() {
        Resources resources = getResources();

        View view = getView();

        Button button = (Button) view.findViewById(R.id.nextButton);
        // Clearing the listener, not just greying the button, is what stops a tap from advancing
        // while an answer is missing.
        button.setBackgroundColor(resources.getColor(R.color.dark_gray));
        button.setOnClickListener(null);
    }

    private OnFragmentInteractionListener mListener;

    /**
     * Uses commit, which writes synchronously, so the values are on disk before the remote calls
     * and any navigation that follows.
     */
    private void saveLocalPrefs(String first_lens, String last_purchase) {
        MainActivity mainActivity = (MainActivity) getActivity();
        SharedPreferences prefs = mainActivity.getSharedPreferences("prefs",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("custom:first_lens", first_lens);
        editor.putString("custom:last_purchase", last_purchase);
        editor.commit();

        // The remote push happens only when both ids are non-empty; first_lens maps to a boolean
        // that is true only for the exact string "YES". last_purchase must parse as a decimal
        // integer, because Integer.parseInt throws otherwise.
        if (first_lens.length() > 0 && last_purchase.length() > 0) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("first_time_ilc_user", "YES".equals(first_lens));
            map.put("purchase_timeframe", Integer.parseInt(last_purchase));
            Network.saveOracleAttributes(mainActivity, map);
            mainActivity.setSalesForceProperties(map);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement OnFragmentInteractionListener fails
        // immediately with a RuntimeException naming the context.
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
        // Dropping the reference on detach keeps the fragment from holding the host after it
        // leaves.
        mListener = null;
    }

}
