/*
 * Builds a form that adds one word to a word list, either the thread's own lists or the
 * application-wide ones, chosen by a range choice. Picking a check item copies a value into the
 * text field and enables the add button; the add button checks the word, appends it, and returns
 * to the parent ThreadView, which re-parses.
 */
package unnamed;

import w2ch.app.W2Ch;

public final class WordAddScreen extends DatScreen {
    /**
     * The parent must be a ThreadView, since onBackKey and onItemSelected cast getParent() to it.
     * wordLists is kept as the same array reference, so thread-only additions change the caller's
     * array.
     */
    public WordAddScreen(ThreadView threadView, String[] wordLists, String[] presetValues) {
        super(threadView, false);
        this.initComponents();
        this.wordLists = wordLists;
        this.presetValues = presetValues;
        String[] rangeLabels = new String[]{"\u3053\u306e\uff7d\uff9a\u306e\u307f", "\u5168\uff7d\uff9a"};
        StringBuffer buffer = new StringBuffer();
        ItemBuilder.appendTitle("\uff9a\uff7d\u5358\u4f4d\u3042\u307c\u30fc\u3093\u8a2d\u5b9a", buffer);
        buffer.append("\u7bc4\u56f2:");
        this.rangeMode = ItemBuilder.appendIndexedChoice(0, "\u7bc4\u56f2", -1, "0", rangeLabels, buffer);
        buffer.append("\n\u3042\u307c\u30fc\u3093\uff80\uff72\uff8c\uff9f:\n  ");
        this.fieldIds[0] = ItemBuilder.appendCheck(1, "\u540d\u524d   ", 1, "0", false, buffer);
        buffer.append("\n  ");
        this.fieldIds[1] = ItemBuilder.appendCheck(2, "ID     ", 1, "1", false, buffer);
        buffer.append("\n  ");
        this.fieldIds[2] = ItemBuilder.appendCheck(3, "MAIL   ", 1, "2", false, buffer);
        buffer.append("\n  ");
        this.fieldIds[3] = ItemBuilder.appendCheck(4, "\u5185\u5bb9   ", 1, "3", false, buffer);
        buffer.append("\n");
        buffer.append("\u3042\u307c\u30fc\u3093\uff77\uff70\uff9c\uff70\uff84\uff9e:\n");
        this.wordInput = ItemBuilder.appendTextField(5, "\uff77\uff70\uff9c\uff70\uff84\uff9e", -1, 2, "", buffer);
        buffer.append('\n');
        buffer.append('\u0013');
        this.addButton = ItemBuilder.appendButton(6, "\u8ffd\u52a0", buffer);
        this.setText(buffer.toString());
        this.focusField(this.fieldIds[0]);
        // The add button stays disabled until a check item has filled the text field.
        this.setItemEnabled(this.addButton, false);
        this.updateSoftLabels();
    }

    /**
     * Shows the parent first, waits one second, then has it re-parse; a failed sleep is ignored
     * and the re-parse still runs.
     */
    protected final void onBackKey() {
        W2Ch.showScreen(this.getParent());
        try {
            Thread.sleep(1000L);
        }
        catch (Exception exception) {
        }
        ThreadView threadView = (ThreadView)this.getParent();
        threadView.reparse();
    }

    protected final void onItemSelected(int id, String value) {
        ThreadView threadView = (ThreadView)this.getParent();
        // Check items map to sources: name uses presetValues[0], ID the view's current id (empty
        // if null), MAIL presetValues[1], content presetValues[3].
        if (id == this.fieldIds[0]) {
            this.setFieldText(this.wordInput, this.presetValues[0]);
            this.setItemEnabled(this.addButton, true);
            this.refreshView();
        }
        if (id == this.fieldIds[1]) {
            String postId = threadView.getCurrentId();
            if (postId == null) {
                postId = "";
            }
            this.setFieldText(this.wordInput, postId);
            this.setItemEnabled(this.addButton, true);
            this.refreshView();
        }
        if (id == this.fieldIds[2]) {
            this.setFieldText(this.wordInput, this.presetValues[1]);
            this.setItemEnabled(this.addButton, true);
            this.refreshView();
        }
        if (id == this.fieldIds[3]) {
            this.setFieldText(this.wordInput, this.presetValues[3]);
            this.setItemEnabled(this.addButton, true);
            this.refreshView();
        }
        if (id == this.addButton) {
            int listIndex = -1;
            // Item 1's value is parsed as the list index; with no value the index stays -1 and the
            // add does nothing.
            String checkedKind = this.getFieldValue(1);
            if (checkedKind != null) {
                listIndex = Integer.parseInt(checkedKind);
            }
            if (listIndex >= 0) {
                String word = this.getFieldValue(this.wordInput);
                // Words of 32 characters or more, or containing a newline (char 10), are rejected
                // with a message and the screen stays open.
                if (word.length() < 32) {
                    if (word.indexOf(10) < 0) {
                        String[] lists;
                        boolean threadOnly = "0".equals(this.getFieldValue(this.rangeMode));
                        if (threadOnly) {
                            lists = this.wordLists;
                        } else {
                            lists = this.getApp().getAboneWords();
                        }
                        // Duplicates are found by substring search, so with list "foo bar" the
                        // word "ba" is skipped, while "baz" gives "foo bar baz".
                        if (lists[listIndex].indexOf(word) < 0) {
                            lists[listIndex] = new StringBuffer().append(lists[listIndex]).append(" ").append(word).toString();
                        }
                        // Only the application-wide lists are saved to the configuration.
                        if (!threadOnly) {
                            this.getApp().saveConfig();
                        }
                        this.onBackKey();
                    } else {
                        this.showMessageScreen(new MessageScreen("\u6539\u884c\u3092\u524a\u9664\u3057\u3066\u304f\u3060\u3055\u3044\u3002", MessageScreen.OK));
                    }
                } else {
                    this.showMessageScreen(new MessageScreen("\u30ad\u30fc\u30ef\u30fc\u30c9\u306f32\u6587\u5b57\u4ee5\u5185\u306b\u3057\u3066\u304f\u3060\u3055\u3044", MessageScreen.OK));
                }
            }
        }
    }

    private int rangeMode = -1;

    /**
     * Ids of the name, ID, MAIL and content check items, in that order.
     */
    private int[] fieldIds = new int[4];

    private int wordInput = -1;
    private int addButton = -1;
    private String[] presetValues = null;

    private String[] wordLists = null;
}
