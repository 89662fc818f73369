/*
 * Binds an expandable list where each group is a Prescription order and each child is an
 * OrderRowItem offer for that order, found in a map by the order's orderID. Group rows keep a
 * ViewHolderMedOrder in the row's tag and get their click listeners once, at inflation; each bind
 * refreshes a position tag that those listeners read to find their group. The prescription button
 * opens the local image in ShowPopupProfileInfo, or else downloads it on a background thread and
 * posts back to the UI thread to hide the spinner and rebind. sort() reorders the shared header
 * list in place, newest order first.
 */
package com.obvavio.cclib.heathcare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvavio.cclib.AttachmentManager;
import com.obvavio.cclib.DbHelper;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.R;
import com.obvavio.cclib.RateAUser;
import com.obvavio.cclib.ShowPopupProfileInfo;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AdapterMyMedOrders extends BaseExpandableListAdapter {
	public boolean multiSelectionMode;
	private Context _context;
	private Activity activity;

	private List<Prescription> _listDataHeader; // orders shown as groups
	// offers of each order, keyed by order ID
	private HashMap<Long, List<OrderRowItem>> _listDataChild;
	
	/**
	 * The list this adapter feeds. Both row binders set its divider height on every call, 30 for
	 * offer rows and 20 for order rows, so the height in effect follows whichever kind of row was
	 * bound last.
	 */
	private ExpandableListView exLstMyOrders = null;
	private EventsListener mEventsListener;

	/**
	 * The constructor casts its context to this interface, so the hosting Activity must implement
	 * it.
	 */
	public interface EventsListener {
		void reLoadLists();
	}

	/**
	 * The context must be an Activity that also implements EventsListener, or the casts throw
	 * ClassCastException. The header list and child map are kept by reference, so later changes
	 * the caller makes to them show after notifyDataSetChanged().
	 */
	public AdapterMyMedOrders(Context context, ExpandableListView exLstMyOrders,
							  List<Prescription> listDataHeader, HashMap<Long, List<OrderRowItem>> listChildData) {
		this._context = context;
		activity = (Activity) context;

		mEventsListener = (EventsListener) context;
		this.exLstMyOrders = exLstMyOrders;

		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	/**
	 * Takes the group's orderID, looks up its offer list in the child map, then takes the entry at
	 * childPosititon. It throws if the map has no list for that order or the index is out of
	 * range.
	 */
	public Object getChild(int groupPosition, int childPosititon) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition).orderID)
				.get(childPosititon);
	}

	/**
	 * Ids are plain positions, which fits hasStableIds() returning false.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Binds one offer row and reuses convertView when one is given. If the offer lookup fails,
	 * convertView is returned as passed, which may be null. Any later exception ends binding
	 * silently and the partly bound view is returned.
	 */
	public View getChildView(int groupPosition, final int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {
		try {
			OrderRowItem rowItem;
			try {
				rowItem = (OrderRowItem) getChild(groupPosition, childPosition);
			} catch (Exception e) {
				return convertView;
			}
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) _context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(
						R.layout.listitem_med_offers, null);
			}

			RelativeLayout lytPostedSection;
			LinearLayout orderIdSection;
			ImageView profilePic;
			TextView pharmaName;
			LinearLayout ratingLayout;
			TextView distance;
			ImageView locMarker;
			LinearLayout priceInfo;
			TextView lblQuote, quotedPrice, lblFinal, finalBill;
			TextView allItems;
			TextView status ;

			lytPostedSection = (RelativeLayout) convertView .findViewById(R.id.lytPostedSection);
			orderIdSection = (LinearLayout) convertView .findViewById(R.id.lytOrderID);

			profilePic = (ImageView) convertView .findViewById(R.id.profilePic);
			pharmaName = (TextView) convertView .findViewById(R.id.lblPharmaName);
			ratingLayout = (LinearLayout) convertView .findViewById(R.id.lytRating);
			distance = (TextView) convertView .findViewById(R.id.lblDistFromMyStore);
			locMarker = (ImageView) convertView .findViewById(R.id.imgLocMarker);

			priceInfo = (LinearLayout) convertView .findViewById(R.id.lytPriceInfo);
			lblQuote = (TextView) convertView .findViewById(R.id.lblQuote);
			quotedPrice = (TextView) convertView .findViewById(R.id.lblQuotedPrice);
			lblFinal = (TextView) convertView .findViewById(R.id.lblFinal);
			finalBill = (TextView) convertView .findViewById(R.id.lblFinalBill);

			allItems = (TextView) convertView .findViewById(R.id.lblAllItems);
			// On the first bind of a view, its original text colors are saved in a keyed tag. The
			// covered case below can then restore them after the uncovered case has turned a
			// recycled row red.
			if (allItems.getTag(R.id.lblAllItems) == null)
				allItems.setTag(R.id.lblAllItems, allItems.getTextColors());
			status = (TextView) convertView .findViewById(R.id.lblStatus);

			// Both sections are hidden on every offer bind, whatever the offer holds.
			lytPostedSection.setVisibility(View.GONE);
			orderIdSection.setVisibility(View.GONE);

			// The scale type is set in both branches so a recycled row does not keep the other
			// branch's mode: a real picture is cropped and the placeholder is fitted.
			if (rowItem.profile_pic != null) {
				profilePic.setImageDrawable(rowItem.profile_pic);
				profilePic.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				profilePic .setImageResource(R.drawable.blankprofile_v6_48px);
				profilePic.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}

			if (rowItem.pharmaName != null) {
				pharmaName.setText(rowItem.pharmaName);
			}

			// rating is allowed once the offer is closed (12) or unfulfilled (20)
			if (rowItem.offerStatus == Prescription.CLOSED || rowItem.offerStatus == Prescription.UNFULFILLED) {
				// The listener uses the rowItem captured for this bind. It starts the rating
				// screen from XMPPConnHelper's appContext with FLAG_ACTIVITY_NEW_TASK and passes
				// the pharmacy's display name, user name, order ID and any earlier rating and
				// comment.
				ratingLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							Intent intent = new Intent(XMPPConnHelper .getXmppConnInstance().appContext, RateAUser.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							intent.putExtra("disp", rowItem.pharmaName);
							intent.putExtra("usrrate", rowItem.pharmaUserName);
							intent.putExtra("typ", 3);

							intent.putExtra("ordid", String .valueOf(rowItem.orderID));
							if (rowItem.myRatingVal != null)   // not rated yet
								intent.putExtra("val", Integer.valueOf(rowItem.myRatingVal));
							intent.putExtra("comm", rowItem.myRatingComment);

							XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				// The listener is cleared so a recycled row that once showed a closed offer cannot
				// open the rating screen for this one.
				ratingLayout.setOnClickListener(null);
			}

			// Offer rows always hide the distance and marker. INVISIBLE keeps their space in the
			// layout.
			locMarker.setVisibility(View.INVISIBLE);
			distance.setVisibility(View.INVISIBLE);

			if (rowItem.pharmaRatingVal != null) {
				Utils.setRating(ratingLayout, rowItem.pharmaRatingVal, String.valueOf(rowItem.pharmaRatingCount), true);
			}

			// The price block shows only for a quote of at least 1: 0.5 hides it and 1.0 shows it.
			// The final bill inside it appears only when above 0.
			if (rowItem.quotedPrice != null && !(rowItem.quotedPrice < 1)) {
				priceInfo.setVisibility(View.VISIBLE);
				quotedPrice.setText(Utils.DoubleFormatted(rowItem.quotedPrice));

				if (rowItem.finalisedPrice != null && rowItem.finalisedPrice > 0) {
					lblFinal.setVisibility(View.VISIBLE);
					finalBill.setVisibility(View.VISIBLE);
					finalBill.setText(Utils.DoubleFormatted(rowItem.finalisedPrice));
				} else {
					lblFinal.setVisibility(View.INVISIBLE);
					finalBill.setVisibility(View.INVISIBLE);
				}

			} else {
				priceInfo.setVisibility(View.GONE);
			}

			if (rowItem.allItemsCovered) {
				allItems.setText("All items covered");
				allItems.setTextColor((ColorStateList) allItems.getTag(R.id.lblAllItems));
			} else {
				allItems.setText("Only some medicines covered");
				// API 23 and later use getColor with a theme argument; older versions use the
				// one-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					allItems.setTextColor(XMPPConnHelper.getXmppConnInstance().appContext .getResources() .getColor(R.color.red, null));
				} else {
					allItems.setTextColor(XMPPConnHelper.getXmppConnInstance().appContext .getResources() .getColor(R.color.red));
				}
			}

			// Statuses 1 and 2 share one label, and 13 hides the text. Any other value clears the
			// text that a recycled row had.
			switch (rowItem.offerStatus) {
				case Prescription.OPEN:
				case Prescription.OFFER_SENT:
					status.setVisibility(View.VISIBLE);
					status.setText("Offer sent");
					break;
				case Prescription.OFFER_ACCEPTED:
					status.setVisibility(View.VISIBLE);
					status.setText("Offer Accepted");
					break;
				case Prescription.DELIVERED:
					status.setVisibility(View.VISIBLE);
					status.setText("Marked as Delivered");
					break;
				case Prescription.LOCKED:
					status.setVisibility(View.VISIBLE);
					status.setText("Offer is Locked");
					break;
				case Prescription.CLOSED:
					status.setVisibility(View.VISIBLE);
					status.setText("Closed");
					break;
				case Prescription.UNFULFILLED:
					status.setVisibility(View.VISIBLE);
					status.setText("Unfulfilled");
					break;
				case Prescription.PARTIAL_CLOSED:
					status.setVisibility(View.INVISIBLE);
					break;
				default:
					status.setText("");
					break;
			}

			//------------------------------
			// Further Styling of list
			//------------------------------
			exLstMyOrders.setDividerHeight(30);
		} catch (Exception e) {
		}

		return convertView;
	}

	/**
	 * Every header's orderID must have a list in the child map; a missing entry throws
	 * NullPointerException.
	 */
	public int getChildrenCount(int groupPosition) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition).orderID).size();
	}

	/**
	 * A position past the end of the list returns null rather than throwing.
	 */
	public Object getGroup(int groupPosition) {
		if (groupPosition < _listDataHeader.size())
			return this._listDataHeader.get(groupPosition);
		else return null;
	}

	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Binds one order row. On first inflation it builds the holder and attaches the cancel and
	 * prescription listeners once. Each later bind only refreshes the data and the position tags,
	 * so a recycled row acts on the group it now shows.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,
							 View convertView, ViewGroup parent) {

		Prescription item = (Prescription) getGroup(groupPosition);
		ViewHolderMedOrder holder;

		LayoutInflater infalInflater;

		if (convertView == null) {
			infalInflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater
					.inflate(R.layout.listitem_med_orders, null);

			holder = new ViewHolderMedOrder();
			
			holder.imgGroupInd = (ImageView) convertView .findViewById(R.id.imgGroupInd);
			holder.imgGroupInd.setVisibility(View.VISIBLE);
			
			holder.orderID = (TextView) convertView .findViewById(R.id.lblOrderID);
			holder.orderDate = (TextView) convertView .findViewById(R.id.lblOrderDate);

			holder.lytPostedSection = (RelativeLayout) convertView .findViewById(R.id.lytPostedSection);

			holder.showPrescp = (ImageView) convertView .findViewById(R.id.imgShowPrescp);
			holder.downloadSection = (RelativeLayout) convertView .findViewById(R.id.lytDownloadSection);
			holder.imgDownload = (ImageView) convertView .findViewById(R.id.imgDownload);
			holder.progresscircle = (ProgressBar) convertView .findViewById(R.id.progresscircle);

			holder.name = (TextView) convertView .findViewById(R.id.lblName);
			holder.imgUrgentFlag = (ImageView) convertView .findViewById(R.id.imgUrgentFlag);
			holder.urgentInfo = (TextView) convertView .findViewById(R.id.lblUrgentNeed);
			holder. address = (TextView) convertView .findViewById(R.id.lblAddress);
			holder.distance = (TextView) convertView .findViewById(R.id.lblDistFromMyStore);
			holder. imgLocMarker = (ImageView) convertView .findViewById(R.id.imgLocMarker);

			holder.orderInfoSection = (LinearLayout) convertView .findViewById(R.id.lytOrderInfoSection);
			holder.status = (TextView) convertView .findViewById(R.id.lblStatus);
			holder.lytPriceInfo = (LinearLayout) convertView .findViewById(R.id.lytPriceInfo);
			holder.lblQuote = (TextView) convertView .findViewById(R.id.lblQuote);
			holder.quotedprice = (TextView) convertView .findViewById(R.id.lblQuotedPrice);
			holder.lblFinal = (TextView) convertView .findViewById(R.id.lblFinal);
			holder.finalprice = (TextView) convertView .findViewById(R.id.lblFinalBill);

			holder.btnCancel = convertView .findViewById(R.id.btnCancel);

			// The download section is stored under a keyed tag, apart from the button's plain
			// position tag. The click handler uses it to reach the icon and spinner without the
			// holder.
			holder.showPrescp.setTag(R.id.lytDownloadSection, holder.downloadSection);
			
			holder.btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The position tag set at bind time is read back through its string form. The
					// order is then passed to cancelOrder with its msgID.
					int position = Integer.valueOf(String.valueOf(v.getTag()));
					Prescription group = (Prescription) getGroup(position);
					InterfaceHelper.getInstance().cancelOrder(activity, group, group.msgID);
				}
			});

			holder.showPrescp.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					try {
						int position = Integer.valueOf(String.valueOf(v .getTag()));
						final Prescription order = (Prescription) getGroup(position);

						// If the file is on disk, it is decoded into a BitmapDrawable and handed
						// to the popup through the static profileInfo field before the activity
						// starts. Otherwise the download path below runs.
						if (Utils.fileExists(order.prescpPathLocal)) {
							Intent intent;
							ShowPopupProfileInfo.profileInfo = new ShowPopupProfileInfo.InfoToShow();
							ShowPopupProfileInfo.profileInfo.picToShow = new BitmapDrawable( XMPPConnHelper.getXmppConnInstance().appContext.getResources(), order.prescpPathLocal);
							ShowPopupProfileInfo.profileInfo.orientation = ShowPopupProfileInfo.Orientation.PORTRAIT;
							intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowPopupProfileInfo.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
						} else {
							// The icon is swapped for the spinner at once, on the UI thread,
							// before any network work starts.
							final RelativeLayout downloadSection = (RelativeLayout) v.getTag(R.id.lytDownloadSection);
							downloadSection.findViewById(R.id.imgDownload).setVisibility(View.GONE);

							final View pc = downloadSection .findViewById(R.id.progresscircle);
							pc.setVisibility(View.VISIBLE);

							// Marked as in progress before the thread starts. It is removed from
							// the list when the download ends, whether or not it succeeded.
							MessagesHelper .getMessageInstance() .addToDownloadInProgressList(order.msgID);
							// The download runs off the UI thread. The in-memory path changes only
							// when the database update succeeds, so the two stay in step; any
							// exception leaves the old path as it was.
							new Thread() {
								@Override
								public void run() {
									try {
										String folderName = "NuWay/Prescriptions";
										// The downloaded file keeps the name taken from the
										// current local path and is placed in the fixed
										// prescriptions folder.
										String fileName = Utils
												.getFileName(order.prescpPathLocal);
										String path = AttachmentManager
												.executeDownload(
														order.prescpPathOnSvr,
														folderName,
														fileName);
										if (path != null) {
											if (DbHelper
													.getDbHelperInstance()
													.updatePrescriptionLocalPath(
															order.orderID,
															path))
												order.prescpPathLocal = path;
										}
									} catch (Exception exp1) {
									} finally {
										MessagesHelper
												.getMessageInstance()
												.removeFromDownloadInProgressList(
														order.msgID);
										// UI work is posted through the view because this runs on
										// the worker thread. notifyDataSetChanged() rebinds the
										// rows, and fileExists then decides again whether the
										// download icon shows.
										downloadSection
												.post(new Runnable() {
													@Override
													public void run() {
														pc.setVisibility(View.GONE);
														AdapterMyMedOrders.this.notifyDataSetChanged();
													}
												});
									}
								}
							}.start();
						}
					} catch (Exception e) {
					}
				}
			});

			// Set once at inflation; later binds never show these views in order rows.
			holder.distance.setVisibility(View.INVISIBLE);
			holder.imgLocMarker.setVisibility(View.INVISIBLE);
			
			convertView.setTag(holder);
		} else
			holder = (ViewHolderMedOrder) convertView.getTag();
		
		// The tags are refreshed on every bind because the listeners were attached once and may
		// now serve a different group.
		holder.btnCancel.setTag(groupPosition);
		holder.showPrescp.setTag(groupPosition);
		
		// The indicator icon is chosen from the expansion state on each bind, since a recycled
		// view may have shown the other state.
		if (isExpanded) {
			holder.imgGroupInd.setImageResource(R.drawable.circle_remove);
		} else {
			holder.imgGroupInd.setImageResource(R.drawable.circle_add);
		}
		
		holder.lytPostedSection.setVisibility(View.GONE);
		
		holder.orderID.setText(String.valueOf(item.orderID));
        // orderDateInMs is epoch milliseconds and is shown with the time of day. Commission rows
        // show the date only.
        holder.orderDate.setText(Utils.DateTimeToString( new Date(item.orderDateInMs), "dd-MMM-yy HH:mm"));
        
        holder.name.setText(item.name);
        
    	// The download icon shows while no local file exists, so it reappears after a failed
    	// download once the rows are rebound.
    	if (!Utils.fileExists(item.prescpPathLocal))
    		holder.imgDownload.setVisibility(View.VISIBLE);
    	else
    		holder.imgDownload.setVisibility(View.GONE);

        // An order counts as urgent only when the flag is set and neededBy is non-null. Otherwise
        // both views are INVISIBLE and keep their space.
        if (item.isUrgent && item.neededBy != null) {
			holder.imgUrgentFlag.setVisibility(View.VISIBLE);
			holder.urgentInfo.setVisibility(View.VISIBLE);
			holder.urgentInfo.setText("By " + item.neededBy);
		} else {
			holder.imgUrgentFlag.setVisibility(View.INVISIBLE);
			holder.urgentInfo.setVisibility(View.INVISIBLE);
		}
        
        holder.address.setText(item.homeNumber + "\n" + item.address);

		// The cancel button is hidden first and shown again only for the to-be-sent and open
		// statuses.
		holder.btnCancel.setVisibility(View.GONE);
		
		switch (item.status) {
			case Prescription.TOBESENT:
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText("To be sent");
				holder.btnCancel.setVisibility(View.VISIBLE);
				break;
			case Prescription.OPEN:
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText("Order sent");
				holder.btnCancel.setVisibility(View.VISIBLE);
				break;
			case Prescription.CANCELLED:
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText("Cancelled");
				break;
			case Prescription.DELIVERED:
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText("Marked as Delivered");
				break;
			case Prescription.PARTIAL_CLOSED:
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText("Partly Closed");
				break;
			case Prescription.CLOSED:
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText("Closed");
				break;
			case Prescription.OFFER_ACCEPTED:
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText("Offer Accepted");
				break;
			case Prescription.OFFER_PARTIAL_ACCEPTED:
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText("Partly Accepted");
				break;
			case Prescription.OFFER_SENT:
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText("Offer Sent");
				break;
			case Prescription.UNFULFILLED:
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText("Unfulfilled");
				break;
			case Prescription.PARTIAL_DELIVERED:
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText("Partly Delivered");
				break;
			default:
				break;
		}
        		
		// This uses the same quote threshold of at least 1 as offer rows. With more than one
		// quote, the count replaces the price: a quoteCount of 3 shows "3 quotes".
		if (item.quotedPrice != null && !(item.quotedPrice < 1)) {
			holder.lytPriceInfo.setVisibility(View.VISIBLE);

			if (item.quoteCount > 1)
				holder.quotedprice.setText(item.quoteCount + " quotes");
			else
				holder.quotedprice.setText(Utils
						.DoubleFormatted(item.quotedPrice));

			if (item.finalPrice != null && item.finalPrice > 0) {
				holder.lblFinal.setVisibility(View.VISIBLE);
				holder.finalprice.setVisibility(View.VISIBLE);
				holder.finalprice.setText(Utils .DoubleFormatted(item.finalPrice));
			} else {
				holder.lblFinal.setVisibility(View.INVISIBLE);
				holder.finalprice.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.lytPriceInfo.setVisibility(View.GONE);
		}
		
		// The info section is tagged with the group position, like the two buttons.
		holder.orderInfoSection.setTag(groupPosition);
		
		exLstMyOrders.setDividerHeight(20);

		return convertView;
	}

	/**
	 * Sorts the header list in place by orderDateInMs, reversed so the newest comes first: times
	 * 1000, 3000, 2000 become 3000, 2000, 1000. Children are keyed by orderID, so the map needs no
	 * reordering. A redraw still needs notifyDataSetChanged().
	 */
	public void sort() {
		Collections.sort(_listDataHeader, java.util.Collections
				.reverseOrder(new Comparator<Prescription>() {
					public int compare(Prescription _first, Prescription _last) {
						return _first.orderDateInMs
								.compareTo(_last.orderDateInMs);
					}
				}));
	}

	/**
	 * Ids are positions, so they change whenever sort() reorders the groups.
	 */
	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
