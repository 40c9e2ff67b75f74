package app.filebrowser;

import java.io.IOException;

/**
 * An archive or an entry in it: its unpacked size and a stream over an entry's bytes.
 */
public abstract class ArchiveEntry
{
	public abstract long getSize();

	/**
	 * Called on the archive with one of its entries; returns that entry's bytes.
	 */
	public abstract SeekableInputStream openStream(ArchiveEntry element) throws IOException;
}
