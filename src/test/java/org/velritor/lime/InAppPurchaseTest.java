/*
 * Tests the billing integration against the store that launch binds: each test waits for billing
 * to report SUCCESS and then puts two products on sale. A purchase takes two steps: paying yields
 * onPurchaseCheck, and only completePurchase yields onCompletedPurchase.
 */
package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.velritor.lime.GameStart.awaitHaxe;
import static org.velritor.lime.GameStart.launch;
import static org.velritor.lime.GameStart.store;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;

import com.rensavo.facility47free.MainActivity;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest
{
	private ActivityController<MainActivity> m_Controller;
	private ShadowActivity m_Shadow;

	@Before
	public void setUp() throws Exception
	{
		m_Controller = launch();
		m_Shadow = shadowOf(m_Controller.get());
		awaitHaxe("onInitCompletedCB: SUCCESS");
		store.addProduct("coins", "inapp", "$1", "Coins", "A pile of coins");
		store.addProduct("gem", "inapp", "$2", "Gem", "A shiny gem");
	}

	/** The game's own call after its check of onPurchaseCheck, made through JNI. */
	private static void completePurchase() throws Exception
	{
		// The method is private, so it is opened by reflection and invoked with a null target as a
		// static.
		Method complete = CInAppPurchase.class.getDeclaredMethod("completePurchase");
		complete.setAccessible(true);
		complete.invoke(null);
	}

	/** The user pays on the purchase screen that the game opened last. */
	private void pay(String productId)
	{
		// The result goes to the request code of the last purchase screen, with the data of a
		// store purchase that makes the product owned.
		m_Shadow.callOnActivityResult(m_Shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, store.buy(productId));
	}

	@Test
	public void initFailsOnDisconnect() throws Exception
	{
		CInAppPurchase.getServiceConn().onServiceDisconnected(null);

		awaitHaxe("onInitCompletedCB: FAILED");
	}

	@Test
	public void productData() throws Exception
	{
		// Ids are joined by ::; unknown is not on sale and is left out, and each product found
		// adds five fields.
		CInAppPurchase.getProductData("coins::gem::unknown");

		awaitHaxe("onCompletedProductDataCB: coins::inapp::$1::Coins::A pile of coins::gem::inapp::$2::Gem::A shiny gem");
	}

	@Test
	public void managedPurchase() throws Exception
	{
		CInAppPurchase.requestManagedPurchase("coins");
		// Managed purchases use request code 1001; consumables use 1002.
		assertEquals(1001, m_Shadow.getLastIntentSenderRequest().requestCode);
		pay("coins");
		// coins.token1 is the store's first token, since the store is new for each test.
		awaitHaxe("onPurchaseCheck: coins::coins.token1::play");

		completePurchase();
		awaitHaxe("onCompletedPurchase: coins::coins.token1::play");
		assertTrue(store.owns("coins"));
	}

	@Test
	public void consumablePurchaseConsumesTheOwnedOneFirstAndOnCompletion() throws Exception
	{
		store.buy("gem");

		CInAppPurchase.requestConsumablePurchase("gem");
		// The owned gem is consumed before the purchase screen opens, as the store would not sell
		// an owned product.
		assertFalse(store.owns("gem"));
		assertEquals(1002, m_Shadow.getLastIntentSenderRequest().requestCode);
		pay("gem");
		// token2 follows the token1 of the earlier buy.
		awaitHaxe("onPurchaseCheck: gem::gem.token2::play");
		assertTrue(store.owns("gem"));

		completePurchase();
		awaitHaxe("onCompletedPurchase: gem::gem.token2::play");
		// Completing a consumable consumes it.
		assertFalse(store.owns("gem"));
	}

	@Test
	public void ownedProductsOfAllPages() throws Exception
	{
		store.buy("coins");
		store.buy("gem");
		// map is owned without being on sale; with the store's pages of two, listing all three
		// means following the continuation token.
		store.buy("map");

		CInAppPurchase.getOwnedProductIDS();

		awaitHaxe("onCompletedOwnedProductIDS: coins::gem::map");
	}

	@Test
	public void destroyUnbinds()
	{
		ServiceConnection connection = CInAppPurchase.getServiceConn();

		// Destroying the activity runs GameActivity.onDestroy, which destroys the purchase
		// integration.
		m_Controller.pause().stop().destroy();

		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(connection));
	}

	@Test
	public void purchaseBackedOutOfOrNotOnSale() throws Exception
	{
		CInAppPurchase.requestManagedPurchase("coins");
		m_Shadow.callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		awaitHaxe("onFailurePurchase: User clicked off purchase dialog.");

		ShadowLog.clear();
		// A product not in the catalogue gets no buy intent, so the request fails at once.
		CInAppPurchase.requestManagedPurchase("unknown");
		awaitHaxe("onFailurePurchase: requestPurchaseWithRequestCode failed");
	}
}
