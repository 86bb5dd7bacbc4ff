/*
 * Collects a new user's name, email and password, runs a reCAPTCHA check and registers the
 * account, then hands the entered details and the returned access token to the security-code
 * screen. fragmentCreateView builds the form and registers each input with the base class under a
 * key. validateInput recolors a password bar and enables the create button once every field has
 * content. Submitting checks that both passwords match and that the terms box is ticked before any
 * network call, then chains the captcha promise into the register call. A failure from either step
 * goes to parseError.
 */
package com.selrinia.account.auth;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.selrinia.account.AnalyticsHelper;
import com.selrinia.account.R;
import com.selrinia.account.backend.AccountsApi;
import com.google.android.gms.safetynet.SafetyNet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.code77.jq.JQ;
import se.code77.jq.Promise;
import se.code77.jq.Value;

public class RegisterUserFragment extends SelriniaIPFragment {

    public static final String TAG = "RegisterUser";

    private Button   mCreateAccountButton;
    private ProgressBar mProgressBar;
    private CheckBox mConfirmCheckBox;

    @Override
    @Nullable
    public View fragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View     view = createScrollableContainer(inflater, container, R.layout.fragment_toolbar_scrollable, false);
        replaceScrollableChild(inflater, R.layout.register);

        setupActionBar(view);
        mCreateAccountButton = view.findViewById(R.id.create_account_button);
        mProgressBar = view.findViewById(R.id.progress_password_strength);
        // The bar starts red; validateInput switches it between red and green as the password is
        // typed.
        mProgressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

        // The button stays disabled until validateInput finds every registered field present.
        mCreateAccountButton.setEnabled(false);
        mCreateAccountButton.setOnClickListener(v -> onCreateAccountClicked());

        mConfirmCheckBox = view.findViewById(R.id.legal_checkbox);

        addField(FIRST_NAME, view.findViewById(R.id.first_name));
        addField(LAST_NAME, view.findViewById(R.id.last_name));
        addField(EMAIL, view.findViewById(R.id.email_address));
        addField(PASSWORD, view.findViewById(R.id.password));
        addField(PASSWORD2, view.findViewById(R.id.password2));

        final TextView legalTextView = view.findViewById(R.id.legal_text);
        // LinkMovementMethod makes the links inside the legal text clickable.
        legalTextView.setMovementMethod(LinkMovementMethod.getInstance());

        AnalyticsHelper.sendEvent("register_user");

        return view;
    }

    @Override
    public void onDestroyView() {
        mCreateAccountButton.setOnClickListener(null);
        super.onDestroyView();
    }

    @Override
    protected void validateInput() {
        displayError(false, 0);

        String password = getTextValue(PASSWORD);
        // Progress follows the raw character count, and only the color reflects isValidPassword.
        // Strength does not gate submission, because the button depends only on allFieldsPresent.
        mProgressBar.setProgress(password.length());
        if (isValidPassword(password)) {
            mProgressBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        } else {
            mProgressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        }
        mCreateAccountButton.setEnabled(allFieldsPresent());
    }

    @Override
    protected void onDoneClicked() {
        onCreateAccountClicked();
    }

    public void onCreateAccountClicked() {
        displayError(false, 0);
        hideIME();

        final String password = getTextValue(PASSWORD);
        // The checks run in order with the mismatch first, so when both problems exist only the
        // mismatch message shows. Neither failing path contacts a server.
        if (!password.equals(getTextValue(PASSWORD2))) {
            displayError(true, R.string.passwords_dont_match);
            return;
        }

        if (!mConfirmCheckBox.isChecked()) {
            displayError(true, R.string.dont_agree_terms);
            return;
        }

        // The captcha token is obtained first and passed with the register request. Registration
        // is nested so that it starts only after the token resolves.
        doRecaptchaVerification().then(captchaVerifyResponse -> {
            AccountsApi.Register.Request registerRequest = new AccountsApi.Register.Request(getTextValue(EMAIL), password, getTextValue(FIRST_NAME), getTextValue(LAST_NAME));
            AccountsApi.register(getActivity(), registerRequest, captchaVerifyResponse).then (regResponse -> {
                // On success this screen is replaced, not stacked, by the security-code screen,
                // which needs the access token to confirm and resend the code.
                getFragmentManager().beginTransaction().replace(R.id.mainContainer, SecurityCodeFragment.newInstance(getTextValue(FIRST_NAME), getTextValue(LAST_NAME), getTextValue(EMAIL), regResponse.accessToken)).commit();
                return Value.VOID;
            }).fail(error -> {
                parseError(error);
                return Value.VOID;
            }).done();

            return Value.VOID;
        }).fail(error -> {
            // A failed or cancelled reCAPTCHA check is shown, and nothing is sent.
            parseError(error);
            return Value.VOID;
        }).done();
    }

    private static boolean isValidPassword(final String password) {
        // A password needs at least eight characters, and the lookaheads add a digit, an uppercase
        // and a lowercase letter, and no whitespace. For example, Abcdefg1 passes, abcdefg1 fails
        // for lacking an uppercase letter, and Abc de1X fails on the space.
        if (password.length() < 8) return false;

        Pattern pattern;
        Matcher matcher;

        String PASSWORD_PATTERN     = "^(?=.*[0-9])(?=.*[A-Z])(?=.*[a-z])(?=\\S+$).{4,}$";
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);

        return matcher.matches();
    }

    private Promise<String> doRecaptchaVerification() {
        final String rvApiKey = getString(R.string.recaptcha_api_key);

        return JQ.defer(deferred -> {
            // The success listener is tied to the activity, so the Tasks API drops it when that
            // activity stops. The token resolves the promise that onCreateAccountClicked waits on.
            SafetyNet.getClient(getContext()).verifyWithRecaptcha(rvApiKey)
                    .addOnSuccessListener(getActivity(), response -> {
                        // Indicates communication with reCAPTCHA service was
                        // successful.
                        String userResponseToken = response.getTokenResult();
                        if (!userResponseToken.isEmpty()) {
                            deferred.resolve(userResponseToken);
                        }
                    })
                    .addOnFailureListener(e -> {
                        // An error in communicating with the reCAPTCHA service, or of any other
                        // type, rejects with the original exception.
                        deferred.reject(e);
                    });
        });
    }
}
