/**
 * Compresses input in the deflate format with LZ77 matching over a 64 KB window, handing literals,
 * matches and stored blocks to a DeflateEncoder. The caller supplies bytes with setInput once
 * needsInput is true, then calls deflate. Each deflate pass refills the window, updating the
 * Adler32 checksum with every byte copied, and runs the routine picked by strategy: stored, greedy
 * fast, or lazy slow. setLevel loads the match-search limits from the level tables and flushes
 * pending data before switching routines. Hash chains record earlier window positions of each
 * 3-byte prefix so findLongestMatch can search them.
 */
class DeflateEngine implements CompressionTables {
    private int hash;
    /**
     * hashHead maps a 15-bit hash to the newest window position with that prefix, and hashPrev
     * links a position (mod 32768) to the previous one. The value 0 marks an empty chain, which is
     * why positions start at 1.
     */
    private short[] hashHead;
    private short[] hashPrev;
    private int matchStart;
    private int matchLength;
    private boolean prevMatchAvailable;
    /**
     * blockStart is the first window byte not yet written into a block, strStart is the current
     * position, and lookahead counts the buffered bytes from strStart on.
     */
    private int blockStart;
    private int strStart;
    private int lookahead;
    /**
     * Two 32 KB halves: once positions near the top, slideWindow moves the upper half down.
     */
    private byte[] window;
    private int flushMode;
    private int chainLimit;
    private int maxLazy;
    private int goodMatch;
    private int niceMatch;
    private int strategy;
    private byte[] input;
    private int totalIn;
    /**
     * The unread range of the caller's buffer is inputPos up to inputEnd.
     */
    private int inputPos;
    private int inputEnd;
    private DeflateEncoder huffman;
    private Adler32Checksum checksum;
    private ByteBufferImpl source;

    DeflateEngine(ByteBufferImpl source) {
        this.source = source;
        this.huffman = new DeflateEncoder(source);
        this.checksum = new Adler32Checksum();
        this.window = new byte[65536];

        // Initialize the hash table
        hashHead = new short[32768];
        hashPrev = new short[32768];

        strStart = 1;
        blockStart = 1;

    }

    public void reset() {
        huffman.reset();
        checksum.reset();
        strStart = 1;
        blockStart = strStart;
        lookahead = 0;
        totalIn = 0;
        prevMatchAvailable = false;
        // A length of 2 means no usable match is held, because a match needs at least 3 bytes.
        matchLength = 2;

        for (int i = 0; i < 32768; i++) {
            hashHead[i] = 0;
        }

        for (int i = 0; i < 32768; i++) {
            hashPrev[i] = 0;
        }
    }

    public final void resetChecksum() {
        checksum.reset();
    }

    public final int getChecksum() {
        return (int) checksum.getValue();
    }

    public final void setFlushMode(int flush) {
        flushMode = flush;
    }

    /**
     * Bytes already buffered under the old strategy are flushed by that strategy before the new
     * one is stored, so no pending range is lost in the switch.
     */
    public void setLevel(int lvl) {
        goodMatch = GOOD_LENGTH_TABLE[lvl];
        maxLazy = MAX_LAZY_TABLE[lvl];
        niceMatch = NICE_LENGTH_TABLE[lvl];
        chainLimit = MAX_CHAIN_TABLE[lvl];
        if (STRATEGY_TABLE[lvl] != strategy) {
            // Change of the optimization method
            switch (strategy) {
            case 0: // stored

                /**
                 * If we have some pending input, flush it!
                 */
                if (strStart > blockStart) {
                    huffman.writeStored(window, blockStart,
                                        strStart - blockStart, false);
                    blockStart = strStart;
                }

                // Stored mode does not maintain the rolling hash, so it is reseeded from the
                // current position.
                initHash();
                break;

            case 1: // fast

                /**
                 * If we have some pending input, flush it!
                 */
                if (strStart > blockStart) {
                    huffman.flushBlock(window, blockStart,
                                       strStart - blockStart, false);
                    blockStart = strStart;
                }

                break;

            case 2: // lazy
                // Lazy mode holds the byte at strStart - 1 as a pending literal, and it must be
                // emitted before the flush.
                if (prevMatchAvailable) {
                    huffman.addLiteral(0xff & window[strStart - 1]);
                }

                if (strStart > blockStart) {
                    huffman.flushBlock(window, blockStart,
                                       strStart - blockStart, false);
                    blockStart = strStart;
                }

                prevMatchAvailable = false;
                matchLength = 2;
                break;

            default:
            }

            strategy = STRATEGY_TABLE[lvl];
        }
    }

