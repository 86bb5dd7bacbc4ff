/*
 * Sets a new password using the emailed code plus the new password typed twice. The email comes in
 * through the newInstance arguments and goes into the update request with the code and the
 * password. The change button is enabled only when all six code boxes and both password fields are
 * filled, and whether the passwords match is checked only on submit. On success it shows a toast,
 * clears the back stack and opens login with the email filled in.
 */
package com.selrinia.account.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.selrinia.account.AnalyticsHelper;
import com.selrinia.account.R;
import com.selrinia.account.backend.AccountsApi;

import se.code77.jq.Value;

public class UpdatePasswordFragment extends SecurityCodeBaseFragment {

    public static final String TAG = "UpdatePassword";

    private Button mChangePasswordButton;
    private String mEmail;

    public static UpdatePasswordFragment newInstance(String email) {
        UpdatePasswordFragment fragment = new UpdatePasswordFragment();
        Bundle args = new Bundle();
        args.putString(EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View fragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container) {
        Bundle args = getArguments();
        mEmail = args.getString(EMAIL, "");

        View view = createScrollableContainer(inflater, container, R.layout.fragment_toolbar_scrollable, true);
        replaceScrollableChild(inflater, R.layout.update_password);

        setupActionBar(view);
        addField(PASSWORD, view.findViewById(R.id.password));
        addField(PASSWORD2, view.findViewById(R.id.password2));
        mChangePasswordButton = view.findViewById(R.id.change_password_button);
        mChangePasswordButton.setOnClickListener(v -> onChangePasswordClicked());

        AnalyticsHelper.sendEvent("update_password");

        return view;
    }

    @Override
    public void onDestroyView() {
        mChangePasswordButton.setOnClickListener(null);
        super.onDestroyView();
    }

    @Override
    protected void validateInput() {
        // The code boxes' watcher calls this on every edit, so the button follows the code as it
        // is typed.
        mChangePasswordButton.setEnabled(securityCodeComplete() && allFieldsPresent());
    }


    @Override
    protected void onDoneClicked() {
        onChangePasswordClicked();
    }

    public void onChangePasswordClicked() {
        displayError(false, 0);
        hideIME();
        final String password = getTextValue(PASSWORD);
        // Unlike registration, no strength check runs here; only equality is checked before the
        // request.
        if (!password.equals(getTextValue(PASSWORD2))) {
            displayError(true, R.string.passwords_dont_match);
            return;
        }
        // The request carries the email, the code read from the six boxes and the new password.
        AccountsApi.Update.Request updateRequest = new AccountsApi.Update.Request(mEmail, getSecurityCode(), password);
        AccountsApi.update(getActivity(), updateRequest).then(updateResponse -> {
            Toast.makeText(getActivity(), R.string.password_change_successful, Toast.LENGTH_LONG).show();
            // One pop is queued per entry, since popBackStack is asynchronous and the count holds
            // steady through the loop.
            for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
                getFragmentManager().popBackStack();
            }
            final Bundle args = new Bundle();
            args.putString(EMAIL, mEmail);
            final LoginFragment loginFragment = LoginFragment.newInstance(args);
            getFragmentManager().beginTransaction().replace(R.id.mainContainer, loginFragment, "login").commit();
            return Value.VOID;
        }).fail(error -> {
            parseError(error);
            return Value.VOID;
        }).done();
    }
}
