package com.obvavio.cclib.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.DbHelper;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.MyMessage;
import com.obvavio.cclib.R;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.heathcare.Offer;
import com.obvavio.cclib.heathcare.Prescription;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the rows of a conversation. It keeps the caller's list by reference, so remove
 * changes that list. The row layout is picked by message type, direction and the reply/forward
 * attributes of the row. The click handling lives in the package-private listener classes of this
 * package; they find their row through the view tags set in getView.
 */
public class CustomConvAdapter extends BaseAdapter {

	public interface EventsListener {
		/**
		 * A tap on a message row. In multi-selection mode it selects the row.
		 */
		public boolean onClick(int position);

		/**
		 * A long press on a message row.
		 */
		public boolean onLongClick(int position);

		/**
		 * The 'Reply' control of an incoming service enquiry.
		 */
		public void replyToEnquiry(int position);
	}

	/*
	 * View types. 5 (incoming video) and 13 (outgoing video) are also what the file listeners
	 * receive as the row's view type.
	 */
	private static final int VT_DATE_HDR = 0;
	private static final int VT_IN_TEXT = 1;
	private static final int VT_IN_REPLY = 2;
	private static final int VT_IN_IMG = 3;
	private static final int VT_IN_IMG_FWD = 4;
	private static final int VT_IN_VIDEO = 5;
	private static final int VT_IN_FILE = 6;
	private static final int VT_IN_IMG_REPLY = 7;
	private static final int VT_IN_FILE_REPLY = 8;
	private static final int VT_OUT_TEXT = 9;
	private static final int VT_OUT_REPLY = 10;
	private static final int VT_OUT_IMG = 11;
	private static final int VT_OUT_IMG_FWD = 12;
	private static final int VT_OUT_VIDEO = 13;
	private static final int VT_OUT_FILE = 14;
	private static final int VT_OUT_IMG_REPLY = 15;
	private static final int VT_OUT_FILE_REPLY = 16;
	private static final int VT_OUT_FILE_FWD = 17;
	private static final int VT_CONF_INVITE = 18;
	private static final int VT_REMINDER = 19;
	private static final int VT_POLL = 20;
	private static final int VT_MED_ORDER = 21;
	private static final int VT_MED_OFFER = 22;
	private static final int VT_COUNT = 23;

	Context context;
	Activity mActivity;
	EventsListener mEventsListener;
	List<ConvRowItem> convRowItems;

	/**
	 * Set while the host is in multiple item selection mode. The listeners then only select rows.
	 */
	public boolean multiSelectionMode = false;
	/**
	 * Scroll state of the list, written by the host. Thumbnails are set later while flinging.
	 */
	public boolean isIdle = true;
	public boolean isFling = false;

	/**
	 * The context must be an Activity implementing EventsListener, or the casts throw
	 * ClassCastException at construction.
	 */
	public CustomConvAdapter(Context context, List<ConvRowItem> rowItems) {
		this.context = context;
		this.mActivity = (Activity) context;
		this.mEventsListener = (EventsListener) context;
		this.convRowItems = rowItems;
	}

	/**
	 * The attachment download icon and progress circle of a row. Stored as the tag
	 * R.id.downloadattachctls of the view the download listeners are attached to.
	 */
	static class HolderDownloadControls {
		View attachdownloadicon;
		View progresscircle;
	}

	/**
	 * Plain tag of the file section of an incoming file row.
	 */
	static class ViewHolderIncomingFile {
		View fileDisplaySection;
	}

	/*private view holder class; views a layout lacks stay null*/
	private class ViewHolder {
		View bubble;
		TextView txtMessage, lblMsgTime, lblSenderName, lblForwarded, lblOpenLink, lblReplyToEnquiry;
		ImageView impMsg, imgMsgStatus;
		View lytReplyTo;
		TextView replySentBy, txtMsgBeingRespondedTo;
		ImageView imgRepliedTo;
		ImageView imageReceived, imgExistsInd;
		View attachdownloadicon, progresscircle;
		HolderDownloadControls downloadControls;
		View fileDisplaySection;
		TextView lblFileName, lblFileSize;
		ViewHolderIncomingFile holderIncomingFile;
		TextView lblDateHeader;
		View btnSetReminder, btnCancelReminder;
		LinearLayout lytPollOptions;
		// medical orders and offers
		TextView lblOrderID, lblOrderDate, lblName, lblAddress, lblDistFromMyStore, lblStatus, lblUrgentNeed;
		TextView lblQuotedPrice, lblFinalBill, lblPharmaName, lblAllItems;
		View imgUrgentFlag, lytPriceInfo, lytOrderInfoSection, btnCancel;
		ImageView imgShowPrescp, profilePic;
		RelativeLayout lytDownloadSection;
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty list.
		return convRowItems == null ? 0 : convRowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return convRowItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void remove(ConvRowItem item) {
		convRowItems.remove(item);
	}

	/**
	 * Clears the selection marks of all rows. The caller clears the list view's own checks and
	 * notifies.
	 */
	public void removeSelection() {
		for (ConvRowItem item : convRowItems) {
			item.isSelected = false;
		}
	}

	/**
	 * Records the body of a downloaded attachment (local path first) in the matching row. Called
	 * off the UI thread; the caller notifies on the UI thread afterwards.
	 */
	public void setDownloadedFilePath(long msgIdFromOrigin, String filePath) {
		for (ConvRowItem item : convRowItems) {
			if (item.messageid == msgIdFromOrigin || item.msgIdFromOrigin == msgIdFromOrigin) {
				item.message = filePath;
				break;
			}
		}
	}

