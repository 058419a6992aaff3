/*
 * Builds and shows the app's dialogs as static helpers on a single enum instance, using
 * ChaynsAlertDialog for themed dialogs and the platform AlertDialog and ProgressDialog for the
 * rest. The generic message overloads all funnel into create, which uses the shared
 * m_ShowOnceDialog so only one such dialog is visible at a time. Themed dialogs get a cloned
 * ColorManager switched to dark or light mode, so the global color state is left unchanged.
 * m_permissionDialogShown makes the permission reason dialog appear at most once per process.
 * Results flow back through View click listeners or the app's ICallback and IValueCallback
 * interfaces.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.widgets.dialogs.ChaynsAlertDialog;
import com.renrivo.utilities.logger.Log;

public enum DialogManager
{
	INSTANCE;
    private final static String TAG = DialogManager.class.getName();

	/**
	 * Set on the first permission reason dialog and never reset in this class.
	 */
	private static boolean m_permissionDialogShown = false;

    private static Dialog m_NoConnectionDialog = null;

    /**
     * Last dialog shown through create, consulted so a new message dialog is not stacked on one
     * that is still visible.
     */
    private static Dialog m_ShowOnceDialog = null;

    public static Dialog showPushDialog(Activity activity, String title, String dialogMessage, String okMessage, View.OnClickListener callback, boolean cancelable) {
        Log.v(TAG, "showPushDialog");
        return create(activity, title, dialogMessage, okMessage, callback, null, null, cancelable);

    }

    public static Dialog show(Activity activity, String title, String message, String okMessage, View.OnClickListener callback, boolean cancelable) {
        Log.v(TAG, "show - 1");
        return create(activity, title, message, okMessage, callback, null, null, cancelable);
    }

    public static Dialog show(Activity activity, String title, String message, String okMessage, View.OnClickListener callback, String cancelMessage, View.OnClickListener cancelCallback, boolean cancelable) {
        Log.v(TAG, "show - 2");
        return create(activity, title, message, okMessage, callback, cancelMessage, cancelCallback, cancelable);
    }

    /**
     * The ok label and callback go into the negative button slot and the cancel label into the
     * positive slot; either button is omitted when its label is null or empty. Returns the dialog
     * that is, or will be, the visible one, which can be an older dialog still showing rather than
     * the one built here.
     */
    private static Dialog create(Activity activity, String title, String message, String okMessage, View.OnClickListener callback, String cancelMessage, View.OnClickListener cancelCallback, boolean cancelable) {
        Log.v(TAG, "create");
        final ChaynsAlertDialog dialogBuild = new ChaynsAlertDialog(activity);
		try {
			// Cloned so that setting the mode below affects only this dialog, not the shared
			// singleton.
			ColorManager manager = (ColorManager) ColorManager.getINSTANCE().clone();
            if (SlitteApp.Companion.isChaynsApp()) {
                if (((SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK) || SlitteApp.Companion.isDarkModeOn(activity))) {
                    manager.setMode(ColorManager.MODE.DARK);
                } else {
                    manager.setMode(ColorManager.MODE.LIGHT);
                }
            }
			dialogBuild.setColorManager(manager);
		}
		catch (Exception e)
		{
			// A failure here is only printed; the dialog is still built, just without the cloned
			// color manager.
			e.printStackTrace();
		}

		dialogBuild.setCancelable(cancelable);

        dialogBuild.setMessage(message);

        if (!TextUtils.isEmpty(okMessage)) {
            dialogBuild.setNegativeButton(okMessage, callback);
        }
        if (!TextUtils.isEmpty(cancelMessage)) {
            dialogBuild.setPositiveButton(cancelMessage, cancelCallback);
        }
        // runOnUiThread runs the Runnable at once when already on the UI thread and otherwise
        // posts it, so the visibility check inside is repeated on the UI thread before showing.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_ShowOnceDialog == null || !m_ShowOnceDialog.isShowing()) {
                        m_ShowOnceDialog = dialogBuild;
                        m_ShowOnceDialog.show();
                    }
                }
            });
        }
        // Records the new dialog as current unless another one is still visible, so the caller
        // gets back whichever dialog is actually on screen.
        if (m_ShowOnceDialog == null || !m_ShowOnceDialog.isShowing())
            m_ShowOnceDialog = dialogBuild;
        return m_ShowOnceDialog;
    }

	/**
	 * Changes the body text of a dialog whose layout contains R.id.tvText; null or empty text
	 * hides that view instead of showing a blank line. Does nothing for a null dialog or a layout
	 * without that view.
	 */
	public static void setText(Dialog dialog, String text)
	{
		Log.v(TAG, "setText");
		if (dialog == null)
			return;

        TextView tvText = (TextView) dialog.findViewById(R.id.tvText);
		if (tvText == null)
			return;

		if (!TextUtils.isEmpty(text))
		{
			tvText.setText(text);
			tvText.setVisibility(View.VISIBLE);
		}
		else
			tvText.setVisibility(View.GONE);
	}

	public static Dialog showOkDialog(Activity activity, String message, View.OnClickListener ok, boolean cancelable)
	{
		Log.v(TAG, "showDialog");
		// The activity is dereferenced for the label, so it must not be null here even though
		// create itself tolerates a null activity.
		return show(activity, null, message, activity.getString(R.string.ok), ok, cancelable);
	}

    /**
     * Dismisses the dialog only if it is on screen, then always clears the reference so a later
     * call starts fresh.
     */
    public static void hideNoConnectionDialog(){
        Log.v(TAG, "hideNoConnectionDialog");
        if(m_NoConnectionDialog != null){
            if(m_NoConnectionDialog.isShowing())
                m_NoConnectionDialog.dismiss();

            m_NoConnectionDialog = null;
        }
    }


    public static void showFirstOrderDialog(Activity activity, View.OnClickListener positiveCallBack, View.OnClickListener negativeCallBack){
        Log.v(TAG, "showFirstOrderDialog");

        // Not cancelable, so the user has to pick one of the two buttons.
        show(activity, SlitteApp.Companion.getAppContext().getString(R.string.first_order_notification_title),SlitteApp.Companion.getAppContext().getString(R.string.first_order_notification_text), SlitteApp.Companion.getAppContext().getString(R.string.ok), positiveCallBack, SlitteApp.Companion.getAppContext().getString(R.string.cancel), negativeCallBack, false);
    }
    public static Dialog showYesNoDialog(Activity activity, int title, String message, View.OnClickListener callBackYes, View.OnClickListener callBackNo, boolean cancelable){

        Log.v(TAG, "showYesNoDialog");

        // A title of -1 means no title; any other value is looked up as a string resource.
        String titleString = null;

        if(title != -1)
            titleString = SlitteApp.Companion.getAppContext().getString(title);

		return show(activity,
				titleString,
				message,
                SlitteApp.Companion.getAppContext().getString(R.string.yes),
				callBackYes,
                SlitteApp.Companion.getAppContext().getString(R.string.no),
				callBackNo, cancelable);
	}

	public static ProgressDialog showProgressDialog(Activity activity, String title, String text)
	{
		// Non-cancelable and shown immediately; the caller must keep the returned dialog to
		// dismiss it.
		ProgressDialog pd = new ProgressDialog(activity);
		pd.setCancelable(false);
		pd.setProgress(0);
		pd.setMessage(text);
		pd.show();
		return pd;
	}

	/**
	 * Uses the shared ColorManager as is, with no dark or light override. A null label leaves out
	 * that button, and a null callback makes the button do nothing beyond what the dialog itself
	 * does on click.
	 */
	public static Dialog showCustomViewDialog(Activity activity, View view, String positiveButtonText, ICallback positiveCallback, String negativeButtonText, ICallback negativeCallback){
		ChaynsAlertDialog customDialog = new ChaynsAlertDialog(activity);
		customDialog.setColorManager(ColorManager.getINSTANCE());
        customDialog.setView(view);

		if(positiveButtonText != null) {
			customDialog.setNegativeButton(positiveButtonText, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (positiveCallback != null)
						positiveCallback.callback();
				}
			});
		}

		if(negativeButtonText != null) {
			customDialog.setPositiveButton(negativeButtonText, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (negativeCallback != null)
						negativeCallback.callback();
				}
			});
		}
		customDialog.show();
		return customDialog;
	}

	public static void showInputDialog(Context context, final IValueCallback<String> callback, String defaultValue){
		 showInputDialog(context, callback, defaultValue, false);
	}

	/**
	 * The overloads pass -1 for an unused message resource, maximum number or timeout.
	 */
	public static void showInputDialog(Context context, final IValueCallback<String> callback, String defaultValue, boolean numbersOnly){
        showInputDialog(context, -1, callback, defaultValue, numbersOnly, -1, -1);
	}

    public static void showInputDialog(Context context, final IValueCallback<String> callback, String defaultValue, boolean numbersOnly, final int maxNumber){
		showInputDialog(context,-1, callback, defaultValue, numbersOnly, maxNumber, -1);
	}

    public static void showInputDialog(Context context, int messageResId, final IValueCallback<String> callback, int timeoutSeconds){
        showInputDialog(context, messageResId, callback, null, false, -1, timeoutSeconds);
    }

    /**
     * Shows a non-cancelable text field that reports the entered text through resultCallback on
     * OK, and null on cancel or timeout.
     */
    public static void showInputDialog(Context context, int messageResId, final IValueCallback<String> resultCallback, String defaultValue, boolean numbersOnly, final int maxNumber, int timeoutSeconds){
		final ChaynsAlertDialog alert = new ChaynsAlertDialog(context);
		ColorManager manager;
		try
		{
			manager = (ColorManager) ColorManager.getINSTANCE().clone();
            if (SlitteApp.Companion.isChaynsApp()) {
                if (((SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK) || SlitteApp.Companion.isDarkModeOn(context))) {
                    manager.setMode(ColorManager.MODE.DARK);
                } else {
                    manager.setMode(ColorManager.MODE.LIGHT);
                }
            } else {
                // Outside the Chayns app the global manager is used directly, without cloning or a
                // mode change.
                manager = ColorManager.getINSTANCE();
            }
			alert.setColorManager(manager);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Falls back to the global manager so the input text color below still has a source.
			manager = ColorManager.getINSTANCE();
		}

        // Only positive resource ids are used; -1 means the dialog has no message.
        if (messageResId > 0) {
            alert.setMessage(messageResId);
        }
		alert.setCancelable(false);

		// Set an EditText view to get user input
		final EditText input = new EditText(context);
		input.setTextColor(manager.getBodyText());

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		input.setLayoutParams(params);
		if(defaultValue != null) {
			input.setText(defaultValue);
		}
		if(numbersOnly){
			// Numeric input with the decimal flag still only enables OK for whole numbers, because
			// the watcher parses with Integer.parseInt; for example "3.5" fails to parse, leaves
			// intValue at -1 and disables OK.
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		else {
			// Free text input uses the password variation, so the typed characters are masked.
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		alert.setView(input);
		alert.setPositiveButton(context.getString(R.string.ok), new View.OnClickListener() {
			public void onClick(View dialog) {

				// Concatenating with an empty string turns the Editable into a String.
				String value = input.getText() + "";
				if(resultCallback != null){
					resultCallback.callback(value);
				}
			}
		});

		alert.setNegativeButton(context.getString(R.string.cancel),
				new View.OnClickListener() {


					public void onClick(View dialog) {
						if(resultCallback != null){
							resultCallback.callback(null);
						}
					}
				});

		alert.show();
		// The OK button is looked up after show() and is then enabled or disabled by the watcher
		// and the initial check below.
		final View buttonPositive = alert.getPositiveButton();

		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String value = input.getText() + "";
				// With maxNumber 10, typing "25" parses to 25, is replaced by "10" and leaves OK
				// enabled; "-3" or a value too large for an int, such as "99999999999", ends with
				// intValue below zero and disables OK.
				if(numbersOnly && value.trim().length() > 0){
					int intValue = -1;
					try{
						intValue = Integer.parseInt(value);
					}catch (Exception e){
						e.printStackTrace();
					}
					if(intValue >= 0){
						if(maxNumber >= 0 && intValue > maxNumber){
							// setText fires this watcher again with the clamped value, which then
							// lies within range.
							input.setText(maxNumber+"");
						}
						buttonPositive.setEnabled(true);
					}else{
						buttonPositive.setEnabled(false);
					}
				}else{
					// Blank or whitespace-only text always disables OK, in numeric mode too.
					buttonPositive.setEnabled(value.trim().length() > 0);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Sets the starting state from the default value, so an empty default starts with OK
		// disabled.
		buttonPositive.setEnabled(input.getText().toString().trim().length() > 0);

        // The timeout acts like cancel: after timeoutSeconds, for example 30 seconds giving a
        // 30000 ms delay, a still-visible dialog is dismissed and the callback receives null. A
        // dialog already closed is left alone.
        if (timeoutSeconds > 0) {
            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (alert != null && alert.isShowing()) {
                        try {
                            alert.dismiss();
                            if (resultCallback != null)
                                resultCallback.callback(null);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }
            }, timeoutSeconds*1000);
        }

	}

    /**
     * checked is the index preselected in the list. Tapping an item reports it to listener and
     * then closes the dialog; listener is called without a null check, so it must not be null.
     */
    public static void showRadioButtonDialog(Activity activity, CharSequence[] items, int checked, final DialogInterface.OnClickListener listener){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onClick(dialog, which);
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

    /**
     * Reports 1 for OK, -1 for No, and 0 for Cancel, back-press dismissal, or when the dialog was
     * already shown once. A null callback returns at once without showing the dialog or setting
     * the flag.
     */
    public static void showPermissionReasonDialog(Context context, int reasonMessageResID, final IValueCallback<Integer> callback) {

        if (m_permissionDialogShown || callback == null) {
            if(callback != null){
                callback.callback(0);
            }
            return;
        }

        // Set before showing, so a second call made while this dialog is still open gets 0 at once
        // instead of a second dialog.
        m_permissionDialogShown = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog);

        builder.setMessage(reasonMessageResID);

        builder.setCancelable(true);
        builder.setPositiveButton(R.string.STR_PERMISSION_DIALOG_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.callback(1);
            }
        });
        builder.setNeutralButton(R.string.STR_PERMISSION_DIALOG_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.callback(0);
            }
        });
        builder.setNegativeButton(R.string.STR_PERMISSION_DIALOG_NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.callback(-1);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.callback(0);
            }
        });

        builder.show();
    }

}
