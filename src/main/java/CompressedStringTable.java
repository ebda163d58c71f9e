/*
 * Loads length-prefixed UTF-8 strings from a stream into one byte array, with an offset for each
 * string plus a final end offset, so each entry's byte length is the gap to the next offset.
 * readString, readStringInto and appendString all decode through decodeUtf8, which inserts
 * characters into a StringBuffer.
 */
import java.io.DataInputStream;

public class CompressedStringTable {

	private static StringBuffer sharedBuffer;
	private char[] charOffsets;
	private int[] wideOffsets;
	private byte[] dataBytes;
	private int stringCount;

	public CompressedStringTable(DataInputStream in, int length)	{
		int i;
		try {
			stringCount = in.readChar() + 1;
			// Offsets are stored as chars when the whole input fits in 0xffff bytes and as ints
			// otherwise, and only one of the two arrays is allocated.
			if(length <= 0xffff) {
				charOffsets = new char[stringCount];
			} else {
				wideOffsets = new int[stringCount];
			}
			// The length counts a 2-byte string count and a 2-byte prefix for each string, so 3
			// strings of 4, 0 and 5 bytes give 17 - 8 = 9 data bytes and offsets 0, 4, 4, 9.
			dataBytes = new byte[length - (stringCount << 1)];
			int offset = 0;

			for(stringCount--, i = 0; i < stringCount; i++) {
				if(charOffsets != null) {
					charOffsets[i] = (char)offset;
				} else {
					wideOffsets[i] = offset;
				}
				short len = in.readShort();
				if(len > 0) {
					in.readFully(dataBytes, offset, len);
				}
				offset += len;
			}
			if(charOffsets != null) {
				charOffsets[stringCount] = (char)offset;
			} else {
				wideOffsets[stringCount] = offset;
			}
		} catch(Exception e){}
	}

	public String readString(int index) {
		int n = getStringLength(index);
		StringBuffer buffer;
		// n is a byte count, and entries this short reuse the static buffer that every table
		// shares.
		if(n <= 128) {
			if(sharedBuffer == null) {
				sharedBuffer = new StringBuffer();
			}
			buffer = sharedBuffer;
		} else {
			buffer = new StringBuffer(n);
		}
		readStringInto(index, buffer);
		return buffer.toString();
	}

	public StringBuffer readStringInto(int i, StringBuffer buffer) {
		buffer.setLength(0);
		appendString(i, buffer, 0);
		return buffer;
	}

	public StringBuffer appendString(int i, StringBuffer buffer, int startIndex) {
		int offset = getStringOffset(i);
		int len = getStringLength(i);
		try {
			decodeUtf8(dataBytes, offset, len, buffer, startIndex);
		} catch(Exception e) {}
		return buffer;
	}

	private int getStringOffset(int index) {
		if(charOffsets != null) {
			return charOffsets[index];
		} else {
			return wideOffsets[index];
		}
	}

	private int getStringLength(int index) {
		if(charOffsets != null) {
			int len = charOffsets[index + 1] - charOffsets[index];
			if(charOffsets[0] != 0) {
				len -= 2;
			}
			return len;
		} else {
			int len = wideOffsets[index + 1] - wideOffsets[index];
			if(wideOffsets[0] != 0) {
				len -= 2;
			}
			return len;
		}
	}

	public static void decodeUtf8(byte[] src, int offset, int length, StringBuffer buffer, int pos) {
		int i;
		for(i = 0; i < length; i++) {
			int ch = src[offset + i] & 0xff;
			if(ch > 0x7f) {
				break;
			}
			buffer.insert(pos++, (char)ch);
		}
		while(i < length) {
			int ch = src[offset + i++] & 0xff;
			int n;
			switch(ch >> 4) {
				case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
					n = ch;
					break;
				case 12: case 13:
					// This is the two-byte form: C3 A9 gives (3 << 6) | 0x29 = 0xE9.
					n = (ch & 0x1f) << 6 | (src[offset + i++] & 0x3f) << 0;
					break;
				case 14:
					n = (ch & 0x0f) << 12 | (src[offset + i++] & 0x3f) << 6 | (src[offset + i++] & 0x3f) << 0;
					break;
				// Continuation bytes and lead bytes of 0xF0 or more emit a zero character and
				// consume only one byte.
				default:
					n = 0;
			}
			buffer.insert(pos++, (char)n);
		}
	}

}
