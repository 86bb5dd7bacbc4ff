package com.selrinia.account.auth;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.selrinia.account.AnalyticsHelper;
import com.selrinia.account.R;
import com.selrinia.account.backend.AccountsApi;

import se.code77.jq.Value;

/**
 * This fragment is part of the 2 step process to reset a user's password.
 * It allows the user to start the process by instructing the backend to reset the password
 * of the given email.
 *
 * This fragment is accessed from:
 *  - LoginFragment : getTextValue(EMAIL) from the Login Fragment is passed to EMAIL and then it opens this fragment.
 *
 * This LostPasswordFragment can go to :
 *  - UpdatePasswordFragment in case of success
 *
 * mTextWatcher is located in the main class SelriniaIPFragment.
 */
public class LostPasswordFragment extends SelriniaIPFragment
{
	private static final String TAG = "LostPassword";

	/**
	 * The bundle must carry a non-null EMAIL string, because fragmentCreateView calls isEmpty on
	 * it without a check.
	 */
	public static LostPasswordFragment newInstance(Bundle args)
	{
		LostPasswordFragment f = new LostPasswordFragment();
		f.setArguments(args);
		return f;
	}

	private Button mSubmitButton;

	@Nullable
	@Override
	public View fragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container)
	{
		final View view = createScrollableContainer(inflater, container, R.layout.fragment_toolbar_scrollable, true);
		// Must follow createScrollableContainer, which sets mScroller.
		replaceScrollableChild(inflater, R.layout.lost_password);

		setupActionBar(view);

		//Puts the email passed from LoginFragment into the field to help the user.
		EditText emailTV = view.findViewById(R.id.email_address);
		// Set before addField, so the watcher does not run for the prefilled email.
		emailTV.setText(getArguments().getString(SelriniaIPFragment.EMAIL));
		addField(SelriniaIPFragment.EMAIL, emailTV);

		//Button to go to next step
		mSubmitButton = view.findViewById(R.id.submit_button);
		mSubmitButton.setOnClickListener(v -> onSubmitClicked());
		// The initial state comes from the untrimmed argument; later changes use the trimmed check
		// in validateInput.
		mSubmitButton.setEnabled(!getArguments().getString(EMAIL).isEmpty());

		//Analytics
		AnalyticsHelper.sendEvent("password_forgotten");

		return view;
	}

	@Override
	public void onDestroyView()
	{
		mSubmitButton.setOnClickListener(null);
		super.onDestroyView();
	}

	@Override
	protected void validateInput()
	{
		displayError(false, 0);
		mSubmitButton.setEnabled(allFieldsPresent());
	}

	@Override
	protected void onDoneClicked()
	{
		onSubmitClicked();
	}


	/**
	 * Callback when the user clicks the submit button after entering his email.
	 * Sends the reset request; on success it takes the user to step 2, which is the UpdatePasswordFragment,
	 * if it fails it will display an error from RES/STRINGS.XML
	 */
	public void onSubmitClicked()
	{
		displayError(false, 0);
		hideIME();

		// Re-enabled only on failure, since success moves on to the next screen.
		mSubmitButton.setEnabled(false);        //prevents users from spamming the form

		final String email = getTextValue(EMAIL);
		AccountsApi.reset(getActivity(), new AccountsApi.Reset.Request(email))
				.then(response ->
				{
					// Replace the fragment and add it to back stack so back goes back to this view.
					getFragmentManager().beginTransaction().replace(R.id.mainContainer, UpdatePasswordFragment.newInstance(email)).addToBackStack(null).commit();
					return Value.VOID;
				})
				.fail(e ->
				{
                    Log.e(TAG, "AccountsError during reset: " + e.getMessage());

					mSubmitButton.setEnabled(true);
					parseError(e);      //Check Strings.xml for what errors are handled.
					return Value.VOID;
				})
				.done();
	}
}
