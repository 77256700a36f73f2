/*
 * Runs a camera-exposure simulator screen. The user drags aperture, shutter and ISO sliders, and
 * their selection feeds an exposure estimate that moves a fourth, exposure slider; the camera
 * button turns the selected labels into a photo address shown through a ViewPager. A slider's
 * selected stop is stored only as its single white label, which getSelectedSliderText reads back,
 * so the drag, tap, snap and replay paths all recolor labels the same way. cameraMode decides
 * which sliders are unlocked and whether moving one recomputes the others. A six-step challenge
 * runs from a start dialog through challengeStep and the camera button, collects SimulatorResult
 * entries, times the run, and ends in a summary dialog plus a row of dots for replaying each shot.
 */
package ca.fenrovex.coach;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.fenrovex.coach.model.SimulatorResult;
import ca.fenrovex.coach.util.ImagePagerAdapter;
import ca.fenrovex.coach.util.OneClickListener;
import ca.fenrovex.coach.util.Utilities;

import com.tooltip.Tooltip;

import java.util.ArrayList;

/**
 * Much of the screen state lives in view visibility rather than in fields: isChallengeMode tests
 * whether the step description or the result dots are shown, and the mode and start buttons do
 * nothing while the image pager is visible.
 */
public class SimulatorFragment extends Fragment {
    public static final String TAG = "SimulatorFragment";

    /**
     * Usable track width in pixels for the drag math. It stays 1000 until the first ACTION_DOWN on
     * any notch, which replaces it with the screen width minus two notch widths; for example 1080
     * - 2 * 120 = 840.
     */
    int screenWidthForCalc = 1000;
    private LinearLayout aperture_slider;
    private LinearLayout iso_slider;
    private LinearLayout exposure_slider;

    /**
     * Offset between a notch's x and the finger's raw x, taken on ACTION_DOWN. All three notch
     * listeners share it, so rawX + dX gives the dragged notch's new left edge.
     */
    float dX;
    float dY;
    /**
     * Mode string compared exactly by the listeners, adjustDependentSliders and
     * dismissServerPhoto. "M" unlocks all three sliders, "Tv" only the shutter slider, and "Av"
     * only the aperture slider.
     */
    String cameraMode = "M";
    private LinearLayout shutter_slider;
    private ViewPager imagePager;
    /**
     * Read by the timer runnable before each repost, so setting it to true ends the one-second
     * loop started by startChallengeTimer. Exit, completion and onDetach all set it.
     */
    boolean timerStopped = false;
    /**
     * Zero-based step of the running challenge, from 0 to 5. It also picks the hint strings and
     * the success rule in getChallengeSuccessFail, and exit and completion both put it back to 0.
     */
    int challengeIndex = 0;
    /**
     * Shots of the current run, in order. This list is given to the pager adapter, so each change
     * is followed by notifyDataSetChanged. In practice mode it is cleared down to the latest shot.
     */
    ArrayList<SimulatorResult> challengeResults = new ArrayList<>();
    /**
     * Start of the run in milliseconds. The timer shows the current time minus this value, so
     * subtracting from it makes the displayed time jump forward.
     */
    long challengeStartTime;

    public SimulatorFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SimulatorFragment.
     */
    public static SimulatorFragment newInstance() {
        SimulatorFragment fragment = new SimulatorFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_simulator, container, false);
        final FragmentActivity activity = getActivity();
        final Resources res = getResources();

        // Bold marks the active mode button and light marks the other two; each mode listener
        // reassigns all three typefaces.
        final Typeface tfbold = ResourcesCompat.getFont(activity, R.font.gotham_bold);
        final Typeface tflight = ResourcesCompat.getFont(activity, R.font.gotham_light);

