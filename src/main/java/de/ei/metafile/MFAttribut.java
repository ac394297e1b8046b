/*
 * Pairs one attribute entry (a name with a byte value given as text, bytes or a number) with the
 * directory entry that records where its data sits in a metafile. Public constructors create a new
 * Attr-type directory entry named after the attribute, while protected ones adopt existing
 * entries. read and write both depend on that directory entry's data position.
 */
package de.ei.metafile;

import de.ei.commons.exception.BaseException;

import java.io.IOException;
import java.io.RandomAccessFile;

public class MFAttribut
{
	private final AttrEntry attrEntry;

	// Öffentliche Konstruktoren
	public MFAttribut(String name, String value)
	{
		attrEntry = new AttrEntry(name, value);
		attrEntry.setDirEntry(new DirEntry(name, DirEntry.Type.Attr));
	}

	public MFAttribut(String name, byte[] value)
	{
		attrEntry = new AttrEntry(name, value);
		attrEntry.setDirEntry(new DirEntry(name, DirEntry.Type.Attr));
	}

	public MFAttribut(String name, long value) throws BaseException
	{
		attrEntry = new AttrEntry(name, value);
		attrEntry.setDirEntry(new DirEntry(name, DirEntry.Type.Attr));
	}

	// Public methods
	public String getName()
	{
		return attrEntry.getName();
	}

	public byte[] getValue()
	{
		return attrEntry.getValue();
	}

	public String getValueAsString()
	{
		return Util.fromISO88591(attrEntry.getValue());
	}

	public long getValueAsLong() throws BaseException
	{
		return Util.byteArrayToNumber(attrEntry.getValue());
	}

	// Package methods
	private MFAttribut()
	{
		attrEntry = null;
	}

	protected MFAttribut(DirEntry dirEntry)
	{
		attrEntry = new AttrEntry(dirEntry);
	}

	protected MFAttribut(AttrEntry attrEntry)
	{
		this.attrEntry = attrEntry;
	}

	protected void read(RandomAccessFile mf) throws IOException, BaseException
	{
		// The data position must already be set, for example by a previously loaded directory,
		// because reading starts wherever it points.
		mf.seek(attrEntry.getDirEntry().getDataPos());
		attrEntry.read(mf);
	}

	protected void write(RandomAccessFile mf) throws BaseException, IOException
	{
		// Captured before writing because attrEntry.write advances the pointer, and the directory
		// entry must record where the data starts.
		long curPos = mf.getFilePointer();
		attrEntry.write(mf);
		attrEntry.getDirEntry().setDataPos(curPos);
	}

	protected void setDirEntry(DirEntry dirEntry)
	{
		attrEntry.setDirEntry(dirEntry);
	}

	protected DirEntry getDirEntry()
	{
		return attrEntry.getDirEntry();
	}

	protected AttrEntry getAttrEntry()
	{
		return attrEntry;
	}

}
