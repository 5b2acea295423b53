/*
 * Runs a multi-step Swing wizard that collects signatory and card data, picks a product, fills
 * that product's custom fields and registration images, and submits the result, with an optional
 * activation path of ZMR query, contract printing, scanning and certificate issue. Each wiz*
 * method shows one panel and installs prev, next or finish listeners through updateButtons, so
 * control moves between steps only by button clicks or queued runnables. The forward flag tells a
 * step with nothing to show whether to skip ahead or back. Steps share the product picked on the
 * card step, the modified flags that accumulate readFields results, and cardRequested, which turns
 * later submissions into modify actions. Back-end requests go through CmsUpdater.updateCms with
 * runnables to run afterwards. Scanning, certificate issue and the signatory fetch run on their
 * own threads and return to the event thread through SwingUtilities.invokeLater.
 */
package com.hp.atrust.dialogs;

import com.hp.atrust.cache.CrsProduct;
import com.hp.atrust.cccp.CccpRequest;
import com.hp.atrust.cccp.CccpResponse;
import com.hp.atrust.cmsUtil.CmsUpdater;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Common;
import com.hp.atrust.constants.Constants;
import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.CertWriter;
import com.hp.atrust.crs.CrsCertReq;
import com.hp.atrust.crs.Token;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.dialogs.panels.CardPanel;
import com.hp.atrust.dialogs.panels.CertificatePanel;
import com.hp.atrust.dialogs.panels.CustomFieldsPanel;
import com.hp.atrust.dialogs.panels.FinishPanel;
import com.hp.atrust.dialogs.panels.IssuePanel;
import com.hp.atrust.dialogs.panels.PrintPanel;
import com.hp.atrust.dialogs.panels.ScanPanel;
import com.hp.atrust.dialogs.panels.ScanRegPanel;
import com.hp.atrust.dialogs.panels.SignatoryPanel;
import com.hp.atrust.dialogs.panels.StatePanel;
import com.hp.atrust.dialogs.panels.ZmrResponsePanel;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.SignedImage;
import com.hp.atrust.tools.Tracer;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Abstract step controller: sigPanel and cardPanel are not created here, so a subclass must assign
 * them before calling start, which registers them as cards.
 */
public abstract class CrsWizard extends Wizard {
	/**
	 * Clears the shared commonData values for serial number, sign time and ZMR result for this
	 * run; cfMap maps a product id to a Map of custom field defaults and may be null.
	 */
	protected CrsWizard(Frame owner, Map sigObj, Map cardObj, Map cfMap) {
		super(owner, sigObj, cardObj);
		commonData.roCertSerialNr = null;
		commonData.signTime = null;
		commonData.zmrOk = false;
		customFieldDefaults = cfMap;
	}

	/**
	 * Builds the remaining panels for the given state, registers all cards in a fixed order,
	 * stores the state and opens at the signatory step moving forward.
	 */
	protected void start(int state) {
		scanRegPanel = new ScanRegPanel(state);
		printPanel = new PrintPanel(state, sigObj, cardObj);
		scanPanel = ScanPanel.statePickUp(state, sigObj, cardObj);
		zmrResponsePanel = new ZmrResponsePanel(state);
		finishPanel = new FinishPanel(state, cardObj);
		issuePanel = new IssuePanel(state, sigObj, cardObj);
		certPanel = new CertificatePanel(state);

		addCard(sigPanel);
		addCard(cardPanel);
		addCard(scanRegPanel);
		addCard(printPanel);
		addCard(scanPanel);
		addCard(zmrResponsePanel);
		addCard(finishPanel);
		addCard(issuePanel);
		addCard(certPanel);

		this.state = state;
		Tracer.getInstance().trace(Tracer.INFO, getClass().getName() + " (" + sigPanel.getStateName() + ")");

		wizSign(true);
	}

