package unnamed;

import com.nttdocomo.net.URLDecoder;
import com.nttdocomo.net.URLEncoder;

import w2ch.app.W2Ch;

public final class BookmarkEntry2 extends BoardEntry {
    /**
     * Bookmark entry; toRecord writes it as one quoted, comma-separated line and readRecord reads the
     * fields back in the same order.
     */
    public String name = null;
    public int folderIndex = 0;
    public int port = 0;
    public int state = 0;
    public int sortOrder = 0;
    public String[] tags = new String[4];
    public String note = "";
    public int threadIndex = 0;
    public int threadTotal = 0;
    public int threadLimit = 0;
    public String groupName = null;
    public String folderName = null;

    public BookmarkEntry2() {
        this.tags[0] = "";
        this.tags[1] = "";
        this.tags[2] = "";
        this.tags[3] = "";
    }

    /**
     * A dropped-DAT state of 2 is sticky; it only goes back to 0 when state is assigned directly.
     */
    public final void setState(int i) {
        if (this.state != 2) {
            this.state = i;
        }
    }

    public final void selectFolder(String[] strArr) {
        // Sets folderIndex to the first match in strArr, or to 0 when nothing matches; with no
        // folderName it stays unchanged.
        if (this.folderName != null) {
            int i = 0;
            for (int i2 = 0; i2 < strArr.length; i2++) {
                if (this.folderName.equals(ThreadView.extractDate(strArr[i2]))) {
                    i = i2;
                    break;
                }
            }
            this.folderIndex = i;
        }
    }

    public final String toRecord() {
        // Name, title, URL and tags are URL-encoded; note, groupName and folderName are
        // written as they are, and null stamp, group and folder become empty.
        return new StringBuffer().append("\"").append(URLEncoder.encode(this.name)).append("\",\"").append(URLEncoder.encode(this.title)).append("\",\"").append(URLEncoder.encode(this.url)).append("\",\"").append(this.folderIndex).append("\",\"").append(this.port).append("\",\"").append(this.state).append("\",\"").append(this.sortOrder).append("\",\"").append(this.stamp == null ? "" : this.stamp).append("\",\"").append(URLEncoder.encode(this.tags[0])).append("\",\"").append(URLEncoder.encode(this.tags[1])).append("\",\"").append(URLEncoder.encode(this.tags[2])).append("\",\"").append(URLEncoder.encode(this.tags[3])).append("\",\"").append(this.note).append("\",\"").append(this.threadIndex).append("\",\"").append(this.threadTotal).append("\",\"").append(this.threadLimit).append("\",\"").append(this.groupName == null ? "" : this.groupName).append("\",\"").append(this.folderName == null ? "" : this.folderName).append("\"\n").toString();
    }

    public final void readRecord(String[] strArr) {
        this.name = URLDecoder.decode(strArr[0]);
        this.title = URLDecoder.decode(strArr[1]);
        this.url = URLDecoder.decode(strArr[2]);
        this.folderIndex = Integer.parseInt(strArr[3]);
        this.port = Integer.parseInt(strArr[4]);
        this.state = Integer.parseInt(strArr[5]);
        this.sortOrder = Integer.parseInt(strArr[6]);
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
        // The check is for 9 fields but indexes up to 11 are read, so a tag block needs all four
        // tags present.
        if (strArr.length >= 9) {
            this.tags[0] = URLDecoder.decode(strArr[8]);
            this.tags[1] = URLDecoder.decode(strArr[9]);
            this.tags[2] = URLDecoder.decode(strArr[10]);
            this.tags[3] = URLDecoder.decode(strArr[11]);
        }
        if (strArr.length >= 13) {
            this.note = strArr[12];
        }
        // threadLimit is at index 15, so this block needs 16 fields even though the check is for
        // 15.
        if (strArr.length >= 15) {
            this.threadIndex = Integer.parseInt(strArr[13]);
            this.threadTotal = Integer.parseInt(strArr[14]);
            this.threadLimit = Integer.parseInt(strArr[15]);
        }
        if (strArr.length >= 17) {
            if (strArr[16].length() > 0) {
                this.groupName = strArr[16];
            } else {
                this.groupName = null;
            }
        }
        if (strArr.length >= 18) {
            if (strArr[17].length() > 0) {
                this.folderName = strArr[17];
            } else {
                this.folderName = null;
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
     * tags is shared with the source array rather than copied, and state goes through setState, so
     * a dropped state of 2 is kept.
     */
    public final void copyFrom(BookmarkEntry2 bookmarkEntry2) {
        this.name = bookmarkEntry2.name;
        this.title = bookmarkEntry2.title;
        this.url = bookmarkEntry2.url;
        this.folderIndex = bookmarkEntry2.folderIndex;
        this.port = bookmarkEntry2.port;
        setState(bookmarkEntry2.state);
        this.sortOrder = bookmarkEntry2.sortOrder;
        this.tags = bookmarkEntry2.tags;
        this.note = bookmarkEntry2.note;
        this.threadIndex = bookmarkEntry2.threadIndex;
        this.threadTotal = bookmarkEntry2.threadTotal;
        this.threadLimit = bookmarkEntry2.threadLimit;
        this.groupName = bookmarkEntry2.groupName;
        this.folderName = bookmarkEntry2.folderName;
    }

    public final int getPort() {
        // For example, port 3 gives 1003 on that host; any other host always gives 1001.
        return this.url.indexOf("jbbs.livedoor.jp") >= 0 ? this.port + 1000 : 1001;
    }
}
