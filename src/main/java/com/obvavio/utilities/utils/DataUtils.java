package com.obvavio.utilities.utils;

import java.text.DecimalFormat;

/**
 * Utilities class to process certain data elements
 *
 */
public class DataUtils {
	/**
	 * Keeps at most two decimals and drops trailing zeros: 10.0 gives "10" and 3.14159 gives
	 * "3.14".
	 */
	public static String DoubleDecimalAsNeeded(Double d) {
		return new DecimalFormat("#.##").format(d);
	}
}
