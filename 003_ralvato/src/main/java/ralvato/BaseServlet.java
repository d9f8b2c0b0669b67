package ralvato;

import com.sun.syndication.fetcher.FeedFetcher;
import com.sun.syndication.fetcher.impl.DiskFeedInfoCache;
import com.sun.syndication.fetcher.impl.FeedFetcherCache;
import com.sun.syndication.fetcher.impl.HttpURLFeedFetcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathNotFoundException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * w2ch-server の Servlet ベースクラスで、w2ch-server に共通する処理を集めたものです。
 *
 */
public abstract class BaseServlet extends HttpServlet {
	
	private static final long serialVersionUID = -8298617803246772416L;

	private static Log log = LogFactory.getLog(BaseServlet.class);

	/** 大きなオブジェクトを送るためのブロックサイズです。(単位：バイト) */
	private static final int LARGE_OBJECT_BLOCK_SIZE = 128 * 1024;
	
	/** 1KB */
	private static final int KB = 1024;
	
	/** サーブレットが初期化済みかどうか */
	private static boolean initialized = false;
	
	/** 阻止リスト */
	private static ArrayList<Pattern> rejectURL = null;
	
	/** jam 板リスト */
	private static String[][] jamlist = null;
	
	/** jam 板リストのゲッター */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings
	public static String[][] getJamlist() {
		return jamlist;
	}
	
	/** サーバオーナーのUTNを記憶 */
	private static String[] ownerUTN = null;
	
	/** サーバオーナーのUTNのゲッター */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings
	public static String[] getOwnerUTN() {
		return ownerUTN;
	}

	/** サーバオーナーのUTNのセッター */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings
	public static void setOwnerUTN(String[] ownerUTN) {
		BaseServlet.ownerUTN = ownerUTN;
	}

	/**
	 * HTTPリクエストのブロック番号をパラメータから取得して返します。<p>
	 * ブロック番号を URL 中で格納するパラメタのキーは 'blk' です。<br>
	 * blk パラメタが存在しなければ null を返します。
	 * 
	 * @param req HTTPリクエスト
	 * @return ブロック番号
	 */
	protected String getBlockNo(HttpServletRequest req) {
		String block = req.getParameter("blk");
		return block;
	}

