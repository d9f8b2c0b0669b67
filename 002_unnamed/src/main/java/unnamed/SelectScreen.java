package unnamed;

///////////////////////////////////////////////////////////////////////
// 行の一覧を見る画面 (参照ﾂﾘｰ、ｱﾝｶｰ、ID抽出、SDのﾃｷｽﾄ)。行は showLines で渡す
final class SelectScreen extends DatScreen {
	SelectScreen(DatScreen parent, boolean menu) {
		super(parent, menu);
	}
}
