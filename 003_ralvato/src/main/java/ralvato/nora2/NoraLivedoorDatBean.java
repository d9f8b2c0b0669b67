/*
 * Builds a livedoor thread's data by adding newly fetched messages to a cached copy, then turns
 * that data into a numbered message list. getDatFile reads the cache and resumes one past its last
 * message number. It fetches the rest through BBSLivedoorBean and converts the fetched text from
 * EUC-JP to MS932 before adding it. getMessages parses the combined bytes, filling numbering gaps
 * with blank messages.
 */
package ralvato.nora2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ralvato.BBSLivedoorBean;
import ralvato.DatParser;

/**
 * livedoor用のDatBean
 */
public class NoraLivedoorDatBean extends NoraDatBean {

	@Override
	public String getDatDownloadUrl(String url, int from) {
		// A url ending "/read" with from 5 becomes "/read/5-", asking the server for message 5
		// onward.
		url += "/" + from + "-";
		return url;
	}

	@Override
	public byte[] getDatFile(String url, String path) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			File datcache = getCacheFile(path, url);
			int from = 1;
			byte[] dat = readFile(datcache);
			if (dat != null) {
				// Needs at least one parsed row whose first field is an integer, or the resume
				// number cannot be computed.
				String[][] res = DatParser.parse(dat);
				// Resume after the last cached message number.
				from = Integer.parseInt(res[res.length - 1][0]) + 1;
				os.write(dat);
			}
			url = getDatDownloadUrl(url, from);
			BBSLivedoorBean bean = new BBSLivedoorBean();
			byte[] adat = bean.getObject(url, true);
			if (adat != null) {
				// Only the fetched part is converted; the cached bytes are written back unchanged.
				String conv = new String(adat, "euc_jp");
				os.write(conv.getBytes("ms932"));
			}
		} finally {
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
			// everything written.
			os.close();
		}
		return os.toByteArray();
	}

	@Override
	public List<BBSMessage> getMessages(byte[] dat, String imgpath) throws Exception {

		List<BBSMessage> list = new ArrayList<BBSMessage>();
		String[][] csv = DatParser.parse(dat);
		int no0 = 0;

		for (int i = 0; i < csv.length; i++) {
			String[] line = csv[i];
			// Rows with fewer than seven fields are skipped; field 6 is the ID and field 5 is
			// unused here.
			if (line.length >= 7) {

				int no = Integer.parseInt(line[0]);
				String name = line[1];
				String mail = line[2];
				String date = line[3];
				String id = line[6];

				String text = line[4];

				// With no0 = 3 and no = 6, blank messages 4 and 5 are added so the numbering stays
				// continuous.
				if (no - no0 > 1) {
					for (int j = no0 + 1; j < no; j++) {
						BBSMessage msg = new BBSMessage();
						msg.setNo(j);
						msg.setName("");
						msg.setMail("");
						msg.setTime("");
						msg.setId("");
						msg.setText("");
						list.add(msg);
					}
				}

				BBSMessage msg = new BBSMessage();
				msg.setNo(no);
				msg.setName(name);
				msg.setMail(mail);
				msg.setTime(date);
				msg.setId("ID:" + id);

				String ct = msg.convertText(text, imgpath);
				msg.setText(ct);
				list.add(msg);

				// If numbers ever go down, the next gap check is false and no blanks are added.
				no0 = no;
			}

		}
		return list;
	}

}
