/*
 * Serializes roaring bitmaps into a compact posting format and reads them back, plus a variant
 * laid out for an FPGA consumer. encode writes a 0x10 tag and the container count minus one. For
 * each container it then writes the high key, the cardinality minus one, an 'A' or 'B' type byte,
 * and either the sorted shorts or 1024 longs. buildBitmap reverses this either sequentially or
 * from offsets precomputed by readContainerOffsets. encode4FPGA rewrites an encoded posting so
 * per-container offsets sit in a header that buildBitmapFromFPGAFormat reads. rawEncode and
 * rawDecode use the library's own serialization instead.
 */
package org.roaringbitmap;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;

public class RoaringExt {
  
  private static final Log LOG = LogFactory.getLog(RoaringExt.class);
  
  /**
   * A bitmap container covers 65536 values at one bit each, which is 1024 longs or 8192 bytes.
   */
  final static int BITMAP_CONTAINER_LONGS = (1 << 16) / 64;
  final static int BITMAP_CONTAINER_BYTES = BITMAP_CONTAINER_LONGS * Long.BYTES;
  /**
   * The per-container header is a key short, a cardinality short and a type byte, 5 bytes in all.
   * The posting header is the tag byte plus the count short, 3 bytes.
   */
  final static int CONTAINER_OVERHEAD = Short.BYTES * 2 + Byte.BYTES;
  final static int POSTING_HEADER = Byte.BYTES + Short.BYTES;
  
  final static byte POSTING_BITMAP = 0x10;
  final static byte POSTING_BITMAP_FPGA = 0x11; // to FPGA format
  final static byte LAST_BITMAP_FPGA = (byte)0x5A;
  final static byte INTERMEDIATE_BITMAP_FPGA = (byte)0x00;
  final static byte CONTAINER_ARRAY = 'A';
  final static byte CONTAINER_BITMAP = 'B';
  
  public static byte[] encode(RoaringBitmap bitmap) {
    RoaringArray ra = bitmap.highLowContainer;
    int containerSize = ra.size;
    Container[] containers = ra.values;
    // 3 + containers * (2 * Short.BYTES + 1)
    int size = POSTING_HEADER + containerSize * CONTAINER_OVERHEAD;
    // Example: a bitmap with one array container holding 3 values needs 3 + 5 + 3 * 2 = 14 bytes.
    for (int i = 0; i < containerSize; i++) {
      Container container = containers[i];
      // Run containers have no encoding in this format, so a run-optimized bitmap is rejected with
      // IllegalStateException.
      Preconditions.checkState(!(container instanceof RunContainer));
      if (container instanceof ArrayContainer) {
        int cardinality = container.getCardinality();
        size += cardinality * Short.BYTES;
      } else {
        BitmapContainer bc = (BitmapContainer) container;
        final long[] bm = bc.bitmap;
        size += bm.length * Long.BYTES;
      }
    }
    // ByteBuffer defaults to big-endian, so every short and long is written most significant byte
    // first, and the decoders read it back the same way.
    ByteBuffer buffer = ByteBuffer.allocate(size);
    buffer.put(POSTING_BITMAP);
    buffer.putShort((short)(containerSize - 1)); // container count is stored minus one
    
    for (int i = 0; i < containerSize; i++) {
      short key = ra.keys[i];
      Container container = containers[i];
      buffer.putShort(key);
      int cardinality = container.getCardinality();
      buffer.putShort((short) (cardinality - 1)); // cardinality is stored minus one
      if (container instanceof ArrayContainer) {
        ArrayContainer ac = (ArrayContainer) container;
        short[] content = ac.content;
        buffer.put(CONTAINER_ARRAY);
        for (int j = 0; j < cardinality; j++) {
          buffer.putShort(content[j]);
        }
      } else {
        BitmapContainer bc = (BitmapContainer) container;
        final long[] bm = bc.bitmap;
        buffer.put(CONTAINER_BITMAP);
        for (long b : bm) {
          buffer.putLong(b);
        }
      }
    }
    return buffer.array();
  }
  
