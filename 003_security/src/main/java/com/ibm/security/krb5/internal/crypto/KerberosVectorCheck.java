/*
 * Checks the output of NFold against known byte arrays. For each index i it folds names[i] to
 * keySizes[i] and compares the result byte for byte with expected[i]. It prints one line per
 * vector, plus a hex dump of the expected bytes when a vector does not match, and prints a final
 * line only if no vector failed. The three arrays are parallel: the constructor requires all three
 * to be non-null and of equal length.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;

import java.util.Arrays;

class KerberosVectorCheck {
	
	String[] names;
	byte[][] expected;
	int[] keySizes;
	
	/**
	 * Both checks run before any field is set, so a rejected call leaves no partly built object;
	 * verify relies on the equal lengths to index all three arrays with one counter.
	 */
	KerberosVectorCheck(String[] names, byte[][]expected, int[] keySizes) {
		if (names == null || expected == null || keySizes == null) {
			throw new IllegalArgumentException(decode(""));
		}
		if ( (names.length != expected.length) ||
			 (names.length != keySizes.length)) {
			throw new IllegalArgumentException(decode(""));
	    }
		this.names = names;
		this.expected = expected;
		this.keySizes = keySizes;
	}
		
	void verify() {
		boolean fail;
		// Stays false only if every vector in the loop matched.
		fail = false;
		
		for (int i = 0; i < names.length; i++) {
			System.out.println(decode(""));
			
			
		
			NFold fold = new NFold(names[i]);
			// The result length comes from keySizes[i], so a wrong size gives an array that cannot
			// equal expected[i], because Arrays.equals compares lengths too.
			byte[] folded = fold.nFold(keySizes[i]);
			if (!Arrays.equals(folded, expected[i])) {
				fail = true;
				
				// Print out the expected value
				System.out.println(decode("") + new HexDumpEncoder().encodeBuffer(expected[i]));
				
				System.out.println(decode(""));
			}
			else {
				System.out.println(decode(""));
			}
		
		}
		if (!fail) {
			System.out.println(decode(""));
		}
	}
			
		
	public static void main(String[] args) throws Exception {
		
		
		String nm[] = {
				
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode("")
		};
		
		byte[][] derived = {
				
		};
		
		int[] ekeysizes = {
				
		};
	
		// The constructor validates the three arrays before verify runs over them.
		KerberosVectorCheck check = new KerberosVectorCheck(nm,derived,ekeysizes);
		check.verify();
	}
	
	// Deobfuscates an embedded string.
	private static String decode(String ss) {
		// Each character is XORed with one of five values picked by its position modulo 5;
		// applying the same routine twice returns the input.
		char[] cc = ss.toCharArray();
		final int ccLen = cc.length;
		for (int jj=0, kk=0; kk < ccLen; kk++) {
			switch (kk % 5) {
				case 0: jj = 15; break;
				case 1: jj = 72; break;
				case 2: jj = 34; break;
				case 3: jj = 30; break;
				default: jj = 14; break;
			}
			cc[kk] ^= jj;
		}
		return new String(cc);
	}

}
