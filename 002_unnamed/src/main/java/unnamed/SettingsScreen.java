package unnamed;

import java.util.Vector;

public final class SettingsScreen extends DatScreen {
    public SettingsScreen(DatScreen parent) {
        super(parent, false);
        this.initComponents();
        StringBuffer stringBuffer = new StringBuffer();
        ItemBuilder.appendTitle("\u8a2d\u5b9a", stringBuffer);
        String[] fontSizeLabels = DatScreen.getFontSizeOptions();
        stringBuffer.append("\uff8c\uff6b\uff9d\uff84\uff7b\uff72\uff7d\uff9e:\n");
        this.fontSize = ItemBuilder.appendIndexedChoice(0, "\uff8c\uff6b\uff9d\uff84\uff7b\uff72\uff7d\uff9e", -1, Integer.toString(DatScreen.getFontSize()), fontSizeLabels, stringBuffer);
        stringBuffer.append('\n');
        stringBuffer.append("\uff9a\uff7d\u8868\u793a\u5f62\u5f0f:\n");
        String[] resDisplayLabels = new String[]{"1\uff9a\uff7d", "\u5168\uff9a\uff7d"};
        this.listDisplayMode = ItemBuilder.appendIndexedChoice(1, "\uff9a\uff7d\u8868\u793a\u5f62\u5f0f", -1, ThreadView.isShowAllResponses() ? "1" : "0", resDisplayLabels, stringBuffer);
        stringBuffer.append('\n');
        stringBuffer.append("AA\u51e6\u7406\uff93\uff70\uff84\uff9e:\n");
        String[] aaModeLabels = new String[]{"\u624b\u52d5", "\u81ea\u52d5"};
        String[] aaModeValues = new String[]{"0", "1"};
        this.aaMode = ItemBuilder.appendChoice(2, "AA\u51e6\u7406\uff93\uff70\uff84\uff9e", -1, DatScreen.getAaMode(), aaModeValues, aaModeLabels, stringBuffer);
        stringBuffer.append('\n');
        String[] optionKeyValues = new String[]{"0", "1"};
        String[] optionKeyLabels = new String[]{"\u4f7f\u7528\u3057\u306a\u3044", "\u4f7f\u7528\u3059\u308b"};
        stringBuffer.append("\uff75\uff8c\uff9f\uff7c\uff6e\uff9d\uff77\uff70:\n");
        this.optionKey = ItemBuilder.appendChoice(3, "\uff75\uff8c\uff9f\uff7c\uff6e\uff9d\uff77\uff70", -1, DatScreen.isOptionKeyEnabled() ? "1" : "0", optionKeyValues, optionKeyLabels, stringBuffer);
        stringBuffer.append('\n');
        stringBuffer.append("\uff8e\uff9f\uff72\uff9d\uff83\uff68\uff9d\uff78\uff9e\uff83\uff9e\uff8a\uff9e\uff72\uff7d:\n");
        String[] pointerValues = new String[]{"0", "1", "2"};
        String[] pointerLabels = new String[]{"\u4f7f\u7528\u3057\u306a\u3044", "Joystick", "Mouse"};
        this.pointerSource = ItemBuilder.appendChoice(4, "\uff8e\uff9f\uff72\uff9d\uff83\uff68\uff9d\uff78\uff9e\uff83\uff9e\uff8a\uff9e\uff72\uff7d", -1, pointerValues[DatScreen.getPointerSource()], pointerValues, pointerLabels, stringBuffer);
        stringBuffer.append('\n');
        stringBuffer.append("\uff80\uff6f\uff81\uff8a\uff9f\uff88\uff99:\n");
        String[] touchPanelValues = new String[]{"0", "1", "2"};
        String[] touchPanelLabels = new String[]{"\u4f7f\u7528\u3057\u306a\u3044", "\uff80\uff9e\uff72\uff9a\uff78\uff84\uff80\uff6f\uff81", "\uff77\uff70\uff74\uff90\uff6d\uff9a\uff70\uff7c\uff6e\uff9d"};
        this.touchPanelMode = ItemBuilder.appendIndexedChoice(5, "\uff80\uff6f\uff81\uff8a\uff9f\uff88\uff99", -1, touchPanelValues[Display.getTouchPanelMode()], touchPanelLabels, stringBuffer);
        stringBuffer.append('\n');
        String[] rotationValues = new String[]{Integer.toString(0), Integer.toString(1), Integer.toString(2), Integer.toString(3), Integer.toString(4), Integer.toString(5)};
        String[] rotationLabels = new String[]{"\u3057\u306a\u3044", "\u81ea\u52d5", "\u624b\u52d5\u53f3\u56de\u8ee2", "\u624b\u52d5\u5de6\u56de\u8ee2", "\u624b\u52d5\u5de6\u53f3\u56de\u8ee2", "\u81ea\u52d5(\uff98\uff8a\uff9e\uff70\uff7d\u6642\u7e26)"};
        stringBuffer.append("\u753b\u9762\u56de\u8ee2:\n");
        this.screenRotation = ItemBuilder.appendChoice(6, "\u753b\u9762\u56de\u8ee2", -1, Integer.toString(DatScreen.getScreenRotation()), rotationValues, rotationLabels, stringBuffer);
        stringBuffer.append('\n');
        stringBuffer.append("\u65b9\u5411\uff77\uff70\u306e\u753b\u9762\u9023\u52d5:\n");
        String[] screenLinkValues = new String[]{"0", "1"};
        String[] screenLinkLabels = new String[]{"\u3057\u306a\u3044", "\u3059\u308b"};
        this.screenLinkEnabled = ItemBuilder.appendChoice(7, "\u65b9\u5411\uff77\uff70\u306e\u753b\u9762\u9023\u52d5", -1, DatScreen.isScreenLinkEnabled() ? "1" : "0", screenLinkValues, screenLinkLabels, stringBuffer);
        stringBuffer.append('\n');
        String[] vibrationValues = new String[]{"0", "500", "1000", "1500", "2000"};
        String[] vibrationLabels = new String[]{"\u7121\u3057", "500ms", "1000ms", "1500ms", "2000ms"};
        stringBuffer.append("\u65b0\u7740\uff81\uff6a\uff6f\uff78\uff8a\uff9e\uff72\uff8c\uff9e:\n");
        this.newArrivalVibration = ItemBuilder.appendChoice(8, "\u65b0\u7740\uff81\uff6a\uff6f\uff78\uff8a\uff9e\uff72\uff8c\uff9e", -1, Integer.toString(this.getApp().getVibrationTime()), vibrationValues, vibrationLabels, stringBuffer);
        stringBuffer.append('\n');
        String[] spCacheLabels = new String[]{"\u4f7f\u7528\u3057\u306a\u3044", "\u4f7f\u7528\u3059\u308b"};
        stringBuffer.append("SP\uff77\uff6c\uff6f\uff7c\uff6d:\n");
        this.spCache = ItemBuilder.appendIndexedChoice(9, "SP\uff77\uff6c\uff6f\uff7c\uff6d", -1, FileExistsCheck.isSpCacheEnabled() ? "1" : "0", spCacheLabels, stringBuffer);
        stringBuffer.append('\n');
        String[] saveModeLabels = new String[]{"\u9806\u5e8f\u3092\u4fdd\u3064", "\u5148\u982d\u306b\u914d\u7f6e"};
        stringBuffer.append("\uff8c\uff9e\uff78\uff8f\u4fdd\u5b58\u52d5\u4f5c:\n");
        this.saveOrder = ItemBuilder.appendIndexedChoice(10, "\uff8c\uff9e\uff78\uff8f\u4fdd\u5b58\u52d5\u4f5c", -1, this.getApp().getBookmarkSaveMode(), saveModeLabels, stringBuffer);
        stringBuffer.append('\n');
        String[] startDelays = new String[10];
        for (int i = 0; i < startDelays.length; ++i) {
            startDelays[i] = Integer.toString(100 * (i + 1));
        }
        stringBuffer.append("\uff77\uff70\uff98\uff8b\uff9f\uff70\uff84\u958b\u59cb(ms):\n");
        this.startDelay = ItemBuilder.appendChoice(11, "\uff77\uff70\uff98\uff8b\uff9f\uff70\uff84\u958b\u59cb", -1, Integer.toString(DatScreen.getStartDelay()), startDelays, startDelays, stringBuffer);
        stringBuffer.append('\n');
        String[] intervalDelays = new String[10];
        for (int i = 0; i < intervalDelays.length; ++i) {
            intervalDelays[i] = Integer.toString(i * 10);
        }
        stringBuffer.append("\uff77\uff70\uff98\uff8b\uff9f\uff70\uff84\u9593\u9694(ms):\n");
        this.intervalDelay = ItemBuilder.appendChoice(12, "\uff77\uff70\uff98\uff8b\uff9f\uff70\uff84\u9593\u9694", -1, Integer.toString(DatScreen.getIntervalDelay()), intervalDelays, intervalDelays, stringBuffer);
        stringBuffer.append('\n');
        String[] lineSpacings = new String[10];
        for (int i = 0; i < lineSpacings.length; ++i) {
            lineSpacings[i] = Integer.toString(i);
        }
        stringBuffer.append("\u884c\u9593:\n");
        this.lineSpacing = ItemBuilder.appendIndexedChoice(13, "\u884c\u9593", -1, Integer.toString(DatScreen.getLineSpacing()), lineSpacings, stringBuffer);
        stringBuffer.append('\n');
        String[] lineCounts = new String[7];
        for (int i = 0; i < lineCounts.length; ++i) {
            lineCounts[i] = Integer.toString(i + 1);
        }
        stringBuffer.append("\uff7d\uff78\uff9b\uff70\uff99\u884c\u6570:\n");
        this.lineCount = ItemBuilder.appendChoice(14, "\uff7d\uff78\uff9b\uff70\uff99\u884c\u6570", -1, Integer.toString(DatScreen.getLineCount()), lineCounts, lineCounts, stringBuffer);
        stringBuffer.append('\n');
        String[] softLabelModeLabels = new String[]{"\u8868\u793a\u3057\u306a\u3044", "\u8868\u793a\u3059\u308b", "\u60c5\u5831\u8868\u793a"};
        stringBuffer.append("\uff7f\uff8c\uff84\uff77\uff70\uff97\uff8d\uff9e\uff99:\n");
        this.softLabelMode = ItemBuilder.appendIndexedChoice(15, "\uff7f\uff8c\uff84\uff77\uff70\uff97\uff8d\uff9e\uff99", -1, Integer.toString(DatScreen.getSoftLabelMode()), softLabelModeLabels, stringBuffer);
        stringBuffer.append('\n');
        int id = this.buildColorFields(16, stringBuffer);
        stringBuffer.append('\u0013');
        this.normalColorButton = ItemBuilder.appendButton(id++, "\u901a\u5e38\u914d\u8272", stringBuffer);
        stringBuffer.append(' ');
        this.reverseColorButton = ItemBuilder.appendButton(id++, "\u53cd\u8ee2\u914d\u8272", stringBuffer);
        stringBuffer.append('\n');
        stringBuffer.append('\u0013');
        this.saveButton = ItemBuilder.appendButton(id, "\u4fdd\u5b58", stringBuffer);
        this.setText(stringBuffer.toString());
        this.collectColorRows();
        this.applyColors();
        this.updateSoftLabels();
    }

