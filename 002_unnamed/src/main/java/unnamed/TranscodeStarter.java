/*
 * Parses the response as CSV rows, hands them to the player's applyStatus, then calls
 * updateControls(true).
 */
package unnamed;

/**
 * 変換を依頼し、返ってきた状況を画面に反映する。
 */
final class TranscodeStarter extends DownloadTask {
    private final VideoPlayerScreen owner;

    TranscodeStarter(VideoPlayerScreen player, DatScreen display, String url, byte[] body) {
        super(display, url, body);
        owner = player;
    }

    protected final boolean onItemReceived(int index, byte[] data) {
        owner.applyStatus(ResponseParser.parse(data));
        owner.updateControls(true);
        return true;
    }
}
