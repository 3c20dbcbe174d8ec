/*
 * Checks where navigation managers keep their JSON. An order stored by MyOrderNavegationManager is
 * what OrderNavegationManager reads, a private order stays separate, and an enrollment never
 * written reads as "{}". Text that is not JSON is rejected without replacing what was stored.
 */
package com.nordenia.networkbuilder.core.cashcarry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each call site makes a new manager, so the JSON one stores must be what the next one reads.
 */
@RunWith(RobolectricTestRunner.class)
public class NavegationManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theOrderOfTheOrderListIsTheOneTheOrderStepsReadAndAPrivateOrderIsKeptApart() throws Exception {
		// Each call builds a new instance, so the value must outlive the manager object that
		// stored it.
		new MyOrderNavegationManager(app).setJsonData("{\"CartId\": 3}");
		new PrivateOrderNavegationManager(app).setJsonData("{\"CartId\": 9}");

		assertEquals("{\"CartId\": 3}", new OrderNavegationManager(app).getJsonData());
		assertEquals("{\"CartId\": 9}", new PrivateOrderNavegationManager(app).getJsonData());
		assertEquals("{}", new EnrollNavegationManager(app).getJsonData());
	}

	@Test
	public void anOrderThatIsNotJsonIsNotKept() throws Exception {
		MyOrderNavegationManager manager = new MyOrderNavegationManager(app);
		manager.setJsonData("{\"CartId\": 3}");
		try {
			manager.setJsonData("CartId 4");
			fail();
		} catch (JSONException expected) {
			// The value is read through a new manager, so this checks the stored value, not the
			// instance's.
			assertEquals("{\"CartId\": 3}", new MyOrderNavegationManager(app).getJsonData());
		}
	}
}
