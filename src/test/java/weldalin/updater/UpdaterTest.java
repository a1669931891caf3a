/*
 * Tests how Updater reads licence keys, plain or compressed, from folders listed with semicolons,
 * lists the files of modules whose licences have not expired, and keeps the highest version seen.
 * Every licence written here has expired, so the file list is always empty and only the version
 * and the key reading show through.
 */
package weldalin.updater;

import static org.junit.Assert.assertEquals;

import weldalin.license3.Helper;

import and.util.Compress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdaterTest {
	/** 2017-07-14: every licence here has expired. */
	private static final String EXPIRED = "1500000000000";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes a properties text with the given version, compressed with Compress when asked.
	 */
	private File licence(File dir, String name, String version, boolean compressed) throws Exception {
		String text = "expire=" + EXPIRED + "\napplications=demo\nversion=" + version + "\n";
		byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
		File f = new File(dir, name);
		Files.write(f.toPath(), compressed ? Compress.compress(data) : data);
		return f;
	}

	@Test
	public void readsPlainAndCompressedKeys() throws Exception {
		File dir = folder.getRoot();
		Properties plain = Helper.readKey(licence(dir, "a.lic", "5.3", false));
		Properties packed = Helper.readKey(licence(dir, "b.lic", "5.3", true));
		assertEquals("demo", plain.getProperty("applications"));
		// Helper.readKey gives the same properties whether the file is compressed or not.
		assertEquals(plain, packed);
	}

	@Test
	public void expiredLicencesAddNoFilesAndTheHighestVersionIsKept() throws Exception {
		File one = folder.newFolder("one");
		File two = folder.newFolder("two");
		licence(one, "a.lic", "5.3", false);
		// An upper-case .LIC extension still counts and note.txt is skipped; across both folders,
		// 5.4 beats 5.3 and 5.1.
		licence(two, "b.LIC", "5.4", true);
		licence(two, "c.lic", "5.1", false);
		Files.write(new File(two, "note.txt").toPath(), "not a licence".getBytes());
		Updater updater = new Updater();
		assertEquals("", updater.getFileList(one.getPath() + ";" + two.getPath()));
		assertEquals("5.4", updater.getVersion());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void moduleFilesComeFromItsIniOnTheClassPath() throws Exception {
		// getFilesInModule is private, so the test calls it through reflection.
		Method step = Updater.class.getDeclaredMethod("getFilesInModule", String.class);
		step.setAccessible(true);
		Set<String> files = (Set<String>) step.invoke(new Updater(), "demo");
		// The set is sorted before comparing, because its order is not fixed.
		assertEquals("[demo.dll, guide.pdf]", new TreeSet<String>(files).toString());
	}

	@Test
	public void mainPrintsTheListForTheFolderGiven() throws Exception {
		licence(folder.getRoot(), "a.lic", "5.3", true);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured for main and restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			Updater.main(new String[] { folder.getRoot().getPath() });
		} finally {
			System.setOut(out);
		}
		// With every licence expired, main prints only an empty line.
		assertEquals(System.lineSeparator(), printed.toString());
	}
}
