/*
 * Stand-in for the certificate authority's registration back end ("CCCP server"): the date rules
 * by which it offers the replacement of a card in a contract's action mask.
 */
package standin.cccp;

import static com.hp.atrust.constants.ContractAction.REPLACE;
import static com.hp.atrust.constants.ContractAction.WARRANTY;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The rules the client applies itself when no action mask comes (TreePanel.replaceCard): no
 * replacement in the calendar year in which the certificates expire, unless the contract asks for
 * an automatic follow-up card (AutoReplaceFlag 1); a warranty replacement only within six months
 * after the latest of application date and certificate starts.
 */
class ReplacementRules {

	/** The mask a without the replacement bits these rules deny for contract c. */
	static int apply(Map<String, String> c, int a) {
		LocalDate today = LocalDate.now();
		LocalDate expiry = latest(c, "SigValidTo", "EncValidTo");
		if (!"1".equals(c.get("AutoReplaceFlag")) && null != expiry && !expiry.withDayOfYear(1).isAfter(today))
			a &= ~(REPLACE | WARRANTY);
		LocalDate start = latest(c, "ApplicationDate", "SigValidFrom", "EncValidFrom");
		if (null == start || !start.plusMonths(6).isAfter(today))
			a &= ~WARRANTY;
		return a;
	}

	/** The latest of the yyyyMMdd dates under the given keys, or null if none is set. */
	private static LocalDate latest(Map<String, String> c, String... keys) {
		return Stream.of(keys).map(c::get).filter(v -> null != v && v.matches("\\d{8}"))
				.map(v -> LocalDate.parse(v, DateTimeFormatter.BASIC_ISO_DATE)).max(LocalDate::compareTo).orElse(null);
	}
}