	@Override
	public int getViewTypeCount() {
		return VT_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		ConvRowItem item = convRowItems.get(position);
		int msgType = item.msgtype;
		boolean isOut = item.msgdirection == 1;
		boolean isReply = item.msgRepliedBy != null;
		boolean isFwd = item.msgPostedBy != null;

		// Date header rows carry id -1 and no type.
		if (item.messageid == MyMessage.MSG_ID_DATE_SEP && msgType == -1) {
			return VT_DATE_HDR;
		}
		// Replies and messages echoed from the web client map to their plain type.
		switch (msgType) {
			case MyMessage.MSG_TYPE_TEXT_REPLY: case MyMessage.MSG_TYPE_WEB_OUT_MYMSG_TXT: case MyMessage.MSG_TYPE_TEXT_WEB_CLIENT:
				msgType = MyMessage.MSG_TYPE_TEXT; break;
			case MyMessage.MSG_TYPE_IMAGE_REPLY: case MyMessage.MSG_TYPE_WEB_OUT_MYMSG_IMG:
				msgType = MyMessage.MSG_TYPE_IMAGE; break;
			case MyMessage.MSG_TYPE_VIDEO_REPLY: case MyMessage.MSG_TYPE_WEB_OUT_MYMSG_VID:
				msgType = MyMessage.MSG_TYPE_VIDEO; break;
			case MyMessage.MSG_TYPE_FILE_REPLY: case MyMessage.MSG_TYPE_WEB_OUT_MYMSG_FILE:
				msgType = MyMessage.MSG_TYPE_FILE; break;
		}
		if (item.msgtype >= MyMessage.MSG_TYPE_TEXT_REPLY && item.msgtype <= MyMessage.MSG_TYPE_FILE_REPLY) {
			isReply = true;
		}

		switch (msgType) {
			case MyMessage.MSG_TYPE_IMAGE:
				if (isOut) {
					return isReply ? VT_OUT_IMG_REPLY : (isFwd ? VT_OUT_IMG_FWD : VT_OUT_IMG);
				}
				return isReply ? VT_IN_IMG_REPLY : (isFwd ? VT_IN_IMG_FWD : VT_IN_IMG);
			case MyMessage.MSG_TYPE_VIDEO:
			case MyMessage.MSG_TYPE_FILE:
				if (isOut) {
					if (isReply) return VT_OUT_FILE_REPLY;
					if (isFwd) return VT_OUT_FILE_FWD;
					return msgType == MyMessage.MSG_TYPE_VIDEO ? VT_OUT_VIDEO : VT_OUT_FILE;
				}
				if (isReply) return VT_IN_FILE_REPLY;
				return msgType == MyMessage.MSG_TYPE_VIDEO ? VT_IN_VIDEO : VT_IN_FILE;
			// group and system notices are shown centred, like the date header
			case MyMessage.MSG_TYPE_USR_LEFT: case MyMessage.MSG_TYPE_GROUPNAME_CHANGED: case MyMessage.MSG_TYPE_GRP_CREATED: case MyMessage.MSG_TYPE_USR_ADDED: case MyMessage.MSG_TYPE_USR_REMOVED: case MyMessage.MSG_TYPE_GROUPPROFILEPIC_CHANGED: case MyMessage.MSG_TYPE_ADMIN_ADDED: case MyMessage.MSG_TYPE_ADMIN_REMOVED: case MyMessage.MSG_TYPE_FIND_ME_STOPPED:
				return VT_DATE_HDR;
			case MyMessage.MSG_TYPE_CONF_INVITE:
				return VT_CONF_INVITE;
			case MyMessage.MSG_TYPE_REMINDER:
				return VT_REMINDER;
			case MyMessage.MSG_TYPE_POLL_NEW:
				return VT_POLL;
			case MyMessage.MSG_TYPE_PHARMA_PRESCP: case MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL: case MyMessage.MSG_TYPE_PHARMA_ORD_LOCKED:
				return VT_MED_ORDER;
			case MyMessage.MSG_TYPE_PHARMA_OFFER: case MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT: case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT: case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM: case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED:
				return VT_MED_OFFER;
			default:
				if (isOut) {
					return isReply ? VT_OUT_REPLY : VT_OUT_TEXT;
				}
				return isReply ? VT_IN_REPLY : VT_IN_TEXT;
		}
	}

	private int getLayoutId(int viewType) {
		switch (viewType) {
			case VT_IN_TEXT: return R.layout.conv_list_item_incoming_fwd;
			case VT_IN_REPLY: return R.layout.conv_list_item_incoming_reply;
			case VT_IN_IMG: return R.layout.conv_list_item_incoming_img;
			case VT_IN_IMG_FWD: return R.layout.conv_list_item_incoming_img_fwd;
			case VT_IN_VIDEO:
			case VT_IN_FILE: return R.layout.conv_list_item_incoming_file;
			case VT_IN_IMG_REPLY: return R.layout.conv_list_item_incoming_img_reply;
			case VT_IN_FILE_REPLY: return R.layout.conv_list_item_incoming_file_reply;
			case VT_OUT_TEXT: return R.layout.conv_list_item_outgoing;
			case VT_OUT_REPLY: return R.layout.conv_list_item_outgoing_reply;
			case VT_OUT_IMG: return R.layout.conv_list_item_outgoing_img;
			case VT_OUT_IMG_FWD: return R.layout.conv_list_item_outgoing_img_fwd;
			case VT_OUT_VIDEO:
			case VT_OUT_FILE: return R.layout.conv_list_item_outgoing_file;
			case VT_OUT_IMG_REPLY: return R.layout.conv_list_item_outgoing_img_reply;
			case VT_OUT_FILE_REPLY: return R.layout.conv_list_item_outgoing_file_reply;
			case VT_OUT_FILE_FWD: return R.layout.conv_list_item_outgoing_file_fwd;
			case VT_CONF_INVITE: return R.layout.listitem_conf_invite;
			case VT_REMINDER: return R.layout.listitem_reminder;
			case VT_POLL: return R.layout.poll_details;
			case VT_MED_ORDER: return R.layout.listitem_med_orders;
			case VT_MED_OFFER: return R.layout.listitem_med_offers;
			default: return R.layout.conv_list_item_date_hdr;
		}
	}

