/*
 * Inflates a raw Deflate or Deflate64 stream held whole in memory into an array whose size the
 * caller gives. readBits and decodeSymbol read the input least significant bit first through the
 * static cursor inputPos, bitBuffer and bitCount, which inflate resets on each call.
 * buildHuffmanTree packs code lengths into a child table that decodeSymbol walks, and
 * readCodeLengths expands the run-length coded lengths of dynamic blocks.
 */
package app.filebrowser;

public final class DeflateDecoder
{

	private static final int[] extraLengthBits =
	{
		 0,  0,  0,  0,  0,  0,  0,  0,  1,  1,  1,  1,  2,  2,  2,  2,
		 3,  3,  3,  3,  4,  4,  4,  4,  5,  5,  5,  5,  0, 99, 99
	};
	
	private static final int[] lengthBase =
	{
		  3,   4,   5,   6,   7,   8,   9,  10,  11,  13,  15,  17,  19,  23,  27,  31,
		 35,  43,  51,  59,  67,  83,  99, 115, 131, 163, 195, 227, 258,   0,   0
	};

	private static final int[] distanceExtraBits =
	{
		  0,   0,   0,   0,   1,   1,   2,   2,   3,   3,   4,   4,   5,   5,   6,   6,
		  7,   7,   8,   8,   9,   9,  10,  10,  11,  11,  12,  12,  13,  13,  14,  14
	};
	
	private static final int[] distanceBase =
	{
		   1,    2,    3,    4,    5,    7,    9,   13,   17,   25,   33,   49,   65,   97,  129,  193,
		 257,  385,  513,  769, 1025, 1537, 2049, 3073, 4097, 6145, 8193,12289,16385,24577,32769,49153
	};

	private static final int[] codeLengthOrder =
	{
		16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15
	};
	
	private static int inputPos;
	
	/**
	 * bitBuffer holds the current input byte and bitCount how many of its bits are used; 0 means
	 * the next read loads a fresh byte.
	 */
	private static int bitBuffer;
	private static int bitCount;
	
	public static byte[] inflate(byte[] compressedData, int decompressedSize, boolean deflate64)
	{
		// Deflate64: length code 285 is 3 plus 16 extra bits, and the distance codes 30 and 31
		// reach back 64 KB; set on every call, so that plain Deflate gets 258 back
		lengthBase[28] = deflate64 ? 3 : 258;
		extraLengthBits[28] = deflate64 ? 16 : 0;
		
		bitCount = 0;
		bitBuffer = 0;
		inputPos = 0;
		
		byte[] decompressedData = new byte[decompressedSize];
		int outputPos = 0;
		
		int last, type;
		
		do
		{
			last = readBits(compressedData, 1);
			
			if ((type = readBits(compressedData, 2)) == 0)
			{
				// A stored block starts on a byte boundary, so the rest of the current byte is
				// dropped; the second 16-bit field, the complement of the length, is read and
				// ignored.
				bitCount = 0;
				
				int length = readBits(compressedData, 16); readBits(compressedData, 16);
				
				System.arraycopy(compressedData, inputPos, decompressedData, outputPos, length);
				inputPos += length;
				outputPos += length;
			}
			else
			{
				int[] literalLengthTree, distanceTree;
				if (type == 2)
				{
					// Dynamic header: counts of literal/length codes (257 to 288), distance codes
					// (1 to 32) and code-length codes (4 to 19).
					int hlit = readBits(compressedData, 5) + 257;
					int hdist = readBits(compressedData, 5) + 1;
					int hclen = readBits(compressedData, 4) + 4;
					
					byte[] codeLengthTable = new byte[19];
					
					for (int i = 0; i < hclen; i++)
					{
						codeLengthTable[codeLengthOrder[i]] = (byte) readBits(compressedData, 3);
					}

					int[] codeLengthTree = buildHuffmanTree(codeLengthTable, 18);
					// one run of lengths: a repeat may cross from the literal/length codes into the
					// distance codes
					byte[] lengths = readCodeLengths(compressedData, codeLengthTree, hlit + hdist);
					byte[] literalLengths = new byte[hlit], distanceLengths = new byte[hdist];
					System.arraycopy(lengths, 0, literalLengths, 0, hlit);
					System.arraycopy(lengths, hlit, distanceLengths, 0, hdist);
					literalLengthTree = buildHuffmanTree(literalLengths, hlit - 1);
					distanceTree = buildHuffmanTree(distanceLengths, hdist - 1);
				}
				else
				{
					byte[] litCodeLengths = new byte[288];
					for (int i = 0; i < 144; i++)
					{
						litCodeLengths[i] = 8;
					}

					for (int i = 144; i < 256; i++)
					{
						litCodeLengths[i] = 9;
					}

					for (int i = 256; i < 280; i++)
					{
						litCodeLengths[i] = 7;
					}

					for (int i = 280; i < 288; i++)
					{
						litCodeLengths[i] = 8;
					}

					literalLengthTree = buildHuffmanTree(litCodeLengths, 287);

					byte[] distCodeLengths = new byte[32];
					for (int i = 0; i < 32; i++)
					{
						distCodeLengths[i] = 5;
					}

					distanceTree = buildHuffmanTree(distCodeLengths, 31);
				}
					
				int symbol;
				// Symbol 256 ends the block; below it is a literal byte, and above it is a length
				// code followed by a distance code.
				while ((symbol = decodeSymbol(compressedData, literalLengthTree)) != 256)
				{
					if (symbol > 256)
					{
						symbol -= 257;
						int length = lengthBase[symbol], extra;
						if ((extra = extraLengthBits[symbol]) > 0) length += readBits(compressedData, extra);
						int symbolDistance = decodeSymbol(compressedData, distanceTree);
						int distance = distanceBase[symbolDistance];
						if ((extra = distanceExtraBits[symbolDistance]) > 0) distance += readBits(compressedData, extra);

						int offset = outputPos - distance;

						// A copy may overlap its own output when distance is under length. The
						// bytes from offset repeat every distance bytes, so each pass copies a
						// whole period and then doubles it: distance 1 and length 5 copy 1, then
						// 2, then the last 2.
						while (distance < length)
						{
							System.arraycopy(decompressedData, offset, decompressedData, outputPos, distance);
							outputPos += distance;
							length -= distance;
							distance <<= 1;
						}

						System.arraycopy(decompressedData, offset, decompressedData, outputPos, length);
						outputPos += length;
					}
					else
					{
						decompressedData[outputPos++] = (byte) symbol;
					}
				}
			}
		}
		while (last == 0);

		return decompressedData;
	}
	
