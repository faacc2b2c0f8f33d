package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Reads back what RecordWriter saved in record 1 of a record store. Without that record the
 * constructor closes the store again and throws.
 */
public final class RecordReader
{
	public RecordStore store;
	public DataInputStream in;

	public RecordReader(final String name) throws Exception
	{
		// false: a store that does not exist throws instead of being created.
		store = RecordStore.openRecordStore(name, false);
		try
		{
			in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		} catch (Exception ex)
		{
			// The store opened above is closed before the error goes on, so a failed read leaves
			// it open no longer.
			store.closeRecordStore();
			throw ex;
		}
	}

	public final boolean readFlag() throws Exception
	{
		return in.readBoolean();
	}

	public final void close() throws Exception
	{
		store.closeRecordStore();
		in.close();
	}
}
