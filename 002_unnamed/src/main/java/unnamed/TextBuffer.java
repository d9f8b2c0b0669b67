/*
 * A growable char array with an exposed length; every append goes through insert, which shifts the
 * tail right and copies the string in.
 */
package unnamed;

///////////////////////////////////////////////////////////////////////
// 文字配列を直接見られる文字列バッファ
public final class TextBuffer {
	public char[] chars;
	public int length;

	public TextBuffer(int capacity) {
		this.chars = new char[capacity];
	}

	private void ensure(int size) {
		if (size > this.chars.length) {
			// Grows to double the capacity or to the need, whichever is larger: capacity 10
			// needing 11 becomes 20, and needing 25 becomes 25.
			char[] grown = new char[Math.max(size, this.chars.length * 2)];
			System.arraycopy(this.chars, 0, grown, 0, this.length);
			this.chars = grown;
		}
	}

	public final TextBuffer append(String s) {
		return this.insert(this.length, s);
	}

	public final TextBuffer append(char c) {
		return this.insert(this.length, String.valueOf(c));
	}

	public final TextBuffer insert(int pos, String s) {
		int n = s.length();
		this.ensure(this.length + n);
		// pos must lie from 0 to length.
		System.arraycopy(this.chars, pos, this.chars, pos + n, this.length - pos);
		s.getChars(0, n, this.chars, pos);
		this.length += n;
		return this;
	}

	public final String toString() {
		return new String(this.chars, 0, this.length);
	}
}
