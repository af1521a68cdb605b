package zendelio;

import zendelio.memsetup.MemoryConfiguration;
import zendelio.memsetup.MemoryRegion;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.utils.Addr32;

import org.eclipse.core.resources.IFile;

public class LdUtil {
	private static final Pattern REGION = Pattern.compile("\\s*(\\w+)\\s*(\\(.*\\))?\\s*:\\s*ORIGIN\\s*=\\s*(\\w+)\\s*,\\s*LENGTH\\s*=\\s*(\\w+?)([KM]?)\\s*"); //$NON-NLS-1$

	/**
	 * Returns the regions of the linker script's MEMORY block, which starts at a line equal to
	 * "MEMORY", such as "FLASH (rx) : ORIGIN = 0x08000000, LENGTH = 64K". Returns null when the
	 * script has no such block or cannot be read.
	 */
	public static MemoryConfiguration findMemory(IFile file) {
		MemoryConfiguration memConfig = null;
		if(file != null && file.exists()) {
			try(InputStream is = file.getContents();
				BufferedReader fileReader = new BufferedReader(new InputStreamReader(is))) {
				String line = fileReader.readLine();
				while(line != null && !line.equals("MEMORY")) { //$NON-NLS-1$
					line = fileReader.readLine();
				}
				while(line != null && !line.trim().equals("}")) { //$NON-NLS-1$
					Matcher region = REGION.matcher(line);
					if(region.matches()) {
						if(memConfig == null) {
							memConfig = new MemoryConfiguration();
						}
						long size = Long.decode(region.group(4)) << (region.group(5).isEmpty() ? 0 : region.group(5).equals("K") ? 10 : 20); //$NON-NLS-1$
						memConfig.addRegion(new MemoryRegion(region.group(1), new Addr32(region.group(3)), size));
					}
					line = fileReader.readLine();
				}
			} catch(Exception e) {
				
			}
		}
		return memConfig;
	}
}
