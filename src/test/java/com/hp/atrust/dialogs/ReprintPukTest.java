package com.hp.atrust.dialogs;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertEquals;

import com.hp.atrust.commonRes.DialogText;

import java.util.ResourceBundle;

import javax.swing.JComboBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reprint PUKs and revocation password (job 35): ordered for Hans Huber's card 0002 and kept by
 * the stand-in; refused for Eva Bauer's bank card 0003, whose PUK is not available.
 */
public class ReprintPukTest {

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
		assertEquals("06", contract("000000100002", "0002").get("PrintReqType"));

		closeDialogs();
		run(card("Bauer", "0003"), tree.reprintPuksPwAction);
		assertEquals(res.getString("msg_PukUnavailableCrs"), answer(DialogText.BUTT_CLOSE));
		assertEquals(null, contract("000000100003", "0003").get("PrintReqType"));
	}
}
