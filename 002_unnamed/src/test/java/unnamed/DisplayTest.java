package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import com.nttdocomo.ui.Canvas;

public class DisplayTest {
    private static final int PRESS = com.nttdocomo.ui.Display.KEY_PRESSED_EVENT;

    /** A screen of the client's own kind that records what reaches its hooks. */
    static class Form extends Display {
        final Vector calls = new Vector();

        protected void onKeyEvent(int type, int key) {
            if (type == PRESS) calls.addElement("key " + key);
        }

        protected void onItemSelected(int id, String value) {
            calls.addElement("selected " + id + " " + value);
        }

        protected void onSelectionChanged(int id, String value) {
            calls.addElement("changed " + id + " " + value);
        }

        protected void onMenuSelected(String item) {
            calls.addElement("menu " + item);
        }

        void press(int key) {
            processEvent(PRESS, key);
            processEvent(com.nttdocomo.ui.Display.KEY_RELEASED_EVENT, key);
        }
    }

    private static Form form() {
        Form f = new Form();
        StringBuffer sb = new StringBuffer();
        ItemBuilder.appendTitle("設定", sb);
        sb.append("板:");
        ItemBuilder.appendLink(0, "http://a/b/", "ニュース", sb);
        sb.append("\n名前:");
        ItemBuilder.appendTextField(1, "名前", 8, 0, "", sb);
        sb.append("\n順序:");
        ItemBuilder.appendIndexedChoice(2, "順序", -1, "1", new String[] {"古い順", "新しい順"}, sb);
        sb.append('\n');
        ItemBuilder.appendCheck(3, "ID", 1, "id", true, sb);
        ItemBuilder.appendCheck(4, "MAIL", 1, "mail", false, sb);
        sb.append("\n\023");
        ItemBuilder.appendButton(5, "保存", sb);
        f.setText(sb.toString());
        return f;
    }

    @Test
    public void rendersTheMarkupWithTheFocusOnTheFirstItem() {
        String screen = form().getScreenText();
        assertTrue(screen, screen.startsWith("【設定】\n板:▶[ニュース]\n名前:[＿]\n順序:<新しい順>\n◉ID○MAIL\n"));
        // the button row is centred
        assertTrue(screen, screen.contains("\n                (保存)\n"));
    }

    @Test
    public void focusMovesBetweenLinksAndFieldsAndTheHooksGetTheValues() {
        Form f = form();
        f.press(19);
        f.press(20);
        assertTrue(f.getScreenText().contains("[入力] "));
        f.processIMEEvent(Canvas.IME_COMMITTED, "名無しさん12345");
        assertEquals("名無しさん123", f.getFieldValue(1));
        f.press(19);
        f.press(20);
        f.press(17);
        f.press(20);
        f.press(19);
        f.press(19);
        f.press(20);
        f.press(19);
        f.press(20);
        // the choice list takes ↑ and select; the radio items and the button call onItemSelected
        assertEquals("[key 19, key 20, changed 1 名無しさん123, key 19, key 20, changed 2 0, "
                + "key 19, key 19, key 20, selected 4 mail, key 19, key 20, selected 5 保存]", f.calls.toString());
        assertTrue(f.isItemChecked(4));
        assertTrue(!f.isItemChecked(3));
        assertTrue(f.getScreenText(), f.getScreenText().contains("順序:<古い順>\n○ID◉MAIL"));
    }

    @Test
    public void disabledItemsAreSkippedAndKeysReachMenusAndMessages() {
        final Form f = form();
        f.setItemEnabled(1, false);
        f.press(19);
        assertEquals(2, f.getScrollState().getPosition());
        f.showMenu(new String[] {"1:先頭", "5:ﾘﾛｰﾄﾞ"});
        f.press(5);
        f.showMessageScreen(new MessageScreen("保存しますか?", MessageScreen.YES | MessageScreen.NO) {
            public void confirmNo() {
                f.calls.addElement("no");
            }
        });
        assertTrue(f.getScreenText().contains("保存しますか?\n  ▶[はい] [いいえ]"));
        f.press(18);
        f.press(20);
        assertEquals("[key 19, menu 5:ﾘﾛｰﾄﾞ, no]", f.calls.toString());
    }

    @Test
    public void serverLinksAreTheLinksOfTheirRecord() {
        Form f = new Form();
        f.showLines(new String[] {"1 名無し\n本文\u00010000>>1\u0010>>1\u0002\n", "2 名無し\nabc\u00010000http://x/\u0010x\u0002 \u00010001ID:ab\u0010ID:ab\u0002\n"}, null);
        assertEquals(4, f.getScrollState().getRows().size());
        f.press(18);
        assertEquals(1, f.getIndex());
        f.press(19);
        assertEquals(1, f.getTextView().getLinkIndex());
        assertEquals("ID:ab", f.getTextView().getLinks()[f.getTextView().getLinkIndex()]);
        assertEquals("[2 名無し, abcx ID:ab]", f.getTextView().getRecordText(1).toString());
        assertEquals(2, new LineSplitter().split(f.getDisplayLines()[1]).length);
    }

    @Test
    public void downScrollsThroughLongTextUntilTheNextLinkIsReached() {
        Form f = new Form();
        StringBuffer sb = new StringBuffer();
        ItemBuilder.appendLink(0, "上", sb);
        for (int i = 0; i < 40; i++) {
            sb.append("\n行").append(i);
        }
        sb.append('\n');
        ItemBuilder.appendLink(1, "下", sb);
        f.setText(sb.toString());
        int presses = 0;
        while (f.getScrollState().getPosition() != 1 && presses < 100) {
            f.press(19);
            presses++;
        }
        // one row a press (ｽｸﾛｰﾙ行数 1) until the link is within a row of the screen's bottom
        assertEquals(42 - Display.getListHeight(), presses);
        assertTrue(f.getScreenText(), f.getScreenText().contains("▶[下]"));
        assertTrue(!f.getScreenText().contains("[上]"));
    }
}
