package zendelio;

import zendelio.memsetup.MemoryConfiguration;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.core.resources.IFile;

public class LdUtil {
	/**
	 * Only advances the reader to a line equal to "MEMORY" and always returns null. Read errors
	 * are swallowed and the stream is left open.
	 */
	public static MemoryConfiguration findMemory(IFile file) {
		MemoryConfiguration memConfig = null;
		if(file != null && file.exists()) {
			try {
				InputStream is = file.getContents();
				BufferedReader fileReader = new BufferedReader(new InputStreamReader(is));
				String line = ""; //$NON-NLS-1$
				line = fileReader.readLine();
				while(line != null && !line.equals("MEMORY")) { //$NON-NLS-1$
					line = fileReader.readLine();
				}
			} catch(Exception e) {
				
			}
		}
		return memConfig;
	}
}
