/*
 * Scales images with Thumbnailator: either every file in a directory, written to disk as JPEG
 * thumbnails, or a single local or remote image returned in memory.
 */
package forth.ri.tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.name.Rename;

public class ImageMaker {

		/***
		 * Function to scale images according to the supplied width and height
		 */
	  public static void scaleImagesFromDirectory(String sourceDir, int w, int h)
		throws IOException
		{
	     File source = new File(sourceDir);
	     // Every image file that listFiles returns, but the thumbnails of an earlier run, is scaled
	     // to fit within w by h and saved beside its source, with a thumbnail. prefix on its name.
	     Thumbnails.of(source.listFiles(f -> f.isFile() && !f.getName().startsWith("thumbnail.")
	             && ImageIO.getImageReadersBySuffix(f.getName().replaceAll(".*\\.", "").toLowerCase()).hasNext()))
	     .size(w, h)
	     .outputFormat("jpg")
	     .toFiles(Rename.PREFIX_DOT_THUMBNAIL);
	    }


		/**
		 * Function to create a thumbnail for a local or remote image file
		 */
	  /**
	   *
	   * @param sourceImage  File path or URL
	   * @param w scale width
	   * @param h scale height
	   * @return BufferedImage
	   * @throws IOException
	   */
	  public static BufferedImage generateThumb(String sourceImage, int w, int h)
	  	throws IOException
	 		{
	 			BufferedImage thumbnail = null;
	 			Thumbnails.of(new File(sourceImage));

				// The source is tried as a URL first. A string without a valid scheme, such as a
				// plain path, throws MalformedURLException and is then read as a file.
				try {
					thumbnail = Thumbnails.of(new URL(sourceImage))
					.size(w, h)
					.asBufferedImage();
				}
				catch (MalformedURLException ex){
					thumbnail = Thumbnails.of(new File(sourceImage))
					.size(w, h)
				 	.asBufferedImage();
				}

	 			return thumbnail;
	    }
}
