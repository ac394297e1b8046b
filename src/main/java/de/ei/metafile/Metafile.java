package de.ei.metafile;

import de.ei.commons.exception.BaseException;
import de.ei.commons.util.LimitedInputStream;
import de.ei.commons.util.RuntimeExecutor;
import de.ei.commons.util.StringUtil;
import de.ei.metafile.DirEntry.Type;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A metafile holds named attributes and named files, plus a directory and a header. New data is
 * always written at dirPos, and the directory and header are rewritten only by save. Every
 * accessor except getName, getCanonicalPath and the static helpers throws IllegalStateException
 * until open has succeeded.
 */
public class Metafile implements AutoCloseable {

	public static final String cNAME = "NAME";
	public static final String cFILE = "FILE";
	public static final String cLENGTH = "LENGTH";
	public static final String cTIME = "TIME";
	public static final String cMD5SUM = "MD5SUM";
	public static final String cDOCID = "DOCID";
	public static final String cSYSID = "SYSID";
	public static final String cTNID = "TNID";
	public static final String cAPID = "APID";
	public static final String cSRRM = "SRRM";
	public static final String cFTRM = "FTRM";
	public static final String cARCH = "ARM";

	/**
	 * Width in bytes of every number stored through Util.readNumber and Util.writeNumber.
	 */
	static final int OFFSET_LEN = 16;

	private static final Logger LOGGER = LoggerFactory.getLogger(Metafile.class);

	
	// ---------------------------------------------------------------------------- Class: Methods

	/**
	 * @return The version of the library.
	 */
	@Deprecated
	public static String getVersion() {
		return Constants.LIB_NAME + " Version " + Constants.LIB_VERSION + " of " + Constants.LIB_DATE;
	}

	/**
	 * Check if given file is a metafile.
	 * @param file file object to check
	 * @return <code>true</code> if file is a metafile
	 */
	public static boolean isMetafile(final File file) {
		boolean res = false;
		try {
			// Any failure while the Header reads the file, including an exception from the Header
			// constructor, yields false.
			if (file.exists() && file.canRead()) {
				try (RandomAccessFile mf = new RandomAccessFile(file, "r" )) {
					new Header(mf, "r");
					res = true;
				}
			}
		} catch (Exception ex) { /* ignore error */ }
		return res;
	}

	/**
	 * Check if given filename is a metafile.
	 * @param filename name of file to check
	 * @return <code>true</code> if file is a metafile
	 */
	public static boolean isMetafile(final String filename) {
		return isMetafile(new File(filename));
	}


	// ---------------------------------------------------------------------------- Object: Member

	private final Map<String, MFAttribut> attributes;
	private final Map<String, MFFile> files;
	private final List<MFFile> fileList;
	private boolean opened = false;
	private boolean allAttributesCached = false;
	private boolean allFilesCached = false;

	private Header header;
	private Dir dir;
	private String mode;
	private File file;
	private RandomAccessFile mf;
	/**
	 * File offset where the next attribute or file data is written and where save writes the
	 * directory. Each write advances it past the new data, so data written since the last save
	 * sits just before it.
	 */
	private long dirPos;


	// ---------------------------------------------------------------------------- Object: Constructor

	/**
	 * The constructor without open.
	 */
	public Metafile() {
		attributes = new HashMap<>();
		files = new HashMap<>();
		fileList = new LinkedList<>();
	}

	/**
	 * The constructor with open.
	 * @param file name of the metafile to open
	 * @param mode a string necessary to open the file. Can be "r" or "rw".
	 * @throws BaseException
	 * @throws IOException
	 */
	public Metafile(final File file, final String mode) throws BaseException, IOException {
		this();
		this.file = file;
		this.mode = mode;
		openLocal();
	}

	/**
	 * The constructor with open.
	 * @param filename name of the metafile to open
	 * @param mode a string necessary to open the file. Can be "r" or "rw".
	 * @throws BaseException
	 * @throws IOException
	 */
	public Metafile(final String filename, final String mode) throws BaseException, IOException {
		this(new File(filename), mode);
	}


	// ---------------------------------------------------------------------------- Object: Methods

