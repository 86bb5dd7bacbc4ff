/*
 * Base for every key-card screen state. It holds a StateMachine and hands navigation, key access,
 * the view holder and the activity over to it. The shared views are drawn from resource-id fields
 * that subclasses set in their constructors, where 0 means "hide". init stores the args bundle
 * that getArgs and displayError later read, and actionOnStateEntry is the hook where each subclass
 * draws itself. Errors are sent on by writing a title, a message and a retry class into the args
 * bundle and switching to ErrorState.
 */
package com.selrinia.access.ui.state;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.transition.TransitionManager;

import com.selrinia.access.ui.KeyViewHolder;
import com.selrinia.cm.backend.wallet.model.Attribute;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.ui.card.CardUtils;
import com.selrinia.cm.ui.error.ErrorInfo;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.Future;

import se.code77.jq.Value;

public abstract class KeyState {

	private static final String TAG = "KeyState";

	/**
	 * Bundle keys that states use to pass data to the next state through changeState.
	 */
	protected static final String ARG_CALLING_CLASS = "CALLING_CLASS";
	protected static final String ARG_CARD_UID = "CARD_UID";
	protected static final String ARG_DEVICE_ID = "DEVICE_UID";
	protected static final String ARG_DEVICE_MODEL = "DEVICE_MODEL";
	protected static final String ARG_CARD_COMMAND_SET_RESULT = "CARD_COMMAND_SET_RESULT";

	/**
	 * There is no zone designator in the pattern, so parseDateValue sets UTC on the parser
	 * explicitly.
	 */
	public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	private StateMachine mStateMachine;
	private Bundle mArgs;

	/**
	 * Resource ids that subclasses set in their constructors. With 0, displayText hides the view
	 * and getString returns null.
	 */
	protected int mTitle = 0;
	protected int mText = 0;
	protected int mPositiveTextResource = 0;
	protected int mPositiveIconResource = 0;
	protected int mNegativeTextResource = 0;
	protected int mNegativeIconResource = 0;
	protected boolean mShowDeleteButton = true;

	protected KeyState(StateMachine stateMachine) {
		mStateMachine = stateMachine;
	}

	public Bundle getArgs() {
		return mArgs;
	}

	public void changeState(Class<? extends KeyState> state, Bundle args) {
		mStateMachine.changeState(state, args);
	}

	public void removeKey(Card card) {
		mStateMachine.removeKey(card);
	}

	public abstract void actionOnStateEntry();

