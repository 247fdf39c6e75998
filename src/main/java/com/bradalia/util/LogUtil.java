package com.bradalia.util;

import android.content.Context;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.bradalia.app.App;
import com.bradalia.app.DebugSettings;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around the SLF4J/Logback logger.
 */
public class LogUtil
{
    
    private static final Logger LOG        = LoggerFactory.getLogger(LogUtil.class);
    /**
     * Set by init(). Every method that builds a log path dereferences it, so calling one of them
     * before init() throws a NullPointerException.
     */
    static Context              _context   = null;
    /**
     * Passed to setMaxHistory. With the daily file name pattern below, the unit is days.
     */
    static final int            MAX_FILES  = 1;
    static final String         MAX_FILE_SIZE = "5MB";
    /**
     * Used with String.matches, which must match the whole line, hence the ".*" on both sides.
     * Only the "gatt" alternative allows a capital letter, so "BLE" or "BT" in upper case do not
     * pass.
     */
    public final static String  TAG_FILTER = ".*(bt|ble|com\\.august|[Gg]att).*"; // allows lines with "bt", "ble", "gatt", "com.bradalia"
    
    /**
     * Parsed with find(), so the match may begin after the start of the line. The first two groups
     * are fixed widths of 23 and 5 characters.
     */
    static final Pattern        g_pattern  = Pattern.compile("(.{23}) (.{5}) T: .*? (\\S+) - (.*)"); // group1=date, group2=level, group3=tag, group4=msg
    /**
     * Null unless the instance came from getLogger(). Every logging method calls it directly.
     */
    Logger                      _logger    = null;

    /**
     * Get a LogUtil object for a class
     * 
     * @param c class of logger to get
     * @return LogUtil object
     */
    public static LogUtil getLogger(Class c)
    {
        // A new wrapper is made on every call. The SLF4J logger it wraps is looked up by class
        // each time.
        LogUtil logger = new LogUtil();
        logger._logger = org.slf4j.LoggerFactory.getLogger(c);
        
        return logger;
    }

    /**
     * Must be called in onCreate to get Android context
     * 
     * @param context Application context
     */
    public static void init(Context context)
    {
        // Must be stored before configureLogback(), which builds the log paths and the popup
        // appender from it.
        _context = context;
        
        configureLogback();
    }

    private static String getLogsDir()
    {
        // Ends with a slash so file names can be appended directly.
        return _context.getFilesDir().getAbsolutePath() + "/logs/";
    }
    
    private static String getCurrentLogFile()
    {
        return getLogsDir() + "log.txt";
    }

    private static void configureLogback()
    {        
        // Goes straight to the Android log because the Logback appenders are about to be removed.
        Log.i("LogUtil", "Configuring Logback...");
        
        // reset the default context (which may already have been initialized)
        // since we want to reconfigure it
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset() detaches the appenders of any earlier configuration, so calling init() again
        // does not write every event twice.
        lc.reset();

        // setup FileAppender - write to the app's files directory
        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME); //$NON-NLS-1$

         // PatternLayout and Encoder
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(lc);
        // %-5level pads the level to five characters, and %logger{0} prints only the simple class
        // name, e.g. "Settings".
        encoder.setPattern("%d{ISO8601} %-5level T: %t %logger{0} - %msg%n");

        // File appender (file path is platform specific)
        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
        // Keeps the existing log.txt across app restarts instead of truncating it.
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(lc);
        rollingFileAppender.setEncoder(encoder);
        rollingFileAppender.setFile(getCurrentLogFile());

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
        rollingPolicy.setContext(lc);
        // The date pattern gives a daily rollover: when the day changes, log.txt is renamed to
        // log.<yyyy-MM-dd>.txt and a new log.txt is started.
        rollingPolicy.setFileNamePattern(getLogsDir() + "log.%d{yyyy-MM-dd}.txt");
        // getZippedLogs packs every file in this directory, so this history limit also bounds the
        // size of the diagnostics ZIP.
        rollingPolicy.setMaxHistory(MAX_FILES); // always base this on date - keep only the last 1 day
        // Order matters here. The policy gets its parent appender and is started, and the encoder
        // is started too, all before rollingFileAppender.start().
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.start();
        
