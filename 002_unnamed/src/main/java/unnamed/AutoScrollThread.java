package unnamed;

final class AutoScrollThread extends Thread {
    public final void run() {
        Display.setAutoScrolling(false);
        try {
            // The start delay is waited out in 10 ms slices so it ends early once the key is
            // released; a 500 ms delay gives 50 sleeps.
            int n = Display.getStartDelay() / 10;
            if (this.owner.isFastMode()) {
                n = Display.getFastDelay() / 10;
            }
            for (int i = 0; i < n && Display.getHeldKey(this.owner) != -1; ++i) {
                Thread.sleep(10L);
            }
            while (Display.getHeldKey(this.owner) != -1) {
                this.owner.repeatKey(Display.getHeldKey(this.owner), true);
                n = Display.getIntervalDelay();
                if (this.owner.isFastMode()) {
                    n = this.owner.getDirection() == 0 ? Display.getNormalDelay() : Display.getSlowDelay();
                }
                // A step delay of zero or less moves on without sleeping.
                if (n <= 0) continue;
                Thread.sleep(n);
            }
        }
        catch (Exception exception) {
            // any failure just ends the scrolling
        }
        finally {
            Display.setAutoScrolling(true);
        }
    }

    AutoScrollThread(Display display) {
        this.owner = display;
    }

    private final Display owner;
}
