/*
 * Wraps one named record store: open counts the opens of each name in a shared table, and close
 * closes the store only at the last close of that name. Each store call in between passes through,
 * with a RecordStoreException thrown again as an IOException that carries its text.
 */
package com.ralvidor.storage;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One record store of javax.microedition.rms, with each RecordStoreException given as an IOException.
 */
public final class RecordStoreHandle
{
  // As in MIDP, a store closes only when it has been closed as often as opened; the emulator would
  // close it at the first close, so the opens of each store name are counted here.
  private static Hashtable openCounts = new Hashtable();
  private String name;
  private RecordStore store;

  /**
   * Private, so each handle comes from open, which also counts it.
   */
  private RecordStoreHandle(String name, RecordStore store)
  {
    this.name = name;
    this.store = store;
  }

  public static RecordStoreHandle open(String name, boolean create)
    throws IOException
  {
    try
    {
      // The store is opened before the count changes, so a failed open leaves the count as it was.
      RecordStoreHandle handle = new RecordStoreHandle(name, RecordStore.openRecordStore(name, create));
      synchronized (openCounts)
      {
        Integer count = (Integer)openCounts.get(name);
        // Handles with the same name share one count: a first open stores 1, a second 2.
        openCounts.put(name, new Integer(count == null ? 1 : count.intValue() + 1));
      }
      return handle;
    }
    catch (RecordStoreException e)
    {
      throw new IOException(e.toString());
    }
  }

  public final int getRecordCount()
    throws IOException
  {
    try
    {
      return this.store.getNumRecords();
    }
    catch (RecordStoreException e)
    {
      throw new IOException(e.toString());
    }
  }

  public final int getRecord(int id, byte[] data, int offset)
    throws IOException
  {
    try
    {
      return this.store.getRecord(id, data, offset);
    }
    catch (RecordStoreException e)
    {
      throw new IOException(e.toString());
    }
  }

  public final int addRecord(byte[] data, int offset, int length)
    throws IOException
  {
    try
    {
      return this.store.addRecord(data, offset, length);
    }
    catch (RecordStoreException e)
    {
      throw new IOException(e.toString());
    }
  }

  public final void setRecord(int id, byte[] data, int offset, int length)
    throws IOException
  {
    try
    {
      this.store.setRecord(id, data, offset, length);
    }
    catch (RecordStoreException e)
    {
      throw new IOException(e.toString());
    }
  }

  public final void close()
    throws IOException
  {
    synchronized (openCounts)
    {
      Integer count = (Integer)openCounts.get(this.name);
      // With a count of 2, close leaves 1 and returns without closing the store; the close that
      // finds 1 removes the name and closes it.
      if ((count != null) && (count.intValue() > 1))
      {
        openCounts.put(this.name, new Integer(count.intValue() - 1));
        return;
      }
      // A name with no count, never opened here, also goes straight to closeRecordStore.
      openCounts.remove(this.name);
    }
    try
    {
      this.store.closeRecordStore();
    }
    catch (RecordStoreException e)
    {
      throw new IOException(e.toString());
    }
  }
}
