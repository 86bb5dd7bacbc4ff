package com.selrinia.account.auth;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.selrinia.account.R;
import com.selrinia.account.backend.AccountsApi;
import com.selrinia.account.backend.ErrorHelper;
import com.selrinia.account.util.OnTextChangedTextWatcher;
import com.selrinia.cm.backend.BackendException;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles all the methods shared between the various fragments that handle processes related to Selrinia's Identity Provider.
 * Make sure child classes actually implement the :
 *   - View fragmentCreateView(LayoutInflater inflater, ViewGroup container)
 *   - void validateInput()
 *   - void onDoneClicked()
 */
public abstract class SelriniaIPFragment extends Fragment
{
	public static final String TAG = "SelriniaIPFragment";

	protected static final String EMAIL = "email";
	protected static final String PASSWORD = "password";
	protected static final String PASSWORD2 = "password2";
	protected static final String FIRST_NAME = "firstName";
	protected static final String LAST_NAME = "lastName";
	protected static final String ACCESS_TOKEN = "access_token";
	protected static final String LOGIN_ID = "login";
	protected static final String SESSION = "session";

	// Boolean flag indicating if all required fields have values in them.
	private boolean mAllFieldsPresent;

	/**
	 * Keys are the string constants above. A key must be registered through addField before
	 * getTextValue or setTextValue looks it up.
	 */
	private Map<String, EditText> mEditFields = new HashMap<>();

	/**
	 * A listener that launches validateInput() whenever the text of one of the fields changes,
	 * for the fragment to verify and display what data in the fields of the fragment is correct or incorrect.
	 */
	protected OnTextChangedTextWatcher mTextWatcher = (s, start, before, count) -> validateInput();

	// views
	protected ScrollView mScroller;

	public SelriniaIPFragment()
	{
		mAllFieldsPresent = false;
	}

	/**
	 * It takes all the input fields (EditText) from the fragment (identified by their id to allow differentiation)
	 * and adds them to a list via this method. It allows us search for the field.
	 * Sets the text watcher and actions on when the user is in the field.
	 * If a scroller exists, it also scrolls to the field when it is clicked or gets focus.
	 */
	protected final void addField(String id, EditText et)
	{
		mEditFields.put(id, et);
		et.addTextChangedListener(mTextWatcher);
		et.setOnEditorActionListener((v, actionId, event) ->
		{
			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				if (allFieldsPresent())
				{
					onDoneClicked();
				}
				else
				{
					displayError(true, R.string.invalid_email);
				}
				// Returning true consumes the Done action; any other action returns false and
				// keeps the keyboard's default handling.
				return true;
			}
			return false;
		});

