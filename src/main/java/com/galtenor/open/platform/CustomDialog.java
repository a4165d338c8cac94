/*
 * An AlertDialog whose builder records a title, a message, an optional check box and up to two
 * buttons, then applies them all in create(). create() does not show the dialog; the caller calls
 * show() on the result.
 */
package com.galtenor.open.platform;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * An alert dialog that may carry a check box under its message, such as "don't ask again".
 */
public class CustomDialog extends AlertDialog {

	protected CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Each setter returns the builder so calls chain. Anything never set stays null or false.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String checkBoxText;
		private boolean checked;
		private CompoundButton.OnCheckedChangeListener checkedListener;
		private String positiveText;
		private DialogInterface.OnClickListener positiveListener;
		private String negativeText;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setCheckBox(String text, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
			this.checkBoxText = text;
			this.checked = checked;
			this.checkedListener = listener;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context);
			dialog.setTitle(title);
			dialog.setMessage(message);
			// The check box is added only when its text was set. checked gives its starting state,
			// and the listener hears each later change.
			if (checkBoxText != null) {
				CheckBox checkBox = new CheckBox(context);
				checkBox.setText(checkBoxText);
				checkBox.setChecked(checked);
				checkBox.setOnCheckedChangeListener(checkedListener);
				dialog.setView(checkBox);
			}
			// A button whose text is null is left out. A non-null text with a null listener still
			// gives a button that closes the dialog.
			if (positiveText != null)
				dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
			if (negativeText != null)
				dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
			return dialog;
		}
	}
}