	/**
	 * Long press on any clickable part of a row. The position is kept under the tag key
	 * R.id.lytMsgBubble.
	 */
	private final View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			try {
				return mEventsListener.onLongClick((Integer) view.getTag(R.id.lytMsgBubble));
			} catch (Exception excp) {
				return false;
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int viewType = getItemViewType(position);
		int layoutId = getLayoutId(viewType);

		try {
			ConvRowItem item = convRowItems.get(position);

			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(layoutId, parent, false);
				// Rows checked in multi-selection mode are shown activated
				convertView.setBackgroundResource(R.drawable.conv_row_selector);
				holder = createHolder(convertView, viewType);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			convertView.setVisibility(View.VISIBLE);

			bindCommon(holder, item, position, layoutId);

			switch (viewType) {
				case VT_DATE_HDR:
					bindDateHeader(holder, item);
					break;
				case VT_IN_IMG:
				case VT_IN_IMG_FWD:
				case VT_IN_IMG_REPLY:
					bindIncomingImage(holder, item, position, viewType);
					break;
				case VT_OUT_IMG:
				case VT_OUT_IMG_FWD:
				case VT_OUT_IMG_REPLY:
					bindOutgoingImage(holder, item, position, viewType);
					break;
				case VT_IN_VIDEO:
				case VT_IN_FILE:
				case VT_IN_FILE_REPLY:
					bindIncomingFile(holder, item, position);
					break;
				case VT_OUT_VIDEO:
				case VT_OUT_FILE:
				case VT_OUT_FILE_REPLY:
				case VT_OUT_FILE_FWD:
					bindOutgoingFile(holder, item, position);
					break;
				case VT_CONF_INVITE:
					bindConfInvite(holder, item, position);
					break;
				case VT_REMINDER:
					bindReminder(holder, item, position);
					break;
				case VT_POLL:
					bindPoll(holder, item, position);
					break;
				case VT_MED_ORDER:
					bindMedOrder(holder, item, position);
					break;
				case VT_MED_OFFER:
					bindMedOffer(holder, item, position);
					break;
				default:
					bindText(holder, item, position);
			}
		} catch (Exception e) {
			Log.e("CustomConvAdapter", "Could not show row " + position, e);
			if (convertView != null) {
				convertView.setVisibility(View.INVISIBLE);
			}
		}

		// A row whose binding fails is logged and returned hidden.
		return convertView;
	}

