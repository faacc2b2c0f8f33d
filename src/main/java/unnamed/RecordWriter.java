package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class RecordWriter
{
	public RecordStore store;
	public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	public DataOutputStream out = new DataOutputStream(this.buffer);

	public boolean saved;

	public RecordWriter(final String name) throws Exception
	{
		store = RecordStore.openRecordStore( name, true );
	}
	/**
	 * Data is kept in record 1: replaced if the store already has records, added otherwise. The
	 * store and stream are closed even when writing fails; a repeat call after a save does nothing.
	 */
	public final void save() throws Exception
	{
		if(!saved)
		{
			try
			{
				byte[] bytes = this.buffer.toByteArray();
				if(store.getNumRecords() > 0)
				{
					store.setRecord(1, bytes, 0, bytes.length);
				} else
				{
					store.addRecord(bytes, 0, bytes.length);
				}
				saved = true;
			} finally
			{
				store.closeRecordStore();
				out.close();
			}
		}
	}
	public final void writeFlag(final boolean flag) throws IOException
	{
		out.writeBoolean( flag );
	}

}
