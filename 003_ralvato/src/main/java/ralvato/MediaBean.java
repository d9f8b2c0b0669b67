package ralvato;

/**
 * 動画の取得と変換を扱います。<br>
 * 現在は設定値と YouTube の判定を持ちます。
 */
public class MediaBean extends BaseBean {

	private static final long serialVersionUID = 1L;

	/** ffmpeg のパス */
	private static String ffmpegPath = null;
	/** ffmpeg の追加オプション */
	private static String ffmpegOptions = null;
	/** 映像ビットレートの単位 */
	private static int videoBitrateUnit = 0;
	/** 音声ビットレートの単位 */
	private static int audioBitrateUnit = 0;
	/** 最大動画サイズ(単位：バイト) */
	private static int maxMediaSize = 0;
	/** 動画変換間隔(ミリ秒) */
	private static int mediaConvertInterval = 0;
	/** 動画変換タイムアウト(ミリ秒) */
	private static int mediaContvertTimeout = 0;

	public static String getFfmpegPath() {
		return ffmpegPath;
	}
	public static void setFfmpegPath(String ffmpegPath) {
		MediaBean.ffmpegPath = ffmpegPath;
	}
	public static String getFfmpegOptions() {
		return ffmpegOptions;
	}
	public static void setFfmpegOptions(String ffmpegOptions) {
		MediaBean.ffmpegOptions = ffmpegOptions;
	}
	public static int getVideoBitrateUnit() {
		return videoBitrateUnit;
	}
	public static void setVideoBitrateUnit(int videoBitrateUnit) {
		MediaBean.videoBitrateUnit = videoBitrateUnit;
	}
	public static int getAudioBitrateUnit() {
		return audioBitrateUnit;
	}
	public static void setAudioBitrateUnit(int audioBitrateUnit) {
		MediaBean.audioBitrateUnit = audioBitrateUnit;
	}
	public static int getMaxMediaSize() {
		return maxMediaSize;
	}
	public static void setMaxMediaSize(int maxMediaSize) {
		MediaBean.maxMediaSize = maxMediaSize;
	}
	public static int getMediaConvertInterval() {
		return mediaConvertInterval;
	}
	public static void setMediaConvertInterval(int mediaConvertInterval) {
		MediaBean.mediaConvertInterval = mediaConvertInterval;
	}
	public static int getMediaContvertTimeout() {
		return mediaContvertTimeout;
	}
	public static void setMediaContvertTimeout(int mediaContvertTimeout) {
		MediaBean.mediaContvertTimeout = mediaContvertTimeout;
	}

	/**
	 * URL が YouTube の動画ページかどうか調べます。
	 *
	 * @param url URL
	 * @return true:YouTube の動画ページ
	 */
	public static boolean isYoutube(String url) {
		return url.indexOf("youtube.com/watch?") >= 0;
	}
}
