/*
 * Plain serializable holder for one stock's closing-data row. Every column is kept as trimmed text
 * exactly as it was quoted in the file, so numbers are not parsed here and keep any separators or
 * signs they had. importStatement fills the fields through the setters in column order, then keeps
 * or drops the row depending on how many columns it saw.
 */
package app.ads;

import java.io.Serializable;

/**
 * One imported closing-price row. Every field starts as "", and import fills them in column order,
 * code through peRatio.
 */
public class StockRow implements Serializable, Comparable<StockRow> {
	/**
	 * Used for ordering and compared against a label literal during import to decide whether the
	 * row is kept.
	 */
	public String code = "";
	public String name = "";
	public String volume = "";
	public String trades = "";
	public String turnover = "";
	public String open = "";
	public String high = "";
	public String low = "";
	public String close = "";
	/**
	 * Stored separately from change as raw text; nothing here combines the two into a signed
	 * number.
	 */
	public String sign = "";
	public String change = "";
	public String bidPrice = "";
	public String bidVolume = "";
	public String askPrice = "";
	public String askVolume = "";
	public String peRatio = "";

	public StockRow() {
	}

	public String getChange() {
		return change;
	}

	public void setTurnover(String value) {
		turnover = value;
	}

	public void setClose(String value) {
		close = value;
	}

	public void setHigh(String value) {
		high = value;
	}

	public void setBidVolume(String value) {
		bidVolume = value;
	}

	public void setBidPrice(String value) {
		bidPrice = value;
	}

	public void setAskVolume(String value) {
		askVolume = value;
	}

	public void setAskPrice(String value) {
		askPrice = value;
	}

	public void setLow(String value) {
		low = value;
	}

	public void setVolume(String value) {
		volume = value;
	}

	public void setTrades(String value) {
		trades = value;
	}

	public void setOpen(String value) {
		open = value;
	}

	public void setPeRatio(String value) {
		peRatio = value;
	}

	public void setCode(String value) {
		code = value;
	}

	public void setName(String value) {
		name = value;
	}

	public void setSign(String value) {
		sign = value;
	}

	public void setChange(String value) {
		change = value;
	}

	/**
	 * Orders by code only, so two rows with the same code compare equal. A sorted set would keep
	 * just one of them, even though import can insert both.
	 */
	public int compareTo(StockRow other) {
		return this.code.compareTo(other.code) > 0 ? 1 : (this.code.compareTo(other.code) < 0 ? -1 : 0);
	}

	public String getTurnover() {
		return turnover;
	}

	public String getClose() {
		return close;
	}

	public String getHigh() {
		return high;
	}

	public String getBidVolume() {
		return bidVolume;
	}

	public String getBidPrice() {
		return bidPrice;
	}

	public String getAskVolume() {
		return askVolume;
	}

	public String getAskPrice() {
		return askPrice;
	}

	public String getLow() {
		return low;
	}

	public String getVolume() {
		return volume;
	}

	public String getTrades() {
		return trades;
	}

	public String getOpen() {
		return open;
	}

	public String getPeRatio() {
		return peRatio;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getSign() {
		return sign;
	}
}
