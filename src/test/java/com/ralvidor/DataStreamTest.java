/*
 * Checks DataStream's little-endian numbers at either sign, buffers that start inside an array,
 * and how an overrun is noticed.
 */
package com.ralvidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class DataStreamTest
{
  private final DataStream stream = new DataStream();

  @Test
  public void readsAndWritesLittleEndianWithTheirSigns()
  {
    byte[] bytes = new byte[16];
    stream.setBuffer(bytes, 0, 16);
    stream.writeInt(-2);
    stream.writeInt(0x01020304);
    stream.writeLong(-3L);
    // -2 is FE FF FF FF, low byte first, and 0x01020304 is written 04 03 02 01.
    assertArrayEquals(new byte[] {-2, -1, -1, -1, 4, 3, 2, 1, -3, -1, -1, -1, -1, -1, -1, -1}, bytes);
    stream.setBuffer(bytes, 0, 16);
    assertEquals(-2, stream.readInt());
    assertEquals(0x01020304, stream.readInt());
    assertEquals(-3L, stream.readLong());
    stream.setBuffer(bytes, 0, 16);
    assertEquals(-2, stream.readShort());
    // The second short is bytes 2 and 3, both -1, so it reads unsigned as 65535.
    assertEquals(65535, stream.readUnsignedShort());
    assertEquals(0x01020304L, stream.readUnsignedInt());
    // Bytes {-3, -1, -1, -1} unsigned are 2^32 - 3.
    assertEquals(4294967293L, stream.readUnsignedInt());
    assertEquals(-1, stream.readByte());
    assertEquals(255, stream.readUnsignedByte());
    stream.setBuffer(new byte[] {1, 2, 0, 0, 0, 0, 0, 0}, 0, 8);
    // 1 + 2 * 256 = 513.
    assertEquals(513L, stream.readLong());
    // a buffer that starts inside the array
    byte[] inner = new byte[6];
    stream.setBuffer(inner, 2, 4);
    stream.writeInt(0x01020304);
    assertArrayEquals(new byte[] {0, 0, 4, 3, 2, 1}, inner);
    stream.setBuffer(inner, 2, 4);
    assertEquals(0x01020304, stream.readInt());
  }

  @Test
  public void anOverrunIsThrownByTheNextBooleanUntilANewBuffer() throws IOException
  {
    stream.setBuffer(new byte[8], 0, 2);
    // Reading past the two-byte end does not throw here; the 0 comes back and the next boolean
    // throws.
    assertEquals(0, stream.readInt());
    try
    {
      stream.writeBoolean(true);
      fail();
    }
    catch (EOFException e)
    {
    }
    stream.setBuffer(new byte[] {1, 0}, 0, 2);
    // A three-byte readFully from a two-byte buffer is the overrun.
    stream.readFully(new byte[3]);
    try
    {
      stream.readBoolean();
      fail();
    }
    catch (EOFException e)
    {
    }
    stream.setBuffer(new byte[] {0, 7}, 0, 2);
    // A new buffer clears the overrun, and the byte 0 reads as false.
    assertFalse(stream.readBoolean());
    byte[] copy = {9, 9};
    stream.setBuffer(new byte[] {5}, 0, 1);
    // A readFully longer than the buffer copies nothing and leaves the position at 0.
    stream.readFully(copy);
    assertArrayEquals(new byte[] {9, 9}, copy);
    assertEquals(0, stream.position);
  }
}
