/*
 * Base for board-specific dat readers: newInstance picks a subclass by the board type of the URL,
 * and subclasses supply fetching and parsing. The protected helpers map a thread URL to a cache
 * file under <path>/noradat, creating folders as needed and rejecting any path whose canonical
 * form falls outside that base; readFile loads a whole file.
 */
package ralvato.nora2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ralvato.DatBean;

public abstract class NoraDatBean {
  private static Log log = LogFactory.getLog(NoraDatBean.class);
  
  public static int getBBSType(String url) {
    return DatBean.getBBSType(url);
  }
  public static NoraDatBean newInstance(String url) {
    NoraDatBean datbean = null;
    int type = DatBean.getBBSType(url);
    // Types 3 and 2 choose their own subclasses; any other value falls back to Nora2chDatBean, so
    // the result is never null.
    if (type == 3) {
      datbean = new NoraLivedoorDatBean();
    } else if (type == 2) {
      datbean = new NoraMachiDatBean();
    } else {
      datbean = new Nora2chDatBean();
    }
    return datbean;
  }
  protected File getCacheFolder(String path, String url) {
    int idx0 = "http://".length();
    int idx1 = url.lastIndexOf('/');
    File ret = new File(path+File.separator+"noradat"+File.separator+url.substring(idx0, idx1));
    checkInCacheBase(path, ret);
    return ret;
  }
  private static void checkInCacheBase(String path, File f) {
    try {
      String base = new File(path+File.separator+"noradat").getCanonicalPath();
      String target = f.getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base+File.separator;
      // Accepts the base itself or anything under it; appending the separator keeps a sibling such
      // as noradat2 from counting as inside.
      if (!target.equals(base) && !target.startsWith(prefix)) {
        throw new IllegalArgumentException("invalid cache path: "+f.getPath());
      }
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }
  protected String getDatFileName(String url) {
    int idx1 = url.lastIndexOf('/');
    return url.substring(idx1)+".dat";
  }
  protected File getCacheFile(String path, String url) {
    File folder = getCacheFolder(path, url);
    if (!folder.exists()) folder.mkdirs();
    File datfile = new File(folder.getAbsolutePath()+File.separator+getDatFileName(url));
    checkInCacheBase(path, datfile);
    log.info("path="+path);
    log.info("cache folder="+datfile.getAbsolutePath());
    return datfile;
  }
  public abstract byte[] getDatFile(String url, String path) throws Exception;
  public abstract List<BBSMessage> getMessages(byte[] dat, String imgpath) throws Exception;
  public String getDatDownloadUrl(String url, int from) {
    return null;
  }
  public byte[] readFile(File f) throws Exception {
    byte[] ret = null;
    if (f.exists()) {
      FileInputStream is = new FileInputStream(f);
      try {
        // The buffer is sized from available(), and the loop reads until it is full or the stream
        // ends; a missing file returns null.
        int length = is.available();
        ret = new byte[length];
        for (int idx = 0, len;idx < length;) {
          len = is.read(ret, idx, length-idx);
          if (len < 0) break;
          idx += len;
        }
      } finally {
        is.close();
      }
    }
    return ret;
  }
}
