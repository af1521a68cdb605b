package zendelio.datamodel;

import java.util.ArrayList;

import org.eclipse.cdt.core.IAddress;

import zendelio.memsetup.MemoryRegion;

/**
 * A memory region, section or symbol of an analysed build, with the items that lie in it. A
 * region has no load address; a section or symbol that is not loaded has its run address as load
 * address.
 */
public class MemoryItem extends MemoryRegion {
	private final IAddress loadAddress;
	private final ArrayList<MemoryItem> children = new ArrayList<>();

	public MemoryItem(String name, IAddress address, IAddress loadAddress, long size) {
		super(name, address, size);
		this.loadAddress = loadAddress;
	}

	public IAddress getLoadAddress() {
		return loadAddress;
	}

	public ArrayList<MemoryItem> getChildren() {
		return children;
	}

	/** The bytes of the items in this one. */
	public long getUsed() {
		// This sums direct children only. FLASH holding .isr_vector 8, .text 0x44 and .data 4 uses
		// 80.
		return children.stream().mapToLong(MemoryItem::getSize).sum();
	}

	boolean contains(IAddress other) {
		long offset = other.getValue().longValue() - getAddress().getValue().longValue();
		// The range is half-open: size 0x5000 at 0x20000000 holds 0x20004fff but not 0x20005000.
		return offset >= 0 && offset < getSize();
	}
}
