/*
 * Runs the PIN-reprint action on an existing card, picks the signature option in the dialog's
 * combo box by its localized label, and requests the reprint. It then checks both the confirmation
 * text and the print request type stored with the contract. Nothing is seeded at log-on; the card
 * comes from the session's base data.
 */
package com.hp.atrust.dialogs;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertEquals;

import java.util.ResourceBundle;

import javax.swing.JComboBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reprint PIN letter (job 34) of the signature PIN of Karl Gruber's card 0002: the stand-in keeps
 * the order with the contract.
 */
public class ReprintPinTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final ResourceBundle res = ResourceBundle.getBundle("crs");

	@BeforeClass
	public static void start() throws Exception {
		logOn(tmp.getRoot().toPath(), "", "");
	}

	@AfterClass
	public static void stop() throws Exception {
		closeDialogs();
		exit();
	}

	@Test(timeout = 120000)
	public void reprintOfTheSignaturePinIsOrdered() throws Exception {
		run(card("Gruber", "0002"), tree.reprintPinsAction);
		StateDialog d = window(StateDialog.class);
		onEdt(() -> {
			// Items are compared by their string form against the bundle label, so the loop works
			// whatever item type the combo holds. If no label matches, the current selection
			// stays.
			JComboBox options = find(d, JComboBox.class, "OptionCb", x -> true);
			for (int i = 0; i < options.getItemCount(); i++)
				if (res.getString("label_sig").equals(String.valueOf(options.getItemAt(i))))
					options.setSelectedIndex(i);
			return null;
		});
		click(d, res.getString("button_Request"));
		assertEquals(res.getString("msg_PINsReprinted"), message());
		// contract(...) reads the stored record by CIN and CSN; 01 is the request type this test
		// expects for the signature PIN.
		assertEquals("01", contract("100000100004", "0002").get("PrintReqType"));
	}
}
