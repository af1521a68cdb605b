package org.eclipse.cdt.managedbuilder.macros;

/** Stand-in for CDT's managed build, which no registry serves: see ManagedBuildManager. */
public interface IBuildMacroProvider {
	int CONTEXT_CONFIGURATION = 3;

	String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, int contextType, Object contextData) throws BuildMacroException;
}
