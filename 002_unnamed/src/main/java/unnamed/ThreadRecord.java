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
	public final void readRecord(String fields[]) {
		this.title = URLDecoder.decode(fields[0]);
		this.url = URLDecoder.decode(fields[1]);
		this.category = URLDecoder.decode(fields[2]);
		this.keyword = URLDecoder.decode(fields[3]);
		}



	/**
	 * Two records match on url and keyword alone; title and category are ignored. The cast throws
	 * if entry is not a ThreadRecord.
	 */
	public final boolean matches(BoardEntry entry) {
		ThreadRecord other = (ThreadRecord)entry;
		if (this.url.equals(other.url) &&
				this.keyword.equals(other.keyword)) {
			return true;
		}
		else {
			return false;
		}
	}



	public final String describe(int index) {
		StringBuffer message = new StringBuffer();
		message.append("○");
		// A negative index means no index prefix is added.
		if (index >= 0) {
			ItemBuilder.appendIndexed(index, this.title + "(" + this.keyword + ")", message);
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
