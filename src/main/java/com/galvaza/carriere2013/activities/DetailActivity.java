/*
 * Shows the keys of the current sector (SectorActivity.sector, or the child key list picked by
 * parentIndex when isChild is set) one per page in a horizontal pager, with previous and next
 * labels that wrap around like a carousel. The caller must set the static fields initialPosition,
 * isChild and parentIndex before starting the activity, and finish() resets isChild. getView
 * builds each page: a YouTube key gets a clickable thumbnail, and any other key gets a WebView
 * that loads a downloaded HTML file if one exists, or else the key's action parameter.
 * onDisplayView records the current position and web view, and the back key, navigation buttons
 * and share actions read them. A social bar slides in and out, and isAnimating makes the toggle
 * ignore clicks until the running animation ends.
 */
package com.galvaza.carriere2013.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvaza.carriere2013.R;
import com.galvaza.carriere2013.dao.AdManager;
import com.galvaza.carriere2013.dao.AssetsManager;
import com.galvaza.carriere2013.model.Ad;
import com.galvaza.carriere2013.model.Assets;
import com.galvaza.carriere2013.model.Key;
import com.galvaza.carriere2013.model.Sector;
import com.galvaza.carriere2013.utils.Tools;
import com.galvaza.carriere2013.utils.views.FontFitTextView;
import com.galvaza.carriere2013.utils.views.HorizontalPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;

