// Stand-in for the PLM server's client API: moves stored files between the vault's stores.
package com.matrixone.vplm.fcs.vvs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class VVSFCSServerSide {

  private static final String STORE_KEY = "format.file.store";

  /**
   * Moves each named file from its store to newStore and records newStore as its store in the
   * bus file; nothing moves when a named file is missing.
   */
  public static void moveBUSFiles(Context ctx, BusinessObjectWithSelect bus, StringList names,
      StringList formats, StringList stores, String newStore) throws MatrixException {
    for (int i = 0; i < names.size(); i++) {
      if (!storedFile(ctx, stores.get(i), names.get(i)).isFile()) {
        throw new MatrixException("File " + names.get(i) + " not found in store " + stores.get(i));
      }
    }
    String busPath = "bus/" + bus.getObjectId() + ".properties";
    try {
      Properties busProperties = ctx.load(busPath);
      List<String> busNames = Arrays.asList(busProperties.getProperty("format.file.name").split(",", -1));
      String[] busStores = busProperties.getProperty(STORE_KEY).split(",", -1);
      Files.createDirectories(ctx.file("stores/" + newStore).toPath());
      for (int i = 0; i < names.size(); i++) {
        Files.move(storedFile(ctx, stores.get(i), names.get(i)).toPath(),
            storedFile(ctx, newStore, names.get(i)).toPath());
        busStores[busNames.indexOf(names.get(i))] = newStore;
      }
      Path busFile = ctx.file(busPath).toPath();
      List<String> lines = Files.readAllLines(busFile, StandardCharsets.UTF_8);
      for (int i = 0; i < lines.size(); i++) {
        if (lines.get(i).startsWith(STORE_KEY + "=")) {
          lines.set(i, STORE_KEY + "=" + String.join(",", busStores));
        }
      }
      Files.write(busFile, lines, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new MatrixException(e.toString());
    }
  }

  private static File storedFile(Context ctx, String store, String name) {
    return ctx.file("stores/" + store + "/" + name);
  }
}
