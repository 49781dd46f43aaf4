/*
 * Keeps a per-sector copy of ad data on external storage under Carriere/.grammars/<xid>/Ads/ and
 * refreshes it from the server. updateAds drives it: per sector, getAdFile either downloads the
 * whole ads.json list or merges a server delta into it, downloads each ad's splash and thumbnail
 * into a folder named by the ad id, then fetches every ad's asset list and saves its HTML pages
 * and files. The time of the last refresh, kept in shared preferences, feeds the next delta
 * request; getAds, getAdAssets and getAdImage read back what was stored.
 */
package com.galvaza.carriere2013.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.galvaza.carriere2013.model.Ad;
import com.galvaza.carriere2013.model.AdAssets;
import com.galvaza.carriere2013.model.Sector;
import com.galvaza.carriere2013.utils.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {
    private static final String AD_EXTENSION = ".json";
    private static final String AD_FOLDER = "Ads";
    private static final String AD_ASSETS_FILE = "ads.json";

    /**
     * Preference keys holding the millisecond time of the last refresh, both in the preferences
     * file named by AD_PREF_NAME.
     */
    private static final String AD_PREF = "AD_PREF";
    private static final String AD_ASSETS_PREF = "AD_ASSETS_PREF";
    private static final String AD_UPDATE = "http://www.app-server.example/api/get-ads/";
    private static final String AD_ASSET_UPDATE = "http://www.app-server.example/api/get-ad-assets/";

    private static final String AD_PREF_NAME = "AD_PREF_NAME";

    private Context ctx;

    public AdManager(Context ctx) {
        this.ctx = ctx;
    }

    private void setAdPref() {
        SharedPreferences pref = ctx.getSharedPreferences(AD_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(AD_PREF, new Date().getTime());
        edit.commit();
    }

    private void setAdAssetsPref() {
        SharedPreferences pref = ctx.getSharedPreferences(AD_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(AD_ASSETS_PREF, new Date().getTime());
        edit.commit();
    }

    /**
     * Returns 0 when no refresh has been recorded, so the first delta request asks for ?updated=0.
     */
    private long getAdPref() {
        SharedPreferences pref = ctx.getSharedPreferences(AD_PREF_NAME, Context.MODE_PRIVATE);
        return pref.getLong(AD_PREF, 0);
    }

    private long getAdAssetsPref() {
        SharedPreferences pref = ctx.getSharedPreferences(AD_PREF_NAME, Context.MODE_PRIVATE);
        return pref.getLong(AD_ASSETS_PREF, 0);
    }

    /**
     * Runs only when Tools.isConnected reports a connection. Failures inside one sector are caught
     * in getAdFile, so every sector is tried and the times are still recorded afterwards.
     */
    public void updateAds(List<Sector> sectors) {
        if (Tools.isConnected(ctx)) {
            for (Sector s : sectors) {
                getAdFile(s.getXid());
            }
            setAdPref();
            setAdAssetsPref();
        }
    }

    private static String getAdPath(String xid) {
        String result = Environment.getExternalStorageDirectory() + "/";
        result += "Carriere";
        result += "/.grammars/";
        result += xid + "/";
        result += AD_FOLDER + "/";
        return result;
    }

    private String getFilename(String xid) {
        String result = getAdPath(xid);
        result += AD_ASSETS_FILE;
        return result;
    }

    private boolean adFileExists(String xid) {
        String filename = getFilename(xid);
        File f = new File(filename);
        return f.exists();
    }

    /**
     * Takes the first-time path when this sector has no ads.json and the delta path otherwise;
     * either way the stored list is then reparsed to drive the asset downloads. Any exception is
     * logged and ends work on this sector only.
     */
    private void getAdFile(String xid) {
        try {
            if (!adFileExists(xid)) {
                String filename = getFilename(xid);
                File f = new File(filename);
                FileManager.downloadFile(f, AD_UPDATE + xid);
                // getAds reads back the file just written; if the download left no file it returns
                // null and downloadAds does nothing.
                downloadAds(xid, getAds(xid));
            } else {
                updateAdFile(xid);
            }
            List<Ad> ads = parseAd(xid, false);
            updateAdAssets(xid, ads);
        } catch (Exception e) {
            Log.e("tag", e.getMessage() + "");
        }
    }

    /**
     * Merges the delta into the local list by id, ignoring case: a known ad gets its splash,
     * thumbnail and updated value replaced, an unknown one is appended.
     */
    private void updateAdFile(String xid) {
        List<Ad> currentAd = parseAd(xid, false);
        List<Ad> newAd = parseAd(AD_UPDATE + xid + "?updated=" + getAdPref(), true);
        for (Ad ad : newAd) {
            Ad adFound = findAd(currentAd, ad.getId());
            if (adFound != null) {
                adFound.setSplash(ad.getSplash());
                adFound.setThumbnail(ad.getThumbnail());
                adFound.setUpdated(ad.getUpdated());
            } else {
                currentAd.add(ad);
            }
            // Images are fetched for every ad in the delta, and the whole merged list is rewritten
            // after each one, so the file holds each step even if a later download throws.
            downloadAd(xid, ad);
            storeAds(currentAd, xid);
        }
    }

    private void downloadAds(String xid, List<Ad> ads) {
        if (ads != null) {
            for (Ad ad : ads) {
                downloadAd(xid, ad);
            }
        }
    }

    private void downloadAd(String xid, Ad ad) {

        // isWithin rejects an id that resolves outside the Ads folder, such as ../x, and also an
        // empty id, since Ads/ itself is not strictly inside Ads.
        String path = getAdPath(xid) + ad.getId() + "/";
        if (!isWithin(getAdPath(xid), path)) {
            return;
        }
        FileManager.downloadFile(path, ad.getSplash());
        FileManager.downloadFile(path, ad.getThumbnail());
    }

    private Ad findAd(List<Ad> ads, String id) {
        if (ads != null) {
            for (Ad ad : ads) {
                if (ad.getId().equalsIgnoreCase(id)) {
                    return ad;
                }
            }
        }
        return null;
    }

    /**
     * An empty list writes nothing, so an existing ads.json stays as it was.
     */
    private void storeAds(List<Ad> ads, String xid) {
        if (!ads.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Ad ad : ads) {
                array.put(ad.toJson());
            }
            String result = getFilename(xid);
            FileManager.writeFile(result, array.toString());
        }
    }

    /**
     * Every element needs id, updated, splash and thumbnail; one missing key or malformed JSON
     * makes the result null, never a partial list.
     */
    private List<Ad> parseAd(InputStream stream) {
        List<Ad> ads = null;
        try {
            String jsonText = IOUtils.toString(stream);
            //			parsing here Ad
            ads = new ArrayList<Ad>();
            JSONArray jsArray = new JSONArray(jsonText);
            for (int t = 0; t < jsArray.length(); t++) {
                JSONObject key = jsArray.getJSONObject(t);
                Ad ad = new Ad();
                ad.setId(key.getString("id"));
                ad.setUpdated(key.getLong("updated"));
                ad.setSplash(key.getString("splash"));
                ad.setThumbnail(key.getString("thumbnail"));
                ads.add(ad);
            }
        } catch (Exception e) {
            Log.e("Ad", "Parsing error: " + e.getMessage());
            ads = null;
        }
        return ads;
    }

    /**
     * The string is a sector xid, resolved to its ads.json, when isUrl is false and a full URL
     * when true. Any open or read failure is swallowed and gives null.
     */
    private List<Ad> parseAd(String url, boolean isUrl) {
        List<Ad> ads = null;
        try {
            InputStream stream;
            if (isUrl) {
                URL serverAddress = new URL(url);
                URLConnection connection = serverAddress.openConnection();
                stream = connection.getInputStream();
            } else {
                String filename = getFilename(url);
                stream = new FileInputStream(filename);
            }
            ads = parseAd(stream);
            stream.close();
        } catch (Exception e) {

        }
        return ads;
    }

    private boolean adAssetFileExists(String xid, String adId) {
        String filename = getAdAssetFilename(xid, adId);
        File f = new File(filename);
        return f.exists();
    }

    private void updateAdAssets(String xid, List<Ad> ads) {
        for (Ad ad : ads) {
            getAdAssetsFile(xid, ad);
        }
    }

    /**
     * Downloads the ad's asset list into <adId>.json beside ads.json, then requests the same URL
     * again to parse it. Each entry's HTML is written under its name in the ad's folder, and its
     * content URLs are downloaded there.
     */
    private void getAdAssetsFile(String xid, Ad ad) {
        try {

            String filename = getAdAssetFilename(xid, ad.getId());
            // Stops before any download if the ad id makes the list file or the ad folder resolve
            // outside the sector's Ads folder.
            if (!isWithin(getAdPath(xid), filename) || !isWithin(getAdPath(xid), getAssetPath(xid, ad.getId()))) {
                return;
            }
            File f = new File(filename);
            FileManager.downloadFile(f, AD_ASSET_UPDATE + ad.getId() + Tools.DEVICE_ANDROID);

            List<AdAssets> assets = parseAdAssets(AD_ASSET_UPDATE + ad.getId() + Tools.DEVICE_ANDROID, true);

            for (AdAssets adAssets : assets) {
                String htmlPath = getAssetFilename(xid, ad.getId(), adAssets.getName());
                String assetPath = getAssetPath(xid, ad.getId());
                // A name such as ../page.html resolves outside the ad folder, so that entry is
                // skipped and the rest still run.
                if (!isWithin(assetPath, htmlPath)) {
                    continue;
                }
                FileManager.writeFile(htmlPath, adAssets.getHtml());
                for (AdAssets.AdAssetsContent adc : adAssets.getAdAssetContent()) {
                    FileManager.downloadFile(assetPath, adc.getUrl());
                }
            }


        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    /**
     * Unlike the ad parser, the local case here takes a full file path, not an xid.
     */
    private List<AdAssets> parseAdAssets(String url, boolean isUrl) {
        List<AdAssets> assets = null;
        try {
            InputStream stream;
            if (isUrl) {
                URL serverAddress = new URL(url);
                URLConnection connection = serverAddress.openConnection();
                stream = connection.getInputStream();
            } else {
                stream = new FileInputStream(url);

            }
            assets = parseAdAssets(stream);
            stream.close();
        } catch (Exception e) {
        }
        return assets;
    }


    /**
     * Each element needs title, html, assets, updated and name, and each content item needs type
     * and url; any missing key or bad JSON gives null.
     */
    private List<AdAssets> parseAdAssets(InputStream stream) {
        List<AdAssets> assets = null;
        try {
            String jsonText = IOUtils.toString(stream);
            //			parsing here Ad
            assets = new ArrayList<AdAssets>();
            JSONArray jsArray = new JSONArray(jsonText);
            for (int t = 0; t < jsArray.length(); t++) {
                JSONObject key = jsArray.getJSONObject(t);
                AdAssets adAssets = new AdAssets();
                adAssets.setTitle(key.getString("title"));
                adAssets.setHtml(key.getString("html"));
                JSONArray adAssetContent = key.getJSONArray("assets");
                for (int e = 0; e < adAssetContent.length(); e++) {
                    JSONObject content = adAssetContent.getJSONObject(e);
                    adAssets.addAssetContent(content.getString("type"), content.getString("url"));
                }
                adAssets.setUpdated(key.getLong("updated"));
                adAssets.setName(key.getString("name"));

                assets.add(adAssets);
            }
        } catch (Exception e) {
            Log.e("Ad", "Parsing error: " + e.getMessage());
            assets = null;
        }
        return assets;
    }

    public static String getAdAssetFilename(String xid, String adId) {
        String result = Environment.getExternalStorageDirectory() + "/";
        result += "Carriere";
        result += "/.grammars/";
        result += xid + "/";
        result += AD_FOLDER + "/";
        result += adId + AD_EXTENSION;
        return result;
    }

    public static String getAssetPath(String xid, String adId) {
        String result = Environment.getExternalStorageDirectory() + "/";
        result += "Carriere";
        result += "/.grammars";
        result += "/" + xid;
        result += "/" + AD_FOLDER;
        result += "/" + adId;
        result += "/";
        return result;
    }

    /**
     * Compares canonical paths, so .. segments are resolved first. The target must lie strictly
     * below base: with base /x/Ads, /x/Ads/a passes, /x/Ads fails, and /x/AdsOld fails because the
     * separator is added to the prefix. An IOException counts as outside.
     */
    private static boolean isWithin(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private String getAssetFilename(String xid, String adId, String filename) {
        String result = getAssetPath(xid, adId);
        result += filename;
        return result;
    }

    /**
     * Null when the sector has no ads.json or it fails to parse.
     */
    public List<Ad> getAds(String xid) {
        List<Ad> ads = null;
        if (adFileExists(xid)) {
            ads = parseAd(xid, false);
        }
        return ads;
    }

    public List<AdAssets> getAdAssets(String xid, Ad ad) {
        List<AdAssets> adAssets = null;
        if (adAssetFileExists(xid, ad.getId())) {
            String filename = getAdAssetFilename(xid, ad.getId());
            adAssets = parseAdAssets(filename, false);
        }
        return adAssets;
    }

    /**
     * Points at the local copy in the ad's folder, named as FileManager.getFilename derives it
     * from the URL, and returns the URL itself when no such file exists yet.
     */
    public static String getAdImage(String xid, Ad ad, String url) {
        String result = getAdPath(xid) + ad.getId() + "/" + FileManager.getFilename(url);
        File f = new File(result);
        if (!f.exists()) {
            result = url;
        }
        return result;
    }

}
