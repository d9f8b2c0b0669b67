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
    public final void setState(int i) {
        if (this.state != 2) {
            this.state = i;
        }
    }

    public final void selectByDate(String[] strArr) {
        // Sets currentIndex to the first match in strArr, or to 0 when nothing matches; with no
        // currentPostDate it stays unchanged.
        if (this.currentPostDate != null) {
            int i = 0;
            for (int i2 = 0; i2 < strArr.length; i2++) {
                if (this.currentPostDate.equals(ThreadView.extractDate(strArr[i2]))) {
                    i = i2;
                    break;
                }
            }
            this.currentIndex = i;
        }
    }

    public final String toRecord() {
        // Name, title, URL and あぼーん words are URL-encoded; speed, feedDate and currentPostDate
        // are written as they are, and a null stamp, feedDate or currentPostDate becomes empty.
        return new StringBuffer().append("\"").append(URLEncoder.encode(this.boardName)).append("\",\"").append(URLEncoder.encode(this.title)).append("\",\"").append(URLEncoder.encode(this.url)).append("\",\"").append(this.currentIndex).append("\",\"").append(this.startNumber).append("\",\"").append(this.state).append("\",\"").append(this.fetchCount).append("\",\"").append(this.stamp == null ? "" : this.stamp).append("\",\"").append(URLEncoder.encode(this.aboneWords[0])).append("\",\"").append(URLEncoder.encode(this.aboneWords[1])).append("\",\"").append(URLEncoder.encode(this.aboneWords[2])).append("\",\"").append(URLEncoder.encode(this.aboneWords[3])).append("\",\"").append(this.speed).append("\",\"").append(this.lastReadNumber).append("\",\"").append(this.maxNumber).append("\",\"").append(this.datSize).append("\",\"").append(this.feedDate == null ? "" : this.feedDate).append("\",\"").append(this.currentPostDate == null ? "" : this.currentPostDate).append("\"\n").toString();
    }

    public final void readRecord(String[] strArr) {
        this.boardName = URLDecoder.decode(strArr[0]);
        this.title = URLDecoder.decode(strArr[1]);
        this.url = URLDecoder.decode(strArr[2]);
        this.currentIndex = Integer.parseInt(strArr[3]);
        this.startNumber = Integer.parseInt(strArr[4]);
        this.state = Integer.parseInt(strArr[5]);
        this.fetchCount = Integer.parseInt(strArr[6]);
        // Older shorter records are still accepted; every field from stamp on is read only when
        // the array is long enough.
        if (strArr.length >= 8) {
            String str = strArr[7];
            // An empty stamp field is read back as null, matching how toRecord writes a null stamp.
            if (str != null && str.length() == 0) {
                str = null;
            }
            this.stamp = str;
        }
        // The check is for 9 fields but indexes up to 11 are read, so an aboneWords block needs all
        // four lists present.
        if (strArr.length >= 9) {
            this.aboneWords[0] = URLDecoder.decode(strArr[8]);
            this.aboneWords[1] = URLDecoder.decode(strArr[9]);
            this.aboneWords[2] = URLDecoder.decode(strArr[10]);
            this.aboneWords[3] = URLDecoder.decode(strArr[11]);
        }
        if (strArr.length >= 13) {
            this.speed = strArr[12];
        }
        // datSize is at index 15, so this block needs 16 fields even though the check is for
        // 15.
        if (strArr.length >= 15) {
            this.lastReadNumber = Integer.parseInt(strArr[13]);
            this.maxNumber = Integer.parseInt(strArr[14]);
            this.datSize = Integer.parseInt(strArr[15]);
        }
        if (strArr.length >= 17) {
            if (strArr[16].length() > 0) {
                this.feedDate = strArr[16];
            } else {
                this.feedDate = null;
            }
        }
        if (strArr.length >= 18) {
            if (strArr[17].length() > 0) {
                this.currentPostDate = strArr[17];
            } else {
                this.currentPostDate = null;
            }
        }
    }

    public final boolean matches(BoardEntry boardEntry) {
        BookmarkEntry2 bookmarkEntry2 = (BookmarkEntry2) boardEntry;
        if (this.stamp == null) {
            return this.url.equals(bookmarkEntry2.url);
        }
        // Entries match on the same URL, or on the same non-null stamp.
        return this.url.equals(bookmarkEntry2.url) || this.stamp.equals(bookmarkEntry2.stamp);
    }

    public final boolean hasJarFile() {
        if (!W2Ch.getInstance().hasFolder()) {
            return ServiceLocator.getMainCache().exists(new StringBuffer().append(this.stamp).append(".jar").toString());
        }
        long j = 0;
        String stringBuffer = new StringBuffer().append(this.stamp).append(".jar").toString();
        try {
            j = ServiceLocator.getFileCache().getSize(stringBuffer);
        } catch (Exception e) {
        }
        // When folders are in use, a cached file of 10 bytes or less, or one whose size lookup
        // fails, counts as absent.
        if (j > 10) {
            return true;
        }
        return false;
    }

    public final String describe(int i) {
        StringBuffer stringBuffer = new StringBuffer();
        String str = "□";
        if (hasJarFile()) {
            str = "■";
        }
        if (1 == this.state) {
            str = "\ue6dd";
        }
        if (2 == this.state) {
            str = "\ue737";
        }
        stringBuffer.append(str);
        if (i >= 0) {
            ItemBuilder.appendIndexed(i, this.title, stringBuffer);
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
    public final void copyFrom(BookmarkEntry2 bookmarkEntry2) {
        this.boardName = bookmarkEntry2.boardName;
        this.title = bookmarkEntry2.title;
        this.url = bookmarkEntry2.url;
        this.currentIndex = bookmarkEntry2.currentIndex;
        this.startNumber = bookmarkEntry2.startNumber;
        setState(bookmarkEntry2.state);
        this.fetchCount = bookmarkEntry2.fetchCount;
        this.aboneWords = bookmarkEntry2.aboneWords;
        this.speed = bookmarkEntry2.speed;
        this.lastReadNumber = bookmarkEntry2.lastReadNumber;
        this.maxNumber = bookmarkEntry2.maxNumber;
        this.datSize = bookmarkEntry2.datSize;
        this.feedDate = bookmarkEntry2.feedDate;
        this.currentPostDate = bookmarkEntry2.currentPostDate;
    }

    public final int getEndNumber() {
        // For example, startNumber 3 gives 1003 on that host; any other host always gives 1001.
        return this.url.indexOf("jbbs.livedoor.jp") >= 0 ? this.startNumber + 1000 : 1001;
    }
}
