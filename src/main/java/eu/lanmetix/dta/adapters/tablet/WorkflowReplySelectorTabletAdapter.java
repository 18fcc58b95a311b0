/*
 * Lists reply macros as buttons in a RecyclerView and opens the chosen reply. Each row looks up
 * its macro by id and version in the application's macro cache and labels the button with the
 * macro's name in the current language. A tap either hands the row position back to the hosting
 * WorkflowReplySelectorTabletActivity, when an assignment was given, or starts
 * WorkflowReplyActivity directly. The context must be that activity, since the click handler casts
 * it.
 */
package eu.lanmetix.dta.adapters.tablet;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroViewData;
import eu.lanmetix.aal.datatypes.macro.ResponseId;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroTextDefinitionBlock;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.WorkflowReplyActivity;
import eu.lanmetix.dta.activities.tablet.WorkflowReplySelectorTabletActivity;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.utils.LanguageUtils;

import java.util.List;

public class WorkflowReplySelectorTabletAdapter extends RecyclerView.Adapter<WorkflowReplySelectorTabletAdapter.ReplySelectorViewHolder>
{
    private static final String TAG = WorkflowReplySelectorTabletAdapter.class.getSimpleName();

    /**
     * Each entry supplies the macro id and version for the cache lookup; the list reference is
     * stored as given.
     */
    private final List<ResponseId> mItems;
    /**
     * Layout resource inflated for every row; it must contain the button and container ids the
     * holder binds.
     */
    private final int mItemLayout;
    private final Context mContext;
    private final Assignment mAssignment;

    /**
     * Chooses the button background: the unsolicited colour when true, the tablet solicited colour
     * otherwise.
     */
    private final boolean mIsUnsolicitedReply;

    public WorkflowReplySelectorTabletAdapter(List<ResponseId> items, int itemsLayout, Context ctx, Assignment assignment, boolean _isUnsolicitedReply)
    {
        mItems = items;
        mItemLayout = itemsLayout;
        mContext = ctx;
        mAssignment = assignment;
        mIsUnsolicitedReply = _isUnsolicitedReply;
    }

    @NonNull
    @Override
    public ReplySelectorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(mItemLayout, parent, false);

        return new ReplySelectorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReplySelectorViewHolder viewHolder, final int position)
    {
        if(mIsUnsolicitedReply)
        {
            viewHolder.mText.setBackgroundResource(R.color.workflow_unsolicited_reply);
        }
        else
        {
            viewHolder.mText.setBackgroundResource(R.color.workflow_solicited_reply_tablet);
        }

        final ResponseId item = mItems.get(position);

        // The cache key always uses the RETURN macro type; only the id and version come from the
        // item.
        final MacroViewData.MacroViewId macroViewId = new MacroViewData.MacroViewId(item.macroId, eu.lanmetix.aal.datatypes.macro.MacroId.Type.RETURN, item.macroVersion);

        MacroViewData macroViewData = DTAApplication.getInstance().getMacroModule().getMacroFromCache(macroViewId);
        // When the macro is not in the cache, the row's text and click handler are cleared.
        if(macroViewData == null)
        {
            Log.e(TAG, "onBindViewHolder: The MacroViewData object could not be build for macroViewId " +
                    macroViewId);
            viewHolder.mText.setText("");
            viewHolder.mText.setOnClickListener(null);
            return;
        }

        IMtMacroTextDefinitionBlock macroTextBlocks = macroViewData.getMacroTextBlocks(LanguageUtils.getCurrentLanguage().toTextDefinitionLanguage());
        // When there is no text block for the current language, the button text is cleared.
        if(macroTextBlocks != null)
        {
            viewHolder.mText.setText(macroTextBlocks.getName());
        }
        else
        {
            viewHolder.mText.setText("");
        }

        // The handler captures the bind-time position and item, so both must still match the list
        // when the tap happens.
        viewHolder.mText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With an assignment, the activity opens the reply by list position. Without one,
                // the reply screen is started here with the macro view id and the reply's name as
                // its title.
                if(mAssignment != null)
                {
                    ((WorkflowReplySelectorTabletActivity) mContext).openAssignmentReply(position);
                }
                else
                {
                    ((WorkflowReplySelectorTabletActivity) mContext).setNeedsToCancelFunnel(false);

                    // Built from the same item fields as the lookup key above, so it names the
                    // same macro.
                    MacroViewData.MacroViewId macroViewId = new MacroViewData.MacroViewId(item.macroId, eu.lanmetix.aal.datatypes.macro.MacroId.Type.RETURN, item.macroVersion);

                    Intent intent = new Intent(mContext, WorkflowReplyActivity.class);
                    intent.putExtra("extra_reply_macro_view_id", macroViewId);
                    // The unsolicited-reply extra carries the button's current label, which is
                    // empty when no text block existed for the current language.
                    intent.putExtra("extra_unsolicited_reply", viewHolder.mText.getText().toString());
                    mContext.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    /**
     * Static, so the holder keeps no reference to the adapter; ButterKnife fills mText and
     * mContainer in the constructor.
     */
    public static class ReplySelectorViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.item_reply_button)
        Button mText;

        @BindView(R.id.reply_selector_container_tablet)
        LinearLayout mContainer;

        public ReplySelectorViewHolder(@NonNull View itemView)
        {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }
}
