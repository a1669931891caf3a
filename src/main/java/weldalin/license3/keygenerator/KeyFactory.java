/*
 * RMI remote interface, so every method can fail with RemoteException when the call to the server
 * fails.
 */
package weldalin.license3.keygenerator;

import weldalin.license3.LicenseData;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The licence key server: it signs the key data and names the officer who asks.
 */
public interface KeyFactory extends Remote {
	String getUser() throws RemoteException;

	/**
	 * The key file's bytes, or null when no key is made.
	 */
	byte[] getKey(LicenseData keyData) throws RemoteException;
}
