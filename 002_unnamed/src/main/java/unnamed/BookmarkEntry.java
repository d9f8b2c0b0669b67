package unnamed;

import com.nttdocomo.net.URLDecoder;
import com.nttdocomo.net.URLEncoder;

public final class BookmarkEntry extends BoardEntry {
    /**
     * Quotes both fields and ends the line with a newline, so one record per line with the two
     * fields URL-encoded so embedded quotes or commas cannot split the record.
     */
    public final String getKind() {
        return new StringBuffer().append("\"").append(URLEncoder.encode(dirName)).append("\",\"")
                .append(URLEncoder.encode(fileName)).append("\"\n").toString();
    }

    public final void setArgs(final String[] args) {
        // Inverse of getKind: the first argument is the directory name and the second the file
        // name, both URL-decoded.
        dirName = URLDecoder.decode(args[0]);
        fileName = URLDecoder.decode(args[1]);
    }

    public final boolean matches(final BoardEntry entry) {
        // Equality is by file name only; the directory name is ignored, and the cast fails if the
        // other entry is not a BookmarkEntry.
        return fileName.equals(((BookmarkEntry) entry).fileName);
    }

    public final String describe(final int index) {
        final StringBuffer b = new StringBuffer();
        b.append("☆");
        // A negative index shows the plain directory name instead of a link.
        if (index >= 0) {
            ItemBuilder.appendLink(index, fileName, dirName, b);
        } else {
            b.append(dirName);
        }
        b.append('\n');
        return b.toString();
    }
}
