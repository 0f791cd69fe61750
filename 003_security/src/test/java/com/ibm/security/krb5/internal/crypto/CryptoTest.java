/*
 * Tests the Kerberos encryption and checksum layer against RFC 3961 vectors and against Apache
 * Kerby. The DES etypes 1 and 3 are run through EncryptedData in both directions, with checks that
 * a wrong key or one flipped cipher bit fails with code 31 and that Kerby decrypts our output and
 * we decrypt Kerby's. Etypes 16, 23 and 24 must fail with KrbCryptoException, 17 must be refused
 * at lookup, and DES string-to-key, parity, n-fold and CRC-32 must match fixed vectors. derMessage
 * supplies DER plaintext so that reset() can cut the block padding after decryption, and desKey
 * derives keys from a password with the salt "TEST.REALMuser".
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.util.Arrays;
import java.util.HexFormat;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.junit.Test;

/**
 * The encryption and checksum types against RFC 3961 test vectors and
 * against the RFC 3961 implementation of the test KDC (Apache Kerby).
 */
public class CryptoTest {

    /**
     * HexFormat.of() writes lowercase hex with no separators, the form the expected strings use.
     */
    private static final HexFormat HEX = HexFormat.of();

    /** An AS-REP enc-part stand-in: DER, so that reset() trims the padding. */
    private static byte[] derMessage() throws Exception {
        // The octet string's DER length header is what lets reset() find where the message ends
        // inside the padded decrypted block.
        DerOutputStream out = new DerOutputStream();
        out.putOctetString("the ticket's session key and times".getBytes());
        return out.toByteArray();
    }

    private static EncryptionKey desKey(int etype, String password)
            throws Exception {
        // The salt is appended to the password before string-to-key, so both DES etypes get the
        // same key bytes from the same password.
        return new EncryptionKey(etype,
                DesKeyParity.stringToKey(password + "TEST.REALMuser"));
    }

    @Test
    public void encryptedDataDesRoundTripAndWrongKey() throws Exception {
        byte[] plain = derMessage();
        for (int etype : new int[] { 1, 3 }) {
            EncryptionKey key = desKey(etype, "secret");
            EncryptedData sent = new EncryptedData(key, plain, 3);
            assertEquals(etype, sent.getEType());
            // DES output is whole 8-byte blocks, so the cipher length must be a multiple of 8.
            assertEquals(0, sent.getBytes().length % 8);
            // received as the KDC reply is: DER, then decrypt and reset
            EncryptedData got = new EncryptedData(new DerValue(sent.asn1Encode()));
            try {
                got.decrypt(desKey(etype, "wrong"), 3);
                fail("wrong key accepted, etype " + etype);
            } catch (KrbApErrException e) {
                assertEquals(31, e.returnCode()); // KRB_AP_ERR_BAD_INTEGRITY
            }
            // the failed attempt left the cipher text as it was
            byte[] out = got.decrypt(key, 3);
            // decrypt returns the plaintext still padded to the block size; reset(out, true) trims
            // it to the DER length so that it equals plain.
            assertArrayEquals(plain, got.reset(out, true));
            // with a given initial vector, the data is what is encrypted
            byte[] iv = { 1, 2, 3, 4, 5, 6, 7, 8 };
            byte[] ivCipher = new EncryptedData(key, plain, iv).getBytes();
            // The value decrypt returns is not used; decryptedData is then applied to ivCipher,
            // and since the result is still padded, only its first plain.length bytes are
            // compared.
            EncryptionType.forEType(etype).decrypt(ivCipher, key.getBytes(), iv);
            assertArrayEquals(plain, Arrays.copyOf(EncryptionType.forEType(etype).decryptedData(ivCipher), plain.length));
            // a flipped cipher bit fails the checksum
            byte[] bad = sent.getBytes().clone();
            // XOR with 1 flips the lowest bit of the last cipher byte.
            bad[bad.length - 1] ^= 1;
            try {
                new EncryptedData(etype, null, bad).decrypt(key, 3);
                fail("modified cipher text accepted, etype " + etype);
            } catch (KrbApErrException e) {
                assertEquals(31, e.returnCode());
            }
        }
    }

