/*
 * Tests the Purchase commands over the bridge, with the billing service's paid flag switched per
 * test. A paid purchase goes through ResponseHandler, which stores it as pending until complete
 * moves it to the completed list.
 */
package com.sencha.nimblekit.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenletix.m2mtakip.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PurchaseTest extends AppTest {
	@After
	public void unpaid() {
		// The paid flag is static, so it is reset after each test to keep purchases failing in the
		// next one.
		BillingService.setPaid(false);
	}

	private String call(String method, String keys, int callback) throws Exception {
		page.loads.clear();
		send("{\"command\":\"Purchase#" + method + "\"," + keys + "}");
		return callback(callback);
	}

	private JSONArray purchases(String method) throws Exception {
		// Both purchase lists arrive as a JSON string inside the argument array of callback 7.
		return new JSONArray(new JSONArray(call(method, "\"callback\":7", 7)).getString(0));
	}

	@Test
	public void canMakePaymentsAndRestoresOnce() throws Exception {
		assertEquals("[true]", call("canMakePayments", "\"callback\":1", 1));
		// The second answer comes later, so the app is allowed up to 100 rounds for it to arrive.
		for (int i = 0; i < 100 && callbacks(1).size() < 2; i++) {
			settle();
		}
		assertEquals("[[true], [true]]", callbacks(1).toString());
		assertEquals("restoring_transactions", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
		// The toast count stays at 1 after a second call, so the restore runs only once, and
		// db_initialized stays set.
		call("canMakePayments", "\"callback\":1", 1);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void getProductsNamesThemByType() throws Exception {
		String products = call("getProducts", "\"success\":1,\"failure\":2,\"productInfos\":\"[{\\\"purchaseType\\\":\\\"MANAGED\\\",\\\"identifier\\\":\\\"sword\\\","
				+ "\\\"localizedTitle\\\":\\\"Sword\\\",\\\"price\\\":\\\"1.99\\\",\\\"localizedDescription\\\":\\\"A sword\\\"}]\"", 1);
		JSONObject product = new JSONArray(new JSONArray(products).getString(0)).getJSONObject(0);
		// The product id joins the purchase type and the identifier with a colon; an empty list,
		// or an entry without an identifier, goes to the failure callback.
		assertEquals("MANAGED:sword", product.getString("productIdentifier"));
		assertEquals("1.99", product.getString("price"));
		assertEquals("[\"No product identifiers specified\"]", call("getProducts", "\"success\":1,\"failure\":2,\"productInfos\":\"[]\"", 2));
		assertEquals("[\"No product identifiers specified\"]", call("getProducts", "\"success\":1,\"failure\":2,\"productInfos\":\"[{}]\"", 2));
	}

	@Test
	public void purchaseUnpaidOrWithAWrongIdentifierFails() throws Exception {
		assertEquals("[\"purchase canceled by user\"]", call("purchase", "\"identifier\":\"MANAGED:sword\",\"success\":1,\"failure\":2", 2));
		// An identifier without a type prefix, or with nothing after the colon, is rejected, and
		// no pending purchase is left behind.
		assertEquals("[\"wrong product identifier\"]", call("purchase", "\"identifier\":\"sword\",\"success\":1,\"failure\":2", 2));
		assertEquals("[\"wrong product identifier\"]", call("purchase", "\"identifier\":\"MANAGED:\",\"success\":1,\"failure\":2", 2));
		assertEquals(0, purchases("getPurchases").length());
	}

	@Test
	public void paidPurchaseIsPendingUntilCompleted() throws Exception {
		BillingService.setPaid(true);
		// Success answers with no arguments; the pending entry holds the identifier without its
		// type prefix, plus a transaction identifier.
		assertEquals("null", call("purchase", "\"identifier\":\"SUBSCRIPTION:monthly\",\"success\":1,\"failure\":2", 1));
		JSONObject purchase = purchases("getPurchases").getJSONObject(0);
		assertEquals("monthly", purchase.getString("productIdentifier"));
		String transaction = purchase.getString("transactionIdentifier");

		// Only the stored transaction identifier completes, and completing moves the entry from
		// pending to completed.
		assertEquals("[\"No purchase with specified transaction identifier\"]", call("complete", "\"identifier\":\"other\",\"success\":1,\"failure\":2", 2));
		assertEquals("null", call("complete", "\"identifier\":\"" + transaction + "\",\"success\":1,\"failure\":2", 1));
		assertEquals(0, purchases("getPurchases").length());
		assertEquals(transaction, purchases("getCompletedPurchases").getJSONObject(0).getString("transactionIdentifier"));
	}
}
