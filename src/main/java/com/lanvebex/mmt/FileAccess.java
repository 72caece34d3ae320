/*
 * For a single object, compares the store each named file sits in with the store chosen for the
 * object's PLM type, organization and project, and moves every file that differs in one write
 * transaction. The file name, store and format lists from the query are parallel and must be the
 * same length. A transaction that is already open is committed before the move, so callers can't
 * count on one staying open across this call.
 */
package com.lanvebex.mmt;

import com.matrixone.plmql.cmd.MatrixPLMQL;
import com.matrixone.vplm.fcs.StoreChooser;
import com.matrixone.vplm.fcs.vvs.VVSFCSServerSide;

import java.util.HashMap;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The goal of this class is to manage store choosing on file.
 *
 */
public class FileAccess {

  private static final XLogger _log = XLoggerFactory.getXLogger(FileAccess.class);

  public static void doStoreChange(Context ctx, BusinessObjectWithSelect bus, String plmtype) throws MatrixException {
    StringList fileNames = MatrixPLMQL.getSelectDataList("format.file.name", bus);
    StringList fileLStore = MatrixPLMQL.getSelectDataList("format.file.store", bus);
    StringList fileLFormat = MatrixPLMQL.getSelectDataList("format.file.format", bus);
    String OrganizationName = MatrixPLMQL.getSelectData(DataAccess.vOrganizationMap, bus);
    String ProjectName = MatrixPLMQL.getSelectData(DataAccess.vProjectMap, bus);

    _log.info("Bus {} org {} project {}", bus.getObjectId(), OrganizationName, ProjectName);

    // The keys are the same selectable names used in the query, and the map is passed to the store
    // chooser.
    HashMap busAttributesMap = new HashMap(5);

    busAttributesMap.put(DataAccess.vOrganizationMap, OrganizationName);
    busAttributesMap.put(DataAccess.vProjectMap, ProjectName);
    // A null list, or lists of different lengths, throws; Starter catches it and records the
    // object as failing.
    if (null == fileNames || fileLStore == null || fileLFormat == null)
      throw new MatrixException("Bus " + bus.getName() + " has no file");
    final int size = fileNames.size();
    if (size != fileLStore.size()) {
      throw new MatrixException("Bus :" + bus.getObjectId() + " file.name# != file.store#");
    }
    if (fileLFormat.size() != fileNames.size()) {
      throw new MatrixException("Bus :" + bus.getObjectId() + " file.name# != format#");
    }
    if (Starter.odt_run) {
      _log.info("Core type is {}", plmtype );
    }
    // One store is chosen per object, and every file of the object is compared with it.
    String newStore = StoreChooser.getStore(ctx, plmtype, busAttributesMap);
    StringList newFileName = new StringList(size);
    StringList newFileFormat = new StringList(size);
    StringList newStoreName = new StringList(size);
    Logger logger = Logger.getLogger();
    for (int i = 0; i < size; i++) {
      String filename = fileNames.get(i);
      String fstore = fileLStore.get(i);
      String fformat = fileLFormat.get(i);
      // Entries with an empty file name are skipped.
      if (filename.length() > 0) {
        if (newStore.equals(fstore)) {
          _log.info("File {} remains in store {}",filename, fstore);
        } else {
          _log.info("File {} is moving to store {}",filename, newStore);
          newFileName.add(filename);
          newFileFormat.add(fformat);
          // The file's current store is recorded, not newStore; the target store is passed
          // separately to moveBUSFiles.
          newStoreName.add(fstore);
        }
      }
    }
    if (newFileName.size() > 0) {
      // A pending transaction, such as the read opened by getBusWithStreams, is committed first so
      // that start(true) can open an update transaction.
      if (ctx.isTransactionActive()) {
        ctx.commit();
      }
      try {
        ctx.start(true);
        VVSFCSServerSide.moveBUSFiles(ctx, bus, newFileName, newFileFormat, newStoreName, newStore);
        ctx.commit();
      } catch (MatrixException e) {
        _log.catching(e);
        logger.logError("VVSFCSServerSide.moveBUSFiles failed");
        // The move is rolled back and the exception is rethrown, so the caller logs the object as
        // failed.
        ctx.abort();
        throw e;
      }

    }

  }

}