  public static RoaringBitmap buildBitmap(Cell cell) {
    // Decodes the posting held in the cell's qualifier bytes in place, wrapping that range without
    // copying it.
    return buildBitmap(ByteBuffer.wrap(cell.getQualifierArray(), cell.getQualifierOffset(), cell.getQualifierLength()));
  }
  
  public static RoaringBitmap buildBitmap(byte[] value) {
    return buildBitmap(ByteBuffer.wrap(value));
  }
  
  /**
   * Reads from the buffer's current position and advances past the posting; the first byte must be
   * the 0x10 tag.
   */
  public static RoaringBitmap buildBitmap(ByteBuffer buffer) {
    Preconditions.checkState(buffer.get() == POSTING_BITMAP);
    
    // Stored values are one less than the count. The 0xFFFF written for an empty bitmap wraps back
    // to 0 containers here, and a stored 0 means one container.
    int containers = toUnsignedInt((short)(buffer.getShort() + 1));
    RoaringArray roaringArray = new RoaringArray(containers);
    roaringArray.size = containers;
    
    for (int i = 0; i < containers; i++) {
      roaringArray.keys[i] = buffer.getShort();
      // Cardinality spans 1..65536: a full container's 65536 is stored as (short)-1 and comes back
      // as 65535 + 1.
      int cardinality = toUnsignedInt(buffer.getShort()) + 1;
      byte type = buffer.get();
      if (CONTAINER_ARRAY == type) {
        short[] shortArray = new short[cardinality];
        for (int l = 0; l < cardinality; l++) {
          shortArray[l] = buffer.getShort();
        }
        roaringArray.values[i] = new ArrayContainer(shortArray);
      } else if (CONTAINER_BITMAP == type) {
        // The bitmap payload has a fixed length, so the stored cardinality is passed in rather
        // than recounted from the bits.
        long[] bitmapArray = new long[BITMAP_CONTAINER_LONGS];
        for (int l = 0; l < bitmapArray.length; l++) {
          bitmapArray[l] = buffer.getLong();
        }
        roaringArray.values[i] = new BitmapContainer(bitmapArray, cardinality);
      } else {
        throw new IllegalStateException("Unknown container type");
      }
    }
    return new RoaringBitmap(roaringArray);
  }
  
  public static byte[] encode4FPGA(Cell cell, boolean last) {
    return encode4FPGA(cell.getQualifierArray(), cell.getQualifierOffset(), cell.getQualifierLength(), last);
  }
  
  /**
   * Output layout is the 0x11 tag, the original count-minus-one short, an is-last byte, one int
   * offset per container, and then the container bytes copied unchanged. With n containers the
   * input's 3 header bytes become a 4n + 4 byte header, so the buffer size is length + 4n + 1.
   */
  public static byte[] encode4FPGA(byte[] bytes, int offset, int length, boolean last) {
    ByteBuffer onDiskBuffer = ByteBuffer.wrap(bytes, offset, length);
    byte version = onDiskBuffer.get();
    Preconditions.checkState(version == POSTING_BITMAP);
    short cs = onDiskBuffer.getShort();
    int containers = toUnsignedInt((short)(cs + 1));
    
    // calculate offsets
    int offsetMetaLength = containers * Integer.BYTES;
    int headLength = POSTING_HEADER + offsetMetaLength;
    
    // FPGA Format: [<version>, <chunks>, <is-last>, <offset1>, <offset2>, ..., <offfsetN>, <chunkcontenxt>]
    // For <is-last>, 0x5A for the last chunk and 0 for others
    headLength += Byte.BYTES;
    offsetMetaLength = offsetMetaLength + Byte.BYTES;
    
    // Prepare
    ByteBuffer fpgaBuffer = ByteBuffer.allocate(offsetMetaLength + length);
    fpgaBuffer.put(POSTING_BITMAP_FPGA);
    
    fpgaBuffer.putShort(cs);
    
    // last or not
    if (last) {
      fpgaBuffer.put(LAST_BITMAP_FPGA);
    } else {
      fpgaBuffer.put(INTERMEDIATE_BITMAP_FPGA);
    }
    
    // fill in offest
    int markOffset = onDiskBuffer.position();
    onDiskBuffer.mark();
    // Each step only skips over one container. It reads the cardinality and type to find the
    // length, which is 5 header bytes plus 2 per value for arrays or 8192 for bitmaps.
    for (int i = 0; i < containers; i++) {
      int pos = onDiskBuffer.position();
      fpgaBuffer.putInt(pos - markOffset + headLength);
      
      pos += Short.BYTES;
      onDiskBuffer.position(pos);
      int cardinality = toUnsignedInt(onDiskBuffer.getShort()) + 1;
      byte type = onDiskBuffer.get();
      // cardinality short + type byte
      pos += Short.BYTES + Byte.BYTES;
      if (CONTAINER_ARRAY == type) {
        pos += cardinality * Short.BYTES;
      } else if (CONTAINER_BITMAP == type) {
        pos += BITMAP_CONTAINER_BYTES;
      } else {
        throw new IllegalStateException("Unknown container type");
      }
      
      onDiskBuffer.position(pos);
    }
    // reset
    onDiskBuffer.reset();
    // copy buffer
    fpgaBuffer.put(onDiskBuffer);
    
    return fpgaBuffer.array();
  }
  
