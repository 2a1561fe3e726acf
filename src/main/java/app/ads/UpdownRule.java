/*
 * Serializable rule record loaded into PriceUtil's discount and method tables. Text fields start
 * as "" and sequence starts at 0. compareTo sorts by name first and uses sequence only to break
 * ties, so rules sharing a name stay together in ascending sequence order.
 */
package app.ads;

import java.io.Serializable;

public class UpdownRule implements Serializable, Comparable<UpdownRule> {
  public String name = "";
  public String rate = "";
  public String unit = "";
  /**
   * Boxed, so the setter can store null, and compareTo would then throw a NullPointerException at
   * intValue when names tie.
   */
  public Integer sequence = 0;
  public String description = "";
  public String remark = "";

  public UpdownRule() {
  }

  /**
   * Example: ("A", 2) sorts before ("B", 1) because name decides first, and ("A", 1) sorts before
   * ("A", 2) on the sequence tie-break.
   */
  public int compareTo(UpdownRule other) {
    int result = 0;
    if (this.name.compareTo(other.name) > 0) {
      result = 1;
    } else if (this.name.compareTo(other.name) < 0) {
      result = -1;
    } else if (this.sequence.intValue() > other.sequence.intValue()) {
      result = 1;
    } else if (this.sequence.intValue() < other.sequence.intValue()) {
      result = -1;
    } else {
      result = 0;
    }
    return result;
  }

  public String getRate() {
    return rate;
  }

  public String getDescription() {
    return description;
  }

  public String getUnit() {
    return unit;
  }

  public Integer getSequence() {
    return sequence;
  }

  public String getName() {
    return name;
  }

  public void setRate(String value) {
    rate = value;
  }

  public void setDescription(String value) {
    description = value;
  }

  public void setUnit(String value) {
    unit = value;
  }

  public void setSequence(Integer value) {
    sequence = value;
  }

  public void setName(String value) {
    name = value;
  }
  public String getRemark() {
    return remark;
  }

  public void setRemark(String value) {
    remark = value;
  }
}
