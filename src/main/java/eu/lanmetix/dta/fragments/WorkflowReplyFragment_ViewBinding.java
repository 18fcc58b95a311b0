/*
 * Connects a WorkflowReplyFragment to its inflated layout. The constructor looks up each required
 * view by id and stores the typed views in the fragment's fields. It also attaches debounced click
 * listeners that pass taps to the fragment's send and attach handlers. The five clickable views
 * are also kept in this object's own fields, so unbind can later remove their listeners. unbind
 * works once after construction: it clears the target reference, so a second call throws.
 */
package eu.lanmetix.dta.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.views.macro.MacroDetailView;

public class WorkflowReplyFragment_ViewBinding implements Unbinder {
  private WorkflowReplyFragment target;

  /**
   * These views are kept only so unbind can detach their listeners. The gallery, camera and
   * signature views are stored nowhere else, since the fragment has no field for them.
   */
  private View sendClickView;

  private View attachDocumentClickView;

  private View attachGalleryClickView;

  private View attachCameraClickView;

  private View attachSignatureClickView;

  public WorkflowReplyFragment_ViewBinding(WorkflowReplyFragment target, View source) {
    this.target = target;

    View view;
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mBarcodeScanButton = Utils.findRequiredViewAsType(source, R.id.barcode_scan_button, "field 'mBarcodeScanButton'", Button.class);
    target.mDetails = Utils.findRequiredViewAsType(source, R.id.workflow_details, "field 'mDetails'", MacroDetailView.class);
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.workflow_reply_title, "field 'mTvTitle'", TextView.class);
    target.mEmptyMargin = Utils.findRequiredViewAsType(source, R.id.empty_margin, "field 'mEmptyMargin'", Space.class);
    // The send button is first fetched as a plain View so one reference serves both the typed
    // field and the click listener. The description names both the field and onCheck, so an error
    // for a missing id reports both uses.
    view = Utils.findRequiredView(source, R.id.workflow_reply_send, "field 'mSendFAB' and method 'onCheck'");
    target.mSendFAB = Utils.castView(view, R.id.workflow_reply_send, "field 'mSendFAB'", FloatingActionButton.class);
    sendClickView = view;
    // A debouncing listener stops a burst of rapid taps from calling onCheck more than once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCheck();
      }
    });
    target.mMainView = Utils.findRequiredViewAsType(source, R.id.main, "field 'mMainView'", FrameLayout.class);
    target.mAttachmentButton = Utils.findRequiredViewAsType(source, R.id.attachment_button, "field 'mAttachmentButton'", Button.class);
    target.mCounterButton = Utils.findRequiredViewAsType(source, R.id.counter_button, "field 'mCounterButton'", Button.class);
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.observable_scroll_view, "field 'mScrollView'", ScrollView.class);
    target.mAttachtmentsPanel = Utils.findRequiredViewAsType(source, R.id.attachments_panel, "field 'mAttachtmentsPanel'", LinearLayout.class);
    target.mAttachmentsGrid = Utils.findRequiredViewAsType(source, R.id.attachments_grid, "field 'mAttachmentsGrid'", RecyclerView.class);
    // The document button is cast to ImageView for the fragment's field. The same view then
    // forwards its taps, passing itself as the argument.
    view = Utils.findRequiredView(source, R.id.attachment_document_button, "field 'mAttachDocumentButton' and method 'attachFromDocumentRequest'");
    target.mAttachDocumentButton = Utils.castView(view, R.id.attachment_document_button, "field 'mAttachDocumentButton'", ImageView.class);
    attachDocumentClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.attachFromDocumentRequest(p0);
      }
    });
    // The gallery, camera and signature buttons are bound only for their clicks; no fragment field
    // receives them. Each handler gets the tapped view as p0.
    view = Utils.findRequiredView(source, R.id.attachment_from_gallery_button, "method 'attachFromGallery'");
    attachGalleryClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.attachFromGallery(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.attachment_picture_button, "method 'attachFromCameraRequest'");
    attachCameraClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.attachFromCameraRequest(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.attachment_signature_button, "method 'attachFromSignatureRequest'");
    attachSignatureClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.attachFromSignatureRequest(p0);
      }
    });
  }

  @Override
  public void unbind() {
    WorkflowReplyFragment target = this.target;
    // Clearing target before anything else makes a repeated unbind fail at once with
    // IllegalStateException rather than null the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mBarcodeScanButton = null;
    target.mDetails = null;
    target.mTvTitle = null;
    target.mEmptyMargin = null;
    target.mSendFAB = null;
    target.mMainView = null;
    target.mAttachmentButton = null;
    target.mCounterButton = null;
    target.mScrollView = null;
    target.mAttachtmentsPanel = null;
    target.mAttachmentsGrid = null;
    target.mAttachDocumentButton = null;

    // The listeners are removed so the retained views stop holding anonymous classes that refer
    // back to the fragment after unbinding.
    sendClickView.setOnClickListener(null);
    sendClickView = null;
    attachDocumentClickView.setOnClickListener(null);
    attachDocumentClickView = null;
    attachGalleryClickView.setOnClickListener(null);
    attachGalleryClickView = null;
    attachCameraClickView.setOnClickListener(null);
    attachCameraClickView = null;
    attachSignatureClickView.setOnClickListener(null);
    attachSignatureClickView = null;
  }
}
