// Stand-in for the licence key server behind KeyFactory, which cannot be had here. It makes no
// key, ever: getKey always refuses with null, so ModuleList.writeKey ends in its own error and
// writes no .lic file.
package weldalin.license3.keygenerator;

import weldalin.license3.LicenseData;

public class RefusingKeyFactory implements KeyFactory {

	@Override
	public String getUser() {
		return System.getProperty("user.name"); //$NON-NLS-1$
	}

	@Override
	public byte[] getKey(LicenseData keyData) {
		return null;
	}
}
