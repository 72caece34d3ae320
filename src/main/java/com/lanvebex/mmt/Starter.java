/*
 * Command-line entry point. It parses the options into static fields, checks them, connects,
 * starts the dictionary service and the log file, and can resume from the last creation date
 * recorded in an earlier log. It then moves each fetched object's files to its chosen store, page
 * by page, until a page comes back empty. A failure on one object is logged and the object is
 * skipped, while a query failure stops the loop with return code -1. DataAccess and FileAccess
 * read the odt_run and ODTUUID fields directly.
 */
package com.lanvebex.mmt;

import com.matrixone.jsystem.util.Sys;
import com.matrixone.vplm.Initializer;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The goal of this program is to move the files of BUS having streams
 * into the store chosen by the StoreChooser.
 *
 */
public class Starter {

  /**
   * Slf4j Logger used to log messages.
   */
  private static final XLogger LOGGER = XLoggerFactory.getXLogger(Starter.class);

  public static String user_;

  public static String password_;

  public static String ev6url_;

  public static String logfile_;

  public static boolean _bvLastLog = false;

  public static String lastLog_ = null;

  public static String securityContext_ ;

  public static boolean odt_run = false;

  /**
   * Read from the environment once, when the class loads; DataAccess uses it as a filter only when
   * -odt was given.
   */
  public static String ODTUUID = Sys.getEnv("ADL_ODT_UUID");

  public final static String usage = "[-h] [-help] -ev6url ENOVIAV6 Server URL -user USER -password PASSWORD -context security context -logfile log file path [-lastLog last log file path]";

  /**
   * Page size passed to getBusWithStreams on each iteration.
   */
  public static final short MAX_RESULT_SIZE = 50;

  public static void usage() {
    LOGGER.entry(usage);
  }

  private static void readArgs(final String[] iArgs) {
    for (int i = 0; i < iArgs.length; i++) {
      String arg = iArgs[i].trim();
      if (arg != null && arg.length() != 0) {
        if (arg.equals("-h") || arg.equals("-help")) {
          usage();
          System.exit(0);
        }
        // An option that takes a value is ignored if it is the last argument and so has no value;
        // the field stays unset and checkReqValues reports it.
        if (arg.equals("-ev6url") && i < iArgs.length - 1) {
          ev6url_ = iArgs[i + 1];
          ++i;
        } else if (arg.equals("-user") && i < iArgs.length - 1) {
          ++i;
          user_ = iArgs[i];
        } else if (arg.equals("-password") && i < iArgs.length - 1) {
          // If -password is followed by another option, the password is set to empty and the next
          // option is still parsed; checkReqValues rejects only a null password.
          if (iArgs[i+1].startsWith("-")) {
            password_ = "";
          } else {
            ++i;
            password_ = iArgs[i];
          }
        } else if (arg.equals("-logfile") && i < iArgs.length - 1) {
          ++i;
          logfile_ = iArgs[i];
        } else if (arg.equals("-lastLog")) {
          // The flag is set even when no path follows, so checkReqValues reports -lastLog as empty
          // instead of silently ignoring it.
          _bvLastLog = true;
          if (i < iArgs.length - 1) {
            ++i;
            lastLog_ = iArgs[i];
          }
        }
        else if (arg.equals("-context") && i < iArgs.length - 1) {
          ++i;
          securityContext_ = iArgs[i];

        }
        else if (arg.equals("-odt")) {
          odt_run =  true;
          LOGGER.error("MultiStore Migration running in ODT mode");
        }

      }
    }

  }