	/**
	 * Add the metafile attribute. If the same attribute name exist, it will be overwitten.
	 * @param attribut metafile attribute to add
	 * @throws IOException
	 * @throws BaseException
	 */
	public void addAttribut(final MFAttribut attribut) throws IOException, BaseException {
		if (!opened) throw new IllegalStateException("Called addAttribut before open.");

		// Delete the existing attribut
		dir.delete(attribut.getName(), Type.Attr, 1);

		// Add new attribut
		mf.seek(dirPos);
		// Overwrites the directory bytes that start at dirPos. save rewrites the directory after
		// the data, so no save means no valid directory on disk.
		attribut.write(mf);
		dir.getRoot().addChild(attribut.getDirEntry());
		dirPos = mf.getFilePointer();

		// Cache the attribut
		attributes.put(attribut.getName(), attribut);
	}

	/**
	 * Add the metafile attribute with binary data.
	 * If the same attribute name exist, it will be overwitten.
	 * @param name Attribute name
	 * @param value Attribute value
	 * @throws IOException
	 * @throws BaseException
	 */
	public void addAttribut(final String name, final byte[] value) throws IOException, BaseException {
		addAttribut(new MFAttribut(name, value));
	}

	/**
	 * Add a numeric metafile attribute. If the same attribute name exist, it will be overwitten.
	 * @param name name of the attribute
	 * @param value value of the attribut
	 * @throws BaseException
	 * @throws IOException
	 */
	public void addAttribut(final String name, final long value) throws BaseException, IOException {
		addAttribut(new MFAttribut(name, value));
	}

	/**
	 * Add the metafile attribute. If the same attribute name exist, it will be overwitten.
	 * @param name Attribute name
	 * @param value Attribute value
	 * @throws IOException
	 * @throws BaseException
	 */
	public void addAttribut(final String name, final String value) throws IOException, BaseException {
		addAttribut(new MFAttribut(name, value));
	}

	/**
	 * Add or append the metafile attribute with a string.
	 * If the given attribute not exists, this method works like {@link #addAttribut}.
	 * @param attribut Name of the attribute
	 * @param value Value to append
	 * @throws IOException
	 * @throws BaseException
	 */
	public void appendAttribut(final String attribut, final String value) throws IOException, BaseException {
		if (!opened) throw new IllegalStateException("Called appendAttribut before open.");

		if (!StringUtil.isEmpty(value)) {
			if (getAttribut(attribut) == null) {
				// Attribut not exist
				addAttribut(attribut, value);
			} else {
				String prevValue = getAttributValueAsString(attribut);
				if (!StringUtil.isEmpty(prevValue)) {
					boolean found = false;
					// The stored value is treated as a comma-separated list and the new value is
					// added only if it is not already an element. Example: "a,b" plus "b" stays
					// "a,b"; "a,b" plus "c" becomes "a,b,c". An empty or null value changes
					// nothing.
					for (String singleValue : prevValue.split(",")) {
						if (singleValue.equals(value)) {
							found = true;
							break;
						}
					}
					if (!found) {
						addAttribut(attribut, prevValue + "," + value);
					}
				} else {
					addAttribut(attribut, value);
				}
			}
		}
	}

	/**
	 * Add a file to the metafile. If the same filename is in the metafile, the file will be overwritten.
	 * @param mffile Metafile file to add.
	 * @throws IOException
	 * @throws BaseException
	 */
	public void addFile(final MFFile mffile) throws IOException, BaseException {
		addFile(mffile, true);
	}

	/**
	 * Add a file to the metafile. If the same filename is in the metafile, the file will be overwritten.
	 * @param mffile Metafile file to add.
	 * @param md5sum generate the MD5 sum of the file, if not present
	 * @throws IOException
	 * @throws BaseException
	 */
	public void addFile(final MFFile mffile, final boolean md5sum) throws IOException, BaseException {
		if (!opened) throw new IllegalStateException("Called addFile before open.");

		// Delete the existing file
		dir.delete(mffile.getName(), Type.File, 1);

		// Add new file
		mf.seek(dirPos);
		mffile.write(mf, md5sum);
		mffile.setMetafile(file);
		dir.getRoot().addChild(mffile.getDirEntry());
		dirPos = mf.getFilePointer();

		// Cache the file
		if (files.containsKey(mffile.getName())) {
			MFFile old = files.remove(mffile.getName());
			if (old != null) {
				fileList.remove(old);
			}
		}
		files.put(mffile.getName(), mffile);
		fileList.add(mffile);
	}

