/*
 * Launch screen that starts sector loading with a progress bar and waits for the callback. Once
 * the sectors arrive it resolves their drawable ids and copies the edito video to external storage
 * if it is missing. It then passes the list to HomeActivity through a static field and switches to
 * that screen. Analytics sessions follow onStart and onStop.
 */
package com.galvaza.carriere2013.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.galvaza.carriere2013.R;
import com.galvaza.carriere2013.dao.FileManager;
import com.galvaza.carriere2013.model.Sector;
import com.galvaza.carriere2013.parsers.SectorManager;

import java.io.File;
import java.util.List;

public class Splashscreen extends Activity implements SectorManager.SectorListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        ProgressBar bar = (ProgressBar)findViewById(R.id.bar);
        // Passes this activity as the listener, so OnSectorLoaded receives the list when loading
        // ends.
        SectorManager.getInstance().init(this, bar, this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // start Flurry session
        FlurryAgent.onStartSession( this, getString(R.string.flurry_key) );

        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        EasyTracker.getInstance().activityStop(this);

        super.onStop();
    }

    @Override
    public void OnSectorLoaded(List<Sector> sectors) {
        // Each sector gets two drawables by name, the icon and a "t_" toolbar variant; iconShort
        // "sante" looks up drawable/sante and drawable/t_sante. getIdentifier returns 0 when no
        // such resource exists, and that 0 is stored as is.
        for (Sector s : sectors){
            String uri = "drawable/" + s.getIconShort();
            try {
                int imageResource = getResources().getIdentifier(uri, null, getPackageName());
                s.setIconId(imageResource);
            }
            catch (Exception e){}

            uri = "drawable/t_" + s.getIconShort();
            try {
                int imageResource = getResources().getIdentifier(uri, null, getPackageName());
                s.setToolbarIcon(imageResource);
            }
            catch (Exception e){}
        }

        String filename = Environment.getExternalStorageDirectory()
                + "/Carriere/.edito/edito.mpg";
        File file = new File(filename);
        // The copy happens only when the file is absent, so an existing file is kept on later
        // launches.
        if (!file.exists()){
            FileManager.copyFileOrDir(this, ".edito/edito.mpg", false, null);
        }

        // The static field is set before HomeActivity starts so it can read the sectors. finish
        // removes the splash screen from the back stack.
        HomeActivity.sectors = sectors;
        finish();
        startActivity(new Intent(this, HomeActivity.class));
    }
}
