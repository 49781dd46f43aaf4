/*
 * Home screen: a background map opens an overlay for the sector nearest a tap, and a sliding
 * drawer holds a gallery of sectors. Buttons open the toolbox, news, summary, editorial and help.
 * The static sectors list must be filled before onCreate, because the gallery adapter and two
 * background threads that refresh ads and assets read it; OnSectorLoaded also stores it. Each
 * chosen sector is handed to SectorActivity through the static SectorActivity.sector before that
 * activity starts. The help dialog appears once, on first launch, tracked in shared preferences.
 */
package com.galvaza.carriere2013.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galvaza.carriere2013.R;
import com.galvaza.carriere2013.adapters.SectorAdapter;
import com.galvaza.carriere2013.controller.PointController;
import com.galvaza.carriere2013.dao.AdManager;
import com.galvaza.carriere2013.dao.AssetsManager;
import com.galvaza.carriere2013.dao.NewsReader;
import com.galvaza.carriere2013.dao.SectorLoader;
import com.galvaza.carriere2013.model.Sector;
import com.galvaza.carriere2013.parsers.SectorManager;
import com.galvaza.carriere2013.utils.views.SlidingDrawer;

import java.util.List;

/**
 * <ul>
 * Main activity
 * <li>Slide gallery of sectors.</li>
 * <li>Click events on sectors and home buttons.</li>
 * </ul>
 */