  /**
   * Offsets in this format are absolute indexes into value, as written by encode4FPGA, so the
   * reader can jump to each container directly.
   */
  public static RoaringBitmap buildBitmapFromFPGAFormat(byte[] value) {
    ByteBuffer buffer = ByteBuffer.wrap(value);
    Preconditions.checkState(POSTING_BITMAP_FPGA == buffer.get());
    
    int containers = toUnsignedInt((short)(buffer.getShort() + 1));
    // skip the is-last marker
    buffer.get();
    
    RoaringArray roaringArray = new RoaringArray(containers);
    roaringArray.size = containers;

    int[] offsets = new int[containers];
    for (int i = 0; i < containers; i++) {
      offsets[i] = buffer.getInt();
    }

    return buildBitmapFromFPGAFormat(buffer, offsets);
  }

  /**
   * Reads the containers found at the given absolute buffer offsets.
   */
  public static RoaringBitmap buildBitmapFromFPGAFormat(ByteBuffer buffer, int[] offsets) {
    int containers = offsets.length;
    RoaringArray roaringArray = new RoaringArray(containers);
    roaringArray.size = containers;

    for (int i = 0; i < containers; i++) {
      // Each container is read from its own offset, so decoding does not depend on the buffer's
      // starting position.
      buffer.position(offsets[i]);
      roaringArray.keys[i] = buffer.getShort();
      int cardinality = toUnsignedInt(buffer.getShort()) + 1;
      byte type = buffer.get();
      // disk to memory
      if (CONTAINER_ARRAY == type) {
        short[] shortArray = new short[cardinality];
        for (int l = 0; l < cardinality; l++) {
          shortArray[l] = buffer.getShort();
        }
        roaringArray.values[i] = new ArrayContainer(shortArray);
      } else if (CONTAINER_BITMAP == type) {
        long[] bitmapArray = new long[BITMAP_CONTAINER_LONGS];
        for (int l = 0; l < bitmapArray.length; l++) {
          bitmapArray[l] = buffer.getLong();
        }
        roaringArray.values[i] = new BitmapContainer(bitmapArray, cardinality);
      } else {
        throw new IllegalStateException("Unknown container type");
      }
    }
    return new RoaringBitmap(roaringArray);
  }
  
