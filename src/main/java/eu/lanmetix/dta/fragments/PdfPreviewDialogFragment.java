package eu.lanmetix.dta.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * Preview of a scanned PDF document: its first page, as wide as the screen.
 */
public class PdfPreviewDialogFragment extends AttachmentPreviewDialogFragment {

    private static final String TAG = "PdfPreviewDialogFragment";

    public static PdfPreviewDialogFragment newInstance(String path) {
        return withPath(new PdfPreviewDialogFragment(), path);
    }

    @Override
    protected void showPreview(ImageView imageView, String path) {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor);
             PdfRenderer.Page page = renderer.openPage(0)) {
            // For example, an A4 page (595 x 842 points) on a 1080 px wide screen gives 1080 x 1528.
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = width * page.getHeight() / page.getWidth();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Pages are rendered onto the bitmap as is, so it starts white like paper.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            imageView.setImageBitmap(bitmap);
        } catch (IOException | RuntimeException e) {
            // A broken or password-protected file leaves the preview empty; delete and close
            // still work.
            Log.e(TAG, "Could not render " + path + ": " + e.getMessage());
        }
    }
}
