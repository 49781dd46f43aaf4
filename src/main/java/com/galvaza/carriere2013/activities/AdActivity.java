/*
 * Shows an ad's local HTML assets as swipeable WebView pages in a HorizontalPager, with an
 * optional splash image that hides itself after five seconds. onCreate loads the splash and
 * thumbnail images, then gets the asset list from AdManager, using the static
 * SectorActivity.sector and AdActivity.ad. The pager calls getView to build a WebView for each
 * position and onDisplayView when a page is shown. onDisplayView updates the titles and records
 * the current position and WebView, which the previous/next buttons and the back key then use.
 */
package com.galvaza.carriere2013.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvaza.carriere2013.R;
import com.galvaza.carriere2013.dao.AdManager;
import com.galvaza.carriere2013.model.Ad;
import com.galvaza.carriere2013.model.AdAssets;
import com.galvaza.carriere2013.utils.views.HorizontalPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SetJavaScriptEnabled")
public class AdActivity extends Activity implements HorizontalPager.OnScreenSwitchListener,
		View.OnClickListener {

	/**
	 * Static and read in onCreate, loadSplash and getView, so it must be set before this activity
	 * starts.
	 */
	public static Ad ad;

	private HorizontalPager mPager;
	private List<AdAssets> assets;
	TextView mTitleView;
	TextView mPreviousView;
	TextView mNextView;
	WebView mCurrentWebview;
	View mSplashContainer;
	ImageView mSplash;
	ImageView mImage;

	private int currentPos = 0;
	private Timer mSplashTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ad);

		loadSplash();

		List<AdAssets> tmp = new AdManager(this).getAdAssets(SectorActivity.sector.getXid(),
				ad);
		// With three assets, the first one is shown in the middle
		if (tmp.size() == 3) {
			// For example, assets [A,B,C] are reordered to [B,A,C] and currentPos becomes 1, so A
			// opens with a neighbour on each side.
			assets = new ArrayList<AdAssets>();
			assets.add(tmp.get(1));
			assets.add(tmp.get(0));
			assets.add(tmp.get(2));
			currentPos = 1;
		}else{
			assets = tmp;
		}
		mTitleView = (TextView) findViewById(R.id.title);
		mPreviousView = (TextView) findViewById(R.id.previous);
		mNextView = (TextView) findViewById(R.id.next);
		mPager = (HorizontalPager) findViewById(R.id.pager);
		mPager.setNbChild(0, assets.size());
		mPager.setOnScreenSwitchListener(this,currentPos);
		findViewById(R.id.close).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.previous).setOnClickListener(this);
	}

	private void loadSplash() {
		mImage = (ImageView) findViewById(R.id.image);
		mSplash = (ImageView) findViewById(R.id.splashscreen);
		mSplashContainer = findViewById(R.id.splash_container);

		String splashUrl = AdManager.getAdImage(SectorActivity.sector.getXid(), ad,
				ad.getSplash());
		// decodeFile returns null if the file is missing or can't be decoded; then no timer is
		// created and the splash container keeps its layout visibility.
		Bitmap bmp = BitmapFactory.decodeFile(splashUrl);

		if (bmp != null) {
			mSplash.setImageBitmap(bmp);
			mSplashContainer.setVisibility(View.VISIBLE);

			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the Timer's background thread, so the visibility change is
					// posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mSplashContainer.setVisibility(View.GONE);
						}
					});
				}
			};
			mSplashTimer = new Timer();
			mSplashTimer.schedule(timerTask, 5 * 1000);
		}
		
		String imageUrl = AdManager.getAdImage(SectorActivity.sector.getXid(), ad,
				ad.getThumbnail());
		Bitmap bmpImage = BitmapFactory.decodeFile(imageUrl);
		if (bmpImage != null) {
			mImage.setImageBitmap(bmpImage);
		}
	}

	@Override
	protected void onDestroy() {
		// The timer exists only when a splash was decoded; cancelling it drops a pending hide
		// after the activity is destroyed.
		if (mSplashTimer != null)
			mSplashTimer.cancel();
		super.onDestroy();
	}

	@Override
	public void onExitView(int position, View convertView) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back first steps through the current page's link history and only closes the
				// activity when there is none.
				if (mCurrentWebview != null && mCurrentWebview.canGoBack()) {
					mCurrentWebview.goBack();
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Restores the footer that shouldOverrideUrlLoading hid once the page is back
					// at its first entry.
					if (!mCurrentWebview.canGoBack())
						findViewById(R.id.footer).setVisibility(View.VISIBLE);
				} else {
					finish();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDisplayView(int position, View convertView) {
		// Keeping currentPos in sync here lets the previous/next buttons step from the page
		// reached by swiping.
		currentPos = position;
		mTitleView.setText(assets.get(position).getTitle());
		// Neighbour titles are blank at the ends; with three assets at position 2, the next label
		// is empty.
		if (position > 0) {
			mPreviousView.setText(assets.get(position - 1).getTitle());
		} else {
			mPreviousView.setText("");
		}
		if (position < assets.size() - 1) {
			mNextView.setText(assets.get(position + 1).getTitle());
		} else {
			mNextView.setText("");
		}
		mCurrentWebview = (WebView) convertView.findViewById(R.id.webview);
	}

	@Override
	public View getView(int position, View convertView) {
		// Builds a file URL from the ad's local asset directory plus the asset's file name.
		String url = "file://"
				+ AdManager.getAssetPath(SectorActivity.sector.getXid(), ad.getId())
				+ assets.get(position).getName();

		View v = View.inflate(this, R.layout.webview, null);

		WebView webView = (WebView) v.findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open in the same WebView and hide the footer; returning true keeps the
				// WebView from passing the URL to another app.
				view.loadUrl(url);
				findViewById(R.id.footer).setVisibility(View.GONE);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginsEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		// Scale 1 with overview mode and a wide viewport makes the page start zoomed out to fit
		// the screen width.
		webView.setInitialScale(1);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.loadUrl(url);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			finish();
			break;
		case R.id.previous:
			// Bounds checks keep currentPos within 0 to assets.size() - 1 before the pager is
			// moved.
			if (currentPos > 0){
				currentPos--;
				mPager.setCurrentScreen(currentPos, true);				
			}
			break;
		case R.id.next:
			if (currentPos < assets.size() - 1) {
				currentPos++;
				mPager.setCurrentScreen(currentPos, true);
			}
			break;
		}

	}
}
