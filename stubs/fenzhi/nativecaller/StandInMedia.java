package fenzhi.nativecaller;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

/**
 * Part of the camera stand-in (see NativeCaller): the cameras' pictures, their H.264 coding
 * (JCodec), the colour conversions, JPEG snapshots, MP4 recordings and PCM sound.
 *
 * <p>A camera's picture is its background colour, a white bar that crosses the picture every ten
 * seconds and the camera's clock (hh:mm:ss) drawn as blocks of black, so that each frame shows
 * the moment it was taken.
 */
final class StandInMedia {
	static final int KEY_INTERVAL = 10;
	static final int SAMPLE_RATE = 8000;
	static final int AUDIO_CHUNK = 640;

	private StandInMedia() {
	}

	// segments a..g of each digit: top, upper right, lower right, bottom, lower left, upper left, middle
	private static final int[] SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

	/** The picture of a camera of colour rgb at msOfDay (camera-local milliseconds of the day). */
	static Picture picture(int w, int h, int rgb, long msOfDay) {
		Picture p = Picture.create(w, h, ColorSpace.YUV420J);
		fill(p, 0, 0, w, h, rgb);
		int barW = Math.max(4, w / 16);
		int x = (int) ((msOfDay % 10000) * (w - barW) / 10000);
		fill(p, x, 0, barW, h, 0xffffff);
		int sec = (int) ((msOfDay / 1000) % 86400);
		String clock = String.format("%02d%02d%02d", sec / 3600, sec / 60 % 60, sec % 60);
		int dh = h / 5, dw = dh / 2, t = Math.max(2, dh / 8), gap = dw / 2;
		int cx = w / 16, cy = h - dh - h / 10;
		fill(p, cx - gap / 2, cy - t * 2, 6 * dw + 5 * gap + 2 * gap + gap, dh + t * 4, 0xf0f0f0);
		for (int i = 0; i < 6; i++) {
			int seg = SEGMENTS[clock.charAt(i) - '0'];
			int half = dh / 2;
			if ((seg & 1) != 0) fill(p, cx, cy, dw, t, 0);
			if ((seg & 2) != 0) fill(p, cx + dw - t, cy, t, half, 0);
			if ((seg & 4) != 0) fill(p, cx + dw - t, cy + half, t, dh - half, 0);
			if ((seg & 8) != 0) fill(p, cx, cy + dh - t, dw, t, 0);
			if ((seg & 16) != 0) fill(p, cx, cy + half, t, dh - half, 0);
			if ((seg & 32) != 0) fill(p, cx, cy, t, half, 0);
			if ((seg & 64) != 0) fill(p, cx, cy + half - t / 2, dw, t, 0);
			cx += dw + gap;
			if (i == 1 || i == 3) {
				fill(p, cx, cy + dh / 4, t, t, 0);
				fill(p, cx, cy + dh * 3 / 4 - t, t, t, 0);
				cx += gap;
			}
		}
		return p;
	}

	/** Fills a rectangle with an RGB colour (BT.601 studio range, as decoders expect). */
	private static void fill(Picture p, int x, int y, int w, int h, int rgb) {
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		int yy = 16 + (66 * r + 129 * g + 25 * b + 128 >> 8);
		int u = 128 + (-38 * r - 74 * g + 112 * b + 128 >> 8);
		int v = 128 + (112 * r - 94 * g - 18 * b + 128 >> 8);
		int pw = p.getWidth(), ph = p.getHeight();
		int x1 = Math.min(pw, x + w), y1 = Math.min(ph, y + h);
		x = Math.max(0, x);
		y = Math.max(0, y);
		byte[] py = p.getPlaneData(0), pu = p.getPlaneData(1), pv = p.getPlaneData(2);
		for (int j = y; j < y1; j++) {
			Arrays.fill(py, j * pw + x, j * pw + x1, (byte) (yy - 128));
		}
		int cw = pw / 2;
		for (int j = y / 2; j < (y1 + 1) / 2; j++) {
			Arrays.fill(pu, j * cw + x / 2, j * cw + (x1 + 1) / 2, (byte) (u - 128));
			Arrays.fill(pv, j * cw + x / 2, j * cw + (x1 + 1) / 2, (byte) (v - 128));
		}
	}

