package cn.com.fentara.android.browser.module.product;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.bbs.BbsTopicListActivity;
import cn.com.fentara.android.browser.utils.ChannelUtils;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.PreferencesUtils;
import cn.com.fentara.android.common.utils.RegexUtils;
import cn.com.fentara.android.common.utils.SkinUtils;
import cn.com.fentara.android.common.utils.URIUtils;

import com.imofan.android.basic.Mofang;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 产品详情 Activity
 */
public class ProductDetailActivity extends BaseActivity {

    /**
     * Used only when logging a failed image-list extraction.
     */
    private static final String TAG = Env.logTagPrefix + ProductDetailActivity.class.getSimpleName();

    private WebView webView;
    private ProgressBar progressBar;
    private TextView detailText;

    /**
     * Last URL passed to shouldOverrideUrlLoading; the phone prompt reads it again when its
     * confirm button is tapped.
     */
    private String pcActionUrl;
    /**
     * Product page address without the area parameter; the back button and the link handler
     * compare URLs against it with startsWith.
     */
    private String intoUrl;

    /**
     * Volatile because it is written on the JavaScript bridge thread and read on the UI thread; it
     * is always replaced as a whole array, never edited in place.
     */
    private volatile String[] images;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_detail_activity);
        FrameLayout appBanner = (FrameLayout) findViewById(R.id.app_banner_background);
        SkinUtils.setSkin(this, appBanner, "app_banner_background.png");

        detailText = (TextView) findViewById(R.id.product_detail_text);

        //get search information
        Bundle bundle = getIntent().getExtras();
        String modelId = bundle.getString("id");
        boolean isUltraSearchData = bundle.getBoolean("isUltraSearchData");

        detailText.setVisibility(View.VISIBLE);
        // Config.WEBSITE picks the URL scheme; with 1 and isUltraSearchData true the result is
        // page + id + "?countUltrabook=true".
        if (Config.WEBSITE == 2) {
            intoUrl = ProductApiService.GET_PRODUCT_DETAILS_URL + modelId;
        } else if (Config.WEBSITE == 1) {
            if (isUltraSearchData) {
                intoUrl = Config.getInterface("intf-product-page") + modelId + "?countUltrabook=" + isUltraSearchData;
            } else {
                intoUrl = Config.getInterface("intf-product-page") + modelId;
            }
        }
        // -1 means no area has been saved, so the cached city name is sent instead of an id.
        int areaId = PreferencesUtils.getPreference(this, "article", "areaId", -1);
        String startUrl;
        // 超极本搜索的地址已带参数，地区参数用&接上
        final String areaSeparator = intoUrl.indexOf("?") < 0 ? "?" : "&";
        if (areaId == -1) {
            startUrl = intoUrl + areaSeparator + "areaName=" + ChannelUtils.getCacheCity();
        } else {
            startUrl = intoUrl + areaSeparator + "areaId=" + areaId;
        }

        final ImageButton backButton = (ImageButton) findViewById(R.id.product_detail_back_button);
        // Leaves the activity when the current history item is missing, has no URL, or still lies
        // under intoUrl; otherwise it reloads the product page instead of stepping back through
        // WebView history. Any exception also falls back to onBackPressed.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    WebBackForwardList backForwardList = webView.copyBackForwardList();
                    WebHistoryItem historyItem = backForwardList.getCurrentItem();
                    if (historyItem == null) {
                        ProductDetailActivity.this.onBackPressed();
                    } else if (historyItem.getUrl() == null) {
                        ProductDetailActivity.this.onBackPressed();
                    } else if (historyItem.getUrl().startsWith(intoUrl)) {
                        ProductDetailActivity.this.onBackPressed();
                    } else {
                        // Read again at click time so a city picked in the dialog since startup is
                        // applied.
                        int areaId = PreferencesUtils.getPreference(ProductDetailActivity.this, "article", "areaId", -1);
                        webView.loadUrl(intoUrl + areaSeparator + "areaId=" + areaId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ProductDetailActivity.this.onBackPressed();
                }
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.product_detail_progress);
        webView = (WebView) findViewById(R.id.product_detail_browser);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString(Env.userAgent);
        webSettings.setCacheMode(WebSettings.LOAD_NORMAL);
        webSettings.setJavaScriptEnabled(true);
        // Exposed to page scripts as window.jsInterface; onPageFinished calls it by that name.
        webView.addJavascriptInterface(new JSInterface(), "jsInterface");

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
                // Only on picture pages does the page's loadImages() result go to
                // extractImageList, filling images for later gallery links.
                if (url.indexOf("_pic.html") > 0) {
                    view.loadUrl("javascript:" + "window.jsInterface.extractImageList(" + "loadImages()" + ");");
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                view.clearFocus();
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                // 新的页面开始加载时收起上次的错误提示
                webView.setVisibility(View.VISIBLE);
                findViewById(R.id.error_hit_text).setVisibility(View.GONE);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The page stays hidden and the error text shown until the next page starts
                // loading.
                webView.setVisibility(View.INVISIBLE);
                findViewById(R.id.error_hit_text).setVisibility(View.VISIBLE);
            }

            // Always returns true, so the WebView never navigates on its own; ordinary links are
            // loaded explicitly at the end. URIUtils.hasURI is tested first, so its URIs win over
            // the pcaction prefixes below.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                pcActionUrl = url;
                if (URIUtils.hasURI(url)) {
                    URIUtils.gotoURI(url, ProductDetailActivity.this);
                } else if (url.startsWith("pcaction://webview_pic/")) {
                    try {
                        String modelIdStr = url.replace("pcaction://webview_pic/", "");
                        if (modelIdStr != null) {
                            Intent intent = new Intent(ProductDetailActivity.this, PictureListActivity.class);
                            intent.putExtra("id", Long.parseLong(modelIdStr));
                            intent.putExtra("type", "modelId");
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (url.startsWith("pcaction://webview_pconline_star")) {
                    showRateDialog();
                } else if (url.startsWith("pcaction://webview_bbs/pcauto?json=")) {
                    String modelJsonStr = url.replace("pcaction://webview_bbs/pcauto?json=", "");
                    try {
                        // The payload is URL-encoded JSON; a missing bbsId throws and is caught,
                        // and a bbsId of 0 shows a toast instead of opening the topic list.
                        JSONObject modelJson = decodeJsonString(modelJsonStr);
                        long bbsId = modelJson.getLong("bbsId");
                        if (bbsId != 0) {
                            Intent intent = new Intent(ProductDetailActivity.this, BbsTopicListActivity.class);
                            intent.putExtra("id", Long.toString(modelJson.getLong("bbsId")));
                            startActivity(intent);
                        } else {
                            Toast.makeText(ProductDetailActivity.this, "未找到此车型对应论坛.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else if (url.startsWith("pcaction://webview_select?json=")) {
                    try {
                        String selectStr = url.replace("pcaction://webview_select?json=", "");
                        if (selectStr != null) {
                            selectStr = URLDecoder.decode(selectStr, "UTF-8");
                            JSONObject json = new JSONObject(selectStr);
                            String tag = json.optString("tag");
                            // "select" is a flat array of name and id pairs, entries k and k+1
                            // sharing slot k/2. RegexUtils.isNumber, not position, decides which
                            // array each entry lands in. E.g. ["Beijing","1","Shanghai","2"] gives
                            // citys {Beijing, Shanghai} and areaIds {"1","2"}.
                            JSONArray arrs = json.getJSONArray("select");

                            String[] citys = new String[arrs.length() / 2]; // 城市
                            final String[] areaIds = new String[arrs.length() / 2]; // areaID
                            for (int k = 0; k < arrs.length(); k++) {
                                if (RegexUtils.isNumber(arrs.getString(k))) {
                                    areaIds[k / 2] = arrs.getString(k);
                                } else {
                                    citys[k / 2] = arrs.getString(k);
                                }
                            }
                            int checkedItem = 0;
                            int areaId = PreferencesUtils.getPreference(ProductDetailActivity.this, "article", "areaId", -1);
                            // Finds the position of the stored areaId; checkedItem stays 0 when
                            // nothing matches.
                            for (int j = 0; j < areaIds.length; j++) {
                                if (areaIds[j].equals("" + areaId)) {
                                    checkedItem = j;
                                    break;
                                }
                            }
                            // 没有用户偏好数据
                            if (checkedItem == 0) {
                                // Falls back to the cached city name: the first match opens the
                                // dialog at that position and returns, otherwise the dialog opens
                                // at position 0.
                                for (int m = 0; m < citys.length; m++) {
                                    if (citys[m].equals(ChannelUtils.getCacheCity())) {
                                        checkedItem = m;
                                        showCityDialog(tag, citys, areaIds, checkedItem);
                                        return true;
                                    }
                                }
                            }
                            showCityDialog(tag, citys, areaIds, checkedItem);
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (url.startsWith("pcaction://webview_tel/")) {
                    try {
                        // The number is the text after the prefix, shown unchanged in the prompt.
                        String phoneNumberStr = pcActionUrl.replace("pcaction://webview_tel/", "");
                        new AlertDialog.Builder(ProductDetailActivity.this).setTitle("确认").setMessage("确认拨打电话:" + phoneNumberStr + "?").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Taken from pcActionUrl at tap time; an empty number starts no
                                // ACTION_CALL.
                                String phoneNumberStr = pcActionUrl.replace("pcaction://webview_tel/", "");
                                if (phoneNumberStr != null && !"".equals(phoneNumberStr)) {
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumberStr));
                                    startActivity(intent);
                                }
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (url.indexOf("libimages-") > -1) {
                    // The index is the digits after the last '-', so ".../libimages-3" gives 3.
                    // The gallery opens only once images is filled and the index is inside it.
                    int imageIndex = Integer.parseInt(url.substring(url.lastIndexOf("-") + 1));
                    if (images != null && images.length > 0 && imageIndex < images.length) {
                        Intent intent = new Intent(ProductDetailActivity.this, ProductDetailGalleryActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("index", imageIndex);
                        // The array is copied into an ArrayList because Bundle stores string
                        // lists, not String[].
                        bundle.putStringArrayList("images", new ArrayList<String>(Arrays.asList(images)));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } else if (!"javacript:;".equals(url)) {
                    // Before loading a link outside the product page address, the WebView cache is
                    // dropped, disk files included.
                    if (!url.startsWith(intoUrl)) {
                        view.clearCache(true);
                    }
                    view.loadUrl(url);
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(ProductDetailActivity.this)
                        .setTitle("提示")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
        });
        if (startUrl != null && !startUrl.trim().equals("")) {
            webView.loadUrl(startUrl);
        }
    }

    // js 调用方法
    final class JSInterface {
        @JavascriptInterface
        public void extractImageList(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray imageJsonArray = jsonObject.getJSONArray("images");
                if (imageJsonArray != null && imageJsonArray.length() > 0) {
                    // 先填满新数组再交给 images，界面线程不会读到未填完的列表
                    String[] list = new String[imageJsonArray.length()];

                    for (int index = 0; index < imageJsonArray.length(); index++) {
                        JSONObject imageJson = imageJsonArray.getJSONObject(index);
                        list[index] = imageJson.getString("image");
                    }
                    images = list;
                }
            } catch (Exception e) {
                Log.v(TAG, "Extract image list fail: " + json);
            }
        }
    }

    /**
     * Picking a city saves its id as an int preference, then calls the page's APP.selectCallback
     * with the tag quoted and the id raw. E.g. tag city and id "5" give
     * javascript:APP.selectCallback("city", 5).
     */
    private void showCityDialog(final String tag, final String[] citys, final String[] areaIds, int checkedItem) {
        new AlertDialog.Builder(ProductDetailActivity.this).setTitle("请选择城市").setSingleChoiceItems(citys, checkedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PreferencesUtils.setPreferences(ProductDetailActivity.this, "article", "areaId", Integer.parseInt(areaIds[which]));
                webView.loadUrl("javascript:" + "APP.selectCallback(" + toJsStringLiteral(tag) + ", " + areaIds[which] + ")");
                dialog.cancel();
            }
        }).create().show();
    }

    private void showRateDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View ratingBarView = inflater.inflate(R.layout.rating_bar_view, null);
        final RatingBar ratingBar = (RatingBar) ratingBarView.findViewById(R.id.app_rating_bar);
        // A score of 0 can't be kept: whenever the bar drops to 0 it snaps back to 1.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (rating == 0) {
                    ratingBar.setRating(1);
                }
            }
        });

        new AlertDialog.Builder(ProductDetailActivity.this)
                .setTitle("评分")
                .setView(ratingBarView)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The rating is cast to int, so 3.5 stars sends vote(3); the cache is
                        // cleared around the vote call.
                        if (ratingBar.getRating() > 0) {
                            webView.clearCache(true);
                            webView.loadUrl("javascript:vote(" + (int) ratingBar.getRating() + ")");
                            webView.clearCache(true);
                        } else {
                            dialog.cancel();
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(value == null ? "" : value).replace("%", "\\u0025");
    }

    private JSONObject decodeJsonString(String modelJsonStr) throws Exception {
        // Decodes as UTF-8, so "%7B" becomes "{" and "+" a space; malformed input throws to the
        // caller.
        modelJsonStr = URLDecoder.decode(modelJsonStr, "UTF-8");
        return new JSONObject(modelJsonStr);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, which reports the page name "产品库-产品详情" to Mofang.
        Mofang.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Mofang.onResume(this, "产品库-产品详情");
    }
}
