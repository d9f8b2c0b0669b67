/*
 * Common base for displayable posts: stores name, time, text and the set of replying post numbers,
 * and derives image IDs and filenames from a subclass's URL list and content index. The static
 * autoAA flag, shared by every instance, switches art detection on or off. convertTag turns stored
 * HTML into plain text for copying.
 */
package ralvato.nora2;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Content implements Serializable {
  public static final String MESSAGE_ANCHOR_PREFIX = "m";
  public static final String MESSAGE_HEADER_PREFIX = "h";
  public static final String URLLINK_PREFIX = "u";  //画像ではないURL
  public static final String IMAGE_PREFIX = "i";  //画像文字列
  
  public static final int THUMBNAIL_W = 96;
  public static final int THUMBNAIL_H = 96;
  
  private String name = null;
  private String time = null;
  private String text = null;
  private static boolean autoAA = true;
  private Set<Integer> refSet = null;
  public String getName() {
    return name;
  }
  public final void setName(String name) {
    if (name != null) {
      // Bold tags are stripped so names are stored without them.
      this.name = name.replaceAll("<b>", "").replace("</b>", "");
    } else {
      this.name = null;
    }
  }
  public String getTime() {
    return time;
  }
  public final void setTime(String time) {
    this.time = time;
  }
  public String getText() {
    return text;
  }
  public void setText(String text) {
    this.text = text;
  }
  public final void addRefNo(int msgno) {
    if (refSet == null) {
      // TreeSet keeps reply numbers sorted and drops duplicates.
      refSet = new TreeSet<Integer>();
    }
    refSet.add(msgno);
  }
  public final Set<Integer> getRefSet() {
    return refSet;
  }

  /**
   * Four fullwidth spaces, two space-plus-fullwidth-space pairs, or four characters in a row from
   * the line-drawing and punctuation set.
   */
  private static final Pattern IS_AA_PATTERN = 
    Pattern.compile("(?:　{4}|(?: 　){2}|[─￣;\"',]{4})");
  public final boolean isAA(String res) {
    if (autoAA) {
      Matcher m = IS_AA_PATTERN.matcher(res);
      return m.find();
    } else {
      return false;
    }
  }
  public String getStringForCopy() {
    return null;
  }
  public String getSpeakText() {
    return getStringForCopy();
  }
  public abstract void buildHtmlString(StringBuilder sb);
  
  private static Pattern isImagePattern = Pattern.compile(
      "(\\.jpeg$)|(\\.jpg$)|(\\.png$)|(\\.gif$)|(http://twitpic.com/.+)|(http://yfrog\\..+?/.+)",
      Pattern.CASE_INSENSITIVE);
  public static boolean isImage(String url) {
    Matcher m = isImagePattern.matcher(url);
    return m.find();
  }
  public static void setAutoAA(boolean autoAA) {
    Content.autoAA = autoAA;
  }
  
  public abstract List<String> getURLList();
  /**
   * Returns the zero-based rank, among image URLs, of the last image at or before idx, or 0 when
   * there is none: for [page, a.jpg, b.png], idx 2 gives 1.
   */
  public int getImageIdx(int idx) {
    int imgidx = 0;
    int n = 0;
    List<String> urllist = getURLList();
    for (int i = 0;i <= idx;++i) {
      String url = urllist.get(i);
      if (isImage(url)) {
        imgidx = n++;
      }
    }
    return imgidx;
  }
  public abstract int getContentIndex();
  
  public final String getImageID(int idx) {
    int imgidx = getImageIdx(idx);
    String id = IMAGE_PREFIX+getContentIndex()+"_"+idx+"_"+imgidx;
    return id;
  }
  public final String getImageFilename(int idx) {
    int imgidx = getImageIdx(idx);
    String id = "img"+getContentIndex()+"_"+imgidx;
    return id;
  }

  public abstract String getQuoteText();
  public final String convertTag(String str) {
    // Order matters: <br> becomes a newline before tags are stripped, &lt; is decoded after
    // stripping so a decoded '<' survives, and &amp; is decoded last so "&amp;gt;" yields "&gt;"
    // rather than ">".
    String tmp0 = str.replaceAll("<br>", "\n");
    String tmp1 = tmp0.replaceAll("<.*?>", "");
    String tmp2 = tmp1.replaceAll("&gt;", ">");
    String tmp3 = tmp2.replaceAll("&lt;", "<");
    String tmp4 = tmp3.replaceAll("&quot;", "\"");
    String tmp5 = tmp4.replaceAll("&amp;", "&");
    return tmp5;
  }
}
