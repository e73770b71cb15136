package com.ralvidor;

import com.ralvidor.storage.RecordStoreHandle;

import java.io.IOException;

/**
 * Reads and writes byte records in one named record store, opening and closing the store on every
 * call.
 */
public final class SavedRecord
{
  private String storeName;
  // written in place of missing records when the store has to be padded
  private final byte[] emptyRecord = new byte[0];

  public SavedRecord(String storeName)
  {
    this.storeName = storeName;
  }

  // record ids in the store are one-based, so index n is kept as record n + 1
  public final int readRecord(int index, byte[] data, int offset)
  {
    RecordStoreHandle store = null;
    int length;
    try
    {
      store = RecordStoreHandle.open(this.storeName, false);
      length = store.getRecord(index + 1, data, offset);
      store.close();
      // Cleared so the cleanup below does not close the store a second time.
      store = null;
    }
    catch (IOException e)
    {
      // A missing store or record reads as zero bytes.
      length = 0;
    }
    if (store != null)
    {
      try
      {
        store.close();
      }
      catch (IOException e)
      {
      }
    }
    return length;
  }

  public final void writeRecord(int index, byte[] data, int offset, int length)
    throws IOException
  {
    RecordStoreHandle store = RecordStoreHandle.open(this.storeName, true);
    try
    {
      int count = store.getRecordCount();
      if (index >= count)
      {
        // fill the gap with empty records so the new one gets id index + 1
        for (int j = count; j < index; j++)
          writeRecord(j, this.emptyRecord, 0, this.emptyRecord.length);
        // The store must return id index + 1 here, or the index-to-id mapping would break.
        if (index + 1 != store.addRecord(data, offset, length))
          throw new IOException();
      }
      else
      {
        store.setRecord(index + 1, data, offset, length);
      }
      store.close();
      return;
    }
    catch (IOException e)
    {
      store.close();
      throw new IOException();
    }
  }
}
