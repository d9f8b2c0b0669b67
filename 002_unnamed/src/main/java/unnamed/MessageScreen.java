/*
 * Holds a message and a bit mask of buttons. getButtons lists the buttons for display, and press
 * maps the pressed one to confirmYes or confirmNo, which subclasses override.
 */
package unnamed;

///////////////////////////////////////////////////////////////////////
// メッセージボックス。buttons は 1:OK 2:ｷｬﾝｾﾙ 4:はい 8:いいえ の組み合わせ。
// 画面の showMessageScreen で表示し、押されたボタンで confirmYes / confirmNo を呼ぶ。
public class MessageScreen {
	static final int OK = 1;
	static final int CANCEL = 2;
	static final int YES = 4;
	static final int NO = 8;
	private static final int[] ORDER = {YES, NO, OK, CANCEL};
	private static final String[] LABELS = {"はい", "いいえ", "OK", "ｷｬﾝｾﾙ"};

	private final String text;
	private final int buttons;

	public MessageScreen(String text, int buttons) {
		this.text = text;
		this.buttons = buttons;
	}

	public final String getText() {
		return this.text;
	}

	// 表示するボタンの種類(左から)
	final int[] getButtons() {
		// Counts first to size the array, then fills it in ORDER, so the buttons always appear as
		// Yes, No, OK, Cancel whatever the mask. For example, YES | NO (12) gives {4, 8}.
		int count = 0;
		for (int i = 0; i < ORDER.length; ++i) {
			if ((this.buttons & ORDER[i]) != 0) ++count;
		}
		int[] result = new int[count];
		count = 0;
		for (int i = 0; i < ORDER.length; ++i) {
			if ((this.buttons & ORDER[i]) != 0) result[count++] = ORDER[i];
		}
		return result;
	}

	static String labelOf(int button) {
		for (int i = 0; i < ORDER.length; ++i) {
			if (ORDER[i] == button) return LABELS[i];
		}
		// An unknown button value gets an empty label.
		return "";
	}

	// ボタンが押された。ｷｬﾝｾﾙは「いいえ」のないときだけ confirmNo とする。
	final void press(int button) {
		if (button == YES || button == OK) {
			this.confirmYes();
		}
		// With OK | CANCEL, Cancel calls confirmNo; with YES | NO | CANCEL, Cancel calls neither
		// method.
		if (button == NO || (button == CANCEL && (this.buttons & NO) == 0)) {
			this.confirmNo();
		}
	}

	public void confirmYes() {
	}

	public void confirmNo() {
	}
}
