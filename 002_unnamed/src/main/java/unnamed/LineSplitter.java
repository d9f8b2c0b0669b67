/*
 * Collects the value of every item in a markup record, skipping the \1 and the four-digit id and
 * stopping at \20.
 */
package unnamed;

import java.util.Vector;

///////////////////////////////////////////////////////////////////////
// レコードのリンク値(\1NNNN値\20表示名\2 の値)を取り出す
public final class LineSplitter {
	public final String[] split(String record) {
		Vector values = new Vector();
		int pos = 0;
		while ((pos = record.indexOf(1, pos)) >= 0) {
			int sep = record.indexOf(0x10, pos + 5);
			// An item without its \20 ends the scan, dropping that item and anything after it.
			if (sep < 0) break;
			values.addElement(record.substring(pos + 5, sep));
			pos = sep + 1;
		}
		String[] result = new String[values.size()];
		values.copyInto(result);
		return result;
	}
}
