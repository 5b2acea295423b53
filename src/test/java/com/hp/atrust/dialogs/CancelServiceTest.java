package com.hp.atrust.dialogs;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertEquals;

import com.hp.atrust.constants.Card;
import com.hp.atrust.explorer.CardNode;

import java.time.LocalDate;
import java.util.ResourceBundle;

import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Cancellation of service (job 30) of Hans Huber's card 0002, whose certificates run until 2031:
 * a date after that is refused as typed, the end of this year is set at the stand-in.
 */
public class CancelServiceTest {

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
	public void cancellationDateIsCheckedAndSet() throws Exception {
		run(card("Huber", "0002"), tree.cancelOfServiceAction);
		StateDialog d = window(StateDialog.class);
		JTextField year = waitFor(() -> find(d, JTextField.class, "TfCancelDate.Year", x -> x.isShowing()));
		String endOfYear = onEdt(() -> year.getText());
		// Typed as a user does, without leaving the field.
		onEdt(() -> {
			year.setText("2099");
			return null;
		});
		click(d, res.getString("button_CancellationOfService"));
		assertEquals(res.getString("msg_CorrectCancellationDate"), message());
		onEdt(() -> {
			year.setText(endOfYear);
			return null;
		});
		click(d, res.getString("button_CancellationOfService"));
		assertEquals(res.getString("msg_CardCancelled"), message());

		CardNode card = card("Huber", "0002");
		assertEquals(LocalDate.now().getYear() + "1231", value(card, Card.CANCEL_OF_SERV_DATE));
		assertEquals("6", value(card, Card.CARD_STATUS));
	}
}
