/*
 * Lets the user email the contents of one stored cart. onViewCreated reads the cart and catalog
 * details from the fragment arguments, fills in the name from the cart name and the email from the
 * current profile, and attaches validators. Pressing send checks the purchase state and the input,
 * then runs SendListTask. That task loads the cart and its items from the content provider, builds
 * an EMail from the form and the profile, and passes both to DynamicCatalogService on a background
 * thread. On success the OK button of the alert drives onPositiveClick, which navigates according
 * to the sendCart mode taken from the arguments.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.EMail;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.LeapErrorUtil;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SendCartFragment extends BaseFragment implements View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener{
	
	private static final String TAG = SendCartFragment.class.getName();
	/**
	 * Id given to the success alert; onPositiveClick acts only on this id. showError builds its
	 * dialog with id 0 and without this fragment as an argument.
	 */
	private static final int ALERT_CHANGE = 1;

	@Inject private DynamicCatalogService dynamicCatalogService;
	@Inject private MobileLibraryManager mobileLibraryManager;
	@Inject private TTAHelper ttaService;
	
	
	private PopupEditText nameEdit;
	private PopupEditText emailEdit;
	private PopupEditText noteEdit;
	private Button cancel;
	private Button send;
	private Profile profile;
	public static final String EXTRA_CART_ID = "cartId";
	public static final String EXTRA_CART_NAME = "cartName";
	public static final String EXTRA_SEND_CART = "sendCart";
	/**
	 * The four SEND_CART_* values are read from EXTRA_SEND_CART and decide, in onPositiveClick,
	 * whether to open the catalog again or how many back-stack entries to pop.
	 */
	public static final int SEND_CART_CATALOG = 1;
	public static final int SEND_CART_ORDER = 2;
	public static final int SEND_CART_CATALOG_PAGE = 3;
	public static final int SEND_CART_MYORDERS = 4;
	/**
	 * Used as the selection argument for both the cart query and the sincronized update.
	 * onSaveInstanceState parses it with Long.parseLong, so it must hold a numeric string whenever
	 * state is saved.
	 */
	private String cartId;	
	private String cartName;	
	private String cartTotal;
	private String catalogId;
	private String catalogName;
	private String catalogTitle;
	private boolean fromCatalogs;
	private boolean isEditable;
	private int    sendCart;
	private int    totalItems;
	private String memberType;
	private int syncronized;
	private int carType;
	@Inject private AuthenticatorService authenticatorService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__activity_sendlisthopping_cart, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		nameEdit = (PopupEditText)view.findViewById(R.id.stencil__sendlistshoppingcart_name);
		emailEdit = (PopupEditText)view.findViewById(R.id.stencil__sendlistshoppingcart_email);
		noteEdit = (PopupEditText)view.findViewById(R.id.stencil__sendlistshoppingcart_note);
		cancel =  (Button)view.findViewById(R.id.stencil__sendlistshoppingcart_cancel_button);
		cancel.setOnClickListener(this);
		send =  (Button)view.findViewById(R.id.stencil__sendlistshoppingcart_send_button);
		send.setOnClickListener(this);

		// ValidatorUtils.check in onClick runs these validators; the note field has none and may
		// be empty.
		Resources res = getResources();
		nameEdit.setValidator(new NameValidator(res, R.string.stencil__authenticator_name_required
				, R.string.stencil__authenticator_name_invalid));
		emailEdit.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required
				, R.string.stencil__authenticator_email_invalid));
		
		// Any failure while building the action bar is printed and ignored, so the form still
		// appears; the back icon pops one back-stack entry.
		try{			
			ActionBarCustomizationUtil.makeActionBar(getString(R.string.stencil__catalog_list_send_title), 
					"", 0, null, "", R.drawable.back_big, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					backFragment();					
				}
			}, getActivity());

		}catch (Exception e){e.printStackTrace();}
		
		Bundle args = getArguments();
		if (args != null) {
			cartId = args.getString(EXTRA_CART_ID);
			cartName = args.getString(EXTRA_CART_NAME);
			catalogId = args.getString("catalogId");
			catalogName = args.getString("name");
			catalogTitle = args.getString("title");
			fromCatalogs = args.getBoolean("fromCatalogs");
			sendCart = args.getInt(EXTRA_SEND_CART);
			cartTotal = args.getString("total");
			totalItems = args.getInt("totalItems");
			memberType = args.getString("MemberType");
			carType = args.getInt("cartType");
			syncronized = args.getInt("sincronized");
			isEditable  = args.getBoolean("cartEditable");
		}
						
		try {
			
			// Drops the text from the last hyphen on, plus the character before it. For "Weekly -
			// 3", lastIndexOf gives 7 and substring(0, 6) gives "Weekly". A hyphen at index 0
			// leaves the name unchanged.
			if (cartName!=null && cartName.length()>0){
				int index = cartName.lastIndexOf("-");
				
				if (index > 0){
					cartName = cartName.substring(0,index-1);
				}
				
				nameEdit.setText(cartName.trim());
			}
			
			// A LeapException here is caught below, leaving the name already set. The email is
			// filled in only when the profile has no anonymousId, and text from the first '#' on
			// is removed, so "a#b" becomes "a".
			profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			if (profile.anonymousId == null || profile.anonymousId.length()==0){
				String email = profile.email;
				if (email.indexOf("#") >= 0){
					email = email.substring(0, email.indexOf("#"));
				}
				
				emailEdit.setText(email);
			}

		} catch (LeapException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pops the top back-stack entry. Both the cancel button and the action bar back icon use it.
	 */
	private void backFragment(){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		fm.popBackStack();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		// fromCatalogs is always saved as false, whatever the arguments held.
		outState.putLong(EXTRA_CART_ID, Long.parseLong(cartId));	
		outState.putString(EXTRA_CART_NAME, cartName);	
		outState.putString("total", cartTotal);
		outState.putInt("totalItems", totalItems);
		outState.putBoolean("fromCatalogs", false);
		outState.putString("MemberType", memberType);
		outState.putInt("sincronized", syncronized);
		outState.putInt("cartType", carType);
		outState.putBoolean("cartEditable", isEditable);
 	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The action bar is hidden only for screens opened from catalogs, and only when it is
		// showing.
		if (fromCatalogs && getActivity().getActionBar().isShowing()){
			getActivity().getActionBar().hide();
		}
	}
	
	@Override
	public void onClick(View view) {
		
		if (view == cancel) {
			
			backFragment();			
		
		} else if (view == send) {
			
			// When validatePurchaseExpiration returns true, the purchase notice is shown and
			// nothing is sent.
			if (authenticatorService.validatePurchaseExpiration()){
				BaseFragmentActivity.notifyPurchase();						
				
			} else {
				PopupEditText[] views = { nameEdit, emailEdit };
				boolean invalid = ValidatorUtils.check(views, true);									
				if (!invalid){
					// The task runs only when check returns false for both the name and the email
					// views.
					new SendListTask().execute();
				}
			}
		}
	}
	
	/**
	 * doInBackground cannot touch the UI, so it stores any failure in leapException, and
	 * onPostExecute reads that field on the UI thread to choose between the success alert and the
	 * error.
	 */
	private class SendListTask extends AsyncTask<Void, Void, Void> {

		private DialogFragment progress;
		private LeapException leapException;

		@Override
		protected void onPreExecute(){
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__catalog_list_send));
			showDialogOnTop(progress);
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			
			// Both helpers run off the UI thread: getCarts queries the provider, and getEMail
			// reads the text of the form views.
			List<Cart> carts = getCarts();
			EMail email = getEMail();

			try {
				
				// A JSONException is kept as a LeapException, so onPostExecute shows the error.
				dynamicCatalogService.sendCartInfo(carts, email, fromCatalogs);

			} catch (JSONException e) {
				e.printStackTrace();
				// Domain "JSON" never matches "LeapMobileLibrary", so onPostExecute shows this
				// exception's raw description.
				leapException = new LeapException(0, "JSON", e.getMessage());
			} catch (LeapException e) {
				leapException = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The progress dialog is dismissed before either outcome dialog is shown on top.
			dismissDialogOnTop(progress);
			if (leapException == null) {
				
				// The cart is flagged as synchronized only when the cashCarry boolean resource is
				// false.
				boolean hasCashCarry = getResources().getBoolean(R.bool.cashCarry);
				
				if (!hasCashCarry) {
					updateCartSincronized();					
				}
				
				DialogFragment dialog = MyAlertDialogFragment.newInstance(SendCartFragment.this, ALERT_CHANGE,
						getString(R.string.stencil__catalog_list_send_title),
						getString(R.string.stencil__catalog_list_send_successful),
						getString(android.R.string.ok),
						null);
				showDialogOnTop(dialog);
			} else {				
				String message = leapException.description;
				// The message is replaced only when the domain is "LeapMobileLibrary" and the
				// error comes from the central service. The log below checks only the second
				// condition, so a central error from another domain is still logged with its raw
				// description.
				if (leapException.domain.equals("LeapMobileLibrary") 
						&& LeapErrorUtil.isErrorFromLeapCentral(leapException)) {
					message = LeapErrorUtil.getErrorFromLeapCentral(getActivity(), leapException);
				}
				showError(message);
				if (LeapErrorUtil.isErrorFromLeapCentral(leapException)){
					ttaService.sendLog("Error", leapException.description, "", "", "", "");
				}
			}
		}
	}
	
	/**
	 * Builds one Cart for each carts row whose cart_id equals cartId. Each cart's items are then
	 * queried by that row's own cart_id, read as a long and passed as a string. With no matching
	 * row the list is empty.
	 */
	private List<Cart> getCarts(){
		String where = "cart_id=?";
				
		ContentUriCarts content = new ContentUriCarts(getActivity());

		Cursor cursor = content.query(CartsQuery.PROJECTION, where, new String[]{ cartId }, null); 		
		List<Cart> carts = new ArrayList<Cart>();

		while(cursor.moveToNext()){
			Cart cart = new Cart();
			cart.id = cursor.getLong(CartsQuery.CARTID);
			cart.creationDate = cursor.getLong(CartsQuery.DATETIME);
			cart.name = cursor.getString(CartsQuery.NAME);
			cart.buyerType = cursor.getString(CartsQuery.BUYERTYPE);
			
			// The items URI comes from ContentUriCarts, but the query goes straight through the
			// activity's ContentResolver. The cursor is closed after every cart.
			Cursor cursorItems = getActivity().getContentResolver().query(content.getCartItemsUri(), CartItemsQuery.PROJECTION, 
						"cart_id=?", new String[]{ String.valueOf(cart.id) }, null);

			List<CartItem> items = new ArrayList<CartItem>();
			while(cursorItems.moveToNext()){
				
				CartItem item = new CartItem();
				item.catalogId = cursorItems.getString(CartItemsQuery.CATALOGID);
				item.catalogPage = cursorItems.getString(CartItemsQuery.CATALOGPAGE);
				item.description = cursorItems.getString(CartItemsQuery.DESCRIPTION);
				item.quantity = cursorItems.getInt(CartItemsQuery.QUANTITY);
				item.sku = cursorItems.getString(CartItemsQuery.SKU);
				item.price = cursorItems.getString(CartItemsQuery.UNITPRICE);
				item.uom = cursorItems.getString(CartItemsQuery.OUM);
				
				items.add(item);
			}

			cart.items = items;
			carts.add(cart);
			
			if (cursorItems != null){cursorItems.close();}
		}
		
		if (cursor != null){cursor.close();}
		
		return carts;
	}
	
	/**
	 * The index constants are positions in PROJECTION and must follow its order; reordering the
	 * columns without updating them makes the getters read the wrong columns.
	 */
	private interface CartsQuery {
		String[] PROJECTION = { "carts._id",
				"carts.cart_id",
				"carts.creation_date",
				"carts.name",
				"carts.buyerType" };

		int ID = 0;
		int CARTID = 1;
		int DATETIME = 2;
		int NAME = 3;
		int BUYERTYPE = 4;
	}
	
	/**
	 * Index 7 (unit_price) fills CartItem.price and index 8 fills uom. Each index must stay
	 * aligned with its entry in PROJECTION.
	 */
	private interface CartItemsQuery {
		String[] PROJECTION = { "cart_items._id",
				"cart_items.catalog_id",
                "cart_items.catalog_page",
                "cart_items.description",
                "cart_items.quantity",
                "cart_items.sku",
				"cart_items.origin_price",
                "cart_items.unit_price",
				"cart_items.uom" };

		int ID = 0;
		int CATALOGID = 1;
		int CATALOGPAGE = 2;
		int DESCRIPTION = 3;
		int QUANTITY = 4;
		int SKU = 5;
		int ORIGINPRICE = 6;
		int UNITPRICE = 7;
		int OUM = 8;
	}	
	
	/**
	 * Builds and returns an {@link EMail} entity from the views of the fragment
	 */
	private EMail getEMail(){
		EMail email = new EMail();

		email.destination = emailEdit.getText().toString();
		email.name = nameEdit.getText().toString();
		email.notes = noteEdit.getText().toString();

		// For a registered profile the sender email is the profile email; for an anonymous one it
		// is the typed email. In both cases the '#' suffix is cut the same way as in
		// onViewCreated.
		if (profile != null){
			
			String pEmail;
			if (profile.anonymousId == null || profile.anonymousId.length()==0){
				pEmail = profile.email;
			}else{
				pEmail = emailEdit.getText().toString();
			}
			
			if (pEmail.indexOf("#") >= 0){
				pEmail = pEmail.substring(0, pEmail.indexOf("#"));
			}

			email.profFirstName = profile.firstName;
			email.profLastName  = profile.lastName;
			email.profEmail 	= pEmail;
		}
		
		return email;
	}
	
	/**
	 * Sets sincronized to 1 on every carts row whose cart_id equals cartId.
	 */
	private void updateCartSincronized(){	
		ContentUriCarts content = new ContentUriCarts(getActivity());
		
		ContentValues values = new ContentValues();
		values.put("sincronized", 1);
		
		String whereUpdate = "cart_id=?";
		content.update(values, whereUpdate, new String[]{ cartId });
	}

	private void showError(String message) {
		DialogFragment dialog = MyAlertDialogFragment.newInstance(0,
				getString(R.string.stencil__dialog_Error),
				message,
				getString(android.R.string.ok),
				null);
		showDialogOnTop(dialog);
	}
	
	@Override
	public void onPositiveClick(int id) {
		if (id==ALERT_CHANGE){
			FragmentManager fm = getActivity().getSupportFragmentManager();
			
			if (sendCart == SEND_CART_CATALOG){

				DynamicCatalogFragment dynamicCatalogFragment = new DynamicCatalogFragment();
				Bundle bundle = new Bundle();
				bundle.putString("cartId", cartId);
				bundle.putString("catalogId", catalogId);
		
				bundle.putString("name", catalogName);
				bundle.putString("title", catalogTitle);
				bundle.putBoolean("fromCatalogs", fromCatalogs);				
				dynamicCatalogFragment.setArguments(bundle);				
				
				if (getActivity() instanceof BaseFragmentActivity) {
					((BaseFragmentActivity)getActivity()).replaceFragment(dynamicCatalogFragment);	
				} else if (getActivity() instanceof Gallery) {
					((Gallery)getActivity()).replaceFragment(dynamicCatalogFragment);
				}
				
			} else if (sendCart == SEND_CART_ORDER) {

				fm.popBackStack();
				fm.popBackStack();

			} else if (sendCart == SEND_CART_CATALOG_PAGE) {
				
				fm.popBackStack();
				fm.popBackStack();
				fm.popBackStack();
			
			}else if (sendCart == SEND_CART_MYORDERS){				

				fm.popBackStack();				
			}
		}
	}

	@Override
	public void onNegativeClick(int id) {
	}	
}
