package eu.lanmetix.dta.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import eu.lanmetix.dta.R;

/**
 * Full-screen preview of one attachment with a delete and a close button. Subclasses draw the file
 * into the preview image; the listener hears of the deletion and of every dismissal.
 */
public abstract class AttachmentPreviewDialogFragment extends DialogFragment {

    private static final String ARG_PATH = "path";

    public interface AttachmentPreviewListener {
        void onDelete(String path);

        void onDismiss();
    }

    private AttachmentPreviewListener mListener;

    /**
     * Puts the attachment path into the fragment's arguments and returns the fragment.
     */
    static <T extends AttachmentPreviewDialogFragment> T withPath(T fragment, String path) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_PATH, path);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setAttachmentPreviewListener(AttachmentPreviewListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_attachment_preview, container, false);
        final String path = getArguments().getString(ARG_PATH);

        showPreview((ImageView) view.findViewById(R.id.attachment_preview_image), path);

        view.findViewById(R.id.attachment_preview_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDelete(path);
                }
                dismiss();
            }
        });
        view.findViewById(R.id.attachment_preview_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The preview takes the whole screen, so the image has a size to be fitted into.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss();
        }
    }

    /**
     * Shows the file at path in imageView.
     */
    protected abstract void showPreview(ImageView imageView, String path);
}
