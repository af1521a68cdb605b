/*
 * Checks the analysis model on a fixture project named "analysis": compute builds a BuildData from
 * the ELF and map providers and the tests check the regions, the sections placed in them and their
 * symbols. Other tests cover failing input, change detection through isEqual, reading a linker
 * script's MEMORY block, and storing a script and a memory configuration in project preferences.
 * All tests share one project; the test that rewrites its ELF puts the fixture back at the end.
 */
package zendelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.cdt.utils.Addr32;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendelio.datamodel.BuildData;
import zendelio.datamodel.BuildDataProviderElf;
import zendelio.datamodel.BuildDataProviderMap;
import zendelio.datamodel.MemoryItem;
import zendelio.memsetup.MemoryConfiguration;
import zendelio.memsetup.MemoryRegion;

public class AnalysisTest {
	private static IProject project;

	@BeforeAll
	static void setUp() throws Exception {
		project = Fixture.project("analysis");
	}

	/**
	 * Providers run in add order: the ELF adds sections and the map adds regions, and only
	 * afterward does compute place the sections in the regions.
	 */
	private static BuildData compute(IFile file) throws Exception {
		BuildData buildData = new BuildData(file);
		buildData.addProvider(new BuildDataProviderElf());
		buildData.addProvider(new BuildDataProviderMap());
		buildData.compute();
		return buildData;
	}

	private static List<String> names(List<MemoryItem> items) {
		return items.stream().map(MemoryItem::getName).collect(Collectors.toList());
	}

	private static List<String> regions(MemoryConfiguration memConfig) {
		return memConfig.getRegions().stream().map(r -> r.getName() + " " + r.getAddress().toHexAddressString() + " " + r.getSize()).collect(Collectors.toList());
	}

	@Test
	void computePlacesSectionsAndSymbolsInRegions() throws Exception {
		// Choosing the .map still reads the .elf beside it, since both paths come from getSibling;
		// the build id is the workspace path of the chosen file.
		BuildData buildData = compute(project.getFile("Debug/analysis.map"));
		assertEquals("/analysis/Debug/analysis.map", buildData.getFullBuildId());
		List<MemoryItem> regions = buildData.getDataModel();
		assertEquals(List.of("FLASH", "RAM"), names(regions));
		MemoryItem flash = regions.get(0);
		MemoryItem ram = regions.get(1);
		// FLASH: .isr_vector 8 + .text 0x44 + the load image of .data 4; RAM: .data 4 + .bss 0x40.
		assertEquals(65536, flash.getSize());
		assertEquals(80, flash.getUsed());
		assertEquals(20480, ram.getSize());
		assertEquals(68, ram.getUsed());
		// .data sits in both regions: its run address lies in RAM and its load address in FLASH.
		assertEquals(List.of(".isr_vector", ".text", ".data"), names(flash.getChildren()));
		assertEquals(List.of(".data", ".bss"), names(ram.getChildren()));
		// The load image follows .isr_vector and .text: 0x08000000 + 8 + 0x44 = 0x0800004c.
		assertEquals("0x0800004c", ram.getChildren().get(0).getLoadAddress().toHexAddressString());
		MemoryItem buffer = ram.getChildren().get(1).getChildren().get(0);
		assertEquals("buffer 0x20000004 64", buffer.getName() + " " + buffer.getAddress().toHexAddressString() + " " + buffer.getSize());
	}

	@Test
	void computeFailsOnBadFilesAndIsEqualEndsWithARewrite() throws Exception {
		IFile elf = project.getFile("Debug/analysis.elf");
		BuildData buildData = compute(elf);
		assertTrue(buildData.isEqual(elf));
		// Writing C source over the ELF changes its modification stamp, so isEqual turns false,
		// and the ELF magic check makes compute throw.
		Fixture.copy("fw.c", elf);
		assertFalse(buildData.isEqual(elf));
		assertThrows(Exception.class, () -> compute(elf));
		IFile lone = project.getFile("Debug/lone.elf");
		Fixture.copy("fw.elf", lone);
		// lone.elf has no .map beside it, so reading the map fails.
		assertThrows(Exception.class, () -> compute(lone));
		// Puts the fixture back so the shared project stays valid for the other tests.
		Fixture.copy("fw.elf", elf);
	}

	@Test
	void ldUtilReadsTheMemoryBlock() {
		assertEquals(List.of("FLASH 0x08000000 65536", "RAM 0x20000000 20480"), regions(LdUtil.findMemory(project.getFile("fw.ld"))));
	}

	@Test
	void prefsHelperKeepsScriptAndMemoryApart() {
		MemoryConfiguration memConfig = new MemoryConfiguration();
		memConfig.addRegion(new MemoryRegion("RAM", new Addr32(0x20000000L), 20480));
		// Script name and memory configuration are stored apart for the "Debug" configuration, and
		// each must read back unchanged.
		PrefsHelper.assignLinkerScript(project, "Debug", "fw.ld");
		PrefsHelper.saveMemoryConfiguration(project, "Debug", memConfig);
		assertEquals("fw.ld", PrefsHelper.getLinkerScript(project, "Debug"));
		assertEquals(List.of("RAM 0x20000000 20480"), regions(PrefsHelper.loadMemoryConfiguration(project, "Debug")));
	}
}
