package app.ads;

import java.io.Serializable;

/**
 * Amounts for one fee calculation; nothing here derives one field from another.
 */
public class FeeBreakdown implements Serializable, Comparable<FeeBreakdown> {
  public double principal = 0.0;
  public double fee = 0.0;
  public double tax = 0.0;
  public double net = 0.0;
  public double total = 0.0;
  public double rounded = 0.0;

  public FeeBreakdown() {
  }

  /**
   * Orders by principal alone; a NaN principal compares equal to every value.
   */
  public int compareTo(FeeBreakdown other) {
    int result = 0;
    if (this.principal > other.principal) {
      result = 1;
    } else if (this.principal < other.principal) {
      result = -1;
    } else {
      result = 0;
    }
    return result;
  }

  public double getTax() {
    return tax;
  }

  public double getTotal() {
    return total;
  }

  public double getFee() {
    return fee;
  }

  public double getNet() {
    return net;
  }
  public double getPrincipal() {
    return principal;
  }

}
