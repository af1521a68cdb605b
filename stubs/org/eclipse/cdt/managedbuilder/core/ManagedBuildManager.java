/*
 * Plain stand-in for CDT's managed build, which no registry serves. A project holding a .cproject
 * file has build info; its default configuration is "Debug", built into <project>/Debug as
 * <project name>.elf. The macro provider substitutes ${PWD}, ${BuildArtifactFilePrefix} and
 * ${BuildArtifactFileName} for such a configuration and throws for any other macro.
 */
package org.eclipse.cdt.managedbuilder.core;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ManagedBuildManager {
	private static final Pattern MACRO = Pattern.compile("\\$\\{(\\w+)\\}"); //$NON-NLS-1$

	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		IProject project = resource.getProject();
		if (!project.getFile(".cproject").exists()) { //$NON-NLS-1$
			return null;
		}
		IConfiguration debug = new IConfiguration() {
			@Override
			public String getName() {
				return "Debug"; //$NON-NLS-1$
			}

			@Override
			public IResource getOwner() {
				return project;
			}
		};
		return () -> debug;
	}

	public static IBuildMacroProvider getBuildMacroProvider() {
		// This ignores nonexistentMacrosValue and always throws on an unknown macro; CDT throws
		// only when that value is null, and otherwise substitutes it.
		return (value, nonexistentMacrosValue, listDelimiter, contextType, contextData) -> {
			IConfiguration configuration = (IConfiguration) contextData;
			IResource owner = configuration.getOwner();
			Map<String, String> macros = Map.of("PWD", owner.getLocation().append(configuration.getName()).toOSString(), //$NON-NLS-1$
					"BuildArtifactFilePrefix", "", "BuildArtifactFileName", owner.getName() + ".elf"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			StringBuilder resolved = new StringBuilder();
			Matcher macro = MACRO.matcher(value);
			while (macro.find()) {
				String replacement = macros.get(macro.group(1));
				if (replacement == null) {
					throw new BuildMacroException(new Status(IStatus.ERROR, "org.eclipse.cdt.managedbuilder.core", "Unknown macro " + macro.group())); //$NON-NLS-1$ //$NON-NLS-2$
				}
				macro.appendReplacement(resolved, Matcher.quoteReplacement(replacement));
			}
			return macro.appendTail(resolved).toString();
		};
	}
}