	/**
	 * Finds the views of the layout and attaches the listeners that find their row through the
	 * view tags. Listeners that take the row item are attached on every bind instead.
	 */
	private ViewHolder createHolder(View row, int viewType) {
		ViewHolder holder = new ViewHolder();

		holder.bubble = row.findViewById(R.id.lytMsgBubble);
		holder.txtMessage = (TextView) row.findViewById(R.id.txtMessage);
		holder.lblMsgTime = (TextView) row.findViewById(R.id.lblMsgTime);
		holder.lblSenderName = (TextView) row.findViewById(R.id.lblSenderName);
		holder.lblForwarded = (TextView) row.findViewById(R.id.lblForwarded);
		holder.lblOpenLink = (TextView) row.findViewById(R.id.lblOpenLink);
		holder.lblReplyToEnquiry = (TextView) row.findViewById(R.id.lblReplyToEnquiry);
		holder.impMsg = (ImageView) row.findViewById(R.id.imp_msg);
		holder.imgMsgStatus = (ImageView) row.findViewById(R.id.imgMsgStatus);
		holder.lytReplyTo = row.findViewById(R.id.lytReplyTo);
		holder.replySentBy = (TextView) row.findViewById(R.id.replySentBy);
		holder.txtMsgBeingRespondedTo = (TextView) row.findViewById(R.id.txtMsgBeingRespondedTo);
		holder.imgRepliedTo = (ImageView) row.findViewById(R.id.imgRepliedTo);
		holder.imageReceived = (ImageView) row.findViewById(R.id.imageReceived);
		holder.imgExistsInd = (ImageView) row.findViewById(R.id.imgExistsInd);
		holder.attachdownloadicon = row.findViewById(R.id.attachdownloadicon);
		holder.progresscircle = row.findViewById(R.id.progresscircle);
		holder.fileDisplaySection = row.findViewById(R.id.fileDisplaySection);
		holder.lblFileName = (TextView) row.findViewById(R.id.lblFileName);
		holder.lblFileSize = (TextView) row.findViewById(R.id.lblFileSize);
		holder.lblDateHeader = (TextView) row.findViewById(R.id.lblDateHeader);
		holder.btnSetReminder = row.findViewById(R.id.btnSetReminder);
		holder.btnCancelReminder = row.findViewById(R.id.btnCancelReminder);
		holder.lytPollOptions = (LinearLayout) row.findViewById(R.id.lytPollOptions);
		holder.lblOrderID = (TextView) row.findViewById(R.id.lblOrderID);
		holder.lblOrderDate = (TextView) row.findViewById(R.id.lblOrderDate);
		holder.lblName = (TextView) row.findViewById(R.id.lblName);
		holder.lblAddress = (TextView) row.findViewById(R.id.lblAddress);
		holder.lblDistFromMyStore = (TextView) row.findViewById(R.id.lblDistFromMyStore);
		holder.lblStatus = (TextView) row.findViewById(R.id.lblStatus);
		holder.lblUrgentNeed = (TextView) row.findViewById(R.id.lblUrgentNeed);
		holder.imgUrgentFlag = row.findViewById(R.id.imgUrgentFlag);
		holder.lytPriceInfo = row.findViewById(R.id.lytPriceInfo);
		holder.lblQuotedPrice = (TextView) row.findViewById(R.id.lblQuotedPrice);
		holder.lblFinalBill = (TextView) row.findViewById(R.id.lblFinalBill);
		holder.lblPharmaName = (TextView) row.findViewById(R.id.lblPharmaName);
		holder.lblAllItems = (TextView) row.findViewById(R.id.lblAllItems);
		holder.lytOrderInfoSection = row.findViewById(R.id.lytOrderInfoSection);
		holder.btnCancel = row.findViewById(R.id.btnCancel);
		holder.imgShowPrescp = (ImageView) row.findViewById(R.id.imgShowPrescp);
		holder.profilePic = (ImageView) row.findViewById(R.id.profilePic);
		holder.lytDownloadSection = (RelativeLayout) row.findViewById(R.id.lytDownloadSection);

		if (holder.attachdownloadicon != null) {
			holder.downloadControls = new HolderDownloadControls();
			holder.downloadControls.attachdownloadicon = holder.attachdownloadicon;
			holder.downloadControls.progresscircle = holder.progresscircle;
		}

		// The whole row of a medical offer is its clickable part
		if (viewType == VT_MED_OFFER) {
			holder.bubble = row;
		} else if (viewType == VT_MED_ORDER) {
			holder.bubble = holder.lytOrderInfoSection;
		}

		// Row clicks; each listener reads the position under its layout id
		View.OnClickListener bubbleListener = null;
		switch (viewType) {
			case VT_IN_TEXT: bubbleListener = new IncomingFwdClickListener(this); break;
			case VT_IN_REPLY: bubbleListener = new IncomingReplyClickListener(this); break;
			case VT_IN_IMG: bubbleListener = new IncomingImgClickListener(this); break;
			case VT_IN_IMG_FWD: bubbleListener = new IncomingImgForwardClickListener(this); break;
			case VT_IN_IMG_REPLY: bubbleListener = new IncomingImgReplyClickListener(this); break;
			case VT_IN_VIDEO:
			case VT_IN_FILE: bubbleListener = new NoOpListener(this); break;
			case VT_IN_FILE_REPLY: bubbleListener = new IncomingFileFwdClickListener(this); break;
			case VT_OUT_TEXT: bubbleListener = new OutgoingClickListener(this); break;
			case VT_OUT_REPLY: bubbleListener = new OutgoingReplyClickListener(this); break;
			case VT_OUT_IMG: bubbleListener = new OutgoingImgClickListener(this); break;
			case VT_OUT_IMG_FWD: bubbleListener = new OutgoingImgForwardClickListener(this); break;
			case VT_OUT_IMG_REPLY: bubbleListener = new OutgoingImgReplyClickListener(this); break;
			case VT_OUT_VIDEO:
			case VT_OUT_FILE: bubbleListener = new NoOpListener(this); break;
			case VT_OUT_FILE_REPLY: bubbleListener = new OutgoingFileReplyClickListener(this); break;
			case VT_OUT_FILE_FWD: bubbleListener = new OutgoingFileFwdClickListener(this); break;
			case VT_CONF_INVITE: bubbleListener = new ConfInviteClickListener(this); break;
			case VT_POLL: bubbleListener = new PollDetailsClickListener(this); break;
			case VT_MED_OFFER: bubbleListener = new MedOffersClickListener(this); break;
		}
		if (holder.bubble != null && bubbleListener != null) {
			holder.bubble.setOnClickListener(bubbleListener);
			holder.bubble.setOnLongClickListener(rowLongClickListener);
		}

		// Images
		if (holder.imageReceived != null) {
			switch (viewType) {
				case VT_IN_IMG:
				case VT_IN_IMG_REPLY:
					holder.imageReceived.setOnClickListener(new ImageDownloadListener(this));
					break;
				case VT_IN_IMG_FWD:
					holder.imageReceived.setOnClickListener(new ImageDownloadAltListener(this));
					break;
				case VT_OUT_IMG_FWD:
					holder.imageReceived.setOnClickListener(new OutgoingImgOpenAltListener(this));
					break;
				default:
					holder.imageReceived.setOnClickListener(new OutgoingImgOpenListener(this));
			}
			holder.imageReceived.setOnLongClickListener(rowLongClickListener);
		}

		// Incoming files
		if (holder.fileDisplaySection != null && viewType < VT_OUT_TEXT) {
			holder.holderIncomingFile = new ViewHolderIncomingFile();
			holder.holderIncomingFile.fileDisplaySection = holder.fileDisplaySection;
			holder.fileDisplaySection.setTag(holder.holderIncomingFile);
			holder.fileDisplaySection.setTag(R.id.downloadattachctls, holder.downloadControls);
			holder.fileDisplaySection.setOnLongClickListener(rowLongClickListener);
		}

		// The replied-to picture can be saved
		if (holder.imgRepliedTo != null) {
			if (viewType < VT_OUT_TEXT) {
				holder.imgRepliedTo.setOnClickListener(new SaveIncomingImageListener(this));
			} else {
				holder.imgRepliedTo.setOnClickListener(new SaveOutgoingImageListener(this));
			}
		}

		// Links in the message
		if (holder.lblOpenLink != null) {
			switch (viewType) {
				case VT_IN_TEXT: holder.lblOpenLink.setOnClickListener(new LinkOpenIncomingListener(this)); break;
				case VT_IN_REPLY: holder.lblOpenLink.setOnClickListener(new WebLinkIncomingListener(this)); break;
				case VT_OUT_TEXT: holder.lblOpenLink.setOnClickListener(new LinkOpenOutgoingListener(this)); break;
				case VT_OUT_REPLY: holder.lblOpenLink.setOnClickListener(new LinkOpenOutgoingAltListener(this)); break;
			}
		}

		if (holder.lblReplyToEnquiry != null) {
			holder.lblReplyToEnquiry.setOnClickListener(new ReplyToEnquiryListener(this));
		}

		// The original poster of a forwarded message
		if (holder.lblForwarded != null) {
			switch (viewType) {
				case VT_IN_TEXT: holder.lblForwarded.setOnClickListener(new SenderChatOpenListener(this)); break;
				case VT_IN_IMG_FWD: holder.lblForwarded.setOnClickListener(new SenderChatOpenAltListener(this)); break;
				case VT_OUT_IMG_FWD: holder.lblForwarded.setOnClickListener(new SenderChatOpenThirdListener(this)); break;
				case VT_IN_VIDEO:
				case VT_IN_FILE: holder.lblForwarded.setOnClickListener(new SenderChatOpenFourthListener(this)); break;
				case VT_OUT_FILE_FWD: holder.lblForwarded.setOnClickListener(new SenderChatOpenFifthListener(this)); break;
				case VT_OUT_TEXT: holder.lblForwarded.setOnClickListener(new SenderChatOpenSixthListener(this)); break;
			}
		}

		if (holder.btnCancelReminder != null) {
			holder.bubble.setOnLongClickListener(rowLongClickListener);
		}
		if (holder.lytOrderInfoSection != null) {
			holder.lytOrderInfoSection.setOnLongClickListener(rowLongClickListener);
		}
		return holder;
	}

