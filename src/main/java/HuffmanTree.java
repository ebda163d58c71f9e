/**
 * Builds a length-limited Huffman code for one deflate alphabet and writes symbols with it.
 * Callers fill frequencies, then buildTree merges symbols through a min-heap into a child array,
 * and computeLengths turns node depths into codeLengths capped at maxLength. assignCodes then
 * derives canonical codes from lengthCounts, after which writeCode emits symbols through the
 * encoder's output. countCodeLengths and writeCodeLengths run-length encode codeLengths into a
 * second tree's alphabet, first to count that tree's frequencies and then to write the lengths
 * with its codes. reset clears counts and codes so the object can be reused.
 */
class HuffmanTree {
	short[] frequencies;
	short[] codes;
	byte[] codeLengths;
	/**
	 * Number of codes per length, indexed by length minus one; filled by computeLengths and read
	 * by assignCodes.
	 */
	int[] lengthCounts;
	int minCodeCount;
	/**
	 * Symbols 0 to codeCount-1 are covered when lengths are written; buildTree sets it to at least
	 * minCodeCount.
	 */
	int codeCount;
	int maxLength;

	private final DeflateEncoder encoder;

	HuffmanTree(DeflateEncoder e, int size, int minC, int maxL) {
		encoder = e;
		minCodeCount = minC;
		maxLength = maxL;
		frequencies = new short[size];
		lengthCounts = new int[maxLength];
	}

	void reset() {
		for (int i = 0; i < frequencies.length; i++)
			frequencies[i] = 0;
		codes = null;
		codeLengths = null;
	}

	final void writeCode(int code) {
		// Masking to 16 unsigned bits keeps a negative stored short from sign-extending into the
		// written value.
		encoder.output.writeBits(((int) codes[code]) & 65535, (int) codeLengths[code]);
	}

	void setCodes(short[] codes, byte[] lengths) {
		this.codes = codes;
		this.codeLengths = lengths;
	}

	public void assignCodes() {
		int[] nextCode = new int[maxLength];
		int code = 0;
		codes = new short[frequencies.length];

		// Codes are built left-aligned in 16 bits, where index bits means length bits+1, so each
		// code of that length moves the next start by 1 << (15 - bits); for lengths {1,2,2},
		// length 1 starts at 0 and length 2 at 0x8000.
		for (int bits = 0; bits < maxLength; bits++) {
			nextCode[bits] = code;
			code += lengthCounts[bits] << (15 - bits);
		}

		for (int i = 0; i < codeCount; i++) {
			int bits = codeLengths[i];
			if (bits > 0) {
				// Successive codes of length L step by 1 << (16 - L), giving 0x8000 then 0xC000 in
				// the example above, and each is stored after DeflateEncoder.reverseBits.
				codes[i] = DeflateEncoder.reverseBits(nextCode[bits - 1]);
				nextCode[bits - 1] += 1 << (16 - bits);
			}
		}
	}

