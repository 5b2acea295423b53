/*
 * Runs the external scanner program configured in CommonData and returns the images it wrote.
 * scanImages gives the program a fresh temporary directory, the action, cin and csn, and waits for
 * it to exit. It then reads every file in that directory into a SignedImage, taking type, cin, csn
 * and format from the file name. The directory is deleted in a finally block, so it is removed
 * even when the scan or the reading fails.
 */
package com.hp.atrust.tools;

import com.hp.atrust.common.StringFormat;
import com.hp.atrust.explorer.CommonData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ResourceBundle;

/** Simple access to the external scanner application to scan various images.
*/
public class ScannerWrapper
{
	private static ResourceBundle resSignatoryExplorer =
		ResourceBundle.getBundle ("crs");

	/**
	 * These action codes are passed to the scanner command as its second argument.
	 */
	public static final String ACTION_PICK_UP = "PICKUP";
	public static final String ACTION_PICK_UP_ID = "PICKUPID";
	public static final String ACTION_PICK_UP_CONTRACT = "PICKUPPF";
	public static final String ACTION_REVOKE = "REVOKE";

	/** Starts the configured scanner application for the given scanAction
	* and reads in the images it writes into a temporary directory.
	*/
	public SignedImage[] scanImages(String cin, String csn, String scanAction)
	throws Exception
	{
		File tmpDir = createTmpDir();
		try
		{
			// The configured pattern gets {0} the temporary directory, {1} the action, {2} cin and
			// {3} csn zero-padded to width 4.
			String cmd=java.text.MessageFormat.format(
				CommonData.getInstance().cmdScanAppl,
				new Object[]
				{
					tmpDir.getPath(),
					scanAction,
					cin,
					StringFormat.padZeroes(csn,4)
				});
			Runtime runtime = Runtime.getRuntime ();
			Process p = runtime.exec(cmd);
			// Standard input is closed and both output streams are drained before waitFor, so the
			// child neither waits for input nor stalls on a full pipe.
			p.getOutputStream().close();
			drain(p.getInputStream());
			drain(p.getErrorStream());

			int pret = p.waitFor();
			// Only exit code 1 counts as success; any other code, 0 included, becomes a localized
			// error that shows the code.
			if (1 != pret)
			{
				String error = java.text.MessageFormat.format(
					resSignatoryExplorer.getString ("msg_RAScannerError"),
					new Object[] {new Integer(pret).toString()	});

				throw new Exception(error);
			}
			return readImages(tmpDir);
		}
		finally
		{
			deleteTmpDir(tmpDir);
		}
	}

	protected SignedImage[] readImages(File imageDir)
	throws Exception
	{
		String[] files = imageDir.list();
		if (null == files || 0 == files.length)
		{
			throw new Exception(
				resSignatoryExplorer.getString ("msg_NoImagesScanned"));
		}

		SignedImage[] images = new SignedImage[files.length];
		for (int i=0; i<files.length; i+=1)
		{
			images[i] = new SignedImage();

			// Check the filename format
			int len = files[i].length();
			int last = files[i].lastIndexOf('.');
			// Names must be laid out like "ABCD_123456789012_0001.jpg": '_' at 4 and 17, the last
			// '.' at 22, and at least one format character after it. That example gives type
			// "ABCD", cin "123456789012", csn "0001" and format "jpg".
			if (22 != last ||
				'_' != files[i].charAt(4) ||
				'_' != files[i].charAt(17) ||
				24 > len)
			{
				throw new Exception("Missformed name of temporary image file: " +
					imageDir.getPath() + '/' + files[i]);
			}

			images[i].type = files[i].substring(0, 4);
			images[i].cin = files[i].substring(5, 17);
			images[i].csn = files[i].substring(18, 22);
			images[i].format = files[i].substring(23, len);

			// Check the field lengths and type
			if (!StringFormat.isAllUpperCase(images[i].type.substring(0,2)) ||
				!StringFormat.isAllDigits(images[i].cin) ||
				!StringFormat.isAllDigits(images[i].csn))
			{
				throw new Exception("Missformed name of temporary image file: " +
					imageDir.getPath() + '/' + files[i]);
			}

			// Read in the image
			File file = new File(imageDir, files[i]);
			int fileSize = (int) file.length();
			InputStream is = new FileInputStream(file);
			images[i].image = new byte[fileSize];
			// A single read may return fewer bytes than asked, so reading repeats until fileSize
			// bytes are filled.
			for (int j=0; j<fileSize; j+=is.read(images[i].image, j, fileSize-j));
			is.close();
		}

		return images;
	}

	/**
	 * Reads a stream of a started process to its end on a daemon thread and closes it, so that the
	 * process never blocks on a full pipe.
	 */
	public static void drain(final InputStream in)
	{
		Thread t = new Thread("ProcessOutput")
		{
			public void run()
			{
				try
				{
					byte[] buf = new byte[1024];
					while (in.read(buf) != -1);
				}
				catch (java.io.IOException e)
				{
				}
				finally
				{
					try { in.close(); } catch (java.io.IOException e) {}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	protected File createTmpDir() throws Exception
	{
		// createTempFile reserves a unique name, which is then deleted and recreated as a
		// directory.
		File newDir = File.createTempFile("SCAN", "");
		newDir.delete();
		if (newDir.mkdir())
		{
			newDir.deleteOnExit();
			return newDir;
		}

		throw new Exception("Couldn't create temporary directory: " +
			newDir.getPath());
	}

	protected boolean deleteTmpDir(File dir)
	{
		if (dir.isDirectory())
		{
			String[] childs = dir.list();
			// Children are deleted first because File.delete fails on a directory that is not
			// empty.
			for (int i=0; i<childs.length; i+=1)
			{
				deleteTmpDir(new File(dir.getPath(), childs[i]));
			}
		}
		return dir.delete();
	}
}
