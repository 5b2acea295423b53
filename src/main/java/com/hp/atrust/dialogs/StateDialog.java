/*
 * Builds a modal dialog around an ATrustStatePanel and gives it a button row that fits the panel's
 * type and state. init picks the buttons: a panel implementing StateDialogButtonProvider supplies
 * its own, otherwise the panel class selects one of the get...Buttons builders, and a modify or
 * view state then replaces that choice with the update/close set. The action buttons read the
 * panel's fields, then pass them to CmsUpdater.updateCms, send them with Crs on a background
 * thread, or hand them to the scan panels' own send methods. The updater and successMsg fields are
 * read only when a button is clicked, so their setters still take effect after construction. show
 * sizes the dialog to its preferred size and centres it over its parent or the screen.
 */
package com.hp.atrust.dialogs;

import com.hp.atrust.bugfix.MBAJButton;
import com.hp.atrust.cmsUtil.CmsUpdater;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.crs.Crs;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.dialogs.panels.ATrustStatePanel;
import com.hp.atrust.dialogs.panels.CancelOfServicePanel;
import com.hp.atrust.dialogs.panels.CardPanel;
import com.hp.atrust.dialogs.panels.ErrorPanel;
import com.hp.atrust.dialogs.panels.FieldException;
import com.hp.atrust.dialogs.panels.ReprintPanel;
import com.hp.atrust.dialogs.panels.RevocationPanel;
import com.hp.atrust.dialogs.panels.ScanPanel;
import com.hp.atrust.dialogs.panels.ScanRegPanel;
import com.hp.atrust.dialogs.panels.SearchSigPanel;
import com.hp.atrust.dialogs.panels.StatePanel;
import com.hp.atrust.explorer.Browser;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.explorer.TreePanel;
import com.hp.atrust.tools.AlreadyHandledException;
import com.hp.atrust.tools.CcmRevocationException;
import com.hp.atrust.tools.HotKey;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.Requestor;
import com.hp.atrust.tools.Tracer;
import com.smarttrust.cm.sdk.ReinstateResponse;
import com.smarttrust.cm.sdk.Response;
import com.smarttrust.cm.sdk.RevocationError;
import com.smarttrust.cm.sdk.RevocationResponse;
import com.smarttrust.cm.sdk.TokenResponse;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class StateDialog extends CrsDialog {
    /**
     * Bundle "crs" shared by all instances for button labels, menu mnemonics and message texts;
     * every mnemonic key used below must hold at least one character, because charAt(0) is taken.
     */
    private static ResourceBundle resSignatoryExplorer = ResourceBundle.getBundle("crs");
    /**
     * Explorer tree panel that supplies the card menu actions and reloads or updates card nodes
     * after a status change; it stays null when CommonData has no explorer.
     */
    private TreePanel actionComp;
    /**
     * Panel shown in the centre; its class and getState() decide which buttons are built, and its
     * readFields and getKeyValues feed the updates.
     */
    protected ATrustStatePanel child;
    private CommonData commonData;
    /**
     * Passed to CmsUpdater.updateCms by the cancellation, modify and reprint buttons, and run
     * directly before a ScanRegPanel send; may be null.
     */
    protected Runnable updater;
    /**
     * Message handed to CmsUpdater.updateCms by the cancellation, modify and reprint buttons at
     * click time.
     */
    protected String successMsg;
    /**
     * Update or Do button of the current set; left null by the cancellation and reprint builders,
     * which makes enableUpdate do nothing there.
     */
    protected JButton buttOk;
    /**
     * Close button from getModifyButtons, kept so init can make it the default button in view
     * state.
     */
    protected JButton buttCancel;


    /**
     * Repaints the whole window each time it is activated.
     */
    class RepaintOnActivate extends WindowAdapter {
        public void windowActivated(WindowEvent e) {
            e.getWindow().repaint();
        }
    }

    /**
     * Opens the help browser at the panel's help context for the current status text; initialize
     * binds it to the help button and the help hot key.
     */
    private Action helpAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            Browser.launch(StateDialog.this, child.getHelpContext(getStatusText()));
        }
    };


    /**
     * Traces the panel title, then assembles everything in init; a FieldException from init
     * reaches the caller.
     */
    public StateDialog(Dialog owner, ATrustStatePanel child) throws FieldException {
        super(owner);
        Tracer.getInstance().trace(Tracer.INFO, child.getTitle());
        init(child);
    }


    /**
     * Same as the Dialog-owned constructor, for a Frame owner.
     */
    public StateDialog(Frame owner, ATrustStatePanel child) throws FieldException {
        super(owner);
        Tracer.getInstance().trace(Tracer.INFO, child.getTitle());
        init(child);
    }

    /**
     * Builds Cancellation-of-service, Close and Help. When readFields returns false the dialog
     * just closes; otherwise the panel's action and key values go to CmsUpdater.updateCms with
     * updater in the Runnable array and true as the last flag. Any throwable goes to the tracer's
     * handleError.
     */
    protected JButton[] getCancelationButtons() {
        JButton buttCancellation = new MBAJButton(resSignatoryExplorer.getString("button_CancellationOfService"));
        buttCancellation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent event) {
                try {
                  if (child.readFields())
                    CmsUpdater.updateCms(getLayeredPane(),
                                   new String[] {child.getCccpAction()},
                                   new Map[] {child.getKeyValues()},
                                   null, successMsg, new Runnable[] {updater}, null, true);
                    else
                        StateDialog.this.dispose();
                }
                catch (Throwable t) {
                    commonData.tracer.handleError(t);
                }
            }
        });

        JButton buttCancel = new MBAJButton(DialogText.BUTT_CLOSE);
        buttCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent event) {
                StateDialog.this.dispose();
            }
        });

        return new JButton[] {buttCancellation, buttCancel, buttHelp};
    }

    /**
     * Used for a CardPanel in place of a button row: installs a Card tools menu bar holding five
     * TreePanel actions, each with a bundle mnemonic, so actionComp must be set.
     */
    protected void createCardMenu() {
        JMenuBar menuBar = new JMenuBar();
        JMenu menu = new JMenu(resSignatoryExplorer.getString("menu_CardTools"));
        menu.setMnemonic(resSignatoryExplorer.getString("mnemonic_menu_CardTools").charAt(0));
        menu.add(actionComp.cancelOfServiceAction).setMnemonic(
                resSignatoryExplorer.getString("mnemonic_menuItem_CardTools_CancelOfServiceAction").charAt(0));
        menu.add(actionComp.reprintPinsAction).setMnemonic(
                resSignatoryExplorer.getString("mnemonic_menuItem_CardTools_ReprintPINsAction").charAt(0));
        menu.add(actionComp.reprintPuksPwAction).setMnemonic(resSignatoryExplorer.getString("mnemonic_menuItem_CardTools_ReprintPUKsAction").charAt(0));
        menu.add(actionComp.getPukAction).setMnemonic(
                resSignatoryExplorer.getString("mnemonic_menu_Cards_GetPukAction").charAt(0));
        menu.add(actionComp.printFormAction).setMnemonic(
               resSignatoryExplorer.getString("mnemonic_menuItem_CardTools_PrintFormAction").charAt(0));
        menuBar.add(menu);
        getRootPane().setJMenuBar(menuBar);
    }

    /**
     * With updatable true builds Update, Close and Help, otherwise only Close and Help. Close is
     * kept in the buttCancel field; Update reads the fields and either closes the dialog when
     * readFields returns false or calls updateCms, passing updatable, which is true in that
     * branch.
     */
    protected JButton[] getModifyButtons(final boolean updatable)
    {
        buttCancel = new MBAJButton(DialogText.BUTT_CLOSE);
        buttCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent event) {
                StateDialog.this.dispose();
            }
        });
        if (updatable) {
          buttOk = new MBAJButton(DialogText.BUTT_UPDATE);
          buttOk.setVisible(updatable);
           buttOk.setEnabled(updatable);
            buttOk.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent event) {
                    try {
                        if (child.readFields())
                            CmsUpdater.updateCms(getLayeredPane(),
                                           new String[] {child.getCccpAction()},
                                           new Map[] {child.getKeyValues()},
                                           null, successMsg, new Runnable[] {updater}, null, updatable);
                        else
                            StateDialog.this.dispose();
                    }
                    catch (Throwable t) {
                        commonData.tracer.handleError(t);
                    }
                }
            });
            return new JButton[] {buttOk, buttCancel, buttHelp};
        }
        else
          return new JButton[] {buttCancel, buttHelp};
    }

    /**
     * Shared by ScanPanel and ScanRegPanel; for ScanRegPanel the labels become Update CA and
     * Cancel. OK starts disabled, and enableUpdate enables it. On click a ScanPanel signs and
     * sends with disposer as callback, while a ScanRegPanel first runs updater if set and then
     * sends with disposer in its Runnable array.
     */
    protected JButton[] getScanButtons() {
        final boolean scanReg = child instanceof ScanRegPanel;
        buttOk = new MBAJButton(scanReg ? DialogText.BUTT_UPDATECA : DialogText.BUTT_UPDATE) ;
        buttOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent event) {
                try {
                    child.readFields();
                    // Callback for the send: refreshes a ScanRegPanel before closing the dialog.
                    Runnable disposer = new Runnable()
                    { public void run() {
                      if (child instanceof ScanRegPanel)
                        ((ScanRegPanel)child).refresh();
                      StateDialog.this.dispose();
                    }};

                    if (child instanceof ScanPanel)
                        ((ScanPanel)child).signAndSend(disposer);
                    else if (child instanceof ScanRegPanel)
                      {
                      if (null != updater)
                        updater.run();
                      ((ScanRegPanel)child).send (null, null, new Runnable[] {disposer});
                      }
                    }
                catch (Throwable t) {
                    commonData.tracer.handleError(t);
                }
            }
        });
        buttOk.setEnabled(false);

        JButton buttCancel = new MBAJButton(scanReg ? DialogText.BUTT_CANCEL : DialogText.BUTT_CLOSE);
        buttCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent event) {
                StateDialog.this.dispose();
            }
        });
        return new JButton[] {buttOk, buttCancel, buttHelp};
    }

    /**
     * Builds Do, Close and Help for a RevocationPanel. The click path depends on commonData.ACA
     * and the panel state. Without ACA the dialog is closed by doAction's finally block on the
     * send thread; with ACA it is closed as soon as the CMS update has been requested.
     */
    protected JButton[] getRevocationButtons()
    {
        buttOk = new MBAJButton(DialogText.BUTT_DO);
        buttOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent event) {
                // Runs doAction off the event dispatch thread, which is why doAction shows every
                // message through invokeAndWait.
                final Thread st = new Thread("SendThread1") {
                    public void run() {
                        // with ACA the card update is suppressed
                        if (!commonData.ACA) {
                            doAction();
                        }
                    }

                };

                // Handed to updateCms in the suspend path, so the send thread is started from
                // there rather than directly.
                final Runnable CmRunner = new Runnable() {
                    public void run() {
                        if (!commonData.ACA) {
                            st.start();
                        }
                    }
                };

                // ACA follow-up for updateCms: reloads the card by CIN and CSN and shows the
                // status-changed message.
                final Runnable SuccessRunner = new Runnable() {
                    public void run() {
                    actionComp.reloadCards(((RevocationPanel) child).getCIN(), ((RevocationPanel) child).getCSN());
                    JOptionPane.showMessageDialog( SwingUtilities.getRoot(child),
                      MessageFormat.getTextComponent(resSignatoryExplorer.getString("msg_StatusChanged")),
                      DialogText.SUCCESS_TITLE,
                      JOptionPane.INFORMATION_MESSAGE);
                    }
                };

                try {
                  // If reading throws, the catch below reports it; without ACA no send is started
                  // and the dialog stays open.
                  child.readFields(true);
                  Map myMap = child.getKeyValues();
                  // A null key map is replaced by a new HashMap; CIN and CSN from getNewKeyValues
                  // then overwrite any values already under those keys.
                  if (null == myMap)
                    myMap = new HashMap();
                  myMap.put (com.hp.atrust.constants.Card.CIN, child.getNewKeyValues().get(com.hp.atrust.constants.Card.CIN));
                  myMap.put (com.hp.atrust.constants.Card.CSN, child.getNewKeyValues().get(com.hp.atrust.constants.Card.CSN));

                  // With ACA only the panel's own action goes through the CMS, with SuccessRunner;
                  // no Crs send follows.
                  if (commonData.ACA) {
                    CmsUpdater.updateCms(getLayeredPane(),
                                         new String[] {child.getCccpAction()},
                                         new Map[] {myMap},
                                         null, null, new Runnable[] {SuccessRunner}, null, true);
                  }

                  // Suspend without ACA takes two steps: a MODIFY_CARD update through the CMS,
                  // then the send thread.
                  if (StatePanel.STATE_SUSPEND == child.getState() &&
                      (commonData.ACA == false)) {
                    CmsUpdater.updateCms(getLayeredPane(), new String[] { CccpAction.MODIFY_CARD },
                                         new Map[] { myMap}, null, null, new Runnable[] { CmRunner }, null, false);

                    // Records the unsuspend password on this card's tree node; a CSN that is not
                    // an integer raises NumberFormatException, which is swallowed, leaving the
                    // node unchanged.
                    try
                    {
                      String cin = ( (RevocationPanel) child).getCIN();
                      int csn = Integer.parseInt( ( (RevocationPanel) child).getCSN());

                      actionComp.updateNode(cin, csn, Card.UNSUSPENDPWD, myMap.get(Card.UNSUSPENDPWD));
                    }
                    catch (NumberFormatException e)
                    {}
                  }
                  else {
                    // Any state other than suspend, without ACA, sends straight away on the send
                    // thread.
                    if (commonData.ACA == false)
                      st.start();
                  }

                }
                catch (Throwable t) {
                  commonData.tracer.handleError(t);
                }
                finally {
                  // With ACA nothing runs on the send thread, so the dialog is disposed here;
                  // otherwise doAction disposes it.
                  if (commonData.ACA) {
                    StateDialog.this.dispose();
                  }

                }
            }

            // Sends the panel as a Requestor through Crs. Revocation and reinstate responses may
            // carry errors; each non-null one adds a text chosen by code followed by the server
            // message in parentheses. For example, codes 901 and 500 give the revoke-state text
            // with the certificate serial, a line "(msg1)", the generic revoke text and a line
            // "(msg2)". Non-empty text is thrown as CcmRevocationException and then shown by the
            // catch below.
            public void doAction()
            {
              try {
                Response resp = Crs.getInstance().send(getLayeredPane(), (Requestor)child);
                RevocationError[] err = null;
                if (resp instanceof RevocationResponse)
                  err = ( (RevocationResponse) resp).getErrors();
                if (resp instanceof ReinstateResponse)
                  err = ( (ReinstateResponse) resp).getErrors();

                if (null != err) {
                  StringBuffer sb = new StringBuffer();
                  for (int i = 0; i < err.length; i++) {
                    if (null != err[i])
                    {
                      switch (err[i].getErrorCode()) {
                        case 901:
                          sb.append(MessageFormat.format(resSignatoryExplorer.getString("msg_SignErrorRevokeState_X"), new Object[] {err[i].getCertificateId().getSerial()}));
                          break;
                        case 902:
                          sb.append(resSignatoryExplorer.getString("msg_SignErrorRevokeAccess"));
                          break;
                        default:
                          sb.append(resSignatoryExplorer.getString("msg_SignErrorRevoke"));
                      }
                      sb.append('\n');
                      sb.append("(" + err[i].getErrorMessage() + ")");
                      sb.append('\n');
                    }
                  }
                  if (0 != sb.length())
                  {
                    throw new CcmRevocationException(sb.toString());
                  }

                  // An error array whose entries are all null ends here without any message;
                  // finally still disposes.
                  return;
                }

                // invokeAndWait shows the success message on the event thread and holds the send
                // thread until it is closed, so the dispose in finally comes after it.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                      actionComp.reloadCards(((RevocationPanel) child).getCIN(), ((RevocationPanel) child).getCSN());
                      JOptionPane.showMessageDialog( SwingUtilities.getRoot(child),
                        MessageFormat.getTextComponent(resSignatoryExplorer.getString("msg_StatusChanged")),
                        DialogText.SUCCESS_TITLE,
                        JOptionPane.INFORMATION_MESSAGE);
                      }
                  });
              }
              catch (AlreadyHandledException e){} // Already handled
              catch (final Throwable t) {
                // Traces the error and shows its message modally on the event thread; a failure of
                // invokeAndWait itself is ignored.
                commonData.tracer.traceError(t);
                final String msg = t.getMessage();
                Runnable r = new Runnable() {
                  public void run() {
                      JOptionPane.showMessageDialog( SwingUtilities.getRoot(child),
                        MessageFormat.getTextComponent (msg),
                        DialogText.ERROR_TITLE,
                        JOptionPane.ERROR_MESSAGE);
                    }
                  };

                try
                {
                  SwingUtilities.invokeAndWait(r);
                }
                catch (Exception e)
                {
                }

              }
              finally {
                // Runs on every outcome, including AlreadyHandledException.
                StateDialog.this.dispose();
              }
            }

        });
        // Unlike the scan and error sets, Do is usable at once.
        buttOk.setEnabled(true);

        JButton buttCancel = new MBAJButton(DialogText.BUTT_CLOSE);
        buttCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent event) {
                StateDialog.this.dispose();
            }

        });
        return new JButton[] {buttOk, buttCancel, buttHelp};
    }

    /**
     * Builds Request, Close and Help; Request closes the dialog when readFields returns false,
     * otherwise calls updateCms with false as the last flag.
     */
    protected JButton[] getReprintButtons() {
        JButton buttPrint = new MBAJButton(DialogText.BUTT_REQUEST);
        buttPrint.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent event) {
                try {
                  if (child.readFields())
                    {
                      CmsUpdater.updateCms( getLayeredPane(),
                                            new String[] {child.getCccpAction()},
                                            new Map[] {child.getKeyValues()},
                                            null, successMsg, new Runnable[] {updater}, null, false);
                    }
                    else
                        StateDialog.this.dispose();
                }
                catch (Throwable t) {
                    commonData.tracer.handleError(t);
                }
            }
        });
        JButton buttCancel = new MBAJButton(DialogText.BUTT_CLOSE);
        buttCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent event) {
                StateDialog.this.dispose();
            }

        });
        return new JButton[] {buttPrint, buttCancel, buttHelp};

    }

    /**
     * Builds Update, Close and Help for an ErrorPanel. Update sends the panel on a background
     * thread, gives the TokenResponse back to the panel, has it store the certificate, then shows
     * a done message or the error text, and disposes the dialog in every case.
     */
    protected JButton[] getErrorButtons() {
    buttOk = new MBAJButton(DialogText.BUTT_UPDATE);
    buttOk.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent event) {
          // The send runs on its own thread; any failure there is reported before the dialog
          // closes.
          Thread t = new Thread ("SendThread") {
          public void run() {
            doAction();
          }
        };
        t.start();
    }

    // The cast to TokenResponse means any other response type ends in the error branch as a
    // ClassCastException.
    void doAction() {
       try {
            ((ErrorPanel)child).setResponse((TokenResponse)Crs.getInstance().send(getLayeredPane(), (Requestor)child));
            ((ErrorPanel)child).storeCert();
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  JOptionPane.showMessageDialog(SwingUtilities.getRoot(child),
                                                resSignatoryExplorer.getString("msg_DocuDone"),
                                                DialogText.SUCCESS_TITLE,
                                                JOptionPane.INFORMATION_MESSAGE);
                }
            });
        }catch (AlreadyHandledException e) {
        }catch (Throwable e) {
          commonData.tracer.traceError(e);
          final String msg = e.getMessage();
          try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  JOptionPane.showMessageDialog(SwingUtilities.getRoot(child),
                                                MessageFormat.getTextComponent(msg),
                                                DialogText.ERROR_TITLE,
                                                JOptionPane.ERROR_MESSAGE);
                }
            });
          } catch (Exception ex) {
          }
        }
        finally {
         StateDialog.this.dispose();
        }
     }
    });
    // Starts disabled; setokButton hands the button to the panel, and enableUpdate can also enable
    // it.
    buttOk.setEnabled(false);
    ((ErrorPanel)child).setokButton(buttOk);

    JButton buttCancel = new MBAJButton(DialogText.BUTT_CLOSE);
    buttCancel.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent event) {
            StateDialog.this.dispose();
        }
      });
    return new JButton[] {buttOk, buttCancel, buttHelp};
  }


  /**
   * Lazily creates the BorderLayout content pane once; later calls return the same panel, which
   * init fills (panel centre, buttons south) and initialize installs.
   */
  private JPanel getJDialogContentPane() {
    if (ivjContentPane == null) {
      try {
        ivjContentPane = new JPanel();
        ivjContentPane.setName("JDialogContentPane");
        ivjContentPane.setLayout(new BorderLayout());
      } catch (Throwable ivjExc) {
          handleException(ivjExc);
      }
    }
    return ivjContentPane;
  }

  /**
   * Routes construction failures to the tracer, so commonData must already be set, as init does
   * first.
   */
  private void handleException(Throwable exception) {
    commonData.tracer.traceError(exception);
  }

  /**
   * Order matters: the panel and button row go in before initialize, which wires buttHelp, and
   * writeFields and initSpecialFields run last on the assembled dialog. A MODIFY or VIEW state
   * replaces whatever button set the panel type chose.
   */
  private void init(ATrustStatePanel child) throws FieldException {
    JButton[] buttons = null;
    // Set first because handleException and the title's notice both read it.
    commonData = CommonData.getInstance();
    this.child = child;
    if (null != commonData.explorer)
    actionComp = commonData.explorer.getTreePanel();
    getJDialogContentPane().add(child, BorderLayout.CENTER);
    setTitle(child.getTitle() + commonData.notice);

    // 1. Check if child implements StateDialogButtonProvider interface
    if (child instanceof StateDialogButtonProvider) {
        buttons = ((StateDialogButtonProvider)child).getStateDialogButtons(this);
    }
    // 2. Create also application menu if necessary
    else if (child instanceof CardPanel) {
        // A CardPanel gets only the menu; buttons stay null unless the state check below assigns
        // them.
        createCardMenu();

        // 3. Create default button panel if necessary
    } else if (child instanceof ReprintPanel) {
        buttons = getReprintButtons();
    } else if (child instanceof CancelOfServicePanel) {
        buttons = getCancelationButtons();
    } else if (child instanceof ScanPanel) {
        buttons = getScanButtons();
    } else if (child instanceof ScanRegPanel) {
        buttons = getScanButtons();
    } else if (child instanceof RevocationPanel) {
        buttons = getRevocationButtons();
    } else if (child instanceof ErrorPanel) {
        buttons = getErrorButtons();
    } else if (child instanceof SearchSigPanel) {
        buttons = ((SearchSigPanel)child).getButtons();
    }

    // 4. Default: get CLOSE button if necessary
    if (StatePanel.STATE_MODIFY == child.getState())
        buttons = getModifyButtons(true);
    else if (StatePanel.STATE_VIEW == child.getState()) {
        // In view state only Close acts, and as the default button it is triggered by Enter.
        buttons = getModifyButtons(false);
      getRootPane().setDefaultButton(buttCancel);
    }


    // Cancel-of-service, search and suspend (state 27) dialogs get an extra status line.
    boolean extraStatusLine =  child instanceof CancelOfServicePanel ||
                               child instanceof SearchSigPanel ||
                               child.getState() == StatePanel.STATE_SUSPEND  ;
    // buttons may still be null here, for example for a CardPanel in a state other than modify or
    // view.
    getJDialogContentPane().add(getButtonPanel(buttons, extraStatusLine), BorderLayout.SOUTH);

    initialize();
    child.writeFields();
    child.initSpecialFields();
  }

  /**
   * initialize the class.
   * 
   */
  private void initialize() {
    JPanel p = getJDialogContentPane();
    try {
        setName("StateDialog");
        setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        // This size does not last: show replaces the bounds with the preferred size.
        setSize(426, 240);
        setModal(true);
        setResizable(true);
        setContentPane(p);
    } catch (Throwable exc) {
        handleException(exc);
    }
    // buttHelp is part of every built-in button set, so the help action is attached once here
    // rather than in each builder.
    buttHelp.addActionListener(helpAction);
    addWindowListener(new RepaintOnActivate());

    // Binds the close and help hot keys on the content pane.
    HotKey.close(p);
    HotKey.help(p, helpAction);
  }

  /**
   * Center in the screen & show
   */
  public void show() {
      // Creates the native peer when the dialog is not yet displayable, before the preferred size
      // is read.
      if (!isDisplayable())
        addNotify();
      Rectangle screenSize = new Rectangle(getToolkit().getScreenSize());
      Dimension d = getPreferredSize();
      // Keeps the dialog no larger than the screen.
      d.width = Math.min(d.width, screenSize.width);
      d.height = Math.min(d.height, screenSize.height);

      Component parent = getParent();
      Rectangle r = null;
      if (null != parent)
        r = parent.getBounds();
      // Centres on the screen when there is no parent or it has zero width or height.
      if (null == r || 0 == r.width || 0 == r.height)
        r = screenSize;

      // For example, a 600x400 dialog over a parent at (100,50) sized 800x600 gets
      // x=(800-600)/2+100=200 and y=(600-400)/2+50=150; negative results are clamped to 0.
      int x = Math.max((r.width - d.width)/2 + r.x, 0);
      int y = Math.max((r.height - d.height)/2 + r.y, 0);
      setBounds(x, y, d.width, d.height);
      super.show();
  }
  /**
   * Hide the dialog
   */
  public void hide() {
      super.hide();
  }

  /**
   * Sets successMsg.
   * @param successMsg The successMsg to set
   */
  public void setSuccessMsg(String successMsg) {
      this.successMsg = successMsg;
  }

  /**
   * Gets successMsg.
   * @return successMsg
   */
  public String getSuccessMsg() {
      return successMsg;
  }

  /**
   * Gets updater.
   * @return updater
   */
  public Runnable getUpdater() {
      return updater;
  }

  /**
   * Gets buttHelp.
   * @return buttHelp
   */
  public JButton getButtHelp() {
      return buttHelp;
  }

  /**
   * Sets updater.
   * @param updater The updater to set
   */
  public void setUpdater(Runnable updater) {
      this.updater = updater;
  }

  /**
   * Enables and shows the OK button; does nothing when the current set has no buttOk, such as
   * cancellation or reprint.
   */
  public void enableUpdate()
  {
    if (null != buttOk)
    {
      buttOk.setEnabled(true);
      buttOk.setVisible(true);
    }
  }

}
