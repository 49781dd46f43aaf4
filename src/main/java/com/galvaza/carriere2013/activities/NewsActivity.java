/*
 * Lists the items returned by the NewsReader singleton. A tap marks the item read through
 * NewsReader and redraws the list. It then passes the item to NewsPopup through a static field and
 * shows the popup.
 */
package com.galvaza.carriere2013.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galvaza.carriere2013.R;
import com.galvaza.carriere2013.adapters.NewsAdapter;
import com.galvaza.carriere2013.dao.NewsReader;
import com.galvaza.carriere2013.model.News;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's news read at launch; a tap marks an item read and shows it in a popup.
 */
public class NewsActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Kept so onItemClick can look up the tapped item by its position.
	 */
	private NewsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);

		List<News> news = NewsReader.getInstance().getNews();
		// The feed could not be read: an empty list.
		if (news == null) {
			news = new ArrayList<News>();
		}
		adapter = new NewsAdapter(this, 0, news);
		ListView list = (ListView) findViewById(R.id.newsList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		News n = adapter.getItem(position);
		NewsReader.getInstance().setNewsAsRead(this, n);
		// Redraws the rows so the tapped one can show its new read state.
		adapter.notifyDataSetChanged();

		// Set before the popup is built and shown, the order this code keeps.
		NewsPopup.news = n;
		new NewsPopup(this).show();
	}
}
