/*
 * Computes the MD5 digest of a string. The constructor feeds the string's bytes to updateState,
 * which buffers partial input in an Md5State and runs transformBlock on each full 64-byte block.
 * finishPadding appends the padding and the 64-bit bit length and yields the 16 digest bytes,
 * which digest returns raw and getHexDigest returns as lowercase hex. Each finishPadding call
 * changes the shared state, and getHexDigest caches its first result.
 */
package de.norlalin.sys4.lib;

public class Md5Digest
{
	Md5State                    state;
	String                      cachedHex = null;

	/**
	 * 64 bytes, a 0x80 followed by zeros; finishPadding feeds a prefix of it so the buffered
	 * length reaches 56 mod 64.
	 */
	byte[] padding = { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			   0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			   0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			   0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			   0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			   0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			   0, 0, 0, 0 };

	public Md5Digest(String aStr)
	{
		state = new Md5State();
		// getBytes uses the platform default charset, so non-ASCII text can hash differently on
		// platforms with different defaults.
		byte[] bin = new byte[aStr.length()];
		bin = aStr.getBytes();
		updateState(state, bin, 0, bin.length);
	}

	/**
	 * Each step returns b + rotateLeft(a + f(b,c,d) + x + t, s), wrapping mod 2^32; here f takes
	 * the bits of c where b has a 1 and the bits of d elsewhere.
	 */
	private int roundF(int a, int b, int c, int d, int x, int s, int t)
	{
		return addUnsigned(rotateLeft(addFour(a, ((b & c) | (~b & d)), x, t), s), b);
	}

	/**
	 * The same step with f taking b where d has a 1 and c elsewhere.
	 */
	private int roundG(int a, int b, int c, int d, int x, int s, int t)
	{
		return addUnsigned(rotateLeft(addFour(a, ((b & d) | (c & ~d)), x, t), s), b);
	}

	/**
	 * The same step with f the bitwise parity of b, c and d.
	 */
	private int roundH(int a, int b, int c, int d, int x, int s, int t)
	{
		return addUnsigned(rotateLeft(addFour(a, (b ^ c ^ d), x, t), s), b);
	}

	/**
	 * The same step with f = c XOR (b OR NOT d).
	 */
	private int roundI(int a, int b, int c, int d, int x, int s, int t)
	{
		return addUnsigned(rotateLeft(addFour(a, (c ^ (b | ~d)), x, t), s), b);
	}

	/**
	 * The unsigned right shift makes the bits pushed out on the left come back in on the right;
	 * for example 0x80000001 rotated by 1 gives 0x00000003. s lies between 4 and 23 in every call
	 * here.
	 */
	private int rotateLeft(int aDesWert, int aUm)
	{
		return (aDesWert << aUm) | (aDesWert >>> (32 - aUm));
	}

	/**
	 * The result is the sum cut to 32 bits, the same as int addition; for example 0xFFFFFFFF plus
	 * 1 gives 0.
	 */
	private int addUnsigned(int aA, int aB)
	{
		return (int)(((long)aA & 0xFFFFFFFF) + ((long)aB & 0xFFFFFFFF) & 0xFFFFFFFF);
	}

	private int addThree(int aA, int aB, int aC)
	{
		return( addUnsigned(addUnsigned(aA, aB), aC));
	}

	private int addFour(int aA, int aB, int aC, int aD)
	{
		return addUnsigned(addThree(aA, aB, aC), aD);
	}

