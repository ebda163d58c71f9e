/**
 * Buffers one block of DEFLATE symbols (literal bytes and back-reference matches) and counts their
 * frequencies in three HuffmanTree instances as they arrive. It then writes the block to a
 * ByteBufferImpl. Callers add symbols until addLiteral or addMatch returns true at 16384 entries,
 * then call flushBlock. flushBlock builds the trees, estimates the bit cost of dynamic, fixed and
 * stored encodings, and emits the cheapest. Every branch ends in reset, so the next block starts
 * from zero counts. The static initializer builds the fixed code tables once. Codes are
 * bit-reversed because DEFLATE packs Huffman codes starting from their most significant bit.
 */
class DeflateEncoder {
	/**
	 * The DEFLATE transmission order for code-length-code lengths. Rarely used lengths come last,
	 * so trailing zeros can be dropped.
	 */
	private static final int[] codeLengthOrder = { 
		16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 
	};

	private HuffmanTree literalTree;

	private HuffmanTree distanceTree;

	private HuffmanTree codeLengthTree;

	/**
	 * Parallel to literalBytes. A distance of 0 marks a literal byte. Otherwise the entry is a
	 * match, and literalBytes holds its length minus 3.
	 */
	private short[] matchDistances;

	private byte literalBytes[];

	private int bufferCount;

	/**
	 * Total extra bits needed by the buffered length and distance codes, added to both cost
	 * estimates.
	 */
	private int extraBits;

	ByteBufferImpl output;

	private static short staticLitCodes[] = new short[286];

	private static byte staticLitLengths[] = new byte[286];

	private static short staticDistCodes[];

	private static byte staticDistLengths[];

	static {
		int i = 0;
		// Each code is left-aligned in 16 bits before reversal. For example, literal 0 gets code
		// 48, shifted left by 8 so its 8 bits are the top byte.
		while (i < 144) {
			staticLitCodes[i] = reverseBits(48 + i << 8);
			staticLitLengths[i++] = 8;
		}

		while (i < 256) {
			staticLitCodes[i] = reverseBits(256 + i << 7);
			staticLitLengths[i++] = 9;
		}

		while (i < 280) {
			staticLitCodes[i] = reverseBits((-256 + i) << 9);
			staticLitLengths[i++] = 7;
		}

		while (i < 286) {
			staticLitCodes[i] = reverseBits((-88 + i) << 8);
			staticLitLengths[i++] = 8;
		}

		staticDistCodes = new short[30];
		staticDistLengths = new byte[30];
		for (int j = 0; j < 30; j++) {
			staticDistCodes[j] = reverseBits(j << 11);
			staticDistLengths[j] = 5;
		}

	}

	/**
	 * Reverses the low 16 bits by swapping bytes, then nibbles, then bit pairs, then single bits.
	 * For example, 0x8000 becomes 0x80, then 0x08, then 0x02, then 1.
	 */
	static short reverseBits(int value) {
		int j = (value & 0xff00) >> 8 | (value & 0xff) << 8;
		int k = (j & 0xf0f0) >> 4 | (j & 0xf0f) << 4;
		int l = (k & 0xcccc) >> 2 | (k & 0x3333) << 2;
		return (short) ((l & 0xaaaa) >> 1 | (l & 0x5555) << 1);
	}

	public DeflateEncoder(ByteBufferImpl bytebuffer) {
		output = bytebuffer;
		literalTree = new HuffmanTree(this, 286, 257, 15);
		distanceTree = new HuffmanTree(this, 30, 1, 15);
		codeLengthTree = new HuffmanTree(this, 19, 4, 7);
		matchDistances = new short[16384];
		literalBytes = new byte[16384];
	}

	public final void reset() {
		bufferCount = 0;
		extraBits = 0;
		literalTree.reset();
		distanceTree.reset();
		codeLengthTree.reset();
	}

	/**
	 * Takes the match length minus 3 (0..255). For example, 10 halves once to 5 with code 261,
	 * giving 266, the code for lengths 13 and 14.
	 */
	private final int lengthCode(int length) {
		if (length == 255)
			return 285;
		int code = 257;
		for (; length >= 8; code += 4)
			length >>= 1;

		return code + length;
	}

	/**
	 * Takes the distance minus 1. For example, 5 halves once to 2 with code 2, giving 4, the code
	 * for distances 5 and 6.
	 */
	private final int distanceCode(int distance) {
		int code = 0;
		for (; distance >= 4; code += 2)
			distance >>= 1;

		return code + distance;
	}

	public void writeTrees(int codeLengthCount) {
		codeLengthTree.assignCodes();
		literalTree.assignCodes();
		distanceTree.assignCodes();
		// These are the HLIT, HDIST and HCLEN header fields, each stored as an offset from its
		// minimum.
		output.writeBits(literalTree.codeCount - 257, 5);
		output.writeBits(distanceTree.codeCount - 1, 5);
		output.writeBits(codeLengthCount - 4, 4);
		for (int j = 0; j < codeLengthCount; j++)
			output.writeBits(codeLengthTree.codeLengths[codeLengthOrder[j]], 3);

		literalTree.writeCodeLengths(codeLengthTree);
		distanceTree.writeCodeLengths(codeLengthTree);
	}

