/*
 * Holds one menu entry: a code, display name, target URL, offline-display flag and an icon bitmap
 * loaded from disk. The full constructor loads the icon at once, while the no-argument constructor
 * only creates an empty URL map.
 */
package com.ixbevo.universalreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

public class MyMenu {

    private String code;

    private String name;

    private Bitmap icon;

    private String url;

    private Boolean offlinedisplay;

    /**
     * Only the no-argument constructor creates this map; the other constructor leaves it null, so
     * getUrlMap returns null for those objects.
     */
    private Map<String, String> urlMap;

    private Context mContext;

    public MyMenu(){
        this.urlMap = new HashMap<String, String>();
    }

    public MyMenu(Context context, String code, String name, String nameTCh, String url,Boolean offlinedisplay){
        this.mContext = context;
        this.code = code;
        this.name = name;
        // For code "news" this loads Config.iconPath + "news.png"; decodeFile yields null when the
        // file is absent or cannot be decoded, which leaves icon null.
        this.icon = getBitmapFromFile(code+".png");
        this.url = url;
        this.offlinedisplay = offlinedisplay;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Bitmap getIcon() { return icon; }

    public String getUrl() {
        return url;
    }

    //read icon file, return bitmap
    public static Bitmap getBitmapFromFile(String fname) {
        return BitmapFactory.decodeFile(Config.iconPath + fname);
    }

    public Boolean getOfflineDisplay() {
        return offlinedisplay;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) { this.name = name; }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the same field as getOfflineDisplay.
     */
    public Boolean getOfflinedisplay() {
        return offlinedisplay;
    }

    public void setOfflinedisplay(Boolean offlinedisplay) {
        this.offlinedisplay = offlinedisplay;
    }

    public Map<String, String> getUrlMap() {
        return urlMap;
    }
}
