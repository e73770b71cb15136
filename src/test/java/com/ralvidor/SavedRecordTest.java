/*
 * Checks SavedRecord in the emulator's in-memory stores: writing past the end pads with empty
 * records, writes overwrite with their new length, and missing records or stores read as length 0.
 */
package com.ralvidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavedRecordTest
{
  @Test
  public void padsTheStoreOverwritesInPlaceAndReadsAMissingStoreAsEmpty() throws Exception
  {
    // Started for its record stores, which live in memory.
    Emulator.start(null);
    SavedRecord record = new SavedRecord("scores");
    byte[] data = new byte[4];
    record.writeRecord(2, new byte[] {7, 8}, 0, 2);
    // Records 0 and 1 were added only to reach index 2, so they read as empty.
    assertEquals(0, record.readRecord(0, data, 0));
    assertEquals(0, record.readRecord(1, data, 0));
    assertEquals(2, record.readRecord(2, data, 0));
    assertArrayEquals(new byte[] {7, 8, 0, 0}, data);
    record.writeRecord(2, new byte[] {5}, 0, 1);
    assertEquals(1, record.readRecord(2, data, 0));
    assertEquals(5, data[0]);
    // Index 3 lies past the three records written.
    assertEquals(0, record.readRecord(3, data, 0));
    assertEquals(0, new SavedRecord("missing").readRecord(0, data, 0));
    // offsets into the caller's arrays
    record.writeRecord(2, new byte[] {1, 2, 3}, 1, 2);
    byte[] part = new byte[4];
    assertEquals(2, record.readRecord(2, part, 2));
    assertArrayEquals(new byte[] {0, 0, 2, 3}, part);
  }
}