  /**
   * Returns the absolute index of each container within value, for use by buildBitmap(byte[],
   * int[]). It walks the same structure as buildBitmap but only skips over the payloads.
   */
  public static int[] readContainerOffsets(byte[] value) {
    ByteBuffer buffer = ByteBuffer.wrap(value);
    Preconditions.checkState(buffer.get() == POSTING_BITMAP);
    
    int containers = toUnsignedInt((short)(buffer.getShort() + 1));
    int[] offsets = new int[containers];
    
    for (int i = 0; i < containers; i++) {
      int pos = buffer.position();
      offsets[i] = pos;
      pos += Short.BYTES;
      buffer.position(pos);
      int cardinality = toUnsignedInt(buffer.getShort()) + 1;
      byte type = buffer.get();
      pos += Short.BYTES + Byte.BYTES;
      if (CONTAINER_ARRAY == type) {
        pos += cardinality * Short.BYTES;
      } else if (CONTAINER_BITMAP == type) {
        pos += BITMAP_CONTAINER_BYTES;
      } else {
        throw new IllegalStateException("Unknown container type");
      }
      
      buffer.position(pos);
    }
    return offsets;
  }
  
  public static RoaringBitmap buildBitmap(byte[] value, int[] offsets) {
    return  buildBitmap(ByteBuffer.wrap(value), offsets);
  }
  
  /**
   * Uses the same container decoding as the sequential reader, but first positions the buffer at
   * each offset. The offsets must therefore index the same bytes that readContainerOffsets
   * scanned.
   */
  public static RoaringBitmap buildBitmap(ByteBuffer buffer, int[] offsets) {
    int containers = offsets.length;
    RoaringArray roaringArray = new RoaringArray(containers);
    roaringArray.size = containers;
    for (int i = 0; i < containers; i++) {
      
      buffer.position(offsets[i]);
      roaringArray.keys[i] = buffer.getShort();
      int cardinality = toUnsignedInt(buffer.getShort()) + 1;
      byte type = buffer.get();
      // disk to memory
      if (CONTAINER_ARRAY == type) {
        short[] shortArray = new short[cardinality];
        for (int l = 0; l < cardinality; l++) {
          shortArray[l] = buffer.getShort();
        }
        roaringArray.values[i] = new ArrayContainer(shortArray);
      } else if (CONTAINER_BITMAP == type) {
        long[] bitmapArray = new long[BITMAP_CONTAINER_LONGS];
        for (int l = 0; l < bitmapArray.length; l++) {
          bitmapArray[l] = buffer.getLong();
        }
        roaringArray.values[i] = new BitmapContainer(bitmapArray, cardinality);
      } else {
        throw new IllegalStateException("Unknown container type");
      }
    }
    return new RoaringBitmap(roaringArray);
  }
  
   
  /**
   * Widens a short by treating its bits as unsigned: 5 stays 5, 0 stays 0, and (short)-1 becomes
   * 65535.
   */
  public static int toUnsignedInt(short value) {
    if (value > 0) {
      return value;
    } else {
      return Short.toUnsignedInt(value);
    }
  }
  
  
  @Deprecated
  public static byte[] rawEncode(RoaringBitmap bitmap) {
    // Writes the RoaringBitmap's own serialize format, which lacks the 0x10 posting tag, so the
    // result must be read back with rawDecode.
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(byteStream);
    try {
      bitmap.serialize(out);
      out.close();
      // Setting out to null after closing it means the finally block closes the stream only when
      // serialize threw.
      out = null;
      return byteStream.toByteArray();
    } catch (IOException e) {
      // On failure the error is logged and null is returned instead of throwing.
      LOG.error("Serialize Bitmap failed");
      return null;
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          LOG.warn("Close stream failed");
        }
      }
    }
  }
  
  @Deprecated
  public static RoaringBitmap rawDecode(byte[] value) {
    ByteArrayInputStream byteStream = new ByteArrayInputStream(value);
    DataInputStream in = new DataInputStream(byteStream);
    RoaringBitmap tb = new RoaringBitmap ();
    try {
      tb.deserialize(in);
      return tb;
    } catch (IOException e) {
      // As in rawEncode, a read failure yields null, so callers must check the result.
      LOG.error("Deserialize Bitmap failed", e);
      return null;
    }
  }
  
}