	/**
	 * Close the metafile.
	 * @throws IOException
	 * @throws BaseException
	 */
	@Override
	public void close() throws IOException, BaseException {
		close(false);
	}

	/**
	 * Close the metafile.
	 * @param force <code>true</code> write all data immediately
	 * @throws IOException
	 * @throws BaseException
	 */
	public void close(boolean force) throws IOException, BaseException {
		if (opened) {
			try {
				save(force);
			} finally {
				mf.close();
				attributes.clear();
				files.clear();
				fileList.clear();
				allAttributesCached = false;
				allFilesCached = false;
				opened = false;
			}
		}
	}

	/**
	 * Deletes the attribute with the given name.
	 * @param name The name of the attribute to delete.
	 * @return <code>true</code> if the attribute exists and has been deleted.
	 */
	public boolean delAttribut(final String name) {
		if (!opened) throw new IllegalStateException("Called delAttribut before open.");

		boolean res = dir.delete(name, Type.Attr, 1);
		// The caches are cleared only if the directory entry really was deleted.
		if (res && attributes.containsKey(name)) {
			attributes.remove(name);
		}
		return res;
	}

	/**
	 * Deletes the file with the given name.
	 * @param name The name of the file to delete.
	 * @return <code>true</code> if the file exists and has been deleted.
	 */
	public boolean delFile(final String name) {
		if (!opened) throw new IllegalStateException("Called delFile before open.");

		boolean res = dir.delete(name, Type.File, 1);
		if (res && files.containsKey(name)) {
			MFFile removed = files.remove(name);
			if (removed != null) {
				fileList.remove(removed);
			}
		}
		return res;
	}

	/**
	 * Saves the metafile and starts the global forward processes.
	 * The process blocks until time out or all forward processes are finished.
	 * @param timeout time out in seconds
	 * @throws BaseException
	 * @throws IOException
	 * @throws TimeoutException
	 */
	public void forward(final int timeout) throws BaseException, IOException, TimeoutException {
		if (!opened) throw new IllegalStateException("Called forward before open.");

		// Saving first means the external commands read the metafile as it is now on disk.
		save();

		// Commands run in this fixed order: arm, srrm, ftrm. Each uses the attribute value,
		// decoded as ISO-8859-1, as its arguments. The first failure or timeout stops the rest.
		MFAttribut attr = getAttribut(cARCH);
		if (attr != null) {
			startGlobalCmd("arm", Util.fromISO88591(attr.getValue()), timeout);
		}
		attr = getAttribut(cSRRM);
		if (attr != null) {
			startGlobalCmd("srrm", Util.fromISO88591(attr.getValue()), timeout);
		}
		attr = getAttribut(cFTRM);
		if (attr != null) {
			startGlobalCmd("ftrm", Util.fromISO88591(attr.getValue()), timeout);
		}
	}

	/**
	 * Return the metafile attribute with the given name or <code>null</code> when not found.
	 * @param name The name of the attribute.
	 * @return The found metafile attribute or <code>null</code> when not found.
	 * @throws IOException
	 * @throws BaseException
	 */
	public MFAttribut getAttribut(final String name) throws IOException, BaseException {
		if (!opened) throw new IllegalStateException("Called getAttribut before open.");

		MFAttribut attribut;
		// The cache wins over the directory, so unsaved changes to a cached attribute are returned
		// as they are.
		if (attributes.containsKey(name)) {
			attribut = attributes.get(name);
		} else {
			DirEntry dirEntry = dir.find(name, Type.Attr, 1);

			if (dirEntry == null) {
				attribut = null;
			} else {
				attribut = getAttribut(dirEntry);
			}
		}
		return attribut;
	}

