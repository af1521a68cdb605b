/*
 * Keeps build-analyzer settings in the project preference scope, keyed by build id: the linker
 * script under the id itself and the memory layout under the id plus ".memory".
 * saveMemoryConfiguration encodes regions as name:hex address:size entries joined by semicolons,
 * and loadMemoryConfiguration splits that text back into regions. With a null project, writes do
 * nothing and reads return an empty string or null.
 */
package zendelio;

import zendelio.memsetup.MemoryConfiguration;
import zendelio.memsetup.MemoryRegion;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;

public class PrefsHelper {
	private static final String MEMORY_KEY_SUFFIX = ".memory"; //$NON-NLS-1$

	/**
	 * Only puts the value and does not flush the node, unlike saveMemoryConfiguration.
	 */
	public static void assignLinkerScript(IProject project, String buildId, String script) {
		if(project != null)	{
			IScopeContext projectScope = new ProjectScope(project);
			IEclipsePreferences node = projectScope.getNode("com.st.stm32cube.ide.mcu.buildanalyzer.ui"); //$NON-NLS-1$
			if(node != null) {
				node.put(buildId, script);
			}
		}		
	}

	public static String getLinkerScript(IProject project, String buildId) {
		String script = ""; //$NON-NLS-1$
		if(project != null) {
			IScopeContext projectScope = new ProjectScope(project);
			IEclipsePreferences node = projectScope.getNode("com.st.stm32cube.ide.mcu.buildanalyzer.ui"); //$NON-NLS-1$
			if(node != null) {
				script = node.get(buildId, ""); //$NON-NLS-1$
			}
		}
		return script;
	}

	public static String getMemPrefs(IProject project, String buildId) {
		String pref = ""; //$NON-NLS-1$
		if(project != null) {
			IScopeContext projectScope = new ProjectScope(project);
			IEclipsePreferences node = projectScope.getNode("com.st.stm32cube.ide.mcu.buildanalyzer.ui"); //$NON-NLS-1$
			if(node != null) {
				pref = node.get(buildId + MEMORY_KEY_SUFFIX, ""); //$NON-NLS-1$
			}
		}
		return pref;
	}

	public static void saveMemoryConfiguration(IProject project, String buildId, MemoryConfiguration memConfig) {
		if(project != null && memConfig != null) {
			IScopeContext projectScope = new ProjectScope(project);
			IEclipsePreferences node = projectScope.getNode("com.st.stm32cube.ide.mcu.buildanalyzer.ui"); //$NON-NLS-1$
			if(node != null) {
				// Create string from memory configuration

				String regionsStr = ""; //$NON-NLS-1$
				ArrayList<MemoryRegion> regs = memConfig.getRegions();
				for(Iterator<MemoryRegion> it = regs.iterator(); it.hasNext();) {
					MemoryRegion reg = it.next();
					String regName = reg.getName();
					IAddress regAddress = reg.getAddress();
					long regSize = reg.getSize();
					// Regions without a name or address are left out. For example, a 65536-byte
					// FLASH region followed by a 20480-byte RAM region encodes as
					// FLASH:addr:65536;RAM:addr:20480, with addr in the address's hex form.
					if(regName != null && !regName.isEmpty() && regAddress != null) {
						if(!regionsStr.isEmpty()) {
							regionsStr += ";"; //$NON-NLS-1$
						}
						regionsStr += regName + ":" + regAddress.toHexAddressString() + ":" + regSize; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					}
				}
				node.put(buildId + MEMORY_KEY_SUFFIX, regionsStr);
				try {
					// Flush errors are ignored; the put above is not undone.
					node.flush();
				}
				catch(Exception e) {

				}
			}
		}
	}

	public static MemoryConfiguration loadMemoryConfiguration(IProject project, String buildId) {
		MemoryConfiguration memConfig = null;
		String memPrefs = getMemPrefs(project, buildId);
		if(memPrefs != null && !memPrefs.isEmpty()) {
			String[] regions = memPrefs.split(";"); //$NON-NLS-1$

			for(String region: regions) {
				String[] regionData = region.split(":"); //$NON-NLS-1$
				// Entries that do not split into exactly three fields are skipped.
				if(3 == regionData.length) {	
					try {
						if(memConfig == null) {
							memConfig = new MemoryConfiguration();
						}
						memConfig.addRegion(new MemoryRegion(regionData[0], new Addr32(regionData[1]), Long.parseLong(regionData[2])));
					}
					catch(Exception e) {
						// One unparsable address or size discards the whole configuration,
						// including regions already read.
						return null;
					}
				}
			}
		}
		return memConfig;
	}
}
