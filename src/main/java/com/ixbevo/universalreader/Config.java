/*
 * Holds app-wide settings as static fields shared by the rest of the app. init sets file paths
 * under the app's files directory and the device UUID; initMenu_New then loads a JSON
 * configuration, preferring a downloaded copy and falling back to the bundled asset, and copies
 * its app URLs, timeouts and menu entries into those fields. Callers read the statics directly or
 * through getMenu, getAdv, getPreview and getMaxOptionalUpdate. Order matters: init must run
 * first, because dirChecker and the downloaded config path depend on dir and appConfigPath, and
 * the getters that read configJSON need initMenu_New to have loaded it.
 */
package com.ixbevo.universalreader;

import android.content.Context;

import com.ixbevo.universalreader.util.DeviceUuidFactory;
import com.ixbevo.universalreader.util.OpenJSON;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    public final static String CredentialUsernameKey = "Credential.Username";
    public final static String CredentialPasswordKey = "Credential.Password";

    public final static String AESEncryptKey = "<AES_ENCRYPT_KEY>";
    public final static String AESEncryptIV = "<AES_ENCRYPT_IV>";
    public final static String CryptSettingsKey = "<CRYPT_SETTINGS_KEY>";

    private static Context appContext = null;
    private static String appVersion;
    private static File dir;

    public final static String buildType = "";

    public final static String versionCode = "1.5.5";
    /**
     * The publisher's feed host. The system property "publisher.base" points it elsewhere, such as
     * at the stand-in server.
     */
    public final static String publisherBaseURL = System.getProperty("publisher.base", "https://feeds.publisher.example");
    /**
     * Dots are stripped from versionCode to build the file name, so "1.5.5" becomes "155" and the
     * URL ends in "/mobile/flip/config_155a.json".
     */
    public final static String config_newURL = publisherBaseURL + "/mobile/flip/config_" + versionCode.replaceAll("\\.", "") + "a.json";

    public static final String PREFS_NAME = "preferences";
    public static final String PREF_UNAME = "Username";
    public static final String PREF_PASSWORD = "Password";
    public static final String DefaultUnameValue = "";
    public static final String DefaultPasswordValue = "";

    /**
     * Menu entries keyed by their "name" in config order. A repeated name replaces the earlier map
     * but keeps the first entry's position, because LinkedHashMap keeps insertion order on re-put.
     */
    public static LinkedHashMap<String, HashMap<String, String>> outerMap = new LinkedHashMap<String, HashMap<String, String>>();
    public static List<String> menu = new ArrayList<String>();
    /**
     * Reassigned to a fresh map for each menu entry in initMenu_New, so after parsing it refers to
     * the last entry's map.
     */
    public static HashMap<String, String> innerMap;
    public static String aboutusContent = "";
    public static JSONObject monthlyOption;
    public static final Boolean DEBUG = false;

    public static String appConfigPath = "";
    public static String configPath = "";
    public static String coverPath = "";
    public static String dailyLatestFileName = "daily_latest_issue.json";
    public static String downloadJSONPath = "";
    public static String iconPath = "";
    public static String iconURL = "";
    public static String issuePath = "";
    public static String pdfPath = "";
    public static String publicationFileName = "publication.json";
    public static String statusJSONPath = "";
    public static String rootPath;
    public static JSONObject configJSON;
    public static UUID uuid = null;
    public static String alertURL = "";
    public static long alertMessageCheckInterval = 0;
    public static String deregisterURL = "";
    public static String articleURL = "";
    public static String pushRegistration = "";
    public static String hostURL = "";
    public static String loginURL = "";
    public static String logoutURL = "";
    public static String serviceplanURL = "";
    public static String verifyURL = "";
    public static Boolean subscriptionEnable = true;
    public static String subscribeHelpURL = "";
    public static String subscriptionURL = "";
    /**
     * Defaults in effect until initMenu_New overwrites them with the config's values.
     */
    public static int servicePlanConnectTimeout = 4000;
    public static int servicePlanReadTimeout = 4000;
    public static int connectionRetry = 80;
    public static Boolean loginStatus = false;

    public static JSONObject storageAlertLevel;

    /**
     * Must run before initMenu_New and before any dirChecker call, since it sets dir; it creates
     * the Config and icon directories if they are absent.
     */
    public static void init(Context context, String version) {
        appContext = context;
        appVersion = version;
        dir = context.getFilesDir();

        appConfigPath = dir.toString() + "/Config/";
        dirChecker("Config");
        downloadJSONPath = appConfigPath + "download.json";
        statusJSONPath = appConfigPath + "status.json";

        // "[Category]" is a placeholder that initMenu_New replaces with a menu code, so the code
        // "daily" yields a path of the form files/daily/Config/.
        configPath = dir.toString() + "/[Category]/Config/";
        coverPath = dir.toString() + "/[Category]/Cover/";
        issuePath = dir.toString() + "/[Category]/Issue/";
        pdfPath = dir.toString() + "/[Category]/Pdf/";

        rootPath = context.getFilesDir().getAbsolutePath();
        iconPath = dir.toString() + "/" + "icon/";
        dirChecker("icon");
        // getUUID returns null until this line has run.
        uuid = new DeviceUuidFactory(appContext).getDeviceUuid();
    }

    /**
     * Reads the bundled config.json from assets and decodes it as UTF-8. On an IOException it
     * prints the trace and returns null.
     */
    public static String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = appContext.getAssets().open("config.json");
            // available() gives the buffer size for a single read of the whole asset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Parses the configuration into the static fields. A JSONException from any missing key or
     * wrong type stops parsing at that point; fields set before it keep the new values, and later
     * fields keep their earlier ones.
     */
    public static void initMenu_New() {
        File file = new File(appConfigPath + "config.json");
        // A downloaded config in the app's Config directory takes priority. If it is absent, a
        // configJSON already loaded by an earlier call is reused.
        if (file.exists()) {
            configJSON = new OpenJSON(file.toString()).read();
        }
        try {
            // Only when neither source produced an object is the bundled asset parsed.
            if (configJSON == null) {
                configJSON = new JSONObject(loadJSONFromAsset());
            }

            // Only the first element of the "app" array is used.
            JSONArray appArray = configJSON.getJSONArray("app");
            hostURL = appArray.getJSONObject(0).getString("hostURL");

            iconURL = configJSON.getJSONArray("app").getJSONObject(0).getString("iconURL");
            articleURL = configJSON.getJSONArray("app").getJSONObject(0).getString("articleURL");
            subscribeHelpURL = configJSON.getJSONArray("app").getJSONObject(0).getString("subscribeHelpURL");
            alertURL = configJSON.getJSONArray("app").getJSONObject(0).getString("alertURL");
            alertMessageCheckInterval = configJSON.getJSONArray("app").getJSONObject(0).getLong("alertMessageCheckInterval");
            // Boolean.valueOf yields true only for the text "true", ignoring case; any other
            // string gives false.
            subscriptionEnable = Boolean.valueOf(configJSON.getJSONArray("app").getJSONObject(0).getString("subscriptionEnable"));
            subscriptionURL = configJSON.getJSONArray("app").getJSONObject(0).getString("subscriptionURL");
            pushRegistration = configJSON.getJSONArray("app").getJSONObject(0).getString("pushRegistrationURL");
            deregisterURL = configJSON.getJSONArray("app").getJSONObject(0).getString("deregisterURL");
            servicePlanConnectTimeout = configJSON.getJSONArray("app").getJSONObject(0).getInt("servicePlanConnectTimeout");
            servicePlanReadTimeout = configJSON.getJSONArray("app").getJSONObject(0).getInt("servicePlanReadTimeout");
            connectionRetry = configJSON.getJSONArray("app").getJSONObject(0).getInt("connectionRetry");
            monthlyOption = configJSON.getJSONArray("app").getJSONObject(0).getJSONObject("monthlyDateFilter");
            storageAlertLevel = configJSON.getJSONArray("app").getJSONObject(0).getJSONObject("storageAlertLevel");

            JSONArray menuArray = configJSON.getJSONArray("menu");
            for (int i = 0; i < menuArray.length(); i++) {
                innerMap = new HashMap<String, String>();
                innerMap.put("code", menuArray.getJSONObject(i).getString("code"));
                innerMap.put("type", menuArray.getJSONObject(i).getString("type"));
                innerMap.put("hmenu", menuArray.getJSONObject(i).getString("hmenu"));
                innerMap.put("offlinedisplay", menuArray.getJSONObject(i).getString("offlinedisplay"));

                // Entries with hmenu "true" are publication categories. Each gets its own Config,
                // Pdf, Issue and Cover directories plus issue, latest and publication URLs. Other
                // entries are matched by code instead.
                if (menuArray.getJSONObject(i).getString("hmenu").equals("true")) {
                    // For the code "daily" this creates files/daily/Config under the files
                    // directory.
                    dirChecker("/[Category]/Config/".replace("[Category]", menuArray.getJSONObject(i).getString("code")));
                    dirChecker("/[Category]/Pdf/".replace("[Category]", menuArray.getJSONObject(i).getString("code")));
                    dirChecker("/[Category]/Issue/".replace("[Category]", menuArray.getJSONObject(i).getString("code")));
                    dirChecker("/[Category]/Cover/".replace("[Category]", menuArray.getJSONObject(i).getString("code")));
                    innerMap.put("issue", menuArray.getJSONObject(i).getJSONObject("details").getJSONObject("url").getString("issue"));
                    innerMap.put("latest", menuArray.getJSONObject(i).getJSONObject("details").getJSONObject("url").getString("latest"));
                    innerMap.put("publication", menuArray.getJSONObject(i).getJSONObject("details").getJSONObject("url").getString("publication"));

                    outerMap.put(menuArray.getJSONObject(i).getString("name"), innerMap);
                } else {
                    // The login URLs go both into the entry's map and into the static fields used
                    // elsewhere. "loggedIn" is copied only when the entry has it.
                    if (menuArray.getJSONObject(i).getString("code").equals("login")) {
                        innerMap.put("loginurl", menuArray.getJSONObject(i).getJSONObject("details").getJSONObject("url").getString("login"));
                        innerMap.put("serviceplanurl", menuArray.getJSONObject(i).getJSONObject("details").getJSONObject("url").getString("serviceplan"));
                        innerMap.put("verifyurl", menuArray.getJSONObject(i).getJSONObject("details").getJSONObject("url").getString("verify"));

                        if (menuArray.getJSONObject(i).has("loggedIn")) {
                            innerMap.put("loggedIn", menuArray.getJSONObject(i).getString("loggedIn"));
                        }
                        loginURL = menuArray.getJSONObject(i).getJSONObject("details").getJSONObject("url").getString("login");
                        verifyURL = menuArray.getJSONObject(i).getJSONObject("details").getJSONObject("url").getString("verify");
                        serviceplanURL = menuArray.getJSONObject(i).getJSONObject("details").getJSONObject("url").getString("serviceplan");

                    } else if (menuArray.getJSONObject(i).getString("code").equals("logout")) {
                        innerMap.put("logouturl", menuArray.getJSONObject(i).getJSONObject("details").getJSONObject("url").getString("logout"));

                        if (menuArray.getJSONObject(i).has("loggedIn")) {
                            innerMap.put("loggedIn", menuArray.getJSONObject(i).getString("loggedIn"));
                        }
                        logoutURL = menuArray.getJSONObject(i).getJSONObject("details").getJSONObject("url").getString("logout");
                    } else if (menuArray.getJSONObject(i).getString("code").equals("feedback")) {
                        innerMap.put("feedbackform", menuArray.getJSONObject(i).getJSONObject("details").getString("data"));
                        innerMap.put("formurl", menuArray.getJSONObject(i).getJSONObject("details").getJSONObject("url").getString("passData"));
                    } else if (menuArray.getJSONObject(i).getString("code").equals("aboutus")) {
                        // The about-us content goes only into aboutusContent. The entry's map
                        // still gets the four base keys and is added below.
                        aboutusContent = menuArray.getJSONObject(i).getJSONObject("details").getString("content");
                    } else if (menuArray.getJSONObject(i).getString("code").equals("faq")) {
                        innerMap.put("formurl", menuArray.getJSONObject(i).getJSONObject("details").getJSONObject("url").getString("form"));
                    }

                    // Every non-category entry is added, including codes not matched above, which
                    // keep only code, type, hmenu and offlinedisplay.
                    outerMap.put(menuArray.getJSONObject(i).getString("name"), innerMap);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the config's "adv" array, or null when the key is missing. configJSON must already
     * be loaded by initMenu_New.
     */
    public static JSONArray getAdv() {
        JSONArray adv = null;
        try {
            adv = configJSON.getJSONArray("adv");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return adv;
    }

    /**
     * Like getAdv, for the "preview" array; returns null when the key is missing.
     */
    public static JSONArray getPreview() {
        JSONArray preview = null;
        try {
            preview = configJSON.getJSONArray("preview");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return preview;
    }

    /**
     * Reads maxOptionalUpdate from the first "app" object.
     */
    public static int getMaxOptionalUpdate() {
        try {
            JSONArray appArray = configJSON.getJSONArray("app");
            if (appArray.length() > 0) {
                JSONObject app = appArray.getJSONObject(0);
                return app.getInt("maxOptionalUpdate");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Integer.MAX_VALUE is the fallback when the app array is empty or the key is missing or
        // not an int.
        return Integer.MAX_VALUE;
    }

    /**
     * The path is relative to the files directory. A leading "/" in path gives a doubled
     * separator, which File collapses. mkdirs also creates missing parents.
     */
    private static void dirChecker(String path) {
        File f = new File(dir + "/" + path);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    // Getter
    public static LinkedHashMap<String, HashMap<String, String>> getMenu() {
        // Returns the live map itself, so changes a caller makes are seen by every other reader.
        return outerMap;
    }

    public static UUID getUUID() {
        return uuid;
    }
}
