/*
 * Wires a totals button so that a click slides a TotalsView into view, filled from the shared
 * mTotals and the last flow code. It can also wire a help button that opens a dialog offering to
 * call a phone number. One of the onViewCreated variants must run first, because updateTotals,
 * hideHelpButton and the click listener all use the views it binds. Only the Context variant sets
 * up the help button and stores the context the dialog needs.
 */
package com.nordenia.networkbuilder.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.stencil.lib.R;

public class TotalsHelper{
	
	/**
	 * Flow codes for updateTotals, which hands them on to TotalsView.setTotals; they are not
	 * final, so any code can reassign them.
	 */
	public static int AUTOSHIP = 1;
	public static int ENROLL = 2;
	public static int ORDER = 3;
	public static int PARTIAL_PAYMENT = 4;
	public static int ORDER_PUBLIC = 5;
	private Animation slideIn;
	private TotalsView mTotalsView;
	private Button totalsBtn;
	/**
	 * Callers fill this object in place; updateTotals, or the start of the slide-in, pushes it to
	 * the view.
	 */
	public Totals mTotals = new Totals();
	/**
	 * Holds the last value given to updateTotals, and zero before the first call.
	 */
	private int flow;
	private Context context;
	private ImageView needHelpBtn;
	
	/**
	 * Builds a dialog that cannot be cancelled and offers Cancel and Call, restyled after it is
	 * shown.
	 */
	private class NeedHelpDialog {
		void show(final Context ctx, String title, String msg) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AlertDialogCustom);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setCancelable(false);
	
			// Cancel sits in the positive slot, so it is the button that gets the custom
			// background below; its handler does nothing and the dialog closes itself.
			builder.setPositiveButton(ctx.getString(R.string.stencil__cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					return;
				}
			});
	
			builder.setNegativeButton(ctx.getString(R.string.stencil__call), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// ACTION_CALL places the call directly and needs the CALL_PHONE permission;
					// without it ACTION_DIAL opens the dialer with the number filled in.
					String action = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
					Intent intent = new Intent(action, Uri.parse("tel:" + ctx.getString(R.string.cash_carry_need_help_phone_number )));
					ctx.startActivity(intent);
				}
			});
	
			AlertDialog alertdialog = builder.create();
			alertdialog.show();
			
			// Buttons exist only after show(), so this styling has to come after it.
			Button b = alertdialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (b != null) {
				b.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.stencil__selector_button_dialog));
			}

	        /** change title color **/
			
	        Resources res = ctx.getResources();
	        
	        int blue = res.getColor(R.color.stencil__blue);
	        
			// Title and divider are found by platform-internal ids; getIdentifier returns 0 when
			// an id is absent, findViewById then gives null, and the null checks skip the
			// recolouring.
			int titleId = res.getIdentifier("alertTitle", "id", "android");
		    View titleView = alertdialog.findViewById(titleId);
		    if (titleView != null) {
		        ((TextView) titleView).setTextColor(blue);
		    }
		
		    /** change title divider color **/
		    int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
		    View titleDivider = alertdialog.findViewById(titleDividerId);
		    if (titleDivider != null) {
		        titleDivider.setBackgroundColor(blue);
		    }	
		}		
	}	

	/**
	 * Stores the context for the help dialog, binds the views and prepares the slide-in animation.
	 */
	public void onViewCreated(Context context, View view, Bundle savedInstanceState) {
		
		this.context = context;
		
		mTotalsView = (TotalsView) view.findViewById(R.id.networkbuilder__TotalsView);
		
		needHelpBtn = (ImageView) view.findViewById(R.id.cashcarry__need_help_button);
		// The help button is optional in the layout; the totals button below is not null-checked,
		// so the layout must contain it.
		if (needHelpBtn != null) {
			needHelpBtn.setVisibility(View.VISIBLE);
			needHelpBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String title = TotalsHelper.this.context.getResources().getString(R.string.cash_carry_need_help);
					String message = TotalsHelper.this.context.getResources().getString(R.string.cash_carry_need_help_message);
					NeedHelpDialog nhd = new NeedHelpDialog();
					nhd.show(TotalsHelper.this.context, title, message);
				}
			});
		}
		
		totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
		totalsBtn.setOnClickListener(totalsClickListener);
		
		slideIn = AnimationUtils.loadAnimation (view.getContext(), R.animator.slide_in_up);
		// Visibility and content are set when the animation starts, so the view is already filled
		// as it slides in.
		slideIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mTotalsView.setVisibility(View.VISIBLE);
				mTotalsView.setTotals(mTotals,flow);
			}

			@Override	
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
	}

	/**
	 * Same binding as the Context variant, without the help button and without storing a context.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mTotalsView = (TotalsView) view.findViewById(R.id.networkbuilder__TotalsView);
		totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
		totalsBtn.setOnClickListener(totalsClickListener);
		
		
		slideIn = AnimationUtils.loadAnimation (view.getContext(), R.animator.slide_in_up);
		slideIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mTotalsView.setVisibility(View.VISIBLE);
				mTotalsView.setTotals(mTotals,flow);
			}

			@Override	
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
	}
	
	/**
	 * Saves the flow so the next slide-in uses it and refreshes the view at once.
	 */
	public void updateTotals(int flow) {
		this.flow = flow;
		mTotalsView.setTotals(mTotals,flow);
	}

	// Hides need help button
	public void hideHelpButton() {
		// needHelpBtn is set only by the Context variant of onViewCreated.
		needHelpBtn.setVisibility(View.GONE);
	}	
		
	/**
	 * The animation starts only while the view is GONE, so clicks while it is visible or INVISIBLE
	 * do nothing; nothing in this class hides it again.
	 */
	private View.OnClickListener totalsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mTotalsView.getVisibility() == View.GONE) {
				mTotalsView.startAnimation(slideIn);
			}
		}
	};
}
