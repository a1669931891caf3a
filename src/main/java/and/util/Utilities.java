package and.util;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Бытовые утилиты
 */
@SuppressWarnings("nls")
public class Utilities {
  /**
   * 0 means the separator has not been read yet.
   */
  private static char decimalSeparator = 0;

  public static float lineBezier(float t, float[] p) {
    return (1 - t) * p[0] + t * p[1];
  }

  /**
   * Quadratic Bezier of three control values, with t normally in 0..1. For t = 0.5 and p = {0, 10,
   * 0}, the result is 5.
   */
  public static float quadBezier(float t, float[] p) {
    return (float) (sqr(1 - t) * p[0] + 2 * t * (1 - t) * p[1] + sqr(t) * p[2]);
  }

  public static float cubicBezier(float t, float[] p) {
    return (float) (cubic(1 - t) * p[0] + 3 * t * sqr(1 - t) * p[1] + 3 * sqr(t) * (1 - t) * p[2] + cubic(t) * p[3]);
  }

  /**
   *
   * Квадрат числа
   *
   * @param v
   * @return
   */
  public static double sqr(double v) {
    v = checkValue(v);
    return v * v;
  }

  /**
   * Куб числа
   *
   * @param v
   * @return
   */
  public static double cubic(double v) {
    v = checkValue(v);
    return v * v * v;
  }

  /**
   *
   * Округляет заданное значение
   *
   */
  public static double round(double value) {
    value = checkValue(value);
    return round(value, 0);
  }

