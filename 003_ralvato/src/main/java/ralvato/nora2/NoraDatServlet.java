/*
 * Serves a thread's posts as raw lines: it picks a dat reader for the url parameter, loads and
 * parses the dat, and writes the getMsgLine output of each post from the zero-based from index
 * onward, encoded as ms932.
 */
package ralvato.nora2;

import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ralvato.BaseServlet;

public class NoraDatServlet extends BaseServlet {
  private static Log log = LogFactory.getLog(NoraDatServlet.class);

  @Override
  protected void doAction(HttpServletRequest req, HttpServletResponse res)
      throws Exception {
    // Passed to getDatFile as its path argument.
    String path = getServletContext().getRealPath("/");
    String url = req.getParameter("url");
    String imgpath = req.getParameter("imgpath");
    int from = Integer.parseInt(req.getParameter("from"));
    NoraDatBean bean = NoraDatBean.newInstance(url);
    if (bean != null) {
      byte[] dat = bean.getDatFile(url, path);
      StringBuilder sb = new StringBuilder();
      List<BBSMessage> list = bean.getMessages(dat, imgpath);
      
      // A from of 0 sends all posts; a from at or past the list size sends an empty body.
      for (int i = from;i < list.size();++i) {
        BBSMessage msg = list.get(i);
        String line = msg.getMsgLine();
        sb.append(line);
      }

      res.setContentType("application/octet-stream");
      OutputStream os = res.getOutputStream();
      try {
        os.write(sb.toString().getBytes("ms932"));
      } finally {
        os.close();
      }
    } else {
      log.warn("bean not found.");
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }
}