	/**
	 * Tags, time, importance, sender name, forward and reply sections, and the status tick.
	 */
	private void bindCommon(ViewHolder holder, ConvRowItem item, int position, int layoutId) {
		if (holder.bubble != null) {
			holder.bubble.setTag(layoutId, position);
			holder.bubble.setTag(R.id.lytMsgBubble, position);
		}

		if (holder.txtMessage != null) {
			holder.txtMessage.setText(item.message);
		}

		if (holder.lblMsgTime != null) {
			holder.lblMsgTime.setText(item.msgDateTime != null ? Utils.DateTimeToAMPMString(item.msgDateTime) : "");
		}

		if (holder.impMsg != null) {
			holder.impMsg.setBackgroundResource(item.isImportant ? R.drawable.imp_msg_selected_6 : 0);
		}

		// Sender of a group message; a tap opens a chat with that member
		if (holder.lblSenderName != null) {
			if (item.msgdirection == 0 && item.grpPingSenderUserName != null) {
				holder.lblSenderName.setVisibility(View.VISIBLE);
				holder.lblSenderName.setText(item.grpPingSenderName != null ? item.grpPingSenderName : item.grpPingSenderUserName);
				if (layoutId == R.layout.conv_list_item_incoming_fwd || layoutId == R.layout.conv_list_item_incoming_file) {
					holder.lblSenderName.setOnClickListener(new GroupPingOpenListener(this, item));
				} else {
					holder.lblSenderName.setOnClickListener(new GroupPingOpenAltListener(this, item));
				}
			} else {
				holder.lblSenderName.setVisibility(View.GONE);
			}
		}

		if (holder.lblForwarded != null) {
			holder.lblForwarded.setTag(position);
			if (item.msgPostedBy != null) {
				holder.lblForwarded.setVisibility(View.VISIBLE);
				holder.lblForwarded.setText("Forwarded from " + (item.msgPostedByName != null ? item.msgPostedByName : item.msgPostedBy));
			} else {
				holder.lblForwarded.setVisibility(View.GONE);
			}
		}

		if (holder.lytReplyTo != null) {
			holder.replySentBy.setText(item.replyToName != null ? item.replyToName : item.replyToMsgOf);
			holder.imgRepliedTo.setTag(position);
			holder.imgRepliedTo.setVisibility(View.GONE);
			holder.txtMsgBeingRespondedTo.setText(item.msgRepliedTo);
			// The replied-to message was a picture: its Base64 thumbnail is shown
			if (item.msgTypeOfMsgRepliedTo == MyMessage.MSG_TYPE_IMAGE && item.msgRepliedTo != null && item.msgRepliedTo.length() > 0) {
				try {
					byte[] bytes = Base64.decode(item.msgRepliedTo, Base64.DEFAULT);
					holder.imgRepliedTo.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
					holder.imgRepliedTo.setVisibility(View.VISIBLE);
					holder.txtMsgBeingRespondedTo.setText("Photo");
				} catch (Exception excp) {
				}
			}
		}

		if (holder.imgMsgStatus != null) {
			setStatusTick(holder.imgMsgStatus, item.pingStatus);
		}
	}

	private void setStatusTick(ImageView imgStatus, int pingStatus) {
		imgStatus.setVisibility(View.VISIBLE);
		switch (pingStatus) {
			case MyMessage.MSG_TYPE_STATUS_DRAFT:
			case MyMessage.MSG_TYPE_STATUS_OUTBOX:
			case MyMessage.MSG_TYPE_STATUS_UPLOADING:
			case MyMessage.MSG_TYPE_STATUS_UPLOADED:
				imgStatus.setImageResource(R.drawable.msg_status_pending);
				break;
			case MyMessage.MSG_TYPE_STATUS_SENT:
				imgStatus.setImageResource(R.drawable.sent_tick_13);
				break;
			case MyMessage.MSG_TYPE_STATUS_DELIVERED:
				imgStatus.setImageResource(R.drawable.delivered_ping_11);
				break;
			case MyMessage.MSG_TYPE_STATUS_READ:
				imgStatus.setImageResource(R.drawable.read_tick_8);
				break;
			case MyMessage.MSG_TYPE_STATUS_RECALL_REQ_SENT:
				imgStatus.setImageResource(R.drawable.ic_recall_req_sent);
				break;
			case MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS:
				imgStatus.setImageResource(R.drawable.recall_success_5);
				break;
			case MyMessage.MSG_TYPE_STATUS_RECALL_FAILED:
				imgStatus.setImageResource(R.drawable.msg_status_recall_failed);
				break;
			default:
				imgStatus.setVisibility(View.INVISIBLE);
		}
	}

	private void bindDateHeader(ViewHolder holder, ConvRowItem item) {
		if (item.messageid == MyMessage.MSG_ID_DATE_SEP && item.msgtype == -1) {
			if (item.msgDateTime == null) {
				holder.lblDateHeader.setText("");
			} else if (Utils.CompareDates(item.msgDateTime, new Date()) == 0) {
				holder.lblDateHeader.setText("Today");
			} else {
				holder.lblDateHeader.setText(Utils.DateTimeToString(item.msgDateTime, "dd MMM yyyy"));
			}
		} else {
			// group and system notices
			holder.lblDateHeader.setText(item.message);
		}
	}

