/*
 * Signs a user in with e-mail and password. The e-mail given to newInstance travels through the
 * fragment arguments into the email field and pre-fills the form. The log-in button checks the
 * input and hands it to Network.loginCognitoUser with this fragment as the SessionTokenListener,
 * and onTokenRefreshed later routes the answer to the dashboard or to an error toast. The
 * forgot-password link stacks a ResetPasswordFragment seeded with whatever e-mail is typed, and
 * Back pops the back stack.
 */
package ca.fenrovex.coach;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ca.fenrovex.coach.util.Network;
import ca.fenrovex.coach.util.OneClickListener;
import ca.fenrovex.coach.util.SessionTokenListener;
import ca.fenrovex.coach.util.Utilities;

import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;

/**
 * E-mail and password log-in, opened from the welcome screen.
 */
public class LoginFragment extends Fragment implements SessionTokenListener {
    private static final String TAG = "LoginFragment";

    private String email;

    /**
     * The e-mail goes into the arguments bundle, which the framework keeps when it recreates the
     * fragment, and onCreate reads it back from there.
     */
    public static LoginFragment newInstance(String email) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            email = getArguments().getString("email");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        final EditText emailText = (EditText) view.findViewById(R.id.emailText);
        final EditText passwordText = (EditText) view.findViewById(R.id.passwordText);
        emailText.setText(email);

        view.findViewById(R.id.loginButton).setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Stored back into the field so a later onCreateView, such as on returning from
                // the reset screen, pre-fills the last e-mail tried.
                email = emailText.getText().toString().trim();
                String password = passwordText.getText().toString();
                // An empty password gets the same e-mail error toast as a malformed address, and
                // no request is sent in either case.
                if (!RegisterFragment.isValidEmail(email) || password.isEmpty()) {
                    Utilities.showToast(getResources().getString(R.string.register_err_email), getActivity());
                    return;
                }
                Network.loginCognitoUser((MainActivity) getActivity(), email, password, LoginFragment.this);
            }
        });

        view.findViewById(R.id.forgotPassword).setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                ResetPasswordFragment reset = ResetPasswordFragment.newInstance(emailText.getText().toString().trim());
                FragmentTransaction ftx = getActivity().getSupportFragmentManager().beginTransaction();
                ftx.replace(R.id.content, reset, ResetPasswordFragment.class.getSimpleName());
                ftx.addToBackStack(ResetPasswordFragment.class.getSimpleName());
                ftx.commit();
            }
        });

        view.findViewById(R.id.backButton).setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }

    @Override
    public void onTokenRefreshed(String token, Exception exception) {
        MainActivity activity = (MainActivity) getActivity();
        // The answer can arrive after the fragment has left its activity, and then there is
        // nothing to navigate or toast on.
        if (activity == null) {
            return;
        }
        if (token != null) {
            // goDashboard clears the back stack first, so goNotificationScreen can then open the
            // video list on top when the starting notification asked for it.
            activity.goDashboard();
            activity.goNotificationScreen();
        } else {
            Log.w(TAG, "Login fail: " + exception);
            Resources res = getResources();
            // Only UserNotFoundException gets its own message; a wrong password or any other
            // error, including a null exception, shows the general one.
            Utilities.showToast(res.getString(exception instanceof UserNotFoundException ? R.string.login_user_not_found : R.string.login_err_general), activity);
        }
    }
}
