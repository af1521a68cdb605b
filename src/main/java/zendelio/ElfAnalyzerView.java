/*
 * Shows memory usage for a linked program in a workbench view. Selections in the project explorer
 * or a C editor are resolved to an ELF or map file. inputChanged then builds a BuildData model
 * from that file with an ELF provider and a map provider, and posts the result to two tab
 * composites on the UI thread. Post-build resource events reload the model when the loaded file is
 * touched or, when nothing is loaded, load the output of a project found in the event. A shared
 * ByteFormatter sets how both tabs print sizes, and a static instance lets the pin action stop all
 * reloads.
 */
package zendelio;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.common.utils.ThreadHelper;
import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalytics;
import com.st.stm32cube.ide.mcu.buildanalyzer.MemDetailsComposite;
import com.st.stm32cube.ide.mcu.buildanalyzer.MemUsageComposite;

import zendelio.datamodel.BuildData;
import zendelio.datamodel.BuildDataProviderElf;
import zendelio.datamodel.BuildDataProviderMap;

import java.text.DecimalFormat;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IArchive;
import org.eclipse.cdt.core.model.IArchiveContainer;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.IBinaryContainer;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.model.ITranslationUnitHolder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.internal.IWorkbenchThemeConstants;
import org.eclipse.ui.part.ViewPart;

public class ElfAnalyzerView extends ViewPart implements ISelectionListener, IResourceChangeListener {
	/**
	 * Formats byte counts for the memory composites; only BYTES and HEX have switch cases, so
	 * HUMAN and DEFAULT both take the scaled B/KB/MB path.
	 */
	public static class ByteFormatter {
		public enum ShowState {
			HUMAN,
			BYTES,
			HEX,
			DEFAULT
		}

		ShowState showState = ShowState.DEFAULT;
		/**
		 * Prints at most two fraction digits and no trailing zeros, so 2.0 prints as 2 and 1.2345
		 * becomes 1.23.
		 */
		private final DecimalFormat numberFormat = new DecimalFormat("##.##");

		private static final String UNITS[] = { "B", "KB", "MB" };
		private static final String SPACE = " ";

		public void setShowState(ShowState state) {
			showState = state;
		}

		/**
		 * Scaling divides by 1024 while the truncated value is strictly above 1024, and stops at
		 * MB: 2048 gives 2 KB, 1024 stays 1024 B, and 3145728 goes to 3072 KB and then 3 MB.
		 * Negative values never scale, so -5000 gives -5000 B.
		 */
		public String format(long value) {
			switch (showState) {
			case BYTES:
				return Long.toString(value);
			case HEX:
				// Negative values print as a minus sign plus the magnitude, so -255 gives -0xff
				// rather than the two's-complement digits %x would give.
				if (value < 0) {
					return String.format("-0x%x", Math.abs(value));
				} else {
					return String.format("0x%x", value);
				}
			}
			String res = value + SPACE + UNITS[0];
			double val = value;

			for (int i = 1; i < UNITS.length; ++i) {
				if ((long) val > 1024) {
					val /= 1024.;
					res = numberFormat.format(val) + SPACE + UNITS[i];
				} else {
					break;
				}
			}
			return res;
		}
	}

	/**
	 * Lock that makes inputChanged calls from the UI thread and from background threads compare
	 * and replace buildData one at a time.
	 */
	private Object fInputChangedSyncObj = new Object();
	/**
	 * Set in createPartControl so IgnoreSelectionChangedAction, which holds no view reference, can
	 * reach the view.
	 */
	private static ElfAnalyzerView statInstance;
	/**
	 * Model of the file on display, null when the view is empty; selectionChanged and
	 * resourceChanged read it to skip or target reloads.
	 */
	private BuildData buildData;
	private MemUsageComposite memUsageComp;
	private MemDetailsComposite memDetailsComp;
	private Label pathLabel;
	private Composite baseComposite;
	/**
	 * Cleared by the pin action; inputChanged checks it first, so while pinned neither selections
	 * nor post-build events change the view.
	 */
	private boolean fHandleSelectionChanged = true;
	/**
	 * The same instance is handed to both composites, so setShowState changes how both tabs print
	 * sizes.
	 */
	private final ByteFormatter fByteFormatter = new ByteFormatter();

