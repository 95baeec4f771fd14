/*
 * Names the two buses, CAN1 and KLINE1, that byte-trace calls are keyed by.
 */
package de.daldazo.framework.trace;

import de.daldazo.framework.utils.FrameworkUtils;

public enum BusName {
	CAN1, KLINE1;

	public static String valuesString() {
		return FrameworkUtils.mkString(BusName.values(), "{", ", ", "}");
	}
}
