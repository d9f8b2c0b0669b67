/*
 * Turns an HTML page, fetched through an HttpURLConnection or given as a string, into plain text
 * in which links, images, frames and feeds become numbered markers framed by control characters.
 * Each public entry point resets the shared htmlText buffer, parses the HTML with htmlparser, and
 * walks the node tree with the recursive getText, which appends to that buffer. Pages on the
 * search host of the configured board domain go through a separate walk (parseFind2Ch and the
 * getFind2Ch methods) that keeps only the title, result lines and page links. Relative URLs are
 * resolved against htmlurl, which getText(conn, contenttype) sets before walking.
 */
package ralvato;

import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.Remark;
import org.htmlparser.Tag;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.tags.Bullet;
import org.htmlparser.tags.BulletList;
import org.htmlparser.tags.FrameSetTag;
import org.htmlparser.tags.FrameTag;
import org.htmlparser.tags.HeadingTag;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.ScriptTag;
import org.htmlparser.tags.Span;
import org.htmlparser.tags.StyleTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableHeader;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.tags.TitleTag;
import org.htmlparser.util.EncodingChangeException;
import org.htmlparser.util.NodeList;

public class HtmlBean extends BaseBean {
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(HtmlBean.class);
	/**
	 * Output buffer shared by every walking method; each public entry point replaces it, so the
	 * private helpers can only run after one of them.
	 */
	private StringBuilder htmlText = null;
	/**
	 * Numbers each link marker; the entry points never reset it, so numbering continues across
	 * calls on the same instance.
	 */
	private int anchorNo = 0;
	/**
	 * Page URL after convSearchURL, used as the base for relative links.
	 */
	private String htmlurl = null;

	public HtmlBean() {
		this.setFollowRedirects(true);
	}

	private String getBasePath() {
		String ret = htmlurl;
		int idx = htmlurl.lastIndexOf("/");
		if (idx >= 0) {
			ret = htmlurl.substring(0, idx);
		}
		return ret;
	}

	private String convertURL(String u) {
		String url = u;
		String ret = null;
		int len = url.length();
		if (len > 0) {
			if (url.charAt(len - 1) == '/') {
				url = url.substring(0, len - 1);
			}
		}
		int objidx = url.lastIndexOf('/');
		if (objidx >= 0) {
			ret = url.substring(objidx + 1);
		} else {
			ret = url;
		}
		return ret;
	}

	// link marker: \1 + 4-digit anchor number + url + \20 + label + \2
	private void addLink(String url) {
		htmlText.append('\1');
		DecimalFormat fmt = new DecimalFormat("0000");
		// The "0000" pattern only sets a minimum width, so anchor 7 prints 0007 while 10000 prints
		// five digits.
		htmlText.append(fmt.format(anchorNo++));
		htmlText.append(url.replaceAll("&amp;", "&"));
		htmlText.append('\20');
		// The label is the last path segment, without ampersand conversion.
		String alt = convertURL(url);
		htmlText.append(alt);
		htmlText.append('\2');
	}

	private void addLink(String url, String alt) {
		htmlText.append('\1');
		DecimalFormat fmt = new DecimalFormat("0000");
		htmlText.append(fmt.format(anchorNo++));

		log.info("url=" + url);
		String u = url;
		Pattern.compile("^http://next2ch.net/.+/[0-9]+$");
		// A URL on this host with a numeric last segment is rewritten to its read.cgi form, e.g.
		// host/board/123 becomes host/test/read.cgi/board/123/.
		if (Pattern.matches("^http://next2ch.net/.+/[0-9]+$", url)) {
			u = u.replaceAll("http://next2ch.net/",
					"http://next2ch.net/test/read.cgi/");
			u += "/";
		}
		log.info("u=" + u);
		htmlText.append(u.replaceAll("&amp;", "&"));
		htmlText.append('\20');
		htmlText.append(alt);
		htmlText.append('\2');
	}

