/*
 * Lists the reply choices for a workflow as rows whose text comes from cached macro definitions in
 * the current language. Each ResponseId is turned into a RETURN-type macro view id and looked up
 * in the macro module cache at bind time. Tapping a row either hands the position back to the
 * hosting activity for an assignment reply or starts WorkflowReplyActivity for an unsolicited
 * reply. The context must be a WorkflowReplySelectorMobileActivity, since the click handler casts
 * it to that type.
 */
package eu.lanmetix.dta.adapters.mobile;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroViewData;
import eu.lanmetix.aal.datatypes.macro.MacroViewData.MacroViewId;
import eu.lanmetix.aal.datatypes.macro.ResponseId;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroTextDefinitionBlock;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.WorkflowReplyActivity;
import eu.lanmetix.dta.activities.mobile.WorkflowReplySelectorMobileActivity;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.utils.LanguageUtils;

import java.util.List;

public class WorkflowReplySelectorMobileAdapter extends RecyclerView.Adapter<WorkflowReplySelectorMobileAdapter.ReplySelectorViewHolder> {
	private static final String TAG = WorkflowReplySelectorMobileAdapter.class.getSimpleName();

	/**
	 * Used as given. getItemCount reads its size, so a null list throws NullPointerException.
	 */
	private final List<ResponseId> mItems;
	/**
	 * Layout resource inflated for every row. It must contain reply_textview and
	 * reply_selector_container, or holder binding fails.
	 */
	private final int mItemLayout;
	private final Context mContext;
	/**
	 * Null selects the unsolicited-reply path in the click handler.
	 */
	private final Assignment mAssignment;

	public WorkflowReplySelectorMobileAdapter(List<ResponseId> items, int itemLayout, Context context, Assignment assignment) {
		mItems = items;
		mItemLayout = itemLayout;
		mContext = context;
		mAssignment = assignment;
	}

	@NonNull
	@Override
	public ReplySelectorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row view itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(mItemLayout, parent, false);
		return new ReplySelectorViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ReplySelectorViewHolder holder, final int position) {

		final ResponseId item = mItems.get(position);

		// The cache key combines macro id, version and the RETURN type. The click handler rebuilds
		// the same key.
		MacroViewId macroViewId = new MacroViewId(item.macroId, MacroId.Type.RETURN, item.macroVersion);
		MacroViewData macroFromCache = DTAApplication.getInstance().getMacroModule().getMacroFromCache(macroViewId);
		// Without a cached macro the row is cleared: its text and click listener are removed,
		// and the error is only logged.
		if (macroFromCache == null) {
			Log.e(TAG, "onBindViewHolder: The MacroViewData object could not be build for macroViewId " + macroViewId);
			holder.mText.setText("");
			holder.mContainer.setOnClickListener(null);
			return;
		}
		// The block is chosen by the current app language, converted to the text-definition
		// language enum.
		IMtMacroTextDefinitionBlock replyDefinition = macroFromCache.getMacroTextBlocks(LanguageUtils.getCurrentLanguage().toTextDefinitionLanguage());
		// If there is no text block for the current language, the text view is cleared.
		if (replyDefinition != null) {
			holder.mText.setText(replyDefinition.getName());
		} else {
			holder.mText.setText("");
		}

		holder.mContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is captured at bind time. With an assignment, the activity handles
				// it. Without one, the funnel flag is cleared first and the macro view id is sent
				// to WorkflowReplyActivity under "extra_reply_macro_view_id", with the reply's name
				// as the form's title.
				if (mAssignment != null) {
					((WorkflowReplySelectorMobileActivity) mContext).openAssignmentReply(position);
				} else {
					((WorkflowReplySelectorMobileActivity) mContext).setNeedsToCancelFunnel(false);
					MacroViewId macroViewId = new MacroViewId(item.macroId, MacroId.Type.RETURN, item.macroVersion);
					Intent intent = new Intent(mContext, WorkflowReplyActivity.class);
					intent.putExtra("extra_reply_macro_view_id", macroViewId);
					// Read from the text view at click time, so it is an empty string when no text
					// block matched the language.
					intent.putExtra("extra_unsolicited_reply", holder.mText.getText().toString());
					mContext.startActivity(intent);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		// The count is exactly the list size.
		return mItems.size();
	}

	/**
	 * The view fields are package-private so the separate binding class can assign them.
	 */
	public static class ReplySelectorViewHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.reply_selector_container)
		LinearLayout mContainer;
		@BindView(R.id.reply_textview)
		TextView mText;

		public ReplySelectorViewHolder(View view) {
			super(view);
			// Fills both @BindView fields from the row's view ids.
			ButterKnife.bind(this, view);
		}
	}
}
