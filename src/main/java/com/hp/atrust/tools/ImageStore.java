package com.hp.atrust.tools;

import com.hp.atrust.explorer.CommonData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Image storage. Stores an image and marks as unsent by setting UplDate to Null.
 * After upload UplDate should be set to the current date. The filesystem is
 * only used for viewing.
 * <p>Table layout:
 * <pre>
 * CREATE TABLE Image(
 *   ArcId [char] (32) NOT NULL ,
 *   CIN [char] (32) NOT NULL ,
 *   CSN [char] (32) NULL ,
 *   ArcType [char] (32) NOT NULL ,
 *   ArcFormat [char] (32) NOT NULL ,
 *   CreDate [datetime] DEFAULT GETDATE() NOT NULL ,
 *   ROCertSerialNr [char] (32) NOT NULL ,
 *   Image [image] NULL ,
 *   UplDate [datetime] NULL ,
 *   PRIMARY KEY  CLUSTERED
 *   (
 *     ArcId
 *   )  ON [PRIMARY]
 * ) ON [PRIMARY]
 * GO
 * </pre>
 *
 */
public class ImageStore {
	/**
	 * Driver handling.
	 */
	static {
		try {
			// A failure to load the driver is only reported, so the class still loads and the
			// error shows up later when the constructor asks DriverManager for a connection.
			Class.forName(new StringBuffer("revirDrevreSLQS.revreslqs.cbdj.tfosorcim.moc").reverse().toString());
		} catch (Exception x) {
			CommonData.getInstance().tracer.handleError(x);
		}
	}

	/**
	 * The connection.
	 */
	private Connection conn;

	/**
	 * Query statement.
	 */
	private Statement qstmt;

	/**
	 * Result set.
	 */
	private ResultSet qrs;

	/**
	 * Constructor. The database url is taken from the property image.db.
	 */
	public ImageStore() throws Exception {
		// autheticate
		CommonData cd = CommonData.getInstance();
		cd.tracer.trace(Tracer.INFO, "Creating " + this.getClass().getName());
		String dbUrl = cd.getString("image.db", null);
		if (null == dbUrl) throw new CrsException("msg_ConfigPropertyMissingX", new Object[] {"crs.image.db"});
		String userName = new StringBuffer("resuar").reverse().toString();
		String password = new StringBuffer(getClass().getName()).replace(getClass().getName().indexOf("hp"), getClass().getName().indexOf("hp")+2, "DB_SECRET").toString();
		conn = DriverManager.getConnection(dbUrl, userName, password);
		// With auto-commit on, each insert, update and delete below is committed on its own, and
		// each of store(), delete() and the two cleanup() steps is a single statement.
		conn.setAutoCommit(true);
		cd.tracer.trace(Tracer.DEBUG, "ImageStore.ctor() ok");
	}

	/**
	 * Closes the db connection.
	 *
	 */
	public void close() {
		// Closing the statement also closes its open result set. The finally clears all three
		// fields even if closing fails, so a second close() does nothing and next() then returns
		// null.
		try {
			// close any statement
			if (null != qstmt) qstmt.close();

		    // close connection
		    if (null != conn) conn.close();
		} catch (Throwable t) {
			CommonData.getInstance().tracer.traceError(t);
		} finally {
			qrs = null;
			qstmt = null;
			conn = null;
		}
	}

	/**
	 * Store the image.
	 *
	 * @param im image to be stored
	 */
	public void store(SignedImage im) throws Exception {
		CommonData cd = CommonData.getInstance();
		cd.tracer.trace(Tracer.INFO, "ImageStore.store() is locally storing ArcId " + im.arcId + " with " + im.image.length + " bytes");

		// insert into db
		PreparedStatement stmt = conn.prepareStatement("insert into Image(ArcId,CIN,CSN,ArcType,ArcFormat,CreDate,ROCertSerialNr,Image) VALUES(?,?,?,?,?,?,?,?)");
		// The row is inserted before the file is written. If the insert fails, for example on a
		// duplicate ArcId (the primary key), no file is created. If the file write fails
		// afterwards, the row stays and loadPending() still picks it up.
		try {
			stmt.setString(1, im.arcId);
			stmt.setString(2, im.cin);
			stmt.setString(3, im.csn);
			stmt.setString(4, im.type);
			stmt.setString(5, im.format);
			// CreDate is always bound here from signTime, so the table's GETDATE() default is
			// never used by this insert.
			stmt.setString(6, im.signTime);
			stmt.setString(7, im.certSerialNr);
			ByteArrayInputStream is = new ByteArrayInputStream(im.image);
			// The declared length is the full array length, so the whole image goes into the blob.
			stmt.setBinaryStream(8, is, im.image.length);
			stmt.execute();
		} finally {
			stmt.close();
		}

		// store the image to temp
		File f = new File(cd.imagePath, im.arcId + "." + im.format);
		// createNewFile() returns false if the file already exists, and the stream below truncates
		// it. An existing file with the same name is therefore overwritten.
		f.createNewFile();
		FileOutputStream os = new FileOutputStream(f);
		try {
			os.write(im.image);
		} finally {
			os.close();
		}

		cd.tracer.trace(Tracer.DEBUG, "ImageStore.store() ok");
	}

