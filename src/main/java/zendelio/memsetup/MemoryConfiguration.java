/*
 * Holds regions in insertion order; getRegions returns the live list itself, not a copy.
 */
package zendelio.memsetup;

import java.util.ArrayList;

public class MemoryConfiguration {
	private final ArrayList<MemoryRegion> regions = new ArrayList<>();

	public void addRegion(MemoryRegion region) {
		regions.add(region);
	}

	public ArrayList<MemoryRegion> getRegions() {
		return regions;
	}
}
