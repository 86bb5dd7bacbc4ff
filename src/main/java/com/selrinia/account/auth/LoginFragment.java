package com.selrinia.account.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selrinia.account.AnalyticsHelper;
import com.selrinia.account.R;
import com.selrinia.account.backend.AccountsApi;
import com.selrinia.account.backend.ErrorHelper;

import se.code77.jq.Value;

public class LoginFragment extends SelriniaIPFragment
{
	public static final String TAG = "Login";

	//Buttons associated with the fragment
	private Button mLoginButton;

	/**
	 * args may carry EMAIL to prefill the email field.
	 */
	public static LoginFragment newInstance(Bundle args)
	{
		LoginFragment f = new LoginFragment();
		f.setArguments(args);
		return f;
	}

	@Nullable
	@Override
	public View fragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container)
	{
		//inflates the fragment's layout (layout/fragment_login.xml) with Splash image
		final View view = createScrollableContainer(inflater, container, R.layout.fragment_login, true);

		EditText et = view.findViewById(R.id.email_address);
		// Arguments are optional here. The text is set before addField, so the watcher does not
		// fire for it.
		Bundle b = getArguments();
		if(b!= null)
		{
			et.setText(getArguments().getString(SelriniaIPFragment.EMAIL));
		}

		addField(SelriniaIPFragment.EMAIL, et);
		addField(SelriniaIPFragment.PASSWORD, view.findViewById(R.id.password));

		mLoginButton = view.findViewById(R.id.login_button);

		//Button setup and onclick actions
		mLoginButton.setOnClickListener(v -> onLoginClicked());

		view.findViewById(R.id.new_user_button).setOnClickListener(v -> registerUser());

		view.findViewById(R.id.forgot_password_button).setOnClickListener(v -> forgottenPassword());

		return view;
	}

	@Override
	public void onDestroyView()
	{
		//Removes the click listeners of the buttons
		mLoginButton.setOnClickListener(null);

		View view = getView();
		view.findViewById(R.id.new_user_button).setOnClickListener(null);
		view.findViewById(R.id.forgot_password_button).setOnClickListener(null);
		super.onDestroyView();
	}

	@Override
	protected void validateInput()
	{
		displayError(false, 0);     //no error has been detected
		// Login stays disabled until both email and password are non-blank.
		mLoginButton.setEnabled(allFieldsPresent());
	}

	@Override
	protected void onDoneClicked()
	{
		onLoginClicked();
	}

	/**
	 * Sends the login request to the backend services.
	 *
	 * If RequiresMfa returns true, a new Fragment is replaced and information from LoginFragment
	 * is stored such as email and session key.
	 */
	public void onLoginClicked()
	{
		displayError(false, 0);
		hideIME();

		final String email = getTextValue(EMAIL);
		final String password = getTextValue(PASSWORD);

		// Disabled for the duration of the request and re-enabled only on failure; on success this
		// fragment is replaced or the activity finishes.
		mLoginButton.setEnabled(false);     //prevents users from spamming the button

		AccountsApi.login(getActivity(), new AccountsApi.Login.Request(email, password))
		.then(response ->
		{
			// Shown even when a second MFA step is still needed.
			Toast.makeText(getActivity(), R.string.login_successful, Toast.LENGTH_LONG).show();

			if (response.requiresMfa())
			{
				// The MFA request needs both the email and the session from this reply.
				Fragment f = MFAFragment.newInstance(email, response.session);
				getFragmentManager().beginTransaction().replace(R.id.mainContainer, f).commit();
			}
			else
			{
				finishResolved(response.user, response.accessToken, response.refreshToken);
			}
			return Value.VOID;
		})
		.fail(e ->
		{
			mLoginButton.setEnabled(true);
			parseError(e);
			return Value.VOID;
		})
		.done();
	}

	//Overrides the default error message for LoginFragment with more specific email based statement
	@Override
	protected void processError(AccountsApi.AccountsError rawError)
	{
		// Codes 406 to 408 all show invalid_email and log login_failed. Other codes go to the
		// shared mapping. A missing error part shows login_problem.
		if(rawError!= null && rawError.error != null) {
			switch (rawError.error.code) {
				case ErrorHelper.INVALID_PASSWORD:
				case ErrorHelper.INVALID_CREDENTIALS:
				case ErrorHelper.UNKNOWN_USER:
					displayError(true, R.string.invalid_email);
					AnalyticsHelper.sendEvent("login_failed");
					break;
				default:
					//all other codes are handled by the SelriniaIPFragment super class
					super.processError(rawError);
					break;
			}
		}else{
			displayError(true, R.string.login_problem);
			AnalyticsHelper.sendEvent("login_failed");
		}
	}

	/**
	 * Starts the RegisterUserFragment that takes care of the user registering his account on Selrinia's backend
	 */
	public void registerUser()
	{
		Fragment f = new RegisterUserFragment();
		// On the back stack, so back returns to the login screen.
		getFragmentManager().beginTransaction().replace(R.id.mainContainer, f).addToBackStack("login").commit();
	}

	/**
	 * Starts the LostPasswordFragment that lets the user reset his password
	 */
	public void forgottenPassword()
	{
		Bundle args = new Bundle();
		// The email currently typed, trimmed, prefills the reset form.
		args.putString(EMAIL, getTextValue(EMAIL));     //allows to put the user's email in the reset password data form

		Fragment f = LostPasswordFragment.newInstance(args);
		getFragmentManager().beginTransaction().replace(R.id.mainContainer, f).addToBackStack("login").commit();
	}
}
