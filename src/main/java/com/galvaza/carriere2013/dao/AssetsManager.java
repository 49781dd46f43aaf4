/*
 * Keeps each sector's web content in Carriere/.grammars/<xid>/: an assets.json list plus a
 * web/<key>/ folder per entry holding downloaded files and an index.html written from the entry's
 * html field. updateAssets compares the server list with the stored one per sector and either
 * refetches everything, adds only missing entries or files, or does nothing; the remote list is
 * the one saved.
 */
package com.galvaza.carriere2013.dao;

import android.os.Environment;
import android.util.Log;

import com.galvaza.carriere2013.model.Assets;
import com.galvaza.carriere2013.model.Sector;
import com.galvaza.carriere2013.utils.Tools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
// json structure
[{
	"key":"12356",
	"updated":"1356700197",
	"title":"Title for assets to be displayed",
	"html":"index.html",
	"assets":[{"type":"javascript","url":"http://www.example.com/ex.js"}]
}, {
	"key":"12444",
	"updated":"1356700197",
	"title":"Title for assets to be displayed",
	"html":"index.html",
	"assets":[{"type":"css","url":"http://www.example.com/ex.css"}]
}]
 */
public class AssetsManager {
	
	private final static String TAG = AssetsManager.class.getSimpleName();
	
