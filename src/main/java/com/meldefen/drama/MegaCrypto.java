/*
 * Applies AES to MEGA's base64url keys and data: unwrapping node keys with a folder key,
 * decrypting the attribute block, decrypting file data from any 16-byte-aligned offset, and
 * recomputing the chunked CBC-MAC of a downloaded file. A 32-byte file key folds into a 16-byte
 * AES key by XORing its halves. Bytes 16–23 are the nonce behind both the CTR counter and the MAC
 * IV, and bytes 24–31 are the expected MAC.
 */
package com.meldefen.drama;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MegaCrypto {
  /**
   * The URL-safe decoder accepts input without padding and throws IllegalArgumentException on
   * characters outside its alphabet.
   */
  public static byte[] decode(String value) {
    return Base64.getUrlDecoder().decode(value);
  }

  /**
   * Byte i is key[i] XOR key[i+16]: 0x0F and 0xF0 give 0xFF.
   */
  public static byte[] aesKey(byte[] fileKey) {
    if (fileKey.length != 32) throw new IllegalArgumentException("Invalid file key");
    var result = new byte[16];
    for (int i = 0; i < result.length; i++) result[i] = (byte) (fileKey[i] ^ fileKey[i + 16]);
    return result;
  }

  /**
   * A null iv selects initialisation without parameters, as ECB needs.
   */
  static Cipher cipher(String transform, int mode, byte[] key, byte[] iv) throws Exception {
    var cipher = Cipher.getInstance(transform);
    if (iv == null) cipher.init(mode, new SecretKeySpec(key, "AES"));
    else cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return cipher;
  }

  /**
   * Decrypts the two 16-byte blocks independently. A wrong folder key still succeeds and returns
   * unusable bytes.
   */
  public static byte[] folderKey(byte[] encrypted, byte[] folderKey) throws Exception {
    if (folderKey.length != 16 || encrypted.length != 32) throw new IOException("Invalid public folder key");
    return cipher("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, folderKey, null).doFinal(encrypted);
  }

  /**
   * CBC with a zero IV needs a decoded length that is a multiple of 16. The text stops at the
   * first zero byte and must start with "MEGA{"; the JSON from "{" onward is returned.
   */
  public static String attributes(String encoded, byte[] fileKey) throws Exception {
    var payload = cipher("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, aesKey(fileKey), new byte[16])
        .doFinal(decode(encoded));
    int end = 0;
    while (end < payload.length && payload[end] != 0) end++;
    var text = new String(payload, 0, end, StandardCharsets.UTF_8);
    if (!text.startsWith("MEGA{")) throw new IOException("Invalid file attributes");
    return text.substring(4);
  }

  /**
   * The counter is the nonce followed by the big-endian block index, so offset 4,194,304 starts at
   * block 262,144. Any aligned range therefore decrypts on its own.
   */
  public static byte[] decrypt(byte[] encrypted, byte[] fileKey, long offset) throws Exception {
    if (offset < 0 || offset % 16 != 0) throw new IllegalArgumentException("Unaligned download offset");
    var counter = new byte[16];
    System.arraycopy(fileKey, 16, counter, 0, 8);
    ByteBuffer.wrap(counter).putLong(8, offset / 16);
    return cipher("AES/CTR/NoPadding", Cipher.DECRYPT_MODE, aesKey(fileKey), counter).doFinal(encrypted);
  }

  /**
   * Chunk sizes run 128 KiB, 256 KiB, up to 1 MiB, then stay at 1 MiB. Each chunk is zero-padded
   * and CBC-encrypted under IV nonce‖nonce, and its last block is XORed into the state, which is
   * then ECB-encrypted. The interrupt check runs between chunks.
   */
  public static byte[] mac(InputStream input, long size, byte[] fileKey) throws Exception {
    byte[] iv = new byte[16];
    System.arraycopy(fileKey, 16, iv, 0, 8);
    System.arraycopy(fileKey, 16, iv, 8, 8);
    byte[] state = new byte[16];
    byte[] key = aesKey(fileKey);
    var ecb = cipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null);
    int chunk = 128 * 1024;
    while (!Thread.currentThread().isInterrupted()) {
      int used = (int) Math.min(size, chunk);
      int padded = (used + 15) / 16 * 16;
      var bytes = new byte[padded];
      for (int total = 0; total < used; ) {
        int read = input.read(bytes, total, used - total);
        if (read < 0) throw new EOFException("Incomplete video");
        total += read;
      }
      // used is 0 only for an empty file, where the IV itself stands in as the block.
      byte[] encrypted = used > 0
          ? cipher("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, iv).doFinal(bytes)
          : iv;
      var block = Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);
      for (int i = 0; i < 16; i++) state[i] ^= block[i];
      state = ecb.doFinal(state);
      size -= used;
      // The chunk that reaches the end of the file is the last one.
      if (size == 0) {
        // Folds the 16-byte state to 8 bytes by XORing words 0 with 1 and 2 with 3.
        var result = new byte[8];
        for (int i = 0; i < 4; i++) {
          result[i] = (byte) (state[i] ^ state[i + 4]);
          result[i + 4] = (byte) (state[i + 8] ^ state[i + 12]);
        }
        return result;
      }
      chunk = Math.min(1024 * 1024, chunk + 128 * 1024);
    }
    throw new InterruptedIOException("Verification paused");
  }

  /**
   * Reads the whole file from disk and compares the computed MAC against key bytes 24–31,
   * returning false on mismatch.
   */
  public static boolean verify(File file, byte[] fileKey) throws Exception {
    try (var input = new BufferedInputStream(new FileInputStream(file))) {
      var actual = mac(input, file.length(), fileKey);
      return MessageDigest.isEqual(actual, Arrays.copyOfRange(fileKey, 24, 32));
    }
  }
}
