/*
 * Shows attached files as a grid of square cells whose side length the caller passes in. Each cell
 * shows a placeholder, a PDF icon with a date, or a cropped image thumbnail, depending on the
 * file's copy path. A tap reports the file's original path and type to the given listener.
 */
package eu.lanmetix.dta.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import eu.lanmetix.aal.utils.DateUtils;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.datatypes.AttachedFile;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageHolder> {
    private final Context mContext;
    /**
     * Null until setFiles, which getItemCount treats as empty.
     */
    private List<AttachedFile> mFiles;
    private final OnClickListener mOnClickListener;
    private final int mSizeForViews;

    public ImageAdapter(final Context context, int size, OnClickListener listener) {
        mContext = context;
        mSizeForViews = size;
        mOnClickListener = listener;
    }

    public void setFiles(List<AttachedFile> files) {
        mFiles = files;
        notifyDataSetChanged();
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_grid_item, parent, false);

        final ImageHolder viewHolder = new ImageHolder(v);

        // Set once per holder, not per bind; the position is read at tap time, and taps are
        // ignored while the holder has no adapter position, such as after its item was removed.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                AttachedFile file = mFiles.get(position);
                // With no listener, taps do nothing.
                if (mOnClickListener != null) {
                    mOnClickListener.OnClick(file.getOrigPath(), file.getType());
                }
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        String copyPath = mFiles.get(position).getCopyPath();
        // Each branch sets the title's visibility because holders are reused across files.
        if(copyPath == null){
            Picasso.with(mContext)
                    .load(R.drawable.image_placeholder)
                    .resize(mSizeForViews, mSizeForViews)
                    .centerCrop()
                    .into(holder.mImage);
            holder.mTitle.setVisibility(View.GONE);
        }else {
            File file = new File(copyPath);
            // The PDF title is the copy's last modification date and time.
            if (file.getName().toLowerCase().endsWith(".pdf")) {
                Picasso.with(mContext)
                        .load(R.drawable.pdf_icon)
                        .resize(mSizeForViews, mSizeForViews)
                        .centerCrop()
                        .into(holder.mImage);
                holder.mTitle.setText(DateUtils.getFormattedStringFromDateAsDateAndHourMinute(new Date(file.lastModified()),
                        TimeZone.getDefault()));
                holder.mTitle.setVisibility(View.VISIBLE);
            } else {

                // The placeholder shows while the image file loads.
                Picasso.with(mContext)
                        .load(file)
                        .resize(mSizeForViews, mSizeForViews)
                        .centerCrop()
                        .placeholder(R.drawable.image_placeholder)
                        .into(holder.mImage);
                holder.mTitle.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mFiles != null ? mFiles.size() : 0;
    }

    /**
     * Receives the tapped file's original path, not its copy path, and its type.
     */
    public interface OnClickListener{

        void OnClick(String name, AttachedFile.Type type);
    }

    class ImageHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.image_preview) ImageView mImage;
        @BindView(R.id.title) TextView mTitle;

        ImageHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // Cells are square with side mSizeForViews, set after binding so mImage is filled.
            mImage.setLayoutParams(new LinearLayout.LayoutParams(mSizeForViews, mSizeForViews));
        }

    }
}
