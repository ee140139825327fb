/*
 * Keeps app settings in one private SharedPreferences file, each getter supplying its own default
 * and each setter committing synchronously. Wi-Fi passwords are kept as a single JSON object
 * string mapping SSID to password, read and rewritten whole on each change. Generic boolean
 * accessors reach the same file by caller-chosen keys.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LuDefaultSetting {
    private static final String TAG = "LuDefaultSetting";
    /**
     * Every method opens this file; renaming it makes all stored values unreadable and returns
     * defaults.
     */
    private static final String preferenceName = "APPPreference";
    private static final String g_isFirstLaunchKey = "g_isFirstLaunchKey";
    private static final String g_configedWifiInfoKey = "g_configedWifiInfoKey";
    private static final String g_loginStateKey = "g_loginStateKey";
    private static final String g_FCMTokenKey = "g_FCMTokenKey";
    private static final String g_autoLoginKey = "g_autoLoginKey";
    /**
     * Changing this key string leaves any earlier saved flag unread, so isNeedShowPrivacy returns
     * its default true again.
     */
    private static final String g_needShowPrivacyKey = "g_needShowPrivacyKey_0310";
    private static final String g_latestOperateFileDevidKey = "g_latestOperateFileDevidKey";
    private static final String g_enableLogcatKey = "g_enableLogcatKey";

    public static boolean isFirstLaunch(Context context){
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Defaults to true until setIsFirstLaunch stores false.
        return preferences.getBoolean(g_isFirstLaunchKey,true);
    }

    public static void setIsFirstLaunch(Context context, boolean isFirstLaunch){
        SharedPreferences preferences = context.getSharedPreferences(preferenceName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(g_isFirstLaunchKey,isFirstLaunch);
        // commit writes to disk before returning; its success result is not checked.
        editor.commit();
    }

    /**
     * Returns an empty string for a null SSID, no saved map, no entry for the SSID, or JSON that
     * cannot be parsed.
     */
    public static String getPasswordBySSID(Context context,String ssid){
        String pwd = "";
        if(ssid == null){
            return pwd;
        }
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

        String infoStr = preferences.getString(g_configedWifiInfoKey,null);
        if(infoStr != null){
            try {
                JSONObject obj = new JSONObject(infoStr);
                if(obj.has(ssid)){
                    pwd = obj.getString(ssid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Only the SSID is logged, not the password.
        Log.d(TAG,"ssid = "+ssid);
        return pwd;
    }

    /**
     * Loads the stored map, puts one entry, and writes the whole map back. Example: stored
     * {"HomeNet":"a"} with ssid "Office" and password "b" becomes {"HomeNet":"a","Office":"b"};
     * repeating with "HomeNet" replaces its value. A null ssid or password changes nothing.
     */
    public static void setPasswordToSSID(Context context,String ssid,String password){
        if(ssid == null || password == null){
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

        JSONObject jobj = null;
        String infoStr = preferences.getString(g_configedWifiInfoKey,null);
        if(infoStr != null){
            try {
                jobj = new JSONObject(infoStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            jobj = new JSONObject();
        }
        try {
            jobj.put(ssid,password);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(g_configedWifiInfoKey,jobj.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static int getLoginState(Context context){
        SharedPreferences preferences = context.getSharedPreferences(preferenceName,Context.MODE_PRIVATE);
        // 0 when no state was ever saved.
        return preferences.getInt(g_loginStateKey,0);
    }

    public static void setLoginState(Context context,int state){
        SharedPreferences preferences = context.getSharedPreferences(preferenceName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(g_loginStateKey,state);
        editor.commit();
    }

    public static String FCMToken(Context context){
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Null when no token is saved.
        return preferences.getString(g_FCMTokenKey,null);
    }

    public static void setFCMToken(Context context, String token){
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A null token removes the key, so FCMToken returns null again.
        if(token == null){
            editor.remove(g_FCMTokenKey);
        }else{
            editor.putString(g_FCMTokenKey,token);
        }
        editor.commit();
    }

    public static boolean isNeedShowPrivacy(Context context){
        SharedPreferences preferences = context.getSharedPreferences(preferenceName,Context.MODE_PRIVATE);
        // Defaults to true until stored false.
        return preferences.getBoolean(g_needShowPrivacyKey,true);
    }

    public static void setNeedShowPrivacy(Context context, boolean isNeedShowPrivacy){
        SharedPreferences preferences = context.getSharedPreferences(preferenceName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(g_needShowPrivacyKey,isNeedShowPrivacy);
        editor.commit();
    }

    public static String getLastDevFileOperateDevid(Context context){
        SharedPreferences preferences = context.getSharedPreferences(preferenceName,Context.MODE_PRIVATE);
        // Null when nothing is saved; setLastDevFileOperateDevid with null removes the key.
        return preferences.getString(g_latestOperateFileDevidKey,null);
    }

    public static void setLastDevFileOperateDevid(Context context,String uuid){
        SharedPreferences preferences = context.getSharedPreferences(preferenceName,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        if(uuid == null){
            edit.remove(g_latestOperateFileDevidKey);
        }else{
            edit.putString(g_latestOperateFileDevidKey,uuid);
        }
        edit.commit();
    }

    public static boolean isEnableLogcat(Context context){
        SharedPreferences preferences = context.getSharedPreferences(preferenceName,Context.MODE_PRIVATE);
        // Logcat output counts as disabled until set.
        return preferences.getBoolean(g_enableLogcatKey,false);
    }

    public static void setEnableLogcat(Context context, boolean enableLogcat){
        SharedPreferences preferences = context.getSharedPreferences(preferenceName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(g_enableLogcatKey,enableLogcat);
        editor.commit();
    }

    /**
     * Shares the file with the fixed keys above, so passing one of them reads that setting; a key
     * holding a non-boolean value makes getBoolean throw ClassCastException.
     */
    public static boolean getBoolForKey(Context context,String key,boolean defaultValue){
        SharedPreferences preferences = context.getSharedPreferences(preferenceName,Context.MODE_PRIVATE);
        return preferences.getBoolean(key,defaultValue);
    }

    public static void setBoolForKey(Context context,String key, boolean value){
        SharedPreferences preferences = context.getSharedPreferences(preferenceName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key,value);
        editor.commit();
    }
}
