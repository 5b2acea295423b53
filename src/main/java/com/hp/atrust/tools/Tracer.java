/*
 * Keeps one tracer for the whole application. It writes time-stamped, level-filtered diagnostic
 * lines to a print stream, which is stdout until setTraceFile opens a dated file in a directory
 * and purges older ones. Trace methods compare their level with traceLevel, write to traceStream,
 * and in console modes also echo through consolePrintln to stdout, optionally pausing a second.
 * Specialised methods dump system properties, files, folders, maps and CCCP traffic, cutting long
 * content short. handleError traces a failure and shows it in a Swing dialog whose kind follows
 * the exception type and severity, reaching the event thread in a way chosen by whether a visible
 * window exists.
 */
package com.hp.atrust.tools;

import com.hp.atrust.cccp.CccpRequest;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.crs.VersionInfo;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.dialogs.panels.FieldException;
import com.hp.atrust.explorer.CommonData;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Tracer {
    /**
     * Levels are ordered: a message of level lvl is written only when traceLevel is above NO_TRACE
     * and lvl <= traceLevel, so with traceLevel INFO (3) CCCP (2) output appears and DEBUG (4) is
     * dropped. SSL shares value 6 with PKCS11, so enabling one enables the other.
     */
    public static int NO_TRACE    = 0;
    public static int ERROR       = 1;
    public static int CCCP        = 2;
    public static int INFO        = 3;
    public static int DEBUG       = 4;	// info for developers
    public static int DEBUG_MORE  = 5;
    public static int PKCS11      = 6;
    public static int SSL         = 6;	// same as PKCS11
    public static int PKCS11_ALL  = 7;
    public static int PKCS11_TIME = 8;
    public static int PKCS11_POLL = 9;

    /**
     * Upper bound that setTraceLevel clamps to; it equals the highest level, PKCS11_POLL.
     */
    public static int MAX       = 9;
    
    /**
     * Modes only add output on top of traceStream, which trace and traceError always write. The
     * checks use >=, so MODE_SYSOUT, MODE_BOTH and MODE_WAIT all echo to stdout, and only
     * MODE_WAIT adds the one-second pause.
     */
    public static int MODE_FILE    = 1;	// trace to file
    public static int MODE_SYSOUT  = 2;	// trace to stdout
    public static int MODE_BOTH    = 3;
    public static int MODE_WAIT    = 4;	// sleep after each trace, to allow full output before hard crash
    
    /**
     * Used both to build new trace file names and to pick the files removeOldTraceFiles may
     * delete, so changing them leaves older files out of the purge.
     */
    public static String TRACE_PREFIX = "trace_";
    public static String TRACE_POSTFIX = ".txt";
    
	protected int traceLevel = INFO;
	protected int traceMode = MODE_FILE;
	protected boolean traceStack = false;
	/**
	 * Stays System.out until setTraceFile opens a file, and is set back to it when an open file is
	 * closed for replacement.
	 */
	protected PrintStream traceStream = System.out;
	/**
	 * Formats only the time of day; the date appears in the trace file name and in traceSysInfo
	 * output.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Non-null only while a trace file is open; kept so setTraceFile can close it before opening
	 * the next one.
	 */
	protected FileOutputStream traceFileStream = null;

	/**
	 * Created eagerly when the class loads; the private constructor makes getInstance the only
	 * access, so all callers share level, mode and stream.
	 */
	private static Tracer theTracer = new Tracer();
	
	public static Tracer getInstance() {
	    return theTracer;
	}
	
	private Tracer() {
	}
	
	/**
	 * Clamps instead of rejecting: -2 becomes NO_TRACE (0) and 12 becomes MAX (9).
	 */
	public void setTraceLevel(int tl) {
	    if (NO_TRACE > tl)
	        tl = NO_TRACE;
	    else if (tl > MAX)
	        tl = MAX;
	    traceLevel = tl;
	}
	
	public int getTraceLevel() {
	    return traceLevel;
	}

	/**
	 * Out-of-range modes are clamped into MODE_FILE..MODE_WAIT.
	 */
	public void setTraceMode(int tm) {
	    if (MODE_FILE > tm)
	        tm = MODE_FILE;
	    else if (MODE_WAIT < tm)
	        tm = MODE_WAIT;
	    traceMode = tm;
	}
	
	public int getTraceMode() {
	    return traceMode;
	}
	
	public void setTraceStack(boolean ts) {
	    traceStack = ts;
	}
	
	/**
	 * A null stream is ignored and the current one kept; a later setTraceFile replaces whatever is
	 * set here.
	 */
	public void setPrintStream(PrintStream out) {
	    if (null != out)
	        traceStream = out;
	}
	
	public PrintStream getPrintStream() {
	    return traceStream;
	}
	
	/**
	 * A null dir leaves everything unchanged. Otherwise the open file is closed, expired trace
	 * files are purged, and the file dir + trace_ + yyyyMMdd_HHmmss_ + ra + .txt is created. dir
	 * is joined without a separator, so it needs a trailing one. Any failure, including one in the
	 * purge, is rethrown as a CrsException carrying the localized msg_TraceFileError text, with
	 * traceStream left on System.out if the old file was already closed.
	 */
	public void setTraceFile(String dir, String ra, int purge) throws Exception {
	    try {
	        if (null != dir) {
    	        if (null != traceFileStream) {
    	            traceFileStream.close();
    	            traceFileStream = null;
    	            traceStream = System.out;
    	        }
                removeOldTraceFiles(new File(dir), purge);
	            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss_");
                String tf = dir + TRACE_PREFIX + df.format(new Date()) + ra + TRACE_POSTFIX;
    	        traceFileStream = new FileOutputStream(tf);
    	        traceStream = new PrintStream(traceFileStream);
	        }
	    } catch (Throwable t) {
	        throw new CrsException(ResourceBundle.getBundle("crs").getString("msg_TraceFileError")
	                               +"\n\n"+ t.getMessage());
	    }
	}

	public void traceStack() {
	    traceStack(DEBUG);
	}
	
	public void traceStack(int lvl) {
	    if (NO_TRACE < traceLevel && lvl <= traceLevel) {
            // The exception is created only to capture the current call stack; it is never thrown.
            Exception e = new Exception("Stack");
            e.printStackTrace(traceStream);
            if (traceMode >= MODE_SYSOUT)
                e.printStackTrace(System.out);
	    }
	}
	
	public void trace(String msg) {
		trace(DEBUG, msg);
	}

    /**
     * Encodes the text in the Cp850 code page and writes the raw bytes to stdout; any failure
     * falls back to println with the platform encoding.
     */
    static void consolePrintln(String s) {
        try {
            System.out.write(s.getBytes("Cp850"));
            System.out.println();
        } catch (Throwable t) {
            System.out.println(s);
        }
    }

    public void trace(int lvl, String msg) {
        if (NO_TRACE < traceLevel && lvl <= traceLevel)
            try {
                // Line format is HH:mm:ss [thread name] message.
                String logmsg = timeStamp() +" ["+Thread.currentThread().getName()+"] "+ msg;
                traceStream.println(logmsg);
                // With traceStack on, each traced line is followed by the stack of its caller,
                // printed from a throwaway Throwable.
                if (traceStack)
                    new Throwable().printStackTrace(traceStream);
                if (traceMode >= MODE_SYSOUT) {
                    consolePrintln(logmsg);
                    if (traceMode >= MODE_WAIT)
                        Thread.sleep(1000);
                }
            } catch (Throwable t) {
                // Failures while tracing, including an interrupted sleep, are printed to stdout
                // and never reach the caller.
                t.printStackTrace(System.out);
            }
    }
    
    private String timeStamp() {
        // SimpleDateFormat is not thread-safe and tracing may run on any thread, so formatting is
        // serialized on the shared instance.
        synchronized (dateFormat) {
            return dateFormat.format(new Date());
        }
    }

    public void traceSysInfo() {
        if (INFO <= traceLevel)
            try {
                trace(INFO, "System info");	// Just a trick to get date/time to stdout
                traceStream.println(new Date());
                Object[] about = VersionInfo.ABOUT_TEXT;
	            for (int i = 0; i < about.length; i++)
                     traceStream.println(about[i]);
                // Works on a clone, so masking proxy credentials with <set> does not alter the
                // live system properties.
                Properties prop = (Properties)System.getProperties().clone();
                if (prop.containsKey("https.proxyUser"))
                    prop.setProperty("https.proxyUser", "<set>");
                if (prop.containsKey("https.proxyPassword"))
                    prop.setProperty("https.proxyPassword", "<set>");
                if (prop.containsKey("http.proxyUser"))
                    prop.setProperty("http.proxyUser", "<set>");
                if (prop.containsKey("http.proxyPassword"))
                    prop.setProperty("http.proxyPassword", "<set>");
                prop.remove("");
                prop.remove("");
                prop.remove("");
                prop.list(traceStream);
                traceStream.println();
                // Properties.list shortens long values, so the class paths are printed again in
                // full.
                traceStream.println("java.class.path="+ prop.getProperty("java.class.path"));
                traceStream.println("sun.boot.class.path="+ prop.getProperty("sun.boot.class.path"));
                traceStream.println();
                
            } catch(Throwable t) {
                t.printStackTrace(traceStream);
            }
    }

	/** Trace the CMS information, for diagnostics */
    public void traceCmsInfo() {
        if (INFO <= traceLevel)
            try {
                CommonData cd = CommonData.getInstance();
                traceStream.println(cd.cms.toString());
                // Written without time stamp or thread name; echoed to stdout only in console
                // modes.
                if (traceMode >= MODE_SYSOUT)
                    consolePrintln(cd.cms.toString());
            } catch(Throwable t) {
                t.printStackTrace(traceStream);
            }
    }

    public void traceFile(String path) {
        if (INFO <= traceLevel)
            try {
                trace(INFO, path + ":");
                // Copies the file byte for byte in 1 KB chunks without decoding; read returns -1
                // at end of file, which ends the loop.
                FileInputStream is = new FileInputStream(path);
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) > 0)
                    traceStream.write(buf, 0, len);
                is.close();
                traceStream.println();
            } catch(Throwable t) {
                t.printStackTrace(traceStream);
            }
    }

    public void traceArray(String header, String[][] arr) {
        try {
            // Builds one INFO message and leaves level filtering to trace. For header H and rows
            // {{a,1,2},{b}} the text is H, then 1 a=(1,2) and 2 b=(), each line ending in CRLF. A
            // null array or an empty row throws, and the exception goes to the trace stream.
            StringBuffer sb = new StringBuffer(header + "\r\n");
            for (int i = 0; i < arr.length; i++) {
                sb.append((i+1) + " " + arr[i][0] + "=(");
                for (int k = 1; k < arr[i].length; k++)
                    sb.append((k > 1 ? "," : "") + arr[i][k]);
                sb.append(")\r\n");
            }
            trace(INFO, sb.toString());
        } catch(Throwable t) {
            t.printStackTrace(traceStream);
        }
    }
    
	public void traceFolder(String path) {
        if (INFO <= traceLevel)
            try {
                trace(INFO, path + ":");
                // File.list returns null when the path is not a readable directory; then only the
                // header and a blank line are written.
                String[] content = new File(path).list();
                if (null != content)
                    for (int i = 0; i < content.length; i++)
                        traceStream.println(content[i]);
                traceStream.println();
            } catch(Throwable t) {
                t.printStackTrace(traceStream);
            }
	}
	
	/**
	 * Joins entries as key=value pairs separated by &, in the map's iteration order; a value
	 * longer than 500 characters is replaced entirely by ... . Keys and values must be non-null
	 * Strings, otherwise the cast or null error reaches the caller. Example: {a=1, b=<600 chars>}
	 * gives a=1&b=... .
	 */
	public static String mapString(Map req) {
        Iterator it = req.keySet().iterator();
        StringBuffer buf = new StringBuffer();
        while (it.hasNext()) {
            String key = (String)it.next();
            String value = (String)req.get(key);
            // Read before appending so the & separator falls only between entries, never after the
            // last one.
            boolean hasNext = it.hasNext();
            buf.append(key); buf.append('=');
            if (value.length() > 500)
                buf.append("...");
            else
                buf.append(value);
            if (hasNext)
                buf.append('&');
        }
        return buf.toString();
	}
	
	/**
	 * Same format as mapString, but values over 800 characters keep their first 80 followed by ...
	 * . Output is level-filtered, carries no time stamp, and errors are caught and printed to the
	 * trace stream.
	 */
	public void traceMap(int lvl, Map req) {
        if (NO_TRACE < traceLevel && lvl <= traceLevel)
            try {
                Iterator it = req.keySet().iterator();
                StringBuffer buf = new StringBuffer();
                while (it.hasNext()) {
                    String key = (String)it.next();
                    String value = (String)req.get(key);
                    boolean hasNext = it.hasNext();
                    buf.append(key); buf.append('=');
                    if (value.length() > 800)
                        buf.append(value.substring(0, 80) + "...");
                    else
                        buf.append(value);
                    if (hasNext)
                        buf.append('&');
                }
                traceStream.println(buf);
                if (traceMode >= MODE_SYSOUT)
                    consolePrintln(buf.toString());
            } catch(Throwable t) {
                t.printStackTrace(traceStream);
            }
	}
	
    public void traceCccpRequest(CccpRequest req, long timeout) {
        if (CCCP <= traceLevel)
            try {
                String s;
                byte[] buf = req.getRequestBytes();
                // Requests over 100,000 bytes are shown as their first 1000 bytes decoded as UTF-8
                // plus ...; smaller ones are decoded whole.
                if (buf.length > 100*1000)
                    s = new String(buf, 0, 1000, "UTF-8") + "...";
                else
                    s = new String(buf, "UTF-8");
	            trace(CCCP,  "CCCP-Request(tmo="+timeout+") "+ s);
            } catch(Throwable t) {
                t.printStackTrace(traceStream);
            }
     }
    
    public void traceCccpResponse(String resp, boolean full) {
        if (CCCP <= traceLevel)
            try {
                // With full set the whole response is traced at DEBUG, so at traceLevel CCCP
                // nothing appears. Otherwise responses over 10,000 characters are cut to their
                // first 1000 and traced at CCCP.
                if (full || resp.length() <= 10000 )
                    trace(full ? DEBUG : CCCP,  "CCCP-Response "+ resp);
                else
                    trace(CCCP,  "CCCP-Response "+ resp.substring(0, 1000) + "...");
            } catch(Throwable t) {
                t.printStackTrace(traceStream);
            }
    }
    
	public void traceError(Throwable t) {
	    traceError(t, null);
	}
	
	public void traceError(Throwable t, String msg) {
	    // AlreadyHandledException is skipped at every level, and FieldException is never traced
	    // here; handleError traces the latter at DEBUG instead.
	    if (t instanceof AlreadyHandledException)
	        return;         // was already traced
		if (ERROR <= traceLevel && !(t instanceof FieldException))
			try {
				traceStream.print(timeStamp()); traceStream.print(" [");
				traceStream.print(Thread.currentThread().getName()); traceStream.print("] ");
				if (null != msg && 0 != msg.length())
				    traceStream.print(msg);
				// msg holds the exception's own message from here on, so the console line below
				// carries that message, not the caller's text.
				msg = t.getMessage();
				if (null != msg && 0 != msg.length())
				    traceStream.println(msg);
				t.printStackTrace(traceStream);
				if (traceMode >= MODE_SYSOUT) {
					consolePrintln(timeStamp() +' '+Thread.currentThread().getName()+' '+msg);
					t.printStackTrace(System.out);
		            if (traceMode >= MODE_WAIT)
		                Thread.sleep(1000);
				}
			} catch (Throwable tt) {
			    tt.printStackTrace(System.out);
			}
	}

    public void handleError(final Throwable t) {
        handleError(t, null);
    }
    
    public void handleError(final Throwable t, String msg) {
        if (t instanceof AlreadyHandledException)
            return;         // was already traced
        try {
            Splash.hide();	// with an error message on the screen: nicer
    		if (t instanceof FieldException)
    		    trace(DEBUG, t.getMessage());
            else
                traceError(t, msg);
            // Without caller text, the exception message is used; if that is empty, a localized
            // unknown-error text naming the class is used instead.
            if (null == msg)
		        msg = getMessage(t, false);
		    ResourceBundle resSE = ResourceBundle.getBundle("crs");
            // Connection failures get a localized not-connected prefix, separated from the message
            // by a line holding only a non-breaking space.
            if (t instanceof SocketException)
		        msg = resSE.getString("msg_NotConnectedError") +"\n\u00a0\n"+ msg;
            final String msg2 = msg;
            final Window win = getTopWindow();
    		final String title;
    		final int msgtyp;
            // A FieldException flagged as info, or a CrsException of severity 1, gives an
            // information dialog; severity 2 gives a warning; anything else gives an error.
            if ((t instanceof FieldException && ((FieldException)t).isInfo())
    		    || (t instanceof CrsException && 1 == ((CrsException)t).getSeverity())) {
    		    title = DialogText.INFORMATION_TITLE;
    		    msgtyp = JOptionPane.INFORMATION_MESSAGE;
    		} else if (t instanceof CrsException && 2 == ((CrsException)t).getSeverity() ) {
    		    title = DialogText.WARNING_TITLE;
    			msgtyp = JOptionPane.WARNING_MESSAGE;
            } else {
    		    title = DialogText.ERROR_TITLE;
    			msgtyp = JOptionPane.ERROR_MESSAGE;
    		}
            // Without a visible window wait for the dialog, otherwise queue it on the event thread
            Runnable r = new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(win, MessageFormat.getTextComponent(msg2), title, msgtyp);
                }
            };
            // invokeAndWait must not be called on the event thread itself, so there the dialog is
            // shown directly.
            if (null == win && SwingUtilities.isEventDispatchThread())
                r.run();
            else if (null == win)
                SwingUtilities.invokeAndWait(r);
            else
                SwingUtilities.invokeLater(r);
        } catch (Throwable tt) {
            tt.printStackTrace(System.out);
        }
    }
    
    /**
     * For an exception with no message, the class name is put into the msg_UnknownErrorX pattern,
     * and if the bundle lookup fails the bare class name is returned. With sysAdm set, a non-empty
     * message gets the contact-administrator line appended.
     */
    public String getMessage(Throwable t, boolean sysAdm) {
	    String msg = t.getMessage();
		if (null == msg || 0 == msg.length())
			try {
	    		msg = t.getClass().getName();
	            ResourceBundle resSignatoryExplorer = ResourceBundle.getBundle("crs");
	    		String pat = resSignatoryExplorer.getString("msg_UnknownErrorX");
	    		msg = MessageFormat.format(pat, new Object[]{msg});
			} catch (Throwable tt) {
			    traceError(tt);	// traceError mustn't use getMessage ;-)
			}
		else if (sysAdm) {
			try {
		        ResourceBundle resSignatoryExplorer = ResourceBundle.getBundle("crs");
		        msg += "\n"+ resSignatoryExplorer.getString("msg_PleaseContactSystemAdm");
			} catch (Throwable tt) {
			    traceError(tt);
			}
		}
        return msg;
	}
	
    /**
     * Walks the frames from the end of the array, takes the first visible one, then prefers its
     * last visible owned window; returns null when no frame is visible.
     */
    public static Window getTopWindow() {
        Window w = null;
        Frame[] frames = Frame.getFrames();
        if (null != frames)
            for (int i = frames.length-1; i >= 0; i--)
                if (frames[i].isVisible()) {
                    w = frames[i];
                    Window[] wins = frames[i].getOwnedWindows();
                    if (null != wins)
                       for (i = wins.length-1; i >= 0; i--)
                            if (wins[i].isVisible()) {
                                w = wins[i];
                                break;
                            }
                    break;
                }
        return w;
    }
    
    /** Delete all traces older than purge days */
    private void removeOldTraceFiles(File dir, int purge) {
        // phase 1: find files
        FilenameFilter filter = new FilenameFilter(){
            public boolean accept(File dir, String name) {
                return  name.startsWith(TRACE_PREFIX)
                        && name.endsWith(TRACE_POSTFIX);
            }
        };
        // listFiles returns null when dir is not a directory or cannot be read, and then nothing
        // is deleted.
        File[] lst = dir.listFiles(filter);
        if (null != lst && lst.length > 0) {
            // phase 2: delete expired files
            long deltaMillis = purge * 24L * 60L * 60L * 1000L;
            // Long arithmetic keeps the day-to-millisecond product from overflowing: purge 7 gives
            // 604,800,000 ms. Matching files modified before now minus that span are deleted, so
            // purge 0 removes every one older than the current instant and a negative value
            // removes all of them.
            long delBefore = System.currentTimeMillis() - deltaMillis;
            consolePrintln("Deleting trace files older than "+ purge +" days: "+ (new Date(delBefore)));
            for (int i = 0; i < lst.length; i++)
                if (lst[i].lastModified() < delBefore) {
                    consolePrintln("Deleting "+ lst[i].getName() +" from "+ (new Date(lst[i].lastModified())));
                    lst[i].delete();
                }
        }
    }

    /** Trace the content of an ImageStore object */
    public void traceImageStore(ImageStore imst) {
        // The store writes its own dump to the trace stream, so it follows the current file or
        // stdout choice and is not echoed in console modes.
        if (INFO <= traceLevel)
            try {
                trace(INFO, "ImageStore content:");
                imst.dump(traceStream);
                traceStream.println();
            } catch(Throwable t) {
                t.printStackTrace(traceStream);
            }
    }    
    
}