	/**
	 * Post-selection listeners are registered only for these two part ids, so other views'
	 * selections never reach selectionChanged.
	 */
	private final static String PROJECT_EXPLORER_ID = "org.eclipse.ui.navigator.ProjectExplorer"; //$NON-NLS-1$
	private final static String C_EDITOR_ID = "org.eclipse.cdt.ui.editor.CEditor"; //$NON-NLS-1$

	public ElfAnalyzerView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		baseComposite = new Composite(parent, SWT.NONE);
		baseComposite.setLayout(new GridLayout(1, false));
		baseComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		pathLabel = new Label(baseComposite, SWT.WRAP);
		pathLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_LINK_FOREGROUND));
		pathLabel.setFont(SWTResourceManager.getFont(Activator.getDefault().getBundle(), "Segoe UI", 10, SWT.BOLD)); //$NON-NLS-1$
		pathLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		pathLabel.setText(""); //$NON-NLS-1$
		ColorRegistry reg = JFaceResources.getColorRegistry();
		Color c1 = reg.get(IWorkbenchThemeConstants.ACTIVE_TAB_BG_START);
		Color c2 = reg.get(IWorkbenchThemeConstants.ACTIVE_TAB_BG_END);
		CTabFolder tf = new CTabFolder(baseComposite, SWT.NONE);
		tf.setSelectionBackground(new Color[] { c1, c2 }, new int[] { 100 }, true);
		Color txt = reg.get(IWorkbenchThemeConstants.ACTIVE_TAB_TEXT_COLOR);
		tf.setSelectionForeground(txt);
		tf.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		CTabItem tabItem = new CTabItem(tf, SWT.NONE);
		tf.setSelection(tabItem);
		memUsageComp = new MemUsageComposite(tf, SWT.NONE, this, fByteFormatter);
		tabItem.setText("Memory Regions"); //$NON-NLS-1$
		tabItem.setControl(memUsageComp);
		memDetailsComp = new MemDetailsComposite(tf, SWT.NONE, getSite().getShell().getDisplay(), getViewSite(), fByteFormatter);
		memDetailsComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		tabItem = new CTabItem(tf, SWT.NONE);
		tabItem.setText(Messages.ElfAnalyzerView_MemoryDetails);
		tabItem.setControl(memDetailsComp);
		IgnoreSelectionChangedAction actionIgnore = new IgnoreSelectionChangedAction(Messages.ElfAnalyzerView_IGNORE_SELECTION_CHANGED);
		actionIgnore.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getOssImage("pin.gif")));  //$NON-NLS-1$

		IActionBars bars = getViewSite().getActionBars();
		IToolBarManager toolBarManager = bars.getToolBarManager();
		toolBarManager.add(actionIgnore);

		statInstance = this;

		// Pushes the window's current selection once with a null part, so only the tree-selection
		// branch can match and the view fills at once if a project or file is already selected.
		selectionChanged(null, getSite().getWorkbenchWindow().getSelectionService().getSelection());
		getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(PROJECT_EXPLORER_ID, this);
		getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(C_EDITOR_ID, this);
		// POST_BUILD only, so reloads follow builds rather than each resource edit.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);

		MCUAnalytics.registerEvent(null, "CubeIDE_viewBuildAnalyzer"); //$NON-NLS-1$
	}

	public static ElfAnalyzerView getInstance() {
		return statInstance;
	}

	@Override
	public void dispose() {
		// Removes exactly the three listeners added in createPartControl so the disposed view gets
		// no further callbacks.
		getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(PROJECT_EXPLORER_ID, this);
		getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(C_EDITOR_ID, this);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		SWTResourceManager.dispose(Activator.getDefault().getBundle());

		super.dispose();
	}

	@Override
	public void setFocus() {
	}

	public void reload() {
	}

	/**
	 * Builds a new model unless the view is pinned or the same file is already loaded. compute
	 * runs on the caller's thread inside the lock, so later callers wait; only widget updates go
	 * to the UI thread.
	 */
	private void inputChanged(IFile file) {
		synchronized (fInputChangedSyncObj) {
			if (!fHandleSelectionChanged) {
				return;
			}
			if (file != null && file.exists()) {
				if (buildData != null) {
					if (buildData.isEqual(file)) {
						return;
					}
				}
				try {
					buildData = new BuildData(file);
					buildData.addProvider(new BuildDataProviderElf());
					buildData.addProvider(new BuildDataProviderMap());
					buildData.compute();
					// Copied to a local so the posted update shows this model even if a later call
					// replaces buildData before the update runs.
					final BuildData threadBuildData = buildData;
					ThreadHelper.runInUiThreadAsync(() -> {
						pathLabel.setText(threadBuildData.getFullBuildId());
						baseComposite.layout();
						memUsageComp.setInput(threadBuildData.getDataModel());
						memDetailsComp.setInput(threadBuildData);
					});

				} catch (Exception e) {
					ThreadHelper.runInUiThreadAsync(() -> {
						clearView();
					});
				}
			} else {
				ThreadHelper.runInUiThreadAsync(() -> {
					clearView();
				});
			}
		}
	}

	/**
	 * Touches widgets, so it is only reached through runInUiThreadAsync. It also drops buildData,
	 * so the next file is never taken as already loaded.
	 */
	private void clearView() {
		memUsageComp.setInput(null);
		memDetailsComp.setInput(null);
		pathLabel.setText(""); //$NON-NLS-1$
		baseComposite.layout();
		buildData = null;
	}

	/**
	 * Resolves a project to its build output in three tries: the artifact path from the default
	 * configuration's build macros, then the first binary in the C project's binary container,
	 * then its first archive. Returns null if none gives an existing workspace file.
	 */
	private IFile getFile(final IProject project) {
		if (project == null) {
			return null;
		}

		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo != null) {
			IConfiguration active = buildInfo.getDefaultConfiguration();
			try {
				// Undefined macros resolve to an empty string, and list values are joined with a
				// space.
				String realFileName = ManagedBuildManager.getBuildMacroProvider().resolveValue("${PWD}/${BuildArtifactFilePrefix}${BuildArtifactFileName}", "", " ", IBuildMacroProvider.CONTEXT_CONFIGURATION, active); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(realFileName);
				// Null when the resolved path lies outside the workspace, which sends the search
				// on to the C model.
				IFile file = workspace.getRoot().getFileForLocation(location);
				if (file != null && file.exists()) {
					return file;
				}
			} catch (BuildMacroException e) {
			}

			ICProject cProject = CoreModel.getDefault().getCModel().getCProject(project.getName());

			if (cProject != null) {
				try {
					IFile file = getFile(cProject.getBinaryContainer());
					if (file != null && file.exists()) {
						return file;
					}
				} catch (CModelException e) {
				}

				try {
					IFile file = getFile(cProject.getArchiveContainer());
					if (file != null && file.exists()) {
						return file;
					}
				} catch (CModelException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Also serves IBinary and IArchive, which are ICElements; only an element backed by a file
	 * yields a result.
	 */
	private IFile getFile(final ICElement element) {
		IResource res = element.getResource();
		if (res instanceof IFile) {
			return (IFile) res;
		}
		return null;
	}

	/**
	 * Takes only the first binary; an empty or failing container gives null.
	 */
	private IFile getFile(final IBinaryContainer container) {
		try {
			IBinary[] binaries = container.getBinaries();
			if (binaries != null && binaries.length > 0) {
				return getFile(binaries[0]);
			}
		} catch (CModelException e) {
		}
		return null;
	}

	private IFile getFile(final IArchiveContainer container) {
		try {
			IArchive[] archives = container.getArchives();
			if (archives != null && archives.length > 0) {
				return getFile(archives[0]);
			}
		} catch (CModelException e) {
		}
		return null;
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (part instanceof ITranslationUnitHolder) {
			ITranslationUnit translationUnit = ((ITranslationUnitHolder) part).getTranslationUnit();
			if (translationUnit == null)
				return;
			IFile editorFile = translationUnit.getFile();
			if (editorFile == null)
				return;
			IProject project = editorFile.getProject();
			// Moving between sources of the project already loaded does not recompute.
			if (buildData != null) {
				if (buildData.getFile().getProject().equals(project)) {
					return;
				}
			}
			IFile file = getFile(project);
			ThreadHelper.runInBackground(() -> inputChanged(file));
			return;
		} else if (selection instanceof ITreeSelection) {
			Object element = ((ITreeSelection) selection).getFirstElement();
			IFile file = null;
			// The specific C model types and ICProject are tested before the ICElement catch-all,
			// which they also match.
			if (element instanceof IProject) {
				file = getFile((IProject) element);
			} else if (element instanceof IBinary) {
				file = getFile((IBinary) element);
			} else if (element instanceof IBinaryContainer) {
				file = getFile((IBinaryContainer) element);
			} else if (element instanceof IFolder) {
				file = getFile(((IFolder) element).getProject());
			} else if (element instanceof ICProject) {
				file = getFile(((ICProject) element).getProject());
			} else if (element instanceof IArchive) {
				file = getFile((IArchive) element);
			} else if (element instanceof IArchiveContainer) {
				file = getFile((IArchiveContainer) element);
			} else if (element instanceof ICElement) {
				ICProject cProject = ((ICElement) element).getCProject();
				if (cProject != null) {
					file = getFile(cProject.getProject());
				}
			} else if (element instanceof IFile) {
				final String fileExt = ((IFile) element).getFileExtension();
				// The extension test ignores case, so app.MAP loads directly; any other file falls
				// back to its project's build output.
				if (fileExt != null && (fileExt.equalsIgnoreCase("elf") || fileExt.equalsIgnoreCase("map"))) { //$NON-NLS-1$ //$NON-NLS-2$
					ThreadHelper.runInUiThreadAsync(() -> inputChanged((IFile) element));
					return;

				} else {
					file = getFile(((IFile) element).getProject());
				}
			}
			if (file != null) {
				final IFile selectedFile = file;
				ThreadHelper.runInUiThreadAsync(() -> inputChanged(selectedFile));
			}
		}
	}

	public boolean getHandleSelectionChangedEvents() {
		return fHandleSelectionChanged;
	}

	public void setHandleSelectionChangedEvents(boolean handle) {
		fHandleSelectionChanged = handle;
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		if (buildData != null) {
			IResourceDelta delta = event.getDelta();
			if (delta != null) {
				IFile elfFile = buildData.getFile();
				IPath path = elfFile.getFullPath();
				if (path != null) {
					// The event delta is rooted at the workspace, so the file's full path finds
					// its entry; null means the build did not touch the loaded file.
					IResourceDelta our = delta.findMember(path);
					if (our != null) {
						ThreadHelper.runInBackground(() -> inputChanged(elfFile));
					}
				}
			}
		} else {
			IResourceDelta delta = event.getDelta();
			if (delta != null) {
				// With nothing loaded, the first project in the delta supplies the file to show.
				IProject project = findProject(delta);
				if (project != null) {
					IFile elfFile = getFile(project);
					if (elfFile != null) {
						ThreadHelper.runInBackground(() -> inputChanged(elfFile));
					}
				}
			}
		}
	}

	/**
	 * Depth-first search for the first resource that belongs to a project. The workspace root has
	 * no project, so a root delta descends into its children and returns the first project in
	 * getAffectedChildren order.
	 */
	private static IProject findProject(IResourceDelta delta) {
		if (delta == null)
			return null;
		IResource res = delta.getResource();
		if (res != null) {
			IProject proj = res.getProject();
			if (proj != null) {
				return proj;
			}
		}
		IResourceDelta[] children = delta.getAffectedChildren();
		if (children != null) {
			for (IResourceDelta d : children) {
				IProject proj = findProject(d);
				if (proj != null) {
					return proj;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	private void refresh() {
		memUsageComp.refresh();
		memDetailsComp.refresh();
	}

	/**
	 * Changes the format before refreshing, so the redraw already uses the new state.
	 */
	public void setShowState(ByteFormatter.ShowState state) {
		fByteFormatter.setShowState(state);
		refresh();
	}
}
