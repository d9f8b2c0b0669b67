package unnamed;

import com.nttdocomo.net.URLDecoder;
import com.nttdocomo.net.URLEncoder;

public final class BookmarkEntry extends BoardEntry {
    /**
     * Quotes both fields and ends the line with a newline, so one record per line with the two
     * fields URL-encoded so embedded quotes or commas cannot split the record.
     */
    public final String toRecord() {
        return new StringBuffer().append("\"").append(URLEncoder.encode(title)).append("\",\"")
                .append(URLEncoder.encode(url)).append("\"\n").toString();
    }

    public final void readRecord(final String[] args) {
        // Inverse of toRecord: the first argument is the title and the second the URL, both
        // URL-decoded.
        title = URLDecoder.decode(args[0]);
        url = URLDecoder.decode(args[1]);
    }

    public final boolean matches(final BoardEntry entry) {
        // Equality is by URL only; the title is ignored, and the cast fails if the
        // other entry is not a BookmarkEntry.
        return url.equals(((BookmarkEntry) entry).url);
    }

    public final String describe(final int index) {
        final StringBuffer b = new StringBuffer();
        b.append("☆");
        // A negative index shows the plain title instead of a link.
        if (index >= 0) {
            ItemBuilder.appendLink(index, url, title, b);
        } else {
            b.append(title);
        }
        b.append('\n');
        return b.toString();
    }
}
