/*
 * Builds the game's dialogs. The Builder collects resource ids, an optional content view and
 * listeners, and create inflates the layout and reveals only the parts that were given. A resource
 * id of zero means the part was not set. A button appears only when a listener is passed for it,
 * and touching outside the dialog does not close it. Back goes to the listener set through
 * setBackPressed.
 */
package com.dralevan.bbfree;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The game's dialog: R.layout.custom_dialog in R.style.Dialog, with a title, an image, a message
 * or a content view, and up to two buttons. Parts that are not set stay hidden. The Back key runs
 * the back-pressed listener and does nothing when there is none.
 */
public class CustomDialog extends Dialog {
	/**
	 * Set only by Builder.create. onBackPressed does not call the superclass, so Back never
	 * cancels the dialog and only this listener reacts to it, called with which = 0.
	 */
	private DialogInterface.OnClickListener mBackPressed;

	public CustomDialog(Context context) {
		super(context, R.style.Dialog);
	}

	@Override
	public void onBackPressed() {
		if (mBackPressed != null) {
			mBackPressed.onClick(this, 0);
		}
	}

	public static class Builder {
		private final Context mContext;
		private int mTitle = 0;
		private int mMessage = 0;
		private int mImage = 0;
		private View mContentView;
		private int mPositiveCaption = 0;
		private DialogInterface.OnClickListener mPositiveListener;
		private int mNegativeCaption = 0;
		private DialogInterface.OnClickListener mNegativeListener;
		private DialogInterface.OnClickListener mBackPressed;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(int title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(int message) {
			mMessage = message;
			return this;
		}

		public Builder setImage(int image) {
			mImage = image;
			return this;
		}

		public Builder setContentView(View view) {
			mContentView = view;
			return this;
		}

		/**
		 * The caption is used only when listener is non-null; a caption without a listener leaves
		 * the button hidden.
		 */
		public Builder setPositiveButton(int caption, DialogInterface.OnClickListener listener) {
			mPositiveCaption = caption;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int caption, DialogInterface.OnClickListener listener) {
			mNegativeCaption = caption;
			mNegativeListener = listener;
			return this;
		}

		public Builder setBackPressed(DialogInterface.OnClickListener listener) {
			mBackPressed = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(mContext);
			View layout = LayoutInflater.from(mContext).inflate(R.layout.custom_dialog, null);
			dialog.setContentView(layout);
			dialog.setCanceledOnTouchOutside(false);
			// Copied when create runs, so a setBackPressed call made after create does not reach
			// this dialog.
			dialog.mBackPressed = mBackPressed;

			TextView title = (TextView) layout.findViewById(R.id.title);
			if (mTitle != 0) {
				title.setText(mTitle);
				title.setVisibility(View.VISIBLE);
			}
			ImageView image = (ImageView) layout.findViewById(R.id.image);
			if (mImage != 0) {
				image.setImageResource(mImage);
				image.setVisibility(View.VISIBLE);
			}
			TextView text = (TextView) layout.findViewById(R.id.text);
			if (mMessage != 0) {
				text.setText(mMessage);
				text.setVisibility(View.VISIBLE);
			}
			// The view goes into the content_view container; it must not already have a parent, or
			// addView throws.
			if (mContentView != null) {
				((ViewGroup) layout.findViewById(R.id.content_view)).addView(mContentView);
			}
			showButton(dialog, layout, R.id.positiveButton, mPositiveCaption, mPositiveListener,
					DialogInterface.BUTTON_POSITIVE);
			showButton(dialog, layout, R.id.negativeButton, mNegativeCaption, mNegativeListener,
					DialogInterface.BUTTON_NEGATIVE);
			// The button bar is shown if either listener is set, while each button's own
			// visibility is decided in showButton.
			if (mPositiveListener != null || mNegativeListener != null) {
				layout.findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
			}
			return dialog;
		}

		/**
		 * Wires a button only when it has a listener. A click passes the dialog and the which
		 * constant to the listener and does not dismiss the dialog, so the listener must dismiss
		 * it when that is wanted.
		 */
		private void showButton(final CustomDialog dialog, View layout, int id, int caption,
				final DialogInterface.OnClickListener listener, final int which) {
			if (listener != null) {
				Button button = (Button) layout.findViewById(id);
				button.setText(caption);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						listener.onClick(dialog, which);
					}
				});
			}
		}
	}
}
