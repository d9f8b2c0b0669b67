package unnamed;

import com.nttdocomo.net.URLDecoder;
import com.nttdocomo.net.URLEncoder;

///////////////////////////////////////////////////////////////////////
// 板ﾌﾞｯｸﾏｰｸ1つ
public final class ThreadRecord extends BoardEntry {
	/**
	 * Serializes the four fields as one CSV-like line, each URL-encoded and double-quoted, ending
	 * with a newline; readRecord reads them back in the same order.
	 */
	public final String toRecord() {
		return "\"" + URLEncoder.encode(this.title) + "\"," +
		"\"" + URLEncoder.encode(this.url) + "\"," +
		"\"" + URLEncoder.encode(this.category) + "\"," +
		"\"" + URLEncoder.encode(this.keyword) + "\"\n";
		}

	/**
	 * Expects at least four elements in title, url, category, keyword order, matching toRecord.
	 */
	public final void readRecord(String key[]) {
		this.title = URLDecoder.decode(key[0]);
		this.url = URLDecoder.decode(key[1]);
		this.category = URLDecoder.decode(key[2]);
		this.keyword = URLDecoder.decode(key[3]);
		}



	/**
	 * Two records match on url and keyword alone; title and category are ignored. The cast throws
	 * if info is not a ThreadRecord.
	 */
	public final boolean matches(BoardEntry info) {
		ThreadRecord thread = (ThreadRecord)info;
		if (this.url.equals(thread.url) &&
				this.keyword.equals(thread.keyword)) {
			return true;
		}
		else {
			return false;
		}
	}



	public final String describe(int num) {
		StringBuffer message = new StringBuffer();
		message.append("○");
		// A negative num means no index prefix is added.
		if (num >= 0) {
			ItemBuilder.appendIndexed(num, this.title + "(" + this.keyword + ")", message);
		}
		else {
			message.append(this.title + "(" + this.keyword + ")");
		}
		message.append('\n');
		return message.toString();
	}
	public String category = null;
	public String keyword = null;
};
