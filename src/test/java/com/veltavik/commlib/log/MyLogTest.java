/*
 * Checks MyLog writing into a shared temporary folder. Warnings and errors go to the day's
 * .err.log, while info and debug messages reach .full.log only while bLogDebugInfo is set. A log
 * file past LogFileMaxSize is started over. The path is set once for the class and cleared after
 * it, and each test restores the debug flag and size limit because they are static fields.
 */
package com.veltavik.commlib.log;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.veltavik.commlib.FileTools;

public class MyLogTest {
    // MyLog keeps its day's files open, so all cases share one folder
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setLogPath() {
        MyLog.LogFilePath = tmp.getRoot().getPath();
    }

    @AfterClass
    public static void clearLogPath() {
        MyLog.LogFilePath = null;
    }

    @After
    public void restore() {
        MyLog.bLogDebugInfo = false;
        // Puts the limit back to 50 MiB after the size test lowers it to 100 bytes.
        MyLog.LogFileMaxSize = 1024 * 1024 * 50;
    }

    private static String read(String ext) throws Exception {
        // Log names are GetLogFileName() plus a suffix; a missing file reads as empty text.
        byte[] buf = FileTools.ReadFile(MyLog.LogFilePath, MyLog.GetLogFileName() + ext);
        return buf == null ? "" : new String(buf);
    }

    @Test
    public void errorsGoToErrLogAndAllToFullLogOnlyInDebug() throws Exception {
        MyLog.LogWarningInfo("warn-1");
        MyLog.LogErrInfo("MyLogTest", "case", "err-1", new Exception("boom"));
        MyLog.LogInfo("info-1");
        MyLog.LogDebugInfo("debug-1");
        String err = read(".err.log");
        assertTrue(err.contains("warn-1"));
        assertTrue(err.contains("err-1"));
        assertFalse(err.contains("info-1"));

        MyLog.bLogDebugInfo = true;
        MyLog.LogInfo("info-2");
        MyLog.LogDebugInfo("obj", "func", "debug-2");
        String full = read(".full.log");
        assertTrue(full.contains("info-2"));
        assertTrue(full.contains("debug-2"));
        // Messages logged before the flag was set never reached the full log.
        assertFalse(full.contains("info-1"));
        assertFalse(full.contains("debug-1"));
    }

    @Test
    public void pastMaxSizeTheDaysFileStartsOver() throws Exception {
        // The first message of more than 200 characters passes the 100-byte limit, so the next
        // write starts a new file without it.
        MyLog.LogFileMaxSize = 100;
        MyLog.LogWarningInfo("first " + new String(new char[200]).replace('\0', 'x'));
        MyLog.LogWarningInfo("second");
        String err = read(".err.log");
        assertTrue(err.contains("second"));
        assertFalse(err.contains("first"));
    }
}