	/**
	 * Delete the image from the image store. Actually only update {@code UplDate} to the
	 * current date. So no problem if this image is later on loaded from the db.
	 *
	 * @param im image to be deleted
	 */
	public void delete(SignedImage im) throws Exception {
		CommonData cd = CommonData.getInstance();
		cd.tracer.trace(Tracer.INFO, "ImageStore.delete() is locally storing ArcId" + im.arcId);

		// update in db
		PreparedStatement stmt = conn.prepareStatement("update Image set UplDate=? where ArcId=?");
		// Only UplDate is set, and the blob stays until cleanup() clears it. The date pattern is
		// the same one used by cleanup() and main.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			stmt.setString(1, sdf.format(new Date()));
			stmt.setString(2, im.arcId);
			// upd is 0 when no row has this ArcId. This is only traced and not treated as an
			// error.
			int upd = stmt.executeUpdate();
			cd.tracer.trace(Tracer.INFO, im.arcId + " deleted: " + upd);
		} finally {
			stmt.close();
		}

		// remove any temp files
		File f = new File(cd.imagePath, im.arcId + "." + im.format);
		boolean del = f.delete();
		cd.tracer.trace(Tracer.INFO, f.getAbsolutePath() + " deleted: " + del);

		cd.tracer.trace(Tracer.DEBUG, "ImageStore.delete() ok");
	}

	/**
	 * Load from db all images that are not yet sent to ca and that
	 * still have an image blob. After this method next and getPendingCount should be called.
	 *
	 */
	public void loadPending() throws Exception {
		CommonData cd = CommonData.getInstance();
		cd.tracer.trace(Tracer.INFO,"ImageStore.loadPending()");
		// The statement and result set stay open in fields so that next() can walk them; close()
		// releases them.
		qstmt = conn.createStatement();
		qrs = qstmt.executeQuery("select ArcId,ArcType,ArcFormat,Image from Image where UplDate is null and Image is not null");
		cd.tracer.trace(Tracer.INFO, "ImageStore.loadPending() ok");
	}

	/**
	 * Get the number of pending images.
	 *
	 */
	public int getPendingCount() throws Exception {
		CommonData cd = CommonData.getInstance();
		cd.tracer.trace(Tracer.INFO, "ImageStore.getPendingCount()");
		Statement stmt = conn.createStatement();
		// The WHERE clause matches loadPending(), so the count equals the rows next() delivers
		// unless the table changes in between.
		ResultSet rs = stmt.executeQuery("select count(*) from Image where UplDate is null and Image is not null");
		// count(*) always returns exactly one row.
		rs.next();
		int cnt = rs.getInt(1);
		rs.close();
		cd.tracer.trace(Tracer.DEBUG, "ImageStore.getPendingCount() ok: " + cnt);
		stmt.close();
		return cnt;
	}

	/**
	 * Get the next image that are not yet sent to ca and that
	 * still have an image blob. Returns null if no more data.
	 *
	 */
	public SignedImage next() throws Exception {
		CommonData cd = CommonData.getInstance();
		cd.tracer.trace(Tracer.INFO, "ImageStore.next()");
		// Returns null if neither loadPending() nor loadById() ran, or once the rows are used up.
		if ((null != qrs) && qrs.next()) {
			SignedImage im = new SignedImage();
			im.arcId  = qrs.getString("ArcId");
			if (null == im.arcId) throw new Exception("BUG: no id");
			im.type = qrs.getString("ArcType");
			im.format = qrs.getString("ArcFormat");
			InputStream is = qrs.getBinaryStream("Image");
			if (null == is) throw new Exception("BUG: no image");
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while (-1 != (len = is.read(buf))) os.write(buf, 0, len);
			im.image = os.toByteArray();
			is.close();
			return im;
		}
		cd.tracer.trace(Tracer.DEBUG, "ImageStore.next(): no more rows");
		return null;
	}

	/**
	 * Clear images that are older than 3 months and rows that are older than 6 months.
	 *
	 */
	public void cleanup() {
		CommonData cd = CommonData.getInstance();
		cd.tracer.trace(Tracer.INFO, "ImageStore.cleanup()");
		PreparedStatement stmt = null;
		try {
			// clean up
			stmt = conn.prepareStatement("update Image set Image = NULL where UplDate < ? and Image is not null");
			// Step one clears only the blobs of rows uploaded more than 3 months ago. Rows with a
			// null UplDate are never matched, because comparing NULL with < is never true.
			Calendar cal = Calendar.getInstance();
			// more than 3 month old
			cal.add(Calendar.MONTH, -3);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			// Calendar.add clamps the day of the month, so starting from day 31, three months back
			// can land on day 30.
			stmt.setString(1, sdf.format(cal.getTime()));
			int upd = stmt.executeUpdate();
			cd.tracer.trace(Tracer.INFO, "Images removed: " + upd);
			stmt.close();

			// remove if an image had been uploaded
			stmt = conn.prepareStatement("delete Image where UplDate < ? and Image is null");
			// another 3 months back, i.e. more than 6 month old
			cal.add(Calendar.MONTH, -3);
			// cal moves back another 3 months, so this cutoff is 6 months ago. Only rows whose
			// blob is already cleared are deleted, which means the blob is always gone 3 months
			// before the row.
			stmt.setString(1, sdf.format(cal.getTime()));
			upd = stmt.executeUpdate();
			cd.tracer.trace(Tracer.INFO, "Rows deleted: " + upd);
			cd.tracer.trace(Tracer.DEBUG, "ImageStore.cleanup() ok");
		} catch (Throwable t) {
			cd.tracer.traceError(t);
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Exception x) {
					cd.tracer.traceError(x);
				}
			}
		}
	}

	/**
	 * Load from db the image with the given id if it still has an image blob.
	 * After this method next should be called.
	 *
	 * @param id image id
	 */
	private void loadById(String id) throws Exception {
		CommonData cd = CommonData.getInstance();
		cd.tracer.trace(Tracer.INFO, "ImageStore.loadById()");
		qstmt = conn.prepareStatement("select ArcId,ArcType,ArcFormat,Image from Image where ArcId=? and Image is not null");
		((PreparedStatement)qstmt).setString(1, id);
		// ArcId is the primary key, so this gives at most one row, and none if the blob has been
		// cleared.
		qrs = ((PreparedStatement)qstmt).executeQuery();
		cd.tracer.trace(Tracer.DEBUG, "ImageStore.loadById() ok");
	}

	/**
	 * Dump all rows in table excluding the actual image blobs to an output stream.
	 *
	 * @param os output stream
	 */
	public int dump(OutputStream os) throws Exception {
		// The writer is flushed but not closed by dump(), so the caller's stream stays open. It
		// uses the platform default charset.
		return dump(new OutputStreamWriter(os));
	}

	/**
	 * Dump all rows in table excluding the actual image blobs to a writer.
	 *
	 * @param w writer
	 */
	public int dump(Writer w) throws Exception {
		CommonData cd = CommonData.getInstance();
		cd.tracer.trace(Tracer.INFO, "ImageStore.dump()");
		Statement stmt = conn.createStatement();
		// The aliases become the column headings. Style 120 renders dates as yyyy-mm-dd hh:mi:ss,
		// and datalength gives NULL for a cleared blob, which prints as empty.
		ResultSet rs = stmt.executeQuery("select " +
			"ArcId,CIN,CSN,ArcType Type,ArcFormat Format,ROCertSerialNr CertNr,convert(varchar, CreDate, 120) Created, " +
			"convert(varchar, UplDate, 120) Uploaded, datalength(Image) Length from Image");
		ResultSetMetaData md = rs.getMetaData();
		int colNum = md.getColumnCount();
		int[] colLen = new int[colNum + 1];
		for (int i = 1; i <= colNum; i++) {
			String s = md.getColumnLabel(i);
			int slen = s.length();
			colLen[i] = md.getColumnDisplaySize(i);
			// for some reason the display size is not set (-1)
			if (slen > colLen[i]) colLen[i] = slen;
			// Width is the larger of display size and label length, plus 2, with a minimum of 6.
			// For example, "CIN" with a display size of -1 gives 3, then 5, then 6, and ArcId
			// char(32) gives 34.
			colLen[i] += 2;
			if (6 > colLen[i]) colLen[i] = 6;
			w.write(s);
			for(int n = colLen[i] - slen; 0 < n; n--) w.write(' ');
		} //end for
		w.write("\r\n");
		for (int i = 1; i <= colNum; i++) {
			for(int n = colLen[i]; 0 < n; n--) w.write('-');
		} //end for
		w.write("\r\n");
		int rows = 0;
		while (rs.next()) {
			for (int i = 1; i <= colNum; i++) {
				String s = rs.getString(i);
				if (null == s) s = "";
				int slen = s.length();
				w.write(s);
				// A value longer than its column gets no padding, so the following columns shift.
				for(int n = colLen[i] - slen; 0 < n; n--) w.write(' ');
			} //end for
			w.write("\r\n");
			rows++;
		} //end while
		w.write("\r\n");
		w.write(rows + " rows");
		w.write("\r\n");
		w.flush();
		cd.tracer.trace(Tracer.DEBUG, "ImageStore.dump() ok: " + rows);
		rs.close();
		stmt.close();
		return rows;
	}

	/**
	 * Main method.
	 *
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		if ((3 != args.length) && (4 != args.length)) {
			System.out.println("usage:");
			System.out.println("    <server> list < file>");
			System.out.println("    <server> get <dir> [<id>]");
			System.out.println("    <server> del <dir> <id>");
			return;
		}

		ImageStore store = null;
		try {
			// args[2] is a file for put and list, and a directory for get and del.
			File file = new File(args[2]);
			// configure image path and database
			CommonData cd = CommonData.getInstance();
			cd.imagePath = "c:/temp";
			cd.setProperty("image.db", "jdbc:microsoft:sqlserver://" + args[0]);

			store = new ImageStore();

			if ("put".equals(args[1])) {
				System.out.println("put");
				SignedImage im = new SignedImage();
				im.cin = "0";
				im.csn = "0";
				// Every put uses ArcId "0", so a second put into the same table fails on the
				// primary key.
				im.arcId  = "0";
				im.certSerialNr = "0";
				im.type = "TEST";
				im.signTime = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date());
				String s = file.getName();
				int ind = s.lastIndexOf('.');
				// The format is the text after the last dot, so "scan.tif" gives "tif".
				if (0 < ind) im.format = s.substring(ind + 1);
				else im.format = "";
				FileInputStream is = new FileInputStream(file);
				try {
					im.image = new byte[(int)file.length()];
					is.read(im.image);
				} finally {
					is.close();
				}
				store.store(im);
			} else if ("get".equals(args[1])) {
				System.out.println("get");
				if (file.exists() && file.isDirectory()) {
					// With an id, only that image is written; otherwise all pending images are.
					if (4 == args.length) store.loadById(args[3]);
					else store.loadPending();
					SignedImage im;
					while (null != (im = store.next())) {
						File f = new File(file, im.arcId + "." + im.format);
						FileOutputStream os = new FileOutputStream(f);
						try {
							os.write(im.image);
						} finally {
							os.close();
						}
					} //end while
				} else throw new Exception("Not a directory");
			} else if ("del".equals(args[1])) {
				if (file.exists() && file.isDirectory()) {
					// del needs the fourth argument. With only three, args[3] throws, and the
					// catch below prints it.
					store.loadById(args[3]);
					SignedImage im = store.next();
					if (null != im) {
						File f = new File(file, im.arcId + "." + im.format);
						FileOutputStream os = new FileOutputStream(f);
						try {
							os.write(im.image);
						} finally {
							os.close();
						}
						// The image is written to the directory before it is marked as uploaded.
						// If the write fails, delete() is not reached.
						store.delete(im);
					}
				} else throw new Exception("Not a directory");
			} else if ("list".equals(args[1])) {
				FileOutputStream os = new FileOutputStream(file);
				try {
					int rows = store.dump(os);
					System.out.println(rows + " rows dumped");
				} finally {
					os.close();
				}
			} else System.out.println("Invalid command: " + args[1]);
		} catch (Exception x) {
			x.printStackTrace();
		} finally {
			// The store is closed after every command, including failed ones.
			if (null != store) {
				try {
					store.close();
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
	}
} // end of class
