package com.nordenia.stencil.lib.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

/**
 * Component to show a familiar MessageDialog (title / description)
 */
public class DialogError {	

	/**
	 * Method for display a message
	 * @param ctx Application Context
	 * @param title Dialog title
	 * @param msg Dialog desc
	 */
    public static void newInstance(Context ctx, String title, String msg) {
    	// Builds and immediately shows a modal message that only its OK button closes. Nothing is
    	// returned to the caller.
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AlertDialogCustom);


		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(false);
		
		
		// OK has no action of its own. The button just dismisses the dialog.
		builder.setPositiveButton(ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
          
            }
        });
		
		
		AlertDialog alertdialog = builder.create();
		alertdialog.show();
		
		//Get the Positive Button
		Button b = alertdialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if(b!=null){
			b.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.stencil__selector_button_dialog));
		}
        
		//Get the color resource
		Resources res = ctx.getResources();
		int blue = res.getColor(R.color.stencil__blue);
		
		//Change the title Text color
		int titleId = res.getIdentifier("alertTitle", "id", "android");
		TextView alertTitle = (TextView) alertdialog.findViewById(titleId);
		if(alertTitle != null)
			alertTitle.setTextColor(blue);

		//Change the title divider color
		int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
		View titleDivider = alertdialog.findViewById(titleDividerId);

		if(titleDivider != null)
			titleDivider.setBackgroundColor(blue);
    }
    
}
