package and.util;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс различных методов отладки.
 *
 */
public class Debug {
	/**
	 * Level codes for the Logger overloads. They are compared with == in log(Logger, int, String).
	 */
	public static final int INFO = 0;
	public static final int DEBUG = 1;

	protected final static Logger log = LoggerFactory
			.getLogger(Debug.class);

	/**
	 * Shared by every show/writeLog DTime method. It is set only by clearDTime.
	 */
	static Date sTime;

	/**
	 * текущая строка в консоль
	 *
	 * @param msg
	 *            сообщение
	 */
	public final static void show(String msg) {
		// Index 2 is the caller of this method: 0 is getStackTrace itself and 1 is show.
		System.out.println(
				Thread.currentThread().getStackTrace()[2].getClassName()
						+ "  "
						+ Thread.currentThread().getStackTrace()[2].getMethodName()
						+ ":"
						+ Thread.currentThread().getStackTrace()[2].getLineNumber()
						+ "  " + msg);
	}

	/**
	 * вывод истории stack в консоль
	 *
	 * @param msg
	 *            показываемое сообщение
	 * @param parent
	 *            уровень родительского предка. от 0 до n, например 1
	 */
	public final static void show(String msg, int parent) {
		String indent = "";
		// Frames are printed from the outermost ancestor down to the caller, each one indented two
		// spaces deeper. For parent 1, frames 3 and 2 are printed and the message gets four
		// spaces. A negative parent prints only the message; a parent beyond the stack depth
		// throws ArrayIndexOutOfBoundsException.
		for (int i = parent + 2; i >= 2; i--) {
			System.out.println(indent
					+ Thread.currentThread().getStackTrace()[i].getClassName()
					+ "  "
					+ Thread.currentThread().getStackTrace()[i].getMethodName()
					+ ":"
					+ Thread.currentThread().getStackTrace()[i].getLineNumber());
			indent += "  ";
		}
		System.out.println(indent + msg);
	}

	/**
	 * вывести в консоль текущее время и место вызова метода
	 *
	 * @param msg
	 *            сообщение
	 */
	public static void showTime(String msg) {
		// A new formatter is made on each call, because SimpleDateFormat instances must not be
		// shared between threads without locking.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
		System.out.println(dateFormat.format(new Date())
				+ "  "
				+ Thread.currentThread().getStackTrace()[2].getClassName()
				+ "  "
				+ Thread.currentThread().getStackTrace()[2].getMethodName()
				+ ":"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber()
				+ "  " + msg);
	}

