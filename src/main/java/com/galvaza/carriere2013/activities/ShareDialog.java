/*
 * Shows sharing web pages in a full-screen dialog and sends email through the system chooser. Each
 * page address comes from a URL template whose __NAME__ tags are swapped with String.replace for
 * URL-encoded values. share fills the service template through getUrl, while shareFb fills a
 * second template inline. Either way the dialog loads the address into its WebView and then shows
 * itself. The close button dismisses it. The two static sendMail methods need no dialog and only
 * build and launch ACTION_SEND intents.
 */
package com.galvaza.carriere2013.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.galvaza.carriere2013.R;

import java.net.URLEncoder;

@SuppressLint("SetJavaScriptEnabled")
public class ShareDialog extends Dialog implements View.OnClickListener {

    /**
     * Template for share: getUrl replaces the __SERVICE__, __URL__, __TITLE__ and __APP__ tags,
     * and the rest of the query string goes out exactly as written here.
     */
    private static String SHARE_URL = "http://www.addthis.com/bookmark.php?v=250&winname=addthis&pub" +
            "=YOUR_ADDTHIS_PUB_ID&source=tbx32-250&lng=fr-fr&s=__SERVICE__&url=__URL__&title=__TITLE__&a" +
            "te=YOUR_ADDTHIS_ATE_ID&frommenu=1&uid=YOUR_ADDTHIS_UID&ct=1&ui_cobra" +
            "nd=__APP__&tt=0&captcha_provider=nucaptcha";
    private static String FB_URL = "http://download.example/app";
    private static String URL = "http://download.example/app";

    /**
     * Tag markers matched with String.replace, which swaps every occurrence literally with no
     * regex, so a tag appearing twice is filled twice.
     */
    private static String SERVICE_TAG = "__SERVICE__";
    private static String URL_TAG = "__URL__";
    private static String TITLE_TAG = "__TITLE__";
    private static String IMAGE_TAG = "__IMAGE__";
    private static String SUMMARY_TAG = "__SUMMARY__";
    private static String APP_TAG = "__APP__";

    /**
     * The bracketed parameter names are already percent-encoded here; only the tag values get
     * encoded when filled.
     */
    private static String SHARE_FB_URL = "http://www.facebook.com/sharer/sharer.php?s=100&p%5Bu" +
            "rl%5D=__URL__&p%5Bimages%5D%5B0%5D=__IMAGE__&p%5Btitle%5D=__TITLE__&p%5Bsummary%5D=_" +
            "_SUMMARY__";

    /**
     * Kept so getUrl can read the app name from resources.
     */
    Context mContext;
    WebView mWebview;
    LinearLayout mContainer;

    /**
     * requestWindowFeature has to come before setContentView, because Android rejects window
     * features once content has been added.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public ShareDialog(Context context) {
        super(context, R.style.SectorOverlayDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share);

        mContext = context;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        lp.gravity = Gravity.TOP;

        mWebview = (WebView) findViewById(R.id.webview);
        // Link clicks are loaded back into this same WebView, so navigation stays inside the
        // dialog.
        mWebview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                view.loadUrl(url);
                return false;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setPluginsEnabled(true);
        mWebview.getSettings().setDefaultTextEncodingName("utf-8");

        // An initial scale of 1 together with overview mode and a wide viewport starts pages
        // zoomed out to fit the screen width.
        mWebview.setInitialScale(1);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(true);
        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        mContainer = (LinearLayout) findViewById(R.id.container);
        mContainer.getLayoutParams().width = LinearLayout.LayoutParams.FILL_PARENT;
        mContainer.getLayoutParams().height = LinearLayout.LayoutParams.FILL_PARENT;

        findViewById(R.id.close).setOnClickListener(this);
    }


    /**
     * The address is built and loading starts before show, so the page is already on its way when
     * the dialog appears. For example, share("mail", "Hello world") yields s=mail and
     * title=Hello+world, because URLEncoder turns spaces into +.
     */
    public void share(String service, String title){
        String shareUrl = getUrl(service, title);

        mWebview.loadUrl(shareUrl);
        show();
    }

