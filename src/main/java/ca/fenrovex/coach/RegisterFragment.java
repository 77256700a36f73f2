/*
 * Shows a registration form that, depending on its mode argument, either creates a new Cognito
 * account or edits the profile stored for the current one. Every text edit and spinner pick runs
 * validateForm, which turns the create or save button on only when the required fields are filled
 * and the user has changed something. Creating runs registerUser, then signUp, then a Network
 * login whose callback onTokenRefreshed notifies the host and calls saveUserToOracle. Saving runs
 * saveUser, which sends only changed values to Cognito before calling saveUserToOracle. The
 * "prefs" SharedPreferences file is state shared by onResume, signUp and saveUser.
 */
package ca.fenrovex.coach;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ca.fenrovex.coach.model.SpinnerItem;
import ca.fenrovex.coach.util.LinkMovementMethodExt;
import ca.fenrovex.coach.util.Network;
import ca.fenrovex.coach.util.OnFragmentInteractionListener;
import ca.fenrovex.coach.util.OneClickListener;
import ca.fenrovex.coach.util.SessionTokenListener;
import ca.fenrovex.coach.util.Utilities;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws.
 * SessionTokenListener lets Network.loginCognitoUser report back through onTokenRefreshed after
 * sign-up.
 */
public class RegisterFragment  extends Fragment implements SessionTokenListener {
	/**
	 * Set in onAttach and cleared in onDetach. onTokenRefreshed checks it for null, so a detached
	 * fragment never reports "NEXT".
	 */
	private OnFragmentInteractionListener mListener;
	private static final String TAG = "RegisterFragment";
	private static final String ARG_MODE = "mode";
	private static final String ARG_SOCIAL_FIRSTNAME = "FIRST";//social login first name
	private static final String ARG_SOCIAL_LASTNAME = "LAST";
	private static final String ARG_SOCIAL_EMAIL = "EMAIL";
	private static final String ARG_SOCIAL_PASSWORD = "PWD";
	public static final String MODE_CREATE = "C";
	public static final String MODE_SETTINGS = "S";
	/**
	 * Holds MODE_CREATE or MODE_SETTINGS from the arguments. onResume and validateForm only test
	 * for MODE_SETTINGS, so any other value, null included, behaves as create mode.
	 */
	public String mode;
	/**
	 * The social fields are filled only when newInstance got a non-null email. A non-null
	 * socialEmail is the social sign-up test: onCreateView uses it to hide fields and saveUser
	 * uses it to set the "sociallogin" flag.
	 */
	String socialFirstName;
	String socialLastName;
	String socialEmail;
	String socialPassword;
	/**
	 * Taken at the end of onCreateView. Events within 1000 ms of it come from the form filling
	 * itself, so they don't set hasChanged.
	 */
	private long screenShown;
	/**
	 * Stays false until an edit or selection arrives more than a second after the view was built.
	 * Until then an untouched form can't be submitted, even when it is valid.
	 */
	private boolean hasChanged = false;

