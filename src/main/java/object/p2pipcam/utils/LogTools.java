/*
 * Wraps android.util.Log so messages use the tag "info" and isShow can silence them globally.
 */
package object.p2pipcam.utils;

import android.util.Log;

/**
 * 日志打印 统一管理类
 */
public class LogTools {

	public static boolean isShow = true;
	
    // 提示信息
    public static void logW(String msg) {
        if (isShow)
            Log.i("info", msg);
    }
    
    // 错误信息
    public static void LogWe(String msg) {
        if (isShow)
            Log.e("info", msg);
    }
}
