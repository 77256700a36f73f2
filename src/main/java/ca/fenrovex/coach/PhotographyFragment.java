/*
 * Shows eight photography-interest tiles that the user toggles on and off, and stores the chosen
 * set as a JSON array of names under "custom:camera_interests" in the "prefs" SharedPreferences.
 * onResume reads that array back and turns on the matching tile overlays, while each tile click
 * rereads every overlay through getChosenPrefs to decide whether the Next and Save buttons are
 * active. saveLocalPrefs writes the selection locally and also passes a comma-joined copy to
 * Network.saveOracleAttributes and the activity. The "mode" argument, when it equals
 * MODE_SETTINGS, swaps Next for Save, changes the header, and makes Back discard changes.
 */
package ca.fenrovex.coach;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import ca.fenrovex.coach.util.Network;
import ca.fenrovex.coach.util.OneClickListener;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.HashMap;

public class PhotographyFragment extends Fragment {
    private static final String TAG = "PhotographyFragment";

    private static final String ARG_MODE = "mode";
    public String mode;
    public final static String MODE_SETTINGS = "S";

    /**
     * Index i here pairs with one fixed overlay in both onResume and getChosenPrefs, so order
     * matters, and these exact strings are what get stored; renaming one means saved arrays
     * containing the old name no longer light that tile.
     */
    private String PREFS[] =  {"Macro", "Portraits", "Landscapes", "Travel", "Action", "Urban", "Food", "Video"};


    public PhotographyFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PhotographyFragment.
     */
    public static PhotographyFragment newInstance(String myMode) {
        // The mode goes into the arguments Bundle rather than a field, so onCreate can read it
        // back when the framework recreates the fragment.
        PhotographyFragment fragment = new PhotographyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, myMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mode stays null, which every MODE_SETTINGS.equals(mode) check
            // treats as the non-settings (onboarding) flow.
            mode = getArguments().getString(ARG_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.w(TAG, "onCreateView");

        View layout = inflater.inflate(R.layout.fragment_photography, container, false);

        View.OnClickListener prefListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Each tile must be a RelativeLayout whose child at index 1 is its overlay, so
                // reordering children in the layout would make this toggle the wrong view.
                RelativeLayout rl = (RelativeLayout) v;
                View overlay = rl.getChildAt(1);
                if (overlay.getVisibility() == View.GONE)
                {
                    overlay.setVisibility(View.VISIBLE);
                } else {
                    overlay.setVisibility(View.GONE);
                }
                // getChosenPrefs returns JSON text, not a count, and this tests its length: no
                // selection gives "[]" (2 chars), while one tile such as ["Food"] gives 8, so more
                // than 4 means at least one tile is on.
                if (getChosenPrefs().length() > 4) {
                    enableNextButton();
                } else {
                    disableNextButton();
                }
            }
        };

        // One shared listener serves all eight tiles, since it locates the overlay from the
        // clicked view itself.
        layout.findViewById(R.id.pref_closeup).setOnClickListener(prefListener);
        layout.findViewById(R.id.pref_portrait).setOnClickListener(prefListener);
        layout.findViewById(R.id.pref_landscape).setOnClickListener(prefListener);
        layout.findViewById(R.id.pref_travel).setOnClickListener(prefListener);
        layout.findViewById(R.id.pref_action).setOnClickListener(prefListener);
        layout.findViewById(R.id.pref_architecture).setOnClickListener(prefListener);
        layout.findViewById(R.id.pref_food).setOnClickListener(prefListener);
        layout.findViewById(R.id.pref_video).setOnClickListener(prefListener);