	/** One H.264 stream: each call codes a picture into an Annex-B access unit. */
	static final class Encoder {
		private final H264Encoder encoder = H264Encoder.createH264Encoder();
		private ByteBuffer out;
		boolean lastWasKey;

		Encoder(int keyInterval) {
			encoder.setKeyInterval(keyInterval);
		}

		byte[] encode(Picture p) {
			if (out == null) {
				out = ByteBuffer.allocate(p.getWidth() * p.getHeight() * 3);
			}
			out.clear();
			VideoEncoder.EncodedFrame f = encoder.encodeFrame(p, out);
			lastWasKey = f.isKeyFrame();
			ByteBuffer d = f.getData();
			byte[] b = new byte[d.remaining()];
			d.get(b);
			return b;
		}
	}

	/** One H.264 decoder with its reference pictures, for a stream. */
	static final class Decoder {
		private final H264Decoder decoder = new H264Decoder();
		private byte[][] planes;
		private int w, h;

		/** Decodes an access unit into planar YUV420 (I420); null when it cannot. */
		byte[] decode(byte[] au, int len, int[] outWH) {
			try {
				if (planes == null) {
					int[] wh = spsSize(au, len);
					if (wh == null) {
						return null;
					}
					w = wh[0];
					h = wh[1];
					planes = Picture.create((w + 15) & ~15, (h + 15) & ~15, ColorSpace.YUV420).getData();
				}
				Picture p = decoder.decodeFrame(ByteBuffer.wrap(au, 0, len), planes);
				if (p == null) {
					return null;
				}
				int cw = p.getCroppedWidth(), ch = p.getCroppedHeight();
				outWH[0] = cw;
				outWH[1] = ch;
				return i420(p, cw, ch);
			} catch (RuntimeException e) {
				return null;
			}
		}
	}

	/** The top left w x h of a picture as planar YUV420 (I420) bytes. */
	private static byte[] i420(Picture p, int w, int h) {
		byte[] yuv = new byte[w * h * 3 / 2];
		copyPlane(p.getPlaneData(0), p.getPlaneWidth(0), w, h, yuv, 0);
		copyPlane(p.getPlaneData(1), p.getPlaneWidth(1), w / 2, h / 2, yuv, w * h);
		copyPlane(p.getPlaneData(2), p.getPlaneWidth(2), w / 2, h / 2, yuv, w * h + w * h / 4);
		return yuv;
	}

