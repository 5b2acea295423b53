/*
 * Builds a Swing form that places the stored personal and mail-address data beside the data
 * returned under the Zmr keys, and marks where place and date of birth disagree. The constructor
 * lays out two titled columns and a hint area through lazy getters, then binds each field to a key
 * in the inherited value maps in setupMap. Callers fill those maps with updSigValues or updValues
 * and report the Zmr outcome with setHint. initSpecialFields then disables the Zmr place of birth
 * field and sets the mismatch highlights. On update, readSpecialFields copies the card number and
 * the Sig fields into the update map.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.tools.MessageFormat;

import java.util.Iterator;
import java.util.Map;

/**
 * Values are held under three kinds of key: plain Sig keys for stored data, "Old" plus
 * Sig.PLACE_OF_BIRTH for the stored place of birth, and "Zmr" plus a ZMR_ constant for entries
 * copied from the zmr map.
 */
public class ZmrResponsePanel extends ATrustStatePanel {
	private javax.swing.JLabel ivjJLabelGivenName = null;
	private javax.swing.JLabel ivjJLabelSurname = null;
	private javax.swing.JLabel ivjJLabelPlaceOfBirth = null;
	private javax.swing.JLabel ivjJLabelDateOfBirth = null;

	private javax.swing.JLabel ivjJLabelZmrGivenName = null;
	private javax.swing.JLabel ivjJLabelZmrSurname = null;
	private javax.swing.JLabel ivjJLabelZmrPlaceOfBirth = null;
	private javax.swing.JLabel ivjJLabelZmrDateOfBirth = null;
	private javax.swing.JLabel ivjJLabelZmrRegisterNumber = null;

	private javax.swing.JPanel ivjHintPanel = null;
	private javax.swing.JTextArea ivjHintText = null;
	private javax.swing.JLabel ivjHintIcon = null;

	/**
	 * initialize must run before setupMap. setupMap reads the component fields directly, and they
	 * are non-null only once the getters called from initialize have created them. The new HashMap
	 * and the "zmr" string go to the ATrustStatePanel constructor.
	 */
	public ZmrResponsePanel(int type) {
		super(type, new java.util.HashMap(), "zmr");
		initialize();
		setupMap();
	}

