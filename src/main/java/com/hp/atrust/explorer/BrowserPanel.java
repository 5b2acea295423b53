package com.hp.atrust.explorer;

import com.hp.atrust.bugfix.MBAJButton;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.HotKey;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.Tracer;
import com.hp.atrust.tools.WindowCloser;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.EmptyStackException;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Card Reader Services Control Panel Help Browser panel
 */
public class BrowserPanel extends JPanel  {
  // =============================  Attributes  ========================================
  // GUI components
  protected JEditorPane browserPane;
  //housekeeping
  protected Stack historyStack;
  protected JButton backButton;
  protected JButton indexButton;
  protected JButton closeButton;

  /** The start page URL */
  public final URL startPage = CommonData.getInstance().helpUrl;
  /** The current page URL */
  public URL currPage;

  private Tracer tracer = Tracer.getInstance();

  protected static ResourceBundle resSE = ResourceBundle.getBundle("crs");

  // =============================  Constructors  ======================================

  /**
   * Class constructor.
   *
   * @param  startUrl - The URL to parse and display.
   */
  public BrowserPanel(URL startUrl) throws Exception {
    super(new BorderLayout());
    this.currPage = startUrl;

    // Create the top panel - contains the navigation buttons.
    JPanel top = new JPanel();
    top.setBorder(new EmptyBorder(4,4,4,4));
    backButton = new MBAJButton(DialogText.BUTT_BACK);
    indexButton = new MBAJButton(DialogText.BUTT_INDEX);
    indexButton.addActionListener(new ActionListener () {
      public void actionPerformed(ActionEvent e) {
        goToStartPage();
      }
    });
    closeButton = new MBAJButton(DialogText.BUTT_CLOSE);
    closeButton.addActionListener(new WindowCloser(this));
    historyStack = new Stack();

    top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
    top.add(indexButton);
    top.add(Box.createHorizontalStrut(8));
    top.add(backButton);
    top.add(Box.createHorizontalStrut(8));
    top.add(closeButton);
    top.add(Box.createHorizontalGlue());

    BrowserListener listener = new BrowserListener();
    backButton.addActionListener(listener);
    add(top, BorderLayout.NORTH);

    // Create the center panel - A scroll pane containing a
    // JEditorPane.
    browserPane = new JEditorPane();
    browserPane.setEditable(false);
    browserPane.addHyperlinkListener(listener);
    JScrollPane center = new JScrollPane();
    center.getViewport().add(browserPane);
    add(center, BorderLayout.CENTER);

    // Disable the Back button until there is a history
    backButton.setEnabled(false);

    // The first page loads later on the event thread, after construction has finished.
    BrowserLoader loader = new BrowserLoader(currPage);
    SwingUtilities.invokeLater(loader);

    // Register the close hot key for this window
    HotKey.close(this);

    // Backspace browses back
    HotKey.add(this, KeyEvent.VK_BACK_SPACE, 0, listener);

  }

  class BrowserListener extends AbstractAction implements HyperlinkListener
  {
    public void actionPerformed(ActionEvent evt)
    {
      try
      {
        // Back pops the previous page and loads it. The peek then decides whether Back stays
        // enabled, and an already empty stack lands in the same catch.
        URL previous = (URL)historyStack.pop();
        BrowserLoader loader = new BrowserLoader(previous);
        SwingUtilities.invokeLater(loader);
        currPage = previous;
        // Throws if the history is now empty.
        previous = (URL)historyStack.peek();
      }
      catch (EmptyStackException e)
      {
        // Disable the back button if on the farthest back page.
        backButton.setEnabled(false);
      }
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      } else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      } else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        URL url = e.getURL();

