package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Class to implement handling of preferences.
 * When saving, current preference values are written to the record store.
 */
public final class Preferences
{
	/**
	 * Hashtable of the default parameter values.
	 */
	private static final Hashtable DEFAULTS = new Hashtable();
	
	/**
	 * Hashtable of the current parameter values that are written to permanent storage when
	 * modified.
	 */
	private static Hashtable persistedValues = new Hashtable();
	
	/**
	 * Hashtable of the current parameter values of the session.
	 */
	private static Hashtable sessionValues = new Hashtable();
	
	/**
	 * The record store for storing parameter values.
	 */
	private static RecordStore recordStore;
	
	/**
	 * Flag for saving. Set true when the persisted values have changed.
	 */
	private static boolean dirty;
	
	/**
	 * Loads the default values from the "/registry.ini" resource and the stored values from
	 * the record store, creating the record store if it does not exist.
	 */
	private static synchronized void load()
	{
		// A non-null store marks the values as loaded, so loading runs once until close sets it
		// back to null.
		if (recordStore != null)
		{
			return;
		}

		try
		{
			// The instance is only used to reach getClass for the resource lookup.
			final Preferences preferences = new Preferences();
			final InputStream is = preferences.getClass().getResourceAsStream("/registry.ini");

			try 
			{
				Utils.loadProperties(is, DEFAULTS);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new RuntimeException(e.toString() + ":" + e.getMessage() + ":" + recordStore);
			}
			finally 
			{
				is.close();
			}		

			recordStore = RecordStore.openRecordStore("registry", true);

			if (recordStore.getNumRecords() != 0)
			{
				// All persisted values live in the single record with id 1.
				byte[] bytes = recordStore.getRecord(1);

				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
				int count = dis.readInt();

				for (int i = 0; i < count; ++i)
				{
					final String key = dis.readUTF();
					final String value = dis.readUTF();

					persistedValues.put(key, value);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e.toString() + ":" + e.getMessage() + ":" + recordStore);
		}
	}

	/**
	 * Saves current parameter values in permanent storage.
	 */
	public synchronized static void save()
	{
		if (recordStore == null || !dirty)
		{ 
			return;
		}

		// Cleared before writing so the catch below can set it again if the write fails.
		dirty = false;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Record layout is an int count followed by that many key/value UTF pairs, in the
			// order load reads them.
			dos.writeInt(persistedValues.size());

			for (final Enumeration enumeration = persistedValues.keys() ; enumeration.hasMoreElements() ;)
			{
				final String key = (String) enumeration.nextElement();
				dos.writeUTF(key);
				dos.writeUTF((String) persistedValues.get(key));
			}

			dos.close();

			byte[] bytes = baos.toByteArray();
			baos.close();

			// The first save adds record 1; later saves overwrite that same record, which load
			// reads back.
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(bytes, 0, bytes.length);
			}
			else
			{
				recordStore.setRecord(1, bytes, 0, bytes.length);
			}
		}
		catch (Exception e)
		{
			dirty = true; // not written: the next save tries again
			throw new RuntimeException(e.toString());
		}
	}
	
	/**
	 * Saves and closes the preferences.
	 */
	public static synchronized void close()
	{
		if (recordStore != null) 
		{
			try
			{
				try
				{
					save();
				}
				catch (RuntimeException e)
				{
					e.printStackTrace();
				}
				// The store is closed even when save fails; that failure is only printed.
				recordStore.closeRecordStore();
				recordStore = null;
			} 
			catch (RecordStoreException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sets new preference value. A null value removes the parameter.
	 * 
	 * @param key name of preference parameter to change
	 * @param value new value to set
	 * @param persisted if true, the value will be stored permanently
	 */
	public static synchronized void setValue(final String key, final String value, boolean persisted)
	{
		load();

		// The old value includes defaults, so setting a key to its default value changes nothing
		// and is not persisted.
		final String oldValue = getString(key, null);

		if (value == null)
		{
			if (oldValue == null)
			{
				return;
			}

			// Removes both overrides; a default for the key still shows through afterwards.
			sessionValues.remove(key);
			persistedValues.remove(key);
		}
		else
		{
			if (value.equals(oldValue))
			{
				return;
			}

			if (persisted)
			{
				// Drops any session override so the new persisted value is what getString returns.
				sessionValues.remove(key);
				persistedValues.put(key, value);
			}
			else
			{
				sessionValues.put(key, value);
				// Session-only changes leave dirty untouched, since nothing needs saving.
				return;
			}
		}

		dirty = true;
	}

	/**
	 * Gets a parameter's boolean value. If the parameter does not exist, 
	 * the defaultValue is returned.
	 * 
	 * @param key name of preference parameter
	 * @param defaultValue value returned if the parameter does not exist
	 * @return true if the parameter's value is "true"
	 */
	public static boolean getBoolean(final String key, final boolean defaultValue)
	{
		// Any stored value other than exactly "true" reads as false.
		return "true".equals(getString(key, String.valueOf(defaultValue)));
	}

	/**
	 * Gets a parameter's value, looking at the session values first, then the persisted
	 * values and then the defaults. If the parameter does not exist, the defaultValue is returned.
	 * 
	 * @param key name of preference parameter
	 * @param defaultValue value returned if the parameter does not exist
	 * @return the parameter's value
	 */
	public static String getString(final String key, final String defaultValue)
	{
		load();

		String value = null;

		try
		{
			if ((value = (String) sessionValues.get(key)) == null)
			{
				value = (String) persistedValues.get(key);
			}

			if (value == null)
			{
				value = (String) DEFAULTS.get(key);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return value == null ? defaultValue : value;
	}

	/**
	 * Gets the start path from preferences. If it is not set, a fixed default path is returned.
	 * 
	 * @return the start path
	 */
	public static String getStartPath()
	{
		final String startPath = getString("startpath", null);

		if (startPath != null)
		{
			return startPath;
		}

		return new StringBuffer("/navigation/init").append("/qeep").toString();
	}
}
