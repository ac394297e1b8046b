/*
 * Tests the metafile library: files and attributes are written into a metafile on disk and read
 * back through a second Metafile instance. JUnit supplies a fresh temporary directory for each
 * test, and the helpers below build inputs there or in memory. Most tests open a metafile for
 * writing or update inside try-with-resources so that closing it saves the file, then reopen it
 * with "r" to check what was kept. The tests after the divider check the rules the library keeps:
 * refused attribute values, digest checks, non-metafile input and calls made before opening.
 */
package de.ei.metafile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.ei.commons.exception.BaseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job of the library, then the rules that the jobs rest on.
 */
class MetafileTest {

	/**
	 * Injected by JUnit before each test, so files written by one test are never seen by another.
	 */
	@TempDir
	Path dir;

	/**
	 * ISO-8859-1 writes one byte per character, so the byte lengths the tests expect equal the
	 * string lengths, e.g. "alpha" gives 5.
	 */
	private File write(final String name, final String content) throws IOException {
		return Files.writeString(dir.resolve(name), content, StandardCharsets.ISO_8859_1).toFile();
	}

	/**
	 * Builds a stored file from memory under the given name, with no file on disk behind it.
	 */
	private static MFFile stream(final String name, final String content) throws BaseException {
		return new MFFile(new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)), name);
	}

	/**
	 * Closing the stream matters, because it reads from the metafile's open file.
	 */
	private static String read(final MFFile mffile) throws IOException, BaseException {
		try (InputStream in = mffile.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * Collects the names into a set, so the assertion ignores the order the metafile lists its
	 * files in.
	 */
	private static Set<String> names(final List<MFFile> files) {
		return files.stream().map(MFFile::getName).collect(Collectors.toCollection(TreeSet::new));
	}

	/**
	 * Every call writes the same path, test.mf, so a second call in one test would overwrite the
	 * first. Each stored file holds "data of " plus its name, e.g. "data of a" of 9 bytes.
	 */
	private File metafile(final String... files) throws IOException, BaseException {
		File file = dir.resolve("test.mf").toFile();
		try (Metafile mf = new Metafile(file, "w")) {
			for (String name : files) {
				mf.addFile(stream(name, "data of " + name));
			}
		}
		return file;
	}

	// ---------------------------------------------------------------------------- Jobs

	@Test
	void createWritesAMetafileThatReadsBack() throws Exception {
		File file = dir.resolve("new.mf").toFile();
		try (Metafile mf = new Metafile(file, "rw")) {
			mf.addAttribut("DOCID", "4711");
			mf.addFile(new MFFile(write("a.txt", "alpha"), true));
			mf.save();
		}
		// The header these bytes start with is also what the recognition test relies on.
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("METAFILE0001"));
		try (Metafile mf = new Metafile(file, "r")) {
			assertEquals("4711", mf.getAttributValueAsString("DOCID"));
			assertEquals("alpha", read(mf.getFile("a.txt")));
		}
	}

	@Test
	void recogniseTellsMetafilesFromOtherFiles() throws Exception {
		File file = metafile("a");
		assertTrue(Metafile.isMetafile(file));
		assertTrue(Metafile.isMetafile(file.getPath()));
		// The text starts like a metafile header, yet the test expects false, so recognition
		// checks more than the leading word.
		assertFalse(Metafile.isMetafile(write("plain.txt", "METAFILE but no metafile at all")));
		assertFalse(Metafile.isMetafile(dir.resolve("missing.mf").toString()));
	}

	@Test
	void openReadsAnExistingMetafileAgainAndAgain() throws Exception {
		File file = dir.resolve("rw.mf").toFile();
		Metafile mf = new Metafile(file, "rw");
		mf.addAttribut("A", "1");
		mf.close();
		// open() with no arguments reopens the file and mode the instance was last opened with.
		mf.open();
		assertEquals("1", mf.getAttributValueAsString("A"));
		mf.addAttribut("B", "2");
		mf.close();

		Metafile reader = new Metafile();
		reader.open(file.getPath(), "r");
		assertEquals("2", reader.getAttributValueAsString("B"));
		reader.close();
		reader.open();
		assertEquals("1", reader.getAttributValueAsString("A"));
		reader.close();
	}

	@Test
	void metafileAttributesSurviveReopening() throws Exception {
		File file = metafile();
		try (Metafile mf = new Metafile(file, "rw")) {
			mf.addAttribut("TEXT", "old");
			// A second add under the same name replaces the value, so TEXT reads back as "new".
			mf.addAttribut("TEXT", "new");
			mf.addAttribut("COUNT", 42L);
			mf.addAttribut("BYTES", new byte[] { 0, 1, (byte) 255 });
			mf.addAttribut(new MFAttribut("Mixed", "m"));
			mf.addAttribut("GONE", "x");
			// The test expects the surrogate pair to be stored as one "?", so this character does
			// not survive saving.
			mf.addAttribut("SMILE", "a\uD83D\uDE00");
			// The four appends give "a,b" on reading: repeating a value already in the list adds
			// nothing, and neither does the empty string.
			mf.appendAttribut("LIST", "a");
			mf.appendAttribut("LIST", "b");
			mf.appendAttribut("LIST", "a");
			mf.appendAttribut("LIST", "");
			assertTrue(mf.delAttribut("GONE"));
			assertFalse(mf.delAttribut("GONE"));
		}
		try (Metafile mf = new Metafile(file, "r")) {
			assertEquals("new", mf.getAttributValueAsString("TEXT"));
			assertEquals(42L, mf.getAttributValueAsLong("COUNT"));
			assertArrayEquals(new byte[] { 0, 1, (byte) 255 }, mf.getAttributValue("BYTES"));
			assertEquals("m", mf.getAttribut("Mixed").getValueAsString());
			assertEquals("a,b", mf.getAttributValueAsString("LIST"));
			assertEquals("a?", mf.getAttributValueAsString("SMILE"), "a surrogate pair is one unmappable character");
			assertNull(mf.getAttribut("GONE"));
			assertNull(mf.getAttributValueAsString("GONE"));
			assertEquals(Set.of("TEXT", "COUNT", "BYTES", "Mixed", "SMILE", "LIST"),
					mf.getAttributList().stream().map(MFAttribut::getName).collect(Collectors.toSet()));
			// The boolean turns on case-insensitive matching, so "mix.*" finds "Mixed" only when
			// it is true.
			assertEquals(1, mf.getAttributsByRegex("mix.*", true).size());
			assertEquals(0, mf.getAttributsByRegex("mix.*", false).size());
		}
	}

	@Test
	void storeFilesSetsTheirAttributes() throws Exception {
		File a = write("a.txt", "alpha");
		// Modification time in milliseconds; TIME is expected to be 1500000123, which is this
		// value divided by 1000 with the remainder dropped.
		assertTrue(a.setLastModified(1500000123456L));
		File file = dir.resolve("store.mf").toFile();
		try (Metafile mf = new Metafile(file, "w")) {
			// Without a name or flag, the stored name is the full path; with true it is just
			// "a.txt"; the second argument here gives the name "given".
			mf.addFile(new MFFile(a));
			mf.addFile(new MFFile(a, "given"));
			mf.addFile(new MFFile(a, true));
			// Reuses the name "given", so this entry replaces the earlier one. The test expects
			// the replacement to carry no MD5SUM, and its LENGTH of 8 counts the bytes of
			// "replaced".
			mf.addFile(stream("given", "replaced"), false);
		}
		try (Metafile mf = new Metafile(file, "r")) {
			assertEquals(Set.of(a.getPath(), "given", "a.txt"), names(mf.getFileList()));
			MFFile byName = mf.getFile("a.txt");
			assertEquals("a.txt", byName.getAttributValueAsString("NAME"));
			assertEquals(5L, byName.getAttributValueAsLong("LENGTH"));
			assertEquals(1500000123L, byName.getAttributValueAsLong("TIME"));
			assertEquals("2c1743a391305fbf367df8e4f069f9f9", byName.getAttributValueAsString("MD5SUM"));
			MFFile replaced = mf.getFile("given");
			assertEquals("replaced", read(replaced));
			assertEquals(8L, replaced.getLength());
			assertNull(replaced.getAttribut("MD5SUM"));
		}
	}

	@Test
	void findStoredFiles() throws Exception {
		try (Metafile mf = new Metafile(metafile("one.txt", "two.TXT", "three.pdf"), "r")) {
			assertEquals("two.TXT", mf.getFile("two.TXT").getName());
			assertNull(mf.getFile("four.txt"));
			assertEquals(List.of("one.txt", "two.TXT", "three.pdf"),
					mf.getFileList().stream().map(MFFile::getName).collect(Collectors.toList()));
			assertEquals("one.txt", mf.getFirstFile().getName());
			// The whole name must match. With case ignored, "T.*" matches both "two.TXT" and
			// "three.pdf", and the first in stored order is returned. With case kept, no name
			// starts with a capital T.
			assertEquals("two.TXT", mf.getFileMatch("T.*", true).getName());
			assertNull(mf.getFileMatch("T.*", false));
			// A null pattern returns the first stored file.
			assertEquals("one.txt", mf.getFileMatch(null, false).getName());
			// The pattern has to match the full name: "two.TXT" contains an "o" but does not start
			// with one, so it is left out.
			assertEquals(Set.of("one.txt", "three.pdf"), names(mf.getFilesByRegex("o.*|.*e.pdf", false)));
			assertEquals(Set.of("one.txt"), names(mf.getFilesByExtension("txt", false)));
			assertEquals(Set.of("one.txt", "two.TXT"), names(mf.getFilesByExtension("txt", true)));
		}
	}

	@Test
	void readStoredFilesBack() throws Exception {
		try (Metafile mf = new Metafile(metafile("a", "b"), "r")) {
			MFFile a = mf.getFile("a");
			assertEquals("a", a.getName());
			assertEquals(9L, a.getLength());
			// Without this limit, reading would run on into whatever the metafile stores after
			// "a".
			assertEquals("data of a", read(a), "the stream ends where the file's data ends");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			a.save(out);
			assertEquals("data of a", out.toString(StandardCharsets.ISO_8859_1));
			out.reset();
			mf.getFile("b").save(out, false);
			assertEquals("data of b", out.toString(StandardCharsets.ISO_8859_1));
			assertTrue(a.checkDigest());
		}
	}

	@Test
	void readAStoredFileOf2GiBAndMore() throws Exception {
		// 3L << 30 is 3 GiB, room for the 2 GiB stored file plus the metafile's other bytes.
		assumeTrue(dir.toFile().getUsableSpace() > 3L << 30, "needs room for a stored file of 2 GiB");
		InputStream zeros = new InputStream() {
			// Integer.MAX_VALUE + 2L is 2147483649 zero bytes, one more than 2 GiB.
			private long left = Integer.MAX_VALUE + 2L;

			@Override
			public int read() {
				return left-- > 0 ? 0 : -1;
			}

			@Override
			public int read(final byte[] buf, final int off, final int len) {
				if (left <= 0) return -1;
				int read = (int) Math.min(len, left);
				Arrays.fill(buf, off, off + read, (byte) 0);
				left -= read;
				return read;
			}
		};
		try (Metafile mf = new Metafile(dir.resolve("big.mf").toFile(), "w")) {
			mf.addFile(new MFFile(zeros, "big"), false);
			try (InputStream in = mf.getFile("big").getInputStream()) {
				assertEquals(0, in.read());
				// After one byte has been read, 2147483648 bytes remain, which does not fit in an
				// int, so available() is expected to be capped at Integer.MAX_VALUE.
				assertEquals(Integer.MAX_VALUE, in.available());
			}
		}
	}

	@Test
	void fileAttributesAddedInAnOpenMetafileAreSaved() throws Exception {
		File file = metafile("a");
		try (Metafile mf = new Metafile(file, "rw")) {
			MFFile a = mf.getFile("a");
			a.addAttribut("TEXT", "t");
			a.addAttribut("COUNT", 7L);
			a.addAttribut("BYTES", new byte[] { 1, 2 });
			a.addAttribut(new MFAttribut("GONE", "g"));
			assertTrue(a.delAttribut("GONE"));
			assertEquals(Set.of("TEXT", "COUNT", "BYTES"),
					a.getAttributList(false).stream().map(MFAttribut::getName).collect(Collectors.toSet()));
			// With true, the list also holds the attributes the library set when storing the file:
			// four of them beside the three added here.
			assertEquals(7, a.getAttributList(true).size());
		}
		try (Metafile mf = new Metafile(file, "r")) {
			MFFile a = mf.getFile("a");
			assertEquals("t", a.getAttributValueAsString("TEXT"));
			assertEquals("t", a.getAttribut("TEXT").getValueAsString());
			assertEquals(7L, a.getAttributValueAsLong("COUNT"));
			assertArrayEquals(new byte[] { 1, 2 }, a.getAttributValue("BYTES"));
			assertNull(a.getAttribut("GONE"));
		}
	}

	@Test
	void changeAMetafileOpenedForUpdate() throws Exception {
		File file = metafile("a", "b", "c");
		try (Metafile mf = new Metafile(file, "rw")) {
			mf.addAttribut("KEEP", "k");
			mf.addAttribut("DROP", "d");
		}
		try (Metafile mf = new Metafile(file, "rw")) {
			// The second delete of "a" returns false, because the name is gone by then.
			assertTrue(mf.delFile("a"));
			assertFalse(mf.delFile("a"));
			assertTrue(mf.renameFile("b", "renamed"));
			assertFalse(mf.renameFile("c", "renamed"), "the new name exists");
			assertFalse(mf.renameFile("missing", "other"), "the old name does not exist");
			assertTrue(mf.delAttribut("DROP"));
			mf.addAttribut("KEEP", "changed");
			// Adding under an existing name replaces the stored file, so "c" later reads "new c".
			mf.addFile(stream("c", "new c"));
		}
		try (Metafile mf = new Metafile(file, "r")) {
			assertEquals(Set.of("renamed", "c"), names(mf.getFileList()));
			assertEquals("data of b", read(mf.getFile("renamed")));
			assertEquals("new c", read(mf.getFile("c")));
			assertEquals("changed", mf.getAttributValueAsString("KEEP"));
			assertNull(mf.getAttribut("DROP"));
		}
	}

	@Test
	void unzipAddsEachEntryAsAStoredFile() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String name : new String[] { "x.txt", "y.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(("entry " + name).getBytes(StandardCharsets.ISO_8859_1));
				out.closeEntry();
			}
		}
		File file = metafile();
		try (Metafile mf = new Metafile(file, "rw")) {
			mf.addFile(new MFFile(new ByteArrayInputStream(zip.toByteArray()), "one.zip"));
			mf.addFile(new MFFile(new ByteArrayInputStream(zip.toByteArray()), "two.zip"));
			assertFalse(mf.unzipFile("missing.zip"));
			// Each zip entry is added under its entry name, and the given attribute is set on
			// every one of them.
			assertTrue(mf.unzipFile("one.zip", new MFAttribut("SOURCE", "one.zip")));
			// two.zip holds the same entry names as one.zip, and the test expects false because
			// those names are already stored.
			assertFalse(mf.unzipFile("two.zip"), "the entries are already stored");
		}
		try (Metafile mf = new Metafile(file, "r")) {
			MFFile y = mf.getFile("y.txt");
			assertEquals("entry y.txt", read(y));
			assertEquals(11L, y.getLength());
			assertEquals("one.zip", y.getAttributValueAsString("SOURCE"));
			assertTrue(y.checkDigest());
		}
	}

	@Test
	void forwardRunsTheProgramsOfTheSetAttributes() throws Exception {
		// Depends on programs on the path named arm and ftrm that append their arguments to the
		// file named by this environment variable.
		Path record = Path.of(System.getenv("FORWARD_RECORD"));
		Files.deleteIfExists(record);
		File file = metafile("a");
		try (Metafile mf = new Metafile(file, "rw")) {
			mf.addAttribut("ARM", "archive-7");
			mf.addAttribut("FTRM", "transfer-9");
			mf.forward(10);
		}
		// Expects one line per set attribute, ARM first: the program name, the attribute's value,
		// then the metafile's absolute path.
		assertEquals(List.of("arm archive-7 " + file.getAbsolutePath(), "ftrm transfer-9 " + file.getAbsolutePath()),
				Files.readAllLines(record));
		try (Metafile mf = new Metafile(file, "r")) {
			assertEquals("archive-7", mf.getAttributValueAsString("ARM"));
			assertEquals("transfer-9", mf.getAttributValueAsString("FTRM"));
		}
	}

	@Test
	void versionNamesWhatTheBuildRecorded() {
		String version = Version.getVersion();
		// Expects the module name, a three-part version, a revision of at least seven hex digits
		// and a date, all as the build recorded them.
		assertTrue(version.matches("metafile Version \\d+\\.\\d+\\.\\d+\\S* \\([0-9a-f]{7,}\\) of \\d{4}-\\d\\d-\\d\\d.*"), version);
		assertTrue(Metafile.getVersion().startsWith("metafile Version "));
	}

	// ---------------------------------------------------------------------------- Rules

	@Test
	void restrictedFileAttributesRefuseASecondValue() throws Exception {
		MFFile mffile = stream("a", "data");
		for (String name : new String[] { "NAME", "LENGTH", "TIME" }) {
			// NAME, LENGTH and TIME are refused even before the file is added to a metafile.
			assertThrows(IllegalArgumentException.class, () -> mffile.addAttribut(name, "x"));
		}
		try (Metafile mf = new Metafile(dir.resolve("r.mf").toFile(), "w")) {
			mf.addFile(mffile);
			// MD5SUM is refused only here, once storing the file has set it.
			assertThrows(IllegalArgumentException.class, () -> mffile.addAttribut(new MFAttribut("MD5SUM", "x")));
		}
	}

	@Test
	void saveThrowsWhereStoredDataNoLongerMatchesMd5sum() throws Exception {
		File file = metafile("a");
		byte[] content = Files.readAllBytes(file.toPath());
		// The first match in the raw bytes is the stored data, so changing it makes the data
		// differ from the recorded MD5SUM.
		int pos = new String(content, StandardCharsets.ISO_8859_1).indexOf("data of a");
		content[pos] = 'D';
		Files.write(file.toPath(), content);
		try (Metafile mf = new Metafile(file, "r")) {
			MFFile a = mf.getFile("a");
			assertFalse(a.checkDigest());
			assertThrows(BaseException.class, () -> a.save(new ByteArrayOutputStream()));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Passing false skips the digest check, so the changed bytes come out as they are.
			a.save(out, false);
			assertEquals("Data of a", out.toString(StandardCharsets.ISO_8859_1));
		}
	}

	@Test
	void aFileThatIsNoMetafileDoesNotOpen() throws Exception {
		File plain = write("plain.txt", "this is some text and no metafile");
		assertThrows(BaseException.class, () -> new Metafile(plain, "r"));
		assertThrows(BaseException.class, () -> new Metafile().open(plain.getPath(), "rw"));
	}

	@Test
	void callsBeforeOpenThrow() {
		Metafile mf = new Metafile();
		assertThrows(IllegalStateException.class, () -> mf.getAttribut("A"));
		assertThrows(IllegalStateException.class, () -> mf.addFile(stream("a", "b")));
		assertThrows(IllegalStateException.class, mf::getFileList);
		assertThrows(IllegalStateException.class, mf::save);
	}

}
