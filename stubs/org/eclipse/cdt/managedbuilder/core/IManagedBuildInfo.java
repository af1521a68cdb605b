package org.eclipse.cdt.managedbuilder.core;

/** Stand-in for CDT's managed build, which no registry serves: see ManagedBuildManager. */
public interface IManagedBuildInfo {
	IConfiguration getDefaultConfiguration();
}
