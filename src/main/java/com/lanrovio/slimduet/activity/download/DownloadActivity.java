/*
 * Shows a region picker: it fetches the continent list from the server, fills in missing "top" and
 * "fav" entries from a bundled JSON asset, and builds one tab per continent. initView loads the
 * bundled definition before getHomeContent, so the parser's fallback has data when the response
 * arrives. Choosing a tab makes setContinent clear and rebuild the content column with featured
 * items, popular countries in pairs, and an alphabetical country list. onClick sorts taps by
 * view-id range and opens either a product detail screen or a product list for a country.
 */
package com.lanrovio.slimduet.activity.download;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrovio.slimduet.activity.BaseActivity;
import com.lanrovio.slimduet.utils.Country;
import com.lanrovio.slimduet.utils.DownloadCountry;
import com.lanrovio.slimduet.utils.HomePage;
import com.lanrovio.slimduet.utils.MostCountry;
import com.lanrovio.slimduet.utils.TopItem;
import com.lanrovio.slimduet.utils.Utils;
import com.lanrovio.slimduet.utils.http.MyHttpClient;
import com.lanrovio.slimduet.utils.http.MyHttpClientInterface;
import com.lanbemex.dime.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity extends BaseActivity {
	private static final String TAG="homePage";
	private static final boolean GETHOMEPAGEDEFINE=true;
	private ProgressBar progressbar = null;
    ArrayList<DownloadCountry> lists;
	private String alpha2Code, productId;
    private String nowLanguage;
    private String homePageDefine=null;
    private boolean showWait = true;
    private View touchView = null;
    /**
     * Parsed continents in server order; the tab at index i gets view id 256 + i, so a tab id
     * minus 256 indexes this list.
     */
    private List hpLists;
    /**
     * Index of the highlighted tab; stays -1 until initView(String) builds the tabs and sets it to
     * 0.
     */
    private int focusTitleIdx=-1;
    /**
     * Converts density-independent pixels to whole pixels, truncating the fraction; at density
     * 2.0, 100dp becomes 200px.
     */
    public static int DPtoPX(Context ctx, float dp) {
    	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }
    /**
     * Reads the bundled "HomePageDefine" asset as UTF-8 and joins its lines without separators. If
     * opening or reading fails, the trace is printed and whatever was read so far is returned.
     */
    public static String loadHomePageDefine(Context ctx){
    	StringBuilder builder = new StringBuilder();
        try (BufferedReader in =new BufferedReader(new InputStreamReader(ctx.getAssets().open("HomePageDefine"),"UTF-8"))) {

            String line="";
            while (( line=in.readLine()) !=null){
                builder.append(line);
            }

        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
		} catch (IOException e) {
        	e.printStackTrace();
		}
    	return builder.toString();
    }
    public static int Top1Color(){
        return  Color.argb(255, 0x7B, 0, 0x3C);
    }
    public static int Top2Color(){
        return Color.argb(255, 0xDC, 0x14, 0x53);
    }
    public static int MostColor(){
        return Color.argb(255, 0x42, 0xC1, 0xDB);
    }
    public static int ContinentTextColor(){
    	return Color.argb(255, 0xBC, 0xBC, 0xBC);
    }
    public static int ContinentFocusTextColor(){
    	return Color.argb(255, 0xDC, 0x14, 0x53);
    }
    /**
     * Reads the metrics of the system resources rather than of an activity context.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Returns "en" for every context, so each "zh" branch below and the English subtitle in the
     * country list depend on this value.
     */
    public static String getCurrentLanguage(Context c) {
    	return "en";
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resizes the window when the soft keyboard opens instead of panning it.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		pageName = "門號下載";
		View v = getLayoutInflater().inflate(R.layout.homepage, null);
		baseLayout.addView(v);
        LinearLayout ll = findViewById(R.id.sublayout);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Flags on the base activity, set before initView so they are in place when the base setup
		// runs.
		exitDialog = true;
		noTitleLayout=true;
		initView();
	}

	@Override
	public void initView() {
		super.initView();
        setTitle(getString(R.string.select_region));
        noTitleLayout=true;
        nowLanguage=getCurrentLanguage(this);
        // Must precede getHomeContent, because parsingHomePage reads homePageDefine when the
        // server leaves a continent's lists empty.
        homePageDefine=loadHomePageDefine(this);
        getHomeContent();
	}

    @Override
	public void onResume() {
        super.onResume();
	}

    @Override
    public void onBackPressed(){
		super.onBackPressed();
    }

    private void getHomeContent() {
		String url = Utils.getContinentUrl(Utils.getUserSubscriberId(this));
		List<Header> header = new ArrayList<Header>();
		header.add(new BasicHeader("app_id", Utils.getAPPID()));
		header.add(new BasicHeader("vsftoken", Utils.getUserToken(baseContext)));
		header.add(new BasicHeader("User-Agent", "Android"));
		if (showWait)
			showWaitDialog(getString(R.string.processing));
		// On success with a non-null body, the dialog is dismissed and the tabs are built. On
		// failure only the dialog is dismissed, so the screen stays empty.
		MyHttpClient.doGet(DownloadActivity.this, url, header, new MyHttpClientInterface() {
			@Override
			public void stringHttpResponseSuccess(String response) {
				disWaitDialog();
				if (response != null) {
					Log.e(TAG, response);
                    initView(response);
				}
			}

			@Override
			public void stringHttpResponseFail(int responsecode) {
                disWaitDialog();
			}
		});

	}

	/**
	 * Turns the response array into HomePage objects. A continent without a "nation" array throws
	 * JSONException, which makes the whole result null and leaves the screen unbuilt.
	 */
	private List parsingHomePage(String c){
		try {
			JSONArray jaList =new JSONArray(c);

            List list =new ArrayList();
			for(int i=0;i<jaList.length();i++){
                JSONObject ja=jaList.getJSONObject(i);
                HomePage homepage=new HomePage();
                homepage.setName(ja.optJSONObject("name"));
                JSONArray topa=ja.optJSONArray("top");
                // fall back to the bundled definition when the server sends no entries
                if(topa==null || topa.length()==0)
                    topa=getHomePageDefineObject(getLocalizedText(homepage.getName(),"en"),"top");
                for( int j=0;j<topa.length();j++){
                	JSONObject top=topa.getJSONObject(j);
                    TopItem topitem=new TopItem();
                    topitem.setTitle(top.optJSONObject("title"));
                    topitem.setImgUrl(top.optString("image_url"));
					topitem.setImgName(top.optString("image_name"));
                    topitem.setUsdPrice(top.optString("usdprice"));
                    topitem.setRmbPrice(top.optString("rmbprice"));
                    topitem.setProdId(top.optString("product_id"));
                	homepage.getTopList().add(topitem);
                }
                
                // Same fallback as for "top": the bundled entry is looked up by the continent's
                // English name.
                JSONArray mosta=ja.optJSONArray("fav");
                if(mosta==null || mosta.length()==0)
                    mosta=getHomePageDefineObject(getLocalizedText(homepage.getName(),"en"),"fav");
                	
                for (int j=0;j<mosta.length();j++){
                	JSONObject most=mosta.getJSONObject(j);
                    MostCountry mostCountry=new MostCountry();
                    mostCountry.setAlpha2_code(most.optString("alpha2_code"));
                    mostCountry.setCountry_name(most.optJSONObject("country_name"));
                    mostCountry.setRmbPrice(most.optString("rmbprice"));
                    mostCountry.setUsdPrice(most.optString("usdprice"));
                	homepage.getMostList().add(mostCountry);
                }

                JSONArray nationa=ja.getJSONArray("nation");
                for (int j=0;j<nationa.length();j++){
                	JSONObject nation=nationa.getJSONObject(j);
                    Country country=new Country();
                    country.setAlpha2_code(nation.optString("alpha2_code"));
                    country.setCountry_name(nation.optJSONObject("country_name"));
                	homepage.getNationList().add(country);                                                
                }
            	list.add(homepage);
			}
            return list;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Builds the continent tab strip from the parsed list and then fills the content for the first
     * tab. It returns early, adding nothing, when parsing failed or yielded no continents.
     */
    private void initView(String source){
        hpLists=parsingHomePage(source);
        if((hpLists==null) || (hpLists.size()<=0))
            return;
        Log.e(TAG, "list count = "+hpLists.size());

        LinearLayout titleView=findViewById(R.id.titleview);
        Log.e(TAG, "current language="+getCurrentLanguage(this));
        View view;
        for(int i=0;i<hpLists.size();i++){
            HomePage homePage= (HomePage) hpLists.get(i);
            String continent=getLocalizedText(homePage.getName(),nowLanguage);
            view= LayoutInflater.from(this).inflate(R.layout.titleitem,null);
            view.setLayoutParams(new LinearLayout.LayoutParams(DPtoPX(this, 100),DPtoPX(this, 36)));
            ((TextView)view.findViewById(R.id.title)).setTextColor(ContinentTextColor());
            ((TextView)view.findViewById(R.id.title)).setText(continent);
            // Every underline gets the focus colour, but only the first tab's underline is made
            // visible here; onClick toggles visibility afterwards.
            view.findViewById(R.id.titleline).setBackgroundColor(ContinentFocusTextColor());
            if (i==0) {
            	((TextView)view.findViewById(R.id.title)).setTextColor(ContinentFocusTextColor());
                view.findViewById(R.id.titleline).setVisibility(View.VISIBLE);
                focusTitleIdx=0;
            }
            // Tab ids start at 0x100, which keeps them below the 0x200 bound that onClick checks
            // for tab taps.
            view.setId(256+i);
            view.setClickable(true);
            view.setOnClickListener(this);
            titleView.addView(view);
        }
        setContinent(focusTitleIdx);
   }        

    /**
     * Rebuilds the content column for continent idx in a fixed order: featured items, then popular
     * countries, then the lettered country list. Calling it again first removes the previous
     * continent's views.
     */
    private void setContinent(int idx){
        
        View view;
        HomePage homePage= (HomePage) hpLists.get(idx);
        
        LinearLayout contentView=findViewById(R.id.contentview);
        contentView.removeAllViews();
        
        List<TopItem> topList=homePage.getTopList();
        for(int i=0;i<topList.size();i++){
            TopItem topitem=topList.get(i);
            view=LayoutInflater.from(this).inflate(R.layout.topitem,null);
            ((TextView) view.findViewById(R.id.toptitle)).setText(getLocalizedText(topitem.getTitle(), nowLanguage));
            if (nowLanguage.equals("zh")){
                ((TextView) view.findViewById(R.id.topprice)).setText(topitem.getRmbPrice());
                ((TextView) view.findViewById(R.id.toppriceunit)).setText("元");
            }else{
                ((TextView) view.findViewById(R.id.topprice)).setText(topitem.getUsdPrice());
                ((TextView) view.findViewById(R.id.toppriceunit)).setText("USD");
            }
            view.setTag(topitem.getProdId());
            // mutate() gives this view its own copy of the background, so recolouring one item
            // does not change other items inflated from the same drawable.
            LayerDrawable bk=(LayerDrawable)view.getBackground().mutate();
            ((ImageView)view.findViewById(R.id.topimg)).setImageResource(getTopImageResId(getLocalizedText(homePage.getName(), "en"), i % 2));
            if (i % 2 == 0)
                ((GradientDrawable)bk.findDrawableByLayerId(R.id.topDrawble)).setColor(Top1Color());
            else
                ((GradientDrawable)bk.findDrawableByLayerId(R.id.topDrawble)).setColor(Top2Color());
            
            view.setId(4096+i);
            view.setClickable(true);
            view.setOnClickListener(this);
            contentView.addView(view);
        }

        // Popular countries are laid out two per row; each item takes equal weight in a 64dp-high
        // row.
        List mostLists =homePage.getMostList();
        LinearLayout.LayoutParams lp;
        LinearLayout mostRowView=null;
        Log.e(TAG, "most count=" + mostLists.size());
        if(mostLists.size()>0){
	        TextView tv=new TextView(this);
    	    tv.setTypeface(null, Typeface.BOLD);
        	tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	        tv.setText(getString(R.string.homepagepopular));
			lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			contentView.addView(tv,lp);        
        }
        for(int i=0;i<mostLists.size();i++){
            MostCountry mostItem = (MostCountry) mostLists.get(i);
            // A new row starts at each even index and is added to the column after its odd
            // partner. For five items the rows are (0,1), (2,3) and (4 plus an empty filler).
            if(i%2==0)
            	mostRowView= (LinearLayout) LayoutInflater.from(this).inflate(R.layout.mostrow,null);

            view= LayoutInflater.from(this).inflate(R.layout.mostitem,null);
            String cName=getLocalizedText(mostItem.getCountry_name(), nowLanguage);
            ((TextView) view.findViewById(R.id.mostcountryname)).setText(cName);
            String unit="USD";
            String upWording="up";
            // The suffix checks only the prefix "zh", while the currency checks for exactly "zh".
            // For "zh-TW" the label would therefore show the USD price with "起".
            if(nowLanguage.startsWith("zh"))
        		upWording="起";
            String price=mostItem.getUsdPrice();
            if (nowLanguage.equals("zh")){
                price=mostItem.getRmbPrice();
                unit="元";
            }
            ((TextView) view.findViewById(R.id.mostprice)).setText(price);
            ((TextView) view.findViewById(R.id.mostpriceunit)).setText(unit+" "+upWording);

			lp = new LinearLayout.LayoutParams(0, DPtoPX(this, 64F), 1F);
            
            if (i %2 ==0) {
                view.findViewById(R.id.mostlayout).setBackgroundResource(R.drawable.mostleft);
                LayerDrawable bk = (LayerDrawable) view.getBackground();
                ((GradientDrawable) bk.findDrawableByLayerId(R.id.mostLeftDrawble)).setColor(MostColor());
            }else {
                view.findViewById(R.id.mostlayout).setBackgroundResource(R.drawable.mostright);
                LayerDrawable bk = (LayerDrawable) view.getBackground();
                ((GradientDrawable) bk.findDrawableByLayerId(R.id.mostRightDrawble)).setColor(MostColor());
           }
            
            view.setId(8192+i);
            // The tag "alpha2,localized name" is split again in gotoProductList.
            view.setTag(mostItem.getAlpha2_code()+","+cName);
            view.setClickable(true);
            view.setOnClickListener(this);
            if(mostRowView!=null)
            	mostRowView.addView(view,lp);

            if(i%2==1 && mostRowView!=null){
                // The first completed row (i == 1) gets 8dp top padding; later rows get 4dp.
                if(i<2)
                	mostRowView.setPadding(0,DPtoPX(this,8), 0,DPtoPX(this,4));
                else if (i>(mostLists.size()/2*2))
                	mostRowView.setPadding(0,DPtoPX(this,4), 0,DPtoPX(this,8));
                else
                	mostRowView.setPadding(0,DPtoPX(this,4), 0,DPtoPX(this,4));
                contentView.addView(mostRowView);
            }
            else if(i==mostLists.size()-1 && mostRowView!=null){
                // pad an odd last row with an empty item
                view= LayoutInflater.from(this).inflate(R.layout.mostitem,null);
                lp = new LinearLayout.LayoutParams(0, DPtoPX(this, 64F), 1F);
                mostRowView.setPadding(0,DPtoPX(this,4), 0,DPtoPX(this,8));
            	mostRowView.addView(view,lp);
                contentView.addView(mostRowView);
            }
            
        }


       List<Country> countryLists= homePage.getNationList();
       // The header tracker starts as "0"; the existing comment below explains how headers are
       // chosen.
       String itemHeaderLetter = "0";
       if(countryLists.size()>0){

			TextView tv=new TextView(this);
    		tv.setTypeface(null, Typeface.BOLD);
        	tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	        tv.setText(getString(R.string.homepagecountrylist));
			lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			contentView.addView(tv,lp);        
       }
       for (int i=0;i<countryLists.size();i++){
            Country country=countryLists.get(i);

        	view = LayoutInflater.from(this).inflate(R.layout.countryitem, null);
            String countryEnName = getLocalizedText(country.getCountry_name(), "en");
            String cName=getLocalizedText(country.getCountry_name(), nowLanguage);
            ((TextView) view.findViewById(R.id.countryname)).setText(cName);
            TextView enTV =((TextView) view.findViewById(R.id.countrynamewithen));  
            if (!nowLanguage.equals("en")){
            	enTV.setText(countryEnName);
            	enTV.setVisibility(View.VISIBLE);
            }
            else            	
            	enTV.setVisibility(View.GONE);
			// Relies on the list arriving ordered by English name. A header is added whenever the
			// first letter changes, and the row directly under it hides its divider. The initial
			// "0" makes the first row open a header unless its name starts with "0". A row without
			// an English name opens none.
			if (!countryEnName.isEmpty() && !countryEnName.startsWith(itemHeaderLetter)) {
				itemHeaderLetter = countryEnName.substring(0, 1);
			    View header = LayoutInflater.from(this).inflate(R.layout.countryheader, null);
				((TextView) header.findViewById(R.id.hederTitle)).setText(itemHeaderLetter.toUpperCase());
				contentView.addView(header);
	            view.findViewById(R.id.countryitemline).setVisibility(View.GONE);
			}
		    view.setTag(country.getAlpha2_code() + "," + cName);
            view.setId(12288 + i);
            view.setClickable(true);
            view.setOnClickListener(this);
            // The listener consumes every event, so the click handler runs only through
            // performClick on ACTION_UP. ACTION_DOWN shades the row and records it in touchView
            // for the ScrollView's listener.
            view.setOnTouchListener(new View.OnTouchListener() {
            	@Override
            	public boolean onTouch(View v, MotionEvent evt) {
                	if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                		v.setBackgroundColor(0x33AAAAAA);
                		touchView = v;
                	} else if (evt.getAction() == MotionEvent.ACTION_UP) {
                		v.setBackgroundColor(0x0);
                		v.performClick();
                		touchView = null;
                	} else if (evt.getAction() == MotionEvent.ACTION_OUTSIDE) {
                		v.setBackgroundColor(0x0);
                	}
                	return true;
                }
            });
           contentView.addView(view);
       }
      
       // Each rebuild scrolls back to the top, so switching continents starts at the featured
       // items.
       ScrollView sv=findViewById(R.id.scrollview);
       sv.scrollTo(0, 0);
       // When a gesture ends on the ScrollView instead of on the row, for example after a drag
       // that scrolled the list, this clears the shading left on the row recorded at ACTION_DOWN.
       // It returns false otherwise, so scrolling proceeds normally.
       sv.setOnTouchListener(new View.OnTouchListener() {
           		@Override
           		public boolean onTouch(View v, MotionEvent evt) {
               		boolean consumed = false;
               		if (evt.getAction() == MotionEvent.ACTION_UP && touchView != null) {
               			touchView.setBackgroundColor(0x0);
               			consumed = true;
               		}
               		return consumed;
           		}
        });
}

    /**
     * Picks the text for a language code out of a JSON object keyed by language; a missing key
     * gives an empty string.
     */
    private String getLocalizedText(JSONObject j,String lang) {
    	return j.optString(lang);
    }

    /**
     * key names the array read from the continent object ("top" or "fav"). On a parse error or a
     * missing key this returns an empty array rather than null, which the callers' loops depend
     * on.
     */
    private JSONArray getHomePageDefineObject(String area,String key){
    	JSONArray ja;
    	try {
			// The bundled text is parsed again on every call; its top level is keyed by the
			// continent's English name.
			JSONObject defineObj=new JSONObject(homePageDefine);
			JSONObject areaObj=defineObj.getJSONObject(area);
			ja=areaObj.getJSONArray(key);
		} catch (JSONException e) {
			e.printStackTrace();
			ja=new JSONArray();
		}
		return ja;
    }

    /**
     * pos is always 0 or 1 (i % 2 in setContinent). Names match case-insensitively, so "asia"
     * selects the Asia pair, and an unlisted name falls back to the first (Europe) pair.
     */
    private int getTopImageResId(String tag,int pos) {
        int resid[][] ={{R.drawable.eu1,R.drawable.eu2},{R.drawable.asia1,R.drawable.asia2},{R.drawable.america1,R.drawable.america2},{R.drawable.africa1,R.drawable.africa2},{R.drawable.oceania1,R.drawable.oceania2}};
        String cons[]={"Europe","Asia","Americas","Africa","Oceania"};
    	for (int i=0;i<cons.length;i++){
    		if (tag.equalsIgnoreCase(cons[i])){
    			return resid[i][pos];
   			}
    	}
    	return resid[0][pos];
    }

    
	// view ids: 0x100 continent tabs, 0x1000 top items, 0x2000 popular countries, 0x3000 country list
	@Override
	public void onClick(View v) {

        Log.e(TAG, "click view id="+Integer.toHexString(v.getId()));
        // Tab ids run from 0x100 upward. The previously focused tab is found through focusTitleIdx
        // + 256 and reset. The new index comes from id % 256, so id 258 gives index 2.
        if (v.getId()<0x200){
        	View view=findViewById(focusTitleIdx+256);
        	((TextView)view.findViewById(R.id.title)).setTextColor(ContinentTextColor());
            view.findViewById(R.id.titleline).setVisibility(View.GONE);
            focusTitleIdx=v.getId()%256;
           	((TextView)v.findViewById(R.id.title)).setTextColor(ContinentFocusTextColor());
            v.findViewById(R.id.titleline).setVisibility(View.VISIBLE);
            setContinent(focusTitleIdx);
            HorizontalScrollView tabView= findViewById(R.id.tabview);
            // Scrolls the tab strip so the tapped tab's left edge sits at the start.
            tabView.scrollTo((int)v.getX(),0);
        }
        // Tabs carry no tag, so tag is null for them, and their ids fall through to super.onClick
        // after the tab switch.
        String tag = (String) v.getTag();
        Log.e(TAG, "click view tag="+tag);
        // Featured items (0x1000 + i) open a product detail page with their product id. Popular
        // countries (0x2000 + i) and country rows (0x3000 + i, up to index 511 under this bound)
        // open a product list.
        if ((v.getId() <0x2000) && (v.getId() >= 0x1000))
        {
        	gotoProductDetail(tag);
        }
        else if ((v.getId() >= 0x2000) && (v.getId() < 0x3200))
            gotoProductList(tag);
        else{
        	super.onClick(v);
        }
   }
    private void gotoProductList(String tag){
        // The limit -1 keeps a trailing empty field, so "FR," still yields two parts. A name
        // containing a comma is cut at the first comma.
        String[] spTag=tag.split(",", -1);
		Intent intent=new Intent(baseContext, ProductActivity.class);
		intent.putExtra("alpha2Code",spTag[0]);
		intent.putExtra("cname",spTag[1]);
		startActivity(intent);    	
    }
    private void gotoProductDetail(String prodId){
    	// The product id stored as the featured item's tag is passed as the "productId" extra.
    	Intent intent =new Intent(baseContext,ProductDetail.class);
		intent.putExtra("productId", prodId);
		startActivity(intent);
    }

}