	/**
	 * Runs four rounds of 16 steps over one 64-byte block, read at aOffset as 16 little-endian
	 * words. New variables carry the four working words from step to step, and the final a1, b1,
	 * c1 and d1 are added onto the chaining words.
	 */
	private void transformBlock( Md5State aState, byte aBlock[], int aOffset )
	{
		int a = state.state[0], b = state.state[1], c = state.state[2], d = state.state[3];

		int a1, b1, c1, d1, a2, b2, c2, d2,
		    a3, b3, c3, d3, a4, b4, c4, d4;

		int x[] = bytesToWords( aBlock, 64, aOffset);

		/* Round 1. */
		a1 = roundF(a,  b,  c,  d, x[0],  7, -680876936);
		d1 = roundF(d, a1,  b,  c, x[1], 12, -389564586);
		c1 = roundF(c, d1, a1,  b, x[2], 17, 606105819);
		b1 = roundF(b, c1, d1, a1, x[3], 22, -1044525330);
		a2 = roundF(a1, b1, c1, d1, x[4], 7, -176418897);
		d2 = roundF(d1, a2, b1, c1, x[5], 12, 1200080426);
		c2 = roundF(c1, d2, a2, b1, x[6], 17, -1473231341);
		b2 = roundF(b1, c2, d2, a2, x[7], 22, -45705983);
		a3 = roundF(a2, b2, c2, d2, x[8],  7, 1770035416);
		d3 = roundF(d2, a3, b2, c2, x[9], 12, -1958414417);
		c3 = roundF(c2, d3, a3,  b2, x[10], 17, -42063);
		b3 = roundF(b2, c3, d3, a3, x[11], 22, -1990404162);
		a4 = roundF(a3, b3, c3, d3, x[12], 7, 1804603682);
		d4 = roundF(d3, a4, b3, c3, x[13], 12, -40341101);
		c4 = roundF(c3, d4, a4, b3, x[14], 17, -1502002290);
		b4 = roundF(b3, c4, d4, a4, x[15], 22, 1236535329);
		/* Round 2. */
		a = roundG(a4, b4, c4, d4, x[1], 5, -165796510);
		d = roundG(d4, a, b4, c4, x[6], 9, -1069501632);
		c = roundG(c4, d, a, b4, x[11], 14, 643717713);
		b = roundG(b4, c, d, a, x[0], 20, -373897302);
		a1 = roundG(a, b, c, d, x[5], 5, -701558691);
		d1 = roundG(d, a1, b, c, x[10], 9, 38016083);
		c1 = roundG(c, d1, a1, b, x[15], 14, -660478335);
		b1 = roundG(b, c1, d1, a1, x[4], 20, -405537848);
		a2 = roundG(a1, b1, c1, d1, x[9], 5, 568446438);
		d2 = roundG(d1, a2, b1, c1, x[14], 9, -1019803690);
		c2 = roundG(c1, d2, a2, b1, x[3], 14, -187363961);
		b2 = roundG(b1, c2, d2, a2, x[8], 20, 1163531501);
		a3 = roundG(a2, b2, c2, d2, x[13], 5, -1444681467);
		d3 = roundG(d2, a3, b2, c2, x[2], 9, -51403784);
		c3 = roundG(c2, d3, a3, b2, x[7], 14, 1735328473);
		b3 = roundG(b2, c3, d3, a3, x[12], 20, -1926607734);
		/* Round 3. */
		a4 = roundH(a3, b3, c3, d3, x[5], 4, -378558);
		d4 = roundH(d3, a4, b3, c3, x[8], 11, -2022574463);
		c4 = roundH(c3, d4, a4, b3, x[11], 16, 1839030562);
		b4 = roundH(b3, c4, d4, a4, x[14], 23, -35309556);
		a = roundH(a4, b4, c4, d4, x[1], 4, -1530992060);
		d = roundH(d4, a, b4, c4, x[4], 11, 1272893353);
		c = roundH(c4, d, a, b4, x[7], 16, -155497632);
		b = roundH(b4, c, d, a, x[10], 23, -1094730640);
		a1 = roundH(a, b, c, d, x[13], 4, 681279174);
		d1 = roundH(d, a1, b, c, x[0], 11, -358537222);
		c1 = roundH(c, d1, a1, b, x[3], 16, -722521979);
		b1 = roundH(b, c1, d1, a1, x[6], 23, 76029189);
		a2 = roundH(a1, b1, c1, d1, x[9], 4, -640364487);
		d2 = roundH(d1, a2, b1, c1, x[12], 11, -421815835);
		c2 = roundH(c1, d2, a2, b1, x[15], 16, 530742520);
		b2 = roundH(b1, c2, d2, a2, x[2], 23, -995338651);
		/* Round 4. */
		a3 = roundI(a2, b2, c2, d2, x[0], 6, -198630844);
		d3 = roundI(d2, a3, b2, c2, x[7], 10, 1126891415);
		c3 = roundI(c2, d3, a3, b2, x[14], 15, -1416354905);
		b3 = roundI(b2, c3, d3, a3, x[5], 21, -57434055);
		a4 = roundI(a3, b3, c3, d3, x[12], 6, 1700485571);
		d4 = roundI(d3, a4, b3, c3, x[3], 10, -1894986606);
		c4 = roundI(c3, d4, a4, b3, x[10], 15, -1051523);
		b4 = roundI(b3, c4, d4, a4, x[1], 21, -2054922799);
		a = roundI(a4, b4, c4, d4, x[8], 6, 1873313359);
		d = roundI(d4, a, b4, c4, x[15], 10, -30611744);
		c = roundI(c4, d, a, b4, x[6], 15, -1560198380);
		b = roundI(b4, c, d, a, x[13], 21, 1309151649);
		a1 = roundI(a, b, c, d, x[4], 6, -145523070);
		d1 = roundI(d, a1, b, c, x[11], 10, -1120210379);
		c1 = roundI(c, d1, a1, b, x[2], 15, 718787259);
		b1 = roundI(b, c1, d1, a1, x[9], 21, -343485551);

		state.state[0] += a1;
		state.state[1] += b1;
		state.state[2] += c1;
		state.state[3] += d1;
	}

