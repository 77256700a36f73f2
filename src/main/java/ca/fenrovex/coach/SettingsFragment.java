/*
 * Settings screen whose rows open sub-screens (camera, photography, personal details, captions), a
 * support web page, the terms and privacy pages, removal of downloaded videos, and logout. The
 * sub-screens are opened by replacing the content container and pushing onto the back stack. The
 * class also holds public constants naming shared-preference keys and Cognito user attributes. The
 * bottom navigation is hidden on attach, and the back button shows it again before popping. Logout
 * clears a fixed set of preference keys, signs the Cognito user out, returns to the signed-out
 * state and clears Glide's disk cache on a background task.
 */
package ca.fenrovex.coach;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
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
import ca.fenrovex.coach.util.OneClickListener;
import ca.fenrovex.coach.util.Utilities;
import ca.fenrovex.coach.util.VideoRecyclerViewAdapter;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SettingsFragment extends Fragment {
    public static final String TAG = "SettingsFragment";

    /**
     * Key strings for the "prefs" SharedPreferences file. Changing a string leaves any value saved
     * under the old key unread. Logout removes only some of these keys, and the others, such as
     * the cached video info and playlists, app version and alert flags, are kept.
     */
    public static final String SETTINGS_CACHED_VIDEOS = "cachevidinfo1";
    public static final String SETTINGS_CACHED_VIDEO_PROGRESS = "cachevid";
    public static final String SETTINGS_CACHED_PLAYLIST = "SETTINGS_CACHED_PLAYLIST1";
    public static final String SETTINGS_CACHED_PLAYLIST_VIDEO_IDS = "SETTINGS_CACHED_PLAYLIST_VIDEO_IDS1";
    public static final String SETTINGS_APP_VERSION = "SETTINGS_APP_VERSION";
    public static final String SETTINGS_VIDEO_PROGRESS_QUEUE = "vidq";
    public static final String SETTINGS_SHOW_SIM_WELCOME_ALERT = "simwelcome";
    public static final String SETTINGS_SHOW_SIM_MANUAL_MODE = "simM";
    public static final String SETTINGS_SHOW_SIM_APERTURE_MODE = "simAv";
    public static final String SETTINGS_SHOW_SIM_SHUTTER_MODE = "simTv";
    public static final String SETTINGS_SHOW_DOWNLOAD_WARNING = "downloadwarn2";
    public static final String SETTINGS_EMAIL = "email";
    public static final String SETTINGS_PASSWORD = "password";
    public static final String SETTINGS_SOCIAL_LOGIN = "sociallogin";
    public static final String SETTINGS_LAST_SOCIAL_EMAIL = "lastsocialemail";
    public static final String SETTINGS_LAST_LOGIN_TYPE = "lastLoginType";
    public static final String SETTINGS_ORCALE_USERID = "oracleUserId";
    public static final String SETTINGS_WELCOME_VISITED = "welcome_visited";
    // Cognito attributes -- custom attributes needed to be prefixed with "custom:"
    public static final String SETTINGS_SKILL = "custom:camera_skill";
    public static final String SETTINGS_CAMERA_BRAND = "custom:camera_body_brand";
    public static final String SETTINGS_CAMERA_MODEL = "custom:camera_body";
    public static final String SETTINGS_LENS_BRAND = "custom:camera_lens_brand";
    public static final String SETTINGS_LENS_MODEL = "custom:camera_lens";
    public static final String SETTINGS_SERIAL = "custom:camera_serial";
    public static final String SETTINGS_FIRST_LENS = "custom:first_lens";
    public static final String SETTINGS_LAST_PURCHASE = "custom:last_purchase";
    public static final String SETTINGS_PROVINCE = "custom:province";
    // Standard Cognito attributes
    public static final String SETTINGS_FIRST_NAME = "given_name";
    public static final String SETTINGS_LAST_NAME = "family_name";

    public static final String SETTINGS_PHOTOGRAPHY_PREFS = "custom:camera_interests";
    public static final String SETTINGS_CAPTIONS = "captions";

    // Referral data fields
    public static final String SETTINGS_REFERRAL_OTHER_TEXT = "referral_source_other";
    public static final String SETTINGS_REFERRAL_SOURCE = "referral_source";

    /**
     * Takes no parameters, and the arguments bundle it sets is empty.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment takes part in the options menu.
        setHasOptionsMenu(true); // show menu
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        Button backButton = (Button) view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The bottom navigation hidden in onAttach is shown again before popping, so the
                // previous screen gets it back.
                MainActivity act = (MainActivity) getActivity();
                act.toggleBottomNav(true);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Each row replaces the content container with a new fragment and uses the fragment's
        // simple class name as both the tag and the back-stack entry name, so Back returns here.
        // The camera, photography, personal and captions rows all follow this same pattern.
        View cameraLayout = view.findViewById(R.id.cameraLayout);
        cameraLayout.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                CameraFragment newFragment = CameraFragment.newInstance("S");
                String tag = newFragment.getClass().getSimpleName();
                ft.replace(R.id.content, newFragment, tag);
                ft.addToBackStack(tag);
                ft.commit();
            }
        });

        View photographyLayout = view.findViewById(R.id.photographyLayout);
        photographyLayout.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                PhotographyFragment newFragment = PhotographyFragment.newInstance("S");
                String tag = newFragment.getClass().getSimpleName();
                ft.replace(R.id.content, newFragment, tag);
                ft.addToBackStack(tag);
                ft.commit();
            }
        });

        View personalLayout = view.findViewById(R.id.personalLayout);
        personalLayout.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                // Opens the register screen with the "S" argument and the other four arguments
                // null.
                RegisterFragment newFragment = RegisterFragment.newInstance("S", null, null, null, null);
                String tag = newFragment.getClass().getSimpleName();

                ft.replace(R.id.content, newFragment, tag);
                ft.addToBackStack(tag);
                ft.commit();
            }
        });

        View captionsLayout = view.findViewById(R.id.captionsLayout);
        captionsLayout.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                CaptionsFragment newFragment = CaptionsFragment.newInstance();
                String tag = newFragment.getClass().getSimpleName();

                ft.replace(R.id.content, newFragment, tag);
                ft.addToBackStack(tag);
                ft.commit();
            }
        });

        View supportLayout = view.findViewById(R.id.supportLayout);
        supportLayout.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Only an exact "fr" selects the French page. Any other value, including null
                // (which "fr".equals handles), gets the other page.
                if("fr".equals(MainApplication.lang)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/fr/contact-et-soutien/Soutien-consommateur"));
                    startActivity(browserIntent);

                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/en/Contact-Support/Consumer"));
                    startActivity(browserIntent);
                }
            }
        });

        View termsLayout = view.findViewById(R.id.termsLayout);
        termsLayout.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                Resources res = getResources();
                MainActivity act = (MainActivity) getActivity();
                // The asset name is built from the current language: for example, lang "en" gives
                // terms_en.html. The privacy row below builds its file name the same way.
                act.showWebPage(res.getString(R.string.settings_terms), "file:///android_asset/terms_"+MainApplication.lang+".html");
            }
        });

        View privacyLayout = view.findViewById(R.id.privacyLayout);
        privacyLayout.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                Resources res = getResources();
                MainActivity act = (MainActivity) getActivity();
                act.showWebPage(res.getString(R.string.settings_privacy), "file:///android_asset/privacy_"+MainApplication.lang+".html");
            }
        });

        View removeOfflineLayout = view.findViewById(R.id.removeOfflineLayout);
        removeOfflineLayout.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                MainActivity activity = (MainActivity)getActivity();
                // Deletes the downloaded files first, then shows a toast, logs the event to the
                // activity's tracker and to Firebase as "view_item" with item id and name
                // "removeDownloadedVideos", and sets the adapter's static flag.
                Utilities.removeDownloadedVideos(activity);

                Utilities.showToast(activity.getResources().getString(R.string.network_downloads_deleted), activity);
                activity.trackEvent("action","removeDownloadedVideos", null);

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "removeDownloadedVideos");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "removeDownloadedVideos");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "action");
                activity.firebaseEvent("view_item", bundle);
                VideoRecyclerViewAdapter.removeAllPRogressDownloads = true;
            }
        });

        View logoutLayout = view.findViewById(R.id.logoutLayout);
        logoutLayout.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                logout();
            }
        });

        MainActivity activity = (MainActivity)getActivity();
        TextView versionText = (TextView) view.findViewById(R.id.versionText);
        String version;
        try {
            // Reads the installed versionName. If the package lookup fails, it falls back to
            // "1.0.0", and the result is formatted into the settings_copyright string.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch(PackageManager.NameNotFoundException exp) {
            exp.printStackTrace();
            version = "1.0.0";
        }
        versionText.setText(String.format(getResources().getString(R.string.settings_copyright), version));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.w(TAG, "onStop()");
    }

    // Logout unsets the login and profile values in local shared prefs and logs out the Cognito user identity.
    private void logout() {
        // Resets this static counter to 0 as part of logout.
        Network.lastVideoCall = 0;
        SharedPreferences appPrefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPrefs.edit();
        // apply() writes asynchronously. The listed keys are removed whether or not a Cognito user
        // exists, and all other keys are kept.
        editor.remove(SettingsFragment.SETTINGS_EMAIL);
        editor.remove(SettingsFragment.SETTINGS_PASSWORD);
        editor.remove(SettingsFragment.SETTINGS_SKILL);
        editor.remove(SettingsFragment.SETTINGS_CAMERA_BRAND);
        editor.remove(SettingsFragment.SETTINGS_CAMERA_MODEL);
        editor.remove(SettingsFragment.SETTINGS_LENS_BRAND);
        editor.remove(SettingsFragment.SETTINGS_LENS_MODEL);
        editor.remove(SettingsFragment.SETTINGS_SERIAL);
        editor.remove(SettingsFragment.SETTINGS_FIRST_LENS);
        editor.remove(SettingsFragment.SETTINGS_LAST_PURCHASE);
        editor.remove(SettingsFragment.SETTINGS_PHOTOGRAPHY_PREFS);
        editor.remove(SettingsFragment.SETTINGS_CACHED_VIDEO_PROGRESS);
        editor.remove(SettingsFragment.SETTINGS_CAPTIONS);
        editor.remove(SettingsFragment.SETTINGS_ORCALE_USERID);
        editor.remove(SettingsFragment.SETTINGS_SOCIAL_LOGIN);
        editor.apply();

        //Sign out Cognito user
        MainActivity activity = (MainActivity)getActivity();
        // If no user comes back, sign-out and navigation are skipped, but the preferences are
        // already cleared and the cache clearing below still runs.
        CognitoUser user = activity.getCognitoUser(null);
        if (user != null) {
            user.signOut();
            Log.w(TAG, "signed out!");
            // The inclusive pop with a null name empties the whole back stack before goSignedOut
            // changes the screen.
            activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            activity.goSignedOut();
        }

        //Image cache clear needs to be off UI thread
        class LoadingTask extends AsyncTask {
            protected Object doInBackground(Object... args) {
                // Glide requires clearDiskCache to run on a background thread. Any exception is
                // swallowed, so a failed cache clear does not affect logout.
                try { Glide.get(activity).clearDiskCache(); } catch(Exception exp) {}
                return null;
            }
        }
        LoadingTask task = new LoadingTask();
        task.execute();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Hides the bottom navigation for as long as this screen is shown. It uses getActivity()
        // rather than the context parameter, so the host must be a MainActivity.
        MainActivity act = (MainActivity) getActivity();
        act.toggleBottomNav(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
