/*
 * Shows files as a grid of thumbnails grouped by modification day into today, yesterday and older,
 * with at most one selected file. setFiles builds one mixed list in which String entries are group
 * titles and File entries are documents; getItemViewType tells them apart, and the create and bind
 * methods pick the header or file layout from that. Cell sizes come once from the screen width. A
 * tap moves the selection, redraws the old and new cells, then calls the listener passed in, which
 * can read the choice through getSelectedFilePath.
 */
package eu.lanmetix.dta.adapters;

import android.content.Context;
import android.graphics.Point;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import eu.lanmetix.aal.utils.DateUtils;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.notification.DTANotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.DocumentViewHolder> {
    private static final String TAG = "DocumentAdapter";

    /**
     * Thumbnail height is 1.25 times its width, giving portrait cells.
     */
    private static final double RATIO_HEIGHT_WIDTH = 1.25;
    public static final int TYPE_FILE = 100;
    public static final int TYPE_GROUP_HEADER = 101;

    private final Context mContext;
    private final View.OnClickListener mOnClickListener;

    private int mThumbnailWidth;
    private int mThumbnailHeight;
    private int mHeaderWidth;

    /**
     * String header titles mixed with File items; null until the first setFiles, which
     * getItemCount treats as empty.
     */
    private List<Object> mFilesAndHeaders;
    /**
     * Adapter position of the selected file, or -1 for none; positions count headers too.
     */
    private int mSelectedItem = -1;

    public DocumentAdapter(final Context context, View.OnClickListener listener) {
        mContext = context;
        mOnClickListener = listener;
        setItemSizes();
    }

    /**
     * Uses the default display's width: at 1080 pixels a thumbnail is 270 wide and (int)(270 *
     * 1.25) = 337 high, and a header title 540 wide. It runs only from the constructor, so the
     * sizes stay fixed for the adapter's life.
     */
    private void setItemSizes() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        mThumbnailWidth = width / 4;
        mThumbnailHeight = (int) (mThumbnailWidth * RATIO_HEIGHT_WIDTH);
        mHeaderWidth = width/2;
    }



    /**
     * Clears the selection because old positions no longer point to the same items.
     */
    public void setFiles(List<File> files){
        mFilesAndHeaders = addHeaders(files);
        mSelectedItem = -1;
        notifyDataSetChanged();
    }

    /**
     * Groups are contiguous only if files come newest first: today, today, yesterday and last week
     * give [today title, f1, f2, yesterday title, f3, older title, f4]. An empty input gives an
     * empty list.
     */
    private List<Object> addHeaders(List<File> resultFiles) {
        List<Object> filesAndHeaders = new ArrayList<>();
        // Each group header is inserted once, before the first file belonging to it
        boolean isAddedToday = true;
        boolean isAddedYesterday = true;
        boolean isAddedOlder = true;
        for(File file: resultFiles){
            if(isAddedToday && isToday(file.lastModified())){
                Log.v(TAG, "Added today header");
                filesAndHeaders.add(mContext.getString(R.string.today));
                isAddedToday = false;
            }
            if(isAddedYesterday && isYesterday(file.lastModified())){
                Log.v(TAG, "Added yesterday header");
                filesAndHeaders.add(mContext.getString(R.string.yesterday));
                isAddedYesterday = false;
            }
            if(isAddedOlder && isOlder(file.lastModified())){
                Log.v(TAG, "Added older header");
                filesAndHeaders.add(mContext.getString(R.string.older));
                isAddedOlder = false;
            }
            filesAndHeaders.add(file);
        }
        return filesAndHeaders;
    }



    /**
     * Compares calendar days at midnight in the default time zone, so any time on the current day
     * counts.
     */
    private boolean isToday(long lastModified) {
        DateTime today = new DateTime().withTimeAtStartOfDay();
        DateTime day = new DateTime(lastModified).withTimeAtStartOfDay();
        return day.isEqual(today);
    }

    private boolean isYesterday(long lastModified) {
        DateTime yesterday = new DateTime().withTimeAtStartOfDay().minusDays(1);
        DateTime day = new DateTime(lastModified).withTimeAtStartOfDay();
        return day.isEqual(yesterday);
    }

    /**
     * True only for days before yesterday; a timestamp on a future day matches none of the three
     * checks and gets no header.
     */
    private boolean isOlder(long lastModified) {
        DateTime yesterday = new DateTime().withTimeAtStartOfDay().minusDays(1);
        DateTime day = new DateTime(lastModified).withTimeAtStartOfDay();
        return day.isBefore(yesterday);
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if(viewType != TYPE_GROUP_HEADER) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.document_grid_item, parent, false);
        }else{
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.document_header_grid_item, parent, false);
        }

        return new DocumentViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder holder, int position) {
        if(getItemViewType(position) != TYPE_GROUP_HEADER) {
            editFileHolder(holder, position);
        }else{
            editHeaderHolder(holder, position);
        }
    }

    /**
     * Clears click, long-click and selected state, since this holder may have shown a file before
     * being reused for a header.
     */
    private void editHeaderHolder(DocumentViewHolder holder, int position) {
        String title = (String) mFilesAndHeaders.get(position);
        holder.mTime.setText(title);
        holder.mContainer.setOnClickListener(null);
        holder.mContainer.setOnLongClickListener(null);
        holder.mContainer.setSelected(false);

    }

    private void editFileHolder(final DocumentViewHolder holder, final int position) {
        final File file = (File) mFilesAndHeaders.get(position);
        // Today's and yesterday's files show only hour and minute, in 24 or 12 hour style per the
        // device setting, since the group title gives the day; older files also show the date.
        if(isToday(file.lastModified()) || isYesterday(file.lastModified())){
            holder.mTime.setText(DateUtils.getFormattedStringFromDateAsHourMinute(new Date(file.lastModified()),
                    DateFormat.is24HourFormat(DTAApplication.getInstance()),
                    TimeZone.getDefault()));
        }else{
            holder.mTime.setText(DateUtils.getFormattedStringFromDateAsDateAndHourMinute(new Date(file.lastModified()),
                    TimeZone.getDefault()));
        }


        // Redrawing the previous position before storing the new one makes both cells rebind and
        // update their icon; the listener runs last so it sees the new selection. The position is
        // the one captured at bind time.
        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyItemChanged(mSelectedItem);
                mSelectedItem = position;
                notifyItemChanged(position);
                mOnClickListener.onClick(v);
            }
        });
        // PDFs get a fixed icon instead of a thumbnail, the file name on a second line under the
        // time, and a long press that shows the name in a short toast.
        if (file.getName().toLowerCase().endsWith(".pdf")) {
            Picasso.with(mContext)
                    .load(R.drawable.pdf_icon)
                    .into(holder.mImage);
            holder.mTime.setText(holder.mTime.getText().toString() + "\n" + file.getName());
            holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DTANotificationManager.getInstance().showShortToast(mContext, file.getName());
                    return true;
                }
            });
        } else {
            Picasso.with(mContext)
                    .load(file)
                    .resize(mThumbnailWidth, mThumbnailHeight)
                    .centerCrop()
                    .into(holder.mImage);
            // Clears a long press left from a PDF this holder showed earlier.
            holder.mContainer.setOnLongClickListener(null);
        }
        // Both branches set visibility because recycled holders keep their last state; INVISIBLE
        // keeps the icon's space in the layout.
        if(mSelectedItem == position){
            holder.mSelectedIcon.setVisibility(View.VISIBLE);
        }else{
            holder.mSelectedIcon.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public int getItemCount() {
        return mFilesAndHeaders == null ? 0 : mFilesAndHeaders.size();
    }

    @Override
    public int getItemViewType(int position) {
        if(mFilesAndHeaders.get(position) instanceof File) {
            return TYPE_FILE;
        }else{
            return TYPE_GROUP_HEADER;
        }
    }

    /**
     * Null when no list is set, nothing is selected, or the selected entry is a header.
     */
    public String getSelectedFilePath() {
        if(mFilesAndHeaders != null && mSelectedItem >= 0) {
            Object object = mFilesAndHeaders.get(mSelectedItem);
            if(object instanceof File)
                return ((File)object).getAbsolutePath();
            return null;
        }else{
            return null;
        }
    }

    public int getSelectedItemPosition(){
        return mSelectedItem;
    }

    /**
     * Non-static so it can read the adapter's computed sizes.
     */
    public class DocumentViewHolder extends RecyclerView.ViewHolder{
        int mViewType;
        @BindView(R.id.container) RelativeLayout mContainer;
        /**
         * Nullable because the binding looks these two up as optional views.
         */
        @BindView(R.id.image_preview) @Nullable ImageView mImage;
        @BindView(R.id.time) TextView mTime;
        @BindView(R.id.selected_icon) @Nullable ImageView mSelectedIcon;

        public DocumentViewHolder(View itemView, int viewType) {
            super(itemView);
            mViewType = viewType;
            // Binding must come first, as the size changes need the fields filled. File cells get
            // a fixed thumbnail box; header cells get a title half the screen wide.
            ButterKnife.bind(this, itemView);
            if(viewType == DocumentAdapter.TYPE_FILE) {
                mImage.setLayoutParams(new LinearLayout.LayoutParams(mThumbnailWidth, mThumbnailHeight));
            }else{
                mTime.setLayoutParams(new RelativeLayout.LayoutParams(mHeaderWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

        }
    }
}