    private final void initHash() {
        // Seeds the rolling hash with the two bytes at strStart; insertString folds in the third.
        hash = (window[strStart] << 5) ^ window[strStart + 1];
    }

    /**
     * Folds window[strStart+2] into the hash, makes strStart the chain head and links it to the
     * old head. The old head is returned, with 0 meaning no earlier position. Positions are kept
     * as shorts and read back with & 0xffff, so values up to 65535 survive.
     */
    private final int insertString() {
        int match;

        hash = ((hash << 5) ^ window[strStart + 2])
               & 0x7fff;

        match = hashHead[hash];
        hashPrev[strStart & 0x7fff] = (short) match;
        hashHead[hash] = (short) strStart;

        return 0xffff & match;
    }

    /**
     * Every stored position drops by 32768, and chain entries pointing into the discarded lower
     * half become 0: a head of 40000 becomes 7232, while 1000 becomes 0.
     */
    private void slideWindow() {
        int i, s;

        System.arraycopy(window, 32768, window, 0,
                         32768);

        matchStart -= 32768;
        strStart -= 32768;
        blockStart -= 32768;

        for (i = 0; i < 32768; i++) {
            s = 0xffff & hashHead[i];
            hashHead[i] = (s >= 32768) ? (short) (s - 32768)
                                       : 0;
        }

        for (i = 0; i < 32768; i++) {
            s = 0xffff & hashPrev[i];
            hashPrev[i] = (s >= 32768) ? (short) (s - 32768)
                                       : 0;
        }
    }

    private void fillWindow() {
        int more;

        // Slides once fewer than 262 bytes of space remain after strStart, the same amount the
        // loop below tries to keep in lookahead.
        if (strStart >= 65274) {
            slideWindow();
        }

        while (lookahead < 262 && inputPos < inputEnd) {
            // Copies into the free space after the buffered bytes, capped by the remaining input.
            // The checksum sees exactly the copied bytes, in input order.
            more = 65536 - lookahead - strStart;
            if (more > inputEnd - inputPos) {
                more = inputEnd - inputPos;
            }

            System.arraycopy(input, inputPos, window, strStart + lookahead,
                             more);

            checksum.update(input, inputPos, more);
            inputPos += more;
            this.totalIn += more;
            lookahead += more;
        }

        // The hash needs three bytes, so it is reseeded only when that many are buffered.
        if (lookahead >= 3) {
            initHash();
        }
    }

    /**
     * Walks the hash chain from match, looking for a match longer than the current matchLength. It
     * stops at a position no further back than strStart - 32506 or after chainLimit steps; an
     * empty chain entry of 0 also ends it, since limit is never negative.
     */
    private boolean findLongestMatch(int match) {
        int chainLength = this.chainLimit;
        int niceMatch = this.niceMatch;
        short[] hashPrev = this.hashPrev;
        int scan = this.strStart;
        int scanEnd = this.strStart + matchLength;
        int bestLen = Math.max(matchLength, 2);
        int limit = Math.max(this.strStart - 32506, 0);
        // Comparison stops within 258 bytes of strStart.
        int matchEnd = scan + 258 - 1;
        byte scanEnd1 = window[scanEnd - 1];
        byte scanByte = window[scanEnd];

        // If the held length already reaches goodMatch, only a quarter of the chain is searched.
        // The search ends early once niceMatch is reached, and niceMatch is capped at lookahead.
        if (bestLen >= goodMatch) {
            chainLength >>= 2;
        }

        if (niceMatch > lookahead) {
            niceMatch = lookahead;
        }

        do {
            // A quick reject checks the byte at the current best length, and the one before it,
            // before doing a full comparison.
            if (window[match + bestLen] == scanByte
                && window[match + bestLen - 1] == scanEnd1
                && window[match] == window[scan]
                && window[match + 1] == window[scan + 1]) {

                // Main comparison part:
                int pos = match + 2;
                scan += 2;

                // The loop is unrolled eight times and leaves scan on the first mismatch or at the
                // 258-byte cap, so scan - strStart is the match length.
                do {} while (window[++scan] == window[++pos]
                                       && window[++scan] == window[++pos]
                                       && window[++scan] == window[++pos]
                                       && window[++scan] == window[++pos]
                                       && window[++scan] == window[++pos]
                                       && window[++scan] == window[++pos]
                                       && window[++scan] == window[++pos]
                                       && window[++scan] == window[++pos]
                                       && scan < matchEnd);

                // Only a strictly longer match replaces the best. Chains run newest first, so a
                // tie keeps the nearer match.
                if (scan > scanEnd) {
                    this.matchStart = match;
                    scanEnd = scan;
                    bestLen = scan - this.strStart;

                    // If we have a large match, we can stop the search:
                    if (bestLen >= niceMatch) {
                        break;
                    }

                    scanEnd1 = window[scanEnd - 1];
                    scanByte = window[scanEnd];
                }

                scan = this.strStart;
            }
        } while ((match = hashPrev[match & 0x7fff] & 0xffff) > limit && --chainLength != 0);

        // A match may run into bytes not yet buffered, so the result is capped at lookahead; only
        // 3 or more counts as found.
        matchLength = Math.min(bestLen, lookahead);
        return this.matchLength >= 3;
    }

