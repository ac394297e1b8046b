package de.ei.metafile;

import de.ei.commons.exception.BaseException;
import de.ei.commons.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Clase para representar el contenido de un fichero MetaFile.
 */
public class MFFile
{
	private final FileEntry fileEntry;
	private final Map<String, AttrEntry> attributes;
	private File metafile;

	// Public methods
	/**
	 * Constructor para crear un MFFile a partir de un fichero existente
	 * @param file el fichero original
	 * @throws BaseException
	 */
	public MFFile(File file) throws BaseException
	{
		fileEntry = new FileEntry(file);
		attributes = new HashMap<String, AttrEntry>();
		fileEntry.setDirEntry(new DirEntry(file.getPath(), DirEntry.Type.File));
		addAttrEntry(new AttrEntry("NAME", file.getPath()));
		addAttrEntry(new AttrEntry("LENGTH", file.length()));
		// TIME is kept in whole seconds, e.g. 1500000123456 ms becomes 1500000123.
		addAttrEntry(new AttrEntry("TIME", file.lastModified() / 1000L));
	}

	public MFFile(File file, String name) throws BaseException
	{
		fileEntry = new FileEntry(file);
		attributes = new HashMap<String, AttrEntry>();
		fileEntry.setDirEntry(new DirEntry(name, DirEntry.Type.File));
		addAttrEntry(new AttrEntry("NAME", name));
		addAttrEntry(new AttrEntry("LENGTH", file.length()));
		addAttrEntry(new AttrEntry("TIME", file.lastModified() / 1000L));
	}

	public MFFile(File file, boolean ignorePath) throws BaseException
	{
		fileEntry = new FileEntry(file);
		attributes = new HashMap<String, AttrEntry>();

		if (ignorePath) {
			fileEntry.setDirEntry(new DirEntry(file.getName(), DirEntry.Type.File));
			addAttrEntry(new AttrEntry("NAME", file.getName()));
		}
		else {
			fileEntry.setDirEntry(new DirEntry(file.getPath(), DirEntry.Type.File));
			addAttrEntry(new AttrEntry("NAME", file.getPath()));
		}
		addAttrEntry(new AttrEntry("LENGTH", file.length()));
		addAttrEntry(new AttrEntry("TIME", file.lastModified() / 1000L));
	}

	public MFFile(InputStream in, String name) throws BaseException
	{
		fileEntry = new FileEntry(in);
		attributes = new HashMap<String, AttrEntry>();
		fileEntry.setDirEntry(new DirEntry(name, DirEntry.Type.File));
		addAttrEntry(new AttrEntry("NAME", name));
		addAttrEntry(new AttrEntry("LENGTH", 0L));
		addAttrEntry(new AttrEntry("TIME", System.currentTimeMillis() / 1000L));
	}

	/**
	 * Guarda el contenido del fichero al OutputStream y comprueba el MD5SUM del atributo con el del fichero.
	 * @param out el OutputStream
	 * @throws IOException
	 * @throws BaseException
	 */
	public void save(OutputStream out) throws IOException, BaseException
	{
		save(out, true);
	}

	public void save(OutputStream out, boolean check) throws IOException, BaseException
	{
		byte[] md5old = getAttributValue("MD5SUM");

		// The digest is checked only when an MD5SUM attribute exists and check is true; otherwise
		// the data is copied without comparison.
		if (md5old != null && check) {
			fileEntry.save(out, check);
			// The stored checksum is hex text compared against the hex form of the digest computed
			// while saving.
			if (!Util.fromISO88591(md5old).equals(StringUtil.asHex(fileEntry.getDigest()))) {
				throw new BaseException("MD5 checksum of the file entry and the MD5SUM attribut differ.");
			}
		}
		else
			fileEntry.save(out, false);
	}

