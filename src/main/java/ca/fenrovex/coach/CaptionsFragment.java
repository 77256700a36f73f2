/*
 * Lets the user choose a captions setting from a spinner and stores the chosen item's id under the
 * "captions" key of the private "prefs" store. Save writes the value and pops the back stack,
 * while Cancel pops without writing. Each time the fragment resumes, the stored value is put back
 * on the spinner, with a default based on the device language when nothing is stored.
 */
package ca.fenrovex.coach;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import ca.fenrovex.coach.model.SpinnerItem;
import ca.fenrovex.coach.util.OnFragmentInteractionListener;
import ca.fenrovex.coach.util.OneClickListener;
import ca.fenrovex.coach.util.Utilities;

import java.util.Locale;

public class CaptionsFragment extends Fragment {
    private static final String TAG = "CaptionsFragment";

    public static CaptionsFragment newInstance() {
        CaptionsFragment fragment = new CaptionsFragment();

        return fragment;
    }

    public CaptionsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_captions, container, false);

        final MainActivity mainActivity = (MainActivity) getActivity();

        Resources resources = getResources();

        Spinner spinner = (Spinner) view.findViewById(R.id.captionsSpinner);

        Utilities.loadSpinner(mainActivity, resources, spinner, R.array.captions_array);

        Button saveButton = (Button) view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The spinner is looked up again from getView at click time, so the id saved is
                // the one selected when Save is pressed.
                MainActivity mainActivity = (MainActivity) getActivity();
                View view = getView();
                Spinner spinner = (Spinner) view.findViewById(R.id.captionsSpinner);
                String captions = ((SpinnerItem)spinner.getSelectedItem()).id;
                SharedPreferences prefs = mainActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("captions", captions);
                // apply writes asynchronously, which is enough because nothing here reads the
                // value back before leaving.
                editor.apply();

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Cancel leaves the stored value untouched, so the next resume restores the
                // previous choice.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        Log.w(TAG, "onResume()");
        super.onResume();

        MainActivity mainActivity = (MainActivity) getActivity();

        Spinner spinner = (Spinner) getView().findViewById(R.id.captionsSpinner);

        // The default only applies when no "captions" key exists: a device language of "fr" gives
        // "fr", any other language such as "en" gives "none".
        String language = Locale.getDefault().getLanguage();
        String default_caption = "fr".equals(language) ? "fr" : "none";

        SharedPreferences prefs = mainActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String captions = prefs.getString("captions", default_caption);

        Utilities.setSpinnerSelected(spinner, captions);
    }

    private OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, or attaching throws a
        // RuntimeException naming the context.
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
        // Clearing the reference on detach means the fragment no longer points at a host it has
        // left.
        mListener = null;
    }

}
