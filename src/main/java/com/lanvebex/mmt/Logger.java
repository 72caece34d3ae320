/*
 * A single log file shared through one static instance. Init opens the file and writes a header,
 * and every log call flushes straight away, so the file stays readable if the process stops. Lines
 * of the form "Migrated BUS <id># created <date>" are what getLastBUSOriginated later reads back
 * from an earlier run's log to find where to resume. end writes a summary of the failing objects,
 * closes the file and clears the instance, so getLogger returns null before Init and after end.
 */
package com.lanvebex.mmt;

import com.matrixone.jsystem.util.StringUtils;
import com.matrixone.plmql.cmd.MatrixPLMQL;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import matrix.db.BusinessObjectWithSelect;

public class Logger {

  /**
   * Size in bytes of the block used to choose where the tail scan of an old log starts.
   */
  private static long MAXLOGREAD = 10000L;

  private static Logger _instance = null;

  /**
   * Object ids recorded by logMigrationException; endLogging lists them in the summary.
   */
  private Vector _failingBUS = new Vector();
  private PrintWriter _logStreamWriter;

  public static synchronized void Init(final String iPath) throws IOException {
    if (null == iPath || iPath.length() == 0)
      throw new IllegalArgumentException("Empty iPath passed");
    // FileWriter truncates an existing file, and Starter opens the log before it scans -lastLog,
    // so the two paths must differ for the resume scan to find anything.
    _instance = new Logger(iPath);
    _instance.Init();
  }

  public static Logger getLogger() {
    return _instance;
  }

  static DateFormat _DF = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);

  private Logger(String iPath) throws IOException {
    FileWriter fw = new FileWriter(iPath);
    BufferedWriter bfw = new BufferedWriter(fw);
    _logStreamWriter = new PrintWriter(bfw);
  }

  private void Init() {
    String sDate = _DF.format(new Date());
    _logStreamWriter
        .println("##############################################");
    _logStreamWriter.println("Multistore Migration Tool starting at "
        + sDate);
    _logStreamWriter.flush();
  }

  public void logBusMigrated(BusinessObjectWithSelect bus) {
    String created = MatrixPLMQL.getSelectData("originated", bus);
    String id = bus.getObjectId();
    // The '#' after the id and the "created " prefix are the markers parseM1Date relies on.
    _logStreamWriter.println("Migrated BUS " + id + "# created " + created);
    _logStreamWriter.flush();
  }

  public void logInfo(String message) {
    _logStreamWriter.println("Migration info :" + message);
    _logStreamWriter.flush();
  }

  public void logError(String message) {
    _logStreamWriter.println("Migration Error :" + message);
    _logStreamWriter.flush();
  }

  public void logException(Exception e) {
    _logStreamWriter.println("Migration Issue :" + e.getMessage());
    e.printStackTrace(_logStreamWriter);
    _logStreamWriter.flush();
  }

  public void logMigrationException(Exception e, BusinessObjectWithSelect bus) {
    String id = bus.getObjectId();
    String typename = bus.getTypeName();
    _logStreamWriter.println("Migration Issue for BUS " + id + " TypeName:" + typename);
    e.printStackTrace(_logStreamWriter);
    _logStreamWriter.flush();
    _failingBUS.add(id);
  }

  private static Date parseM1Date(String line) throws ParseException {
    // Example: "Migrated BUS 1.2.3# created X" splits into "Migrated BUS 1.2.3" and " created X";
    // the second column, once trimmed, starts with "created ", and substring(8) gives X. If
    // several columns match, the last one wins.
    String[] cols = StringUtils.split(line, "#");
    String sDate = null;
    for (int i = 0; i < cols.length; i++) {
      String col = cols[i].trim();
      if (col.startsWith("created ") && col.length() > 8) {
        sDate = col.substring(8);
      }
    }
    // Needs the pattern createContext stored, so a context must exist before an old log is parsed.
    SimpleDateFormat sdf = new SimpleDateFormat(DataAccess.DEFAULT_DATE_FORMAT_STR);
    return sdf.parse(sDate);
  }

  /**
   * Read the tail of the logfile and look for the last migrated bus
   *
   * @throws IOException
   * @throws FileNotFoundException
   * @throws ParseException
   */
  public static Date getLastBUSOriginated(String logPath) throws FileNotFoundException, IOException, ParseException {
    RandomAccessFile raf = new RandomAccessFile(logPath, "r");
    long len = raf.length();
    long start = 0L;
    // Example: a 25000-byte file gives part 2 and start 10000, so the last 15000 bytes are read.
    // Files under 20000 bytes are read from offset 0, and larger ones have their last 10000 to
    // 19999 bytes read. The first line read after a seek may be a partial line.
    long part = len / MAXLOGREAD;
    if (part > 1) {
      start = (part - 1) * MAXLOGREAD;
    }
    // Init must already have run, because the scan logs through the shared instance.
    Logger logger = getLogger();
    logger.logInfo(" Scanning former logfile " + logPath);
    raf.seek(start);
    String lastlog = null;
    String line = null;
    do {
      line = raf.readLine();
      // Each matching line replaces the last one, so the result is the last migrated object in the
      // scanned part.
      if (null != line && line.startsWith("Migrated BUS")) {
        lastlog = line;
      }
    } while (null != line);
    raf.close();

    if (null == lastlog) {
      throw new IllegalArgumentException("Could not find last migrated bus in file " + logPath);
    }
    logger.logInfo(" last migrated bus is : " + lastlog);
    return parseM1Date(lastlog);
  }

  private void endLogging() {
    logInfo(" Multi Store Migration ends.");
    if (_failingBUS.size() > 0) {
      logInfo(" Migration errors have been reported for the following BUS :");
      for (int i = 0; i < _failingBUS.size(); i++) {
        String doid = (String) _failingBUS.get(i);
        _logStreamWriter.println(doid);
      }
      _logStreamWriter.println("Look for error detail in this log file");
    } else {
      _logStreamWriter.println("No BUS migration error reported");
    }
    _logStreamWriter.flush();
    _logStreamWriter.close();
  }

  public static synchronized void end() {
    // After this call getLogger returns null until Init is called again.
    _instance.endLogging();
    _instance = null;
  }
}
