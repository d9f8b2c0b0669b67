package unnamed;

final class SaveConfirm extends MessageScreen {
    private int savedCount = 0;
    private int savedTime = 0;
    private final DatScreen menu;

    public SaveConfirm(DatScreen menu) {
        super("保存しますか?", 6);
        this.menu = menu;
        this.savedCount = menu.getApp().getMainView().getTab();
        this.savedTime = DatScreen.getSpacing();
    }

    public final void confirmYes() {
        this.menu.getApp().saveConfig();
        this.menu.refreshView();
    }

    public final void confirmNo() {
        this.menu.getApp().loadConfig();
        this.menu.getApp().getMainView().setTab(this.savedCount);
        DatScreen.setSpacing(this.savedTime);
        this.menu.refreshView();
        this.menu.applyPalette(Display.getPalette());
    }
}
