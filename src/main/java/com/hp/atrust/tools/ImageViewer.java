package com.hp.atrust.tools;

import com.hp.atrust.commonRes.ImageName;
import com.hp.atrust.explorer.CommonData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;

/**
 * Actually executes the LEAD viewer and keeps track of the current
 * displayed image.
 *
 */
public class ImageViewer {
    /**
     * The "crs" bundle is loaded when the class is first used; if it is missing, class
     * initialisation fails.
     */
    private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

    private CommonData commonData = CommonData.getInstance();

	/**
	 * The temporary created image file.
	 *
	 */
	private File tempFile = null;

	/**
	 * The temporary created viewer instance directory.
	 */
	private File newDir = null;

	/**
	 * The filename of the image that is being viewed.
	 *
	 */
	private String viewFilename = null;

	/**
	 * Actually image properties.
	 */
	private SignedImage img = null;

	/**
	 * Delete temporary files.
	 */
	private final boolean del = commonData.getBool("images.delete", true);

	/**
	 * Create a temporary file for an image.
	 */
	private String createTempFile() throws Exception {
		// extract to temp file
		OutputStream os = null;
		// creat new instance directory
		newDir = File.createTempFile("SCAN", "");
		// createTempFile() only reserves a unique name, which is then replaced by a directory, so
		// each viewer gets its own directory.
		newDir.delete();
		newDir.mkdir();
		// delete automatically when the VM exits
		newDir.deleteOnExit();
		// create the temp file
		String name = String.valueOf(hashCode()) + '.' + img.format;
		tempFile = new File(newDir, name);
		// deleteOnExit runs in reverse registration order, so the file is removed before its
		// directory, which must be empty to be deleted.
		if (del) tempFile.deleteOnExit();
		os = new FileOutputStream(tempFile);
		try {
			os.write(img.image);
		} finally {
			os.close();
		}
		return tempFile.getAbsolutePath();
	}

	/**
	 * Delete the viewer and the image file.
	 */
	private void deleteTempFile() {
		try {
			// Errors from deletion are ignored, and both fields are reset regardless.
			tempFile.delete();
			newDir.delete();
		} catch (Throwable e) {
		}
		tempFile = null;
		newDir = null;
	}

	/**
	 * Set the image to be viewed.
	 *
	 */
	public void set(SignedImage img) {
		try {
			this.img = img;
			viewFilename = createTempFile();
		} catch (Throwable t) {
			commonData.tracer.handleError(t);
			cleanup();
		}
	}

	/**
	 * If del=true cleans up the ImageViewer deleting temporary files that
	 * may not have been deleted by the Java VM. Clears all internal data.
	 */
	public void cleanup() {
		if (del) deleteTempFile();
		viewFilename = null;
		img = null;
	}

	/**
	 * View the current image. If no more temporary resources are available,
	 * cleanup will be called.
	 */
	public void view() {
		if ((null == viewFilename) || (null == img)) return;
		try {
			String titleformat = "title_ImageViewerXXX";
			// A null csn, or one ending in "0", selects the "new" title.
			if ((null == img.csn) || img.csn.endsWith("0")) titleformat = "title_ImageViewerNewX";
			String title = MessageFormat.format(resSE.getString(titleformat), new Object[] {ImageName.name(img.type), img.cin, img.csn });
			String viewCmd = commonData.getString("scan.view.cmd", "\"%INSTALLDIR%/rascan/leadview.exe\" {0} /T=\"{1}\" /P=C {2}");
			// Only IM02 supplies the third argument {2}, adding the extra viewer switches.
			if ("IM02".equals(img.type)) viewCmd = MessageFormat.format(viewCmd, new Object[] { viewFilename, title, "/D /W=\"sigcenter\"" });
			else viewCmd = MessageFormat.format(viewCmd, new Object[] { viewFilename, title, "" });

			commonData.tracer.trace(viewCmd);
			Runtime runtime = Runtime.getRuntime();
			// must be synchronized otherwise when multiple files are viewed the temp dir could delete to early
			Process p = runtime.exec(viewCmd);
			// This waits for the viewer to exit before cleanup() deletes the file it reads.
			p.waitFor();
		} catch (Throwable t) {
			commonData.tracer.handleError(t);
		} finally {
			// cleanup() runs after every view, so set() must be called again before the next
			// view().
			cleanup();
		}
	}

} // end of class
