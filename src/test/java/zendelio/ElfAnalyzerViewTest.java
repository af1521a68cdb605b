/*
 * Drives the open view in a running workbench, using fixture project "fw" and a project "plain"
 * that has no .cproject and holds a broken ELF. setUp opens the view and finds its widgets by
 * walking the shell: the regions table, the details tree and the path label above them. Tests feed
 * selections straight into selectionChanged, then pump the display until the label and table show
 * the expected build, since the view's updates arrive as posted work. The test that closes the
 * view runs last because it disposes the widgets the others share.
 */
package zendelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.st.stm32cube.ide.mcu.buildanalyzer.MemDetailsComposite;
import com.st.stm32cube.ide.mcu.buildanalyzer.MemUsageComposite;

import zendelio.ElfAnalyzerView.ByteFormatter;
import zendelio.ElfAnalyzerView.ByteFormatter.ShowState;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ElfAnalyzerViewTest {
	private static final String ELF = "/fw/Debug/fw.elf";
	private static final String MAP = "/fw/Debug/fw.map";
	private static IProject project;
	private static IProject plain;
	private static IFile elf;
	private static IFile map;
	private static IWorkbenchPage page;
	private static ElfAnalyzerView view;
	private static Table table;
	private static Tree tree;
	private static Label path;

	@BeforeAll
	static void setUp() throws Exception {
		project = Fixture.project("fw");
		elf = project.getFile("Debug/fw.elf");
		map = project.getFile("Debug/fw.map");
		plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
		plain.create(null);
		plain.open(null);
		// Ten bytes of text fail the ELF magic check, which gives the broken-file case.
		plain.getFile("broken.elf").create(new ByteArrayInputStream("not an ELF".getBytes()), true, null);
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		view = (ElfAnalyzerView) page.showView("zendelio.ElfAnalyzerView");
		Composite shell = page.getWorkbenchWindow().getShell();
		table = find(find(shell, MemUsageComposite.class), Table.class);
		tree = find(find(shell, MemDetailsComposite.class), Tree.class);
		// From the table up: its MemUsageComposite, then the tab folder, then the container whose
		// first child is the path label; any change in that nesting breaks this lookup.
		path = (Label) table.getParent().getParent().getParent().getChildren()[0];
	}

	private static <T> T find(Composite parent, Class<T> type) {
		for (Control child : parent.getChildren()) {
			// Depth-first in child order, returning the first match, or null when no descendant
			// has the type.
			T found = type.isInstance(child) ? type.cast(child) : child instanceof Composite ? find((Composite) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Pumps the display until done or the time-out; an error in the view's posted work fails the test. */
	private static boolean pump(BooleanSupplier done, long millis) throws InterruptedException {
		Display display = Display.getCurrent();
		// Rethrowing makes an exception in a dispatched runnable leave readAndDispatch and fail
		// the test instead of being only logged.
		display.setRuntimeExceptionHandler(e -> {
			throw e;
		});
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before the clock, so a met condition returns at once; sleeping
		// when no event is pending avoids a busy loop.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		// Re-reads the condition so a timeout still reports the final state.
		return done.getAsBoolean();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		assertTrue(pump(done, 10000));
	}

	private static void settle() throws InterruptedException {
		// Processes events for a full second; used where nothing should change, so later
		// assertions see any late update.
		pump(() -> false, 1000);
	}

	private static void select(Object element) {
		// A null part is passed because the view only reads the selection; no real workbench
		// selection is needed.
		view.selectionChanged(null, new TreeSelection(new TreePath(new Object[] { element })));
	}

	private static void show(Object element, String shown) throws InterruptedException {
		select(element);
		// A non-empty table shows the regions have loaded, not just the label.
		waitFor(() -> path.getText().equals(shown) && table.getItemCount() > 0);
	}

	@Test
	void selectingAnElfOrItsMapFillsBothTabs() throws Exception {
		show(map, MAP);
		show(elf, ELF);
		for (int row = 0; row < 2; row++) {
			TableItem item = table.getItem(row);
			// Worked values: FLASH free 65536 − 80 = 65456 B = 63.92 KB and usage 0.12; RAM free
			// 20480 − 68 = 20412 B = 19.93 KB and usage 68 / 20480 × 100 = 0.33.
			assertEquals(row == 0 ? "FLASH 0x08000000 0x0800ffff 64 KB 63.92 KB 80 B 0.12" : "RAM 0x20000000 0x20004fff 20 KB 19.93 KB 68 B 0.33",
					IntStream.range(0, 7).mapToObj(item::getText).collect(Collectors.joining(" ")));
		}
		assertEquals(2, tree.getItemCount());
		assertEquals("RAM", tree.getItem(1).getText(0));
	}

	@Test
	void selectingACProjectOrItsPartsShowsItsArtifact() throws Exception {
		// The project, its Debug folder and a file in the project all lead to the Debug ELF;
		// showing the map first each time makes the change to ELF observable.
		for (Object element : new Object[] { project, project.getFolder("Debug"), project.getFile("fw.ld") }) {
			show(map, MAP);
			show(element, ELF);
		}
		// plain has no .cproject, so it has no build info and the label keeps the previous ELF.
		select(plain);
		settle();
		assertEquals(ELF, path.getText());
	}

	@Test
	void pinnedViewIgnoresSelections() throws Exception {
		CTabFolder tabs = (CTabFolder) table.getParent().getParent();
		assertEquals("Memory Regions", tabs.getItem(0).getText());
		assertEquals("Memory Details", tabs.getItem(1).getText());
		// The pin is the first toolbar item; running it toggles whether selections are followed.
		IAction pin = ((ActionContributionItem) view.getViewSite().getActionBars().getToolBarManager().getItems()[0]).getAction();
		show(elf, ELF);
		pin.run();
		assertFalse(view.getHandleSelectionChangedEvents());
		assertTrue(pin.isChecked());
		select(map);
		settle();
		assertEquals(ELF, path.getText());
		pin.run();
		assertTrue(view.getHandleSelectionChangedEvents());
		assertFalse(pin.isChecked());
		show(map, MAP);
	}

	@Test
	void aBuildReloadsTheViewAndABrokenElfClearsIt() throws Exception {
		show(elf, ELF);
		// Raises the RAM length from 0x5000 to 0x6000, 20480 to 24576 bytes, which the Size column
		// shows as 24 KB.
		String text = new String(map.getContents().readAllBytes()).replace("0x00005000", "0x00006000");
		map.setContents(new ByteArrayInputStream(text.getBytes()), true, false, null);
		// Rewriting the ELF changes its modification stamp, so isEqual no longer matches the
		// loaded build.
		Fixture.copy("fw.elf", elf);
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		waitFor(() -> table.getItem(1).getText(3).equals("24 KB"));

		select(plain.getFile("broken.elf"));
		// A file failing the magic check empties the label, the table and the tree.
		waitFor(() -> path.getText().isEmpty() && table.getItemCount() == 0 && tree.getItemCount() == 0);
		Fixture.copy("fw.map", map);
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		// Once the map is restored, a build brings back fw.elf with RAM at 20 KB again.
		waitFor(() -> path.getText().equals(ELF) && table.getItem(1).getText(3).equals("20 KB"));
	}

	@Test
	void theContextMenuSetsTheNumberFormat() throws Exception {
		show(elf, ELF);
		Menu menu = table.getMenu();
		// The Show event lets the MenuManager create its items before they are read.
		menu.notifyListeners(SWT.Show, null);
		String[] expected = { "64 KB", "65536", "0x10000" };
		// Runs HEX, BYTES, then HUMAN, so later tests find the human format again; column 3 is
		// Size in both tabs.
		for (int item : new int[] { 2, 1, 0 }) {
			menu.getItem(item).notifyListeners(SWT.Selection, null);
			assertEquals(expected[item], table.getItem(0).getText(3));
			assertEquals(expected[item], tree.getItem(0).getText(3));
		}

		ByteFormatter formatter = new ByteFormatter();
		// 1024 still shows in bytes while 2048 shows in KB, and hex keeps the sign ahead of 0x.
		assertEquals("1024 B", formatter.format(1024));
		assertEquals("2 KB", formatter.format(2048));
		formatter.setShowState(ShowState.HEX);
		assertEquals("-0x10", formatter.format(-16));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void closingTheViewRemovesItsListeners() throws Exception {
		show(elf, ELF);
		settle();
		// Hiding disposes the widgets; the following build and settle let posted work run, so any
		// listener still touching them fails through the pump's handler.
		page.hideView(view);
		assertTrue(table.isDisposed());
		Fixture.copy("fw.elf", elf);
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		settle();
	}
}
