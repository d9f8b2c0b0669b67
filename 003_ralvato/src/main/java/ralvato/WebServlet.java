/*
 * Serves a URL named in the request parameters and answers according to the fetched content type.
 * Search URLs for the find host are first rewritten to the configured board domain, and blocked
 * URLs are refused. HTML, plain text and movie URLs are returned as windows-31j text, PDFs are
 * turned into text, and images are shrunk to JPEG or split into numbered parts. Any other type
 * gets a 404, and the connection is closed in every case.
 */
package ralvato;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTMLまたは画像ファイルを取得
 * 
 */
public class WebServlet extends BaseServlet {
    private static final long serialVersionUID = 1L;
    private static Log log = LogFactory.getLog(WebServlet.class);

    /**
     * 画像ファイルを取得
     * 
     * @param conn
     *            接続済みHTTPコネクション
     * @param referer
     *            リファラー
     * @param width
     *            幅
     * @param height
     *            高さ
     * @param part
     *            取得する部分番号 (nullの場合は縮小画像全体)
     * @param utn
     *            UTN
     * @return 画像のバイト配列
     * @throws Exception
     *             HTTPエラー
     */
    protected byte[] getImage(HttpURLConnection conn, String referer,
	    int width, int height, String part, String utn) throws Exception {
	ImageBean ibean = new ImageBean();
	BufferedImage iimage = null;
	BufferedImage oimage = null;
	byte[] img = null;
	// With no part number, the whole image is read, shrunk to fit width and height, and returned
	// as one JPEG.
	if (part == null) {
	    ibean.setReferer(referer);
	    iimage = ibean.readImage(conn);
	    oimage = ibean.getReducedJPEGImage(iimage, width, height);
	    img = ibean.getImageBytes(oimage);
	} else {
	    int p = Integer.parseInt(part);
            String path = this.getServletContext().getRealPath("/");
	    String imgfile = ibean.getMediaPath(path, utn) + File.separator
		    + "x4image.jpg";
	    // Part 0 builds the enlarged-grid image and saves it as x4image.jpg in the utn's media
	    // directory. Any other part reloads that file, so part 0 must be requested first for the
	    // same utn.
	    if (p == 0) {
		// 全体イメージを取得
		iimage = ibean.readImage(conn);
		oimage = ibean.getX4ReducedJPEGImage(iimage, width, height);
		// ファイルに書き込み
		OutputStream os = new FileOutputStream(imgfile);
		try {
		    ImageIO.write(oimage, "JPG", os);
		} finally {
		    os.close();
		}
	    } else {
		// 保存済みイメージを読み込み
		log.debug("loadImage file=" + imgfile);
		oimage = ibean.loadImage(imgfile);
	    }
	    img = ibean.getImagePart(oimage, p);
	}
	return img;
    }

