/*
 * Builds, validates and sends a reply form for a workflow assignment or for an unsolicited reply.
 * updateUI reads the assignment, the reply macro view id and an optional prefill version from the
 * host activity's intent. It fills the form from the macro cache, then applies prefills and UTC
 * autofill. Gallery, camera, signature and scanned-document attachments collect in mAttachedFiles;
 * image and document entries are held not ready until their compression or copy completes. Sending
 * waits for every attachment, then SendWorkflowReplyTask gathers and validates the widgets, and
 * sendWorkflow builds the reply and attachment metadata. While resumed, workflow, macro and
 * scanner-package notifications can close the screen or rebuild the form.
 */
package eu.lanmetix.dta.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroViewData;
import eu.lanmetix.aal.datatypes.macro.ResponseId;
import eu.lanmetix.aal.exceptions.ProtocolParseException;
import eu.lanmetix.aal.qfvcomm.IMacroField;
import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.IMacroPrefillField;
import eu.lanmetix.aal.qfvcomm.IMoWorkflowAppDefinition;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.aal.utils.DateUtils;
import eu.lanmetix.aal.utils.ImageCompressorTask;
import eu.lanmetix.aal.utils.StringUtils;
import eu.lanmetix.aal.utils.UuidUtils;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.AttachDocumentActivity;
import eu.lanmetix.dta.activities.CaptureSignatureActivity;
import eu.lanmetix.dta.activities.WorkflowReplyActivity;
import eu.lanmetix.dta.adapters.ImageAdapter;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.datatypes.AssignmentReply;
import eu.lanmetix.dta.datatypes.AssignmentUi;
import eu.lanmetix.dta.datatypes.AttachedFile;
import eu.lanmetix.dta.datatypes.Attachment;
import eu.lanmetix.dta.filesystem.AppFileSystem;
import eu.lanmetix.dta.notification.DTANotificationManager;
import eu.lanmetix.dta.observer.MacroVoyeur;
import eu.lanmetix.dta.observer.WorkflowVoyeur;
import eu.lanmetix.dta.parsers.macro.utils.MacroUtils;
import eu.lanmetix.dta.utils.FileUtils;
import eu.lanmetix.dta.utils.PermissionUtils;
import eu.lanmetix.dta.validator.macro.MacroViewValidationStatus;
import eu.lanmetix.dta.views.macro.MacroContainerView;
import eu.lanmetix.dta.views.macro.MacroDetailView;
import eu.lanmetix.dta.widgets.ICorrectWidget;
import eu.lanmetix.dta.widgets.IScannableWidget;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The two observer interfaces deliver onWorkflowChanged and onMacroChanged only between the
 * registerVoyeur calls in onResume and the unregisterVoyeur calls in onPause. While paused,
 * onResume re-runs both checks so changes missed in that window are still acted on.
 */
public class WorkflowReplyFragment extends Fragment implements WorkflowVoyeur, MacroVoyeur {

    private static final String TAG = "WorkflowReplyFragment";
    /**
     * Holds a Parcelable Assignment. When it is absent, the reply is treated as unsolicited: the
     * title comes from EXTRA_UNSOLICITED_REPLY and no prefills are applied.
     */
    public static final String EXTRA_REPLY_ASSIGNMENT = "extra_reply_assignment";
    /**
     * Holds the MacroViewId of the reply form. updateUI finishes the activity when it is missing.
     * onUpdateMacro writes a newer id back under this key so the next updateUI picks it up.
     */
    public static final String EXTRA_REPLY_MACRO_VIEW_ID = "extra_reply_macro_view_id";
    public static final String EXTRA_UNSOLICITED_REPLY = "extra_unsolicited_reply";
    /**
     * Its presence alone, together with an assignment, makes the reply solicited (see
     * isSolicitedReply). The short value must match a ResponseId's prefillVersion for prefills to
     * apply.
     */
    public static final String EXTRA_PREFILL_DEFINITION_VERSION = "extra_prefill_definition_version";

    /**
     * onActivityResult switches on these codes and on IntentIntegrator.REQUEST_CODE in the same
     * switch, so every value here must stay distinct from each other and from that one. The
     * permission codes share a space with onRequestPermissionsResult.
     */
    private static final int IMAGE_PICKER_SELECT_REQUEST = 100;
    private static final int IMAGE_CAMERA_CAPTURE_REQUEST = 101;
    private static final int PERMISSION_CAMERA_REQUEST_FOR_IMAGE = 102;
    private static final int PERMISSION_CAMERA_REQUEST_FOR_BARCODE = 103;
    private static final int PERMISSION_EXTERNAL_STORAGE_FOR_GALLERY = 104;
    private static final int SIGNATURE_REQUEST = 105;
    private static final int DOCUMENT_REQUEST = 106;

    /**
     * Applied separately to two groups. Gallery and camera images are counted together, and
     * scanned documents are counted on their own, so a reply can carry 5 images plus 5 documents.
     * Signatures are not counted.
     */
    private static final int MAX_INDIVIDUAL_MEDIA_IN_REPLY = 5;
    /**
     * Polling interval used by onCheck while waiting for compressions or copies to mark their
     * attachments ready.
     */
    private static final long DELAY_CHECK_SEND_REPLY_WHEN_ATTACHMENTS_NOT_READY_MS = 200;

    /**
     * scrollToFirstIncorrectField gives focus to this view so the invalid field's EditText loses
     * focus before the scroll.
     */
    @BindView(R.id.main)
    FrameLayout mMainView;

