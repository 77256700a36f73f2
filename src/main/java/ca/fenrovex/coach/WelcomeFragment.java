/*
 * Runs the app's welcome screen: an optional splash, then buttons for register, e-mail login, the
 * intro video, and Google or Facebook sign-in. After the splash's 2.5 second delay,
 * checkUserSession reads cached credentials from the "prefs" shared preferences and either logs
 * in, opens the dashboard offline, or shows the buttons. The Google and Facebook paths fill the
 * shared social fields, build a password from the provider's account id and call
 * Network.loginCognitoUser with this fragment as listener. onTokenRefreshed then routes the
 * result: success opens the dashboard, an unknown social user goes to registration, and other
 * failures show a toast or the buttons. Window fullscreen flags are set on attach and when the
 * buttons appear, and cleared on stop and detach.
 */
package ca.fenrovex.coach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.transition.Fade;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.MediaController;

import ca.fenrovex.coach.model.VideoItem;
import ca.fenrovex.coach.util.Network;
import ca.fenrovex.coach.util.OneClickListener;
import ca.fenrovex.coach.util.SessionTokenListener;
import ca.fenrovex.coach.util.Utilities;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

import org.json.JSONObject;

public class WelcomeFragment extends Fragment implements SessionTokenListener {
    /**
     * Set only through newInstance, read once by onResume and then cleared, so only the first
     * resume can show the splash.
     */
    private boolean showSplash;

    public static final String TAG = "WelcomeFragment";
    CallbackManager facebookCallbackManager;
    /**
     * Holds "Facebook" or "Google" for the current social attempt; it is written to prefs on a
     * successful login or on the way to registration.
     */
    String lastLoginType;

    // for Google
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code for the Google sign-in intent; onActivityResult sends every other code to the
     * Facebook callback manager.
     */
    private static int RC_GOOGLE_SIGN_IN = 77;

    /**
     * Filled by the Google and Facebook handlers before login and cleared by the register button.
     * onTokenRefreshed checks socialEmail against null to tell a social attempt from a
     * cached-credential login.
     */
    String socialFirstName, socialLastName, socialEmail, socialPassword;

    boolean isSocialLogin = false;

    MediaController mediaController;

    /**
     * showSplash is set on the instance rather than through an arguments bundle, so an instance
     * the system creates with the empty constructor starts with it false.
     */
    public static WelcomeFragment newInstance(boolean showSplash) {
        WelcomeFragment fragment = new WelcomeFragment();
        fragment.showSplash = showSplash;
        return fragment;
    }

    public WelcomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object across activity recreation, so the social fields, the callback manager
        // and the Google client survive a rotation.
        setRetainInstance(true);

        // Created before any login starts, because onActivityResult forwards non-Google results to
        // it.
        facebookCallbackManager = CallbackManager.Factory.create();

        // for Google...
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // The options request the e-mail, so the account returned to handleGoogleSignInResult can
        // supply getEmail for the Cognito login.
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.w(TAG, "FB Login Success" + loginResult);
                        Log.w(TAG, loginResult.getAccessToken().getUserId());
                        Log.w(TAG, loginResult.getAccessToken().getApplicationId());
                        String userId = loginResult.getAccessToken().getUserId();


                        // The password is computed from the Facebook user id with a fixed suffix,
                        // so the same account yields the same string on every login and at
                        // registration.
                        socialPassword = Utilities.SHA256(userId + "SALT_PLACEHOLDER");
                        // Profile request for id, name and email (parameters set below); the
                        // callback splits the name and starts the Cognito login.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        Log.w(TAG, response.toString());
                                        final MainActivity activity = (MainActivity) getActivity();
                                        try {
                                            String fullName = object.getString("name");
                                            // For "Ana Maria Lopez" the space is at 3, giving
                                            // first "Ana" and last "Maria Lopez". For "Ana"
                                            // indexOf returns -1 and the last name becomes empty;
                                            // a leading space at index 0 also takes the else
                                            // branch.
                                            int space = fullName.indexOf(" ");
                                            if (space > 0) {

                                                socialFirstName = fullName.substring(0, space);
                                                socialLastName = fullName.substring(space + 1);
                                            } else {
                                                socialFirstName = fullName;
                                                socialLastName = "";
                                            }

                                            // getString throws when the profile has no email,
                                            // which skips the login and lands in the catch with
                                            // the general error toast.
                                            socialEmail = object.getString("email");


                                            Log.w(TAG, "Facebook email: " + socialEmail);
                                            lastLoginType = "Facebook";

                                            Network.loginCognitoUser(activity, socialEmail, socialPassword, WelcomeFragment.this);

                                        } catch (Exception err) {
                                            // no e-mail given, or the profile request failed
                                            Log.w(TAG, "Facebook profile err: " + err);
                                            if (activity != null) Utilities.showToast(activity.getResources().getString(R.string.login_err_general), activity);
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email");
                        request.setParameters(parameters);
                        request.executeAsync();


                    }

