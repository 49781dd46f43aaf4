/*
 * A full-screen dialog that shows one news article in a WebView and lets the user share it. The
 * article comes from the static news field, which must be set before construction: the constructor
 * starts a thread that reads news.getLink() through FileManager, and show() loads the same link.
 * Taps go through onClick, where close dismisses, the social button slides a share bar in or out,
 * and every other registered button goes to share(). The animation callbacks, also on this class,
 * keep the isAnimating flag and the social button's icon in step with the bar, while the back key
 * walks the page history before dismissing.
 */
package com.galvaza.carriere2013.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galvaza.carriere2013.R;
import com.galvaza.carriere2013.dao.FileManager;
import com.galvaza.carriere2013.model.News;

@SuppressLint("SetJavaScriptEnabled")
public class NewsPopup extends Dialog implements View.OnClickListener, Animation.AnimationListener {
	
	/**
	 * Static, so the caller assigns it before creating the dialog; both the background read and
	 * show() dereference it.
	 */
	public static News news;
	
	Context mContext;
	
	WebView mWebview;
	LinearLayout mShareLayout;
	Button socialButton;
	/**
	 * isAnimating blocks a new toggle while a slide is running; isSocialBarVisible holds the state
	 * the current or last slide moves toward.
	 */
	boolean isSocialBarVisible = false, isAnimating = false;
	
	/**
	 * Written only by the background read, and only with non-empty text; share() uses the news
	 * description while it is still null.
	 */
	String newsContent;
	
