/*
 * Builds a Wi-Fi setup code. The screen pre-fills the SSID of the current connection. On the
 * generate button it packs the SSID and password into a length-prefixed byte buffer with a 7-bit
 * checksum, turns it into a string and draws it as a Data Matrix bitmap in the image view. The
 * static createMatrixCode does the drawing, either one pixel per module or scaled up by a whole
 * factor when the requested size is more than twice the matrix width. The back button and the back
 * key both close the screen.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

	public class MatrixCodeActivity extends Activity implements View.OnClickListener {
	    private CheckBox wifi_pwd_show_chb;
	    private EditText wifi_ssid_et, wifi_pwd_et;
	    private ImageView matrix_code_iv;
	    private ImageButton back;
	    private Button generate_matrix_code_btn;
	    
	    /**
	     * Opaque ARGB colours for set and unset modules; pixels left at 0 in the scaled layout are
	     * fully transparent.
	     */
	    private static final int BLACK = 0xff000000;  
	    private static final int WHITE = 0xffffffff;  
	    private static final String TAG = "MatrixCodeActivity";

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        setContentView(R.layout.matrix_code_wifi_config);

	        findView();
	        setListener();
	        
	        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

	        if (wifiInfo != null) {  
	            // getSSID reports a UTF-8 name wrapped in double quotes, so when the first
	            // character is a quote the first and last characters are dropped, turning a quoted
	            // Home into Home.
	            String ssid = wifiInfo.getSSID();  
	            if (ssid != null) {  
	                //去掉SSID两端的引号
	                if (ssid.charAt(0) == '"') {  
	                    ssid = ssid.subSequence(1, ssid.length() - 1).toString();  
	                }  
	                wifi_ssid_et.setText(ssid);  
	            }  
	        }  
	    }

	    private void setListener() {
	        back.setOnClickListener(this);
	        generate_matrix_code_btn.setOnClickListener(this);
	    }

	    private void findView() {
	        back = (ImageButton) findViewById(R.id.back);
	        generate_matrix_code_btn = (Button) findViewById(R.id.generate_matrix_code_btn);
	        matrix_code_iv = (ImageView) findViewById(R.id.matrix_code_iv);
	        wifi_ssid_et = (EditText) findViewById(R.id.wifi_ssid_et);
	        wifi_pwd_et = (EditText) findViewById(R.id.wifi_pwd_et);
	        Typeface face=Typeface.DEFAULT; 
	        wifi_pwd_et.setTypeface(face);
	        
	        wifi_pwd_show_chb = (CheckBox) findViewById(R.id.wifi_pwd_show_chb);
	        wifi_pwd_show_chb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Switching between the visible-password and password variations shows or
					// hides the typed Wi-Fi password.
					if(isChecked){
	                    wifi_pwd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	                    
					}else{
						wifi_pwd_et.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				}
			});
	    }

	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // The screen is finished and the key is still passed on to the default handler.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            finish();
	        }
	        return super.onKeyDown(keyCode, event);
	    }

	    @Override
	    public void onClick(View view) {
	        int id = view.getId();
	        if (id == R.id.back) {
	            finish();
	        } else if (id == R.id.generate_matrix_code_btn) {
	            String wifi_ssid = wifi_ssid_et.getText().toString();
	            String wifi_pwd = wifi_pwd_et.getText().toString();
	            String url;
	            
	            //格式: 长度+32, SSID, 长度+32, 密码, 校验和
	            byte ssid_bytes[] = wifi_ssid.getBytes();
	            // Both strings use the platform default charset; the three extra slots hold the
	            // two length bytes and the checksum.
	            byte pwd_bytes[] = wifi_pwd.getBytes();
	            byte buff[] = new byte[ssid_bytes.length + pwd_bytes.length + 3];
	            
	            Log.d(TAG, "wifi_ssid:" + wifi_ssid);
	            
	            int index = 0;
	            // Lengths 0 to 94 give prefix bytes 32 to 126, which are printable ASCII. The buffer
	            // is turned into text one byte per character (ISO-8859-1), so the code carries
	            // exactly these bytes, as in AddDeviceQRCodeGuideActivity.createQRCode.
	            buff[index++] = (byte)(32 + ssid_bytes.length);
	            System.arraycopy(ssid_bytes, 0, buff, index, ssid_bytes.length);
	            index += ssid_bytes.length;
	            
	            buff[index++] = (byte)(32 + pwd_bytes.length);
	            System.arraycopy(pwd_bytes, 0, buff, index, pwd_bytes.length);
	            index += pwd_bytes.length;
	            
	            // The checksum adds the signed byte values of every slot before the last and keeps
	            // the low 7 bits. Example: SSID "ab" and password "c" give 34, 97, 98, 33, 99,
	            // summing to 361, and 361 & 127 = 105.
	            int tmp = 0;
	            for(int i = 0; i < (buff.length - 1); i++)
	            {
	                tmp += buff[i];
	            }
	            buff[index++] = (byte)((tmp)&(127));
	            
	            try {
					url = new String(buff, "ISO-8859-1");
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					// Used only if the ISO-8859-1 conversion throws.
					url = "www.vendor.example;vendorpass";
				}
	            Bitmap bitmap;
	            try {
	                // On a WriterException the image view keeps whatever it showed before.
	                bitmap = createMatrixCode(url, 400);
	                matrix_code_iv.setImageBitmap(bitmap);
	            } catch (WriterException e) {
	                e.printStackTrace();
	            }
	        }

	    }
	    
	    //生成二维码 Bitmap  
	    public static Bitmap createMatrixCode(String str , int widthAndHeight) throws WriterException {   
	        // The character set hint asks ZXing to encode the text as UTF-8.
	        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
	        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8"); 
	        
	        //生成二维矩阵,编码时指定大小
	        final MultiFormatWriter writer = new MultiFormatWriter();
	        BitMatrix matrix = writer.encode(str, BarcodeFormat.DATA_MATRIX, widthAndHeight, widthAndHeight, hints);  
	  
	        //二维矩阵转为一维像素数组,也就是一直横着排了    
	        int matrixWidth = matrix.getWidth();
	        int matrixHeight = matrix.getHeight();
	        
	        int pixels[];
	  
	        // The returned matrix can be smaller than requested, so when the size is more than
	        // twice the matrix width each module is drawn as a div-by-div block, with offset
	        // pixels of margin on the top and left. Example: an 18-module matrix at size 400 gives
	        // div 22 and offset 4, so modules fill pixels 4 to 399 and pixels 0 to 3 stay 0.
	        if(widthAndHeight > (matrixWidth * 2))
	        {
	        	int offset = (widthAndHeight % matrixWidth);
	        	int div = widthAndHeight / matrixWidth;
	        	
		        pixels = new int[widthAndHeight * widthAndHeight];
		        
		        Log.d(TAG, "matrix w:" + matrixWidth + " h:" + matrixHeight + " -->>>" + widthAndHeight
	        			+ " offset:" + offset + " scale:" + div);
		        
		        for (int y = 0; y < matrixHeight; y++) {    
		            for (int x = 0; x < matrixWidth; x++) {     
		                if (matrix.get(x, y)) {
		                	for(int i = 0; i < div; i++)
		                	{
		                		for(int j = 0; j < div; j++)
		                		{
		                			// Row y*div+offset+i and column offset+x*div+j address one
		                			// pixel of the block in the row-major array of width
		                			// widthAndHeight.
		                			pixels[(y * div + offset + i) * widthAndHeight + offset + (x * div) + j] = BLACK;     
		                		}
		                	}
		                	
		                }else
		                {
		                	for(int i = 0; i < div; i++)
		                	{
		                		for(int j = 0; j < div; j++)
		                		{
		                			pixels[(y * div + offset + i) * widthAndHeight + offset + (x * div) + j] = WHITE;     
		                		}
		                	}
		                }
		            }    
		        }
		        
		        // The bitmap is then the requested square size rather than the matrix size.
		        matrixWidth = widthAndHeight;
	        	matrixHeight = matrixWidth;
	        }
	        else
	        {
		        // Otherwise the bitmap has exactly one pixel per module, at the matrix's own size.
		        pixels = new int[matrixWidth * matrixHeight];
		        
		        Log.d(TAG, "matrix w:" + matrixWidth + " h:" + matrixHeight);
		        
		        for (int y = 0; y < matrixHeight; y++) {    
		            for (int x = 0; x < matrixWidth; x++) {     
		                if (matrix.get(x, y)) {
		                	pixels[y * matrixWidth + x] = BLACK;     
		                }else
		                {
		                	pixels[y * matrixWidth + x] = WHITE;
		                }
		            }    
		        }
	        }
	        
	        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
	        // Stride equals the width because pixels holds rows back to back.
	        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);  
	  
	        return bitmap;   
	    }    
	}
