// Stand-in for the PLM server's client API: the identity of a PLM object.
package com.matrixone.plmql.cmd;

public class PLMID {

  private final String typeName;

  public PLMID(String typeName, String physicalId, String logicalId, String majorId) {
    this.typeName = typeName;
  }

  public String getTypeName() {
    return typeName;
  }
}
