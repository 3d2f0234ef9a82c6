/*
 * Builds thumbnails with Thumbnailator: a batch resize of a directory written next to the
 * originals, and one in-memory thumbnail from a URL or a local path.
 */
package forth.ri.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.name.Rename;

public class ImageMaker {
    
    /**
     * Every image file listed in sourceDir, but the thumbnails of an earlier run, is scaled to fit
     * within w by h and written in format beside its source, with a "thumbnail." name prefix.
     */
    public static void scaleImagesFromDirectory(String sourceDir, int w, int h, String format) throws IOException{      
        Thumbnails.of(new File(sourceDir).listFiles(f -> f.isFile() && !f.getName().startsWith("thumbnail.")
                && ImageIO.getImageReadersBySuffix(f.getName().replaceAll(".*\\.", "").toLowerCase()).hasNext()))
            .size(w, h)
            .outputFormat(format)
            .toFiles(Rename.PREFIX_DOT_THUMBNAIL);
    }
    
    public static BufferedImage generateThumb(String sourceFile, int w, int h) throws IOException {
    	
    	
        BufferedImage thumbnail;
        // try the source as a URL first, fall back to a local file path
        try {
        	thumbnail = Thumbnails.of(new URL(sourceFile))
	                            .size(w, h)
	                            .asBufferedImage();
        } catch(MalformedURLException e) {
        	thumbnail = Thumbnails.of(new File(sourceFile))
                    .size(w, h)
                    .asBufferedImage();
        }
    	
    	
        return thumbnail;
    }
}
