/*
 * Shows a build's memory as a tree: the content provider takes BuildData.getDataModel() as the top
 * rows and descends through each MemoryItem's children, so regions hold sections and sections hold
 * symbols. Each column turns an item into text through addColumn. Sizes go through the
 * ByteFormatter shared with the view, so a new number format appears only once refresh() runs.
 * setInput swaps in another build; refresh re-reads the current one.
 */
package com.st.stm32cube.ide.mcu.buildanalyzer;

import java.util.function.Function;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewSite;

import zendelio.ElfAnalyzerView.ByteFormatter;
import zendelio.datamodel.BuildData;
import zendelio.datamodel.MemoryItem;

/** The Memory Details tab: a tree of the regions, their sections and each section's symbols. */
public class MemDetailsComposite extends Composite {
	private final TreeViewer viewer;

	public MemDetailsComposite(Composite parent, int style, Display display, IViewSite site, ByteFormatter formatter) {
		super(parent, style);
		setLayout(new FillLayout());
		viewer = new TreeViewer(this, SWT.FULL_SELECTION);
		viewer.getTree().setHeaderVisible(true);
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object buildData) {
				// The input must be a BuildData; its regions become the top rows in data-model
				// order.
				return ((BuildData) buildData).getDataModel().toArray();
			}

			@Override
			public Object[] getChildren(Object item) {
				return ((MemoryItem) item).getChildren().toArray();
			}

			@Override
			public Object getParent(Object item) {
				// The viewer only walks down from the roots, so no parent is returned.
				return null;
			}

			@Override
			public boolean hasChildren(Object item) {
				// Decides whether an expand arrow shows; symbols have no children and show none.
				return !((MemoryItem) item).getChildren().isEmpty();
			}
		});
		addColumn("Name", item -> item.getName()); //$NON-NLS-1$
		addColumn("Run address", item -> item.getAddress().toHexAddressString()); //$NON-NLS-1$
		// Regions are built with a null load address and get an empty cell; sections and symbols
		// always carry one, the run address when not loaded.
		addColumn("Load address", item -> item.getLoadAddress() == null ? "" : item.getLoadAddress().toHexAddressString()); //$NON-NLS-1$ //$NON-NLS-2$
		addColumn("Size", item -> formatter.format(item.getSize())); //$NON-NLS-1$
	}

	private void addColumn(String title, Function<MemoryItem, String> text) {
		TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(150);
		// The label provider casts each element back to MemoryItem; columns appear in call order.
		column.setLabelProvider(ColumnLabelProvider.createTextProvider(item -> text.apply((MemoryItem) item)));
	}

	public void setInput(BuildData buildData) {
		viewer.setInput(buildData);
	}

	public void refresh() {
		viewer.refresh();
	}
}