	/**
	 * Get all attributes which name matches the given regular expression.
	 * @param regex The name of the attribute to search.
	 * @param ignoreCase <code>true</code> to case insensitive.
	 * @return The list of all found {@link MFAttribut} or an empty list if no attribute can hit the given regex.
	 * @throws IOException
	 * @throws BaseException
	 */
	public List<MFAttribut> getAttributsByRegex(final String regex, final boolean ignoreCase) throws IOException, BaseException {
		List<MFAttribut> list = new ArrayList<>();
		if (!StringUtil.isEmpty(regex)) {
			Pattern pattern;
			if (ignoreCase) {
				pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			} else {
				pattern = Pattern.compile(regex);
			}
			for (MFAttribut attribut : getAttributList()) {
				if (pattern.matcher(attribut.getName()).matches()) {
					list.add(attribut);
				}
			}
		}
		return list;
	}

	/**
	 * Returns a list of all metafile attributes in the metafile.
	 * @return A new list of the metafile attributes.
	 * @throws IOException
	 * @throws BaseException
	 */
	public List<MFAttribut> getAttributList() throws IOException, BaseException {
		if (!opened) throw new IllegalStateException("Called getAttributList before open.");

		cacheAllAttributes();
		// Returns a copy, so changes to the list do not touch the metafile.
		return new LinkedList<>(attributes.values());
	}

	/**
	 * Returns the value of the metafile attribute with the given name as a binary array.
	 * @param name The name of the attribute.
	 * @return The value of the metafile attribute with the given name.
	 *         If no attribute exist with the given name, <code>null</code> is returned.
	 * @throws IOException
	 * @throws BaseException
	 */
	public byte[] getAttributValue(final String name) throws IOException, BaseException {
		MFAttribut attr = getAttribut(name);
		final byte[] res;
		if (attr == null) {
			res = null;
		} else {
			res = attr.getValue();
		}
		return res;
	}

	/**
	 * Returns the value of the numeric metafile attribute with the given name.
	 * @param name The name of the numeric attribute.
	 * @return The value of the metafile attribute with the given name.
	 *         If no attribute exist with the given name, <code>null</code> is returned.
	 * @throws IOException
	 * @throws BaseException
	 */
	public Long getAttributValueAsLong(final String name) throws IOException, BaseException {
		MFAttribut attr = getAttribut(name);
		final Long res;
		if (attr == null) {
			res = null;
		} else {
			res = attr.getValueAsLong();
		}
		return res;
	}

	/**
	 * Returns the value of the metafile attribute with the given name.
	 * @param name The name of the attribute.
	 * @return The value of the metafile attribute with the given name as a String.
	 *         If no attribute exist with the given name, <code>null</code> is returned.
	 * @throws IOException
	 * @throws BaseException
	 */
	public String getAttributValueAsString(final String name) throws IOException, BaseException {
		MFAttribut attr = getAttribut(name);
		final String res;
		if (attr == null) {
			res = null;
		} else {
			res = attr.getValueAsString();
		}
		return res;
	}

	/**
	 * Returns the canonical pathname of the metafile (see {@link File#getCanonicalPath()}).
	 * @return The canonical pathname of the metafile or <code>null</code> if metafile object has no filename.
	 * @throws IOException
	 */
	public String getCanonicalPath() throws IOException {
		final String path;
		if (file == null) {
			path = null;
		} else {
			path = file.getCanonicalPath();
		}
		return path;
	}

	/**
	 * Returns the file with the given name from the metafile or <code>null</code> when not exist.
	 * @param name The name of the file to get.
	 * @return The found metafile file or <code>null</code> if the name not exist in the metafile.
	 * @throws IOException
	 * @throws BaseException
	 */
	public MFFile getFile(final String name) throws IOException, BaseException {
		if (!opened) throw new IllegalStateException("Called getFile before open.");

		MFFile mffile;
		if (files.containsKey(name)) {
			mffile = files.get(name);
		} else {
			DirEntry dirEntry = dir.find(name, Type.File, 1);
			if (dirEntry == null) {
				mffile = null;
			} else {
				mffile = getFile(dirEntry);
			}
		}
		return mffile;
	}

