// Stand-in for the PLM server's client API: a session on the vault directory that the URL names.
package matrix.db;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import matrix.util.MatrixException;

public class Context {

  private final File vault;
  private String user;
  private String password;
  private String application;
  private String securityContext;
  private boolean transactionActive = false;

  public Context(String url) {
    vault = new File(url);
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setApplication(String application) {
    this.application = application;
  }

  public void setSecurityContext(String securityContext) {
    this.securityContext = securityContext;
  }

  /**
   * Fails when the URL names no vault directory.
   */
  public void connect() throws MatrixException {
    if (!vault.isDirectory()) {
      throw new MatrixException("No vault at " + vault);
    }
  }

  public boolean isTransactionActive() {
    return transactionActive;
  }

  public void start(boolean update) {
    transactionActive = true;
  }

  public void commit() {
    transactionActive = false;
  }

  public void abort() {
    transactionActive = false;
  }

  /**
   * The file at path inside the vault.
   */
  public File file(String path) {
    return new File(vault, path);
  }

  /**
   * Reads a properties file of the vault; empty when there is none.
   */
  public Properties load(String path) throws IOException {
    Properties properties = new Properties();
    File f = file(path);
    if (f.isFile()) {
      try (Reader reader = new FileReader(f, StandardCharsets.UTF_8)) {
        properties.load(reader);
      }
    }
    return properties;
  }
}
