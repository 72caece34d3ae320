/*
 * Tests Starter's migration against a vault directory built in a temporary folder. setUp clears
 * Starter's static state and writes the type dictionary and the store rules. bus and drawing add
 * objects, each with one file in a store, and run calls Starter.runMainWithRc with fixed
 * connection options plus any extras. Each test then checks the return code, which store folder
 * now holds each file, and what the log contains.
 */
package com.lanvebex.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the jobs of Starter on a vault of the stand-in server made in a temporary folder.
 */
public class StarterTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File vault;

  @Before
  public void setUp() throws IOException {
    // Starter keeps its options and run state in static fields, so they are cleared before each
    // test; otherwise values such as ODTUUID from one test would carry into the next.
    Starter.user_ = null;
    Starter.password_ = null;
    Starter.ev6url_ = null;
    Starter.logfile_ = null;
    Starter._bvLastLog = false;
    Starter.lastLog_ = null;
    Starter.securityContext_ = null;
    Starter.odt_run = false;
    Starter.ODTUUID = null;
    vault = tmp.newFolder("vault");
    write("dictionary.properties", "Design_Document=PLMDocument\n");
    // A rule keyed type.organization.project is chosen over the plain type rule. So a Drawing of
    // ACME/ENGINES goes to ENGSTORE and any other Drawing to FILESTORE, while Design_Document maps
    // through the dictionary to PLMDocument and then to DOCSTORE.
    write("stores.properties", "Drawing.ACME.ENGINES=ENGSTORE\nDrawing=FILESTORE\nPLMDocument=DOCSTORE\n");
  }

  private void write(String path, String text) throws IOException {
    File file = new File(vault, path);
    // Creating the parent folders lets callers write paths such as bus/x.properties or
    // stores/S/x.pdf directly.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Writes a bus file with one file, name.pdf, and that file in its store.
   */
  private void bus(String name, String type, String project, String originated, String streams,
      String externalId, String store) throws IOException {
    // The object's name is also its file name under bus, so the name serves as the object id; an
    // empty streams value leaves StreamDescriptors empty.
    write("bus/" + name + ".properties", "type=" + type + "\nname=" + name + "\noriginated=" + originated
        + "\norganization=ACME\nproject=" + project + "\nattribute[StreamDescriptors]=" + streams
        + "\nattribute[PLMEntity.PLM_ExternalID]=" + externalId + "\nformat.file.format=generic"
        + "\nformat.file.name=" + name + ".pdf\nformat.file.store=" + store + "\n");
    // The file's content is only its name, because the tests check just where the file sits.
    write("stores/" + store + "/" + name + ".pdf", name);
  }

  private void drawing(String name, String originated) throws IOException {
    // A drawing starts in FILESTORE under project ENGINES, so the store rules expect it to move to
    // ENGSTORE.
    bus(name, "Drawing", "ENGINES", originated, name + ".pdf", name, "FILESTORE");
  }

  private boolean stored(String store, String name) {
    return new File(vault, "stores/" + store + "/" + name + ".pdf").isFile();
  }

  private int run(String logName, String... options) {
    List<String> args = new ArrayList<String>(Arrays.asList("-ev6url", vault.getPath(), "-user", "admin",
        "-password", "secret", "-context", "Leader.ACME.ENGINES", "-logfile", logPath(logName)));
    args.addAll(Arrays.asList(options));
    return Starter.runMainWithRc(args.toArray(new String[0]));
  }

  private String logPath(String logName) {
    return new File(tmp.getRoot(), logName).getPath();
  }

  private String read(String path) throws IOException {
    return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void helpPrintsUsageAndExitsZero() throws Exception {
    // Runs main in a child JVM on the same classpath so its exit status can be read; error output
    // is merged so the usage text is found on either stream.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), Starter.class.getName(), "-h").redirectErrorStream(true).start();
    // Output is read fully before waitFor so the child cannot block on a full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor());
    assertTrue(out, out.contains(Starter.usage));
  }

  @Test
  public void missingOptionsAndLastLogAreRefused() {
    try {
      Starter.runMainWithRc(new String[0]);
      fail();
    } catch (IllegalArgumentException e) {
      for (String option : new String[] { "-user", "-password", "-ev6url", "-logfile", "-context" }) {
        assertTrue(e.getMessage(), e.getMessage().contains(option));
      }
    }
    try {
      // none.log is never written, so naming it with -lastLog must be refused.
      run("run.log", "-lastLog", logPath("none.log"));
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("-lastLog"));
    }
  }

  @Test
  public void noVaultReturnsMinusOne() {
    // The folder is never created, so connecting to the vault fails and -1 is expected.
    vault = new File(tmp.getRoot(), "missing");
    assertEquals(-1, run("run.log"));
  }

  @Test
  public void migratesFilesToTheChosenStore() throws IOException {
    // "stays" is in project TOOLS, so the plain Drawing rule keeps it in FILESTORE, yet it is
    // still logged as migrated.
    bus("stays", "Drawing", "TOOLS", "01/01/2024 10:00:00", "stays.pdf", "stays", "FILESTORE");
    drawing("lost", "01/02/2024 10:00:00");
    // Deleting the stored file makes the move fail, so "lost" must show up as a migration issue
    // and in the closing summary.
    new File(vault, "stores/FILESTORE/lost.pdf").delete();
    drawing("moves", "01/03/2024 10:00:00");
    bus("doc", "Design_Document", "ENGINES", "01/04/2024 10:00:00", "doc.pdf", "doc", "ENGSTORE");
    // An empty StreamDescriptors means the object must be skipped entirely; the log must never
    // name it.
    bus("nostream", "Drawing", "ENGINES", "01/05/2024 10:00:00", "", "nostream", "FILESTORE");

    assertEquals(0, run("run.log"));

    assertTrue(stored("FILESTORE", "stays"));
    assertTrue(stored("ENGSTORE", "moves"));
    assertFalse(stored("FILESTORE", "moves"));
    assertTrue(read(vault + "/bus/moves.properties").contains("format.file.store=ENGSTORE\n"));
    assertTrue(stored("DOCSTORE", "doc"));
    assertTrue(stored("FILESTORE", "nostream"));
    String log = read(logPath("run.log"));
    for (String name : new String[] { "stays", "lost", "moves", "doc" }) {
      assertTrue(log, log.contains("Migrated BUS " + name + "#"));
    }
    assertFalse(log, log.contains("nostream"));
    assertTrue(log, log.contains("Migration Issue for BUS lost TypeName:Drawing"));
    assertTrue(log, log.endsWith("Multi Store Migration ends.\nMigration info : Migration errors have been reported"
        + " for the following BUS :\nlost\nLook for error detail in this log file\n"));
  }

  @Test
  public void logFileThatCannotBeOpenedReturnsMinusOne() throws IOException {
    drawing("moves", "01/01/2024 10:00:00");
    // The log's folder does not exist, so the run must fail before moving anything, and "moves"
    // stays in FILESTORE.
    assertEquals(-1, run("nofolder/run.log"));
    assertTrue(stored("FILESTORE", "moves"));
  }

  @Test
  public void failedPageQueryReturnsMinusOne() throws IOException {
    // "not a date" cannot be parsed in the vault's date format, so the query fails and -1 is
    // expected.
    drawing("undated", "not a date");
    assertEquals(-1, run("run.log"));
  }

  @Test
  public void migratesEveryPage() throws IOException {
    // d45 to d59 share one creation date, across the end of the first page.
    for (int i = 0; i < 60; i++) {
      drawing("d" + i, String.format("01/01/2024 10:%02d:00", Math.min(i, 45)));
    }
    assertEquals(0, run("run.log"));
    // Sixty files in ENGSTORE and none left in FILESTORE mean every page was fetched despite the
    // run of equal dates.
    assertEquals(60, new File(vault, "stores/ENGSTORE").list().length);
    assertEquals(0, new File(vault, "stores/FILESTORE").list().length);
  }

  @Test
  public void lastLogResumesAfterItsLastMigratedBus() throws IOException {
    drawing("first", "01/01/2024 10:00:00");
    drawing("second", "01/02/2024 10:00:00");
    drawing("third", "01/03/2024 10:00:00");
    // The last "Migrated BUS" line names "second", so the resumed run should handle only objects
    // after it: "third" moves while "first" and "second" stay in FILESTORE.
    Files.write(new File(logPath("earlier.log")).toPath(), ("Migrated BUS first# created 01/01/2024 10:00:00\n"
        + "Migrated BUS second# created 01/02/2024 10:00:00\n").getBytes(StandardCharsets.UTF_8));

    assertEquals(0, run("run.log", "-lastLog", logPath("earlier.log")));

    assertTrue(stored("FILESTORE", "first"));
    assertTrue(stored("FILESTORE", "second"));
    assertTrue(stored("ENGSTORE", "third"));
  }

  @Test
  public void odtMigratesOnlyItsObjects() throws IOException {
    bus("odt", "Drawing", "ENGINES", "01/01/2024 10:00:00", "odt.pdf", "part$ODT42", "FILESTORE");
    bus("other", "Drawing", "ENGINES", "01/02/2024 10:00:00", "other.pdf", "ODT42$part", "FILESTORE");
    // Set after setUp has cleared it. With -odt, only "part$ODT42", whose external id ends in
    // "$ODT42", should move; "ODT42$part" has the id at its start and must stay.
    Starter.ODTUUID = "ODT42";

    assertEquals(0, run("run.log", "-odt"));

    assertTrue(stored("ENGSTORE", "odt"));
    assertTrue(stored("FILESTORE", "other"));
  }
}
