/*
 * A title-less dialog in the customprogressdialog layout that shows one image, chosen by the
 * caller as a drawable resource id.
 */
package com.zallara.android.custapplib.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ImageView;

import com.zallara.android.custapplib.R;

public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int drawable) {
		super(context);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customprogressdialog);
		ImageView image = (ImageView) findViewById(R.id.progressImage);
		image.setImageResource(drawable);
	}
}
