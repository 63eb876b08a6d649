/*
 * Tests the logging setup under Robolectric through DefaultLoggerFactory, LogSettings and
 * LogManager. Configuring needs a context, and without a config asset it keeps the defaults and
 * deletes the old log file. Settings are applied key by key, so an invalid value stops the load
 * with the earlier keys already in force. Loggers are cached by name and pass only enabled levels
 * while logging is on. LogSettings and LogManager hold static state, so the last test puts console
 * output and level back at its end.
 */
package com.app.shared.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import android.util.Log;
import org.robolectric.RuntimeEnvironment;
import com.a.a.a.c.PropertiesFile;
import com.app.shared.core.ContextHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {

    /**
     * Builds a PropertiesFile from alternating key and value arguments; an odd count would fail at
     * keyValues[i + 1].
     */
    private static PropertiesFile props(String... keyValues) {
        Hashtable table = new Hashtable();
        for (int i = 0; i < keyValues.length; i += 2) {
            table.put(keyValues[i], keyValues[i + 1]);
        }
        return new PropertiesFile(table);
    }

    @Test
    public void configurationNeedsAContextThenLoadsDefaultsAndClearsTheLogFile() throws Exception {
        ContextHolder.setContext(null);
        try {
            new DefaultLoggerFactory().configure();
            fail("configured without a context");
        } catch (LogConfigException expected) {
            assertTrue(expected.getMessage().contains("Context not set"));
        }
        // The log file is created beforehand in external storage so that its deletion during
        // configuration can be observed.
        File logFile = new File(Environment.getExternalStorageDirectory(), LogSettings.getOutputFile());
        logFile.getParentFile().mkdirs();
        new FileOutputStream(logFile).close();
        ContextHolder.setContext(RuntimeEnvironment.getApplication());
        // No config asset: the defaults stay, and clear-on-startup deletes the old log file.
        LogManager.setFactory(new DefaultLoggerFactory());
        assertFalse(logFile.exists());
    }

    @Test
    public void settingsApplyKeyByKeyAndAnInvalidValueStopsTheRest() {
        LogSettings.load(props("logging.level", "warn", "output.file", "other.log"));
        // "warn" is applied as level 3; below, "info" becomes 2.
        assertEquals(3, LogSettings.getLevel());
        assertEquals("other.log", LogSettings.getOutputFile());
        try {
            LogSettings.load(props("logging.level", "info", "log.console.enabled", "yes"));
            fail("accepted 'yes'");
        } catch (LogConfigException expected) {
            // the level before the bad key is already applied
        }
        // The failed load had already set the level from "info" to 2 before it reached "yes".
        assertEquals(2, LogSettings.getLevel());
        try {
            LogSettings.load(props("logging.level", "loud"));
            fail("accepted level 'loud'");
        } catch (LogConfigException expected) {
            // A refused level value leaves the previous level, 2, in place.
            assertEquals(2, LogSettings.getLevel());
        }
    }

    @Test
    public void loggersAreCachedByNameAndPassOnlyEnabledLevels() {
        // This factory builds the loggers directly and has an empty configure, so no config is
        // loaded here.
        LogManager.setFactory(new LoggerFactory() {
            public Logger createLogcatLogger(String name) {return new LogcatLogger(name);}
            public Logger createFileLogger(String name) {return new FileLogger(name);}
            public void configure() {}
        });
        // With the level at info, the debug call below falls under it and is dropped.
        LogSettings.load(props("logging.level", "info", "log.console.enabled", "true"));
        Logger logger = LogManager.getLogger("LogManagerTest.console");
        assertSame(logger, LogManager.getLogger("LogManagerTest.console"));
        ShadowLog.clear();
        LogManager.setEnabled(false);
        // With logging disabled, even an error is dropped.
        logger.error("while off");
        LogManager.setEnabled(true);
        logger.debug("below the level");
        logger.warn("passed on", new com.app.shared.core.error.AppException("outer", new IllegalStateException("inner")));
        LogManager.setEnabled(false);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LogManagerTest.console");
        // Three entries, all from the warn call: the message, then the exception lines, the third
        // holding the inner cause's "Caused by" line.
        assertEquals(3, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertTrue(logs.get(0).msg.endsWith("] passed on"));
        assertTrue(logs.get(0).msg.startsWith("[WARNING]"));
        assertTrue(logs.get(2).msg.contains("Caused by: java.lang.IllegalStateException: inner"));
        // Turns the console off and sets the level to error, since these settings are static and
        // outlive the test.
        LogSettings.load(props("log.console.enabled", "false", "logging.level", "error"));
    }
}