	private static void copyPlane(byte[] src, int stride, int w, int h, byte[] dst, int off) {
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				dst[off + j * w + i] = (byte) (src[j * stride + i] + 128);
			}
		}
	}

	/** Width and height from the access unit's SPS, or null when it has none. */
	private static int[] spsSize(byte[] au, int len) {
		for (ByteBuffer nal : org.jcodec.codecs.h264.H264Utils.splitFrame(ByteBuffer.wrap(au, 0, len))) {
			if (nal.remaining() > 0 && (nal.get(nal.position()) & 0x1f) == 7) {
				nal.position(nal.position() + 1);
				org.jcodec.codecs.h264.io.model.SeqParameterSet sps =
						org.jcodec.codecs.h264.io.model.SeqParameterSet.read(nal);
				int w = (sps.picWidthInMbsMinus1 + 1) * 16;
				int h = (sps.picHeightInMapUnitsMinus1 + 1) * 16 * (sps.frameMbsOnlyFlag ? 1 : 2);
				if (sps.frameCroppingFlag) {
					w -= 2 * (sps.frameCropLeftOffset + sps.frameCropRightOffset);
					h -= 2 * (sps.frameCropTopOffset + sps.frameCropBottomOffset);
				}
				return new int[] {w, h};
			}
		}
		return null;
	}

	static int decodeKeyFrame(byte[] in, int len, byte[] outYuv, int[] outWH) {
		if (in == null || outYuv == null || outWH == null || outWH.length < 2) {
			return -1;
		}
		int[] wh = new int[2];
		byte[] yuv = new Decoder().decode(in, Math.min(len, in.length), wh);
		if (yuv == null || yuv.length > outYuv.length) {
			return -1;
		}
		System.arraycopy(yuv, 0, outYuv, 0, yuv.length);
		outWH[0] = wh[0];
		outWH[1] = wh[1];
		return yuv.length;
	}

	/** Planar YUV420 (BT.601 studio range) to little-endian RGB565. */
	static int yuv420ToRgb565(byte[] yuv, byte[] rgb, int w, int h) {
		if (yuv == null || rgb == null || w <= 0 || h <= 0 || yuv.length < w * h * 3 / 2 || rgb.length < w * h * 2) {
			return -1;
		}
		int uOff = w * h, vOff = uOff + (w / 2) * (h / 2), cw = w / 2;
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int c = (j / 2) * cw + Math.min(i / 2, cw - 1);
				int y = (yuv[j * w + i] & 0xff) - 16;
				int u = (yuv[uOff + c] & 0xff) - 128;
				int v = (yuv[vOff + c] & 0xff) - 128;
				int r = clamp((298 * y + 409 * v + 128) >> 8);
				int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
				int b = clamp((298 * y + 516 * u + 128) >> 8);
				int px = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				int o = (j * w + i) * 2;
				rgb[o] = (byte) px;
				rgb[o + 1] = (byte) (px >> 8);
			}
		}
		return w * h * 2;
	}

	private static int clamp(int x) {
		return x < 0 ? 0 : (x > 255 ? 255 : x);
	}

	/** The camera's picture at msOfDay as a JPEG. */
	static byte[] jpeg(int w, int h, int rgb, long msOfDay) {
		byte[] yuv = i420(picture(w, h, rgb, msOfDay), w, h);
		byte[] rgb565 = new byte[w * h * 2];
		yuv420ToRgb565(yuv, rgb565, w, h);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int o = (j * w + i) * 2;
				int px = (rgb565[o] & 0xff) | ((rgb565[o + 1] & 0xff) << 8);
				img.setRGB(i, j, ((px >> 11) << 19) | (((px >> 5) & 0x3f) << 10) | ((px & 0x1f) << 3));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			return null;
		}
		return out.toByteArray();
	}

	/**
	 * An MP4 recording (H.264, fps frames a second) of the camera from startMs (ms of the day) for
	 * seconds seconds, padded with a free box to at least minSize bytes.
	 */
	static byte[] mp4(int w, int h, int rgb, long startMs, int seconds, int fps, int minSize) throws IOException {
		ByteBufferSeekableByteChannel ch = new ByteBufferSeekableByteChannel(ByteBuffer.allocate(Math.max(minSize, 1 << 20) + (1 << 20)), 0);
		MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(ch);
		MuxerTrack track = muxer.addVideoTrack(Codec.H264,
				VideoCodecMeta.createSimpleVideoCodecMeta(new Size(w, h), ColorSpace.YUV420J));
		Encoder enc = new Encoder(KEY_INTERVAL);
		int frames = seconds * fps;
		for (int f = 0; f < frames; f++) {
			byte[] au = enc.encode(picture(w, h, rgb, startMs + f * 1000L / fps));
			track.addFrame(Packet.createPacket(ByteBuffer.wrap(au), f, fps, 1, f,
					enc.lastWasKey ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
		}
		muxer.finish();
		int size = (int) ch.size();
		byte[] data = Arrays.copyOf(ch.getContents().array(), Math.max(size, minSize));
		if (minSize - size >= 8) {
			int pad = minSize - size;
			ByteBuffer.wrap(data, size, 8).putInt(pad).put("free".getBytes("US-ASCII"));
		}
		return data;
	}

	/** PCM (16-bit little-endian mono, 8 kHz) from sample number first on: a soft 440 Hz tone. */
	static byte[] pcm(long first, int samples) {
		byte[] b = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			long n = first + i;
			// one beep of 200 ms each second
			int s = (n % SAMPLE_RATE) < SAMPLE_RATE / 5 ? (int) (3000 * Math.sin(2 * Math.PI * 440 * n / SAMPLE_RATE)) : 0;
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		return b;
	}
}