    public final void updateSoftLabels() {
        this.setSoftLabel(SOFT_KEY_1, "\u623b\u308b");
        this.setSoftLabel(SOFT_KEY_2, "\u4fdd\u5b58");
    }

    protected final void showIbisBrowserSetup() {
    }

    private void collectColorRows() {
        this.colorRows = new ListItem[colorNames.length];
        Vector layoutRows = this.getScrollState().getRows();
        int count = 0;
        for (int i = 0; i < layoutRows.size(); ++i) {
            ListItem[] row = (ListItem[])layoutRows.elementAt(i);
            for (int j = 0; j < row.length; ++j) {
                if (!"\u25a0".equals(row[j].getLabel())) continue;
                this.colorRows[count++] = row[j];
            }
        }
    }

    private void setPresetColors(int index, int red, int green, int blue) {
        this.setFieldText(this.colorValues[index][0], Integer.toString(red));
        this.setFieldText(this.colorValues[index][1], Integer.toString(green));
        this.setFieldText(this.colorValues[index][2], Integer.toString(blue));
    }

    private int buildColorFields(int firstId, StringBuffer stringBuffer) {
        int id = 16;
        this.colorValues = new int[colorNames.length][3];
        for (int i = 0; i < this.colorValues.length; ++i) {
            stringBuffer.append(colorNames[i]);
            stringBuffer.append('\n');
            stringBuffer.append("\u25a0");
            stringBuffer.append('\u0002');
            int[] rgb = DatScreen.getPalette()[i];
            for (int j = 0; j < 3; ++j) {
                String channel = "";
                if (j == 0) {
                    channel = " R";
                    stringBuffer.append(" R");
                }
                if (j == 1) {
                    channel = " G";
                    stringBuffer.append(" G");
                }
                if (j == 2) {
                    channel = " B";
                    stringBuffer.append(" B");
                }
                this.colorValues[i][j] = ItemBuilder.appendTextField(id++, new StringBuffer().append(colorNames[i]).append(channel).toString(), 3, 0, Integer.toString(rgb[j]), stringBuffer);
            }
            stringBuffer.append('\n');
        }
        return id;
    }