        // Special handling is needed for pdf files.
        if (null == url) return;
        String filename = url.getFile();
        // The match is case-sensitive. PDFs open outside the pane, so they never enter the history
        // or change currPage.
        if (filename.endsWith(".pdf")) {
          (new PdfHandler(url)).start();

        } else {
          // Load the next page on the event thread.
          BrowserLoader loader = new BrowserLoader(url);
          SwingUtilities.invokeLater(loader);
          // The current page is pushed before currPage is replaced, so Back returns to it.
          historyStack.push(currPage);
          backButton.setEnabled(true);
          currPage = url;
        }
      }
    }
  }

  // ==========================================================================================
  private class PdfHandler extends Thread {
    private URL url = null;

    PdfHandler(URL url) {
      // The download and the external reader run off the event thread, so the browser stays
      // responsive.
      super("PdfHandlerThread");
      this.url = url;
    }

    public void run() {
      String filename = "?";                  //NLS_IGNORE
      String cachePath = "?";                 //NLS_IGNORE
      File file = null;

      try {
        // Cache locally.
        try {
          // Only the last path component is kept, so the cached file lands directly in the cache
          // directory.
          filename = new File(url.getFile()).getName();
          // The name is later placed inside a command line. A name with quotes, redirection
          // characters or a stray '%' is refused before anything is written.
          if (!isPlainFileName(filename)) {
            throw new CrsException("msg_NoHelpX", filename);  //NLS_ENCODE
          }
          CommonData common = CommonData.getInstance();
          cachePath = common.getString("help.cache", "%INSTALLDIR%/docs");  //NLS_ENCODE//NLS_IGNORE
          File cacheDir = new File(cachePath);
          if (!cacheDir.isDirectory()) {
            throw new CrsException("msg_DirMissingX", cachePath);  //NLS_ENCODE
          }
          file = new File(cachePath, filename);
          // Download to a tmp file, then rename, so that no reader ever
          // sees a partially written file.
          File tmpFile = new File(cachePath,  (new File(filename + ".tmp")).getName());  //NLS_IGNORE
          // An existing cached copy is reused as is and never downloaded again.
          synchronized (PdfHandler.class) {
          if (!file.exists()) {
            // Get the InputStream.
            Object content = null;
            try {
              content = url.getContent();
            } catch (Throwable t) {
              throw new CrsException("msg_NoHelpX", t.toString());  //NLS_ENCODE
            }
            if (!(content instanceof InputStream)) {
              throw new CrsException("msg_NoHelpX",
                  "Help Content is not an InputStream"
              );
            }
            InputStream in = (InputStream) content;
            FileOutputStream fos = null;
            try {
              fos = new FileOutputStream (tmpFile);
            } catch (FileNotFoundException fnf) {
              tracer.traceError(fnf);
              in.close();
              throw new CrsException("msg_DirNotWritableX", cachePath);//NLS_ENCODE
            }
            // Read the InputStream.
            try {
              Splash.show(SwingUtilities.getRootPane(BrowserPanel.this).getLayeredPane(), resSE.getString("msg_GettingHelpDoc"));  //NLS_ENCODE
              byte buf[] = new byte[4096];
              int n;
              while ((n = in.read(buf)) >= 0) fos.write(buf, 0, n);
              fos.close();
              // The rename happens only after the stream is closed, so the final name appears only
              // for a complete download.
              tmpFile.renameTo(file);
            } finally {
              Splash.hide();
              fos.close();
              in.close();
            }
          }
          }
        } catch (Throwable t) {
          tracer.traceError(t);
          // Any caching failure is reported with the file name and cache path, and the reader is
          // not started.
          throw new CrsException( "msg_ErrorCachingXXX",  //NLS_ENCODE
              new Object[] { filename, cachePath, t.getMessage() }
          );
        }
        // Start PDF reader.
        try {
          // Assemble the command that starts the PDF reader from the
          // configured template.
          CommonData common = CommonData.getInstance();
          // The default template quotes the cached file path. {0} receives the full cached file
          // path.
          String SCMD = common.getString("help.pdf.cmd", "cmd.exe /c \"{0}\"");    //NLS_ENCODE //NLS_IGNORE
          String cmd = MessageFormat.format(SCMD, new Object[] {file.toString()});
          tracer.trace(Tracer.DEBUG,"Starting " + cmd);       //NLS_ENCODE// DEBUG level trace
          Process process = Runtime.getRuntime().exec(cmd);
          // Blocks only this worker thread until the reader exits. The event thread keeps running.
          process.waitFor();
        } catch (Throwable t) {
          tracer.traceError(t);
          throw new CrsException( "msg_ErrorPdfViewingXXX",  //NLS_ENCODE
              new Object[] { filename, cachePath, t.getMessage() }
          );
        }
      } catch (Throwable t) {
        tracer.handleError(t);
      }
    }
  }
  // ==========================================================================================

  class BrowserLoader implements Runnable
  {
    protected URL m_Url;
    public BrowserLoader(URL url) { m_Url = url; }
    public void run() {
      try {
        // Runs on the event thread. On failure a warning is shown, but currPage and the history
        // have already moved to this URL.
        browserPane.setPage(m_Url);
      } catch (Throwable t){
        tracer.traceError(t);
        JOptionPane.showMessageDialog(BrowserPanel.this,
            MessageFormat.getTextComponent(
                new CrsException("msg_NoHelpX", t.toString()).getMessage()     //NLS_ENCODE
            ),
            DialogText.WARNING_TITLE,
            JOptionPane.WARNING_MESSAGE);
      }
    }
  }

  // ==========================  Getters / Setters / Modifiers  ====================

  public Dimension getPreferredSize() {
    // A fixed size, which Browser.show reduces to fit the screen.
    return new Dimension(650,600);
  }

  /**
   * Checks that a file name taken from a URL contains no command interpreter
   * syntax: no quotes or redirection characters, and '%' only as part of a
   * URL escape.
   */
  private static boolean isPlainFileName(String name) {
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if ("\"&|<>^".indexOf(c) >= 0) {  //NLS_IGNORE
        return false;
      }
      // '%' is accepted only as a two hex digit escape. "a%20b.pdf" passes, while "a%X%.pdf" and a
      // trailing "a%2" are refused.
      if (c == '%' && !(i + 2 < name.length()
          && Character.digit(name.charAt(i + 1), 16) >= 0
          && Character.digit(name.charAt(i + 2), 16) >= 0)) {
        return false;
      }
    }
    return true;
  }

  // ===============================  Methods  =========================================
  /**
   * Reset the browser back to start page.
   */
  protected void goToStartPage()
  {
    BrowserLoader loader = new BrowserLoader(startPage);
    SwingUtilities.invokeLater(loader);
    currPage = startPage;
    // Index starts a fresh history, so Back is disabled until the next link.
    historyStack.clear();
    backButton.setEnabled(false);
  }
}
