/*
 * Holds one parsed board post and turns its raw text into clickable HTML. convertText runs the
 * shared filter list with this message as the option object, so the nested filters strip existing
 * link tags, wrap reply anchors, URLs and ID marks in onclick links, and record anchors and
 * normalized URLs in this message's lists. getMsgLine and setMsgLine write and read the same
 * "<>"-separated line, with an empty field between anchors and URLs. Generated element IDs use the
 * zero-based post index, so setNo must run before convertText.
 */
package ralvato.nora2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ralvato.nora.util.SB;
import ralvato.nora.util.StringFilter;
import ralvato.nora.util.StringFilterList;

public class BBSMessage extends Content {
  /**
   * Shared by every instance and emptied at the start of each getMsgLine call, so each line is
   * built in one reused buffer.
   */
  private static SB resBuffer = new SB(65536);
  
  /**
   * Stored as short; setNo and setIdCount cast, so values above 32767 wrap to negatives.
   */
  private short no = 0;
  private String mail = null;
  private String id = null;

  private short idCount = 0;
  private List<String> anchorList = null;
  private List<String> urlList = null;
  
  public final int getNo() {
    return no;
  }
  public final void setNo(int no) {
    this.no = (short)no;
  }
  public final String getMsgLine() {
    SB sb = resBuffer;
    sb.empty();
    sb.append(Integer.toString(getNo()));
    sb.append("<>");
    sb.append(getName());
    sb.append("<>");
    sb.append(getMail());
    sb.append("<>");
    sb.append(getTime());
    sb.append("<>");
    sb.append(getId());
    sb.append("<>");
    sb.append(getText());
    if (anchorList != null) {
      for (String anchor : anchorList) {
        sb.append("<>");
        sb.append(anchor);
      }
    }
    // The extra empty field marks where anchors end and URLs begin, which setMsgLine relies on:
    // anchors [3] and URL [u] give "...<>text<>3<><>u".
    if (urlList != null) {
      sb.append("<>");
      for (String url : urlList) {
        sb.append("<>");
        sb.append(url);
      }
    }
    sb.append("\n");
    return sb.toString();
  }
  /**
   * Reads fields in getMsgLine order and needs at least six entries. Entries after the text are
   * anchors up to the first null or empty one, which is skipped, and all later ones are URLs; both
   * are appended to any lists already present.
   */
  public final void setMsgLine(List<String> line) {
    int idx = 0;
    setNo(Integer.parseInt(line.get(idx++)));
    setName(line.get(idx++));
    setMail(line.get(idx++));
    setTime(line.get(idx++));
    setId(line.get(idx++));
    setText(line.get(idx++));
    int i;
    for (i = idx;i < line.size();++i) {
      String str = line.get(i);
      if (str == null || str.length() == 0) {
        // Steps past the empty separator so it is not added as a URL.
        ++i;
        break;
      }
      if (anchorList == null) {
        anchorList = new ArrayList<String>();
      }
      anchorList.add(str);
    }
    for (;i < line.size();++i) {
      if (urlList == null) {
        urlList = new ArrayList<String>();
      }
      urlList.add(line.get(i));
    }
  }
  public final String getMail() {
    return mail;
  }
  public final void setMail(String mail) {
    this.mail = mail;
  }
  public final String getId() {
    return id;
  }
  /**
   * Same pattern as MarkIDFilter: "ID:" followed by characters in the '!'..'@' range or letters,
   * excluding '<' and '>'.
   */
  private static final Pattern MARK_ID_PATTERN =
    Pattern.compile("ID:[[\\!-@A-Za-z]&&[^<>]]+");
  /**
   * Returns the first "ID:..." run inside the ID field, or null when the field is null or holds
   * none.
   */
  public final String getIdOnly() {
    String ret = null;
    if (id != null) {
      Matcher m = MARK_ID_PATTERN.matcher(id);
      if (m.find()) {
        ret = m.group();
      }
    }
    return ret;
  }
  public final void setId(String id) {
    this.id = id;
  }
  public final int getIdCount() {
    return idCount;
  }
  public final void setIdCount(int idCount) {
    this.idCount = (short)idCount;
  }
  public final List<String> getAnchorList() {
    return anchorList;
  }
  public final List<String> getURLList() {
    return urlList;
  }
  public final void setText(String text) {
    super.setText(text);
  }
  
  /**
   * Static, so shared by all messages; convertText sets it just before filtering because
   * MarkUrlFilter reads it when building thumbnail paths.
   */
  private static String imagepath = null;
  public final String convertText(String text, String imgpath) {
    imagepath = imgpath;
    return STRING_FILTER_LIST.filter(text, this);
  }
  