  /**
   * Returns every problem found, one per line, or null when all required values are present and
   * any -lastLog file exists.
   */
  public static String checkReqValues() {
    StringBuffer error = new StringBuffer();

    if (null == user_ || user_.length() == 0) {
      error.append(" -user parameter is empty\n");
    }
    if (null == password_ ) {
      error.append(" -password parameter is null\n");
    }
    if (null == ev6url_ || ev6url_.length() == 0) {
      error.append(" -ev6url parameter is empty\n");
    }
    if (null == logfile_ || logfile_.length() == 0) {
      error.append(" -logfile parameter is empty\n");
    }
    if ( null == securityContext_ || securityContext_.length() == 0) {
      error.append(" -context parameter is empty\n");
    }

    if (_bvLastLog) {
      if (null != lastLog_ && lastLog_.length() != 0) {
        File file = new File(lastLog_);
        if (!file.exists()) {
          error.append(" -lastLog parameter wrong valuation: " + lastLog_ + "\n");
        }
      } else {
        error.append(" -lastLog parameter is empty\n");
      }
    }
    if (error.length() > 0)
      return error.toString();
    return null;
  }

  public static void main(String[] args) {
    System.exit(runMainWithRc(args));
  }

  public static int runMainWithRc(String[] args) {
    readArgs(args);
    String error = checkReqValues();
    if (null != error) {
      // Invalid arguments throw instead of returning a code, so main never reaches System.exit on
      // that path.
      throw new IllegalArgumentException(error);
    }
    Context ctx = null;
    try {
      ctx = DataAccess.createContext(ev6url_, user_, password_, securityContext_);
    } catch (MatrixException e) {
      LOGGER.error("Invalid user/password create context failed ");
      LOGGER.catching(e);
      usage();
     return -1;
    }
    try {
      Initializer.init();
    } catch (Exception e) {
      LOGGER.error("Failed to initialize dictionary service ");
      LOGGER.catching(e);
      usage();
      return -1;
    }

    try {
      // Must come before the old log is scanned, because getLastBUSOriginated writes through this
      // logger.
      Logger.Init(logfile_);
    } catch (IOException e) {
      LOGGER.error("Failed to initialize log file :{}", logfile_);
      LOGGER.catching(e);
      return -1;
    }
    Date lastDate = null;
    Logger logger = Logger.getLogger();
    if (null !=lastLog_) {
      try {
        lastDate = Logger.getLastBUSOriginated(lastLog_);
      } catch (Exception e) {
        // If scanning fails, lastDate stays null and the run starts again from the oldest object.
        logger.logError(" failed to scan last log file " + lastLog_);
        logger.logException(e);
      }
    }
    BusinessObjectWithSelectList l = null;
    Calendar fromDate = null;
    if (null !=lastDate) {
      fromDate = Calendar.getInstance();
      fromDate.setTime(lastDate);
    }
    // Filled in by getBusWithStreams with the creation date of the last object it kept.
    Calendar nextFromDate = Calendar.getInstance();
    BusinessObjectWithSelect bow = null;
    int rc = 0;
    do {
      try {
        l = DataAccess.getBusWithStreams(ctx, fromDate, MAX_RESULT_SIZE, nextFromDate);
        // use the creation date of the last returned bus as the new from date
        if (null ==fromDate) {
          fromDate = Calendar.getInstance();
        }
        // The next page starts after the last object just read.
        fromDate.setTimeInMillis(nextFromDate.getTimeInMillis());

        for (int i = 0; i < l.size(); i++) {
          bow = l.getElement(i);
          if (null != bow) {
            LOGGER.error("Processing {}",bow.getObjectId());
            String plmtype = DataAccess.getPLMType(ctx, bow);
            try {
              FileAccess.doStoreChange(ctx, bow, plmtype);
            } catch (Exception e) {
              // Caught per object so that one failing move doesn't stop the page.
              logger.logMigrationException(e, bow);
            }
            // Objects that failed are logged as migrated too, so a later resume from this log
            // starts after them as well.
            logger.logBusMigrated(bow);
          }
        }
      } catch (MatrixException e) {
        LOGGER.catching(e);
        LOGGER.error("MultiStore migration failed {}",e.getMessage());
        // Any query failure ends the whole run with return code -1.
        rc = -1;
        break;
      }
    } while (l.size() > 0);
    // Runs after a failure too, so the summary of failing objects is always written.
    Logger.end();
    return rc;
  }


}