  /**
   *
   * Проверяет значение - если это не число, то возвращает 0
   */
  public static double checkValue(double value) {
    // NaN and infinities become 0, so callers always get a finite value.
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      value = 0;
    }
    return value;
  }

  public static float checkValue(float value) {
    if (Float.isNaN(value) || Float.isInfinite(value)) {
      value = 0;
    }
    return value;
  }

  /**
   *
   * Округление заданного значения до заданного числа цифр после запятой
   *
   */
  public static double round(double value, int decimal) {
    // new BigDecimal(double) takes the exact binary value, so HALF_DOWN acts only on exact ties:
    // 2.5 becomes 2, but 0.15 (stored just below 0.15) becomes 0.1. A negative decimal rounds to
    // tens, hundreds and so on.
    BigDecimal val = new BigDecimal(checkValue(value));
    val = val.setScale(decimal, RoundingMode.HALF_DOWN);
    return val.doubleValue();
  }

  /**
   * Округление заданного значения до заданного числа цифр после запятой
   *
   * @param value
   * @param decimal
   * @return
   */
  public static float round(final float value, final int decimal) {
    BigDecimal val = new BigDecimal(checkValue(value));
    val = val.setScale(decimal, RoundingMode.HALF_DOWN);
    return val.floatValue();
  }

  /**
   * Unboxing a null value throws NullPointerException. The result uses the default locale, so the
   * separator may be a comma; decimal 2 gives the pattern "%1.2f".
   */
  public static String roundStr(Double value, int decimal) {
    value = checkValue(value);
    return String.format("%1." + decimal + "f", value);
  }

  /**
   * Получить символ разделитель - десятичная запятая или точка в зависимости от локали системы
   *
   * @return
   */
  public static char getDecimalSeparator() {
    // Looked up once from the default locale and then cached; 0 marks "not yet read".
    if (decimalSeparator == 0) {
      DecimalFormat df = new DecimalFormat();
      decimalSeparator = df.getDecimalFormatSymbols().getDecimalSeparator();
    }
    return decimalSeparator;
  }

  /**
   * Конвертирует строку в десятичное число с проверкой разделителя запятая или точка
   *
   * @param s
   * @return
   */
  public static float parseFloat(String s) {
    if (s == null) {
      return 0;
    }
    try {
      return Float.parseFloat(s);
    } catch (NumberFormatException e) {
      // This runs only when the plain parse fails. If the string contains a comma, commas become
      // dots, so "1,5" parses as 1.5. Otherwise dots become commas. If the second parse also
      // fails, its NumberFormatException reaches the caller.
      char ds = (s.indexOf(',') >= 0)?'.':',';
      char oldChar = (ds == ',')?'.':',';
      s = s.replace(oldChar, ds);
      return Float.parseFloat(s);
    }
  }

  /**
   * Конвертирует строку в десятичное число с проверкой разделителя запятая или точка
   *
   * @param s
   * @return
   */
  public static double parseDouble(String s) {
    if (s == null) {
      return 0;
    }
    try {
      return Double.parseDouble(s);
    } catch (NumberFormatException e) {
      char ds = (s.indexOf(',') >= 0) ? '.' : ',';
      char oldChar = (ds == ',') ? '.' : ',';
      s = s.replace(oldChar, ds);
      return Double.parseDouble(s);
    }
  }

  /**
   *
   * Конвертирует строку в целое число с проверкой разделителя запятая или точка
   *
   * @param s
   * @return
   */
  public static int parseInt(String s) {
    if (s == null) {
      return 0;
    }
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      // Non-integer text goes through parseDouble and is rounded half up, so "2.5" gives 3 and
      // "1,7" gives 2.
      return (int) Math.round(parseDouble(s));
    }
  }

  /**
   *
   * Конвертирует строку в целое 64 разрядное  число с проверкой разделителя запятая или точка
   *
   * @param s
   * @return
   */
  public static long parseLong(String s) {
    // There is no null check here. Long.parseLong(null) throws NumberFormatException, and the
    // fallback parseDouble(null) then returns 0.
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      return Math.round(parseDouble(s));
    }
  }

  /**
   * For "jar:file:/a/b.jar!/x/y.txt", getFile() is "file:/a/b.jar!/x/y.txt". Cutting at '!' and
   * then at the last '/' gives "file:/a", the folder that holds the jar.
   */
  public static URL getDirFromResource(URL res) throws MalformedURLException {
    String file = res.getFile();
    int i = file.indexOf('!');
    if (i > 0) {
      file = file.substring(0, i);
    }
    file = file.substring(0, file.lastIndexOf("/"));
    // A resource in a plain folder leaves a path with no protocol, which takes that of res.
    return new URL(res, file);
  }

  /**
   * Decodes only decimal numeric references such as "&#65;" to "A". Named references like "&amp;"
   * are copied unchanged. An '&' among the last two characters is copied literally, and an
   * unterminated "&#" reference is copied through to the end of the text.
   */
  public static String html2Plain(final String text) {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      if ((text.charAt(i) == '&') && (i < (text.length() - 2))) {
        i++;
        if (text.charAt(i) != '#') {
          result.append('&').append(text.charAt(i));
        } else {
          int b = ++i;
          while (i < text.length() && text.charAt(i) != ';') {
            i++;
          }
          if (i < text.length() && text.charAt(i) == ';') {
            try {
              int ch = Integer.parseInt(text.substring(b, i));
              result.append((char) ch);
            } catch (Exception e) {
              result.append(text.substring(b - 2, i + 1));
            }
          } else {
            result.append(text.substring(b - 2));
          }
        }
      } else {
        result.append(text.charAt(i));
      }
    }
    return result.toString();
  }

  public static String truncate(String value, int length) {
    if ((value != null) && (value.length() > length)) {
      return value.substring(0, length);
    }
    return value;
  }

  public static String getFileExtension(File f) {
    if (f != null) {
      return getFileExtension(f.getName());
    }
    return null;
  }

  /**
   * Returns the lower-cased text after the last dot, so "a.TXT" gives "txt". A leading dot
   * (".cfg") or a trailing dot gives "".
   */
  public static String getFileExtension(String filename) {
    int i = filename.lastIndexOf('.');

    if ((i > 0) && (i < (filename.length() - 1))) {
      return filename.substring(i + 1).toLowerCase();
    }

    return "";
  }

  /**
   *
   * Заменяет расширение в имени файла
   *
   * @param fileName
   * @param newExtension
   * @return
   */
  public static String changeFileExtension(String fileName, String newExtension) {
    int i = fileName.lastIndexOf('.');
    if ((i > 0) && (i < (fileName.length() - 1))) {
      return fileName.substring(0, i) + newExtension;
    } else {
      return fileName + "." + newExtension;
    }
  }

  public static String extractFileName(String filePath) {
    // A backslash is looked for only when the path has no forward slash.
    int i = filePath.lastIndexOf('/');
    if (i < 0) {
      i = filePath.lastIndexOf('\\');
    }
    if (i < 0) {
      return filePath;
    }
    return filePath.substring(i + 1);
  }

  public static String extractFilePath(String filePath) {
    int i = filePath.lastIndexOf('/');
    if (i < 0) {
      i = filePath.lastIndexOf('\\');
    }
    if (i < 0) {
      return "";
    }
    return filePath.substring(0, i + 1);
  }

  public static void read(InputStream in, final byte[] b) throws IOException {
    readBytes(in, b);
  }

  /**
   * Reads until the buffer is full or read returns 0 or -1. Returns the number of bytes actually
   * read, which is below b.length when the stream ends first. An empty buffer returns 0.
   */
  public static int readBytes(InputStream in, final byte[] b) throws IOException {
    // Пока не заполнится байтовый буфер, или не будет достигнут конец файла, в зависимости от того, что будет раньше,
    // читаются данные
    int l = b.length;
    int pos = 0;
    int n;
    do {
      n = in.read(b, pos, l);
      if (n > 0) {
        pos += n;
        l -= n;
      }
    } while (n > 0 && l > 0);
    return pos;
  }

  /**
   * Вычсляет MD5 сумму
   *
   * @param file
   * @return
   * @throws NoSuchAlgorithmException
   * @throws IOException
   */
  public static String fileMD5(File file) throws NoSuchAlgorithmException, IOException {
    InputStream stream = new BufferedInputStream(new FileInputStream(file));
    byte[] buf;
    try {
      buf = new byte[stream.available()];
      read(stream, buf);
    } finally {
      stream.close();
    }
    MessageDigest md = MessageDigest.getInstance("MD5");
    md.update(buf);
    MessageDigest md2 = null;
    try {
      // The digest is taken from a clone, so md keeps its accumulated state.
      md2 = (MessageDigest) md.clone();
    } catch (CloneNotSupportedException e) {
      throw new IOException("Clone not supported");
    }
    byte[] mdbytes = md2.digest();
    return md5ToString(mdbytes);
  }

  /**
   * Сумма md5 для переданного string
   */
  public static String printMD5(String s) throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("MD5");
    // getBytes() uses the platform default charset, so the hash of non-ASCII text depends on it.
    byte[] buf = s.getBytes();
    md.update(buf);
    MessageDigest md2 = null;
    try {
      md2 = (MessageDigest) md.clone();
    } catch (CloneNotSupportedException e) {
      throw new NoSuchAlgorithmException(e);
    }
    byte[] mdbytes = md2.digest();
    return md5ToString(mdbytes);
  }

  public static String md5ToString(byte[] mdbytes) {
    StringBuffer md5 = new StringBuffer();
    for (int i = 0; i < mdbytes.length; i++) {
      // toHexString sign-extends negative bytes, so (byte)0xAB gives "ffffffab" and only the last
      // two digits are kept. A single digit such as "a" is padded to "0a".
      String c = Integer.toHexString(mdbytes[i]);
      if (c.length() == 1) {
        md5.append('0');
      } else if (c.length() > 2) {
        c = c.substring(c.length() - 2);
      }
      md5.append(c);
    }
    return md5.toString();
  }

  public static double getDistance(Point p1, Point p2) {
    double dy = Math.abs(p1.y - p2.y);
    double dx = Math.abs(p1.x - p2.x);
    return Math.sqrt(dy * dy + dx * dx);
  }

  /**
   * Возвращает квартал, к которому относится дата
   *
   * @param date - дата
   * @return номер квартала или 0 - если не определили
   */
  public static int getQuarter(Date date) {
    if (date != null) {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      int m = c.get(Calendar.MONTH);
      switch (m) {
      case Calendar.JANUARY:
      case Calendar.FEBRUARY:
      case Calendar.MARCH:
        return 1;
      case Calendar.APRIL:
      case Calendar.MAY:
      case Calendar.JUNE:
        return 2;
      case Calendar.JULY:
      case Calendar.AUGUST:
      case Calendar.SEPTEMBER:
        return 3;
      case Calendar.OCTOBER:
      case Calendar.NOVEMBER:
      case Calendar.DECEMBER:
        return 4;
      default:
        return 0;
      }
    } else {
      return 0;
    }
  }

  /**
   * Возвращает дату начала квартала
   *
   * @param quarter - номер квартала, либо 0 - для года, либо 5 - нулевой пойдет
   * @param year    год
   * @return - дата начала квартала
   */
  public static Date getStartDateQuarter(int quarter, int year) {
    // month holds a 1-based value so that 0 can mean an unknown quarter, which returns null.
    Calendar c = Calendar.getInstance();
    int month = 0;
    switch (quarter) {
    case 1:
      month = Calendar.JANUARY + 1;
      break;
    case 2:
      month = Calendar.APRIL + 1;
      break;
    case 3:
      month = Calendar.JULY + 1;
      break;
    case 4:
      month = Calendar.OCTOBER + 1;
      break;
    case 0:
    case 5:
      month = Calendar.JANUARY + 1;
      break;
    }
    if (month > 0) {
      c.set(year, month - 1, 1, 0, 0, 0);
      c.set(Calendar.MILLISECOND, 0);
      return c.getTime();
    } else {
      return null;
    }
  }

  /**
   * Возвращает дату окончания квартала
   *
   * @param quarter - номер квартала, либо 0 - для года, либо 5 - нулевой пойдет
   * @param year    год
   * @return - дата окончания квартала
   */
  public static Date getEndDateQuarter(int quarter, int year) {
    // The result is midnight at the start of the last day of the quarter, not the end of that day.
    Calendar c = Calendar.getInstance();
    int month = 0;
    int d = 0;
    switch (quarter) {
    case 1:
      month = Calendar.MARCH + 1;
      d = 31;
      break;
    case 2:
      month = Calendar.JUNE + 1;
      d = 30;
      break;
    case 3:
      month = Calendar.SEPTEMBER + 1;
      d = 30;
      break;
    case 4:
      month = Calendar.DECEMBER + 1;
      d = 31;
      break;
    case 0:
    case 5:
      month = Calendar.DECEMBER + 1;
      d = 31;
      break;
    }
    if (month > 0) {
      c.set(year, month - 1, d, 0, 0, 0);
      c.set(Calendar.MILLISECOND, 0);
      return c.getTime();
    } else {
      return null;
    }
  }

  /**
   * Возвращает количество дней в указанном квартале указанного года
   * @param year - номер года
   * @param quarter - номер квартала
   * @return количество дней
   */
  public static int daysOfQuarter(int year, int quarter) {
    // Quarter 1 has 91 days when year is divisible by 4 and 90 otherwise. Quarter 2 has 91, and
    // any other value gives 92.
    if (quarter == 1) {
      if ((year % 4) == 0) {
        return 91;
      } else {
        return 90;
      }
    } else if (quarter == 2) {
      return 91;
    } else {
      return 92;
    }
  }

  /**
   * Округляет дату до даты
   *
   * @param in
   * @return
   */
  public static Date roundDate(Date in) {
    Calendar c = Calendar.getInstance();
    c.setTime(in);
    c.set(Calendar.HOUR_OF_DAY, 0);
    // Minutes, seconds and milliseconds are cleared, and the hour was set to 0 above, giving
    // midnight of the same day.
    c.clear(Calendar.MINUTE);
    c.clear(Calendar.SECOND);
    c.clear(Calendar.MILLISECOND);
    return c.getTime();
  }

  /**
   * Округляет дату до даты
   *
   * @param in
   * @param end - дата считается конечной (время последнее) или начальной (если false - время первое)
   * @return
   */
  public static Date roundDate(Date in, boolean end) {
    Calendar c = Calendar.getInstance();
    c.setTime(in);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.clear(Calendar.MINUTE);
    c.clear(Calendar.SECOND);
    c.clear(Calendar.MILLISECOND);
    if (end) {
      c.set(Calendar.HOUR_OF_DAY, 23);
      c.set(Calendar.MINUTE, 59);
      c.set(Calendar.SECOND, 59);
      c.set(Calendar.MILLISECOND, 999);
    }
    return c.getTime();
  }

  /**
   * Turns milliseconds into "[d day ]h:mm:ss" with hours unpadded. For example, 90061000 ms is 25
   * h 1 min 1 s, which gives "1 day 1:01:01".
   */
  public static String timeFormat(long t) {
    t /= 1000;
    long h = (t / 3600);
    t -= h * 3600;
    long m = t / 60;
    t -= m * 60;
    long s = t;

    long d = (h / 24);
    h -= d * 24;

    String result = "";
    if (d > 0) {
      result = d + " day ";
    }
    result += h + ":";

    if (m < 10) {
      result += "0" + m + ":";
    } else {
      result += m + ":";
    }

    if (s < 10) {
      result += "0" + s;
    } else {
      result += s;
    }

    return result;
  }

    /**
     * Rotates (x, y) about (x0, y0) by a radians, counter-clockwise when y points up. For example,
     * (1,0) about the origin by π/2 gives (0,1).
     */
    public static Point2D.Double rotatePoint(double x0, double y0, double x, double y, double a) {
        Point2D.Double p = new Point2D.Double();
        double sina = Math.sin(a);
        double cosa = Math.cos(a);
        p.x = x0 + (x - x0) * cosa + (y0 - y) * sina;
        p.y = y0 + (x - x0) * sina + (y - y0) * cosa;
        return p;
    }

    /**
     * Inverse distance weighting with power n: each value is weighted by 1/distance^n. points must
     * have at least values.length entries. Empty values gives 0/0, which is NaN. A p that
     * coincides with a sample point gives d = 0, so both sums become infinite and the result is
     * NaN.
     */
    public static double interpolation(Point2D [] points, double [] values, double n, Point2D p) {
        double v1 = 0;
        double v2 = 0;
        for (int i = 0; i < values.length; i++) {
            double d = Math.pow(points[i].distance(p), n);
            v1 += (values[i] / d);
            v2 += (1 / d);
        }
        return v1 / v2;
    }

    /**
     * Проверка пересечения двух прямых
     * Проверяет наличие точки пересечения или ее возможно существование за пределами одного из двух отрезков
     * Вход: Точки, задающие два сегмента(отрезок1 задается точками а1,а2, отрезок 2 - b1,b2). cОсновная задача - проверить
     * пересекаются ли данные отрезки в пределах значений своих координат. Если нет - то рассчитать точку пересечения
     * продолжений этих же отрезков
     */
    public static int checkIntersection(Point2D a1,  Point2D a2,  Point2D b1,  Point2D b2, Point2D c) {

        // Returns 0 when |z| is below 1e-6, meaning the lines are parallel or nearly so, and c is
        // then left unchanged. Returns 1 when the crossing lies inside both segments and -1 when
        // only the extensions cross. In both nonzero cases c receives the crossing point. The
        // tolerance is absolute, so it depends on the scale of the coordinates.
        final double eps = 0.000001;
        double z = (a2.getY() - a1.getY()) * (b1.getX() - b2.getX()) - (b1.getY() - b2.getY()) * (a2.getX() - a1.getX());
        double ca = (a2.getY() - a1.getY()) * (b1.getX() - a1.getX()) - (b1.getY() - a1.getY()) * (a2.getX() - a1.getX());
        double cb = (b1.getY() - a1.getY()) * (b1.getX() - b2.getX()) - (b1.getY() - b2.getY()) * (b1.getX() - a1.getX());

        if (Math.abs(z) < eps) {
            return 0;
        } // Прямые параллельны

        // Нижеприведенный код рассчитает точку пересечения продолжений отрезков
        double ua = ca / z;
        double ub = cb / z;

        c.setLocation(a1.getX() + ub * (a2.getX() - a1.getX()), a1.getY() + ub * (a2.getY() - a1.getY()));

        // Проверка попадания точки пересечения в область отрезков
        if (ua >= 0 && ua <= 1 && ub >= 0 && ub <= 1) { 
            return 1;
        } // Точки пересечения лежат в пределах адресов сегментов
        // (Возвращаются всегда)
        else {
            return -1;
        }
    }

    /**
     * Определение расстояния от точки с заданными координатами до ближайшего участка сегмента, представленного
     * двумя точками
     *
     * @param x  - координаты точки
     * @param y
     * @param p1 - параметры сегмента в точке 1
     * @param p2 - параметры сегмента в точке 2
     * @return
     */
    public static double distance(double x, double y,  Point2D p1,  Point2D p2) {
        // Uses the law of cosines on the triangle of the point and both ends. If the angle at
        // either end is right or obtuse, the nearest part is that end. Otherwise it is the height
        // onto the segment. For (1,1) and segment (0,0)-(2,0): a = b = √2, c = 2, ugb = π/4, and
        // √2·sin(π/4) = 1.
        double a = p1.distance(x, y);
        double b = p2.distance(x, y);
        double c = p1.distance(p2);
        // On an end, or with both ends in one place, there is no triangle: the nearer end is the
        // distance. Rounding can push a cosine just past 1, so it is kept within -1..1.
        if (a == 0 || b == 0 || c == 0) {
            return Math.min(a, b);
        }

        double uga = Math.acos(Math.max(-1, Math.min(1, (b * b + c * c - a * a) / (2 * b * c))));
        if (uga >= Math.PI / 2) {
            return b;
        }

        double ugb = Math.acos(Math.max(-1, Math.min(1, (a * a + c * c - b * b) / (2 * a * c))));
        if (ugb >= Math.PI / 2) {
            return a;
        }

        return a * Math.sin(ugb);
    }

  public static void copyFile(File destFile, File srcFile) throws IOException {
    InputStream in = new BufferedInputStream(new FileInputStream(srcFile));
    try {
      OutputStream out = new FileOutputStream(destFile);
      try {
        // Uses a 4 MB buffer, and the destination is overwritten. The output is closed before the
        // input.
        byte[] buf = new byte[4096 * 1024];
        int l = 0;
        do {
          l = in.read(buf);
          if (l > 0)
            out.write(buf, 0, l);
        } while (l > 0);
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  /**
   * Flushes after every chunk and closes neither stream. Returns the byte count as an int.
   */
  public static int copyStream(OutputStream out, InputStream in) throws IOException {
    int len = 0;
    byte[] buf = new byte[4096];
    int l = 0;
    do {
      l = in.read(buf);
      if (l > 0) {
        out.write(buf, 0, l);
        len += l;
      }
      out.flush();
    } while (l > 0);
    return len;
  }

  /**
   * Возвращает долю календарного интервала равного конкретному кварталу нужного года, которая
   * попадает в заданный период
   *
   * @param bd  - начало периода (первая дата включается)
   * @param ed  - конец периода (последняя дата включается)
   * @param year
   * @param kv
   * @return - коэффициэнт пересчета в зависимости от доли попадания периода
   */
  @SuppressWarnings("boxing")
  public static double getPeriodCalc(Date bd, Date ed, int year, int kv) {
    // Gives the share of quarter kv of year that the inclusive range bd..ed covers, with both ends
    // cut to midnight. Quarter 0 or 5 means the whole year. For example, Feb 15 to Jun 30 against
    // quarter 1 of a non-leap year is clipped to days 46..90, giving 45/90 = 0.5.
    if ((bd == null) || (ed == null)) {
      return 0;
    }
    Calendar bi = Calendar.getInstance();
    bi.setTime(roundDate(bd));
    Calendar ei = Calendar.getInstance();
    ei.setTime(roundDate(ed));
    Calendar bp = Calendar.getInstance();
    bp.setTime(Utilities.getStartDateQuarter(kv, year));
    Calendar ep = Calendar.getInstance();
    ep.setTime(Utilities.getEndDateQuarter(kv, year));
    if (bi.after(ep) || ei.before(bp) || ei.before(bi)) {
      return 0;
    }

    if (bi.before(bp)) {
      bi = bp;
    }
    if (ei.after(ep)) {
      ei = ep;
    }

    // Both ends lie within the same quarter here, so subtracting day-of-year values counts the
    // days inclusively.
    int di = ei.get(Calendar.DAY_OF_YEAR) - bi.get(Calendar.DAY_OF_YEAR) + 1;
    int dp = ep.get(Calendar.DAY_OF_YEAR) - bp.get(Calendar.DAY_OF_YEAR) + 1;
    if (dp != 0) {
      return (double) di / dp;
    } else {
      return 0;
    }
  }

  /**
   * Возвращает долю календарного интервала, которая
   * попадает в заданный период
   *
   * @param bd  - начало тестируемого интервала (первая дата включается)
   * @param ed  - конец тестируемого интервала (последняя дата включается)
   * @param bPer - начало интервала
   * @param ePer - конец интервала
   * @return - коэффициент попадания
   */
  public static double getPeriodCalc(Date bd, Date ed, Date bPer, Date ePer) {
    Calendar bi = Calendar.getInstance();
    bi.setTime(roundDate(bd));
    Calendar ei = Calendar.getInstance();
    ei.setTime(roundDate(ed));
    Calendar bp = Calendar.getInstance();
    bp.setTime(roundDate(bPer));
    Calendar ep = Calendar.getInstance();
    ep.setTime(roundDate(ePer));
    if (bi.after(ep) || ei.before(bp) || ei.before(bi)) {
      return 0;
    }

    if (bi.before(bp)) {
      bi = bp;
    }
    if (ei.after(ep)) {
      ei = ep;
    }

    // The days are counted between the dates themselves, so the period may cross the end of a
    // year. Rounding takes up the hour that a change to or from summer time adds or drops.
    int di = (int) Math.round((ei.getTimeInMillis() - bi.getTimeInMillis()) / 86400000.0) + 1;
    int dp = (int) Math.round((ep.getTimeInMillis() - bp.getTimeInMillis()) / 86400000.0) + 1;
    if (dp != 0) {
      return (double) di / dp;
    } else {
      return 0;
    }
  }

}
