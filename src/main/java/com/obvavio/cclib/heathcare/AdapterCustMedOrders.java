/*
 * Binds a list of Prescription orders to list rows, showing order number, date, customer name,
 * address, status text and prices. The distance row is filled only when the adapter was built for
 * the pharmacy viewer. Rows are recycled through a ViewHolderMedOrder kept as the row's tag, and
 * the prescription-image click listener is attached once per inflated row, finding its current
 * item through tags set on every bind. Tapping the image opens a popup if the file is on the
 * device; otherwise a background thread downloads it, records the new path in the database and the
 * item, and restores the download icon on the UI thread if the file is still missing. sort()
 * reorders the same list the adapter displays.
 */
package com.obvavio.cclib.heathcare;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvavio.cclib.AttachmentManager;
import com.obvavio.cclib.DbHelper;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.R;
import com.obvavio.cclib.ShowPopupProfileInfo;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AdapterCustMedOrders extends BaseAdapter {

	/**
	 * Viewer kinds passed to the constructor; getView only tests for VIEWEDBY_PHARMA, so any other
	 * value, including the default 0, takes the customer branch.
	 */
	public static final int VIEWEDBY_CUSTOMER = 1;
	public static final int VIEWEDBY_PHARMA = 2;

	/**
	 * Held by reference, so sort() reorders the caller's list as well.
	 */
	private List<Prescription> rowItems;
	private int viewedBy = 0;

	public boolean multiSelectionMode;

	private Context context;

	AdapterCustMedOrders(Context context, List<Prescription> items, int viewedByWhom) {
		this.context = context;
		rowItems = items;
		viewedBy = viewedByWhom;
	}

	@Override
	public int getCount() {
		// A null list is reported as having no rows.
		return rowItems == null ? 0 : rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}

	// returns the item's index in the list
	// if position is out of bounds (list has been refreshed) returns -1
	@Override
	public long getItemId(int position) {
		// indexOf returns the first element equal to this one, so if positions 0 and 2 hold equal
		// prescriptions, position 2 yields 0.
		if (position < rowItems.size())
			return rowItems.indexOf(getItem(position));
		else
			return -1;
	}

	// newest orders first
	public void sort() {

		// Reversing an ascending comparison of orderDateInMs gives descending order, e.g. an order
		// at 2000 ms is placed before one at 1000 ms.
		Collections.sort(rowItems, Collections.reverseOrder(new Comparator<Prescription>() {
			@Override
			public int compare(Prescription x, Prescription y) {

				return x.orderDateInMs.compareTo(y.orderDateInMs);
			}

		}));

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		try {
			ViewHolderMedOrder holder;
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final Prescription cur_obj = rowItems.get(position);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listitem_med_orders, null);
				holder = new ViewHolderMedOrder();

				holder.lytPostedSection = (RelativeLayout) convertView.findViewById(R.id.lytPostedSection);
				// Hidden only when a row is first inflated and never made visible when binding, so
				// recycled rows keep it hidden too.
				holder.lytPostedSection.setVisibility(View.GONE);

				holder.imgGroupInd = (ImageView) convertView.findViewById(R.id.imgGroupInd);
				holder.imgGroupInd.setVisibility(View.GONE);

				holder.orderID = (TextView) convertView.findViewById(R.id.lblOrderID);
				holder.orderDate = (TextView) convertView.findViewById(R.id.lblOrderDate);

				holder.showPrescp = (ImageView) convertView.findViewById(R.id.imgShowPrescp);
				holder.downloadSection = (RelativeLayout) convertView.findViewById(R.id.lytDownloadSection);
				holder.imgDownload = (ImageView) convertView.findViewById(R.id.imgDownload);
				holder.progresscircle = (ProgressBar) convertView.findViewById(R.id.progresscircle);

				holder.name = (TextView) convertView.findViewById(R.id.lblName);
				holder.imgUrgentFlag = (ImageView) convertView.findViewById(R.id.imgUrgentFlag);
				holder.urgentInfo = (TextView) convertView.findViewById(R.id.lblUrgentNeed);

				holder.address = (TextView) convertView.findViewById(R.id.lblAddress);
				holder.distance = (TextView) convertView.findViewById(R.id.lblDistFromMyStore);
				holder.imgLocMarker = (ImageView) convertView.findViewById(R.id.imgLocMarker);

				holder.status = (TextView) convertView.findViewById(R.id.lblStatus);

				holder.lytPriceInfo = (LinearLayout) convertView.findViewById(R.id.lytPriceInfo);
				holder.quotedprice = (TextView) convertView.findViewById(R.id.lblQuotedPrice);
				holder.lblFinal = (TextView) convertView.findViewById(R.id.lblFinal);
				holder.finalprice = (TextView) convertView.findViewById(R.id.lblFinalBill);

				holder.btnCancel = convertView.findViewById(R.id.btnCancel);
				// Like the posted section, the cancel button stays hidden for the life of the row.
				holder.btnCancel.setVisibility(View.GONE);

				// shows the prescription, or downloads it if it is not available locally
				holder.showPrescp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						try {

							// The position is read from the tag that each bind resets, because
							// this listener outlives the row's first item when the view is
							// recycled.
							int pos = Integer.valueOf(view.getTag().toString());
							// Shadows the outer cur_obj, which would still point at the item bound
							// when the row was first inflated.
							final Prescription cur_obj = rowItems.get(pos);
							if (Utils.fileExists(cur_obj.prescpPathLocal)) {
								ShowPopupProfileInfo.profileInfo = new ShowPopupProfileInfo.InfoToShow();
								ShowPopupProfileInfo.profileInfo.picToShow = new BitmapDrawable(XMPPConnHelper.getXmppConnInstance().appContext
										.getResources(), cur_obj.prescpPathLocal);

								ShowPopupProfileInfo.profileInfo.orientation = ShowPopupProfileInfo.Orientation.PORTRAIT;

								Intent popupImage = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowPopupProfileInfo.class);
								// Needed because the activity is started from an application
								// context rather than an activity.
								popupImage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								XMPPConnHelper.getXmppConnInstance().appContext.startActivity(popupImage);
							}

							else {

								// The download section comes from a keyed tag set on each bind, so
								// the listener doesn't have to capture a holder.
								final RelativeLayout downloadSect = (RelativeLayout) view.getTag(R.id.lytDownloadSection);
								final View downloadIcon = downloadSect.findViewById(R.id.imgDownload);
								downloadIcon.setVisibility(View.GONE);
								final View prgSpinner = downloadSect.findViewById(R.id.progresscircle);
								prgSpinner.setVisibility(View.VISIBLE);

								// Marked as in progress before the thread starts; the finally
								// block clears it whether the download succeeds, returns null or
								// throws.
								MessagesHelper.getMessageInstance().addToDownloadInProgressList(cur_obj.msgID);

								final Prescription rowItem = cur_obj;
								Thread bckgroundThread = new Thread() {
									@Override
									public void run() {
										try {

											String locPathOfUplImage = cur_obj.prescpPathLocal;
											// The file name of the expected local path is reused,
											// so the download is saved under the same name.
											String fileName = Utils.getFileName(locPathOfUplImage);

											String pthToAttachmnt = AttachmentManager.executeDownload(rowItem.prescpPathOnSvr, "NuWay/Prescriptions", fileName);

											// A null path means the download failed; the item's
											// local path stays as it was and the icon comes back
											// below.
											if (pthToAttachmnt != null) {
												boolean isSuccess = DbHelper.getDbHelperInstance().updatePrescriptionLocalPath(rowItem.orderID,
														pthToAttachmnt);
												// The in-memory path changes only when the database
												// update succeeded, keeping the two in step.
												if (isSuccess)
													rowItem.prescpPathLocal = pthToAttachmnt;
											}

										} catch (Exception e) {

										} finally {
											MessagesHelper.getMessageInstance().removeFromDownloadInProgressList(rowItem.msgID);
											// Views may only be changed on the UI thread, so the
											// spinner and icon updates are posted to it.
											downloadSect.post(new Runnable() {
												public void run() {
													prgSpinner.setVisibility(View.GONE);
													// The icon reappears only if the file is still
													// missing, which lets the user tap again to retry.
													if (!Utils.fileExists(rowItem.prescpPathLocal))
														downloadIcon.setVisibility(View.VISIBLE);
												}
											});
										}
									}
								};

								bckgroundThread.start();
							}

						} catch (Exception e) {
						}
					}
				});

				convertView.setTag(holder);
			} else
				holder = (ViewHolderMedOrder) convertView.getTag();

			// Both tags are reset on every bind so the shared click listener acts on the row's
			// current item.
			holder.showPrescp.setTag(position);
			holder.showPrescp.setTag(R.id.lytDownloadSection, holder.downloadSection);

			holder.orderID.setText(String.valueOf(cur_obj.orderID));
			// The order time in milliseconds is shown in day-month-year and 24-hour form.
			holder.orderDate.setText(Utils.DateTimeToString(new Date(cur_obj.orderDateInMs), "dd-MMM-yy HH:mm"));

			holder.name.setText(cur_obj.name);

			// show download section
			if (Utils.fileExists(cur_obj.prescpPathLocal))
				holder.imgDownload.setVisibility(View.GONE);
			else
				holder.imgDownload.setVisibility(View.VISIBLE);

			// show only if urgent and a needed-by date is known
			if ((cur_obj.isUrgent) && cur_obj.neededBy != null) {
				holder.imgUrgentFlag.setVisibility(View.VISIBLE);
				holder.urgentInfo.setVisibility(View.VISIBLE);
				holder.urgentInfo.setText("By " + cur_obj.neededBy);
			} else {
				// hide due to reuse
				holder.imgUrgentFlag.setVisibility(View.INVISIBLE);
				// INVISIBLE rather than GONE keeps the space these views take up.
				holder.urgentInfo.setVisibility(View.INVISIBLE);
			}

			holder.address.setText(cur_obj.homeNumber + "\n" + cur_obj.address);

			// no distance flag if custmr is viewing
			if (viewedBy == VIEWEDBY_PHARMA) {

				// viewedBy is fixed when the adapter is built, so a recycled row never moves
				// between the pharmacy and customer branches.
				if (cur_obj.distanceFromStore != null)
					holder.distance.setText("Dist. " + cur_obj.distanceFromStore);
				else
					holder.distance.setText("Dist. Not known");
			} else {
				// hide due to reuse
				holder.distance.setVisibility(View.INVISIBLE);
				holder.imgLocMarker.setVisibility(View.INVISIBLE);
			}

			// Several statuses share a label; an unknown status sets empty text so a recycled row
			// doesn't keep the previous label.
			switch (cur_obj.status) {
			case Prescription.OPEN:// 1, open
				holder.status.setText("Open");
				break;

			case Prescription.OFFER_SENT:// 2, offer sent
				holder.status.setText("Offer Sent");
				break;

			case Prescription.OFFER_ACCEPTED:
			case Prescription.OFFER_PARTIAL_ACCEPTED:// 3 and 4, offer accepted
				holder.status.setText("Offer Accepted");
				break;

			case Prescription.DELIVERED:// 8, marked as delivered
				holder.status.setText("Marked as Delivered");
				break;

			case Prescription.PARTIAL_DELIVERED:// 9, partially fulfilled
				holder.status.setText("Partly Delivered");
				break;

			case Prescription.CLOSED:
			case Prescription.PARTIAL_CLOSED:// 12 and 13, closed
				holder.status.setText("Closed");
				break;

			case Prescription.LOCKED:// 5, locked
				holder.status.setText("Order is Locked");
				break;

			case Prescription.UNFULFILLED:// 20, unfulfilled
				holder.status.setText("Unfulfilled");
				break;

			case Prescription.CANCELLED:// cancelled
				holder.status.setText("Cancelled");
				break;

			default:
				holder.status.setText("");
				break;
			}

			// price section is shown only when a quoted price is present
			if ((cur_obj.quotedPrice == null) || (cur_obj.quotedPrice < 1))
				holder.lytPriceInfo.setVisibility(View.GONE);
			else {

				// For example, a quoted price of 120.0 with a null final price shows the quoted
				// amount while the final label and value stay invisible; a quoted price of 0.5
				// hides the whole section.
				holder.lytPriceInfo.setVisibility(View.VISIBLE);

				holder.quotedprice.setText(Utils.DoubleFormatted(cur_obj.quotedPrice));

				// show final amount
				if (cur_obj.finalPrice == null || cur_obj.finalPrice <= 0) {

					holder.lblFinal.setVisibility(View.INVISIBLE);
					holder.finalprice.setVisibility(View.INVISIBLE);

				} else {

					holder.lblFinal.setVisibility(View.VISIBLE);
					holder.finalprice.setVisibility(View.VISIBLE);
					holder.finalprice.setText(Utils.DoubleFormatted(cur_obj.finalPrice));
				}
			}

		} catch (Exception e) {
			// A row that failed to inflate can't be returned; a bound row keeps what it has.
			if (convertView == null)
				throw new RuntimeException(e);
		}

		// Reached only when the binding finished without error, or when the error happened while
		// binding a recycled row.
		return convertView;
	}
}
