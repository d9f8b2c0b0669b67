package unnamed;

import com.nttdocomo.net.URLDecoder;
import com.nttdocomo.net.URLEncoder;

public final class SaveRequest extends BoardEntry {
    public final String toRecord() {
        // Fields go out in the order readRecord reads them; both names are URL-encoded so they cannot
        // break the quoted fields.
        return new StringBuffer().append("\"").append(URLEncoder.encode(this.title)).append("\",\"").append(this.mediaType).append("\",\"").append(this.stamp).append("\",\"").append(URLEncoder.encode(this.url)).append("\",\"").append(this.blockCount).append("\"\n").toString();
    }

    public final void readRecord(String[] fields) {
        this.title = URLDecoder.decode(fields[0]);
        this.mediaType = Integer.parseInt(fields[1]);
        this.stamp = fields[2];
        this.url = URLDecoder.decode(fields[3]);
        // A row with only four fields keeps blockCount at 1.
        if (fields.length >= 5) {
            this.blockCount = Integer.parseInt(fields[4]);
        }
    }

    /**
     * Entries match on stamp alone, whatever their names.
     */
    public final boolean matches(BoardEntry boardEntry) {
        return this.stamp.equals(boardEntry.stamp);
    }

    /**
     * Reads blockCount records named stamp.index; with blockCount 3 these are stamp.0, stamp.1 and
     * stamp.2.
     */
    public final byte[][] loadData() {
        byte[][] blocks = new byte[this.blockCount][];
        AccessRecord storage = ServiceLocator.getFileCache();
        for (int i = 0; i < blocks.length; ++i) {
            blocks[i] = storage.readBytes(new StringBuffer().append(this.stamp).append(".").append(i).toString());
        }
        return blocks;
    }

    public final String describe(int index) {
        StringBuffer stringBuffer = new StringBuffer();
        String icon = "\ue681";
        if (this.mediaType == 2) {
            icon = "\ue677";
        } else if (this.mediaType == 3) {
            icon = "\ue719";
        }
        stringBuffer.append(icon);
        if (index >= 0) {
            ItemBuilder.appendIndexed(index, this.title, stringBuffer);
        } else {
            stringBuffer.append(this.title);
        }
        stringBuffer.append('\n');
        return stringBuffer.toString();
    }

    public int mediaType = -1;
    public int blockCount = 1;
}
