/*
 * Parses one JSON object string with org.json and reads values from it. initJson must succeed
 * before the getters return anything. Each getter returns null or -1 when there is no object, the
 * key is missing or the value has the wrong type, so -1 cannot be told apart from a stored -1.
 */
package object.p2pipcam.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private JSONObject mJsonObject = null;
    public boolean initJson(String jsonStr){
        try {
            mJsonObject = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return (mJsonObject!=null);
    }

    public String getString(String key){
        if(mJsonObject==null){
            return null;
        }
        String resultStr = null;
        try {
            resultStr = mJsonObject.getString(key);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    public int getInt(String key){
        if(mJsonObject==null){
            return -1;
        }
        int resultInt = -1;
        try {
            resultInt = mJsonObject.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultInt;
    }

}
