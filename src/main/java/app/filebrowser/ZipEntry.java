/*
 * Describes one archive member. method holds 0, 8, 9 or -1, and offset, as ZipLoader sets it,
 * points at the name length field of its local header. flags records which properties were set,
 * with bit 1 making getSize return the size rather than -1.
 */
package app.filebrowser;

public final class ZipEntry extends ArchiveEntry
{
	private String name;
	private int size;
	long compressedSize = -1L;
	private short flags = 0;
	short method = -1;
	int offset;

	public ZipEntry(String name)
	{
		this.name = name;
	}
	
	final void setDataDescriptor()
	{
		flags |= 8;
	}

	public final void setUncompressedSize(long size)
	{
		if (size != size) throw new IllegalArgumentException();
		this.size = (int) size;
		flags |= 1;
	}

	public final long getSize()
	{
		return (flags & 1) != 0 ? size : -1;
	}

	public final void setStreamed()
	{
		if (size != size) throw new IllegalArgumentException();
		flags |= 4;
	}

	public final void setMethod(int method)
	{
		// an unsupported method stays -1, so openStream refuses the entry
		if (method != 0 && method != 8 && method != 9) return;
		this.method = (short) method;
	}

	public final String toString()
	{
		return name;
	}

	public final SeekableInputStream openStream(ArchiveEntry element)
	{
		// raises a checked exception that the signature does not declare
		throw ZipEntry.<RuntimeException>rethrow(new Exception("NullPointer"));
	}

	/**
	 * T is inferred as RuntimeException at the call, so Java's checked-exception rule asks for no
	 * handler, while the cast is erased and the original Exception is thrown as it is.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
