/*
 * Lists memory regions in a table, one row per MemoryItem of the list given to setInput, with
 * start and end address, size, free and used bytes and usage percentage. Columns are added in
 * order through addColumn, and byte counts go through the formatter shared with the view. The
 * context menu holds three actions that pass a ShowState to the view, which owns the number
 * format.
 */
package com.st.stm32cube.ide.mcu.buildanalyzer;

import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

import zendelio.ElfAnalyzerView;
import zendelio.ElfAnalyzerView.ByteFormatter;
import zendelio.ElfAnalyzerView.ByteFormatter.ShowState;
import zendelio.datamodel.MemoryItem;

/**
 * The Memory Regions tab: a row a region, with its addresses, size and use. Its context menu sets
 * the number format of the view.
 */
public class MemUsageComposite extends Composite {
	private final TableViewer viewer;

	public MemUsageComposite(Composite parent, int style, ElfAnalyzerView view, ByteFormatter formatter) {
		super(parent, style);
		setLayout(new FillLayout());
		viewer = new TableViewer(this, SWT.FULL_SELECTION);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		addColumn("Region", region -> region.getName()); //$NON-NLS-1$
		addColumn("Start address", region -> region.getAddress().toHexAddressString()); //$NON-NLS-1$
		// The end address is inclusive, start plus size minus one: FLASH at 0x08000000 with 65536
		// bytes ends at 0x0800ffff.
		addColumn("End address", region -> region.getAddress().add(region.getSize() - 1).toHexAddressString()); //$NON-NLS-1$
		addColumn("Size", region -> formatter.format(region.getSize())); //$NON-NLS-1$
		// Free is the size minus the summed child sizes, and a section counts in every region
		// holding its run or load address.
		addColumn("Free", region -> formatter.format(region.getSize() - region.getUsed())); //$NON-NLS-1$
		addColumn("Used", region -> formatter.format(region.getUsed())); //$NON-NLS-1$
		// For example, 80 used of 65536 gives 100.0 × 80 / 65536 = 0.122, shown as 0.12; double
		// arithmetic gives NaN or Infinity for a zero size rather than an exception.
		addColumn("Usage (%)", region -> String.format("%.2f", 100.0 * region.getUsed() / region.getSize())); //$NON-NLS-1$ //$NON-NLS-2$

		MenuManager menu = new MenuManager();
		// Labels are picked by state.ordinal(), so their order has to follow the declaration order
		// of these three ShowState values.
		String[] labels = { "Human readable", "Bytes", "Hexadecimal" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (ShowState state : new ShowState[] { ShowState.HUMAN, ShowState.BYTES, ShowState.HEX }) {
			menu.add(new Action(labels[state.ordinal()]) {
				@Override
				public void run() {
					// The view owns the format; the action only names the state, and both tabs
					// show it after the view updates them.
					view.setShowState(state);
				}
			});
		}
		table.setMenu(menu.createContextMenu(table));
	}

	private void addColumn(String title, Function<MemoryItem, String> text) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(110);
		column.setLabelProvider(ColumnLabelProvider.createTextProvider(region -> text.apply((MemoryItem) region)));
	}

	/** Shows the regions of BuildData.getDataModel(), or nothing for null. */
	public void setInput(List<MemoryItem> regions) {
		viewer.setInput(regions);
	}

	public void refresh() {
		viewer.refresh();
	}
}