	public void writeCodes() {
		for (int i = 0; i < bufferCount; i++) {
			int literal = literalBytes[i] & 255;
			int distance = matchDistances[i];
			// The post-decrement turns the stored distance into distance minus 1, which is what
			// distanceCode and the extra bits expect.
			if (distance-- != 0) {
				int lenCode = lengthCode(literal);
				literalTree.writeCode(lenCode);
				// Codes 265 to 284 carry 1 to 5 extra bits. Code 285 would give 6 and is excluded
				// because length 258 needs none.
				int extra = (lenCode - 261) / 4;
				if (extra > 0 && extra <= 5)
					output.writeBits(literal & (1 << extra) - 1, extra);
				int distCode = distanceCode(distance);
				distanceTree.writeCode(distCode);
				// Distance codes 0 to 3 give 0 or less here, so they carry no extra bits.
				extra = distCode / 2 - 1;
				if (extra > 0)
					output.writeBits(distance & (1 << extra) - 1, extra);
			} else {
				literalTree.writeCode(literal);
			}
		}

		// Symbol 256 ends the block. Its frequency was counted in flushBlock.
		literalTree.writeCode(256);
	}

	public void writeStored(byte data[], int offset, int length, boolean last) {
		// BTYPE 00 marks a stored block, with BFINAL in the low bit. LEN and its complement NLEN
		// follow at a byte boundary.
		output.writeBits(0 + (last ? 1 : 0), 3);
		output.alignToByte();
		output.writeShort(length);
		output.writeShort(~length);
		output.writeBytes(data, offset, length);
		reset();
	}

	public void flushBlock(byte data[], int offset, int length, boolean last) {
		// Counts the one end-of-block symbol so the literal tree gives it a code.
		literalTree.frequencies[256]++;
		literalTree.buildTree();
		distanceTree.buildTree();
		literalTree.countCodeLengths(codeLengthTree);
		distanceTree.countCodeLengths(codeLengthTree);
		codeLengthTree.buildTree();
		// At least 4 code-length codes are always sent. The scan finds the last nonzero entry in
		// transmission order, so a nonzero length for index 15 (order position 18) sends all 19.
		int codeLengthCount = 4;
		for (int k = 18; k > codeLengthCount; k--)
			if (codeLengthTree.codeLengths[codeLengthOrder[k]] > 0)
				codeLengthCount = k + 1;

		// 14 bits covers the 5+5+4-bit header counts. Each code-length code costs 3 bits.
		int dynamicCost = 14 + codeLengthCount * 3 + codeLengthTree.computeCost() + literalTree.computeCost() + distanceTree.computeCost() + extraBits;
		int staticCost = extraBits;
		for (int n = 0; n < 286; n++)
			staticCost += literalTree.frequencies[n] * staticLitLengths[n];

		for (int n = 0; n < 30; n++)
			staticCost += distanceTree.frequencies[n] * staticDistLengths[n];

		// On a tie the fixed encoding wins, since dynamicCost then equals staticCost.
		if (dynamicCost >= staticCost)
			dynamicCost = staticCost;
		// A stored block needs the raw data (offset of 0 or more) and must be smaller than the
		// compressed size in bytes. The 4 counts the LEN and NLEN bytes.
		if (offset >= 0 && length + 4 < dynamicCost >> 3) {
			writeStored(data, offset, length, last);
		} else if (dynamicCost == staticCost) {
			output.writeBits(2 + (last ? 1 : 0), 3);
			literalTree.setCodes(staticLitCodes, staticLitLengths);
			distanceTree.setCodes(staticDistCodes, staticDistLengths);
			writeCodes();
			reset();
		} else {
			output.writeBits(4 + (last ? 1 : 0), 3);
			writeTrees(codeLengthCount);
			writeCodes();
			reset();
		}
	}

	public final boolean isBufferFull() {
		if (bufferCount == 16384)
			return true;
		return false;
	}

	public final boolean addLiteral(int literal) {
		matchDistances[bufferCount] = 0;
		literalBytes[bufferCount++] = (byte) literal;
		literalTree.frequencies[literal]++;
		if (bufferCount == 16384)
			return true;
		return false;
	}

	public final boolean addMatch(int distance, int length) {
		matchDistances[bufferCount] = (short) distance;
		// The length is kept as length minus 3 so 258 fits in a byte as 255.
		literalBytes[bufferCount++] = (byte) (length - 3);
		int lenCode = lengthCode(length - 3);
		literalTree.frequencies[lenCode]++;
		// Uses the same extra-bit rule as writeCodes, applied to the buffered match so the cost
		// estimate matches what gets written.
		if (lenCode >= 265 && lenCode < 285)
			extraBits += (lenCode - 261) / 4;
		int distCode = distanceCode(distance - 1);
		distanceTree.frequencies[distCode]++;
		if (distCode >= 4)
			extraBits += distCode / 2 - 1;
		if (bufferCount == 16384)
			return true;
		return false;
	}
}