	private static int readBits(byte[] buffer, int count)
	{
		// Starts from the rest of the current byte, or a fresh one when bitCount is 0, and adds
		// whole bytes above it until count bits are there: bitCount 5 and count 5 take 3 old bits
		// and 2 new, leaving bitCount at 2.
		int value = (bitCount == 0) ? (bitBuffer = buffer[inputPos++] & 0xff) : bitBuffer >> bitCount;

		int offset = 8 - bitCount;

		while (offset < count)
		{
			bitBuffer = buffer[inputPos++] & 0xff;
			value |= bitBuffer << offset;
			offset += 8;
		}
		bitCount = (bitCount + count) & 7;
		return value & ((1 << count) - 1);
	}
	
	/**
	 * Builds canonical Huffman codes from lengths as Deflate defines them: nextCode holds the
	 * first code of each length, and codes of one length go to symbols in increasing order.
	 */
	private static int[] buildHuffmanTree(byte[] lengths, int maxSymbol)
	{
		int[] tree, count = new int[17];

		for (int i = 0; i < lengths.length; i++)
		{
			count[lengths[i]]++;
		}

		int code = 0;
		count[0] = 0;

		int nextCode[] = new int[17];
		for (int bits = 1; bits <= 16; bits++)
		{
			code += count[bits - 1];
			code <<= 1;
			nextCode[bits] = code;
		}

		tree = new int[2 * (maxSymbol + 1) + 14];

		int nodes = 1;
		int length, node, next;

		for (int i = 0; i <= maxSymbol; i++)
		{
			if ((length = lengths[i]) == 0) continue;

			code = nextCode[length]++;
			node = 0;

			for (length--; length >= 0; length--)
			{
				// Each internal node keeps its 0 child's index in the upper 16 bits and its 1
				// child's in the lower 16. Node 0 is the root and never a child, so 0 means no
				// child yet, and code bits are taken from the most significant.
				if ((code & (1 << length)) == 0)
				{
					if ((next = (tree[node] >> 16)) == 0)
					{
						tree[node] |= (nodes << 16);
						node = nodes++;
					}
					else
					{
						node = next;
					}
				}
				else
				{
					if ((next = (tree[node] & 0xffff)) == 0)
					{
						tree[node] |= (nodes);
						node = nodes++;
					}
					else
					{
						node = next;
					}
				}
			}
			tree[node] = 0x80000000 | i;
		}
		return tree;
	}

	private static int decodeSymbol(byte[] buffer, int[] tree)
	{
		int n = tree[0];

		while (n >= 0)
		{
			if (bitCount == 0) bitBuffer = buffer[inputPos++] & 0xff;
			// Takes one bit, least significant first, and follows the 0 or 1 child; Huffman codes
			// are packed most significant bit first, so this order matches them.
			n = (bitBuffer & (1 << bitCount)) == 0 ? tree[n >> 16] : tree[n & 0xffff];
			bitCount = (bitCount + 1) & 7;
		}
		return (n & 0xffff);
	}
	
	private static byte[] readCodeLengths(byte[] buffer, int[] codeLengthTree, int count)
    {
        byte[] data = new byte[count];

        int i = 0, symbol, times, value = 0;
		
        while (i < count)
        {
			// 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros and 18 writes
			// 11 to 138 zeros; value remembers the last length written for the next 16.
			if ((symbol = decodeSymbol(buffer, codeLengthTree)) >= 16)
            {
				if (symbol == 16)
				{
					times = 3 + readBits(buffer, 2);
					symbol = value;
				}
				else
				{
					if (symbol == 17) times = 3 + readBits(buffer, 3);
					else times = 11 + readBits(buffer, 7);
					symbol = 0;
				}
				while (times-- > 0) data[i++] = (byte) symbol;
            }
            else
            {
				data[i++] = (byte) symbol;
            }
			value = symbol;
        }

        return data;
    }
}