    /**
     * Moves all lookahead into the pending block at once. Returns true to ask for more work and
     * false when there is no input or the final block has been written.
     */
    private boolean deflateStored(boolean flush, boolean isFinal) {
        int storedLen;

        if (!flush && lookahead == 0) {
            // There is no input for deflateStored. So finish it:
            return false;
        }

        strStart += lookahead;
        lookahead = 0;

        // Stored blocks are limited in size, pending data
        // is limited to the current window size.
        storedLen = strStart - blockStart;
        // Data stays buffered until the block reaches MAX_STORED_BLOCK, or reaches 32506 bytes
        // while blockStart is in the lower half, or a flush is requested.
        if (storedLen < MAX_STORED_BLOCK
            && (blockStart >= 32768 || storedLen < 32506) && !flush) {
            return true;
        }

        boolean lastBlock = isFinal;

        // An oversized block is split, and the final flag moves to a later piece.
        if (storedLen > MAX_STORED_BLOCK) {
            storedLen = MAX_STORED_BLOCK;
            lastBlock = false;
        }

        huffman.writeStored(window, blockStart, storedLen, lastBlock);

        // Shift window
        blockStart += storedLen;
        return !lastBlock;
    }

    /**
     * Greedy matching: any match found is emitted at once, with no check of the next position.
     * Returns false once the buffered input is exhausted or the final block is written.
     */
    private boolean deflateFast(boolean flush, boolean isFinal) {
        if (lookahead < 262 && !flush) {
            return false;
        }

        while (lookahead >= 262 || flush) {

            if (lookahead == 0) {
                huffman.flushBlock(window, blockStart, strStart
                                                       - blockStart, isFinal);
                blockStart = strStart;
                return false;
            }

            if (strStart > 65274) {
                slideWindow();
            }

            int hashHead; // head of the hash chain

            /* Insert the string window[strStart .. strStart+2] in the
             * dictionary and look for the longest match.
             */
            if (lookahead >= 3
                && (hashHead = insertString()) != 0
                && flushMode != 2
                && strStart - hashHead <= 32506
                && findLongestMatch(hashHead)) {

                huffman.addMatch(strStart - matchStart, matchLength);

                lookahead -= matchLength;

                // For a short match, every covered position is inserted into the chains. A length
                // of 4 inserts strStart+1 to +3 and then advances one more, four in total. Longer
                // matches skip the inserts and only reseed the hash.
                if (matchLength <= maxLazy && lookahead >= 3) {
                    while (--matchLength > 0) {
                        strStart++;
                        insertString();
                    }

                    strStart++;
                } else {
                    strStart += matchLength;
                    if (lookahead >= 2) {
                        initHash();
                    }
                }

                matchLength = 2;
                continue;
            }

            huffman.addLiteral(0xff & window[strStart]);
            strStart++;
            lookahead--;

            if (huffman.isBufferFull()) {
                // The block is final only if isFinal is set and nothing is left in lookahead.
                boolean lastFlag = isFinal && lookahead == 0;
                huffman.flushBlock(window, blockStart,
                                   strStart - blockStart, lastFlag);
                blockStart = strStart;
                return !lastFlag;
            }
        }
        return true; //continue
    }

