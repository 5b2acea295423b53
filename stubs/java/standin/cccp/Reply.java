/*
 * Stand-in for the certificate authority's registration back end ("CCCP server"): the XML answer
 * that com.hp.atrust.cccp.CccpResponse parses.
 */
package standin.cccp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A CCCP answer: RETURNVALUE, MESSAGE and optionally a table of hits (MATCHES, MAX_MATCHES,
 * CCCP-PARAMETERS, DATA1..n). An answer with children is written as EXCCCPRESPONSE, each child as an
 * element holding its own table. Every value is quoted; '"' and '\'' go out as U+00A8 and U+00B4,
 * which the client turns back.
 */
class Reply {

	final int retVal;

	final String message;

	/** Field names of the table; null for an answer without a table. */
	List<String> params;

	final List<Map<String, String>> hits = new ArrayList<>();

	/** Number of matches and the most that are sent, when more were found; -1 for hits.size(). */
	int matches = -1, maxMatches = -1;

	final Map<String, Reply> children = new LinkedHashMap<>();

	Reply(int retVal, String message) {
		this.retVal = retVal;
		this.message = message;
	}

	/** An answer with retVal 0 and a table of the given fields. */
	static Reply table(String message, List<String> params) {
		Reply r = new Reply(0, message);
		r.params = params;
		return r;
	}

	/** An answer with retVal 0 and one hit holding the given fields and values. */
	static Reply hit(String message, Map<String, String> hit) {
		Reply r = table(message, new ArrayList<>(hit.keySet()));
		r.hits.add(hit);
		return r;
	}

	String toXml() {
		String root = children.isEmpty() ? "CCCPRESPONSE" : "EXCCCPRESPONSE";
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">");
		b.append("<RETURNVALUE>").append(retVal).append("</RETURNVALUE>");
		b.append("<MESSAGE>").append(escape(message)).append("</MESSAGE>");
		appendTable(b);
		for (Map.Entry<String, Reply> e : children.entrySet()) {
			b.append('<').append(e.getKey()).append('>');
			e.getValue().appendTable(b);
			b.append("</").append(e.getKey()).append(">\n");
		}
		return b.append("</").append(root).append(">\n").toString();
	}

	private void appendTable(StringBuilder b) {
		if (null == params)
			return;
		int n = matches < 0 ? hits.size() : matches;
		b.append("\n<MATCHES>").append(n).append("</MATCHES>");
		b.append("<MAX_MATCHES>").append(maxMatches < 0 ? n : maxMatches).append("</MAX_MATCHES>");
		if (params.isEmpty())
			return;
		b.append("<CCCP-PARAMETERS>").append(String.join(",", params)).append("</CCCP-PARAMETERS>");
		for (int i = 0; i < hits.size(); i++) {
			b.append("\n<DATA").append(i + 1).append('>');
			for (int j = 0; j < params.size(); j++) {
				String v = hits.get(i).getOrDefault(params.get(j), "");
				b.append(j > 0 ? ",\"" : "\"").append(escape(v.replace('"', '\u00a8').replace('\'', '\u00b4'))).append('"');
			}
			b.append("</DATA").append(i + 1).append('>');
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
