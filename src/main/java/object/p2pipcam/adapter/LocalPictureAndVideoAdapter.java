/*
 * Builds list rows for groups of local pictures and videos, each row showing a thumbnail, a
 * display string and a file count. The constructor starts a background thread that decodes the
 * first file of each group, scales it to width by three quarters of width, and stores it in a map
 * keyed by the group's string plus a type suffix. Messages posted to the handler, bound to the
 * thread that built the adapter, refresh the list after each group and drop groups whose picture
 * cannot be decoded. getView reads the map by the same key. A private helper and two static
 * converters read a little-endian binary frame format.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsavik.s680.R;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalPictureAndVideoAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflator;
    /**
     * Held by reference, not copied, so removals made by the handler also change the caller's
     * list; getCount and getView index straight into it.
     */
    private ArrayList<MyItem> items;
    /**
     * Shared by every getView call; it holds only the holder of the row being bound at that
     * moment.
     */
    private ViewHolder holder = null;
    /**
     * Thumbnails keyed by an item's data string plus "p" for pictures or "v" for videos, e.g.
     * "abc" becomes "abcp"; filled by the loader thread and read in getView.
     */
    private HashMap<String, Bitmap> mapBmp = null;
    /**
     * Target width in pixels: thumbnails are scaled to width by width*3/4, and the image view is
     * laid out width by width.
     */
    private int width;
    private boolean isOver = false;
    private static final String TAG="LocalPicVid";

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView time;
        TextView sum;
        TextView unit;
        ImageView img;
        ImageView playvideo;
        ProgressBar pBar;
    }

    /**
     * initBmp runs at once and posts to handler, which is already set because Java runs field
     * initializers before the constructor body.
     */
    public LocalPictureAndVideoAdapter(Context context,
                                       final ArrayList<MyItem> items, int w) {
        this.mContext = context;
        inflator = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.width = w;
        this.items = items;
        mapBmp = new HashMap<String, Bitmap>();

        initBmp();
    }

    /**
     * Walks a copy of the items once on a new thread. Only the first path of each item is decoded.
     * An item whose picture cannot be decoded is removed, on the handler's thread, from the list
     * the adapter displays.
     */
    public void initBmp() {
        // Iterating a snapshot keeps indices stable while the handler removes failed items from
        // the live list on its own thread.
        final ArrayList<MyItem> items = new ArrayList<MyItem>(this.items);
        new Thread() {
            public void run() {
                Log.e(TAG,"items.size():"+items.size());
                for (int i = 0; i < items.size(); i++) {
                    final MyItem item = items.get(i);
                    String time = item.data;
                    int type = item.type;
                    if (type == 1) {
                        Log.e(TAG,"t1 path:"+item.paths.get(0));
                        // decodeFile returns null for a missing or undecodable file, and that
                        // leads to the item's removal.
                        Bitmap bm=BitmapFactory.decodeFile(item.paths.get(0));
                        if(bm==null){
                            Log.e(TAG,"read file fialed! path:"+item.paths.get(0));
                            handler.obtainMessage(3, item).sendToTarget();
                            continue;
                        }
                        Matrix matrix=new Matrix();
                        // Separate x and y factors force every thumbnail to width by width*3/4
                        // whatever its shape. With width 400, a 1600x1200 photo gets 0.25 and
                        // 0.25, and a 640x360 one gets 0.625 and 300/360≈0.833; both end at
                        // 400x300.
                        matrix.postScale(((float)(width))/bm.getWidth(), ((float)(width)*3.0f/4.0f)/bm.getHeight());
                        bm=Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),bm.getHeight(), matrix, true);
                        Bitmap b = bm;
                        mapBmp.put(time + "p", b);
                    } else if (type == 2) {
                        String path = null;
                        path = item.paths.get(0);
                        Bitmap b = null;
                        Log.e(TAG,"t2 path:"+item.paths.get(0));
                        // Only these extensions, all lower or all upper case, are tried with the
                        // media retriever; any other video path goes straight to the fallback
                        // icon.
                        if (path.endsWith(".mp4") || path.endsWith(".MP4")
                                || path.endsWith(".avi")
                                || path.endsWith(".AVI")
                                || path.endsWith(".VOB") || path.endsWith(".vob")) {

                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            try {
                                mmr.setDataSource(path);
                                // Asks for the sync frame nearest time 0, the start of the clip;
                                // any exception leaves b null.
                                b = mmr.getFrameAtTime(0,
                                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                try {
                                    // Released in finally so the retriever's native resources are
                                    // freed on success and on failure.
                                    mmr.release();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        // Video groups are never removed: a missing frame falls back to a bundled
                        // drawable so the row still gets a thumbnail.
                        if (b == null) {
                            b = BitmapFactory.decodeResource(
                                    mContext.getResources(),
                                    R.drawable.new_header_icon);
                        }

                        Matrix matrix=new Matrix();
                        // Same width by width*3/4 scaling as for pictures.
                        matrix.postScale(((float)(width))/b.getWidth(), ((float)(width)*3.0f/4.0f)/b.getHeight());
                        b=Bitmap.createBitmap(b, 0, 0, b.getWidth(),b.getHeight(), matrix, true);
                        mapBmp.put(time + "v", b);
                    }

                    // Sent once per kept item, so the list refreshes as each thumbnail arrives.
                    // Removed pictures send their own message above instead.
                    handler.sendEmptyMessage(2);
                }

            }
        }.start();
    }

    /**
     * what 2 sets isOver and what 3 removes the item carried in obj; both cases then refresh the
     * list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2)
                isOver = true;
            else if (msg.what == 3)
                items.remove(msg.obj);
            notifyDataSetChanged();
        }

    };

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Type is read first because it decides the play overlay, the unit text and which
        // thumbnail key is used.
        int type = items.get(position).type;
        if (convertView == null) {
            convertView = inflator.inflate(R.layout.localpicture_listitem,
                    null);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.sum = (TextView) convertView.findViewById(R.id.sum);
            holder.time = (TextView) convertView
                    .findViewById(R.id.time);
            holder.unit = (TextView) convertView.findViewById(R.id.zhang);
            holder.playvideo = (ImageView) convertView
                    .findViewById(R.id.playvideo);
            holder.pBar = (ProgressBar) convertView
                    .findViewById(R.id.progressBar1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.playvideo.setVisibility(View.VISIBLE);
        // The image view is square at width pixels, while the thumbnails are width*3/4 tall.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
                width);
        holder.img.setLayoutParams(params);

        // Net effect of these steps: the play overlay shows only on type 2 rows. The progress bar
        // is hidden for types 1 and 2 and left as it was for any other type.
        holder.playvideo.setVisibility(View.GONE);
        if (type == 1) {
            holder.pBar.setVisibility(View.GONE);
        } else if (type == 2) {
            holder.pBar.setVisibility(View.GONE);
            holder.playvideo.setVisibility(View.VISIBLE);

        }
        final String time = items.get(position).data;
        final List<String> paths = items.get(position).paths;
        holder.time.setText(time);
        // Shows how many files the group holds, e.g. "3" for three paths.
        holder.sum.setText(paths.size() + "");
        Bitmap b = mapBmp.get(time);
        // The suffixed key matches what the loader stored; until that entry exists, b is null.
        if (type == 2) {
            holder.unit.setText(R.string.video_sum);
            b = mapBmp.get(time + "v");
        } else {
            holder.unit.setText(R.string.picture_sum);
            b = mapBmp.get(time + "p");
        }

        Log.e(TAG, "time:" + time);

        // With no thumbnail yet, the image view is left as is; the loader's next refresh message
        // rebinds the row.
        if (b != null) {
            holder.img.setImageBitmap(b);
        }
        return convertView;
    }

    /**
     * 获得一张图片的缩略图
     */
    private Bitmap getBitmap(String file) {
        Bitmap bitmap = null;
        FileInputStream is = null;
        File mFile = new File(file);
        try {
            is = new FileInputStream(mFile);
            // The file starts with a 4-byte little-endian kind code: 1 leads to the H.264 branch,
            // 2 to the JPEG branch, and any other value returns null after the stream is closed.
            byte[] bFatherType = new byte[4];
            is.read(bFatherType);
            int fType = byteToInt(bFatherType);
            Log.d("tag", "fType:" + fType);
            switch (fType) {
                case 1:// h264的视频
                    // Kind 1 is followed by three 4-byte little-endian fields (payload length,
                    // width, height) and then that many payload bytes.
                    byte[] bH264Length = new byte[4];
                    byte[] bH264Width = new byte[4];
                    byte[] bH264Height = new byte[4];
                    is.read(bH264Length);
                    is.read(bH264Width);
                    is.read(bH264Height);
                    int H264length = byteToInt(bH264Length);
                    int H264w = byteToInt(bH264Width);
                    int H264h = byteToInt(bH264Height);
                    byte[] bData = new byte[H264length];
                    is.read(bData);

                    int width = 0;
                    int height = 0;
                    int result = 0;
                    byte[] bRgb565 = new byte[1382400];// 因为不确定h264的帧大小等参数，所以要把用来装解码后数据的byte[]要足够大
                    int[] statics = new int[2];// 用来接收返回的h264帧的长、宽
                    // The native decoder fills bRgb565 and writes the decoded frame's width and
                    // height into statics. A result above zero counts as success; anything else
                    // returns null.
                    result = NativeCaller.DecodeH264Frame(bData, 1, bRgb565,
                            H264length, statics);
                    if (result > 0) {
                        Log.d("tag", "h264\ufffd\ufffd\ufffd\ufffd\ufffd\u0279\ufffd");
                        width = statics[0];
                        height = statics[1];
                        Log.d("tag", "width:" + width + " height:" + height);
                        // Two bytes per pixel, as RGB_565 needs; a 640x480 frame, for example,
                        // takes 614400 bytes.
                        byte[] mY420Buf = new byte[width * height * 2];
                        NativeCaller.YUV4202RGB565(bRgb565, mY420Buf, width,
                                height);
                        ByteBuffer mBuffer = ByteBuffer.wrap(mY420Buf);
                        bitmap = Bitmap.createBitmap(width,
                                height,
                                Bitmap.Config.RGB_565);
                        // Copies from the buffer's current position, which is 0 right after wrap.
                        bitmap.copyPixelsFromBuffer(mBuffer);
                        Matrix matrix=new Matrix();
                        matrix.postScale(((float)width)/bitmap.getWidth(), ((float)width)/bitmap.getHeight());
                        bitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true);
                    } else {
                        Log.d("tag", "h264\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd");
                        return null;
                    }
                    break;
                case 2:// jpeg的图片
                    // Kind 2 is followed by two 4-byte fields. The first is taken as the byte
                    // count of the JPEG data that follows; the second is read into jpegh.
                    byte[] bJpegWidth = new byte[4];
                    byte[] bJpegHeight = new byte[4];
                    is.read(bJpegWidth);
                    is.read(bJpegHeight);
                    int jpegh = byteToInt(bJpegHeight);
                    int length1 = byteToInt(bJpegWidth);
                    byte[] b1 = new byte[length1];
                    is.read(b1);
                    // A failed decode returns null. A decoded image is scaled to this.width
                    // square: width 400 and an 800x600 image give factors 0.5 and about 0.667, so
                    // 400x400.
                    bitmap = BitmapFactory.decodeByteArray(b1, 0, length1);
                    if(bitmap!=null){
                        final Matrix matrix=new Matrix();
                        matrix.postScale(((float)(this.width))/bitmap.getWidth(), ((float)(this.width))/bitmap.getHeight());
                        bitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true);
                    }else {
                        return null;
                    }

                    break;
            }

        } catch (Exception e) {
            // Any exception, such as a short or missing file, ends in null; the finally block
            // still closes the stream.
            return null;
        } finally {
            // Runs on every path, the early returns inside the switch included.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * int到byte[]（低位在前）
     */
    public static byte[] intToByte(int i) {
        // Lowest byte first: 10000 (0x2710) gives {0x10, 0x27, 0, 0}. Because i is shifted
        // arithmetically, a negative value still yields its two's-complement bytes.
        byte[] abyte0 = new byte[4];
        for (int k = 0; k < 4; k++) {
            abyte0[k] = (byte) (i & 0xff);
            i >>= 8;
        }
        return abyte0;
    }

    /**
     * byte[]到int（低位在前）
     */
    public static int byteToInt(byte[] bytes) {
        // Inverse of intToByte; the array needs at least four elements. Masking after each shift
        // stops sign extension from leaking into higher bytes: {0x10, 0x27, 0, 0} gives 10000, and
        // a last byte of 0x80 or more gives a negative int.
        int addr = bytes[0] & 0xFF;
        addr |= ((bytes[1] << 8) & 0xFF00);
        addr |= ((bytes[2] << 16) & 0xFF0000);
        addr |= ((bytes[3] << 24) & 0xFF000000);
        return addr;
    }

    /**
     * One row's group: type 1 is handled as pictures and 2 as videos. data is the row text and the
     * thumbnail key prefix. paths lists the files; its size is shown as the count and its first
     * entry is decoded. Being an inner class, it needs an adapter instance to be created.
     */
    public class MyItem {
        public int type = -1;
        public String data;
        public ArrayList<String> paths;
    }

}
