/*
 * Reads and writes little-endian numbers through one source at a time: a window of a byte array
 * set by setBuffer, or an input stream set by setInput. Both setters call reset first, so an old
 * source or stored error never carries over. Array access turns position into an index by adding
 * offset, and checks the moved position against limit before touching the array. Writes go only
 * into the byte array. Only readBoolean and writeBoolean rethrow a stored error; the other calls
 * return 0 or do nothing on failure.
 */
package com.ralvidor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Little-endian reader/writer over a byte array or an input stream.
// Errors are kept in pendingError instead of being thrown right away.
public final class DataStream
{
  public byte[] buffer;
  /**
   * Counts bytes used since offset, not an array index: with offset 10 and position 3, the next
   * byte is buffer[13].
   */
  public int position;
  private InputStream input;
  private int offset;
  /**
   * A length measured from offset, so position runs from 0 up to limit.
   */
  private int limit;
  private OutputStream output;
  /**
   * Stays set until reset, so one failure makes every later readBoolean or writeBoolean throw it
   * again.
   */
  private IOException pendingError;

  /**
   * Reads and writes start at index start, position 0, and may not go past length bytes.
   */
  public final void setBuffer(byte[] data, int start, int length)
  {
    reset();
    this.buffer = data;
    this.offset = start;
    this.limit = length;
    this.position = 0;
  }

  public final void setInput(InputStream stream)
  {
    reset();
    this.input = stream;
  }

  public final void reset()
  {
    // With both sources cleared, every read method falls through to its NullPointerException.
    this.input = null;
    this.output = null;
    this.buffer = null;
    this.offset = 0;
    this.limit = 0;
    this.position = 0;
    this.pendingError = null;
  }

  public final byte readByte()
  {
    try
    {
      if (this.buffer != null)
      {
        int i = this.offset + this.position;
        // Position moves before the check and is not moved back on failure. With limit 4 and
        // position 4, position becomes 5, the EOFException is stored and 0 is returned, and every
        // later read fails as well.
        this.position += 1;
        if (this.position > this.limit)
          throw new EOFException();
        return this.buffer[i];
      }
      if (this.input != null)
        return (byte)this.input.read();
    }
    catch (IOException e)
    {
      this.pendingError = e;
      return 0;
    }
    // Reached only when neither a buffer nor a stream is set.
    throw new NullPointerException();
  }

  public final short readUnsignedByte()
  {
    try
    {
      if (this.buffer != null)
      {
        int i = this.offset + this.position;
        this.position += 1;
        if (this.position > this.limit)
          throw new EOFException();
        // The mask gives 0..255, so a stored byte -1 reads as 255.
        return (short)(0xFF & this.buffer[i]);
      }
      if (this.input != null)
        return (short)(0xFF & this.input.read());
    }
    catch (IOException e)
    {
      this.pendingError = e;
      return 0;
    }
    throw new NullPointerException();
  }

  public final long readLong()
  {
    try
    {
      if (this.buffer != null)
      {
        int i = this.offset + this.position;
        this.position += 8;
        if (this.position > this.limit)
          throw new EOFException();
        // The byte at i is the lowest. Each part is cast to long before shifting, because an int
        // shift of 32 or more wraps modulo 32. Bytes 01 00 00 00 00 00 00 00 give 1.
        return (long)(0xFF & this.buffer[(i + 7)]) << 56 | (long)(0xFF & this.buffer[(i + 6)]) << 48 | (long)(0xFF & this.buffer[(i + 5)]) << 40 | (long)(0xFF & this.buffer[(i + 4)]) << 32 | (long)(0xFF & this.buffer[(i + 3)]) << 24 | (long)(0xFF & this.buffer[(i + 2)]) << 16 | (long)(0xFF & this.buffer[(i + 1)]) << 8 | (0xFF & this.buffer[i]);
      }
      // Java evaluates the operands of | from left to right, so the first byte read from the
      // stream becomes the lowest byte.
      if (this.input != null)
        return (0xFF & this.input.read()) | (long)(0xFF & this.input.read()) << 8 | (long)(0xFF & this.input.read()) << 16 | (long)(0xFF & this.input.read()) << 24 | (long)(0xFF & this.input.read()) << 32 | (long)(0xFF & this.input.read()) << 40 | (long)(0xFF & this.input.read()) << 48 | (long)(0xFF & this.input.read()) << 56;
    }
    catch (IOException e)
    {
      this.pendingError = e;
      return 0L;
    }
    throw new NullPointerException();
  }

  public final int readInt()
  {
    try
    {
      if (this.buffer != null)
      {
        int i = this.offset + this.position;
        this.position += 4;
        if (this.position > this.limit)
          throw new EOFException();
        // Bytes 78 56 34 12 give 0x12345678.
        return (0xFF & this.buffer[(i + 3)]) << 24 | (0xFF & this.buffer[(i + 2)]) << 16 | (0xFF & this.buffer[(i + 1)]) << 8 | 0xFF & this.buffer[i];
      }
      if (this.input != null)
        return (0xFF & this.input.read()) | (0xFF & this.input.read()) << 8 | (0xFF & this.input.read()) << 16 | (0xFF & this.input.read()) << 24;
    }
    catch (IOException e)
    {
      this.pendingError = e;
      return 0;
    }
    throw new NullPointerException();
  }