	private void computeLengths(int[] child) {
		codeLengths = new byte[frequencies.length];
		// Node i has children child[2i] and child[2i+1]; a leaf keeps its symbol in child[2i] and
		// -1 in child[2i+1].
		int numNodes = child.length / 2;
		int numLeafs = (numNodes + 1) / 2;
		int overflow = 0;

		for (int i = 0; i < maxLength; i++)
			lengthCounts[i] = 0;

		int[] bLengths = new int[numNodes];
		bLengths[numNodes - 1] = 0;

		// Children always have lower indices than their parent, so walking down from the root at
		// numNodes-1 sets each node's depth before its children are read; depths past maxLength
		// are clamped and counted in overflow.
		for (int i = numNodes - 1; i >= 0; i--) {
			if (child[2 * i + 1] != -1) {
				int bitLength = bLengths[i] + 1;
				if (bitLength > maxLength) {
					bitLength = maxLength;
					overflow++;
				}
				int son1 = child[2 * i];
				int son2 = child[2 * i + 1];
				bLengths[son2] = bitLength;
				bLengths[son1] = bitLength;
			} else {
				int bitLength = bLengths[i];
				lengthCounts[bitLength - 1]++;
				codeLengths[child[2 * i]] = (byte) bLengths[i];
			}
		}

		if (overflow == 0)
			return;

		// A code moves from the deepest length below the cap down one level at a time, each move
		// lowering overflow by 1 << (maxLength - 1 - newLength), until overflow is no longer
		// positive; any surplus then moves codes from the longest length up one.
		int incrBitLen = maxLength - 1;
		do {
			while (lengthCounts[--incrBitLen] == 0)
				;

			do {
				--lengthCounts[incrBitLen];
				++incrBitLen;
				lengthCounts[incrBitLen]++;
				overflow -= 1 << (maxLength - 1 - incrBitLen);
			} while (overflow > 0 && incrBitLen < maxLength - 1);

			if (overflow <= 0) {
				lengthCounts[maxLength - 1] += overflow;
				lengthCounts[maxLength - 2] -= overflow;

				// Child pairs from the first merged node on list nodes in the order they left the
				// heap, lowest values first, so leaves met earlier receive the longest lengths.
				int nodePtr = 2 * numLeafs;

				for (int bits = maxLength; bits != 0; bits--) {
					int n = lengthCounts[bits - 1];
					while (n > 0) {
						int childPtr = 2 * child[nodePtr++];
						if (child[childPtr + 1] == -1) {
							codeLengths[child[childPtr]] = (byte) bits;
							n--;
						}
					}
				}
				return;
			}
		} while (true);
	}

	void buildTree() {
		int numSymbols = frequencies.length;
		int[] heap = new int[numSymbols];
		int heapLen = 0;
		int maxCode = 0;

		for (int n = 0; n < numSymbols; n++) {
			int freq = (int) frequencies[n];
			if (freq != 0) {
				int pos = heapLen++;
				int ppos;

				// Sift-up insertion of each nonzero-frequency symbol into a min-heap on frequency;
				// maxCode ends as the highest used symbol.
				while (pos > 0 && frequencies[heap[ppos = (pos - 1) / 2]] > freq) {
					heap[pos] = heap[ppos];
					pos = ppos;
				}

				heap[pos] = n;
				maxCode = n;
			}
		}

		// A merge needs two leaves: with only symbol 5 used, symbol 0 is added; with only symbol
		// 0, symbol 1 is added.
		while (heapLen < 2) {
			heap[heapLen++] = maxCode < 2 ? ++maxCode : 0;
		}

		codeCount = Math.max(maxCode + 1, minCodeCount);

		int numLeafs = heapLen;
		int numNodes = numLeafs * 2 - 1;
		int[] child = new int[4 * heapLen - 2];
		int[] values = new int[numNodes];
		int numChilds = numLeafs;

		for (int i = 0; i < numLeafs; i++) {
			int n = heap[i];
			child[2 * i] = n;
			child[2 * i + 1] = -1;
			// Frequency sits above the low 8 bits, which hold subtree depth.
			values[i] = frequencies[n] << 8;
			heap[i] = i;
		}

		do {
			int first = heap[0];
			// Removes the minimum: last is carried down along the smaller-child path to a leaf,
			// then sifted up.
			int last = heap[--heapLen];

			int ppos = 0;
			int path = 1;

			while (path < heapLen) {
				if (path + 1 < heapLen && values[heap[path]] > values[heap[path + 1]])
					path++;

				heap[ppos] = heap[path];
				ppos = path;
				path = path * 2 + 1;
			}

			int lastVal = values[last];
			int pos;

			while ((pos = ppos) > 0 && values[heap[ppos = (pos - 1) / 2]] > lastVal)
				heap[pos] = heap[ppos];

			heap[pos] = last;

			int second = heap[0];

			int lastNode = numChilds++;
			child[2 * lastNode] = first;
			child[2 * lastNode + 1] = second;
			int depth = Math.min(values[first] & 255, values[second] & 255);
			// Low byte becomes max(a, b) + 1 since a + b - min(a, b) + 1 = max(a, b) + 1, so equal
			// frequencies order by depth, shallower first.
			values[lastNode] = values[first] + values[second] - depth + 1;

			// The new node takes the root with the same descend-then-sift-up step, so each pass
			// shrinks the heap by one.
			ppos = 0;
			path = 1;

			while (path < heapLen) {
				if (path + 1 < heapLen && values[heap[path]] > values[heap[path + 1]])
					path++;

				heap[ppos] = heap[path];
				ppos = path;
				path = path * 2 + 1;
			}

			while ((pos = ppos) > 0 && values[heap[ppos = (pos - 1) / 2]] > values[lastNode])
				heap[pos] = heap[ppos];

			heap[pos] = lastNode;
		} while (heapLen > 1);

		// After all merges the only heap entry must be the last node created, the root.
		if (heap[0] != child.length / 2 - 1)
			throw new RuntimeException("Weird!");

		computeLengths(child);
	}

