/*
 * Base for regex-driven text filters: the constructor compiles the given pattern once, match and
 * getMatchStringList run it over input, and subclasses supply convert to rewrite one matched
 * group, with init as an optional reset hook.
 */
package ralvato.nora.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StringFilter {
  protected static final String URL_PATTERN = 
    "(https?|ttps?|tps?|ps?)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)";
  /**
   * One or two of escaped '>', fullwidth '>' or a comma, then 1 to 4 ASCII or fullwidth digits and
   * an optional hyphenated range, e.g. "&gt;&gt;12-15".
   */
  protected static final String ANCHOR_PATTERN =
    "(((&gt;)|[＞,，]){1,2}[0-9０-９]{1,4}([-－][0-9０-９]{1,4})?)";
  private String regexp = null;
  private Pattern pattern = null;
  public String getRegexp() {
    return regexp;
  }
  
  public StringFilter(String regexp) {
    this.regexp = regexp;
    this.pattern = Pattern.compile(regexp);
  }
  public boolean match(String g) {
    Matcher m = pattern.matcher(g);
    return m.find();
  }
  public void init() {}
  public abstract boolean convert(SB sb, String group, Object opt, StringFilter prevfilter);
  public final List<String> getMatchStringList(String str) {
    List<String> list = new ArrayList<String>();
    Matcher m = pattern.matcher(str);
    while (m.find()) {
      list.add(m.group());
    }
    return list;
  }
}
