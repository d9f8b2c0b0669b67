package ralvato;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * i アプリの jam ファイルを読み込み、スクラッチパッドや画面の大きさを変えた jam ファイルを作成します。<br>
 * 元になる jam は、ディレクトリ内で PackageURL の jar と同じ名前を持つ jam ファイルです。
 */
public class JamBean {

	private static Log log = LogFactory.getLog(JamBean.class);

	/** jam のあるディレクトリ */
	private String dir = null;
	/** jam の各行 (キー、値) */
	private List<String[]> lines = new ArrayList<String[]>();
	/** アプリ名 */
	private String appName = null;

	public JamBean(String dir) {
		this.dir = dir;
	}

	/** jam の値を返します。 */
	private String get(String key) {
		for (String[] kv : lines) {
			if (kv[0].equals(key)) {
				return kv[1];
			}
		}
		return null;
	}

	/**
	 * ディレクトリから元になる jam を読み込みます。
	 *
	 * @throws Exception 入出力エラー、元になる jam がない
	 */
	public void load() throws Exception {
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.getName().endsWith(".jam")) {
					continue;
				}
				// lines is cleared for each jam, so on success it holds only the matching jam's
				// entries.
				lines.clear();
				String text = new String(BaseBean.readAll(new FileInputStream(f)), "ms932");
				for (String line : text.split("\r?\n")) {
					int idx = line.indexOf('=');
					// idx > 0 skips lines with no '=' and lines that start with '='. Only the
					// first '=' splits, so a value may itself contain '='.
					if (idx > 0) {
						lines.add(new String[] {line.substring(0, idx).trim(), line.substring(idx + 1).trim()});
					}
				}
				String jar = get("PackageURL");
				// For example, PackageURL "app.jar" matches only a file named app.jam.
				if (jar != null && f.getName().equals(jar.replaceFirst("\\.jar$", ".jam"))) {
					log.info("jam=" + f);
					return;
				}
			}
		}
		// Also reached when dir is not a readable directory and listFiles returns null.
		throw new Exception("jam not found in " + dir);
	}

	/** 作成する jam のアプリ名を元の jam から決めます。 */
	public void setupAppName() {
		appName = get("AppName");
	}

	/** jam の値を設定します。値が null なら行を削除します。 */
	private void set(List<String[]> jam, String key, String value) {
		// Only the first line with the key is replaced or removed.
		for (int i = 0; i < jam.size(); i++) {
			if (jam.get(i)[0].equals(key)) {
				if (value == null) {
					jam.remove(i);
				} else {
					jam.set(i, new String[] {key, value});
				}
				return;
			}
		}
		if (value != null) {
			jam.add(new String[] {key, value});
		}
	}

	/**
	 * jam を作成します。jam 名はアプリの起動引数として渡します。
	 *
	 * @param jamName jam 名 (ファイル名は jamName.jam)
	 * @param ssize 画面の大きさ (幅x高さ)
	 * @param spsize スクラッチパッドの大きさ (単位：バイト)
	 * @param sd true:SD カードを使う
	 * @throws Exception 入出力エラー
	 */
	public void makeJam(String jamName, String ssize, String spsize, boolean sd) throws Exception {
		// This copies lines, so repeated makeJam calls all start from the loaded jam. set replaces
		// entries instead of changing them, so lines is never modified. A null appName
		// (setupAppName not called) removes AppName, and sd false removes UseStorage.
		List<String[]> jam = new ArrayList<String[]>(lines);
		set(jam, "AppName", appName);
		set(jam, "SPsize", spsize);
		set(jam, "DrawArea", ssize);
		set(jam, "UseStorage", sd ? "ext" : null);
		set(jam, "AppParam", jamName);
		StringBuilder sb = new StringBuilder();
		for (String[] kv : jam) {
			// Each entry is written as "key = value" with CRLF, in ms932 like the source jam.
			sb.append(kv[0]).append(" = ").append(kv[1]).append("\r\n");
		}
		FileOutputStream fos = new FileOutputStream(new File(dir, jamName + ".jam"));
		try {
			fos.write(sb.toString().getBytes("ms932"));
		} finally {
			fos.close();
		}
		log.info("makeJam " + jamName);
	}
}