  /**
   * Keeps ASCII digits, maps fullwidth digits and both hyphens to ASCII, and drops every other
   * character, so "&gt;&gt;１２－３" becomes "12-3".
   */
  private String fullToHalf(String str) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0;i < str.length();++i) {
      char c = str.charAt(i);
      if ('0' <= c && c <= '9') {
        sb.append(c);
      } else if (c == '０') {
        sb.append('0');
      } else if (c == '１') {
        sb.append('1');
      } else if (c == '２') {
        sb.append('2');
      } else if (c == '３') {
        sb.append('3');
      } else if (c == '４') {
        sb.append('4');
      } else if (c == '５') {
        sb.append('5');
      } else if (c == '６') {
        sb.append('6');
      } else if (c == '７') {
        sb.append('7');
      } else if (c == '８') {
        sb.append('8');
      } else if (c == '９') {
        sb.append('9');
      } else if (c == '-' || c == '－') {
        sb.append('-');
      }
    }
    return sb.toString();
  }

  /**
   * Records the normalized anchor and writes the original text inside a link whose ID joins this
   * post's index with the first target's index, both zero-based: anchor "12-3" in post 5 gives
   * "a4_11".
   */
  private void addAnchor(SB sb, String str) {
    String v = fullToHalf(str);
    if (anchorList == null) {
      anchorList = new ArrayList<String>();
    }
    anchorList.add(v);
    String[] va = v.split("-");
    int aidx = Integer.parseInt(va[0])-1;
    String id = "a"+(getNo()-1)+"_"+aidx;

    String onclick = "a('"+id+"')";
    sb.append("<a");
    sb.append(" onclick="+onclick);
    sb.append(">");
    sb.append(str);
    sb.append("</a>");
  }
  
  /**
   * Removes existing "_blank" link tags and their closing tags: convert appends nothing, and match
   * selects this filter whenever the matched text starts with '<'.
   */
  private static class DeleteAnchorTagFilter extends StringFilter {
    public DeleteAnchorTagFilter() {
      super("(<a href=.+?\"_blank\">)|(</a>)");
    }
    @Override
    public boolean match(String g) {
      char c = g.charAt(0);
      if (c == '<') return true; else return false;
    }
    @Override
    public boolean convert(SB sb, String group, Object opt, StringFilter prevfilter) {
      return true;
    }
  };
  
  private static class MarkAnchorFilter extends StringFilter {
    public MarkAnchorFilter() {
      super(ANCHOR_PATTERN);
    }
    @Override
    public boolean match(String g) {
      if ((g.charAt(0) == '&') ||
          g.charAt(0) == '＞' ||
          g.charAt(0) == ',' || g.charAt(0) == '，') return true; else return false;
    }
    @Override
    public boolean convert(SB ret, String group, Object opt, StringFilter prevfilter) {
      boolean r = true;
      BBSMessage msg = (BBSMessage)opt;
      // A comma-led match such as ",3" counts as an anchor only right after another anchor or a
      // removed link tag, as in ">>2,3"; the comma is copied and the digits linked. Otherwise the
      // text is copied unchanged and false is returned.
      if (group.charAt(0) == ',' || group.charAt(0) == '，') {
        //前の文字が＞だった場合は,や，もアンカーとして処理する
        if (prevfilter == this || prevfilter instanceof DeleteAnchorTagFilter) {
          ret.append(group.charAt(0));
          msg.addAnchor(ret, group.substring(1));
        } else {
          r = false;
          ret.append(group);
        }
      } else {
        msg.addAnchor(ret, group);
      }
      return r;
    }
  };
  private static class MarkUrlFilter extends StringFilter {
    /**
     * Counts images within one filtering pass and is reset by init; it must agree with
     * Content.getImageIdx so IDs and filenames line up.
     */
    private int imgidx = 0;
    public MarkUrlFilter() {
      super(URL_PATTERN);
    }
    @Override
    public boolean match(String g) {
      if (g.indexOf("://") > 0) return true; else return false;
    }
    @Override
    public void init() {
      imgidx = 0;
    }
    public boolean convert(SB sb, String group, Object opt, StringFilter prevfilter) {
      BBSMessage msg = (BBSMessage)opt;
      String url = group;
      String furl = url;
      if (furl.indexOf("p") == 0) { // p://、ps:// で始まる URL
        furl = "htt"+furl;
      }
      if (furl.indexOf("tp") == 0) { //h何とかなtp://...で始まっているURLのケースがある
        furl = "ht"+furl;
      }
      if (furl.charAt(0) != 'h') {
        furl = "h"+furl;
      }
      boolean isimg = isImage(furl);
      if (msg.urlList == null) {
        msg.urlList = new ArrayList<String>(); 
      }
      // The URL's position in urlList becomes part of the link ID, so it is read before the add.
      int uidx = msg.urlList.size();
      msg.urlList.add(furl);
      String imgfile = null;
      if (isimg) {
        // Matches Content.getImageFilename and getImageID: in post 3, a second URL that is the
        // first image gives file "img2_0" and ID "i2_1_0".
        imgfile = "img"+(msg.getNo()-1)+"_"+imgidx;
        String id = IMAGE_PREFIX+(msg.getNo()-1)+"_"+uidx+"_"+(imgidx++);
        sb.append("<a id="+id);
        sb.append(" onclick=a('"+id+"')>");
      } else {
        String id = URLLINK_PREFIX+(msg.getNo()-1)+"_"+uidx;
        sb.append("<a");
        sb.append(" onclick=a('"+id+"')>");
      }
      // The link shows the URL as written, while urlList holds the repaired form.
      sb.append(url);
      if (isimg) {
        sb.append("<br>");
        sb.append("<img src=file://");
        sb.append(imagepath+(File.separator)+imgfile);
        sb.append(" width="+THUMBNAIL_W);
        sb.append(" height="+THUMBNAIL_H);
        sb.append(">");
      }
      sb.append("</a>");
      return true;
    }
  };
  private static class MarkIDFilter extends StringFilter {
    public MarkIDFilter() {
      super("ID:[[\\!-@A-Za-z]&&[^<>]]+");
    }
    @Override
    public boolean match(String g) {
      if (g.indexOf("ID:") == 0) return true; else return false;
    }
    @Override
    public boolean convert(SB sb, String g, Object opt, StringFilter prevfilter) {
      BBSMessage msg = (BBSMessage)opt;
      // Drops the "ID:" prefix: "ID:abc" in post 1 gives "d0_abc".
      String id = "d"+(msg.getNo()-1)+"_"+g.substring(3);
      sb.append("<a");
      sb.append(" onclick=a('"+id+"')>");
      sb.append(g);
      sb.append("</a>");
      return true;
    }
  }
  
  /**
   * Filters are added in this order before compile; text matching none of them is appended as-is.
   */
  private static class MsgFilterList extends StringFilterList {
    private static final long serialVersionUID = 2732590062035716396L;
    public MsgFilterList() {
      add(new DeleteAnchorTagFilter());
      add(new MarkAnchorFilter());
      add(new MarkUrlFilter());
      add(new MarkIDFilter());
      compile();
    }
    @Override
    protected void appendNonFilteredString(SB sb, String text, Object opt) {
      sb.append(text);
    }
  };
  /**
   * One instance shared by all messages, including MarkUrlFilter's image counter.
   */
  private static final StringFilterList STRING_FILTER_LIST = new MsgFilterList();
  

