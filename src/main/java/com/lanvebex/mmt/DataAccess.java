/*
 * Connects to the server and fetches, page by page, the business objects whose StreamDescriptors
 * attribute matches the query, oldest creation date first. createContext has to run before
 * anything else, because it stores the date pattern that getBusWithStreams and the log parser use
 * to format and parse creation dates. getBusWithStreams writes the creation date of the last
 * object it keeps into a Calendar the caller passes in, and the caller uses that value as the
 * lower bound for the next page. getPLMType maps a fetched object's type and ids to the type name
 * used for store selection.
 */
package com.lanvebex.mmt;

import com.lanvebex.vplmsecurity.PLMSecurityManager;
import com.matrixone.plmql.cmd.DateFormatUtil;
import com.matrixone.plmql.cmd.MatrixPLMQL;
import com.matrixone.plmql.cmd.PLMDicoServices;
import com.matrixone.plmql.cmd.PLMID;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DataAccess {

  /**
   * Set by createContext from the connection and null until then, so no formatter may be built
   * from it before a context exists.
   */
  protected static String DEFAULT_DATE_FORMAT_STR = null;

  public static final String originatedAsc = "+originated";
  /**
   * Every query's where clause starts with this fragment, and any further conditions are appended
   * after " and ".
   */
  public static final String NonNullStreamDesc = " attribute[StreamDescriptors] matchlist '**' ','";

  public static final String vOrganizationMap = "organization";
  public static final String vProjectMap = "project";

  public static final String _ExternalID = " attribute[PLMEntity.PLM_ExternalID] ";

  /**
   * Selectables fetched for each object: type and the three ids feed getPLMType, organization,
   * project and the three format.file lists feed FileAccess.doStoreChange, and originated drives
   * paging.
   */
  public static String storeChoosingSelectable[] = { "type",
      "originated", "physicalid", "logicalid",
      "majorid",
      vOrganizationMap, vProjectMap,
      "format.file.format", "format.file.name", "format.file.store"
  };

  private static final XLogger _log = XLoggerFactory.getXLogger(DataAccess.class);

  public static Context createContext(String ev6Url, String user, String password, String securityContext)
      throws MatrixException, SecurityException {
    Context ctx = new Context(ev6Url);
    ctx.setUser(user);
    ctx.setPassword(password);
    ctx.setApplication("VPLM");
    // Read once and stored statically, so every later formatter in the process uses this
    // connection's pattern.
    DEFAULT_DATE_FORMAT_STR = DateFormatUtil.initDateFormatStr(ctx);
    ctx.connect();
    new PLMSecurityManager(ctx).setUserContext(securityContext);
    return ctx;
  }

  public static BusinessObjectWithSelectList getBusWithStreams(Context ctx,
      Calendar fromDate, short pagesize, Calendar lastDate) throws MatrixException {
    SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT_STR);
    // A read transaction is opened only if none is active; FileAccess commits it before a move, so
    // the next page call reopens one here.
    if (!ctx.isTransactionActive()) {
      ctx.start(false /* read */);
    }
    StringBuffer whereClause = new StringBuffer(30);
    whereClause.append(DataAccess.NonNullStreamDesc);
    // A null fromDate means the first page starts from the oldest object.
    if (null != fromDate) {
      String date = sdf.format(fromDate.getTime());
      whereClause.append(" and ");
      // Strictly later than fromDate; a page never ends inside a run of equal creation dates
      // (see below), unless the whole page shares one date.
      whereClause.append(" originated > '"
          + date +
          "'");
    }
    // In ODT mode with a UUID set, only objects whose external id ends with that UUID are
    // selected, because of the leading '*' wildcard.
    if (Starter.odt_run) {
      if (null != Starter.ODTUUID) {
        whereClause.append(" and ");
        whereClause.append(_ExternalID);
        whereClause.append(" ~= '*");
        whereClause.append(Starter.ODTUUID);
        whereClause.append("'");
        System.err.println("Migration filter " + whereClause.toString());
      }
    }
    Query busQuery = new Query();
    busQuery.open(ctx);
    busQuery.setVaultPattern("*");
    busQuery.setWhereExpression(whereClause.toString());

    StringList resultList = new StringList(DataAccess.storeChoosingSelectable);
    StringList sortList = new StringList(originatedAsc);
    // Results come back sorted by ascending creation date, which the tie trimming and the returned
    // lastDate depend on.
    QueryIterator busIterator = busQuery.getIterator(ctx, resultList, pagesize, sortList);
    BusinessObjectWithSelectList selectedBusList = new BusinessObjectWithSelectList(pagesize);
    try {
      // Null entries from the iterator are dropped, so the list can be shorter than the results
      // the iterator walked.
      while (busIterator.hasNext()) {
        BusinessObjectWithSelect object = busIterator.next();
        if (null !=object) {
          selectedBusList.addElement(object);
        }
      }
      // Take the last item of the list to set the date for next loop
      int vMaxlast = selectedBusList.size() - 1;
      // A full page leaves the objects sharing its last creation date to the next page, which
      // starts after the last object kept.
      if (vMaxlast == pagesize - 1) {
        String sLastDate = MatrixPLMQL.getSelectData("originated", selectedBusList.getElement(vMaxlast));
        // Example with pagesize 50: if indices 47 to 49 share the last date and index 46 differs,
        // vFirstTie ends at 47 and only indices 0 to 46 are kept. The next query then asks for
        // dates after index 46's date, so it returns 47 to 49 again. A null last date keeps the
        // whole page.
        int vFirstTie = null == sLastDate ? 0 : vMaxlast;
        while (vFirstTie > 0
            && sLastDate.equals(MatrixPLMQL.getSelectData("originated", selectedBusList.getElement(vFirstTie - 1)))) {
          vFirstTie--;
        }
        if (vFirstTie > 0) {
          BusinessObjectWithSelectList kept = new BusinessObjectWithSelectList(pagesize);
          for (int i = 0; i < vFirstTie; i++) {
            kept.addElement(selectedBusList.getElement(i));
          }
          selectedBusList = kept;
          vMaxlast = vFirstTie - 1;
        }
      }
      // An empty page leaves lastDate unchanged; the caller ends its loop because the returned
      // list is empty.
      if (vMaxlast>=0) {
      BusinessObjectWithSelect last = selectedBusList.getElement(vMaxlast);
      String sOriginatedDate = MatrixPLMQL.getSelectData("originated", last);
      if (null == sOriginatedDate) {
        _log.error("BusinessObject {} as no originated date!",last.getObjectId());
      }
      Date odate = null;
      try {
        odate = sdf.parse(sOriginatedDate);
      } catch (ParseException e) {
        _log.catching(e);
        // A parse failure becomes a MatrixException, which makes Starter stop the run with return
        // code -1.
        throw new MatrixException("Failed to parse last bus creation date");
      }
      lastDate.setTime(odate);
      } else {
        _log.error("No more bus to migrate");
      }
    } finally {
      // Runs on every path, including the parse failure, so the iterator and query are closed
      // before the exception leaves this method.
      busIterator.close();
      busQuery.close(ctx);
    }
    return selectedBusList;
  }

  /**
   * Maps the stored type to its PLM type through the dictionary service, builds a PLMID from it
   * together with the physical, logical and major ids, and returns the type name that PLMID
   * reports.
   */
  public static String getPLMType(Context ctx, BusinessObjectWithSelect bus) {
    String busType = MatrixPLMQL.getSelectData("type", bus);
    String physicalId = MatrixPLMQL.getSelectData("physicalid", bus);
    String logicalId = MatrixPLMQL.getSelectData("logicalid", bus);
    String majorId = bus.getSelectData("majorid");

    PLMID dsplmid = new PLMID(PLMDicoServices.M1Type2PLMType(ctx, busType), physicalId, logicalId, majorId);
    return dsplmid.getTypeName();
  }

}
