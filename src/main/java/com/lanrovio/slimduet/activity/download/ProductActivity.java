/*
 * Shows one country's products. onCreate reuses the home layout without its tabs, and initView
 * sets the title and fetches the list. Each product becomes a tile whose id marks it as a product
 * and whose tag holds its product id, so onClick can open ProductDetail. The static helpers
 * request and productView build the headers, the wait dialog and the tiles for this list.
 */
package com.lanrovio.slimduet.activity.download;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovio.slimduet.activity.BaseActivity;
import com.lanrovio.slimduet.utils.Utils;
import com.lanrovio.slimduet.utils.http.MyHttpClient;
import com.lanrovio.slimduet.utils.http.MyHttpClientInterface;
import com.lanbemex.dime.R;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The products of one country (extras alpha2Code and cname), listed as the region screen shows
 * its top items. A tap on a product opens ProductDetail.
 */
public class ProductActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home page layout supplies contentview, the container the product tiles go into; its
        // tab bar is hidden below.
        baseLayout.addView(getLayoutInflater().inflate(R.layout.homepage, null));
        findViewById(R.id.tabview).setVisibility(View.GONE);
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        // The country name from the intent becomes the title, shown in BaseActivity's title bar.
        setTitle(getIntent().getStringExtra("cname"));
        request(this, Utils.getProductListUrl(getIntent().getStringExtra("alpha2Code")), new MyHttpClientInterface() {
            @Override
            public void stringHttpResponseSuccess(String response) {
                LinearLayout contentView = findViewById(R.id.contentview);
                try {
                    // The response must be a JSON array; a parse error partway keeps the tiles
                    // already added.
                    JSONArray products = new JSONArray(response);
                    for (int i = 0; i < products.length(); i++) {
                        View view = productView(ProductActivity.this, products.getJSONObject(i), i);
                        // Ids from 0x1000 let onClick tell products from the back button. Example:
                        // the fourth product, i = 3, gets 0x1003.
                        view.setId(0x1000 + i);
                        view.setClickable(true);
                        view.setOnClickListener(ProductActivity.this);
                        contentView.addView(view);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void stringHttpResponseFail(int responsecode) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Accepts 0x1000 to 0x1FFF, so only the first 4096 tiles open details; other ids go to
        // BaseActivity.
        if (v.getId() >= 0x1000 && v.getId() < 0x2000) {
            Intent intent = new Intent(baseContext, ProductDetail.class);
            // The tag is the product_id string that productView set.
            intent.putExtra("productId", (String) v.getTag());
            startActivity(intent);
        } else
            super.onClick(v);
    }

    /** A GET with the region screen's headers, behind its wait dialog, which goes on both outcomes. */
    static void request(final BaseActivity activity, String url, final MyHttpClientInterface callback) {
        // Each request carries the app id, the user's token and a fixed Android user agent.
        List<Header> header = new ArrayList<Header>();
        header.add(new BasicHeader("app_id", Utils.getAPPID()));
        header.add(new BasicHeader("vsftoken", Utils.getUserToken(activity)));
        header.add(new BasicHeader("User-Agent", "Android"));
        // Shown before the request starts; each outcome dismisses it before calling on, so the
        // callback may show its own dialogs.
        activity.showWaitDialog(activity.getString(R.string.processing));
        MyHttpClient.doGet(activity, url, header, new MyHttpClientInterface() {
            @Override
            public void stringHttpResponseSuccess(String response) {
                activity.disWaitDialog();
                callback.stringHttpResponseSuccess(response);
            }

            @Override
            public void stringHttpResponseFail(int responsecode) {
                activity.disWaitDialog();
                callback.stringHttpResponseFail(responsecode);
            }
        });
    }

    /** A product in the top item layout: title, price and unit, colours alternating by index. */
    static View productView(BaseActivity activity, JSONObject product, int i) {
        // The current language picks the title's key in the product's title object and also picks
        // the price.
        String lang = DownloadActivity.getCurrentLanguage(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.topitem, null);
        ((TextView) view.findViewById(R.id.toptitle)).setText(product.optJSONObject("title").optString(lang));
        // Example: "zh" shows rmbprice with 元; any other language shows usdprice with USD.
        boolean zh = lang.equals("zh");
        ((TextView) view.findViewById(R.id.topprice)).setText(product.optString(zh ? "rmbprice" : "usdprice"));
        ((TextView) view.findViewById(R.id.toppriceunit)).setText(zh ? "元" : "USD");
        // mutate gives this tile its own drawable, so the colour change does not reach other views
        // that share the resource.
        LayerDrawable bk = (LayerDrawable) view.getBackground().mutate();
        ((GradientDrawable) bk.findDrawableByLayerId(R.id.topDrawble)).setColor(
                i % 2 == 0 ? DownloadActivity.Top1Color() : DownloadActivity.Top2Color());
        // Read back by onClick to build the ProductDetail intent.
        view.setTag(product.optString("product_id"));
        return view;
    }
}
