package com.cylalin;

import com.cylalin.constants.VRConstants;
import com.cylalin.util.Utils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.scale.AWTUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Course files as the tests need them: a 12 s video at 1 fps whose frames
 * grow lighter each second, an audio file, a 48x27 preview, the course XML with
 * the given mile markers (seconds) and a description.
 */
public class CourseFixtures implements VRConstants {

	/** VRConstants is computed once, from the first test's storage: empty it for each test. */
	public static void clear() {
		// Removes the whole runner folder, then recreates the Extract path so each test starts
		// with an empty library.
		Utils.recursiveDelete(new File(CONST_VIRTUAL_RUNNER_FOLDER));
		new File(CONST_VIDEO_STOREAGE_PATH).mkdirs();
	}

	/** The course folder as the Video Library leaves it: Extract/<name>/<name>.<ext>. */
	public static File install(String name, int... markers) throws Exception {
		File folder = new File(CONST_VIDEO_STOREAGE_PATH, name);
		writeFiles(folder, name, name, markers);
		return folder;
	}

	/** <dir>/<name>.oir: a zip of the folder <name>/ whose files have other names. */
	public static File archive(File dir, String name, int... markers) throws Exception {
		File folder = new File(Files.createTempDirectory("course").toFile(), name);
		// Inside the archive the files are named course.*, so extraction must rename them to
		// <name>.*.
		writeFiles(folder, name, "course", markers);
		dir.mkdirs();
		File archive = new File(dir, name + ".oir");
		new ZipFile(archive).addFolder(folder, new ZipParameters());
		return archive;
	}

	private static void writeFiles(File folder, String name, String fileName,
			int... markers) throws Exception {
		folder.mkdirs();
		AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(
				new File(folder, fileName + ".m4v"), 1);
		for (int s = 0; s < 12; s++) {
			// Frame s has grey s × 20, from 0 to 220, so a snapshot's grey tells its second: grey
			// 100 is second 5.
			encoder.encodeImage(image(32, 32, s * 20));
		}
		encoder.finish();
		ImageIO.write(image(48, 27, 200), "jpg", new File(folder, fileName + ".jpg"));
		// The audio file holds only the three bytes "ID3".
		write(new File(folder, fileName + ".mp3"), "ID3");
		StringBuilder xml = new StringBuilder("<video><name>" + name
				+ " Course</name><totalSize>1</totalSize><totalDuration>12</totalDuration>"
				+ "<audioTrack>" + name + ".mp3</audioTrack><videoCalibration>1.5</videoCalibration>"
				+ "<totalDistance>" + (markers.length - 1) + "</totalDistance>");
		for (int marker : markers) {
			xml.append("<mileMarker>").append(marker).append("</mileMarker>");
		}
		write(new File(folder, fileName + ".xml"), xml + "</video>");
		write(new File(folder, fileName + ".txt"), "About " + name);
	}

	private static BufferedImage image(int width, int height, int grey) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(new Color(grey, grey, grey));
		graphics.fillRect(0, 0, width, height);
		return image;
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The grey level of an image file's centre pixel. */
	public static int greyOf(File image) throws Exception {
		return greyOf(ImageIO.read(image));
	}

	/** The grey level of frame number <second> of the installed course's video. */
	public static int frameGrey(String name, int second) throws Exception {
		// Frame number and second coincide because the video runs at 1 fps.
		return greyOf(AWTUtil.toBufferedImage(FrameGrab.getFrameFromFile(
				new File(Utils.getCompleteFilePath(name, 1)), second)));
	}

	private static int greyOf(BufferedImage image) {
		// For a grey pixel all channels are equal, so green alone gives the level; lossy encoding
		// can shift it slightly.
		return new Color(image.getRGB(image.getWidth() / 2, image.getHeight() / 2)).getGreen();
	}
}
