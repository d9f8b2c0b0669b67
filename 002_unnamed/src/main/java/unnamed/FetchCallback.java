/*
 * A Yes/No confirmation whose answer is passed on to the player: Yes calls fetchMedia with both
 * flags true, and No calls it with both flags false.
 */
package unnamed;

/**
 * 別の動画の変換が残っているときの確認。はいで残りを中止してこの動画を、いいえで残っている動画を表示する。
 */
final class FetchCallback extends MessageScreen {
    private final VideoPlayerScreen player;

    FetchCallback(VideoPlayerScreen screen) {
        super("別の動画の変換が残っています。中止してこの動画を受信しますか?", YES | NO);
        player = screen;
    }

    public final void confirmYes() {
        player.fetchMedia(true, true);
    }

    public final void confirmNo() {
        player.fetchMedia(false, false);
    }
}