    @Test
    public void desEncryptionMatchesKerby() throws Exception {
        byte[] plain = derMessage();
        for (int etype : new int[] { 1, 3 }) {
            EncryptionKey key = desKey(etype, "secret");
            org.apache.kerby.kerberos.kerb.type.base.EncryptionKey kerbyKey =
                new org.apache.kerby.kerberos.kerb.type.base.EncryptionKey(
                    etype, key.getBytes());
            byte[] ours = new EncryptedData(key, plain, 3).getBytes();
            // Kerby's AS_REP_ENCPART usage is compared with our key usage 3; Kerby's output keeps
            // the padding, so only the prefix is compared.
            byte[] theirs = EncryptionHandler.decrypt(ours, kerbyKey,
                                                      KeyUsage.AS_REP_ENCPART);
            assertArrayEquals(plain, Arrays.copyOf(theirs, plain.length));

            byte[] cipher = EncryptionHandler.encrypt(plain, kerbyKey,
                    KeyUsage.AS_REP_ENCPART).getCipher();
            // Reverse direction: raw Kerby cipher text is wrapped with a null key version and
            // decrypted with our code.
            EncryptedData got = new EncryptedData(etype, null, cipher);
            assertArrayEquals(plain, got.reset(got.decrypt(key, 3), true));
        }
    }

    @Test
    public void des3AndRc4StopAtTheirBlankAlgorithmNames() throws Exception {
        // Each pair is an etype and a key length: 16 with 24 bytes, 23 and 24 with 16 bytes.
        int[][] etypes = { { 16, 24 }, { 23, 16 }, { 24, 16 } };
        for (int[] t : etypes) {
            EncryptionKey key = new EncryptionKey(t[0], new byte[t[1]]);
            try {
                // Encryption must fail with a KrbCryptoException whose message names
                // NoSuchAlgorithmException.
                new EncryptedData(key, new byte[10], 3);
                fail("etype " + t[0] + " encrypted");
            } catch (KrbCryptoException e) {
                assertTrue(e.getMessage(),
                    e.getMessage().contains("NoSuchAlgorithmException"));
            }
            try {
                // Decrypting 48 zero bytes only has to throw KrbCryptoException, whatever its
                // message.
                new EncryptedData(t[0], null, new byte[48]).decrypt(key, 3);
                fail("etype " + t[0] + " decrypted");
            } catch (KrbCryptoException e) {
                // Des3EType and Rc4HmacCrypto wrap every failure
            }
        }
        try {
            EncryptionType.forEType(17);
            fail("aes accepted");
        } catch (KdcErrException e) {
            assertEquals(14, e.returnCode()); // KDC_ERR_ETYPE_NOSUPP
        }
        // Checksum types 12 and -138, with a 24-byte etype 16 key and usage 6, must both throw
        // KrbCryptoException.
        for (int type : new int[] { 12, -138 }) {
            try {
                new Checksum(type, new byte[4], new EncryptionKey(16, new byte[24]), 6);
                fail("checksum type " + type);
            } catch (KrbCryptoException e) {
            }
        }
    }

    @Test
    public void desStringToKeyRfc3961Vectors() throws Exception {
        // Each vector is password, salt and expected key in hex.
        String[][] vectors = {
            { "password", "ATHENA.MIT.EDUraeburn", "cbf6bd5355a3868d" },
            { "potatoe", "WHITEHOUSE.GOVdanny", "df3d32a74fd92a01" },
            { new String(Character.toChars(0x1D11E)), "EXAMPLE.COMpianist",
              "4ffb26bab0cd9413" },
            { "\u00df", "ATHENA.MIT.EDUJuri\u0161i\u0107", "62c81a5232b5e69d" },
            // the intermediate keys of these two are weak keys
            { "11119999", "AAAAAAAA", "984054d0f1a73e31" },
            { "NNNN6666", "FFFFAAAA", "c4bf6b25adf7a4f8" },
        };
        for (String[] v : vectors) {
            // as KeyTab2 calls it, and as EncryptionKey does
            assertEquals(v[2], HEX.formatHex(DesKeyParity.stringToKey(v[0] + v[1])));
            assertEquals(v[2], HEX.formatHex(EncryptionType.stringToKey(v[0], v[1], 3)));
        }
        byte[] key = HEX.parseHex("c01e38688ac86c2e");
        // fixParity sets each byte's low bit so that the byte has an odd number of one bits: c0
        // becomes c1, 1e becomes 1f, 6c becomes 6d and 2e becomes 2f, while 38, 68, 8a and c8,
        // already odd, stay the same.
        DesKeyParity.fixParity(key, 0);
        assertEquals("c11f38688ac86d2f", HEX.formatHex(key));
    }

