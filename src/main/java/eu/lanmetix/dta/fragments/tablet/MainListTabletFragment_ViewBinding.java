/*
 * Connects MainListTabletFragment's annotated fields and click methods to views in its layout,
 * which ButterKnife.bind does when the fragment's view is created. The constructor looks up each
 * required view, stores it in the fragment and wires the click listeners; unbind undoes both. The
 * three clickable views are kept in fields so that unbind can detach their listeners later.
 */
package eu.lanmetix.dta.fragments.tablet;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class MainListTabletFragment_ViewBinding implements Unbinder {
  private MainListTabletFragment target;

  private View boundBusinessView;

  private View boundPrivateView;

  private View boundSettingsView;

  @UiThread
  public MainListTabletFragment_ViewBinding(final MainListTabletFragment target, View source) {
    this.target = target;

    View view;
    // The required lookups throw, naming the field, when the id is missing from the layout or the
    // view has another type.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.bModeBusiness, "field 'mBtnModeBusiness' and method 'OnModeChanged'");
    target.mBtnModeBusiness = Utils.castView(view, R.id.bModeBusiness, "field 'mBtnModeBusiness'", Button.class);
    boundBusinessView = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession; both mode buttons
    // call OnModeChanged, which tells them apart by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // castParam casts the clicked view to Button to match the parameter of OnModeChanged.
        target.OnModeChanged(Utils.<Button>castParam(clickedView, "doClick", 0, "OnModeChanged", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.bModePrivate, "field 'mBtnModePrivate' and method 'OnModeChanged'");
    target.mBtnModePrivate = Utils.castView(view, R.id.bModePrivate, "field 'mBtnModePrivate'", Button.class);
    boundPrivateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.OnModeChanged(Utils.<Button>castParam(clickedView, "doClick", 0, "OnModeChanged", 0, Button.class));
      }
    });
    target.mBtnUpdateNow = Utils.findRequiredViewAsType(source, R.id.update, "field 'mBtnUpdateNow'", Button.class);
    // The settings view has no field in the fragment; only its click is bound.
    view = Utils.findRequiredView(source, R.id.settings, "method 'openSettings'");
    boundSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.openSettings();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainListTabletFragment target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mToolbar = null;
    target.mBtnModeBusiness = null;
    target.mBtnModePrivate = null;
    target.mBtnUpdateNow = null;

    // Removing the listeners stops the views from keeping references back to the fragment.
    boundBusinessView.setOnClickListener(null);
    boundBusinessView = null;
    boundPrivateView.setOnClickListener(null);
    boundPrivateView = null;
    boundSettingsView.setOnClickListener(null);
    boundSettingsView = null;
  }
}