	/**
	 * The social values go into the arguments only when email is non-null; first name, last name
	 * and password are stored as given, even if null. A null email gives the manual-entry form.
	 */
	public static RegisterFragment newInstance(String mode, String fname, String lname, String email, String pwd) {
		RegisterFragment fragment = new RegisterFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MODE, mode);
		if (email != null) {
			args.putString(ARG_SOCIAL_FIRSTNAME, fname);
			args.putString(ARG_SOCIAL_LASTNAME, lname);
			args.putString(ARG_SOCIAL_EMAIL, email);
			args.putString(ARG_SOCIAL_PASSWORD, pwd);
		} else {
			args.remove(ARG_SOCIAL_FIRSTNAME);
			args.remove(ARG_SOCIAL_LASTNAME);
			args.remove(ARG_SOCIAL_EMAIL);
			args.remove(ARG_SOCIAL_PASSWORD);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w(TAG, "onCreate()");
		// Arguments are null when the fragment is built directly instead of through newInstance.
		// mode then stays null, which means create behaviour.
		if (getArguments() != null) {
			mode = getArguments().getString(ARG_MODE);
			socialFirstName = getArguments().getString(ARG_SOCIAL_FIRSTNAME);
			socialLastName = getArguments().getString(ARG_SOCIAL_LASTNAME);
			socialEmail = getArguments().getString(ARG_SOCIAL_EMAIL);
			socialPassword = getArguments().getString(ARG_SOCIAL_PASSWORD);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register, container, false);

		// Load the Province Spinner
		Spinner splist = (Spinner) view.findViewById(R.id.provinceSpinner);
		// Other methods cast the selected items to SpinnerItem and read their id, so the adapter
		// built here must hold SpinnerItem objects.
		Utilities.loadSpinner(getActivity(), getResources(), splist, R.array.provinces_array);

		final Spinner howHearSpinner = (Spinner) view.findViewById(R.id.howHearSpinner);
		Utilities.loadSpinner(getActivity(), getResources(), howHearSpinner, R.array.how_hear_array);

		Button cancelButton = (Button) view.findViewById(R.id.backButton);
		cancelButton.setOnClickListener(new OneClickListener() {
			@Override
			public void onOneClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		// One watcher is shared by every form field, so any edit revalidates the whole form rather
		// than only the field that changed.
		final TextWatcher textWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				//the form gets validated when first created. Don't count that as a change.
				if ((System.currentTimeMillis() - screenShown) > 1000)
					hasChanged = true;

				validateForm();
			}
			public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void  onTextChanged(CharSequence s, int start, int before, int count) {}
		};

		EditText firstNameText = (EditText) view.findViewById(R.id.firstNameText);
		EditText lastNameText = (EditText) view.findViewById(R.id.lastNameText);
		EditText emailText = (EditText) view.findViewById(R.id.emailText);
		EditText passwordText = (EditText) view.findViewById(R.id.passwordText);
		View passwordLayout = view.findViewById(R.id.passwordLayout);
		EditText howHearText = (EditText) view.findViewById(R.id.howHearText);

		// In social mode the fields are filled with the sign-in values and then hidden.
		// validateForm still sees non-empty name, email and password, so the user only has to pick
		// province and referral.
		if (socialEmail != null) {
			firstNameText.setText(socialFirstName);
			lastNameText.setText(socialLastName);
			emailText.setText(socialEmail);
			passwordText.setText(socialPassword);
			firstNameText.setVisibility(View.GONE);
			lastNameText.setVisibility(View.GONE);
			emailText.setVisibility(View.GONE);
			passwordLayout.setVisibility(View.GONE);
		} else {
			firstNameText.setVisibility(View.VISIBLE);
			lastNameText.setVisibility(View.VISIBLE);
			emailText.setVisibility(View.VISIBLE);
			passwordLayout.setVisibility(View.VISIBLE);
			firstNameText.setText("");
			lastNameText.setText("");
			emailText.setText("");
			passwordText.setText("");
		}

		// The watchers are attached only after the setText calls above. Otherwise those fills
		// would run validateForm while getView() still returns null, before this method has
		// returned the view.
		firstNameText.addTextChangedListener(textWatcher);
		lastNameText.addTextChangedListener(textWatcher);
		emailText.addTextChangedListener(textWatcher);
		passwordText.addTextChangedListener(textWatcher);
		passwordText.addTextChangedListener(textWatcher);
		howHearText.addTextChangedListener(textWatcher);

		splist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				//the form gets validated when first created. Don't count that as a change.
				if ((System.currentTimeMillis() - screenShown) > 1000)
					hasChanged = true;
				validateForm();
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});

			final View howHearLayout = view.findViewById(R.id.howHearLayout);
			howHearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					//the form gets validated when first created. Don't count that as a change.
					if ((System.currentTimeMillis() - screenShown) > 1000)
						hasChanged = true;
					validateForm();
					// Only the last option shows the free text field
					if (position == (howHearSpinner.getCount()-1)) {
						howHearLayout.setVisibility(View.VISIBLE);
					} else {
						howHearLayout.setVisibility(View.GONE);
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {}
			});

		// Set last so that spinner selection callbacks, which fire after the first layout, fall
		// inside the one-second grace window.
		screenShown = System.currentTimeMillis();

		return view;
	}

	@Override
	public void onResume() {
		Log.w(TAG, "onResume()");
		super.onResume();
		final View view = getView();

		// Settings mode swaps the create button for the save button, hides the marketing checkbox
		// and terms, and fills the form from "prefs". The checkbox visibility set here is what
		// saveUserToOracle later uses to tell the modes apart.
		if (MODE_SETTINGS.equals(mode)) {
			((Button)view.findViewById(R.id.createAccountButton)).setVisibility(View.GONE);
			Button b = (Button)view.findViewById(R.id.saveButton);
			b.setVisibility(View.VISIBLE);
			view.findViewById(R.id.editHeader).setVisibility(View.VISIBLE);
			view.findViewById(R.id.welcomeHeader).setVisibility(View.GONE);
			((CheckBox) view.findViewById(R.id.checkMarketing)).setVisibility(View.GONE);
			view.findViewById(R.id.terms).setVisibility(View.GONE);
			EditText email = (EditText) view.findViewById(R.id.emailText);
			email.setVisibility(View.GONE);

			Spinner spinner = (Spinner) view.findViewById(R.id.provinceSpinner);
			EditText fNameText = (EditText) view.findViewById(R.id.firstNameText);
			EditText lNameText = (EditText) view.findViewById(R.id.lastNameText);
			EditText passwordText = (EditText) view.findViewById(R.id.passwordText);
			View passwordLayout = view.findViewById(R.id.passwordLayout);
			Spinner howHearSpinner = (Spinner) view.findViewById(R.id.howHearSpinner);
			EditText howHearText = (EditText) view.findViewById(R.id.howHearText);

			final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);

			// "referral_source" may hold an int or a String. getString on an int value throws
			// ClassCastException, so the catch reads the int and turns it into text; a stored 3
			// becomes "3", which matches a spinner id.
			String which = "";
			try {
				which = sharedPreferences.getString("referral_source", "");
				Log.w(TAG, "SETTINGS_REFERRAL_SOURCE is String: " + which);
			} catch (Exception e) {
				int rs = sharedPreferences.getInt("referral_source", 0);
				Log.w(TAG, "SETTINGS_REFERRAL_SOURCE is INT: " + rs);
				which = rs+"";//built-in toString
			}
			Utilities.setSpinnerSelected(spinner, sharedPreferences.getString("custom:province", ""));
			Utilities.setSpinnerSelected(howHearSpinner, which);
			fNameText.setText(sharedPreferences.getString("given_name", ""));
			lNameText.setText(sharedPreferences.getString("family_name", ""));
			// Email is filled even though it is hidden, because validateForm requires a non-empty
			// email in both modes.
			email.setText(sharedPreferences.getString("email", ""));
			passwordText.setText(sharedPreferences.getString("password", ""));
			howHearText.setText(sharedPreferences.getString("referral_source_other", ""));

			//hide name, email and password for social login
			if (sharedPreferences.getBoolean("sociallogin", false)) {
				fNameText.setVisibility(View.GONE);
				lNameText.setVisibility(View.GONE);
				email.setVisibility(View.GONE);
				passwordLayout.setVisibility(View.GONE);
			}

			// The setText calls above fire the text watcher, which runs validateForm. This call
			// forces both buttons off again, so the refilled form always starts disabled.
			disableNextButton();
		} else {
			final MainActivity mainActivity = (MainActivity) getActivity();
			Resources resources = getResources();
			// Make terms and privacy linkable
			TextView terms = (TextView) view.findViewById(R.id.terms);
			terms.setText(Html.fromHtml(resources.getString(R.string.register_terms)));
			// LinkHandler receives link taps as messages, and the tapped span's URL decides which
			// page opens.
			LinkMovementMethodExt lmm = (LinkMovementMethodExt) LinkMovementMethodExt.getInstance(new LinkHandler(mainActivity), URLSpan.class);
			terms.setMovementMethod(lmm);
		}

		Typeface typeFace = ResourcesCompat.getFont(getActivity(), R.font.gotham_book);
		((EditText) view.findViewById(R.id.passwordText)).setTypeface(typeFace);
		((TextInputLayout) view.findViewById(R.id.passwordLayout)).setTypeface(typeFace);

		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	/**
	 * Checks the email format and the network first; either failure shows a toast and leaves the
	 * form as it was. It then tests whether the account exists by signing in with a deliberately
	 * wrong password, so the answer arrives in onFailure.
	 */
	private void registerUser() {
		Log.w(TAG, "--------- registerUser()");
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		// Reset the welcome flag
		editor.putBoolean("welcome_visited", false);
		editor.apply();//apply now, before the background user check starts

		View view = getView();
		MainActivity activity = (MainActivity) getActivity();
		Resources resources = getResources();

		// Login/Password
		EditText email = (EditText) view.findViewById(R.id.emailText);
		// This is the field's live Editable, turned into a String only when the background check
		// calls back. Text typed in the meantime is what signUp receives.
		final CharSequence signUpEmail = email.getText();

		if (!isValidEmail(signUpEmail)) {
			Utilities.showToast(resources.getString(R.string.register_err_email), activity);
			return;
		}

		if (!Utilities.isNetworkAvailable(activity)) {
			Utilities.showToast(resources.getString(R.string.network_general_error), activity);
			return;
		}

		// First check to see if this email address is already registered
		CognitoUser signInUser = activity.getCognitoUser(signUpEmail.toString());
		signInUser.getSessionInBackground(new AuthenticationHandler() {
			@Override
			public void onSuccess(CognitoUserSession userSession, CognitoDevice device) {
			}
			@Override
			public void getAuthenticationDetails(AuthenticationContinuation continuation, String UserId) {
				// Pass wrong password to ensure no side effects of logging in are hit
				AuthenticationDetails authenticationDetails = new AuthenticationDetails(UserId, "wrongpasswordforcheckingUserExists",null);
				continuation.setAuthenticationDetails(authenticationDetails);
				continuation.continueTask();
			}
			@Override
			public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
			}
			@Override
			public void authenticationChallenge(ChallengeContinuation continuation) {
			}
			@Override
			public void onFailure(Exception e) {
				// Checking the error to see if it is a unknown user error
				Log.w(TAG, "User check result: " + e.toString());
				// Example: an unused email gives UserNotFoundException and goes on to signUp. An
				// existing one gives NotAuthorizedException and the "exists" toast. Any other
				// failure, such as a network error, gives the general toast.
				if(e instanceof UserNotFoundException) {
					// This is what we want, ie no user exists with this email, we can proceed
					signUp(signUpEmail.toString());
				}
				else if (e instanceof NotAuthorizedException) {
					// Incorrect password supplied, but that means user exists
					Log.w(TAG, "This account already exists!");
					Utilities.showToast(getResources().getString(R.string.register_err_exists), getActivity());
				}
				else {
					Utilities.showToast(getResources().getString(R.string.register_error_general), getActivity());
				}
			}
		});
	}

	// Create New User
	private void signUp(final String email) {
		// Gather data from fields
		View view = getView();
		// Reads every field again from the current view rather than taking the values registerUser
		// validated; only the email is passed in.
		final CheckBox marketingCheck = (CheckBox) view.findViewById(R.id.checkMarketing);
		final String firstName = ((EditText) view.findViewById(R.id.firstNameText)).getText().toString();
		final String lastName = ((EditText) view.findViewById(R.id.lastNameText)).getText().toString();
		final String password = ((EditText) view.findViewById(R.id.passwordText)).getText().toString();

		Spinner sp_province = (Spinner) view.findViewById(R.id.provinceSpinner);
		// A province item must be selected. Its id, not its displayed label, is what gets sent and
		// stored.
		SpinnerItem si = (SpinnerItem) sp_province.getSelectedItem();
		final String province = si.id;

		// Store these attributes in Cognito User pool
		String locale = Locale.getDefault().getLanguage();

		//get "How Did you hear about us?" value
		Spinner howHearSpinner = (Spinner) view.findViewById(R.id.howHearSpinner);
		String howHeardAboutUs = ((SpinnerItem)howHearSpinner.getSelectedItem()).id;
		//get value from text box
		EditText howHearText = (EditText) view.findViewById(R.id.howHearText);
		String howHeardAboutUsOther = howHearText.getText().toString();

		CognitoUserAttributes userAttributes = new CognitoUserAttributes();
		userAttributes.addAttribute("given_name", firstName);
		userAttributes.addAttribute("family_name", lastName);
		userAttributes.addAttribute("email", email);
		userAttributes.addAttribute("custom:province", province);
		userAttributes.addAttribute("custom:lang", locale);
		String marketing_status;
		// The checkbox becomes the text "1" or "0" because addAttribute takes string values.
		if (marketingCheck.isChecked())
			marketing_status = "1";
		else
			marketing_status = "0";
		userAttributes.addAttribute("custom:marketing_optin", marketing_status);

		// Also store this info in the shared preferences
		MainActivity mainActivity = (MainActivity) getActivity();
		SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Only the given name and referral values are cached locally here. saveUser later compares
		// the form against these cached values to decide what changed.
		editor.putString("given_name", firstName);
		editor.putString("referral_source", howHeardAboutUs);
		editor.putString("referral_source_other", howHeardAboutUsOther);
		editor.apply();

		// Callback handler for asynchronous call to sign up a new user.
		SignUpHandler signupCallBack = new SignUpHandler() {

			public void onSuccess(CognitoUser user, boolean signUpConfirmationState,
				CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
				// Check signUpConfirmationState to see if the user is already confirmed
				if (signUpConfirmationState) {
					Log.w(TAG, user.toString() + " is confirmed.");
				} else {
					Log.w(TAG, user.toString() + " is NOT confirmed.");
				}
				// Whether or not Cognito reports the user as confirmed, this signs in at once with
				// the same email and password. The result comes back through onTokenRefreshed on
				// this fragment.
				Network.loginCognitoUser((MainActivity) getActivity(), email, password, RegisterFragment.this);
			}
			public void onFailure(Exception e) {
				// There was an error during the sign up call, need to capture the cause and keep user on this fragment
				String errorCause = e.toString();
				Log.w(TAG, "Sign up error: " + errorCause);

				Resources resources = getResources();
			  	// The password-rules toast needs both substrings to appear after the start of
			  	// e.toString(); any other error gets the general toast. The user stays on this
			  	// fragment either way.
			  	if ((errorCause.indexOf("satisfy constraint") > 0) && (errorCause.indexOf("password") > 0)) {
					Utilities.showToast(resources.getString(R.string.register_password_requirements), getActivity());
				} else {
					Utilities.showToast(resources.getString(R.string.register_error_general), getActivity());
				}
			}
		};

		ClientConfiguration config = new ClientConfiguration();
		// A new pool object is built for each sign-up from MainActivity's pool constants, with a
		// default ClientConfiguration.
		CognitoUserPool userPool = new CognitoUserPool(getActivity(), MainActivity.COGNITO_POOL_ID, MainActivity.COGNITO_POOL_CLIENTID, MainActivity.COGNITO_POOL_CLIENT_SECRET, config);
		// Sign-up the user
		userPool.signUpInBackground(email, password, userAttributes, null, signupCallBack);
	}

	/**
	 * Compares each field with its cached "prefs" value and writes and sends to Cognito only the
	 * ones that changed; custom:lang is sent every time. All local edits share one editor and are
	 * applied once at the end, after the Network calls have been started.
	 */
	private void saveUser() {
		Log.w(TAG, "saveUser");
		MainActivity mainActivity = (MainActivity) getActivity();

		View view = getView();

		// Gather data from fields
		final String firstName = ((EditText) view.findViewById(R.id.firstNameText)).getText().toString();
		final String lastName = ((EditText) view.findViewById(R.id.lastNameText)).getText().toString();

		Spinner sp_province = (Spinner) view.findViewById(R.id.provinceSpinner);
		SpinnerItem si = (SpinnerItem) sp_province.getSelectedItem();
		final String province = si.id;

		EditText passwordText = (EditText) view.findViewById(R.id.passwordText);
		final String password = passwordText.getText().toString();//Note that we are not gettin the password as char seq because we need to compare it below

		//get "How Did you hear about us?" value
		Spinner howHearSpinner = (Spinner) view.findViewById(R.id.howHearSpinner);
		String howHeardAboutUs = ((SpinnerItem)howHearSpinner.getSelectedItem()).id;
		//get value from text box
		EditText howHearText = (EditText) view.findViewById(R.id.howHearText);
		String howHeardAboutUsOther = howHearText.getText().toString();

		// Read current values from shared preferences;
		SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String preFirst = sharedPreferences.getString("given_name", "");
		String preLast = sharedPreferences.getString("family_name", "");
		String preProvince = sharedPreferences.getString("custom:province", "");
		String prePassword = sharedPreferences.getString("password", "");
		int preIntHow;
		String preHow = "";
		// Same int-or-String fallback as in onResume, so the comparison below works against either
		// stored form.
		try {
			preHow = sharedPreferences.getString("referral_source", "");
		} catch (Exception e) {
			preIntHow = sharedPreferences.getInt("referral_source", 0);
			preHow = preIntHow+"";//built-in toString
		}
		String preHowOther = sharedPreferences.getString("referral_source_other", "");

		SharedPreferences.Editor editor = sharedPreferences.edit();

		//Remember that this is a social login account
		if (socialEmail != null) {
			editor.putBoolean("sociallogin", true);
		}

		//Password change
		if (!password.equals(prePassword)) {
			Log.w(TAG, "password changed...");

			// Example: a 5-character new password shows the requirements toast and is neither
			// stored nor sent. The other changed fields below are still saved, and the save
			// handler still pops the back stack.
			if (password.length() < 6) {
				Resources resources = getResources();
				Utilities.showToast(resources.getString(R.string.register_password_requirements), mainActivity);
			} else {
				// Save in shared pref
				editor.putString("password", password);

				// Save to Cognito, no need to really handle response of this
				Network.changeCognitoPassword(mainActivity, prePassword, password);
			}
		}

		// Check for changes in attributes we care about and update cognito if needed
		if (!firstName.equals(preFirst)) {
			editor.putString("given_name", firstName);
			Network.saveCognitoAttribute(mainActivity, "given_name", firstName);
		}

		if (!lastName.equals(preLast)) {
			editor.putString("family_name", lastName);
			Network.saveCognitoAttribute(mainActivity, "family_name", lastName);
		}

		if (!province.equals(preProvince)) {
			editor.putString("custom:province", province);
			Network.saveCognitoAttribute(mainActivity, "custom:province", province);
		}

		// The referral values are only cached locally here and are not sent to Cognito; they reach
		// the remote side through saveUserToOracle.
		if (!howHeardAboutUs.equals(preHow)) {
			editor.putString("referral_source", howHeardAboutUs);
		}

		if (!howHeardAboutUsOther.equals(preHowOther)) {
			editor.putString("referral_source_other", howHeardAboutUsOther);
		}

		String language = MainApplication.lang;
		// Always refresh the language attribute in case it was set wrong before
		Network.saveCognitoAttribute(mainActivity, "custom:lang", language);
		editor.apply();

		// Also update Oracle if needed for correctness
		saveUserToOracle(mainActivity);
	}

	/**
	 * Null or empty input returns false without running the pattern. Anything else must match
	 * Android's EMAIL_ADDRESS pattern in full, because matches() is used rather than find().
	 */
	public static final boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Success needs both a token and an attached activity. The listener call and saveUserToOracle
	 * run on the UI thread because saveUserToOracle reads views. If the fragment is detached the
	 * result is dropped silently; otherwise the failure is logged and shown with the exception
	 * text appended.
	 */
	public void onTokenRefreshed(String sessionToken, Exception e) {
		final MainActivity activity = (MainActivity)getActivity();
		if (sessionToken != null && activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (mListener != null) {
						mListener.onFragmentInteraction(RegisterFragment.this, "NEXT");
						saveUserToOracle(activity);
					}
				}
			});
			return;
		}
		if (activity == null) return;

		Log.w(TAG, "Post register Signin fail: " + e.toString());
		Resources resources = getResources();
		Utilities.showToast(resources.getString(R.string.login_err_general) + e.toString(), getActivity());
	}

	/**
	 * Builds the attribute map from the current view and sends it through
	 * Network.saveOracleAttributes and MainActivity.setSalesForceProperties. If either name is
	 * empty, nothing is sent at all.
	 */
	private void saveUserToOracle(MainActivity mainActivity) {
		Log.w(TAG, "saveUserToOracle");

		View view = getView();
		final CheckBox marketingCheck = (CheckBox) view.findViewById(R.id.checkMarketing);
		final String firstName = ((EditText) view.findViewById(R.id.firstNameText)).getText().toString();
		final String lastName = ((EditText) view.findViewById(R.id.lastNameText)).getText().toString();
		EditText emailText = (EditText) view.findViewById(R.id.emailText);
		final String email = emailText.getText().toString();

		//get "How Did you hear about us?" value
		Spinner sp_howHear = (Spinner) view.findViewById(R.id.howHearSpinner);
		String howHearCode = ((SpinnerItem)sp_howHear.getSelectedItem()).id;
		//get value from text box
		EditText howHearText = (EditText) view.findViewById(R.id.howHearText);
		String howHearOther = howHearText.getText().toString();

		if(firstName.length() > 0 && lastName.length() > 0){
			Spinner sp_provinceX = (Spinner) view.findViewById(R.id.provinceSpinner);
			SpinnerItem siX = (SpinnerItem) sp_provinceX.getSelectedItem();
			String provinceCode = siX.id;

			//build the list of attributes to save
			HashMap<String, Object> userInfo = new HashMap<>();

			//Send these every time
			userInfo.put("last_login_date", Utilities.toISODate(new Date()));
			userInfo.put("email", email);
			userInfo.put("given_name", firstName);
			userInfo.put("family_name", lastName);
			// Example: a selected "QC" is sent as 14.
			userInfo.put("province", getOracleProvinceCode(provinceCode));
			userInfo.put("operating_system",1700);//1700 is android
			// The referral id must be numeric text for parseInt. An empty id leaves the key out
			// instead of sending 0.
			if (howHearCode.length() > 0) userInfo.put("referral_source", Integer.parseInt(howHearCode));
			userInfo.put("referral_source_other", howHearOther);
			// Any failure while reading the package info is swallowed, and date_installed is
			// simply left out of the map.
			try {
				MainActivity mainActivity2 = (MainActivity) getActivity();
				PackageInfo packageInfo = mainActivity2.getPackageManager().getPackageInfo(mainActivity2.getApplicationContext().getPackageName(), 0);
				long firstInstallTime = packageInfo.firstInstallTime;
				userInfo.put("date_installed", Utilities.toISODate(new Date(firstInstallTime)));
				Log.w(TAG, "======== date installed: " + Utilities.toISODate(new Date(firstInstallTime)));
			} catch (Exception ignored) {}

			// Send these if we are not in edit mode
			if (marketingCheck.getVisibility() == View.VISIBLE) {
				Log.w(TAG, "not in edit mode, record marketing...");
				userInfo.put("canon_coach_marketing", marketingCheck.isChecked());
				userInfo.put("profile_created_date", Utilities.toISODate(new Date()));
			}

			// Send to Oracle for persistence
			Network.saveOracleAttributes(mainActivity, userInfo);
			// Also send these to SalesForce Marketing Cloud
			mainActivity.setSalesForceProperties(userInfo);
		}
	}

	/**
	 * Matches exact, case-sensitive two-letter ids to fixed integers. "ON" gives 12, while "on",
	 * an empty string or any unlisted id falls through to 17; a null id throws from equals.
	 */
	public static int getOracleProvinceCode(String id) {
		if (id.equals("AB"))
			return 5;
		if (id.equals("BC"))
			return 6;
		if (id.equals("MB"))
			return 7;
		if (id.equals("NB"))
			return 8;
		if (id.equals("NT"))
			return 9;
		if (id.equals("NL"))
			return 10;
		if (id.equals("NS"))
			return 11;
		if (id.equals("ON"))
			return 12;
		if (id.equals("PE"))
			return 13;
		if (id.equals("QC"))
			return 14;
		if (id.equals("SK"))
			return 15;
		if (id.equals("YT"))
			return 16;
		return 17;
	}

	// ----------------- Validation --------------------------------------------------------------------------------------------------


	private boolean validateForm() {
		// Needs non-empty first name, last name, password, email and province id, plus a referral
		// id outside settings mode. It switches the buttons as a side effect and also returns the
		// validity.
		Log.w(TAG, "validateForm() " + hasChanged);
		View view = getView();
		// Login/Password
		final String firstName = ((EditText) view.findViewById(R.id.firstNameText)).getText().toString();
		final String lastName = ((EditText) view.findViewById(R.id.lastNameText)).getText().toString();
		final String password = ((EditText) view.findViewById(R.id.passwordText)).getText().toString();
		final String email = ((EditText) view.findViewById(R.id.emailText)).getText().toString();
		Spinner sp_province = (Spinner) view.findViewById(R.id.provinceSpinner);
		SpinnerItem si = (SpinnerItem) sp_province.getSelectedItem();
		final String province = si.id;

		//get "How Did you hear about us?" value
		Spinner howHearSpinner = (Spinner) view.findViewById(R.id.howHearSpinner);
		String howHeardAboutUs = ((SpinnerItem)howHearSpinner.getSelectedItem()).id;

		// Example: in create mode with everything filled but a referral id of "", the form is
		// invalid and the buttons stay off. The same form in settings mode is valid and the button
		// turns on once hasChanged is true.
		boolean valid = false;
		// If anything is empty, next button is disabled, otherwise
		if (((firstName.length() > 0) && (lastName.length() > 0)) &&
			(password.length() > 0) && (email.length() > 0) && (province.length() > 0)) {
			if ((howHeardAboutUs.length() > 0) || MODE_SETTINGS.equals(mode)) {
				valid = true;
			}
		}

		//Don't enable the button until the user makes some changes to the data. Otherwise we don't do anything (no need to press the button)
		if (valid && hasChanged) {
			enableNextButton();
		} else {
			disableNextButton();
		}

		return valid;
	}

	/**
	 * Gives both the create and the save button the active background and a fresh click handler,
	 * replacing any earlier listener. Because validateForm calls this on every qualifying change,
	 * the handlers are rebuilt many times.
	 */
	private void enableNextButton() {
		View view = getView();
		Resources resources = getResources();
		Button b = (Button)view.findViewById(R.id.createAccountButton);
		Drawable dr = resources.getDrawable(R.drawable.grey_button_selector);
		b.setBackground(dr);
		b.setOnClickListener(new OneClickListener() {
			@Override
			public void onOneClick(View v) {
				registerUser();
			}
		});

		b = (Button)view.findViewById(R.id.saveButton);
		dr = resources.getDrawable(R.drawable.grey_button_selector);
		b.setBackground(dr);
		b.setOnClickListener(new OneClickListener() {
			@Override
			public void onOneClick(View v) {
				// saveUser only starts its Network calls and the local apply, so the fragment
				// leaves the back stack without waiting for them to finish.
				saveUser();
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
	}

	/**
	 * Removing the listeners, and not just the colour change, is what stops taps on the disabled
	 * buttons from doing anything.
	 */
	private void disableNextButton() {
		Resources resources = getResources();
		Button b = (Button)getView().findViewById(R.id.createAccountButton);
		b.setBackgroundColor(resources.getColor(R.color.dark_gray));
		b.setOnClickListener(null);
		b = (Button)getView().findViewById(R.id.saveButton);
		b.setBackgroundColor(resources.getColor(R.color.dark_gray));
		b.setOnClickListener(null);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Fails fast at attach time, so later code can rely on mListener holding a listener
		// whenever the fragment is attached.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener)context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * The class is static and holds the activity only through a WeakReference, so pending messages
	 * don't keep the activity alive. If the activity is gone, a tap is only logged.
	 */
	private static class LinkHandler extends Handler {
		private final WeakReference<MainActivity> activityRef;

		public LinkHandler(MainActivity activity) {
			activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// 100 is the link click message
			if (msg.what == 100) {
				// msg.obj must be an array of the spans at the tapped text. Entries that are not
				// URLSpan are ignored, and each URLSpan opens a page.
				Object[] tags = (Object[]) msg.obj;
				for (Object tag : tags) {
					if (tag instanceof URLSpan) {
						final String url = ((URLSpan) tag).getURL();
						Log.w(TAG, "-------Click " + url);
						MainActivity activity = activityRef.get();
						if (activity != null) {
							Resources resources = activity.getResources();
							if (url.indexOf("privacy") >= 0) {
								activity.showWebPage(resources.getString(R.string.settings_privacy),
											"file:///android_asset/privacy_" + MainApplication.lang + ".html");
							} else {
								activity.showWebPage(resources.getString(R.string.settings_terms),
											"file:///android_asset/terms_" + MainApplication.lang + ".html");
							}
						} else {
							Log.w(TAG, "activity is null in Link Handler!");
						}
					}
				}
			}
		}
	}
}
