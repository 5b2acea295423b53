package com.hp.atrust.commonRes;

import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.Tracer;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Extracts the image name for specific image numbers. This should unified all services
 * using the images. Here the images get nice names instead of IMxx.
 * Simultaneously all data from any source to or from the smart card have a unified image-name=IMxx.
 *  */
public class ImageName {
	/**
	 * Both the bundle and the CommonData instance are captured once, at class initialization.
	 */
	private static ResourceBundle resSE = ResourceBundle.getBundle("crs");
	private static CommonData commonData = CommonData.getInstance();
	
	/**
	 * Returns the fix unique common def. for the image, in 'IMxx' format.
	 * @param nr The image number
	 * @return The fix defined image name, like IM07.
	 */
	public static String id(int nr) {
		// Zero-padding applies only below 10. For example, 7 gives "IM07", 12 gives "IM12", 123
		// gives "IM123", and -5 gives "IM0-5".
		return "IM"+((nr<10)?"0":"")+String.valueOf(nr);
	}
	
	/**
	 * Returns a representative name for the image od image-number nr.
	 * @param nr The image number
	 * @return The name of the image, suitable for tooltips, related to nr adapted to the current language.
	 */
	public static String name(int nr) {
		try {
			String imageID = id(nr);
			// A "scan.image." entry from CommonData takes precedence over the bundle text.
			String imageName = commonData.getString("scan.image."+imageID, null);
			if (imageName != null) {
				return imageName;
			}
			return resSE.getString("title_Image_"+imageID);
		}
		catch (MissingResourceException x) {
			commonData.tracer.trace(Tracer.INFO, x.getMessage());
			// The fallback uses the raw number, not the padded id, e.g. "… 7". If "title_Image" is
			// missing too, this call throws.
			return resSE.getString("title_Image")+" "+nr;
		}
	}
	
	/**
	 * Returns a representative name for the image namedID.
	 * @param namedID The image identifier, like IM07
	 * @return The name of the image, suitable for tooltips, context string. adapted to the current language.
	 */
	public static String name(String namedID) {
		try {
			// Same lookup order as name(int), keyed directly by the given identifier.
			String imageName = commonData.getString("scan.image."+namedID, null);
			if (imageName != null) {
				return imageName;
			}
			return resSE.getString("title_Image_"+namedID);
		}
		catch (MissingResourceException x) {
			commonData.tracer.trace(Tracer.INFO, x.getMessage());
			return resSE.getString("title_Image")+" "+namedID;
		}
	}
	
	
	/**
	 * Returns a representative name for the scan target id.
	 * @param id The scan target identifier
	 * @return The name of the scan target adapted to the current language, or the default one if none is defined.
	 */
	public static String target(String id) {
		try {
			String targetName = commonData.getString("scan.target."+id, null);
			if (targetName != null) {
				return targetName;
			}
			return resSE.getString("title_ScanRegImages_"+id);
		}
		catch (MissingResourceException e) {
			// Unlike name(), a missing key is not traced. The DEFAULT text must exist, or this
			// call throws.
			return resSE.getString("title_ScanRegImages_DEFAULT");
		}
	}	
}
