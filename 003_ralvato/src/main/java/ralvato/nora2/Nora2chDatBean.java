/*
 * Fetches board dat bytes through BBS2ChBean, and getMessages parses them into rows, turning each
 * row of at least four fields into a BBSMessage with number, name, mail, time, ID and filtered
 * HTML text.
 */
package ralvato.nora2;

import java.util.ArrayList;
import java.util.List;

import ralvato.BBS2ChBean;
import ralvato.DatParser;

public class Nora2chDatBean extends NoraDatBean {
  public Nora2chDatBean() {
  }
  public byte[] getDatFile(String url, String path) throws Exception {
    BBS2ChBean bean = new BBS2ChBean();
    return bean.get2ChDatFile(url, null);
  }
  public List<BBSMessage> getMessages(byte[] dat, String imgpath) throws Exception {
    ArrayList<BBSMessage> list = new ArrayList<BBSMessage>();
    String[][] csv = DatParser.parse(dat);
    for (int i = 0;i < csv.length;++i) {
      String[] line = csv[i];
      // Shorter rows are skipped but still counted, so post numbers stay equal to row index plus
      // one.
      if (line.length >= 4) {
        String name = line[0];
        String mail = line[1];
        String dateid = line[2];
        String text = line[3];
        BBSMessage msg = new BBSMessage();
        msg.setNo(i+1);
        msg.setName(name);
        msg.setMail(mail);
        dateid = dateid.replaceAll("(<a href=.+?>)|(</a>)", "");
        // After link tags are removed, the first two space-separated tokens form the time and the
        // rest the ID: "D T ID:x" gives time "D T" and ID "ID:x"; with fewer tokens the whole
        // field is the time and the ID stays null.
        String[] sp = dateid.split(" ");
        if (sp.length >= 3) {
          msg.setTime(sp[0]+" "+sp[1]);
          StringBuffer idsb = new StringBuffer();
          for (int j = 2; j < sp.length;j++) {
            if (idsb.length() > 0) idsb.append(" ");
            idsb.append(sp[j]);
          }
          msg.setId(idsb.toString());
        } else {
          msg.setTime(dateid);
        }
        
        // setNo has already run, which convertText needs for its link IDs.
        String ct = msg.convertText(text, imgpath);
        msg.setText(ct);

        list.add(msg);
      }
    }
    return list;
  }
}
