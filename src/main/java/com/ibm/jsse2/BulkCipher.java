/*
 * Wraps a javax.crypto Cipher to encrypt and decrypt TLS record payloads, either in place inside a
 * byte array or inside a ByteBuffer. create either returns the shared NULL_CIPHER, which passes
 * data through untouched, or builds an instance initialized for one direction. The encrypt and
 * decrypt methods and their buffer forms then split. Block and stream ciphers run through one
 * continuous cipher, adding or stripping padding and, from TLS 1.1 on, a random per-record IV
 * block. The GCM path re-initializes the cipher for every record, using a nonce built from the
 * implicit IV and a fresh 8-byte explicit nonce, and AAD built from a sequence counter. That
 * counter is shared state advanced after each GCM record, so records must pass through an instance
 * in order.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import ibm.security.internal.spec.GCMParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

final class BulkCipher {

  /**
   * Null when debugging is off; every dump and trace below checks it before calling Debug.isOn, so
   * logging costs nothing in that case.
   */
  private static final Debug debug;

  private final ProtocolVersion protocolVersion;
  private final Cipher cipher;
  private final boolean padded;
  private final SecretKey key;
  /**
   * Cipher block size, with 1 folded into 0 by the constructor, so every blockSize != 0 test below
   * means a real block cipher that needs padding and, from TLS 1.1 on, an explicit IV.
   */
  private int blockSize;
  /**
   * Source of the random IV block for each CBC record and of the 8-byte explicit nonce for each
   * GCM record.
   */
  private SecureRandom random;
  /**
   * For GCM its IV is the implicit part of every nonce, and the GCM methods cast it to
   * IvParameterSpec, so a GCM instance needs a non-null IV here.
   */
  private AlgorithmParameterSpec paramSpec;
  /**
   * Created only for GCM at TLS 1.1 or later. It feeds the first 8 bytes of each AAD and is
   * incremented only after a record succeeds, so both peers must see records in the same order.
   */
  private SequenceNumber sequence;

  static final BulkCipher NULL_CIPHER;
  static{
    // Shared pass-through instance with a null cipher: encrypt and decrypt return the input
    // length, the buffer forms just move position to limit, and dispose does nothing.
    NULL_CIPHER = new BulkCipher(); 
  }

  /**
   * Length in bytes of the GCM authentication tag, which matches the 128-bit tag length passed to
   * every GCMParameterSpec here.
   */
  static final int TAG_LENGTH = 16;

  /**
   * Leaves blockSize at 0 and random, paramSpec and sequence null, which is safe only because
   * every operation checks for the null cipher first.
   */
  private BulkCipher() { 
    protocolVersion = ProtocolVersion.NONE;
    cipher = null;
    padded = false;
    key = null;
  }

  private BulkCipher(ProtocolVersion protocolVersion,
      CipherSuite.BulkCipherInfo suite, SecretKey key,
      IvParameterSpec iv, SecureRandom random, boolean encrypt)
      throws NoSuchAlgorithmException {
    try {
      this.protocolVersion = protocolVersion;
      cipher = CryptoUtil.getCipher(suite.transformation);
      this.key = key;
      int cipherMode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
      padded = suite.padded;
      // A caller may pass null to get the default generator from CryptoUtil.
      if (random == null) {
        random = CryptoUtil.getSecureRandom();
      }
      this.random = random;

      // From TLS 1.1 each CBC record carries its own IV as its first block, and decrypt discards
      // that block after decryption. The IV given to init therefore only affects plaintext that is
      // thrown away, so a cached zero IV lets init proceed when none was supplied.
      if (iv == null && suite.ivSize != 0 
          && cipherMode == Cipher.DECRYPT_MODE 
          && protocolVersion.number >= 
            ProtocolVersion.TLS11.number) {
        iv = zeroIv(suite.ivSize);
      }
      this.paramSpec = iv;

      if ( !isGcm(cipher) ) {
        cipher.init(cipherMode, key, iv, random);
        if ( debug != null
            && Debug.isOn(strings[9]) ) {
          System.out.println( strings[12]
              + suite.transformation
              + strings[15]
              + cipher.getProvider() );
        }
      } else {
        // GCM is re-initialized per record; this only primes the cipher
        byte[] additionalAuthenticatedData = {1, 1, 1, 1, 1, 1};
        GCMParameterSpec gcmParams = new GCMParameterSpec(128,
            new byte[]{});
        gcmParams.setAAD(additionalAuthenticatedData, 0,
            additionalAuthenticatedData.length);
        cipher.init(cipherMode, key, gcmParams );
      }

      blockSize = cipher.getBlockSize();
      // Stream ciphers report a block size of 1 or 0; both end up as 0.
      if (blockSize == 1) blockSize = 0;

      // The GCM methods dereference sequence, so a GCM instance below TLS 1.1 would fail on its
      // first record.
      if ( protocolVersion.number >= 
        ProtocolVersion.TLS11.number 
          && isGcm(cipher) ) {
        sequence = new SequenceNumber();
      }
    } catch (NoSuchAlgorithmException e) {
      throw e;
    } catch (Exception e) {
      throw new NoSuchAlgorithmException( strings[33]
          + suite, e );
    } catch (ExceptionInInitializerError e) {
      throw new NoSuchAlgorithmException( strings[33]
          + suite, e );
    }
  }

  /**
   * The allowed check comes first, so a disallowed suite throws even when it is the null suite.
   * The null suite gets the shared instance, and key, iv and random are ignored.
   */
  static BulkCipher create(ProtocolVersion protocolVersion,
      CipherSuite.BulkCipherInfo suite,
      SecretKey key, IvParameterSpec iv, SecureRandom random, boolean encrypt)
      throws NoSuchAlgorithmException {
    if (!suite.allowed) {
      throw new NoSuchAlgorithmException( strings[26]
          + suite);
    } else if (suite == CipherSuite.NULL_BULK_CIPHER) {
      return NULL_CIPHER;
    } else {
      return new BulkCipher(protocolVersion, suite, key, iv, random, encrypt);
    }
  }

  /**
   * Created lazily on the first zeroIv call. It maps an IV length to a shared all-zero
   * IvParameterSpec.
   */
  private static Hashtable<Integer, IvParameterSpec> ivCache;

  /**
   * For example, zeroIv(16) builds one spec of 16 zero bytes, and every later call with 16 returns
   * that same object.
   */
  private static IvParameterSpec zeroIv(int numBytes) {
    if (ivCache == null) {
      ivCache = new Hashtable<Integer, IvParameterSpec>(5);
    }
    IvParameterSpec ivSpec = ivCache.get(numBytes);
    if (ivSpec == null) {
      ivSpec = new IvParameterSpec(new byte[numBytes]);
      ivCache.put(numBytes, ivSpec);
    }
    return ivSpec;
  }

  /**
   * Works in place: buf must have room after pos + contentLen for the IV block and up to one block
   * of padding. Returns the ciphertext length now stored at pos.
   */
  int encrypt(byte[] buf, int pos, int contentLen, byte contentType) {
    if (cipher == null) {
      return contentLen;
    }

    if (isGcm(cipher)) {
      return gcmEncrypt(buf, pos, contentLen, contentType);
    }

    try {
      if (blockSize != 0) {
        if (protocolVersion.number >= 
            ProtocolVersion.TLS11.number) {
          // Worked example with blockSize 16 and contentLen 20 at TLS 1.1 or later: the IV makes
          // 36 bytes, and padding rounds 37 up to 48, adding 12 bytes of value 11.
          byte[] iv = new byte[blockSize];
          random.nextBytes(iv);
          // The content is shifted right by one block before the IV is written in front of it.
          // System.arraycopy copies overlapping ranges correctly.
          System.arraycopy(buf, pos, buf, pos + iv.length, contentLen);
          System.arraycopy(iv, 0, buf, pos, iv.length);
          contentLen += iv.length;
        }
        contentLen = addBlockPadding(buf, pos, contentLen, blockSize);
      }

      if ( debug != null
          && Debug.isOn(strings[4]) ) {
        HexDumpEncoder h = new HexDumpEncoder();
        System.out.println( strings[2]
            + contentLen );
        dumpByteRange(h, buf, pos, contentLen);
      }

      // Input and output are the same region. After padding the length is a whole number of
      // blocks, so the provider must return exactly contentLen bytes, and any other count is
      // treated as a provider error.
      int outLen = cipher.update(buf, pos, contentLen, buf, pos);
      if (outLen != contentLen) {
        throw new RuntimeException( strings[3]
            + cipher.getProvider().getName());
      }
      return outLen;

    } catch (ShortBufferException e) {
      // A too-small output array is reported as an index error rather than a checked exception.
      throw new ArrayIndexOutOfBoundsException(e.toString());
    }
  }

  /**
   * Encrypts the bytes from position to limit in place, growing the limit for the IV and padding,
   * so capacity must allow for that growth. On return the position sits at the end of the
   * ciphertext.
   */
  int encryptBuffer(ByteBuffer buf, Byte contentType) {
    int contentLen = buf.remaining();
    if (cipher == null) {
      // The null cipher only consumes the remaining bytes, so the caller sees them as written.
      buf.position( buf.limit() );
      return contentLen;
    }

    if (isGcm(cipher)) {
      return gcmEncryptBuffer(buf, contentType.byteValue());
    }

    try {
      int pos = buf.position();

      if (blockSize != 0) {
        if (protocolVersion.number >= 
            ProtocolVersion.TLS11.number) {
          byte[] iv = new byte[blockSize];
          random.nextBytes(iv);

          int tmpLim = buf.limit();

          // Array-backed buffers shift the content by one block directly in the backing array,
          // which must be addressed through arrayOffset. Other buffers copy the content out and
          // put it back one block later.
          if (buf.hasArray()) {
            int arrayOffset = buf.arrayOffset();
            byte[] backingArray = buf.array();
            System.arraycopy( backingArray, pos + arrayOffset, backingArray, pos
                + arrayOffset + iv.length, tmpLim - pos );
            buf.limit(tmpLim + iv.length);
          } else {
            byte[] tmpBacking = new byte[tmpLim - pos];
            buf.get(tmpBacking, 0, tmpLim - pos);
            buf.position(pos + iv.length);
            buf.limit(tmpLim + iv.length);
            buf.put(tmpBacking);
          }
          // The IV is written at the record start, and the position is rewound so the padding step
          // sees IV plus content as its remaining bytes.
          buf.position(pos);
          buf.put(iv);
          buf.position(pos);
        }
        contentLen = addBlockPaddingBuffer(buf, blockSize);
        // addBlockPaddingBuffer leaves position equal to limit, so the position is rewound to the
        // record start for the dump and the update.
        buf.position(pos);
      }

      if ( debug != null
          && Debug.isOn(strings[4]) ) {
        HexDumpEncoder h = new HexDumpEncoder();
        System.out.println( strings[2]
            + contentLen);
        dumpBuffer(h, buf);
        // The position is rewound so encryption starts at the record start whatever the hex dump
        // did to it.
        buf.position(pos);
      }

      // The duplicate shares content but has its own position. The cipher reads through it while
      // writing into buf over the same bytes, and both positions must advance by the same amount.
      ByteBuffer inputCopy = buf.duplicate();
      int outLen = cipher.update(inputCopy, buf);

      if (buf.position() != inputCopy.position()) {
        throw new RuntimeException( strings[5]);
      }

      if (outLen != contentLen) {
        throw new RuntimeException( strings[3]
            + cipher.getProvider().getName());
      }
      return outLen;

    } catch (ShortBufferException e) {
      RuntimeException rte = new RuntimeException(e.toString());
      rte.initCause(e);
      throw rte;
    }
  }

  /**
   * Replaces the remaining plaintext with an 8-byte explicit nonce, then the ciphertext, then a
   * 16-byte tag. For example, 100 bytes become 124, so capacity must allow the limit to grow by
   * 24. The position ends at the new limit.
   */
  int gcmEncryptBuffer(ByteBuffer buf, byte contentType) {
    int initPos = buf.position();
    int bufLen = buf.remaining();
    int initLim = buf.limit();

    byte[] explicitNonce = new byte[8];
    random.nextBytes(explicitNonce);

    // The AAD uses the plaintext length and the sequence value before this record's increment.
    byte[] aad = buildAad(sequence.toByteArray(), contentType, bufLen);
    byte[] nonce = buildNonce(((IvParameterSpec) paramSpec).getIV(),
        explicitNonce);

    // The plaintext is copied out because the output is longer than the input and overwrites it.
    byte[] input = new byte[initLim - initPos];
    for (int i = 0; i < input.length; i++) {
      input[i] = buf.get(initPos + i);
    }

    if ( debug != null
        && Debug.isOn(strings[4]) ) {
      HexDumpEncoder h = new HexDumpEncoder();
      System.out.println(strings[23]);
      dumpBytes(h, nonce);
      System.out.println(strings[25]);
      dumpBytes(h, aad);
      System.out.println(strings[22] + bufLen);
      dumpBytes(h, input);
    }

    byte[] encryptedRecord = new byte[initLim
        - initPos + TAG_LENGTH];
    GCMParameterSpec gcmParams = new GCMParameterSpec(128, nonce);
    gcmParams.setAAD(aad, 0, aad.length);
    try {
      cipher.init( Cipher.ENCRYPT_MODE,
          key, gcmParams );
      cipher.doFinal(input, 0, input.length, encryptedRecord, 0);

      if ( debug != null
          && Debug.isOn(strings[4]) ) {
        HexDumpEncoder h = new HexDumpEncoder();
        System.out.println(strings[24]);
        dumpBytes(h, encryptedRecord);
      }
    } catch (Exception e) {
      // Any init or doFinal failure becomes an unchecked exception before the buffer or sequence
      // is touched.
      throw new RuntimeException( strings[20]
          + e.getMessage() );
    }

    int recordLen = encryptedRecord.length + explicitNonce.length;
    byte[] outBuf = new byte[recordLen];
    System.arraycopy(explicitNonce, 0, outBuf, 0, explicitNonce.length);
    System.arraycopy( encryptedRecord, 0, outBuf, explicitNonce.length,
        encryptedRecord.length );

    // The sequence is incremented only after a successful encryption, so a failed record does not
    // advance it.
    sequence.increment();

    int finalLim = initPos + recordLen;
    buf.limit(finalLim);
    buf.position(initPos);
    buf.put(outBuf, 0, recordLen);
    buf.position(finalLim);

    return recordLen;
  }

  /**
   * Decrypts in place and returns the plaintext length at pos. cipherOverhead is the number of
   * bytes, such as a MAC, that must still remain once the padding is removed.
   */
  int decrypt(byte[] buf, int pos, int contentLen, int cipherOverhead,
      byte contentType) throws BadPaddingException {
    if (cipher == null) {
      return contentLen;
    }

    if (isGcm(cipher)) {
      return gcmDecrypt(buf, pos, contentLen, contentType);
    }

    try {
      int outLen = cipher.update(buf, pos, contentLen, buf, pos);
      if (outLen != contentLen) {
        throw new RuntimeException( strings[3]
            + cipher.getProvider().getName());
      }

      if ( debug != null
          && Debug.isOn(strings[4]) ) {
        HexDumpEncoder h = new HexDumpEncoder();
        dumpByteRange(h, buf, pos, outLen);
      }

      // Worked example with blockSize 16, 48 decrypted bytes and a last byte of 11: 12 bytes of
      // padding are removed to leave 36, and from TLS 1.1 the leading IV block is removed too,
      // leaving 20.
      if (blockSize != 0) {
        outLen = checkPadding( buf, pos, outLen, cipherOverhead, blockSize,
            protocolVersion );

        if (protocolVersion.number >= 
            ProtocolVersion.TLS11.number) {
          // A result shorter than one block cannot hold the explicit IV, so it is rejected as bad
          // padding.
          if (outLen < blockSize) {
            throw new BadPaddingException( strings[27]);
          }
          System.arraycopy( buf, pos + blockSize, buf, pos,
              outLen - blockSize );
          outLen -= blockSize;
        }
      }

      return outLen;
    } catch (ShortBufferException e) {
      throw new ArrayIndexOutOfBoundsException(e.toString());
    }
  }

  /**
   * Same steps as decrypt, but on position to limit. On every path the buffer ends with position
   * equal to limit at the end of the plaintext, which starts at the original position.
   */
  int decryptBuffer(ByteBuffer buf, int cipherOverhead, byte contentType)
      throws BadPaddingException {
    int contentLen = buf.remaining();
    if (cipher == null) {
      buf.position( buf.limit() );
      return contentLen;
    }

    if (isGcm(cipher)) {
      return gcmDecryptBuffer(buf, contentType);
    }

    try {
      int pos = buf.position();

      ByteBuffer inputCopy = buf.duplicate();
      // The duplicate supplies input while buf receives output over the same bytes, which leaves
      // buf's position at the old limit.
      int outLen = cipher.update(inputCopy, buf);

      if (outLen != contentLen) {
        throw new RuntimeException( strings[3]
            + cipher.getProvider().getName());
      }

      if ( debug != null
          && Debug.isOn(strings[4]) ) {
        try {
          HexDumpEncoder h = new HexDumpEncoder();
          System.out.println(strings[28] + outLen);
          ByteArrayOutputStream outS = new ByteArrayOutputStream();
          // Dumping through a duplicate starting at pos leaves buf's own position untouched.
          h.encodeBuffer(buf.duplicate().position(pos), outS);
          System.out.println( outS.toString(strings[0]) );
        } catch (IOException ioe) {
        }
      }

      if (blockSize != 0) {
        // Rewinding lets the padding check see the whole decrypted record. The check then sets
        // both position and limit to the end of the unpadded data.
        buf.position(pos);
        outLen = checkPaddingBuffer( buf, cipherOverhead, blockSize,
            protocolVersion );

        if (protocolVersion.number >= 
            ProtocolVersion.TLS11.number) {
          if (outLen < blockSize) {
            throw new BadPaddingException( strings[27]);
          }

          int tmpLim = buf.limit();

          // Removes the leading IV block by shifting the rest left, either directly in the backing
          // array or through a temporary copy, and then shrinks the limit by one block.
          if (buf.hasArray()) {
            int arrayOffset = buf.arrayOffset();
            byte[] backingArray = buf.array();
            System.arraycopy( backingArray, pos + arrayOffset + blockSize,
                backingArray, pos + arrayOffset, tmpLim - pos - blockSize );
            buf.limit(tmpLim - blockSize);
          } else {
            byte[] tmpBacking = new byte[tmpLim - pos - blockSize];
            buf.position(pos + blockSize);
            buf.get(tmpBacking);
            buf.position(pos);
            buf.put(tmpBacking);
            buf.limit(tmpLim - blockSize);
          }
          buf.position( buf.limit() );
          outLen -= blockSize;
        }
      }

      return outLen;

    } catch (ShortBufferException e) {
      RuntimeException rte = new RuntimeException(e.toString());
      rte.initCause(e);
      throw rte;
    }
  }

  /**
   * Always adds at least one byte, rounding len + 1 up to a multiple of blockSize, and every pad
   * byte holds pad - 1. For example, len 15 with block 16 adds one byte of 0, and len 16 adds 16
   * bytes of 15. It throws if the array is too short.
   */
  private static int addBlockPadding(byte[] buf, int offset, int len,
      int blockSize) {
    int newlen = len + 1;

    if (newlen % blockSize != 0) {
      // Rounds up to a multiple: for newlen 37 and block 16, 52 - (52 % 16) = 48.
      newlen = (newlen + (blockSize - 1)) - ((newlen + (blockSize - 1))
          % blockSize);
    }

    byte pad = (byte) (newlen - len);

    if (buf.length < offset + newlen) {
      throw new IllegalArgumentException( strings[30]);
    }

    offset += len;
    for (int i = 0; i < pad; i++) {
      buf[offset++] = (byte) (pad - 1);
    }

    return newlen;
  }

  /**
   * Uses the same rounding as addBlockPadding on the remaining bytes and extends the limit, so
   * capacity must allow it. It ends with position and limit both at the end of the padding.
   */
  private static int
      addBlockPaddingBuffer(ByteBuffer buf, int blockSize) {
    int len = buf.remaining();
    int pos = buf.position();
    int newlen = len + 1;
    if (newlen % blockSize != 0) {
      newlen = (newlen + (blockSize - 1)) - ((newlen + (blockSize - 1))
          % blockSize);
    }
    byte pad = (byte) (newlen - len);

    buf.limit(pos + newlen);
    int tmpPos = pos + len;

    for (int i = 0; i < pad; i++) {
      buf.put( tmpPos++, (byte) (pad - 1) );
    }
    buf.position(tmpPos);
    buf.limit(tmpPos);
    return newlen;
  }

  // Always scans a fixed number of bytes so the padding check takes the
  // same time regardless of where a mismatch occurs.
  private static int[] countByteMatches(byte[] buf, int offset, int len,
      byte data) {
    // An empty range is rejected, because the inner loop could not advance i and the outer loop
    // would never end.
    if (len <= 0) {
      throw new RuntimeException( strings[18]);
    }

    int numBytesReplaced = 0;
    int numBytesPreserved = 0;
    // Exactly maxPadDummyRounds + 1 comparisons are made, wrapping over the range as often as
    // needed. The counts therefore repeat bytes, and only whether numBytesReplaced is zero is
    // meaningful.
    for (int i = 0; i <= maxPadDummyRounds; ) {
      for (int k = 0; k < len && i <= maxPadDummyRounds; k++, i++) {
        if (buf[offset + k] != data) {
          ++numBytesReplaced;
        } else {
          ++numBytesPreserved;
        }
      }
    }

    return new int[]{numBytesReplaced, numBytesPreserved};
  }

  /**
   * Buffer form of countByteMatches over position to limit. mark and reset rewind for each wrap,
   * and the position ends back at its starting point.
   */
  private static int[] countByteMatchesBuffer(ByteBuffer buf, byte data) {
    if (!buf.hasRemaining()) {
      throw new RuntimeException( strings[29]);
    }

    int numBytesReplaced = 0;
    int numBytesPreserved = 0;
    buf.mark();
    for (int i = 0; i <= maxPadDummyRounds; ) {
      for (; buf.hasRemaining() && i <= maxPadDummyRounds; i++) {
        if (buf.get() != data) {
          ++numBytesReplaced;
        } else {
          ++numBytesPreserved;
        }
      }
      buf.reset();
    }

    return new int[]{numBytesReplaced, numBytesPreserved};
  }

  /**
   * The last byte gives the pad length. For example, len 48 ending in 11 gives newlen 36, and
   * those 12 trailing bytes must each equal 11.
   */
  private static int checkPadding(byte[] buf, int pos, int len,
      int cipherOverhead, int blockSize, ProtocolVersion protocolVersion)
      throws BadPaddingException {

    int padlen = buf[pos + len - 1] & 0xFF;
    int newlen = len - (padlen + 1);

    // When the padding claims more bytes than the record can spare, the whole record is still
    // scanned, so this failure takes about as long as a full check before it throws.
    if (newlen - cipherOverhead < 0) {
      countByteMatches( buf, pos, len,
          (byte) (padlen & 0xFF) );

      throw new BadPaddingException( strings[8]
          + padlen);
    }

    int[] matchArray = countByteMatches( buf, pos + newlen,
        padlen + 1, (byte) (padlen & 0xFF) );
    int numBytesReplaced = matchArray[0];

    // From TLS 1.0 every padding byte must equal padlen. Earlier versions only limit padlen to
    // blockSize and ignore the byte values.
    if (protocolVersion.number >= 
        ProtocolVersion.TLS10.number) {
      if (numBytesReplaced != 0) {
        throw new BadPaddingException( strings[6]);
      }
    } else {
      if (padlen > blockSize) {
        throw new BadPaddingException( strings[7]);
      }
    }

    return newlen;
  }

  /**
   * Predicts the padded size without the IV block: with block 16, len 20 gives 32 and len 15 gives
   * 16. Stream ciphers return len unchanged.
   */
  int paddedLength(int len) {
    if (blockSize != 0) {
      int newlen = len + 1;
      if (newlen % blockSize != 0) {
        newlen = (newlen + (blockSize - 1)) - ((newlen + (blockSize - 1))
            % blockSize);
      }
      return newlen;
    } else {
      return len;
    }
  }

  /**
   * Same rules as checkPadding over position to limit. On success, position and limit both mark
   * the end of the unpadded data.
   */
  private static int checkPaddingBuffer(ByteBuffer buf, int cipherOverhead,
      int blockSize, ProtocolVersion protocolVersion) throws BadPaddingException {
    int len = buf.remaining();
    int pos = buf.position();

    int padlen = buf.get(pos + len - 1) & 0xFF;
    int newlen = len - (padlen + 1);

    if (newlen - cipherOverhead < 0) {
      // Counting on a duplicate keeps buf's position where it is, and the scan is done only to
      // keep the timing even.
      countByteMatchesBuffer( buf.duplicate(), (byte) (padlen & 0xFF) );

      throw new BadPaddingException( strings[8]
          + padlen);
    }

    ByteBuffer padding = buf.duplicate()
        .position(pos + newlen);

    int[] matchArray = countByteMatchesBuffer( padding,
        (byte) (padlen & 0xFF) );
    int numBytesReplaced = matchArray[0];

    if (protocolVersion.number >= 
        ProtocolVersion.TLS10.number) {
      if (numBytesReplaced != 0) {
        throw new BadPaddingException( strings[6]);
      }
    } else {
      if (padlen > blockSize) {
        throw new BadPaddingException( strings[7]);
      }
    }
    buf.position(pos + newlen);
    buf.limit(pos + newlen);

    return newlen;
  }

  /**
   * Any failure returns null, including on the null cipher, where cipher is null.
   */
  byte[] finish(byte[] data) {
    try {
      return cipher.doFinal(data);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * doFinal ends any unfinished operation on the cipher. A P11Key additionally has rm called on
   * it. Every exception is ignored, so dispose never throws.
   */
  void dispose() {
    try {
      if (cipher != null) {
        cipher.doFinal();
      }

      if (key != null && key instanceof P11Key) {

        if ( debug != null
            && Debug.isOn(strings[9]) ) {
          System.out.println(strings[10]);
        }
        ((P11Key) key).rm();
      }
    } catch (Exception e) {
    }

  }

  boolean isPadded() {
    return padded;
  }

  boolean isNullCipher() {
    return cipher == null;
  }

  /**
   * Unpadded: only the overhead has to be present. Padded: the length must be whole blocks and at
   * least max(overhead + 1, blockSize), plus one block from TLS 1.1. For example, overhead 20 with
   * block 16 needs 37, so 48 is the smallest complete length.
   */
  boolean hasCompleteRecord(int overhead, int accumulatedLim) {
    if (!padded) {
      return accumulatedLim >= overhead;
    } else if (accumulatedLim % blockSize != 0) {
      return false;
    } else {
      int remaining = overhead + 1;
      if (remaining < blockSize) remaining = blockSize;
      if (protocolVersion.number >= 
          ProtocolVersion.TLS11.number) {
        remaining += blockSize;
      }
      return accumulatedLim >= remaining;
    }
  }

  /**
   * Array form of gcmEncryptBuffer: buf must have 24 bytes of room past pos + contentLen, since
   * the nonce, ciphertext and tag are written back over the plaintext at pos.
   */
  private int gcmEncrypt(byte[] buf, int pos, int contentLen,
      byte contentType) {
    byte[] gcmInput = new byte[contentLen];
    System.arraycopy(buf, pos, gcmInput, 0, contentLen);

    byte[] explicitNonce = new byte[8];
    random.nextBytes(explicitNonce);

    byte[] aad = buildAad(sequence.toByteArray(), contentType, contentLen);
    byte[] nonce = buildNonce(((IvParameterSpec) paramSpec).getIV(),
        explicitNonce);

    if ( debug != null
        && Debug.isOn(strings[4]) ) {
      HexDumpEncoder h = new HexDumpEncoder();
      System.out.println(strings[23]);
      dumpBytes(h, nonce);
      System.out.println(strings[25]);
      dumpBytes(h, aad);
      System.out.println(strings[22] + contentLen);
      dumpBytes(h, gcmInput);
    }

    byte[] encryptedRecord = new byte[contentLen + TAG_LENGTH];
    GCMParameterSpec gcmParams = new GCMParameterSpec(128, nonce);
    gcmParams.setAAD(aad, 0, aad.length);
    try {
      cipher.init( Cipher.ENCRYPT_MODE,
          key, gcmParams );
      if ( debug != null
          && Debug.isOn(strings[9]) ) {
        System.out.println( strings[12]
            + cipher.getAlgorithm() + strings[15]
            + cipher.getProvider() );
      }
      cipher.doFinal(gcmInput, 0, contentLen, encryptedRecord, 0);

    } catch (Exception e) {
      throw new RuntimeException( strings[20]
          + e.getMessage() );
    }

    // For example, 100 plaintext bytes give 100 + 16 + 8 = 124 record bytes.
    int recordLen = contentLen + TAG_LENGTH + explicitNonce.length;
    byte[] outBuf = new byte[recordLen];
    System.arraycopy(explicitNonce, 0, outBuf, 0, explicitNonce.length);
    System.arraycopy( encryptedRecord, 0, outBuf, explicitNonce.length,
        encryptedRecord.length );

    System.arraycopy(outBuf, 0, buf, pos, outBuf.length);

    if ( debug != null
        && Debug.isOn(strings[4]) ) {
      HexDumpEncoder h = new HexDumpEncoder();
      System.out.println(strings[32] + encryptedRecord.length);
      dumpBytes(h, encryptedRecord);
    }

    sequence.increment();

    return recordLen;
  }

  /**
   * Expects an 8-byte explicit nonce, then the ciphertext, then a 16-byte tag, starting at
   * position. An authentication failure throws before the buffer or the sequence changes.
   */
  private int gcmDecryptBuffer(ByteBuffer buf, byte contentType) {
    int initPos = buf.position();
    int initLim = buf.limit();
    byte[] explicitNonce = new byte[8];

    for (int i = 0; i < explicitNonce.length; i++) {
      explicitNonce[i] = buf.get(initPos + i);
    }

    byte[] nonce = buildNonce(((IvParameterSpec) paramSpec).getIV(),
        explicitNonce);

    // For example, 124 bytes recover 100. Inputs shorter than 24 bytes give a negative size, and
    // the array allocation below then throws.
    int recoveredSize = initLim - initPos - explicitNonce.length
        - TAG_LENGTH;
    byte[] aad = buildAad(sequence.toByteArray(), contentType, recoveredSize);

    byte[] recovered = new byte[recoveredSize + TAG_LENGTH];
    byte[] decrypted = new byte[recoveredSize];

    for (int i = 0; i < recovered.length; i++) {
      recovered[i] = buf.get(initPos + explicitNonce.length + i);
    }

    try {
      GCMParameterSpec gcmParams = new GCMParameterSpec(128, nonce);
      gcmParams.setAAD(aad, 0, aad.length);
      cipher.init( Cipher.DECRYPT_MODE,
          key, gcmParams );
      if ( debug != null
          && Debug.isOn(strings[9]) ) {
        System.out.println( strings[12]
            + cipher.getAlgorithm() + strings[15]
            + cipher.getProvider() );
      }
      cipher.doFinal( recovered, 0, recovered.length, decrypted,
          0 );
    } catch (Exception e) {
      throw new RuntimeException( strings[16]
          + e.getMessage() );
    }

    if ( debug != null
        && Debug.isOn(strings[4]) ) {
      HexDumpEncoder h = new HexDumpEncoder();
      System.out.println(strings[14]);
      dumpBytes(h, nonce);
      System.out.println(strings[17]);
      dumpBytes(h, aad);
      System.out.println(strings[13] + decrypted.length);
      dumpBytes(h, decrypted);
    }

    // the position is still initPos, so the plaintext overwrites the record
    buf.put(decrypted, 0, recoveredSize);

    int finalLim = initPos + recoveredSize;
    // The plaintext now occupies initPos up to finalLim, and the position already sits at the new
    // limit.
    buf.limit(finalLim);

    sequence.increment();

    return recoveredSize;
  }

  /**
   * Array form of gcmDecryptBuffer: the plaintext is written at pos and its length, contentLen -
   * 24, is returned.
   */
  private int gcmDecrypt(byte[] buf, int pos, int contentLen,
      byte contentType) throws BadPaddingException {
    byte[] gcmInput = new byte[contentLen];
    System.arraycopy(buf, pos, gcmInput, 0, contentLen);

    byte[] explicitNonce = new byte[8];
    System.arraycopy(gcmInput, 0, explicitNonce, 0, explicitNonce.length);

    byte[] nonce = buildNonce(((IvParameterSpec) paramSpec).getIV(),
        explicitNonce);

    byte[] encryptedRecord = new byte[gcmInput.length
        - explicitNonce.length];
    System.arraycopy( gcmInput, explicitNonce.length, encryptedRecord, 0,
        encryptedRecord.length );

    // The length in the AAD is the plaintext length, which matches what the encrypting side put in
    // its AAD.
    byte[] aad = buildAad(sequence.toByteArray(), contentType,
        encryptedRecord.length - TAG_LENGTH);

    byte[] decryptedRecord = new byte[encryptedRecord.length
        - TAG_LENGTH];

    if ( debug != null
        && Debug.isOn(strings[4]) ) {
      HexDumpEncoder h = new HexDumpEncoder();
      System.out.println(strings[14]);
      dumpBytes(h, nonce);
      System.out.println(strings[17]);
      dumpBytes(h, aad);
      System.out.println(strings[19] + encryptedRecord.length);
      dumpBytes(h, encryptedRecord);
    }

    try {
      GCMParameterSpec gcmParams = new GCMParameterSpec(128, nonce);
      gcmParams.setAAD(aad, 0, aad.length);
      cipher.init( Cipher.DECRYPT_MODE,
          key, gcmParams );
      if ( debug != null
          && Debug.isOn(strings[9]) ) {
        System.out.println( strings[12]
            + cipher.getAlgorithm() + strings[15]
            + cipher.getProvider() );
      }
      cipher.doFinal( encryptedRecord, 0,
          encryptedRecord.length, decryptedRecord, 0 );
    } catch (Exception e) {
      throw new RuntimeException( strings[16]
          + e.getMessage() );
    }

    if ( debug != null
        && Debug.isOn(strings[4]) ) {
      HexDumpEncoder h = new HexDumpEncoder();
      System.out.println(strings[13] + decryptedRecord.length);
      dumpBytes(h, decryptedRecord);
    }

    int lengthRemaining = contentLen - explicitNonce.length - TAG_LENGTH;
    System.arraycopy(decryptedRecord, 0, buf, pos, decryptedRecord.length);

    sequence.increment();

    return lengthRemaining;
  }

  /**
   * Compares the cipher's algorithm string, case-insensitively, with a fixed table entry. This
   * choice decides which path every encrypt and decrypt call takes.
   */
  private boolean isGcm(Cipher cipher) {
    return cipher.getAlgorithm().equalsIgnoreCase(strings[31]);
  }

  // sequence number (8) | content type | version major | version minor | length (2)
  private byte[] buildAad(byte[] seq, byte contentType, int len) {
    // seq must be at most 8 bytes. The length is stored big-endian, so 300 is written as 0x01 then
    // 0x2C.
    byte[] aad = new byte[13];
    System.arraycopy(seq, 0, aad, 0, seq.length);
    aad[8] = contentType;
    aad[8 + 1] = protocolVersion.major;
    aad[8 + 1 + 1] = protocolVersion.minor;
    aad[aad.length - 1 - 1] = (byte) (len >> 8);
    aad[aad.length - 1] = (byte) len;
    return aad;
  }

  // implicit IV followed by the 8-byte explicit nonce
  private byte[] buildNonce(byte[] iv, byte[] exNonce) {
    // The nonce is always 12 bytes, so the implicit IV may be at most 4 bytes. Exactly 4 fills the
    // nonce with no zero gap.
    byte nonce[] = new byte[12];
    int ivLen = iv.length;
    System.arraycopy(iv, 0, nonce, 0, ivLen);
    System.arraycopy(exNonce, 0, nonce, ivLen, 8);
    return nonce;
  }

  /**
   * A null array prints a fixed table message instead of a dump. IOExceptions are ignored so that
   * debugging never breaks record processing.
   */
  private static void dumpBytes(HexDumpEncoder h, byte[] bytes) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (bytes == null) {
      System.out.println(strings[1]);
    } else {
      try {
        h.encodeBuffer(bytes, out);
        System.out.println( out.toString(strings[0]) );
        out.reset();
      } catch (IOException ioe) {
      }
    }
  }

  /**
   * Copies the range into its own array so that exactly size bytes are dumped.
   */
  private static void dumpByteRange(HexDumpEncoder h, byte[] outBuf, int pos,
      int size) {
    byte[] bytes = new byte[size];
    System.arraycopy(outBuf, pos, bytes, 0, size);
    dumpBytes(h, bytes);
  }

  /**
   * The empty check looks at limit, not remaining.
   */
  private static void dumpBuffer( HexDumpEncoder h, ByteBuffer bb) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (bb.limit() == 0) {
      System.out.println(strings[1]);
    } else {
      try {
        h.encodeBuffer(bb, out);
        System.out.println( out.toString(strings[0]) );
        out.reset();
      } catch (IOException ioe) {
      }
    }
  }

  /**
   * Message and name table, indexed by fixed positions throughout the class and filled once by the
   * static initializer.
   */
  private static final String[] strings;

  /**
   * A one-character input has that character XORed with 0x46. Longer inputs come back as plain
   * character arrays.
   */
  private static char[] decodeChars(String s) {
    char[] result = s.toCharArray();
    if (result.length == 1) {
      result[0] ^= 0x46;
    }
    return result;
  }

  // XORs each character with a repeating five-value key
  private static String decodeString(char[] s) {
    final char[] key = new char[]{84, 56, 94, 119, 70};
    // Whatever the start value, the loop reaches the i == 0 branch by its second pass. Every
    // character is then transformed in place and the result is interned.
    int i = s.length > 1 ? 1 : 0;
    for (; ;) {
      if (i == 0) {
        char[] res = s;
        int n = 0;

        for (int m = s.length; ; ++n) {
          if (m <= n) {
            return new String(s).intern();
          }

          res[n] = (char) (res[n] ^ key[n % 5]);
        }
      }

      i = 0;
    }
  }

  /**
   * With the loops above, each padding scan makes 257 comparisons whatever the pad length.
   */
  private static final int maxPadDummyRounds = 256;

  static {
    // This block runs after the one that builds NULL_CIPHER, which is safe because the no-argument
    // constructor uses neither strings nor debug.
    String[] s = new String[34];

    char[] fileName = decodeChars("");
    s[0] = decodeString(fileName);

    fileName = decodeChars("");
    s[1] = decodeString(fileName);

    fileName = decodeChars("");
    s[2] = decodeString(fileName);

    fileName = decodeChars("");
    s[3] = decodeString(fileName);

    fileName = decodeChars("");
    s[4] = decodeString(fileName);

    fileName = decodeChars("");
    s[5] = decodeString(fileName);

    fileName = decodeChars("");
    s[6] = decodeString(fileName);

    fileName = decodeChars("");
    s[7] = decodeString(fileName);

    fileName = decodeChars("");
    s[8] = decodeString(fileName);

    fileName = decodeChars("");
    s[9] = decodeString(fileName);

    fileName = decodeChars("");
    s[10] = decodeString(fileName);

    fileName = decodeChars("");
    s[11] = decodeString(fileName);

    fileName = decodeChars("");
    s[12] = decodeString(fileName);

    fileName = decodeChars("");
    s[13] = decodeString(fileName);

    fileName = decodeChars("");
    s[14] = decodeString(fileName);

    fileName = decodeChars("");
    s[15] = decodeString(fileName);

    fileName = decodeChars("");
    s[16] = decodeString(fileName);

    fileName = decodeChars("");
    s[17] = decodeString(fileName);

    fileName = decodeChars("");
    s[18] = decodeString(fileName);

    fileName = decodeChars("");
    s[19] = decodeString(fileName);

    fileName = decodeChars("");
    s[20] = decodeString(fileName);

    fileName = decodeChars("");
    s[21] = decodeString(fileName);

    fileName = decodeChars("");
    s[22] = decodeString(fileName);

    fileName = decodeChars("");
    s[23] = decodeString(fileName);

    fileName = decodeChars("");
    s[24] = decodeString(fileName);

    fileName = decodeChars("");
    s[25] = decodeString(fileName);

    fileName = decodeChars("");
    s[26] = decodeString(fileName);

    fileName = decodeChars("");
    s[27] = decodeString(fileName);

    fileName = decodeChars("");
    s[28] = decodeString(fileName);

    fileName = decodeChars("");
    s[29] = decodeString(fileName);

    fileName = decodeChars("");
    s[30] = decodeString(fileName);

    fileName = decodeChars("");
    s[31] = decodeString(fileName);

    fileName = decodeChars("");
    s[32] = decodeString(fileName);

    fileName = decodeChars("");
    s[33] = decodeString(fileName);

    strings = s;
    // debug is set last, after the table that the logging calls index into.
    debug = Debug.getInstance(decodeString(decodeChars("")));
  }
}
