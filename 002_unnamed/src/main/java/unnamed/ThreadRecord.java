package unnamed;

import com.nttdocomo.net.URLDecoder;
import com.nttdocomo.net.URLEncoder;

///////////////////////////////////////////////////////////////////////
// スレ情報1つ
public final class ThreadRecord extends BoardEntry {
	/**
	 * Serializes the four fields as one CSV-like line, each URL-encoded and double-quoted, ending
	 * with a newline; readRecord reads them back in the same order.
	 */
	public final String toRecord() {
		return "\"" + URLEncoder.encode(this.title) + "\"," +
		"\"" + URLEncoder.encode(this.url) + "\"," +
		"\"" + URLEncoder.encode(this.mail) + "\"," +
		"\"" + URLEncoder.encode(this.date) + "\"\n";
		}

	/**
	 * Expects at least four elements in title, url, mail, date order, matching toRecord.
	 */
	public final void readRecord(String key[]) {
		this.title = URLDecoder.decode(key[0]);
		this.url = URLDecoder.decode(key[1]);
		this.mail = URLDecoder.decode(key[2]);
		this.date = URLDecoder.decode(key[3]);
		}



	/**
	 * Two records match on url and date alone; title and mail are ignored. The cast throws
	 * if info is not a ThreadRecord.
	 */
	public final boolean matches(BoardEntry info) {
		ThreadRecord thread = (ThreadRecord)info;
		if (this.url.equals(thread.url) &&
				this.date.equals(thread.date)) {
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
			ItemBuilder.appendIndexed(num, this.title + "(" + this.date + ")", message);
		}
		else {
			message.append(this.title + "(" + this.date + ")");
		}
		message.append('\n');
		return message.toString();
	}
	public String mail = null;
	public String date = null;
};