                    @Override
                    public void onCancel() {
                        Log.w(TAG, "FB Login CANCEL");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e(TAG, "FB Login ERR", exception);
                    }
                });

        // Clears any Google account chosen earlier, so the next sign-in intent asks for an account
        // again.
        mGoogleSignInClient.signOut().addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.w(TAG, "Signed out of any old google accounts");
            }
        });

        // Same idea for Facebook: revokes permissions and logs out any earlier session before this
        // screen is used.
        disconnectFromFacebook();
        hideBottomNav();
    }


    private void hideBottomNav() {
        MainActivity m = (MainActivity) this.getActivity();
        if (m != null) {
            m.toggleBottomNav(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.w(TAG, "onCreateView()");
        View retval = inflater.inflate(R.layout.fragment_welcome, container, false);

        final Fade fade = new Fade();

        // Clears the social fields first, so RegisterFragment opens with no prefilled data and
        // goRegister stores no social email.
        retval.findViewById(R.id.register_button).setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                socialFirstName = null;
                socialLastName = null;
                socialEmail = null;
                socialPassword = null;
                goRegister();
            }
        });
        retval.findViewById(R.id.login_button).setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                goLogin();
            }
        });

        // Plays the bundled intro video in a VideoFragment on the back stack, so Back returns
        // here. commitAllowingStateLoss lets the commit go through even after state was saved, at
        // the cost of losing it if that state is restored.
        retval.findViewById(R.id.playVideo).setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {

                final VideoItem mVideo = new VideoItem("w1", "w1", "welcome", "", "", "", "asset:///intro_video.mp4", 0);
                VideoFragment videoFragment = VideoFragment.newInstance(mVideo, false);

                final FragmentManager ffm = getActivity().getSupportFragmentManager();
                final FragmentTransaction ftx = ffm.beginTransaction();
                ftx.replace(R.id.content, videoFragment, VideoFragment.class.getSimpleName());
                ftx.addToBackStack(VideoFragment.class.getSimpleName());
                videoFragment.setEnterTransition(fade);
                videoFragment.setExitTransition(fade);

                ftx.commitAllowingStateLoss();
            }
        });

        retval.findViewById(R.id.google_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult with RC_GOOGLE_SIGN_IN.
                startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
            }
        });


        retval.findViewById(R.id.facebook_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks only for email permission; the result goes through onActivityResult and the
                // callback manager to the callback registered in onCreate.
                LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("email"));
            }
        });

        return retval;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.w(TAG, "onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.w(TAG, "onStop()");

        // Undoes the fullscreen state that onAttach and showWelcomeButtons set, for whatever
        // screen comes next.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w(TAG, "onResume()");



        // The splash stays visible for 2500 ms on the main thread's Handler before the session
        // check decides where to go.
        if (showSplash) {
            getView().findViewById(R.id.splashLayout).setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkUserSession();
                }
            }, 2500);
        } else {
            showWelcomeButtons();
        }

        // Cleared so that coming back from the back stack shows the buttons directly instead of
        // replaying the splash.
        showSplash = false;

        // Any exception from the orientation request is ignored, so resume carries on.
        try {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } catch (Exception e) {
        }

        hideBottomNav();
    }

    // for Google & facebook handlers of login
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_GOOGLE_SIGN_IN) {

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        } else {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    // responding to Google signin
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                // getResult throws ApiException when sign-in fails or is cancelled; that is only
                // logged. With no activity the result is dropped silently.
                GoogleSignInAccount account = completedTask.getResult(ApiException.class);
                Log.w(TAG, account.getFamilyName() + " " + account.getId() + " " + account.getEmail());
                socialFirstName = account.getGivenName();
                socialLastName = account.getFamilyName();
                socialEmail = account.getEmail();
                // Uses the same derivation as the Facebook path, based on the Google account id,
                // so repeat sign-ins give the same password.
                socialPassword = Utilities.SHA256(account.getId() + "SALT_PLACEHOLDER");

                Log.w(TAG, "Google email: " + socialEmail);
                lastLoginType = "Google";
                Network.loginCognitoUser(activity, socialEmail, socialPassword, this);
            }
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode() + e.getMessage());
        }
    }


    // revoke Facebook permissions and log out
    public void disconnectFromFacebook() {

        // With no current token there is nothing to revoke.
        if (AccessToken.getCurrentAccessToken() == null) {
            return; // already logged out
        }

        // A DELETE on /me/permissions revokes the app's grants. logOut runs only in the response
        // callback, so the token is still valid when the request is sent.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest
                .Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                Log.w(TAG, "Signed out of any old facebook accounts");
                LoginManager.getInstance().logOut();

            }
        }).executeAsync();
    }

    private void checkUserSession() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {

            // A cached login needs a Cognito user plus both an email and a password in prefs; if
            // any one is missing, the buttons are shown.
            final CognitoUser user = activity.getCognitoUser(null);
            SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            final String email = prefs.getString("email", null);
            final String password = prefs.getString("password", null);

            if ((user == null) || (email == null) || (password == null)) {
                // didn't find cached credentials
                Log.w(TAG, "No cached credentials found");
                showWelcomeButtons();
            } else {
                // Offline, the dashboard opens without checking the cached credentials against the
                // server.
                if (Utilities.isNetworkAvailable(activity)) {
                    // The social fields are still null on this path, so a failed login ends in
                    // showWelcomeButtons inside onTokenRefreshed.
                    Network.loginCognitoUser(activity, email, password, this);
                } else {
                    Log.w(TAG, "---------------------offline mode");

                    activity.goDashboard();
                }
            }
        }
    }

    @Override
    public void onTokenRefreshed(String newToken, Exception exception) {
        Log.w(TAG, "onTokenRefreshed() " + exception);
        // A non-null token means the login succeeded; the dashboard opens first, then the
        // notification screen.
        if (newToken != null) {

            final MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.goDashboard();
                activity.goNotificationScreen();

                // store last social login
                if (socialEmail != null) {
                    SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor saveAuth = prefs.edit();

                    // Only social logins write these keys; a cached-credential login leaves them
                    // unchanged.
                    saveAuth.putBoolean("sociallogin", true);
                    if (lastLoginType != null) {
                        saveAuth.putString("lastLoginType", lastLoginType);
                    }
                    saveAuth.putString("lastsocialemail", socialEmail);
                    saveAuth.apply();
                }
            }
        } else {
            if (getActivity() == null) return;
            String errorMsg = exception.toString();
            Log.w(TAG, "Signin fail: " + errorMsg);
            // A social user unknown to the pool is sent to registration, prefilled with the
            // profile data and the derived password. An "Incorrect username" message shows a toast
            // with the e-mail and signs out of Google so another account can be picked. Any other
            // error shows the general toast.
            if (socialEmail != null) { // social login failed; an unknown user goes to register instead
                if (exception instanceof UserNotFoundException) {
                    goRegister();
                } else if (errorMsg.contains("Incorrect username")) {
                    Utilities.showToast(String.format(getResources().getString(R.string.login_err_incorrect_login_social), socialEmail), getActivity());
                    mGoogleSignInClient.signOut().addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            Log.w(TAG, "Signed out of any old google accounts");
                        }
                    });
                } else {
                    Utilities.showToast(getResources().getString(R.string.login_err_general), getActivity());
                }
            } else {
                showWelcomeButtons();
            }
        }
    }

    private void goRegister() {
        Log.w(TAG, "goRegister()");
        Fade fade = new Fade();


        FragmentManager ffm = getActivity().getSupportFragmentManager();
        // Receives the current social fields, which are all null when reached from the register
        // button.
        RegisterFragment signup = RegisterFragment.newInstance("C", socialFirstName, socialLastName, socialEmail, socialPassword);
        FragmentTransaction ftx = ffm.beginTransaction();
        ftx.replace(R.id.content, signup, RegisterFragment.class.getSimpleName());
        ftx.addToBackStack(RegisterFragment.class.getSimpleName());
        signup.setEnterTransition(fade);
        signup.setExitTransition(fade);
        ftx.commit();

        // store last social login
        SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor saveAuth = prefs.edit();
        if (lastLoginType != null) {
            saveAuth.putString("lastLoginType", lastLoginType);
        }
        saveAuth.putString("lastsocialemail", socialEmail);
        saveAuth.apply();
    }

    private void goLogin() {
        Log.w(TAG, "goLogin()");
        Fade fade = new Fade();


        FragmentManager ffm = getActivity().getSupportFragmentManager();
        // Passes socialEmail, which is null unless a social attempt has already filled it.
        LoginFragment lfr = LoginFragment.newInstance(socialEmail);
        FragmentTransaction ftx = ffm.beginTransaction();
        ftx.replace(R.id.content, lfr, LoginFragment.class.getSimpleName());
        ftx.addToBackStack(LoginFragment.class.getSimpleName());
        lfr.setEnterTransition(fade);
        lfr.setExitTransition(fade);
        ftx.commit();
    }


    /**
     * Returns early when the view is gone, for example when the delayed splash callback fires
     * after the view was destroyed.
     */
    public void showWelcomeButtons() {
        Log.w(TAG, "showWelcomeButtons()");
        View v = getView();
        if (v == null) {
            return;
        }
        View splash = v.findViewById(R.id.splashLayout);
        View critical = v.findViewById(R.id.welcomeLayout);
        splash.setVisibility(View.GONE);
        critical.setVisibility(View.VISIBLE);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // Handles the back key in the media controller: ACTION_DOWN is consumed, and ACTION_UP
        // hides the controller and calls the activity's onBackPressed, so one press both closes it
        // and navigates back.
        mediaController = new MediaController(getActivity()) {
            @Override
            public void hide() {
                super.hide();
                Log.w(TAG, "MediaController.hide()");
            }

            // Capture media controller events to give back/stop button behaviour
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                Log.w(TAG, "MediaController key: " + event.toString());
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        setVisibility(GONE);
                        ((Activity) getContext()).onBackPressed();
                        return true;
                    }
                }
                // All other keys keep MediaController's default handling.
                return super.dispatchKeyEvent(event);
            }
        };
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Starts fullscreen as soon as the fragment is attached; onDetach and onStop set it back.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.w(TAG, "onConfigurationChanged()");
    }

}