	/**
	 * Devuelve un InputStream para acceder a los datos del fichero.
	 * @return el InputStream limitado a los datos del fichero
	 * @throws IOException
	 * @throws BaseException
	 */
	public InputStream getInputStream() throws IOException, BaseException
	{
		FileInputStream fis = new FileInputStream(metafile);
		long pos = fileEntry.getValuePos();
		// skip may move less than asked; a short skip means the data start cannot be reached, so
		// the stream is closed before failing.
		if (fis.skip(pos) != pos) {
			fis.close();
			throw new BaseException("Can't set file pointer to beginning of file.");
		}
		// The returned stream stops after the file's data length, so following entries in the
		// metafile are not read.
		return new MFFileInputStream(fis, fileEntry.getValueLen());
	}

	/**
	 * Compara el atributo MD5SUM con el digest calculado del fichero.
	 * @return true/false
	 * @throws BaseException
	 * @throws IOException
	 */
	public boolean checkDigest() throws BaseException, IOException
	{
		boolean res = true;
		byte[] md5old = getAttributValue("MD5SUM");

		if (md5old != null) {
			fileEntry.calcDigest();
			res = Util.fromISO88591(md5old).equals(StringUtil.asHex(fileEntry.getDigest()));
		}
		return res;
	}

	/**
	 * Añade atributos al fichero.
	 * @param attr el atributo
	 */
	public void addAttribut(MFAttribut attr)
	{
		addAttrEntry(attr.getAttrEntry());
	}

	public void addAttribut(String name, String value)
	{
		addAttrEntry(new AttrEntry(name, value));
	}

	public void addAttribut(String name, byte[] value)
	{
		addAttrEntry(new AttrEntry(name, value));
	}

	public void addAttribut(String name, long value) throws BaseException
	{
		addAttrEntry(new AttrEntry(name, value));
	}

	/**
	 * Devuelve el valor de un atributo
	 * @param name el nombre del atributo
	 * @return el valor binario del atributo
	 */
	public byte[] getAttributValue(String name)
	{
		AttrEntry attr = attributes.get(name);
		return attr == null ? null : attr.getValue();
	}

	public String getAttributValueAsString(String name)
	{
		AttrEntry attr = attributes.get(name);
		return attr == null ? null : Util.fromISO88591(attr.getValue());
	}

	public Long getAttributValueAsLong(String name) throws BaseException
	{
		AttrEntry attr = attributes.get(name);
		return attr == null ? null : Util.byteArrayToNumber(attr.getValue());
	}

	public MFAttribut getAttribut(String name)
	{
		AttrEntry attr = attributes.get(name);
		return attr == null ? null : new MFAttribut(attr);
	}

	/**
	 * Devuelve la lista de atributos como lista de MFAttribut
	 * @param all si se incluyen también NAME, LENGTH, TIME y MD5SUM
	 * @return la lista
	 */
	public List<MFAttribut> getAttributList(boolean all)
	{
		List<MFAttribut> attrList = new LinkedList<MFAttribut>();
		Iterator<AttrEntry> iter = attributes.values().iterator();
		while (iter.hasNext()) {
			AttrEntry entry = iter.next();
			if (!all && entry.getName().matches("^NAME$|^LENGTH$|^TIME$|^MD5SUM$"))
				continue;
			attrList.add(new MFAttribut(entry));
		}
		return attrList;
	}

	/**
	 * Borra un atributo
	 * @param name el nombre del atributo
	 * @return true/false
	 */
	public boolean delAttribut(String name)
	{
		// The attribute is removed from the map only if its directory entry was found and deleted.
		boolean res = fileEntry.getDirEntry().delete(name, DirEntry.Type.Attr, 1);
		if (res)
			attributes.remove(name);
		return res;
	}

	// Gets
	public String getName()
	{
		byte[] buf = getAttributValue("NAME");
		return buf == null ? null : Util.fromISO88591(buf);
	}

	public long getLength() throws BaseException
	{
		byte[] buf = getAttributValue("LENGTH");
		return buf == null ? 0L : Util.byteArrayToNumber(buf);
	}

	// Package methods
	private MFFile()
	{
		fileEntry = null;
		attributes = null;
	}

	protected MFFile(DirEntry dirEntry)
	{
		fileEntry = new FileEntry(dirEntry);
		attributes = new Hashtable<String, AttrEntry>();
	}

