package com.galvaza.carriere2013.activities;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvaza.carriere2013.R;
import com.galvaza.carriere2013.controller.PointController;
import com.galvaza.carriere2013.model.Sector;

/**
 * A dialog that shows one sector's title, description and icon before it is opened. A tap on the
 * image or the popup area reports the sector to the OnSectorClickListener, when one is set, and
 * every click dismisses the dialog. For toolbox sectors with a listener, show() reports the sector
 * at once instead of displaying anything. setSectorClickListener returns the dialog for chaining
 * and must run before show() for that path to apply.
 */
public class SectorOverlay extends Dialog implements View.OnClickListener {
	
	private static final String TAG = SectorOverlay.class.getSimpleName();
	
	
	/**
	 * le secteur courrant 
	 */
	Sector sector;
	
	
	public SectorOverlay(Context context, Sector sector, PointController controller) {
		super(context, R.style.SectorOverlayDialog);
		this.sector = sector;
		setContentView(R.layout.sector_overlay);
		setText(R.id.title, sector.getTitle());
		setText(R.id.description, sector.getDescription());
		((ImageView) findViewById(R.id.image)).setImageResource(sector.getIconId());
		findViewById(R.id.image).setOnClickListener(this);
		findViewById(R.id.popup).setOnClickListener(this);
	}
	
	
	
	
	
	/**
	 * Leaves the view unchanged when it is missing or the value is null.
	 */
	private void setText(int id, String val){
		TextView tv = (TextView) findViewById(id);
		if (tv != null && val != null) tv.setText(val);
	}



	@Override
	public void onClick(View v) {
		if ((v.getId() == R.id.image || v.getId() == R.id.popup) && listener != null)
			listener.onSectorClick(sector);
		
		dismiss();
	}
	
	
	
	
	
	
	public interface OnSectorClickListener {
		public void onSectorClick(Sector sector);
	}
	
	
	OnSectorClickListener listener;
	
	
	
	public SectorOverlay setSectorClickListener(OnSectorClickListener listener) {
		this.listener = listener;
		return this;
	}

	

	@Override
	public void show() {
		// Toolbox sectors skip the preview and go straight to the listener; without a listener
		// they are shown like any other sector.
		if (sector.isToolbox() && listener != null){
			
			listener.onSectorClick(sector);
			dismiss();
		} else {
			super.show();
		}
	}
	
	

}
