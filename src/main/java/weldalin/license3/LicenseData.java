/*
 * Thin view over licence Properties held by reference, so later changes to them show through.
 */
package weldalin.license3;

import java.util.Date;
import java.util.Properties;

/**
 * The properties of a licence key. "expire" holds milliseconds since the epoch.
 */
public class LicenseData {
	private Properties properties;

	public LicenseData(Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public Date getExpireDate() {
		// A missing or non-numeric expire throws NumberFormatException.
		return new Date(Long.parseLong(getProperty("expire"))); //$NON-NLS-1$
	}
}
