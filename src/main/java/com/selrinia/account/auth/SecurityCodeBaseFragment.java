/*
 * Shared base for screens that take a six-character code typed one character per box across six
 * EditTexts. After the activity is created it collects the boxes and clears a box when it gains
 * focus. On each edit it moves focus right and calls the subclass's validateInput. Subclasses read
 * the code through getSecurityCode and securityCodeComplete, and an INVALID_CODE error empties all
 * boxes.
 */
package com.selrinia.account.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.selrinia.account.R;
import com.selrinia.account.backend.AccountsApi;
import com.selrinia.account.backend.ErrorHelper;
import com.selrinia.account.util.AfterTextChangedTextWatcher;

import java.util.ArrayList;

public abstract class SecurityCodeBaseFragment extends SelriniaIPFragment {

    public static final String TAG = "SecurityCode";

    private ArrayList<EditText> mCodes = new ArrayList<>();
    private EditText mCurrentFocus;
    protected AfterTextChangedTextWatcher mCodeWatcher;

    public SecurityCodeBaseFragment() {
        // The watcher is built once and kept in a field, so the same instance that
        // initSecurityCode adds can be removed in onDestroyView.
        mCodeWatcher = (s) -> {
            // Only a non-empty edit advances focus; clearing a box, as the focus listener does,
            // only revalidates.
            if (s.length() != 0) moveFocus();
            validateInput();
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs here rather than at view creation because it reads the boxes through
        // getView(), which needs the finished view.
        initSecurityCode();
    }

    @Override
    public void onDestroyView() {
        for (EditText et : mCodes) {
            et.setOnFocusChangeListener(null);
            et.removeTextChangedListener(mCodeWatcher);
        }
        // A view made again, as on return through the back stack, brings its own boxes.
        mCodes.clear();
        super.onDestroyView();
    }

    private void initSecurityCode() {
        final View view = getView();

        mCodes.add(view.findViewById(R.id.code_1));
        mCodes.add(view.findViewById(R.id.code_2));
        mCodes.add(view.findViewById(R.id.code_3));
        mCodes.add(view.findViewById(R.id.code_4));
        mCodes.add(view.findViewById(R.id.code_5));
        mCodes.add(view.findViewById(R.id.code_6));

        View.OnFocusChangeListener focusListener =
                (v, hasFocus) -> {
                    if (hasFocus) {
                        mCurrentFocus = (EditText) v;
                        // Emptying the focused box makes the next keystroke replace its character
                        // rather than append to it.
                        mCurrentFocus.setText("");
                    }
                };

        for (EditText et : mCodes) {
            et.setOnFocusChangeListener(focusListener);
            et.addTextChangedListener(mCodeWatcher);
        }
    }

    protected void clearSecurityCode() {
        for (EditText et : mCodes) {
            et.setText("");
        }
        mCodes.get(0).requestFocus();
    }

    @Override
    protected void processError(AccountsApi.AccountsError error) {
        // On an INVALID_CODE error the entered code is wiped for re-entry before the shared error
        // handling runs.
        if (error.error.code == ErrorHelper.INVALID_CODE) {
            clearSecurityCode();
        }
        super.processError(error);
    }

    protected String getSecurityCode() {
        String securityCode = "";
        for (EditText et : mCodes) {
            // Empty boxes add nothing, so boxes holding 1, 2, blank, 4, 5, 6 yield 12456.
            securityCode += et.getText().toString();
        }
        return securityCode;
    }

    protected boolean securityCodeComplete() {
        // In that example the length is five, so the code is not complete.
        return getSecurityCode().length() == 6;
    }

    private void moveFocus() {
        if (mCodes.contains(mCurrentFocus)) {
            // focusSearch returns whatever view the framework finds to the right. When it returns
            // null, focus stays where it is.
            EditText forward = (EditText) mCurrentFocus.focusSearch(View.FOCUS_RIGHT);
            if (forward != null) {
                forward.requestFocus();
            }
        }
    }
}
