package unnamed;

import com.nttdocomo.net.URLDecoder;
import com.nttdocomo.net.URLEncoder;

import w2ch.app.W2Ch;

public final class BookmarkEntry2 extends BoardEntry {
    /**
     * Bookmark entry; toRecord writes it as one quoted, comma-separated line and readRecord reads the
     * fields back in the same order.
     */
    public String boardName = null;
    public int currentIndex = 0;
    public int startNumber = 0;
    public int state = 0;
    public int fetchCount = 0;
    public String[] aboneWords = new String[4];
    public String speed = "";
    public int lastReadNumber = 0;
    public int maxNumber = 0;
    public int datSize = 0;
    public String feedDate = null;
    public String currentPostDate = null;

    public BookmarkEntry2() {
        this.aboneWords[0] = "";
        this.aboneWords[1] = "";
        this.aboneWords[2] = "";
        this.aboneWords[3] = "";
    }

    /**
     * A dropped-DAT state of 2 is sticky; it only goes back to 0 when state is assigned directly.
     */
    public final void setState(int state) {
        if (this.state != 2) {
            this.state = state;
        }
    }

    public final void selectByDate(String[] lines) {
        // Sets currentIndex to the first match in lines, or to 0 when nothing matches; with no
        // currentPostDate it stays unchanged.
        if (this.currentPostDate != null) {
            int index = 0;
            for (int i = 0; i < lines.length; i++) {
                if (this.currentPostDate.equals(ThreadView.extractDate(lines[i]))) {
                    index = i;
                    break;
                }
            }
            this.currentIndex = index;
        }
    }

    public final String toRecord() {
        // Name, title, URL and あぼーん words are URL-encoded; speed, feedDate and currentPostDate
        // are written as they are, and a null stamp, feedDate or currentPostDate becomes empty.
        return new StringBuffer().append("\"").append(URLEncoder.encode(this.boardName)).append("\",\"").append(URLEncoder.encode(this.title)).append("\",\"").append(URLEncoder.encode(this.url)).append("\",\"").append(this.currentIndex).append("\",\"").append(this.startNumber).append("\",\"").append(this.state).append("\",\"").append(this.fetchCount).append("\",\"").append(this.stamp == null ? "" : this.stamp).append("\",\"").append(URLEncoder.encode(this.aboneWords[0])).append("\",\"").append(URLEncoder.encode(this.aboneWords[1])).append("\",\"").append(URLEncoder.encode(this.aboneWords[2])).append("\",\"").append(URLEncoder.encode(this.aboneWords[3])).append("\",\"").append(this.speed).append("\",\"").append(this.lastReadNumber).append("\",\"").append(this.maxNumber).append("\",\"").append(this.datSize).append("\",\"").append(this.feedDate == null ? "" : this.feedDate).append("\",\"").append(this.currentPostDate == null ? "" : this.currentPostDate).append("\"\n").toString();
    }

    public final void readRecord(String[] fields) {
        this.boardName = URLDecoder.decode(fields[0]);
        this.title = URLDecoder.decode(fields[1]);
        this.url = URLDecoder.decode(fields[2]);
        this.currentIndex = Integer.parseInt(fields[3]);
        this.startNumber = Integer.parseInt(fields[4]);
        this.state = Integer.parseInt(fields[5]);
        this.fetchCount = Integer.parseInt(fields[6]);
        // Older shorter records are still accepted; every field from stamp on is read only when
        // the array is long enough.
        if (fields.length >= 8) {
            String stamp = fields[7];
            // An empty stamp field is read back as null, matching how toRecord writes a null stamp.
            if (stamp != null && stamp.length() == 0) {
                stamp = null;
            }
            this.stamp = stamp;
        }
        // The check is for 9 fields but indexes up to 11 are read, so an aboneWords block needs all
        // four lists present.
        if (fields.length >= 9) {
            this.aboneWords[0] = URLDecoder.decode(fields[8]);
            this.aboneWords[1] = URLDecoder.decode(fields[9]);
            this.aboneWords[2] = URLDecoder.decode(fields[10]);
            this.aboneWords[3] = URLDecoder.decode(fields[11]);
        }
        if (fields.length >= 13) {
            this.speed = fields[12];
        }
        // datSize is at index 15, so this block needs 16 fields even though the check is for
        // 15.
        if (fields.length >= 15) {
            this.lastReadNumber = Integer.parseInt(fields[13]);
            this.maxNumber = Integer.parseInt(fields[14]);
            this.datSize = Integer.parseInt(fields[15]);
        }
        if (fields.length >= 17) {
            if (fields[16].length() > 0) {
                this.feedDate = fields[16];
            } else {
                this.feedDate = null;
            }
        }
        if (fields.length >= 18) {
            if (fields[17].length() > 0) {
                this.currentPostDate = fields[17];
            } else {
                this.currentPostDate = null;
            }
        }
    }

    public final boolean matches(BoardEntry entry) {
        BookmarkEntry2 other = (BookmarkEntry2) entry;
        if (this.stamp == null) {
            return this.url.equals(other.url);
        }
        // Entries match on the same URL, or on the same non-null stamp.
        return this.url.equals(other.url) || this.stamp.equals(other.stamp);
    }

    public final boolean hasJarFile() {
        if (!W2Ch.getInstance().hasFolder()) {
            return ServiceLocator.getMainCache().exists(new StringBuffer().append(this.stamp).append(".jar").toString());
        }
        long size = 0;
        String fileName = new StringBuffer().append(this.stamp).append(".jar").toString();
        try {
            size = ServiceLocator.getFileCache().getSize(fileName);
        } catch (Exception e) {
        }
        // When folders are in use, a cached file of 10 bytes or less, or one whose size lookup
        // fails, counts as absent.
        if (size > 10) {
            return true;
        }
        return false;
    }

    public final String describe(int index) {
        StringBuffer stringBuffer = new StringBuffer();
        String mark = "□";
        if (hasJarFile()) {
            mark = "■";
        }
        if (1 == this.state) {
            mark = "\ue6dd";
        }
        if (2 == this.state) {
            mark = "\ue737";
        }
        stringBuffer.append(mark);
        if (index >= 0) {
            ItemBuilder.appendIndexed(index, this.title, stringBuffer);
        } else {
            stringBuffer.append(this.title);
        }
        stringBuffer.append('\n');
        return stringBuffer.toString();
    }

    /**
     * aboneWords is shared with the source array rather than copied, and state goes through setState, so
     * a dropped state of 2 is kept.
     */
    public final void copyFrom(BookmarkEntry2 source) {
        this.boardName = source.boardName;
        this.title = source.title;
        this.url = source.url;
        this.currentIndex = source.currentIndex;
        this.startNumber = source.startNumber;
        setState(source.state);
        this.fetchCount = source.fetchCount;
        this.aboneWords = source.aboneWords;
        this.speed = source.speed;
        this.lastReadNumber = source.lastReadNumber;
        this.maxNumber = source.maxNumber;
        this.datSize = source.datSize;
        this.feedDate = source.feedDate;
        this.currentPostDate = source.currentPostDate;
    }

    public final int getEndNumber() {
        // For example, startNumber 3 gives 1003 on that host; any other host always gives 1001.
        return this.url.indexOf("jbbs.livedoor.jp") >= 0 ? this.startNumber + 1000 : 1001;
    }
}