	Animation slideUpAnim, slideBottomAnim;
	
	
	@SuppressLint("SetJavaScriptEnabled")
	public NewsPopup(Context context) {
		super(context, R.style.SectorOverlayDialog);
		// Must come before setContentView, since Android rejects window features once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_detail);
		
		mContext = context;
		
		// on custom la taille de la fenêtre afin d'occuper tout l'écran
		LayoutParams lp = getWindow().getAttributes();
		lp.x = 0;
		lp.y = 0;
		lp.width = LayoutParams.MATCH_PARENT; // fill up the entire width
        lp.height = LayoutParams.MATCH_PARENT; // same here
		lp.gravity = Gravity.TOP;
		
		mWebview = (WebView) findViewById(R.id.webview);
		
		/**
         * On interdit au WebView de lancer un navigateur, on charge l'URL au sein de son propre applicatif.
         */
        mWebview.setWebViewClient(new WebViewClient() {
	        @Override   
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {   
	            // Keeping the link inside this view keeps navigation in the dialog, and returning
	            // true tells the WebView the load was handled; navigate and footer stay hidden
	            // until onKeyDown finds no page left to go back to.
	            view.loadUrl(url);
	            findViewById(R.id.navigate).setVisibility(View.GONE);
	            findViewById(R.id.footer).setVisibility(View.GONE);
	            return true;
	        }
	        @Override
	        public void onPageFinished(WebView view, String url) {
	              super.onPageFinished(view, url);               
	        }
        });
        
        /**
         * On active javascript (non activé par défaut)
         */
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setPluginsEnabled(true);
        
        // font correct display
        mWebview.getSettings().setDefaultTextEncodingName("utf-8");
        
        // active zoom
        mWebview.setInitialScale(1);
        // With an initial scale of 1, overview mode and the wide viewport make the page open
        // zoomed out to fit its width.
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(true);
        
        // scroll bar en surimpression du contenu
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		mShareLayout = (LinearLayout) findViewById(R.id.share);
		

		isAnimating = false;
		isSocialBarVisible = false;
		
		// Both animations are reused for every toggle and report to this dialog, so the callbacks
		// below do not check which one fired.
		slideUpAnim = AnimationUtils.loadAnimation(getContext(), R.anim.toolbar_slide_up);
		slideBottomAnim = AnimationUtils.loadAnimation(getContext(), R.anim.toolbar_slide_down);
		
		
		// listeners des animations
		slideUpAnim.setAnimationListener(this);
		slideBottomAnim.setAnimationListener(this);
		
		// social button
		socialButton = (Button) findViewById(R.id.social);
		
		
		// listeners
		socialButton.setOnClickListener(this);
		// Close, social and the five share buttons all land in onClick; any id other than close
		// and social falls through to share().
		findViewById(R.id.close).setOnClickListener(this);
		findViewById(R.id.fb).setOnClickListener(this);
		findViewById(R.id.twitter).setOnClickListener(this);
		findViewById(R.id.linkedin).setOnClickListener(this);
		findViewById(R.id.viadeo).setOnClickListener(this);
		findViewById(R.id.email).setOnClickListener(this);
		
		// contenu de l'article, récupéré en tâche de fond pour le partage par e-mail
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The article is read off the UI thread; when the result is non-empty it replaces
				// the description as the email body.
				String c = FileManager.getFile(news.getLink());
				if (c != null && c.length() > 0) newsContent = c;
			}
		}).start();
		
		
	}
	
	@Override
	public void show() {
		super.show();
		
		// The page is reloaded on each show, after the dialog is on screen.
		mWebview.loadUrl(news.getLink());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    // Every key-down is consumed here by returning true; only other actions reach the default
	    // handler.
	    if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        switch(keyCode)
	        {

	        case KeyEvent.KEYCODE_BACK:

	            if (mWebview != null && mWebview.canGoBack()) {
	            	// Steps back in history; after the short pause, if no earlier page remains,
	            	// the navigate bar and footer hidden by shouldOverrideUrlLoading are shown
	            	// again.
	            	mWebview.goBack();
	            	
	            	// attendre X ms, si le back marche
	            	try { Thread.sleep(200); } catch (InterruptedException e) {e.printStackTrace();}
	            	if (!mWebview.canGoBack()) {
		            	findViewById(R.id.navigate).setVisibility(View.VISIBLE);
			            findViewById(R.id.footer).setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	// With no history left, back closes the dialog.
	            	dismiss();
	            }
	            break;
	        }
	        
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			
		case R.id.close :
			dismiss();
			break;
		case R.id.social :
			showSocialButtons();
			break;
			
		default:
			// Reached by the fb, twitter, linkedin, viadeo and email buttons.
			share(v.getId());
			break;
		}
	}
	
	
	
	private void share(int id){
		String title = news.getTitle();
		String content;
		// Prefers the fetched article text; before the thread finishes, or if it found nothing,
		// the description is used.
		if (newsContent != null && newsContent.length() > 0) {
			content = newsContent;
		} else {
			content = news.getDescription();
		}
		String shareService;
		
		switch (id) {
		case R.id.fb :
			shareService = "facebook";
			break;
		case R.id.twitter :
			shareService = "twitter";
			break;
		case R.id.linkedin :
			shareService = "linkedin";
			break;
		case R.id.viadeo :
			shareService = "viadeo";
			break;

		default:
			// Any id not matched above, here the email button, sends a mail with title and content
			// and returns before the share service call.
			ShareDialog.sendMail(mContext, title, content);
			return;
		}
		
		// Social services get only the service name and the title; the content is used only for
		// mail.
		new ShareDialog(mContext).share(shareService, title);
	}
	
	
	
	private void showSocialButtons(){
		
		// Taps during a slide are ignored; onAnimationEnd clears the flag.
		if (!isAnimating) {
			isAnimating = true;
			
			// The flag is flipped before starting so onAnimationStart and onAnimationEnd read the
			// new state.
			if (isSocialBarVisible) {
				isSocialBarVisible = false;
				mShareLayout.setAnimation(slideBottomAnim);
				mShareLayout.startAnimation(slideBottomAnim);
			} else {
				isSocialBarVisible = true;
				mShareLayout.setAnimation(slideUpAnim);
				mShareLayout.startAnimation(slideUpAnim);
				// When opening, the bar is made visible at once so the slide-up can be seen; when
				// closing, onAnimationStart sets it to GONE.
				mShareLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void setSocialButton(){
		// Arrow-down while the bar is open, as the next tap closes it; social icon while it is
		// closed.
		int src = isSocialBarVisible ? R.drawable.arrow_down : R.drawable.social;
		socialButton.setBackgroundDrawable(getContext().getResources().getDrawable(src));
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		setSocialButton();
		// The icon is swapped only when the slide ends, and toggles are accepted again from then
		// on.
		isAnimating = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {	
	}

	@Override
	public void onAnimationStart(Animation animation) {
		mShareLayout.setVisibility(isSocialBarVisible ? View.VISIBLE : View.GONE);
	}
}
