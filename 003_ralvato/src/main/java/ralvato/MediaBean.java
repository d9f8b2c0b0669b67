/*
 * Fetches a video URL into a per-UTN directory and converts it with ffmpeg into size-capped 3GP
 * segments on a background thread. Request-side instances handle refresh, convert, cancel,
 * getStatus and getSegment. start makes a second instance with the private constructor, which runs
 * as the worker and is registered in the static jobs map under the directory path. The jobs
 * monitor guards that map and also every read and write of media.csv and media.seg, so status
 * reads don't see the worker's files half-written. refresh writes media.csv before starting a
 * worker, and run relies on that row existing.
 */
package ralvato;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 動画の取得と変換を扱います。<p>
 * 動画は UTN ごとのディレクトリに一つだけ置きます。取得 (media-file-size まで) と、ffmpeg による
 * 分割サイズごとの 3GP への変換は、要求を返した後もバックグラウンドで続きます。<br>
 * ディレクトリのファイルは、media.csv (全体サイズ,URL,分割KB,フレームレート,映像ビットレート,
 * 音声ビットレート,画面サイズ,音量,qscale)、media.src (取得した動画)、media.seg (変換済みの分割ごとに
 * 完了フラグ,バイト数,秒数)、mediaNNN.3gp (分割ファイル)、media.log (ffmpeg の出力) です。
 */
public class MediaBean extends BaseBean implements Runnable {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(MediaBean.class);

	/** 変換設定の既定値 (分割KB,フレームレート,映像ビットレート,音声ビットレート,画面サイズ,音量,qscale) */
	private static final String[] DEFAULT_SETTING = {"300", "8", "30", "30", "240x176", "256", "0"};

	/** 動いている取得・変換 (UTN のディレクトリごとに一つ) */
	private static final Map<String, MediaBean> jobs = new HashMap<String, MediaBean>();

	/** ffmpeg の出力の経過時間 */
	private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

	/** UTN のディレクトリ */
	private File dir;
	/** 取得中の動画の URL */
	private String url;
	/** 取得の後で変換するかどうか */
	private boolean convert = false;
	/** 変換中かどうか */
	private boolean converting = false;
	/** 中止されたかどうか */
	private volatile boolean cancelled = false;
	/** 処理のスレッド */
	private transient Thread thread;
	/** 取得中の接続 */
	private transient volatile HttpURLConnection conn;
	/** 変換中の ffmpeg */
	private transient volatile Process process;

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
	private static int mediaConvertTimeout = 0;

	/**
	 * These settings are static and shared by every directory's jobs. They must be set before
	 * refresh or convert: with the zero defaults the download cap is 0 bytes.
	 */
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
	public static int getMediaConvertTimeout() {
		return mediaConvertTimeout;
	}
	public static void setMediaConvertTimeout(int mediaConvertTimeout) {
		MediaBean.mediaConvertTimeout = mediaConvertTimeout;
	}

	/**
	 * URL が YouTube の動画ページかどうか調べます。
	 *
	 * @param url URL
	 * @return true:YouTube の動画ページ
	 */
	public static boolean isYoutube(String url) {
		// This is a plain substring test, so the text may appear anywhere in the URL. A null url
		// throws NullPointerException.
		return url.indexOf("youtube.com/watch?") >= 0;
	}

	/**
	 * UTN のディレクトリを扱う Bean を作ります。
	 *
	 * @param webroot Web アプリケーションのルート
	 * @param utn UTN
	 */
	public MediaBean(String webroot, String utn) {
		// Request-side instance: only dir is set, and url, thread, conn and process are used only
		// on the worker made by start.
		dir = new File(getMediaPath(webroot, utn));
	}

	private File file(String name) {
		return new File(dir, name);
	}

	/** 分割ファイル */
	private File segment(int idx) {
		// The index is zero-padded to three digits, e.g. 7 gives media007.3gp. 1000 gives four
		// digits, which still fits the delete pattern.
		return file("media" + String.format("%03d", idx) + ".3gp");
	}