	/**
	 * First step, so there is no prev listener; fields are queued for writing into the panel only
	 * when moving forward, so coming back leaves the panel's current contents untouched.
	 */
	protected void wizSign(boolean forward) {
		showCard(sigPanel);
		if (forward)
			queueFieldsWrite(sigPanel);

		ActionListener next = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// readFields reports whether anything changed; OR-ing keeps the flag true once
					// set, even if a later visit changes nothing.
					sigObjModified |= sigPanel.readFields();
					wizCard(true);
				} catch (Throwable t) {
					commonData.tracer.handleError(t);
				}
			}
		};

		updateButtons(null, next, null);
	}

	/**
	 * Unlike the signatory step, fields are always queued for writing here. A failure to fill the
	 * product list is only traced, so the step still shows.
	 */
	protected void wizCard(boolean forward) {
		showCard(cardPanel);
		queueFieldsWrite(cardPanel);
		try {
			cardPanel.fillProducts();
		} catch (Throwable t) {
			commonData.tracer.traceError(t);
		}

		ActionListener prev = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reads fields before going back so edits still set cardObjModified; a read error
				// is traced but does not block moving back.
				try {
					cardObjModified |= cardPanel.readFields();
				} catch (Throwable t) {
					commonData.tracer.traceError(t);
				}
				try {
					wizSign(false);
				} catch (Throwable t) {
					commonData.tracer.handleError(t);
				}
			}
		};

		ActionListener next = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					cardObjModified |= cardPanel.readFields();
					// The product chosen here drives every later step: custom fields, registration
					// images, activation, printing, scanning and the ZMR query.
					product = commonData.getProduct( (String) cardPanel.getNewKeyValues().
													get(Card.PRODUCT));
					wizCustom(true);
				} catch (Throwable t) {
					commonData.tracer.handleError(t);
				}
			}
		};

		updateButtons(prev, next, null);
	}

	/**
	 * Deletes from cardObj every key that is a ContractFields constant, so custom values entered
	 * for one product do not carry over to another.
	 */
	private static void removeCustomFields(Map cardObj) {
		Set set = Constants.getClassConstants(com.hp.atrust.constants.ContractFields.class);
		for (Iterator it = set.iterator(); it.hasNext(); ) {
			Object key = it.next();
			if (cardObj.containsKey(key))
				cardObj.remove(key);
		}
	}

	protected void wizCustom(boolean forward) {
		// The custom fields panel is rebuilt when none exists yet or it was made for a different
		// product id; stale values are stripped from cardObj only while no card has been
		// requested.
		if (null == customFieldsPanel || !product.id.equals(customFieldsPanel.getProdId())) {
			if (!cardRequested)
				CrsWizard.removeCustomFields(cardObj);
			if (null != customFieldsPanel) {
				removeCard(customFieldsPanel);
				customFieldsPanel = null;
			}
		}

		if (product.getCustomFieldCount() > 0) {
			// show Custom Fields
			if (null == customFieldsPanel) {
				// firstProd stays true unless defaults exist for this product. For example, with
				// defaults {"P1": {...}} and product id "P1", those entries are copied into
				// cardObj and firstProd becomes false.
				boolean firstProd = true;
				if (null != customFieldDefaults) {
					Map cfMap = (Map) customFieldDefaults.get(product.id);
					if (null != cfMap) {
						firstProd = false;
						cardObj.putAll(cfMap); // requested
					}
				}
				customFieldsPanel = CustomFieldsPanel.stateNewCard(state,
					cardObj, firstProd);
				addCard(customFieldsPanel);
			}
			// Defaults are reset on every visit, in the order cardObj, the card panel's new
			// values, then the signatory panel's, so edits made on earlier steps reach this panel.
			customFieldsPanel.setDefaults(new Map[] {cardObj, cardPanel.getNewKeyValues(),
				sigPanel.getNewKeyValues()});
			showCard(customFieldsPanel);
			queueFieldsWrite(customFieldsPanel);
			ActionListener prev = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						customFieldsModified |= customFieldsPanel.readFields();
					} catch (Throwable t) {
						commonData.tracer.traceError(t);
					}
					try {
						wizCard(false);
					} catch (Throwable t) {
						commonData.tracer.handleError(t);
					}
				}
			};

			ActionListener next = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						customFieldsModified |= customFieldsPanel.readFields();
						wizScanReg(true);
					} catch (Throwable t) {
						commonData.tracer.handleError(t);
					}
				}
			};

			updateButtons(prev, next, null);
		} else { // no Custom Fields
			// A product without custom fields skips this step in the direction of travel.
			if (forward)
				wizScanReg(true);
			else
				wizCard(false);
		}
	}

	/**
	 * Shown only when the product wants registration images and the state is none of the three
	 * activation states; otherwise it is skipped in the direction of travel.
	 */
	protected void wizScanReg(boolean forward) {
		// date/time, CIN/CSN, count
		// scan
		// next enabled and next pressed: send, wizFinish

		ActionListener prev = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					wizCustom(false);
				} catch (Throwable t) {
					commonData.tracer.handleError(t);
				}
			}
		};

		ActionListener next = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					scanRegImages = scanRegPanel.getImages();
					wizFinish();
				} catch (Throwable t) {
					commonData.tracer.handleError(t);
				}
			}
		};

		// Handed to the panel so it can re-evaluate the next button as images change; next is
		// offered only while images are waiting to be sent or can be reused.
		Runnable buttonUpdater = new Runnable() {
			public void run() {
				updateButtons(prev,
					scanRegPanel.imagesToSend() || scanRegPanel.imagesToReuse() ? next : null,
					null);
			}
		};

		if (product.scanRegImageCount > 0 &&
			StatePanel.STATE_ACTIVATE != state && StatePanel.STATE_ACTIVATE_STEP1 != state && StatePanel.STATE_ACTIVATE_STEP2 != state) {
			showCard(scanRegPanel);
			scanRegPanel.setProduct(product);
			scanRegPanel.setHistory((String) sigObj.get(Sig.CIN), customFieldDefaults);
			scanRegPanel.setUpdater(buttonUpdater);
			buttonUpdater.run();
		} else {
			if (forward) {
				// Even when the step is skipped, scanRegImages is taken from the panel before
				// wizFinish runs.
				scanRegImages = scanRegPanel.getImages();
				wizFinish();
			} else
				wizCustom(false);
		}
	}

	public SignedImage[] getScanRegImages() {
		return scanRegImages;
	}


	/**
	 * Chooses between a plain finish button and an activation path with a send button.
	 */
	protected void wizFinish() {
		ActionListener prev = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					finishPanel.deactivate(false);
					wizScanReg(false);
				} catch (Throwable t) {
					commonData.tracer.handleError(t);
				}
			}
		};

		ActionListener next = null;
		ActionListener finish = null;
		final CrsProduct[] finalProduct = {product};

		// Activation needs commonData.ra and raRO, plus either a pickup product with a foreign
		// card or soft certificate, or an activation state. Example: pickup true, ptSoftCert true,
		// ra true, raRO false gives false, so only finish is offered.
		boolean mayActivate = ((product.pickup && (product.ptForeignCard || product.ptSoftCert)) ||
			StatePanel.STATE_ACTIVATE == state || StatePanel.STATE_ACTIVATE_STEP1 == state || StatePanel.STATE_ACTIVATE_STEP2 == state) && commonData.ra && commonData.raRO;

		if (!mayActivate) { // no activation
			finishPanel.setText(MessageFormat.format(resSE.getString("msg_PressFinishToCompleteX"),
				new Object[] {cardPanel.getStateName()}));

			finish = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						String[] actions = new String[2];
						Map[] params = new Map[2];
						// After the update these mark the card as requested, run creater and close
						// the dialog; finisher may replace slot 1 or clear slot 0.
						Runnable[] finalUpdaters = {setCardRequested, creater,
							new Runnable() {
							public void run() {
								dispose();
							}
						}};

						// The sign flag for this submission is the product's ptAtrustCard value.
						finisher(actions, params, finalUpdaters, finalProduct[0].ptAtrustCard);
					} catch (Throwable t) {
						commonData.tracer.handleError(t);
					}
				}
			};
		} else { // maybe activate
			finishPanel.activate(cardPanel.getNewKeyValues());

			next = new ActionListener() { // send btn clicked
				public void actionPerformed(ActionEvent e) {
					try {
						finishPanel.deactivate(true);
						if (product.ptCard)
							isCardActivating = true;

						String validTo = (String) cardPanel.getNewKeyValues().get(Common.CERT_LIFETIME);
						// Without a certificate lifetime nothing is sent: the wizard returns to
						// the card step and shows an error dialog.
						if (null == validTo || 0 == validTo.length()) {
							wizCard(false);
							JOptionPane.showMessageDialog(CrsWizard.this,
								resSE.getString("msg_SetValidTo"), DialogText.ERROR_TITLE,
								JOptionPane.ERROR_MESSAGE);
							return;
						}

						String[] actions = new String[2];
						Map[] params = new Map[2];
						// The third runnable reads params after finisher has filled it and copies
						// the sent values back into sigObj and cardObj for the scan panel. The
						// last one starts the ZMR query at its first attempt.
						Runnable[] finalUpdaters = {setCardRequested,
							creater,
							new Runnable() {
							public void run() {
								if (null != params[0])
									sigObj.putAll(params[0]);
								if (null != params[1])
									cardObj.putAll(params[1]);
								scanPanel.updateValues(sigObj);
								scanPanel.updateValues(cardObj);
							}
						}, new ZmrQueryRunner(ZmrQueryRunner.FIRST_ATTEMPT)};

						finisher(actions, params, finalUpdaters, false);
					} catch (Throwable t) {
						commonData.tracer.handleError(t);
					}
				}
			};
		}

		showCard(finishPanel);
		updateButtons(prev, next, finish);
	}

	/**
	 * Fills at most two actions, slot 0 for the signatory and slot 1 for the card, then submits
	 * them in one updateCms call.
	 */
	private void finisher(String[] actions, Map[] params, Runnable[] finalUpdaters,
		boolean sign) {
		if (cardRequested) {
			if (sigObjModified)
				successMsg = resSE.getString("msg_SigModified");
			// Once a card exists, the updater runnable takes the place of creater in slot 1.
			finalUpdaters[1] = updater;
		}

		// A signatory change is sent, except in STATE_INIT_REG before any card has been requested.
		if (sigObjModified && (StatePanel.STATE_INIT_REG != state || cardRequested)) {
			actions[0] = CccpAction.MODIFY_SIGN;
			params[0] = sigPanel.getKeyValues();
		}
		// With a card already requested and no card or custom field change, slot 1 stays null, so
		// at most the signatory change goes out.
		if (cardRequested && !cardObjModified && !customFieldsModified) { // sig only, no card
			// no action[1]
		}
		else {
			if (cardRequested) {
				successMsg = resSE.getString("msg_CardModified");
				actions[1] = CccpAction.MODIFY_CARD;
				params[1] = new HashMap();
				if (cardObjModified || !cardRequested) {
					Map cardValues = cardPanel.getKeyValues();
					commonData.tracer.trace(Tracer.DEBUG, "CrsWizard.finisher: " + cardValues);
					if (null != cardValues)
						params[1].putAll(cardValues);
				}
				// Custom values need the card's CIN and CSN taken from the custom fields panel; if
				// nothing was collected, params[1] becomes null.
				if (customFieldsModified && null != customFieldsPanel) {
					Map customValues = customFieldsPanel.getKeyValues();
					if (null != customValues) {
						params[1].putAll(customValues);
						// need CIN/CSN
						params[1].put(Card.CIN, customFieldsPanel.getNewKeyValues().get(Card.CIN));
						params[1].put(Card.CSN, customFieldsPanel.getNewKeyValues().get(Card.CSN));
					}
				}
				if (params[1].isEmpty())
					params[1] = null;
			} else {
				// new
				actions[1] = cardPanel.getCccpAction();
				params[1] = cardPanel.getNewKeyValues();
			}
		}
		boolean imagesToSend = scanRegPanel.imagesToSend();
		Runnable[] imageUpdaters = null;
		// With registration images pending, setCardRequested is removed from finalUpdaters and run
		// before scanRegPanel.send, which gets the rest of finalUpdaters. The success message is
		// withheld from this call.
		if (imagesToSend) {
			// deferred after images
			finalUpdaters[0] = null;

			imageUpdaters = new Runnable[] {setCardRequested, new Runnable() {
				public void run() {
					try {
						scanRegPanel.send((String) cardObj.get(Card.CIN), (String) cardObj.get(Card.CSN), finalUpdaters);
					} catch (Exception e) {
						CrsWizard.this.commonData.tracer.handleError(e);
					}
				}}}
			;
		}

		CmsUpdater.updateCms(getLayeredPane(), actions, params, null,
			imagesToSend ? null : successMsg, imagesToSend ? imageUpdaters : finalUpdaters, null, sign);
	}

	/**
	 * Runs after the first successful submission: clears all modified flags, switches both panels
	 * to modify actions, calls refreshOldKeyValues on each panel and marks the CIN and CSN fields
	 * as not empty.
	 */
	Runnable setCardRequested = new Runnable() {
		public void run() {
			cardRequested = true;
			customFieldsModified = cardObjModified = sigObjModified = false;
			sigPanel.setCccpAction(CccpAction.MODIFY_SIGN);
			cardPanel.setCccpAction(CccpAction.MODIFY_CARD);
			sigPanel.refreshOldKeyValues();
			cardPanel.refreshOldKeyValues();
			if (null != customFieldsPanel)
				customFieldsPanel.refreshOldKeyValues();

			sigPanel.setNotEmpty(Sig.CIN);
			cardPanel.setNotEmpty(Card.CIN);
			cardPanel.setNotEmpty(Card.CSN);
		}
	};

	/**
	 * Contract printing step, skipped through invokeLater when the product prints no contract and
	 * its extended card type is none of ACOS, CARDOS or ACOS_ID.
	 */
	protected void wizPrint(final boolean forward) {
		ActionListener prev = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					enableNext(true, null);
					wizCard(false);
				} catch (Throwable t) {
					commonData.tracer.handleError(t);
				}
			}
		};

		ActionListener next = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Multistep products defer scanning until STATE_ACTIVATE_STEP2. Example:
					// isMultistep true in STATE_ACTIVATE_STEP1 gives step1 true, so scanId and
					// scanContract are false and the wizard goes straight to issue.
					boolean step1 = product.isMultistep && StatePanel.STATE_ACTIVATE_STEP2 != state;
					scanId = product.scanId && !step1;
					scanContract = product.scanContract && !step1;

					// With nothing to scan it goes to issue; with image scanning enabled it scans;
					// otherwise dummy images are sent.
					if (!scanId && !scanContract)
						SwingUtilities.invokeLater(wizIssueRunner);
					else if (commonData.imageScan)
						wizScan(true);
					else
						wizSendDummy();
				} catch (Throwable t) {
					commonData.tracer.handleError(t);
				}
			}
		};

		if (!product.printContract && product.extCardType != ExtCard.ACOS
			&& product.extCardType != ExtCard.CARDOS // extended card supports contract printing
			&& product.extCardType != ExtCard.ACOS_ID) {
			// invokeLater lets the current event finish before jumping on; forward chooses which
			// listener runs.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (forward)
						next.actionPerformed(null);
					else
						prev.actionPerformed(null);
				}
			});
		} else { // contract needs printing
			Runnable buttonUpdater = new Runnable() {
				public void run() {
					printSuccess = true;
					enableNext(true, null);
				}
			};

			// A missing, non-String or unparsable card type leaves UNKNOWN, so printPins is false.
			Object extCardTyp = cardPanel.getNewKeyValues().get(Card.EXT_CARD_TYPE);
			int cardType = ExtCard.UNKNOWN;
			if (null != extCardTyp && extCardTyp instanceof String)
				try {
					cardType = Integer.parseInt((String) extCardTyp);
				} catch (Exception e) {}
			boolean printPins = cardType == ExtCard.ACOS ||
				cardType == ExtCard.CARDOS || cardType == ExtCard.ACOS_ID;

			printPanel.printPins(printPins, product.printContract, buttonUpdater, cardType);
			showCard(printPanel);
			updateButtons(prev, next, null);
			// When PINs are printed, next stays disabled until the print panel runs buttonUpdater;
			// printSuccess then stays true on later visits.
			enableNext(printSuccess || !printPins, resSE.getString("hint_Print"));
		}
	}

	protected void wizScan(boolean forward) {
		showCard(scanPanel);
		if (forward)
			queueFieldsWrite(scanPanel);

		ActionListener prev = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					wizPrint(false);
				} catch (Throwable t) {
					commonData.tracer.handleError(t);
				}
			}
		};

		ActionListener next = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Scanning runs on its own thread so the event thread stays free, and control
				// returns to it for wizSignAndSend.
				Thread scanThread = new Thread("ScanThread") {
					public void run() {
						commonData.tracer.trace(Tracer.DEBUG_MORE, "ScanThread");
						// scan
						try {
							String scanTarget = "PICKUP";
							// Both parts scanned gives "PICKUP", ID only gives "PICKUPID",
							// contract only gives "PICKUPPF"; this step is reached only when at
							// least one part is set.
							if (!scanId || !scanContract) {
								if (scanId)
									scanTarget = "PICKUPID";
								else
									scanTarget = "PICKUPPF";
							}

							scanPanel.scan(scanTarget);

							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									wizSignAndSend();
								}
							});
						} catch (Throwable t) {
							commonData.tracer.handleError(t);
						}
					}
				};
				try {
					scanThread.start();
				} catch (Throwable t) {
					commonData.tracer.handleError(t);
				}
			}
		};

		updateButtons(prev, next, null);
	}

	protected void wizSignAndSend() {
		try {
			// The text depends on whether the scan panel uploads images and is filled in with its
			// image count.
			String msgX = resSE.getString(scanPanel.getImageUpload() ? "msg_PressContinueToCompleteScan_X"
				: "msg_PressContinueToSendSignature_X");
			String msg = MessageFormat.format(msgX, new Object[] { new Integer(scanPanel.
				getImageCount())});

			finishPanel.setText(msg);
			showCard(finishPanel);

			ActionListener prev = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						wizScan(false);
					} catch (Throwable t) {
						commonData.tracer.handleError(t);
					}
				}
			};

			ActionListener next = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// The scan panel gets wizIssueRunner so it can continue to the issue step.
						scanPanel.signAndSend(wizIssueRunner);
					} catch (Throwable t) {
						commonData.tracer.handleError(t);
					}
				}
			};

			updateButtons(prev, next, null);
		} catch (Throwable t) {
			commonData.tracer.handleError(t);
		}
	}

	protected void wizSendDummy() {
		try {
			finishPanel.setText(resSE.getString("msg_PressContinueToSendDummyImage"));
			showCard(finishPanel);

			ActionListener prev = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						wizPrint(false);
					} catch (Throwable t) {
						commonData.tracer.handleError(t);
					}
				}
			};

			ActionListener next = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Send dummy data
						String[] imageTypes = null;
						// The final else covers the contract-only case, since this step is reached
						// only when at least one flag is set.
						if (scanId && scanContract)
							imageTypes = new String[] {"IMID", "IMPF"};
						else if (scanId)
							imageTypes = new String[] {"IMID"};
						else
							imageTypes = new String[] {"IMPF"};
						scanPanel.sendDummy(imageTypes, wizIssueRunner);
					} catch (Throwable t) {
						commonData.tracer.handleError(t);
					}
				}
			};

			updateButtons(prev, next, null);
		} catch (Throwable t) {
			commonData.tracer.handleError(t);
		}
	}

	/**
	 * Shared continuation handed to the scan panel and to invokeLater to enter the issue step.
	 */
	protected Runnable wizIssueRunner = new Runnable() {
		public void run() {
			wizIssue();
		}
	};

	protected void wizIssue() {
		try {
			queueFieldsWrite(issuePanel);
			// Without a request from the issue panel, the wizard keeps the current card and
			// buttons.
			if (null == issuePanel.getRequest())
				return;
			showCard(issuePanel);

			ActionListener prev = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Goes back the way it came: to scanning when images were scanned,
						// otherwise to printing.
						if ((scanId || scanContract) && commonData.imageScan)
							wizScan(false);
						else
							wizPrint(false);
					} catch (Throwable t) {
						commonData.tracer.handleError(t);
					}
				}
			};

			ActionListener next = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						wizCert();
					} catch (Throwable t) {
						commonData.tracer.handleError(t);
					}
				}
			};

			updateButtons(prev, next, null);
		} catch (Throwable t) {
			commonData.tracer.handleError(t);
		}
	}

	/**
	 * Disables the buttons, then issues the certificate on its own thread with the issue request,
	 * zmrData and the issue panel's procedure, reporting to certPanel. Retry re-runs the whole
	 * step with a new thread.
	 */
	protected void wizCert() {
		try {
			showCard(certPanel);
			certPanel.initialize(sigObj, cardObj);
			final CrsCertReq req = issuePanel.getRequest();

			Thread t = new Thread("CertIssuerThread") {
				public void run() {
					commonData.tracer.trace(Tracer.DEBUG_MORE, "CertIssuerThread");
					try {
						CertWriter.issueCert(req, zmrData, issuePanel.getProcedure(),
							CrsWizard.this, certPanel);
					} catch (Throwable t) {
						commonData.tracer.handleError(t);
					}
				}
			};

			ActionListener prev = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						wizIssue();
					} catch (Throwable t) {
						commonData.tracer.handleError(t);
					}
				}
			};

			ActionListener retry = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						wizCert();
					} catch (Throwable t) {
						commonData.tracer.handleError(t);
					}
				}
			};

			updateButtons(prev, null, retry);
			enableButtons(false);
			t.start();
		} catch (Throwable t) {
			commonData.tracer.handleError(t);
		}
	}

	/**
	 * A null msg means the ZMR query succeeded; an error message also updates the signatory values
	 * on the panel.
	 */
	protected void wizZmrResponse(String msg) {
		try {
			if (null == msg)
				zmrResponsePanel.setHint(true, resSE.getString("msg_ZmrSuccess"));
			else {
				zmrResponsePanel.setHint(false, msg);
				zmrResponsePanel.updSigValues(sigObj);
			}
			queueFieldsWrite(zmrResponsePanel);

			showCard(zmrResponsePanel);

			ActionListener prev = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						wizCard(false);
					} catch (Throwable t) {
						commonData.tracer.handleError(t);
					}
				}
			};

			ActionListener next = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						wizPrint(true);
					} catch (Throwable t) {
						commonData.tracer.handleError(t);
					}
				}
			};

			// Next is offered on success, or after an error only when the product does not require
			// ZMR.
			boolean allowNext = null == msg || !product.zmrRequired;
			updateButtons(prev, allowNext ? next : null, null);
		} catch (Throwable t) {
			commonData.tracer.handleError(t);
		}
	}

	/**
	 * Runs the ZMR query after a submission. If the first attempt is not unique it retries once
	 * with the place of birth. Products that are not STARCOS cards with zmrQuery go straight to
	 * printing.
	 */
	class ZmrQueryRunner implements Runnable {
		static final int FIRST_ATTEMPT = 0;
		static final int PLACE_OF_BIRTH = 1;

		/**
		 * Compared with CccpResponse.getRetVal in rFail to choose the message or the retry.
		 */
		static final int ERR_NOMATCH = -0x3fddfe98;
		static final int ERR_NOTUNIQUE = -0x3fddfe97;

		private final int zmrstate;

		public ZmrQueryRunner(int state) {
			zmrstate = state;
		}

		public void run() {
			// The preceding submission already stored these values, so the flags are cleared and
			// the old values refreshed.
			cardObjModified = sigObjModified = false;
			sigPanel.refreshOldKeyValues();
			cardPanel.refreshOldKeyValues();
			boolean b = false;
			if (null != product && product.zmrQuery && product.ptCard && ExtCard.STARCOS == product.extCardType) {
				commonData.tracer.trace(Tracer.INFO, "ZmrQuery: State=" + new Integer(zmrstate));
				b = true;
				final Map[] params = new Map[1];
				params[0] = new HashMap();
				// Takes zmrData from BIN_DATA in params[0], the map handed to updateCms. It then
				// searches by CIN for every Sig field on a new thread; on return value 0 it merges
				// the first result map into sigObj and shows success on the event thread.
				Runnable rOk = new Runnable() {
					public void run() {
						zmrData = (String) params[0].get(Common.BIN_DATA);
						Thread t = new Thread("ZmrFetchSignatory") {
							public void run() {
								commonData.tracer.trace(Tracer.DEBUG_MORE, "ZmrFetchSignatory");
								try {
									// appropriate other fields exist in sigObj and cardObj
									// update sigObj with response fields
									// set paramters
									CccpRequest req = new CccpRequest(CccpAction.DB_SEARCH,
										commonData.raCode, commonData.raBranch);
									req.addSearchValue(Sig.CIN, (String) sigObj.get(Sig.CIN));
									Set sig = Sig.getClassConstants(Sig.class);
									for (Iterator sigIt = sig.iterator(); sigIt.hasNext(); )
										req.addSearchResponse((String) sigIt.next());
									CccpResponse res = commonData.cccpDisp.send(req);
									if (0 == res.getRetVal()) {
										Map[] maps = res.getAllValues();
										sigObj.putAll(maps[0]);
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												sigPanel.refreshOldKeyValues();

												queueFieldsWrite(sigPanel); // set into sigPanel again
												// The panel rewrite is queued before updater, so
												// updater runs after the new values are in place.
												SwingUtilities.invokeLater(updater);

												zmrResponsePanel.updValues(sigObj, params[0]);
												wizZmrResponse(null);
											}
										});
									}
								} catch (Exception x) {
									commonData.tracer.traceError(x);
								}
							}
						};
						t.start();
					}
				};

				Runnable rFail = new Runnable() {
					public void run() {
						CccpResponse resp = CmsUpdater.getLastResponse();
						// With no stored response, for example after clearLastResponse, the
						// generic ZMR error is shown.
						if (null == resp)
							wizZmrResponse(resSE.getString("msg_ZmrError"));
						else {
							int err = resp.getRetVal();
							if (ERR_NOMATCH == err) {
								if (FIRST_ATTEMPT == zmrstate)
									wizZmrResponse(resSE.getString("msg_ZmrNoMatchFirst"));
								if (PLACE_OF_BIRTH == zmrstate)
									wizZmrResponse(resSE.getString("msg_ZmrNoMatchPoB"));
							} else if (ERR_NOTUNIQUE == err) {
								if (FIRST_ATTEMPT == zmrstate)
									(new ZmrQueryRunner(PLACE_OF_BIRTH)).run();
								if (PLACE_OF_BIRTH == zmrstate)
									wizZmrResponse(resSE.getString("msg_ZmrNotUnique"));
							} else
								wizZmrResponse(resp.getMessage());
						}
					}
				};

				try {
					String[] action = {CccpAction.ACTION_ZMR_GET};
					params[0].put(Card.CIN, (String) cardObj.get(Card.CIN));
					params[0].put(Card.CSN, (String) cardObj.get(Card.CSN));
					// add public keys
					RSAPublicKey[] keys = null;
					// Two RSA keys are needed: index 0 is sent as the signature key and index 1 as
					// the encryption key, each as BigInteger.toByteArray bytes of exponent and
					// modulus.
					if (Token.present())
						keys = Token.get().getRsaPublicKeys();
					if (null != keys && null != keys[0] && null != keys[1]) {
						params[0].put(Common.SIG_EXPONENT,
							keys[0].getPublicExponent().toByteArray());
						params[0].put(Common.SIG_MODULUS,
							keys[0].getModulus().toByteArray());
						params[0].put(Common.ENC_EXPONENT,
							keys[1].getPublicExponent().toByteArray());
						params[0].put(Common.ENC_MODULUS,
							keys[1].getModulus().toByteArray());

						// The retry adds a format value built from the Sig.PLACE_OF_BIRTH key, a
						// colon and the stored place of birth.
						if (PLACE_OF_BIRTH == zmrstate)
							params[0].put(Common.FORMAT, Sig.PLACE_OF_BIRTH + ":" +
								(String) sigObj.get(Sig.PLACE_OF_BIRTH));

						// Next stays disabled while the query is running.
						enableNext(false, null);

						CmsUpdater.updateCms(SwingUtilities.getRootPane(
							CrsWizard.this).getLayeredPane(),
							action, params, new String[] {resSE.getString("msg_GettingZmrData")
						}, null,
							new Runnable[] {rOk}, rFail, false);
					} else {
						CrsWizard.this.commonData.tracer.handleError(
							new CrsException("Did not find 2 RSA keys for ZMR query"));
						// The last response is cleared so rFail falls back to the generic ZMR
						// error message.
						CmsUpdater.clearLastResponse();
						rFail.run();
					}
				} catch (Throwable t) {
					commonData.tracer.handleError(t);
				}
			}
			// b stays false for products that skip the query, and the wizard moves straight to
			// printing.
			if (!b)
				wizPrint(true);

		}
	}

	/**
	 * The signatory and card panels are assigned by subclasses; the rest are built in start, the
	 * custom fields panel in wizCustom.
	 */
	protected SignatoryPanel sigPanel;
	protected CardPanel cardPanel;
	protected CustomFieldsPanel customFieldsPanel;
	protected ScanRegPanel scanRegPanel;
	protected PrintPanel printPanel;
	protected ScanPanel scanPanel;
	protected FinishPanel finishPanel;
	protected ZmrResponsePanel zmrResponsePanel;
	protected IssuePanel issuePanel;
	protected CertificatePanel certPanel;

	/**
	 * Set from BIN_DATA by a successful ZMR query and passed to CertWriter.issueCert.
	 */
	protected String zmrData = null;

	private SignedImage[] scanRegImages = null;

	/**
	 * One of the StatePanel state constants; it decides which steps are shown or skipped.
	 */
	private int state;
	protected Map customFieldDefaults = null;

	/**
	 * cardRequested becomes true in setCardRequested after the first successful submission and
	 * turns later submissions into modify actions.
	 */
	protected boolean customFieldsModified,
	    cardRequested;

	/**
	 * Set by the print step's next listener; they choose the scan target, the dummy image types
	 * and the issue step's way back.
	 */
	protected boolean scanId;
	protected boolean scanContract;

	/**
	 * Set once the print panel reports success, which keeps next enabled when the print step is
	 * shown again.
	 */
	private boolean printSuccess = false;

	/**
	 * Set when leaving the card step; later steps rely on it being non-null.
	 */
	private CrsProduct product = null; // the currently selected one

	/**
	 * Loaded when the class initializes; a missing bundle makes class initialization fail.
	 */
	protected static ResourceBundle resSE = ResourceBundle.getBundle("crs");
}