	/**
	 * Get the first hit which the name matches the given regular expression.
	 * Without a regular expression the first file is returned.
	 * @param regex The name of the file to search.
	 * @param ignoreCase <code>true</code> to case insensitive.
	 * @return The found {@link MFFile} or <code>null</code> when not found.
	 * @throws IOException
	 * @throws BaseException
	 */
	public MFFile getFileMatch(final String regex, final boolean ignoreCase) throws IOException, BaseException {
		if (!opened) throw new IllegalStateException("Called getFileList before open.");

		MFFile mffile = null;
		if (!StringUtil.isEmpty(regex)) {
			Pattern pattern;
			if (ignoreCase) {
				pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			} else {
				pattern = Pattern.compile(regex);
			}
			for (MFFile entry : getFileList()) {
				if (pattern.matcher(entry.getName()).matches()) {
					mffile = entry;
					break;
				}
			}
		} else {
			// An empty or null regex returns the first file instead of searching.
			mffile = getFirstFile();
		}
		return mffile;
	}

	/**
	 * @return The first file of the metafile or <code>null</code> if the metafile contains no file.
	 * @throws IOException
	 * @throws BaseException
	 */
	public MFFile getFirstFile() throws IOException, BaseException {
		List<MFFile> mffileList = getFileList();
		final MFFile mffile;
		if (mffileList == null || mffileList.isEmpty()) {
			mffile = null;
		} else {
			mffile = mffileList.get(0);
		}
		return mffile;
	}


	/**
	 * Returns a list of all files in the metafile.
	 * @return The (unmodifiable) list of metafile files.
	 * @throws IOException
	 * @throws BaseException
	 */
	public List<MFFile> getFileList() throws IOException, BaseException {
		if (!opened) throw new IllegalStateException("Called getFileList before open.");

		cacheAllFiles();
		// Returns a read-only view of the live list, so later addFile, delFile and close calls
		// show up in it.
		return Collections.unmodifiableList(fileList);
	}

	/**
	 * Get all files which name matches the given extension.
	 * @param extension The extension of files to search
	 * @param ignoreCase <code>true</code> if the extension is case insensitive
	 * @return The list of all found {@link MFFile} or an empty list if no file has this extension.
	 * @throws IOException
	 * @throws BaseException
	 */
	public List<MFFile> getFilesByExtension(final String extension, final boolean ignoreCase) throws IOException, BaseException {
		// The extension goes into the regex as given and must match the whole name. Example: "pdf"
		// gives ".*\.pdf", which matches "a.pdf" but not "a.pdf.bak". Regex characters in the
		// extension keep their regex meaning.
		return getFilesByRegex(".*\\." + extension, ignoreCase);
	}

	/**
	 * Get all files which names matches the given regular expression.
	 * @param regex The name of the file to search.
	 * @param ignoreCase <code>true</code> to case insensitive.
	 * @return The list of all found {@link MFFile} or an empty list if no file can hit the given regex.
	 * @throws IOException
	 * @throws BaseException
	 */
	public List<MFFile> getFilesByRegex(final String regex, final boolean ignoreCase) throws IOException, BaseException {
		List<MFFile> list = new ArrayList<>();
		if (!StringUtil.isEmpty(regex)) {
			Pattern pattern;
			if (ignoreCase) {
				pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			} else {
				pattern = Pattern.compile(regex);
			}
			for (MFFile entry : getFileList()) {
				if (pattern.matcher(entry.getName()).matches()) {
					list.add(entry);
				}
			}
		}
		return list;
	}

