/*
 * Holds the running MD5 context: four chaining words starting at the standard MD5 initial values,
 * a 64-bit bit count stored as two ints, and a 64-byte input buffer.
 */
package de.norlalin.sys4.lib;

class Md5State
{
	public Md5State()
	{
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		
		this.bitCount[0] = this.bitCount[1] = 0;
	}
	
	byte[]                      buffer = new byte[64];
	int[]                       bitCount = new int[2];
	int[]                       state = new int[4];
}
