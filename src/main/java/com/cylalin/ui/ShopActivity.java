/*
 * Fetches the product catalogue as a JSON array, shows each name with its price, and stores the
 * count of products missing from the purchased list as newVideoCount. Tapping a row opens
 * VideoPreviewActivity for that product and remembers its name in selectedProductName. When the
 * preview returns, the static isFromPreviewBuy flag, a buy request or a plain download request can
 * each lead to DashboardActivity.download.
 */
package com.cylalin.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.outsideinteractive.cylalin.R;
import com.cylalin.constants.VRConstants;
import com.cylalin.model.WebServices;
import com.cylalin.util.Utils;
import com.cylalin.util.VRSharedPrefs;
import com.cylalin.volley.VolleyManager;
import com.cylalin.volley.VolleyResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import billing.StoreBilling;

/**
 * The store: lists the products and opens their preview, from which they
 * are bought or downloaded.
 */
public class ShopActivity extends Activity implements VRConstants,
		VolleyResponseHandler {

	private ListView lvProducts;
	/**
	 * Row i of the list is element i of this array; a parse failure resets both to empty together,
	 * so a tap position always finds its product.
	 */
	private JSONArray products = new JSONArray();
	private ArrayList<String> purchasedVideos;
	private String selectedProductName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		lvProducts = (ListView) findViewById(R.id.lvProducts);
		// A null list becomes empty so the contains checks below never meet null.
		purchasedVideos = Utils.getPurchasedVideoListFromAppPrefs(this);
		if (purchasedVideos == null) {
			purchasedVideos = new ArrayList<String>();
		}
		lvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openPreview(products.optJSONObject(position));
			}
		});
		// GET with no parameters; the reply comes back in jSonArrayResponseString.
		new VolleyManager(this, this, WebServices.getProductDetailsURL(), Request.Method.GET,
				"FetchProducts").stringVolleyManagerRequest(null);
	}

	@Override
	public void jSonArrayResponseString(String response, String endPoint) {
		ArrayList<String> rows = new ArrayList<String>();
		int newVideoCount = 0;
		try {
			// Each element needs productName and productPrice; a missing key throws, which empties
			// the list, yet newVideoCount keeps the count reached so far. For example, if the
			// third of three products lacks a price, no rows show and the count covers the first
			// two.
			products = new JSONArray(response);
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				String name = product.getString("productName");
				rows.add(name + "  " + product.getString("productPrice"));
				if (!purchasedVideos.contains(name)) {
					newVideoCount++;
				}
			}
		} catch (JSONException e) {
			products = new JSONArray();
			rows.clear();
		}
		// commit writes synchronously; an empty or failed reply stores 0 or the partial count.
		VRSharedPrefs.getSingleInstance(this).getAppPrefs().edit()
				.putInt("newVideoCount", newVideoCount).commit();
		lvProducts.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, rows));
	}

	@Override
	public void jSonArrayResponseNew(JSONObject response, String endPoint) {
	}

	@Override
	public void onError(String message) {
	}

	private void openPreview(JSONObject product) {
		// The name is kept because the buy-from-preview path reads no intent data and downloads by
		// this field.
		selectedProductName = product.optString("productName");
		Intent intent = new Intent(this, VideoPreviewActivity.class);
		intent.putExtra("ProductID", product.optString("productID"));
		intent.putExtra("ProductName", selectedProductName);
		intent.putExtra("ProductPrice", product.optString("productPrice"));
		intent.putExtra("isProductPurchased",
				purchasedVideos.contains(selectedProductName));
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The static flag is checked first and reset before downloading, so it applies to one
		// return only, whatever the result code.
		if (VideoPreviewActivity.isFromPreviewBuy) {
			// a purchased product: its download starts
			VideoPreviewActivity.isFromPreviewBuy = false;
			DashboardActivity.download(this, selectedProductName);
		} else if (resultCode == RESULT_OK && data != null) {
			// StartBuyProcedure asks this screen to run the purchase; the product downloads only
			// when StoreBilling.purchase returns true.
			if (data.getBooleanExtra("StartBuyProcedure", false)) {
				if (StoreBilling.purchase(data.getStringExtra("ProductID"))) {
					DashboardActivity.download(this,
							data.getStringExtra("ProductName"));
				} else {
					Utils.showAlertDialog(this, "Store",
							"The purchase was not paid.").show();
				}
			} else if (data.getStringExtra("ProductName") != null) {
				// A preview that returns a ProductName without a buy request downloads it
				// directly.
				DashboardActivity.download(this,
						data.getStringExtra("ProductName"));
			}
		}
	}

	public void goBack(View v) {
		finish();
	}
}
