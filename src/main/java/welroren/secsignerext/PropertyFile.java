package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * The settings of the signer, read from a properties file or handed in.
 */
public class PropertyFile {

	private final Properties properties;

	/**
	 * Uses the given properties.
	 * @param properties the settings
	 */
	public PropertyFile(Properties properties) {
		this.properties = null == properties ? new Properties() : properties;
	}

	/**
	 * Reads the properties file relative to a base URL, e.g. the code base.
	 * @param base the base URL
	 * @param name the name of the properties file, relative to base
	 * @throws IOException if the file cannot be read
	 */
	public PropertyFile(URL base, String name) throws IOException {
		this.properties = new Properties();
		InputStream in = new URL(base, name).openStream();
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		Log.debug("Read properties from " + new URL(base, name));
	}

	/**
	 * Returns a setting.
	 * @param key the name of the setting
	 * @param defaultValue returned when the setting is missing or empty
	 * @return the trimmed value, or the default
	 */
	public String getProperty(String key, String defaultValue) {
		String value = properties.getProperty(key);
		return null == value || 0 == value.trim().length() ? defaultValue : value.trim();
	}

	/**
	 * Returns a setting that is on or off ("on", "true", "yes").
	 * @param key the name of the setting
	 * @param defaultValue returned when the setting is missing
	 * @return whether the setting is on
	 */
	public boolean isOn(String key, boolean defaultValue) {
		String value = getProperty(key, null);
		if (null == value)
			return defaultValue;
		return value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
	}
}