public class HomeActivity extends Activity implements SectorManager.SectorListener, View.OnTouchListener, SectorOverlay.OnSectorClickListener,
        SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Pairs the startActivityForResult call in onItemClick with onActivityResult, which reopens
     * the drawer when SectorActivity returns RESULT_OPEN_DRAWER.
     */
    private static final int SECTOR_REQUEST_CODE = 111;
    /**
     * Tap radius in dp, converted to pixels by PointController.dipToPixels in getSectorAt.
     */
    private static final int TOUCH_REACH_DP = 40;
    private final static String TAG = HomeActivity.class.getSimpleName();
    private final static String FIRST_EXEC_PREF = "HOME_FIRST_EXEC_B";

    public static List<Sector> sectors;
    Button toolbarArrow;
    TextView newsBadge;
    private PointController controller;
    private ImageView backgroundImage;
    private Gallery mGallery;
    private SlidingDrawer drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        drawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);

        drawer.setOnDrawerOpenListener(this);
        drawer.setOnDrawerCloseListener(this);

        toolbarArrow = (Button) findViewById(R.id.toolbar_btn);

        backgroundImage = (ImageView) findViewById(R.id.background);

        newsBadge = (TextView) findViewById(R.id.news_badge);
        newsBadge.setText(NewsReader.getInstance().getUnreadCount());
        newsBadge.setOnClickListener(this);

        mGallery = (Gallery) findViewById(R.id.toolbar_content);

        // Gallery positions can go past the sector count; onItemClick folds them back with a
        // modulo.
        mGallery.setAdapter(new SectorAdapter(this, 0, 0, SectorAdapter
                .getList(sectors)));

        mGallery.setOnItemClickListener(this);
        backgroundImage.setOnTouchListener(this);
        findViewById(R.id.box).setOnClickListener(this);
        findViewById(R.id.sector).setOnClickListener(this);
        findViewById(R.id.news).setOnClickListener(this);
        findViewById(R.id.summary).setOnClickListener(this);
        findViewById(R.id.edito).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);

        // Ads and assets are refreshed on separate threads, so onCreate does not wait for them.
        // Both threads read the static sectors list.
        new Thread(new Runnable() {
            public void run() {

                AdManager adManager = new AdManager(HomeActivity.this);
                adManager.updateAds(sectors);
            }
        }).start();


        new Thread(new Runnable() {
            public void run() {

                AssetsManager manager = new AssetsManager();
                manager.updateAssets(sectors);
            }
        }).start();


        // The preference defaults to true until setPref writes false, so the help dialog shows
        // only on the very first run.
        if (isFirstExecution()) {

            new HelpDialog(this).show();
            setPref();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:

                break;
            case DisplayMetrics.DENSITY_HIGH:
            case DisplayMetrics.DENSITY_MEDIUM:
            default:
                break;
        }
    }

    @Override
    protected void onStop() {

        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An intent carrying the extra activity equal to shortcut opens the drawer each time the
        // screen resumes.
        if ("shortcut".equals(getIntent().getStringExtra("activity")))
            drawer.open();

        if (newsBadge!=null) {
            // The badge's visibility and count are refreshed on every resume, because news may
            // have been read elsewhere.
            newsBadge.setVisibility( NewsReader.getInstance().hide() ? View.GONE : View.VISIBLE);
            newsBadge.setText(NewsReader.getInstance().getUnreadCount());
        }


    }

    /**
     * Reopen the drawer when the sector view asks for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == SECTOR_REQUEST_CODE
                && resultCode == SectorActivity.RESULT_OPEN_DRAWER) {
            drawer.open();
        }
    }


    @Override
    public void OnSectorLoaded(List<Sector> sectors) {

        HomeActivity.sectors = sectors;
        int imageResource;
        for (Sector s : sectors) {
            String uri = "drawable/" + s.getIconShort();
            try {
                imageResource = getResources().getIdentifier(uri, null,
                        getPackageName());
                s.setIconId(imageResource);
            } catch (Exception e) {
            }
        }
        // Now that we are sure that the sectors are initialized, set on touch
        // listener on background image
        backgroundImage.setOnTouchListener(this);
    }

    private void setGalleryCenter() {
        // Selects the middle item so the user can scroll both ways. For example, 1000 items select
        // 500.
        mGallery.setSelection(mGallery.getCount() / 2);
    }

    private void initializeController() {
        if (controller == null) {
            controller = new PointController(this);
        }
    }

    /**
     * This is being fired for every touch on the background image.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The controller is created on the first touch or gallery click and reused for every
        // overlay afterwards.
        initializeController();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Sector s = getSectorAt(event.getX(), event.getY());
            if (s != null) {
                new SectorOverlay(this, s, controller).setSectorClickListener(this).show();
            }
        }
        // Returning false leaves the touch unconsumed. Only ACTION_UP looks up a sector.
        return false;
    }

    /**
     * The sector nearest to the touch, or null when none is within a finger's reach. A sector's
     * place on the map, in the background image's pixels, goes through the image matrix to the
     * screen.
     */
    private Sector getSectorAt(float x, float y) {
        Sector nearest = null;
        double reach = PointController.dipToPixels(TOUCH_REACH_DP);
        for (Sector s : sectors) {
            float[] place = {s.getPositionX(), s.getPositionY()};
            backgroundImage.getImageMatrix().mapPoints(place);
            double distance = Math.hypot(place[0] - x, place[1] - y);
            // reach shrinks to each hit, so the closest sector wins, and with <= a later sector at
            // the same distance replaces an earlier one. For example, with a 60 px reach and
            // sectors at 50 and 30 px, reach becomes 50 then 30, and the 30 px sector is returned.
            if (distance <= reach) {
                reach = distance;
                nearest = s;
            }
        }
        return nearest;
    }

    /**
     * Open the clicked sector.
     */
    @Override
    public void onSectorClick(Sector s) {
        Log.d(TAG, "sector clicked : " + s.getTitle());
        SectorActivity.sector = s;
        startActivity(new Intent(this, SectorActivity.class));
    }


    @Override
    public void onDrawerOpened() {
        setGalleryCenter();
        toolbarArrow.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.chevron_down, 0, 0);
    }

    @Override
    public void onDrawerClosed() {
        toolbarArrow.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.chevron, 0, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        initializeController();
        // For example, with 12 sectors, gallery position 25 maps to sector 1.
        int index = position % sectors.size();
        SectorActivity.sector = sectors.get(index);
        startActivityForResult(new Intent(this, SectorActivity.class),
                SECTOR_REQUEST_CODE);
        drawer.close();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.sector:
                setGalleryCenter();
                drawer.open();
                break;
            case R.id.box:
                // The box button always opens the first sector in the list.
                SectorActivity.sector = sectors.get(0);
                startActivity(new Intent(this, SectorActivity.class));
                break;
            case R.id.news:
                startActivity(new Intent(this, NewsActivity.class));
                break;
            case R.id.summary:
                SectorActivity.sector = Sector.getSummary();
                startActivity(new Intent(this, SectorActivity.class));
                break;

            case R.id.edito:
                SectorActivity.sector = Sector.getEdito();
                startActivity(new Intent(this, SectorActivity.class));
                break;
            case R.id.help:
                new HelpDialog(this).show();
                break;
        }
    }


    /**
     * Writes false under FIRST_EXEC_PREF in the preferences file that SectorLoader.PREF_NAME
     * names.
     */
    private void setPref() {

        SharedPreferences prefs = getSharedPreferences(SectorLoader.PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FIRST_EXEC_PREF, false);
        editor.commit();
    }

    private boolean isFirstExecution() {
        SharedPreferences prefs = getSharedPreferences(SectorLoader.PREF_NAME, MODE_PRIVATE);

        return prefs.getBoolean(FIRST_EXEC_PREF, true);
    }
}
