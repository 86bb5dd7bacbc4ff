/*
 * Confirms a newly registered account with the six-character code and lets the user ask for the
 * code again. newInstance stores the names, email and access token in the arguments, and
 * fragmentCreateView reads them back. Each edit of a code box calls validateInput, which sends the
 * confirm request as soon as six characters are present. A confirm response with an access token
 * finishes sign-in. One without an access token shows a dialog and sends the user to login with
 * the email filled in.
 */
package com.selrinia.account.auth;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.selrinia.account.AnalyticsHelper;
import com.selrinia.account.R;
import com.selrinia.account.backend.AccountsApi;
import com.selrinia.cm.auth.UserInfo;
import com.selrinia.cm.task.TaskHandler;
import com.selrinia.cm.ui.task.ActivityTaskHandler;

import se.code77.jq.Value;

public class SecurityCodeFragment extends SecurityCodeBaseFragment {

    public static final String TAG = "SecurityCode";

    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mAccessToken;

    public static SecurityCodeFragment newInstance(final String firstName, final String lastName, final String email, final String accessToken) {
        SecurityCodeFragment fragment = new SecurityCodeFragment();
        Bundle args = new Bundle();
        args.putString(FIRST_NAME, firstName);
        args.putString(LAST_NAME, lastName);
        args.putString(EMAIL, email);
        args.putString(ACCESS_TOKEN, accessToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View fragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container) {
        Bundle args = getArguments();
        // The empty-string defaults keep these fields non-null when an argument is absent.
        mFirstName = args.getString(FIRST_NAME, "");
        mLastName = args.getString(LAST_NAME, "");
        mEmail = args.getString(EMAIL, "");
        mAccessToken = args.getString(ACCESS_TOKEN, "");

        View view = createScrollableContainer(inflater, container, R.layout.fragment_toolbar_scrollable, true);
        replaceScrollableChild(inflater, R.layout.security_code);

        setupActionBar(view);
        // The resend listener is removed again in onDestroyView.
        view.findViewById(R.id.resend_code_button).setOnClickListener(v -> resendCode());

        AnalyticsHelper.sendEvent("security_code");

        return view;
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        view.findViewById(R.id.resend_code_button).setOnClickListener(null);
        super.onDestroyView();
    }

    private UserInfo getUserInfo() {
        return new UserInfo(mFirstName, mLastName, mEmail, null);
    }

    @Override
    protected void validateInput() {
        displayError(false, 0);
        // Confirmation fires on every change that leaves six characters, so no separate submit
        // button is needed.
        if (securityCodeComplete()) {
            // The access token from registration authorizes the confirm call.
            AccountsApi.confirm(getActivity(), new AccountsApi.Confirm.Request(getSecurityCode()), mAccessToken)
                    .then(confirmResponse -> {
                hideIME();
                if (confirmResponse.accessToken != null) {
                    // finishResolved receives the user together with both tokens from the
                    // response.
                    finishResolved(confirmResponse.user, confirmResponse.accessToken, confirmResponse.refreshToken);
                }
                else {
                    Log.e(TAG, "No access token returned");
                    AlertDialog.Builder dlg = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                    dlg.setTitle(R.string.registration_success);
                    dlg.setMessage(R.string.account_confirmed);
                    dlg.setPositiveButton(R.string.ok, (dialog, which) -> {
                        // popBackStack is asynchronous, so the count holds steady through the loop
                        // and one pop is queued per entry. This clears the stack before login
                        // replaces this screen.
                        for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
                            getFragmentManager().popBackStack();
                        }
                        final Bundle args = new Bundle();
                        // The email comes from the confirm response, not from the registration
                        // arguments.
                        args.putString(EMAIL, confirmResponse.user.email);
                        final LoginFragment fragment = LoginFragment.newInstance(args);
                        getFragmentManager().beginTransaction().replace(R.id.mainContainer, fragment, "login").commit();
                    });
                    dlg.show();
                }
                return Value.VOID;
            }).fail(error -> {
                parseError(error);
                return Value.VOID;
            }).done();
        }
    }

    protected TaskHandler.RetryableTaskHandler<FragmentActivity> withDialog(String message) {
        return ActivityTaskHandler.with(getActivity())
                .withDialog()
                .setTitle(R.string.dialog_title_please_wait)
                .setMessage(message);
    }

    public void resendCode() {
        displayError(false, 0);
        hideIME();
        // Resend uses the same registration access token, and on success it only shows a toast.
        AccountsApi.resend(getActivity(), mAccessToken).then(response -> {
            Toast.makeText(getActivity(), R.string.resend_request_sent, Toast.LENGTH_LONG).show();
            return Value.VOID;
        }).fail(error -> {
            parseError(error);
            return Value.VOID;
        }).done();
    }

    @Override
    protected void onDoneClicked() {
    }
}
