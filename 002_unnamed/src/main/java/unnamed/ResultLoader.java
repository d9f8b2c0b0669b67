/*
 * Downloads up to four items and places each decoded result into a 2x2 grid by its index, then
 * hands the grid to the browser screen and refreshes it when all items are done.
 */
package unnamed;

import java.util.Vector;

final class ResultLoader extends DownloadTask {
    ResultLoader(BrowserScreen browser, DatScreen display, Vector urls, Vector bodies) {
        super(display, urls, bodies);
        owner = browser;
        results = new Object[2][2];
    }

    protected final boolean onItemReceived(int index, byte[] data) {
        // E.g. index 3 goes to row 1, column 1.
        int row = index / 2;
        int column = index % 2;
        results[row][column] = owner.decodeImage(data);
        return true;
    }

    protected final void onFinished() {
        BrowserScreen.setCompactFlag(owner, true);
        owner.setRecords(results);
        owner.refreshView();
        owner.updateSoftLabels();
    }

    private Object results[][];

    private final BrowserScreen owner;
}