    @Test
    public void nFoldRfc3961Vectors() {
        Object[][] vectors = {
            { 64, "012345", "be072631276b1955" },
            { 56, "password", "78a07b6caf85fa" },
            { 64, "Rough Consensus, and Running Code", "bb6ed30870b7f0e0" },
            { 168, "password", "59429585e66c284b061919421d2cd1ba90a53a4477" },
            { 192, "MASSACHVSETTS INSTITVTE OF TECHNOLOGY",
              "db3b0d8f0b061e603282b308a50841229ad798fab9540c1b" },
            { 168, "Q", "518a54a215a8452a518a54a215a8452a518a54a215" },
            { 168, "ba", "fb25d531ae8974499f52fd92ea9857c4ba24cf297e" },
            { 64, "kerberos", "6b65726265726f73" },
            { 128, "kerberos", "6b65726265726f737b9b5b2b93132b93" },
            { 168, "kerberos", "8372c236344e5f1550cd0747e15d62ca7a5a3bcea4" },
            { 256, "kerberos", "6b65726265726f737b9b5b2b93132b93"
              + "5c9bdcdad95c9899c4cae4dee6d6cae4" },
        };
        for (Object[] v : vectors) {
            // nFold takes the output length in bytes, so the bit count is divided by 8, e.g. 168
            // gives 21 bytes, 42 hex digits; the input string is the failure message.
            assertEquals((String) v[1], v[2],
                HEX.formatHex(new NFold((String) v[1]).nFold((Integer) v[0] / 8)));
        }
    }

    @Test
    public void checksumTypes() throws Exception {
        // Inputs are hex; "80" and "0080" are expected to give the same sum.
        String[][] crc = {
            { HEX.formatHex("foo".getBytes()), "33bc3273" },
            { HEX.formatHex("test0123456789".getBytes()), "d6883eb8" },
            { "8000", "4b98833b" }, { "0008", "3288db0e" },
            { "0080", "2083b8ed" }, { "80", "2083b8ed" },
            { "80000000", "3bb659ed" }, { "00000001", "96300777" },
        };
        for (String[] v : crc) {
            byte[] sum = CksumType.crc32(HEX.parseHex(v[0]));
            assertEquals(v[0], v[1], HEX.formatHex(sum));
        }
        // Checksum type 7 over "abc" must give this fixed 16-byte digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HEX.formatHex(
            CksumType.forCksumType(7).calculateChecksum("abc".getBytes())));
        try {
            // Checksum type 2 is refused at lookup with code 15, KDC_ERR_SUMTYPE_NOSUPP.
            CksumType.forCksumType(2);
            fail("rsa-md4 accepted");
        } catch (KdcErrException e) {
            assertEquals(15, e.returnCode()); // KDC_ERR_SUMTYPE_NOSUPP
        }
    }

    @Test
    public void blankLiteralDecodersReturnBlank() throws Exception {
        // EncryptedData.xorDecode and KrbException.unscramble read the first
        // character of "" before their mend
        assertEquals("", EncryptedData.encTypeToString(3));
        // With the flag true, the exception's toString must still contain the given message text.
        KrbException e = new KrbException("a message", true);
        assertTrue(e.toString(), e.toString().contains("a message"));
    }
}
