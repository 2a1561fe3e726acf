/*
 * Holds six double amounts for one row, all public and starting at 0.0, with getters for every
 * field except cost. Sorting uses updown alone, so two rows with equal updown but different fees
 * compare as equal.
 */
package app.ads;

import java.io.Serializable;

public class FeeBreakdown implements Serializable, Comparable<FeeBreakdown> {
  public double updown = 0.0;
  public double fee = 0.0;
  public double tax = 0.0;
  public double income = 0.0;
  public double price = 0.0;
  public double cost = 0.0;

  public FeeBreakdown() {
  }

  /**
   * Orders by updown alone; a NaN updown compares equal to every value.
   */
  public int compareTo(FeeBreakdown other) {
    int result = 0;
    if (this.updown > other.updown) {
      result = 1;
    } else if (this.updown < other.updown) {
      result = -1;
    } else {
      result = 0;
    }
    return result;
  }

  public double getTax() {
    return tax;
  }

  public double getPrice() {
    return price;
  }

  public double getFee() {
    return fee;
  }

  public double getIncome() {
    return income;
  }
  public double getUpdown() {
    return updown;
  }

}
