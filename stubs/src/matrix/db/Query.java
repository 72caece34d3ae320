// Stand-in for the PLM server's client API: a query over the bus files of the vault.
package matrix.db;

import com.matrixone.plmql.cmd.DateFormatUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Understands where expressions of clauses joined by "and", each one of
 * {@code <select> matchlist '<pattern>' '<separator>'} (an item of the list matches),
 * {@code <select> > '<date>'} (strictly later) and {@code <select> ~= '<pattern>'}, where "*"
 * in a pattern stands for any text.
 */
public class Query {

  private static final Pattern CLAUSE = Pattern.compile("(\\S+)\\s+(matchlist|>|~=)\\s+'([^']*)'(?:\\s+'([^']*)')?");

  private String whereExpression;

  public void open(Context ctx) {
    // nothing to open: getIterator reads the vault
  }

  public void close(Context ctx) {
    // nothing was opened
  }

  public void setVaultPattern(String pattern) {
    // the stand-in's server holds a single vault
  }

  public void setWhereExpression(String where) {
    whereExpression = where;
  }

  /**
   * The first pageSize objects that meet the where expression, sorted by the first sort key
   * ("+" oldest first, "-" newest first), each holding only the selected values.
   */
  public QueryIterator getIterator(Context ctx, StringList selects, short pageSize, StringList sortList)
      throws MatrixException {
    SimpleDateFormat sdf = new SimpleDateFormat(DateFormatUtil.initDateFormatStr(ctx));
    String sort = sortList.get(0);
    final int order = sort.startsWith("-") ? -1 : 1;
    String sortKey = sort.substring(1);
    File[] files = ctx.file("bus").listFiles();
    if (files == null) {
      files = new File[0];
    }
    Arrays.sort(files);
    List<Matcher> clauses = new ArrayList<Matcher>();
    for (String clause : whereExpression.trim().split("\\s+and\\s+")) {
      Matcher m = CLAUSE.matcher(clause.trim());
      if (!m.matches()) {
        throw new MatrixException("Unsupported where clause: " + clause);
      }
      clauses.add(m);
    }
    List<BusinessObjectWithSelect> found = new ArrayList<BusinessObjectWithSelect>();
    final Map<BusinessObjectWithSelect, Long> sortTimes = new HashMap<BusinessObjectWithSelect, Long>();
    for (File file : files) {
      String fileName = file.getName();
      if (!fileName.endsWith(".properties")) {
        continue;
      }
      Properties bus;
      try {
        bus = ctx.load("bus/" + fileName);
      } catch (IOException e) {
        throw new MatrixException(e.toString());
      }
      if (matches(bus, clauses, sdf)) {
        Map<String, String> selectData = new HashMap<String, String>();
        for (String select : selects) {
          String value = bus.getProperty(select);
          if (value != null) {
            selectData.put(select, value);
          }
        }
        String id = fileName.substring(0, fileName.length() - ".properties".length());
        BusinessObjectWithSelect object = new BusinessObjectWithSelect(id, bus.getProperty("name"),
            bus.getProperty("type"), selectData);
        found.add(object);
        sortTimes.put(object, parseTime(sdf, bus.getProperty(sortKey, "")));
      }
    }
    Collections.sort(found, new Comparator<BusinessObjectWithSelect>() {
      public int compare(BusinessObjectWithSelect a, BusinessObjectWithSelect b) {
        return order * sortTimes.get(a).compareTo(sortTimes.get(b));
      }
    });
    return new QueryIterator(found.subList(0, Math.min(pageSize, found.size())));
  }

  private static boolean matches(Properties bus, List<Matcher> clauses, SimpleDateFormat sdf)
      throws MatrixException {
    for (Matcher m : clauses) {
      String value = bus.getProperty(m.group(1), "");
      if (m.group(2).equals(">")) {
        if (parseTime(sdf, value) <= parseTime(sdf, m.group(3))) {
          return false;
        }
      } else if (m.group(2).equals("~=")) {
        if (!glob(m.group(3), value)) {
          return false;
        }
      } else {
        boolean itemMatches = false;
        for (String item : value.split(Pattern.quote(m.group(4)))) {
          if (item.trim().length() > 0 && glob(m.group(3), item)) {
            itemMatches = true;
          }
        }
        if (!itemMatches) {
          return false;
        }
      }
    }
    return true;
  }

  private static boolean glob(String pattern, String value) {
    return value.matches(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
  }

  private static long parseTime(SimpleDateFormat sdf, String date) throws MatrixException {
    try {
      return sdf.parse(date).getTime();
    } catch (ParseException e) {
      throw new MatrixException("Not a date: " + date);
    }
  }
}