    /**
     * Lazy matching: a match found at one position is emitted only if the match at the next
     * position is not longer; otherwise the earlier byte goes out as a literal and the newer match
     * is held.
     */
    private boolean deflateSlow(boolean flush, boolean isFinal) {
        if (lookahead < 262 && !flush) {
            return false;
        }

        do {
            if (lookahead < 262 && !flush) {
                return true;
            }

            if (lookahead == 0) {
                /* If there is a match at the end, it still needs to be
                 added to the stream
                 */
                if (prevMatchAvailable) {
                    huffman.addLiteral(0xff & window[strStart - 1]);
                }

                prevMatchAvailable = false;
                huffman.flushBlock(window, blockStart,
                                   strStart - blockStart, isFinal);
                blockStart = strStart;
                return false;
            }

            if (strStart >= 65274) {
                slideWindow();
            }

            int prevMatch = matchStart;
            int prevLength = matchLength;

            if (lookahead >= 3) {
                int hashHead = insertString(); // head of hash chain

                // Short matches are dropped by setting matchLength to 2. This happens when
                // flushMode is 1, or for a 3-byte match more than 4096 bytes back, so the held
                // match or a literal is used instead.
                if (flushMode != 2
                    && hashHead != 0
                    && strStart - hashHead <= 32506
                    && findLongestMatch(hashHead) && matchLength <= 5
                    && (flushMode == 1
                        || (matchLength == 3 && strStart
                                                - matchStart > 4096))) {
                    matchLength = 2;
                }
            }

            if (prevLength >= 3 && matchLength <= prevLength) {
                // The held match began one byte back, hence strStart - 1 in the distance.
                huffman.addMatch(strStart - 1 - prevMatch,
                                 prevLength);

                // Advances past the rest of the match. For prevLength 5, the loop steps three
                // times and the final increment adds one, four in total, ending just past a match
                // that began at strStart - 1.
                prevLength -= 2;

                do {
                    strStart++;
                    lookahead--;
                    if (lookahead >= 3) {
                        insertString();
                    }
                } while (--prevLength > 0);

                strStart++;
                lookahead--;
                prevMatchAvailable = false;
                matchLength = 2;
            } else {
                /* There is no previous match to compare with, wait for
                the next step to decide
                 */
                if (prevMatchAvailable) {
                    huffman.addLiteral(0xff & window[strStart - 1]);
                }

                prevMatchAvailable = true;
                strStart++;
                lookahead--;
            }
        } while (!huffman.isBufferFull());

        int len = strStart - blockStart;
        if (prevMatchAvailable) {
            // The held-back byte at strStart - 1 is left out of this block and stays pending as a
            // literal.
            len--;
        }

        boolean lastFlag = isFinal && lookahead == 0
                           && !prevMatchAvailable;
        huffman.flushBlock(window, blockStart, len, lastFlag);
        blockStart += len;
        return !lastFlag;
    }

    public boolean deflate(boolean flush, boolean isFinal) {
        boolean finished;

        do {
            fillWindow();
            // Flushing is passed on only once the whole current input buffer has been consumed.
            boolean localFlush = flush && inputPos == inputEnd;

            switch (strategy) {
            case 0:
                finished = deflateStored(localFlush, isFinal);
                break;

            case 1:
                finished = deflateFast(localFlush, isFinal);
                break;

            case 2:
                finished = deflateSlow(localFlush, isFinal);
                break;

            default:
                System.out.println("Error compr func");
                finished = false;
            }
        } while (source.hasMoreInput() && finished);

        return finished;
    }

    public void setInput(byte[] buf, int off, int len) {
        // A new buffer is accepted only after the previous one is fully consumed.
        if (this.inputPos < this.inputEnd) {
            throw new IllegalStateException(
                "Old input was not completely processed");
        }

        int end = off + len;

        // If off + len overflows, end drops below off and this throws.
        if ((0 > off) || (off > end) || (end > buf.length)) {
            throw new ArrayIndexOutOfBoundsException();
        }

        this.input = buf;
        this.inputPos = off;
        this.inputEnd = end;
    }

    public final boolean needsInput() {
        return (this.inputEnd == this.inputPos) ? true : false;
    }
}
