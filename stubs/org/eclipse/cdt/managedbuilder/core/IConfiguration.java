package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

/** Stand-in for CDT's managed build, which no registry serves: see ManagedBuildManager. */
public interface IConfiguration {
	String getName();

	IResource getOwner();
}
