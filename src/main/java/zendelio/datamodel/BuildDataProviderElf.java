package zendelio.datamodel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.utils.elf.Elf;
import org.eclipse.cdt.utils.elf.Elf.PHdr;
import org.eclipse.cdt.utils.elf.Elf.Section;
import org.eclipse.cdt.utils.elf.Elf.Symbol;

/**
 * Reads the build's allocated sections from its .elf, each with its functions and objects. A
 * section's load address comes from the loadable segment that holds its contents.
 */
public class BuildDataProviderElf implements IBuildDataProvider {
	@Override
	public void compute(BuildData buildData) throws Exception {
		String path = buildData.getSibling("elf"); //$NON-NLS-1$
		// CDT core's re-release fails with an Error on a file that is not an ELF: check its magic first.
		try (InputStream in = new FileInputStream(path)) {
			if (!Elf.isElfHeader(in.readNBytes(4))) {
				throw new IOException("Not an ELF file: " + path); //$NON-NLS-1$
			}
		}
		try (Elf elf = new Elf(path)) {
			elf.loadSymbols();
			PHdr[] segments = elf.getPHdrs();
			Section[] sections = elf.getSections();
			Symbol[] symbols = elf.getSymtabSymbols();
			// index is the section header index that a symbol's st_shndx refers to.
			for (int index = 0; index < sections.length; index++) {
				Section section = sections[index];
				// Only sections that occupy target memory are read; sections without SHF_ALLOC,
				// such as debug info, are skipped.
				if ((section.sh_flags & Section.SHF_ALLOC) == 0) {
					continue;
				}
				IAddress load = section.sh_addr;
				// A NOBITS section such as .bss has no file image, so its load address stays its
				// run address.
				if (section.sh_type != Section.SHT_NOBITS) {
					for (PHdr segment : segments) {
						long offset = section.sh_offset - segment.p_offset;
						// The last loadable segment whose file image covers the section wins. A
						// section 0x4c bytes into a segment at p_paddr 0x08000000 loads at
						// 0x0800004c.
						if (segment.p_type == PHdr.PT_LOAD && offset >= 0 && offset < segment.p_filesz) {
							load = segment.p_paddr.add(offset);
						}
					}
				}
				MemoryItem item = new MemoryItem(section.toString(), section.sh_addr, load, section.sh_size);
				for (Symbol symbol : symbols) {
					int type = symbol.st_type();
					if (symbol.st_shndx == index && (type == Symbol.STT_FUNC || type == Symbol.STT_OBJECT)) {
						// A symbol keeps its offset from the section: 4 bytes into .data, which
						// runs at 0x20000000 and loads at 0x0800004c, gives 0x08000050.
						IAddress symbolLoad = load.add(section.sh_addr.distanceTo(symbol.st_value));
						item.getChildren().add(new MemoryItem(symbol.toString(), symbol.st_value, symbolLoad, symbol.st_size));
					}
				}
				buildData.getSections().add(item);
			}
		}
	}
}
