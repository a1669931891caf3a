/*
 * Checks the static helpers in Utilities: number parsing and rounding, quarter and period
 * arithmetic on dates, file name and HTML string helpers, MD5 and copying, and plane geometry.
 * Each expected value pins one rule, such as how halves round or how a period's share is counted.
 * Files are created in a TemporaryFolder that JUnit deletes after each test.
 */
package and.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Month is 1-based here and is shifted to the 0-based month GregorianCalendar takes; the time
	 * is midnight in the default zone.
	 */
	private static Date date(int year, int month, int day) {
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	@Test
	public void numbersWithCommaOrPointAndRounding() {
		assertEquals(1.5, Utilities.parseDouble("1,5"), 0);
		assertEquals(1.5f, Utilities.parseFloat("1.5"), 0);
		// parseInt accepts a comma and rounds, so 1,7 gives 2 and 2.5 gives 3, while null gives 0.
		assertEquals(2, Utilities.parseInt("1,7"));
		assertEquals(3, Utilities.parseInt("2.5"));
		assertEquals(0, Utilities.parseInt(null));
		assertEquals(0L, Utilities.parseLong(null));
		assertEquals(12L, Utilities.parseLong("12"));
		// round(2.5) gives 2.0, not the 3 that parseInt gives for the same value.
		assertEquals(2.0, Utilities.round(2.5), 0);
		// 0.15 to one digit gives 0.1 and 1.235 to two digits gives 1.24, both in line with the
		// exact binary value of each double; NaN becomes 0.
		assertEquals(0.1, Utilities.round(0.15, 1), 0);
		assertEquals(1.24, Utilities.round(1.235, 2), 0);
		assertEquals(0, Utilities.round(Double.NaN, 2), 0);
		// roundStr must agree with String.format using %1.2f in the default locale.
		assertEquals(String.format("%1.2f", 1.5), Utilities.roundStr(1.5, 2));
	}

	@Test
	public void quartersAndTheShareOfAPeriod() {
		// Quarters are numbered 1 to 4, and a null date gives 0.
		assertEquals(1, Utilities.getQuarter(date(2021, 3, 31)));
		assertEquals(4, Utilities.getQuarter(date(2021, 10, 1)));
		assertEquals(0, Utilities.getQuarter(null));
		assertEquals(date(2021, 4, 1), Utilities.getStartDateQuarter(2, 2021));
		assertEquals(date(2021, 9, 30), Utilities.getEndDateQuarter(3, 2021));
		// A quarter number outside 1 to 4 gives null.
		assertNull(Utilities.getStartDateQuarter(7, 2021));
		// The first quarter has 91 days in a leap year and 90 otherwise.
		assertEquals(91, Utilities.daysOfQuarter(2020, 1));
		assertEquals(90, Utilities.daysOfQuarter(2021, 1));
		// This is the share of quarter 1 that the interval covers. From mid-February to the
		// quarter's end is 45 of its 90 days, so 0.5. An interval starting after the quarter gives
		// 0, and so does a null start.
		assertEquals(0.5, Utilities.getPeriodCalc(date(2021, 2, 15), date(2021, 6, 30), 2021, 1), 0);
		assertEquals(0, Utilities.getPeriodCalc(date(2021, 5, 1), date(2021, 6, 30), 2021, 1), 0);
		assertEquals(0, Utilities.getPeriodCalc(null, date(2021, 6, 30), 2021, 1), 0);
		// With four dates, the share is measured against the second interval with both ends
		// counted, so 5 of 10 days gives 0.5.
		assertEquals(0.5, Utilities.getPeriodCalc(date(2021, 1, 1), date(2021, 1, 5), date(2021, 1, 1), date(2021, 1, 10)), 0);
		// Across a year end, 12 December days plus 10 January days make 22, over 31 plus 31 days
		// for the outer interval.
		assertEquals(22 / 62.0, Utilities.getPeriodCalc(date(2020, 12, 20), date(2021, 1, 10), date(2020, 12, 1), date(2021, 1, 31)), 0);
		Calendar end = Calendar.getInstance();
		// roundDate with true moves a date to the end of its day, so the hour is 23.
		end.setTime(Utilities.roundDate(new Date(), true));
		assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
		// 90061000 ms is 86400000 + 3600000 + 60000 + 1000, that is 1 day, 1 hour, 1 minute and 1
		// second. Hours carry no leading zero, while minutes and seconds have two digits.
		assertEquals("1 day 1:01:01", Utilities.timeFormat(90061000));
		assertEquals("0:00:05", Utilities.timeFormat(5000));
	}

	@Test
	public void fileNamesAndHtml() throws Exception {
		// Both slash and backslash split the path. extractFilePath keeps the trailing separator
		// and returns an empty string when there is none.
		assertEquals("b.txt", Utilities.extractFileName("a/b.txt"));
		assertEquals("b.txt", Utilities.extractFileName("a\\b.txt"));
		assertEquals("a/", Utilities.extractFilePath("a/b.txt"));
		assertEquals("", Utilities.extractFilePath("b.txt"));
		// Extensions come back lower case without the dot, and a name that begins with its only
		// dot has no extension.
		assertEquals("txt", Utilities.getFileExtension("a.TXT"));
		assertEquals("", Utilities.getFileExtension(".cfg"));
		// changeFileExtension adds the dot when it is missing and replaces any old extension.
		assertEquals("a.ini", Utilities.changeFileExtension("a.xml", ".ini"));
		assertEquals("a.ini", Utilities.changeFileExtension("a", "ini"));
		// Numeric entities with a closing semicolon are decoded, named ones such as &amp; are
		// kept, and an unterminated entity stays as text.
		assertEquals("A &amp; b", Utilities.html2Plain("&#65; &amp; b"));
		assertEquals("x &#66", Utilities.html2Plain("x &#66"));
		assertEquals("ab", Utilities.truncate("abc", 2));
		File resource = folder.newFile("r.txt");
		// getDirFromResource gives the folder that holds the resource, as a file URL.
		assertEquals("file:" + folder.getRoot().getPath(), Utilities.getDirFromResource(resource.toURI().toURL()).toString());
	}

	@Test
	public void md5AndCopying() throws Exception {
		// The expected value is the lower-case hex MD5 of "abc", and the file digest must match
		// the string digest for the same bytes.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utilities.printMD5("abc"));
		File src = folder.newFile();
		Files.write(src.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utilities.fileMD5(src));
		File dest = folder.newFile();
		// copyFile takes the destination first and the source second.
		Utilities.copyFile(dest, src);
		assertEquals("abc", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.US_ASCII));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// copyStream returns the number of bytes copied.
		assertEquals(3, Utilities.copyStream(out, new ByteArrayInputStream("xyz".getBytes())));
		assertEquals("xyz", out.toString());
		byte[] buf = new byte[5];
		// readBytes returns the number of bytes read, 3, even though the buffer holds 5.
		assertEquals(3, Utilities.readBytes(new ByteArrayInputStream("xyz".getBytes()), buf));
	}

	@Test
	public void geometry() {
		// The 3-4-5 triangle gives a distance of 5. The quadratic Bezier through 0, 10, 0 at t 0.5
		// is 0.25*0 + 0.5*10 + 0.25*0 = 5.
		assertEquals(5, Utilities.getDistance(new Point(0, 0), new Point(3, 4)), 0);
		assertEquals(5, Utilities.quadBezier(0.5f, new float[] { 0, 10, 0 }), 0);
		// Rotating (1,0) a quarter turn about the origin gives (0,1), within rounding.
		Point2D.Double p = Utilities.rotatePoint(0, 0, 1, 0, Math.PI / 2);
		assertEquals(0, p.x, 1e-9);
		assertEquals(1, p.y, 1e-9);
		Point2D c = new Point2D.Double();
		// checkIntersection returns 1 for crossing segments and writes the point, here (1,1), into
		// c. It returns -1 for the next pair, whose lines meet at (2,2) outside both segments, and
		// 0 for the parallel pair.
		assertEquals(1, Utilities.checkIntersection(new Point2D.Double(0, 0), new Point2D.Double(2, 2),
				new Point2D.Double(0, 2), new Point2D.Double(2, 0), c));
		assertEquals(new Point2D.Double(1, 1), c);
		assertEquals(-1, Utilities.checkIntersection(new Point2D.Double(0, 0), new Point2D.Double(1, 1),
				new Point2D.Double(0, 4), new Point2D.Double(1, 3), c));
		assertEquals(0, Utilities.checkIntersection(new Point2D.Double(0, 0), new Point2D.Double(1, 1),
				new Point2D.Double(0, 1), new Point2D.Double(1, 2), c));
		// This is the distance from a point to the segment: 1 from above its middle, and 5 from
		// (5,4) because the nearest point is clamped to the end (2,0). A point on the segment
		// gives 0.
		assertEquals(1, Utilities.distance(1, 1, new Point2D.Double(0, 0), new Point2D.Double(2, 0)), 1e-9);
		assertEquals(5, Utilities.distance(5, 4, new Point2D.Double(0, 0), new Point2D.Double(2, 0)), 1e-9);
		assertEquals(0, Utilities.distance(0, 0, new Point2D.Double(0, 0), new Point2D.Double(2, 0)), 0);
		assertEquals(0, Utilities.distance(0.3, 0, new Point2D.Double(0, 0), new Point2D.Double(1, 0)), 1e-9);
		Point2D[] points = { new Point2D.Double(0, 0), new Point2D.Double(2, 0) };
		// A point halfway between two points with values 10 and 20 interpolates to 15.
		assertEquals(15, Utilities.interpolation(points, new double[] { 10, 20 }, 2, new Point2D.Double(1, 0)), 1e-9);
	}
}
