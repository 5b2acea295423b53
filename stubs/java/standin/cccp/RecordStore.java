/*
 * Stand-in for the certificate authority's registration back end ("CCCP server"): the record store
 * behind it, read from a seed data file and kept in a state file across restarts.
 */
package standin.cccp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records by type, each record a map of CCCP field names to values. File format (seed and state):
 * a line "[TYPE]" starts a record of that type, the "key=value" lines after it fill it; blank
 * lines and lines starting with '#' are skipped. The types SIGNATORY and CONTRACT change at run
 * time and are written to the state file after each change; when the state file exists, its
 * records replace those of the seed. All other types (CMS, fees, companies, products, ...) come
 * from the seed.
 */
class RecordStore {

	static final String SIGNATORY = "SIGNATORY", CONTRACT = "CONTRACT", PRODUCT = "PRODUCT";

	private static final String[] MUTABLE = { SIGNATORY, CONTRACT };

	private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();

	private final Path state;

	RecordStore(Path seed, Path state) throws IOException {
		this.state = state;
		read(seed);
		if (Files.exists(state)) {
			for (String t : MUTABLE)
				tables.remove(t);
			read(state);
		}
	}

	/** The records of a type, in file order; the list is live. */
	List<Map<String, String>> list(String type) {
		return tables.computeIfAbsent(type, k -> new ArrayList<>());
	}

	/** The record of the given type whose field key equals value, or null. */
	Map<String, String> find(String type, String key, String value) {
		for (Map<String, String> r : list(type))
			if (null != value && value.equals(r.get(key)))
				return r;
		return null;
	}

	List<Map<String, String>> contracts(String cin) {
		List<Map<String, String>> ret = new ArrayList<>();
		for (Map<String, String> c : list(CONTRACT))
			if (c.get("CIN").equals(cin))
				ret.add(c);
		return ret;
	}

	/** The contract with the given CIN and CSN; the CSN is compared as a number ("1" = "0001"). */
	Map<String, String> contract(String cin, String csn) {
		for (Map<String, String> c : contracts(cin))
			if (Integer.parseInt(c.get("CSN")) == Integer.parseInt(csn))
				return c;
		return null;
	}

	/**
	 * The next free CIN: one above the highest in use, 12 digits whose first is not 0 (the client's
	 * number fields refuse leading zeros).
	 */
	String nextCin() {
		long max = 100000100000L;
		for (Map<String, String> s : list(SIGNATORY))
			max = Math.max(max, Long.parseLong(s.get("CIN")));
		return String.valueOf(max + 1);
	}

	/** The next free CSN of a CIN: 4 digits, one above the highest in use. */
	String nextCsn(String cin) {
		int max = 0;
		for (Map<String, String> c : contracts(cin))
			max = Math.max(max, Integer.parseInt(c.get("CSN")));
		return String.format("%04d", max + 1);
	}

	/** Writes signatories and contracts to the state file. Line breaks in values become spaces. */
	void save() throws IOException {
		StringBuilder b = new StringBuilder("# Records of the CCCP stand-in server; delete this file to start again from the seed.\n");
		for (String t : MUTABLE)
			for (Map<String, String> r : list(t)) {
				b.append("\n[").append(t).append("]\n");
				r.forEach((k, v) -> b.append(k).append('=').append(v.replaceAll("[\r\n]", " ")).append('\n'));
			}
		Path dir = state.toAbsolutePath().getParent();
		Files.createDirectories(dir);
		Path tmp = dir.resolve(state.getFileName() + ".tmp");
		Files.write(tmp, b.toString().getBytes(StandardCharsets.UTF_8));
		Files.move(tmp, state, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private void read(Path file) throws IOException {
		Map<String, String> rec = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			int eq = line.indexOf('=');
			if (line.startsWith("[") && line.endsWith("]")) {
				rec = new LinkedHashMap<>();
				list(line.substring(1, line.length() - 1)).add(rec);
			} else if (null != rec && eq > 0) {
				rec.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			} else {
				throw new IOException(file + ": unexpected line: " + line);
			}
		}
	}
}
