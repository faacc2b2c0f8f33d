package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Reads back what RecordWriter saved in record 1 of a record store.
 */
public final class RecordReader
{
	public RecordStore store;
	public DataInputStream in;

	public RecordReader(final String name) throws Exception
	{
		store = RecordStore.openRecordStore(name, false);
		in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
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
