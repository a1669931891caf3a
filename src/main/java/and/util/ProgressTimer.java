/*
 * Shows a progress dialog once after the given delay via a one-shot timer task, or on demand
 * through showProgress; update and close forward to the dialog, and close first cancels any
 * pending timer.
 */
package and.util;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressTimer {

	final ProgressDialog progress = new ProgressDialog(false);
	Timer timer;
	TimerTask task;

	public ProgressTimer(int delay) {
		super();
		// a delay of -1 means the dialog is only shown on demand
		if (delay != -1) {
			timer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					progress.showDialog();
				}
			};
			timer.schedule(task, delay);
		}
	}

	public void showProgress() {
		progress.showDialog();
	}

	public void update() {
		progress.repainDialog();
	}

	public void close() {
		// No timer exists when constructed with a delay of -1.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		progress.closeDialog();
	}
}
