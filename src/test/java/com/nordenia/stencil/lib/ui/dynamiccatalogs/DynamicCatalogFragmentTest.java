/*
 * Robolectric tests that drive DynamicCatalogActivity through the content provider and its views.
 * Each test signs in under a fresh temporary folder and seeds product, price, cart and cart-item
 * rows through StencilContentUri. It then opens the activity with the extras built in open(), acts
 * on views, dialogs or simulated drags, and reads the result back from the provider, from dialogs
 * or from a written mail file. Loading is asynchronous, so tests wait with TestApp.idleUntil,
 * whose result is asserted wherever the later steps depend on it. openCart seeds cart 1001 and
 * opens it; total() and count() read that cart's stored state back.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The dynamic catalog: the shown/total count while searching, a cart's margin light, and a cart's
 * checkout behind the purchase check.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicCatalogFragmentTest {

	/**
	 * Gives each test an empty root folder; sign-in data and the mail file the send test expects
	 * ("messages/mails/1.txt") live under it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Builds the provider URIs (products, prices, carts, cart items) that every seeding and query
	 * helper here writes to or reads from.
	 */
	private final StencilContentUri content = new StencilContentUri(app);

	/**
	 * Both products are priced from the BASE list, so both show and the count reads "2/2"; the
	 * query "lamp" matches only "Table lamp", giving "1/2".
	 */
	@Test
	public void countsTheShownOfTheCatalogsProducts() throws Exception {
		TestApp.signIn(folder.getRoot());
		product("P1", "Table lamp", 45.0);
		product("P2", "Reading chair", 180.0);
		final DynamicCatalogActivity activity = open();
		final TextView count = (TextView) activity.getActionBar().getCustomView().findViewById(R.id.actionbar_items_count);
		assertTrue(TestApp.idleUntil(() -> "2/2".equals(count.getText().toString())));

		((SearchView) activity.getActionBar().getCustomView().findViewById(R.id.stencil__dynamic_catalog_search)).setQuery("lamp", false);
		assertTrue(TestApp.idleUntil(() -> "1/2".equals(count.getText().toString())));
	}

	/**
	 * TestApp.setPaid is not called here, unlike the mail test, so a click on the checkout area is
	 * expected to raise the purchase-expired notice.
	 */
	@Test
	public void anUnpaidCheckoutShowsThePurchaseNotice() throws Exception {
		TestApp.signIn(folder.getRoot());
		product("P1", "Table lamp", 45.0);
		final DynamicCatalogActivity activity = openCart(1);

		activity.findViewById(R.id.stencil__checkout_background).performClick();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.stencil__purchase_expired), shadowOf(notice).getMessage().toString());
	}

	@Test
	public void cartsRefuseAnEmptyOrUsedNameAndProductsOfAnotherBuyerType() throws Exception {
		TestApp.signIn(folder.getRoot());
		// "Member|Customer" lists two buyer types, so the lamp may go into the Customer cart; the
		// rug is listed for "Member" alone.
		product("P1", "Table lamp", 45.0, "Member|Customer");
		product("P2", "Wool rug", 95.5, "Member");
		final DynamicCatalogActivity activity = open();
		View dialog = newCartDialog(activity, "Customer");
		// Save stays disabled while the name field is still empty.
		assertFalse(dialog.findViewById(R.id.stencil__shoppingcart_save_button).isEnabled());
		((EditText) dialog.findViewById(R.id.stencil__shoppingcart_name)).setText("Smith home");
		dialog.findViewById(R.id.stencil__shoppingcart_save_button).performClick();
		assertEquals(1, count(content.getCartsUri()));

		dialog = newCartDialog(activity, "Customer");
		((EditText) dialog.findViewById(R.id.stencil__shoppingcart_name)).setText("smith HOME");
		dialog.findViewById(R.id.stencil__shoppingcart_save_button).performClick();
		TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.stencil__catalog_shoppingcart_duplicate), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, count(content.getCartsUri()));

		final LinearLayout carts = (LinearLayout) activity.findViewById(R.id.stencil__dynamic_catalog_carts_layout);
		GridView grid = (GridView) activity.findViewById(R.id.stencil__dynamic_catalog_grid);
		// Both the cart strip and the product grid load asynchronously; the drags below need the
		// single cart view and both product cells to exist.
		assertTrue(TestApp.idleUntil(() -> carts.getChildCount() == 1 && grid.getCount() == 2));
		// The rug is not listed for the cart's Customer type, so no item row is written; the lamp
		// then gives exactly one.
		dropOn(grid, "Wool rug", carts.getChildAt(0));
		assertEquals(0, count(content.getCartItemsUri()));
		dropOn(grid, "Table lamp", carts.getChildAt(0));
		assertEquals(1, count(content.getCartItemsUri()));
	}

	/**
	 * Starts from two lamps at 45, stored as "90.0"; a click on the row's parent layout is
	 * expected to add one lamp, giving 3 × 45 = "135.0".
	 */
	@Test
	public void cartTotalsFollowQuantityAndPriceChanges() throws Exception {
		TestApp.signIn(folder.getRoot());
		product("P1", "Table lamp", 45.0);
		final DynamicCatalogActivity activity = openCart(2);
		View row = ((ListView) activity.findViewById(R.id.stencil_cart_items_list)).getChildAt(0);
		row.findViewById(R.id.stencil__layout_parent).performClick();
		assertEquals("135.0", total());
		row.findViewById(R.id.stencil__dynamic_edit_price).performClick();
		EditText price = (EditText) row.findViewById(R.id.stencil__edit_price);
		// Editing the unit price to 40 with IME_ACTION_DONE is expected to store 3 × 40 = "120.0".
		price.setText("40");
		price.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("120.0", total());
		// A negative price is refused: the lamps go back to their own price.
		row.findViewById(R.id.stencil__dynamic_edit_price).performClick();
		price.setText("-0.5");
		price.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("135.0", total());
	}

	@Test
	public void theMarginLightWeighsTheSuggestedMarginByQuantity() throws Exception {
		TestApp.signIn(folder.getRoot());
		product("P1", "Table lamp", 45.0);
		// A second price row for P1 on the MEMBER list at 30, next to its BASE price of 45. The
		// margin in the comment below is measured against these two values.
		ContentValues cost = new ContentValues();
		cost.put("_id", "P1");
		cost.put("catalogId", "spring");
		cost.put("ammount", 30.0);
		cost.put("sku", "SKU-P1");
		cost.put("priceList", "MEMBER");
		app.getContentResolver().insert(content.getPriceUri(), cost);
		final DynamicCatalogActivity activity = openCart(2);
		View row = ((ListView) activity.findViewById(R.id.stencil_cart_items_list)).getChildAt(0);
		row.findViewById(R.id.stencil__dynamic_edit_price).performClick();
		EditText price = (EditText) row.findViewById(R.id.stencil__edit_price);
		price.setText("35");
		price.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// A margin of 2 x 5 against a suggested 2 x 15 is 33 %, below 50 % - 10 %.
		ImageView red = (ImageView) activity.findViewById(R.id.stencil__light_red);
		// getCreatedFromResId tells which drawable resource the red light was last set from, so
		// "on" is checked by resource, not by pixels.
		assertEquals(R.drawable.ic_light_red_on, shadowOf(red.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aRecycledCartRowWithoutAPictureShowsThePlaceholder() throws Exception {
		TestApp.signIn(folder.getRoot());
		// Inserts a rug item into cart 1001 before openCart writes the cart row and its lamp item,
		// so the cart holds one item with a picture path and one without.
		OrderFragmentTest.item("SKU-P2", "Wool rug", new File(folder.getRoot(), "rug.png").getPath());
		final DynamicCatalogActivity activity = openCart(1);
		ListView rows = (ListView) activity.findViewById(R.id.stencil_cart_items_list);
		// The lamp (row 0) has no picture; its row is the rug's (row 1) recycled.
		ImageView picture = (ImageView) rows.getAdapter().getView(0, rows.getAdapter().getView(1, null, rows), rows)
				.findViewById(R.id.stencil__dynamic_catalog_detail_image);
		assertEquals(R.drawable.stencil__product_placeholder, shadowOf(picture.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void hiddenPriceEditingHidesTheRowsEditIcon() throws Exception {
		TestApp.signIn(folder.getRoot());
		DynamicCatalogActivity activity = openCart(1);
		// Sets the flag on every CartFragment after the rows were first built. getView(0, null, …)
		// below then builds a new row, which has to read the changed field.
		for (Fragment cart : activity.getSupportFragmentManager().getFragments()) {
			if (cart instanceof CartFragment) {
				// HIDE_EDIT_PRICE as the screen read it from the configuration
				ReflectionHelpers.setField(cart, "hideEditPrice", true);
			}
		}
		ListView rows = (ListView) activity.findViewById(R.id.stencil_cart_items_list);
		assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.stencil__dynamic_edit_price).getVisibility());
	}

	@Test
	public void withoutExtrasTheActivityHandsOverToTheGallery() {
		// With no extras at all, setup ends by starting Gallery, which shows that open()'s extras
		// are what keep the activity on the catalog.
		DynamicCatalogActivity activity = Robolectric.buildActivity(DynamicCatalogActivity.class).setup().get();
		assertEquals(Gallery.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCartIsMailedOnlyToAValidAddress() throws Exception {
		// Marked paid before signing in; without this, the checkout test shows the purchase notice
		// is what appears instead.
		TestApp.setPaid();
		TestApp.signIn(folder.getRoot());
		product("P1", "Table lamp", 45.0);
		final DynamicCatalogActivity activity = openCart(2);
		activity.findViewById(R.id.stencil__send_imageview).performClick();
		assertTrue(TestApp.idleUntil(() -> activity.findViewById(R.id.stencil__sendlistshoppingcart_email) != null));
		EditText email = (EditText) activity.findViewById(R.id.stencil__sendlistshoppingcart_email);
		// A second "@" makes the address invalid; the error is expected on the email field itself,
		// and the expected mail file name shows that no mail was written before it.
		email.setText("client@@example");
		activity.findViewById(R.id.stencil__sendlistshoppingcart_send_button).performClick();
		assertEquals(app.getString(R.string.stencil__authenticator_email_invalid), email.getError().toString());

		email.setText("client@example.com");
		activity.findViewById(R.id.stencil__sendlistshoppingcart_send_button).performClick();
		final File mail = new File(folder.getRoot(), "messages/mails/1.txt");
		assertTrue(TestApp.idleUntil(mail::isFile));
		// Two lamps at 45 are expected in the mail as "Total: 90.00", with two decimals, whereas
		// the stored total reads "90.0".
		assertTrue(new String(Files.readAllBytes(mail.toPath())).contains("Total: 90.00"));
	}

	/** A Member cart of the given number of table lamps at 45, opened in the cart editor. */
	private DynamicCatalogActivity openCart(int lamps) throws Exception {
		// Cart 1001 is the id that total() and OrderFragmentTest.item also use. Its total is
		// written as String.valueOf(45.0 × lamps), for example 2 → "90.0", in line with the item's
		// quantity and 45.0 unit price.
		ContentValues cart = new ContentValues();
		cart.put("cart_id", "1001");
		cart.put("cart_type", "0");
		cart.put("creation_date", "1797530891529");
		cart.put("name", "Smith home - 261217");
		cart.put("total", String.valueOf(45.0 * lamps));
		cart.put("buyerType", "Member");
		cart.put("buyer", "S-1");
		cart.put("sincronized", 0);
		cart.put("extra_data", "{}");
		app.getContentResolver().insert(content.getCartsUri(), cart);
		ContentValues item = new ContentValues();
		item.put("cart_id", "1001");
		item.put("product_name", "Table lamp");
		item.put("sku", "SKU-P1");
		item.put("quantity", String.valueOf(lamps));
		item.put("origin_price", "45.0");
		item.put("unit_price", "45.0");
		app.getContentResolver().insert(content.getCartItemsUri(), item);

		final DynamicCatalogActivity activity = open();
		final LinearLayout carts = (LinearLayout) activity.findViewById(R.id.stencil__dynamic_catalog_carts_layout);
		// Waits for the cart strip to show the one cart, clicks it, then waits until the checkout
		// background exists before the caller uses the editor's views.
		assertTrue(TestApp.idleUntil(() -> carts.getChildCount() == 1));
		carts.getChildAt(0).performClick();
		assertTrue(TestApp.idleUntil(() -> activity.findViewById(R.id.stencil__checkout_background) != null));
		return activity;
	}

	/** Opens the new-cart dialog and picks the buyer type. */
	private View newCartDialog(DynamicCatalogActivity activity, String buyerType) throws Exception {
		// The dialog is found as the newest fragment once it is a DialogFragment; the wait's
		// result is not asserted, so a missing dialog fails on the cast or getDialog below.
		activity.findViewById(R.id.stencil__dynamic_catalog_addcart_icon).performClick();
		TestApp.idleUntil(() -> lastFragment(activity) instanceof DialogFragment);
		View dialog = ((DialogFragment) lastFragment(activity)).getDialog().getWindow().getDecorView();
		ListView types = (ListView) dialog.findViewById(R.id.stencil__dynamic_catalog_buyer_type);
		// Rows are built with a null convertView and are not attached to the list, so the click
		// only works through a listener set on the row view itself; every row whose text matches
		// is clicked.
		for (int i = 0; i < types.getCount(); i++) {
			View type = types.getAdapter().getView(i, null, types);
			if (buyerType.equals(((TextView) type).getText().toString())) {
				type.performClick();
			}
		}
		return dialog;
	}

	/**
	 * Returns the fragment added last; an empty fragment list makes get(-1) throw
	 * IndexOutOfBoundsException.
	 */
	private static Fragment lastFragment(DynamicCatalogActivity activity) {
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		return fragments.get(fragments.size() - 1);
	}

	/** Drags the grid's product onto the target: a long press, then the target's drag events. */
	private void dropOn(GridView grid, String name, View target) throws Exception {
		for (int i = 0; i < grid.getCount(); i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			if (((TextView) item.findViewById(R.id.stencil__product_item_name)).getText().toString().equals(name)) {
				grid.getOnItemLongClickListener().onItemLongClick(grid, item, i, i);
				View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(target, "mListenerInfo"), "mOnDragListener");
				for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED }) {
					DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
					ReflectionHelpers.setField(event, "mAction", action);
					ReflectionHelpers.setField(event, "mLocalState", item);
					listener.onDrag(target, event);
				}
				// Runs the main looper's queued work so that whatever the drop posts has finished
				// before the caller counts rows; a name that matches nothing does nothing.
				shadowOf(android.os.Looper.getMainLooper()).idle();
			}
		}
	}

	private String total() {
		// Reads the stored total of cart 1001 as a String, so the assertions compare its exact
		// text, such as "135.0"; with no such row, moveToNext returns false and getString throws.
		Cursor cursor = app.getContentResolver().query(content.getCartsUri(), new String[] { "total" }, "cart_id=?", new String[] { "1001" }, null);
		cursor.moveToNext();
		String total = cursor.getString(0);
		cursor.close();
		return total;
	}

	private int count(Uri uri) {
		// Counts every row under the URI, with no selection.
		Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private DynamicCatalogActivity open() {
		// catalogId "spring" matches the catalogId of every product and price row seeded here;
		// bookdynamic is passed as true.
		Intent intent = new Intent(app, DynamicCatalogActivity.class);
		intent.putExtra("catalogId", "spring");
		intent.putExtra("name", "spring");
		intent.putExtra("title", "Spring collection");
		intent.putExtra("bookdynamic", true);
		return Robolectric.buildActivity(DynamicCatalogActivity.class, intent).setup().get();
	}

	/**
	 * Defaults the product to the "Member" buyer type, which is the type of the cart openCart
	 * creates.
	 */
	private void product(String id, String name, double base) {
		product(id, name, base, "Member");
	}

	/**
	 * The product and its BASE price share the id and the sku "SKU-" + id, so "P1" becomes
	 * "SKU-P1", the sku that openCart's lamp item uses. The discriminator column holds the buyer
	 * types, separated by "|" in the one multi-type case.
	 */
	private void product(String id, String name, double base, String buyerTypes) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("catalogId", "spring");
		values.put("catalogPage", "2");
		values.put("name", name);
		values.put("sku", "SKU-" + id);
		values.put("discriminator", buyerTypes);
		app.getContentResolver().insert(content.getProductUri(), values);
		ContentValues price = new ContentValues();
		price.put("_id", id);
		price.put("catalogId", "spring");
		price.put("ammount", base);
		price.put("sku", "SKU-" + id);
		price.put("priceList", "BASE");
		app.getContentResolver().insert(content.getPriceUri(), price);
	}
}
