// Stand-in for FFmpegMediaMetadataRetriever (wseemann.media): its native FFmpeg libraries
// cannot load here, so the video is read and its frames decoded with JCodec.
package wseemann.media;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

import java.awt.image.BufferedImage;
import java.io.File;

public class FFmpegMediaMetadataRetriever {

	public static final String METADATA_KEY_VIDEO_CODEC = "video_codec";
	public static final int OPTION_CLOSEST_SYNC = 2;

	private FileChannelWrapper channel;
	private FrameGrab frameGrab;

	public void setDataSource(String path) throws IllegalArgumentException {
		release();
		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
		}
		try {
			channel = NIOUtils.readableChannel(new File(path));
			frameGrab = FrameGrab.createFrameGrab(channel);
		} catch (Exception e) {
			release();
			throw new IllegalArgumentException(e);
		}
	}

	public String extractMetadata(String key) {
		// Keys other than the video codec give null here, unlike the library, which reads many
		// keys through FFmpeg.
		if (frameGrab == null || !METADATA_KEY_VIDEO_CODEC.equals(key)) {
			return null;
		}
		return frameGrab.getVideoTrack().getMeta().getCodec().name().toLowerCase();
	}

	/*
	 * The frame at timeUs (microseconds), or null when there is none
	 */
	public Bitmap getFrameAtTime(long timeUs, int option) {
		double seconds = timeUs / 1000000.0;
		if (frameGrab == null || seconds >= frameGrab.getVideoTrack().getMeta().getTotalDuration()) {
			return null;
		}
		try {
			// The option is ignored here; the library uses it to choose its seek mode.
			Picture picture = frameGrab.seekToSecondPrecise(seconds).getNativeFrame();
			if (picture == null) {
				return null;
			}
			BufferedImage image = AWTUtil.toBufferedImage(picture);
			int width = image.getWidth();
			int height = image.getHeight();
			int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
			return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			return null;
		}
	}

	public void release() {
		NIOUtils.closeQuietly(channel);
		channel = null;
		frameGrab = null;
	}
}
