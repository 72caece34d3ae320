// Stand-in for the PLM server's client API: an error reported by the server.
package matrix.util;

public class MatrixException extends Exception {

  public MatrixException(String message) {
    super(message);
  }
}