        Button back = (Button)layout.findViewById(R.id.backButton);
        back.setOnClickListener(new OneClickListener() {
            public void onOneClick(View v) {
                // Outside settings mode, Back stores the current selection through saveLocalPrefs
                // before popping, but does not call Network.saveCognitoAttributes as Next and Save
                // do.
                if (!MODE_SETTINGS.equals(mode)) { //settings mode doesn't save prefs on back
                    saveLocalPrefs(getChosenPrefs());
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return layout;
    }

    @Override
    public void onResume() {
        Log.w(TAG, "onResume()");
        super.onResume();
        MainActivity activity = (MainActivity)getActivity();
        View layout = getView();

        // This runs on every resume, so returning to the fragment in settings mode reapplies the
        // Save button and edit header.
        if (MODE_SETTINGS.equals(mode)) //Settings mode: hide next button and show save, show the edit header
        {
            Button nextButtonParent =  ((Button)layout.findViewById(R.id.nextButton));
            nextButtonParent.setVisibility(View.GONE);

            Button saveButtonParent =  ((Button)layout.findViewById(R.id.saveButton));
            saveButtonParent.setVisibility(View.VISIBLE);

            layout.findViewById(R.id.editHeader).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.welcomeHeader).setVisibility(View.GONE);
        }

        //Read current preferences and display them
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // A null value means nothing has been saved yet, so the overlays keep their layout
        // visibility and neither button helper is called.
        String userPhotoPrefs = prefs.getString("custom:camera_interests", null);
        if (userPhotoPrefs != null) {
            //Parse JSON array of string
            JsonReader reader = new JsonReader(new StringReader(userPhotoPrefs));
            reader.setLenient(true);
            // The stored text must parse as a JSON array of strings; Gson's getAsJsonArray and
            // getAsString throw on other shapes, even with lenient reading turned on above.
            JsonArray interests = new JsonParser().parse(reader).getAsJsonArray();
            for (int i = 0; i < interests.size(); i++) {
                String prefString = interests.get(i).getAsString();
                // A name matching none of the eight PREFS entries is skipped, and this loop only
                // turns overlays on, never off.
                if (PREFS[0].equals(prefString)) {
                    View overlay = layout.findViewById(R.id.closeupOverlay);
                    overlay.setVisibility(View.VISIBLE);
                }

                if (PREFS[1].equals(prefString)) {
                    View overlay = layout.findViewById(R.id.portraitOverlay);
                    overlay.setVisibility(View.VISIBLE);
                }

                if (PREFS[2].equals(prefString)) {
                    View overlay = layout.findViewById(R.id.landscapeOverlay);
                    overlay.setVisibility(View.VISIBLE);
                }

                if (PREFS[3].equals(prefString)) {
                    View overlay = layout.findViewById(R.id.travelOverlay);
                    overlay.setVisibility(View.VISIBLE);
                }

                if (PREFS[4].equals(prefString)) {
                    View overlay = layout.findViewById(R.id.actionOverlay);
                    overlay.setVisibility(View.VISIBLE);
                }

                if (PREFS[5].equals(prefString)) {
                    View overlay = layout.findViewById(R.id.architechtureOverlay);
                    overlay.setVisibility(View.VISIBLE);
                }

                if (PREFS[6].equals(prefString)) {
                    View overlay = layout.findViewById(R.id.foodOverlay);
                    overlay.setVisibility(View.VISIBLE);
                }

                if (PREFS[7].equals(prefString)) {
                    View overlay = layout.findViewById(R.id.videoOverlay);
                    overlay.setVisibility(View.VISIBLE);
                }
            }
            // Enable Next Button
            if (interests.size() > 0) {
                if (!MODE_SETTINGS.equals(mode)) {
                    enableNextButton();
                }
            }
        }
    }

    /**
     * Builds the array in PREFS order, not click order: with Food then Macro selected the result
     * is ["Macro","Food"]; it requires the view to exist.
     */
    private String getChosenPrefs() {
        View layout = getView();
        JsonArray interests = new JsonArray();
        View overlay = layout.findViewById(R.id.closeupOverlay);
        if (overlay.getVisibility() == View.VISIBLE) { interests.add(PREFS[0]); }

        overlay = layout.findViewById(R.id.portraitOverlay);
        if (overlay.getVisibility() == View.VISIBLE) { interests.add(PREFS[1]); }

        overlay = layout.findViewById(R.id.landscapeOverlay);
        if (overlay.getVisibility() == View.VISIBLE) { interests.add(PREFS[2]); }

        overlay = layout.findViewById(R.id.travelOverlay);
        if (overlay.getVisibility() == View.VISIBLE) { interests.add(PREFS[3]); }

        overlay = layout.findViewById(R.id.actionOverlay);
        if (overlay.getVisibility() == View.VISIBLE) { interests.add(PREFS[4]); }

        overlay = layout.findViewById(R.id.architechtureOverlay);
        if (overlay.getVisibility() == View.VISIBLE) { interests.add(PREFS[5]); }

        overlay = layout.findViewById(R.id.foodOverlay);
        if (overlay.getVisibility() == View.VISIBLE) { interests.add(PREFS[6]); }

        overlay = layout.findViewById(R.id.videoOverlay);
        if (overlay.getVisibility() == View.VISIBLE) { interests.add(PREFS[7]); }

        // Gson's JsonArray.toString gives compact JSON with quoted strings, the same form onResume
        // parses.
        return interests.toString();
    }

    /**
     * Restores the selector background and attaches fresh listeners to both Next and Save,
     * replacing whatever listener each had, whichever mode is active.
     */
    private void enableNextButton() {
        Log.w(TAG, "enableNextButton");
        Resources res = getResources();
        Button nextButton = (Button)getView().findViewById(R.id.nextButton);
        Drawable d = res.getDrawable(R.drawable.grey_button_selector);
        nextButton.setBackground(d);
        nextButton.setOnClickListener(new OneClickListener(){
            public void onOneClick(View v){
                MainActivity mainActivity = (MainActivity)getActivity();
                //Save Prefs - update prefs
                String userPhotoPrefs = getChosenPrefs(); //JSON array

                // The local write comes before Network.saveCognitoAttributes, which is passed only
                // the activity and not the selection string.
                saveLocalPrefs(userPhotoPrefs);
                Network.saveCognitoAttributes(mainActivity);

                mainActivity.goDashboard();
                mainActivity.trackEvent("goal", "profileCompleted", null);

                // Firebase View Item Event - Profile Completed
                final Bundle profileCompletedParams = new Bundle();
                // The Bundle uses the keys item_id, item_name and content_type and is sent as a
                // "view_item" event through the activity.
                profileCompletedParams.putString("item_id", "profileCompleted");
                profileCompletedParams.putString("item_name", "profileCompleted");
                profileCompletedParams.putString("content_type", "action");
                mainActivity.firebaseEvent("view_item", profileCompletedParams);
            }
        });

        Button saveButton = (Button)getView().findViewById(R.id.saveButton);
        d = res.getDrawable(R.drawable.grey_button_selector);
        saveButton.setBackground(d);
        saveButton.setOnClickListener(new OneClickListener(){
            public void onOneClick(View v){
                MainActivity mainActivity = (MainActivity)getActivity();
                String userPhotoPrefs = getChosenPrefs(); //JSON array
                saveLocalPrefs(userPhotoPrefs);
                Network.saveCognitoAttributes(mainActivity);
                // Save saves exactly as Next does but returns to the previous screen instead of
                // opening the dashboard.
                getActivity().getSupportFragmentManager().popBackStack(); //close settings
            }
        });
    }

    /**
     * A flat dark_gray colour replaces the selector, and removing the listeners leaves both
     * buttons doing nothing on tap until enableNextButton runs again.
     */
    private void disableNextButton() {
        Resources res = getResources();
        Button nextButton = (Button)getView().findViewById(R.id.nextButton);
        nextButton.setBackgroundColor(res.getColor(R.color.dark_gray));
        nextButton.setOnClickListener(null);

        Button saveButton = (Button)getView().findViewById(R.id.saveButton);
        saveButton.setBackgroundColor(res.getColor(R.color.dark_gray));
        saveButton.setOnClickListener(null);
    }

    private void saveLocalPrefs(String userPhotoPrefs) {
        MainActivity mainActivity = (MainActivity)getActivity();
        SharedPreferences settings = mainActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("custom:camera_interests", userPhotoPrefs);
        // commit writes synchronously, so the stored array is in place before the network calls
        // below.
        editor.commit();

        //strip JSON quotes and brackets, e.g. 'Macro,Portraits'
        String sfPrefs = userPhotoPrefs.replaceAll("\"","").replaceAll("\\[","").replaceAll("]","");

        HashMap<String,Object> salesforceProps = new HashMap<String,Object>();
        salesforceProps.put("ilc_applications", sfPrefs);
        // The same map is handed both to Network.saveOracleAttributes and to the activity's
        // setSalesForceProperties.
        Network.saveOracleAttributes(mainActivity, salesforceProps);
        mainActivity.setSalesForceProperties(salesforceProps);
    }

}
