/*
 * Builds a machi thread's data by adding newly fetched messages to a cached copy, then turns that
 * data into a numbered message list. getDatFile reads the cache, resumes one past its last message
 * number, and adds the BBSMachiBean response as is, with no character-set conversion. getMessages
 * parses the combined bytes and fills numbering gaps with blank messages. It also splits the date
 * field into a time and an ID.
 */
package ralvato.nora2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ralvato.BBSMachiBean;
import ralvato.DatParser;

public class NoraMachiDatBean extends NoraDatBean {

	@Override
	public String getDatDownloadUrl(String url, int from) {
		// With from 1, a url gets "/1-" added and the whole thread is requested.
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
				// Needs at least one parsed row whose first field is an integer; an empty parse
				// leaves no last row to read.
				String[][] res = DatParser.parse(dat);
				// Resume after the last cached number.
				from = Integer.parseInt(res[res.length - 1][0]) + 1;
				os.write(dat);
			}
			url = getDatDownloadUrl(url, from);
			BBSMachiBean bean = new BBSMachiBean();
			byte[] adat = bean.getObject(url, true);
			if (adat != null) {
				os.write(adat);
			}
		}
		finally {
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
			// Only five fields are needed here because the ID shares field 3 with the date.
			if (line.length >= 5) {

				int no = Integer.parseInt(line[0]);
				String name = line[1];
				String mail = line[2];
				String dateid = line[3];
				String text = line[4];
				
				// With no0 = 0 and a first row numbered 3, blank messages 1 and 2 are added first.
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
				
				// With a value of "A B C", the time becomes "A B" and the ID becomes "C". Any
				// other token count keeps the whole field as the time and leaves the ID unset.
				String[] parts = dateid.split(" ");
				if (parts.length == 3) {
					msg.setTime(parts[0] + " " + parts[1]);
					msg.setId(parts[2]);
				} else {
					msg.setTime(dateid);
				}
				
				
				String ct = msg.convertText(text, imgpath);
				msg.setText(ct);
				list.add(msg);
				
				// Tracks the last number added, so the gap check compares each row against the one
				// before it.
				no0 = no;
				
			}

		}
		return list;
		
	}
	
	
	

}
