/*
 * Appends timestamped log lines to a text file on external storage through one lazily built
 * instance. Each static level method forwards to writeLog on that instance. writeLog numbers the
 * line, writes it as UTF-8 and flushes. createOutput closes any current stream and opens a file
 * named by the current time, inside a directory named by the current day. closeLogdog closes the
 * stream and drops the instance, so the next log call builds a fresh one with a new file.
 */
package com.pelsavel.common;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logdog {
    private static final String LOGDIR = "/alogdog/";
    /**
     * Read once at class load; if storage was not mounted then, no log file is opened for the life
     * of the class.
     */
    private static final String SDPATH = getSDPath();

    /**
     * Line number written at the start of each entry; writeLog is the only place that changes it,
     * and it only increments it.
     */
    private int mCount = 0;
    private boolean mIgnore = true;

    private FileOutputStream mFileOutputStream;
    private static Logdog sLogdog;
    private SimpleDateFormat mDateFormat;

    private Logdog() {

        // The constructor clears this before any write, so writeLog's early return never fires on
        // a built instance.
        mIgnore = false;

        createOutput();

        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * Synchronized, so threads that log for the first time at once share one instance and file.
     */
    private static synchronized Logdog instance() {
        if (sLogdog == null) {
            sLogdog = new Logdog();
        }

        return sLogdog;
    }

    public static void d(String alog) {
        instance().writeLog("debug", "log", alog);
    }

    public static void e(String alog) {
        instance().writeLog("error", "log", alog);
    }

    public static void i(String alog) {
        instance().writeLog("info", "log", alog);
    }

    public static void v(String alog) {
        instance().writeLog("verbose", "log", alog);
    }

    public static void w(String alog) {
        instance().writeLog("warn", "log", alog);
    }

    public static void d(String tag, String alog) {
        instance().writeLog("debug", tag, alog);
    }

    public static void e(String tag, String alog) {
        instance().writeLog("error", tag, alog);
    }

    public static void i(String tag, String alog) {
        instance().writeLog("info", tag, alog);
    }

    public static void v(String tag, String alog) {
        instance().writeLog("verbose", tag, alog);
    }

    public static void w(String tag, String alog) {
        instance().writeLog("warn", tag, alog);
    }

    private synchronized void writeLog(String level, String tag, String alog) {
        if (mIgnore) {
            return;
        }

        try {
            Date nowtime = new Date(System.currentTimeMillis());
            // Format: count, time to the millisecond, level, tag and message, separated by two
            // spaces and ended with CRLF.
            String needWriteFormat = mCount + "  " + mDateFormat.format(nowtime) + "  " + level + "  " + tag + "  " + alog + "\r\n";
            mCount++;
            byte[] needWriteBytes = needWriteFormat.getBytes("UTF-8");
            mFileOutputStream.write(needWriteBytes);

            // Once the count has reached 10000, createOutput reopens the output; the count is not
            // reset here.
            if (mCount >= 10000) {
                createOutput();
            }
            mFileOutputStream.flush();
        } catch (Exception e) {
            // A failed write, including one on a null stream when no file could be opened, retries
            // createOutput only when the already incremented count is a multiple of 10.
            if (mCount % 10 == 0) {
                createOutput();
            }
        }
    }

    //生成输出对象
    private void createOutput() {
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.close();
            } catch (Exception e) {
            }

            mFileOutputStream = null;
        }

        if (SDPATH == null) {
            return;
        }

        Date nowTime = new Date();
        SimpleDateFormat formatDirectory = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat formatFile = new SimpleDateFormat("HHmmss");

        String dateDirName = formatDirectory.format(nowTime);
        String timeFileName = formatFile.format(nowTime);


        String dateDirPath = SDPATH + LOGDIR + dateDirName;
        // Path pattern: SD root, then alogdog, then a yyyyMMdd directory, then an HHmmss.txt file.
        // The file is opened in append mode, so two opens in the same second share one file.
        String timeFilePath = dateDirPath + "/" + timeFileName + ".txt";

        File dateDirFile = new File(dateDirPath);
        if (!dateDirFile.exists()) {
            dateDirFile.mkdirs();
        }

        try {
            mFileOutputStream = new FileOutputStream(timeFilePath, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getSDPath() {
        String sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory().toString();//获取根目录
        }
        return sdDir;
    }

    public static void closeLogdog(){
        if (sLogdog != null) {
            try {
                sLogdog.close();
                // If close throws, this line is skipped, so the old instance and its stream stay
                // in use.
                sLogdog = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void close() throws IOException {
        if (mFileOutputStream != null) {
            mFileOutputStream.close();
        }
        mFileOutputStream = null;
    }
}
