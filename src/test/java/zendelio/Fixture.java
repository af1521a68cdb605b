/*
 * Creates workspace projects from the /fw resources: a Debug folder, an empty .cproject, which is
 * enough for getBuildInfo to report build info, the linker script, and the firmware ELF and map
 * renamed after the project. copy overwrites an existing file or creates it, so tests can swap
 * contents and restore them.
 */
package zendelio;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/** A C project whose Debug build is the firmware fixture (src/test/resources/fw). */
final class Fixture {
	static IProject project(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		project.getFolder("Debug").create(true, true, null);
		project.getFile(".cproject").create(new ByteArrayInputStream(new byte[0]), true, null);
		copy("fw.ld", project.getFile("fw.ld"));
		copy("fw.elf", project.getFile("Debug/" + name + ".elf"));
		copy("fw.map", project.getFile("Debug/" + name + ".map"));
		return project;
	}

	static void copy(String fixture, IFile file) throws Exception {
		if (file.exists()) {
			file.setContents(Fixture.class.getResourceAsStream("/fw/" + fixture), true, false, null);
		} else {
			file.create(Fixture.class.getResourceAsStream("/fw/" + fixture), true, null);
		}
	}
}
