package eu.lanmetix.dta.fragments;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Preview of a photo or signature attachment.
 */
public class ImagePreviewDialogFragment extends AttachmentPreviewDialogFragment {

    public static ImagePreviewDialogFragment newInstance(String path) {
        return withPath(new ImagePreviewDialogFragment(), path);
    }

    @Override
    protected void showPreview(ImageView imageView, String path) {
        // fit() scales the picture down to the view, so a large photo is not decoded at full size.
        Picasso.with(getContext())
                .load(new File(path))
                .fit()
                .centerInside()
                .into(imageView);
    }
}