	int computeCost() {
		int count = 0;

		for (int i = 0; i < frequencies.length; i++)
			count += (int) frequencies[i] * (int) codeLengths[i];

		return count;
	}

	void countCodeLengths(HuffmanTree bl) {
		int len = -1;
		int i = 0;
		while (i < codeCount) {
			int count = 1;
			int nextLen = (int) codeLengths[i];
			int min = 3;
			int max = 138;

			if (nextLen == 0) {
			} else {
				max = 6;
				// A nonzero length that differs from the previous one is counted once as a literal
				// and count restarts at 0, so the run after it counts only repeats, capped at 6;
				// zero runs go up to 138.
				if (len != nextLen) {
					bl.frequencies[nextLen]++;
					count = 0;
				}
			}

			len = nextLen;
			i++;

			while (i < codeCount && len == (int) codeLengths[i]) {
				i++;
				count++;

				if (count >= max)
					break;
			}

			// Runs under 3 count as literal lengths; otherwise 16 repeats the previous length 3-6
			// times, 17 covers 3-10 zeros and 18 covers 11-138. Lengths 8,8,8,8,8 give a literal 8
			// and one 16 with count 4.
			if (count < min) {
				bl.frequencies[len] += count;
			} else if (len != 0) {
				bl.frequencies[16]++;
			} else if (count <= 10) {
				bl.frequencies[17]++;
			} else {
				bl.frequencies[18]++;
			}
		}
	}

	void writeCodeLengths(HuffmanTree bl) {
		int len = -1;
		int i = 0;
		// Must walk codeLengths exactly as countCodeLengths does, so every symbol written here was
		// counted in bl's frequencies.
		while (i < codeCount) {
			int count = 1;
			int nextLen = (int) codeLengths[i];
			int min = 3;
			int max = 138;

			if (nextLen == 0) {
			} else {
				max = 6;
				if (len != nextLen) {
					bl.writeCode(nextLen);
					count = 0;
				}
			}

			len = nextLen;
			i++;

			while (i < codeCount && len == (int) codeLengths[i]) {
				i++;
				count++;

				if (count >= max)
					break;
			}

			if (count < min) {
				while (count-- > 0)
					bl.writeCode(len);
			} else if (len != 0) {
				bl.writeCode(16);
				// Extra bits hold the run size minus the symbol's minimum: 2 bits for 16, 3 for
				// 17, 7 for 18.
				encoder.output.writeBits(count - 3, 2);
			} else if (count <= 10) {
				bl.writeCode(17);
				encoder.output.writeBits(count - 3, 3);
			} else {
				bl.writeCode(18);
				encoder.output.writeBits(count - 11, 7);
			}
		}
	}
}
