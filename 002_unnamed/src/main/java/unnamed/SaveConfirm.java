/*
 * Confirms saving the settings: yes saves the config, while no reloads it, restores the tab and
 * spacing captured at construction, and reapplies the display palette; both answers refresh the
 * screen.
 */
package unnamed;

final class SaveConfirm extends MessageScreen {
    private int savedTab = 0;
    private int savedSpacing = 0;
    private final DatScreen menu;

    public SaveConfirm(DatScreen menu) {
        super("保存しますか?", YES | CANCEL);
        this.menu = menu;
        // Captured here so confirmNo can restore these two values after loadConfig.
        this.savedTab = menu.getApp().getMainView().getTab();
        this.savedSpacing = DatScreen.getSpacing();
    }

    public final void confirmYes() {
        this.menu.getApp().saveConfig();
        this.menu.refreshView();
    }

    public final void confirmNo() {
        this.menu.getApp().loadConfig();
        this.menu.getApp().getMainView().setTab(this.savedTab);
        DatScreen.setSpacing(this.savedSpacing);
        this.menu.refreshView();
        this.menu.applyPalette(Display.getPalette());
    }
}
