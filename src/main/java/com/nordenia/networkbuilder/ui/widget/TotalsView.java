/*
 * Inflates a totals layout into this vertical LinearLayout, looks up its table rows and text views
 * once, and fills them with formatted amounts from a Totals or OrderTotal object. Callers pass a
 * flow constant from TotalsHelper to setTotals(Totals, int), which hides the row groups that do
 * not belong to that flow, fills the initial-order rows itself for ENROLL, then hands one
 * sub-total object to the OrderTotal overload, which picks the text views to fill by the same flow
 * value. A close button plays a slide-down animation that hides the whole view when it ends. All
 * lookups happen in initView, so setTotals depends on the view having been built outside edit
 * mode.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.DialogError;

import java.text.NumberFormat;

public class TotalsView extends LinearLayout implements View.OnClickListener
{
	private LinearLayout ioLayout;
	
	private TextView ioSubtotal, ioTaxesTitle, ioTaxes, ioShipping, ioShippingTaxesTitle, ioShippingTaxes, ioPvTotal, ioTotal;
	private TextView asSubtotal, asTaxesTitle, asTaxes, asShipping, asShippingTaxesTitle, asShippingTaxes, asPvTotal, asTotal;
	private TextView odSubTotal, odTaxesTitle, odTaxes, odShipping, odDiscount, odTotal;

	/**
	 * Filled only by the PARTIAL_PAYMENT branch of the OrderTotal overload.
	 */
	private TextView odCreditPartial, odPaymentPartial, odBalancePartial;
	private Button needHelp;

	/**
	 * Loaded once in initView; its end listener sets this view to GONE.
	 */
	private Animation slideOut;
	/**
	 * Kept for resource lookups and for the help dialog, both of which run after construction.
	 */
	private Context ctx;
	private RelativeLayout layout24;

	/**
	 * Row groups follow the lookups in initView: 2–8 initial order, 9–15 autoship, 16–20 order
	 * send, 21–23 partial payment.
	 */
	private TableRow tableRow2, tableRow3, tableRow4, tableRow5, tableRow6, tableRow7, tableRow8;
	private TableRow tableRow9, tableRow10, tableRow11, tableRow12, tableRow13, tableRow14, tableRow15;
	private TableRow tableRow16, tableRow17, tableRow18, tableRow19, tableRow20;
	private TableRow tableRow21, tableRow22, tableRow23;

	/**
	 * Each constructor stores ctx before initView, because initView reads ctx to load the
	 * animation.
	 */
	public TotalsView(Context context)
	{
		super(context);
		ctx = context;
		initView(context);
	}
	
	public TotalsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		ctx = context;
		initView(context);
	}
	
	public TotalsView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		ctx = context;
		initView(context);
	}

	private void initView(Context context)
	{
		// Passing this as the root attaches the inflated children directly to this view, with no
		// extra wrapper.
		inflate(context, R.layout.networkbuilder__view_enroll_totals, this);
		// VERTICAL stacks the inflated children top to bottom.
		setOrientation(VERTICAL);
		
		// In the layout editor all lookups and listeners are skipped so the preview still renders;
		// every field then stays null, so setTotals must not be called in that mode.
		if(!isInEditMode())
		{
			Button closeBtn = (Button)findViewById(R.id.networkbuilder__totals_close_button);
			// Routed to onClick below, which acts on this button's id only.
			closeBtn.setOnClickListener(this);
			//Initial Enroll
			tableRow2 = (TableRow) findViewById(R.id.tableRow2);
			tableRow3 = (TableRow) findViewById(R.id.tableRow3);
			tableRow4 = (TableRow) findViewById(R.id.tableRow4);
			tableRow5 = (TableRow) findViewById(R.id.tableRow5);
			tableRow6 = (TableRow) findViewById(R.id.tableRow6);
			tableRow7 = (TableRow) findViewById(R.id.tableRow7);
			tableRow8 = (TableRow) findViewById(R.id.tableRow8);
			//Autoship Order
			tableRow9 = (TableRow) findViewById(R.id.tableRow9);
			tableRow10 = (TableRow) findViewById(R.id.tableRow10);
			tableRow11 = (TableRow) findViewById(R.id.tableRow11);
			tableRow12 = (TableRow) findViewById(R.id.tableRow12);
			tableRow13 = (TableRow) findViewById(R.id.tableRow13);
			tableRow14 = (TableRow) findViewById(R.id.tableRow14);
			tableRow15 = (TableRow) findViewById(R.id.tableRow15);
			//Order Send Order
			tableRow16 = (TableRow) findViewById(R.id.tableRow16);
			tableRow17 = (TableRow) findViewById(R.id.tableRow17);
			tableRow18 = (TableRow) findViewById(R.id.tableRow18);
			tableRow19 = (TableRow) findViewById(R.id.tableRow19);
			tableRow20 = (TableRow) findViewById(R.id.tableRow20);
			//Partial Payment
			tableRow21 = (TableRow) findViewById(R.id.tableRow21);
			tableRow22 = (TableRow) findViewById(R.id.tableRow22);
			tableRow23 = (TableRow) findViewById(R.id.tableRow23);
			// layout24 is null-checked at each use below, since findViewById returns null when the
			// inflated layout has no such id.
			layout24 = (RelativeLayout) findViewById(R.id.layout24);
			
			ioSubtotal = (TextView)findViewById(R.id.networkbuilder__initialorder_totals_subtotal);
			ioTaxesTitle= (TextView)findViewById(R.id.networkbuilder__initial_enroll_totals_taxes_title);
			ioTaxes = (TextView)findViewById(R.id.networkbuilder__initialorder_totals_taxes);
			ioShipping = (TextView)findViewById(R.id.networkbuilder__initialorder_totals_shipping);
			ioShippingTaxesTitle = (TextView)findViewById(R.id.networkbuilder__initial_enroll_totals_sh_taxes_title);
			ioShippingTaxes = (TextView)findViewById(R.id.networkbuilder__initialorder_totals_sh_taxes);
			ioPvTotal = (TextView)findViewById(R.id.networkbuilder__initialorder_totals_pv);
			ioTotal = (TextView)findViewById(R.id.networkbuilder__initialorder_totals_total);
			
			asSubtotal = (TextView)findViewById(R.id.networkbuilder__autoship_totals_subtotal);
			asTaxesTitle = (TextView)findViewById(R.id.networkbuilder__autoship_enroll_totals_taxes_title);
			asTaxes = (TextView)findViewById(R.id.networkbuilder__autoship_totals_taxes);
			asShipping = (TextView)findViewById(R.id.networkbuilder__autoship_totals_shipping);
			asShippingTaxesTitle = (TextView)findViewById(R.id.networkbuilder__autoship_enroll_totals_sh_taxes_title);
			asShippingTaxes = (TextView)findViewById(R.id.networkbuilder__autoship_totals_sh_taxes);
			asPvTotal = (TextView)findViewById(R.id.networkbuilder__autoship_totals_pv);
			asTotal = (TextView)findViewById(R.id.networkbuilder__autoship_totals_total);

			odSubTotal = (TextView)findViewById(R.id.networkbuilder__order_subtotal);
			odDiscount = (TextView)findViewById(R.id.networkbuilder__order_discount);
			odTaxesTitle = (TextView)findViewById(R.id.networkbuilder__order_taxes_title);
			odTaxes = (TextView)findViewById(R.id.networkbuilder__order_taxes);
			odShipping = (TextView)findViewById(R.id.networkbuilder__order_shipping);
			odTotal = (TextView)findViewById(R.id.networkbuilder__order_total);
			
			odCreditPartial = (TextView)findViewById(R.id.cashcarry_credit_order_total);
			odPaymentPartial = (TextView)findViewById(R.id.cashcarry_payment_order_total);
			odBalancePartial = (TextView)findViewById(R.id.cashcarry_balance_order_total);
			
			needHelp = (Button)findViewById(R.id.cashcarry__need_help_btn);
			// Guarded for the same reason: the click handler is attached only when the layout
			// contains the button.
			if (needHelp != null) {
				needHelp.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Show message.
						String titleMessage = ctx.getResources().getString(R.string.cash_carry_need_help);
						String message = ctx.getResources().getString(R.string.cash_carry_need_help_message);
						DialogError.newInstance(ctx, titleMessage, message);
					}
				});
			}
			
			
			// A view Animation does not change visibility by itself, so the end callback sets GONE
			// once the slide finishes.
			slideOut = AnimationUtils.loadAnimation(ctx, R.animator.slide_out_down);
			slideOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
				
				@Override
				public void onAnimationEnd(Animation animation) { TotalsView.this.setVisibility(View.GONE);}
			});
		}

		// Makes the whole panel clickable, so taps on its background are taken here and do not
		// reach views beneath it; onClick ignores them because their id is not the close button's.
		setOnClickListener(this);
	}

	/**
	 * Does nothing when totals is null or flow matches none of the five constants. Each branch
	 * sets row visibility first, then passes one sub-total object on with the same flow.
	 */
	public void setTotals(Totals totals, int flow)
	{
		if (totals != null)
		{
			if (flow == TotalsHelper.ENROLL)
			{
				//init order
				tableRow2.setVisibility(VISIBLE);tableRow3.setVisibility(VISIBLE);tableRow4.setVisibility(VISIBLE);
				tableRow5.setVisibility(VISIBLE);tableRow7.setVisibility(VISIBLE);
				tableRow8.setVisibility(VISIBLE);
				// When the resource is false, the autoship rows keep whatever visibility they
				// already had from the layout or an earlier call.
				boolean hasCashCarry = ctx.getResources().getBoolean(R.bool.cashCarry);
				if (hasCashCarry) {
					//hide autoship rows with cash carry
					tableRow9.setVisibility(GONE);
					tableRow10.setVisibility(GONE);
					tableRow11.setVisibility(GONE);
					tableRow12.setVisibility(GONE);
					tableRow13.setVisibility(GONE);
					tableRow14.setVisibility(GONE);
					tableRow15.setVisibility(GONE);
				}
				
				//hide all rows of next elements;
				tableRow16.setVisibility(GONE);tableRow17.setVisibility(GONE);
				tableRow18.setVisibility(GONE);tableRow19.setVisibility(GONE);
				tableRow20.setVisibility(GONE);
				
				//partial payment
				tableRow21.setVisibility(GONE);
				tableRow22.setVisibility(GONE);
				tableRow23.setVisibility(GONE);
				if(layout24 != null){
					layout24.setVisibility(GONE);
				}
				
				// Money values use two decimals; in an English locale 1234.5 shows as "1,234.50".
				ioSubtotal.setText(formatNumber(totals.initialOrderTotals.SubtotalAmount, 2));
				// The tax percent is formatted first and then substituted into the string
				// resource's placeholder.
				ioTaxesTitle.setText(ctx.getResources().getString(R.string.myorder_totals_taxes, formatNumber(totals.initialOrderTotals.TaxPercent, 2)));
				ioTaxes.setText(formatNumber(totals.initialOrderTotals.TaxAmount, 2));
				ioShipping.setText(formatNumber(totals.initialOrderTotals.ShippingCost, 2));
				ioShippingTaxesTitle.setText(ctx.getResources().getString(R.string.enroll_totals_sh_taxes, formatNumber(totals.initialOrderTotals.ShipTaxPercent, 2)));
				ioShippingTaxes.setText(formatNumber(totals.initialOrderTotals.ShippingTax, 2));
				// PV uses zero decimals, so 12.6 shows as "13".
				ioPvTotal.setText(formatNumber(totals.initialOrderTotals.TotalPV, 0));
				ioTotal.setText(formatNumber(totals.initialOrderTotals.TotalAmount, 2));
				
				//autoship order
				setTotals(totals.autoshipOrderTotals, flow);
			}
			else if (flow == TotalsHelper.AUTOSHIP)
			{
				//initial order
				//hide all initial order rows.
				tableRow2.setVisibility(GONE);tableRow3.setVisibility(GONE);tableRow4.setVisibility(GONE);tableRow5.setVisibility(GONE);
				tableRow6.setVisibility(GONE);tableRow7.setVisibility(GONE);tableRow8.setVisibility(GONE);
				
				//partial payment hide
				tableRow21.setVisibility(GONE);
				tableRow22.setVisibility(GONE);
				tableRow23.setVisibility(GONE);
				if(layout24 != null){
					layout24.setVisibility(GONE);
				}

				//autoship order
				setTotals(totals.autoshipOrderTotals, flow);
			}
			else if (flow == TotalsHelper.ORDER)
			{
				//initial order
				//hide all initial order rows.
				tableRow2.setVisibility(GONE);tableRow3.setVisibility(GONE);tableRow4.setVisibility(GONE);tableRow5.setVisibility(GONE);
				tableRow6.setVisibility(GONE);tableRow7.setVisibility(GONE);tableRow8.setVisibility(GONE);
				
				//hide all autoship rows
				tableRow9.setVisibility(GONE);tableRow10.setVisibility(GONE);tableRow11.setVisibility(GONE);tableRow12.setVisibility(GONE);
				tableRow13.setVisibility(GONE);tableRow14.setVisibility(GONE);tableRow15.setVisibility(GONE);
				
				//partial payment hide
				tableRow21.setVisibility(GONE);
				tableRow22.setVisibility(GONE);
				tableRow23.setVisibility(GONE);
				
				// Rows 16–20 are left as they are; the overload fills the order-send views,
				// including the discount.
				setTotals(totals.orderSendOrderTotals, flow);
			}
			else if (flow == TotalsHelper.ORDER_PUBLIC)
			{
				//initial order
				//hide all initial order rows.
				tableRow2.setVisibility(GONE);tableRow3.setVisibility(GONE);tableRow4.setVisibility(GONE);tableRow5.setVisibility(GONE);
				tableRow6.setVisibility(GONE);tableRow7.setVisibility(GONE);tableRow8.setVisibility(GONE);
				
				//hide autoship rows and the discount row
				tableRow9.setVisibility(GONE);tableRow10.setVisibility(GONE);tableRow11.setVisibility(GONE);tableRow12.setVisibility(GONE);
				// Row 17 is hidden here, and the overload's ORDER_PUBLIC branch likewise writes no
				// discount or tax title.
				tableRow13.setVisibility(GONE);tableRow14.setVisibility(GONE);tableRow15.setVisibility(GONE);tableRow17.setVisibility(GONE);
				
				//partial payment hide
				tableRow21.setVisibility(GONE);
				tableRow22.setVisibility(GONE);
				tableRow23.setVisibility(GONE);
				if(layout24 != null){
					layout24.setVisibility(GONE);
				}
				
				setTotals(totals.orderSendOrderTotals, flow);
			} else if (flow == TotalsHelper.PARTIAL_PAYMENT) {
				//initial order
				//hide all initial order rows.
				tableRow2.setVisibility(GONE);tableRow3.setVisibility(GONE);tableRow4.setVisibility(GONE);tableRow5.setVisibility(GONE);
				tableRow6.setVisibility(GONE);tableRow7.setVisibility(GONE);tableRow8.setVisibility(GONE);
				
				//hide all autoship rows
				tableRow9.setVisibility(GONE);tableRow10.setVisibility(GONE);tableRow11.setVisibility(GONE);tableRow12.setVisibility(GONE);
				tableRow13.setVisibility(GONE);tableRow14.setVisibility(GONE);tableRow15.setVisibility(GONE);
				
				//hide order send order 
				tableRow16.setVisibility(GONE);tableRow17.setVisibility(GONE);tableRow18.setVisibility(GONE);tableRow19.setVisibility(GONE);
				tableRow20.setVisibility(GONE);
				if(layout24 != null){
					layout24.setVisibility(GONE);
				}
				
				// The same order-send totals supply the credit and cash amounts that the
				// partial-payment rows show.
				setTotals(totals.orderSendOrderTotals, flow);
			}
		}
	}
	
	/**
	 * A new locale-default instance is built on each call. Setting equal minimum and maximum
	 * fraction digits fixes the decimal count, and one minimum integer digit keeps a leading zero:
	 * 0.25 with 2 gives "0.25". Rounding follows NumberFormat's HALF_EVEN default, so 0.5 with 0
	 * gives "0" and 1.5 gives "2".
	 */
	private String formatNumber(double number,int decimal)
	{
		NumberFormat df = NumberFormat.getNumberInstance();
		df.setMaximumFractionDigits(decimal);
		df.setMinimumFractionDigits(decimal);
		df.setMinimumIntegerDigits(1);
		return df.format(number);
	}
	@Override
	public void onClick(View v)
	{
		// Clicks on the panel itself also reach here through the listener set at the end of
		// initView; only the close button starts the slide.
		if (v.getId() == R.id.networkbuilder__totals_close_button)
		{
			startAnimation(slideOut);
		}
	}

	/**
	 * Chooses which text views to fill by flow. Any flow other than the three tested values,
	 * including ENROLL and AUTOSHIP, fills the autoship views. A null totals leaves every view
	 * unchanged.
	 */
	public void setTotals(OrderTotal totals, int flow)
	{
		if (totals != null)
		{
			if (flow == TotalsHelper.ORDER)
			{
				odSubTotal.setText(formatNumber(totals.SubtotalAmount, 2));
				odTaxesTitle.setText(ctx.getResources().getString(R.string.myorder_totals_taxes, formatNumber(totals.TaxPercent, 2)));
				odTaxes.setText(formatNumber(totals.TaxAmount, 2));
				odShipping.setText(formatNumber(totals.ShippingCost, 2));
				// The Adjustment value is what the discount field shows.
				odDiscount.setText(formatNumber(totals.Adjustment, 2));
				odTotal.setText(formatNumber(totals.TotalAmount, 2));
			}
			else if (flow== TotalsHelper.ORDER_PUBLIC)
			{
				// Only four fields are written; the tax title and discount keep their previous
				// text.
				odSubTotal.setText(formatNumber(totals.SubtotalAmount, 2));
				odTaxes.setText(formatNumber(totals.TaxAmount, 2));
				odShipping.setText(formatNumber(totals.ShippingCost, 2));
				odTotal.setText(formatNumber(totals.TotalAmount, 2));
			} else if (flow == TotalsHelper.PARTIAL_PAYMENT) {
				// The balance is the absolute difference, so its sign is dropped: credit 50 and
				// cash 80 give −30, shown as 30, the same as credit 80 and cash 50.
				double balance = totals.CreditAmount - totals.CashAmount;
				if (balance < 0) {
					balance = balance * (-1);
				}
				odCreditPartial.setText(formatNumber(totals.CreditAmount, 2));
				odPaymentPartial.setText(formatNumber(totals.CashAmount, 2));
				odBalancePartial.setText(formatNumber(balance, 2));
			}
			else
			{
				// The autoship tax title is written, but the shipping-tax title is not, so it
				// keeps its layout text.
				asSubtotal.setText(formatNumber(totals.SubtotalAmount, 2));
				asTaxesTitle.setText(ctx.getResources().getString(R.string.myorder_totals_taxes, formatNumber(totals.TaxPercent, 2)));
				asTaxes.setText(formatNumber(totals.TaxAmount, 2));
				asShipping.setText(formatNumber(totals.ShippingCost, 2));
				asShippingTaxes.setText(formatNumber(totals.ShippingTax, 2));
				asPvTotal.setText(formatNumber(totals.TotalPV, 0));
				asTotal.setText(formatNumber(totals.TotalAmount, 2));
			}
		}
			
	}
}