    @BindView(R.id.observable_scroll_view)
    ScrollView mScrollView;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.workflow_details)
    MacroDetailView mDetails;
    @BindView(R.id.workflow_reply_send)
    FloatingActionButton mSendFAB;
    @BindView(R.id.workflow_reply_title)
    TextView mTvTitle;
    @BindView(R.id.barcode_scan_button)
    Button mBarcodeScanButton;
    /**
     * The width of this panel is animated between 0 (hidden) and mAttachmentsPanelSize (shown) by
     * resizeView.
     */
    @BindView(R.id.attachments_panel)
    LinearLayout mAttachtmentsPanel;

    @BindView(R.id.attachment_button)
    Button mAttachmentButton;

    @BindView(R.id.counter_button)
    Button mCounterButton;

    @BindView(R.id.attachment_document_button)
    ImageView mAttachDocumentButton;

    @BindView(R.id.attachments_grid)
    RecyclerView mAttachmentsGrid;

    /**
     * Spacer at the bottom of the form. mFABLayoutListener sets its height to the FAB height when
     * the FAB would cover the last fields.
     */
    @BindView(R.id.empty_margin)
    Space mEmptyMargin;

    /**
     * Survives configuration changes because the instance is retained. onResume uses it to set the
     * panel width directly, without animation.
     */
    private boolean mShowingAttachmentsPanel;

    /**
     * Natural width of the attachments panel, measured against the display size in onCreateView.
     * It is the open width and also sizes the grid thumbnails.
     */
    private int mAttachmentsPanelSize;
    private AssignmentUi mAssignmentUi;
    /**
     * Set when an EditText inside a scannable widget gains focus and cleared when it loses focus.
     * A barcode result is delivered only to this widget.
     */
    private IScannableWidget mCurrentScannableWidget;
    private Assignment mAssignment;

    /**
     * Identifies the reply form currently shown. validateMacroFromChange and
     * validateMacroFromResume replace it when a newer macro version arrives.
     */
    private MacroViewData.MacroViewId mReplyMacroViewId;
    private MacroViewData mReplyMacroViewData;
    private MacroViewData mAssignmentMacroViewData;

    /**
     * The single source of attachment state. The grid adapter, the counter, the cap checks, the
     * send readiness check, the metadata list and the disk cleanup all read it. Entries are added
     * before their compression or copy starts and removed again on failure.
     */
    private final List<AttachedFile> mAttachedFiles = new ArrayList<>();

    /**
     * Incremented once per ImageCompressorTask started and passed to that task.
     */
    private int mAttachmentsIndex;
    /**
     * Margin in pixels, used both by the grid's item decoration and to shrink each thumbnail so
     * two columns fit.
     */
    private int mMaginSize;

    private ImageAdapter mAttachmentImageAdapter;
    /**
     * Content URI of the camera output file. It is set just before launching the camera and reset
     * after the result arrives, whatever the result.
     */
    private Uri mUriForRequestedImage = null;
    private boolean mShowingPreviewDialog;
    private ProgressDialog mProgressDialog;
    /**
     * Null when the intent carries no prefill version; see getPrefillDefinitionVersionFromIntent.
     */
    private Short mPrefillDefinitionVersion = null;
    /**
     * Kept so onCheck can ignore taps while a send task is still running.
     */
    private SendWorkflowReplyTask mSendTask;
    /**
     * Starts true and is set to false only after sendWorkflow hands the reply to the workflow
     * module. onDestroy uses it to decide whether to log a cancelled funnel and delete the
     * attachment copies.
     */
    private boolean mNeedsToCancelFunnel = true;
    /**
     * Generated only when the reply has attachments. The same value goes to sendAssignmentReply
     * and into every attachment's metadata as WorkflowReplyGUID, tying them together.
     */
    private UUID mMessageUuid = null;
    /**
     * File path matching mUriForRequestedImage. addAttachmentFromCamera reads the photo from this
     * path rather than from the URI.
     */
    private String mPathRequestedImage;

    /**
     * The cap check runs before the permission check, so a full reply shows the too-many dialog
     * even without permission. When storage permission is missing, the picker is launched later
     * from onRequestPermissionsResult, and only if the request is granted.
     */
    @OnClick(R.id.attachment_from_gallery_button)
    public void attachFromGallery(View view) {
        if (hasMaximumImagesAttached()) {
            AlertDialog tooManyPicturesDialog =
                    DTANotificationManager.getInstance().getWorkflowNotificationManager()
                            .getTooManyPicturesDialog(getContext());
            DTANotificationManager.getInstance().showDialogWithButtons(tooManyPicturesDialog);
            return;
        }
        if (!PermissionUtils.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_EXTERNAL_STORAGE_FOR_GALLERY);
        } else {
            startActivityForResult(
                    new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    IMAGE_PICKER_SELECT_REQUEST);
        }
    }

    /**
     * All three permissions are requested together whenever any one is missing.
     * onRequestPermissionsResult opens the camera only if every returned result is granted.
     */
    @OnClick(R.id.attachment_from_camera_button)
    public void attachFromCameraRequest(View view) {
        if (hasMaximumImagesAttached()) {
            AlertDialog tooManyPicturesDialog =
                    DTANotificationManager.getInstance().getWorkflowNotificationManager()
                            .getTooManyPicturesDialog(getContext());
            DTANotificationManager.getInstance().showDialogWithButtons(tooManyPicturesDialog);
            return;
        }
        if (!PermissionUtils.isPermissionGranted(Manifest.permission.CAMERA)
                || !PermissionUtils.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
                || !PermissionUtils
                .isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_CAMERA_REQUEST_FOR_IMAGE);

        } else {
            attachFromCamera();
        }
    }

    /**
     * A reply holds at most one signature through this path. If one exists, the overwrite dialog's
     * positive button removes it and its file before capturing anew. Because a signature's copy
     * path equals its original path, that removal deletes the captured file itself.
     */
    @OnClick(R.id.attachment_signature_button)
    public void attachFromSignatureRequest(View view) {
        String signaturePath = getSignatureAttachmentOriginPath();
        if (signaturePath != null) {
            DTANotificationManager.getInstance().showDialogWithButtons(
                    DTANotificationManager.getInstance().getWorkflowNotificationManager()
                            .getOverwriteSignatureDialog(getContext(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            removeAttachmentWithOrigPath(signaturePath);
                                            startSignatureActivity();

                                        }
                                    }));
        } else {
            startSignatureActivity();
        }
    }

    private void startSignatureActivity() {
        DTAApplication.getInstance().getAnalytics().logAction("Workflows", "Started signature");
        startActivityForResult(new Intent(getContext(), CaptureSignatureActivity.class),
                SIGNATURE_REQUEST);
    }

    /**
     * Does nothing when no scanner apps are installed; the button only looks disabled then (see
     * updateAttachFromDocumentButton). With apps present, the document cap is checked before the
     * scan activity starts with a slide transition.
     */
    @OnClick(R.id.attachment_document_button)
    public void attachFromDocumentRequest(View view) {
        if (DTAApplication.getInstance().getScannerManager().hasAppsInstalled()) {
            if (hasMaximumScannedDocumentsAttached()) {
                AlertDialog tooManyScannedDocumentsDialog =
                        DTANotificationManager.getInstance().getWorkflowNotificationManager()
                                .getTooManyScannedDocumentsDialog(getContext());
                DTANotificationManager.getInstance()
                        .showDialogWithButtons(tooManyScannedDocumentsDialog);
                return;
            }
            DTAApplication.getInstance().getAnalytics().logAction("Workflows", "Started scan");
            Intent documentIntent = new Intent(getContext(), AttachDocumentActivity.class);
            startActivityForResult(documentIntent, DOCUMENT_REQUEST);
            getActivity().overridePendingTransition(R.anim.slide_in_from_right,
                    R.anim.slide_out_to_left);
        }
    }

    /**
     * The camera app writes the photo straight into a new file in the internal Attachments
     * directory, exposed through a FileProvider URI. On API 21 and below, the URI is also set as
     * ClipData with read and write grant flags so the camera app receives access to it.
     */
    private void attachFromCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mUriForRequestedImage = generateUriForImage();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUriForRequestedImage);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            cameraIntent.setClipData(ClipData.newRawUri("", mUriForRequestedImage));
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivityForResult(cameraIntent, IMAGE_CAMERA_CAPTURE_REQUEST);
    }

    /**
     * Has a side effect: it stores the file path in mPathRequestedImage for
     * addAttachmentFromCamera. A random UUID name keeps each capture in its own .jpg file.
     */
    private Uri generateUriForImage() {
        File imagesFolder = new File(AppFileSystem.getInternalDirectory("Attachments") +
                File.separator + UUID.randomUUID() + ".jpg");
        mPathRequestedImage = imagesFolder.getPath();
        return FileProvider
                .getUriForFile(getActivity(), "eu.lanmetix.dta.fileprovider", imagesFolder);
    }

    /**
     * The camera request opens the camera only if every returned result is granted. The barcode
     * and gallery requests ask for a single permission, so they look only at the first result. A
     * denial on any branch simply does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: " + requestCode
                + " permissions: " + Arrays.toString(permissions)
                + " results: " + Arrays.toString(grantResults));
        if (requestCode == PERMISSION_CAMERA_REQUEST_FOR_IMAGE) {
            boolean permissionsAllOk = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsAllOk = false;
                    break;
                }
            }
            if (permissionsAllOk) {
                attachFromCamera();
            }
        } else if (requestCode == PERMISSION_CAMERA_REQUEST_FOR_BARCODE) {
            if (grantResults.length >= 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initiateBarcodeScan();
            }
        } else if (requestCode == PERMISSION_EXTERNAL_STORAGE_FOR_GALLERY) {
            if (grantResults.length >= 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(
                        new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        IMAGE_PICKER_SELECT_REQUEST);
            }
        }
    }

    /**
     * The zxing integration starts the scanner; its result comes back in onActivityResult under
     * IntentIntegrator.REQUEST_CODE.
     */
    private void initiateBarcodeScan() {
        DTAApplication.getInstance().getAnalytics().logAction("Workflows", "Started barcode");
        IntentIntegrator.forSupportFragment(this).initiateScan();
    }

    /**
     * Counts gallery and camera images together against the shared limit. For example, 3 gallery
     * images plus 2 camera photos reach the cap of 5.
     */
    private boolean hasMaximumImagesAttached() {
        int imagesAttached = 0;
        for (AttachedFile file : mAttachedFiles) {
            if (file.getType() == AttachedFile.Type.IMAGE_FROM_GALLERY ||
                    file.getType() == AttachedFile.Type.IMAGE_FROM_CAMERA) {
                imagesAttached++;
            }
        }
        return imagesAttached >= MAX_INDIVIDUAL_MEDIA_IN_REPLY;
    }

    private boolean hasMaximumScannedDocumentsAttached() {
        int numberOfScannedDocuments = 0;
        for (AttachedFile file : mAttachedFiles) {
            if (file.getType() == AttachedFile.Type.SCANNED_DOCUMENT) {
                numberOfScannedDocuments++;
            }
        }
        return numberOfScannedDocuments >= MAX_INDIVIDUAL_MEDIA_IN_REPLY;
    }

    /**
     * Compares URI paths against every attachment, of any type, so a document whose path matches
     * an existing entry is skipped.
     */
    private boolean isDuplicateScannedDocument(Uri uri) {
        for (AttachedFile file : mAttachedFiles) {
            if (file.getUri().getPath().equals(uri.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a preview for one attachment. Any fragment already tagged "dialog" is removed in the
     * same transaction, which is also added to the back stack. Only scanned documents whose path
     * ends in .pdf, checked case-insensitively, get the PDF preview; everything else gets the
     * image preview. Deleting from the preview removes the attachment by its original path.
     */
    void showPreviewDialog(String fullAttachmentPath, AttachedFile.Type type) {
        // Prevent showing the dialog multiple times
        if (mShowingPreviewDialog) {
            return;
        }
        mShowingPreviewDialog = true;

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        AttachmentPreviewDialogFragment fragment;
        if (type == AttachedFile.Type.SCANNED_DOCUMENT &&
                fullAttachmentPath.toLowerCase().endsWith(".pdf")) {
            fragment = PdfPreviewDialogFragment.newInstance(fullAttachmentPath);
        } else {
            fragment = ImagePreviewDialogFragment.newInstance(fullAttachmentPath);
        }
        fragment.setAttachmentPreviewListener(
                new AttachmentPreviewDialogFragment.AttachmentPreviewListener() {
                    @Override
                    public void onDelete(String path) {
                        removeAttachmentWithOrigPath(path);
                    }

                    @Override
                    public void onDismiss() {
                        mShowingPreviewDialog = false;
                    }
                });
        fragment.show(ft, "dialog");
    }

    /**
     * Returns whether it closed the panel, so a caller can tell whether the action was consumed.
     */
    public boolean hideAttachmentsPanelIfShown() {
        if (mShowingAttachmentsPanel) {
            resizeView(mAttachtmentsPanel, 0);
            mShowingAttachmentsPanel = false;
            return true;
        }
        return false;
    }

    /**
     * Only relevant to solicited replies; for unsolicited ones there is no assignment to check.
     */
    @Override
    public void onWorkflowChanged(long workflowId) {
        if (mAssignment != null) {
            validateAssignment(workflowId);
        }
    }

    /**
     * Only the macro id is compared here. validateMacroFromChange decides what to do with the
     * version.
     */
    @Override
    public void onMacroChanged(int macroId, short version) {
        Log.d(TAG, "onMacroChanged for id: " + macroId + " and version: " + version);
        if (mReplyMacroViewId.id == macroId) {
            validateMacroFromChange(macroId, version);
        }
    }

    /**
     * Retaining the instance keeps mAttachedFiles, the dialog flags and the panel state across
     * configuration changes. onCreateView rebinds the new views and repopulates the grid from the
     * retained list.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_workflow_reply, container, false);

        ButterKnife.bind(this, root);

        mAttachmentButton.setOnClickListener(mAttachActionListener);
        mCounterButton.setOnClickListener(mAttachActionListener);

        // The panel is measured against the full display size to get its natural width before it
        // is ever shown. Thumbnails are half of that minus two margins. For example, a 600 px
        // panel with a 16 px margin gives thumbnails of 300 − 32 = 268 px.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mAttachtmentsPanel.measure(size.x, size.y);
        mAttachmentsPanelSize = mAttachtmentsPanel.getMeasuredWidth();

        mMaginSize = getResources().getDimensionPixelSize(R.dimen.item_workflow_margin_large);
        mAttachmentImageAdapter = new ImageAdapter(getContext(),
                (mAttachmentsPanelSize / 2) - (mMaginSize * 2),
                new ImageAdapter.OnClickListener() {
                    @Override
                    public void OnClick(String path, AttachedFile.Type type) {
                        showPreviewDialog(path, type);
                    }
                });

        // The column count here must match the columns argument given to RecyclerViewMargin, or
        // the first-row and first-column margins land on the wrong items.
        mAttachmentsGrid.setLayoutManager(new GridLayoutManager(getContext(), 2));

        RecyclerViewMargin decoration = new RecyclerViewMargin(mMaginSize, 2);

        // Keeps the counter badge in step whenever the adapter reports a full data change.
        mAttachmentImageAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateAttachmentsCounter();
            }
        });

        mAttachmentsGrid.addItemDecoration(decoration);
        mAttachmentsGrid.setAdapter(mAttachmentImageAdapter);
        // Repopulates the grid and the counter from the retained attachment list when the view is
        // recreated.
        refreshImageAdapter();
        updateAttachmentsCounter();

        updateAttachFromDocumentButton();
        updateUI();

        return root;
    }

    /**
     * Changes only the button's look; attachFromDocumentRequest does its own check for installed
     * scanner apps. It is also called when the scanner-package broadcast arrives.
     */
    private void updateAttachFromDocumentButton() {
        if (DTAApplication.getInstance().getScannerManager().hasNoAppsInstalled()) {
            mAttachDocumentButton.setBackground(ContextCompat
                    .getDrawable(getActivity(), R.drawable.circle_drawable_disabled));
        } else {
            mAttachDocumentButton.setBackground(ContextCompat
                    .getDrawable(getActivity(), R.drawable.circle_drawable_blue));
        }
    }

    /**
     * Each result is matched by its request code. Results without data, or not OK, are dropped,
     * logging a cancel event where analytics track it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult: requestCode= " + requestCode
                + "resultCode=" + resultCode + "data=" + data);

        switch (requestCode) {
            case DOCUMENT_REQUEST:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    DTAApplication.getInstance().getAnalytics().logAction("Workflows", "Finished scan");
                    Uri uri = data.getData();
                    Log.d(TAG, "Received scanned document: " + uri);
                    if (uri != null) {
                        // Re-scanning the same file path would otherwise add a second entry with
                        // the same copy.
                        if (isDuplicateScannedDocument(uri)) {
                            Log.d(TAG, "Already added this document, not adding again");
                        } else {
                            addAttachmentFromScannedDocument(uri);
                        }
                    }
                } else {
                    DTAApplication.getInstance().getAnalytics().logAction("Workflows", "Cancelled scan");
                }
                break;

            case SIGNATURE_REQUEST:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    Log.d(TAG, "Received signature: " + uri);
                    if (uri != null) {
                        addAttachmentFromSignature(uri);
                    }
                } else {
                    DTAApplication.getInstance().getAnalytics().logAction("Workflows", "Cancelled signature");
                }
                break;

            case IMAGE_PICKER_SELECT_REQUEST:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        addAttachmentFromGallery(uri);
                    } else {
                        Log.i(TAG, "Image picker activity finished" +
                                " with OK but no uri on data.");
                    }
                }
                break;
            case IMAGE_CAMERA_CAPTURE_REQUEST:
                // The photo was written to the EXTRA_OUTPUT file, so the returned data is not
                // used. The URI is cleared on every outcome, which releases the capture even when
                // the user cancels.
                if (resultCode == Activity.RESULT_OK) {
                    addAttachmentFromCamera(mUriForRequestedImage);
                }
                mUriForRequestedImage = null;
                break;
            // Null contents means the scan was cancelled. The result is applied only if a
            // scannable widget still holds focus. The cast to ICorrectWidget holds because scan
            // listeners are attached only to widgets found by getAllInteractivesViews.
            case IntentIntegrator.REQUEST_CODE:
                IntentResult intentResult = IntentIntegrator
                        .parseActivityResult(requestCode, resultCode, data);

                if (intentResult != null) {
                    if (intentResult.getContents() == null) {
                        DTAApplication.getInstance().getAnalytics().logAction("Workflows", "Cancelled barcode");
                        Log.d(TAG, "Scan Canceled");
                    } else {
                        String contents = intentResult.getContents();
                        Log.d(TAG, "Scan completed: " + contents);
                        if (mCurrentScannableWidget == null) {
                            return;
                        }
                        if (mCurrentScannableWidget.acceptScannedData(contents)) {
                            DTAApplication.getInstance().getAnalytics().logAction("Workflows", "Finished barcode");
                            Log.d(TAG, "widget Accepts content");
                            ((ICorrectWidget) mCurrentScannableWidget).setValue(contents);
                        } else {
                            Log.d(TAG, "widget does not accept content");
                            showScanError(contents);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Counts every entry, including attachments still compressing, and hides the badge when the
     * list is empty.
     */
    private void updateAttachmentsCounter() {
        int numberOfAttachments = mAttachedFiles.size();
        if (numberOfAttachments > 0) {
            mCounterButton.setText(String.valueOf(numberOfAttachments));
            mCounterButton.setVisibility(View.VISIBLE);
        } else {
            mCounterButton.setVisibility(View.GONE);
        }
    }

    /**
     * Google Photos URIs are not resolved through the MediaStore path column. Their content is
     * first copied into a new file in the Attachments directory on a background task, and that
     * local file is then attached. A failed copy attaches nothing and shows no message. An
     * IOException while creating the file is only logged.
     */
    private void addAttachmentFromGallery(final Uri uri) {
        if (FileUtils.isGooglePhotosUri(uri)) {
            File parentFolder = new File(AppFileSystem.getInternalDirectory("Attachments"));
            try {
                final File imageFile = FileUtils.createImageFile(parentFolder);
                copyGooglePhotosUriToLocalFile(uri, imageFile, new Runnable() {
                    @Override
                    public void run() {
                        addAttachmentFromGallery(uri, imageFile.getAbsolutePath());
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // For other URIs the file path comes from MediaStore; a null result means the lookup
            // failed and has already reported the error.
            String pathAttachment = getPathOfAttachmentFromGallery(uri);
            // The error has already been shown when the path could not be resolved
            if (pathAttachment != null) {
                addAttachmentFromGallery(uri, pathAttachment);
            }
        }
    }

    /**
     * The entry is added before compression so it shows in the grid at once and blocks sending
     * until ready. The original path keeps pointing at the gallery file, and only the compressed
     * copy in Attachments is uploaded or deleted later. A missing or unreadable file is dropped
     * before anything is added.
     */
    private void addAttachmentFromGallery(final Uri uri, String pathAttachment) {
        final AttachedFile attachedFile = new AttachedFile();
        attachedFile.setReadyForUpload(false);
        attachedFile.setType(AttachedFile.Type.IMAGE_FROM_GALLERY);
        attachedFile.setUri(uri);

        File origFile = new File(pathAttachment);
        if (!origFile.exists() || !origFile.canRead()) {
            Log.d(TAG, "Trying to attach non-existant/non-readable file, aborting");
            return;
        }
        attachedFile.setOrigPath(origFile.getAbsolutePath());
        addAttachmentToList(attachedFile);

        Log.d(TAG, "Compressing orig file from gallery " + pathAttachment
                + " with initial size: " + origFile.length());
        new ImageCompressorTask(getContext(), origFile,
                AppFileSystem.getInternalDirectory("Attachments"),
                false,
                new ImageCompressorTask.OnBitmapCompressed() {
                    @Override
                    public void onBitmapCompressed(@Nullable File file,
                            ImageCompressorTask.OnBitmapCompressed.Result result) {
                        // On success, the copy path and readiness are set, which releases any
                        // waiting onCheck poll. On failure, the entry is removed and an error
                        // toast is shown.
                        if (result == ImageCompressorTask.OnBitmapCompressed.Result.OK) {
                            Log.d(TAG, "File compressed: " + file.getAbsolutePath()
                                    + " with final size of: " + file.length());
                            attachedFile.setCopyPath(file.getAbsolutePath());
                            attachedFile.setReadyForUpload(true);
                            refreshImageAdapter();
                        } else {
                            Log.e(TAG, "Error compressing file: " + file);
                            removeAttachmentFromList(attachedFile);
                            showAttachmentError();
                        }
                    }
                }, mAttachmentsIndex++).execute();
    }

    /**
     * The copy runs in doInBackground. The callback runs in onPostExecute on the main thread, and
     * only if FileUtils.copyTo reported success.
     */
    private void copyGooglePhotosUriToLocalFile(@NonNull final Uri uri, final File attachmentFile,
            final Runnable callback) {
        new AsyncTask<Uri, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Uri... uris) {
                try {
                    return FileUtils.copyTo(
                            getActivity().getApplicationContext().getContentResolver()
                                    .openInputStream(uris[0]), attachmentFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (aBoolean) {
                    callback.run();
                }
            }
        }.execute(uri);
    }

    /**
     * Looks up the image by treating the URI's last path segment as the MediaStore _id. For
     * example, a URI ending in /1234 queries the row with _id=1234 and reads its DATA column. With
     * no row found, an error toast is shown and null is returned; the cursor is closed on both
     * paths.
     */
    private String getPathOfAttachmentFromGallery(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContext().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_id=?",
                        new String[]{uri.getLastPathSegment()}, null);
        int columnIndex = cursor.getColumnIndex(projection[0]);
        if (cursor.moveToFirst()) {
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            return picturePath;
        } else {
            showAttachmentError();
            cursor.close();
            return null;
        }
    }

    /**
     * Reads the photo from mPathRequestedImage, which generateUriForImage set for this capture.
     * After compression, both the original and copy paths point at the compressed file, so a later
     * delete by original path finds this entry.
     */
    private void addAttachmentFromCamera(Uri uri) {
        Log.d(TAG, "Adding attachment: " + uri);
        final AttachedFile attachedFile = new AttachedFile();
        attachedFile.setReadyForUpload(false);
        attachedFile.setType(AttachedFile.Type.IMAGE_FROM_CAMERA);
        attachedFile.setUri(uri);
        final String pathAttachment = mPathRequestedImage;
        Log.d(TAG, "attaching path: " + pathAttachment);
        attachedFile.setOrigPath(pathAttachment);
        addAttachmentToList(attachedFile);
        File file = new File(pathAttachment);
        Log.d(TAG, "Compressing orig file from gallery " + pathAttachment
                + " with initial size: " + file.length());
        new ImageCompressorTask(getContext(), file,
                AppFileSystem.getInternalDirectory("Attachments"), true,
                new ImageCompressorTask.OnBitmapCompressed() {
                    @Override
                    public void onBitmapCompressed(@Nullable File file,
                            ImageCompressorTask.OnBitmapCompressed.Result result) {
                        if (result == ImageCompressorTask.OnBitmapCompressed.Result.OK) {
                            Log.d(TAG, "File compressed: " + file.getAbsolutePath()
                                    + " with final size of: " + file.length());
                            attachedFile.setCopyPath(file.getAbsolutePath());
                            attachedFile.setOrigPath(file.getAbsolutePath());
                            attachedFile.setReadyForUpload(true);
                            refreshImageAdapter();
                        } else {
                            Log.e(TAG, "Error compressing file: " + file);
                            removeAttachmentFromList(attachedFile);
                            showAttachmentError();
                        }
                    }
                }, mAttachmentsIndex++).execute();
    }

    /**
     * A signature needs no compression: it is ready immediately, and its original and copy paths
     * are the same file.
     */
    private void addAttachmentFromSignature(Uri uri) {
        DTAApplication.getInstance().getAnalytics().logAction("Workflows", "Finished signature");
        Log.d(TAG, "Adding attachment: " + uri);
        final AttachedFile attachedFile = new AttachedFile();
        attachedFile.setReadyForUpload(true);
        attachedFile.setType(AttachedFile.Type.SIGNATURE);
        attachedFile.setUri(uri);
        String path = uri.getPath();
        attachedFile.setOrigPath(path);
        attachedFile.setCopyPath(path);
        addAttachmentToList(attachedFile);
    }

    /**
     * The entry is added first and marked not ready just after. Both steps run on the main thread,
     * so the send readiness check cannot run in between.
     */
    private void addAttachmentFromScannedDocument(Uri uri) {
        final AttachedFile attachedFile = new AttachedFile();
        attachedFile.setType(AttachedFile.Type.SCANNED_DOCUMENT);
        attachedFile.setUri(uri);
        String path = uri.getPath();
        attachedFile.setOrigPath(path);
        addAttachmentToList(attachedFile);

        attachedFile.setReadyForUpload(false);
        // PDFs are copied synchronously on this thread; any other scanned file is compressed as an
        // image in the background.
        if (uri.getPath().endsWith(".pdf")) {
            Log.d(TAG, "copying orig file from " + path);
            copyAttachedDocument(attachedFile);
        } else {
            Log.d(TAG, "Compressing orig file from " + path);
            new ImageCompressorTask(getContext(), new File(path),
                    AppFileSystem.getInternalDirectory("Attachments"),
                    false,
                    new ImageCompressorTask.OnBitmapCompressed() {
                        @Override
                        public void onBitmapCompressed(@Nullable File file,
                                ImageCompressorTask.OnBitmapCompressed.Result result) {
                            if (result == ImageCompressorTask.OnBitmapCompressed.Result.OK) {
                                Log.d(TAG, "File compressed: " + file.getAbsolutePath()
                                        + " with final size of: " + file.length());
                                attachedFile.setCopyPath(file.getAbsolutePath());
                                attachedFile.setReadyForUpload(true);
                                refreshImageAdapter();
                            } else {
                                Log.e(TAG, "Error compressing file: " + file);
                                removeAttachmentFromList(attachedFile);
                                showAttachmentError();
                            }
                        }
                    },
                    mAttachmentsIndex++).execute();
        }
    }

    /**
     * The copy keeps the source file's name inside the Attachments directory. If the copy fails,
     * the entry is removed without any toast, unlike the compression paths.
     */
    private void copyAttachedDocument(AttachedFile attachedFile) {
        File from = new File(attachedFile.getOrigPath());
        File to = new File(AppFileSystem.getInternalDirectory("Attachments")
                + File.separator + from.getName());
        if (FileUtils.copyFile(from, to)) {
            Log.d(TAG, "Copied file to " + to.getAbsolutePath());
            attachedFile.setCopyPath(to.getAbsolutePath());
            attachedFile.setReadyForUpload(true);
            refreshImageAdapter();
        } else {
            Log.e(TAG, "Could not copy file to " + to.getAbsolutePath());
            removeAttachmentFromList(attachedFile);
        }
    }

    /**
     * Every list change is followed by an adapter refresh so the grid and the counter badge follow
     * the list.
     */
    private void addAttachmentToList(AttachedFile attachedFile) {
        mAttachedFiles.add(attachedFile);
        refreshImageAdapter();
    }

    private void removeAttachmentFromList(AttachedFile attachedFile) {
        mAttachedFiles.remove(attachedFile);
        refreshImageAdapter();
    }

    /**
     * Hands the whole current list to the adapter; there are no per-item updates.
     */
    private void refreshImageAdapter() {
        mAttachmentImageAdapter.setFiles(mAttachedFiles);
    }

    private void showAttachmentError() {
        Log.e(TAG, "Could not add attachment");
        DTANotificationManager.getInstance().showShortToast(getContext(),
                "Something went wrong");
    }

    /**
     * Shared by the attachment button and the counter badge, so tapping either one toggles the
     * panel. Before opening, the panel gets fresh layout params, 1 px wide and full height, before
     * the width animation starts.
     */
    private final View.OnClickListener mAttachActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mShowingAttachmentsPanel) {
                mAttachtmentsPanel.setLayoutParams(new LinearLayout.LayoutParams(1,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                resizeView(mAttachtmentsPanel, mAttachmentsPanelSize);
                mShowingAttachmentsPanel = true;
            } else {
                resizeView(mAttachtmentsPanel, 0);
                mShowingAttachmentsPanel = false;
            }
        }
    };

    /**
     * Animates the width over 500 ms. The width is written into the layout params each frame, so
     * it stays after the handler clears the animation once the duration has passed.
     */
    public void resizeView(final View view, int targetWidth) {

        WorkflowReplyFragment.ResizeAnimation resizeAnimation =
                new WorkflowReplyFragment.ResizeAnimation(view, targetWidth);
        resizeAnimation.setDuration(500);
        resizeAnimation.setFillAfter(true);

        // Clear the animation once its duration has elapsed
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.clearAnimation();
            }
        }, resizeAnimation.getDuration());

        view.startAnimation(resizeAnimation);
    }

    /**
     * Linearly interpolates the view's layout width from its width at construction to the target.
     * For example, from 0 to 600 px at interpolated time 0.5 it sets 0 + 600 × 0.5 = 300 px and
     * requests a new layout.
     */
    public class ResizeAnimation extends Animation {
        final int mTargetWidth;
        final int mStartWidth;
        View mView;

        public ResizeAnimation(View view, int targetWidth) {
            this.mView = view;
            this.mTargetWidth = targetWidth;
            this.mStartWidth = view.getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int newWidth = (int) (mStartWidth + (mTargetWidth - mStartWidth) * interpolatedTime);
            mView.getLayoutParams().width = newWidth;
            mView.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Runs from onCreateView and again from onUpdateMacro, and rebuilds the form each time. The
     * prefill version must be read before isSolicitedReply is checked, since that check depends on
     * it. A solicited reply whose assignment macro is not cached, or any reply without a macro
     * view id, shows a toast and finishes the activity.
     */
    private void updateUI() {

        mAssignment = getActivity().getIntent().getParcelableExtra(EXTRA_REPLY_ASSIGNMENT);
        if (mAssignment != null) {
            setTitleAccordingToReply(mAssignment);
        } else {
            String unsolicitedReplyTitle =
                    getActivity().getIntent().getStringExtra(EXTRA_UNSOLICITED_REPLY);
            setTitleAccordingToUnsolicitedReply(unsolicitedReplyTitle);
        }

        mPrefillDefinitionVersion = getPrefillDefinitionVersionFromIntent();

        if (isSolicitedReply()) {
            mAssignmentMacroViewData = getAssignmentMacroViewData();
            if (mAssignmentMacroViewData == null) {
                launchMacroDefinitionNotFoundNotification();
                getActivity().finish();
                return;
            }
        }

        mReplyMacroViewId = getActivity().getIntent().getParcelableExtra(EXTRA_REPLY_MACRO_VIEW_ID);
        if (mReplyMacroViewId == null) {
            launchMacroDefinitionNotFoundNotification();
            getActivity().finish();
            return;
        } else {
            mReplyMacroViewData = DTAApplication.getInstance().getMacroModule()
                    .getMacroFromCache(mReplyMacroViewId);
        }

        // The form is built from the reply macro; for unsolicited replies mAssignmentMacroViewData
        // stays null, and the prefill step returns early.
        mDetails.setViewAndData(mReplyMacroViewData, null);

        updateViewDetailsWithPrefills(
                mAssignment, mAssignmentMacroViewData, mReplyMacroViewId, mPrefillDefinitionVersion,
                mDetails);
        updateAutofillableFields(mDetails);
        // The listener removes itself after its first run, and each updateUI call registers it
        // again.
        mSendFAB.getViewTreeObserver().addOnGlobalLayoutListener(mFABLayoutListener);

        // Barcode support is wired only on devices reporting a camera. The scan button starts
        // hidden and is shown while a scannable field has focus.
        if (getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            setListenersForBarcodeScanningButton(mDetails);
            mBarcodeScanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!PermissionUtils.isPermissionGranted(Manifest.permission.CAMERA)) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                PERMISSION_CAMERA_REQUEST_FOR_BARCODE);
                    } else {
                        initiateBarcodeScan();
                    }
                }
            });
        }

    }

    /**
     * hasExtra separates an absent extra (null) from a real version 0; the default passed to
     * getShortExtra is used only when the extra exists.
     */
    private Short getPrefillDefinitionVersionFromIntent() {
        Short version = null;
        if (getActivity().getIntent().hasExtra(EXTRA_PREFILL_DEFINITION_VERSION)) {
            version = getActivity().getIntent()
                    .getShortExtra(EXTRA_PREFILL_DEFINITION_VERSION, (short) 0);
        }
        return version;
    }

    /**
     * Only fields whose source is UTC get an automatic value: the current time in milliseconds.
     * For DATETIME fields the local offset is added so the widget shows local wall-clock time;
     * sendWorkflow subtracts it again. For example, 12:00 UTC in a UTC+2 zone becomes a value
     * reading 14:00. The value goes to every widget whose definition id matches.
     */
    private void updateAutofillableFields(ViewGroup mainView) {
        for (IMacroFieldDefinition def : mReplyMacroViewData.getMacroDefinitionFields()) {
            Long autofillValue = null;
            switch (def.getSource()) {
                case UTC:
                    autofillValue = new Date().getTime();
                    break;
                default:
                    break;
            }
            if (autofillValue != null) {
                if (def.getType() == QfvCommConstants.FieldDefinitionType.DATETIME) {
                    TimeZone timeZone = TimeZone.getDefault();
                    long timeToAdd = autofillValue + timeZone.getOffset(autofillValue);
                    autofillValue = Math.abs(Long.valueOf(timeToAdd));
                }
                for (ICorrectWidget widget : getAllInteractivesViews(mainView)) {
                    Log.d(TAG, "Checking " + widget);
                    if (widget.getMacroFieldDefinitionId() == def.getId()) {
                        Log.d(TAG, "got date widget: " + widget);
                        widget.setValue(autofillValue);
                    }
                }
            }
        }

    }

    /**
     * Only direct EditText children of each scannable widget get the focus listener, and it
     * replaces any focus listener already set on them. Gaining focus shows the scan button and
     * records the widget; losing focus hides the button and clears it.
     */
    private void setListenersForBarcodeScanningButton(MacroDetailView mainView) {
        for (ICorrectWidget widget : getAllInteractivesViews(mainView)) {
            Log.d(TAG, "Checking " + widget);
            if (widget instanceof IScannableWidget) {
                IScannableWidget scannableWidget = (IScannableWidget) widget;
                if (scannableWidget.supportsScanning()) {
                    Log.d(TAG, "got scannable widget: " + widget);
                    for (int i = 0; i < ((ViewGroup) widget).getChildCount(); i++) {
                        View child = ((ViewGroup) widget).getChildAt(i);
                        if (child instanceof EditText) {
                            child.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    Log.d(TAG, "Focus change for view " + v + ": " + hasFocus);
                                    if (!hasFocus) {
                                        hideScanButton();
                                        mCurrentScannableWidget = null;
                                    } else {
                                        showScanButton();
                                        mCurrentScannableWidget = (IScannableWidget) widget;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    private void hideScanButton() {
        mBarcodeScanButton.setVisibility(View.GONE);
    }

    private void showScanButton() {
        mBarcodeScanButton.setVisibility(View.VISIBLE);
    }

    /**
     * The scanned text is inserted into the localized message through String.format.
     */
    private void showScanError(String candidate) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.error_scanning_barcode_title)
                .setMessage(String.format(getString(R.string.error_scanning_barcode_message),
                        candidate))
                .setNegativeButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Registration here pairs with onPause. The assignment and macro checks repeat on resume to
     * catch changes made while paused. The panel width is restored directly, without animation, to
     * match mShowingAttachmentsPanel, which may have survived a configuration change.
     */
    @Override
    public void onResume() {
        super.onResume();
        DTAApplication.getInstance().getWorkflowModule().registerVoyeur(this);
        DTAApplication.getInstance().getMacroModule().registerVoyeur(this);

        if (mAssignment != null) {
            validateAssignment(mAssignment.getId());
        }

        if (mReplyMacroViewId != null) {
            validateMacroFromResume(mReplyMacroViewId.id, mReplyMacroViewId.version);
        }

        if (mShowingAttachmentsPanel) {
            mAttachtmentsPanel.getLayoutParams().width = mAttachmentsPanelSize;
            mAttachtmentsPanel.requestLayout();
        } else {
            mAttachtmentsPanel.getLayoutParams().width = 0;
            mAttachtmentsPanel.requestLayout();
        }

        IntentFilter scannerIntentFilter = new IntentFilter();
        scannerIntentFilter
                .addAction("eu.lanmetix.dta.intent.action.ACTION_SCANNER_PACKAGE_UPDATE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mScannerPackageUpdateReceiver, scannerIntentFilter);
    }

    /**
     * Unregisters everything onResume registered, so no observer or broadcast reaches this
     * fragment while it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        DTAApplication.getInstance().getWorkflowModule().unregisterVoyeur(this);
        DTAApplication.getInstance().getMacroModule().unregisterVoyeur(this);

        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mScannerPackageUpdateReceiver);
    }

    /**
     * Bound to the send FAB. A send can start either at once or later from the main-looper poll.
     */
    @OnClick(R.id.workflow_reply_send)
    public void onCheck() {
        // A running task means a send is already in progress, so a second tap is ignored; a
        // finished task does not block a new one.
        if (mSendTask != null && mSendTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        // The send is postponed while any attachment is still being compressed or copied. A
        // progress dialog is shown, and SendWorkflowReplyTask.onPostExecute dismisses it and
        // clears the field. Readiness is checked again every
        // DELAY_CHECK_SEND_REPLY_WHEN_ATTACHMENTS_NOT_READY_MS, and once all attachments are ready
        // the send task is launched from the main looper.
        if (hasAttachmentsNotReady()) {
            Log.d(TAG, "Reply has attachments not ready, delaying sending the reply");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (hasAttachmentsNotReady()) {
                        new Handler(Looper.getMainLooper()).postDelayed(this,
                                DELAY_CHECK_SEND_REPLY_WHEN_ATTACHMENTS_NOT_READY_MS);
                    } else {
                        launchSendWorkflowTask();
                    }
                }
            }, DELAY_CHECK_SEND_REPLY_WHEN_ATTACHMENTS_NOT_READY_MS);
            mProgressDialog = DTANotificationManager.getInstance().getWorkflowNotificationManager()
                    .getSendingProgressDialog(getContext());
            mProgressDialog.show();
        } else {
            Log.d(TAG, "Reply has no attachments not ready, sending now");
            launchSendWorkflowTask();
        }
    }

    /**
     * The task captures the assignment, reply data and reply id as they are at launch, so a macro
     * update during validation cannot switch the data being sent. The form root mDetails is passed
     * as the tree to collect widgets from.
     */
    private void launchSendWorkflowTask() {
        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        mSendTask = new SendWorkflowReplyTask(
                mAssignment, mReplyMacroViewData, mReplyMacroViewId);
        mSendTask.execute(mDetails);
    }

    /**
     * Copies values from the assignment's fields into the reply form. It first finds the
     * ResponseId whose macro id, version and prefill version all match the reply. Each prefill
     * pairs a field of the assignment (the mt id) with a reply widget (the mo id); mt fields not
     * present in the parsed assignment are skipped. A parse failure finishes the activity.
     */
    public void updateViewDetailsWithPrefills(
            final Assignment assignment, final MacroViewData viewData,
            MacroViewData.MacroViewId macroViewId, Short prefillDefinitionVersion,
            ViewGroup mainView) {
        // isSolicitedReply guarantees the assignment is not null here, so getFields can be called
        // safely in order.
        if (!isSolicitedReply() || assignment.getFields() == null) {
            return;
        }

        ResponseId macroResponseId = null;
        // Without a matching response id there is no prefill mapping, and the form keeps its
        // defaults.
        for (ResponseId responseId : viewData.getMacroResponsesIds()) {
            if (responseId.macroId == macroViewId.id &&
                    responseId.macroVersion == macroViewId.version &&
                    responseId.prefillVersion == prefillDefinitionVersion) {
                macroResponseId = responseId;
                break;
            }
        }
        if (macroResponseId == null) {
            return;
        }

        List<IMacroPrefillField> prefillFields =
                viewData.getPrefillFields(macroResponseId);

        try {
            // Assignment field bytes are parsed against the assignment macro's field definitions,
            // not the reply's, because the prefill ids refer to that macro.
            List<IMacroField> fields = QfvProtocolManager
                    .getConfigManager().parseMacroFieldsWithData(assignment.getFields(),
                            viewData.getMacroDefinitionFields());

            List<ICorrectWidget> widgets = getAllInteractivesViews(mainView);

            for (IMacroPrefillField field : prefillFields) {
                int mtFieldId = field.getMtFieldId();
                int moFieldId = field.getMoFieldId();

                int definitionFieldPosition =
                        getPositionForMacroDefinitionId(mtFieldId, fields);
                if (definitionFieldPosition == -1) {
                    continue;
                }
                IMacroField ackField = fields.get(definitionFieldPosition);
                Object value = ackField.getValue();
                for (ICorrectWidget widget : widgets) {
                    if (widget.getMacroFieldDefinitionId() == moFieldId) {
                        widget.setValue(value);
                    }
                }
            }
        } catch (ProtocolParseException e) {
            Log.e(TAG, "[updateViewDetailsWithPrefills] Error parsing assignment fields", e);
            getActivity().finish();
        }
    }

    /**
     * Linear search by field id; it returns -1 when no field has that id.
     */
    private int getPositionForMacroDefinitionId(int mtFieldDefinitionId,
            List<IMacroField> fields) {
        for (int i = 0; i < fields.size(); i++) {
            if (mtFieldDefinitionId == fields.get(i).getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * checkValidity is called on every widget, not just until the first failure, so each widget
     * updates its own status. OK and UNCHECKED both count as passing. The returned id is that of
     * the first failing widget in tree order, or null when all pass.
     */
    public Integer validateAllFieldsAndReturnFirstIncorrect(List<ICorrectWidget> fields) {
        Integer idFirstIncorrectField = null;
        Log.d(TAG, "validateAllFieldsAndReturnFirstIncorrect: received a list with "
                + fields.size() + " statuses.");
        for (ICorrectWidget field : fields) {
            field.checkValidity();
            if (field.getMacroViewValidationStatus() != MacroViewValidationStatus.OK
                    && field.getMacroViewValidationStatus() != MacroViewValidationStatus.UNCHECKED) {
                if (idFirstIncorrectField == null) {
                    Log.d(TAG, "Found first incorrect field with id: " + field.getWidgetId());
                    idFirstIncorrectField = field.getWidgetId();
                }

            }
        }
        return idFirstIncorrectField;
    }

    /**
     * Scrolls to the enclosing MacroContainerView rather than to the field itself, offset by the
     * scroll view's own top. If no container encloses the field, nothing happens. Focus moves to
     * the main view and the keyboard is hidden so it does not cover the field.
     */
    private void scrollToFirstIncorrectField(int viewId) {
        View viewFirstIncorrect = mScrollView.findViewById(viewId);
        if (viewFirstIncorrect != null) {
            View container =
                    getContainer(viewFirstIncorrect.getParent());
            if (container == null) {
                return;
            }

            Log.d(TAG, "Scrolling to first incorrect field with id: "
                    + viewFirstIncorrect.getId());

            mMainView.requestFocus();
            mScrollView.smoothScrollTo(0, container.getTop() + mScrollView.getTop());
            InputMethodManager imm =
                    (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewFirstIncorrect.getWindowToken(), 0);
        }
    }

    /**
     * Walks up the parents until it reaches a MacroContainerView, returning null at the top of the
     * tree.
     */
    private View getContainer(ViewParent view) {
        if (view == null) {
            return null;
        } else if (view instanceof MacroContainerView) {
            return (View) view;
        } else {
            return getContainer(view.getParent());
        }
    }

    /**
     * Depth-first, in child order, so the list follows the form's layout order. A widget's own
     * subtree is not searched once the widget is found.
     */
    public List<ICorrectWidget> recursiveLoopViewGroupChildrenAndGetMacroCorrectStatus(
            ViewGroup parent) {
        List<ICorrectWidget> status = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child != null && child instanceof ICorrectWidget) {
                status.add((ICorrectWidget) child);
            } else if (child != null && child instanceof ViewGroup) {
                status.addAll(
                        recursiveLoopViewGroupChildrenAndGetMacroCorrectStatus((ViewGroup) child));
            }
        }
        return status;
    }

    /**
     * Same traversal as recursiveLoopViewGroupChildrenAndGetMacroCorrectStatus, with a log of the
     * count; used for prefill, autofill and scan wiring.
     */
    public List<ICorrectWidget> getAllInteractivesViews(ViewGroup parent) {
        List<ICorrectWidget> status = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child != null && child instanceof ICorrectWidget) {
                status.add((ICorrectWidget) child);
            } else if (child != null && child instanceof ViewGroup) {
                status.addAll(
                        getAllInteractivesViews((ViewGroup) child));
            }
        }
        Log.d(TAG, "recursiveLoopChildren: return a list with "
                + status.size() + " statuses.");
        return status;
    }

    /**
     * Reads mAssignment; updateUI passes that same object. If the job name cannot be parsed, the
     * default title string is used.
     */
    private void setTitleAccordingToReply(Assignment assignment) {
        try {
            mTvTitle.setText(new AssignmentUi(mAssignment, MacroId.Type.FORWARD).getJobName());
        } catch (ProtocolParseException e) {
            // Use default name
            mTvTitle.setText(getString(R.string.log_activity));
        }
    }

    private void setTitleAccordingToUnsolicitedReply(String unsolicitedReplyTitle) {
        if (unsolicitedReplyTitle != null) {
            mTvTitle.setText(unsolicitedReplyTitle);
        }
    }

    /**
     * Both an assignment and a prefill version are required, so an assignment opened without a
     * prefill version is handled as unsolicited for prefill and status updates.
     */
    private boolean isSolicitedReply() {
        return mAssignment != null && mPrefillDefinitionVersion != null;
    }

    /**
     * Looks up the assignment's own FORWARD macro at the assignment's version; it returns null
     * when that version is not in the cache.
     */
    public MacroViewData getAssignmentMacroViewData() {
        MacroViewData.MacroViewId id = new MacroViewData.MacroViewId(mAssignment.getMacro(),
                MacroId.Type.FORWARD, mAssignment.getVersion());
        return DTAApplication.getInstance().getMacroModule().getMacroFromCache(id);
    }

    private void launchMacroDefinitionNotFoundNotification() {
        DTANotificationManager.getInstance().showShortToast(getActivity(),
                R.string.macro_definition_not_found);
    }

    /**
     * Compares the form's bottom, shifted by the toolbar height, with the FAB's top. For example,
     * a form bottom of 900 and a 56 px toolbar give 956, which is at least a FAB top of 940, so it
     * counts as overlapping.
     */
    private boolean isFABOverlappingForm() {
        return mDetails.getBottom() + mToolbar.getHeight() >= mSendFAB.getTop();
    }

    /**
     * Writes each widget value into the reply macro's field objects, builds the reply, sends it
     * with attachment metadata, updates the job status, confirms with a toast and finishes.
     * Missing reply data shows a toast and returns without finishing. Any exception after that
     * shows an error toast and finishes the activity.
     */
    private void sendWorkflow(List<ICorrectWidget> allChildWidgets, Assignment assignment,
            MacroViewData replyMacroViewData, MacroViewData.MacroViewId replyMacroViewId) {

        try {
            if (replyMacroViewData == null || replyMacroViewId == null) {
                Log.e(TAG, "sendWorkflow: Any of the elements needed for sending a" +
                        " reply is null: mReplyMacroViewData: "
                        + replyMacroViewData + ", mReplyMacroViewId: "
                        + replyMacroViewId);
                DTANotificationManager.getInstance()
                        .showShortToast(getContext(),
                                R.string.error_loading_assignment_reply);
                return;
            }
            List<IMacroField> fields = replyMacroViewData.getMacroFields();

            for (IMacroField field : fields) {
                for (ICorrectWidget widget : allChildWidgets) {
                    if (widget.getMacroFieldDefinitionId() == field.getId()) {
                        // Null values and non-DATETIME fields are stored as the widget returns
                        // them; only DATETIME values are shifted back to UTC.
                        if (widget.getValue() == null
                                || field.getType() != QfvCommConstants.FieldDefinitionType.DATETIME) {
                            field.setValue(widget.getValue());
                        } else {
                            Long valueFromUtc = (Long) widget.getValue();
                            TimeZone timeZone = TimeZone.getDefault();
                            // Undoes the local offset added in updateAutofillableFields. For
                            // example, a widget value reading 14:00 in a UTC+2 zone becomes 12:00
                            // UTC.
                            long timeToSubtract = valueFromUtc - timeZone.getOffset(valueFromUtc);
                            field.setValue(Math.abs(Long.valueOf(timeToSubtract)));
                        }
                    }
                }
            }
            AssignmentReply reply = getAssignmentReply(replyMacroViewId, fields);
            Log.d(TAG, "sendWorkflow: AssignmentReply built: " + reply);
            // Unsolicited replies are sent without a workflow job id.
            String jobIdWorkflow = assignment == null ? null :
                    DTAApplication.getInstance().getWorkflowModule()
                            .getJobIdWorkflowFromWorkflowID(assignment.getId());
            Log.d(TAG, "sendWorkflow: sending reply for assignment with JobId "
                    + jobIdWorkflow + " and containing " + mAttachedFiles.size() + " attachments");

            if(!mAttachedFiles.isEmpty())
                mMessageUuid = UUID.randomUUID();

            DTAApplication.getInstance().getWorkflowModule()
                    .sendAssignmentReply(reply, jobIdWorkflow, mMessageUuid,
                            getAttachmentsMetaDataMap(assignment));
            // Cleared before the activity finishes so onDestroy keeps the copies, which the
            // workflow module now needs for upload.
            mNeedsToCancelFunnel = false;
            updateAssignmentJobStatus(replyMacroViewData.getMoWorkflowAppDefinition(), assignment);
            CharSequence confirmationMessage = getResources().getQuantityText(
                    R.plurals.notification_sending_assignment_replies, 1);
            DTANotificationManager.getInstance()
                    .showShortToast(getContext(), confirmationMessage);
            getActivity().finish();
        } catch (Exception e) {
            DTANotificationManager.getInstance().showShortToast(getContext(),
                    R.string.toast_unexpected_workflow_reply_error);
            Log.e(TAG, "Error sending assignment reply", e);
            getActivity().finish();
        }
    }

    /**
     * True while any attachment is still compressing or copying; onCheck polls this before
     * sending.
     */
    private boolean hasAttachmentsNotReady() {
        for (AttachedFile file : mAttachedFiles) {
            if (!file.isReadyForUpload()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when there are no attachments. Each entry carries its copy's file name, scan
     * time, the reply UUID and, when there is an assignment, the workflow GUID built from the job
     * id's bytes. Copies that no longer exist on disk are left out with an error log.
     */
    private List<Attachment> getAttachmentsMetaDataMap(Assignment assignment) {
        if (mAttachedFiles.isEmpty()) {
            return null;
        }

        List<Attachment> attachmentMetaDatasList = new ArrayList<>();


        for (AttachedFile attachedFile : mAttachedFiles) {
            File fileAttachment = new File(attachedFile.getCopyPath());
            if (fileAttachment.isFile()) {
                HashMap<String, Object> metaData = new HashMap<>();
                metaData.put("Name", fileAttachment.getName());
                // Scan time is taken from the copy's last modification time, in seconds
                metaData.put("ScanTime", fileAttachment.lastModified() / 1000);
                metaData.put("WorkflowReplyGUID", mMessageUuid);
                if(assignment != null) {
                    String jobIdWorkflow = DTAApplication.getInstance().getWorkflowModule()
                            .getJobIdWorkflowFromWorkflowID(assignment.getId());
                    metaData.put("WorkflowGUID",
                            UuidUtils.fromGuidByteArrayToUUID(StringUtils.toByteArray(jobIdWorkflow)));
                }
                attachmentMetaDatasList.add(new Attachment(fileAttachment.getAbsolutePath(),
                        metaData));
            } else {
                Log.e(TAG, "File " + attachedFile.getCopyPath() +
                        " does not exist. Not sending this with attachments");
            }
        }

        return attachmentMetaDatasList;
    }

    /**
     * The time is the current moment expressed through
     * DateUtils.getSecondsFromLanmetixEpochToDate. The field values are serialized from the filled
     * reply fields by the config manager.
     */
    public AssignmentReply getAssignmentReply(MacroViewData.MacroViewId macroViewId,
            List<IMacroField> definitionFields) {
        AssignmentReply.AssignmentReplyBuilder builder =
                AssignmentReply.newAssignmentReplyBuilder();
        builder
                .setMacro(macroViewId.getFullId())
                .setVersion(macroViewId.version)
                .setTime(DateUtils.getSecondsFromLanmetixEpochToDate(new Date()))
                .setFields(QfvProtocolManager.getConfigManager()
                        .getMacroFieldsDataBytes(definitionFields));
        return builder.build();
    }

    /**
     * Only solicited replies change the assignment's status: FINISHED when the reply definition
     * marks the job completed, UPDATED otherwise. A solicited reply without a definition is logged
     * and left unchanged.
     */
    public void updateAssignmentJobStatus(IMoWorkflowAppDefinition moWorkflowAppDefinition,
            Assignment assignment) {
        if (isSolicitedReply()) {
            if (moWorkflowAppDefinition != null) {
                Assignment.JobStatus jobStatus;
                if (moWorkflowAppDefinition.isJobCompleted()) {
                    jobStatus = Assignment.JobStatus.FINISHED;
                } else {
                    jobStatus = Assignment.JobStatus.UPDATED;
                }
                DTAApplication.getInstance().getWorkflowModule()
                        .updateWorkflowStatus(assignment, jobStatus);
                Log.d(TAG, "sendWorkflow: updated status to " + jobStatus.name()
                        + " from " + assignment.getJobStatus().name()
                        + " for " + assignment);
            } else {
                Log.e(TAG, "sendWorkflow: moWorkflowAppDefinition is null " +
                        "for a solicited reply, not updating the status of the " +
                        "assignment");
            }

        }
    }

    /**
     * Acts only when the changed workflow is this assignment and the module no longer returns it.
     * In that case the host, which must be a WorkflowReplyActivity for the cast, closes the
     * detail.
     */
    private void validateAssignment(long workflowId) {
        if (workflowId == mAssignment.getId()) {
            Assignment assignment = DTAApplication.getInstance()
                    .getWorkflowModule().getAssignment(workflowId);
            if (assignment == null) {
                Log.v(TAG, "Assignment is null, going back to list");
                ((WorkflowReplyActivity) getActivity()).closeWorkflowDetail();
            }
        }
    }

    /**
     * A macro id no longer among the assignment's responses counts as deleted and closes the
     * screen. A new id is built with the RETURN type and the notified version.
     */
    private void validateMacroFromChange(int macroId, short version) {
        ResponseId macroToCheck = getResponseId(macroId);
        if (macroToCheck == null) {
            onDeleteMacro();
        } else {
            Log.v(TAG, "Updating " + (isSolicitedReply() ? "solicited" : "unsolicited") +
                    " reply from old version: " + mReplyMacroViewId.version +
                    " to new version:" + version);
            // A newer version replaces the stored id and rebuilds the form. An equal
            // version rebuilds the form from the cache. An older version is ignored.
            if (version > mReplyMacroViewId.version) {
                Log.v(TAG, "Setting new reply macro view id");
                mReplyMacroViewId = new MacroViewData
                        .MacroViewId((short) macroId, MacroId.Type.RETURN, version);
                onUpdateMacro();
            } else if (version == mReplyMacroViewId.version) {
                Log.d(TAG, "Updating UI with newest macro");
                onUpdateMacro();
            }
        }
    }

    /**
     * Unlike the change path, only a strictly newer version in the response list triggers a
     * rebuild; an equal version leaves the form as it is.
     */
    private void validateMacroFromResume(int macroId, short version) {
        ResponseId macroToCheck = getResponseId(macroId);
        if (macroToCheck == null) {
            onDeleteMacro();
        } else if (macroToCheck.macroVersion > version) {
            Log.d(TAG, "Updating UI for " + (isSolicitedReply() ? "solicited" : "unsolicited") +
                    " reply from old version: " + version +
                    " to new version:" + macroToCheck.macroVersion);
            mReplyMacroViewId = new MacroViewData.MacroViewId(
                    macroToCheck.macroId, MacroId.Type.RETURN,
                    macroToCheck.macroVersion);
            onUpdateMacro();
        }
    }

    /**
     * With a retained instance, this runs when the fragment is really destroyed, not on
     * configuration changes. If the reply was never handed off, it logs the cancelled funnel and
     * deletes the attachment copies.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mNeedsToCancelFunnel) {
            DTAApplication.getInstance().getAnalytics().logFunnel("Cancelled");
            removeCurrentAttachmentsCopiesFromDisk();
        }
    }

    /**
     * Only copy paths are deleted. Gallery originals stay in place, while for signatures and
     * camera photos the copy is the same file as the original.
     */
    private void removeCurrentAttachmentsCopiesFromDisk() {
        for (AttachedFile file : mAttachedFiles) {
            if (file.getCopyPath() != null) {
                Log.d(TAG, "deleting attachemnt of canceled workflow: " + file.getCopyPath());
                FileUtils.deleteFile(file.getCopyPath());
            }
        }
    }

    /**
     * Removes only the first entry with that original path and deletes its copy. Null or empty
     * paths are ignored.
     */
    private void removeAttachmentWithOrigPath(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        AttachedFile toRemove = null;
        for (AttachedFile file : mAttachedFiles) {
            if (path.equals(file.getOrigPath())) {
                toRemove = file;
                break;
            }
        }
        if (toRemove != null) {
            Log.d(TAG, "Removing attachment from UI and copy from disk: " + toRemove.getCopyPath());
            removeAttachmentFromList(toRemove);
            FileUtils.deleteFile(toRemove.getCopyPath());
        } else {
            Log.d(TAG, "Cannot find file " + path + " for removal");
        }
    }

    /**
     * Returns the first signature's original path, or null when the reply has none.
     */
    private String getSignatureAttachmentOriginPath() {
        for (AttachedFile attachedFile : mAttachedFiles) {
            if (attachedFile.getType() == AttachedFile.Type.SIGNATURE) {
                return attachedFile.getOrigPath();
            }
        }
        return null;
    }

    /**
     * doInBackground collects the form's ICorrectWidget views from the given root. onPostExecute
     * runs on the main thread: it dismisses any waiting progress dialog, validates all widgets,
     * then either sends or scrolls to the first invalid field and shows an error toast.
     */
    public class SendWorkflowReplyTask extends AsyncTask<ViewGroup, Void, List<ICorrectWidget>> {
        private final Assignment mTaskAssignment;
        private final MacroViewData mTaskReplyMacroViewData;
        private final MacroViewData.MacroViewId mTaskReplyMacroViewId;

        public SendWorkflowReplyTask(
                Assignment assignment,
                MacroViewData replyMacroViewData,
                MacroViewData.MacroViewId replyMacroViewId) {
            mTaskAssignment = assignment;
            mTaskReplyMacroViewData = replyMacroViewData;
            mTaskReplyMacroViewId = replyMacroViewId;
        }

        @Override
        protected List<ICorrectWidget> doInBackground(ViewGroup... params) {
            return recursiveLoopViewGroupChildrenAndGetMacroCorrectStatus(params[0]);
        }

        @Override
        protected void onPostExecute(List<ICorrectWidget> allChildWidgets) {
            super.onPostExecute(allChildWidgets);

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            Integer idFirstIncorrectField = validateAllFieldsAndReturnFirstIncorrect(allChildWidgets);

            if (idFirstIncorrectField == null) {
                Log.d(TAG, "All fields are correct, sending assignment reply");
                sendWorkflow(allChildWidgets, mTaskAssignment,
                        mTaskReplyMacroViewData, mTaskReplyMacroViewId);
            } else {
                Log.d(TAG, "At least 1 field was incorrect, not sending anything");
                scrollToFirstIncorrectField(idFirstIncorrectField);

                DTANotificationManager.getInstance().showShortToast(getActivity(), R.string.error);
            }
        }
    }

    /**
     * Returns the first response of the assignment whose macro id matches, or null when none does.
     */
    private ResponseId getResponseId(int macroId) {
        List<ResponseId> responses = MacroUtils.getResponsesForAssignment(mAssignment);
        ResponseId result = null;
        for (ResponseId responseId : responses) {
            if (responseId.macroId == macroId) {
                result = responseId;
                break;
            }
        }
        return result;
    }

    /**
     * Finishes the activity first, then shows a long toast telling the user the reply was deleted.
     */
    private void onDeleteMacro() {
        Log.d(TAG, "Closing " + (isSolicitedReply() ? "solicited" : "unsolicited")
                + " reply with id (" + mReplyMacroViewId.id + ") due to being deleted");
        getActivity().finish();
        DTANotificationManager.getInstance().showLongToast(getContext(),
                R.string.assignment_reply_deleted_notification);
    }

    /**
     * The new id is written into the intent because updateUI reads the reply macro view id from
     * there. runOnUiThread runs the rebuild immediately when already on the UI thread and posts it
     * otherwise.
     */
    private void onUpdateMacro() {
        getActivity().getIntent().putExtra(EXTRA_REPLY_MACRO_VIEW_ID, mReplyMacroViewId);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUI();
                DTANotificationManager.getInstance().showLongToast(getContext(),
                        R.string.assignment_reply_updated_notification);
            }
        });
    }

    /**
     * Re-checks the action string and refreshes the document button when scanner packages change.
     */
    private final BroadcastReceiver mScannerPackageUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction()
                    .equals("eu.lanmetix.dta.intent.action.ACTION_SCANNER_PACKAGE_UPDATE")) {
                Log.d(TAG,
                        "Received scanner-package update, " +
                                "refreshing attach from document button");
                updateAttachFromDocumentButton();
            }
        }
    };

    /**
     * Runs once per registration: it unregisters itself first, using the deprecated removal method
     * before Jelly Bean. When the FAB covers the form, the bottom spacer grows to the FAB height
     * so the last fields can scroll clear of it.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mFABLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mSendFAB.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mSendFAB.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    if (isFABOverlappingForm()) {
                        Log.d(TAG, "Adding margin to scrollview to prevent FAB overlapping data");
                        mEmptyMargin.setLayoutParams(
                                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        mSendFAB.getHeight()));
                    }
                }
            };

    /**
     * Every item gets a right and bottom margin; items in the first row also get a top margin, and
     * items in the first column a left margin, so adjacent items are separated by a single margin.
     * With 2 columns, position 0 gets all four sides, 1 gets top, right and bottom, 2 gets left,
     * right and bottom, and 3 gets right and bottom.
     */
    public class RecyclerViewMargin extends RecyclerView.ItemDecoration {

        private final int mMargin;
        private final int mColumns;

        public RecyclerViewMargin(int margin, int columns) {
            mMargin = margin;
            mColumns = columns;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                RecyclerView.State state) {
            int position = parent.getChildLayoutPosition(view);
            outRect.right = mMargin;
            outRect.bottom = mMargin;

            if (position < mColumns) {
                outRect.top = mMargin;
            }

            if (position % mColumns == 0) {
                outRect.left = mMargin;
            }
        }
    }
}
