package com.st.stm32cube.ide.common.utils;

import org.eclipse.swt.widgets.Display;

/** Stand-in for the vendor's thread helper, which no registry serves. */
public class ThreadHelper {
	public static void runInUiThreadAsync(Runnable runnable) {
		Display.getDefault().asyncExec(runnable);
	}

	public static void runInBackground(Runnable runnable) {
		new Thread(runnable).start();
	}
}
