/*
 * Dialog that lets the user name a new shopping cart and pick a buyer type, then inserts the cart
 * row through ContentUriCarts. The allowed buyer types arrive as one pipe-separated "buyerType"
 * argument; onCreate splits them and onViewCreated shows them in a BuyerTypeAdapter list. Save
 * stays disabled until a name is typed and a type is chosen. On save, the name gets a
 * year-month-day suffix and is checked case-insensitively against unsynchronized carts; on success
 * each registered listener learns the new cart id before the dialog closes.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.adapter.BuyerTypeAdapter;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/* Il NewCartListContentListener e' utilizzato per l'interfaccia con il
 * DynamicCatalogListFragment che utilizza a sua volta anche esso il 
 * CreateCartDialogFragment.
 * */

public class CreateCartDialogFragment extends BaseDialogFragment implements View.OnClickListener,BuyerTypeAdapter.OnBuyerTypeClickListener {
	
	/**
	 * Argument key for the buyer types, separated by '|', e.g. "A|B".
	 */
	public static final String EXTRA_TYPE_BUYER = "buyerType";
	
	private PopupEditText nameEdit;
	private Button cancel;
	private Button save; 	
	private ListView discriminator;
	private BuyerTypeAdapter discriminatorAdapter;
	private String buyerType;
	
	
	private String[] buyerTypes;
	private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
	private DynamicCatalogFragment.NewCartContentListener newCartContentListener;
	private DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener;
	private DynamicCatalogListFragment.NewCartListContentListener newCartListContentListener;
	private boolean fromDynCatList;
	private String currentSelectBuyerType;
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;

