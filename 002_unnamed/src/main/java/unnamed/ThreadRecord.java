package unnamed;

import com.nttdocomo.net.URLDecoder;
import com.nttdocomo.net.URLEncoder;

///////////////////////////////////////////////////////////////////////
// スレ情報1つ
public final class ThreadRecord extends BoardEntry {
	/**
	 * Serializes the four fields as one CSV-like line, each URL-encoded and double-quoted, ending
	 * with a newline; setArgs reads them back in the same order.
	 */
	public final String getKind() {
		return "\"" + URLEncoder.encode(this.dirName) + "\"," +
		"\"" + URLEncoder.encode(this.fileName) + "\"," +
		"\"" + URLEncoder.encode(this.mail) + "\"," +
		"\"" + URLEncoder.encode(this.date) + "\"\n";
		}

	/**
	 * Expects at least four elements in dirName, fileName, mail, date order, matching getKind.
	 */
	public final void setArgs(String key[]) {
		this.dirName = URLDecoder.decode(key[0]);
		this.fileName = URLDecoder.decode(key[1]);
		this.mail = URLDecoder.decode(key[2]);
		this.date = URLDecoder.decode(key[3]);
		}



	/**
	 * Two records match on fileName and date alone; dirName and mail are ignored. The cast throws
	 * if info is not a ThreadRecord.
	 */
	public final boolean matches(BoardEntry info) {
		ThreadRecord thread = (ThreadRecord)info;
		if (this.fileName.equals(thread.fileName) &&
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
			ItemBuilder.appendIndexed(num, this.dirName + "(" + this.date + ")", message);
		}
		else {
			message.append(this.dirName + "(" + this.date + ")");
		}
		message.append('\n');
		return message.toString();
	}
	public String mail = null;
	public String date = null;
};
