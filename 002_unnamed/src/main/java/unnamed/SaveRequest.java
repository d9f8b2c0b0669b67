package unnamed;

import com.nttdocomo.net.URLDecoder;
import com.nttdocomo.net.URLEncoder;

public final class SaveRequest extends BoardEntry {
    public final String toRecord() {
        // Fields go out in the order readRecord reads them; both names are URL-encoded so they cannot
        // break the quoted fields.
        return new StringBuffer().append("\"").append(URLEncoder.encode(this.title)).append("\",\"").append(this.mediaType).append("\",\"").append(this.stamp).append("\",\"").append(URLEncoder.encode(this.url)).append("\",\"").append(this.blockCount).append("\"\n").toString();
    }

    public final void readRecord(String[] stringArray) {
        this.title = URLDecoder.decode(stringArray[0]);
        this.mediaType = Integer.parseInt(stringArray[1]);
        this.stamp = stringArray[2];
        this.url = URLDecoder.decode(stringArray[3]);
        // A row with only four fields keeps blockCount at 1.
        if (stringArray.length >= 5) {
            this.blockCount = Integer.parseInt(stringArray[4]);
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
        byte[][] byArrayArray = new byte[this.blockCount][];
        AccessRecord accessRecord = ServiceLocator.getFileCache();
        for (int i = 0; i < byArrayArray.length; ++i) {
            byArrayArray[i] = accessRecord.readBytes(new StringBuffer().append(this.stamp).append(".").append(i).toString());
        }
        return byArrayArray;
    }

    public final String describe(int n) {
        StringBuffer stringBuffer = new StringBuffer();
        String string = "\ue681";
        if (this.mediaType == 2) {
            string = "\ue677";
        } else if (this.mediaType == 3) {
            string = "\ue719";
        }
        stringBuffer.append(string);
        if (n >= 0) {
            ItemBuilder.appendIndexed(n, this.title, stringBuffer);
        } else {
            stringBuffer.append(this.title);
        }
        stringBuffer.append('\n');
        return stringBuffer.toString();
    }

    public int mediaType = -1;
    public int blockCount = 1;
}