	/**
	 * 大きなサイズを持つバイト配列のレスポンス出力を処理します。<p>
	 * LARGE_OBJECT_BLOCK_SIZE を超えるバイト配列は、ブロックに分割して出力します。<br>
	 * ブロック番号はリクエストパラメタ 'blk' で受け取ります。'blk' パラメタが存在しない場合は、
	 * 一回目のアクセスなのでブロックを最初から送り、'blk' がある場合は
	 * そのブロック番号の分を送ります。次のブロックがある場合は、レスポンスヘッダ 'blk' に
	 * 次のブロック番号を設定します。バイト配列はセッション情報に記憶させます。<br>
	 * @param req HTTPリクエスト
	 * @param res HTTPレスポンス
     * @param obj バイト配列
	 * @throws Exception 処理エラー
	 */
	protected void sendLargeObject(HttpServletRequest req, HttpServletResponse res, byte[] obj) throws Exception {
		// バイト配列を LARGE_OBJECT_BLOCK_SIZE で切り分けて出力する。
		int max = LARGE_OBJECT_BLOCK_SIZE;
		// A null array also takes the block path below, so a null obj on the first request stores
		// a LargeObject holding null; only non-null arrays up to 131072 bytes (128 * 1024) go out
		// in one write.
		if (obj != null && obj.length <= max) {
			// データが LARGE_OBJECT_BLOCK_SIZE を超えていないので、そのまま出力
			OutputStream os = res.getOutputStream();
			try {
				os.write(obj);
			} finally {
				os.close();
			}
		} else {
			// データが LARGE_OBJECT_BLOCK_SIZE を超えているので、適切なサイズのブロックに
			// 切り分けて出力する
			HttpSession session = req.getSession(true);
			// The session id is echoed as a header so a client that does not keep cookies can send
			// it back and reach the same stored array on later block requests.
			res.setHeader("jsessionid", session.getId());
			String block = getBlockNo(req);
			log.info("request-block-no=" + block);
			int blk = 0;
			// With no blk parameter this is the first request: the whole array is stored under
			// "lobj" and block 0 is sent. Later requests read the array from the session, not from
			// obj.
			if (block == null) {
				// 第１回目は LargeObject を作り、セッションに入れる
				LargeObject largeObj = new LargeObject();
				largeObj.setObj(obj);
				session.setAttribute("lobj", largeObj);
			} else {
				// 第２回目以降はブロック番号を回収する
				blk = Integer.parseInt(block);
			}
			LargeObject largeObj = (LargeObject)session.getAttribute("lobj");
			byte[] lobj = largeObj.getObj();
			int nextblock = blk + 1;
			// Worked example with a 300000-byte array: block 0 sets blk=1 (131072 <= 300000),
			// block 1 sets blk=2 (262144 <= 300000), block 2 sets no header and drops "lobj". When
			// the length is an exact multiple of the block size, the last full block still sets a
			// header, and the following request sends zero bytes.
			if ((nextblock * max) <= lobj.length) {
				// 次に送るブロック分が残っている
				res.setHeader("blk", Integer.toString(nextblock));
			} else {
				// 次に送るブロックは存在しないので、セッションからオブジェクトを除去する
				session.removeAttribute("lobj");
			}
			OutputStream os = res.getOutputStream();
			try {
				int len = max;
				// The final block is shortened to what remains; for block 2 of 300000 bytes this
				// is 300000 - 262144 = 37856 bytes.
				if (((blk * max) + max) > (lobj.length)) {
					len = lobj.length - (blk * max);
				}
				os.write(lobj, blk * max, len);
			} finally {
				os.close();
			}
		}
	}

	/**
	 * テキストを一つのエントリに入れた ZIP をレスポンスとして出力します。<p>
	 * テキストは windows-31j で符号化し、エントリはローカルヘッダにサイズと CRC を持ちます。
	 * 出力は sendLargeObject で行います。
	 *
	 * @param req HTTPリクエスト
	 * @param res HTTPレスポンス
	 * @param name エントリ名
	 * @param text テキスト
	 * @throws Exception 処理エラー
	 */
	protected void sendZip(HttpServletRequest req, HttpServletResponse res, String name, String text) throws Exception {
		res.setContentType("application/zip");
		sendLargeObject(req, res, zip(name, text));
	}

	/**
	 * テキストを一つのエントリに入れた ZIP を作ります。<p>
	 * テキストは windows-31j で符号化し、エントリはローカルヘッダにサイズと CRC を持ちます。
	 *
	 * @param name エントリ名
	 * @param text テキスト
	 * @return ZIP のバイト配列
	 * @throws Exception 処理エラー
	 */
	protected static byte[] zip(String name, String text) throws Exception {
		byte[] data = text.getBytes("windows-31j");
		Deflater def = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		def.setInput(data);
		def.finish();
		byte[] buf = new byte[1024];
		int csize = 0;
		while (!def.finished()) {
			csize += def.deflate(buf);
		}
		def.end();
		CRC32 crc = new CRC32();
		crc.update(data);
		ZipEntry entry = new ZipEntry(name);
		entry.setSize(data.length);
		entry.setCompressedSize(csize);
		entry.setCrc(crc.getValue());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		zos.putNextEntry(entry);
		zos.write(data);
		zos.closeEntry();
		zos.close();
		return bos.toByteArray();
	}