	private void bindText(ViewHolder holder, ConvRowItem item, int position) {
		if (holder.lblOpenLink != null) {
			holder.lblOpenLink.setTag(position);
			if (item.message != null && Utils.extractUrls(item.message).size() > 0) {
				holder.lblOpenLink.setVisibility(View.VISIBLE);
			} else {
				holder.lblOpenLink.setVisibility(View.GONE);
			}
		}
		// An incoming service enquiry can be answered
		if (holder.lblReplyToEnquiry != null) {
			holder.lblReplyToEnquiry.setTag(position);
			holder.lblReplyToEnquiry.setVisibility(item.msgtype == MyMessage.MSG_TYPE_SVC_ENQ_REQ ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Sets the thumbnail of an image row on the UI thread: the cached picture when there is one,
	 * else the preview stored with the message. While flinging it is set a little later.
	 */
	private void loadThumbnail(ImageView imageView, ConvRowItem item, boolean alt, boolean outgoing) {
		Runnable runnable;
		imageView.setImageDrawable(null);
		if (MessagesHelper.getMessageInstance().getBitmap(item.messageid) != null) {
			if (outgoing) {
				runnable = alt ? new OutgoingThumbLoadAltRunnable(this, imageView, item.messageid)
						: new OutgoingThumbLoadRunnable(this, imageView, item.messageid);
			} else {
				runnable = alt ? new ThumbnailLoadAltRunnable(this, imageView, item.messageid)
						: new ThumbnailLoadRunnable(this, imageView, item.messageid);
			}
		} else if (item.image != null) {
			runnable = alt ? new ThumbnailSetAltRunnable(this, imageView, item.image)
					: new ThumbnailSetRunnable(this, imageView, item.image);
		} else {
			return;
		}
		if (isFling) {
			imageView.postDelayed(runnable, 300);
		} else {
			imageView.post(runnable);
		}
	}

	private void bindIncomingImage(ViewHolder holder, ConvRowItem item, int position, int viewType) {
		boolean inProgress;
		String[] fileDetails;

		holder.imageReceived.setTag(position);
		holder.imageReceived.setTag(R.id.downloadattachctls, holder.downloadControls);
		holder.imageReceived.setTag(R.id.lytMsgBubble, position);
		loadThumbnail(holder.imageReceived, item, viewType == VT_IN_IMG_FWD, false);

		// Three parts mean not yet downloaded; four parts start with the local path
		inProgress = MessagesHelper.getMessageInstance().isDownloadInProgress(item.messageid);
		fileDetails = item.message != null ? item.message.split(",") : new String[0];
		holder.progresscircle.setVisibility(inProgress ? View.VISIBLE : View.GONE);
		holder.attachdownloadicon.setVisibility(!inProgress && fileDetails.length == 3 ? View.VISIBLE : View.GONE);
	}

	private void bindOutgoingImage(ViewHolder holder, ConvRowItem item, int position, int viewType) {
		holder.imageReceived.setTag(position);
		holder.imageReceived.setTag(R.id.lytMsgBubble, position);
		loadThumbnail(holder.imageReceived, item, viewType == VT_OUT_IMG_FWD, true);

		// Marks the picture when its local file is gone
		if (holder.imgExistsInd != null && item.message != null) {
			holder.imgExistsInd.setImageDrawable(null);
			holder.imgExistsInd.post(new ImageExistsCheckRunnable(this, position, holder.imgExistsInd));
		}
		holder.attachdownloadicon.setVisibility(View.GONE);
		holder.progresscircle.setVisibility(item.pingStatus == MyMessage.MSG_TYPE_STATUS_OUTBOX || item.pingStatus == MyMessage.MSG_TYPE_STATUS_UPLOADING ? View.VISIBLE : View.GONE);
	}

	private void bindFileName(ViewHolder holder, ConvRowItem item) {
		String[] parts;
		if (item.message == null) {
			holder.lblFileName.setText("");
			holder.lblFileSize.setText("");
			return;
		}
		parts = item.message.split(":::");
		if (parts.length > 1) {
			holder.lblFileName.setText(Utils.getFileName(parts[0]));
			holder.lblFileSize.setText("");
		} else {
			parts = item.message.split(",");
			holder.lblFileName.setText(Utils.getFileName(parts[0]));
			holder.lblFileSize.setText(parts.length > 2 ? parts[2] : "");
		}
	}

	private void bindIncomingFile(ViewHolder holder, ConvRowItem item, int position) {
		boolean inProgress, downloaded;

		bindFileName(holder, item);
		holder.fileDisplaySection.setTag(R.layout.conv_list_item_incoming_file, position);
		holder.fileDisplaySection.setTag(R.id.lytMsgBubble, position);
		holder.fileDisplaySection.setOnClickListener(new IncomingFileClickListener(this, isVideo(item) ? VT_IN_VIDEO : VT_IN_FILE));

		inProgress = MessagesHelper.getMessageInstance().isDownloadInProgress(item.messageid);
		downloaded = item.message != null && item.message.split(":::").length > 1;
		holder.progresscircle.setVisibility(inProgress ? View.VISIBLE : View.GONE);
		holder.attachdownloadicon.setVisibility(!inProgress && !downloaded ? View.VISIBLE : View.GONE);
	}

	private boolean isVideo(ConvRowItem item) {
		return item.msgtype == MyMessage.MSG_TYPE_VIDEO || item.msgtype == MyMessage.MSG_TYPE_VIDEO_REPLY || item.msgtype == MyMessage.MSG_TYPE_WEB_OUT_MYMSG_VID;
	}

	private void bindOutgoingFile(ViewHolder holder, ConvRowItem item, int position) {
		bindFileName(holder, item);
		holder.fileDisplaySection.setTag(R.layout.conv_list_item_outgoing_file, position);
		holder.fileDisplaySection.setTag(R.id.lytMsgBubble, position);
		holder.fileDisplaySection.setOnClickListener(new OutgoingFileOpenListener(this, position, isVideo(item) ? VT_OUT_VIDEO : VT_OUT_FILE));
		holder.fileDisplaySection.setOnLongClickListener(rowLongClickListener);
		holder.attachdownloadicon.setVisibility(View.GONE);
		holder.progresscircle.setVisibility(item.pingStatus == MyMessage.MSG_TYPE_STATUS_OUTBOX || item.pingStatus == MyMessage.MSG_TYPE_STATUS_UPLOADING ? View.VISIBLE : View.GONE);
	}

	/**
	 * The 'Set reminder' button is shown when the invite names a meeting time still ahead.
	 */
	private void bindConfInvite(ViewHolder holder, ConvRowItem item, int position) {
		Long meetingTime = null;
		String timePrefix = context.getString(R.string.confinvite_timeprefix);

		if (item.message != null) {
			for (String line : item.message.split("\\r?\\n")) {
				int i = line.indexOf(timePrefix);
				if (i > -1) {
					try {
						meetingTime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSSZ", Locale.getDefault())
								.parse(line.substring(i + timePrefix.length()).trim()).getTime();
					} catch (Exception excp) {
					}
					break;
				}
			}
		}
		holder.btnSetReminder.setTag(position);
		holder.btnSetReminder.setTag(R.id.btnSetReminder, meetingTime);
		holder.btnSetReminder.setOnClickListener(new MeetingReminderSetListener(this, item));
		holder.btnSetReminder.setVisibility(meetingTime != null && meetingTime > System.currentTimeMillis() ? View.VISIBLE : View.GONE);
	}

	private void bindReminder(ViewHolder holder, ConvRowItem item, int position) {
		holder.bubble.setTag(R.layout.listitem_reminder, position);
		if (item.message != null) {
			// reminder text###time
			holder.txtMessage.setText(item.message.replace("###", "\n"));
		}
		if (item.msgdirection == 1) {
			holder.bubble.setOnClickListener(new ReminderClickAltListener(this));
			holder.btnCancelReminder.setOnClickListener(new ReminderCancelAltListener(this));
		} else {
			holder.bubble.setOnClickListener(new ReminderClickListener(this));
			holder.btnCancelReminder.setOnClickListener(new ReminderCancelListener(this));
		}
		holder.btnCancelReminder.setTag(position);
		// 45: reminder cancelled
		holder.btnCancelReminder.setVisibility(item.pingStatus == MyMessage.MSG_TYPE_STATUS_REMINDER_CANCELLED ? View.GONE : View.VISIBLE);
	}

	/**
	 * Poll rows: the question and, per option, its like and dislike counts. The option number
	 * (1-based) is kept under the tag key R.id.lytPollOptions of the like/dislike controls.
	 */
	private void bindPoll(ViewHolder holder, ConvRowItem item, int position) {
		MessagesHelper msgHelper = MessagesHelper.getMessageInstance();
		List<String[]> choices;
		int myLike, myDislike;

		holder.txtMessage.setText(msgHelper.getPollQuestion(item.message));
		holder.lytPollOptions.removeAllViews();
		choices = msgHelper.getPollOptionsChoicesList(item.message);
		myLike = msgHelper.getMyPollOptionLiked(item.message);
		myDislike = msgHelper.getMyPollOptionDisliked(item.message);

		for (int i = 0; i < choices.size(); i++) {
			String[] choice = choices.get(i);
			LinearLayout optionRow = new LinearLayout(context);
			optionRow.setOrientation(LinearLayout.HORIZONTAL);

			TextView option = new TextView(context);
			option.setText(choice[0]);
			option.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			optionRow.addView(option);

			TextView like = new TextView(context);
			like.setText("Like " + choice[1]);
			like.setPadding(16, 8, 16, 8);
			like.setTypeface(null, myLike == i + 1 ? Typeface.BOLD : Typeface.NORMAL);
			like.setTag(R.layout.poll_details, position);
			like.setTag(R.id.lytPollOptions, i + 1);
			like.setOnClickListener(new LikeOptionListener(this));
			optionRow.addView(like);

			TextView dislike = new TextView(context);
			dislike.setText("Dislike " + choice[2]);
			dislike.setPadding(16, 8, 16, 8);
			dislike.setTypeface(null, myDislike == i + 1 ? Typeface.BOLD : Typeface.NORMAL);
			dislike.setTag(R.layout.poll_details, position);
			dislike.setTag(R.id.lytPollOptions, i + 1);
			dislike.setOnClickListener(new DislikeOptionListener(this));
			optionRow.addView(dislike);

			holder.lytPollOptions.addView(optionRow);
		}
	}

	void onClickLikeOption(View view) {
		votePollOption(view, true);
	}

	void onClickDislikeOption(View view) {
		votePollOption(view, false);
	}

	/**
	 * Records a vote: the change vector goes to the server, then the message (tallies and own
	 * choices) is rewritten locally and the conversation is told to refresh (type 73).
	 * Re-selecting the option already chosen changes nothing.
	 */
	private void votePollOption(View view, final boolean likes) {
		final ConvRowItem item;
		final int selection, previous;

		if (multiSelectionMode) {
			mEventsListener.onClick((Integer) view.getTag(R.layout.poll_details));
			return;
		}
		try {
			item = convRowItems.get((Integer) view.getTag(R.layout.poll_details));
			selection = (Integer) view.getTag(R.id.lytPollOptions);
			final MessagesHelper msgHelper = MessagesHelper.getMessageInstance();
			previous = likes ? msgHelper.getMyPollOptionLiked(item.message) : msgHelper.getMyPollOptionDisliked(item.message);
			if (previous == selection) {
				return;
			}
			new Thread() {
				@Override
				public void run() {
					try {
						String pollText = item.message;
						String response = msgHelper.getPollResponseString(pollText, previous, selection, likes);
						if (Utils.createPollResponse(item.msgIdFromOrigin, response)) {
							final String updatedMsg = msgHelper.updatedPollMsg(pollText,
									msgHelper.getUpdatedPollOptionChoices(pollText, selection, likes),
									msgHelper.getUpdatedMyChoices(pollText, selection, likes));
							if (updatedMsg != null) {
								DbHelper.getDbHelperInstance().updatePollMsg(item.user_name, item.msgIdFromOrigin, updatedMsg);
								msgHelper.sendPollUpateNotification(item.user_name, item.msgIdFromOrigin);
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										item.message = updatedMsg;
										notifyDataSetChanged();
									}
								});
							}
						}
					} catch (Exception excp) {
					}
				}
			}.start();
		} catch (Exception excp) {
		}
	}

