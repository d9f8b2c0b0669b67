/*
 * A thin wrapper over one StringBuilder; empty keeps its capacity, so one buffer can be reused for
 * many strings.
 */
package ralvato.nora.util;

/**
 * 使い回しのできる文字列バッファです。
 */
public final class SB {

	private final StringBuilder sb;

	public SB(int capacity) {
		sb = new StringBuilder(capacity);
	}

	/** 中身を空にします。 */
	public void empty() {
		sb.setLength(0);
	}

	public void append(String str) {
		sb.append(str);
	}

	public void append(char c) {
		sb.append(c);
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
