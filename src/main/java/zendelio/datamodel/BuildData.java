package zendelio.datamodel;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;

import zendelio.memsetup.MemoryConfiguration;
import zendelio.memsetup.MemoryRegion;

/**
 * The analysis of one build, from its .elf or .map file; both lie side by side under the same
 * base name. The providers read the memory regions and the sections, then compute() places each
 * section in the regions that hold its run or its load address.
 */
public class BuildData {
	private final IFile file;
	private long modificationStamp = IFile.NULL_STAMP;
	private final ArrayList<IBuildDataProvider> providers = new ArrayList<>();
	private final MemoryConfiguration memoryConfiguration = new MemoryConfiguration();
	private final ArrayList<MemoryItem> sections = new ArrayList<>();
	private final ArrayList<MemoryItem> dataModel = new ArrayList<>();

	public BuildData(IFile file) {
		this.file = file;
	}

	public void addProvider(IBuildDataProvider provider) {
		providers.add(provider);
	}

	public void compute() throws Exception {
		// The stamp is taken before the providers read the files, so a rewrite during compute()
		// still leaves isEqual() false.
		modificationStamp = file.getModificationStamp();
		// All providers run before placement, so their order does not matter. The first one that
		// throws ends compute() with no region built.
		for (IBuildDataProvider provider : providers) {
			provider.compute(this);
		}
		for (MemoryRegion region : memoryConfiguration.getRegions()) {
			MemoryItem item = new MemoryItem(region.getName(), region.getAddress(), null, region.getSize());
			for (MemoryItem section : sections) {
				// A section goes into every region that holds its run or its load address, so an
				// initialised section such as .data lies in both FLASH and RAM and counts in both.
				if (item.contains(section.getAddress()) || item.contains(section.getLoadAddress())) {
					item.getChildren().add(section);
				}
			}
			dataModel.add(item);
		}
	}

	/** True for the same file, unchanged since compute(). */
	public boolean isEqual(IFile other) {
		return file.equals(other) && modificationStamp == other.getModificationStamp();
	}

	public IFile getFile() {
		return file;
	}

	/** The file system path of the build's file with the given extension. */
	public String getSibling(String extension) {
		// For example, Debug/analysis.map with "elf" gives the location of Debug/analysis.elf.
		return file.getLocation().removeFileExtension().addFileExtension(extension).toOSString();
	}

	public String getFullBuildId() {
		// This is the workspace path of the file, e.g. /analysis/Debug/analysis.map.
		return file.getFullPath().toString();
	}

	public MemoryConfiguration getMemoryConfiguration() {
		return memoryConfiguration;
	}

	public ArrayList<MemoryItem> getSections() {
		return sections;
	}

	/** The memory regions, each holding its sections, which hold their symbols. */
	public ArrayList<MemoryItem> getDataModel() {
		return dataModel;
	}
}
