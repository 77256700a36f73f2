/*
 * Builds the onboarding and settings screen where the user picks a camera body and lens, each by
 * brand and then by model, and answers two follow-up spinners. onCreateView fills the spinners and
 * wires listeners that switch between a model list and a free-text box, depending on which brand
 * is selected. onResume restores earlier answers from the "prefs" SharedPreferences. Every
 * selection change runs validateForm, which hooks up or removes the Next and Save button
 * listeners. saveLocalPrefs writes the answers back to preferences and passes an attribute map to
 * Network and the hosting MainActivity. Next then moves forward to one of two fragments, while
 * Back and Save pop the back stack.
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
import android.widget.EditText;
import android.widget.Spinner;

import ca.fenrovex.coach.model.SpinnerItem;
import ca.fenrovex.coach.util.Network;
import ca.fenrovex.coach.util.OnFragmentInteractionListener;
import ca.fenrovex.coach.util.OneClickListener;
import ca.fenrovex.coach.util.Utilities;

import java.util.Arrays;
import java.util.HashMap;

public class CameraFragment extends Fragment {
    private static final String TAG = "CameraFragment";
    /**
     * Model list for the camera spinner, sorted in place by onCreate. The empty string orders
     * before every other string, so after sorting it is still at index 0. validateForm relies on
     * that blank entry to mean "no model chosen".
     */
    String[] canonCameraList=
            {"","EOS M","EOS M3","EOS M10","EOS M5","EOS M6","EOS M6 Mark II","EOS M100","EOS M50","EOS Rebel XT","EOS Rebel XTi","EOS Rebel XS","EOS Rebel XSi","EOS Rebel T1i","EOS Rebel T2","EOS Rebel T2i","EOS Rebel T3","EOS Rebel T3i","EOS Rebel T4i","EOS Rebel T5","EOS Rebel T5i","EOS Rebel T6","EOS Rebel T6i","EOS Rebel T6s","EOS Rebel T7","EOS Rebel T7i","EOS Rebel T100","EOS Rebel SL1","EOS Rebel SL2","EOS RP","EOS 50D","EOS 60D","EOS 70D","EOS 77D","EOS 80D","EOS 7D","EOS 7D Mark II","EOS 90D","EOS R","EOS 6D","EOS 6D Mark II","EOS 5D","EOS 5D Mark II","EOS 5D Mark III","EOS 5D Mark IV","EOS 5DS","EOS 5DS R","EOS-1D X","EOS-1D X Mark II","PowerShot G1 X Mark III","PowerShot G1 X Mark II","PowerShot G1 X","PowerShot G3 X","PowerShot G5 X","PowerShot G7 X Mark II","PowerShot G7 X","PowerShot G9 X Mark II","PowerShot G9 X","PowerShot SX70 HS","PowerShot SX60 HS","PowerShot SX540 HS","PowerShot SX530 HS","PowerShot SX420 IS","PowerShot SX410 IS","PowerShot SX740 HS","PowerShot SX730 HS","PowerShot SX720 HS","PowerShot SX710 HS","PowerShot SX620 HS","PowerShot SX610 HS","PowerShot N2","PowerShot N","PowerShot D30","PowerShot D20","PowerShot D10","PowerShot ELPH 360 HS","PowerShot ELPH 190 IS","PowerShot ELPH 180","Other"};
    /**
     * Lens model list, handled the same way as the camera list: sorted in onCreate, with the blank
     * entry left at index 0 to stand for "no model picked".
     */
    String[] canonLensList=
            {"","EF-M 11-22mm f/4-5.6 IS STM","EF-M 15-45mm f/3.5-6.3 IS STM ","EF-M 18-150mm f/3.5-6.3 IS STM","EF-M 18-55mm f3.5-5.6 IS STM","EF-M 22mm f/2 STM","EF-M 55-200mm f/4.5-6.3 IS STM","EF 100mm f/2.8 Macro USM","EF 100mm f/2.8L Macro IS USM","EF 180mm f/3.5L Macro USM","EF-M 28mm f/3.5 Macro IS STM","EF-S 60mm f/2.8 Macro USM","MP-E 65mm f/2.8 1-5x Macro Photo","EF-S 35mm f/2.8 Macro IS STM","EF 100mm f/2 USM","EF 40mm f/2.8 STM","EF 50mm f/1.2L USM","EF 50mm f/1.4 USM","EF 50mm f/1.8","EF 50mm f/1.8 II","EF 50mm f/1.8 STM","RF 50mm f/1.2L USM","EF 85mm f/1.2L USM","EF 85mm f/1.2L II USM","EF 85mm f/1.8 USM","EF 85mm f/1.4L IS USM","EF 24-105mm f/3.5-5.6 IS STM","EF 24-105mm f/4L IS USM","EF 24-105mm f/4L IS II USM","EF 24-105mm f/4L IS USM","RF 24-105mm f/4L IS USM","EF 24-70 f/2.8L USM","EF 24-70 f/2.8L II USM","EF 24-70mm f/4L IS USM","RF 28-70mm f/2L USM","EF 28-135mm f/3.5-5.6 IS USM","EF-S 15-85mm f/3.5-5.6 IS USM","EF-S 17-55mm f/2.8 IS USM","EF-S 17-85mm f/4-5.6 IS USM","EF-S 18-135mm f/3.5-5.6 IS","EF-S 18-135mm f/3.5-5.6 IS STM","EF-S 18-135mm f/3.5-5.6 IS USM","EF-S 18-200mm f/3.5-5.6 IS","EF-S 18-55mm f/3.5-5.6 IS","EF-S 18-55mm f/3.5-5.6 IS II","EF-S 18-55mm f/3.5-5.6 IS STM","EF-S 18-55mm f/4-5.6 IS STM","EF 200-400mm f/4L IS USM Extender 1.4X","EF 400mm f/2.8L IS USM","EF 400mm f/2.8L IS II USM","EF 400mm f/4 DO IS USM","EF 400mm f/4 DO IS II USM","EF 400mm f/5.6L USM","EF 500mm f/4L IS USM","EF 500mm f/4L IS II USM","EF 600mm f/4L IS USM","EF 600mm f/4L IS II USM","EF 800mm f/5.6L IS USM","EF 135mm f/2.0L USM","EF 135mm f/2.8 with Softfocus","EF 200mm f/2.8L USM","EF 200mm f/2.8L II USM","EF 200mm f/2L IS USM","EF 300mm f/2.8L IS USM","EF 300mm f/2.8L IS II USM","EF 300mm f/4.0L IS USM","EF 100-400mm f/4.5-5.6L IS USM","EF 100-400mm f/4.5-5.6L IS II USM","EF 100-400mm f/4.5-5.6L IS USM","EF 28-300 f/3.5-5.6L IS USM","EF 70-200mm f/2.8L IS USM","EF 70-200mm f/2.8L IS III USM","EF 70-200mm f/2.8L IS II USM","EF 70-200mm f/2.8L USM","EF 70-200mm f/4L IS II USM","EF 70-200mm f/4L IS USM","EF 70-200mm f/4L USM","EF 70-300mm f/4.5-5.6 DO IS USM","EF 70-300mm f/4-5.6 IS USM","EF 70-300mm f/4-5.6 IS II USM","EF 70-300mm f/4-5.6 IS USM","EF 70-300mm f/4-5.6L IS USM","EF 75-300mm f/4.0-5.6 III","EF 75-300mm f/4.0-5.6 III USM","EF-S 55-250mm f/4-5.6 IS STM","TS-E 17mm f/4L","TS-E 24mm f/3.5L","TS-E 24mm f/3.5L II","TS-E 45mm f/2.8","TS-E 50mm f/2.8L Macro","TS-E 90mm f/2.8","TS-E 90mm f/2.8L Macro","TS-E 135mm f/4L Macro","EF 11-24mm F/4L USM","EF 16-35 mm f/2.8L USM","EF 16-35 mm f/2.8L II USM","EF 16-35mm f/2.8L III USM","EF 16-35mm f/4L IS USM","EF 17-40 f/4L USM","EF 8-15mm f/4L Fisheye USM","EF-S 10-18mm f/4.5-5.6 IS STM","EF-S 10-22mm f/3.5-4.5 USM","EF 14mm f/2.8L USM","EF 14mm f/2.8L II USM","EF 20mm f/2.8 USM","EF 24mm f/1.4L USM","EF 24mm f/1.4L II USM","EF 24mm f/2.8 IS USM","EF 28mm f/2.8 IS USM","RF 35mm f/1.8 Macro IS STM","EF 35mm f/1.4L II USM","EF 35mm f/1.4L USM","EF 35mm f/2 IS USM","EF-S 24mm f/2.8 STM","Other"};
    // the fragment initialization parameters, e.g. ARG_MODE
    private static final String ARG_MODE = "mode";
    /**
     * Brand id, compared against SpinnerItem.id. Model lists and model validation only apply when
     * the brand id equals this value.
     */
    private static final String CANON = "CANON";
    /**
     * Camera-brand id meaning the user has no camera. It hides every other field, skips validation
     * and blanks the lens and model values when saved.
     */
    private static final String NO_CAMERA = "NO CAMERA";
    private static final String NO_LENS = "NO LENS";
    /**
     * Mode value passed to newInstance for the settings screen. In this mode Save and the edit
     * header are shown instead of Next, and Back leaves without saving.
     */
    public static final String MODE_SETTINGS = "S";
    /**
     * Time in milliseconds when onCreateView finished. Spinner callbacks within the next 2000 ms
     * are treated as restored state, not user edits, so typed model text is kept.
     */
    private long screenShown;

    /**
     * Runs once per instance from onCreate, before onCreateView loads the arrays into spinners, so
     * the spinners show alphabetical order.
     */
    private void sortProducts() {
        Arrays.sort(canonCameraList);
        Arrays.sort(canonLensList);
    }

    /**
     * Read from the fragment arguments in onCreate. It stays null when the fragment is created
     * without newInstance, and that behaves like non-settings mode.
     */
    public String mode;

    private OnFragmentInteractionListener mListener;

    /**
     * Puts the mode in the argument bundle rather than a field, so the platform hands it back when
     * it re-creates the fragment and onCreate can read it again.
     */
    public static CameraFragment newInstance(String mode) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sortProducts();
        Log.w(TAG,"onCreate()");
        if (getArguments() != null) {
            mode = getArguments().getString(ARG_MODE);
        }
    }

    /**
     * Inflates the layout, fills the six spinners, and attaches every listener. It records
     * screenShown last, so the 2000 ms window starts once the view is fully wired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_camera, container, false);
        final MainActivity activity = (MainActivity) getActivity();
        final Resources res = getResources();

        final View otherCameraModelLayout = rootView.findViewById(R.id.otherCameraModelLayout);
        final EditText otherCameraModelText = (EditText) rootView.findViewById(R.id.otherCameraModelText);
        final View otherLensModelLayout = rootView.findViewById(R.id.otherLensModelLayout);
        final EditText otherLensModelText = (EditText) rootView.findViewById(R.id.otherLensModelText);
        final Spinner cameraBrandSpinner = (Spinner) rootView.findViewById(R.id.cameraBrandSpinner);
        final Spinner lensBrandSpinner = (Spinner) rootView.findViewById(R.id.lensBrandSpinner);
        final Spinner cameraModelSpinner = (Spinner) rootView.findViewById(R.id.cameraModelSpinner);
        final Spinner lensModelSpinner = (Spinner) rootView.findViewById(R.id.lensModelSpinner);

        // Brand and answer spinners take their entries from array resources, while the two model
        // spinners use the in-memory string arrays sorted in onCreate.
        Utilities.loadSpinner(activity, res, cameraBrandSpinner, R.array.camera_brands );
        Utilities.loadSpinner(activity, res, lensBrandSpinner, R.array.lens_brands );
        Utilities.loadSpinner(activity, lensModelSpinner, canonLensList );
        Utilities.loadSpinner(activity, cameraModelSpinner, canonCameraList );

        final Spinner firstSpinner = (Spinner) rootView.findViewById(R.id.firstSpinner);
        final Spinner lastSpinner = (Spinner) rootView.findViewById(R.id.lastSpinner);
        Utilities.loadSpinner(activity, res,firstSpinner, R.array.yes_no_array );
        Utilities.loadSpinner(activity, res, lastSpinner, R.array.when_purchase_array );

        ((Button)rootView.findViewById(R.id.backButton)).setOnClickListener(new OneClickListener() {
            public void onOneClick(View v) {
                // Outside settings mode, Back saves the current answers before popping. In
                // settings mode it discards the edits, because only the Save button persists them
                // there.
                if (!MODE_SETTINGS.equals(mode)) saveLocalPrefs();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // Both help icons open a two-image dialog. The French drawables are used only when
        // MainApplication.lang is exactly "fr"; any other value, including null, gets the default
        // pair.
        final View cameraModelHelp = rootView.findViewById(R.id.cameraModelHelp);
          cameraModelHelp.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                // show camera model help pop-up
                int r1 = "fr".equals(MainApplication.lang) ? R.drawable.cameramodel_fr : R.drawable.cameramodel;
                int r2 = "fr".equals(MainApplication.lang) ? R.drawable.cameramodel2_fr : R.drawable.cameramodel2;
                Resources res = getResources();
                Utilities.showImageDialog(getActivity(), res.getString(R.string.onboarding_help_camera), null, res.getString(R.string.got_it), r1, r2);

            }
        });
        final View lensModelHelp = rootView.findViewById(R.id.lensModelHelp);
        lensModelHelp.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                // show lens model help pop-up
                int r1 = "fr".equals(MainApplication.lang) ? R.drawable.cameralens_fr : R.drawable.cameralens;
                int r2 = "fr".equals(MainApplication.lang) ? R.drawable.cameralens2_fr : R.drawable.cameralens2;
                Resources res = getResources();
                Utilities.showImageDialog(getActivity(), res.getString(R.string.onboarding_help_lens), null, res.getString(R.string.got_it), r1, r2);
            }
        });
        // These containers are captured here so the brand listeners and their delayed runnables
        // can show and hide them later without looking them up again.
        final View cameraModelLayout = rootView.findViewById(R.id.cameraModelLayout);
        final View lensBrandLabel = rootView.findViewById(R.id.lensBrandLabel);
         final View lensModelLayout = rootView.findViewById(R.id.lensModelLayout);
        final View moreInfoLayout = rootView.findViewById(R.id.moreInfoLayout);

        // Camera Brand selected = Canon or Other
        cameraBrandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
                // show all fields first
                cameraModelLayout.setVisibility(View.VISIBLE);
                lensBrandLabel.setVisibility(View.VISIBLE);
                lensModelLayout.setVisibility(View.VISIBLE);
                cameraModelSpinner.setVisibility(View.VISIBLE);
                lensBrandSpinner.setVisibility(View.VISIBLE);
                lensModelSpinner.setVisibility(View.VISIBLE);
                // The extra-info section appears only in settings mode. In other modes it keeps
                // whatever visibility the layout gives it.
                if (MODE_SETTINGS.equals(mode))
                    moreInfoLayout.setVisibility(View.VISIBLE);

                // Position 0 of the brand spinner is treated as the brand with a model list. Any
                // other position switches to the free-text model box.
                if (pos==0) {
                    // show model spinner for Canon models, hide textbox
                    cameraModelSpinner.setVisibility(View.VISIBLE);
                    otherCameraModelLayout.setVisibility(View.GONE);
                    cameraModelHelp.setVisibility(View.VISIBLE);
                    Log.w(TAG, "Canon camera so show models...");
                } else {
                    // hide model spinner for non-Canon models, show textbox
                    cameraModelSpinner.setVisibility(View.GONE);
                    otherCameraModelLayout.setVisibility(View.VISIBLE);
                    cameraModelHelp.setVisibility(View.GONE);
                    // Resets the hidden model list to the blank entry, so a later switch back to
                    // the list brand starts with no model selected and validation fails until one
                    // is picked.
                    cameraModelSpinner.setSelection(0);
                    long now = System.currentTimeMillis();
                    // Example: if the view is built at t and onResume restores a non-list brand at
                    // t+50, the difference is 50, which is at most 2000, so the restored text
                    // stays. A user change at t+5000 gives 5000, so the box is cleared.
                    if (now - screenShown > 2000) {
                        Log.w(TAG, "non canon selected so clear model");
                        otherCameraModelText.setText("");
                    }
                }
                // The brand id is captured now, so the delayed check uses the brand selected at
                // this moment even if the spinner changes before it runs.
                final String cameraBrand = ((SpinnerItem) cameraBrandSpinner.getSelectedItem()).id;
                Log.w(TAG, "Camera Brand: "+cameraBrand);
                // The 200 ms delay makes the hide run after the show-all above has taken effect
                // and after any layout work queued by this selection, so the no-camera state wins.
                cameraBrandSpinner.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (cameraBrand.equals(NO_CAMERA)) {
                            // hide everything else
                            cameraModelSpinner.setVisibility(View.GONE);
                            lensBrandSpinner.setVisibility(View.GONE);
                            lensModelSpinner.setVisibility(View.GONE);
                            cameraModelLayout.setVisibility(View.GONE);
                            lensBrandLabel.setVisibility(View.GONE);
                            lensModelLayout.setVisibility(View.GONE);
                            otherLensModelLayout.setVisibility(View.GONE);
                            otherCameraModelLayout.setVisibility(View.GONE);
                            moreInfoLayout.setVisibility(View.GONE);
                        }
                    }
                }, 200);
                // Validation runs at once with the new brand and does not wait for the delayed
                // hide, because validateForm reads only the spinner values and not their
                // visibility.
                validateForm();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Camera Model selected list = other
        cameraModelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
                // Choosing a model, including the blank entry at index 0, re-evaluates the form,
                // so the buttons follow the list selection.
                validateForm();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Lens Brand selected = Canon or Other
        lensBrandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // show model spinner for Canon lenses, textbox otherwise
                if (pos==0) {
                    // Lens handling mirrors the camera brand: position 0 shows the model list and
                    // help icon, and any other position shows the free-text box.
                    lensModelSpinner.setVisibility(View.VISIBLE);
                    otherLensModelLayout.setVisibility(View.GONE);
                    lensModelHelp.setVisibility(View.VISIBLE);
                } else {
                    lensModelSpinner.setVisibility(View.GONE);
                    otherLensModelLayout.setVisibility(View.VISIBLE);
                    // Clears the hidden lens list back to the blank entry, so returning to the
                    // list brand requires a fresh pick before the form is valid.
                    lensModelSpinner.setSelection(0);
                    lensModelHelp.setVisibility(View.GONE);
                    long now = System.currentTimeMillis();
                    // Uses the same 2000 ms window as the camera brand, so lens text restored in
                    // onResume is not wiped by the selection callback it triggers.
                    if (now - screenShown > 2000) {
                        Log.w(TAG, "non canon selected so clear model");
                        otherLensModelText.setText("");
                    }
                }
                // Captured for the delayed runnable, in the same way as the camera brand.
                final String lensBrand = ((SpinnerItem) lensBrandSpinner.getSelectedItem()).id;
                Log.w(TAG, "Lens Brand: "+lensBrand);
                // Uses a 300 ms delay, longer than the camera runnable's 200 ms, so a no-lens hide
                // lands after a camera-brand show-all that was posted from the same restore pass.
                lensBrandSpinner.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (lensBrand.equals(NO_LENS)) {
                            // hide lens model fields
                            Log.w(TAG,"No lens so hide model!");
                            lensModelSpinner.setVisibility(View.GONE);
                            lensModelLayout.setVisibility(View.GONE);
                            otherLensModelLayout.setVisibility(View.GONE);
                        } else {
                            // Any brand other than no-lens brings the model container back, since
                            // an earlier no-lens selection may have hidden it.
                            lensModelLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, 300);
                validateForm();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Lens Model selected from list = other
        lensModelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
                validateForm();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Recorded after all listeners are attached. The selection callbacks fired by the restore
        // in onResume then fall inside the 2000 ms window.
        screenShown = System.currentTimeMillis();
        return rootView;
    }

    @Override
    public void onResume() {
        Log.w(TAG, "onResume()");
        super.onResume();
        // getView is non-null here because onCreateView has already returned the inflated root
        // before onResume runs.
        View rootView = this.getView();

        // Settings mode swaps Next for Save and the welcome header for the edit header, and forces
        // the extra-info section visible.
        if (MODE_SETTINGS.equals(mode)) {
            ((Button) rootView.findViewById(R.id.nextButton)).setVisibility(View.GONE);
            ((Button) rootView.findViewById(R.id.saveButton)).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.editHeader).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.welcomeHeader).setVisibility(View.GONE);
            rootView.findViewById(R.id.moreInfoLayout).setVisibility(View.VISIBLE);
        }
        final Spinner cameraBrandSpinner = (Spinner) rootView.findViewById(R.id.cameraBrandSpinner);
        final Spinner cameraModelSpinner = (Spinner) rootView.findViewById(R.id.cameraModelSpinner);
        final Spinner lensBrandSpinner = (Spinner) rootView.findViewById(R.id.lensBrandSpinner);
        final Spinner lensModelSpinner = (Spinner) rootView.findViewById(R.id.lensModelSpinner);
        final EditText otherLensModelText = (EditText) rootView.findViewById(R.id.otherLensModelText);
        final EditText otherCameraModelText = (EditText) rootView.findViewById(R.id.otherCameraModelText);
        final Spinner firstSpinner = (Spinner) rootView.findViewById(R.id.firstSpinner);
        final Spinner lastSpinner = (Spinner) rootView.findViewById(R.id.lastSpinner);

        // set spinners to values from preferences if already selected
        SharedPreferences settings = getActivity().getSharedPreferences("prefs", 0);
        // Restores each spinner from its saved key, with "" when the key is missing. The Utilities
        // helper decides how an unmatched value is handled.
        Utilities.setSpinnerSelected(cameraBrandSpinner, settings.getString("custom:camera_body_brand", ""));
        Utilities.setSpinnerSelected(cameraModelSpinner, settings.getString("custom:camera_body", ""));
        Utilities.setSpinnerSelected(lensBrandSpinner, settings.getString("custom:camera_lens_brand", ""));
        Utilities.setSpinnerSelected(lensModelSpinner, settings.getString("custom:camera_lens", ""));
        Utilities.setSpinnerSelected(firstSpinner, settings.getString("custom:first_lens", ""));
        Utilities.setSpinnerSelected(lastSpinner, settings.getString("custom:last_purchase", ""));
        // entered by the user
        otherLensModelText.setText(settings.getString("custom:camera_lens", ""));
        // The saved model strings are also placed in the free-text boxes, because saveLocalPrefs
        // stores typed text under the same keys when a non-list brand was chosen.
        otherCameraModelText.setText(settings.getString("custom:camera_body", ""));
        // In settings mode both buttons go grey and lose their listeners 100 ms after resume. Only
        // a later validateForm() call hooks them up again. Both delayed steps are skipped once the
        // view is gone.
        if (MODE_SETTINGS.equals(mode))
            otherCameraModelText.postDelayed(new Runnable(){
             @Override
             public void run() {
                 if (getView() != null) disableNextButton();
             }
         }, 100);
        // The main layout is revealed 300 ms after resume, after the delayed brand runnables
        // posted by the restore have had time to run.
        otherCameraModelText.postDelayed(new Runnable(){
            @Override
            public void run() {
                // The getView() check skips the reveal if the view was destroyed during the delay.
                if (getView() != null) getView().findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
            }
        }, 300);
        Log.w(TAG,settings.getString("custom:camera_lens", "")+" -- "+settings.getString("custom:camera_body", ""));

    }

    /**
     * Reads the four brand and model selections and decides whether the form can be submitted. It
     * then enables or disables both action buttons to match and returns the result.
     */
    private boolean validateForm() {
        View rootView = this.getView();
        String cameraBrand = ((SpinnerItem) ( (Spinner) rootView.findViewById(R.id.cameraBrandSpinner)).getSelectedItem()).id;
        String lensBrand = ((SpinnerItem) ( (Spinner) rootView.findViewById(R.id.lensBrandSpinner)).getSelectedItem()).id;
        String lensModel =  ( (Spinner) rootView.findViewById(R.id.lensModelSpinner)).getSelectedItem().toString();
        String cameraModel =  ( (Spinner) rootView.findViewById(R.id.cameraModelSpinner)).getSelectedItem().toString();

        // validate all the required fields....
        boolean isFormValid = true;
        // When the no-camera brand is chosen, the form is always valid, including for the lens
        // fields.
        if (cameraBrand.equals(NO_CAMERA)) {
            // skip over camera brand & model
        } else {
            // Example: camera brand CANON with the model spinner on index 0 gives cameraModel "",
            // which has length 0, so the form is invalid. A brand other than CANON ignores the
            // list, whatever it holds.
            if (CANON.equals(cameraBrand) && cameraModel.length()==0) isFormValid = false;
            // The lens check is nested in the else branch, so it applies only when some camera
            // brand is chosen. A no-lens or free-text lens brand always passes it.
            if (CANON.equals(lensBrand) && lensModel.length()==0) isFormValid = false;
        }

        if (isFormValid) {
            enableNextButton();
        } else {
            disableNextButton();
        }
        Log.w(TAG, "validateForm() " + isFormValid);
        return isFormValid;
    }

    /**
     * Called on every valid validateForm run. Each call attaches new click listeners, replacing
     * the ones set by earlier calls or cleared by disableNextButton.
     */
    private void enableNextButton() {
        final View rootView = this.getView();
        final Resources res = getResources();
         Button button = (Button) rootView.findViewById(R.id.nextButton);
         button.setBackground(res.getDrawable(R.drawable.grey_button_selector));
         // Next saves the answers before navigating, so the next screen and the back stack see the
         // stored values.
         button.setOnClickListener(new OneClickListener() {
            public void onOneClick(View v) {
                saveLocalPrefs();
                // launch next screen..
                MainActivity activity =  (MainActivity) getActivity();
                FragmentManager fm = activity.getSupportFragmentManager();
                Slide enterTransition = new Slide(Gravity.RIGHT);
                Slide returnTransition = new Slide(Gravity.LEFT);
                Spinner cameraBrandSpinner = (Spinner) rootView.findViewById(R.id.cameraBrandSpinner);
                String cameraBrand = ( (SpinnerItem) cameraBrandSpinner.getSelectedItem() ).id;
                // With no camera, the screen after the dates step is shown directly. Any other
                // brand goes to the camera-dates screen.
                if (cameraBrand.equals(NO_CAMERA)) {
                    PhotographyFragment fragment = new PhotographyFragment();
                    fragment.setEnterTransition(enterTransition);
                    fragment.setExitTransition(returnTransition);
                    FragmentTransaction xaction = fm.beginTransaction();
                    // The screen is replaced inside R.id.content and added to the back stack under
                    // its simple class name, so Back on the new screen returns here.
                    xaction.replace(R.id.content, fragment, fragment.getClass().getSimpleName());
                    xaction.addToBackStack(fragment.getClass().getSimpleName());
                    xaction.commit();
                } else {
                    CameraDatesFragment fragment = new CameraDatesFragment();
                    fragment.setEnterTransition(enterTransition);
                    fragment.setExitTransition(returnTransition);
                    FragmentTransaction xaction = fm.beginTransaction();
                    xaction.replace(R.id.content, fragment, fragment.getClass().getSimpleName());
                    xaction.addToBackStack(fragment.getClass().getSimpleName());
                    xaction.commit();
                }
            }
        });
        // hook up the save button too
        Button saveButton = (Button) rootView.findViewById(R.id.saveButton);
        // The Save button is wired at the same time as Next, so in settings mode it becomes usable
        // exactly when the form is valid.
        saveButton.setBackground(res.getDrawable(R.drawable.grey_button_selector));
        saveButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                saveChanges();
                // go back to settings
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Used only by the Save button: writes local preferences, including the attribute hand-off in
     * saveLocalPrefs, then calls the Network helper with the activity.
     */
    private void saveChanges() {
        MainActivity activity =  (MainActivity) getActivity();
        saveLocalPrefs();
        Network.saveCognitoAttributes(activity);
    }

    /**
     * Removes the listeners instead of disabling the buttons, so taps do nothing until
     * enableNextButton sets new ones. The dark gray background is the only visual cue.
     */
    private void disableNextButton() {
         final Resources res = getResources();
         Button button = (Button) getView().findViewById(R.id.nextButton);
         button.setBackgroundColor(res.getColor(R.color.dark_gray));
         button.setOnClickListener(null);
        // disable save button as well
        button = (Button) getView().findViewById(R.id.saveButton);
        button.setBackgroundColor(res.getColor(R.color.dark_gray));
        button.setOnClickListener(null);
    }

    /**
     * Collects the current answers, writes them to the "prefs" SharedPreferences under the same
     * keys onResume reads, and builds the attribute map sent through Network and the activity.
     */
    private void saveLocalPrefs() {
        View rootView = getView();
        MainActivity activity = (MainActivity) getActivity();
        SharedPreferences settings = activity.getSharedPreferences("prefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        String cameraBrand = ( (SpinnerItem) ( (Spinner) rootView.findViewById(R.id.cameraBrandSpinner)).getSelectedItem() ).id;
        String lensBrand = ( (SpinnerItem) ( (Spinner) rootView.findViewById(R.id.lensBrandSpinner)).getSelectedItem() ).id;
        String lensModel =  ( (Spinner) rootView.findViewById(R.id.lensModelSpinner)).getSelectedItem().toString();
        String cameraModel =  ( (Spinner) rootView.findViewById(R.id.cameraModelSpinner)).getSelectedItem().toString();

        String firstLens = ( (SpinnerItem) ( (Spinner) rootView.findViewById(R.id.firstSpinner)).getSelectedItem() ).id;
        String lastPurchase = ( (SpinnerItem) ( (Spinner) rootView.findViewById(R.id.lastSpinner)).getSelectedItem() ).id;
        EditText otherLens = (EditText) rootView.findViewById(R.id.otherLensModelText);
        EditText otherCamera = (EditText) rootView.findViewById(R.id.otherCameraModelText);
        // only save other models if non-canon selected...
        if (!CANON.equals(cameraBrand)) {
            // For a brand other than CANON, the typed text replaces the list value. The same key
            // then holds either a list entry or free text, depending on the brand.
            cameraModel = otherCamera.getText().toString();
        }
        if (!CANON.equals(lensBrand)) {
            lensModel = otherLens.getText().toString();
        }
        // Example: with the no-camera brand, the lens brand, lens model and camera model are all
        // saved as "", while the camera brand id itself is kept.
        if (cameraBrand.equals(NO_CAMERA)) {
            // clear any lens / camera brand & model info
            lensBrand = "";
            lensModel = "";
            cameraModel = "";
        }
        // Runs after the no-camera blanking. For the no-lens brand only the lens model is blanked,
        // and the lens brand id is still saved.
        if (lensBrand.equals(NO_LENS)) {
            // clear lens model info
            lensModel = "";
        }
        Log.w(TAG, cameraModel+" models "+lensModel);
        editor.putString("custom:camera_body_brand", cameraBrand);
        editor.putString("custom:camera_lens_brand", lensBrand);
        editor.putString("custom:camera_lens", lensModel);
        editor.putString("custom:camera_body", cameraModel);
        editor.putString("custom:first_lens", firstLens);
        editor.putString("custom:last_purchase", lastPurchase);
        // commit writes synchronously and returns a result that is ignored here. The write
        // finishes before Next or Back changes the screen.
        editor.commit();

        // Brand and model entries are always put in the map, even when they are blank.
        HashMap<String,Object> attributes = new HashMap<>();
        attributes.put("ilc_manufacturer", cameraBrand);
        attributes.put("ilc_model", cameraModel);
        attributes.put("lens_manufacturer", lensBrand);
        attributes.put("lens_model", lensModel);
        // Both follow-up answers must be non-empty. Otherwise the first-time flag and the purchase
        // timeframe are left out of the map entirely.
        if (lastPurchase.length()>0 && firstLens.length()>0) {
            // Stored as a Boolean that is true only when the selected id is exactly "YES".
            attributes.put("first_time_ilc_user", "YES".equals(firstLens));
            // The selected timeframe id must be a decimal integer here. Integer.parseInt throws
            // NumberFormatException for any other non-empty text.
            attributes.put("purchase_timeframe", Integer.parseInt(lastPurchase));
        }
        // save camera prefs to Oracle
        Network.saveOracleAttributes(activity, attributes);
        // update Sales Force properties
        activity.setSalesForceProperties(attributes);
    }

    /**
     * The host context must implement OnFragmentInteractionListener. Otherwise attaching throws a
     * RuntimeException that names the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Drops the listener reference so the fragment holds no pointer to the host after it is
     * detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
