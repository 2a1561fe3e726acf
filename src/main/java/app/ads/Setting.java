/*
 * Serializable key/value record with a third text field, extra, all starting as "". compareTo
 * orders by key alone and reduces String.compareTo to -1, 0 or 1; updateSetting writes a formatted
 * date into extra.
 */
package app.ads;

import java.io.Serializable;

public class Setting implements Serializable, Comparable<Setting> {
  public String key = "";
  public String value = "";
  public String extra = "";

  public Setting() {
  }

  public int compareTo(Setting other) {
    int result = 0;
    if (this.key.compareTo(other.key) > 0) {
      result = 1;
    } else if (this.key.compareTo(other.key) < 0) {
      result = -1;
    } else {
      result = 0;
    }
    return result;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }
  public String getExtra() {
    return extra;
  }

  public void setKey(String value) {
    key = value;
  }

  public void setValue(String value) {
    this.value = value;
  }
  public void setExtra(String value) {
    extra = value;
  }
}