	/**
	 * Prescription / order rows (105, 109, 112); the message is a Prescription as JSON.
	 */
	private void bindMedOrder(ViewHolder holder, ConvRowItem item, int position) {
		Prescription prescription = new Gson().fromJson(item.message, Prescription.class);

		holder.lytOrderInfoSection.setTag(R.layout.listitem_med_orders, position);
		holder.lytOrderInfoSection.setTag(R.id.lytMsgBubble, position);
		holder.lytOrderInfoSection.setOnClickListener(item.msgdirection == 1 ? new MedOrdersClickAltListener(this) : new MedOrdersClickListener(this));

		holder.lblOrderID.setText(prescription.orderID != null ? String.valueOf(prescription.orderID) : "");
		holder.lblOrderDate.setText(prescription.orderDateInMs != null ? Utils.DateTimeToString(new Date(prescription.orderDateInMs), "dd-MMM-yy") : "");
		holder.lblName.setText(prescription.name);
		holder.lblAddress.setText(prescription.address);
		holder.lblDistFromMyStore.setText(prescription.distanceFromStore);
		holder.imgUrgentFlag.setVisibility(prescription.isUrgent ? View.VISIBLE : View.INVISIBLE);
		holder.lblUrgentNeed.setVisibility(prescription.isUrgent ? View.VISIBLE : View.INVISIBLE);
		holder.lblUrgentNeed.setText(prescription.neededBy);
		if (item.msgtype == MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL) {
			holder.lblStatus.setText("Order cancelled");
		} else if (item.msgtype == MyMessage.MSG_TYPE_PHARMA_ORD_LOCKED) {
			holder.lblStatus.setText("Order locked");
		} else {
			holder.lblStatus.setText("");
		}
		if (prescription.quotedPrice != null || prescription.finalPrice != null) {
			holder.lytPriceInfo.setVisibility(View.VISIBLE);
			holder.lblQuotedPrice.setText(prescription.quotedPrice != null ? String.valueOf(prescription.quotedPrice) : "");
			holder.lblFinalBill.setText(prescription.finalPrice != null ? String.valueOf(prescription.finalPrice) : "");
		} else {
			holder.lytPriceInfo.setVisibility(View.GONE);
		}

		// The prescription picture; downloaded on a tap when it is not in the phone
		holder.lytDownloadSection.findViewById(R.id.progresscircle).setVisibility(
				MessagesHelper.getMessageInstance().isDownloadInProgress(item.messageid) ? View.VISIBLE : View.GONE);
		holder.lytDownloadSection.findViewById(R.id.imgDownload).setVisibility(
				Utils.fileExists(prescription.prescpPathLocal) ? View.GONE : View.VISIBLE);
		if (item.msgdirection == 1) {
			holder.imgShowPrescp.setTag(holder.lytDownloadSection);
			holder.imgShowPrescp.setOnClickListener(new PrescriptionOutOpenListener(this, prescription, item));
		} else {
			holder.imgShowPrescp.setTag(R.id.lytDownloadSection, holder.lytDownloadSection);
			holder.imgShowPrescp.setOnClickListener(new PrescriptionOpenListener(this, item));
		}
		// Tapping the picture area must reach the picture itself
		holder.lytDownloadSection.setClickable(false);

		// My own open order can be cancelled
		if (item.msgdirection == 1 && item.msgtype == MyMessage.MSG_TYPE_PHARMA_PRESCP && prescription.status != Prescription.CANCELLED
				&& prescription.status < Prescription.LOCKED) {
			holder.btnCancel.setVisibility(View.VISIBLE);
			holder.btnCancel.setOnClickListener(new OrderCancelListener(this, prescription, item));
		} else {
			holder.btnCancel.setVisibility(View.GONE);
		}
	}

