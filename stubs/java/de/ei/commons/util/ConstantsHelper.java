/*
 * Stand-in for the application information helper of the de.ei.commons library, which cannot be
 * had here: reads module name, version, revision and date from the resource appinfo.properties
 * beside the given class, which the build fills in.
 */
package de.ei.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ConstantsHelper {

	/**
	 * The information that the build recorded for a module.
	 */
	public static final class AppInfo {

		private final Properties values;

		private AppInfo(final Properties values) {
			this.values = values;
		}

		public String getModuleName() {
			return values.getProperty("module");
		}

		public String getVersion() {
			return values.getProperty("version");
		}

		public String getRevision() {
			return values.getProperty("revision");
		}

		public String getScmDate() {
			return values.getProperty("date");
		}

	}

	private ConstantsHelper() {
	}

	/**
	 * @param clazz a class of the module; the resource appinfo.properties is looked up in its package
	 * @return the information, whose values are <code>null</code> where the resource lacks them
	 */
	public static AppInfo getAppInfo(final Class<?> clazz) {
		final Properties values = new Properties();
		try (InputStream in = clazz.getResourceAsStream("appinfo.properties")) {
			if (in != null) values.load(in);
		} catch (IOException ex) { /* no information */ }
		return new AppInfo(values);
	}

}
