// Stand-in for the PLM server's client API: a business object with the values selected for it.
package matrix.db;

import java.util.Map;

public class BusinessObjectWithSelect {

  private final String objectId;
  private final String name;
  private final String typeName;
  private final Map<String, String> selectData;

  public BusinessObjectWithSelect(String objectId, String name, String typeName, Map<String, String> selectData) {
    this.objectId = objectId;
    this.name = name;
    this.typeName = typeName;
    this.selectData = selectData;
  }

  public String getObjectId() {
    return objectId;
  }

  public String getName() {
    return name;
  }

  public String getTypeName() {
    return typeName;
  }

  public String getSelectData(String key) {
    return selectData.get(key);
  }
}
