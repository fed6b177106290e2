/*
 * Robolectric tests for buying and downloading from the shop through the preview screen.
 * openPreview marks two videos as purchased, opens the shop, waits for three products, clicks a
 * row and builds VideoPreviewActivity from the intent the shop started for a result. buy presses
 * the buy button and passes the preview's result back to the shop, where the payment check and
 * download start. The portal supplies the products, and StoreBilling.setPurchased marks a product
 * as paid.
 */
package com.cylalin.ui;

import static com.cylalin.ui.VideoLibraryActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalin.VLCApplication;
import com.cylalin.util.Utils;
import com.outsideinteractive.cylalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import billing.StoreBilling;
import me.relex.circleindicator.CircleIndicator;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest extends PortalTestBase {

	/**
	 * Set by openPreview and used by buy, so a preview must be opened first.
	 */
	private ShopActivity shop;

	/** Opens the shop and the preview of a product row. */
	private VideoPreviewActivity openPreview(int row) throws Exception {
		// Two of the three products are recorded as purchased, and the shop then counts one new
		// video.
		Utils.storePurchasedVideosListInSharedPrefs(new ArrayList<String>(Arrays.asList("HarborLights", "RiversideLoop")),
				RuntimeEnvironment.getApplication());
		shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
		ListView products = shop.findViewById(R.id.lvProducts);
		waitFor(() -> products.getAdapter() != null);
		assertEquals(3, products.getAdapter().getCount());
		assertEquals(1, prefs().getInt("newVideoCount", 0));
		shadowOf(products).populateItems();
		shadowOf(products).performItemClick(row);
		// Robolectric records the started intent but does not launch it, so the preview is built
		// from that intent.
		Intent intent = shadowOf(shop).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
	}

	private void buy(VideoPreviewActivity preview) {
		preview.findViewById(R.id.btnBuy).performClick();
		assertTrue(preview.isFinishing());
		// Robolectric does not send results between activities, so the preview's result is handed
		// to the shop by hand.
		shadowOf(shop).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(),
				shadowOf(preview).getResultIntent());
	}

	@Test
	public void previewOfANewProductAndItsUnpaidPurchase() throws Exception {
		// Row 2 is the unpurchased product 103 at $5.99, with two preview pages and one indicator
		// dot per page.
		VideoPreviewActivity preview = openPreview(2);
		assertEquals("103", preview.getIntent().getStringExtra("ProductID"));
		assertFalse(preview.getIntent().getBooleanExtra("isProductPurchased", true));
		assertEquals("$5.99", ((TextView) preview.findViewById(R.id.tvPrice)).getText());
		ViewPager pager = preview.findViewById(R.id.previewPager);
		waitFor(() -> pager.getAdapter() != null);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, ((CircleIndicator) preview.findViewById(R.id.pageIndicator)).getChildCount());
		// Offline, pressing buy leaves the preview open and its WebView alive; the saved network
		// info is restored afterwards.
		ConnectivityManager network = (ConnectivityManager) preview.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		preview.findViewById(R.id.btnBuy).performClick();
		assertFalse(shadowOf((WebView) preview.findViewById(R.id.previewWebView)).wasDestroyCalled());
		shadowOf(network).setActiveNetworkInfo(online);

		buy(preview);
		// An unpaid purchase shows an alert and starts no download. After setPurchased, a new
		// preview's buy starts one, and the test waits for it to end.
		assertEquals("The purchase was not paid.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(((VLCApplication) shop.getApplication()).isDownloadInProgress());
		StoreBilling.setPurchased("103");
		buy(openPreview(2));
		assertTrue(((VLCApplication) shop.getApplication()).isDownloadInProgress());
		waitFor(() -> !((VLCApplication) shop.getApplication()).isDownloadInProgress());
	}

	@Test
	public void aRecreatedPreviewLoadsAgainAndAFailedAnswerEndsTheLoading() throws Exception {
		Intent intent = openPreview(2).getIntent();
		// A recreated preview has to load its pager again.
		ViewPager pager = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().recreate().get()
				.findViewById(R.id.previewPager);
		waitFor(() -> pager.getAdapter() != null);
		// Two failures: nothing listens on port 1, and the portal's islinked answer is not what
		// the preview expects.
		for (String url : new String[] { "http://127.0.0.1:1", server.getBaseURL() + "/islinked?" }) {
			System.setProperty("cylalin.server", url);
			// Counting from here keeps only this preview's dialogs: the progress dialog, now
			// dismissed, then the alert, still showing.
			int shown = ShadowDialog.getShownDialogs().size();
			Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup();
			// the loading dialog, then the alert that replaces it
			waitFor(() -> ShadowDialog.getShownDialogs().size() == shown + 2);
			assertTrue(ShadowDialog.getShownDialogs().get(shown) instanceof ProgressDialog);
			assertFalse(ShadowDialog.getShownDialogs().get(shown).isShowing());
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void purchasedProductDownloadsAndClosingLeavesThePreview() throws Exception {
		VideoPreviewActivity preview = openPreview(0);
		// Row 0 is already purchased, so buy starts the download at once.
		assertTrue(preview.getIntent().getBooleanExtra("isProductPurchased", false));
		buy(preview);
		assertTrue(((VLCApplication) shop.getApplication()).isDownloadInProgress());
		waitFor(() -> !((VLCApplication) shop.getApplication()).isDownloadInProgress());

		// Both the close button and the back button end the preview with RESULT_CANCELED.
		for (int id : new int[] { R.id.btnClosePreview, R.id.backButton }) {
			preview = openPreview(1);
			preview.findViewById(id).performClick();
			assertTrue(preview.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
		}
	}
}
