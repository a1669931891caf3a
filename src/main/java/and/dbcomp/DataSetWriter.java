/*
 * Contract for writing a ResultSetModel to a file, failing with IOException.
 */
package and.dbcomp;

import java.io.File;
import java.io.IOException;

public interface DataSetWriter {
	void write(ResultSetModel dataSet, File fout) throws IOException;
}
