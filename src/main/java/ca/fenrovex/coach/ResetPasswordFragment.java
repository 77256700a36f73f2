/*
 * Runs a forgotten-password reset for one email address and then signs the user in with the new
 * password. onCreate reads the email argument and at once starts the reset request on a background
 * task. When the service asks for a code, the fragment shows a notice dialog and wires the
 * change-password button to pass the typed code and new password back into that same continuation.
 * On success it logs in with the typed password, and a returned session token makes it report
 * "NEXT" to the host's listener; each failure becomes a toast.
 */
package ca.fenrovex.coach;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ca.fenrovex.coach.util.Network;
import ca.fenrovex.coach.util.OnFragmentInteractionListener;
import ca.fenrovex.coach.util.OneClickListener;
import ca.fenrovex.coach.util.SessionTokenListener;
import ca.fenrovex.coach.util.Utilities;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ResetPasswordFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ResetPasswordFragment extends Fragment implements SessionTokenListener {
    private static final String TAG = "ResetPassword";

    /**
     * Filled from the arguments in onCreate, and used both by the reset request and by the later
     * login.
     */
    String email;


    /**
     * Set in onAttach and cleared in onDetach, so the token callback checks it for null because it
     * can arrive after the fragment has detached.
     */
    private OnFragmentInteractionListener mListener;


    /**
     * Stores the email in the arguments under "email", which onCreate reads back, so the value
     * survives when the system recreates the fragment.
     */
    public static ResetPasswordFragment newInstance(String email) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        Bundle args = new Bundle();
        args.putString("email", email);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.w(TAG, "onCreate()");

        if (getArguments() != null) {
            email = getArguments().getString("email");

            // The reset starts before onCreateView has run, so showNewPasswordUI, which reads
            // views through getView, depends on the view existing by the time the service asks for
            // the code.
            sendForgotPassword(email);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.w(TAG, "onCreateView()");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reset_password, container, false);

        View cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                backToLogin();
            }
        });

        Typeface gothamFont = ResourcesCompat.getFont(getActivity(), R.font.gotham_book);

        EditText password = (EditText) view.findViewById(R.id.passwordText);
        password.setTypeface(gothamFont);

        TextInputLayout passwordLayout = (TextInputLayout) view.findViewById(R.id.passwordLayout);
        passwordLayout.setTypeface(gothamFont);

        return view;
    }


    /**
     * Reads the same password field that was sent as the new password, and passes this fragment as
     * the SessionTokenListener, so the login outcome arrives in onTokenRefreshed.
     */
    private void loginUser() {
        View view = getView();
        MainActivity activity = (MainActivity) getActivity();

        final EditText passwordText = (EditText) view.findViewById(R.id.passwordText);
        String password = passwordText.getText().toString();
        Network.loginCognitoUser(activity, email, password, this);

    }


    @Override
    public void onTokenRefreshed(String token, Exception err) {
        // A non-null token means the login worked. Otherwise the error is printed, and this branch
        // expects err to be non-null.
        if(token != null) {
            // The navigation callback is posted to the UI thread because this method may be called
            // from another thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (mListener != null) {
                        mListener.onFragmentInteraction(ResetPasswordFragment.this, "NEXT");
                    }
                }
            });

        } else {
            Log.w(TAG, "Signin fail: "+err.toString());
            Utilities.showToast(getResources().getString(R.string.login_err_general)+err.toString(), getActivity());
        }
    }


    private void sendForgotPassword(String email) {
        final Resources res = getResources();

        // The service drives these callbacks: first getResetCode, then onSuccess or onFailure
        // after the continuation is resumed.
        ForgotPasswordHandler forgotPasswordHandler = new ForgotPasswordHandler() {
            @Override
            public void onSuccess() {
                Log.w(TAG, "Forgot password success!");
                Utilities.showToast(res.getString(R.string.login_reset_success), getActivity());
                // The password has changed at this point, so the user is signed in straight away
                // with the value still in the field.
                loginUser();
            }

            @Override
            public void getResetCode(ForgotPasswordContinuation continuation) {
                Log.w(TAG, continuation.getParameters().toString());
                showNewPasswordUI(continuation);
            }

            @Override
            public void onFailure(Exception exception) {
                String errString = exception.toString();
                Log.w(TAG, "Forgot password fail: "+errString);

                // The message text is checked before the exception type, so a constraint failure
                // gets the password-requirements toast whatever its class. Because the test is >
                // 0, a match at index 0 does not count.
                if(errString.indexOf("satisfy constraint") > 0) {
                    Utilities.showToast(getResources().getString(R.string.register_password_requirements), getActivity());

                } else if(exception instanceof CodeMismatchException) {
                    Utilities.showToast(res.getString(R.string.login_reset_err_token), getActivity());

                } else if(exception instanceof UserNotFoundException) {
                    Utilities.showToast(res.getString(R.string.login_user_not_found), getActivity());

                } else {
                    // Any other error appends the exception's message to the general reset-failure
                    // text.
                    Utilities.showToast(res.getString(R.string.login_reset_err_general)+exception.getMessage(), getActivity());
                }
            }
        };

        // Runs the blocking forgotPassword call off the UI thread, and the result is delivered to
        // forgotPasswordHandler.
        class LoadingTask extends AsyncTask {
            protected Object doInBackground(Object... args) {
                CognitoUser user = ((MainActivity)getActivity()).getCognitoUser(email);

                user.forgotPassword(forgotPasswordHandler);
                return null;
            }
        }
        LoadingTask task = new LoadingTask();
        task.execute();
    }


    /**
     * Called from getResetCode, which may run off the UI thread, so all view work is posted with
     * runOnUiThread.
     */
    private void showNewPasswordUI(final ForgotPasswordContinuation continuation) {
        //If we need to continue the asynchronous forgot password process, show the new password UI
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Resources res = getResources();

                // Shows the reset notice with a single confirm button, and that button only
                // dismisses the dialog.
                Dialog dialog = Utilities.showCustomDialog(getActivity(), res.getString(R.string.login_reset_msg),
                        null, res.getString(R.string.got_it));
                TextView btnRight = (TextView) dialog.findViewById(R.id.buttonRight);
                btnRight.setOnClickListener(new OneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        dialog.dismiss();
                    }
                });

                View view = getView();
                final EditText passwordText = (EditText) view.findViewById(R.id.passwordText);
                final EditText resetCodeText = (EditText) view.findViewById(R.id.resetCodeText);
                View changePassword = view.findViewById(R.id.change_password_button);
                // Each tap reads the code and password at that moment and resumes the
                // continuation. The result comes back through forgotPasswordHandler's onSuccess or
                // onFailure.
                changePassword.setOnClickListener(new OneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        final String passwordCode = resetCodeText.getText().toString();
                        final String newPassword = passwordText.getText().toString();

                        // continueTask performs a network call, so it runs in the background like
                        // the first request.
                        class LoadingTask extends AsyncTask {
                            protected Object doInBackground(Object... args) {
                                continuation.setPassword(newPassword);
                                continuation.setVerificationCode(passwordCode);
                                continuation.continueTask();

                                return null;
                            }
                        }
                        LoadingTask task = new LoadingTask();
                        task.execute();
                    }
                });
            }
        });
    }




    /**
     * Pops this fragment off the back stack, which returns to the previous screen.
     */
    private void backToLogin() {
        getActivity().getSupportFragmentManager().popBackStack();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, or attaching fails with a
        // RuntimeException.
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
