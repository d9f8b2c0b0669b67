package unnamed;

import java.util.Vector;

final class ResultLoader extends DownloadTask {
    ResultLoader(BrowserScreen downloader, DatScreen dvs, Vector vector, Vector vector1) {
        super(dvs, vector, vector1);
        owner = downloader;
        // Two-by-two slots: item index i goes to row i/2, column i%2, so only indexes 0 to 3 fit.
        results = new Object[2][2];
    }

    protected final boolean onItemReceived(int i, byte[] data) {
        int j = i / 2;
        int k = i % 2;
        results[j][k] = owner.decodeImage(data);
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
