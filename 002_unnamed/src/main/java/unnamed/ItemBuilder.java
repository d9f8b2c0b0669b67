/*
 * Writes screen items into a markup string and parses them back into ListItem objects in create.
 * The first character of an item's value selects its kind, and the fields that follow are joined
 * with commas or option separators. The builders and create must agree on each layout.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

///////////////////////////////////////////////////////////////////////
// 画面マークアップの組み立て。項目は \1 + 4桁の番号 + 値 + \20 + 表示名 + \2 。
// 入力欄・選択肢・ﾁｪｯｸ・ﾎﾞﾀﾝは値の先頭1文字で種類を示す。各メソッドは項目番号を返す。
public final class ItemBuilder {
	static final char FIELD = 3;
	static final char CHOICE = 4;
	static final char CHECK = 14;
	static final char BUTTON = 15;
	static final char OPTION = 17;
	static final char OPTION_LABEL = 18;

	final Graphics graphics;

	// paintOn で描く先
	public ItemBuilder(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * The id is padded to four digits by prefixing zeros and keeping the last four. So 7 becomes
	 * "0007", but 12345 becomes "2345", which means ids must stay below 10000.
	 */
	private static int append(int id, String value, String label, StringBuffer sb) {
		sb.append('\1');
		String no = "000" + id;
		sb.append(no.substring(no.length() - 4));
		sb.append(value);
		sb.append('\20');
		sb.append(label);
		sb.append('\2');
		return id;
	}

	public static void appendTitle(String title, StringBuffer sb) {
		sb.append("【").append(title).append("】\n");
	}

	public static int appendLink(int id, String text, StringBuffer sb) {
		return append(id, text, text, sb);
	}

	public static int appendLink(int id, String value, String label, StringBuffer sb) {
		return append(id, value, label, sb);
	}

	// 番号を値とするリンク
	public static int appendIndexed(int id, String text, StringBuffer sb) {
		return append(id, Integer.toString(id), text, sb);
	}

	// 選ぶと画面の onItemSelected が呼ばれる入力項目
	public static int appendInput(int id, String label, StringBuffer sb) {
		return append(id, label, label, sb);
	}

	public static int appendButton(int id, String label, StringBuffer sb) {
		return append(id, String.valueOf(BUTTON), label, sb);
	}

	// maxLength は -1 で無制限、mode は入力ﾓｰﾄﾞ
	public static int appendTextField(int id, String label, int maxLength, int mode, String value, StringBuffer sb) {
		// For mode 2, no limit and text "abc", the value is \3 followed by "2,-1,abc".
		return append(id, FIELD + "" + mode + "," + maxLength + "," + value, label, sb);
	}

	public static int appendChoice(int id, String label, int width, String selected, String[] values, String[] labels, StringBuffer sb) {
		StringBuffer value = new StringBuffer();
		// For selected value "1", values {"0","1"} and labels {"A","B"}, the value is \4 and "1",
		// then \21 "0" \22 "A", then \21 "1" \22 "B".
		value.append(CHOICE).append(selected);
		for (int i = 0; i < values.length; ++i) {
			value.append(OPTION).append(values[i]).append(OPTION_LABEL).append(labels[i]);
		}
		return append(id, value.toString(), label, sb);
	}

	// 値は "0" から順の番号
	public static int appendIndexedChoice(int id, String label, int width, String selected, String[] labels, StringBuffer sb) {
		String[] values = new String[labels.length];
		for (int i = 0; i < values.length; ++i) {
			values[i] = Integer.toString(i);
		}
		return appendChoice(id, label, width, selected, values, labels, sb);
	}

	// group が 0 以外なら同じ group の中で一つだけﾁｪｯｸされる
	public static int appendCheck(int id, String label, int group, String value, boolean checked, StringBuffer sb) {
		// The layout is \16, then 1 or 0 for checked, then the group number, a comma and the
		// value.
		return append(id, CHECK + (checked ? "1" : "0") + group + "," + value, label, sb);
	}

	// マークアップの項目を作る
	static ListItem create(int id, String value, String label) {
		ListItem item;
		// An empty value has kind 0 and becomes a link. A link value that starts with one of the
		// kind characters would be parsed as that kind instead.
		char kind = value.length() > 0 ? value.charAt(0) : 0;
		if (kind == FIELD) {
			// Only the first two commas split the header, so the text itself may contain commas.
			int c1 = value.indexOf(',');
			int c2 = value.indexOf(',', c1 + 1);
			item = new ListItem(ListItem.FIELD, value.substring(c2 + 1), label);
			item.mode = Integer.parseInt(value.substring(1, c1));
			item.maxLength = Integer.parseInt(value.substring(c1 + 1, c2));
		}
		else if (kind == CHOICE) {
			int pos = value.indexOf(OPTION);
			if (pos < 0) pos = value.length();
			java.util.Vector values = new java.util.Vector();
			java.util.Vector labels = new java.util.Vector();
			// Each option runs from one \21 to the next, with \22 separating value from label, so
			// values and labels must not contain either character.
			while (pos < value.length()) {
				int sep = value.indexOf(OPTION_LABEL, pos);
				int next = value.indexOf(OPTION, sep);
				if (next < 0) next = value.length();
				values.addElement(value.substring(pos + 1, sep));
				labels.addElement(value.substring(sep + 1, next));
				pos = next;
			}
			String[] v = new String[values.size()];
			String[] l = new String[labels.size()];
			values.copyInto(v);
			labels.copyInto(l);
			// The selected value is the text between the kind character and the first \21, or the
			// rest of the value when there are no options.
			item = new MediaItem(value.substring(1, value.indexOf(OPTION) < 0 ? value.length() : value.indexOf(OPTION)), label, v, l);
		}
		else if (kind == CHECK) {
			int comma = value.indexOf(',');
			item = new ListItem(ListItem.CHECK, value.substring(comma + 1), label);
			item.checked = value.charAt(1) == '1';
			// The group is read from just after the checked flag up to the first comma, so the
			// value itself may contain commas.
			item.group = Integer.parseInt(value.substring(2, comma));
		}
		else if (kind == BUTTON) {
			item = new ListItem(ListItem.BUTTON, label, label);
		}
		else {
			item = new ListItem(ListItem.LINK, value, label);
		}
		item.id = id;
		return item;
	}
}