	/**
	 * Emits nothing for an empty or missing href; otherwise wraps the marker in angle brackets,
	 * labelled by the trimmed link text or, without text, by the URL's last segment.
	 */
	private void addAnchor(Node n) {
		LinkTag lt = (LinkTag) n;
		String link = lt.getLink();
		if (link == null || link.length() == 0) {
			return;
		}
		htmlText.append('<');
		String t = lt.getLinkText();
		if (t != null && t.length() != 0) {
			addLink(lt.getLink(), convertAmp(t.trim()));
		} else {
			addLink(lt.getLink());
		}
		htmlText.append('>');
	}
	private String checkHref(String href) {
		if (href == null) {
			return href;
		}
		Pattern p = Pattern.compile("^https?://");
		Matcher m = p.matcher(href);
		if (m.find()) {
			return href;
		} else if (href.startsWith("/")) {
			// A root-relative href is joined to the scheme and host of the page.
			return htmlurl.replaceFirst("^(https?://[^/]*).*$", "$1") + href;
		} else {
			return getBasePath() + "/" + href.replaceAll("^/","");
		}
		
	}
	/**
	 * Recursive walk over the nodes; the first block reacts to a tag's name and the instanceof
	 * chain below then also runs for the same node, so a br, dt or dd still has its children
	 * walked by the final branch.
	 */
	private void getText(NodeList list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			Node n = list.elementAt(i);
			if (n instanceof Tag) {
				Tag t = (Tag) n;
				String tagname = t.getTagName();
				if (tagname.equalsIgnoreCase("br")
						|| tagname.equalsIgnoreCase("dt")
						|| tagname.equalsIgnoreCase("dd")) {
					int last = htmlText.length() - 1;
					// Adds a break only when the buffer is non-empty and not already at a line
					// start, so repeated breaks collapse to one.
					if (last >= 0 && htmlText.charAt(last) != '\n') {
						htmlText.append('\n');
					}
				} else if ("link".equalsIgnoreCase(tagname)) {
					String rel = t.getAttribute("rel");
					String type = t.getAttribute("type");
					String title = t.getAttribute("title");
					log.info("link:" + rel + "," + type + "," + title);
					// Alternate link elements with one of four feed types become FEED: markers;
					// other types or rels add nothing.
					if (rel != null && type != null) {
						type = type.toLowerCase();
						if ("alternate".equals(rel.toLowerCase())) {
							if ("application/rss+xml".equals(type)) {
								String href = checkHref(t.getAttribute("href"));
								log.info("feed = " + href);
								addLink("FEED:" + href, "[FEED_RSS(" + title + ")]\n");
							} else if ("application/atom+xml".equals(type)) {
								String href = checkHref(t.getAttribute("href"));
								log.info("feed = " + href);
								addLink("FEED:" + href, "[FEED_ATOM(" + title + ")]\n");
							} else if ("application/rdf+xml".equals(type)) {
								String href = checkHref(t.getAttribute("href"));
								log.info("feed = " + href);
								addLink("FEED:" + href, "[FEED_RDF(" + title + ")]\n");
							} else if ("application/xml".equals(type)) {
								String href = checkHref(t.getAttribute("href"));
								log.info("feed = " + href);
								addLink("FEED:" + href, "[FEED_XML(" + title + ")]\n");
							}
						}
					}
				}
			}
			// Title text goes in lenticular brackets on its own line and continue skips the rest
			// of the loop; script and style nodes reach branches that do nothing, so their content
			// is never walked.
			if (n instanceof TitleTag) {
				TitleTag title = (TitleTag) n;
				String str = title.getStringText().trim();
				str = convertAmp(str);
				htmlText.append("【" + str + "】\n");
				continue;
			} else if (n instanceof Remark) {
				// 無視
				continue;
			} else if (n instanceof ScriptTag) {
				// 無視
			} else if (n instanceof StyleTag) {
				// 無視
			} else if (n instanceof BulletList) {
				// Lists start on a new line and each item ends with one, giving one item per line.
				htmlText.append('\n');
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
			} else if (n instanceof Bullet) {
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
				htmlText.append('\n');
			} else if (n instanceof LinkTag) {
				addAnchor(n);
				// Children are walked for nested images and tags; text directly under the link is
				// skipped by the TextNode branch, because the marker already carries it as the
				// label.
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
			} else if (n instanceof TableTag) {
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
				htmlText.append('\n');
			} else if (n instanceof TableRow) {
				// Rows open a line and cells end with a space, so a table prints one row per line
				// with cells separated by spaces.
				htmlText.append('\n');
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
			} else if (n instanceof Span) {
				setSpan(n);
			} else if (n instanceof TableColumn || n instanceof TableHeader) {
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
				htmlText.append(' ');
			} else if (n instanceof FrameSetTag) {
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}

			} else if (n instanceof FrameTag) {
				FrameTag f = (FrameTag) n;
				String name = f.getAttribute("name");
				String src = f.getAttribute("src");
				// Frame sources are joined to the base path and labelled by the frame name.
				String u = getBasePath() + "/" + src;
				addLink(u, name);
				htmlText.append('\n');
			} else if (n instanceof ImageTag) {
				ImageTag it = (ImageTag) n;
				// Images become a bracketed marker labelled by the alt text, or by the file name
				// when alt is empty.
				htmlText.append('[');
				String alt = it.getAttribute("alt");
				if (alt == null || alt.length() == 0) {
					addLink(it.getImageURL());
				} else {
					alt = alt.trim();
					alt = convertAmp(alt);
					addLink(it.getImageURL(), alt);
				}
				htmlText.append(']');
			} else if (n instanceof TextNode) {
				TextNode tn = (TextNode) n;
				Node pn = tn.getParent();
				if (!(pn instanceof LinkTag)) {
					// Whitespace-only text is dropped; other text is appended untrimmed.
					String text = tn.getText().trim();
					if (text.length() != 0) {
						htmlText.append(convertAmp(tn.getText()));
					}
				}
			} else {
				// Headings, like any other container, are walked recursively, with a break before
				// and after unless the buffer is already at a line start.
				if (n instanceof HeadingTag) {
					int last = htmlText.length() - 1;
					if (last >= 0 && htmlText.charAt(last) != '\n') {
						htmlText.append('\n');
					}
				}
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
				if (n instanceof HeadingTag) {
					int last = htmlText.length() - 1;
					if (last >= 0 && htmlText.charAt(last) != '\n') {
						htmlText.append('\n');
					}
				}
			}
		}
	}

	/**
	 * A span with an onclick attribute becomes a link to the text between the first and last
	 * single quote. With fewer than two quotes the span is left out. The base path has no
	 * trailing '/', so lt must start with one.
	 */
	private void setSpan(Node n) {
		Span span = (Span) n;
		// The label is the span's inner HTML, so nested markup stays in it.
		String t = span.getChildrenHTML();
		String onclick = span.getAttribute("onclick");
		if (onclick != null) {
			int idx0 = onclick.indexOf('\'');
			int idx1 = onclick.lastIndexOf('\'');
			if (idx0 >= 0 && idx1 > idx0) {
				String lt = onclick.substring(idx0 + 1, idx1);
				htmlText.append('<');
				if (t != null && t.length() != 0) {
					addLink(getBasePath() + lt, convertAmp(t.trim()));
				} else {
					addLink(getBasePath() + lt);
				}
				htmlText.append('>');
			}
		} else {
			// Spans without onclick are walked like ordinary containers.
			NodeList child = n.getChildren();
			if (child != null) {
				getText(child);
			}
		}
	}
	/**
	 * Takes everything after the '=' following charset, lower-cased: text/html; charset=Shift_JIS
	 * gives shift_jis; a further parameter after it stays, which parseHtml cuts at ';'. Returns
	 * null when no charset is named.
	 */
	private String getEncoding(String contenttype) {
		String ret = null;
		String content = contenttype.toLowerCase();
		int idx = content.indexOf("charset");
		if (idx >= 0) {
			idx = content.indexOf('=', idx);
			if (idx >= 0) {
				ret = content.substring(idx + 1).trim().toLowerCase();
			}
		}
		return ret;
	}
	/**
	 * Parses the whole response into a node list using the given charset with any ';' suffix
	 * dropped.
	 */
	public NodeList parseHtml(HttpURLConnection conn, String url, String encoding)
		throws Exception {
		NodeList list = null;
		log.debug("parseHtml start" + conn.getContentLength());
		String enc = encoding;
		Parser parser = new Parser(conn);
		if (enc != null) {
			String[] e = enc.split(";");
			enc = e[0];
		}
		parser.setEncoding(enc);
		log.debug("parser url=" + parser.getURL());
		try {
			list = parser.parse(null);
		} catch (EncodingChangeException ex) {
			parser.reset();
			list = parser.parse(null);
		}
		log.debug("parse finish");
		return list;
	}
	/**
	 * Search URLs on the board's search host stay as they are; a video search query is decoded as
	 * MS932 and re-encoded as UTF-8; any other URL is returned unchanged.
	 */
	private String convSearchURL(String url) throws Exception {
		String ret = url;
		if (url.indexOf("http://find." + getBbsDomain() + "/") == 0) {
			ret = url;
		} else if (url.indexOf("http://www.youtube.com/results?search_query=") == 0) {
			String ekw = url.substring("http://www.youtube.com/results?search_query="
					.length());
			String kw = URLDecoder.decode(ekw, "ms932");
			ret = "http://www.youtube.com/results?search_query="
					+ URLEncoder.encode(kw, "utf-8");
		}
		return ret;
	}
	/**
	 * Compares the extension from getExt exactly, case included, against four lower-case
	 * extensions with a leading dot.
	 */
	public boolean isMovieExt(String url) {
		boolean ret = false;
		String ext = getExt(url);
		if (".3gp".equals(ext) || ".mpg".equals(ext) || ".flv".equals(ext)
				|| ".mp3".equals(ext)) {
			ret = true;
		}
		return ret;
	}
	/**
	 * Returns false only for a direct media file, after writing a play marker and the URL, so the
	 * caller skips parsing; a video-site page gets the same marker but is still parsed. The
	 * marker's URL is the literal word movie.
	 */
	private boolean checkVideoPage(String url) {
		boolean ret = true;
		if (MediaBean.isYoutube(url)) {
			htmlText.append("[");
			addLink("movie", "動画再生");
			htmlText.append("]\n");
		} else if (isMovieExt(url)) {
			htmlText.append("[");
			addLink("movie", "動画再生");
			htmlText.append("]\n");
			htmlText.append("【");
			htmlText.append(url);
			htmlText.append("】");
			ret = false;
		}
		return ret;
	}
	/**
	 * Inside a result line, text contributes only its first positive number in parentheses, e.g.
	 * foo (12) bar gives (12), and links become markers.
	 */
	private void getFind2ChText0(NodeList list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			Node n = list.elementAt(i);
			if (n instanceof TextNode) {
				TextNode t = (TextNode) n;
				String text = t.getText();
				String pt = "\\([1-9][0-9]*\\)";
				Pattern pattern = Pattern.compile(pt);
				Matcher matcher = pattern.matcher(text);
				if (matcher.find()) {
					htmlText.append(matcher.group());
				}
			} else if (n instanceof LinkTag) {
				addAnchor(n);
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
			} else {
				NodeList child = n.getChildren();
				getFind2ChText0(child);
			}
		}
	}
	/**
	 * Walks a pager cell: an opening red font tag sets currentpage and the next font end tag
	 * clears it; while set, a text node made only of a number, the current page, is copied. The
	 * flag is local to this call, so both tags must sit in the same list.
	 */
	private void getFind2ChPageLink(NodeList list) {
		if (list == null) {
			return;
		}
		boolean currentpage = false;
		for (int i = 0; i < list.size(); i++) {
			Node n = list.elementAt(i);
			if (n instanceof TextNode) {
				TextNode t = (TextNode) n;
				if (currentpage) {
					String text = t.getText();
					String pt = "[1-9][0-9]*";
					Pattern pattern = Pattern.compile(pt);
					Matcher matcher = pattern.matcher(text);
					if (matcher.matches()) {
						htmlText.append(t.getText());
					}
				}
			} else if (n instanceof LinkTag) {
				LinkTag link = (LinkTag) n;
				String href = link.getLink();
				// Only search links labelled with a page number or previous/next are kept; other
				// links are walked as general content.
				if (href.indexOf("http://find." + getBbsDomain() + "/?STR=") == 0) {
					String pt = "([1-9][0-9]*)|(前へ)|(次へ)";
					Pattern pattern = Pattern.compile(pt);
					Matcher matcher = pattern.matcher(link.getLinkText());
					if (matcher.matches()) {
						addAnchor(n);
						NodeList child = n.getChildren();
						if (child != null) {
							getText(child);
						}
					}
				} else {
					NodeList child = n.getChildren();
					getFind2ChText(child);
				}
			} else if (n instanceof Tag) {
				Tag t = (Tag) n;
				if (t.getTagName().equalsIgnoreCase("font")) {
					if (t.isEndTag()) {
						if (currentpage) {
							currentpage = false;
						}
					} else {
						String color = t.getAttribute("color");
						if (color != null && color.equalsIgnoreCase("red")) {
							currentpage = true;
						}
					}
				} else {
					NodeList child = n.getChildren();
					getFind2ChText(child);
				}
			} else {
				NodeList child = n.getChildren();
				getFind2ChText(child);
			}
		}
	}
	private void getFind2ChText(NodeList list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			Node n = list.elementAt(i);
			// The title is framed by \5 and \6 and followed by the hit summary in total, which
			// parseFind2Ch sets before the walk.
			if (n instanceof TitleTag) {
				htmlText.append('\5');
				htmlText.append('【');
				getText(n.getChildren());
				htmlText.append('-');
				htmlText.append(total);
				htmlText.append('】');
				htmlText.append('\n');
				htmlText.append('\6');
			} else if (n instanceof Tag) {
				Tag t = (Tag) n;
				String tagname = t.getTagName();
				// Each dt holds one result and becomes a bullet line; each td is treated as a
				// pager cell.
				if (tagname.equalsIgnoreCase("dt")) {
					NodeList child = t.getChildren();
					if (child != null) {
						htmlText.append('・');
						getFind2ChText0(t.getChildren());
						htmlText.append('\n');
					}
				} else if (tagname.equalsIgnoreCase("td")) {
					getFind2ChPageLink(t.getChildren());
				} else {
					NodeList child = t.getChildren();
					getFind2ChText(child);
				}
			} else {
				NodeList child = n.getChildren();
				getFind2ChText(child);
			}
		}
	}
	/**
	 * Hit summary matched from the raw search page HTML.
	 */
	private String total = null;
	private String parseFind2Ch(HttpURLConnection conn) throws Exception {
		// For this board domain the search page is read as EUC-JP and walked with the
		// search-specific methods, and its text is returned without convertText; other domains are
		// parsed as UTF-8 with the generic walk.
		if ("2ch.sc".equals(getBbsDomain())) {
			String enc = "euc-jp";
			log.info("enc=" + enc);
			NodeList list = parseHtml(conn, htmlurl, enc);
			String pt = "[1-9][0-9]*スレ中 [1-9][0-9]*.*[1-9][0-9]*スレ目";
			Pattern pattern = Pattern.compile(pt);
			Matcher matcher = pattern.matcher(list.toHtml());
			if (matcher.find()) {
				String t = matcher.group();
				// The wave dash in the summary is replaced by the fullwidth tilde.
				total = t.replaceAll("〜", "～");
			}
			getFind2ChText(list);
			return htmlText.toString();
		} else {
			String enc = "utf-8";
			log.info("enc=" + enc);
			NodeList list = parseHtml(conn, htmlurl, enc);
			getText(list);
			return convertText(htmlText.toString());
		}
	}
	private String convertText(String text) {
		// Removes whitespace after each line break, which also drops blank lines: a\n  \n b
		// becomes a\nb.
		String ret = text.replaceAll("\\n\\s+", "\n");
		return ret;
	}
	/**
	 * Entry point for fetched pages: resets the buffer, resolves htmlurl, and takes the charset
	 * from the content type, defaulting to Shift_JIS, with one host forced to Windows-31J. The
	 * search-host test uses the URL before convSearchURL.
	 */
	public String getText(HttpURLConnection conn, String contenttype)
		throws Exception {
		String url = conn.getURL().toString();
		log.debug("url=" + url + ",content-type=" + contenttype);
		htmlText = new StringBuilder();
		htmlurl = convSearchURL(url);

		if (url.indexOf("http://find." + getBbsDomain() + "/") == 0) {
			return parseFind2Ch(conn);
		}
		String enc = getEncoding(contenttype);
		if (enc == null) {
			enc = "shift_jis";
		}
		if (htmlurl.indexOf("http://is." + getBbsDomain()) == 0) {
			enc = "windows-31j";
		}
		log.debug("enc = " + enc);
		if (checkVideoPage(url)) {
			NodeList list = parseHtml(conn, htmlurl, enc);
			getText(list);
		}
		return convertText(htmlText.toString());
	}
	/**
	 * Runs the generic walk over an HTML string instead of a connection; htmlurl keeps whatever an
	 * earlier call set.
	 */
	public String getWriteResult(String result) throws Exception {
		htmlText = new StringBuilder();
		Parser parser = new Parser();
		parser.setInputHTML(result);
		NodeList list = parser.parse(null);
		getText(list);
		return convertText(htmlText.toString());
	}
	
}
