/*
 * Displays a live camera stream on a TextureView in one of two ways: it hands compressed frames to
 * a hardware decoder that renders into the view's Surface, or it queues frames for a background
 * DisplayThread that turns them into bitmaps. setVideoData is the entry point. It drops frames
 * unless decoding is on and the uuid matches, keeps the latest key frame, and routes each frame by
 * decode mode and dataType. The caller and DisplayThread share mVideoBufList under its own lock.
 * The shared bmp holds the last picture produced, which snapshots use.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import fenzhi.nativecaller.NativeCaller;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class LiveStreamVideoView extends DragTextureView implements TextureView.SurfaceTextureListener
{
	private final String TAG = "LiveStreamVideoView";
	
 	Context mContext;
	/**
	 * When true, dataType 1 frames go to mHardwareDecorder instead of the queue, dataType 0 images
	 * are drawn with drawBitmap, and getBitmapFromKeyFrame can decode the stored key frame.
	 */
	public boolean mHWDecode = false;
	public DragImageView mVideoViewSoft;

	public int mViIndex = 0;
	/**
	 * Checked first in setVideoData; while false, incoming frames are dropped rather than queued.
	 */
	public boolean isDecoding = false;
	
	private DisplayThread mDisplayThread = null;
	private int mOriginWidth = -1;
	private int mOriginHeith = -1;
	private String mUUID;
	/**
	 * FIFO of frames for DisplayThread; every access locks on the list itself, and the head is
	 * removed only after it has been displayed.
	 */
	private ArrayList<VideoBuf> mVideoBufList = new ArrayList<VideoBuf>();
	private HardwareDecorder mHardwareDecorder = new HardwareDecorder();
 
 	public LiveStreamVideoView(Context context)
	{
		super(context);
		init(context);
	}

	public LiveStreamVideoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public LiveStreamVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public void cleanBuff(){
		synchronized (mVideoBufList) {
		if(mVideoBufList.size()>0)
		{
			mVideoBufList.clear();
		}
		}
	}
	
	private void init(Context context)
	{
		this.mContext = context;

		this.setSurfaceTextureListener(this);
	}
	
	public void setUUID(String uuid)
	{
		this.mUUID = uuid;
	}
	
	public void setDecodeMode(boolean mode)
	{
		mHWDecode = mode;
	}
	 
	public void play(int del,boolean saveData)
	{
		// Stores del as mViIndex and switches decoding on; DisplayThread starts lazily with the
		// first queued frame.
		this.mViIndex = del;
		Log.d(TAG, "-----------mViIndex:"+ mViIndex +"");
		startDecode();
	}
	
	public void pause(boolean savedata)
	{ 
		Log.e(TAG, "pause -----------");
		// Unlike stopDecoder, this leaves DisplayThread and the hardware decoder running; only new
		// frames are refused.
		isDecoding = false;
	}
	
	public void stop()
	{		
		stopDecoder();
	}
	public void stopDecoder()
	{
		Log.e(TAG, "stopDecoder isDecoding:"+ isDecoding+"");
		isDecoding = false;
		Log.d(TAG, "stopDecoder");
		if(mDisplayThread != null)
		{ 
			// DisplayThread exits after its current iteration; queued frames stay in the list
			// until cleanBuff.
			mDisplayThread.mIsRuning = false;
		}
		
		mHardwareDecorder.stop();
	}
	public void startDecode()
	{
		isDecoding = true;
	}
	
	public void reinitSurface()
	{
		mSurface = new Surface(getSurfaceTexture());
	}
	
	/**
	 * True if type is 'R', '7' or 'E', or if 0x01 sits at index 2 or 3 and the next byte's low
	 * four bits are 7. For example, 00 00 00 01 67 fails at index 2, then data[3]==1 and
	 * 0x67&0x0f==7 gives true. Unless type matches, data needs at least five bytes.
	 */
	public static boolean isKeyFrame(int type, byte[] data)
	{
		if(type == 'R' || type == '7' || type =='E')
			return true;
		if(data[2] ==0x1 && (data[3] & 0x0f) == 0x7)
		{
			return true;
		}
		if(data[3] ==0x1 && (data[4] & 0x0f) == 0x7)
		{
			return true;
		}
		
		return false;
	}
	/**
	 * Only sets the public fields; setVideoData uses its own parameters of the same names.
	 */
	public void SetVideoSize(int w, int h)
	{
		nVideoWidth = w;
		nVideoHeight = h;
	}
	public int  nVideoWidth=0; 
	public int  nVideoHeight=0; 
	/**
	 * Written by DisplayThread, getBitmapFromKeyFrame and setBitmap, and read on other threads,
	 * hence volatile.
	 */
	private volatile Bitmap bmp = null;

	 
	/**
	 * 視頻幀數據輸出。
	 * @param uuid 設備唯一標識符
	 * @param videodata 幀數據
	 * @param dataType 幀的編碼格式
	 * @param len 幀數據長度
	 * @param nVideoWidth 分辨率寬
	 * @param nVideoHeight 分辨率高
	 * @param type 幀類型
	 */
	public void setVideoData(String uuid, byte[] videodata, int dataType, int len, int nVideoWidth, int nVideoHeight, int type)
	{
		if(!isDecoding)
			return;
		
		if(mUUID== null || uuid.contentEquals(mUUID)==false)
			return;
		
		// The stored type later picks H.264 or H.265 decoding and is passed to the hardware
		// decoder's init.
		if(isKeyFrame(type, videodata))
		{
			Log.e(TAG, "isKeyFrame");
			mKeyVideoFrame = videodata;
			mFrameType = type;
		} 
		
		if(mHWDecode && dataType == 1)
		{
			// Initialised on the first frame after onSurfaceTextureAvailable; until then hardware
			// frames are dropped.
			if(mHardwareDecorder.isUninit())
			{
				if(mSurface != null)
				{  
					mHardwareDecorder.init(mSurface, nVideoWidth, nVideoHeight, mFrameType);
					mHardwareDecorder.start();
				}	
			}
			
			if(mSurface != null)
				mHardwareDecorder.setVideoData(uuid, videodata, dataType, len, nVideoWidth, nVideoHeight, type);

		}else
		{
			// Only width is tracked here; DisplayThread's own size check catches a height change.
			if(nVideoWidthSaved != nVideoWidth)
			{
				nVideoWidthSaved = nVideoWidth;
				bmp = null;
			}
			VideoBuf vb = new VideoBuf();
			vb.videoDataLen = len;
			vb.nVideoWidth = nVideoWidth;
			vb.nVideoHeight = nVideoHeight;
			vb.videodata = videodata;
			vb.dataType = dataType;
			synchronized (mVideoBufList) {
				mVideoBufList.add(vb);
			}
	
			// Starts a consumer only when none is running, so frames share one DisplayThread.
			if(null ==mDisplayThread || !mDisplayThread.mIsRuning)
			{
				mDisplayThread = new DisplayThread();
				Thread displayThread = new Thread(mDisplayThread);
				displayThread.start();
			}
		}
	}
	
	private Handler mDrawerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{				
			Bitmap shown = LiveStreamVideoView.this.bmp;
			if(shown != null)
			{
				LiveStreamVideoView.this.mVideoViewSoft.setImage(shown);
			}

			
			// this is the Handler, the monitor DisplayThread waits on; setting displayFinished
			// inside the lock lets a thread that has not yet waited skip the wait.
			synchronized (this) {
				notify();
				LiveStreamVideoView.this.displayFinished = true;
				return;
			}
		}
	};
	private boolean  displayFinished = false;
	
	/**
	 * Peeks the queue head, renders it by dataType, then removes it, sleeping 10 ms when empty;
	 * exits when mIsRuning is cleared, on a copy failure, or on a raw frame in hardware mode.
	 */
	class DisplayThread implements Runnable {
		public volatile boolean mIsRuning = true;
		@Override
		public void run() 
		{
			while(mIsRuning)
			{
				VideoBuf vb = null;
				synchronized (LiveStreamVideoView.this.mVideoBufList) {
					if(LiveStreamVideoView.this.mVideoBufList.size() > 0)
						vb = LiveStreamVideoView.this.mVideoBufList.get(0);
				}
				if(vb != null)
				{
					if(vb.dataType == 1)
					{
						// Removed here because continue skips the removal at the loop's end.
						if(vb ==null || vb.videodata == null || vb.nVideoWidth<=0||vb.nVideoHeight<=0)
						{
							synchronized (LiveStreamVideoView.this.mVideoBufList) {
							if(LiveStreamVideoView.this.mVideoBufList.size() > 0)
							{
								LiveStreamVideoView.this.mVideoBufList.remove(0);
							}
							}
							continue;
						}
					}
					switch (vb.dataType) {
					// Type 0 is a complete encoded image; undecodable data is skipped but still
					// removed below.
					case 0:
						Bitmap decoded = BitmapFactory.decodeByteArray(vb.videodata, 0, vb.videoDataLen);
						if(decoded == null)
							break;
						LiveStreamVideoView.this.bmp = decoded;
						Log.e(TAG,"-------------> bmp w:" + decoded.getWidth() + " h:" + decoded.getHeight());
						if(mHWDecode)
							drawBitmap(decoded);
						else
							LiveStreamVideoView.this.mVideoViewSoft.setImage(decoded);
						break;
					case 1:

						// The whole queue is discarded and the thread ends.
						if(LiveStreamVideoView.this.mHWDecode)
						{
							synchronized (LiveStreamVideoView.this.mVideoBufList) {
								LiveStreamVideoView.this.mVideoBufList.clear();
							}
							return;
						}
						ByteBuffer buf =  ByteBuffer.wrap(vb.videodata);
						try
						{
							Bitmap frameBmp = LiveStreamVideoView.this.bmp;
							// Reused while the size matches; RGB_565 needs width*height*2 bytes,
							// e.g. 640x480 needs 614,400, else the copy throws and the thread
							// stops.
							if(frameBmp == null || frameBmp.getWidth() != vb.nVideoWidth
									|| frameBmp.getHeight() != vb.nVideoHeight )
							{
								frameBmp = Bitmap.createBitmap(vb.nVideoWidth, vb.nVideoHeight, Bitmap.Config.RGB_565);
								LiveStreamVideoView.this.bmp = frameBmp;
							}
							frameBmp.copyPixelsFromBuffer(buf);
							buf.clear();
							vb.videodata = null;
						}catch(Exception ex)
						{
							ex.printStackTrace();
							synchronized (LiveStreamVideoView.this.mVideoBufList) {
								if(LiveStreamVideoView.this.mVideoBufList.size() > 0)
									LiveStreamVideoView.this.mVideoBufList.remove(0);
							}
							mIsRuning = false;
							return;
						}

						// Blocks until mDrawerHandler has shown bmp, so the next frame cannot
						// overwrite it while it is displayed.
						LiveStreamVideoView.this.displayFinished = false;
						LiveStreamVideoView.this.mDrawerHandler.sendEmptyMessage(0);
						synchronized (LiveStreamVideoView.this.mDrawerHandler) {
							try{
								if(LiveStreamVideoView.this.displayFinished == false)
									LiveStreamVideoView.this.mDrawerHandler.wait();					
								}catch (InterruptedException e) 
								{
									e.printStackTrace();
								}		
						}
						
					}
					synchronized (LiveStreamVideoView.this.mVideoBufList) {
					if(LiveStreamVideoView.this.mVideoBufList.size() > 0)
					{
						LiveStreamVideoView.this.mVideoBufList.remove(0);
					}
					}
				}else
				{
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		}
	}
	
	/**
	 * One queued frame: dataType 0 holds encoded image bytes, 1 holds raw RGB_565 pixels of the
	 * given size.
	 */
	class VideoBuf
	{
		public byte[] videodata;
		public int videoDataLen;
		public int nVideoWidth;
		public int nVideoHeight;
		public int dataType; 
	}
 	
	int  nVideoWidthSaved =0;

	private byte[] mKeyVideoFrame = null;
	private int mFrameType;
	Semaphore mAvailable = new Semaphore(0, true);
	/**
	 * With bStatic, decodes the stored key frame only in hardware mode, otherwise returns null;
	 * without it, returns the view's current image once the surface has updated in hardware mode,
	 * else bmp.
	 */
	public Bitmap getBitmapFromKeyFrame(boolean bStatic)
	{
		if(bStatic)
		{
			Log.e(TAG, "----------------------getBitmapFromKeyFrame-----------------------" + nVideoWidth + "x" + nVideoHeight);
			if(mHWDecode && mKeyVideoFrame!=null)
			{
				int[] outvalue = new int[2];
				// YUV420 output buffer sized for 1920x1080
				byte[] buff = new byte[1920*1080*2];

				Log.d(TAG, "FrameType:"+ mFrameType +" len:" + mKeyVideoFrame.length);
				// Types below 50 go to the H.264 decoder, others to H.265; outvalue receives width
				// then height.
				if(mFrameType < 50)
					NativeCaller.DecodeH264Frame(mKeyVideoFrame, 1, buff, mKeyVideoFrame.length, outvalue);
				else
					NativeCaller.DecodeH265Frame(mKeyVideoFrame, 1, buff, mKeyVideoFrame.length, outvalue);

				final int w = outvalue[0];
				final int h = outvalue[1];
				if(w>1920)
				{
					Log.e(TAG, "w:"+w+" too big");
				}
				if(w <= 0 || h <= 0)return null;
				// Multiplied as long to avoid overflow: 1920x1080x2 = 4,147,200 fills buff exactly
				// and passes, while 2560x1440x2 = 7,372,800 returns null.
				if((long)w * h * 2 > buff.length)
				{
					Log.e(TAG, "frame " + w + "x" + h + " exceeds decode buffer");
					return null;
				}
				byte[] o = new byte[w*h*2];

				NativeCaller.YUV4202RGB565(buff, o, w, h);
				ByteBuffer buf =  ByteBuffer.wrap(o);
				// The result also replaces bmp, shared with the display path.
				bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
				bmp.copyPixelsFromBuffer(buf);
				return bmp;
			}
			return null;
		}
		
		if(mHWDecode && isSurfaceUpdate)
		{
			return getBitmap();
		}
		
		return bmp;
		
	}
	
	Bitmap mSnapshot=null;
	boolean mGetSnapshot = false;

	public byte[] getH264KeyFrame()
	{
		if(mHWDecode && this.mKeyVideoFrame!=null)
		{
			return this.mKeyVideoFrame;
		}
		return null;
	}
	
	public void setBitmap(Bitmap bm)
	{
		bmp = bm;
	}
	
	private Surface mSurface;
	/**
	 * Set by the first onSurfaceTextureUpdated and never cleared in this class.
	 */
	private boolean isSurfaceUpdate  = false;
	/**
	 * Scales the whole bitmap to the view's full size with anti-aliasing and dithering.
	 */
	public void drawBitmap(Bitmap bmp)
	{
		Rect rect = new Rect(0, 0, this.getWidth(), this.getHeight());
	    Canvas canvas = lockCanvas(rect);
	    if(null == canvas)
	    {
	    	this.bmp = bmp;
	    	unlockCanvasAndPost(canvas);
	    	return;
	    }
	    Rect dst_rect = new Rect(0, 0, this.getWidth(), this.getHeight());
	    Rect src_rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
	    Paint paint	= new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	    canvas.drawBitmap(bmp, src_rect, dst_rect, paint);
	    unlockCanvasAndPost(canvas);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) 
	{
		Log.e(TAG, "onSurfaceTextureAvailable");
		
		mSurface = new Surface(surface); 
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) 
	{

		Log.e(TAG, "onSurfaceTextureSizeChanged");
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) 
	{
		Log.e(TAG, "onSurfaceTextureDestroyed");
		// Stops decoding before the Surface is released; returning false tells TextureView the
		// listener handles releasing the SurfaceTexture.
		stopDecoder();
		mSurface.release();
		mSurface = null;
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) 
	{
		isSurfaceUpdate = true;
	}
}
