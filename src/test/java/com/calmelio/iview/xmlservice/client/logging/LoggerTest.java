/*
 * Checks that Logger drops messages below its level and writes the rest, tagged with the level and
 * the calling file and method, both to standard output and through log4j.
 */
package com.calmelio.iview.xmlservice.client.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class LoggerTest {

    @Test
    public void levelFilterAndCallerOnConsoleAndLog4j() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringWriter log4j = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log4j);
        org.apache.log4j.Logger.getLogger(Logger.class).addAppender(appender);
        // The level, System.out, the log4j switch and the appender are all global, so each is
        // restored in finally for later tests.
        Logger.LogLEVEL level = Logger.getLogLevel();
        try {
            System.setOut(new PrintStream(out, true, "UTF-8"));
            Logger.setLogLevel(Logger.LogLEVEL.WARN);
            Logger.enableLog4j(true);
            // INFO is below WARN, so this message must appear in neither output.
            Logger.info("dropped");
            Logger.error("kept");
        } finally {
            System.setOut(console);
            Logger.setLogLevel(level);
            Logger.enableLog4j(false);
            org.apache.log4j.Logger.getLogger(Logger.class).removeAppender(appender);
        }
        String line = out.toString("UTF-8").trim();
        assertEquals(1, line.split("\n").length);
        assertTrue(line, line.endsWith("[ERROR] LoggerTest.java levelFilterAndCallerOnConsoleAndLog4j: kept"));
        // SimpleLayout writes the level, a dash and the message, so the file-and-method tag is
        // part of the message Logger hands to log4j.
        assertEquals("ERROR - LoggerTest.java levelFilterAndCallerOnConsoleAndLog4j: kept", log4j.toString().trim());
    }
}