  public final short readShort()
  {
    try
    {
      if (this.buffer != null)
      {
        int i = this.offset + this.position;
        this.position += 2;
        if (this.position > this.limit)
          throw new EOFException();
        // The short cast keeps the sign: bytes FF FF give -1.
        return (short)((0xFF & this.buffer[(i + 1)]) << 8 | 0xFF & this.buffer[i]);
      }
      if (this.input != null)
        return (short)((0xFF & this.input.read()) | (0xFF & this.input.read()) << 8);
    }
    catch (IOException e)
    {
      this.pendingError = e;
      return 0;
    }
    throw new NullPointerException();
  }

  public final long readUnsignedInt()
  {
    try
    {
      if (this.buffer != null)
      {
        int i = this.offset + this.position;
        this.position += 4;
        if (this.position > this.limit)
          throw new EOFException();
        // The int result is widened with its sign and then masked, so bytes FF FF FF FF give
        // 4294967295, not -1.
        return 4294967295L & ((0xFF & this.buffer[(i + 3)]) << 24 | (0xFF & this.buffer[(i + 2)]) << 16 | (0xFF & this.buffer[(i + 1)]) << 8 | 0xFF & this.buffer[i]);
      }
      if (this.input != null)
        return 4294967295L & ((0xFF & this.input.read()) | (0xFF & this.input.read()) << 8 | (0xFF & this.input.read()) << 16 | (0xFF & this.input.read()) << 24);
    }
    catch (IOException e)
    {
      this.pendingError = e;
      return 0L;
    }
    throw new NullPointerException();
  }

  public final int readUnsignedShort()
  {
    try
    {
      if (this.buffer != null)
      {
        int i = this.offset + this.position;
        this.position += 2;
        if (this.position > this.limit)
          throw new EOFException();
        // Bytes FF FF give 65535 here, where readShort gives -1.
        return 0xFFFF & ((0xFF & this.buffer[i]) | (0xFF & this.buffer[(i + 1)]) << 8);
      }
      if (this.input != null)
        return 0xFFFF & ((0xFF & this.input.read()) | (0xFF & this.input.read()) << 8);
    }
    catch (IOException e)
    {
      this.pendingError = e;
      return 0;
    }
    throw new NullPointerException();
  }

  public final void writeLong(long value)
  {
    try
    {
      if (this.buffer != null)
      {
        int i = this.offset + this.position;
        this.position += 8;
        if (this.position > this.limit)
          throw new EOFException();
        this.buffer[i] = (byte)(value & 0xFF);
        // Lowest byte first, so readLong at the same index returns the value.
        this.buffer[(i + 1)] = (byte)((0xFF00 & value) >> 8);
        this.buffer[(i + 2)] = (byte)((0xFF0000 & value) >> 16);
        this.buffer[(i + 3)] = (byte)((0xFF000000 & value) >> 24);
        this.buffer[(i + 4)] = (byte)((0xFF00000000L & value) >> 32);
        this.buffer[(i + 5)] = (byte)((0xFF0000000000L & value) >> 40);
        this.buffer[(i + 6)] = (byte)((0xFF000000000000L & value) >> 48);
        this.buffer[(i + 7)] = (byte)((0xFF00000000000000L & value) >> 56);
      }
      return;
    }
    catch (IOException e)
    {
      this.pendingError = e;
    }
  }

  public final void writeInt(int value)
  {
    try
    {
      if (this.buffer != null)
      {
        int i = this.offset + this.position;
        this.position += 4;
        if (this.position > this.limit)
          throw new EOFException();
        // The byte cast keeps the low 8 bits, so 0x12345678 is stored as 78 56 34 12.
        this.buffer[i] = (byte)value;
        this.buffer[(i + 1)] = (byte)(0xFF & value >> 8);
        this.buffer[(i + 2)] = (byte)(0xFF & value >> 16);
        this.buffer[(i + 3)] = (byte)(value >> 24);
      }
      return;
    }
    catch (IOException e)
    {
      this.pendingError = e;
    }
  }

  public final void readFully(byte[] data)
  {
    try
    {
      int length = data.length;
      if (this.buffer != null)
      {
        // The check runs before any copy, so position does not move on failure. With limit 10,
        // position 8 and a 4-byte array, 4 > 2 stores an EOFException and position stays 8.
        if (length > this.limit - this.position)
          throw new EOFException();
        System.arraycopy(this.buffer, this.offset + this.position, data, 0, length);
        this.position += length;
      }
      // A short read from the stream counts as end of data.
      if ((this.input != null) && (this.input.read(data, 0, length) < length))
        throw new EOFException();
      // An earlier stored error is thrown here and caught again, so it stays stored and readFully
      // never throws it to the caller.
      if (this.pendingError != null)
        throw this.pendingError;
    }
    catch (IOException e)
    {
      this.pendingError = e;
    }
  }

  public final boolean readBoolean()
    throws IOException
  {
    // Any nonzero byte counts as true. The throw below may come from an earlier call, not this
    // one.
    boolean value = readUnsignedByte() != 0;
    if (this.pendingError != null)
      throw this.pendingError;
    return value;
  }

  public final void writeBoolean(boolean value)
    throws IOException
  {
    try
    {
      if (this.buffer != null)
      {
        int i = this.offset + this.position;
        this.position += 1;
        if (this.position > this.limit)
          throw new EOFException();
        // Stores 1 for true and 0 for false.
        this.buffer[i] = (byte)(value ? 1 : 0);
      }
    }
    catch (IOException e)
    {
      this.pendingError = e;
    }
    if (this.pendingError != null)
      throw this.pendingError;
  }
}
