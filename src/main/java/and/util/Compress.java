/*
 * Compresses and expands whole byte arrays in memory through Deflater and Inflater, growing the
 * output 4096 bytes at a time. Both methods always free the native stream in finally.
 */
package and.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib compression with the default level, so compressed data starts with 0x78 0x9C.
 */
public class Compress {
	private static final int BUFFER_SIZE = 4096;

	public static byte[] compress(byte[] data) {
		Deflater deflater = new Deflater();
		try {
			deflater.setInput(data);
			// finish marks all the input as given, so deflate flushes everything and finished()
			// ends the loop.
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			while (!deflater.finished())
				out.write(buffer, 0, deflater.deflate(buffer));
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	/**
	 * Data that is not zlib, or that ends before its stream does, throws DataFormatException.
	 */
	public static byte[] decompress(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				// When the input is used up, or a dictionary is never supplied, and no output
				// comes, the stream cannot finish; without this check the loop would never end.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new DataFormatException("unexpected end of zlib data"); //$NON-NLS-1$
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			inflater.end();
		}
	}
}