        final View startChallenge = rootView.findViewById(R.id.startChallenge);
        final View exitChallenge = rootView.findViewById(R.id.exitChallenge);
        final TextView modeM = (TextView) rootView.findViewById(R.id.modeM);
        final TextView modeTv = (TextView) rootView.findViewById(R.id.modeTv);
        final TextView modeAv = (TextView) rootView.findViewById(R.id.modeAv);
        final LinearLayout resultDots = (LinearLayout) rootView.findViewById(R.id.resultDots);
        final View challengeDescriptionLayout = rootView.findViewById(R.id.challengeDescriptionLayout);
        final View timerTextLayout = rootView.findViewById(R.id.timerTextLayout);
        imagePager = (ViewPager) rootView.findViewById(R.id.imagePager);
        // The adapter is built over challengeResults, so the pages follow that list. Selecting a
        // page replays its stored slider positions and icon through displayResultAt.
        final ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(activity, challengeResults);
        imagePager.setAdapter(imagePagerAdapter);
        imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.w(TAG, "----------------page " + position);
                displayResultAt(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        final View helpExposure = rootView.findViewById(R.id.helpExposure);
        helpExposure.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                showTooltip(helpExposure, res.getString(R.string.sim_tooltip_exposure), Gravity.BOTTOM);
            }
        });
        final View helpHint = rootView.findViewById(R.id.helpHint);
        helpHint.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                // Both hint arrays are indexed by challengeIndex, so each needs an entry for each
                // of the six steps.
                String title = res.getStringArray(R.array.challenges_hint_title_array)[challengeIndex].toUpperCase();
                String message = res.getStringArray(R.array.challenges_hint_message_array)[challengeIndex];
                showTooltip(helpHint, title + "\n\n" + message, Gravity.BOTTOM);
                // Opening the hint moves the start time back 30 seconds, so each tap adds 30
                // seconds to the running total shown by the timer.
                challengeStartTime -= 30 * 1000;
            }
        });

        final View targetPhoto = rootView.findViewById(R.id.targetPhoto);
        targetPhoto.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                Resources res = getResources();
                String[] challenges = res.getStringArray(R.array.challenges_title_array);
                String message = (challengeIndex + 1) + ". " + challenges[challengeIndex];
                // Shows the current step's title and reference photo again, the same dialog
                // challengeStep opens, but without starting anything when OK is pressed.
                String url = getIdealPhotoUrlForChallenge(challengeIndex);
                final Dialog dialog = Utilities.showChallengeDialog(getActivity(), message, null, res.getString(R.string.sim_ready_button), url);
                View okButton = dialog.findViewById(R.id.button);
                CheckBox checkNeverShow = (CheckBox) dialog.findViewById(R.id.checkNeverShow);
                checkNeverShow.setVisibility(View.GONE);

                // Reopening the target photo adds 10 seconds to the displayed time in the same way
                // as the hint.
                challengeStartTime -= 10 * 1000;

                // on OK
                okButton.setOnClickListener(new OneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        startChallenge.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                // Starting is ignored while a photo is in the pager. Otherwise the start dialog
                // opens, the exit button replaces the start button, and the title switches to
                // challenge mode.
                if (imagePager.getVisibility() != View.VISIBLE) {
                    // start for real!
                    showChallengeStartAlert();
                    exitChallenge.setVisibility(View.VISIBLE);
                    startChallenge.setVisibility(View.GONE);
                    View rootView = getView();
                    TextView mtitle = (TextView) rootView.findViewById(R.id.mainTitle);
                    mtitle.setText(R.string.sim_challenge_mode);
                }
            }
        });

        exitChallenge.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                exitChallenge.setVisibility(View.GONE);
                startChallenge.setVisibility(View.VISIBLE);
                resultDots.setVisibility(View.GONE);
                // Closes any shown photo before the description layout is hidden; the start and
                // exit buttons have already been set explicitly above.
                dismissServerPhoto();
                challengeDescriptionLayout.setVisibility(View.GONE);
                timerTextLayout.setVisibility(View.GONE);
                targetPhoto.setVisibility(View.GONE);
                helpHint.setVisibility(View.GONE);
                helpExposure.setVisibility(View.VISIBLE);
                View rootView = getView();

                View photoNumLayout = rootView.findViewById(R.id.photoNumLayout);
                photoNumLayout.setVisibility(View.GONE);

                TextView mtitle = (TextView) rootView.findViewById(R.id.mainTitle);
                mtitle.setText(R.string.practice);

                // Setting the flag ends the timer loop. challengeResults is left as it is until
                // the next start clears it.
                timerStopped = true;
                challengeIndex = 0;
            }
        });


        OneClickListener modeMClick = new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                // Mode switches are ignored while a photo is shown, because showing one locks all
                // sliders and dismissServerPhoto restores the locks from cameraMode.
                if (imagePager.getVisibility() != View.VISIBLE) {
                    cameraMode = "M";
                    enableCameraControls(true, true, true);
                    modeM.setTypeface(tfbold);
                    modeTv.setTypeface(tflight);
                    modeAv.setTypeface(tflight);

                    // Each mode has its own flag, true by default, so its explanation dialog
                    // appears on every selection until the user ticks the never-show box.
                    SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    if(prefs.getBoolean("simM", true)) {
                        showManualModeAlert();
                    }
                }
            }
        };
        modeM.setOnClickListener(modeMClick);

        modeTv.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                if (imagePager.getVisibility() != View.VISIBLE) {
                    cameraMode = "Tv";
                    // Only the shutter overlay is lifted. Aperture and ISO then follow shutter
                    // changes through estimateSliderValuesInShutterPriority.
                    enableCameraControls(false, true, false);
                    modeM.setTypeface(tflight);
                    modeTv.setTypeface(tfbold);
                    modeAv.setTypeface(tflight);
                    SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    if(prefs.getBoolean("simTv", true)) {
                        showShutterModeAlert();
                    }
                }
            }
        });
        modeAv.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                if (imagePager.getVisibility() != View.VISIBLE) {
                    cameraMode = "Av";
                    // Only the aperture overlay is lifted. Shutter and ISO then follow aperture
                    // changes through estimateSliderValuesInAperturePriority.
                    enableCameraControls(true, false, false);
                    modeM.setTypeface(tflight);
                    modeTv.setTypeface(tflight);
                    modeAv.setTypeface(tfbold);
                    SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    if(prefs.getBoolean("simAv", true)) {
                        showApertureModeAlert();
                    }
                }
            }
        });

        exposure_slider = (LinearLayout) rootView.findViewById(R.id.exposure_slider);
        // Screen width is read once here and captured by every notch listener; the track width is
        // derived from it on each press.
        int screenWidth = Utilities.getScreenWidth(getActivity(), 1.0f);

        aperture_slider = (LinearLayout) rootView.findViewById(R.id.aperture_slider);
        final View aperture_notch = rootView.findViewById(R.id.aperture_notch);
        shutter_slider = (LinearLayout) rootView.findViewById(R.id.shutter_slider);
        final View shutter_notch = rootView.findViewById(R.id.shutter_notch);
        iso_slider = (LinearLayout) rootView.findViewById(R.id.iso_slider);
        final View iso_notch = rootView.findViewById(R.id.iso_notch);

        // Each of the three notches gets an enlarged touch area and a drag listener. The exposure
        // slider gets neither, so only code moves it.
        increaseNotchHitArea(aperture_notch);
        addNotchTouchListener(screenWidth, aperture_slider, aperture_notch);
        increaseNotchHitArea(shutter_notch);
        addNotchTouchListener(screenWidth, shutter_slider, shutter_notch);
        increaseNotchHitArea(iso_notch);
        addNotchTouchListener(screenWidth, iso_slider, iso_notch);

        // show the simulated photo when the camera button is clicked
        View cameraButton = rootView.findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                // Shooting shows the photo for the current labels and covers all sliders until the
                // photo is dismissed.
                loadServerImage();
                enableCameraControls(false, false, false);
            }
        });

        View dismissServerPhoto = rootView.findViewById(R.id.dismissServerPhoto);
        dismissServerPhoto.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                // In challenge mode the photo closes by itself after a delay, so tapping the icon
                // dismisses only in practice mode.
                if (!isChallengeMode()) {
                    dismissServerPhoto();
                }
            }
        });

        final View helpAperature = rootView.findViewById(R.id.helpAperature);
        helpAperature.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                // Aperture and exposure help open below their icons, while shutter and ISO help
                // open above theirs.
                showTooltip(helpAperature, res.getString(R.string.sim_tooltip_aperture), Gravity.BOTTOM);
            }
        });
        final View helpShutter = rootView.findViewById(R.id.helpShutter);
        helpShutter.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                showTooltip(helpShutter, res.getString(R.string.sim_tooltip_shutter), Gravity.TOP);
            }
        });
        final View helpISO = rootView.findViewById(R.id.helpISO);
        helpISO.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                showTooltip(helpISO, res.getString(R.string.sim_tooltip_iso), Gravity.TOP);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w(TAG, "onResume()");
        // The host must be a MainActivity, since the cast would fail otherwise.
        MainActivity act = (MainActivity) getActivity();
        act.toggleBottomNav(true);
        // Portrait is locked while this fragment is resumed and released back to the sensor in
        // onPause.
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        SharedPreferences prefs = act.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The welcome dialog shows on every resume until its never-show box is ticked, which
        // stores false under this key.
        if(prefs.getBoolean("simwelcome", true)) {
            showIntroAlert();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /**
     * Shows a dark-gray tooltip with white text anchored to target. It closes on tap or cancel,
     * and gravity picks the side it opens on.
     */
    private void showTooltip(View target, String text, int gravity) {
        Resources res = getResources();
        new Tooltip.Builder(target)
                .setText(text)
                .setDismissOnClick(true)
                .setCancelable(true)
                .setBackgroundColor(res.getColor(R.color.darker_gray))
                .setPadding(R.dimen.activity_horizontal_margin)
                .setCornerRadius(R.dimen.activity_horizontal_margin)
                .setTextColor(Color.WHITE)
                .setGravity(gravity)
                .show();
    }

    /**
     * Widens a notch's touch area by 200 pixels on every side through a TouchDelegate on its
     * parent. The work is posted to the parent so it runs after layout; before layout getHitRect
     * would return a zero-size rectangle.
     */
    private void increaseNotchHitArea(final View notch) {
        final View notch_parent = (View) notch.getParent();
        notch_parent.post(new Runnable() {
            public void run() {
                final Rect r = new Rect();
                notch.getHitRect(r);

                final int padding = 200;
                r.top -= padding;
                r.left -= padding;
                r.bottom += padding;
                r.right += padding;

                notch_parent.setTouchDelegate(new TouchDelegate(r, notch));
            }
        });
    }

    /**
     * Makes a notch draggable along its slider and snaps it to the nearest label on release.
     * num_stops is read once here, so only children present at this point are scanned.
     */
    private void addNotchTouchListener(final int screenWidth, final LinearLayout slider, final View notch) {
        final int num_stops = slider.getChildCount();
        notch.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // New left edge for the notch: the finger's x plus the offset saved at
                // ACTION_DOWN. On ACTION_DOWN itself this still uses the previous offset, but that
                // branch does not read it.
                float pos_int = motionEvent.getRawX() + dX;
                // Position as a percentage of the track, held between 0.0001 and 100; for example
                // 420 px on an 840 px track gives 50.
                float pos_percent = (pos_int * 100) / (screenWidthForCalc);
                if (pos_percent < .0001) pos_percent = .0001f;
                if (pos_percent > 100) pos_percent = 100f;

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The track width is refreshed on every press, because the notch's width
                        // changes whenever it snaps to a label of a different width.
                        screenWidthForCalc = (screenWidth - (notch.getWidth() * 2));
                        dX = view.getX() - motionEvent.getRawX();
                        dY = view.getY() - motionEvent.getRawY();

                        // On press every label turns black and becomes tappable, so tapping a
                        // label later snaps the notch to it through animateToSliderTextView.
                        for (int i = 0; i < num_stops; i++) {
                            View ss = slider.getChildAt(i);
                            if (ss instanceof TextView) {
                                final TextView tv = (TextView) ss;
                                tv.setTextColor(android.graphics.Color.BLACK);
                                ss.setOnClickListener(new OneClickListener() {
                                    @Override
                                    public void onOneClick(View view) {
                                        Log.w(TAG, "text click");
                                        animateToSliderTextView((TextView)view); // snap to sub-stop
                                    }
                                });
                            }
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        // Converts the clamped percentage back to pixels, which keeps the release
                        // point between 0 and the track width. For example pos_int 900 on an 840
                        // px track gives 100 percent and so 840.
                        float pixel_pos = ((pos_percent * screenWidthForCalc) / 100);
                        TextView closest = null;
                        float x_pos = 0;
                        // Only labels whose left edge is within 1000 pixels of the release point
                        // can win. The nearest one is picked, and on a tie the earlier label is
                        // kept.
                        float smallest = 1000f;
                        for (int i = 0; i < num_stops; i++) {
                            View ss = slider.getChildAt(i);
                            if (ss instanceof TextView) {
                                TextView tv = (TextView) ss;
                                tv.setTextColor(android.graphics.Color.BLACK);
                                float diff = Math.abs(ss.getLeft() - pixel_pos);
                                if (diff < smallest) {
                                    closest = tv;
                                    smallest = diff;
                                }
                            }
                        }

                        x_pos = closest.getLeft();
                        // The notch takes the chosen label's width and slides to its left edge
                        // over 200 ms.
                        notch.getLayoutParams().width = closest.getWidth();
                        notch.requestLayout();
                        notch.animate().x(x_pos).setDuration(200).start();

                        // White text is the selection that getSelectedSliderText reads back. The
                        // chosen label loses its listener, so tapping it again does nothing.
                        closest.setTextColor(android.graphics.Color.WHITE);
                        closest.setOnClickListener(null);
                        closest.setClickable(false);

                        // In Tv or Av mode, releasing the driving slider recomputes the other
                        // sliders, and their snaps refresh the exposure slider. In every other
                        // case the exposure slider is refreshed here.
                        boolean dependentSlider = adjustDependentSliders(slider); // if dependent, set immediately
                        if (!dependentSlider) {
                            animateExposureSlider();
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The notch follows the finger only while its left edge stays strictly
                        // between 0 and the track width.
                        if (pos_int > 0 && pos_int < screenWidthForCalc) { // restrict movement to limits of slider
                            view.animate().x(pos_int).setDuration(0).start();
                        }
                        break;
                    default:
                        // Other actions, such as cancel, return false so the event is not
                        // consumed.
                        return false;
                }
                return true;
            }
        });

    }

    /**
     * Takes a shot with the current labels: builds the photo address, refreshes the three
     * descriptions and scores the settings against the current step's rule. In challenge mode the
     * shot is recorded and, 1.5 seconds later, closed before the run advances or finishes. In
     * practice mode it replaces the pager's only page and stays until dismissed.
     */
    private void loadServerImage() {
        final View rootView = getView();
        String ap = getSelectedSliderText(aperture_slider);
        String sh = getSelectedSliderText(shutter_slider);
        String iso = getSelectedSliderText(iso_slider);
        String url = getSimulatorPhotoName(ap, sh, iso);

        setImageDescription();

        final View overlay = rootView.findViewById(R.id.challengeOverlay);
        final ImageView overlayImage = (ImageView) rootView.findViewById(R.id.challengeOverlayImage);

        // All three sliders need a white label here, since the parsed text feeds the estimate. For
        // example 4.0, 1/60 and ISO 400 (position 2) give exp 0.
        double apn = Double.parseDouble(ap);
        double shu = getShutterValue(sh);
        int isn = getISOPosition(iso);
        int exp = (int) estimateExposure(apn, shu, isn);

        // challengeIndex is read in practice mode too, where exit and completion leave it at 0, so
        // a check icon there means exp is 0.
        boolean success = getChallengeSuccessFail(challengeIndex, exp, apn, shu, isn);
        final int resultImage = success ? R.drawable.check : R.drawable.reject;

        if (isChallengeMode()) {
            TextView tapertureDescription = (TextView) rootView.findViewById(R.id.apertureDescription);
            TextView tshutterDescription = (TextView) rootView.findViewById(R.id.shutterDescription);
            TextView texposureDescription = (TextView) rootView.findViewById(R.id.exposureDescription);

            View photoNumLayout = rootView.findViewById(R.id.photoNumLayout);
            TextView photoNumText = (TextView) rootView.findViewById(R.id.photoNum);
            // The step label shows the zero-based index until the delayed runnable replaces it
            // with the next step number.
            photoNumText.setText(challengeIndex + "");

            // Slider positions are stored as label numbers so displayResultAt can snap back later.
            // ISO is stored as getISOPosition's value, so replay depends on the ISO slider listing
            // its labels in that order.
            int apertureIndex = getSliderIndexByText(aperture_slider, ap);
            int shutterIndex = getSliderIndexByText(shutter_slider, sh);

            overlay.setVisibility(View.VISIBLE);
            overlayImage.setImageResource(resultImage);

            SimulatorResult newResult = new SimulatorResult(url,
                    texposureDescription.getText().toString(), tapertureDescription.getText().toString(), tshutterDescription.getText().toString(), apertureIndex, shutterIndex, isn, success);
            challengeResults.add(newResult);

            // notify adapter
            imagePager.getAdapter().notifyDataSetChanged();

            // After 1.5 seconds the shot closes. Steps 0 to 4 then advance to the next step
            // dialog, and the sixth shot, at index 5, ends the run.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissServerPhoto();
                    if (challengeIndex < 5) {
                        challengeIndex++;
                        View photoNumLayout = rootView.findViewById(R.id.photoNumLayout);
                        TextView photoNumText = (TextView) rootView.findViewById(R.id.photoNum);
                        photoNumLayout.setVisibility(View.VISIBLE);
                        photoNumText.setText(challengeIndex + "");
                        challengeStep(challengeIndex);
                    } else { // 6 challenges - done!
                        Log.w(TAG, "challenge done!");
                        timerStopped = true; // stop the timer
                        challengeIndex = 0;

                        View descriptionLayout = rootView.findViewById(R.id.challengeDescriptionLayout);
                        View timerTextLayout = rootView.findViewById(R.id.timerTextLayout);
                        View photoNumLayout = rootView.findViewById(R.id.photoNumLayout);
                        photoNumLayout.setVisibility(View.GONE);

                        descriptionLayout.setVisibility(View.GONE);
                        timerTextLayout.setVisibility(View.GONE);
                        TextView timerText = (TextView) rootView.findViewById(R.id.timerText);

                        // The timer text needs a colon. For example "02:35" passes "02" and "35"
                        // to the done dialog.
                        String timelist[] = timerText.getText().toString().split(":");
                        // Counts the successful shots among the results of this run.
                        int doneCorrect = getNumChallengesCorrect();
                        // show end-of-challenge dialog
                        final Dialog resultDialog = Utilities.showChallengeDoneDialog((MainActivity) getActivity(),
                                timelist[0], timelist[1], doneCorrect);
                        View tryAgainButton = resultDialog.findViewById(R.id.tryAgainButton);

                        View targetPhoto = rootView.findViewById(R.id.targetPhoto);
                        targetPhoto.setVisibility(View.GONE);
                        View helpHint = rootView.findViewById(R.id.helpHint);
                        helpHint.setVisibility(View.GONE);
                        View helpExposure = rootView.findViewById(R.id.helpExposure);
                        helpExposure.setVisibility(View.VISIBLE);

                        // on try again
                        tryAgainButton.setOnClickListener(new OneClickListener() {
                            @Override
                            public void onOneClick(View v) {
                                resultDialog.dismiss();
                                // try the challenge over again
                                showExitResults(true);
                                showChallengeStartAlert();
                            }
                        });
                        // on show results
                        resultDialog.findViewById(R.id.resultsButton).setOnClickListener(new OneClickListener() {
                            @Override
                            public void onOneClick(View v) {
                                resultDialog.dismiss();
                                showExitResults(true);
                                // Show results switches to the dots, which load the first shot and
                                // let each dot replay its own shot.
                                showResultDots();
                            }
                        });
                    }
                }
            }, 1500);
        } else {
            TextView challengeNumber = (TextView) rootView.findViewById(R.id.challengeNumber);
            // Practice mode always shows page 1, because the list is cleared down to this one
            // shot.
            challengeNumber.setText("1");
            imagePager.setVisibility(View.VISIBLE);
            Log.w(TAG, "loadServerImage() " + url);

            SimulatorResult newResult = new SimulatorResult(url,
                    "", "", "", 0, 0, 0, false);
            // The list is cleared before adding, so the pager holds only this shot. Setting the
            // same adapter again makes the pager rebuild its pages.
            challengeResults.clear();
            challengeResults.add(newResult);
            PagerAdapter pagerAdapter = imagePager.getAdapter();

            imagePager.getAdapter().notifyDataSetChanged();
            imagePager.setAdapter(pagerAdapter);

            // show "dismiss" overlay button
            View server_photo = rootView.findViewById(R.id.galleryAndCameraLayout);
            View serverResult = rootView.findViewById(R.id.serverResult);
            serverResult.setVisibility(View.VISIBLE);
            // set the success/fail icon
            ImageView serverResultIcon = (ImageView) rootView.findViewById(R.id.dismissServerPhoto);
            // The icon shows check or reject from the same scoring used in challenge mode.
            serverResultIcon.setImageResource(resultImage);

            server_photo.setVisibility(View.GONE);
            // The exit button replaces start while the shot is shown; dismissServerPhoto swaps
            // them back outside challenge mode.
            showExitResults(true);
        }
    }

    /**
     * Passing true shows the exit button and hides start; passing false does the reverse.
     */
    private void showExitResults(boolean exiting) {
        View rootView = getView();
        View startChallenge = rootView.findViewById(R.id.startChallenge);
        View exitChallenge = rootView.findViewById(R.id.exitChallenge);

        if (exiting) {
            exitChallenge.setVisibility(View.VISIBLE);
            startChallenge.setVisibility(View.GONE);
        } else {
            exitChallenge.setVisibility(View.GONE);
            startChallenge.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the pager at index and refreshes sliders, icon and labels for that result. The results
     * argument is read only for logging.
     */
    private void loadResultImage(int index, SimulatorResult results) {
        Log.w(TAG, "loadResultImage " + results.apertureIndex + " " + results.shutterIndex + " " + results.isoIndex);
        imagePager.setVisibility(View.VISIBLE);
        imagePager.setCurrentItem(index);
        imagePager.refreshDrawableState();
        displayResultAt(index);
    }

    /**
     * Replays a stored shot: moves the three sliders to the stored label numbers, shows the stored
     * check or reject icon and the one-based number, rebuilds the descriptions from the new slider
     * state, locks the controls and highlights the matching dot. index must be inside
     * challengeResults.
     */
    private void displayResultAt(int index) {
        Log.w(TAG, "displayResultAt " + index + " " + challengeResults.get(index).photoUrl);
        SimulatorResult result = challengeResults.get(index);
        View rootView = getView();
        TextView challengeNumber = (TextView) rootView.findViewById(R.id.challengeNumber);
        View galleryAndCameraLayout = rootView.findViewById(R.id.galleryAndCameraLayout);
        View serverResult = rootView.findViewById(R.id.serverResult);
        galleryAndCameraLayout.setVisibility(View.GONE);
        serverResult.setVisibility(View.VISIBLE);
        // animate to A/S/I
        animateToSliderIndex(aperture_slider, result.apertureIndex);
        animateToSliderIndex(shutter_slider, result.shutterIndex);
        animateToSliderIndex(iso_slider, result.isoIndex);

        ImageView serverResultIcon = (ImageView) rootView.findViewById(R.id.dismissServerPhoto);
        serverResultIcon.setImageResource(result.challengeSuccess ? R.drawable.check : R.drawable.reject);
        challengeNumber.setText((index + 1) + "");
        setImageDescription();

        enableCameraControls(false, false, false);
        colorDots(index);
    }

    /**
     * Only the dot at selectedIndex is drawn solid and the rest get a border. Each dot layout must
     * contain a view with the id circle.
     */
    private void colorDots(int selectedIndex) {
        LinearLayout resultDotsLayout = (LinearLayout) getView().findViewById(R.id.resultDots);

        for (int i = 0; i < resultDotsLayout.getChildCount(); i++) {
            View dotView = resultDotsLayout.getChildAt(i);
            View circle = dotView.findViewById(R.id.circle);
            if (i == selectedIndex) {
                circle.setBackgroundResource(R.drawable.grey_circle_solid);
            } else {
                circle.setBackgroundResource(R.drawable.grey_circle_border);
            }
        }
    }

    /**
     * Challenge mode is inferred from views: the step description shown during a run, or the
     * result dots shown after one.
     */
    private boolean isChallengeMode() {
        View rootView = getView();
        View descriptionLayout = rootView.findViewById(R.id.challengeDescriptionLayout);
        View resultDots = rootView.findViewById(R.id.resultDots);
        return descriptionLayout.getVisibility() == View.VISIBLE || resultDots.getVisibility() == View.VISIBLE;
    }

    /**
     * All three texts are recomputed from the sliders' current white labels, not taken from a
     * stored result.
     */
    private void setImageDescription() {
        View rootView = getView();
        TextView tapertureDescription = (TextView) rootView.findViewById(R.id.apertureDescription);
        TextView tshutterDescription = (TextView) rootView.findViewById(R.id.shutterDescription);
        TextView texposureDescription = (TextView) rootView.findViewById(R.id.exposureDescription);

        tapertureDescription.setText(getApertureDescription());
        tshutterDescription.setText(getShutterDescription());
        texposureDescription.setText(getExposureDescription());
    }

    /**
     * A flag of true hides the overlay over that slider so it can be used; false shows the overlay
     * and blocks it. For example (false, true, false) leaves only the shutter usable.
     */
    private void enableCameraControls(boolean a, boolean s, boolean i) {

        View rootView = getView();
        View apertureOverlay = rootView.findViewById(R.id.apertureOverlay);
        View shutterOverlay = rootView.findViewById(R.id.shutterOverlay);
        View isoOverlay = rootView.findViewById(R.id.isoOverlay);
        apertureOverlay.setVisibility(a ? View.INVISIBLE : View.VISIBLE);
        shutterOverlay.setVisibility(s ? View.INVISIBLE : View.VISIBLE);
        isoOverlay.setVisibility(i ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Estimates exposure from the three selected labels, sets the exposure title and snaps the
     * exposure slider to the matching label. Because exp is cut to an int, the half-step limits
     * act on whole numbers: -3 or less picks exposure_neg3, -2 through 2 pick their own labels,
     * and 3 or more picks exposure_3. Returns that int.
     */
    private int animateExposureSlider() {
        Log.w(TAG, "animateExposureSlider()");
        View rootView = getView();
        Resources res = getResources();

        TextView exposureTitle = (TextView) rootView.findViewById(R.id.exposureText);

        String ap = getSelectedSliderText(aperture_slider);
        String sh = getSelectedSliderText(shutter_slider);
        String iso = getSelectedSliderText(iso_slider);
        // For example 8.0, 1/60 and ISO 400 give -1.41. The cast cuts toward zero to -1, which
        // selects exposure_neg1.
        int exp = (int) estimateExposure(Double.parseDouble(ap), getShutterValue(sh), getISOPosition(iso));

        TextView textView;
        String message = res.getString(R.string.sim_exposure_title);
        if (exp <= -2.5) {
            message += " " + res.getString(R.string.sim_exposure_veryunder);
            textView = (TextView) rootView.findViewById(R.id.exposure_neg3);
        } else if (exp <= -1.5) {
            message += " " + res.getString(R.string.sim_exposure_veryunder);
            textView = (TextView) rootView.findViewById(R.id.exposure_neg2);
        } else if (exp <= -0.5) {
            message += " " + res.getString(R.string.sim_exposure_under);
            textView = (TextView) rootView.findViewById(R.id.exposure_neg1);
        } else if (exp <= 0.5) {
            message += " " + res.getString(R.string.sim_exposure_good);
            textView = (TextView) rootView.findViewById(R.id.exposure_0);
        } else if (exp <= 1.5) {
            message += " " + res.getString(R.string.sim_exposure_over);
            textView = (TextView) rootView.findViewById(R.id.exposure_1);
        } else if (exp <= 2.5) {
            message += " " + res.getString(R.string.sim_exposure_veryover);
            textView = (TextView) rootView.findViewById(R.id.exposure_2);
        } else {
            message += " " + res.getString(R.string.sim_exposure_veryover);
            textView = (TextView) rootView.findViewById(R.id.exposure_3);
        }

        exposureTitle.setText(message);
        animateToSliderTextView(textView);

        return exp;
    }

    /**
     * Apertures of 9.5 and above get one text and smaller ones the other; for example 11 gets
     * sim_aperture_full and 8.0 gets sim_aperture_shallow.
     */
    private String getApertureDescription() {
        Resources res = getResources();
        String ap = getSelectedSliderText(aperture_slider);
        double apn = Double.parseDouble(ap);
        if (apn >= 9.5) {
            return res.getString(R.string.sim_aperture_full);
        } else {
            return res.getString(R.string.sim_aperture_shallow);
        }
    }

    /**
     * Three bands by duration in seconds. 1/200 and longer, such as 1/60 = 0.0167 or 1 for "1s",
     * is one band. Below that down to 1/1000, such as 1/250 = 0.004 and 1/1000 itself, is the
     * second. Anything shorter, such as 1/4000 = 0.00025, is the third.
     */
    private String getShutterDescription() {
        Resources res = getResources();
        String sh = getSelectedSliderText(shutter_slider);
        double shu = getShutterValue(sh);
        if (shu >= 0.005) {
            return res.getString(R.string.sim_shutter_invisible);
        } else if (shu >= 0.001) {
            return res.getString(R.string.sim_shutter_blur);
        } else {
            return res.getString(R.string.sim_shutter_freeze);
        }
    }

    /**
     * Uses the same integer banding as animateExposureSlider but returns only the text; the two
     * lowest bands share one string, as do the two highest.
     */
    private String getExposureDescription() {
        String ap = getSelectedSliderText(aperture_slider);
        String sh = getSelectedSliderText(shutter_slider);
        String iso = getSelectedSliderText(iso_slider);

        double apn = Double.parseDouble(ap);
        double shu = getShutterValue(sh);
        int isn = getISOPosition(iso);
        Resources res = getResources();

        int exp = (int) estimateExposure(apn, shu, isn);
        if (exp <= -2.5) {
            return res.getString(R.string.sim_exposure_veryunder);
        } else if (exp <= -1.5) {
            return res.getString(R.string.sim_exposure_veryunder);
        } else if (exp <= -0.5) {
            return res.getString(R.string.sim_exposure_under);
        } else if (exp <= 0.5) {
            return res.getString(R.string.sim_exposure_good);
        } else if (exp <= 1.5) {
            return res.getString(R.string.sim_exposure_over);
        } else if (exp <= 2.5) {
            return res.getString(R.string.sim_exposure_veryover);
        } else {
            return res.getString(R.string.sim_exposure_veryover);
        }

    }

    /**
     * Keeps the selected shutter, puts ISO at label 2 and scans aperture labels 0 to 6 for the
     * first estimate within 0.5 of zero. Within 1, aperture snaps there with ISO at 2. A negative
     * miss keeps that aperture and lowers ISO by ceil(adiff). A positive miss falls back to
     * aperture label 0 and raises ISO by round(adiff), kept within 0 to 7.
     */
    public void estimateSliderValuesInShutterPriority() {
        try {
            Log.w(TAG, "estimateSliderValuesInShutterPriority()");
            String sh = getSelectedSliderText(shutter_slider);
            double shu = getShutterValue(sh);

            String iso = getSliderText(iso_slider, 2); // ISO-400
            int isn = getISOPosition(iso);

            int aIndex, a = 7; // adjust the Aperture slider
            double adiff = 0;
            for (aIndex = 0; aIndex < a; aIndex++) {
                String ap = getSliderText(aperture_slider, aIndex);
                double apn = Double.parseDouble(ap);
                // adiff is the negated estimate, so a positive value means the estimate is below
                // zero. For example 2.8 at 1/4000 and ISO 400 gives -4.44, so adiff is 4.44.
                adiff = -1 * estimateExposure(apn, shu, isn);
                if (Math.abs(adiff) < 0.5) {
                    break;
                }
            }
            // When no label came within 0.5, the loop ends at 7, so aIndex is pulled back to 6 and
            // adiff keeps that last label's value.
            if (aIndex >= a) aIndex = 6; // clamp to the last stop

            if (Math.abs(adiff) < 1.0) { // good!
                animateToSliderIndex(aperture_slider, aIndex);
                animateToSliderIndex(iso_slider, 2);
            } else {
                if (adiff < 1) {
                    // For example adiff -1.6 gives ceil -1, so ISO index 1; adiff of -3 or lower
                    // would go below 0 and is held at index 0.
                    int iIndex = (int) (2 + Math.ceil(adiff));
                    if (iIndex < 0) iIndex = 0;

                    animateToSliderIndex (aperture_slider, aIndex);
                    animateToSliderIndex (iso_slider, iIndex);

                } else {
                    String ap = getSliderText (aperture_slider, 0);
                    double apn = Double.parseDouble (ap);
                    // The estimate is redone at aperture label 0, since adiff still holds the
                    // value of the last label scanned.
                    adiff = -1 * estimateExposure (apn, shu, isn);

                    // For example adiff 4.44 rounds to 4, giving ISO index 6; anything above 7 is
                    // held at 7.
                    int iIndex = (int) (2 + Math.round (adiff));
                    if (iIndex > a) iIndex = a;
                    if (iIndex < 0) iIndex = 0;
                    animateToSliderIndex (aperture_slider, 0);
                    animateToSliderIndex (iso_slider, iIndex);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Mirrors the shutter-priority estimate with the roles swapped. The selected aperture is kept,
     * ISO starts at label 2, and shutter labels 0 to 6 are scanned before the same three-way
     * choice: snap, lower ISO from the chosen shutter, or fall back to shutter label 0 and raise
     * ISO.
     */
    public void estimateSliderValuesInAperturePriority() {
        try {

            String ap = getSelectedSliderText(aperture_slider);
            double apn = Double.parseDouble(ap);

            String iso = getSliderText(iso_slider, 2); // ISO-400
            int isn = getISOPosition(iso);
            double shu = 0;

            int sIndex, a = 7; // adjust the Shutter slider
            double sdiff = 0;
            for (sIndex = 0; sIndex < a; sIndex++) {
                String sh = getSliderText(shutter_slider, sIndex);
                shu = getShutterValue(sh);
                sdiff = -1 * estimateExposure(apn, shu, isn);
                // The stopping tolerance is 0.7 here against 0.5 in shutter priority, so a shutter
                // label up to 0.7 off ends the scan.
                if (Math.abs(sdiff) < 0.7) {
                    break;
                }
            }
            // As in shutter priority, a scan that finds nothing leaves sIndex at 7, which is
            // pulled back to the last label 6.
            if (sIndex >= a) sIndex = 6; // clamp to the last stop

            if (Math.abs(sdiff) < 1.0) { // good!
                animateToSliderIndex(shutter_slider, sIndex);
                animateToSliderIndex(iso_slider, 2);
            } else {
                if (sdiff < 1) {
                    int iIndex = (int) (2 + Math.ceil(sdiff));
                    if (iIndex < 0) iIndex = 0;

                    animateToSliderIndex (shutter_slider, sIndex);
                    animateToSliderIndex (iso_slider, iIndex);

                } else {
                    String sh = getSliderText (shutter_slider, 0);
                    shu = getShutterValue (sh);

                    sdiff = -1 * estimateExposure (apn, shu, isn);

                    int iIndex = (int) (2 + Math.round (sdiff));
                    if (iIndex > a) iIndex = a;
                    if (iIndex < 0) iIndex = 0;
                    animateToSliderIndex (shutter_slider, 0);
                    animateToSliderIndex (iso_slider, iIndex);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Selects a label in code the same way a drag release does: every label goes black and
     * tappable, the chosen one goes white and untappable, and the notch resizes and slides to it.
     * It depends on each label sitting in a LinearLayout inside a RelativeLayout whose first child
     * is the notch.
     */
    private void animateToSliderTextView(final TextView closest) {

        final LinearLayout slider = (LinearLayout) closest.getParent();
        final RelativeLayout sliderParent = (RelativeLayout) slider.getParent();

        final int num_stops = slider.getChildCount();

        for (int i = 0; i < num_stops; i++) {
            View ss = slider.getChildAt(i);
            if (ss instanceof TextView) {
                final TextView tv = (TextView) ss;
                tv.setTextColor(android.graphics.Color.BLACK);
                ss.setOnClickListener(new OneClickListener() {
                    @Override
                    public void onOneClick(View view) {
                        Log.w(TAG, "text click");
                        animateToSliderTextView((TextView)view); // snap to sub-stop
                    }
                });
            }
        }

        float x_pos = closest.getLeft();
        Log.w(TAG, "close left: " + x_pos);
        // The notch is found by position: the first child of the slider's RelativeLayout parent,
        // so that child order must not change.
        View notch = sliderParent.getChildAt(0);
        notch.getLayoutParams().width = closest.getWidth();
        notch.requestLayout();
        notch.animate().x(x_pos).setDuration(200).start();

        closest.setTextColor(android.graphics.Color.WHITE);
        closest.setOnClickListener(null);
        closest.setClickable(false);

        boolean dependentSlider = adjustDependentSliders(slider);
        // The exposure_slider check prevents recursion: animateExposureSlider selects an exposure
        // label through this method, which would otherwise call animateExposureSlider again. In Tv
        // mode the estimate's aperture and ISO moves pass here as non-driving sliders, so each one
        // refreshes exposure and no further estimate starts.
        if (dependentSlider == false && slider != exposure_slider) {
            animateExposureSlider();
        }
    }

    // in a priority mode, adjust the sliders that depend on the changed one
    private boolean adjustDependentSliders(LinearLayout slider) {
        // if shutter priority and change shutter, change aperture and iso
        if (cameraMode.equals("Tv") && slider == shutter_slider) {
            // Returning true tells the caller the estimate has taken over and it should not
            // refresh exposure itself. In M mode every slider returns false.
            estimateSliderValuesInShutterPriority();
            return true;
        } else if (cameraMode.equals("Av") && slider == aperture_slider) {
            estimateSliderValuesInAperturePriority();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts only TextView children, so index is a label number, not a child number. An index
     * above the label count is pulled back to the last label.
     */
    private void animateToSliderIndex(LinearLayout slider, int index) {
        ArrayList<TextView> tlist = new ArrayList<>();
        int num_stops = slider.getChildCount();
        for (int i = 0; i < num_stops; i++) {
            View containedView = slider.getChildAt(i);
            if (containedView instanceof TextView) {
                TextView tv = (TextView) containedView;
                tlist.add(tv);
            }
        }

        TextView closest;
        if (index > tlist.size()) {
            index = tlist.size() - 1;
        }
        closest = tlist.get(index);
        animateToSliderTextView(closest);
    }

    /**
     * Returns the label number of the first label whose text matches exactly, or 0 when none does,
     * so an unknown text replays as the first label.
     */
    private int getSliderIndexByText(LinearLayout slider, String text) {

        int num_stops = slider.getChildCount();
        int n = 0;
        for (int i = 0; i < num_stops; i++) {
            View containedView = slider.getChildAt(i);
            if (containedView instanceof TextView) {
                TextView tv = (TextView) containedView;
                String t = tv.getText().toString();
                if (t.equals(text)) {
                    return n;
                }
                n++;
            }
        }

        return 0;
    }

    /**
     * Closes any shown photo: hides the pager, result bar and challenge overlay, brings back the
     * camera layout and restores the slider overlays for the current cameraMode.
     */
    private void dismissServerPhoto() {
        View rootView = getView();
        View imagePager = rootView.findViewById(R.id.imagePager);
        View server_photo = rootView.findViewById(R.id.galleryAndCameraLayout);
        View serverResult = rootView.findViewById(R.id.serverResult);

        View overlay = rootView.findViewById(R.id.challengeOverlay);
        serverResult.setVisibility(View.GONE);
        server_photo.setVisibility(View.VISIBLE);
        imagePager.setVisibility(View.GONE);
        overlay.setVisibility(View.GONE);

        if ("M".equals(cameraMode)) {
            enableCameraControls(true, true, true);
        } else if ("Tv".equals(cameraMode)) {
            enableCameraControls(false, true, false);
        } else if ("Av".equals(cameraMode)) {
            enableCameraControls(true, false, false);
        }

        if (!isChallengeMode()) { // outside challenge mode, show the start button again
            showExitResults(false);
        }
    }

    /**
     * Builds the photo address from the ISO text, a shutter token and a file number chosen by
     * aperture. Shutter labels map to tokens, for example "1/250" to "250", and other text passes
     * through unchanged. For example aperture "5.6", shutter "1/60" and ISO "800" give a name
     * ending in 800_ISO_60_0005.jpg.
     */
    public String getSimulatorPhotoName(String aperture, String shutter, String iso) {
        if (shutter.equals("1s")) shutter = "07";
        else if (shutter.equals("1/4")) shutter = "4";
        else if (shutter.equals("1/15")) shutter = "15";
        else if (shutter.equals("1/60")) shutter = "60";
        else if (shutter.equals("1/250")) shutter = "250";
        else if (shutter.equals("1/1000")) shutter = "1000";
        else if (shutter.equals("1/4000")) shutter = "4000";

        String url = "http://www.simulator-photos.example/images/photos/";
        url += iso + "_ISO_" + shutter + "_";

        // Aperture 2.8 gets its second file number only with shutter token "4" and ISO 1600. An
        // unrecognised aperture adds no number, so the name ends in an underscore before .jpg.
        if (aperture.equals("2.8")) {
            if (shutter.equals("4") && iso.equals("1600")) {
                url += "0002";
            } else {
                url += "0001";
            }
        } else if (aperture.equals("4.0")) {
            url += "0003";
        } else if (aperture.equals("5.6")) {
            url += "0005";
        } else if (aperture.equals("8.0")) {
            url += "0007";
        } else if (aperture.equals("11")) {
            url += "0009";
        } else if (aperture.equals("16")) {
            url += "0011";
        } else if (aperture.equals("22")) {
            url += "0013";
        } else {
            url += "";
        }
        url += ".jpg";
        return url;
    }

    /**
     * Text with a slash after its first character is split into numerator and denominator, so
     * "1/250" gives 0.004. Anything else, such as "1s", counts as 1 second.
     */
    private double getShutterValue(String shutterString) { // converts "1/250" to double
        double shu = 1;
        if (shutterString.indexOf("/") > 0) {
            String[] shutter = shutterString.split("/");
            shu = (Double.parseDouble(shutter[0]) / Double.parseDouble(shutter[1]));
        }
        return shu;
    }

    /**
     * Returns stops above ISO 100: "100" gives 0, each doubling adds 1 up to "6400" at 6, and any
     * other text gives 7.
     */
    private int getISOPosition(String iso) {
        int i = 0;
        if (iso.equals("100")) {
            i = 0;
        } else if (iso.equals("200")) {
            i = 1;
        } else if (iso.equals("400")) {
            i = 2;
        } else if (iso.equals("800")) {
            i = 3;
        } else if (iso.equals("1600")) {
            i = 4;
        } else if (iso.equals("3200")) {
            i = 5;
        } else if (iso.equals("6400")) {
            i = 6;
        } else {
            i = 7;
        }
        return i;
    }

    /**
     * Computes minus (log2(aperture squared / shutter) - 9.5 + 1 - iso), rounded to two decimals,
     * so each ISO position adds 1. For example 4.0, 1/60 and position 2: log2(960) = 9.91, minus
     * 9.5 is 0.41, plus (1 - 2) is -0.59, negated 0.59.
     */
    private double estimateExposure(double aperture, double shutter, int iso) {
        double exposure = (Math.log((aperture * aperture) / shutter) / Math.log(2) - 9.5) + (1 - iso);
        exposure *= -1;
        return Math.round(exposure * 100) / 100.0;
    }

    /**
     * Returns the first white label's text, or null when no label on the slider is white.
     */
    private String getSelectedSliderText(LinearLayout slider) {
        int num_stops = slider.getChildCount();
        for (int i = 0; i < num_stops; i++) {
            View containedView = slider.getChildAt(i);
            if (containedView instanceof TextView) {
                TextView tv = (TextView) containedView;
                int tc = tv.getCurrentTextColor();
                if (tc == android.graphics.Color.WHITE) { // selected
                    return tv.getText().toString();
                }
            }
        }
        return null;
    }

    /**
     * Returns the text of the index-th TextView child, skipping other children, or null when the
     * slider has fewer labels.
     */
    private String getSliderText(LinearLayout slider, int index) {
        int num_stops = slider.getChildCount();
        int n = 0;
        for (int i = 0; i < num_stops; i++) {
            View containedView = slider.getChildAt(i);
            if (containedView instanceof TextView) {
                if (n == index) {
                    TextView tv = (TextView) containedView;
                    return tv.getText().toString();
                }
                n++;
            }
        }
        return null;
    }

    // ---------- Dialogs ---------------
    private void showIntroAlert() {
        Log.w(TAG, "showIntroAlert()");

        // Waits 500 ms after the view exists before showing the welcome dialog, and skips it if
        // the fragment has lost its activity by then.
        final View rootView = getView();
        if (rootView != null) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return; // fragment may already be detached
                    }
                    final Dialog dialog = Utilities.showCustomLongDialog(getActivity());
                    View okButton = dialog.findViewById(R.id.buttonRight);
                    final CheckBox checkNeverShow = (CheckBox) dialog.findViewById(R.id.checkNeverShow);

                    // on OK
                    okButton.setOnClickListener(new OneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Ticking the box stores false, which onResume reads to stop
                                // showing the dialog.
                                editor.putBoolean("simwelcome", !checkNeverShow.isChecked());
                                editor.apply();

                                dialog.dismiss();
                            }
                        }
                    });
                }
            }, 500);
        }
    }

    private void showManualModeAlert() {
        // Explains manual mode. OK stores the inverse of the never-show box under simM, which the
        // M button checks before showing this dialog again.
        Log.w(TAG, "showIntroAlert()");
        Resources res = getResources();
        final Dialog dialog = Utilities.showChallengeDialog(getActivity(), res.getString(R.string.sim_manual_title), res.getString(R.string.sim_manual_message), res.getString(R.string.ok), null);
        View okButton = dialog.findViewById(R.id.button);
        final CheckBox checkNeverShow = (CheckBox) dialog.findViewById(R.id.checkNeverShow);

        // on OK
        okButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("simM", !checkNeverShow.isChecked());
                editor.apply();

                dialog.dismiss();
            }
        });
    }

    private void showApertureModeAlert() {
        // Explains the Av mode. OK stores the inverse of the never-show box under simAv, which the
        // Av button checks.
        Resources res = getResources();
        final Dialog dialog = Utilities.showChallengeDialog(getActivity(), res.getString(R.string.sim_aperture_priority_title),
                res.getString(R.string.sim_aperture_priority_message), res.getString(R.string.ok), null);
        View okButton = dialog.findViewById(R.id.button);
        final CheckBox checkNeverShow = (CheckBox) dialog.findViewById(R.id.checkNeverShow);

        // on OK
        okButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("simAv", !checkNeverShow.isChecked());
                editor.apply();

                dialog.dismiss();
            }
        });
    }

    private void showShutterModeAlert() {
        // Explains the Tv mode. OK stores the inverse of the never-show box under simTv, which the
        // Tv button checks.
        Resources res = getResources();
        final Dialog dialog = Utilities.showChallengeDialog(getActivity(), res.getString(R.string.sim_shutter_priority_title),
                res.getString(R.string.sim_shutter_priority_message), res.getString(R.string.ok), null);
        View okButton = dialog.findViewById(R.id.button);
        final CheckBox checkNeverShow = (CheckBox) dialog.findViewById(R.id.checkNeverShow);

        // on OK
        okButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("simTv", !checkNeverShow.isChecked());
                editor.apply();

                dialog.dismiss();
            }
        });
    }

    private void showChallengeStartAlert() {
        // Begins a run: shows the target-photo and hint buttons, hides exposure help, clears
        // earlier results and opens the intro dialog, whose OK opens step 0. challengeStep gets 0
        // directly, while challengeIndex relies on exit or completion having left it at 0.
        View rootView = getView();
        View targetPhoto = rootView.findViewById(R.id.targetPhoto);
        targetPhoto.setVisibility(View.VISIBLE);
        View helpHint = rootView.findViewById(R.id.helpHint);
        helpHint.setVisibility(View.VISIBLE);
        View helpExposure = rootView.findViewById(R.id.helpExposure);
        helpExposure.setVisibility(View.GONE);

        challengeResults.clear();

        Resources res = getResources();
        String message = res.getString(R.string.sim_intro_message_1) + "\n\n" +
                res.getString(R.string.sim_intro_message_2) + "\n\n" +
                res.getString(R.string.sim_intro_message_3) + "\n\n" +
                res.getString(R.string.sim_intro_message_4);
        final Dialog dialog = Utilities.showChallengeDialog(getActivity(), res.getString(R.string.sim_challenge), message, res.getString(R.string.sim_intro_button), null);
        View okButton = dialog.findViewById(R.id.button);
        CheckBox checkNeverShow = (CheckBox) dialog.findViewById(R.id.checkNeverShow);
        checkNeverShow.setVisibility(View.GONE);

        // on OK
        okButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                dialog.dismiss();
                challengeStep(0);
            }
        });

    }

    // A single step in the challenge
    private void challengeStep(final int index) {
        // Shows step index's title with its reference photo. On OK the description and timer rows
        // appear and the timer text resets to 00:00. Only step 0 starts the timer, so the next
        // tick on later steps puts back the running total from the first start. The description
        // text is set before the dialog is answered.
        final View rootView = getView();
        Resources res = getResources();
        String[] challenges = res.getStringArray(R.array.challenges_title_array);
        TextView challengeDescription = (TextView) rootView.findViewById(R.id.challengeDescription);

        // Titles are indexed by step, so the title array needs an entry for each of the six steps.
        String message = (index + 1) + ". " + challenges[index];
        String url = getIdealPhotoUrlForChallenge(index);
        final Dialog dialog = Utilities.showChallengeDialog(getActivity(), message, null, res.getString(R.string.sim_ready_button), url);
        View okButton = dialog.findViewById(R.id.button);
        CheckBox checkNeverShow = (CheckBox) dialog.findViewById(R.id.checkNeverShow);
        checkNeverShow.setVisibility(View.GONE);

        // on OK
        okButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                dialog.dismiss();
                View descriptionLayout = rootView.findViewById(R.id.challengeDescriptionLayout);
                View timerTextLayout = rootView.findViewById(R.id.timerTextLayout);
                TextView timerText = (TextView) rootView.findViewById(R.id.timerText);
                descriptionLayout.setVisibility(View.VISIBLE);
                timerTextLayout.setVisibility(View.VISIBLE);

                timerText.setText("00:00");
                if (index == 0) {
                    startChallengeTimer();
                }
            }
        });
        challengeDescription.setText(message);
    }

    /**
     * Records the start time and runs a Handler loop that rewrites the timer text from elapsed
     * milliseconds, reposting every second until timerStopped is true. A second call during a run
     * would start another loop sharing the same flag and start time.
     */
    private void startChallengeTimer() {

        final View rootView = getView();
        final TextView timerText = (TextView) rootView.findViewById(R.id.timerText);
        challengeStartTime = System.currentTimeMillis();
        timerStopped = false;

        final Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                long millis = System.currentTimeMillis() - challengeStartTime;
                timerText.setText(Utilities.formatTime(millis));
                if (!timerStopped) {
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    /**
     * Rebuilds one dot per stored result, with the first drawn solid and each one replaying its
     * own result on click. It then loads result 0, so challengeResults must not be empty, and
     * resets the adapter so the pager rebuilds its pages.
     */
    private void showResultDots() {
        Log.w(TAG, "showResultDots()");
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = getView();
        LinearLayout resultDotsLayout = (LinearLayout) rootView.findViewById(R.id.resultDots);
        resultDotsLayout.setVisibility (View.VISIBLE);
        resultDotsLayout.removeAllViews();
        for (int i = 0; i < challengeResults.size(); i++) {
            final SimulatorResult result = challengeResults.get(i);
            View v = inflater.inflate(R.layout.result_dot, null);
            View circle = v.findViewById(R.id.circle);
            if (i == 0) { // focus on the first result dot
                circle.setBackgroundResource(R.drawable.grey_circle_solid);
            }

            final int dotIndex = i;
            v.setOnClickListener(new OneClickListener() {
                @Override
                public void onOneClick(View view) {
                    Log.w(TAG, "dot click: " + dotIndex);
                    loadResultImage(dotIndex, result);
                }
            });
            resultDotsLayout.addView(v);
        }
        // auto load first image
        loadResultImage(0, challengeResults.get(0));

        // notify adapter
        PagerAdapter pagerAdapter = imagePager.getAdapter();
        pagerAdapter.notifyDataSetChanged();
        imagePager.setAdapter(pagerAdapter);
    }

    /**
     * Counts results flagged as successful and skips null entries.
     */
    private int getNumChallengesCorrect() {
        int num = 0;
        for (int i = 0; i < challengeResults.size(); i++) {
            SimulatorResult result = challengeResults.get(i);
            if (result != null && result.challengeSuccess) {
                num++;
            }
        }
        return num;
    }

    // whether the exposure and slider values meet the goal of the given challenge
    private boolean getChallengeSuccessFail(int index, int exp, double ap, double sh, int iso) {

        Log.w(TAG, exp + " " + ap + " " + sh +" " +iso);
        // Every step needs exp of 0. Step 1 also needs a shutter of 1/4000 or shorter, step 2
        // exactly 1/250 or 1/1000, step 3 an aperture of 4.0 or below, step 4 exactly 22, and step
        // 5 an aperture of 4.0 or below with a shutter of 1/250 or longer; any other index fails.
        // For example 4.0 at 1/60 and ISO 400 passes steps 0, 3 and 5.
        return (index == 0 && exp == 0) ||
                (index == 1 && exp == 0 && sh <= 1/4000.0) ||
                (index == 2 && exp == 0 && (sh == 1/250.0 || sh == 1/1000.0)) ||
                (index == 3 && exp == 0 && ap <= 4.0f) ||
                (index == 4 && exp == 0 && ap == 22f) ||
                (index == 5 && exp == 0 && ap <= 4.0f && sh >= 1/250.0)
                ;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Log.w(TAG, "onDetach()");
        super.onDetach();
        // Detaching ends the timer's repost loop, so it stops writing to the timer text.
        timerStopped = true;
    }

    /**
     * Returns a fixed reference photo for each step; step 5 and any other index share step 2's
     * photo.
     */
    private String getIdealPhotoUrlForChallenge(int index) {
        if (index == 0) {
            return "http://www.simulator-photos.example/images/photos/1600_ISO_60_0009.jpg";
        } else if (index == 1) {
            return "http://www.simulator-photos.example/images/photos/12800_ISO_4000_0003.jpg";
        } else if (index == 2) {
            return "http://www.simulator-photos.example/images/photos/1600_ISO_250_0005.jpg";
        } else if (index == 3) {
            return "http://www.simulator-photos.example/images/photos/400_ISO_250_0001.jpg";
        } else if (index == 4) {
            return "http://www.simulator-photos.example/images/photos/400_ISO_4_0013.jpg";
        } else {
            return "http://www.simulator-photos.example/images/photos/1600_ISO_250_0005.jpg";
        }
    }

}