		if (mScroller != null)
		{
			et.setOnFocusChangeListener((v, hasFocus) ->
			{
				if (hasFocus)
				{
					scrollTo(v);
				}
			});

			et.setOnClickListener(v -> scrollTo(v));
		}
	}

	private void scrollTo(final View v)
	{
		// Some delay to allow keyboard to open.  If we ask for position immediately it won't take in the
		// effect of the keyboard opening.
		mScroller.postDelayed(() -> mScroller.smoothScrollTo(0, getRelativeTop(v, mScroller)), 200);
	}


	/**
	 * Adds up getTop of the view and each ancestor until root is reached, so root must be an
	 * ancestor of myView. For example, a field with top 40 inside a layout with top 300 gives 340.
	 */
	private int getRelativeTop(View myView, ViewGroup root)
	{
		if (myView == root)
		{
			return 0;
		}
		return myView.getTop() + getRelativeTop((View) myView.getParent(), root);
	}

	/**
	 * Loops through all the fields (EditText) from the list mEditFields and verifiers if they are completed by the user
	 */
	protected final boolean allFieldsPresent()
	{
		// Whitespace-only text counts as empty. With no fields registered the result is true.
		boolean allFieldsPresent = true;

		for (EditText et : mEditFields.values())
		{
			if (et.getText().toString().trim().isEmpty())
			{
				allFieldsPresent = false;
				break;
			}
		}

		if (allFieldsPresent != mAllFieldsPresent)
		{
			// Remember the latest state.
			mAllFieldsPresent = allFieldsPresent;
		}

		return allFieldsPresent;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// Subclasses register their fields here through addField, so the loop below sees them and
		// installs the same Done handler again.
		final View view = fragmentCreateView(inflater, container);

		// Keeps the soft keyboard hidden when the fragment is first shown.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		for (EditText et : mEditFields.values())
		{
			et.setOnEditorActionListener((v, actionId, event) ->
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					if (allFieldsPresent())
					{
						onDoneClicked();
					}
					else
					{
						displayError(true, R.string.invalid_email);
					}
					return true;
				}
				return false;
			});
		}
		return view;
	}

	/**
	 * Child classes create their view here, usually through createScrollableContainer().
	 */
	protected abstract View fragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container);

	/**
	 * Inflate a container to use as the base of the fragment and show the splash image depending on the
	 * splash parameter and then add the contents from sourceId.
	 */
	@NonNull
	protected View createScrollableContainer(LayoutInflater inflater, @Nullable ViewGroup container, int sourceId, boolean splash)
	{
		//get basic fragment view from layout resource file
		final View view = inflater.inflate(sourceId, container, false);

		//Find the images from the layout resource file
		ImageView leftImage = view.findViewById(R.id.img_splash_left);
		ImageView rightImage = view.findViewById(R.id.img_splash_right);

		//Shows or hides the images
		int splashVisibility = splash ? View.VISIBLE : View.INVISIBLE;
		leftImage.setVisibility(splashVisibility);
		rightImage.setVisibility(splashVisibility);

		//No scroll bar
		mScroller = view.findViewById(R.id.scroller);
		mScroller.setVerticalScrollBarEnabled(false);

		return view;
	}

	/**
	 * Replaces the contents of the scroll view with the given layout.
	 */
	protected void replaceScrollableChild(LayoutInflater inflater, int resourceId)
	{
		// A ScrollView holds a single child, so the old content is removed before the new layout
		// is inflated and attached.
		mScroller.removeAllViews();
		inflater.inflate(resourceId, mScroller, true);
	}

	/**
	 * Takes away every text watcher from the fields of the fragment and the OnEditorActionListener
	 */
	@Override
	public void onDestroyView()
	{
		// Only the text watcher and the Done handler are detached here. The map entries and the
		// focus and click handlers stay in place.
		for (EditText et : mEditFields.values())
		{
			et.removeTextChangedListener(mTextWatcher);
			et.setOnEditorActionListener(null);
		}
		super.onDestroyView();
	}

	//Shows or hides the 'error_message_area' and 'error_message' of the fragment's view
	protected void displayError(boolean problem, int errorId)
	{
		// getView() is used without a null check, so this must only run between onCreateView and
		// onDestroyView. errorId is read only when problem is true, which is why callers clearing
		// the error pass 0.
		View view = getView();
		//Gets the normal view and the error elements
		View normalView = view.findViewById(R.id.replace_when_error);
		View errorView = view.findViewById(R.id.error_message_area);
		TextView errorString = view.findViewById(R.id.error_message);
		//Logs an error if the error elements are missing
		if (errorView == null || errorString == null)
		{
			Log.e(TAG, "displayError: error_message_area and/or error_message do not exist in view");
		}
		else
		{
			//If an error, then the view that will be replaced is hidden and the error shown, opposite is viceversa
			if (normalView != null)
			{
				// INVISIBLE rather than GONE keeps the view's space, so the layout does not shift
				// when the error toggles.
				normalView.setVisibility(problem ? View.INVISIBLE : View.VISIBLE);
			}
			errorView.setVisibility(problem ? View.VISIBLE : View.INVISIBLE);
			//Fils the error text view with what error occured
			if (problem)
			{
				errorString.setText(errorId);
			}
		}
	}

	/**
	 * Takes care of the toolbar at the top of the application
	 */
	protected final void setupActionBar(final View view)
	{
		//Uses the toolbar as action bar and displays a back button in order to go back.
		Toolbar tb = view.findViewById(R.id.toolbar);
		// The view must contain R.id.toolbar, and the hosting activity must be an
		// AppCompatActivity.
		tb.setTitle(R.string.back);
		((AppCompatActivity) getActivity()).setSupportActionBar(tb);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	protected final void parseError(Exception e)
	{
		Log.e(TAG, "parseError: " + e);
		// A screen the user has left, as when a request fails after it, shows nothing.
		if (!isAdded())
		{
			return;
		}
		hideIME();

		// Only BackendException messages are parsed into server error codes. Every other exception
		// shows unknown_problem.
		if (e instanceof BackendException)
		{
			processError(AccountsApi.parseError(e.getMessage()));
		}
		else
		{
			//Check Strings.xml for what errors are handled.
			displayError(true, R.string.unknown_problem);
		}
	}

	/**
	 * Original message from the server is parsed to produce an error message from the resources
	 */
	protected void processError(AccountsApi.AccountsError rawError)
	{
		// A null parse result, or one without an error part, falls back to register_problem.
		// Subclasses override this to remap codes for their own screen.
		if(rawError!= null && rawError.error != null)
		{
			switch (rawError.error.code)
			{
				//401: account already exists
				case ErrorHelper.EMAIL_EXISTS:
					displayError(true, R.string.email_exists);
					break;

				//405: invalid code
				case ErrorHelper.INVALID_CODE:
					displayError(true, R.string.invalid_code);
					break;

				//406: password too simple
				case ErrorHelper.INVALID_PASSWORD:
					displayError(true, R.string.password_bad_syntax);
					break;

				//408: unknown user
				case ErrorHelper.UNKNOWN_USER:
					displayError(true, R.string.unknown_user);
					break;

				//409: bad email syntax
				case ErrorHelper.INVALID_EMAIL_FORMAT:
					displayError(true, R.string.invalid_syntax_email_format);
					break;

				//410: email not approved
				case ErrorHelper.EMAIL_NOT_APPROVED:
					displayError(true, R.string.email_not_approved);
					break;

				//-1: no reply
				case ErrorHelper.NO_REPLY:
					displayError(true, R.string.no_reply);
					break;

				//600: recaptcha problem
				case ErrorHelper.RECAPTCHA_FAILED:
					displayError(true, R.string.recaptcha_problem);
					break;

				default:
					displayError(true, R.string.register_problem);
					break;
			}

		}else
		{
			displayError(true, R.string.register_problem);
		}
	}

	protected void hideIME()
	{
		// Does nothing when no view has focus.
		View v = getActivity().getCurrentFocus();
		if (v != null)
		{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Called whenever the text of a field changes; child classes validate their fields here.
	 */
	protected abstract void validateInput();

	protected abstract void onDoneClicked();

	public final String getTextValue(String editTagName)
	{
		// Returns trimmed text, matching the blank check in allFieldsPresent.
		return mEditFields.get(editTagName).getText().toString().trim();
	}

	public final void setTextValue(String editTagName, String value)
	{
		mEditFields.get(editTagName).setText(value);
	}

	protected void finishResolved(AccountsApi.UserResponse userInfo, String accessToken, String refreshToken)
	{
		// The host activity must be AuthActivity.
		SelriniaIdentityProvider.AuthActivity activity = (SelriniaIdentityProvider.AuthActivity) getActivity();
		activity.finishResolved(userInfo.userId, accessToken, refreshToken, userInfo.email, userInfo.givenName, userInfo.familyName);
	}
}
