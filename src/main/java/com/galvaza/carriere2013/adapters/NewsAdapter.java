/*
 * Binds News items to rows inflated from news_item, keeping the container, title and description
 * views in a holder stored as the view tag. Each bind sets the texts and a left marker background
 * that reflects whether the item has been read.
 */
package com.galvaza.carriere2013.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvaza.carriere2013.R;
import com.galvaza.carriere2013.model.News;

import java.util.List;

public class NewsAdapter extends ArrayAdapter<News> {

    Context mContext;
    LayoutInflater mInflater;

    /**
     * Keeps the same list reference that is handed to the superclass.
     */
    List<News> mNews;

    public NewsAdapter(Context context, int textViewResourceId, List<News> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mNews = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        News news = getItem(position);

        ViewWrapper wrapper;
        // Recycled rows reuse the holder found in their tag, so no findViewById calls run on them.
        if (convertView != null) {
            wrapper = (ViewWrapper) convertView.getTag();
        } else {
            wrapper = new ViewWrapper();
            convertView = mInflater.inflate(R.layout.news_item, null);

            wrapper.container = (LinearLayout) convertView.findViewById(R.id.news_container);
            wrapper.title = (TextView) convertView.findViewById(R.id.title);
            wrapper.description = (TextView) convertView.findViewById(R.id.description);

            convertView.setTag(wrapper);
        }

        if (news != null) {
            // Read items get the "off" marker and unread ones the normal marker. Both cases are
            // set on every bind, so recycled rows never keep the previous state.
            wrapper.container.setBackgroundResource(news.isRead() ? R.drawable.left_marker_off : R.drawable.left_marker);

            wrapper.title.setText(news.getTitle());
            wrapper.description.setText(news.getDescription());
        }

        return convertView;
    }

    class ViewWrapper {
        LinearLayout container;
        TextView title;
        TextView description;
    }
}
