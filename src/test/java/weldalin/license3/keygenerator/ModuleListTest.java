/*
 * Builds a small distribution source in a temporary folder and drives ModuleList over it. The
 * tests cover loading module descriptions from .ini and .xml files, writing a distribution of the
 * selected modules, filtering the packed tree file, saving selection and expiry back, and filling
 * licence key data. Each test starts from the same source laid out by createDistributionSource.
 * Tests that write output use an out folder beside src, which ../out paths reach from the source
 * root.
 */
package weldalin.license3.keygenerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import weldalin.license3.LicenseData;

import and.util.Compress;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ModuleListTest {
	/**
	 * Expiry in epoch milliseconds, as Date(EXPIRE) in the assertions shows.
	 */
	private static final long EXPIRE = 1500000000000L;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File root;

	private void write(String name, String text) throws Exception {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		// Sources are written in Cp1251 and read back the same way, so the Cyrillic title survives
		// the round trip.
		Files.write(f.toPath(), text.getBytes(Charset.forName("Cp1251")));
	}

	private String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), Charset.forName("Cp1251"));
	}

	@Before
	public void createDistributionSource() throws Exception {
		root = folder.newFolder("src");
		// Module a is selected (check=1), ships kernel.dll for the numbers 1 and 2, copies a file
		// from outside the source root to docs/readme.txt and adds a template.
		write("modules/a.ini", "[task]\nname=Учёт\ncheck=1\nexpire=" + EXPIRE + "\n[programs]\nkernel.dll=1;2\n"
				+ "[copy]\n../common/readme.txt=docs/readme.txt\n[templates]\nt=Report.dot\n");
		// Module b imports c, so its item joins both names as B;C and its distribution and key
		// also carry common.dll; c on its own has no check and stays unselected.
		write("modules/b.xml", "<module task=\"B\" name=\"Base\" check=\"true\"><import name=\"c.xml\"/>"
				+ "<dll name=\"base.dll\" numbers=\"3\"/><fileset dir=\"lib\" includes=\"*.jar\" prefix=\"lib\"/>"
				+ "<templates>Form.xlt</templates></module>");
		write("modules/c.xml", "<module task=\"C\" name=\"Common\"><dll name=\"common.dll\" numbers=\"4\"/></module>");
		// Module d is unselected; one test places its files in out to show that they get removed.
		write("modules/d.ini", "[task]\nname=Delivery\ncheck=0\n[programs]\nold.dll=5\n[copy]\nextra.txt=extra.txt\n");
		// Source file names differ in case from the module entries, and the assertions expect the
		// output names in lower case.
		write("KERNEL.DLL", "kernel");
		write("base.dll", "base");
		write("Common.dll", "common");
		write("templates/Report.dot", "report");
		write("templates/Form.xlt", "form");
		write("lib/x.jar", "x");
		write("lib/y.txt", "y");
		write("../common/readme.txt", "readme");
		// Of the four tree items only kernel.dll id 1 is among a selected module's numbers: id 9
		// is not listed, one item has no dll, and old.dll belongs to unselected d.
		String tree = "<Tree><InitData type=\"0\"/><tables>"
				+ "<table Caption=\"Users\" Name=\"USERS\" Sql=\"select count(*) from USERS\" Max=\"10\"/>"
				+ "<table Caption=\"Docs\" Name=\"DOCS\" Sql=\"select count(*) from DOCS\"/></tables>"
				+ "<folder><item dll=\"kernel.dll\" id=\"1\"/><item dll=\"kernel.dll\" id=\"9\"/><item id=\"2\"/></folder>"
				+ "<folder><item dll=\"old.dll\" id=\"5\"/></folder></Tree>";
		// The packed tree gets M and Z over its first two bytes, the form in which rus.obj is read
		// and written.
		byte[] obj = Compress.compress(tree.getBytes(StandardCharsets.UTF_8));
		obj[0] = 'M';
		obj[1] = 'Z';
		Files.write(new File(root, "rus.obj").toPath(), obj);
	}

	private ModuleList load() throws Exception {
		return new ModuleList(root.getPath() + "/");
	}

	@Test
	public void loadsModulesAndTheTree() throws Exception {
		ModuleList list = load();
		assertEquals(4, list.getCount());
		assertEquals("Учёт", list.getItem(0).getTitle());
		assertEquals("a", list.getItem(0).getName());
		assertEquals(new Date(EXPIRE), list.getItem(0).getExpire());
		assertEquals("Base", list.getItem(1).getTitle());
		assertEquals("B;C", list.getItem(1).getNames());
		assertFalse(list.getItem(2).isSelected());
		assertEquals(2, list.getSelectedCount());
		// Table lookup ignores case, and a table without Max gives 0.
		assertEquals(10, list.getMaxCountByTable("users"));
		assertEquals(0, list.getMaxCountByTable("DOCS"));
		// Of the tables only Users with its Max is listed, followed by one entry the tree does not
		// define.
		assertEquals("Users=10;Количество подразделений=0", list.getLimitsStr());
	}

	@Test
	public void unknownPathFails() {
		// Both an empty path and a folder that does not exist must fail with the ModuleList.0
		// text, and that text must be resolved rather than one starting with !.
		for (String path : new String[] { "", folder.getRoot().getPath() + "/none/" }) {
			try {
				new ModuleList(path);
				fail();
			} catch (Exception e) {
				assertEquals(Messages.getString("ModuleList.0"), e.getMessage());
				assertFalse(e.getMessage().startsWith("!"));
			}
		}
	}

	@Test
	public void distributionHasTheSelectedModulesOnly() throws Exception {
		File out = folder.newFolder("out");
		// Leftovers of unselected module d and a stale template are put in out first;
		// createDistrib must remove them.
		write("../out/old.dll", "old");
		write("../out/extra.txt", "extra");
		write("../out/templates/stale.dot", "stale");
		ModuleList list = load();
		list.prepareDistrib(false);
		list.setOutPath(out.getPath());
		list.createDistrib();
		assertEquals("kernel", read(new File(out, "kernel.dll")));
		assertEquals("common", read(new File(out, "common.dll")));
		assertEquals("report", read(new File(out, "templates/report.dot")));
		assertEquals("form", read(new File(out, "templates/form.xlt")));
		assertEquals("x", read(new File(out, "lib/x.jar")));
		// The fileset includes only *.jar, so y.txt is not copied.
		assertFalse(new File(out, "lib/y.txt").exists());
		assertEquals("readme", read(new File(out, "docs/readme.txt")));
		assertFalse(new File(out, "old.dll").exists());
		assertFalse(new File(out, "extra.txt").exists());
		assertFalse(new File(out, "templates/stale.dot").exists());
		// Titles of the selected modules come first, then every dll they ship, including the one
		// from B's import.
		assertEquals("Учёт;Base;kernel.dll;base.dll;common.dll;", list.getDllList());
	}

	@Test
	public void filesetWithoutIncludesCopiesItsWholeFolder() throws Exception {
		// Without includes, the whole fonts folder is copied under the prefix.
		write("modules/e.xml", "<module task=\"E\" name=\"Fonts\" check=\"true\"><fileset dir=\"fonts\" prefix=\"fonts\"/></module>");
		write("fonts/a.ttf", "a");
		File out = folder.newFolder("out");
		ModuleList list = load();
		list.prepareDistrib(false);
		list.setOutPath(out.getPath());
		list.createDistrib();
		assertEquals("a", read(new File(out, "fonts/a.ttf")));
	}

	@Test
	public void treeKeepsTheItemsOfSelectedDlls() throws Exception {
		File out = folder.newFolder("out");
		ModuleList list = load();
		list.prepareDistrib(false);
		list.setOutPath(out.getPath());
		// Index 1 is the DOCS limiter; its new maximum must reach the Max attribute in the written
		// tree.
		list.getLimiterList().get(1).setMaxcount(7);
		list.createTree();
		byte[] obj = Files.readAllBytes(new File(out, "rus.obj").toPath());
		assertEquals('M', obj[0]);
		// The two header bytes replaced by MZ are put back so Compress.decompress can read the
		// tree.
		obj[0] = 0x78;
		obj[1] = (byte) 0x9C;
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(Compress.decompress(obj)));
		// Only kernel.dll id 1 survives, and the folder left without items is dropped, leaving one
		// folder.
		assertEquals(1, doc.getElementsByTagName("item").getLength());
		assertEquals("1", ((Element) doc.getElementsByTagName("item").item(0)).getAttribute("id"));
		assertEquals(1, doc.getElementsByTagName("folder").getLength());
		assertEquals("10", ((Element) doc.getElementsByTagName("table").item(0)).getAttribute("Max"));
		assertEquals("7", ((Element) doc.getElementsByTagName("table").item(1)).getAttribute("Max"));
	}

	@Test
	public void saveWritesCheckAndExpireBack() throws Exception {
		ModuleList list = load();
		list.getItem(1).setSelected(false);
		list.getItem(3).setSelected(true);
		list.getItem(3).setExpire(new Date(EXPIRE + 1));
		list.save();
		// Saving rewrites d.ini with check=1 and CRLF line ends.
		assertTrue(read(new File(root, "modules/d.ini")).contains("check=1\r\n"));
		// The reload shows that the selection changes to items 1 and 3 and d's new expiry were
		// kept.
		ModuleList again = load();
		assertFalse(again.getItem(1).isSelected());
		assertNull(again.getItem(1).getExpire());
		assertTrue(again.getItem(3).isSelected());
		assertEquals(new Date(EXPIRE + 1), again.getItem(3).getExpire());
		assertEquals("Учёт", again.getItem(0).getTitle());
	}

	@Test
	public void keyServerStandInRefusesAndNoKeyIsWritten() throws Exception {
		File out = folder.newFolder("out");
		ModuleList list = load();
		// The test expects the expiry set on Base to appear in the key under C.expire.
		list.getItem(1).setExpire(new Date(EXPIRE));
		list.prepareDistrib(false);
		Properties props = new Properties();
		props.setProperty("expire", "" + EXPIRE);
		LicenseData key = new LicenseData(props);
		try {
			// The refusing factory makes writeKey throw, but the key data filled in before the
			// refusal can still be checked.
			list.writeKey(key, out.getPath() + "/", new RefusingKeyFactory(), 3, false, false);
			fail();
		} catch (Exception e) {
			assertEquals("Ошибка формирования ключа", e.getMessage());
		}
		assertEquals("a;B;C;", key.getProperty("applications"));
		assertEquals("kernel.dll;base.dll;common.dll;", key.getProperty("dll"));
		// Each dll gets its numbers joined, with a trailing semicolon.
		assertEquals("1;2;", key.getProperty("kernel.dll"));
		assertEquals("" + EXPIRE, key.getProperty("C.expire"));
		assertEquals("USERS;DOCS;", key.getProperty("limits"));
		// A limit's code is the Base64 of its table's Sql.
		assertArrayEquals("select count(*) from USERS".getBytes(StandardCharsets.UTF_8),
				Base64.getDecoder().decode(key.getProperty("USERS.code")));
		assertEquals("3", key.getProperty("subunit"));
		// The officer comes from the factory's getUser.
		assertEquals(System.getProperty("user.name"), key.getProperty("officer"));
		// No key file is written when the factory refuses.
		assertEquals(0, out.list().length);
	}
}
