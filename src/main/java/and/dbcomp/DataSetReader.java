/*
 * Contract for filling a ResultSetModel from a file, failing with IOException.
 */
package and.dbcomp;

import java.io.File;
import java.io.IOException;

public interface DataSetReader {
	void read(ResultSetModel target, File fin) throws IOException;
}