	/**
	 * Offer rows (107, 111, 113, 115, 116); the message is an Offer as JSON.
	 */
	private void bindMedOffer(ViewHolder holder, ConvRowItem item, int position) {
		Offer offer = new Gson().fromJson(item.message, Offer.class);

		holder.bubble.setTag(R.layout.listitem_med_offers, position);
		holder.bubble.setTag(R.id.lytMsgBubble, position);

		holder.lblPharmaName.setText(offer.pharmaName);
		holder.lblDistFromMyStore.setText(offer.distFromStore);
		if (offer.quotedPrice != null || offer.finalisedPrice != null) {
			holder.lytPriceInfo.setVisibility(View.VISIBLE);
			holder.lblQuotedPrice.setText(offer.quotedPrice != null ? String.valueOf(offer.quotedPrice) : "");
			holder.lblFinalBill.setText(offer.finalisedPrice != null ? String.valueOf(offer.finalisedPrice) : "");
		} else {
			holder.lytPriceInfo.setVisibility(View.GONE);
		}
		holder.lblAllItems.setText(offer.allItemsCovered ? "All items available" : "Some items not available");
		switch (item.msgtype) {
			case MyMessage.MSG_TYPE_PHARMA_OFFER: holder.lblStatus.setText("Offer"); break;
			case MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT: holder.lblStatus.setText("Offer accepted"); break;
			case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT: holder.lblStatus.setText("Order delivered"); break;
			case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM: holder.lblStatus.setText("Order closed"); break;
			case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED: holder.lblStatus.setText("Order unfulfilled"); break;
			default: holder.lblStatus.setText("");
		}
		holder.profilePic.setImageResource(R.drawable.ic_blank_profile_white);
		// Shows the prescription the offer is for
		holder.profilePic.setOnClickListener(new OfferOpenListener(this, offer));
	}
}
