/*
 * Shows the privacy policy in a modal alert dialog with a title and a single dismissing button,
 * using a custom inflated layout as its body.
 */
package com.selrinia.account.auth;

import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selrinia.account.R;

public class PrivacyDialog {

    public static void show(Activity activity) {
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = li.inflate(R.layout.dialog_privacy_policy, null);
        
        TextView privacyText = dialogView.findViewById(R.id.privacy_text);
        // Without LinkMovementMethod, links inside the policy text would be drawn but would not
        // respond to taps.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        // The positive button only dismisses the dialog; nothing is reported back to the caller.
        new AlertDialog.Builder(activity).
                setTitle(R.string.privacy_policy_title).
                setPositiveButton(android.R.string.yes, (dialog, which) -> dialog.dismiss()).
                setView(dialogView).
                show();
    }
}