	/**
	 * Add all files from a ZIP file, which is part of the metafile.
	 * @param name The name of the ZIP file in the metafile.
	 * @return <code>true</code> = all files are successful added to the metafile.
	 *         <code>false</code> = the metafile does not contain a file with this names so nothing has happen
	 *                             or one of the files exists already in the metafile and is NOT added to metafile.
	 * @throws IOException
	 * @throws BaseException
	 */
	public boolean unzipFile(final String name) throws IOException, BaseException {
		boolean res = false;
		MFFile mfzip = getFile(name);
		if (mfzip != null) {
			try (ZipInputStream zipFile = new ZipInputStream(mfzip.getInputStream())) {
				boolean duplicate = false;
				ZipEntry zipEntry;
				// Stops at the first entry whose name is already in the metafile. Entries added
				// before that entry stay added, and false is returned.
				while ((zipEntry = zipFile.getNextEntry()) != null) {
					String filename = zipEntry.getName();
					long size = zipEntry.getSize();
					if (getFile(filename) != null) {
						duplicate = true;
						LOGGER.warn("Can't add zipfile entry '" + filename + "' to metafile. Metafile contains already a file with this name.");
						break;
					}
					// Bounds the read to this entry's declared size, so the MFFile does not read
					// past it into the shared zip stream.
					LimitedInputStream zipEntryStream = new LimitedInputStream(zipFile, size); 
					MFFile mffile = new MFFile(zipEntryStream, filename);
					addFile(mffile);
					LOGGER.debug("Add zipfile entry '" + filename + "' to metafile.");
				}
				if (!duplicate) {
					res = true;
				}
			}
		}
		return res;
	}

	/**
	 * Add all files from a ZIP file, which is part of the metafile.
	 * @param name The name of the ZIP file in the metafile.
	 * @param attribute A metafile attribute to set for every added file.
	 * @return <code>true</code> = all files are successful added to the metafile.
	 *         <code>false</code> = the metafile does not contain a file with this names so nothing has happen
	 *                             or one of the files exists already in the metafile and is NOT added to metafile.
	 * @throws IOException
	 * @throws BaseException
	 */
	public boolean unzipFile(final String name, final MFAttribut attribute) throws IOException, BaseException {
		boolean res = false;
		MFFile mfzip = getFile(name);
		if (mfzip != null) {
			try (ZipInputStream zipFile = new ZipInputStream(mfzip.getInputStream())) {
				boolean duplicate = false;
				ZipEntry zipEntry;
				while ((zipEntry = zipFile.getNextEntry()) != null) {
					String filename = zipEntry.getName();
					long size = zipEntry.getSize();
					if (getFile(filename) != null) {
						duplicate = true;
						LOGGER.warn("Can't add zipfile entry '" + filename + "' to metafile. Metafile contains already a file with this name.");
						break;
					}
					LimitedInputStream zipEntryStream = new LimitedInputStream(zipFile, size); 
					MFFile mffile = new MFFile(zipEntryStream, filename);
					mffile.addAttribut(attribute);
					addFile(mffile);
					LOGGER.debug("Add zipfile entry '" + filename + "' to metafile.");
				}
				if (!duplicate) {
					res = true;
				}
			}
		}
		return res;
	}

	/**
	 * @return The metafile filename or <code>null</code> if metafile object has no filename.
	 */
	public String getName() {
		final String name;
		if (file == null) {
			name = null;
		} else {
			name = file.getName();
		}
		return name;
	}

	/**
	 * Open the metafile. The filename and mode is set by the object creation.
	 * @throws BaseException
	 * @throws IOException
	 */
	public void open() throws BaseException, IOException {
		if (opened) throw new IllegalStateException("Called open twice.");

		openLocal();
	}

	/**
	 * Open the metafile.
	 * @param filename name of the metafile to open
	 * @param openMode a string necessary to open the file. Can be "r" or "rw".
	 * @throws BaseException
	 * @throws IOException
	 */
	public void open(final String filename, final String openMode) throws BaseException, IOException {
		if (opened) throw new IllegalStateException("Called open twice.");

		file = new File(filename);
		mode = openMode;
		openLocal();
	}

