package com.selrinia.account.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.selrinia.account.R;
import com.selrinia.account.backend.AccountsApi;
import com.selrinia.cm.task.TaskHandler;
import com.selrinia.cm.ui.task.ActivityTaskHandler;

import se.code77.jq.Value;

/**
 * Second login step: the user enters a security code for the session returned by a login that
 * required MFA.
 */
public class MFAFragment extends SecurityCodeBaseFragment {
	public static final String TAG = "MFAFragment";

	private String mEmail;
	private String mSession;

	public static MFAFragment newInstance(String email, String session)
	{
		MFAFragment f = new MFAFragment();
		Bundle b = new Bundle();
		//The session is used by the backend to identify the user session when an MFA is enabled on the account.
		b.putString(EMAIL, email);
		b.putString(SESSION, session);
		f.setArguments(b);
		return f;
	}

	@Override
    @Nullable
	public View fragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container)
    {
		Bundle args = getArguments();
		// Missing arguments become empty strings rather than null.
		mEmail = args.getString(EMAIL, "");
		mSession = args.getString(SESSION, "");

		final View view = createScrollableContainer(inflater, container, R.layout.fragment_toolbar_scrollable, true);

		//Inflates the security code layout into the scroll view
		replaceScrollableChild(inflater, R.layout.security_code);

		//In this fragment, we need to hide the 'resendCode' button.
		view.findViewById(R.id.resend_code_button).setVisibility(View.GONE);

		setupActionBar(view);

		return view;
    }

	@Override
	public void onDestroyView() {

		//Only used to remove the TextWatcher and OnEditorActionListener
		super.onDestroyView();
	}

	/**
	 * There is no submit action: the code is sent from validateInput once complete.
	 */
	@Override
	protected void onDoneClicked()
	{
		//Nothing to do here, the code is submitted from validateInput() once it is complete.
	}

	@Override
	protected void validateInput()
	{
		displayError(false, 0);

		// Runs on every text change, so the request is sent whenever the code is complete.
		if (securityCodeComplete())
		{
			AccountsApi.mfaLogin(getActivity(), new AccountsApi.Login.Mfa.Request(getSecurityCode(), mSession, mEmail))
			.then(response -> {
						Toast.makeText(getActivity(), R.string.login_successful, Toast.LENGTH_LONG).show();

						finishResolved(response.user, response.accessToken, response.refreshToken);
						return Value.VOID;
					}
			)
			.fail(e ->
			{
				parseError(e);
				return Value.VOID;
			})
			.done();
		}
	}

	/**
	 * Builds a task handler that shows a please-wait dialog with the given message.
	 */
	protected TaskHandler.RetryableTaskHandler<FragmentActivity> withDialog(String message)
	{
		return ActivityTaskHandler.with(getActivity()).withDialog().
				setTitle(R.string.dialog_title_please_wait).setMessage(message);
	}
}
