/*
 * Drives a device-adding screen that either sends Wi-Fi credentials to a camera by UDP broadcast
 * (AP mode) or waits for a SmartLink discovery broadcast, while a tick of about one second fills a
 * percentage ring. In AP mode the main-thread handler starts a BroadCastUdp receiver thread and
 * resends the credentials every second. The device's reply carrying a uuid switches the handler to
 * polling for the configuration result, and a wifiStatus other than 10 ends the flow. Either path
 * adds the camera to BridgeService if it is absent and opens AddDeviceFailedActivity with success
 * extras, whose result this activity passes on before finishing. Reaching the time limit opens the
 * same screen without those extras.
 */
package com.dorsavik.s680;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import object.p2pipcam.customComponent.LuDonutProgress;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceBindingActivity extends BaseActivity
{
	private static final String TAG = "AddDeviceBindingActivity";
	private static final int g_config_ap_ssid_msg 			= 1;
	private static final int g_receive_ap_config_result_msg = 2;
	private static final int g_time_count_msg 				= 3;
	private static final int g_add_failed_msg 				= 4;
	private static final int g_add_succeed_msg 				= 5;

    private ImageButton back;
	private TextView mProgressTextview = null;
	private LuDonutProgress mProgressView = null;
	/**
	 * Holds the layout id picked on the previous screen; only the AP layout id selects the UDP
	 * path, and any other non-negative value selects SmartLink.
	 */
	private int mActionMode = -1;

	/**
	 * Time limit counted in handler ticks of about one second; with 100, the tick count equals the
	 * percentage shown.
	 */
	private int mMaxConfigSecond 	  = 100;
	private int mCurrentConfigSecond  = 0;
	/**
	 * Cleared by exitConfigNet and onDestroy; once it is false, a pending tick is ignored and the
	 * ring stops.
	 */
	private boolean isConfiging = true;

	private LuGlobalBroadCast mGlobalBroadcast = null;
	
	/**
	 * Built on the main thread with no looper argument, so it binds to the main looper and every
	 * case runs there, even when a background thread posts the message. Both AP cases reschedule
	 * themselves every 1000 ms until exitConfigNet removes them.
	 */
	private Handler mUIHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
			case g_config_ap_ssid_msg:
				// The first message lazily creates and starts the receiver thread, whose
				// constructor binds the one socket used for both sending and receiving.
				if(mAPConfigThread == null)
				{
					mAPConfigThread = new BroadCastUdp();
					mAPConfigThread.start();
				}
				
				//配网
				String ssid = getIntent().getStringExtra("cameraid");
				String passwd = getIntent().getStringExtra("camera_pwd");

				mAPConfigThread.sendAPWiFiInfo(ssid, passwd);
				
				mUIHandler.sendEmptyMessageDelayed(g_config_ap_ssid_msg, 1000);				
				break;
			
			case g_receive_ap_config_result_msg:
				if(mAPConfigThread == null)
				{
					mAPConfigThread = new BroadCastUdp();
					mAPConfigThread.start();
				}

				mAPConfigThread.getAPConfigResult();

				mUIHandler.sendEmptyMessageDelayed(g_receive_ap_config_result_msg, 1000);			
				break;
				
			case g_time_count_msg:
				if(!isConfiging)
					break;
				
				mCurrentConfigSecond++;
				// Example: on tick 37 with a limit of 100, progress is 37 * 100 / 100 = 37 and the
				// next tick is queued; on tick 100 this branch fails, configuration stops without
				// closing the screen, and the failure screen opens.
				if(mCurrentConfigSecond < mMaxConfigSecond)
				{
					int progress = mCurrentConfigSecond * 100 / mMaxConfigSecond;
					mProgressTextview.setText(progress + "%");
					mProgressView.setDonut_progress("" + progress);
					mUIHandler.sendEmptyMessageDelayed(g_time_count_msg, 1000);
				}
				else
				{
					exitConfigNet(false);
					mUIHandler.removeMessages(g_time_count_msg);
					mUIHandler.sendEmptyMessage(g_add_failed_msg);
				}
				break;
			
			case g_add_failed_msg:
				Intent intent1 = new Intent(m_context, AddDeviceFailedActivity.class);
				startActivityForResult(intent1, 201);
				break;
			
			case g_add_succeed_msg:
				// Success reuses the failure activity and differs only by the succeed and devid
				// extras.
				Intent intent2 = new Intent(m_context, AddDeviceFailedActivity.class);
				intent2.putExtra("succeed", true);
				intent2.putExtra("devid", mRecvUUID);
				startActivityForResult(intent2, 201);
				break;
			}
		}
	};

	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);           
        setContentView(R.layout.add_device_binding); 

        mActionMode = getIntent().getIntExtra("add_device_action", -1);
        if(mActionMode < 0)
        {
        	// finish() does not return from onCreate, so the views and messages below are still
        	// set up before the activity closes.
        	finish();
        }

        initView();

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
               showExitConfirm();
			}
		});

		// Only the AP layout starts sending at once; the other mode only listens for the discovery
		// broadcast.
		if(mActionMode == R.id.add_device_and_config_wifi_by_ap_lay)
		{
	        //按下确定键后就立即开始配网
	        mUIHandler.sendEmptyMessage(g_config_ap_ssid_msg);
		}
		else
		{
			//注册广播
			mGlobalBroadcast = new LuGlobalBroadCast();
			IntentFilter superFilter = new IntentFilter("g_smartLinkFindDeviceBroadcast");
			registerReceiver(mGlobalBroadcast, superFilter);
		}
    	// The countdown runs in both modes, and it is what turns a device that never answers into
    	// the failure screen.
    	mUIHandler.sendEmptyMessage(g_time_count_msg);
    }
    
    @Override
    public void onBackPressed()
    {
       showExitConfirm();
    }
    
    private void initView()
    {
		mProgressTextview = (TextView) findViewById(R.id.percent_textview);
		mProgressView = (LuDonutProgress) findViewById(R.id.donut_progress);
		mProgressView.setDonut_progress("0");
		mProgressTextview.setText("0%");
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Pass the result of AddDeviceFailedActivity on and close
		if(requestCode == 201) {
			setResult(201, data);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag and every queued message stops the tick and both AP loops; closing the
		// socket ends the receiver loop.
		isConfiging = false;
		mUIHandler.removeCallbacksAndMessages(null);
		if (mAPConfigThread != null) {
			mAPConfigThread.closesocket();
		}
		// In AP mode no receiver was registered, so this call can throw, and the empty catch
		// absorbs that.
		try {
			unregisterReceiver(mGlobalBroadcast);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	private void showExitConfirm()
    {
        final Dialog dialog=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.r_okcanceldialogview);

		TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
		title.setText(R.string.str_notice);
		TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
		message.setText("将停止添加设备，是否确认退出？");	
		
		// The button held in cancel is the R.id.ok button; confirming it runs doBack, while the
		// real cancel button only dismisses.
		Button cancel = (Button) dialog.findViewById(R.id.ok);
		cancel.setText(R.string.str_ok);
		
		((Button) dialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() 
	    {
	      @Override
		 public void onClick(View v) 
	      {
				dialog.dismiss();
		  }
	    });
	    
	    ((Button) dialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() 
	    {
	      @Override
		 public void onClick(View v) 
	      {
	    	  doBack();
	      	  dialog.dismiss();
		  }
	    });
	    
	    dialog.show();
    }
    
    private void doBack()
    {
    	exitConfigNet(true);
    }
    
    private BroadCastUdp mAPConfigThread = null;

    /**
     * Shared stop path for the timeout, user exit, SmartLink discovery and a final AP status, and
     * it can run on a background thread. closesocket handles a socket that the receive loop has
     * already closed and nulled. With isExit true it returns result 201 with exit=true and closes;
     * with false the caller decides which screen follows.
     */
    private void exitConfigNet(boolean isExit)
    {
        isConfiging = false;
        
    	if(mActionMode == R.id.add_device_and_config_wifi_by_ap_lay)
    	{
    		mAPConfigThread.closesocket();
    	}
    	else
    	{		
	    	AddDeviceQRCodeGuideActivity.mSelf.stopSmartlink();
    	}
    	 
    	mUIHandler.removeMessages(g_time_count_msg);
    	mUIHandler.removeMessages(g_config_ap_ssid_msg);
    	mUIHandler.removeMessages(g_receive_ap_config_result_msg);
    	
	    if(isExit)
        {
	    	Intent intent = new Intent();
	        intent.putExtra("exit", true);
	       	setResult(201, intent);
        	finish();
        }
    }
    
    private class LuGlobalBroadCast extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.d(TAG, "BroadcastReceiver ACTION:" + action);
			if(action.equals("g_smartLinkFindDeviceBroadcast")) // 找到SmartLink配置设备
			{
				// The id is stored before the worker starts, so the worker and the devid extra of
				// the later success message both read it. Registration and the stop run on a new
				// thread, and only the success message goes back to the main thread.
				mRecvUUID = intent.getStringExtra("cameraid");
				new Thread(new Runnable() {
					@Override
					public void run() {
						exitConfigNet(false);

						String uuid = mRecvUUID;
						// Skipping a uuid that BridgeService already knows keeps a repeated
						// discovery from adding the camera twice.
						if (BridgeService.mSelf.getCamera(uuid) == null) {
							BridgeService.mSelf.addCamera(uuid, uuid, "admin", "admin");
						}
						mUIHandler.sendEmptyMessage(g_add_succeed_msg);
					}
				}).start();
			}
		}
	}
    
    /**
     * Set by the SmartLink receiver or from the uuid in the AP reply; read by the query sender,
     * the status check and the success screen.
     */
    private String mRecvUUID = null;
    /**
     * One instance owns the UDP socket. Its run method is the receive loop, and each send call
     * starts a short thread that uses the same socket, so sends and replies share one local port.
     */
    public class BroadCastUdp extends Thread
	{
        /**
         * Requests go to this port, and replies are read on DEFAULT_PORT + 8, that is 8608.
         */
        private int DEFAULT_PORT = 8600;
        /** The maximum buffer size of data packet */
        private final int MAX_DATA_PACKET_LENGTH = 1024;
        /** The buffer where the incoming data from the packet is saved */
        private byte[] buffer = new byte[MAX_DATA_PACKET_LENGTH];

		/**
		 * Volatile because closesocket and the receive loop set it from different threads; the
		 * loop runs only while it is true.
		 */
		public volatile boolean mStarting = false;
		private DatagramSocket udpSocket;

	    private final int SET_CONFIG_WIFI_CMD = 0x0111;
        private final int SET_CONFIG_WIFI_CMD_RESP = 0x0811;
        private final int GET_CONFIG_DEVICE_INFO_CMD = 0x0112;
        private final int GET_CONFIG_DEVICE_INFO_CMD_RESP = 0x0812;

		private final int START_CODE = 0x4844;

		public BroadCastUdp()
		{
			// If binding fails the socket stays null: sends then throw inside their try, and the
			// receive loop keeps catching the exception until mStarting is cleared.
			try
			{
				// Listen on DEFAULT_PORT + 8, send to DEFAULT_PORT
				udpSocket = new DatagramSocket(DEFAULT_PORT + 8);
				udpSocket.setBroadcast(true);
			}
			catch (SocketException e)
			{
				e.printStackTrace();
			}
		}
		
		public void sendAPWiFiInfo(final String cameraSSID , final String cameraPasswd)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Packet layout: 132 zeroed bytes, a four-byte header, the SSID from offset 4
					// and the password from offset 68, so each field has 64 bytes. getBytes uses
					// the platform default charset. A value longer than its field spills into the
					// next bytes, and one running past byte 131 makes arraycopy throw outside the
					// try, which ends this send thread.
					byte[] searchData = new byte[132];
					for (int i = 0; i < searchData.length; i++)
						searchData[i] = 0x00;
	
					searchData[0] = 0x44;
					searchData[1] = 0x48;
					searchData[2] = 0x11;
					searchData[3] = 0x01;
	
					byte[] ssid_bytes = cameraSSID.getBytes();
					System.arraycopy(ssid_bytes, 0, searchData, 4, ssid_bytes.length);
					 
					byte[] pwd_bytes = cameraPasswd.getBytes();
					System.arraycopy(pwd_bytes, 0, searchData, 68, pwd_bytes.length);
	
                    Log.d(TAG, "will config ssid " + cameraSSID);
					try 
					{
						// The packet starts over the shared receive buffer, but setData replaces
						// it with the request array, so the buffer itself is never sent. The
						// target address comes from a system property with a broadcast fallback.
						DatagramPacket spcket = new DatagramPacket(buffer, buffer.length);
						spcket.setAddress(InetAddress.getByName(System.getProperty("s680.broadcast.address", "255.255.255.255")));
						spcket.setData(searchData);
						spcket.setLength(132);
						spcket.setPort(DEFAULT_PORT);
						udpSocket.send(spcket);
                        Log.e("udpSocket", "udpSocket.send(searchData)++"+searchData.toString());
					}
					catch (Exception ex)
					{
						Log.e(TAG, "sendAPWiFiInfo send failed: " + ex.getMessage());
					}
				}
			}).start();
		}
		
		public void getAPConfigResult()
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// A query is sent only once a uuid of at least five characters is known; until
					// the device's first reply, each tick does nothing. The uuid is copied from
					// offset 4 of a 36-byte packet.
					if(mRecvUUID != null && mRecvUUID.length() >= 5)
					{
						byte[] searchData = new byte[36];
						for (int i = 0; i < searchData.length; i++)
							searchData[i] = 0x00;
						
						searchData[0] = 0x44;
						searchData[1] = 0x48;
						searchData[2] = 0x12;
						searchData[3] = 0x01;
		
						byte[] uuid_bytes = mRecvUUID.getBytes();
						System.arraycopy(uuid_bytes, 0, searchData, 4, uuid_bytes.length);
						
						try 
						{
							DatagramPacket spcket = new DatagramPacket(buffer, buffer.length);
							spcket.setAddress(InetAddress.getByName(System.getProperty("s680.broadcast.address", "255.255.255.255")));
							spcket.setData(searchData);
							spcket.setLength(36);
							spcket.setPort(DEFAULT_PORT);
							udpSocket.send(spcket);
						}
						catch (Exception ex)
						{
							Log.e(TAG, "getAPConfigResult send failed: " + ex.getMessage());
						}
					}
				}
			}).start();
		}
		
		/**
		 * Called while run is blocked in receive: closing makes receive throw, the catch
		 * continues, and the cleared flag then ends the loop.
		 */
		public void closesocket()
		{
			Log.i(TAG, "will closesocket....");
			mStarting = false;
			if(udpSocket != null)
			{
				udpSocket.close();
				udpSocket = null;
			}
		}
		
		@Override
		public void run()
		{
			Log.i(TAG, "will receive buffer...1111");
			DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
			Log.i(TAG, "will receive buffer...3333");
			mStarting = true;
			// Counts receive attempts and appears only in logs.
			int tryTimes = 0;
			while (mStarting)
			{
				Log.i(TAG, "will receive buffer...");
				tryTimes++;
				try
				{
					udpSocket.receive(dp);
				}
				catch(Exception e)
				{
					Log.i(TAG, "will receive buffer...cached:" + e.getMessage());
					continue;
				}

				Log.i(TAG, "did receive buffer... recv len:" + dp.getLength());
				
				// The first 8 bytes are a header that is skipped. Example: a 40-byte datagram
				// gives 32 bytes, which are decoded as UTF-8 JSON.
				if(dp.getLength() <= 8)
					continue;
				 
				int len = dp.getLength() - 8; 
				byte[] jsonBuf = new byte[len];
				System.arraycopy(buffer, 8, jsonBuf, 0, len);
				String jsonString = null;
				try
				{
					jsonString = new String(jsonBuf, "utf-8");
				} 
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
					continue;
				}

				Log.e(TAG, "Recv json string:"+ jsonString);

				// 本地地址直接过滤
				if(isLocalIP(dp.getAddress().getHostAddress()))
					continue;

				JSONObject jsonObj = null;
				try
				{
					jsonObj = new JSONObject(jsonString);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				if(jsonObj == null)
					continue;

				// A wifiStatus field marks a result reply; any other JSON object is treated as the
				// acknowledgment of the credentials.
				if(jsonObj.has("wifiStatus"))
				{
					try
					{
						String uuid = jsonObj.getString("uuid");
						int wifiStatus = jsonObj.getInt("wifiStatus");

						// A different uuid is only logged, and the status is still acted on; with
						// no stored uuid, contentEquals throws and the catch below skips the
						// packet.
						if(!uuid.contentEquals(mRecvUUID))
						{
							Log.e(TAG, "Recv different uuid in config progress!!!");
						}

						Log.e(TAG, "wifiStatus:--------->" + wifiStatus+" tryTimes:"+tryTimes);
						if(wifiStatus == 10) // 10 = 设备仍处于AP模式
						{
							Log.e(TAG, "Dev still in AP mode!");
						}
						else
						{
							// Any status other than 10 counts as done: polling stops, the socket
							// closes and the flag clears so the loop exits after this packet, then
							// the camera is added if BridgeService lacks it.
							mUIHandler.removeMessages(g_receive_ap_config_result_msg);

							if(udpSocket.isClosed() == false)
							{
								udpSocket.close();
								udpSocket = null;
							}

							mStarting = false;

							exitConfigNet(false);

							if(BridgeService.mSelf.getCamera(mRecvUUID) == null)
								BridgeService.mSelf.addCamera(mRecvUUID, mRecvUUID,"admin", "admin");

							mUIHandler.sendEmptyMessage(g_add_succeed_msg);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					try
					{
						// The reply must carry a "pwd" field
						jsonObj.getString("pwd");
						
						// getString throws when pwd or uuid is missing, so such replies change
						// nothing. Once acknowledged, the credential loop stops and result polling
						// begins 5 seconds later.
						mRecvUUID = jsonObj.getString("uuid");
                        Log.d(TAG, "设备接收到配置信息后，会立即返回设备ID，之后APP不必再发配置，而是改为接收配置结果");
                        
                        mUIHandler.removeMessages(g_config_ap_ssid_msg);
                        mUIHandler.sendEmptyMessageDelayed(g_receive_ap_config_result_msg, 5000);
                    } 
                    catch (JSONException e) 
                    {
                        e.printStackTrace();
                    }
                }
            }
			Log.d(TAG, "did exit udp thread...");
			mStarting = false;
			// The check covers a socket already closed and nulled by the status branch or by
			// closesocket.
			if (udpSocket != null && udpSocket.isClosed() == false)
			{
				udpSocket.close();
				udpSocket = null;
			}
		}

		/**
		 * Returns true when addr equals the text form of any non-loopback address on any
		 * interface; returns false when nothing matches or the enumeration throws SocketException.
		 */
		private boolean isLocalIP(String addr) {

			try {
				String ip = null;

				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							ip = inetAddress.getHostAddress().toString();
							if (ip.contentEquals(addr))
								return true;
						}
					}
				}
			} catch (SocketException ex) {

			}

			return false;
		}
	}
}
