/*
 * Sends a JSON body by POST, or a plain GET, over HttpURLConnection and returns the response body
 * as text. Every result is a String: the body on HTTP 200, "-1" for any other status, and "err: "
 * plus the message on an IOException, so callers must tell these apart from a real body. Both
 * requests use the same value, 3000 ms by default, for the connect and read timeouts, and the
 * connection is disconnected in finally on every path.
 */
package object.p2pipcam.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    public static String submitPostData(String serverURL,String token,String jsonString,String charset) {
        return submitPostData(serverURL,token,jsonString,charset,3000);
    }
    /**
     * If the charset is not supported, data stays empty and the request goes out with an empty
     * body and Content-Length 0. A null token leaves out the super-token header.
     */
    public static String submitPostData(String serverURL,String token,String jsonString,String charset,int timeOutMs) {
        Log.i("httpUtils", "request url: " + serverURL + " <---->json is " + jsonString);

        byte[] data = new byte[0];
        try {
            data = jsonString.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        HttpURLConnection conn = null;
        try {
                   //创建一个URL对象
                   URL url = new URL(serverURL);
                   //创建一个Http连接
                   conn = (HttpURLConnection) url.openConnection();
                   //设置连接的超时时间
                   conn.setConnectTimeout(timeOutMs);
                   conn.setReadTimeout(timeOutMs);
                   conn.setDoInput(true);
                   conn.setDoOutput(true);
                   conn.setRequestMethod("POST");
                   conn.setUseCaches(false);
                   conn.setRequestProperty("Content-Type", "application/json");
                   conn.setRequestProperty("Content-Length", String.valueOf(data.length));

                   if(token!=null){
                       conn.setRequestProperty("super-token",token);
                   }

                   //开始连接请求
                   OutputStream out = conn.getOutputStream();
                   out.write(data);
                   // The body must be written and the stream closed before the status is read.
                   out.close();
                   int response = conn.getResponseCode();

                   //判断是否响应成功
                   if (response == HttpURLConnection.HTTP_OK) {

                       InputStream in = conn.getInputStream();
                       try {
                           return dealResponseResult(in);
                       } finally {
                           in.close();
                       }

                   }else{
                       return "-1";
                   }


               } catch (IOException e) {

                   e.printStackTrace();
                   return ("err: " + e.getMessage());
               } finally {
                   if (conn != null) {
                       conn.disconnect();
                   }
               }
    }

    /**
     * 处理返回值
     */
    public static String dealResponseResult(InputStream inputStream) {
        String resultData = null;      //存储处理结果
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        try {
            while ((len = inputStream.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        resultData = new String(byteArrayOutputStream.toByteArray());
        Log.d("HttpUtils",resultData);
        return resultData;
    }

    public static String getData(String serverURL,String token,String jsonString,String charset) {
        return getData(serverURL,token,jsonString,charset,3000);
    }
    /**
     * jsonString is only logged and never sent with the GET. The token is set even when null,
     * unlike in submitPostData.
     */
    public static String getData(String serverURL,String token,String jsonString,String charset,int timeOutMs) {
        Log.i("httpUtils", "get request url: " + serverURL + " <---->json is " + jsonString);

        HttpURLConnection conn = null;
        try {
            //创建一个URL对象
            URL url = new URL(serverURL);
            //创建一个Http连接
            conn = (HttpURLConnection) url.openConnection();
            //设置连接的超时时间
            conn.setConnectTimeout(timeOutMs);
            conn.setReadTimeout(timeOutMs);
            conn.setRequestMethod("GET");

            conn.setRequestProperty("super-token", token);

            //开始连接请求
            int response = conn.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                try {
                    return  dealResponseResult(in);
                } finally {
                    in.close();
                }
            }else{
                return "-1";
            }

        } catch (IOException e) {

            // Unlike the POST path, the error is not printed, only returned.
            return ("err: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

    }
}
