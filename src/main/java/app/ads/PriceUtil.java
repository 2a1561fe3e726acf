/*
 * Static helpers and shared tables for price ticks, stored settings and a daily closing-price
 * import. tickSizes drives both tick lookups, which buildTickOffsets combines into the tickOffsets
 * table. The two load methods refill the rule tables from a SysLovDao, and the setting helpers
 * read and write Setting rows through a SysDataDao. importStatement parses quoted CSV lines into
 * StockRow objects and replaces the stored rows in one transaction. The tables are static, so each
 * rebuild changes what every caller sees, and most methods catch their own exceptions instead of
 * throwing.
 */
package app.ads;

import android.widget.Button;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PriceUtil {
	public static String lastCloseDateKey = "LAST_CLOSE_DATE";
	public static String minimalFeeKey = "DEFAULT_MINIMAL_FEE";
	public static String dailyLimitPercentKey = "DEFAULT_DAILYLIMIT_PERCENT";
	public static String defaultMinimalFee = "20";
	public static String defaultRatePercent = "10%";
	public static String roundHalfUpMode = "ROUND_HALF_UP";
	public static String roundMethodKey = "ROUND_METHOD";
	/**
	 * Maps a step count from -10 to 10 to the cumulative price change for that many ticks; key 0
	 * is 0.0. It is rebuilt for one base price at a time by buildTickOffsets.
	 */
	public static Hashtable<Integer, Double> tickOffsets = new Hashtable<Integer, Double>();
	/**
	 * Keyed 0..n-1 in the order the DAO returned the rules, so the key is a position, not a rule
	 * id.
	 */
	public static Hashtable<Integer, UpdownRule> updownDiscounts = new Hashtable<Integer, UpdownRule>();
	public static Hashtable<Integer, UpdownRule> updownMethods = new Hashtable<Integer, UpdownRule>();
	/**
	 * Each row is {threshold, tick}, in ascending threshold order. The lookups scan from the last
	 * row back and stop at the first match, so the highest passing threshold wins: a price of 75
	 * matches the "50" row and gets a tick of 0.1.
	 */
	public static String[][] tickSizes = new String[][] {
		{"0.01", "0.01"},
		{"10", "0.05"},
		{"50", "0.1"},
		{"100", "0.5"},
		{"500", "1"},
		{"1000", "5"}
	};
	public static DecimalFormat integerFormat = new DecimalFormat("#,##0");
	public static DecimalFormat oneDecimalFormat = new DecimalFormat("#,##0.0");
	public static DecimalFormat twoDecimalFormat = new DecimalFormat("#,##0.00");

	/**
	 * Uses a strict comparison, so a price exactly on a threshold takes the tick of the row below
	 * it: 50 gives 0.05 from the "10" row. A price of 0.01 or less matches no row and returns 0.0.
	 */
	public static double lookupTickBelow(double price) {
		double result = 0.0;
		try {
			for (int i = tickSizes.length - 1; i >= 0; i--) {
				double threshold = Double.parseDouble(tickSizes[i][0]);
				if (price > threshold) {
					result = Double.parseDouble(tickSizes[i][1]);
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Inclusive comparison, so 50 gives 0.1 and 10 gives 0.05. Only prices below 0.01 match no
	 * row, and they return 0.0.
	 */
	public static double lookupTickAtOrAbove(double price) {
		double result = 0.0;
		try {
			for (int i = tickSizes.length - 1; i >= 0; i--) {
				double threshold = Double.parseDouble(tickSizes[i][0]);
				if (price >= threshold) {
					result = Double.parseDouble(tickSizes[i][1]);
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Three tiers: 500 and up gives 0, 100 up to but not including 500 gives 1, and everything
	 * lower, including zero and negatives, gives 2.
	 */
	public static int tierIndexFor(double price) {
		if (price >= 500)
			return 0;
		if (price >= 100)
			return 1;
		return 2;
	}

	/**
	 * Clears the table before querying, so a DAO failure leaves it empty or holding only the rules
	 * added before the exception.
	 */
	public static void loadUpdownDiscounts(SysLovDao dao) {
		try {
			updownDiscounts.clear();
			List<UpdownRule> discounts = dao.findByType("UPDOWN_DISCOUNT");
			for (int i = 0; i < discounts.size(); i++) {
				UpdownRule rule = discounts.get(i);
				// Using the current size as the key gives consecutive keys 0, 1, 2 and so on, in
				// list order.
				updownDiscounts.put(updownDiscounts.size(), rule);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only key and value are set; extra keeps its default "".
	 */
	public static Setting newSetting(String key, String value) {
		Setting setting = new Setting();
		setting.key = key;
		setting.value = value;
		return setting;
	}

	/**
	 * Same clear-then-fill pattern as loadUpdownDiscounts, with the same result if the DAO fails.
	 */
	public static void loadUpdownMethods(SysLovDao dao) {
		try {
			updownMethods.clear();
			List<UpdownRule> methods = dao.findByType("UPDOWN_METHOD");
			for (int i = 0; i < methods.size(); i++) {
				UpdownRule rule = methods.get(i);
				updownMethods.put(updownMethods.size(), rule);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Cumulative price offsets for ten ticks up (positive keys) and down (negative keys)
	public static void buildTickOffsets(double price) {
		try {
			tickOffsets.clear();
			tickOffsets.put(0, 0.0);
			double upPrice = price;
			double downPrice = price;
			double upOffset = 0.0;
			double downOffset = 0.0;
			// Up steps use the at-or-above tick and down steps the strictly-below tick, so a price
			// on a threshold moves by the larger step going up. From 10, key 1 is +0.05 and key -1
			// is -0.01. Once the down price reaches 0.01 its tick is 0, so further negative keys
			// repeat the same offset.
			for (int i = 1; i <= 10; i++) {
				double upTick = lookupTickAtOrAbove(upPrice);
				double downTick = lookupTickBelow(downPrice);
				// Running prices stay at two decimals, so 49.95 + 0.05 lands on 50 and takes its tick.
				upPrice = Math.round((upPrice + upTick) * 100) / 100.0;
				downPrice = Math.round((downPrice - downTick) * 100) / 100.0;
				upOffset += upTick;
				downOffset += downTick;
				// Rounding the running sums to two decimals removes floating-point drift, so ten
				// steps of 0.1 store 1.0 and not 0.9999999999999999.
				tickOffsets.put(i, Math.round(upOffset * 100) / 100.0);
				tickOffsets.put(-i, Math.round(-downOffset * 100) / 100.0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the text to show after a keypress: candidate if the new text is accepted, otherwise
	 * previousText unchanged. Example with maxFractionDigits 2: from "12.3", the candidate "12.34"
	 * gives 5 - 2 = 3, which is not over 3, so it is kept; "12.345" gives 4 and is rejected. Any
	 * exception, such as a null argument, returns "".
	 */
	public static String filterInput(String previousText, String key, String candidate, int maxIntegerDigits, int maxFractionDigits) {
		try {
			if (previousText.indexOf(".") >= 0) {
				// A second decimal point is always refused once the text has one.
				if (key.equals(".")) {
					return previousText;
				}
				int dotIndex = candidate.indexOf(".");
				if ((dotIndex > maxIntegerDigits)
						|| ((candidate.length() - dotIndex) > (maxFractionDigits + 1))) {
					return previousText;
				}
			} else if (key.equals(".")) {
				// Typing "." on blank text becomes "0."; on non-blank text without a dot it falls
				// through and the candidate is accepted.
				if (previousText.trim().length() == 0) {
					return "0.";
				}
			} else if (candidate.length() > maxIntegerDigits) {
				return previousText;
			}
			return candidate;
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * The fallback is used only when no record exists. If the lookup throws, the method returns ""
	 * and not the fallback.
	 */
	public static String getSettingValue(SysDataDao dao, String key, String fallback) {
		try {
			Setting setting = dao.findById(key);
			return setting != null ? setting.getValue() : fallback;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Shows the stored value, or the fallback when no record exists. If the lookup throws, the
	 * button text is left unchanged.
	 */
	public static void setSettingText(SysDataDao dao, Button button, String key, String fallback) {
		try {
			Setting setting = dao.findById(key);
			if (setting == null) {
				button.setText(fallback);
			} else {
				button.setText(setting.getValue());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Expects csv keys to be Integer 0..size-1 in line order; a missing key makes toString throw,
	 * and the outer catch then drops the whole import before the database is touched.
	 */
	public static void importStatement(SysDataDao dao, StockCloseDao stockDao, Hashtable csv) {
		try {
			Hashtable duplicates = new Hashtable();
			List<StockRow> stocks = new ArrayList<StockRow>();
			for (int i = 0; i < csv.size(); i++) {
				String line = csv.get(i).toString();
				// A line containing this marker also carries the report date. Each match is saved
				// as LAST_CLOSE_DATE, so the last match found wins.
				if (line.indexOf("\u5927\u76e4\u7d71\u8a08\u8cc7\u8a0a") >= 0) {
					try {
						Pattern pattern = Pattern.compile("\"(.*?)\u5e74(.*?)\u6708(.*?)\u65e5", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
						Matcher matcher = pattern.matcher(line);
						while (matcher.find()) {
							int year = AdHelper.parseInteger(matcher.group(1).trim());
							int month = AdHelper.parseInteger(matcher.group(2).trim());
							int day = AdHelper.parseInteger(matcher.group(3).trim());
							Setting setting = new Setting();
							setting.key = lastCloseDateKey;
							// ROC calendar year to Gregorian year
							setting.value = String.format("%04d-%02d-%02d", new Object[] {
								year + 1911,
								month,
								day
							});
							dao.save(setting);
						}
					} catch (Exception ex) {
						ex.getMessage();
					}
				}
				// Every line, the date line included, is then split into its double-quoted fields.
				// The counter runs past 15, but fields beyond index 15 are read and ignored.
				Pattern pattern = Pattern.compile("\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
				Matcher matcher = pattern.matcher(line);
				StockRow stock = new StockRow();
				int fieldIndex = 0;
				boolean ok = true;
				while (matcher.find()) {
					String token = matcher.group(1).trim();
					try {
						switch (fieldIndex) {
							case 0:
								stock.setCode(token);
								break;
							case 1:
								stock.setName(token);
								break;
							case 2:
								stock.setVolume(token);
								break;
							case 3:
								stock.setTrades(token);
								break;
							case 4:
								stock.setTurnover(token);
								break;
							case 5:
								stock.setOpen(token);
								break;
							case 6:
								stock.setHigh(token);
								break;
							case 7:
								stock.setLow(token);
								break;
							case 8:
								stock.setClose(token);
								break;
							case 9:
								stock.setSign(token);
								break;
							case 10:
								stock.setChange(token);
								break;
							case 11:
								stock.setBidPrice(token);
								break;
							case 12:
								stock.setBidVolume(token);
								break;
							case 13:
								stock.setAskPrice(token);
								break;
							case 14:
								stock.setAskVolume(token);
								break;
							case 15:
								stock.setPeRatio(token);
								break;
						}
					} catch (Exception ex) {
						// A setter failure marks the row bad, but the remaining fields are still
						// counted.
						ok = false;
					}
					fieldIndex++;
				}
				// A row is kept only if it has at least 16 quoted fields, no setter failed, and
				// its code differs from the literal label text. Lines with fewer fields, such as
				// the date line, are dropped here.
				if (fieldIndex >= 16 && ok == true && !stock.getCode().equals("\u8b49\u5238\u4ee3\u865f")) {
					// duplicates only records codes; every row that passes the checks is added to
					// stocks, so a code that appears twice is inserted twice.
					AdHelper.putIfAbsent(duplicates, stock.getCode(), "");
					stocks.add(stock);
				}
			}
			try {
				stockDao.db.beginTransaction();
				// Old rows are deleted only when at least one row was parsed, so a file with no
				// usable rows leaves the stored data as it was. The delete and the inserts share
				// one transaction.
				if (stocks.size() > 0) {
					stockDao.deleteAll();
					for (StockRow stock : stocks) {
						stockDao.insert(stock);
					}
				}
				// Reached only if every insert succeeded; on an exception this line is skipped,
				// and endTransaction in finally still closes the transaction.
				stockDao.db.setTransactionSuccessful();
			} catch (Exception ex) {
				ex.getMessage();
			} finally {
				stockDao.db.endTransaction();
			}
		} catch (Exception ex) {
			ex.getMessage();
		}
	}

	/**
	 * Updates the record or creates it when missing, and on every save overwrites extra with the
	 * result of AdHelper.formatDate("-").
	 */
	public static void updateSetting(SysDataDao dao, String key, String value) {
		try {
			Setting setting = dao.findById(key);
			if (setting == null) {
				setting = new Setting();
				setting.setKey(key);
			}
			setting.setValue(value);
			setting.setExtra(AdHelper.formatDate("-"));
			dao.save(setting);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
