/*
 * Opens a record store, creating it if absent, and loads each record through unscramble into
 * records, where index i holds record ID i and the first and last slots stay empty. A caught store
 * exception leaves just two empty slots. markReady sets recordId to 1 and ready.
 */
package app.filebrowser;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreReader
{
	public RecordStore store;
	
	public byte[][] records;
	
	public boolean ready;
	
	public byte recordId;
	
	public RecordStoreReader(String name)
	{
		try
		{
			store = RecordStore.openRecordStore(name, true);
			
			records = new byte[store.getNumRecords() + 2][0];
			
			for (int i = 1; i < records.length - 1; i++)
			{
				records[i] = unscramble(store.getRecord(i));
			}
		}
		catch (RecordStoreNotOpenException e) { records = new byte[2][0]; }
		catch (InvalidRecordIDException e) { records = new byte[2][0]; }
		catch (RecordStoreException e) { records = new byte[2][0]; }
	}
	
	public static byte[] unscramble(byte[] data)
	{ 
		byte[] out = new byte[data.length];
		 
		// Per byte, the loop flips the four low bits, and the XOR with 0xFFFFFF88 keeps only its
		// low byte. Each odd index then swaps with the one before, so an odd length leaves the
		// last byte in place.
		for (int i = 0; i < data.length; i++)
		{
			out[i] = data[i];
			for (int b = 0; b < 4; b++)
			{
				out[i] ^= (1 << b);
			}
			out[i] ^= 0xFFFFFF88;
			if ((i & 1) != 0)
			{
				byte temp = out[i - 1];
				out[i - 1] = out[i];
				out[i] = temp;
			}
		}
		return out;
	}
	
	public final void markReady()
	{
		recordId = 1;
		ready = true;
	}
	
}
