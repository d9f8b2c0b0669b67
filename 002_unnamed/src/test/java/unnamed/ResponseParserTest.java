/*
 * Checks ResponseParser.parse on comma-separated bytes: quoted fields keep their commas and turn
 * doubled quotes into one quote, rows may differ in width, CRLF ends a line, a blank line gives no
 * row, a trailing comma gives an empty last field, and a last line without a newline is still a
 * row.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResponseParserTest {
    @Test
    public void quotedFieldsKeepCommasAndQuotes() {
        String[][] rows = ResponseParser.parse("\"a,b\",\"say \"\"hi\"\"\",c\n".getBytes());
        assertEquals(1, rows.length);
        assertArrayEquals(new String[] {"a,b", "say \"hi\"", "c"}, rows[0]);
    }

    @Test
    public void raggedRowsCrLfAndBlankLines() {
        String[][] rows = ResponseParser.parse("1,2,3\r\nconfig\r\n\r\n\"x\",\n4,5".getBytes());
        assertEquals(4, rows.length);
        assertArrayEquals(new String[] {"1", "2", "3"}, rows[0]);
        assertArrayEquals(new String[] {"config"}, rows[1]);
        assertArrayEquals(new String[] {"x", ""}, rows[2]);
        assertArrayEquals(new String[] {"4", "5"}, rows[3]);
    }

    @Test
    public void emptyListIsNoRows() {
        // A lone CRLF gives zero rows, not one row with an empty field.
        assertEquals(0, ResponseParser.parse("\r\n".getBytes()).length);
    }
}
