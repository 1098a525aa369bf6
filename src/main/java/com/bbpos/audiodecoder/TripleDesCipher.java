/*
 * Encrypts and decrypts bytes with a cipher whose transformation name is built at run time from
 * CipherConfig.algorithmPart, EmvSwipeController.modePart and AudioCommandSender.magicBytes.
 * encryptHex and decryptHex convert hex input with fromHex, run the matching block method and
 * return lowercase hex. Both block methods chain 8-byte blocks by XOR with the preceding
 * ciphertext block, the first against zeros, and return null on a caught exception.
 */
package com.bbpos.audiodecoder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class TripleDesCipher {

	protected static final byte[] defaultKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * An 8-byte key is repeated three times, a 16-byte key K1K2 becomes K1K2K1, and a 24-byte key
	 * is copied as is; any other length copies nothing.
	 */
	private static byte[] expandKey(byte[] key) {
		byte[] expandedKey = new byte[24];
		int i;
		if (key.length == 8) {
			for (i = 0; i < 8; i++) {
				expandedKey[i] = key[i];
				expandedKey[(i + 8)] = key[i];
				expandedKey[(i + 16)] = key[i];
			}
		} else if (key.length == 16) {
			for (i = 0; i < 8; i++) {
				expandedKey[i] = key[i];
				expandedKey[(i + 8)] = key[(i + 8)];
				expandedKey[(i + 16)] = key[i];
			}
		} else if (key.length == 24) {
			for (i = 0; i < 24; i++) {
				expandedKey[i] = key[i];
			}
		}
		return expandedKey;
	}

	/**
	 * Two lowercase hex digits per byte, high nibble first; for example, 0x0A gives "0a".
	 */
	private static String toHex(byte[] data) {
		String result = "";
		for (int i = 0; i < data.length; i++) {
			result = result + Integer.toString(data[i] >> 4 & 0xF, 16);
			result = result + Integer.toString(data[i] & 0xF, 16);
		}
		return result;
	}

	/**
	 * Expects an even-length string, since each pair of characters is parsed as one byte.
	 */
	private static byte[] fromHex(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < hex.length(); i += 2) {
			result[(i / 2)] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
		}
		return result;
	}

	protected static String encryptHex(String text, String hexKey) {
		return toHex(encryptBlocks(fromHex(text), fromHex(hexKey)));
	}

	protected static String decryptHex(String text, String hexKey) {
		return toHex(decryptBlocks(fromHex(text), fromHex(hexKey)));
	}

	private static byte[] encryptBlocks(byte[] cleartext, byte[] key) {
		byte[] fullAlgorithm = new byte[21];
		System.arraycopy(CipherConfig.algorithmPart, 0, fullAlgorithm, 0, CipherConfig.algorithmPart.length);
		System.arraycopy(EmvSwipeController.modePart, 0, fullAlgorithm, CipherConfig.algorithmPart.length, EmvSwipeController.modePart.length);
		System.arraycopy(AudioCommandSender.magicBytes, 0, fullAlgorithm, CipherConfig.algorithmPart.length + EmvSwipeController.modePart.length, AudioCommandSender.magicBytes.length);
		byte[] keyAlgorithm = new byte[7];
		// The key algorithm name comes from the first six bytes of algorithmPart.
		System.arraycopy(CipherConfig.algorithmPart, 0, keyAlgorithm, 0, keyAlgorithm.length - 1);
		SecretKeySpec skeySpec = new SecretKeySpec(expandKey(key), new String(keyAlgorithm));
		try {
			Cipher encCipher = Cipher.getInstance(new String(fullAlgorithm));
			encCipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encData = new byte[cleartext.length];
			byte[] input = new byte[8];
			byte[] encBlock = new byte[8];
			// Reads eight bytes per step, so a length that is not a multiple of 8 runs past the
			// array, which the catch turns into a null result.
			for (int i = 0; i < cleartext.length; i += 8) {
				for (int j = 0; j < 8; j++) {
					input[j] = ((byte) (cleartext[(i + j)] ^ encBlock[j]));
				}
				encBlock = encCipher.doFinal(input);
				for (int j = 0; j < 8; j++) {
					encData[(i + j)] = encBlock[j];
				}
			}
			return encData;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected static byte[] decryptBlocks(byte[] ciphertext, byte[] key) {
		byte[] fullAlgorithm = new byte[21];
		System.arraycopy(CipherConfig.algorithmPart, 0, fullAlgorithm, 0, CipherConfig.algorithmPart.length);
		System.arraycopy(EmvSwipeController.modePart, 0, fullAlgorithm, CipherConfig.algorithmPart.length, EmvSwipeController.modePart.length);
		System.arraycopy(AudioCommandSender.magicBytes, 0, fullAlgorithm, CipherConfig.algorithmPart.length + EmvSwipeController.modePart.length, AudioCommandSender.magicBytes.length);

		byte[] keyAlgorithm = new byte[7];
		System.arraycopy(CipherConfig.algorithmPart, 0, keyAlgorithm, 0, keyAlgorithm.length - 1);
		SecretKeySpec skeySpec = new SecretKeySpec(expandKey(key), new String(keyAlgorithm));
		try {
			Cipher decCipher = Cipher.getInstance(new String(fullAlgorithm));
			decCipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] decrypted = decCipher.doFinal(ciphertext);
			// The whole input is decrypted in one call; then, from byte 8 on, each byte is XORed
			// with the ciphertext byte eight positions earlier, undoing the chaining that
			// encryptBlocks applies.
			for (int i = 8; i < decrypted.length; i++) {
				decrypted[i] = ((byte) (decrypted[i] ^ ciphertext[(i - 8)]));
			}
			return decrypted;
		} catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
		}
		return null;
	}

}
