/*
 * Declares a thread subclass that adds nothing to Thread.
 */
package and.util;

public class ProgressThread extends Thread {
}
