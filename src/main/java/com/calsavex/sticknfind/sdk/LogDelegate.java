/*
 * Filters log messages against a verbosity threshold and forwards those that pass, stamped with
 * time, formatted date and process id, to the subclass's log method.
 */
package com.calsavex.sticknfind.sdk;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class LogDelegate
{
    public  static final int VERBOSE_LOW  = 0;
    public  static final int VERBOSE_MED  = 1;
    public  static final int VERBOSE_ALL  = 2;

    int mVerbose;
    SimpleDateFormat dateFormat;

    public LogDelegate(int verbose) {
        setVerbose(verbose);
    }

    public void setVerbose(int verbose) {
        // Only 1 and 2 are kept; 0, negatives and values of 3 or more all become VERBOSE_LOW.
        if (0 >= verbose || 3 <= verbose) {
            mVerbose = VERBOSE_LOW;
        } else {
            mVerbose = verbose;
        }
    }

    public void feed(int verbose, String tag, String message) {
        final Calendar c = Calendar.getInstance();
        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

        // Lower levels pass more often: with mVerbose 1, levels 0 and 1 are logged and 2 is
        // dropped.
        if (verbose <= mVerbose) {
            log(System.currentTimeMillis(), dateFormat.format(c.getTime()),  android.os.Process.myPid(), tag, message);
        }
    }

    public abstract void log(long stamp, String date, int pid, String tag, String msg);
}