	/** CSV ファイルを読みます。ない場合は空です。 */
	private String[][] read(String name) throws Exception {
		File f = file(name);
		// A missing file yields an empty array, which readInfo turns into null and readSegments
		// into an empty list.
		return f.isFile() ? Csv.parse(readAll(new FileInputStream(f))) : new String[0][];
	}

	/** 行を CSV にします。URL を含むので列は二重引用符で囲みます。 */
	public static String toCsv(List<String[]> rows) {
		StringBuilder sb = new StringBuilder();
		for (String[] row : rows) {
			for (int i = 0; i < row.length; i++) {
				// Only cells containing a comma are quoted; every other cell is written as is.
				sb.append(i == 0 ? "" : ",").append(row[i].indexOf(',') >= 0 ? "\"" + row[i] + "\"" : row[i]);
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private void write(String name, List<String[]> rows) throws Exception {
		FileOutputStream fos = new FileOutputStream(file(name));
		try {
			fos.write(toCsv(rows).getBytes());
		} finally {
			fos.close();
		}
	}

	/** media.csv の行 (全体サイズ,URL,設定...)、ない場合は null */
	private String[] readInfo() throws Exception {
		String[][] rows = read("media.csv");
		return rows.length == 0 ? null : rows[0];
	}

	private void writeInfo(String[] info) throws Exception {
		// This writes a single-row list, so media.csv holds exactly one line.
		write("media.csv", Arrays.<String[]>asList(info));
	}

	/** media.csv の全体サイズを書き換えます。 */
	private void writeTotal(long total) throws Exception {
		// Read-modify-write under the jobs lock, so getStatus and convert, which read under the
		// same lock, never see a partly written row.
		synchronized (jobs) {
			String[] info = readInfo();
			info[0] = Long.toString(total);
			writeInfo(info);
		}
	}

	/** 変換済みの分割 (完了フラグ,バイト数,秒数) */
	private List<String[]> readSegments() throws Exception {
		// The result is copied into an ArrayList because Arrays.asList is fixed-size and
		// convertSegments appends to the list.
		return new ArrayList<String[]>(Arrays.asList(read("media.seg")));
	}

	/**
	 * 状態を返します。<br>
	 * 0行目は「受信バイト数,全体バイト数,URL,分割KB,フレームレート,映像ビットレート,音声ビットレート,
	 * 画面サイズ,音量,qscale」で、動画がない場合は受信・全体とも -1、取得に失敗した場合は全体が -1 です。
	 * 続く各行は分割ごとの「完了フラグ(0/1),バイト数,秒数」で、変換中または変換が途中で終わった場合は
	 * 最後の行の完了フラグが 0 です。
	 *
	 * @param url 動画がない場合に返す URL
	 * @return 状態の行
	 * @throws Exception 入出力エラー
	 */
	public List<String[]> getStatus(String url) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		synchronized (jobs) {
			String[] info = readInfo();
			if (info == null) {
				// With no media.csv, the row is -1,-1,url followed by the defaults, e.g.
				// -1,-1,url,300,8,30,30,240x176,256,0.
				String[] row = new String[DEFAULT_SETTING.length + 3];
				row[0] = "-1";
				row[1] = "-1";
				row[2] = url;
				System.arraycopy(DEFAULT_SETTING, 0, row, 3, DEFAULT_SETTING.length);
				rows.add(row);
				return rows;
			}
			String[] row = new String[info.length + 1];
			// Received bytes are media.src's current length, which grows during download; a
			// missing file gives 0.
			row[0] = Long.toString(file("media.src").length());
			System.arraycopy(info, 0, row, 1, info.length);
			rows.add(row);
			rows.addAll(readSegments());
			MediaBean job = jobs.get(dir.getPath());
			// rows.size()-1 equals the number of stored segments, so next is the one ffmpeg may be
			// writing, e.g. two stored segments point at media002.3gp.
			File next = segment(rows.size() - 1);
			// The in-progress row has flag 0 and 0 seconds, because a segment's time is known only
			// after ffmpeg ends.
			if ((job != null && job.converting) || next.isFile()) {
				rows.add(new String[] {"0", Long.toString(next.length()), "0"});
			}
		}
		return rows;
	}

	/**
	 * 動画の取得を始めます (r)。<br>
	 * 同じ URL の動画を取得済みか取得中なら何もしません。別の動画はその変換を止めて消します。
	 *
	 * @param url 動画の URL
	 * @throws Exception 入出力エラー
	 */
	public void refresh(String url) throws Exception {
		synchronized (jobs) {
			String[] info = readInfo();
			// Skip when a job already handles this URL, or when the saved total equals media.src's
			// length. A failed download stores -1, which never equals a length, so it is fetched
			// again.
			if (info != null && url.equals(info[1])
					&& (jobs.containsKey(dir.getPath()) || Long.parseLong(info[0]) == file("media.src").length())) {
				return;
			}
		}
		// cancel must run outside the lock: it joins the worker, whose finally block needs the
		// jobs lock. It also deletes every media file.
		cancel();
		synchronized (jobs) {
			String[] info = new String[DEFAULT_SETTING.length + 2];
			// The total starts at the cap until download learns the content length.
			info[0] = Integer.toString(getMaxMediaSize());
			info[1] = url;
			System.arraycopy(DEFAULT_SETTING, 0, info, 2, DEFAULT_SETTING.length);
			writeInfo(info);
			start(url, false);
		}
	}

	/**
	 * 変換を始めます (d)。取得中なら取得の後で変換します。<br>
	 * 設定が前回と同じなら、変換済みの分割の続きから変換します。変換中なら何もしません。
	 *
	 * @param url 動画の URL
	 * @param setting 分割KB,フレームレート,映像ビットレート,音声ビットレート,画面サイズ,音量,qscale
	 * @throws Exception 入出力エラー
	 */
	public void convert(String url, String[] setting) throws Exception {
		// refresh guarantees a media.csv row for this URL, starting a download if needed, so
		// readInfo below does not return null.
		refresh(url);
		synchronized (jobs) {
			MediaBean job = jobs.get(dir.getPath());
			if (job != null && job.converting) {
				return;
			}
			String[] info = readInfo();
			// now keeps the total and URL and swaps in the requested settings, e.g. changing only
			// the segment KB from 300 to 200 makes it differ from info.
			String[] now = new String[info.length];
			now[0] = info[0];
			now[1] = info[1];
			System.arraycopy(setting, 0, now, 2, setting.length);
			// Changed settings delete the segments and media.seg but keep media.src, so conversion
			// restarts at 0. Equal settings let convertSegments resume after the last completed
			// segment.
			if (!Arrays.equals(info, now)) {
				delete(false);
				writeInfo(now);
			}
			// A job that is still downloading only gets the flag, which run reads under this lock
			// after the download. Otherwise a new worker starts, and it skips the download if
			// media.src is already complete.
			if (job != null) {
				job.convert = true;
			} else {
				start(url, true);
			}
		}
	}

	/** 取得・変換のスレッドを始めます。jobs をロックして呼びます。 */
	private void start(String url, boolean convert) {
		// The worker is a separate instance that shares only dir. put replaces any entry for this
		// directory, so callers start only after cancel or when no job is running.
		MediaBean job = new MediaBean(dir);
		job.url = url;
		job.convert = convert;
		job.thread = new Thread(job, "media " + dir.getName());
		jobs.put(dir.getPath(), job);
		job.thread.start();
	}

	private MediaBean(File dir) {
		this.dir = dir;
	}

	/**
	 * 取得と変換を中止し、動画のファイルを消します (c)。
	 *
	 * @throws Exception 入出力エラー
	 */
	public void cancel() throws Exception {
		MediaBean job;
		synchronized (jobs) {
			// Removing the entry first makes getStatus stop reporting conversion and makes run's
			// finally leave the map alone.
			job = jobs.remove(dir.getPath());
		}
		if (job != null) {
			job.cancelled = true;
			// Disconnecting and killing ffmpeg unblock a worker stuck in a read or waitFor.
			// interrupt covers the sleep between segments, and join keeps delete from racing the
			// worker's writes.
			HttpURLConnection c = job.conn;
			if (c != null) {
				c.disconnect();
			}
			Process p = job.process;
			if (p != null) {
				p.destroyForcibly();
			}
			job.thread.interrupt();
			job.thread.join();
		}
		synchronized (jobs) {
			// This runs even without a job, so mode c removes every file whose name starts with
			// media.
			delete(true);
		}
	}

	/** 動画のファイルを消します。all が false なら分割ファイルだけです。 */
	private void delete(boolean all) {
		File[] files = dir.listFiles();
		// listFiles returns null for a missing directory; the loop condition then does nothing.
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			// all=false matches only mediaNNN.3gp and media.seg, keeping media.csv, media.src and
			// media.log.
			if (name.matches(all ? "media.*" : "media(\\d+\\.3gp|\\.seg)")) {
				files[i].delete();
			}
		}
	}

	/**
	 * 分割ファイルを返します (g)。
	 *
	 * @param idx 分割の番号 (負の数は取得した動画そのもの)
	 * @return ファイルの内容
	 * @throws Exception 分割がない
	 */
	public byte[] getSegment(int idx) throws Exception {
		// Any negative idx returns media.src. A segment still being written is returned as far as
		// it goes.
		File f = idx < 0 ? file("media.src") : segment(idx);
		if (!f.isFile()) {
			throw new Exception("分割ファイルがありません。idx=" + idx);
		}
		return readAll(new FileInputStream(f));
	}

	/** 取得し、求められていれば変換します。 */
	public void run() {
		try {
			String[] info = readInfo();
			// The download runs only when the total differs from media.src's length, so a finished
			// download goes straight to conversion.
			if (Long.parseLong(info[0]) != file("media.src").length()) {
				download();
			}
			synchronized (jobs) {
				// convert is read and converting set in one step under the lock that convert
				// itself uses.
				if (cancelled || !convert) {
					return;
				}
				converting = true;
			}
			convertSegments();
		} catch (InterruptedException e) {
			log.info("media cancelled " + dir);
		} catch (Exception e) {
			log.error("media failed " + dir + " " + url, e);
		} finally {
			synchronized (jobs) {
				converting = false;
				// Remove the entry only if it is still this worker; cancel or a newer start may
				// have replaced it.
				if (jobs.get(dir.getPath()) == this) {
					jobs.remove(dir.getPath());
				}
			}
		}
	}

	/** 動画を media-file-size まで取得します。取得できなかった場合は全体サイズを -1 にします。 */
	private void download() throws Exception {
		long n = 0;
		HttpURLConnection c = null;
		try {
			setFollowRedirects(true);
			// conn is published before reading so that cancel can disconnect it and end a blocked
			// read.
			conn = c = getObjectInfo(url, false);
			long len = c.getContentLengthLong();
			int max = getMaxMediaSize();
			// An unknown or oversized length records the cap, e.g. 5 MB against a 2 MB cap records
			// 2 MB.
			writeTotal(len < 0 || len > max ? max : len);
			InputStream is = c.getInputStream();
			OutputStream os = new FileOutputStream(file("media.src"));
			try {
				byte[] buf = new byte[8192];
				// Each read asks only for the bytes left under the cap, so media.src never exceeds
				// max.
				for (int r; !cancelled && n < max && (r = is.read(buf, 0, (int) Math.min(buf.length, max - n))) > 0;) {
					os.write(buf, 0, r);
					n += r;
				}
			} finally {
				os.close();
				is.close();
			}
		} catch (Exception e) {
			// A failure caused by cancel's disconnect becomes InterruptedException. Other failures
			// set n to -1, which getStatus reports and refresh and run retry.
			if (cancelled) {
				throw new InterruptedException();
			}
			log.error("download failed " + url, e);
			n = -1;
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
		if (cancelled) {
			throw new InterruptedException();
		}
		// The final total is the bytes actually read, so a short body still ends with the total
		// equal to media.src's length.
		writeTotal(n);
		log.info("downloaded " + url + " " + n);
	}

	/**
	 * 分割ごとに ffmpeg を動かして変換します。<br>
	 * 前の分割の終わりの時刻から分割サイズまでを一つの分割にし、何も変換されなくなったら終わります。
	 * 分割の間は media-convert-interval だけ待ち、media-convert-timeout を過ぎたら ffmpeg を止めて、
	 * その分割を未完了として終わります。
	 */
	private void convertSegments() throws Exception {
		String[] info = readInfo();
		List<String[]> segs = readSegments();
		double start = 0;
		// Sum the seconds of the leading completed segments to find the resume point, and drop the
		// first incomplete one and all after it. E.g. flags 1,1,0 with 10.5 and 9.8 seconds resume
		// at 20.3 from index 2.
		for (int i = 0; i < segs.size(); i++) {
			if (!"1".equals(segs.get(i)[0])) {
				segs = new ArrayList<String[]>(segs.subList(0, i));
				break;
			}
			start += Double.parseDouble(segs.get(i)[2]);
		}
		// One deadline covers all segments of this run, not each segment.
		long end = System.currentTimeMillis() + getMediaConvertTimeout();
		for (int idx = segs.size(); !cancelled; idx++) {
			File out = segment(idx);
			List<String> cmd = new ArrayList<String>();
			// -ss before -i seeks the input to the resume time; -y lets ffmpeg overwrite a
			// leftover file.
			cmd.addAll(Arrays.asList(getFfmpegPath(), "-y", "-ss", Double.toString(start), "-i", file("media.src").getPath()));
			String options = getFfmpegOptions();
			if (options != null && options.trim().length() > 0) {
				cmd.addAll(Arrays.asList(options.trim().split("\\s+")));
			}
			// Bitrates are multiplied by the units, e.g. video 30 with unit 1000 passes -b:v
			// 30000.
			cmd.addAll(Arrays.asList("-r", info[3], "-b:v", Integer.toString(Integer.parseInt(info[4]) * getVideoBitrateUnit()),
					"-ab", Integer.toString(Integer.parseInt(info[5]) * getAudioBitrateUnit()), "-s", info[6], "-vol", info[7]));
			// A qscale of 0 leaves the option out.
			if (!"0".equals(info[8])) {
				cmd.addAll(Arrays.asList("-qscale:v", info[8]));
			}
			// -fs caps the output at KB×1024, e.g. 300 gives 307200 bytes; hitting the cap is what
			// ends each segment.
			cmd.addAll(Arrays.asList("-fs", Integer.toString(Integer.parseInt(info[2]) * 1024), out.getPath()));
			log.info(cmd);
			// Output goes to a file, to be parsed after exit, so no unread pipe can fill and stall
			// ffmpeg.
			process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(file("media.log")).start();
			// The remaining time is clamped at 0, so a passed deadline only polls.
			boolean timeout = !process.waitFor(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			if (timeout) {
				// q で ffmpeg は分割を閉じて終わる
				try {
					process.getOutputStream().write('q');
					process.getOutputStream().flush();
				} catch (Exception e) {
					log.warn(e.getMessage());
				}
				// If ffmpeg ignores q for 5 seconds it is killed, and the segment may be cut
				// short.
				if (!process.waitFor(5, TimeUnit.SECONDS)) {
					process.destroyForcibly().waitFor();
				}
			}
			process.getOutputStream().close();
			if (cancelled) {
				throw new InterruptedException();
			}
			double sec = 0;
			// The last time= in the log is how far this segment reached, e.g. time=00:01:02.50
			// gives 62.5. ISO-8859-1 maps every byte, so decoding cannot fail.
			Matcher m = TIME.matcher(new String(readAll(new FileInputStream(file("media.log"))), "ISO-8859-1"));
			while (m.find()) {
				sec = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
			}
			// Zero seconds without a timeout means the seek was past the end; the empty output is
			// deleted.
			if (sec <= 0 && !timeout) {
				// 最後まで変換した
				out.delete();
				break;
			}
			synchronized (jobs) {
				// Seconds are rounded to two decimals. A timed-out segment gets flag 0, so a later
				// convert with the same settings redoes it.
				segs.add(new String[] {timeout ? "0" : "1", Long.toString(out.length()), Double.toString(Math.round(sec * 100) / 100.0)});
				write("media.seg", segs);
			}
			start += sec;
			if (timeout) {
				log.info("media-convert-timeout " + dir);
				break;
			}
			// The interrupt from cancel usually lands here as InterruptedException.
			Thread.sleep(getMediaConvertInterval());
		}
	}
}
