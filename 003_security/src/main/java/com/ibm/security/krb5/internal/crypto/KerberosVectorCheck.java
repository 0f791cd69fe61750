package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;

import java.util.Arrays;

class KerberosVectorCheck {
	
	String[] names;
	byte[][] expected;
	int[] etypes;
	
	KerberosVectorCheck(String[] str1, byte[][]b1, int[] i1) {
		if (str1 == null || b1 == null || i1 == null) {
			throw new IllegalArgumentException(decode(""));
		}
		if ( (str1.length != b1.length) ||
			 (str1.length != i1.length)) {
			throw new IllegalArgumentException(decode(""));
	    }
		names = str1;
		expected = b1;
		etypes = i1;
	}
		
	void verify() {
		boolean fail;
		fail = false;
		
		for (int i = 0; i < names.length; i++) {
			System.out.println(decode(""));
			
			
		
			NFold n1 = new NFold(names[i]);
			byte[] b1 = n1.nFold(etypes[i]);
			if (!Arrays.equals(b1, expected[i])) {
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
	
		KerberosVectorCheck v1 = new KerberosVectorCheck(nm,derived,ekeysizes);
		v1.verify();
	}
	
	// Deobfuscates an embedded string.
	private static String decode(String ss) {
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
