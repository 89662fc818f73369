/*
 * Attaches PaymentSharingFrag's views and click handlers to an inflated layout and detaches them
 * again in unbind. The constructor looks up each required view by id and fails with the quoted
 * field description if it is missing or of the wrong type. It routes the three clicks to
 * makePayment, addNewPayment() and addFromContacts. unbind may run only once.
 */
package com.obvavio.paymentlib;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PaymentSharingFrag_ViewBinding implements Unbinder {
  private PaymentSharingFrag target;

  /**
   * The clicked views are kept so unbind can remove their listeners.
   */
  private View viewMakePayment;

  private View viewAddPayment;

  private View viewAddFromContacts;

  public PaymentSharingFrag_ViewBinding(final PaymentSharingFrag target, View source) {
    this.target = target;

    View view;
    target.transAmount = Utils.findRequiredViewAsType(source, R.id.transAmount, "field 'transAmount'", TextView.class);
    target.feesAmount = Utils.findRequiredViewAsType(source, R.id.feesAmount, "field 'feesAmount'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_make_payment, "field 'btn_make_payment' and method 'makePayment'");
    target.btn_make_payment = Utils.castView(view, R.id.btn_make_payment, "field 'btn_make_payment'", Button.class);
    viewMakePayment = view;
    // DebouncingOnClickListener collapses rapid repeated taps, so a double tap does not start
    // makePayment twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.makePayment();
      }
    });
    target.paymentList = Utils.findRequiredViewAsType(source, R.id.rv_payment_list, "field 'paymentList'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.imv_add_payment, "method 'addNewPayment'");
    viewAddPayment = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addNewPayment();
      }
    });
    view = Utils.findRequiredView(source, R.id.imv_add_payment_from_contacts, "method 'addFromContacts'");
    viewAddFromContacts = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addFromContacts();
      }
    });
  }

  @Override
  public void unbind() {
    PaymentSharingFrag target = this.target;
    // A second unbind throws instead of clearing fields on an already released fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.transAmount = null;
    target.feesAmount = null;
    target.btn_make_payment = null;
    target.paymentList = null;

    viewMakePayment.setOnClickListener(null);
    viewMakePayment = null;
    viewAddPayment.setOnClickListener(null);
    viewAddPayment = null;
    viewAddFromContacts.setOnClickListener(null);
    viewAddFromContacts = null;
  }
}