        rollingFileAppender.setRollingPolicy(rollingPolicy);
               
        // start the appender and encoder
        encoder.start();
        rollingFileAppender.start();
        // Attached to the root logger so events from every class reach the file.
        rootLogger.addAppender(rollingFileAppender);

        // add appender to show popup notifications for Errors and Warnings
        LogPopupAppender logPopupAppender = new LogPopupAppender(_context);
        logPopupAppender.setContext(lc);
        logPopupAppender.start();
        rootLogger.addAppender(logPopupAppender);
        
        /*********************************************************************
         * Send to LogCat if enabled in Debug Settings
         *********************************************************************/
        DebugSettings debugSettings = App.getSettings().loadDebugSettings();
        if (debugSettings.sendToLogcat)
        {   
            // write to Android standard logging systems (accessible via \"adb logcat\")
            Log.i("LogUtil", "This is a debug build - it will write log messages to LogCat and to /sdcard/august-log.txt");
            
            // initialize the encoder
            PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
            logcatEncoder.setContext(lc);

            // Only the message is encoded, because logcat keeps its own time, priority and tag for
            // each entry.
            logcatEncoder.setPattern("%msg%n");
            logcatEncoder.start();

            LogcatAppender logcatAppender = new LogcatAppender();
            logcatAppender.setContext(lc);
            logcatAppender.setEncoder(logcatEncoder);
            logcatAppender.start();
            
            rootLogger.addAppender(logcatAppender);
        }


    }

    /**
     * Extract the TAG from a log line
     * 
     * @param logLine line from a log file
     * @return tag, or null if the line could not be parsed
     */
    public static String findTag(String logLine)
    {
        // Null for any line the pattern cannot match, such as the continuation lines of a
        // multi-line message or stack trace. No warning is logged for it: it would go into the
        // very file being read, once per such line on every read.
        String tag = null;
        
        // this extracts the tag (3rd field)
        Matcher matcher = g_pattern.matcher(logLine);
        if (matcher.find())
        {
            tag = matcher.group(3);
        }
        
        return tag;
    }
    
    /**
     * Parse a log line into its components
     * 
     * @param logLine line to parse
     * @return Map containing the date, level, tag, and message components, or an empty map on failure
     */
    public static Map<String, Object> parseLogLine(String logLine)
    {
        // Never null. A line that does not match yields an empty map, so callers must allow for
        // missing keys.
        Map<String, Object> map = null;
        
        Matcher matcher = g_pattern.matcher(logLine);
        if (!matcher.find())
        {
            LOG.warn("Could not parse log line: '{}'", logLine);
            map = new HashMap<String, Object>();
        }
        else
        {
            String date = matcher.group(1);
            // trim() removes the padding from the five-character level field, e.g. "INFO " becomes
            // "INFO".
            String level = matcher.group(2).trim();
            String tag = matcher.group(3);
            String message = matcher.group(4);
            
            map = new HashMap<String, Object>();
            map.put("date", date);
            map.put("level", level);
            map.put("tag", tag);
            map.put("message", message);
        }
        
        return map;
    }

    /**
     * Try to get the most recent messages, optionally matching a filter
     * 
     * @param numMessages number of lines to read, or 0 or less for all
     * @param messageTagFilter only send messages with this tag
     * @return matching messages, oldest first
     */
    public static String getRecentMessages(int numMessages, String messageTagFilter)
    {
        // Never null. On an I/O failure, including a missing log.txt, the error text is returned
        // in place of messages.
        String result = null;
        
        try
        {
            // Only the active log.txt is read; rolled-over daily files are not.
            File file = new File(getCurrentLogFile());
            // Lines come out newest first.
            BufferedReader in = new BufferedReader(new InputStreamReader(new ReverseLineInputStream(file)));
            String newLine;
            StringBuilder sb = new StringBuilder();
            // Lines are pushed newest first and popped below, so the result is oldest first.
            Stack<String> lines = new Stack<String>();
            
            int curLine = 0;
            do
            {
                newLine = in.readLine();
                if (null != newLine)
                {
                    // apply filter
                    String tag = findTag(newLine);
                    // Lines whose tag cannot be parsed are dropped even when no filter is given. A
                    // tag passes when it contains the filter (case-sensitive) or equals it
                    // ignoring case.
                    if ((tag != null) && 
                            ((null == messageTagFilter) || tag.contains(messageTagFilter) || (messageTagFilter.equalsIgnoreCase(tag))))
                    {
                        lines.push(newLine);
                    }
                }
                
                if (null == newLine)
                {
                    break;
                }
                // Counts every line read, kept or not, so numMessages limits how far back the
                // search goes, not how many lines come back. For example, 100 with a filter
                // returns only the matches among the last 100 lines.
                curLine++;
            } while ((numMessages <= 0) || (curLine < numMessages));
            
            while (lines.size() > 0)
            {
                String str = lines.pop();
                
                sb.append(str + "\n");
            }
            
            in.close();
            result = sb.toString();
        }
        catch (IOException e)
        {
            LOG.error("Failed to read log file", e);
            result = "Failed to read log file\n" + e;
        }
        
        return result;
    }

    /**
     * Create a ZIP of the log files for diagnostics, encrypted if a key is given
     * 
     * @param dir directory to put the ZIP file into
     * @param base64EncodedEncryptionKey encryption key, or null for no encryption
     * @return ZIP of logs
     */
    public static File getZippedLogs(File dir, String base64EncodedEncryptionKey)
    {
        // Null on any failure.
        File dataFile = null;
        
        /*********************************************************************
         * If encryption key is supplied, write temp zip file, and encrypt it.  Note that this encrypted result
         * is the actual zip file, and you would need to decrypt it to read it.
         *********************************************************************/
        try
        {
            // createTempFile picks a unique name in dir, so repeated calls do not overwrite
            // earlier archives.
            dataFile = File.createTempFile("august-logs", ".zip", dir);
            
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dataFile)));
            
            // Runs before the directory is listed, so the filtered logcat dump written into the
            // logs directory is included in the ZIP.
            InputStream logcatStream = LogUtil.extractLogcatLogToFile(LogUtil.getLogsDir(), LogUtil.TAG_FILTER);
            if (logcatStream != null)
            {
                logcatStream.close();
            }
            
            /*********************************************************************
             * Add all files to ZIP
             *********************************************************************/
            LOG.info("Zipping log files from {} and storing them in {}", getLogsDir(), dataFile.getPath());
            File logsDir = new File(LogUtil.getLogsDir());
            // listFiles() returns null if the logs directory does not exist. The loop then throws
            // and the catch returns null.
            File[] files = logsDir.listFiles();
            for (File file : files)
            {
                // Entries use the bare file name, so the ZIP has no folders.
                ZipEntry zsipEntry = new ZipEntry(file.getName());
                zos.putNextEntry(zsipEntry);
                InputStream is = new BufferedInputStream(new FileInputStream(file));
                Data.copyStreams(is, zos);
                is.close();
                zos.closeEntry();
            }

            /*********************************************************************
             * If encryption key is supplied, encrypt file
             *********************************************************************/
            zos.close();
            // The ZIP stream is closed just above, so the archive is complete on disk before it is
            // encrypted.
            if (base64EncodedEncryptionKey != null)
            {
                File encryptedFile = File.createTempFile("august-logs", ".enc", dir);
                FileInputStream fis = new FileInputStream(dataFile);
                FileOutputStream fos = new FileOutputStream(encryptedFile);
                Data.encryptStream(base64EncodedEncryptionKey, fis, fos);
                // With a key, only the encrypted file is returned and the plain ZIP is deleted.
                dataFile.delete();
                dataFile = encryptedFile;
            }
        }
        catch (Exception e)
        {
            LOG.error("Failed to zip log files", e);
            dataFile = null;
        }
        
        return dataFile;
    }
    
    /**
     * Gets the logcat log, and writes it to a filesystem temp file.  
     */
    public static InputStream extractLogcatLogToFile(String logLocation, String messageTagFilter)
    {
        // Fixed name, so each call replaces the previous dump in that directory.
        String filename = "august-logcat.log";
        File outputFile = new File(logLocation, filename);
        String tempFilename = outputFile.getAbsolutePath() + ".out";
        
        // Deleting first means a failed logcat run leaves no stale dump behind.
        if (outputFile.exists())
        {
            outputFile.delete();
        }
        
        InputStream result = null;
        try
        {
            // "-d" dumps the current buffer and exits instead of following it, so waitFor()
            // returns. The caller's thread still blocks until logcat finishes. "-f" writes the raw
            // dump to the side file that is filtered below.
            Process process = Runtime.getRuntime().exec("logcat -d -v threadtime -f " + tempFilename);
            int exitCode = process.waitFor();
            
            // On a nonzero exit the output file was deleted and not recreated, so opening it below
            // throws and null is returned.
            if (exitCode == 0)
            {
                BufferedReader br = new BufferedReader(new FileReader(tempFilename));
                String line;
                BufferedOutputStream bw = new BufferedOutputStream(new FileOutputStream(outputFile));
                
                while ((line = br.readLine()) != null)
                {
                    // keep only lines matching the filter
                    if (line.matches(messageTagFilter))
                    {
                        // getBytes() uses the platform default charset.
                        bw.write(line.getBytes());
                        bw.write('\n');
                    }
                }
                
                bw.flush();
                bw.close();
                
                br.close();
                (new File(tempFilename)).delete();
            }
            
            // The caller owns this stream and must close it. Null is returned on any failure.
            result = new FileInputStream(outputFile);
        }
        catch (Exception e)
        {
            LOG.error("Error extracting log file", e);
        }
        
        return result;
    }
    

    /**
     * ERROR log message at this level, including stack trace
     * 
     * @param msg Message text
     * @param e Exception to be shown
     */
    public void error(String msg, Throwable e)
    {
        _logger.error(msg, e);
        
        // Crashlytics does not automatically receive these errors,
        // so send them explicitly
        Crashlytics.logException(e);
    }

    /**
     * ERROR log message at this level, including stack trace
     * 
     * @param msg Message text
     * @param e Exception to be shown
     * @param values Format arguments
     */
    public void error(String msg, Throwable e, Object... values)
    {
        // Crashlytics does not automatically receive these errors,
        // so send them explicitly
        Crashlytics.logException(e);
        
        Object[] args = Arrays.copyOf(values, values.length + 1);
        args[values.length] = e;
        _logger.error(msg, args);
    }

    /**
     * ERROR log message at this level
     * 
     * @param msg Message text
     * @param args Format arguments
     */
    public void error(String msg, Object... args)
    {
        _logger.error(msg, args);
    }

    /**
     * WARNING log message at this level
     * 
     * @param msg Message text
     * @param e Exception to log with message text
     */
    public void warn(String msg, Throwable e)
    {
        _logger.warn(msg, e);
    }

    /**
     * WARNING log message at this level
     * 
     * @param msg Message text
     * @param args Format arguments
     */
    public void warn(String msg, Object... args)
    {
        _logger.warn(msg, args);
    }

    /**
     * INFO log message at this level
     * 
     * @param msg Message text
     * @param args Format arguments
     */
    public void info(String msg, Object... args)
    {
        _logger.info(msg, args);
    }
    

    /**
     * DEBUG log message at this level
     * 
     * @param msg Message text
     * @param args Format arguments
     */
    public void debug(String msg, Object... args)
    {
        _logger.debug(msg, args);
    }

    /**
     * TRACE log message at this level
     * 
     * @param msg Message text
     * @param args Format arguments
     */
    public void trace(String msg, Object... args)
    {
        _logger.trace(msg, args);
    }

    /**
     * SetLevel on the underlying logback engine
     * 
     * @param level
     */
    public void setLevel(Level level)
    {
        ((ch.qos.logback.classic.Logger)_logger).setLevel(level);
    }

}
