package zendelio.datamodel;

import java.util.ArrayList;

import org.eclipse.cdt.core.IAddress;

/**
 * A memory region, section or symbol of an analysed build, with the items that lie in it. A
 * region has no load address; a section or symbol that is not loaded has its run address as load
 * address.
 */
public class MemoryItem {
	private final String name;
	private final IAddress address;
	private final IAddress loadAddress;
	private final long size;
	private final ArrayList<MemoryItem> children = new ArrayList<>();

	public MemoryItem(String name, IAddress address, IAddress loadAddress, long size) {
		this.name = name;
		this.address = address;
		this.loadAddress = loadAddress;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public IAddress getAddress() {
		return address;
	}

	public IAddress getLoadAddress() {
		return loadAddress;
	}

	public long getSize() {
		return size;
	}

	public ArrayList<MemoryItem> getChildren() {
		return children;
	}

	/** The bytes of the items in this one. */
	public long getUsed() {
		return children.stream().mapToLong(MemoryItem::getSize).sum();
	}

	boolean contains(IAddress other) {
		long offset = other.getValue().longValue() - address.getValue().longValue();
		return offset >= 0 && offset < size;
	}
}
