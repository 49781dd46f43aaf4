/*
 * Binds Sector items to tiles inflated from sector_item, showing each sector's toolbar icon and
 * wrapped title. The view holder is stored in each tile's tag. The static getList repeats the
 * sector list so the adapter gets more items than there are sectors.
 */
package com.galvaza.carriere2013.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvaza.carriere2013.R;
import com.galvaza.carriere2013.model.Sector;

import java.util.ArrayList;
import java.util.List;

public class SectorAdapter extends ArrayAdapter<Sector> {

    List<Sector> mSectors;
    Activity mActivity;
    private LayoutInflater mLayoutInflater;

    public SectorAdapter(Activity context, int resource, int textViewResourceId, List<Sector> objects) {
        super(context, resource, textViewResourceId, objects);
        mSectors = objects;
        mActivity = context;

        mLayoutInflater = LayoutInflater.from(mActivity);
    }

    /**
     * Returns 2n+1 items: the list twice, then its first sector again. For [A, B, C] this gives A,
     * B, C, A, B, C, A, which is 7 items. An empty list throws IndexOutOfBoundsException at
     * get(0).
     */
    public static List<Sector> getList(List<Sector> sectors){
        List<Sector> list = new ArrayList<Sector>();

        list.addAll(sectors);
        list.addAll(sectors);
        list.add(sectors.get(0));

        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Sector sector = getItem(position);

        ViewWrapper wrapper;
        // A recycled tile supplies its holder from the tag, and a new tile is inflated and tagged
        // below.
        if (convertView != null) {
            wrapper = (ViewWrapper) convertView.getTag();
        } else {
            wrapper = new ViewWrapper();
            convertView = mLayoutInflater.inflate(R.layout.sector_item, null);

            wrapper.image = (ImageView) convertView.findViewById(R.id.image);
            wrapper.title = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(wrapper);
        }

        if (sector != null) {

            // A sector without an icon clears the image, which a recycled tile still holds.
            if (sector.hasIconId())
                wrapper.image.setImageResource(sector.getToolbarIcon());
            else
                wrapper.image.setImageDrawable(null);

            // Sets the wrapped title on every bind, so a recycled tile shows the new sector's
            // title.
            wrapper.title.setText(sector.getWrappedTitle());
        }

        return convertView;
    }

    class ViewWrapper {
        ImageView image;
        TextView title;
    }
}