    /**
     * アクションを実行
     * 
     * @param req
     *            サーブレットリクエスト
     * @param res
     *            サーブレットレスポンス
     * @throws Exception
     *             エラー
     */
    @Override
    protected void doAction(HttpServletRequest req, HttpServletResponse res)
	    throws Exception {
	log.debug("doAction start.");
	// クライアントはパラメタを windows-31j で URL エンコードする
	req.setCharacterEncoding("windows-31j");
	String url = req.getParameter("url");
	String utn = req.getParameter("utn");
	String referer = req.getParameter("ref");
	if (referer != null) {
	    referer = referer.trim();
	}
	if (url.indexOf("http://find.2ch.net") >= 0) {
	    log.info("orgurl=" + url);
	    url = url.replaceAll("find\\.2ch\\.net", "find." + BaseBean.getBbsDomain());
	    if (BaseBean.getBbsDomain().equals("open2ch.net") ||
	                    BaseBean.getBbsDomain().equals("next2ch.net")) {
	    
	        // The pattern only matches when STR is followed by another parameter. substring(5,
	        // last) removes the five characters "&STR=" and the trailing '&'; the ms932-decoded
	        // keyword is then re-encoded as UTF-8 in the search URL format of the target domain.
	        Pattern pattern = Pattern.compile("&STR=[^&]*&");
	        Matcher m = pattern.matcher(url);
	        if (m.find()) {
	            String kw = m.group();
	            int last = kw.length() - 1;
	            String keyword = URLDecoder.decode(kw.substring(5, last), "ms932");
	            log.info("keyword=" + keyword);
	            if (BaseBean.getBbsDomain().equals("open2ch.net")) {
	                url = "http://find.open2ch.net/?q=" + URLEncoder.encode(keyword, StandardCharsets.UTF_8.name()) + "&bbs=";
	            } else {
                        url = "http://find.next2ch.net/search?q=" + URLEncoder.encode(keyword, StandardCharsets.UTF_8.name());
	            }
	            log.info("open2ch search url=" + url);
	        }
	    }
	}
        log.info("url=" + url);
	log.info("utn=" + utn);
	log.info("referer=" + referer);
	// 阻止リストの URL (内部のホストなど) は取得しない
	if (!checkRejectURL(res, url)) {
	    return;
	}
	HtmlBean bean = new HtmlBean();
	bean.setReferer(referer);
	HttpURLConnection conn = bean.getObjectInfo(url, false);
	try {
	    String contenttype = bean.getContenttype();
	    // With no content type, nothing is written to the response, neither a body nor an error.
	    if (contenttype != null) {
		// コンテンツタイプを小文字化
		contenttype = contenttype.toLowerCase();
		log.debug("content-type=" + contenttype);
		// The lowercased type is tested in a fixed order: text, then image, then PDF, and the
		// movie check comes last.
		if (contenttype.indexOf("text/html") >= 0
			|| contenttype.indexOf("text/plain") >= 0) {
		    bean.dumpCookie();
		    res.setContentType("text/plain;charset=windows-31j");
		    bean.setReferer(referer);
		    String str = bean.getText(conn, contenttype);
		    if (str != null) {
                	log.info("str=" + str);
			PrintWriter out = res.getWriter();
			try {
			    out.println(str);
			} finally {
				out.close();
			}
		    } else {
			log.debug("sendError(404)");
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
		    }
		} else if (contenttype.indexOf("image") >= 0) {
		    // Width and height default to 240. A non-numeric "w" or "h" makes parseInt throw, and
		    // the exception leaves doAction.
		    int width = 240;
		    int height = 240;
		    String w = req.getParameter("w");
		    String h = req.getParameter("h");
		    if (w != null) {
			width = Integer.parseInt(w);
		    }
		    if (h != null) {
			height = Integer.parseInt(h);
		    }
		    String part = req.getParameter("p");
		    byte[] img = this.getImage(conn, referer, width, height,
								part, utn);
		    if (img != null) {
			res.setContentType("image/jpeg");
			OutputStream os = res.getOutputStream();
			try {
			    os.write(img);
			} finally {
				os.close();
			}
		    } else {
			log.debug("sendError(404)");
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
		    }
		} else if (contenttype.indexOf("application/pdf") >= 0) {
		    // PDF
		    PdfBean pdfbean = new PdfBean();
		    res.setContentType("text/plain;charset=windows-31j");
		    pdfbean.setReferer(referer);
		    String str = pdfbean.getText(conn, contenttype);
		    if (str != null) {
			PrintWriter out = res.getWriter();
			try {
			    out.println(str);
			} finally {
			    out.close();
			}
		    } else {
			log.debug("sendError(404)");
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
		    }
		} else if (bean.isMovieExt(url)) {
		    // 動画
		    res.setContentType("text/plain;charset=windows-31j");
		    bean.setReferer(referer);
		    String str = bean.getText(conn, contenttype);
		    if (str != null) {
			PrintWriter out = res.getWriter();
			try {
			    out.println(str);
			} finally {
			    out.close();
			}
		    } else {
			log.debug("sendError(404)");
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
		    }
		} else {
		    log.debug("sendError(404)");
		    res.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	    }
	} finally {
	    // Runs after every branch, including the early 404s and any exception, so the connection
	    // is always released.
	    conn.disconnect();
	}
	log.debug("doAction finish.");
    }
}