	/**
	 * 「reject-url」パラメタを取得します。
	 * 
	 * @param config config-path のXMLファイル
	 * @param scon サーブレットコンテキスト
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings
	private void getRejectURL(JXPathContext config, ServletContext scon) {
		// The list is static and filled once per class loader, so later servlet instances reuse
		// the patterns compiled on the first call.
		if (rejectURL == null) {
			rejectURL = new ArrayList<Pattern>();
	    	String rejecturl = getInitParam("reject-url", config, scon);
			if (rejecturl == null) {
				return;
			}
			// Each line is trimmed and compiled as a regular expression; blank lines are skipped.
			String[] urls = rejecturl.split("\n");
			for (int i = 0; i < urls.length; i++) {
				String u = urls[i].trim();
				if (u.length() == 0) {
					continue;
				}
				log.info("reject-url=" + u);
				Pattern p = Pattern.compile(u);
				rejectURL.add(p);
			}
		}
	}

	/**
	 * 改行文字を区切り文字とするCSV文字列の前後の空白文字を除去して返します。
	 * 
	 * @param list CSV文字列
	 * @return 前後の空白文字を除去したCSV文字列
	 */
	private String trimCsv(String list) {
		StringBuilder sb = new StringBuilder();
		// Every line, including the last, ends with '\n' in the result, and blank lines stay as
		// empty lines.
		String[] jams = list.split("\n");
		for (int i = 0; i < jams.length; i++) {
			String line = jams[i].trim();
			sb.append(line);
			sb.append('\n');
		}
		return sb.toString();
	}
	
	/**
	 * jam 板リストを取得します。
	 * 
	 * @param config config-path のXMLファイル
	 * @param scon サーブレットコンテキスト
	 * @throws Exception エラー
	 */
	private synchronized void getJamList(JXPathContext config, ServletContext scon) throws Exception {
		if (jamlist == null) {
			String list = getInitParam("jam-list", config, scon);
			if (list == null) {
				return;
			}
			// 二次元配列に変換
			String csv = trimCsv(list);
			// csv.getBytes() uses the platform default charset, so Csv.parse sees bytes in that
			// encoding.
			jamlist = Csv.parse(csv.getBytes());
			
			// w2ch_client の JamBean を準備する
			JamBean jambean = new JamBean(scon.getRealPath("/w2ch_client"));
			jambean.load();
			jambean.setupAppName();
			// 1列の行は対象アプリの切り替え、それ以外の行は jam 板を作成する
			JamListBean jamlistbean = new JamListBean();
			for (int i=0; i < jamlist.length; i++) {
				// A row with one column switches the target application for the following rows.
				// Other rows need a numeric first column (parsed with Integer.parseInt) and a
				// second column, and make two jams: one with true and one with the "nsd" prefix
				// and false.
				if (jamlist[i].length == 1) {
					jambean = new JamBean(scon.getRealPath("/" + jamlist[i][0]));
					jambean.load();
					jambean.setupAppName();
				} else {
					int spsize = Integer.parseInt(jamlist[i][0]);
					String ssize = jamlist[i][1];
					String jamname = jamlistbean.getJamname(jamlist[i]);
					jambean.makeJam(jamname, ssize, Integer.toString(spsize), true);
					jamname = "nsd"+ jamlistbean.getJamname(jamlist[i]);
					jambean.makeJam(jamname, ssize, Integer.toString(spsize), false);
				}
			}
		}
	}
	