	/**
	 * Each lazy getter follows one pattern. On the first call it builds the component, caches it
	 * in its field and returns that same instance on later calls. A Throwable raised while
	 * building goes to handleException, and the field may then still be null.
	 */
	private javax.swing.JLabel getJLabelHomeLine3() {
		if (ivjJLabelHomeLine3 == null) {
			try {
				ivjJLabelHomeLine3 = new javax.swing.JLabel();
				ivjJLabelHomeLine3.setName("JLabelHomeLine3");
				ivjJLabelHomeLine3.setText(resSignatoryExplorer.getString("label_Line3"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelHomeLine3;
	}
	
	private javax.swing.JLabel getJLabelHomeLine4() {
		if (ivjJLabelHomeLine4 == null) {
			try {
				ivjJLabelHomeLine4 = new javax.swing.JLabel();
				ivjJLabelHomeLine4.setName("JLabelHomeLine4");
				ivjJLabelHomeLine4.setText(resSignatoryExplorer.getString("label_Line4"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelHomeLine4;
	}
	
	/**
	 * Lays out three cells in a GridBagLayout: stored data on the left, Zmr data on the right, and
	 * the hint panel across the bottom. Each add call goes through a getter, so every component in
	 * those trees exists once this method returns.
	 */
	private void initialize() {
		try {
			setName("ZmrResponsePanel");
			setLayout(new java.awt.GridBagLayout());
			// 592 by 378 is only the starting size; a frame that calls pack resizes the panel to
			// its preferred size.
			setSize(592, 378);

			// Both columns carry weightx 0.5, so extra width is split evenly between them. The
			// zero right inset here leaves the 8-pixel gap between the columns to the right
			// column's left inset.
			java.awt.GridBagConstraints constraintsCol1 = new java.awt.GridBagConstraints();
			constraintsCol1.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsCol1.anchor = java.awt.GridBagConstraints.NORTH;
			constraintsCol1.insets = new java.awt.Insets(8, 8, 8, 0);
			constraintsCol1.weightx = 0.5;
			constraintsCol1.weighty = 0.0;
			constraintsCol1.gridx = 0;
			constraintsCol1.gridy = 0;
			constraintsCol1.gridwidth = 1;
			add(getCol1(), constraintsCol1);

			java.awt.GridBagConstraints constraintsCol2 = new java.awt.GridBagConstraints();
			constraintsCol2.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsCol2.anchor = java.awt.GridBagConstraints.NORTH;
			constraintsCol2.insets = new java.awt.Insets(8, 8, 8, 8);
			constraintsCol2.weightx = 0.5;
			constraintsCol2.weighty = 0.0;
			constraintsCol2.gridx = 1;
			constraintsCol2.gridy = 0;
			constraintsCol2.gridwidth = 1;
			// With gridheight 2 the right column covers rows 0 and 1, so the hint panel at row 2
			// starts below both columns.
			constraintsCol2.gridheight = 2;
			add(getCol2(), constraintsCol2);

			java.awt.GridBagConstraints conHint = new java.awt.GridBagConstraints();
			conHint.fill = java.awt.GridBagConstraints.HORIZONTAL;
			conHint.anchor = java.awt.GridBagConstraints.NORTH;
			conHint.insets = new java.awt.Insets(8, 8, 8, 8);
			// The hint cell is the only one with a nonzero weighty, so it takes all spare vertical
			// space. Its gridwidth of 2 stretches it under both columns.
			conHint.weightx = 1.0;
			conHint.weighty = 1.0;
			conHint.gridwidth = 2;
			conHint.gridheight = 1;
			conHint.gridx = 0;
			conHint.gridy = 2;
			add(getHintPanel(), conHint);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private LimitedField ivjGivenName1 = null;
	private LimitedField ivjSurName1 = null;
	private DateField ivjDateOfBirth1 = null;
	private LimitedField ivjPlaceOfBirth1 = null;
	private javax.swing.JPanel ivjPanelHomeAddress = null;
	private javax.swing.Box ivjBoxHomeCity = null;
	private LimitedField ivjHomeAddress3 = null;
	private LimitedField ivjHomeAddress4 = null;
	private PredefField ivjHomeCountry = null;
	private LimitedField ivjHomeZIP = null;
	private javax.swing.JLabel ivjJLabelHomeCountry = null;
	private javax.swing.JLabel ivjJLabelHomeZIP = null;
	private javax.swing.JLabel ivjJLabelHomeLine3 = null;
	private javax.swing.JLabel ivjJLabelHomeLine4 = null;
	private LimitedField ivjZmrGivenName = null;
	private LimitedField ivjZmrSurName = null;
	private DateField ivjZmrDateOfBirth = null;
	private LimitedField ivjZmrPlaceOfBirth = null;
	private LimitedField ivjZmrRegisterNumber = null;
	private javax.swing.JPanel col1 = null;
	private javax.swing.JPanel col2 = null;
	private javax.swing.JPanel ivjPanelPerson = null;
	private javax.swing.JPanel ivjPanelZmrPerson = null;
	private javax.swing.JPanel ivjPanelZmrRegisterNumber = null;
	private javax.swing.JPanel ivjPanelMail = null;
	private javax.swing.Box ivjBoxMailCity = null;
	private LimitedField ivjMailAddress3 = null;
	private LimitedField ivjMailAddress4 = null;
	private PredefField ivjMailCountry = null;
	private LimitedField ivjMailZIP = null;
	private javax.swing.JLabel ivjJLabelMailCountry = null;
	private javax.swing.JLabel ivjJLabelMailZIP = null;
	private javax.swing.JLabel ivjJLabelMailLine3 = null;
	private javax.swing.JLabel ivjJLabelMailLine4 = null;
	
	/**
	 * Holds the last outcome passed to setHint. While it is false, initSpecialFields clears the
	 * Zmr place of birth and turns off both mismatch highlights.
	 */
	private boolean zmrok = false;
	
	/**
	 * Stacks the person block, an 8-pixel strut and the mail block inside an etched titled border
	 * with 8 pixels of padding on each side.
	 */
	private javax.swing.JPanel getCol1() {
		if (col1 == null) {
			try {
				col1 = new javax.swing.JPanel();
				col1.setLayout(new javax.swing.BoxLayout(col1, 
					javax.swing.BoxLayout.Y_AXIS));
				col1.setName("Col1");

				col1.setBorder(new javax.swing.border.CompoundBorder(
					new javax.swing.border.TitledBorder(
						new javax.swing.border.EtchedBorder(), 
						resSignatoryExplorer.getString("title_ZmrStoredData")), 
					new javax.swing.border.EmptyBorder(8, 8, 8, 8)));

				col1.add(this.getPanelPerson());
				col1.add(javax.swing.Box.createVerticalStrut(8));
				col1.add(this.getPanelMail());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return col1;
	}

	/**
	 * Same border and stacking as the left column, but holding the Zmr person block and the home
	 * address block.
	 */
	private javax.swing.JPanel getCol2() {
		if (col2 == null) {
			try {
				col2 = new javax.swing.JPanel();
				col2.setLayout(new javax.swing.BoxLayout(col2, 
					javax.swing.BoxLayout.Y_AXIS));
				col2.setName("Col2");

				col2.setBorder(new javax.swing.border.CompoundBorder(
					new javax.swing.border.TitledBorder(
						new javax.swing.border.EtchedBorder(), 
						resSignatoryExplorer.getString("title_ZmrZMRData")), 
					new javax.swing.border.EmptyBorder(8, 8, 8, 8)));

				col2.add(getPanelZmrPerson());
				col2.add(javax.swing.Box.createVerticalStrut(8));
				col2.add(getPanelHome());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return col2;
	}
	
	/**
	 * The four values are added as label and field in turn. The same four-pair order is used in
	 * the Zmr person panel.
	 */
	private javax.swing.JPanel getPanelPerson() {
		if (ivjPanelPerson == null) {
			try {
				ivjPanelPerson = new javax.swing.JPanel();
				ivjPanelPerson.setName("PanelPerson");
				ivjPanelPerson.setLayout(new DialogLayout());
				ivjPanelPerson.add(getJLabelGivenName());
				ivjPanelPerson.add(getGivenName());
				ivjPanelPerson.add(getJLabelSurname());
				ivjPanelPerson.add(getSurName());
				ivjPanelPerson.add(getJLabelPlaceOfBirth());
				ivjPanelPerson.add(getPlaceOfBirth());
				ivjPanelPerson.add(getJLabelDateOfBirth());
				ivjPanelPerson.add(getDateOfBirth());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjPanelPerson;
	}

	/**
	 * initSpecialFields compares this field's getDate with the Zmr date field's.
	 */
	private DateField getDateOfBirth() {
		if (ivjDateOfBirth1 == null) {
			try {
				ivjDateOfBirth1 = new DateField(null, null);
				ivjDateOfBirth1.setName("DateOfBirth");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjDateOfBirth1;
	}

  private LimitedField getGivenName() {
    if (ivjGivenName1 == null) {
      try {
        ivjGivenName1 = new LimitedField(64, LimitedField.UNLIMITED);
        ivjGivenName1.setName("GivenName");
      } catch (java.lang.Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjGivenName1;
  }

	/**
	 * The place of birth fields pass 128 as the first constructor argument, where the name fields
	 * pass 64.
	 */
	private LimitedField getPlaceOfBirth() {
		if (ivjPlaceOfBirth1 == null) {
			try {
				ivjPlaceOfBirth1 = new LimitedField(128, LimitedField.UNLIMITED);
				ivjPlaceOfBirth1.setName("PlaceOfBirth");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjPlaceOfBirth1;
	}

  private LimitedField getSurName() {
    if (ivjSurName1 == null) {
      try {
        ivjSurName1 = new LimitedField(64, LimitedField.UNLIMITED);
        ivjSurName1.setName("SurName");
      } catch (java.lang.Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjSurName1;
  }
  
	private javax.swing.JLabel getJLabelGivenName() {
		if (ivjJLabelGivenName == null) {
			try {
				ivjJLabelGivenName = new javax.swing.JLabel();
				ivjJLabelGivenName.setName("JLabel1");
				ivjJLabelGivenName.setText(resSignatoryExplorer.getString("label_GivenName"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelGivenName;
	}

	private javax.swing.JLabel getJLabelSurname() {
		if (ivjJLabelSurname == null) {
			try {
				ivjJLabelSurname = new javax.swing.JLabel();
				ivjJLabelSurname.setName("JLabel2");
				ivjJLabelSurname.setText(resSignatoryExplorer.getString("label_Surname"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelSurname;
	}

	private javax.swing.JLabel getJLabelPlaceOfBirth() {
		if (ivjJLabelPlaceOfBirth == null) {
			try {
				ivjJLabelPlaceOfBirth = new javax.swing.JLabel();
				ivjJLabelPlaceOfBirth.setName("JLabel6");
				ivjJLabelPlaceOfBirth.setText(resSignatoryExplorer.getString("label_PlaceOfBirth"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelPlaceOfBirth;
	}

	private javax.swing.JLabel getJLabelDateOfBirth() {
		if (ivjJLabelDateOfBirth == null) {
			try {
				ivjJLabelDateOfBirth = new javax.swing.JLabel();
				ivjJLabelDateOfBirth.setName("JLabel7");
				ivjJLabelDateOfBirth.setText(resSignatoryExplorer.getString("label_DateOfBirth"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelDateOfBirth;
	}

	private javax.swing.JPanel getPanelZmrRegisterNumber() {
		if (ivjPanelZmrRegisterNumber == null) {
			try {
				ivjPanelZmrRegisterNumber = new javax.swing.JPanel();
				ivjPanelZmrRegisterNumber.setName("PanelZmrRegisterNumber");
				ivjPanelZmrRegisterNumber.setLayout(new DialogLayout());
				ivjPanelZmrRegisterNumber.add(getJLabelZmrRegisterNumber());
				ivjPanelZmrRegisterNumber.add(getZmrRegisterNumber());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjPanelZmrRegisterNumber;
	}

	private javax.swing.JPanel getPanelZmrPerson() {
		if (ivjPanelZmrPerson == null) {
			try {
				ivjPanelZmrPerson = new javax.swing.JPanel();
				ivjPanelZmrPerson.setName("PanelZmrPerson");
				ivjPanelZmrPerson.setLayout(new DialogLayout());
				ivjPanelZmrPerson.add(getJLabelZmrGivenName());
				ivjPanelZmrPerson.add(getZmrGivenName());
				ivjPanelZmrPerson.add(getJLabelZmrSurname());
				ivjPanelZmrPerson.add(getZmrSurName());
				ivjPanelZmrPerson.add(getJLabelZmrPlaceOfBirth());
				ivjPanelZmrPerson.add(getZmrPlaceOfBirth());
				ivjPanelZmrPerson.add(getJLabelZmrDateOfBirth());
				ivjPanelZmrPerson.add(getZmrDateOfBirth());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjPanelZmrPerson;
	}

	private DateField getZmrDateOfBirth() {
		if (ivjZmrDateOfBirth == null) {
			try {
				ivjZmrDateOfBirth = new DateField(null, null);
				ivjZmrDateOfBirth.setName("ZmrDateOfBirth");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjZmrDateOfBirth;
	}

  private LimitedField getZmrGivenName() {
    if (ivjZmrGivenName == null) {
      try {
        ivjZmrGivenName = new LimitedField(64, LimitedField.UNLIMITED);
        ivjZmrGivenName.setName("ZmrGivenName");
      } catch (java.lang.Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjZmrGivenName;
  }

	private LimitedField getZmrPlaceOfBirth() {
		if (ivjZmrPlaceOfBirth == null) {
			try {
				ivjZmrPlaceOfBirth = new LimitedField(128, LimitedField.UNLIMITED);
				ivjZmrPlaceOfBirth.setName("ZmrPlaceOfBirth");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjZmrPlaceOfBirth;
	}

  private LimitedField getZmrSurName() {
    if (ivjZmrSurName == null) {
      try {
        ivjZmrSurName = new LimitedField(64, LimitedField.UNLIMITED);
        ivjZmrSurName.setName("SurName");
      } catch (java.lang.Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjZmrSurName;
  }

	private LimitedField getZmrRegisterNumber() {
		if (ivjZmrRegisterNumber == null) {
			try {
				ivjZmrRegisterNumber = new LimitedField(40, LimitedField.UNLIMITED);
				ivjZmrRegisterNumber.setName("ZmrRegisterNumber");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjZmrRegisterNumber;
	}

	private javax.swing.JLabel getJLabelZmrGivenName() {
		if (ivjJLabelZmrGivenName == null) {
			try {
				ivjJLabelZmrGivenName = new javax.swing.JLabel();
				ivjJLabelZmrGivenName.setName("JLabel1Zmr");
				ivjJLabelZmrGivenName.setText(resSignatoryExplorer.getString("label_GivenName"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelZmrGivenName;
	}

	private javax.swing.JLabel getJLabelZmrSurname() {
		if (ivjJLabelZmrSurname == null) {
			try {
				ivjJLabelZmrSurname = new javax.swing.JLabel();
				ivjJLabelZmrSurname.setName("JLabel2Zmr");
				ivjJLabelZmrSurname.setText(resSignatoryExplorer.getString("label_Surname"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelZmrSurname;
	}

	private javax.swing.JLabel getJLabelZmrPlaceOfBirth() {
		if (ivjJLabelZmrPlaceOfBirth == null) {
			try {
				ivjJLabelZmrPlaceOfBirth = new javax.swing.JLabel();
				ivjJLabelZmrPlaceOfBirth.setName("JLabel6Zmr");
				ivjJLabelZmrPlaceOfBirth.setText(resSignatoryExplorer.getString("label_PlaceOfBirth"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelZmrPlaceOfBirth;
	}

	private javax.swing.JLabel getJLabelZmrDateOfBirth() {
		if (ivjJLabelZmrDateOfBirth == null) {
			try {
				ivjJLabelZmrDateOfBirth = new javax.swing.JLabel();
				ivjJLabelZmrDateOfBirth.setName("JLabel7Zmr");
				ivjJLabelZmrDateOfBirth.setText(resSignatoryExplorer.getString("label_DateOfBirth"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelZmrDateOfBirth;
	}

	private javax.swing.JLabel getJLabelZmrRegisterNumber() {
		if (ivjJLabelZmrRegisterNumber == null) {
			try {
				ivjJLabelZmrRegisterNumber = new javax.swing.JLabel();
				ivjJLabelZmrRegisterNumber.setName("JLabelZmrRegisterNumber");
				ivjJLabelZmrRegisterNumber.setText(resSignatoryExplorer.getString("label_ZmrRegisterNumber"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelZmrRegisterNumber;
	}

	/**
	 * Sets cccpAction to MODIFY_SIGN. It then binds each component to the key under which its
	 * value sits in the inherited maps, so it must run after the components exist.
	 */
	private void setupMap() {
		cccpAction = CccpAction.MODIFY_SIGN;


		addField(Sig.GIVEN_NAME, ivjGivenName1, false, false, false);
		addField(Sig.SURNAME, ivjSurName1, false, false, false);
		addField(Sig.DATE_OF_BIRTH, ivjDateOfBirth1, false, false, false);
		// The stored place of birth is bound to "Old" plus Sig.PLACE_OF_BIRTH because the plain
		// key is bound to the Zmr place of birth field below. updSigValues and updValues copy the
		// sig map's place of birth into this "Old" key.
		addField("Old" + Sig.PLACE_OF_BIRTH, ivjPlaceOfBirth1, false, false, false);

		addField(Sig.MAIL_ADDRESS3, ivjMailAddress3, false, false, false);
		addField(Sig.MAIL_ADDRESS4, ivjMailAddress4, false, false, false);
		addField(Sig.MAIL_COUNTRY, ivjMailCountry, false, false, false);
		addField(Sig.MAIL_ZIP, ivjMailZIP, false, false, false);

		addField(Sig.HOME_ADDRESS3, ivjHomeAddress3, false, false, false);
		addField(Sig.HOME_ADDRESS4, ivjHomeAddress4, false, false, false);
		addField(Sig.HOME_COUNTRY, ivjHomeCountry, false, false, false);
		addField(Sig.HOME_ZIP, ivjHomeZIP, false, false, false);		
		

		// These keys equal "Zmr" plus ZMR_GIVENNAME, ZMR_FAMILYNAME and ZMR_DATEOFBIRTH, which is
		// exactly how updValues renames the zmr map's keys. For example, "FamilyName" becomes
		// "ZmrFamilyName".
		addField("ZmrGivenName", ivjZmrGivenName, false, false, false);
		addField("ZmrFamilyName", ivjZmrSurName, false, false, false);
		addField("ZmrDateOfBirth", ivjZmrDateOfBirth, false, false, false);
		// This is the only registration with the first flag set to true. Its key is the plain Sig
		// place of birth, which updValues overwrites in newKeyValues with the zmr map's
		// PlaceOfBirth whenever that entry is non-null.
		addField(Sig.PLACE_OF_BIRTH, ivjZmrPlaceOfBirth, true, false, false);
	}

	@Override
	protected boolean readSpecialFields(boolean update) {
		if (update) {
			updKeyValues.put(Card.CIN, newKeyValues.get(Card.CIN));
			addFieldsToUpdateValues(Sig.class);
		}

		return false;
	}

	@Override
	public void initSpecialFields() {
		ivjZmrPlaceOfBirth.setEnabled(false);
		if (!zmrok) {
			ivjZmrPlaceOfBirth.setText("");
		}
		
		// The place of birth check compares texts with equals. For example, stored "Wien" against
		// Zmr "Graz" with zmrok true gives pbok false and pbreturned true, so the second state
		// argument is true. An empty Zmr text never highlights. When zmrok is false the text has
		// just been cleared, so pbreturned is false as well.
		boolean pbok = ivjPlaceOfBirth1.getText().equals(ivjZmrPlaceOfBirth.getText());
		boolean pbreturned = !"".equals(ivjZmrPlaceOfBirth.getText());
		((DynamicBorder) ivjZmrPlaceOfBirth.getBorder()).setState(
			false, (!pbok && zmrok && pbreturned));

		// The dates are compared with equals on the stored field's date. The Zmr date field's
		// border is switched on only when the dates differ and zmrok is true.
		boolean dbok = ivjDateOfBirth1.getDate().equals(ivjZmrDateOfBirth.getDate());
		ivjZmrDateOfBirth.setBorder(!dbok && zmrok);
	}

	/**
	 * Loads only the sig map into both old and new values. It also copies the sig map's place of
	 * birth under the "Old" key bound to the stored field. Existing "Zmr" entries are left as they
	 * were.
	 */
	public void updSigValues(Map sig) {
		oldKeyValues.putAll(sig);
		newKeyValues.putAll(sig);
		Object obj = sig.get(Sig.PLACE_OF_BIRTH);
		oldKeyValues.put("Old" + Sig.PLACE_OF_BIRTH, obj);
		newKeyValues.put("Old" + Sig.PLACE_OF_BIRTH, obj);
	}

	/**
	 * The sig map is copied first so that the Zmr place of birth can override the plain key in
	 * newKeyValues only. The "Old" key is then set from the sig map, and finally each zmr entry is
	 * added under its prefixed key.
	 */
	public void updValues(Map sig, Map zmr) {
		oldKeyValues.putAll(sig);
		newKeyValues.putAll(sig);
		// For example, sig PlaceOfBirth "Wien" and zmr "Graz" leave oldKeyValues at "Wien" and
		// newKeyValues at "Graz" for the plain key. Both maps hold "Wien" under the "Old" key. A
		// missing or null zmr value leaves the sig value in both maps.
		Object obj = zmr.get(ZmrResponsePanel.ZMR_PLACEOFBIRTH);
		if (null != obj)
			newKeyValues.put(Sig.PLACE_OF_BIRTH, obj);

		obj = sig.get(Sig.PLACE_OF_BIRTH);
		oldKeyValues.put("Old" + Sig.PLACE_OF_BIRTH, obj);
		newKeyValues.put("Old" + Sig.PLACE_OF_BIRTH, obj);

		// Every zmr entry goes into both maps under "Zmr" plus its key. The keys must be Strings,
		// or the cast throws ClassCastException. Entries with no field bound in setupMap, such as
		// "ZmrSex" or "ZmrPlaceOfBirth", are still stored.
		Iterator keys = zmr.keySet().iterator();
		while (keys.hasNext()) {
			Object o2 = keys.next();
			String k = "Zmr" + (String)o2;
			o2 = zmr.get(o2);

			oldKeyValues.put(k, o2);
			newKeyValues.put(k, o2);
		}
	}

	private javax.swing.JPanel getPanelHome() {
		if (ivjPanelHomeAddress == null) {
			try {
				ivjPanelHomeAddress = new javax.swing.JPanel();
				ivjPanelHomeAddress.setName("PanelHome");
				ivjPanelHomeAddress.setLayout(new DialogLayout());
				ivjPanelHomeAddress.setBorder(new javax.swing.border.CompoundBorder(
					new javax.swing.border.TitledBorder(
						new javax.swing.border.EmptyBorder(0, -6, 0, 0), resSignatoryExplorer.getString("title_HomeAddress")), 
					new javax.swing.border.EmptyBorder(8, 16, 8, 8)));
				ivjPanelHomeAddress.add(getJLabelHomeLine3());
				ivjPanelHomeAddress.add(getHomeAddress3());
				ivjPanelHomeAddress.add(getJLabelHomeLine4());
				ivjPanelHomeAddress.add(getBoxHomeCity());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjPanelHomeAddress;
	}

	private LimitedField getHomeAddress3() {
		if (ivjHomeAddress3 == null) {
			try {
				ivjHomeAddress3 = new LimitedField(32, LimitedField.UNLIMITED);
				ivjHomeAddress3.setName("HomeAddress3");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjHomeAddress3;
	}

	private LimitedField getHomeAddress4() {
		if (ivjHomeAddress4 == null) {
			try {
				ivjHomeAddress4 = new LimitedField(24, LimitedField.UNLIMITED);
				ivjHomeAddress4.setName("HomeAddress4");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjHomeAddress4;
	}

	private javax.swing.JLabel getJLabelHomeCountry() {
		if (ivjJLabelHomeCountry == null) {
			try {
				ivjJLabelHomeCountry = new javax.swing.JLabel();
				ivjJLabelHomeCountry.setName("JLabelHomeCountry");
				ivjJLabelHomeCountry.setText(resSignatoryExplorer.getString("label_Country"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelHomeCountry;
	}

	private javax.swing.JLabel getJLabelHomeZIP() {
		if (ivjJLabelHomeZIP == null) {
			try {
				ivjJLabelHomeZIP = new javax.swing.JLabel();
				ivjJLabelHomeZIP.setName("JLabelHomeZIP");
				ivjJLabelHomeZIP.setText(resSignatoryExplorer.getString("label_ZIP"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelHomeZIP;
	}

	/**
	 * The width is pinned to 64 pixels for the preferred, minimum and maximum sizes, keeping the
	 * preferred height. As a result the horizontal box neither stretches nor squeezes it.
	 */
	private PredefField getHomeCountry() {
		if (ivjHomeCountry == null) {
			try {
				ivjHomeCountry = new PredefField(3);
				ivjHomeCountry.setName("HomeCountry");
				java.awt.Dimension d = ivjHomeCountry.getPreferredSize();
				d.width = 64;
				ivjHomeCountry.setPreferredSize(d);
				ivjHomeCountry.setMaximumSize(d);
				ivjHomeCountry.setMinimumSize(d);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjHomeCountry;
	}

	private LimitedField getHomeZIP() {
		if (ivjHomeZIP == null) {
			try {
				ivjHomeZIP = new ZIPField();
				ivjHomeZIP.setName("HomeZIP");
				java.awt.Dimension d = ivjHomeZIP.getPreferredSize();
				ivjHomeZIP.setMaximumSize(d);
				ivjHomeZIP.setMinimumSize(d);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjHomeZIP;
	}

	private javax.swing.Box getBoxHomeCity() {
		if (ivjBoxHomeCity == null) {
			try {
				ivjBoxHomeCity = javax.swing.Box.createHorizontalBox();
				ivjBoxHomeCity.setName("PanelHomeCity");
				
				// One 4-pixel-wide, zero-high dimension serves both rigid gaps.
				java.awt.Dimension d = new java.awt.Dimension(4, 0);
				
				ivjBoxHomeCity.add(getHomeCountry());
				ivjBoxHomeCity.add(javax.swing.Box.createRigidArea(d));
				ivjBoxHomeCity.add(getHomeZIP());
				ivjBoxHomeCity.add(javax.swing.Box.createRigidArea(d));
				ivjBoxHomeCity.add(getHomeAddress4());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjBoxHomeCity;
	}

	private javax.swing.JPanel getPanelMail() {
		if (ivjPanelMail == null) {
			try {
				ivjPanelMail = new javax.swing.JPanel();
				ivjPanelMail.setName("PanelMail");
				ivjPanelMail.setLayout(new DialogLayout());
				ivjPanelMail.setBorder(new javax.swing.border.CompoundBorder(
					new javax.swing.border.TitledBorder(
						new javax.swing.border.EmptyBorder(0, -6, 0, 0), resSignatoryExplorer.getString("title_MailAddress")), 
					new javax.swing.border.EmptyBorder(8, 16, 8, 8)));
				ivjPanelMail.add(getJLabelMailLine3());
				ivjPanelMail.add(getMailAddress3());
				ivjPanelMail.add(getJLabelMailLine4());
				ivjPanelMail.add(getBoxMailCity());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjPanelMail;
	}

	private LimitedField getMailAddress3() {
		if (ivjMailAddress3 == null) {
			try {
				ivjMailAddress3 = new LimitedField(32, LimitedField.UNLIMITED);
				ivjMailAddress3.setName("MailAddress3");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjMailAddress3;
	}

	private LimitedField getMailAddress4() {
		if (ivjMailAddress4 == null) {
			try {
				ivjMailAddress4 = new LimitedField(24, LimitedField.UNLIMITED);
				ivjMailAddress4.setName("MailAddress4");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjMailAddress4;
	}

	private javax.swing.JLabel getJLabelMailCountry() {
		if (ivjJLabelMailCountry == null) {
			try {
				ivjJLabelMailCountry = new javax.swing.JLabel();
				ivjJLabelMailCountry.setName("JLabelMailCountry");
				ivjJLabelMailCountry.setText(resSignatoryExplorer.getString("label_Country"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelMailCountry;
	}

	private javax.swing.JLabel getJLabelMailZIP() {
		if (ivjJLabelMailZIP == null) {
			try {
				ivjJLabelMailZIP = new javax.swing.JLabel();
				ivjJLabelMailZIP.setName("JLabelMailZIP");
				ivjJLabelMailZIP.setText(resSignatoryExplorer.getString("label_ZIP"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelMailZIP;
	}

	/**
	 * Same fixed 64-pixel width as the home country field, so both address blocks line up alike.
	 */
	private PredefField getMailCountry() {
		if (ivjMailCountry == null) {
			try {
				ivjMailCountry = new PredefField(3);
				ivjMailCountry.setName("MailCountry");
				java.awt.Dimension d = ivjMailCountry.getPreferredSize();
				d.width = 64;
				ivjMailCountry.setPreferredSize(d);
				ivjMailCountry.setMaximumSize(d);
				ivjMailCountry.setMinimumSize(d);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjMailCountry;
	}

	private LimitedField getMailZIP() {
		if (ivjMailZIP == null) {
			try {
				ivjMailZIP = new ZIPField();
				ivjMailZIP.setName("MailZIP");
				java.awt.Dimension d = ivjMailZIP.getPreferredSize();
				ivjMailZIP.setMaximumSize(d);
				ivjMailZIP.setMinimumSize(d);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjMailZIP;
	}

	private javax.swing.Box getBoxMailCity() {
		if (ivjBoxMailCity == null) {
			try {
				ivjBoxMailCity = javax.swing.Box.createHorizontalBox();
				ivjBoxMailCity.setName("PanelMailCity");
				
				java.awt.Dimension d = new java.awt.Dimension(4, 0);
				ivjBoxMailCity.add(getMailCountry());
				ivjBoxMailCity.add(javax.swing.Box.createRigidArea(d));
				ivjBoxMailCity.add(getMailZIP());
				ivjBoxMailCity.add(javax.swing.Box.createRigidArea(d));
				ivjBoxMailCity.add(getMailAddress4());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjBoxMailCity;
	}

	private javax.swing.JLabel getJLabelMailLine3() {
		if (ivjJLabelMailLine3 == null) {
			try {
				ivjJLabelMailLine3 = new javax.swing.JLabel();
				ivjJLabelMailLine3.setName("JLabelMailLine3");
				ivjJLabelMailLine3.setText(resSignatoryExplorer.getString("label_Line3"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelMailLine3;
	}

	private javax.swing.JLabel getJLabelMailLine4() {
		if (ivjJLabelMailLine4 == null) {
			try {
				ivjJLabelMailLine4 = new javax.swing.JLabel();
				ivjJLabelMailLine4.setName("JLabelMailLine4");
				ivjJLabelMailLine4.setText(resSignatoryExplorer.getString("label_Line4"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelMailLine4;
	}

	/**
	 * The icon sits in column 0 at its natural size, anchored to the northwest. The text in column
	 * 1 takes all extra space in both directions, and its top inset of 6 against the icon's 0
	 * lowers it slightly.
	 */
	private javax.swing.JPanel getHintPanel() {
		if (ivjHintPanel == null) {
			try {
				ivjHintPanel = new javax.swing.JPanel();
				ivjHintPanel.setName("HintPanel");
				ivjHintPanel.setBorder(new javax.swing.border.CompoundBorder(
					new javax.swing.border.TitledBorder(
						new javax.swing.border.EtchedBorder(), resSignatoryExplorer.getString("label_ZmrHint")), 
					new javax.swing.border.EmptyBorder(4, 8, 8, 8)));
				ivjHintPanel.setLayout(new java.awt.GridBagLayout());
				ivjHintPanel.add(getHintIcon(), 
					new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.NORTHWEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 4, 4, 4), 0, 0));
				ivjHintPanel.add(getHintText(), 
					new java.awt.GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, java.awt.GridBagConstraints.NORTH, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(6, 4, 4, 4), 0, 0));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjHintPanel;
	}

	/**
	 * Styles a text area to look like a wrapping label by using the label colours and font. It is
	 * disabled, and the disabled text colour is set to the label foreground so the text is not
	 * greyed. It wraps at word boundaries and shows msg_ZmrHint until setHint replaces the text.
	 */
	private javax.swing.JTextArea getHintText() {
		if (ivjHintText == null) {
			try {
				ivjHintText = new javax.swing.JTextArea();
				ivjHintText.setName("HintText");
				ivjHintText.setBackground(javax.swing.UIManager.getColor("Label.background"));
				ivjHintText.setForeground(javax.swing.UIManager.getColor("Label.foreground"));
				ivjHintText.setFont(javax.swing.UIManager.getFont("Label.font"));
				ivjHintText.setDisabledTextColor(javax.swing.UIManager.getColor("Label.foreground"));
				ivjHintText.setEnabled(false);
				ivjHintText.setLineWrap(true);
				ivjHintText.setWrapStyleWord(true);
				ivjHintText.setText(MessageFormat.fixNewLine(
					resSignatoryExplorer.getString("msg_ZmrHint")));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjHintText;
	}

	/**
	 * Starts with no icon; setHint later sets it to the OK or ERR icon.
	 */
	private javax.swing.JLabel getHintIcon() {
		if (ivjHintIcon == null) {
			try {
				ivjHintIcon = new javax.swing.JLabel();
				ivjHintIcon.setName("HintIcon");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjHintIcon;
	}

	/**
	 * Needs the constructor to have finished, because it uses the icon and text fields directly
	 * rather than through their getters. It records success in zmrok for the next
	 * initSpecialFields call and does not redo the highlights itself.
	 */
	public void setHint(boolean success, String s) {
		zmrok = success;
		ivjHintIcon.setIcon(success ? com.hp.atrust.commonRes.Icons.OK : com.hp.atrust.commonRes.Icons.ERR);
		ivjHintText.setText(s);
	}

	/**
	 * Loaded once when the class is initialized and shared by all instances. Every title, label
	 * and message key above is looked up in it. A missing key makes getString throw, and the
	 * calling getter passes that to handleException.
	 */
	private static java.util.ResourceBundle resSignatoryExplorer = java.util.ResourceBundle.getBundle("crs");

  /**
   * Names of entries in the zmr map passed to updValues. Only ZMR_PLACEOFBIRTH is read by name
   * here. With the "Zmr" prefix, the given name, family name and date of birth names match keys
   * bound in setupMap.
   */
  public static final String ZMR_GIVENNAME = "GivenName";
  public static final String ZMR_FAMILYNAME = "FamilyName";
  
  public static final String ZMR_SEX = "Sex";
  
  public static final String ZMR_PLACEOFBIRTH = "PlaceOfBirth";
  public static final String ZMR_DATEOFBIRTH = "DateOfBirth";
  
  public static final String ZMR_STREETNAME = "StreetName";
  public static final String ZMR_BUILDING = "BuildingNumber";
  public static final String ZMR_UNIT = "Unit";
  public static final String ZMR_ZIP = "PostalCode";
  public static final String ZMR_MUNICIPALITY = "Municipality";
  
  public static final String ZMR_REGISTERNUMBER = "RegisterNumber";

  /**
   * Shows the panel in a frame. After two seconds it sets a long failure hint with embedded
   * newlines, and after two more seconds a short success hint.
   */
  public static void main(String[] args) {
		try {
			ZmrResponsePanel p = new ZmrResponsePanel(STATE_ACTIVATE);

			javax.swing.JFrame frame = new javax.swing.JFrame("Test");
			frame.setContentPane(p);
			// Closing the window ends the whole JVM through System.exit(0).
			frame.addWindowListener(new java.awt.event.WindowAdapter() {
				@Override
				public void windowClosing(java.awt.event.WindowEvent e) {
					System.exit(0);
				}
			});
			frame.setLocation(200, 100);
			frame.pack();
			frame.show();

			Thread.sleep(2000);
			p.setHint(false, MessageFormat.fixNewLine("Failure Failure \n Failure Failure \nFailure Failure \nFailure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure Failure "));
			Thread.sleep(2000);
			p.setHint(true, "Success");
			
		} catch (java.lang.Throwable exception) {
			// The message goes to standard error, while the stack trace is printed to standard
			// output.
			System.err.println("Exception occurred in main() of javax.swing.JPanel");
			exception.printStackTrace(System.out);
		}
	}

}
