/*
 * Crash hook that first restores the ringer mode saved in MainActivity.audioRingMode, where a
 * value of 0 or more means a mode was saved. It then saves the stack trace to the "Exception"
 * preferences, the latest under StackTrace and a timestamped running log under StackTrace2, and
 * then hands the crash to the handler that was the default when this one was built.
 */
package melsara.android.chalk.mainlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
    private Context mContext;

    public CustomUncaughtExceptionHandler(Context context) {
        mContext = context;
        // Read at construction, before this object can be installed, so it holds the previous
        // handler.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        //端末のマナーモード解除
        if (MainActivity.audioRingMode >= 0) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setRingerMode(MainActivity.audioRingMode);
            // -1 marks the mode as restored, so it is not applied twice.
            MainActivity.audioRingMode = -1;
        }

        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        ex.printStackTrace(writer);
        StringBuilder errorReport = new StringBuilder();
        errorReport.append(stringWriter.toString());

        //save stack trace
        SharedPreferences errorSharedPref = mContext.getSharedPreferences("Exception", Context.MODE_PRIVATE);
        // commit writes synchronously, so the trace is on disk before the process dies; apply
        // might not finish in time.
        errorSharedPref.edit().putString("StackTrace", errorReport.toString()).commit();

        Date now = new Date();
        String before = errorSharedPref.getString("StackTrace2", null);
        errorSharedPref.edit().putString("StackTrace2", before+"\n"+now.toString()+"\n"+errorReport.toString()).commit();

        mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
    }
}
