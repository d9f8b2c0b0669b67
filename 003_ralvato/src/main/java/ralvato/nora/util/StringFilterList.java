/*
 * Joins the filters' regexes into one alternation so that text is scanned once. compile must run
 * after the filters are added and before filter, because filter uses pattern. Each match goes to
 * the first filter that accepts it. That filter's convert result decides whether the next directly
 * adjacent match receives it as prev.
 */
package ralvato.nora.util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 複数の StringFilter をまとめて、文字列を一度の走査で変換します。<br>
 * 一致した部分は、それを受け付ける最初のフィルタが変換し、一致しない部分は
 * appendNonFilteredString で出力します。
 */
public abstract class StringFilterList extends ArrayList<StringFilter> {

	private static final long serialVersionUID = 1L;

	private Pattern pattern = null;

	/** 各フィルタの正規表現を一つの選択パターンにまとめます。 */
	public void compile() {
		StringBuilder sb = new StringBuilder();
		for (StringFilter f : this) {
			// Each regex gets its own group, e.g. a and b\d give (a)|(b\d). An empty list compiles
			// to the empty pattern, which matches at every position.
			sb.append(sb.length() == 0 ? "" : "|").append('(').append(f.getRegexp()).append(')');
		}
		pattern = Pattern.compile(sb.toString());
	}

	/**
	 * 文字列を変換します。
	 *
	 * @param text 文字列
	 * @param opt フィルタに渡すオブジェクト
	 * @return 変換後の文字列
	 */
	public String filter(String text, Object opt) {
		for (StringFilter f : this) {
			f.init();
		}
		SB sb = new SB(text.length() * 2);
		StringFilter prev = null;
		int last = 0;
		Matcher m = pattern.matcher(text);
		while (m.find()) {
			if (m.start() > last) {
				// 間に文字があれば、前のフィルタには続かない
				appendNonFilteredString(sb, text.substring(last, m.start()), opt);
				prev = null;
			}
			String g = m.group();
			StringFilter hit = null;
			// Which filter matched is found by asking each filter in list order, not from group
			// numbers; the first that accepts wins.
			for (StringFilter f : this) {
				if (f.match(g)) {
					hit = f;
					break;
				}
			}
			if (hit == null) {
				appendNonFilteredString(sb, g, opt);
				prev = null;
			} else {
				// prev carries a filter only across directly adjacent matches; any gap or
				// unmatched piece resets it.
				prev = hit.convert(sb, g, opt, prev) ? hit : null;
			}
			last = m.end();
		}
		// The tail after the last match, even if empty, goes through appendNonFilteredString.
		appendNonFilteredString(sb, text.substring(last), opt);
		return sb.toString();
	}

	/** フィルタに一致しなかった部分を出力します。 */
	protected abstract void appendNonFilteredString(SB sb, String text, Object opt);
}
