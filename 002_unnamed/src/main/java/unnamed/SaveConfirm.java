package unnamed;

final class SaveConfirm extends MessageScreen {
    private int savedCount = 0;
    private int savedTime = 0;
    private final MenuScreen menu;

    public SaveConfirm(MenuScreen menu) {
        super("保存しますか?", 6);
        this.menu = menu;
        this.savedCount = menu.getApp().getThreadListView().getItemCount();
        this.savedTime = Colors.getColorMode();
    }

    public final void confirmYes() {
        BaseMenuScreen.commitSettings();
        this.menu.getApp().saveConfig();
        this.menu.refresh();
    }

    public final void confirmNo() {
        this.menu.getApp().loadConfig();
        this.menu.getApp().getThreadListView().setItemCount(this.savedCount);
        Colors.setColorMode(this.savedTime);
        this.menu.refresh();
        this.menu.applyColorMode(Colors.getColorMode());
    }
}
