/*
 * Stand-in for the certificate authority's registration back end ("CCCP server"): the PDF
 * documents it makes from its records (contract, PIN letter).
 */
package standin.cccp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A minimal PDF 1.4 document of text lines on A4 pages: Helvetica in WinAnsiEncoding (so the
 * German letters of Latin-1 come out right), the first line of each page in Helvetica-Bold, 46
 * lines a page.
 */
class Pdf {

	private static final int LINES_PER_PAGE = 46;

	private static final Charset WIN_ANSI = Charset.forName("windows-1252");

	private final List<String> lines = new ArrayList<>();

	/** Adds a line of text; an empty string is an empty line. */
	Pdf line(String text) {
		lines.add(text);
		return this;
	}

	/** Adds "label: value" when the value is neither null nor empty. */
	Pdf field(String label, String value) {
		return null == value || value.isEmpty() ? this : line(label + ": " + value);
	}

	byte[] toBytes() {
		List<List<String>> pages = new ArrayList<>();
		for (int i = 0; i < Math.max(1, lines.size()); i += LINES_PER_PAGE)
			pages.add(lines.subList(i, Math.min(lines.size(), i + LINES_PER_PAGE)));
		// Objects: 1 catalog, 2 page tree, 3 and 4 the fonts, then a page and its content per page.
		List<byte[]> objects = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p < pages.size(); p++)
			kids.append(p > 0 ? " " : "").append(5 + 2 * p).append(" 0 R");
		objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
		objects.add(ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>"));
		objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
		objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>"));
		for (int p = 0; p < pages.size(); p++) {
			objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents "
					+ (6 + 2 * p) + " 0 R >>"));
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			write(content, ascii("BT /F2 13 Tf 16 TL 56 786 Td"));
			List<String> page = pages.get(p);
			for (int i = 0; i < page.size(); i++) {
				write(content, ascii(1 == i ? " /F1 11 Tf" : ""));
				write(content, ascii(0 == i ? " (" : " T* ("));
				write(content, escape(page.get(i)));
				write(content, ascii(") Tj"));
			}
			write(content, ascii(" ET\n"));
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			write(stream, ascii("<< /Length " + content.size() + " >>\nstream\n"));
			write(stream, content.toByteArray());
			write(stream, ascii("endstream"));
			objects.add(stream.toByteArray());
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, ascii("%PDF-1.4\n"));
		long[] offsets = new long[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			offsets[i] = out.size();
			write(out, ascii((i + 1) + " 0 obj\n"));
			write(out, objects.get(i));
			write(out, ascii("\nendobj\n"));
		}
		int xref = out.size();
		StringBuilder b = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (long o : offsets)
			b.append(String.format("%010d 00000 n \n", o));
		b.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
				.append("\n%%EOF\n");
		write(out, ascii(b.toString()));
		return out.toByteArray();
	}

	/** A PDF string body: backslash and parentheses escaped, other characters in WinAnsi. */
	private static byte[] escape(String s) {
		return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").getBytes(WIN_ANSI);
	}

	private static byte[] ascii(String s) {
		return s.getBytes(WIN_ANSI);
	}

	private static void write(ByteArrayOutputStream out, byte[] b) {
		out.write(b, 0, b.length);
	}
}
