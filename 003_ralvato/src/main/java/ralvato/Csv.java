/*
 * Splits CSV bytes into rows of columns, one character at a time: a quote flips quoted mode and is
 * dropped, a comma outside quotes ends a column, and any other character is copied.
 */
package ralvato;

import java.util.ArrayList;
import java.util.List;

/**
 * CSV を扱います。<br>
 * 行は改行で、列はカンマで区切ります。列は二重引用符で囲んでもかまいません。
 */
public class Csv {

	/**
	 * CSV のバイト配列を二次元配列にします。空行は読み飛ばします。
	 *
	 * @param bytes CSV (プラットフォームの文字コード)
	 * @return 行ごとの列の配列
	 */
	public static String[][] parse(byte[] bytes) {
		List<String[]> rows = new ArrayList<String[]>();
		// Bytes are decoded with the platform default charset; a trailing \r is cut below, so CRLF
		// input gives the same rows.
		String[] lines = new String(bytes).split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.length() == 0) {
				continue;
			}
			List<String> cols = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			boolean quoted = false;
			for (int j = 0; j < line.length(); j++) {
				char c = line.charAt(j);
				if (c == '"') {
					quoted = !quoted;
				} else if (c == ',' && !quoted) {
					cols.add(sb.toString());
					sb.setLength(0);
				} else {
					sb.append(c);
				}
			}
			// The last column is added after the loop, so a trailing comma gives a final empty
			// column and a line without commas gives one column.
			cols.add(sb.toString());
			rows.add(cols.toArray(new String[cols.size()]));
		}
		return rows.toArray(new String[rows.size()][]);
	}
}
