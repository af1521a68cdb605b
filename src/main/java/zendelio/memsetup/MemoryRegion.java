package zendelio.memsetup;

import org.eclipse.cdt.core.IAddress;

/** A named memory region of the target, as a linker script or a map file declares it. */
public class MemoryRegion {
	private final String name;
	private final IAddress address;
	/**
	 * The size is a length in bytes; the last address is address + size - 1.
	 */
	private final long size;

	public MemoryRegion(String name, IAddress address, long size) {
		this.name = name;
		this.address = address;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public IAddress getAddress() {
		return address;
	}

	public long getSize() {
		return size;
	}
}
