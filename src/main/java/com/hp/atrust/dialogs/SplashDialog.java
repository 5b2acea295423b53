package com.hp.atrust.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

class SplashDialog  extends JDialog {

    /**
     * Resolved when the class loads, so a missing "crs" bundle or key makes the class fail to
     * initialize.
     */
    protected static final String INFORMATION_TITLE =
            ResourceBundle.getBundle("crs").getString("title_Information");

    /** Define the text background color */
    protected static final Color txtBackground = Color.white;

    /** Define the text foreground color */
    protected static final Color txtForeground = UIManager.getColor("Label.foreground");

    /** Define the text font */
    protected static final Font txtFont = UIManager.getFont("Label.font");

    /** Define the TextArea control to hold the text in the dialog */
    protected JTextArea jlbMessage = new JTextArea();

    /** Define the Label control to hold the progress animation icon */
    protected JLabel jlbIcon = null;

    /** Where to position the dialog if center() is called */
    protected boolean offCenter = false;

    /**
     * Initializes the data members and control of the dialog.
     *
     * @param progressBar if true the form display a progress animation
     */
    protected void init(boolean progressBar) {
        // The close button does nothing; the caller has to hide or dispose the dialog.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);

        // Define the icon control
        if (progressBar) {
            // The image must be on the classpath under /images.
            ImageIcon iconAnim = new ImageIcon(
                    this.getClass().getResource("/images/busy.gif"));
            jlbIcon = new JLabel();
            jlbIcon.setIcon(iconAnim);
        }

        // Define the text area control
        jlbMessage.setBackground(txtBackground);
        jlbMessage.setForeground(txtForeground);
        jlbMessage.setFont(txtFont);
        jlbMessage.setDisabledTextColor(txtForeground);
        // Disabled makes the text read-only. The disabled text color set above keeps it drawn in
        // the normal label color.
        jlbMessage.setEnabled(false); // make it read-only

        // Add the control to the GridBagLayout

        Container p = getContentPane();
        p.setLayout(new GridBagLayout());
        p.setBackground(txtBackground);


        if (null != jlbIcon) {
            GridBagConstraints constr1 = new GridBagConstraints();
            constr1.gridx = 0;
            constr1.gridy = 0;
            constr1.anchor = GridBagConstraints.NORTH;
            constr1.insets = new Insets(8,8,20,0);
            p.add(jlbIcon, constr1);
        }

        GridBagConstraints constr2 = new GridBagConstraints();
        constr2.gridx = 1;
        constr2.gridy = 0;
        constr2.anchor = GridBagConstraints.CENTER;
        constr2.insets = new Insets(8,8,20,8);
        p.add(jlbMessage, constr2);

        pack();
        center();
    }

    SplashDialog(Frame f, String msg, boolean progressBar, boolean offCenter) {
        super(f, INFORMATION_TITLE, true);
        // The text is set before init() so that pack() sizes the dialog to the message.
        jlbMessage.setText(msg);
        this.offCenter = offCenter;
        init(progressBar);
    }

    SplashDialog(Dialog d, String msg, boolean progressBar, boolean offCenter) {
        super(d, INFORMATION_TITLE, true);
        jlbMessage.setText(msg);
        this.offCenter = offCenter;
        init(progressBar);
    }

    public void setText(String msg) {
        jlbMessage.setText(msg);

        //
        // This forces the dialog to resize to accomidate
        // all the text of the new text string.
        //
        center();
        // center() has just taken the preferred size of the new text, so the controls are laid out
        // again inside the new bounds.
        this.getLayout().layoutContainer(this);
    }

    /**
    * Center the dialog on its parent, or on the screen if the parent
    * has no usable bounds. If offCenter is set, the dialog is placed
    * around the upper-left quarter of the screen instead.
    */
    protected void center() {
        // Screen size
        Rectangle screenSize = new Rectangle(getToolkit().getScreenSize());

        // Compute preferred size to avoid tiny dialogs
        Dimension d = getPreferredSize();
        // The minimum of 220x120 is applied first and the screen cap second, so on a smaller
        // screen the screen size wins.
        if (220  >  d.width) {
            d.width = 220;
        }
        if (120  >  d.height) {
            d.height = 120;
        }
        // Dialog cannot be larger than screen
        d.width = Math.min(d.width, screenSize.width);
        d.height = Math.min(d.height, screenSize.height);

        int x = 0;
        int y = 0;
        // Check positionning
        if (offCenter) {
            x = (screenSize.width / 4) - (d.width / 2);
            y = (screenSize.height / 4) - (d.height / 2);
        } else {
            // Center on parent
            Component parent = this.getParent();
            Rectangle r = null;
            if (null != parent) {
                r = parent.getBounds(); 
            }
            // A parent of zero size, or one whose x lies beyond the screen width, falls back to
            // centering on the whole screen.
            if (null == r || 0 == r.width || 0 == r.height || r.x >= screenSize.width)  {
                // Center on screen
                r = screenSize;
            }
            // Compute position.
            x = ((r.width - d.width) / 2) + r.x;
            y = ((r.height - d.height) / 2) + r.y;
        }
        // Clamping keeps the top-left corner on screen. With offCenter on a 1024-wide screen and a
        // 600-wide dialog, x is 256 - 300 = -44, so it becomes 0.
        setBounds(Math.max(x, 0), Math.max(y, 0), d.width, d.height);
    }
}
