package com.hp.atrust.explorer;

import com.hp.atrust.tools.Tracer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Card Reader Services Control Panel Help Browser
 */
public class Browser extends JDialog {

  // =============================  Attributes  ========================================

  /** The panel to display in the frame. */
  private BrowserPanel browserPanel;

  static private ResourceBundle resSE = ResourceBundle.getBundle("crs");

  // =============================  Constructors  ======================================

  /**
   * Class constructor for a dialog parent.
   *
   * @param parent   - Parent dialog.
   * @param panel    - Browser panel to display in frame.
   */
  private Browser(JDialog parent, BrowserPanel panel) {
    super(parent);
    init(panel);    //NLS_ENCODE
  }

  // --------------------=================================--------------------------
  /**
   * Class constructor for a frame.
   *
   * @param parent   - Parent frame.
   * @param panel    - Browser panel to display in frame.
   */
  private Browser(JFrame parent, BrowserPanel panel) {
    super(parent);
    init(panel);
  }

  // --------------------=================================--------------------------
  /**
   * Common initialization.
   * @param panel    - Browser panel to display in frame.
   */
  private void init(BrowserPanel panel) {
    this.browserPanel = panel;
    setTitle(resSE.getString("title_HelpBrowser"));                //NLS_ENCODE
    getContentPane().add(panel);
  }

  // ===============================  Methods  =========================================

  /**
   * Center this dialog in its parent.  If the parent is the desktop, center the
   *  dialog on the screen.
   */
  @Override
  public void show() {

    // Create the peer if needed.
    if (!isDisplayable()) {
      addNotify();
    }

    Rectangle screenSize = new Rectangle(getToolkit().getScreenSize());
    Dimension size = getPreferredSize();
    // Adjust the preferred size
    size.width = Math.min(size.width, screenSize.width);
    size.height = Math.min(size.height, screenSize.height);

    Component parent = getParent();
    Rectangle bounds = null;
    if (null!=parent)
      bounds = parent.getBounds();
    // A parent with zero width or height has not been laid out yet, so the screen is used to
    // centre on.
    if (null==bounds || 0==bounds.width || 0==bounds.height)
      bounds = screenSize;

    // Centre within the bounds, clamped so the dialog never starts off the top or left edge. With
    // a parent at x=100, width 800, and a dialog 650 wide, x = (800-650)/2+100 = 175.
    int x = Math.max((bounds.width  - size.width )/2 + bounds.x, 0);
    int y = Math.max((bounds.height - size.height)/2 + bounds.y, 0);

    // Set the bounds and then show.
    setBounds( x, y, size.width, size.height );
    super.show();
  }

  /**
   * Static method to start the browser.
   *
   * @param  parent         - The parent component.
   * @param  dynamicContext - The help context appended to the static one, or null.
   */
  static public void launch(Component parent, String dynamicContext) {

    CommonData d = CommonData.getInstance();
    Tracer t = Tracer.getInstance();
    try {
      // Get the correct start page URL
      URL help = d.helpUrl;
      URL contextUrl = help;
      // Help served over a network gets the static and then the dynamic context appended to its
      // file path, with a null dynamic context adding nothing. File and jar URLs, or help flagged
      // as local, open the plain help URL. The check is a substring test on "file jar".
      if (!d.helpLocal && -1 == "file jar".indexOf(help.getProtocol())) {//NLS_ENCODE
        contextUrl = new URL(help, help.getFile()+d.staticHelpContext+((null != dynamicContext) ? dynamicContext : ""));
      }

      // Launch a help browser
      BrowserPanel bp = new BrowserPanel(contextUrl);
      // The root window of the parent becomes the dialog's owner and decides which constructor is
      // used.
      Window rootFrame = (Window)SwingUtilities.getRoot(parent);
      Browser b = null;
      if (null != bp) {
        if (rootFrame instanceof JFrame) {
          b = new Browser((JFrame)rootFrame, bp);
        } else if (rootFrame instanceof JDialog) {
          b = new Browser((JDialog)rootFrame, bp);
        }
        // Show the Browser
        b.show();
      }
    } catch (Throwable tt) {
      // Every failure, including a bad context URL or a failed panel load, is passed to the tracer
      // and not rethrown.
      t.handleError(tt);
    }
  }
}
