/*
 * Unit tests for SortedList, ObjectComparable, EIData and the Debug helpers. The Debug tests swap
 * System.out and System.err for byte buffers and restore them in finally blocks, and one of them
 * also swaps the default time zone, so neither output nor zone carries over into other tests.
 */
package and.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import and.data.EIData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class SmallClassesTest {

	@Test
	public void sortedListKeepsItsOrder() {
		SortedList<Integer> list = new SortedList<Integer>();
		list.add(5);
		list.add(1);
		// The list stays sorted whatever index add is given.
		list.add(0, 3);
		list.addAll(Arrays.asList(4, 2));
		assertEquals("[1, 2, 3, 4, 5]", list.toString());
		// set returns the replaced element, and the new value is placed by order rather than at
		// index 1.
		assertEquals(Integer.valueOf(2), list.set(1, 9));
		assertEquals("[1, 3, 4, 5, 9]", list.toString());
	}

	@Test
	public void objectComparableOrdersByKeyThenValue() {
		Object value = new Object();
		ObjectComparable a = new ObjectComparable("a", value);
		assertTrue(a.compareTo(new ObjectComparable("b", value)) < 0);
		assertEquals(0, a.compareTo(new ObjectComparable("a", value)));
		ObjectComparable other = new ObjectComparable("a", new Object());
		// Equal keys with different values still compare unequal, and the order is antisymmetric.
		assertTrue(a.compareTo(other) != 0);
		assertEquals(-Integer.signum(other.compareTo(a)), Integer.signum(a.compareTo(other)));
		// A null key sorts before any other key, and comparing with an object that is not an
		// ObjectComparable gives 1.
		assertEquals(-1, new ObjectComparable(null, value).compareTo(a));
		assertEquals(1, a.compareTo("a"));
	}

	@Test
	public void eiDataTellsAMissingValueFromZero() {
		// EIData keeps separate set flags, so a stored zero counts as set while a null does not.
		EIData data = new EIData((Integer) null, Double.valueOf(0));
		assertFalse(data.isSetEI());
		assertTrue(data.isSetValue());
		data.setValue(null);
		assertFalse(data.isSetValue());
		// A value that is not set reads as 0.
		assertEquals(0, data.getValue(), 0);
		assertTrue(new EIData(3, 1.5).isSetEI());
	}

	@Test
	public void debugShowPrintsTheCaller() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Debug.show prints the caller's class and method, then the text after two spaces.
			Debug.show("here");
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().startsWith("and.util.SmallClassesTest  debugShowPrintsTheCaller:"));
		assertTrue(printed.toString().trim().endsWith("  here"));
	}

	@Test
	public void debugWriteLogLogsTheCaller() {
		PrintStream err = System.err;
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		System.setErr(new PrintStream(logged, true));
		try {
			Debug.writeLog("hello", 0);
		} finally {
			System.setErr(err);
		}
		assertTrue(logged.toString().contains("and.util.SmallClassesTest  debugWriteLogLogsTheCaller:"));
	}

	@Test
	public void debugShowsAndLogsTheTimeSinceClearWithoutTheZoneOffset() {
		TimeZone zone = TimeZone.getDefault();
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		try {
			Debug.clearDTime();
			Debug.showDTime("shown");
			Debug.writeLogDTime(LoggerFactory.getLogger("dtime"), Debug.INFO, "logged");
		} finally {
			System.setOut(out);
			System.setErr(err);
			TimeZone.setDefault(zone);
		}
		// The time of day, then the time since clearDTime.
		Matcher elapsed = Pattern.compile("\\d\\d:\\d\\d:\\d\\d,\\d{3} (\\S+)  ").matcher(printed.toString());
		// GMT+03:00 is the default zone here, so an elapsed time formatted in the local zone would
		// read 03:00:0 rather than 00:00:0. The two matches come from showDTime and writeLogDTime.
		for (int i = 0; i < 2; i++) {
			assertTrue(elapsed.find());
			assertTrue(elapsed.group(1), elapsed.group(1).startsWith("00:00:0"));
		}
	}

	@Test
	public void debugListsTheFieldsOfTheFieldTypes() {
		// Expected form: one line for the object's class, then for each field its name and type,
		// followed by a line for that type's class. The field types are primitive, so nothing
		// deeper appears.
		assertEquals("Object classclass and.data.EIData\n"
				+ "  value  double\n  Object classdouble\n  ei  int\n  Object classint\n"
				+ "  isSetValue  boolean\n  Object classboolean\n  isSetEI  boolean\n  Object classboolean\n",
				Debug.getFullClassField(new EIData(3, 1.5)));
	}
}
