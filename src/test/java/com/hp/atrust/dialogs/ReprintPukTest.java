package com.hp.atrust.dialogs;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertEquals;

import com.hp.atrust.commonRes.DialogText;

import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reprint PUKs and revocation password (job 35): ordered for Hans Huber's card 0002 and kept by
 * the stand-in; refused for Eva Bauer's bank card 0003, whose PUK is not available. PIN and PUK
 * letters and registration scans are offered only for products that have them.
 */
public class ReprintPukTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final ResourceBundle res = ResourceBundle.getBundle("crs");

	@BeforeClass
	public static void start() throws Exception {
		// A registered own card (product 10, no registration images) whose card is to be produced.
		logOn(tmp.getRoot().toPath(), "[CONTRACT]\nCIN=100000100004\nCSN=0071\nProdId=10\nStatus=1\nExtCardType=0\n"
				+ "RACode=12345\nRABranch=1\nApplicationDate=20261201\nPinSet=0\nScanOk=1\n\n"
				// An issued ACOS-EPA card.
				+ "[CONTRACT]\nCIN=100000100003\nCSN=0074\nProdId=30\nStatus=4\nExtCardType=2\nRACode=12345\nRABranch=1\n"
				+ "ApplicationDate=20261201\nPinSet=1\nScanOk=1\n", "");
	}

	@AfterClass
	public static void stop() throws Exception {
		closeDialogs();
		exit();
	}

	@Test(timeout = 120000)
	public void reprintOfTheRevocationPasswordIsOrdered() throws Exception {
		run(card("Huber", "0002"), tree.reprintPuksPwAction);
		StateDialog d = window(StateDialog.class);
		onEdt(() -> {
			JComboBox options = find(d, JComboBox.class, "OptionCb", x -> true);
			for (int i = 0; i < options.getItemCount(); i++)
				if (res.getString("title_RevocationPw").equals(String.valueOf(options.getItemAt(i))))
					options.setSelectedIndex(i);
			return null;
		});
		click(d, res.getString("button_Request"));
		assertEquals(res.getString("msg_PUKsPwReprinted"), message());
		assertEquals("06", contract("100000100002", "0002").get("PrintReqType"));

		// ACOS-EPA card: its one option, both PUKs.
		closeDialogs();
		run(card("Bauer", "0074"), tree.reprintPuksPwAction);
		click(window(StateDialog.class), res.getString("button_Request"));
		assertEquals(res.getString("msg_PUKsPwReprinted"), message());
		assertEquals("08", contract("100000100003", "0074").get("PrintReqType"));

		closeDialogs();
		run(card("Bauer", "0003"), tree.reprintPuksPwAction);
		assertEquals(res.getString("msg_PukUnavailableCrs"), answer(DialogText.BUTT_CLOSE));
		assertEquals(null, contract("100000100003", "0003").get("PrintReqType"));
	}

	@Test(timeout = 120000)
	public void lettersAndScansAreOfferedOnlyWhereTheProductHasThem() throws Exception {
		// Soft certificate: no PIN or PUK letter. WU card: PIN letters but no PUK letter.
		assertEquals("000", offered(card("Muster", "0002"), tree.reprintPinsAction, tree.reprintPuksPwAction, tree.getPukAction));
		assertEquals("10", offered(card("Huber", "0001"), tree.reprintPinsAction, tree.reprintPuksPwAction));
		assertEquals("0", offered(card("Gruber", "0071"), tree.scanRegAction));
		assertEquals("111", offered(card("Gruber", "0002"), tree.reprintPinsAction, tree.reprintPuksPwAction, tree.getPukAction));
	}

	/** Selects the node; "1" for each action then enabled, "0" for each not. */
	private static String offered(DefaultMutableTreeNode node, Action... actions) throws Exception {
		return onEdt(() -> {
			signTree().setSelectionPath(new TreePath(node.getPath()));
			StringBuilder b = new StringBuilder();
			for (Action a : actions)
				b.append(a.isEnabled() ? '1' : '0');
			return b.toString();
		});
	}
}
