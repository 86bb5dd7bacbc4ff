/*
 * Keeps an optional on-device debug log in two rotating files under the app's files directory,
 * behind the single Logger that getLogger returns. log hands each line to JQ.work, which writes it
 * to whichever file was modified last. Once that file grows past about a megabyte, writing
 * switches to the other file and truncates it. getLogData reads both files back, older one first,
 * and adds the current NFC and network state. All file access runs while holding the Logger's
 * lock, so writes and reads never overlap, and nothing is written until enable(true) is called.
 */
package com.selrinia.cm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.code77.jq.JQ;
import se.code77.jq.Promise;

public class DebugHelper {

    public static final class Logger {
        private static final String TAG = "Logger";
        private static final String LOG_FILE_1 = "log_1.log";
        private static final String LOG_FILE_2 = "log_2.log";

        /**
         * Size limit in bytes, checked before each write, so a file can pass it by up to one line
         * before rotation.
         */
        private static final int MAX_FILE_SIZE = 1000000;

        /**
         * Guarded by the Logger's lock. It is read inside the deferred write task as well as by
         * logException.
         */
        private boolean mEnabled = false;

        public final synchronized boolean isEnabled() {
            return mEnabled;
        }

        public final synchronized void enable(boolean status) {
            mEnabled = status;
        }

        public final void log(Context context, String tag, String msg) {
            // Log the message in a deferred task
            JQ.work(() -> {
                        // Taking the lock serialises writers with each other and with getLogData,
                        // so each rotation decision sees the file sizes left by the previous
                        // write.
                        synchronized (Logger.this) {
                            if(isEnabled()) {
                                try {
                                    // And write it to the log
                                    File logFile1 = new File(context.getFilesDir(), LOG_FILE_1);
                                    File logFile2 = new File(context.getFilesDir(), LOG_FILE_2);
                                    int mode = Context.MODE_APPEND;

                                    // A missing file counts as time 0 and a tie goes to file1, so
                                    // when neither file exists the first line goes to file1.
                                    boolean file1YoungerThanFile2 = (logFile1.exists() ? logFile1.lastModified() : 0) >=
                                            (logFile2.exists() ? logFile2.lastModified() : 0);

                                    // File.length is 0 for a missing file, so a missing file never
                                    // counts as over the limit.
                                    boolean file1BiggerThanLimit = logFile1.length() > MAX_FILE_SIZE;
                                    boolean file2BiggerThanLimit = logFile2.length() > MAX_FILE_SIZE;

                                    File logFileToUse;

                                    // keep writing to the most recently modified file
                                    if (file1YoungerThanFile2) {
                                        if (file1BiggerThanLimit) {
                                            // if file1 is too big we use file2 but we override it
                                            logFileToUse = logFile2;
                                            // MODE_PRIVATE without MODE_APPEND truncates the file,
                                            // discarding its old entries and making it the newer
                                            // file. If file1 is newest at 1,000,001 bytes, file2
                                            // is emptied and takes the line, and later lines
                                            // append to file2 until it passes 1,000,000 bytes in
                                            // turn.
                                            mode = Context.MODE_PRIVATE;
                                        } else {
                                            // otherwise we use file1
                                            logFileToUse = logFile1;
                                        }
                                    } else {
                                        if (file2BiggerThanLimit) {
                                            // if file2 is too big we use file1 but we override it
                                            logFileToUse = logFile1;
                                            mode = Context.MODE_PRIVATE;
                                        } else {
                                            // otherwise we use file2
                                            logFileToUse = logFile2;
                                        }
                                    }

                                    // The stamp carries month, day and time but no year, and the
                                    // tag follows it after a colon.
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
                                    String date = dateFormat.format(Calendar.getInstance().getTime());

                                    String line = date + ":" + tag + ": " + msg;

                                    // openFileOutput takes only a file name, which resolves in the
                                    // same files directory used for the File objects above.
                                    FileOutputStream fos =
                                            context.openFileOutput(logFileToUse.getName(), mode);

                                    PrintWriter pw = new PrintWriter(fos);

                                    try {
                                        pw.println(line);
                                        pw.flush();
                                    } finally {
                                        pw.close();
                                    }
                                } catch (FileNotFoundException exc) {
                                    Log.e(TAG, "Problem writing to log: ", exc);
                                }
                            }
                            // The task yields no value, so its promise only signals completion.
                            return null;
                        }
                    }
            );
        }

