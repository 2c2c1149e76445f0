/*
 * Holds the app settings parsed from a configuration JSON object. The constructor reads the host
 * URL and three auto-download numbers from the first object of the "app" array. It then builds one
 * MyMenu per entry of the "menu" array, copying each entry's name, code and URL map.
 */
package com.ixbevo.universalreader.bean;

import com.ixbevo.universalreader.MyMenu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig {

    private String hostUrl;
    private int autoDownloadRetry;
    private int autoDownloadInterval;
    private int autoDownloadMaxDelay;

    /**
     * Requires "app" to hold at least one object; otherwise optJSONObject(0) yields null and the
     * next call throws NullPointerException. Missing fields inside it fall back to "" or 0.
     */
    public AppConfig(JSONObject o) {

        JSONArray array = o.optJSONArray("app");
        hostUrl = array.optJSONObject(0).optString("hostURL");
        autoDownloadRetry       = array.optJSONObject(0).optInt("AutoDnldRetry");
        autoDownloadInterval    = array.optJSONObject(0).optInt("AutoDnldInterval");
        autoDownloadMaxDelay    = array.optJSONObject(0).optInt("AutoDnldMaxDelay");

        array = o.optJSONArray("menu");
        // menuList stays null when "menu" is absent or empty, so callers of getMenuList must
        // handle null.
        if (array != null && array.length() > 0) {
            menuList = new ArrayList<MyMenu>();

            for (int i=0; i < array.length(); i++) {
                MyMenu menu = new MyMenu();
                JSONObject child = array.optJSONObject(i);
                menu.setName(child.optString("name"));
                menu.setCode(child.optString("code"));

                JSONObject details = child.optJSONObject("details");
                if (details != null) {
                    JSONObject url = details.optJSONObject("url");
                    if (url != null) {
                        // Every key under details.url is copied with its value as a string,
                        // following the order returned by keys().
                        Iterator<String> it = url.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            String value = url.optString(key);
                            menu.getUrlMap().put(key, value);
                        }
                    }
                }
                menuList.add(menu);
            }
        }
    }

    /**
     * Filled only by the constructor; no setter replaces it.
     */
    private List<MyMenu> menuList;

    public List<MyMenu> getMenuList() {
        return menuList;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public int getAutoDownloadRetry() {
        return autoDownloadRetry;
    }

    public void setAutoDownloadRetry(int autoDownloadRetry) {
        this.autoDownloadRetry = autoDownloadRetry;
    }

    public int getAutoDownloadInterval() {
        return autoDownloadInterval;
    }

    public void setAutoDownloadInterval(int autoDownloadInterval) {
        this.autoDownloadInterval = autoDownloadInterval;
    }

    public int getAutoDownloadMaxDelay() {
        return autoDownloadMaxDelay;
    }

    public void setAutoDownloadMaxDelay(int autoDownloadMaxDelay) {
        this.autoDownloadMaxDelay = autoDownloadMaxDelay;
    }
}
