/*
 * Shows menu sections in a RecyclerView and tracks one selected row. setSectionList supplies the
 * items and must run before the list is measured, because getItemCount and onBindViewHolder read
 * the list without a null check. A tap on a row goes through selectPosition, which stores the
 * position, redraws every row so only the selected one shows its selected icon, colour and state,
 * and then reports the position to the listener given to the constructor.
 */
package eu.lanmetix.dta.adapters.tablet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.preference.GenericPreference;

import java.util.List;

public class MainListTabletAdapter extends RecyclerView.Adapter<MainListTabletAdapter.MainListItemViewHolder>
{
    private static final String TAG = MainListTabletAdapter.class.getSimpleName();

    private List<MainListTabletItem> mSectionList;

    private final Context mContext;
    private final OnMainItemClickListener mOnMainItemClickListener;

    /**
     * -1 matches no row, so nothing is drawn as selected until selectPosition is called.
     */
    private int mSelectedPosition = -1;

    public interface OnMainItemClickListener
    {
        void onClick(int position);
    }

    public MainListTabletAdapter(Context context, OnMainItemClickListener listener)
    {
        mContext = context;
        mOnMainItemClickListener = listener;
    }

    @NonNull
    @Override
    public MainListItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
    {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_main_list, viewGroup, false);

        return new MainListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MainListItemViewHolder viewHolder, final int position)
    {
        viewHolder.mTitleView.setText(mContext.getString(mSectionList.get(position).getTextResource()));

        if(position == mSelectedPosition)
        {
            viewHolder.mIconView.setImageResource(mSectionList.get(position).getDrawableResourceSelected());

            // The selected title colour depends on the positioning preference: colorPrimaryDark
            // when positioning is enabled, privateMode when it is off.
            viewHolder.mTitleView.setTextColor(GenericPreference.getPositioningEnabled() ? ContextCompat.getColor(mContext, R.color.colorPrimaryDark): ContextCompat.getColor(mContext, R.color.privateMode));

            viewHolder.mContainer.setSelected(true);
        }
        else
        {
            viewHolder.mIconView.setImageResource(mSectionList.get(position).getDrawableResource());

            viewHolder.mTitleView.setTextColor(ContextCompat.getColor(mContext, R.color.mainMenuTextColor));

            viewHolder.mContainer.setSelected(false);
        }

        // The listener keeps the position this row was bound with; this holds up because
        // selectPosition redraws the whole list, so each row is rebound with its current position.
        viewHolder.mContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectPosition(position);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return mSectionList.size();
    }

    public void setSectionList(List<MainListTabletItem> sectionList)
    {
        mSectionList = sectionList;

        notifyDataSetChanged();
    }

    public void selectPosition(int position)
    {
        mSelectedPosition = position;

        // The old position is not kept, so redrawing all rows is what clears the previously
        // selected row; the listener is called only after the new state is stored.
        notifyDataSetChanged();

        mOnMainItemClickListener.onClick(mSelectedPosition);
    }

    public class MainListItemViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.container)
        LinearLayout mContainer;

        @BindView(R.id.item_text)
        TextView mTitleView;

        @BindView(R.id.item_icon)
        ImageView mIconView;

        MainListItemViewHolder(@NonNull View itemView)
        {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }

    public MainListTabletItem getSectionItem(int position)
    {
        return mSectionList.get(position);
    }
}