        public final void logException(Context context, String tag, String msg, Exception exc) {
            // Checked here as well so the stack trace is not formatted when logging is off; log
            // checks again when it writes.
            if(isEnabled()) {
                StringWriter sw = new StringWriter();
                exc.printStackTrace(new PrintWriter(sw));

                // The whole stack trace becomes one message, written by a single println with
                // embedded line breaks.
                log(context, tag, msg + ": Exception: " + exc + "\n" + sw.toString());
            }
        }

        /**
         * Appends the named file line by line, normalising line endings to "\n". It is called only
         * from getLogData, which already holds the lock, so the method's own synchronized simply
         * re-enters it.
         */
        private synchronized void buildFileData(Context context, String logFileName, StringBuilder strBuilder) {
            try {
                FileInputStream fis = context.openFileInput(logFileName);
                BufferedReader inputReader = new BufferedReader(new InputStreamReader(fis));
                try {
                    String line;
                    while ((line = inputReader.readLine()) != null) {
                        strBuilder.append(line);
                        strBuilder.append("\n");
                    }
                } finally {
                    inputReader.close();
                }
            } catch (FileNotFoundException exc) {
                // a missing log file contributes nothing
            } catch (IOException exc) {
                StringWriter sw = new StringWriter();
                exc.printStackTrace(new PrintWriter(sw));

                // A read error is reported inside the returned text instead of rejecting the
                // promise.
                strBuilder.append("Error retrieving data for log file " + logFileName + ": " + exc + "\n" + sw.toString());
            }
        }

        public final Promise<String> getLogData(Context context) {
            return JQ.work(() ->
                    {
                        synchronized (Logger.this) {
                            File logFile1 = new File(context.getFilesDir(), LOG_FILE_1);
                            File logFile2 = new File(context.getFilesDir(), LOG_FILE_2);

                            long logFile1ModifiedTime = logFile1.exists() ? logFile1.lastModified() : 0;
                            long logFile2ModifiedTime = logFile2.exists() ? logFile2.lastModified() : 0;

                            StringBuilder strBuilder = new StringBuilder();

                            // if file1 is younger than file2, the one with older entries is file2
                            if(logFile1ModifiedTime >= logFile2ModifiedTime) {
                                buildFileData(context, LOG_FILE_2, strBuilder);
                                buildFileData(context, LOG_FILE_1, strBuilder);
                            } else {
                                buildFileData(context, LOG_FILE_1, strBuilder);
                                buildFileData(context, LOG_FILE_2, strBuilder);
                            }

                            strBuilder.append("*****************************************\n");
                            strBuilder.append("             Current status\n");
                            strBuilder.append("*****************************************\n");

                            NfcManager nfcManager = (NfcManager)context.getSystemService(Context.NFC_SERVICE);
                            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

                            if(nfcAdapter == null) {
                                strBuilder.append("ERROR: Can't find the NFC adapter!\n");
                            } else {
                                strBuilder.append("NFC adapter enabled: " + nfcAdapter.isEnabled());
                                strBuilder.append("\n");
                            }

                            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo network = connMgr.getActiveNetworkInfo();

                            // A network that is neither connected nor connecting adds no line.
                            if (network == null) {
                                strBuilder.append("WARNING: There is no active network!\n");
                            } else if (network.isConnected()) {
                                strBuilder.append("Network connectivity: CONNECTED\n");
                            } else if (network.isConnectedOrConnecting()) {
                                strBuilder.append("Network connectivity: CONNECTING\n");
                            }

                            return strBuilder.toString();
                        }
                    }
            );
        }
    }

    /**
     * One shared instance, so the enabled flag and the file lock are common to every caller.
     */
    private static final Logger LOGGER = new Logger();

    public static Logger getLogger() {
        return LOGGER;
    }

    private DebugHelper() { }
}
