/*
 * Robolectric tests for the download home, product list and product detail screens, each fed by a
 * ContentServer. setUp puts the server's address in Utils.SERVER_PROPERTY, so the URLs Utils
 * builds reach it, and tearDown stops it. start() builds a screen and waits until its progress
 * dialog closes, which happens whether the request succeeded or failed. Tests then read views by
 * resource id or by the fixed ids the home screen assigns: 0x1000 upward for top items, 0x2000 for
 * popular countries and 0x3000 for the country list.
 */
package com.lanrovio.slimduet.activity.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbemex.dime.R;
import com.lanrovio.slimduet.Await;
import com.lanrovio.slimduet.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(0);
        // Utils reads the property on every URL build, so setting it here redirects the screens
        // with no other setup.
        System.setProperty(Utils.SERVER_PROPERTY, server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts a screen and waits until its wait dialog has gone. */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() drives the screen to resumed, and by then the wait dialog must be the latest
        // dialog.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        final Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        // Await runs the main looper, where the HTTP callback is posted, so the dialog can close.
        Await.until(() -> !wait.isShowing());
        return activity;
    }

    private static DownloadActivity start() {
        return start(DownloadActivity.class, null);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> headers(ViewGroup content) {
        // Headers are direct children with the hederTitle id; their letters come back in display
        // order.
        List<String> letters = new ArrayList<String>();
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i).getId() == R.id.hederTitle)
                letters.add(text(content.getChildAt(i), R.id.hederTitle));
        return letters;
    }

    private static int topColor(View item) {
        // The topDrawble layer's colour marks an item's rank and is compared with Top1Color and
        // Top2Color.
        LayerDrawable background = (LayerDrawable) item.getBackground();
        return ((GradientDrawable) background.findDrawableByLayerId(R.id.topDrawble)).getColor().getDefaultColor();
    }

    @Test
    public void showsTheContinentsFromTheServer() {
        DownloadActivity activity = start();
        // The home screen hides its title bar; the product list shows it.
        assertEquals(View.GONE, activity.findViewById(R.id.titlelayout).getVisibility());
        ViewGroup tabs = activity.findViewById(R.id.titleview);
        // There are five continent tabs; the first starts highlighted by text colour and a visible
        // underline.
        assertEquals(5, tabs.getChildCount());
        assertEquals("Asia", text(tabs.getChildAt(0), R.id.title));
        assertEquals(DownloadActivity.ContinentFocusTextColor(), ((TextView) tabs.getChildAt(0).findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(View.VISIBLE, tabs.getChildAt(0).findViewById(R.id.titleline).getVisibility());
        assertEquals(View.GONE, tabs.getChildAt(1).findViewById(R.id.titleline).getVisibility());

        ViewGroup content = activity.findViewById(R.id.contentview);
        // Top items take ids from 0x1000 in order.
        View top0 = activity.findViewById(0x1000), top1 = activity.findViewById(0x1001);
        assertEquals("Japan 10GB 15 days", text(top0, R.id.toptitle));
        assertEquals("19.90", text(top0, R.id.topprice));
        assertEquals("USD", text(top0, R.id.toppriceunit));
        assertEquals("Thailand 8GB 8 days", text(top1, R.id.toptitle));
        assertEquals(DownloadActivity.Top1Color(), topColor(top0));
        assertEquals(DownloadActivity.Top2Color(), topColor(top1));
        // Their images are bundled drawables, asia1 and asia2 for the first two.
        assertEquals(R.drawable.asia1, shadowOf(((ImageView) top0.findViewById(R.id.topimg)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.asia2, shadowOf(((ImageView) top1.findViewById(R.id.topimg)).getDrawable()).getCreatedFromResId());

        // popular countries two to a row, the cheapest product's price, an empty filler after Thailand
        ViewGroup row1 = (ViewGroup) content.getChildAt(3), row2 = (ViewGroup) content.getChildAt(4);
        // The rows sit at content indices 3 and 4, and the popular price unit reads USD up.
        assertEquals("Japan", text(row1.getChildAt(0), R.id.mostcountryname));
        assertEquals("8.90", text(row1.getChildAt(0), R.id.mostprice));
        assertEquals("USD up", text(row1.getChildAt(0), R.id.mostpriceunit));
        assertEquals("Taiwan", text(row1.getChildAt(1), R.id.mostcountryname));
        assertEquals("Thailand", text(row2.getChildAt(0), R.id.mostcountryname));
        assertEquals("", text(row2.getChildAt(1), R.id.mostcountryname));

        // Country items are grouped under first-letter headers in alphabetical order and numbered
        // from 0x3000 across the groups.
        assertEquals(List.of("H", "J", "S", "T"), headers(content));
        assertEquals("Singapore", text(activity.findViewById(0x3002), R.id.countryname));
        assertEquals("South Korea", text(activity.findViewById(0x3003), R.id.countryname));
        // Within group S the first item hides its countryitemline and the next one shows it.
        assertEquals(View.GONE, activity.findViewById(0x3002).findViewById(R.id.countryitemline).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(0x3003).findViewById(R.id.countryitemline).getVisibility());
    }

    @Test
    public void aTabRebuildsTheContentAndMovesTheHighlight() {
        DownloadActivity activity = start();
        ViewGroup tabs = activity.findViewById(R.id.titleview);
        // A click on another tab moves the text colour and underline to it and rebuilds the
        // content for that continent.
        tabs.getChildAt(1).performClick();
        assertEquals(DownloadActivity.ContinentTextColor(), ((TextView) tabs.getChildAt(0).findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(View.GONE, tabs.getChildAt(0).findViewById(R.id.titleline).getVisibility());
        assertEquals(View.VISIBLE, tabs.getChildAt(1).findViewById(R.id.titleline).getVisibility());
        assertEquals("France 10GB 15 days", text(activity.findViewById(0x1000), R.id.toptitle));
        assertEquals(R.drawable.eu1, shadowOf(((ImageView) activity.findViewById(0x1000).findViewById(R.id.topimg)).getDrawable()).getCreatedFromResId());
        assertEquals(List.of("F", "G", "U"), headers(activity.findViewById(R.id.contentview)));
        // This continent has fewer than four top items, so no view carries 0x1003.
        assertTrue(activity.findViewById(0x1003) == null);

        // Africa's server entries are empty: the bundled HomePageDefine fills them
        tabs.getChildAt(3).performClick();
        assertEquals("Egypt 3GB 7 days", text(activity.findViewById(0x1000), R.id.toptitle));
        // 0x2000 is again the first popular country, now from the bundled data.
        assertEquals("South Africa", text(activity.findViewById(0x2000), R.id.mostcountryname));
        assertEquals(List.of("E", "S"), headers(activity.findViewById(R.id.contentview)));
    }

    @Test
    public void itemsOpenTheProductScreens() {
        DownloadActivity activity = start();
        // A top item opens ProductDetail with its product id.
        activity.findViewById(0x1000).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("JP-10", detail.getStringExtra("productId"));

        // A popular country opens ProductActivity with its code and name.
        activity.findViewById(0x2001).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("TW", list.getStringExtra("alpha2Code"));
        assertEquals("Taiwan", list.getStringExtra("cname"));

        // A country list item does the same.
        activity.findViewById(0x3000).performClick();
        list = shadowOf(activity).getNextStartedActivity();
        assertEquals("HK", list.getStringExtra("alpha2Code"));
        assertEquals("Hong Kong", list.getStringExtra("cname"));
    }

    @Test
    public void serverDownLeavesTheScreenEmpty() {
        // The server is stopped before start: the request fails, the wait dialog still closes, and
        // no tabs or content are built.
        server.stop();
        DownloadActivity activity = start();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.titleview)).getChildCount());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.contentview)).getChildCount());
    }

    @Test
    public void backAsksToConfirmLeaving() {
        DownloadActivity activity = start();
        // Back shows a confirm dialog and leaves the screen running.
        activity.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertTrue(!activity.isFinishing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button finishes the screen once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCountryOpensItsProductsAndAProductItsDetail() {
        DownloadActivity region = start();
        // Japan is the first popular country; its intent starts the product list, which shows its
        // title bar.
        region.findViewById(0x2000).performClick();
        ProductActivity list = start(ProductActivity.class, shadowOf(region).getNextStartedActivity());
        assertEquals(View.VISIBLE, list.findViewById(R.id.titlelayout).getVisibility());
        assertEquals("Japan", text(list, R.id.titletext));
        ViewGroup products = list.findViewById(R.id.contentview);
        // Two products, each row laid out like a top item.
        assertEquals(2, products.getChildCount());
        assertEquals("Japan 10GB 15 days", text(products.getChildAt(0), R.id.toptitle));
        assertEquals("19.90", text(products.getChildAt(0), R.id.topprice));
        assertEquals("Japan 3GB 5 days", text(products.getChildAt(1), R.id.toptitle));
        assertEquals("8.90", text(products.getChildAt(1), R.id.topprice));

        products.getChildAt(1).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The second row carries JP-3, and its detail screen shows the same title and price.
        assertEquals("JP-3", intent.getStringExtra("productId"));
        ProductDetail detail = start(ProductDetail.class, intent);
        assertEquals("Japan 3GB 5 days", text(detail, R.id.toptitle));
        assertEquals("8.90", text(detail, R.id.topprice));
        assertEquals("USD", text(detail, R.id.toppriceunit));
        // The back button finishes the detail screen.
        detail.findViewById(R.id.backbtn).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void unknownProductOrStoppedServerLeavesTheScreenEmpty() {
        Intent unknown = new Intent().putExtra("productId", "XX-1");
        ProductDetail detail = start(ProductDetail.class, unknown);
        // An id the server does not know leaves baselayout empty, though the wait dialog closes.
        assertEquals(0, ((ViewGroup) detail.findViewById(R.id.baselayout)).getChildCount());

        server.stop();
        Intent country = new Intent().putExtra("alpha2Code", "FR").putExtra("cname", "France");
        ProductActivity list = start(ProductActivity.class, country);
        // With the server stopped, the list still takes its title from the cname extra.
        assertEquals("France", text(list, R.id.titletext));
        assertEquals(0, ((ViewGroup) list.findViewById(R.id.contentview)).getChildCount());
    }
}
