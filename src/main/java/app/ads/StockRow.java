package app.ads;

import java.io.Serializable;

/**
 * One imported closing-price row. Every field starts as "", and import fills them in column order,
 * code through note.
 */
public class StockRow implements Serializable, Comparable<StockRow> {
	public String code = "";
	public String name = "";
	public String open = "";
	public String high = "";
	public String low = "";
	public String close = "";
	public String volume = "";
	public String turnover = "";
	public String change = "";
	public String ratio = "";
	public String limit = "";
	public String bid = "";
	public String ask = "";
	public String offer = "";
	public String market = "";
	public String note = "";

	public StockRow() {
	}

	public String getLimit() {
		return limit;
	}

	public void setLow(String value) {
		low = value;
	}

	public void setChange(String value) {
		change = value;
	}

	public void setVolume(String value) {
		volume = value;
	}

	public void setAsk(String value) {
		ask = value;
	}

	public void setBid(String value) {
		bid = value;
	}

	public void setMarket(String value) {
		market = value;
	}

	public void setOffer(String value) {
		offer = value;
	}

	public void setTurnover(String value) {
		turnover = value;
	}

	public void setOpen(String value) {
		open = value;
	}

	public void setHigh(String value) {
		high = value;
	}

	public void setClose(String value) {
		close = value;
	}

	public void setNote(String value) {
		note = value;
	}

	public void setCode(String value) {
		code = value;
	}

	public void setName(String value) {
		name = value;
	}

	public void setRatio(String value) {
		ratio = value;
	}

	public void setLimit(String value) {
		limit = value;
	}

	/**
	 * Orders by code alone, so two rows with the same code compare equal even when their prices
	 * differ.
	 */
	public int compareTo(StockRow other) {
		return this.code.compareTo(other.code) > 0 ? 1 : (this.code.compareTo(other.code) < 0 ? -1 : 0);
	}

	public String getLow() {
		return low;
	}

	public String getChange() {
		return change;
	}

	public String getVolume() {
		return volume;
	}

	public String getAsk() {
		return ask;
	}

	public String getBid() {
		return bid;
	}

	public String getMarket() {
		return market;
	}

	public String getOffer() {
		return offer;
	}

	public String getTurnover() {
		return turnover;
	}

	public String getOpen() {
		return open;
	}

	public String getHigh() {
		return high;
	}

	public String getClose() {
		return close;
	}

	public String getNote() {
		return note;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getRatio() {
		return ratio;
	}
}
