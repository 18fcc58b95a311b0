/*
 * Attaches the reply row holder's two view fields to views found by id in the row, and detaches
 * them again. The constructor fails if either view is missing or has the wrong type.
 */
package eu.lanmetix.dta.adapters.mobile;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class WorkflowReplySelectorMobileAdapter$ReplySelectorViewHolder_ViewBinding implements Unbinder {
	private WorkflowReplySelectorMobileAdapter.ReplySelectorViewHolder target;

	public WorkflowReplySelectorMobileAdapter$ReplySelectorViewHolder_ViewBinding(WorkflowReplySelectorMobileAdapter.ReplySelectorViewHolder target, View source) {
		this.target = target;

		target.mText = Utils.findRequiredViewAsType(source, R.id.reply_textview, "field 'mText'", TextView.class);
		target.mContainer = Utils.findRequiredViewAsType(source, R.id.reply_selector_container, "field 'mContainer'", LinearLayout.class);
	}

	@Override
	public void unbind() {
		WorkflowReplySelectorMobileAdapter.ReplySelectorViewHolder target = this.target;
		// A holder can be unbound only once. Because target is cleared just after this check, a
		// second call throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mText = null;
		target.mContainer = null;
	}
}
