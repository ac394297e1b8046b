package de.ei.metafile;

public class Version {

	/**
	 * @return The version of the library.
	 */
	public static String getVersion() {
		// Unlike the deprecated Metafile.getVersion, this version also includes the revision.
		return Constants.LIB_NAME + " Version " + Constants.LIB_VERSION + " (" + Constants.LIB_REVISION + ") of " + Constants.LIB_DATE;
	}

}
