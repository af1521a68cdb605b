/*
 * Pins the analyzer view from its toolbar: each run flips the view's selection-handling flag and
 * leaves the box checked while updates are ignored.
 */
package zendelio;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class IgnoreSelectionChangedAction extends Action {
	public IgnoreSelectionChangedAction(String text) {
		super(text, IAction.AS_CHECK_BOX);		
	}

	@Override
	public void run() {
		ElfAnalyzerView view = ElfAnalyzerView.getInstance();
		if(view != null) {
			view.setHandleSelectionChangedEvents( !view.getHandleSelectionChangedEvents());
			setChecked( !view.getHandleSelectionChangedEvents());
		}
	}

	@Override
	public String getToolTipText() {
		return Messages.ElfAnalyzerView_IGNORE_SELECTION_CHANGED;
	}
}