/**
 * Builds a plain-text copy: number, reply count when set, name, mail in brackets, then time, ID
 * with its count when above one, and the text with <br> as newlines; convertTag then strips the
 * remaining tags and entities.
 */
@Override
public final String getStringForCopy() {
  StringBuilder sb = new StringBuilder();
  sb.append(Integer.toString(getNo()));
  if (getRefSet() != null) {
    sb.append("("); sb.append(getRefSet().size()); sb.append(")");
  }
  sb.append(":"); sb.append(getName()); sb.append("[");
  sb.append(mail);
  sb.append("]\n");
  sb.append(getTime()+" "+getId()+(getIdCount() <= 1 ? "" : "("+getIdCount()+")"));
  sb.append("\n");
  sb.append(getText().replaceAll("<br>", "\n"));
  return convertTag(sb.toString());
}

@Override
public final void buildHtmlString(StringBuilder sb) {
  // Header link ID is MESSAGE_HEADER_PREFIX plus the zero-based index, e.g. "h0" for post 1.
  String hid = MESSAGE_HEADER_PREFIX+(getNo()-1);
  String onclick = "a('"+hid+"')";
  sb.append("<a");
  sb.append(" onclick="+onclick);
  sb.append(">");
  sb.append("<p class=hd>");
  sb.append(Integer.toString(getNo()));
  if (getRefSet() != null) {
    sb.append("("); sb.append(Integer.toString(getRefSet().size())); sb.append(")");
  }
  sb.append("<b>");
  sb.append(getName());
  sb.append("</b>");
  sb.append(getMail());
  sb.append("<br>");
  sb.append(getTime());
  sb.append(" ");
  sb.append(getId());
  sb.append(getIdCount() <= 1 ? "" : "("+getIdCount()+")");
  sb.append("</p>");
  sb.append("</a>");
  sb.append("<p");
  // Art-like text gets the aa class; isAA answers false whenever auto-detection is off.
  if (isAA(getText())) sb.append(" class=aa");
  sb.append(">");
  sb.append(getText());
}  

@Override
public final String getQuoteText() {
  String text = getStringForCopy();
  // Puts '>' before the first line and after every newline so the copy reads as a quote.
  return "\n>"+text.replaceAll("\n", "\n>");
}

@Override
public final int getContentIndex() {
  // Zero-based, matching the index used in every ID this class generates.
  return getNo()-1;
}

}