    private void applyColors() {
        int index = 0;
        try {
            for (index = 0; index < colorNames.length; ++index) {
                int red = Integer.parseInt(this.getFieldValue(this.colorValues[index][0]));
                int green = Integer.parseInt(this.getFieldValue(this.colorValues[index][1]));
                int blue = Integer.parseInt(this.getFieldValue(this.colorValues[index][2]));
                if (red < 0 || red > 255) {
                    throw new NumberFormatException();
                }
                if (green < 0 || green > 255) {
                    throw new NumberFormatException();
                }
                if (blue < 0 || blue > 255) {
                    throw new NumberFormatException();
                }
                this.colorRows[index].color = com.nttdocomo.ui.Graphics.getColorOfRGB(red, green, blue);
            }
        }
        catch (NumberFormatException e) {
            this.setFieldText(this.colorValues[index][0], "255");
            this.setFieldText(this.colorValues[index][1], "255");
            this.setFieldText(this.colorValues[index][2], "255");
            this.showMessageScreen(new MessageScreen("0\uff5e255\u306e\u6570\u5b57\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002", MessageScreen.OK));
        }
    }

    protected final void onMenuKey() {
        DatScreen.setOptionKeyEnabled("1".equals(this.getFieldValue(this.optionKey)));
        DatScreen.setPointerSource(Integer.parseInt(this.getFieldValue(this.pointerSource)));
        DatScreen.setTouchPanelMode(Integer.parseInt(this.getFieldValue(this.touchPanelMode)));
        int oldRotation = DatScreen.getScreenRotation();
        int rotation = Integer.parseInt(this.getFieldValue(this.screenRotation));
        DatScreen.setScreenRotation(rotation);
        DatScreen.setScreenLinkEnabled("1".equals(this.getFieldValue(this.screenLinkEnabled)));
        // the rotation changed to a mode other than automatic (1)
        if (oldRotation != rotation && rotation != 1) {
            DatScreen.setOrientation(0);
        }
        if ("0".equals(this.getFieldValue(this.spCache))) {
            FileExistsCheck.setSpCacheEnabled(false);
        } else {
            FileExistsCheck.setSpCacheEnabled(true);
        }
        this.getApp().setVibrationTime(Integer.parseInt(this.getFieldValue(this.newArrivalVibration)));
        this.getApp().setBookmarkSaveMode(this.getFieldValue(this.saveOrder));
        DatScreen.setLineSpacing(Integer.parseInt(this.getFieldValue(this.lineSpacing)));
        DatScreen.setLineCount(Integer.parseInt(this.getFieldValue(this.lineCount)));
        DatScreen.setLineCount(Integer.parseInt(this.getFieldValue(this.lineCount)));
        DatScreen.setFontSize(Integer.parseInt(this.getFieldValue(this.fontSize)));
        DatScreen.setAaMode(this.getFieldValue(this.aaMode));
        DatScreen.setSoftLabelMode(Integer.parseInt(this.getFieldValue(this.softLabelMode)));
        DatScreen.setStartDelay(Integer.parseInt(this.getFieldValue(this.startDelay)));
        DatScreen.setIntervalDelay(Integer.parseInt(this.getFieldValue(this.intervalDelay)));
        if ("0".equals(this.getFieldValue(this.listDisplayMode))) {
            ThreadView.setShowAllResponses(false);
        } else {
            ThreadView.setShowAllResponses(true);
        }
        for (int i = 0; i < this.colorValues.length; ++i) {
            DatScreen.setPalette(i, Integer.parseInt(this.getFieldValue(this.colorValues[i][0])), Integer.parseInt(this.getFieldValue(this.colorValues[i][1])), Integer.parseInt(this.getFieldValue(this.colorValues[i][2])));
        }
        try {
            ThreadScreen2.refreshAll();
            this.getApp().saveConfig();
            DatScreen.reloadAll();
        }
        finally {
            DatScreen parent = this.getParent();
            if (parent instanceof DatScreen) {
                parent.refreshView();
            }
            this.onBackKey();
        }
    }

