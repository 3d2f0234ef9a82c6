/*
 * Job J27: scaled images from a folder, a local path and a file: URL.
 */
package forth.ri.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageMakerTest {

	@TempDir
	Path dir;

	/**
	 * Writes a blank RGB image in the format named after the first dot: wide.png as png, tall.jpg
	 * as jpg.
	 */
	private File image(String name, int w, int h) throws Exception {
		File f = dir.resolve(name).toFile();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), name.substring(name.indexOf('.') + 1), f);
		return f;
	}

	@Test
	void scalesEveryImageOfAFolder() throws Exception {
		image("wide.png", 200, 100);
		image("tall.jpg", 100, 200);
		// Each image is fitted into 50×50 keeping its shape: 200×100 becomes 50×25 and 100×200
		// becomes 25×50, each saved under thumbnail. plus the source name.
		ImageMaker.scaleImagesFromDirectory(dir.toString(), 50, 50, "png");
		BufferedImage wide = ImageIO.read(dir.resolve("thumbnail.wide.png").toFile());
		assertEquals(50, wide.getWidth());
		assertEquals(25, wide.getHeight());
		// The tall thumbnail is matched by prefix, leaving its extension open.
		File[] tall = dir.toFile().listFiles((d, n) -> n.startsWith("thumbnail.tall."));
		assertEquals(1, tall.length);
		BufferedImage t = ImageIO.read(tall[0]);
		assertEquals(25, t.getWidth());
		assertEquals(50, t.getHeight());
	}

	@Test
	void generatesThumbFromPathAndURL() throws Exception {
		File f = image("pic.png", 120, 60);
		// 120×60 fitted into 40×40 gives 40×20, whether the image is read from a path or from a
		// file: URL.
		assertEquals(40, ImageMaker.generateThumb(f.getPath(), 40, 40).getWidth());
		BufferedImage fromURL = ImageMaker.generateThumb(f.toURI().toURL().toString(), 40, 40);
		assertEquals(40, fromURL.getWidth());
		assertEquals(20, fromURL.getHeight());
	}
}
