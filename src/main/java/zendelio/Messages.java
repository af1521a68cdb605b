/*
 * Fills each public static string from the zendelio.messages bundle when the class loads, matching
 * field names to keys.
 */
package zendelio;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "zendelio.messages"; //$NON-NLS-1$
	public static String ElfAnalyzerView_MemoryDetails;
	public static String ElfAnalyzerView_IGNORE_SELECTION_CHANGED;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
