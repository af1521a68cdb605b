package zendelio.datamodel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.cdt.utils.Addr32;

import zendelio.memsetup.MemoryRegion;

/** Reads the memory regions from the "Memory Configuration" table of the build's GNU ld .map. */
public class BuildDataProviderMap implements IBuildDataProvider {
	@Override
	public void compute(BuildData buildData) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(buildData.getSibling("map"))); //$NON-NLS-1$
		// The rows follow the title, a blank line and the column names, and end at a blank line.
		for (int index = lines.indexOf("Memory Configuration") + 3; index > 2 && index < lines.size(); index++) { //$NON-NLS-1$
			String[] columns = lines.get(index).trim().split("\\s+"); //$NON-NLS-1$
			if (columns.length < 3) {
				break;
			}
			// *default* is ld's catch-all region and not a target memory.
			if (!columns[0].equals("*default*")) { //$NON-NLS-1$
				// Long.decode reads the hex length, e.g. 0x00005000 as 20480.
				buildData.getMemoryConfiguration().addRegion(new MemoryRegion(columns[0], new Addr32(columns[1]), Long.decode(columns[2])));
			}
		}
	}
}
