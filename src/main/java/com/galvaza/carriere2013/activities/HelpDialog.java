/*
 * A title-less dialog that fills the screen with a help image from the top edge, stretches the
 * image in portrait and closes on any tap on it.
 */
package com.galvaza.carriere2013.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galvaza.carriere2013.R;

public class HelpDialog extends Dialog implements View.OnClickListener {

	public HelpDialog(Context context) {
		super(context, R.style.HelpDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		// The window attributes are changed in place to fill the parent and anchor the dialog at
		// the top.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.x = 0;
		lp.y = 0;
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		lp.gravity = Gravity.TOP;
		findViewById(R.id.helpview).setOnClickListener(this);

		// In portrait, FIT_XY stretches the image to cover the whole view.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			((ImageView) findViewById(R.id.helpview)).setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}


	@Override
	public void onClick(View v) {
		dismiss();
	}

}