	public final static String WEB_FOLDER = "web";
	public static final String HTML_FILE = "index.html";
	private final static String ASSETS_FILE = "assets.json";
	private final static String ASSETS_URL = "http://www.app-server.example/api/get-assets/";

	
	/**
	 * Creates an empty .nomedia file, which tells Android's media scanner to skip the .grammars
	 * tree, making missing parent folders first.
	 */
	public AssetsManager() {
		String filename = Environment.getExternalStorageDirectory() + "/Carriere/.grammars/" + ".nomedia";
		
		File f = new File(filename);
		if (!f.exists()) {
			f.getParentFile().mkdirs(); 
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("tag", e.getMessage());
			}
		}
	}
	
	public void updateAssets(List<Sector> sectors) {
		for (Sector s : sectors) {
			 List<Assets> remoteAssets = getAssets(s, true);
			 List<Assets> localAssets = getAssets(s, false);
			 // Full refetch when there is no local list or the lengths differ. A null remote list,
			 // from no connection or bad JSON, matches neither branch, so the sector is left
			 // untouched.
			 if ((localAssets == null && remoteAssets != null) || (localAssets != null && remoteAssets != null && localAssets.size() != remoteAssets.size()) ) {
				 Log.d(TAG, "No local file, downloading " + s.getXid() + " assets");
				 for (Assets a : remoteAssets) {
					fetchAssets(s.getXid(), a);
				 }
				 writeAssetsFile(s.getXid(), remoteAssets);
			 } else if (localAssets != null && remoteAssets != null ) {
				 boolean updated = false;
				 for (Assets remote : remoteAssets) {
					 boolean found = false;
					 for (Assets local : localAssets) {
						 if (remote.getKey() == local.getKey()) {
							 found = true;
							 fetchNewAssets(s.getXid(), remote);
						 }
					 }
					 if (!found) {
						 fetchAssets(s.getXid(), remote);
						 updated = true;
					 }
				 }
				 if (updated) { 
					 writeAssetsFile(s.getXid(), remoteAssets);
				 }
			 }
		}
	}
	
	/**
	 * Any failure, including a missing local file, returns null.
	 */
	public static List<Assets> getAssets(Sector s, boolean remotely) {
		try {
			URL serverAddress;
			InputStream stream;
			if (remotely) {
				serverAddress = new URL(ASSETS_URL + s.getXid() + Tools.DEVICE_ANDROID);
				URLConnection connection = serverAddress.openConnection();
				connection.connect();
				stream = connection.getInputStream();
			} else {
				String filename = Environment.getExternalStorageDirectory() + "/Carriere/.grammars/";
				filename += s.getXid() + "/";
				filename += ASSETS_FILE;
				File f = new File(filename);
				stream = new FileInputStream(f);
			}
			
			try {
				return parseAssets(IOUtils.toString(stream));
			} finally {
				stream.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * An empty JSON array gives an empty list, not null, so it counts as a present list of size 0.
	 */
	private static List<Assets> parseAssets(String jsonStr) {
		List<Assets> assets = new ArrayList<Assets>();
		try {
			JSONArray jsArray = new JSONArray(jsonStr);
			for (int t = 0; t < jsArray.length(); t++) {
				JSONObject key = jsArray.getJSONObject(t);
				Assets a = new Assets();
				a.setUpdated(key.getLong("updated"));
				a.setKey(key.getInt("key"));
				a.setTitle(key.getString("title"));
				a.setHtml(key.getString("html"));
				JSONArray contents = key.getJSONArray("assets");
				for (int i = 0; i < contents.length(); i++) {
					JSONObject content = contents.getJSONObject(i);
					a.addAssets(content.getString("type"), content.getString("url"));
				}
				assets.add(a);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed list counts as missing, so it never replaces the local one.
			return null;
		}
		return assets;
	}
	
	private void writeAssetsFile(String xid, List<Assets> assets) {
		JSONArray jA = new JSONArray();
        for (Assets a : assets) {
        	jA.put(a.toJson());
        }
		writeAsset(xid, jA.toString());
	}
	
	/**
	 * The old file is deleted and recreated first, so although FileWriter opens in append mode the
	 * file holds only jsonStr.
	 */
	private void writeAsset(String xid, String jsonStr) {
        try 
        {
        	String filename = Environment.getExternalStorageDirectory() + "/Carriere/.grammars/";
        	filename += xid + "/";
        	filename += ASSETS_FILE;
    		File f = new File(filename);
    		
    		if (f.exists()) {
    			f.delete();
    		}
			f.getParentFile().mkdirs(); 
			f.createNewFile();
    			
    		BufferedWriter buf = new BufferedWriter(new FileWriter(f, true));
          
            buf.append(jsonStr);
            buf.close();
        }
        catch(Exception e) 
        {
        	Log.e("tag", e.getMessage());
        }
	}
	
	/**
	 * mkdir creates one level only, so web must exist before web/<key>; that is why the fetch
	 * methods call it in that order.
	 */
	private void checkFolder(String xid, String folderName) {
		String filename = Environment.getExternalStorageDirectory() + "/Carriere/.grammars/";
    	filename += xid + "/";
    	filename += folderName;
		File f = new File(filename);
		if (!f.exists()) {
			f.mkdir();
		}
	}
	
	/**
	 * Deletes only direct children; a subfolder still holding files stays, because File.delete
	 * fails on a non-empty directory.
	 */
	void deleteFiles(String xid, String folderName) {
		String filename = Environment.getExternalStorageDirectory() + "/Carriere/.grammars/";
    	filename += xid + "/";
    	filename += folderName;
		File f = new File(filename);
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				c.delete();
			}
		}
	}
	
	private void fetchAssets(String xid, Assets a) {
		checkFolder(xid, WEB_FOLDER);
		checkFolder(xid, WEB_FOLDER + "/" + a.getKey());
		
		// Clearing first leaves only files from this list, not leftovers from an earlier one.
		deleteFiles(xid, WEB_FOLDER + "/" + a.getKey());
		
		// download all
		for (Assets.AssetsContent ac : a.getAssets()) {
			String filename = Environment.getExternalStorageDirectory() + "/Carriere/.grammars/";
	    	filename += xid + "/";
			filename += WEB_FOLDER + "/" + a.getKey();
			
			FileManager.downloadFile(filename, ac.getUrl());
		}
		String filename = Environment.getExternalStorageDirectory() + "/Carriere/.grammars/";
    	filename += xid + "/";
    	filename += WEB_FOLDER + "/" + a.getKey() + "/";
    	filename += HTML_FILE;
    	FileManager.writeFile(filename, a.getHtml());
	}
	
	/**
	 * Downloads only files whose name, as FileManager.getFilename derives it, is absent, so a
	 * changed file under the same name is not refreshed. index.html is rewritten and true returned
	 * only when something was downloaded.
	 */
	private boolean fetchNewAssets(String xid, Assets a) {
		checkFolder(xid, WEB_FOLDER);
		checkFolder(xid, WEB_FOLDER + "/" + a.getKey());
		
		boolean needToUpdate = false;
		for (Assets.AssetsContent ac : a.getAssets()) {
			String filename = Environment.getExternalStorageDirectory() + "/Carriere/.grammars/";
	    	filename += xid + "/";
			filename += WEB_FOLDER + "/" + a.getKey();

			File f = new File(filename + "/" + FileManager.getFilename(ac.getUrl()));
			if (!f.exists()) {
				Log.d(TAG, "New assets, updating " + xid + " assets");
				FileManager.downloadFile(filename, ac.getUrl());
				needToUpdate = true;
			}
		}
				
		if (needToUpdate) {
			String filename = Environment.getExternalStorageDirectory() + "/Carriere/.grammars/";
	    	filename += xid + "/";
			filename += WEB_FOLDER + "/" + a.getKey() + "/";
			filename += HTML_FILE;
			FileManager.writeFile(filename, a.getHtml());
			return true;
		} else {
			return false;
		}
	}
}
