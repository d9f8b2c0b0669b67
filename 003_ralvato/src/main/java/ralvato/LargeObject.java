/*
 * Holds one byte array in a serializable object, so a large response can be kept in the session
 * between block requests.
 */
package ralvato;

import java.io.Serializable;

/**
 * 分割して送る大きなバイト配列を、セッションに記憶するためのものです。
 */
public class LargeObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] obj = null;

	public byte[] getObj() {
		return obj;
	}
	public void setObj(byte[] obj) {
		this.obj = obj;
	}
}
