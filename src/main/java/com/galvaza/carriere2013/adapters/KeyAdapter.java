/*
 * Binds Key items to rows inflated from the key layout, keeping each row's image and title views
 * in a holder stored as the view tag so recycled rows skip the lookups. On every bind the key's
 * image is decoded from its local file path.
 */
package com.galvaza.carriere2013.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.galvaza.carriere2013.R;
import com.galvaza.carriere2013.model.Key;
import com.galvaza.carriere2013.utils.views.FontFitTextView;

import java.util.List;

public class KeyAdapter extends ArrayAdapter<Key> {

    Context mContext;
    LayoutInflater mInflater;
    List<Key> mKeys;

    /**
     * Image height applied when a key's file yields no bitmap.
     */
    int mHeight;

    public KeyAdapter(Context context, int textViewResourceId, List<Key> objects, int height) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mKeys = objects;

        mHeight = height;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Key key = getItem(position);

        ViewWrapper wrapper;
        // A recycled row already carries its holder in the tag, which was set when the row was
        // first inflated.
        if (convertView != null) {
            wrapper = (ViewWrapper) convertView.getTag();
        } else {
            wrapper = new ViewWrapper();
            convertView = mInflater.inflate(R.layout.key, null);

            wrapper.image = (ImageView) convertView.findViewById(R.id.image);
            wrapper.title = (FontFitTextView) convertView.findViewById(R.id.title);

            convertView.setTag(wrapper);
        }

        // A null item leaves a recycled row showing whatever it displayed before.
        if (key != null) {
            // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
            // and that leads to the else branch below.
            Bitmap bmp = BitmapFactory.decodeFile(key.getLocalImage());

            if (bmp != null) {
                wrapper.image.setImageBitmap(bmp);
            } else {
                // Clears the previous key's picture, which a recycled row still shows.
                wrapper.image.setImageDrawable(null);
                // Keeps an image-less row at mHeight so it takes the same space as the others.
                wrapper.image.getLayoutParams().height = mHeight;
            }

            wrapper.title.resizeText();
            wrapper.title.setText(key.getLabel());
        }

        return convertView;
    }

    class ViewWrapper {
        ImageView image;
        FontFitTextView title;
    }
}
