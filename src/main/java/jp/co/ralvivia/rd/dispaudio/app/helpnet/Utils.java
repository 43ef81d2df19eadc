/*
 * Package-private static helpers: null-tolerant byte-array concatenation and copying, UTF-16BE
 * decoding, reading a stream to its end, and a linear search of an array.
 */
package jp.co.ralvivia.rd.dispaudio.app.helpnet;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * HELPNETAPLユーティリティクラス
 *
 * このクラスは、パッケージ内でのみ使用されます。
 */
class Utils {

	private static final String TAG = "HelpNetUtils";

	private Utils() {
		// do nothing
	}

	/**
	 * Both null gives null, and one null gives a copy of the other, so the result never aliases an
	 * argument; e.g. lengths 3 and 2 give a 5-byte array.
	 */
	public static byte[] concat(byte[] bytes1, byte[] bytes2) {
		if (bytes1 == null) {
			return clone(bytes2);
		}
		if (bytes2 == null) {
			return clone(bytes1);
		}

		byte[] result = new byte[bytes1.length + bytes2.length];
		System.arraycopy(bytes1, 0, result, 0, bytes1.length);
		System.arraycopy(bytes2, 0, result, bytes1.length, bytes2.length);
		return result;
	}

	public static byte[] clone(byte[] src) {
		if (src == null) {
			return null;
		}

		return src.clone();
	}

	/**
	 * Decodes the bytes as big-endian UTF-16; null in gives null out.
	 */
	public static String getUtf16String(byte[] utf16) {
		if (utf16 == null) {
			return null;
		}

		String utf16String = null;
		try {
			utf16String = new String(utf16, "UTF-16BE");
		} catch (UnsupportedEncodingException e) {
			// UTF-16BE must be available as stated in javadoc. Thus, should not
			// come here.
			Log.d(TAG, null, e);
		}
		return utf16String;
	}

	/**
	 * Reads 4096-byte chunks until read returns -1 and returns every byte read. The caller keeps
	 * ownership of in and must close it.
	 */
	public static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream readData = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			for (int readSize; (readSize = in.read(buf)) >= 0;) {
				readData.write(buf, 0, readSize);
			}

			return readData.toByteArray();
		} finally {
			readData.close();
		}
	}

	/**
	 * Returns the first index whose element equals object, matching a null object only against
	 * null elements; returns -1 for a null array or when there is no match.
	 */
	public static <T> int indexOf(T[] array, T object) {
		if (array == null) {
			return -1;
		}

		if (object == null) {
			for (int i = 0, size = array.length; i < size; i++) {
				if (array[i] == null) {
					return i;
				}
			}
		} else {
			for (int i = 0, size = array.length; i < size; i++) {
				if (object.equals(array[i])) {
					return i;
				}
			}
		}
		return -1; // Not found
	}

	/**
	 * Copies the first newLength bytes. newLength must lie between 0 and original.length, or the
	 * allocation or arraycopy throws.
	 */
	public static byte[] copyOf(byte[] original, int newLength) {
		byte[] copy = new byte[newLength];
		System.arraycopy(original, 0, copy, 0, newLength);
		return copy;
	}
}