	/**
	 * 引数の URL が阻止リストに登録されているかどうか調べます。
	 * 
	 * @param url URL
	 * @return true:阻止リストに登録されている、false:登録されていない
	 */
	protected boolean isRejectURL(String url) {
		boolean ret = false;
		// rejectURL must already be set by init(); before that it is null and this loop throws.
		for (int i = 0; i < rejectURL.size(); i++) {
			Pattern u = rejectURL.get(i);
			Matcher m = u.matcher(url);
			// find() matches anywhere in the URL, so a pattern hits partial matches unless it is
			// anchored.
			if (m.find()) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * URL が阻止リストに乗っているかどうかチェックします。<br>
	 * 阻止リストに登録されていた場合は、処理は false を返します。
	 * 
	 * @param res HTTPレスポンス
	 * @param url 阻止リストにあるかどうかチェックしたいURL
	 * @return true:阻止リストにない、false:阻止リストに登録されていた
	 */
	protected boolean checkRejectURL(HttpServletResponse res, String url) throws Exception {
		boolean ret = true;
		if (url == null) {
			return ret;
		}
		if (isRejectURL(url)) {
			res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			// The status and content type are set before getWriter() so that the charset applies
			// to the Japanese message written below.
			res.setContentType("text/plain;charset=windows-31j");
			PrintWriter out = res.getWriter();
			try {
				out.println("この板は規制対象です。別の中間鯖を利用してください。");
			} finally {
				out.close();
			}
			ret = false;
		}
		return ret;
	}
	
    /**
     * w2ch-config.xml のコンテキストを取得します。<br>
     * config-path に指定されたファイルがない場合は null が返ります。
     *
     * @param path w2ch-config.xml へのパス
     * @return XPath コンテキスト
     * @throws Exception 処理エラー
     */
	private JXPathContext getW2ChConfig(String path) throws Exception {
		File config = new File(path);
		if (config.exists()) {
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			// 外部エンティティを読み込まない
			dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        DocumentBuilder builder = dbfactory.newDocumentBuilder();
	        // The three features above are set before the builder is created, so external entities
	        // and external DTDs are not loaded while parsing.
	        Document doc = builder.parse(new File(path));
	        JXPathContext context = JXPathContext.newContext(doc);
	        return context;
		}
		return null;
	}
	
	/**
	 * w2ch-config.xml からパラメタを取得します。パラメタ値は trim しません。<br>
	 * w2ch-config.xml にパラメタが存在しない場合は servlet の InitParam から値を取得します。<br>
	 * parameter が指定されていない場合は null を返します。
	 * @param pname パラメタ名
	 * @param config config-path のXMLファイル
	 * @param scon サーブレットコンテキスト
	 * @return パラメタ値
	 */
	private String getInitParam(String pname, JXPathContext config, ServletContext scon) {
		String value = null;
		if (config != null) {
			try {
				// pname is inserted into the XPath expression as is, so a name containing a quote
				// changes the expression. A missing node throws JXPathNotFoundException, which is
				// logged, and the lookup falls back to the servlet context init parameter.
				value = (String)config.getValue("//w2ch-config/context-param[param-name='" + pname + "']/param-value");
			} catch(JXPathNotFoundException e) {
				log.warn(e.getMessage());
			}
		}
		if (value == null) {
			value = scon.getInitParameter(pname);
		}
		return value;
	}
	
	/** 設定情報 */
	private static String settingInfo = null;
	
	/** 設定情報を取得します。 */
	public static String getSettingInfo() {
		return settingInfo;
	}
	
	/**
	 * 主な設定情報をHTMLテキストにして設定します。
	 * 
	 * @param config config-path のXMLファイル
	 * @param scon サーブレットコンテキスト
	 */
	private void setSettingInfo(JXPathContext config, ServletContext scon) {
		String reject = getInitParam("reject-url", config, scon);
		String setting = "規制板&nbsp;:&nbsp;";
		if (reject == null) {
			setting += "特にありません<br>";
		} else {
			// Each line of reject-url is joined with commas for display; the text is not trimmed
			// or escaped.
			setting += reject.replaceAll("\n", ",") + "<br>";
		}
		setting += "最大動画サイズ&nbsp;:&nbsp;" + getInitParam("media-file-size", config, scon) + "KB<br>";
		setting += "動画変換間隔&nbsp;:&nbsp;" + getInitParam("media-convert-interval", config, scon) + "ms<br>";
		settingInfo = setting;
	}

	/**
	 * 最初の起動時に初期化します。
	 * 値は config-path のXMLファイル、または web.xml から得ます。
	 */
	@Override
	public void init() throws ServletException {
		log.info("init start.");
		super.init();
		try {
			// The flag is static, so only the first servlet instance to reach init() loads the
			// configuration; it is not synchronized, so concurrent first inits may each run this
			// block.
			if (!initialized) {
				ServletContext scon = getServletConfig().getServletContext();
		    	String configpath = scon.getInitParameter("config-path");
		    	// A relative config-path is taken from the web application root. With no file at
		    	// config-path, config is null and every value comes from the context init parameters.
		    	if (configpath != null && !new File(configpath).isAbsolute()) {
		    		configpath = scon.getRealPath("/" + configpath);
		    	}
		    	JXPathContext config = getW2ChConfig(configpath);
	        	log.info("config-path=" + configpath);
	
				BaseBean.setBbsDomain(getInitParam("bbsdomain", config, scon));
				BaseBean.setBbsMenu(getInitParam("bbsmenu", config, scon));
				BaseBean.setServerName(getInitParam("server-name", config, scon));
				BaseBean.setSubjectCache(getInitParam("subject-cache", config, scon));
				BaseBean.setDatCache(getInitParam("dat-cache", config, scon));
				String fcpath = BaseBean.getDatCache();
				if (fcpath == null) {
					// Without a dat-cache setting, the feed cache goes under "dat/" in the web
					// application root.
					fcpath = getServletContext().getRealPath("/") + "dat/";
				}
				new File(fcpath).mkdirs();
				feedCache = new DiskFeedInfoCache(fcpath);
				BaseBean.setMediaCache(getInitParam("media-cache", config, scon));
				
				// サーバオーナーの UTNを記憶
				String ownerUTN = getInitParam("owner-utn", config, scon);
				// Without owner-utn the owner list is empty.
				String[] utnlist = ownerUTN == null ? new String[0] : ownerUTN.split(",");
				for (int i = 0; i < utnlist.length; i++) {
					utnlist[i] = utnlist[i].trim();
					log.info("ownerutn=" + utnlist[i]);
				}
				setOwnerUTN(utnlist);
				
				// 阻止リスト
				getRejectURL(config, scon);
				
	        	String connectTimeout = getInitParam("http-connect-timeout", config, scon);
	        	String readTimeout = getInitParam("http-read-timeout", config, scon);
	        	log.info("http-connect-timeout=" + connectTimeout);
	        	log.info("http-read-timeout=" + readTimeout);
				// Each numeric parameter is required here; a missing or non-numeric value throws,
				// which ends this block early (the owner list and reject list are already read).
				BaseBean.setHttpConnectTimeout(Integer.parseInt(connectTimeout));
				BaseBean.setHttpReadTimeout(Integer.parseInt(readTimeout));
				BaseBean.setDatCacheSearchLimit(Integer.parseInt(getInitParam("dat-cache-search-limit", config, scon)));
				BaseBean.setTimerInterval(Integer.parseInt(getInitParam("timer-interval", config, scon)));
				MediaBean.setFfmpegPath(getInitParam("ffmpeg-path", config, scon));
				log.info("ffmpeg-path=" + MediaBean.getFfmpegPath());
				MediaBean.setFfmpegOptions(getInitParam("ffmpeg-options", config, scon));
				log.info("ffmpeg-options=" + MediaBean.getFfmpegOptions());
				MediaBean.setVideoBitrateUnit(Integer.parseInt(getInitParam("ffmpeg-b", config, scon)));
				log.info("ffmpeg-b=" + MediaBean.getVideoBitrateUnit());
				MediaBean.setAudioBitrateUnit(Integer.parseInt(getInitParam("ffmpeg-ab", config, scon)));
				log.info("ffmpeg-ab=" + MediaBean.getAudioBitrateUnit());
				// media-file-size is configured in KB and stored in bytes; 500 becomes 512000.
				MediaBean.setMaxMediaSize(Integer.parseInt(getInitParam("media-file-size", config, scon)) * KB);
				log.info("media-file-size=" + MediaBean.getMaxMediaSize());
				MediaBean.setMediaConvertInterval(Integer.parseInt(getInitParam("media-convert-interval", config, scon)));
				log.info("media-convert-interval=" + MediaBean.getMediaConvertInterval());
				MediaBean.setMediaConvertTimeout(Integer.parseInt(getInitParam("media-convert-timeout", config, scon)));
				log.info("media-convert-timeout=" + MediaBean.getMediaConvertTimeout());
				
				// 遅延リスト
				String list = getInitParam("delay-list", config, scon);
				if (list == null) {
					// 何もしない
				} else {
					String csv = trimCsv(list);
					BaseBean.getDelayList(csv);
				}
				
				// jam 板リストの読み込みと jam 板の作成
				getJamList(config, scon);
				
				setSettingInfo(config, scon);
				
				// w2ch server list の構成
				String serverlist = getInitParam("w2ch-server-list", config, scon);
				if (serverlist == null) {
					// 何もしない
				} else {
					String csv = trimCsv(serverlist);
					String[][] slist = Csv.parse(csv.getBytes());
					ServerListUtil.setServerList(slist);
				}
			}
	        // This flag is set even when an exception stopped the block partway, as long as the
	        // exception came from inside the block.
	        initialized = true;
		} catch (Exception ex) {
			// Any exception during init is only printed; the servlet still starts, possibly with
			// part of its configuration unset.
			ex.printStackTrace();
		}
		log.info("init finish.");
	}
	
	/**
	 * 引数のUTNがオーナーのものかどうか調べる。
	 * 
	 * @param utn UTN
	 * @return true:オーナーのUTN、false:オーナーのUTNではない
	 */
	public static boolean isOwner(String utn) {
		boolean ret = false;
		// ownerUTN stays null until init() reaches owner-utn, and utn must not be null.
		for (int i = 0; i < ownerUTN.length; i++) {
			if (utn.equals(ownerUTN[i])) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * アクセスを許可するかどうかをチェックします。<br>
	 * 常に true を返します。
	 * 
	 * @param request HTTPリクエスト
	 * @return true アクセスは許可、false アクセスは不許可
	 */
	public boolean checkDoCoMo(HttpServletRequest request) {
		return true;
	}

	/**
	 * POST呼び出しのメインです。<br>
	 * GET と同じ処理を行います。
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}

	/**
	 * GET呼び出しのメインです。<br>
	 * checkDoCoMo でアクセスが許可された場合に doAction を呼び出します。<br>
	 * doAction は実装クラスによって、色々な処理を行います。
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		log.info(req.getRemoteHost() + ":" + req.getContextPath() + req.getServletPath() + ":" + req.getQueryString() + " start.");
		log.info("heap size=" + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
		if (checkDoCoMo(req)) {
			// 許可されたアクセス
			try {
				// セッションIDをレスポンスヘッダでも返す
				HttpSession session = req.getSession(true);
				res.setHeader("jsessionid", session.getId());
				doAction(req, res);
			} catch (Throwable e) {
				log.error(req.getRemoteHost() + ":" + req.getContextPath() + req.getServletPath() + ":" + req.getQueryString() + " failed.");
				e.printStackTrace();
				log.error(e.getMessage(), e);
				// The message is written with status 404 only if nothing has been committed yet.
				if (!res.isCommitted()) {
					res.setStatus(HttpServletResponse.SC_NOT_FOUND);
					PrintWriter out = res.getWriter();
					try {
						out.println(e.getMessage());
					} finally {
						out.close();
					}
				}
			}
		} else {
			// 許可されないアクセス
			log.error("Bad User-Agent:" + req.getHeader("user-agent"));
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		log.info(req.getRemoteHost() + ":" + req.getContextPath() + req.getServletPath() + ":" + req.getQueryString() + " finish.");
	}

	/**
	 * web.xml で指定するクラスが実装するアクションです。<br>
	 * 各サーブレット処理のメインとなります。
	 * 
	 * @param req HTTPリクエスト
	 * @param res HTTPレスポンス
	 * @throws Exception 処理エラー
	 */
	protected abstract void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception;

	@Override
	protected void doHead(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		super.doHead(req, res);
	}
	
	/** フィードキャッシュ */
	private static FeedFetcherCache feedCache = null;

	/** FeedFetcher を生成して返します。 */
	public static FeedFetcher getFeedFetcher() {
		// A new fetcher is made on every call, but all of them share the one disk cache created in
		// init().
		FeedFetcher fetcher = new HttpURLFeedFetcher(feedCache);
		return fetcher;
	}
	
}
