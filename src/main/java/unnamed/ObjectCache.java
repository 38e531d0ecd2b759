/*
 * Caches objects by key and date, both in memory and in RMS record stores. A store named cacheMeta
 * holds one record that lists each key with its date, content type, store index and record id. The
 * payloads live in stores named cache0, cache1 and so on. load reads the metadata once, put
 * replaces stale entries and rewrites the metadata, and get reads a payload on demand, decoding
 * image types. A failure while saving deletes every cache store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ObjectCache {
  private String date;
  private String contentType;
  /**
   * -1 in storeIndex and recordId means no persisted record.
   */
  private int storeIndex = -1;
  private int recordId = -1;
  /**
   * Null until the payload is read from its record or given to put.
   */
  private Object value;

  private static RecordStore store;
  private static Hashtable entries;
  private static Vector stores = new Vector();

  /**
   * Runs once: a non-null entries marks it done even when reading fails, which leaves the table
   * empty or partial.
   */
  private static void load() {
    if (entries != null)
      return;
    entries = new Hashtable();

    try {
      byte[] raw;
      DataInputStream in;
      ObjectCache cache;
      String key;

      store = RecordStore.openRecordStore("cacheMeta", true);
      if (store.getNumRecords() > 0) {
        raw = store.getRecord(1);
        in = new DataInputStream(new ByteArrayInputStream(raw));
        // Reads a count, then for each entry the key, date and type as UTF and the store index and
        // record id as shorts.
        for (int i = in.readInt(); i-- > 0;) {
          key = in.readUTF();
          cache = new ObjectCache();
          cache.date = in.readUTF();
          cache.contentType = in.readUTF();
          cache.storeIndex = in.readShort();
          cache.recordId = in.readShort();
          // Opens every store up to this index so later lookups by index work.
          openStore(cache.storeIndex);
          entries.put(key, cache);
        }
      }
    } catch (Exception e) {
      ErrorLog.logError(e.getMessage(), e);
    }
  }

  /**
   * The store is closed before deletion, since RMS refuses to delete a store that is still open.
   */
  private static void deleteStore(RecordStore store, String name) {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
        ErrorLog.logError(e.getMessage(), e);
      }
    }
    try {
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
      ErrorLog.logError(e.getMessage(), e);
    }
  }

  /**
   * Deletes the metadata store, each opened payload store, then any remaining store whose name
   * starts with "cache". Nulling entries makes the next call reload.
   */
  private static void clear() {
    int storeIdx, nameIdx;
    String[] names;

    if (store != null) {
      deleteStore(store, "cacheMeta");
      store = null;
    }

    for (storeIdx = stores.size(); --storeIdx >= 0;) {
      deleteStore((RecordStore) stores.elementAt(storeIdx), "cache" + storeIdx);
    }
    stores = new Vector();
    entries = null;

    names = RecordStore.listRecordStores();
    if (names != null) {
      for (nameIdx = 0; nameIdx < names.length; nameIdx++) {
        if (names[nameIdx].startsWith("cache")) {
          try {
            RecordStore.deleteRecordStore(names[nameIdx]);
          } catch (Exception e) {
            ErrorLog.logError(e.getMessage(), e);
          }
        }
      }
    }
  }

  public static void put(String key, String contentType, byte[] raw, Object value, String date) {
    ObjectCache cache;
    Enumeration enumeration;
    ByteArrayOutputStream bos;
    DataOutputStream out;
    byte[] metaRaw;
    String entryKey;

    load();
    if (value == null)
      throw new RuntimeException("Data is null");

    cache = (ObjectCache) entries.get(key);
    if (cache == null) {
      cache = new ObjectCache();
      entries.put(key, cache);
    } else if (!cache.date.equals(date)) {
      entries.remove(key);
      if (cache.recordId != -1) {
        try {
          openStore(cache.storeIndex).deleteRecord(cache.recordId);
        } catch (Exception e) {
          ErrorLog.logError(e.getMessage(), e);
        }
      }
      cache = new ObjectCache();
      entries.put(key, cache);
    }
    cache.date = date;
    cache.contentType = contentType;
    cache.value = value;

    // Without a metadata store, from a failed load, entries live only in memory.
    if (store != null) {
      try {
        cache.store(raw);

        bos = new ByteArrayOutputStream();
        out = new DataOutputStream(bos);
        out.writeInt(entries.size());

        for (enumeration = entries.keys(); enumeration.hasMoreElements();) {
          entryKey = (String) enumeration.nextElement();
          cache = (ObjectCache) entries.get(entryKey);

          // Entries whose payload found no record are left out of the metadata.
          if (cache.storeIndex != -1) {
            out.writeUTF(entryKey);
            out.writeUTF(cache.date);
            out.writeUTF(cache.contentType);
            out.writeShort(cache.storeIndex);
            out.writeShort(cache.recordId);
          }
        }
        out.close();
        metaRaw = bos.toByteArray();

        // The metadata always sits in record 1, the first id RMS gives in a new store.
        if (store.getNumRecords() == 0) {
          store.addRecord(metaRaw, 0, metaRaw.length);
        } else {
          store.setRecord(1, metaRaw, 0, metaRaw.length);
        }
      } catch (Exception e) {
        // Any save failure wipes the whole cache rather than leaving the metadata and payloads out
        // of step.
        ErrorLog.logError("ObjectCache::store(): Error while trying to store, clearing ObjectCache!", e);
        clear();
      }
    }
  }

  /**
   * Returns the store at storeId, opening cache<n> for each missing index up to it; with two
   * stores open, openStore(3) opens cache2 and cache3 and returns cache3.
   */
  private static RecordStore openStore(int storeId) throws RecordStoreException {
    RecordStore recordStore;

    if (storeId < stores.size())
      return (RecordStore) stores.elementAt(storeId);

    do {
      recordStore = RecordStore.openRecordStore("cache" + stores.size(), true);
      stores.addElement(recordStore);
    } while (storeId >= stores.size());
    return recordStore;
  }

  /**
   * Overwrites the existing record when it can; if setRecord fails, the old record is deleted and
   * the payload goes to the first store with enough free space.
   */
  private void store(byte[] raw) {
    RecordStore recordStore;
    int i, count;

    if (storeIndex != -1 && recordId != -1) {
      try {
        recordStore = openStore(storeIndex);
        try {
          recordStore.setRecord(recordId, raw, 0, raw.length);
          return;
        } catch (Exception e) {
          recordStore.deleteRecord(recordId);
        }
      } catch (RecordStoreException e) {
        ErrorLog.logError(e.getMessage(), e);
      }
      storeIndex = recordId = -1;
    }
    // the stores there are, then a new one that takes the record anyway
    for (i = 0, count = stores.size(); i <= count; i++) {
      try {
        recordStore = openStore(i);
        // i == count is a store just created past the existing ones, which takes the record
        // whatever its free space.
        if (i == count
            || recordStore.getSizeAvailable() > raw.length) {
          recordId = recordStore.addRecord(raw, 0, raw.length);
          storeIndex = i;
          return;
        }
      } catch (Exception e) {
        ErrorLog.logError(e.getMessage(), e);
      }
    }
  }

  public static Object get(String key, String date) {
    load();
    ObjectCache cache = (ObjectCache) entries.get(key);
    if (cache == null)
      return null;
    // A null date on either side matches any date.
    if (date != null && cache.date != null && !cache.date.equals(date))
      return null;
    return cache.getValue();
  }

  private Object getValue() {

    if (value == null) {
      try {
        byte[] raw = openStore(storeIndex).getRecord(recordId);
        // Content types starting with "image" decode to an Image and others return the raw bytes;
        // the result is kept, so later gets skip RMS.
        value = (contentType.startsWith("image")
            ? (Object) Image.createImage(raw, 0, raw.length)
            : (Object) raw);

      } catch (Exception e) {
        throw new RuntimeException("ObjectCacheBroken: " + e);
      }
    }
    return value;
  }

  /**
   * Adds cache-count and, for each entry in table order, cache-path-n and cache-date-n with n
   * counting from 0.
   */
  public static void addStats(Hashtable hashtable) {
    load();
    int count = entries.size();
    hashtable.put("cache-count", String.valueOf(count));

    Enumeration enumeration;

    int index;

    for (enumeration = entries.keys(), index = 0; enumeration.hasMoreElements();) {
      String key = (String) enumeration.nextElement();
      ObjectCache cache = (ObjectCache) entries.get(key);
      hashtable.put("cache-path-" + index, key);
      hashtable.put("cache-date-" + index, cache.date);
      index++;
    }
  }
}
