/*
 * Reads a key file into memory, inflates it with Compress.decompress when it starts with the
 * header checked below, and parses it as Properties for Updater.readLic.
 */
package weldalin.license3;

import and.util.Compress;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.DataFormatException;

public class Helper
{
	public static Properties readKey(File f) throws IOException, DataFormatException
	{
		InputStream fs = new FileInputStream(f);
		byte[] data;
		try
		{
			int r = 0;
			int offs = 0;
			byte[] buffer = new byte[4000];
			// data is sized once from available() before reading, and each read of up to 4000
			// bytes is appended at offs until read returns -1.
			data = new byte[fs.available()];
			do
			{
				r = fs.read(buffer);
				if (r > 0)
				{
					System.arraycopy(buffer, 0, data, offs, r);
					offs += r;
				}
			} while (r > 0);
		} finally
		{
			fs.close();
		}

		// zlib header: the key is stored compressed
		InputStream is = null;
		if (data.length > 2 && data[0] == 120 && data[1] == -100)
		{
			byte[] xml = Compress.decompress(data);
			is = new ByteArrayInputStream(xml);
		} else
		{
			is = new ByteArrayInputStream(data);
		}
		
		try
		{
			Properties prop = new Properties();
			prop.load(is);
			return prop;
		} finally
		{
			is.close();
		}
	}
}