    public void shareFb(Activity activity, String image, String title, String content){
        String mainUrl = SHARE_FB_URL;
        // Uses the same tag names as the constants, so the replace calls below fill it the same
        // way as the other templates.
        String tikiUrl = "http://sharer.example/sharer/fb.php?url=__URL__&title=__TITLE__&summary=__SUMMARY__&image=__IMAGE__" ;

        // Each value is encoded separately before it is put into the template, so characters such
        // as & or = inside a title cannot split the query.
        tikiUrl = tikiUrl.replace(URL_TAG, URLEncoder.encode(FB_URL));
        tikiUrl = tikiUrl.replace(IMAGE_TAG, URLEncoder.encode(image));
        tikiUrl = tikiUrl.replace(TITLE_TAG, URLEncoder.encode(title));
        tikiUrl = tikiUrl.replace(SUMMARY_TAG, URLEncoder.encode(content));

        mainUrl = mainUrl.replace(URL_TAG, URLEncoder.encode(tikiUrl));
        mainUrl = mainUrl.replace(IMAGE_TAG, URLEncoder.encode(image));
        mainUrl = mainUrl.replace(TITLE_TAG, URLEncoder.encode(title));
        mainUrl = mainUrl.replace(SUMMARY_TAG, URLEncoder.encode(content));

        // The page loaded is the filled tikiUrl, which is also written to the debug log.
        Log.d("Share", tikiUrl);
        mWebview.loadUrl(tikiUrl);
        show();
    }

    /**
     * Fills each tag in turn on a copy of SHARE_URL; the static template itself is left unchanged,
     * since String.replace returns a new string.
     */
    private String getUrl(String service, String title){
        String mainUrl = SHARE_URL;

        mainUrl = mainUrl.replace(SERVICE_TAG, URLEncoder.encode(service));
        mainUrl = mainUrl.replace(URL_TAG, URLEncoder.encode(URL));
        mainUrl = mainUrl.replace(TITLE_TAG, URLEncoder.encode(title));
        // Reads the app name through mContext, which the constructor sets.
        mainUrl = mainUrl.replace(APP_TAG, URLEncoder.encode(mContext.getString(R.string.app_name)));

        return mainUrl;
    }

    /**
     * Adds two footer lines to the body and strips unwanted HTML blocks. It then hands
     * Html.fromHtml output as EXTRA_TEXT, so mail apps receive styled text. The subject is
     * share_title, a space, then the given subject.
     */
    public static void sendMail(Context context, String subject, String body){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        String fullBody = body + "<br />"
                + context.getString(R.string.share_footer1) + "<br/>"
                + context.getString(R.string.share_footer2);

        // In these patterns '.' does not match line breaks, so the cartouche, tableau and title
        // blocks are removed only when each sits on a single line.
        fullBody = fullBody.replaceAll("<img\\s[^<>]+>", "");
        fullBody = fullBody.replaceAll("<span\\sid=\"legende-article\">([^<>]+)<\\/span>", "");
        fullBody = fullBody.replaceAll("<span\\sid=\"forced-justify\">([^<>]+)<\\/span>", "");
        // The non-greedy .*? stops at the first closing div after the cartouche opening.
        fullBody = fullBody.replaceAll("<div\\sid=\"cartouche\"[^>]*>.*?<\\/div>", "");
        // The greedy .* runs to the last closing div on the line, so everything from the tableau
        // opening to there is removed.
        fullBody = fullBody.replaceAll("<div\\sid=\"tableau\"[^>]*>.*<\\/div>", "");
        fullBody = fullBody.replaceAll("<title>.*<\\/title>", "");

        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_title) + " " + subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(fullBody));
        context.startActivity(Intent.createChooser(emailIntent, "Email:"));
    }

    /**
     * EXTRA_EMAIL expects a String array, so the single recipient is wrapped in a one-element
     * array.
     */
    public static void sendMail(Activity activity, String to){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");

        String[] email = {to};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
        activity.startActivity(Intent.createChooser(emailIntent, "Email:"));
    }

    /**
     * Only the close button is registered with this listener, so any click here closes the dialog.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }
}
