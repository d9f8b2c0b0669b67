/*
 * Loads a PDF from an open HTTP connection with PDFBox and returns its text with line breaks
 * normalised. Any failure is logged and returned as null, not thrown.
 */
package ralvato;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * PDF の文書からテキストを取り出します。(Apache PDFBox)
 */
public class PdfBean extends BaseBean {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(PdfBean.class);

	/**
	 * 接続から PDF を読み込み、テキストを返します。
	 *
	 * @param conn 接続済みHTTPコネクション
	 * @param contenttype コンテンツタイプ
	 * @return テキスト、読めない場合は null
	 */
	public String getText(HttpURLConnection conn, String contenttype) {
		InputStream is = null;
		PDDocument doc = null;
		try {
			is = conn.getInputStream();
			doc = PDDocument.load(is);
			String text = new PDFTextStripper().getText(doc);
			// CRLF becomes LF, then a newline followed by whitespace collapses to one newline,
			// dropping blank lines and indentation: "a\n\n  b" becomes "a\nb".
			return text.replaceAll("\r\n", "\n").replaceAll("\\n\\s+", "\n");
		} catch (Exception e) {
			log.warn(conn.getURL() + " " + e.getMessage());
			return null;
		} finally {
			try {
				if (doc != null) {
					doc.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				log.warn(e.getMessage());
			}
		}
	}
}