    protected final void onSelectionChanged(int id, String value) {
        this.applyColors();
        this.refreshView();
    }

    protected final void onItemSelected(int id, String value) {
        if (id == this.saveButton) {
            this.onMenuKey();
        }
        if (id == this.normalColorButton) {
            this.setPresetColors(0, 0, 0, 0);
            this.setPresetColors(1, 0, 0, 255);
            this.setPresetColors(2, 255, 255, 255);
            this.setPresetColors(3, 220, 240, 220);
            this.setPresetColors(4, 240, 220, 220);
            this.setPresetColors(5, 220, 0, 220);
            this.setPresetColors(6, 255, 255, 255);
            this.setPresetColors(7, 0, 0, 192);
        }
        if (id == this.reverseColorButton) {
            this.setPresetColors(0, 255, 255, 255);
            this.setPresetColors(1, 205, 255, 255);
            this.setPresetColors(2, 0, 0, 0);
            this.setPresetColors(3, 55, 15, 55);
            this.setPresetColors(4, 15, 55, 55);
            this.setPresetColors(5, 220, 0, 220);
            this.setPresetColors(6, 255, 255, 255);
            this.setPresetColors(7, 0, 0, 192);
        }
        this.applyColors();
        this.refreshView();
    }

    private int optionKey = -1;
    private int pointerSource = -1;

    private int touchPanelMode = -1;

    private int screenRotation = -1;

    private int screenLinkEnabled = -1;

    private int newArrivalVibration = -1;

    private int spCache = -1;
    private int saveOrder = -1;
    private int startDelay = -1;
    private int intervalDelay = -1;

    private int fontSize = -1;

    private int aaMode = -1;
    private int lineSpacing = -1;
    private int lineCount = -1;

    private int softLabelMode = -1;
    private int listDisplayMode = -1;
    private int[][] colorValues = null;
    private ListItem[] colorRows = null;
    private int normalColorButton = -1;
    private int reverseColorButton = -1;
    private int saveButton = -1;
    private static final String[] colorNames = new String[]{"\u524d\u666f\u82721", "\u524d\u666f\u82722", "\u80cc\u666f\u82721", "\u80cc\u666f\u82722", "POPUP\u80cc\u666f", "\u540d\u524d", "\uff8c\uff6b\uff70\uff76\uff7d\u6642\u524d\u666f", "\uff8c\uff6b\uff70\uff76\uff7d\u6642\u80cc\u666f"};
}
