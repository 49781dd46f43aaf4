/*
 * Holds the news feed as a lazily created single instance: retrieveNews downloads and SAX-parses
 * the XML feed, then marks as read every item whose link is in the list stored in news.read.
 * Marking an item read adds its link, saves the list at once as a JSON array with Gson and lowers
 * the unread count.
 */
package com.galvaza.carriere2013.dao;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvaza.carriere2013.model.News;
import com.galvaza.carriere2013.parsers.NewsParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.ClientProtocolException;

public class NewsReader {
	
	private static NewsReader _instance;
	
	private static final String NEWS_URL = "http://www.app-server.example/news/flux.xml";
	private static final String READ_NEWS_FILE = "news.read";
	
	private List<News> mNews;

	private List<String> mReadNews;
	
	private int unreadCount; 
	
	private NewsReader() {
		// nothing to do
	}
	
	/**
	 * Created on first call; the null check has no locking.
	 */
	public static NewsReader getInstance() {
		if (_instance == null) {
			_instance = new NewsReader();
		}
		return _instance;
	}
	
	public boolean retrieveNews(Context ctx) {
		try {
			URL serverAddress = new URL(NEWS_URL);
			URLConnection connection = serverAddress.openConnection();
			connection.connect();
			
			SAXParserFactory fabrique = SAXParserFactory.newInstance();
			// disable external entities in the downloaded feed
			try {
				fabrique.setFeature("http://xml.org/sax/features/external-general-entities", false);
				fabrique.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// feature not supported by this parser
			}
			SAXParser parseur = fabrique.newSAXParser();
			
			NewsParser gestionnaire = new NewsParser();
			 
			InputStream in = connection.getInputStream();
			try {
				parseur.parse(in, gestionnaire);
			} finally {
				in.close();
			}
			mNews = gestionnaire.getArticles();
			// The count starts at the full size and drops once per item found in the read list,
			// e.g. 10 items with 3 read links leave 7. load must run before the loop so the stored
			// links are present.
			unreadCount = mNews.size();
			load(ctx);
			for (News n : mNews) {
				if (isRead(n.getLink())) {
					n.setRead();
					unreadCount--;
				}
			}
			return true;
		} catch (ClientProtocolException e) { 
			//not internet available
		} catch (IOException e) {
			//not internet available
		} catch (Exception e) {
			//an error occured 
		}
		// A failure while downloading or parsing ends here before mNews and the count are
		// reassigned, so the earlier values stay.
		return false;
	}
	
	public String getUnreadCount() {
		return unreadCount + "";
	}
	
	public boolean hide() {
		return unreadCount == 0;
	}
	
	/**
	 * Overwrites news.read with the whole list each time.
	 */
	public void saveReadNews(Context ctx) {
		try {
		      FileOutputStream fos = ctx.openFileOutput(READ_NEWS_FILE, Context.MODE_WORLD_READABLE);
		      GsonBuilder gsonb = new GsonBuilder();
		      Gson gson = gsonb.create();
		       
		      fos.write(gson.toJson(mReadNews).getBytes());
		      fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing or unreadable file is caught and leaves mReadNews as it was, null on first run.
	 */
	public void load(Context ctx) {
		try {
			FileInputStream fis = ctx.openFileInput(READ_NEWS_FILE);
			
            String json;
            try {
                json = IOUtils.toString(fis);
            } finally {
                fis.close();
            }
            Gson gson = new Gson();
            Type collectionType = new TypeToken<List<String>>(){}.getType();
            mReadNews = gson.fromJson(json, collectionType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Links compare ignoring case; with no list loaded nothing counts as read.
	 */
	public boolean isRead(String link) {
		if (mReadNews != null) {
			for (String read : mReadNews) {
				if (link.equalsIgnoreCase(read)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Acts only the first time for a link, so the count never drops twice for one item, and the
	 * list is saved on every new mark.
	 */
	public void setNewsAsRead(Context ctx, News n) {
		if (!isRead(n.getLink())) {
			if (mReadNews == null) {
				mReadNews = new ArrayList<String>();
			}
			n.setRead();
			mReadNews.add(n.getLink());
			saveReadNews(ctx);
			unreadCount--;
		}
	}
	
	public List<News> getNews() {
		return mNews;
	}
}
