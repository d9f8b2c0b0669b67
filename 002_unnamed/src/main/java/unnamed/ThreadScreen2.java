/*
 * Keeps a static list of open thread screens. The constructor adds each new screen, and
 * removeIfUnused drops a screen when no listed screen has it as its parent. Before a new screen is
 * added, the others are asked to release memory if it runs low. The back key on a BookmarkScreen
 * saves thread states and settings, waits for the file cache, and ends the app; any other screen
 * goes back and may remove itself.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import w2ch.app.W2Ch;

public abstract class ThreadScreen2 extends DatScreen {
    private static Vector instances = new Vector();

    public static Vector getInstances() {
        return instances;
    }

    /**
     * Refreshes the views of every listed screen.
     */
    public static void refreshAll() {
        for (int i = 0; i < instances.size(); i++) {
            ((ThreadScreen2) instances.elementAt(i)).refreshView();
        }
    }

    public ThreadScreen2(DatScreen datScreen) {
        super(datScreen, true);
        // Called before this screen is added, and the loop skips newScreen in any case, so the new
        // screen is never asked to release memory.
        releaseOthers(this);
        instances.addElement(this);
    }

    public static void releaseOthers(ThreadScreen2 newScreen) {
        System.gc();
        long freeMemory = Runtime.getRuntime().freeMemory();
        // The threshold 5242880 is 5 × 1024 × 1024 bytes, measured after a garbage collection.
        if (freeMemory < 5242880) {
            for (int i = 0; i < instances.size(); i++) {
                ThreadScreen2 screen = (ThreadScreen2) instances.elementAt(i);
                if (screen != newScreen) {
                    screen.onLowMemory();
                }
            }
        }
    }

    public abstract String getTitle();

    protected void onKeyEvent(int type, int key) {
        super.onKeyEvent(type, key);
        // Type 0 with key 7 also opens a SaveTask for this screen, after the parent's handling.
        if (type == 0 && key == 7) {
            W2Ch.showScreen(new SaveTask(this));
        }
    }

    public void onBeforeShow() {
    }

    protected void onLowMemory() {
    }

    /**
     * A screen stays listed while any listed screen names it as its parent; otherwise it is
     * removed and its cache is cleared.
     */
    protected final void removeIfUnused() {
        boolean unused = true;
        for (int i = 0; i < instances.size(); i++) {
            if (this == ((ThreadScreen2) instances.elementAt(i)).getParent()) {
                unused = false;
            }
        }
        if (unused) {
            instances.removeElement(this);
            clearCache();
        }
    }

    public static void saveThreadsState() {
        W2Ch.getInstance().showStatus("スレ情報保存中");
        for (int i = 0; i < instances.size(); i++) {
            if (instances.elementAt(i) instanceof ThreadView) {
                ThreadView threadView = (ThreadView) instances.elementAt(i);
                // Views whose isSaveSkipped returns true are not saved.
                if (!threadView.isSaveSkipped()) {
                    threadView.saveThread();
                }
            }
        }
        W2Ch.hideStatus();
    }

    protected void onBackKey() {
        try {
            if (this instanceof BookmarkScreen) {
                saveThreadsState();
                System.gc();
                getApp().saveConfig();
                getApp().saveFindKeywords();
                getApp().saveFolder();
                AccessRecord fileCache = ServiceLocator.getFileCache();
                if (fileCache != null) {
                    long currentTimeMillis = new Date().getTime();
                    // wait until at least 5 seconds have passed since the last access
                    if (currentTimeMillis - fileCache.lastAccess < 5000) {
                        Thread.sleep(5000 - (currentTimeMillis - fileCache.lastAccess));
                    }
                }
                getApp().terminate();
                // Returning here means a BookmarkScreen never calls goBack or removeIfUnused.
                return;
            }
            goBack();
            removeIfUnused();
        } catch (InterruptedException e) {
            // An interrupted sleep is passed on unchecked. The throw keyword lets the compiler see
            // that this path ends.
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure removes the cast at runtime, and T is inferred as RuntimeException at the
        // call, so the checked exception passes through undeclared.
        throw (T) thrown;
    }
}