	/**
	 * Appends aLength bytes starting at aOffset. index counts the bytes already waiting in the
	 * buffer. Those are filled up to 64 and transformed first, then whole blocks come straight
	 * from the input, and the rest is buffered. Example: with 10 bytes buffered and 100 new ones,
	 * 54 fill the buffer, which is transformed; no full block remains, so the last 46 go to
	 * buffer[0..45].
	 */
	private void updateState(Md5State aState, byte aInput[], int aOffset, int aLength)
	{
		int i = 0, index, partLen;

		if(aLength - aOffset > aInput.length)
			aLength = aInput.length - aOffset;
		/* Compute number of bytes mod 64 */
		index = (state.bitCount[0] >>> 3) & 0x3F;

		/* update number of bits */
		if(((aLength << 3) + state.bitCount[0]) < (aLength << 3))
            state.bitCount[1]++;
		// The bit count is a 64-bit number split into two ints, low word first; the shift by 29
		// carries into the high word the bits that <<3 drops from the low word.
		state.bitCount[0] += aLength << 3;
		state.bitCount[1] += (aLength) >>> 29;

		partLen = 64 - index;

		/* transform as many times as possible */
		if(aLength >= partLen)
		{
			for(i = 0; i < partLen; i++)
                state.buffer[i + index] = aInput[i + aOffset];
			transformBlock(state, state.buffer, 0);
		
			for(; (i + 63) < aLength; i += 64)
				transformBlock(state, aInput, i);

			index = 0;
		}
		else
			i = 0;
 		/* buffer remaining input */
		if(i < aLength)
            for(int start = i; i < aLength; i++)
                state.buffer[index + i - start] = aInput[i + aOffset];
	}

	/**
	 * Writes each word low byte first; aOutLen must be a multiple of four and at most four times
	 * the word count.
	 */
	private byte[] wordsToBytes( int[] aWords, int aOutLen )
	{
		byte[] bytes = new byte[aOutLen];

		for(int i = 0, j = 0; j < aOutLen; ++i, j += 4)
		{
			bytes[j]   = (byte)  (aWords[i] & 0xFF);
			bytes[j+1] = (byte) ((aWords[i] >>> 8) & 0xFF);
			bytes[j+2] = (byte) ((aWords[i] >>> 16) & 0xFF);
			bytes[j+3] = (byte) ((aWords[i] >>> 24) & 0xFF);
		}
		return bytes;
	}

	/**
	 * The reverse of wordsToBytes: the bytes 01 02 03 04 become the word 0x04030201.
	 */
	private int[] bytesToWords( byte[] aBytes, int aOutLen, int aSrcPos )
	{
		int aWords[] = new int[aOutLen/4];

		for(int i = 0, j = 0; j < aOutLen; ++i, j += 4)
			aWords[i] = (aBytes[j+aSrcPos] & 0xFF) | ((aBytes[j + 1 + aSrcPos] & 0xFF) << 8) |
				((aBytes[j + 2+ aSrcPos] & 0xFF) << 16) | ((aBytes[j + 3 + aSrcPos] & 0xFF) << 24);
		return aWords;
	}

	private byte[] finishPadding()
	{
		// The length is taken before padding, because updateState adds the padding bytes to
		// bitCount.
		byte[] bits = wordsToBytes(state.bitCount, 8);

		int index = ( state.bitCount[0] >>> 3) & 0x3F;
		// Pads to 56 mod 64 so the 8 length bytes end a block: 10 pending bytes get 46 bytes of
		// padding, and 60 pending bytes get 60, giving 128 bytes and two more blocks.
		int padLen = (index < 56) ? 56 - index : 120 - index;

		updateState( state, padding, 0, padLen );
		updateState( state, bits, 0, 8 );
		return wordsToBytes( state.state, 16 );
	}

	private String encodeHex()
	{
		byte[] bin = finishPadding();

		StringBuffer buff = new StringBuffer( bin.length * 2 );

		for(int i = 0; i < bin.length; ++i)
		{
			// Values below 0x10 get a leading zero so each byte gives two digits; for example 0x0a
			// becomes 0a.
			if((bin[i] & 0xFF) < 0x10)
				buff.append("0");
			buff.append(Long.toString(bin[i] & 0xFF, 16));
		}
		return buff.toString();
	}

	public byte[] digest()
	{
		return finishPadding();
	}

	public String getHexDigest()
	{
		if (this.cachedHex == null)
		{
			this.cachedHex = encodeHex();
		}
		return this.cachedHex;
	}
}