	protected void write(RandomAccessFile mf) throws IOException, BaseException
	{
		write(mf, true);
	}

	/**
	 *  Escribe el fichero en el MetaFile actualizando las entradas del directorio (DirEntry s).
	 * @param mf el MetaFile
	 * @param md5sum si hay que anhadir el atributo MD5SUM o no
	 * @throws IOException
	 * @throws BaseException
	 */
	protected void write(RandomAccessFile mf, boolean md5sum) throws IOException, BaseException
	{
		long curPos = mf.getFilePointer();
		fileEntry.write(mf, md5sum);
		fileEntry.getDirEntry().setDataPos(curPos);
		// Attribute data follows directly after the file entry, so each attribute's position is
		// the running sum of the lengths written before it.
		curPos += fileEntry.getLength();
		// LENGTH is refreshed from the written data, so a file built from a stream, which starts
		// with LENGTH 0, gets its real size here; a LENGTH attribute must exist or this throws.
		attributes.get("LENGTH").setValue(fileEntry.getValueLen());
		if (md5sum) {
			// The old MD5SUM is removed first because addAttrEntry refuses to overwrite restricted
			// attributes.
			attributes.remove("MD5SUM");
			addAttribut("MD5SUM", StringUtil.asHex(fileEntry.getDigest()));
		}
		// Attributes are written in map iteration order; the recorded data positions, not the
		// order, are what reading relies on.
		for (AttrEntry attr : attributes.values()) {
			attr.write(mf);
			attr.getDirEntry().setDataPos(curPos);
			curPos += attr.getLength();
		}
	}

	/**
	 * Actualiza el fichero en el MetaFile cuando se ha cambiado informacion del fichero (p.e. atributo anhadido).
	 * @param mf el MetaFile
	 * @throws BaseException
	 * @throws IOException
	 */
	protected void update(RandomAccessFile mf) throws BaseException, IOException
	{
		// Only attributes not yet saved are appended at the current pointer; saved ones keep their
		// earlier positions.
		long curPos = mf.getFilePointer();
		for (AttrEntry attr : attributes.values()) {
			if (!attr.isSaved()) {
				attr.write(mf);
				attr.getDirEntry().setDataPos(curPos);
				curPos += attr.getLength();
			}
		}
	}

	protected void read(RandomAccessFile mf) throws IOException, BaseException
	{
		mf.seek(fileEntry.getDirEntry().getDataPos());
		fileEntry.read(mf);
		// Attributes are the children of the file's directory entry, visited in sibling order; a
		// later duplicate name replaces an earlier one in the map.
		DirEntry attrDirEntry = fileEntry.getDirEntry().getChild();
		while (attrDirEntry != null) {
			mf.seek(attrDirEntry.getDataPos());
			AttrEntry attr = new AttrEntry(attrDirEntry);
			attr.read(mf);
			attributes.put(attr.getName(), attr);
			attrDirEntry = attrDirEntry.getNext();
		}
	}

	protected void setDirEntry(DirEntry dirEntry)
	{
		fileEntry.setDirEntry(dirEntry);
	}

	protected DirEntry getDirEntry()
	{
		return fileEntry.getDirEntry();
	}

	protected void setMetafile(File metafile)
	{
		this.metafile = metafile;
	}

	private void addAttrEntry(AttrEntry attr)
	{
		// Restricted attributes can be set once; a second add with the same name throws.
		if (attr.isRestrictedAttribute() && attributes.containsKey(attr.getName()))
			throw new IllegalArgumentException(String.format("It is not allowed to overwrite the attribute '%s'", attr.getName()));

		// Any directory child with the same name is dropped before the new one is added, so a name
		// appears at most once among the attribute children.
		fileEntry.getDirEntry().delete(attr.getName(), DirEntry.Type.Attr, 1);
		DirEntry dir = new DirEntry(attr.getName(), DirEntry.Type.Attr);
		attr.setDirEntry(dir);
		fileEntry.getDirEntry().addChild(dir);
		attributes.put(attr.getName(), attr);
	}

}
