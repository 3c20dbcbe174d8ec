package com.nordenia.networkbuilder.core.cashcarry;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.nordenia.stencil.lib.R;

import java.util.Arrays;
import java.util.List;

/**
 * Walks the steps of a public order: the fragments named, in order, in R.array.order_fragments,
 * with their titles in R.array.order_fragment_titles. The order's JSON is kept in the "Session"
 * preferences under TO_NB_DATA, so every instance sees what another one stored.
 */
public class OrderNavegationManager {

	private final Context context;
	private final List<String> steps;
	private final String[] titles;
	private final String dataKey;

	public OrderNavegationManager(Context context) {
		this(context, R.array.order_fragments, R.array.order_fragment_titles, "TO_NB_DATA");
	}

	/**
	 * @param stepsArray the fragments' class names, in the order they are shown
	 * @param titlesArray the steps' titles, in the same order
	 * @param dataKey the "Session" preference that keeps the JSON
	 */
	public OrderNavegationManager(Context context, int stepsArray, int titlesArray, String dataKey) {
		this.context = context;
		this.steps = Arrays.asList(context.getResources().getStringArray(stepsArray));
		this.titles = context.getResources().getStringArray(titlesArray);
		this.dataKey = dataKey;
	}

	public String getFragmentTitle(Fragment fragment) {
		return titles[steps.indexOf(fragment.getClass().getName())];
	}

	/**
	 * @return a new instance of the step after the given one, or of the first step for null
	 */
	public Fragment next(Fragment fragment) {
		int next = fragment == null ? 0 : steps.indexOf(fragment.getClass().getName()) + 1;
		try {
			return (Fragment) Class.forName(steps.get(next)).newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Step " + steps.get(next) + " cannot be created", e);
		}
	}

	public String getJsonData() {
		return getPreferences().getString(dataKey, "{}");
	}

	public void setJsonData(String json) {
		getPreferences().edit().putString(dataKey, json).commit();
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences("Session", Context.MODE_PRIVATE);
	}
}