	/**
	 * Renames a file in the metafile.
	 * @param oldName The old name of the file.
	 * @param newName The new name of the file.
	 * @return <code>true</code> if the old file name exists and the new file name not exists.
	 * @throws IOException
	 * @throws BaseException
	 */
	public boolean renameFile(final String oldName, final String newName) throws IOException, BaseException {
		boolean res = false;
		if (!opened) throw new IllegalStateException("Called renameFile before open.");

		MFFile mffile = null;
		DirEntry dirEntry = null;
		if (files.containsKey(oldName)) {
			mffile = files.get(oldName);
			dirEntry = mffile.getDirEntry();
		} else {
			dirEntry = dir.find(oldName, Type.File, 1);
			if (dirEntry != null) {
				mffile = getFile(dirEntry);
			}
		}
		// Renames only when the old file exists and no file already has the new name. The NAME
		// attribute is replaced so it matches the directory entry.
		if ((mffile != null) && (dirEntry != null) && (dir.find(newName, Type.File, 1) == null)) {
			dirEntry.setName(newName);
			mffile.delAttribut(Metafile.cNAME);
			mffile.addAttribut(Metafile.cNAME, newName);

			// Moves the cached object to its new key so lookups by the old name go back to the
			// directory.
			files.remove(oldName);
			files.put(newName, mffile);
			res = true;
		}
		return res;
	}

	/**
	 * Write all changes in the metafile.
	 * @throws BaseException
	 * @throws IOException
	 */
	public void save() throws BaseException, IOException {
		save(true);
	}

	/**
	 * Write all changes in the metafile to the file system.
	 * @param force <code>true</code> write all data immediately.
	 * @throws BaseException
	 * @throws IOException
	 */
	public void save(boolean force) throws BaseException, IOException {
		if (!opened) throw new IllegalStateException("Called save before open.");

		// A file opened with mode "r" is never written, so save is a no-op for it.
		if ("w".equals(mode) || "rw".equals(mode)) {
			updateFiles();

			// Order matters: cached file metadata is written first, which moves dirPos. The
			// directory then goes at the final dirPos, and the header is written last so it only
			// ever points at a directory already on disk.
			dir.write(mf, dirPos);
			
			header.setDirPos(dirPos);
			header.write(mf);

			if (force) {
				// Flushes file content only, not file-system metadata. close uses force=false and
				// save() uses true.
				mf.getChannel().force(false);
			}
		}
	}

	/**
	 * Write all current metadata of the given file.
	 * @param mffile {@link MFFile} to update.
	 * @throws BaseException
	 * @throws IOException
	 */
	@Deprecated
	public void updateFileAttributes(MFFile mffile) throws BaseException, IOException {
		// Attribute of a file will not written immediately.
		if (files.containsKey(mffile.getName()) && (files.get(mffile.getName()) == mffile)) {
			mf.seek(dirPos);
			mffile.update(mf);
			dirPos = mf.getFilePointer();
		}
	}


	// ---------------------------------------------------------------------------- Object: Protected Methods

	/**
	 * Get the metafile attribute in the given directory entry.
	 * Start of the attribute in the metafile is the current position. After reading the attribute the file position is undefined.
	 * @param dirEntry a directory entry with type {@link Type#Attr}
	 * @return The metafile attribute
	 * @throws IOException
	 * @throws BaseException
	 */
	protected MFAttribut getAttribut(final DirEntry dirEntry) throws IOException, BaseException {
		MFAttribut attribut = new MFAttribut(dirEntry);
		attribut.read(mf);

		// Cache the attribut
		attributes.put(attribut.getName(), attribut);

		return attribut;
	}

	/**
	 * @return The directory.
	 */
	protected Dir getDir() {
		return dir;
	}

	/**
	 * Get the metafile file in the given directory entry.
	 * After calling the file position is undefined. 
	 * @param dirEntry a directory entry with type {@link Type#File}.
	 * @return The metafile file.
	 * @throws IOException
	 * @throws BaseException
	 */
	protected MFFile getFile(final DirEntry dirEntry)  throws IOException, BaseException {
		// Seeks to the file's data first, so the earlier file position does not matter here.
		mf.seek(dirEntry.getDataPos());
		MFFile mffile = new MFFile(dirEntry);
		mffile.read(mf);
		mffile.setMetafile(file);

		// Cache the file
		files.put(dirEntry.getName(), mffile);

		return mffile;
	}

	/**
	 * @return The metafile header.
	 */
	protected Header getHeader() {
		return header;
	}