	/**
	 * вывести в консоль текущее время и историю stack
	 *
	 * @param msg
	 *            показываемое сообщение
	 * @param parent
	 *            уровень родительского предка. от 0 до n
	 */
	public final static void showTime(String msg, int parent) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
		System.out.println(dateFormat.format(new Date()));
		String indent = "";
		for (int i = parent + 2; i >= 2; i--) {
			System.out.println(indent
					+ Thread.currentThread().getStackTrace()[i].getClassName()
					+ "  "
					+ Thread.currentThread().getStackTrace()[i].getMethodName()
					+ ":"
					+ Thread.currentThread().getStackTrace()[i].getLineNumber());
			indent += "  ";
		}
		System.out.println(indent + msg);
	}

	/**
	 * запомнить текущее время.<br>
	 * применяетються для расчета разницы с
	 * {@link Debug#showDTime(String,int)}
	 */
	public static void clearDTime() {
		// Sets the reference point for every later showDTime and writeLogDTime call.
		sTime = new Date();
	}

	/**
	 * вывод в консоль отличия текущего времени от момента
	 * последнего вызова <br>
	 * {@link Debug#clearDTime()}
	 */
	public static void showDTime(String msg) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
		SimpleDateFormat elapsedFormat = new SimpleDateFormat("HH:mm:ss,SSS");
		Date elapsed = new Date();
		// Before clearDTime has been called, sTime is null and the second time field shows the
		// current time rather than a difference.
		if (sTime != null) {
			// The difference in milliseconds is stored in a Date so that it can go through the
			// same HH:mm:ss,SSS format.
			elapsed.setTime(elapsed.getTime() - sTime.getTime());
			// A difference is no time of day, so no zone offset may be added to it.
			elapsedFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		System.out.println(dateFormat.format(new Date())
				+ " "
				+ elapsedFormat.format(elapsed)
				+ "  "
				+ Thread.currentThread().getStackTrace()[2].getClassName()
				+ "  "
				+ Thread.currentThread().getStackTrace()[2].getMethodName()
				+ ":"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber()
				+ "  " + msg);
	}

	/**
	 * вывод в консоль потраченного времени и истории stack
	 *
	 * @param msg
	 * @param parent
	 */
	public final static void showDTime(String msg, int parent) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
		SimpleDateFormat elapsedFormat = new SimpleDateFormat("HH:mm:ss,SSS");
		Date elapsed = new Date();
		if (sTime != null) {
			elapsed.setTime(elapsed.getTime() - sTime.getTime());
			// A difference is no time of day, so no zone offset may be added to it.
			elapsedFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		System.out.println(dateFormat.format(new Date()) + " "
				+ elapsedFormat.format(elapsed));
		String indent = "";
		for (int i = parent + 2; i >= 2; i--) {
			System.out.println(indent
					+ Thread.currentThread().getStackTrace()[i].getClassName()
					+ "  "
					+ Thread.currentThread().getStackTrace()[i].getMethodName()
					+ ":"
					+ Thread.currentThread().getStackTrace()[i].getLineNumber());
			indent += "  ";
		}
		System.out.println(indent + msg);
	}

	/**
	 * текущая строка в лог
	 *
	 * @param msg
	 */
	public final static void log(String msg) {
		log.info(
				Thread.currentThread().getStackTrace()[2].getClassName()
						+ "  "
						+ Thread.currentThread().getStackTrace()[2].getMethodName()
						+ ":"
						+ Thread.currentThread().getStackTrace()[2].getLineNumber()
						+ msg);
	}

	/**
	 * вывод истории stack в лог
	 *
	 * @param msg
	 *            показываемое сообщение
	 * @param parent
	 *            уровень родительского предка. от 0 до n,
	 */
	public final static void writeLog(String msg, int parent) {
		String indent = "";
		// Each line goes through log(String), which prepends its own caller location.
		for (int i = parent + 2; i >= 2; i--) {
			log(indent
					+ Thread.currentThread().getStackTrace()[i].getClassName()
					+ "  "
					+ Thread.currentThread().getStackTrace()[i].getMethodName()
					+ ":"
					+ Thread.currentThread().getStackTrace()[i].getLineNumber());
			indent += "  ";
		}
		log(indent + msg);
	}

	public final static void log(Logger log, int lev, String msg) {
		// Only INFO and DEBUG are handled; any other level drops the message without logging it.
		if (lev == INFO) {
			log.info(msg);
		}
		if (lev == DEBUG) {
			log.debug(msg);
		}
	}

	public final static void writeLog(Logger log, int lev, String msg) {
		// Index 2 is the code that called writeLog; the frame of the nested log call does not
		// exist yet when the trace is taken.
		log(log, lev,
				Thread.currentThread().getStackTrace()[2].getClassName()
						+ "  "
						+ Thread.currentThread().getStackTrace()[2].getMethodName()
						+ ":"
						+ Thread.currentThread().getStackTrace()[2].getLineNumber()
						+ "  " + msg);
	}

	/**
	 * вывод истории stack в лог
	 *
	 * @param msg
	 *            показываемое сообщение
	 * @param parent
	 *            уровень родительского предка. от 0 до n, например 1
	 */
	public final static void writeLog(Logger log, int lev, String msg,
			int parent) {
		String indent = "";
		for (int i = parent + 2; i >= 2; i--) {
			log(log,
					lev,
					indent
							+ Thread.currentThread().getStackTrace()[i].getClassName()
							+ "  "
							+ Thread.currentThread().getStackTrace()[i].getMethodName()
							+ ":"
							+ Thread.currentThread().getStackTrace()[i].getLineNumber());
			indent += "  ";
		}
		log(log, lev, indent + msg);
	}

	public static void writeLogTime(Logger log, int lev, String msg) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
		log(log, lev,
				dateFormat.format(new Date())
						+ "  "
						+ Thread.currentThread().getStackTrace()[2].getClassName()
						+ "  "
						+ Thread.currentThread().getStackTrace()[2].getMethodName()
						+ ":"
						+ Thread.currentThread().getStackTrace()[2].getLineNumber()
						+ "  " + msg);
	}

	/**
	 * вывод в лог истории вызова и времени
	 *
	 * @param log
	 * @param lev
	 * @param msg
	 * @param parent
	 */
	public final static void writeLogTime(Logger log, int lev, String msg,
			int parent) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
		log(log, lev, dateFormat.format(new Date()));
		String indent = "";
		for (int i = parent + 2; i >= 2; i--) {
			log(log,
					lev,
					indent
							+ Thread.currentThread().getStackTrace()[i].getClassName()
							+ "  "
							+ Thread.currentThread().getStackTrace()[i].getMethodName()
							+ ":"
							+ Thread.currentThread().getStackTrace()[i].getLineNumber());
			indent += "  ";
		}
		log(log, lev, indent + msg);
	}

	/**
	 * вывод в лог потраченного времени и места вызова
	 *
	 * @param msg
	 */
	public static void writeLogDTime(Logger log, int lev, String msg) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
		SimpleDateFormat elapsedFormat = new SimpleDateFormat("HH:mm:ss,SSS");
		Date elapsed = new Date();
		if (sTime != null) {
			elapsed.setTime(elapsed.getTime() - sTime.getTime());
			// A difference is no time of day, so no zone offset may be added to it.
			elapsedFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		log(log, lev,
				dateFormat.format(new Date())
						+ " "
						+ elapsedFormat.format(elapsed)
						+ "  "
						+ Thread.currentThread().getStackTrace()[2].getClassName()
						+ "  "
						+ Thread.currentThread().getStackTrace()[2].getMethodName()
						+ ":"
						+ Thread.currentThread().getStackTrace()[2].getLineNumber()
						+ "  " + msg);
	}

	/**
	 * @param log
	 * @param lev
	 * @param msg
	 * @param parent
	 */
	public final static void writeLogDTime(Logger log, int lev, String msg,
			int parent) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
		SimpleDateFormat elapsedFormat = new SimpleDateFormat("HH:mm:ss,SSS");
		Date elapsed = new Date();
		if (sTime != null) {
			elapsed.setTime(elapsed.getTime() - sTime.getTime());
			// A difference is no time of day, so no zone offset may be added to it.
			elapsedFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		log(log, lev, dateFormat.format(new Date()) + " "
				+ elapsedFormat.format(elapsed));
		String indent = "";
		for (int i = parent + 2; i >= 2; i--) {
			log(log,
					lev,
					indent
							+ Thread.currentThread().getStackTrace()[i].getClassName()
							+ "  "
							+ Thread.currentThread().getStackTrace()[i].getMethodName()
							+ ":"
							+ Thread.currentThread().getStackTrace()[i].getLineNumber());
			indent += "  ";
		}
		log(log, lev, indent + msg);
	}

	/**
	 * вернуть полный список полей с типами
	 *
	 * @param obj
	 *            исследумый обьект
	 * @return строку с полем и типом
	 */
	public final static String getFullClassField(Object obj) {
		return getFullClassField(obj, "");
	}

	/**
	 *
	 * @param obj
	 * @param tab
	 * @return строку с полем и типом
	 */
	public final static String getFullClassField(Object obj, String tab) {
		// obj must not be null, since getClass is called on it.
		// A field's type is handed on as a Class, and the fields of that type are listed.
		Class<?> type = obj instanceof Class ? (Class<?>) obj : obj.getClass();
		String result = "Object class" + type + "\n";
		// Each nesting level indents the output by two more spaces.
		tab = tab + "  ";
		for (Field f : type.getDeclaredFields()) {
			// Fields declared as Class are printed with their generic signature and are not
			// expanded.
			if (!f.getType().getName().equals("java.lang.Class")) {
				result += tab + f.getName() + "  " + f.getType().toString()
						+ "\n";
				// The field's type is passed on, so the listing walks down the field types.
				result += tab + getFullClassField(f.getType(), tab);
			} else {
				result += tab + f.getName() + "  " + f.getType().toString()
						+ "\n";
				result += tab + "    " + f.toGenericString() + "\n";
			}
		}
		return result;
	}

}