	/**
	 * The view's tag records the last requested url, so a repeat call with the same url does
	 * nothing. A null url leaves the view INVISIBLE, and a non-null url starts a Picasso load and
	 * makes it visible. A null view is ignored.
	 */
	protected void displayImage(ImageView imageView, String url) {
		if (imageView != null) {
			// Skip reloading when the same image is already shown.
			if (!Objects.equals(imageView.getTag(), url)) {
				imageView.setTag(url);
				imageView.setVisibility(View.INVISIBLE);

				if (url != null) {
					Picasso.get().load(url).into(imageView);
					imageView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * A non-null view is made visible even when text is null, unlike the int overload, which hides
	 * the view for resource 0.
	 */
	protected void displayText(TextView textView, String text) {
		if (textView != null) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}

	private void displayText(TextView textView, int textRes) {
		if (textView != null) {
			if (textRes == 0) {
				textView.setVisibility(View.GONE);
			} else {
				String text = getActivity().getString(textRes);
				displayText(textView, text);
			}
		}
	}

	/**
	 * Keeps the bundle by reference: displayError and SetupState.addDevice write into this same
	 * object before passing it on.
	 */
	public final void init(Bundle args) {
		mArgs = args;
	}

	/**
	 * The parent's tag holds the layout id as a string, so asking again for the same layout keeps
	 * the current children untouched. Example: two calls with R.layout.key_state_pushed inflate
	 * once. An id of 0 just empties the parent.
	 */
	protected void replaceLayout(ViewGroup parentView, int layoutRes) {
		String resStr = String.valueOf(layoutRes);
		if (!resStr.equals(parentView.getTag())) {

			// The delayed transition must start before the views are removed, so the removal and
			// the new inflation animate together. It is skipped while the view holder reports it
			// is recycled.
			if (!getVH().isRecycled()) {
				TransitionManager.beginDelayedTransition(getVH().getKeyContainer());
			}

			parentView.removeAllViews();

			if (layoutRes != 0) {
				LayoutInflater.from(getActivity()).inflate(layoutRes, parentView, true);
			}

			// The tag is set even for 0, so a second call with 0 is also a no-op.
			parentView.setTag(resStr);
		}
	}

	/**
	 * The names come from the current card. The title and text come from mTitle and mText, so a
	 * state leaving mTitle at 0 hides the title view.
	 */
	protected void displayBasicViews() {
		displayText(getVH().getKeyName(this), getKeyName());
		displayText(getVH().getIssuerName(this), getIssuerName());
		displayText(getVH().getInfoTitle(this), mTitle);
		displayText(getVH().getInfoText(this), mText);
		displayActionButtons();
	}

	protected String getIssuerName() {
		return CardUtils.getCardIssuer(getKey()).getName();
	}

	protected String getKeyName() {
		return getKey().getName().getValue();
	}

	/**
	 * The button shows when it has text or an icon. Example: a positive text of R.string.next with
	 * icon 0 shows text only, while null with 0 hides the button. The click listener is replaced
	 * on every call.
	 */
	protected void displayButton(Button button, String text, int iconRes, View.OnClickListener clickListener) {
		if (button != null) {
			boolean isVisible = text != null || iconRes != 0;

			if (isVisible) {
				button.setText(text);
				button.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
				button.setOnClickListener(clickListener);
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The lambdas call actionOnPositive and actionOnNegative at click time, so subclass overrides
	 * run. Both default to doing nothing.
	 */
	protected void displayActionButtons() {
		displayButton(getVH().getKeySetupYesButton(this),
				getString(mPositiveTextResource), mPositiveIconResource, v -> actionOnPositive());

		displayButton(getVH().getKeySetupNoButton(this),
				getString(mNegativeTextResource), mNegativeIconResource, v -> actionOnNegative());
	}

	public void actionOnPositive() {
		// Default action is to do nothing.
	}

	public void actionOnNegative() {
		// Default action is to do nothing.
	}

	/**
	 * Returning null for 0 is what lets displayButton hide a button whose text resource was never
	 * set.
	 */
	protected String getString(int res) {
		if (res != 0) {
			return getActivity().getString(res);
		} else {
			return null;
		}
	}

	public void close() {
		mStateMachine.close();
	}

	public void deleteKey() {
		mStateMachine.deleteKey();
	}

	/**
	 * The card lives in the state machine, so it outlives this state and is seen by the next state
	 * after changeState.
	 */
	protected void setKey(Card card) {
		mStateMachine.setUnderlyingCard(card);
	}

	protected Card getKey() {
		return mStateMachine.getUnderlyingCard();
	}

	protected KeyViewHolder getVH() {
		return mStateMachine.getVH();
	}

	public Activity getActivity() {
		return mStateMachine.getActivity();
	}

	/**
	 * Reuses the current args bundle, so the error state also receives any earlier keys, plus the
	 * title, the message and the class to retry. CALLING_CLASS stays, so that the retried state
	 * still returns where it was entered from.
	 */
	protected void displayError(String title, String msg, Class<? extends KeyState> callingClass) {
		// A bundle is created when init was given null, for example after changeState with null
		// args.
		if (mArgs == null) {
			mArgs = new Bundle();
		}

		mArgs.putString(ErrorState.ARG_ERROR_TITLE, title);
		mArgs.putString(ErrorState.ARG_ERROR_MSG, msg);
		mArgs.putSerializable(ErrorState.ARG_RETRY_CLASS, callingClass);

		changeState(ErrorState.class, mArgs);
	}

	protected void displayError(String title, String msg) {
		displayError(title, msg, getClass());
	}

	/**
	 * A titleRes of 0 gives a null title, but msgRes is always resolved and must be a real
	 * resource. Value.VOID is returned so these overloads can end a promise chain, as in
	 * fail(this::displayError).
	 */
	protected Future<Void> displayError(int titleRes, int msgRes, Class<? extends KeyState> callingClass) {
		String title = null;
		if (titleRes != 0) {
			title = getActivity().getString(titleRes);
		}

		displayError(title, getActivity().getString(msgRes), callingClass);
		return Value.VOID;
	}

	protected Future<Void> displayError(int msgRes, Class<? extends KeyState> callingClass) {
		return displayError(0, msgRes, callingClass);
	}

	protected Future<Void> displayError(int titleRes, int msgRes) {
		return displayError(titleRes, msgRes, getClass());
	}

	protected Future<Void> displayError(Exception e) {
		return displayError(e, 0);
	}

	/**
	 * Logs the exception and maps it to ErrorInfo, whose title becomes the error message text. The
	 * optional titleRes is used as the title, or null when 0. The retry class is this state's
	 * class.
	 */
	protected Future<Void> displayError(Exception e, int titleRes) {
		Log.e(TAG, "displayError: An error occurred", e);
		ErrorInfo error = ErrorInfo.from(getActivity(), e);
		displayError(titleRes != 0 ? getActivity().getString(titleRes) : null, error.title, getClass());
		return Value.VOID;
	}

	/**
	 * Finds the named attribute on the current card and parses it. Returns null when the card has
	 * no attributes, lacks this one, or its value does not parse.
	 */
	protected Date getDateAttribute(String attribute) {
		List<Attribute> attributes = getKey().getAttributes();

		if (attributes != null) {
			Attribute dateAttribute = CardUtils.findAttribute(attributes, attribute);
			if (dateAttribute != null) {
				return parseDateValue(dateAttribute.getValue().getValue());
			}
		}
		return null;
	}

	protected String formatShortDate(Date date) {
		DateFormat format = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
		return format.format(date);
	}

	/**
	 * Both the date and the time are formatted in the locale's SHORT style.
	 */
	protected String formatLongDate(Date date) {
		DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
		return dateFormat.format(date);
	}

	public void actionOnDelete() {
		mStateMachine.deleteKey();
	}

	/**
	 * A new parser is built on each call, since SimpleDateFormat instances are not thread-safe to
	 * share. Any failure, including null input, is logged and gives null. parse(String) may stop
	 * before the end of the text, so trailing characters after the milliseconds are accepted.
	 */
	public static Date parseDateValue(String str) {
		Date date;

		try {
			SimpleDateFormat isoDateParser =
					new SimpleDateFormat(TIMESTAMP_PATTERN);

			isoDateParser.setTimeZone(TimeZone.getTimeZone("UTC"));

			date = isoDateParser.parse(str);
		} catch (Exception e) {
			Log.e(TAG, "Time format (" + str + ") incorrect: " + e);
			date = null;
		}

		return date;
	}

}
