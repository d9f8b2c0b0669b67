package ralvato;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 画像を読み込み、端末の画面に合わせて縮小した JPEG を作ります。<br>
 * 拡大表示用には、画面の縦横2倍に収まる画像 (X4画像) を作り、4つに分けて返します。
 */
public class ImageBean extends BaseBean {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(ImageBean.class);

	/**
	 * 接続から画像を読み込みます。
	 *
	 * @param conn 接続済みHTTPコネクション
	 * @return 画像
	 * @throws Exception 読み込みエラー、画像でない
	 */
	public BufferedImage readImage(HttpURLConnection conn) throws Exception {
		InputStream is = conn.getInputStream();
		try {
			BufferedImage img = ImageIO.read(is);
			if (img == null) {
				throw new Exception("画像を読み込めません。" + conn.getURL());
			}
			return img;
		} finally {
			is.close();
		}
	}

	/**
	 * 画像を幅 width、高さ height に収まるように縮小します。収まる画像はそのままの大きさです。
	 *
	 * @return JPEG にできる (透過のない) 画像
	 */
	public BufferedImage getReducedJPEGImage(BufferedImage img, int width, int height) {
		double scale = Math.min(1.0, Math.min((double) width / img.getWidth(), (double) height / img.getHeight()));
		int w = Math.max(1, (int) (img.getWidth() * scale));
		int h = Math.max(1, (int) (img.getHeight() * scale));
		log.debug("reduce " + img.getWidth() + "x" + img.getHeight() + " -> " + w + "x" + h);
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, w, h, java.awt.Color.WHITE, null);
		} finally {
			g.dispose();
		}
		return out;
	}

	/** 画像を画面の縦横2倍 (面積で4倍) に収まるように縮小します。 */
	public BufferedImage getX4ReducedJPEGImage(BufferedImage img, int width, int height) {
		return getReducedJPEGImage(img, width * 2, height * 2);
	}

	/** 画像を JPEG のバイト配列にします。 */
	public byte[] getImageBytes(BufferedImage img) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "JPG", bos);
		return bos.toByteArray();
	}

	/** 保存した画像を読み込みます。 */
	public BufferedImage loadImage(String file) throws Exception {
		return ImageIO.read(new File(file));
	}

	/**
	 * 画像を縦横2つずつに分けた部分の JPEG を返します。
	 *
	 * @param img 画像
	 * @param part 部分番号 (0:左上、1:右上、2:左下、3:右下)
	 * @return JPEG のバイト配列
	 */
	public byte[] getImagePart(BufferedImage img, int part) throws Exception {
		int w = (img.getWidth() + 1) / 2;
		int h = (img.getHeight() + 1) / 2;
		int x = (part % 2) * w;
		int y = (part / 2) * h;
		return getImageBytes(img.getSubimage(x, y, Math.min(w, img.getWidth() - x), Math.min(h, img.getHeight() - y)));
	}

	/**
	 * 端末ごとの作業ディレクトリを返します。なければ作ります。<br>
	 * media-cache の設定があればその下、なければ Web アプリケーションのルートの media の下です。
	 *
	 * @param path Web アプリケーションのルート
	 * @param utn 端末の UTN
	 * @return ディレクトリのパス
	 */
	public String getMediaPath(String path, String utn) {
		String base = getMediaCache() == null ? path + File.separator + "media" : getMediaCache();
		File dir = new File(base, utn == null ? "nouser" : utn);
		dir.mkdirs();
		return dir.getPath();
	}
}
