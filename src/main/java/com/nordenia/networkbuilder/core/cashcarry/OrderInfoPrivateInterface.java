package com.nordenia.networkbuilder.core.cashcarry;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;

/**
 * The customer form of an order: its fields live in the screen's view, the order it edits is the
 * one given by setData.
 */
public interface OrderInfoPrivateInterface {

	/**
	 * Finds the form's fields in the view.
	 * @param bundle "fields_required": the names of the required fields, comma-separated
	 */
	void onViewCreated(View view, Bundle bundle);

	/**
	 * @return the order given by setData, with the form's values in its submitOrder's Consumer
	 */
	OrderPojo getData();

	void setData(OrderPojo data);

	void editableField(boolean editable);

	/** Shows the consumer, its bill address too, and keeps it as the order's consumer. */
	void fillConsumer(Consumer consumer);

	void fillBillAddress(Address address);

	/** Empties the form and gives the order a new, empty consumer. */
	void clearAllField();
}
