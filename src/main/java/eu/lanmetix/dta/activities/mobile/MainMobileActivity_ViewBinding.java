/*
 * Connects the two radio buttons and the scanner button of MainMobileActivity to views looked up
 * by id. It then routes their clicks to onPrivatePressed, onBusinessPressed and
 * onOpenScannerApplication through debouncing listeners. The single-argument constructor searches
 * the window's decor view. unbind clears the target's fields and the listeners, and it may only be
 * called once.
 */
package eu.lanmetix.dta.activities.mobile;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class MainMobileActivity_ViewBinding implements Unbinder {
  private MainMobileActivity target;

  /**
   * Views are held so unbind can remove their click listeners after the target's fields are
   * cleared.
   */
  private View view7f090108;

  private View view7f090107;

  private View view7f09011b;

  public MainMobileActivity_ViewBinding(MainMobileActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainMobileActivity_ViewBinding(final MainMobileActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from the source; the description text is used
    // in that error message.
    view = Utils.findRequiredView(source, R.id.rbPrivate, "field 'mPrivateButton' and method 'onPrivatePressed'");
    target.mPrivateButton = Utils.castView(view, R.id.rbPrivate, "field 'mPrivateButton'", RadioButton.class);
    view7f090108 = view;
    // Each click goes through a DebouncingOnClickListener, which is meant to collapse rapid
    // repeated taps into one handler call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrivatePressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.rbBusiness, "field 'mBusinessButton' and method 'onBusinessPressed'");
    target.mBusinessButton = Utils.castView(view, R.id.rbBusiness, "field 'mBusinessButton'", RadioButton.class);
    view7f090107 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBusinessPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.scanner_button, "field 'mOpenScannerApp' and method 'onOpenScannerApplication'");
    target.mOpenScannerApp = Utils.castView(view, R.id.scanner_button, "field 'mOpenScannerApp'", Button.class);
    view7f09011b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenScannerApplication();
      }
    });
  }

  @Override
  public void unbind() {
    MainMobileActivity target = this.target;
    // A second unbind throws, because the first one nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the activity from holding views after unbinding.
    target.mPrivateButton = null;
    target.mBusinessButton = null;
    target.mOpenScannerApp = null;

    view7f090108.setOnClickListener(null);
    view7f090108 = null;
    view7f090107.setOnClickListener(null);
    view7f090107 = null;
    view7f09011b.setOnClickListener(null);
    view7f09011b = null;
  }
}
