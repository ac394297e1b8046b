import de.ei.metafile.MFAttribut;
import de.ei.metafile.MFFile;
import de.ei.metafile.Metafile;
import de.ei.metafile.Version;

import java.io.File;

/**
 * Stores the files named on the command line in a new metafile, sets a metafile attribute and an
 * attribute on the first stored file, then reopens the metafile read-only and lists what it holds.
 */
public class MetafileExample {

	public static void main(final String[] args) throws Exception {
		// getFirstFile below needs at least one stored file.
		if (args.length == 0) {
			System.err.println("usage: MetafileExample FILE...");
			System.exit(2);
		}
		File file = File.createTempFile("example", ".mf");
		file.deleteOnExit();

		// Closing the writer in mode w saves the metafile, so it must end before the file is
		// reopened.
		try (Metafile mf = new Metafile(file, "w")) {
			mf.addAttribut("DOCID", "example-1");
			for (String name : args) {
				// With true each file is stored under its bare name, not the path given.
				mf.addFile(new MFFile(new File(name), true));
			}
			mf.getFirstFile().addAttribut("COMMENT", "the first file");
		}

		try (Metafile mf = new Metafile(file, "r")) {
			System.out.println("Metafile " + file + (Metafile.isMetafile(file) ? " is a metafile" : " is no metafile"));
			for (MFAttribut attribut : mf.getAttributList()) {
				System.out.println("  " + attribut.getName() + " = " + attribut.getValueAsString());
			}
			for (MFFile mffile : mf.getFileList()) {
				System.out.println("File " + mffile.getName() + ": LENGTH " + mffile.getLength()
						+ ", MD5SUM " + mffile.getAttributValueAsString("MD5SUM")
						+ ", digest " + (mffile.checkDigest() ? "checks" : "differs"));
				// false leaves out the attributes the library sets itself, such as NAME and
				// LENGTH.
				for (MFAttribut attribut : mffile.getAttributList(false)) {
					System.out.println("  " + attribut.getName() + " = " + attribut.getValueAsString());
				}
			}
		}
		System.out.println(Version.getVersion());
	}

}