@SuppressLint("SetJavaScriptEnabled")
public class DetailActivity extends Activity implements
        HorizontalPager.OnScreenSwitchListener, View.OnClickListener, Animation.AnimationListener {

    protected ProgressDialog dialog;
    TextView mTitleView;
    FontFitTextView mPreviousView, mNextView;
    HorizontalPager mPager;

    /**
     * Page the pager opens on. It is passed to the pager when onCreate registers the listener.
     */
    public static int initialPosition;

    List<Key> keys;
    /**
     * Index of the page shown, set by onDisplayView and also moved directly by the previous and
     * next buttons.
     */
    int mCurrentPosition;
    MediaPlayer mPlayer;
    LinearLayout mShareLayout;
    /**
     * Web view of the displayed page. It stays null until a page is shown, and the back key
     * finishes the activity while it is null.
     */
    WebView mCurrentWebView;

    /**
     * When true, onCreate reads the child keys of parentIndex instead of the sector's own keys.
     * finish() sets it back to false, so the next start defaults to the top-level keys.
     */
    public static boolean isChild = false;
    public static int parentIndex;
    LinearLayout adBanner;
    List<Ad> ads;
    Animation slideUpAnim, slideBottomAnim;
    Button socialButton;
    /**
     * The state the bar is moving to. showSocialButtons flips it before the animation starts, so
     * onAnimationStart and setSocialButton both read the new state.
     */
    boolean isSocialBarVisible = false;
    boolean isAnimating = false;
    private static final String MAILTO_STR = "mailto:";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail);
        // The key list must be set before the pager listener is registered, because getView and
        // onDisplayView index into it.
        if (!isChild)
            keys = SectorActivity.sector.getKeys();
        else
            keys = SectorActivity.sector.getChild36Keys(parentIndex);

        mTitleView = (TextView) findViewById(R.id.title);
        mPreviousView = (FontFitTextView) findViewById(R.id.previous);
        mNextView = (FontFitTextView) findViewById(R.id.next);
        mPager = (HorizontalPager) findViewById(R.id.pager);
        // The pager's bound is Sector.MAX_KEY, the same bound that onDisplayView and the next
        // button use for wrapping.
        mPager.setNbChild(0, Sector.MAX_KEY);
        mPager.setOnScreenSwitchListener(this, initialPosition);
        mShareLayout = (LinearLayout) findViewById(R.id.share);

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.previous).setOnClickListener(this);

        socialButton = (Button) findViewById(R.id.social);
        socialButton.setOnClickListener(this);
        findViewById(R.id.fb).setOnClickListener(this);
        findViewById(R.id.twitter).setOnClickListener(this);
        findViewById(R.id.linkedin).setOnClickListener(this);
        findViewById(R.id.viadeo).setOnClickListener(this);
        findViewById(R.id.email).setOnClickListener(this);
        isAnimating = false;
        isSocialBarVisible = false;
        slideUpAnim = AnimationUtils.loadAnimation(this,
                R.anim.toolbar_slide_up);
        slideBottomAnim = AnimationUtils.loadAnimation(this,
                R.anim.toolbar_slide_down);

        // Both animations report to this activity, so onAnimationStart can set the bar's
        // visibility and onAnimationEnd can release isAnimating.
        slideUpAnim.setAnimationListener(this);
        slideBottomAnim.setAnimationListener(this);

        loadAd();
    }

    /**
     * Fills the banner's first five ImageViews with ad thumbnails decoded from files. The i-th
     * child shows ads.get(i), which is the mapping onAdClickListener relies on. The banner is
     * hidden for a toolbox sector with ads inhibited, or when there are no ads.
     */
    private void loadAd() {

        adBanner = (LinearLayout) findViewById(R.id.ad_banner);

        if (SectorActivity.sector.isToolbox() && SectorActivity.inhibitAd) {

            adBanner.setVisibility(View.GONE);

        } else {

            ads = new AdManager(this).getAds(SectorActivity.sector.getXid());

            if (ads != null && ads.size() > 0) {
                int i = 0;
                for (Ad ad : ads) {
                    // Only the first five ads get a slot. For example, with seven ads, i stops at
                    // 5 and entries 5 and 6 are skipped.
                    if (i < 5) {

                        String url = AdManager.getAdImage(
                                SectorActivity.sector.getXid(), ad,
                                ad.getThumbnail());

                        ImageView imageView = (ImageView) adBanner
                                .getChildAt(i);
                        // BitmapFactory.decodeFile yields null for a file it cannot decode, which
                        // leaves that slot visible but empty.
                        Bitmap bmp = BitmapFactory.decodeFile(url);
                        imageView.setImageBitmap(bmp);

                        imageView.setVisibility(View.VISIBLE);
                        imageView.setOnClickListener(onAdClickListener);

                        i++;
                    }
                }
            } else {
                adBanner.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Finds which of the five banner slots was tapped by comparing view ids. It then hands that
     * slot's ad to AdActivity through the static AdActivity.ad before starting it.
     */
    private View.OnClickListener onAdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            for (int i = 0; i < 5; i++) {
                ImageView imgView = (ImageView) adBanner.getChildAt(i);
                if (imgView.getId() == v.getId()) {

                    AdActivity.ad = ads.get(i);
                    startActivity(new Intent(DetailActivity.this,
                            AdActivity.class));
                }
            }
        }
    };

    @Override
    public void finish() {

        DetailActivity.isChild = false;
        super.finish();
    }

    @Override
    public void onExitView(int position, View convertView) {

    }

    /**
     * Called when a page becomes visible. It updates the title and the neighbouring labels with
     * wrap-around: at position 0 the previous label is the last key's, and at Sector.MAX_KEY - 1
     * the next label is keys.get(0)'s.
     */
    @Override
    public void onDisplayView(int position, View convertView) {

        mCurrentPosition = position;
        mTitleView.setText(keys.get(position).getLabel());
        if (position > 0) {
            mPreviousView.setText(keys.get(position - 1).getLabel());
        } else {
            mPreviousView.setText(keys.get(keys.size() - 1).getLabel());// Carousel
        }
        if (position < Sector.MAX_KEY - 1) {
            mNextView.setText(keys.get(position + 1).getLabel());
        } else {
            mNextView.setText(keys.get(0).getLabel());// Carousel
        }

        // Both labels are refitted after their text changes.
        mPreviousView.resizeText();
        mNextView.resizeText();

        // This is null when the page layout has no R.id.webview. The back key then finishes the
        // activity.
        mCurrentWebView = (WebView) convertView.findViewById(R.id.webview);
    }

    /**
     * Back first walks the current web view's history. The activity finishes only when there is no
     * history, no web view, or the key is a YouTube video. Returning true consumes the key, so the
     * default handling does not also run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // if we are on a youtube video then we don't care and just
                    // quit the detail view
                    // otherwise we check if there is a previous url in the
                    // currentwebview we can go to
                    if (!keys.get(mCurrentPosition).isYoutubeVideo()
                            && mCurrentWebView != null) {
                        if (mCurrentWebView != null && mCurrentWebView.canGoBack()) {
                            mCurrentWebView.goBack();
                            // wait for potential animation (such as a fade)
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // if after going back we cannot go back anymore
                            // restore title and footer
                            if (!mCurrentWebView.canGoBack()) {
                                // shouldOverrideUrlLoading hides the title bar and footer when a
                                // link is followed. They are restored once the history is back at
                                // its first page.
                                findViewById(R.id.navigate).setVisibility(
                                        View.VISIBLE);
                                findViewById(R.id.footer).setVisibility(
                                        View.VISIBLE);
                            }
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds one pager page for the key at position. Video keys get a thumbnail page, and all
     * other keys get a configured WebView.
     */
    @Override
    public View getView(final int position, View convertView) {
        String url = "";
        View v;
        // If the key is a youtube video, just display the thumbnail image and
        // add intent to launch the youtube video handler
        if (keys.get(position).isYoutubeVideo()) {
            // If building the video page throws, control falls through and the key is shown in a
            // WebView instead.
            try {
                v = View.inflate(this, R.layout.video, null);

                ImageView image = (ImageView) v.findViewById(R.id.videoPlayer);
                Tools.getImage(this, image,
                        Tools.getVideoScreen(keys.get(position)));

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the thumbnail hands the key's action parameter to whatever app
                        // handles ACTION_VIEW for that URI.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse(keys.get(position).getActionParam())));
                    }
                });

                return v;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Else if normal html content, display it
        url = getAssetUrl(keys.get(position));
        v = View.inflate(this, R.layout.webview, null);

        WebView webView = (WebView) v.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links go to the mail composer with the prefix stripped, and returning
                // true stops the WebView from loading them. Any other link shows the progress bar
                // and hides the title bar and footer. It then returns false, so the WebView loads
                // the link itself.
                if (url.startsWith(MAILTO_STR)) {
                    ShareDialog.sendMail(DetailActivity.this, url.replace(MAILTO_STR, ""));
                    return true;
                } else {
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    Log.d("DetailActivity", "loadUrl: " + url);
                    findViewById(R.id.navigate).setVisibility(View.GONE);
                    findViewById(R.id.footer).setVisibility(View.GONE);
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the progress bar that shouldOverrideUrlLoading showed.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }

        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginsEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // An initial scale of 1 together with overview mode and a wide viewport makes the page
        // open zoomed out to its full width.
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.loadUrl(url);

        return v;
    }

    /**
     * Returns the key's downloaded HTML as a string, read from the same path that getAssetUrl
     * builds: external storage/Carriere/.grammars/<xid>/<WEB_FOLDER>/<id>/<HTML_FILE>. If the file
     * is missing or cannot be read, the key's action parameter is returned instead.
     */
    private String getAssetContent(Key k) {
        String content = k.getActionParam();

        String filename = Environment.getExternalStorageDirectory()
                + "/Carriere/.grammars/";

        filename += SectorActivity.sector.getXid() + "/" + AssetsManager.WEB_FOLDER + "/"
                + k.getId() + "/" + AssetsManager.HTML_FILE;

        File file = new File(filename);
        if (file.exists()) {
            try {
                FileInputStream in = new FileInputStream(file);
                try {
                    content = IOUtils.toString(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return content;
    }

    private String getAssetUrl(Key k) {

        String filename = Environment.getExternalStorageDirectory()
                + "/Carriere/.grammars/";

        filename += SectorActivity.sector.getXid() + "/" + AssetsManager.WEB_FOLDER + "/"
                + k.getId() + "/" + AssetsManager.HTML_FILE;

        File file = new File(filename);
        if (file.exists()) {
            return "file://" + filename;
        }

        return k.getActionParam();
    }

    /**
     * <ul>
     * Button listener
     * <li>Close</li>
     * <li>Previous and next key</li>
     * <li>Social bar and share buttons</li>
     * </ul>
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {

            case R.id.close:
                finish();
                break;

            case R.id.previous:
                if (mCurrentPosition > 0) {
                    mCurrentPosition--;
                } else {
                    // For example, pressing previous on page 0 goes to the last key.
                    mCurrentPosition = keys.size() - 1;// Carousel
                }
                mPager.setCurrentScreen(mCurrentPosition, true);
                break;

            case R.id.next:
                if (mCurrentPosition < Sector.MAX_KEY - 1) {
                    mCurrentPosition++;
                } else {
                    mCurrentPosition = 0;// Carousel
                }
                mPager.setCurrentScreen(mCurrentPosition, true);
                break;

            case R.id.social:
                showSocialButtons();
                break;

            default:
                
                // The share buttons all land here. Any id that share does not recognise falls into
                // its email branch.
                share(v.getId());
                break;
        }
    }

    /**
     * Shares the current key using its HTML content. Facebook gets a plain-text summary of at most
     * 200 characters, email gets the asset title as subject and the raw HTML as body, and the
     * other services get only a service name and a generic title.
     */
    private void share(int id) {

        String title = getString(R.string.share_title2);

        String content = getAssetContent(keys.get(mCurrentPosition));

        String shareService;

        switch (id) {
            case R.id.fb:
                // Facebook requires a different method
                Key k = keys.get(mCurrentPosition);
                // Without the DOTALL flag, .* does not cross line breaks, so only a title element
                // written on one line is removed before the markup is stripped.
                String summary = content.replaceAll("<title>.*<\\/title>", "");
                summary = Html.fromHtml(summary).toString();
                // The summary is cut to 200 characters. A 350-character text keeps its first 200,
                // and a 120-character text is kept whole.
                summary = summary.substring(0, Math.min(200, summary.length()));

                new ShareDialog(this).shareFb(this, k.getImage(), title,
                        summary);

                return;

            case R.id.twitter:
                shareService = "twitter";
                break;

            case R.id.linkedin:
                shareService = "linkedin";
                break;

            case R.id.viadeo:
                shareService = "viadeo";
                break;

            default:
                // Email
                title = getTitle(keys.get(mCurrentPosition));
                ShareDialog.sendMail(this, title, content);

                return;

        }

        new ShareDialog(this).share(shareService, title);

    }

    /**
     * Looks up the Assets entry whose key equals the key's id and returns its title. It returns an
     * empty string when there is no asset list or no match.
     */
    private String getTitle(Key k) {
        List<Assets> assets = AssetsManager.getAssets(SectorActivity.sector,
                false);
        if (assets == null) {
            return "";
        }

        for (Assets a : assets) {
            if (a.getKey() == k.getId()) {
                return a.getTitle();
            }
        }

        return "";
    }

    /**
     * Toggles the bar only while no animation is running. The flag is flipped before the animation
     * starts, and the bar is made visible at once when sliding up, so the animation is seen.
     */
    private void showSocialButtons() {
        if (!isAnimating) {
            isAnimating = true;

            if (isSocialBarVisible) {
                isSocialBarVisible = false;

                mShareLayout.setAnimation(slideBottomAnim);
                mShareLayout.startAnimation(slideBottomAnim);

            } else {
                isSocialBarVisible = true;

                mShareLayout.setAnimation(slideUpAnim);
                mShareLayout.startAnimation(slideUpAnim);
                mShareLayout.setVisibility(View.VISIBLE);

            }
        }

    }

    /**
     * Shows a down arrow while the bar is open and the social icon while it is closed.
     */
    private void setSocialButton() {

        int drawable = (isSocialBarVisible) ? R.drawable.arrow_down
                : R.drawable.social;
        socialButton.setBackgroundDrawable(getResources().getDrawable(drawable));
    }

    /**
     * Runs after either slide. It updates the button icon and then unlocks the toggle.
     */
    @Override
    public void onAnimationEnd(Animation animation) {

        setSocialButton();
        isAnimating = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Sets the bar's visibility from the state that showSocialButtons already flipped.
     */
    @Override
    public void onAnimationStart(Animation animation) {

        mShareLayout.setVisibility((isSocialBarVisible) ? View.VISIBLE
                : View.GONE);
    }
}