	/**
	 * Write meta data of cached objects.
	 * @throws BaseException
	 * @throws IOException
	 */
	protected void updateFiles() throws BaseException, IOException {
		// Write attributes of files if modified
		mf.seek(dirPos);
		// Every cached file gets a chance to write its metadata at dirPos. dirPos then moves past
		// whatever was written.
		for (MFFile mffile : files.values()) {
			mffile.update(mf);
		}
		dirPos = mf.getFilePointer();
	}

	//  ---------------------------------------------------------------------------- Object: Private Methods

	/**
	 * Read all attributes of the metafile.
	 * @throws IOException
	 * @throws BaseException
	 */
	private void cacheAllAttributes() throws IOException, BaseException {
		if (!allAttributesCached) {
			DirEntry dirEntry = dir.getRoot().getChild();
			while (dirEntry != null) {
				// Names already cached are skipped, so unsaved in-memory attributes are not
				// replaced by a reread from disk.
				if (dirEntry.getType() == Type.Attr && !attributes.containsKey(dirEntry.getName())) {
					getAttribut(dirEntry);
				}
				dirEntry = dirEntry.getNext();
			}
			allAttributesCached = true;
		}
	}

	/**
	 * Read all files of the metafile.
	 * @throws IOException
	 * @throws BaseException
	 */
	private void cacheAllFiles() throws IOException, BaseException {
		if (!allFilesCached) {
			// Rebuilds the list in directory order and reuses cached MFFile objects, so edits made
			// to them are kept.
			fileList.clear();
			DirEntry dirEntry = dir.getRoot().getChild();
			while (dirEntry != null) {
				if (dirEntry.getType() == Type.File) {
					if (!files.containsKey(dirEntry.getName())) {
						getFile(dirEntry);
					}
					fileList.add(files.get(dirEntry.getName()));
				}
				dirEntry = dirEntry.getNext();
			}
			allFilesCached = true;
		}
	}

	/**
	 * Initialize the class variables.
	 */
	private void init() {
		dir = null;
		header = null;
		try {
			// A close error is swallowed so the exception that caused the reset is the one the
			// caller sees.
			if (mf != null) {
				mf.close();
			}
		} catch (IOException ex) { /* ignore it */ }
		mf = null;
	}

	/**
	 * Open the metafile. The filename and mode is set by the object creation.
	 * @throws IOException 
	 * @throws BaseException 
	 */
	private void openLocal() throws IOException, BaseException {
		// Mode "w" always starts from an empty file. Mode "rw" on a missing or unreadable file
		// falls back to "w", so Header and Dir are created instead of read.
		if ("w".equals(mode) && file.exists()) {
			file.delete();
		}
		String openMode = mode;
		if ("rw".equals(mode) && !file.canRead()) {
			openMode = "w";
		}

		// Open the metafile
		mf = new RandomAccessFile(file, "w".equals(openMode) ? "rw" : openMode);
		try {
			header = new Header(mf, openMode);
			dirPos = header.getDirPos();
			dir = new Dir(mf, openMode, header.getDirPos());
		} catch (BaseException ex) {
			init();
			throw ex;
		} catch (IOException ex) {
			init();
			throw ex;
		}
		opened = true;
	}

	/**
	 * Starts a global command for the metafile.
	 * @param prog The executable for this command.
	 * @param args The arguments passed before the metafile path.
	 * @param timeout time out value in seconds
	 * @throws TimeoutException 
	 * @throws BaseException 
	 */
	private void startGlobalCmd(final String prog, final String args, final int timeout) throws TimeoutException, BaseException {
		// The command is a single string of program, arguments and the absolute metafile path.
		String cmd = prog + " " + args + " " + file.getAbsolutePath();
		try {
			// timeout is in seconds and the executor takes milliseconds. Example: 30 becomes
			// 30000.
			RuntimeExecutor runtime = new RuntimeExecutor(timeout*1000);
			int rc = runtime.execute(cmd, null);
			// Any non-zero exit code counts as failure.
			if (rc != 0) throw new BaseException("Error during execution of '" + cmd + "' (rc = " + rc + ").");
		} catch (IOException ex) {
			throw new BaseException("Error during execution of '" + cmd + "'.", ex);
		}
	}

}
