package com.st.stm32cube.ide.mcu.analytics.core;

/** Plain stand-in for the vendor's analytics service: it records and sends nothing. */
public class MCUAnalytics {
	public static void registerEvent(Object context, String event) {
	}
}
