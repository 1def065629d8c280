/*
 * Shows one product from the content server. The productId extra is built into a request URL. A
 * successful answer is parsed as JSON, turned into a product view added to the base layout, and
 * its localized title becomes the screen title.
 */
package com.lanrovio.slimduet.activity.download;

import android.os.Bundle;

import com.lanrovio.slimduet.activity.BaseActivity;
import com.lanrovio.slimduet.utils.Utils;
import com.lanrovio.slimduet.utils.http.MyHttpClientInterface;

import org.json.JSONException;
import org.json.JSONObject;

/** One product (extra productId): its title and price. */
public class ProductDetail extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        ProductActivity.request(this, Utils.getProductUrl(getIntent().getStringExtra("productId")), new MyHttpClientInterface() {
            @Override
            public void stringHttpResponseSuccess(String response) {
                try {
                    JSONObject product = new JSONObject(response);
                    baseLayout.addView(ProductActivity.productView(ProductDetail.this, product, 0));
                    // The title is a JSON object keyed by language, read with the current
                    // language's key.
                    setTitle(product.optJSONObject("title").optString(DownloadActivity.getCurrentLanguage(ProductDetail.this)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failure does nothing, so an unknown id or a stopped server leaves the layout
            // empty.
            @Override
            public void stringHttpResponseFail(int responsecode) {
            }
        });
    }
}
