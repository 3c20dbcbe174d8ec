package com.nordenia.networkbuilder.core.myorder;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.nordenia.networkbuilder.core.cashcarry.OrderNavegationManager;
import com.nordenia.stencil.lib.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Walks the steps of a member's order sent from the order list (R.array.myorder_fragments): the
 * order's steps after a products step. The order's JSON is the one the order steps read, kept in
 * the "Session" preferences under TO_NB_DATA.
 */
public class MyOrderNavegationManager {

	private final OrderNavegationManager steps;

	public MyOrderNavegationManager(Context context) {
		steps = new OrderNavegationManager(context, R.array.myorder_fragments, R.array.myorder_fragment_titles, "TO_NB_DATA");
	}

	public String getFragmentTitle(Fragment fragment) {
		return steps.getFragmentTitle(fragment);
	}

	/**
	 * @return a new instance of the step after the given one, or of the first step for null
	 */
	public Fragment next(Fragment fragment) {
		return steps.next(fragment);
	}

	public String getJsonData() {
		return steps.getJsonData();
	}

	/**
	 * @throws JSONException if the order is not a JSON object; nothing is stored then
	 */
	public void setJsonData(String json) throws JSONException {
		new JSONObject(json);
		steps.setJsonData(json);
	}
}