	public CreateCartDialogFragment(){}
    

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		
		final Bundle bundle = getArguments();
	    if (bundle != null) {
	    	buyerType = bundle.getString(EXTRA_TYPE_BUYER);
	    	// The pattern "[|]" matches a literal pipe, since a bare | is regex alternation. "A|B"
	    	// gives ["A","B"], while an empty string leaves buyerTypes null.
	    	if(buyerType.length()>0)
	    		buyerTypes = buyerType.split("[|]"); 
	    }
	    // No type counts as chosen until the user taps one, which keeps save disabled.
	    currentSelectBuyerType = null; 
	}
    
    
    @Override
	public View onCreateView(final LayoutInflater inflater,
    		final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_newshopping_cart,
			container, false);
	}

    @Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	// Only an int "type" argument equal to 2 sets this flag.
    	fromDynCatList = getArguments().getInt("type")==2 ? true : false;
    	nameEdit = (PopupEditText) view.findViewById(R.id.stencil__shoppingcart_name);
    	nameEdit.addTextChangedListener(new TextWatcher() {
    		
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				// Save needs both a non-empty name and a chosen buyer type; OnBuyerTypeClick
				// covers the case where the type is chosen after the name.
				if ((s.length()!=0) && (currentSelectBuyerType != null)) {
					save.setEnabled(true);
				}else{
					save.setEnabled(false);
				}
			}
    		
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}
			
			@Override
			public void afterTextChanged(final Editable s) {
			}
		});
    	
    	cancel = (Button) view.findViewById(R.id.stencil__shoppingcart_cancel_button);
		cancel.setOnClickListener(this);
    	
		save = (Button) view.findViewById(R.id.stencil__shoppingcart_save_button);
		save.setOnClickListener(this);
    	
		List<String> discriminators = new ArrayList<String> ();
    	// Without buyer types the list stays empty, so the adapter gets no rows.
    	if(buyerTypes != null) discriminators = Arrays.asList(buyerTypes);
    	
		discriminator = (ListView) view.findViewById(R.id.stencil__dynamic_catalog_buyer_type);
		boolean enableDiscr =  discriminators.size() == 1 ? true : false;
		// The adapter's flag is true whenever a NewCartContentListener was set; otherwise it is
		// true only when exactly one buyer type exists, e.g. "A" gives true and "A|B" false. The
		// listener must therefore be set before the view is created.
		discriminatorAdapter = new BuyerTypeAdapter(getActivity(),discriminators, newCartContentListener == null ? enableDiscr:true);
		discriminator.setAdapter(discriminatorAdapter);
        discriminatorAdapter.setOnBuyerTypeClickListener(this);
	}
    
    @Override
	public void onClick(final View v) {
		if (v == cancel) {    	
	    	this.dismiss();
		} else if (v == save) {
			try {
				// If the user never tapped a type, the first configured one is used, e.g. "A" for
				// "A|B".
				if(currentSelectBuyerType == null) currentSelectBuyerType = buyerTypes[0];
				createNewShoppingCart();
			} catch (LeapException e) {
				e.printStackTrace();
				// A LeapException thrown while creating the cart is shown as an alert above this
				// dialog, which stays open.
				showDialogOnTop(MyAlertDialogFragment.newInstance(getResources(), e.description));
			}
	    }
	}
    
    private void createNewShoppingCart() throws LeapException{
    	String name = nameEdit.getText().toString();
    	if(name.length() > 0){
	    	// The stored name is the typed name plus " - " and a yyMMdd stamp, so the same name
	    	// typed on a different day makes a different cart.
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		    Date date = Calendar.getInstance().getTime();
		    String nameDate = sdf.format(date);
		    
		    Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
		    
	    	ContentUriCarts content = new ContentUriCarts(getActivity());
	    	//lower-case search
			String selection = "lower(name) = lower(?) AND (sincronized=? OR (sincronized = 4 ))"; 
			String notSyncronized = String.valueOf(0);
			Cursor cursor = content.query(CartsQuery.PROJECTION, 
					selection, 
					new String[]{name + " - " + nameDate, notSyncronized}, 
					null);
			// Any matching row marks a duplicate; the cursor is closed before the insert either
			// way.
			boolean alreadyExists = cursor.moveToNext();
			cursor.close();
			if(!alreadyExists){	
		    	ContentValues values = new ContentValues();
				// The current time in milliseconds serves as the cart id; creation_date reads the
				// clock again, so the two values can differ slightly.
				String cartId = String.valueOf(System.currentTimeMillis());
				values.put("cart_id", cartId);
		        values.put("cart_type", "0");
				values.put("creation_date", String.valueOf(System.currentTimeMillis()));
				values.put("name", name + " - " + nameDate);
				values.put("total", "0");
				values.put("buyerType", currentSelectBuyerType);
				values.put("buyer", profile.subscriberId);
				values.put("type_order", 0);
				// A sincronized value of 0 puts the new row in the set the duplicate query
				// searches.
				values.put("sincronized", 0);
		        values.put("extra_data", "{}");
				content.insert(values);
				// Each non-null listener is called, the two newCart ones with the inserted row's
				// id, so one dialog can serve both catalog fragments.
				if(newCartContentListener!=null) newCartContentListener.newCart(cartId);
				if(refreshContentListener!=null) refreshContentListener.refreshCartList();
				if(newCartListContentListener!=null) newCartListContentListener.newCart(cartId);
				if(refreshListContentListener!=null) refreshListContentListener.refreshCartList();
		
				
				//hide the keyboard
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
		    	
				// Dismissal happens only after a successful insert; a duplicate name keeps the
				// dialog open behind the alert.
				this.dismiss();
			}else{
				DialogFragment dialog = MyAlertDialogFragment.newInstance(getResources(), getString(R.string.stencil__catalog_shoppingcart_duplicate));
				showDialogOnTop(dialog);
			}
		}
    }
    

    public void setRefreshCartContentListener(final DynamicCatalogFragment.RefreshCartContentListener refreshCartContentListener) {
    	this.refreshContentListener = refreshCartContentListener;
    }
    /**
     * Must be called before onViewCreated to affect the adapter flag.
     */
    public void seNewCartContentListener(final DynamicCatalogFragment.NewCartContentListener newCartContentListener) {
    	this.newCartContentListener = newCartContentListener;
    }
	public void setRefreshCartListContentListener(
			final DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener) {
		this.refreshListContentListener = refreshListContentListener;
	}
	public void setNewCartListContentListener(
			final DynamicCatalogListFragment.NewCartListContentListener newCartListContentListener) {
		this.newCartListContentListener = newCartListContentListener;
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void OnBuyerTypeClick(final int position, final String buyerType) {
		
		if(nameEdit.getText().length()>0)
			save.setEnabled(true);
		currentSelectBuyerType = buyerType;
	}
}
