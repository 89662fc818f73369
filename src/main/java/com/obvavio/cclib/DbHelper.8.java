package com.obvavio.cclib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.obvavio.cclib.heathcare.OrderRowItem;
import com.obvavio.cclib.heathcare.Prescription;
import com.obvavio.cclib.model.GroupPListRowItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {

	//fetching list of orders for various labels depending upon role
		public List<Prescription> getPharmaOrders(int role, int type){
			List<Prescription> pOList = new ArrayList<Prescription>();

			SQLiteDatabase db = this.getReadableDatabase();
			try{
				StringBuilder sbQuery = new StringBuilder();
				// The LEFT JOIN keeps orders with no offers, and their Q columns are null.
				// quotecount counts only non-null quoted prices.
				sbQuery.append("SELECT A.orderid, A.orderdate, A.msgID, A.raisedby, A.name, "
						+ " A.homenum, A.address, A.coord, A.cityid, A.distfromstore, "
						+ "A.prescription, A.prescplocalpath, " //10,11
						+ " A.sentto, A.isurgent, A.neededby, A.comments, A.status, " //12,13,14,15,16
						+ " Q.quotedprice, Q.finalprice, Q.quotecount "
						+ " FROM porders A "
						+ " LEFT JOIN (SELECT orderid, SUM(quotedprice) quotedprice, "
						+ " COUNT(quotedprice) quotecount, "
						+ " SUM(finalprice) finalprice "
						+ " FROM porderoffers GROUP BY orderid) Q "
						+ " ON A.orderid = Q.orderid");
				String[] args = null;
				// A type of -2 or lower means no status filter. Role 1 is limited to orders raised
				// by the current user in both branches.
				if(type > -2) {
					sbQuery.append(" WHERE A.status = " + type);
					//Restricting to orders raised by the current user
					if(role == 1) {
						sbQuery.append(" AND A.raisedby = ?");
						args = new String[]{String.valueOf(MessagesHelper.getMessageInstance().getMyUserName())};
					}
				}
				else if(role == 1) {
					sbQuery.append(" WHERE A.raisedby = ?");
					args = new String[]{String.valueOf(MessagesHelper.getMessageInstance().getMyUserName())};
				}
				sbQuery.append(" ORDER BY A.orderid DESC");

				Cursor oCursor = db.rawQuery(sbQuery.toString(), args);
				while(oCursor.moveToNext()){
					// A row that fails to parse is skipped and the remaining rows still load.
					try{
						Prescription pOrder = new Prescription();
						pOrder.orderID = oCursor.getLong(0);
						// Stored dates use hyphens in the time part too, e.g. "2020-01-05
						// 14-30-00". Other formats make the row fail.
						pOrder.orderDateInMs = Utils.StringToDateTime(oCursor.getString(1), "yyyy-MM-dd HH-mm-ss").getTime();
						pOrder.msgID = oCursor.getLong(2);
						pOrder.userName = oCursor.getString(3);
						pOrder.name = oCursor.getString(4);
						pOrder.homeNumber = oCursor.getString(5);
						pOrder.address = oCursor.getString(6);
						pOrder.coord = oCursor.getString(7);
						pOrder.cityid = oCursor.getInt(8);
						pOrder.distanceFromStore= oCursor.getString(9);
						pOrder.imgPrescp = Utils.byteToDrawable(oCursor.getBlob(10));
						pOrder.prescpPathLocal = oCursor.getString(11);
						// The server path is always "healthcare/" plus the file name of the local
						// path.
						pOrder.prescpPathOnSvr = "healthcare" + "/" 
								+ Utils.getFileName(pOrder.prescpPathLocal); //hardcoded file name for server side path: type/fileName
						pOrder.sentToUserName = oCursor.getString(12);
						pOrder.isUrgent = (oCursor.getInt(13) == 1 ? true : false);
						pOrder.neededBy = oCursor.getString(14);
						pOrder.comments = oCursor.getString(15);
						pOrder.status = oCursor.getInt(16);
						pOrder.quotedPrice = oCursor.getDouble(17);
						pOrder.finalPrice = oCursor.getDouble(18);
						pOrder.quoteCount = oCursor.getInt(19);
						pOList.add(pOrder);
					}
					catch(Exception e){}
				}
				if(!oCursor.isClosed())oCursor.close();
			}
			catch(Exception e){}

			return pOList;
		}
		
	//fetching all offers for RxForMe Customer - for a particular orderID
		public List<OrderRowItem> getPharmaOrderOffers(Long type, int type2){
			List<OrderRowItem> pOList = new ArrayList<OrderRowItem>();

			SQLiteDatabase db = this.getReadableDatabase();
			try{
				StringBuilder sbQuery = new StringBuilder();
				sbQuery.append("SELECT A.orderid, A.offerdate, A.msgID, A.pharmausername, " //0,1,2,3,
						+ " B.profilepic, " //4
						+ " B.membername, A.senttousername, A.quotedprice, A.finalprice, " //5-8
						+ " A.allitems, A.comments, A.status, B.ratingvalue, B.ratingcount, " //9-13
						+ " A.ratingvalue, A.ratingcomment "  //14,15
						+ " FROM porderoffers A "
						+ " INNER JOIN mycontacts B "
						+ " on A.pharmausername = B.username");
				// A null type returns offers for every order. type2 of -2 or lower means no status
				// filter.
				if(type != null){
					sbQuery.append(" WHERE A.orderid = " + type);
					if(type2 > -2)
						sbQuery.append(" AND A.status = " + type2);
				}
				else if(type2 > -2)
					sbQuery.append(" WHERE A.status = " + type2);

				Cursor oCursor = db.rawQuery(sbQuery.toString(), null);
				// There is no per-row catch here, so one failing row ends the loop and the rows
				// read so far are returned.
				while(oCursor.moveToNext()){
					OrderRowItem pOrder = new OrderRowItem();
					pOrder.orderID = oCursor.getLong(0);
					pOrder.offerDateInMs = Utils.StringToDateTime(oCursor.getString(1), "yyyy-MM-dd HH-mm-ss").getTime();
					pOrder.msgID = oCursor.getLong(2);
					pOrder.pharmaUserName = oCursor.getString(3);
					pOrder.profile_pic = ImageHelper.byteToDrawable(oCursor.getBlob(4));
					pOrder.pharmaName = oCursor.getString(5);
					pOrder.senttoUserName = oCursor.getString(6);
					pOrder.quotedPrice = oCursor.getDouble(7);
					pOrder.finalisedPrice = oCursor.getDouble(8);
					pOrder.allItemsCovered = oCursor.getInt(9) == 1 ? true : false;
					pOrder.pharmaComments = oCursor.getString(10);
					pOrder.offerStatus = oCursor.getInt(11);
					pOrder.pharmaRatingVal = oCursor.getString(12);
					pOrder.pharmaRatingCount = oCursor.getInt(13);
					pOrder.myRatingVal = oCursor.getString(14);
					pOrder.myRatingComment = oCursor.getString(15);

					pOList.add(pOrder);
				}
				if(!oCursor.isClosed())oCursor.close();
			}
			catch(Exception e){}

			return pOList;
		}

		//fetching order details by order ID
		public OrderRowItem fetchPharmaOrderDetails(long orderID, String userName){
			OrderRowItem pOrder = null;

			SQLiteDatabase db = this.getReadableDatabase();
			StringBuilder sbQuery = new StringBuilder();
			sbQuery.append("SELECT A.orderid, A.orderdate, B.offerdate, A.msgID, B.pharmausername, "
					+ " A.name, A.homenum, A.address, A.prescription, " //5-8
					+ " A.prescplocalpath, " //9
					+ " A.isurgent, A.neededby, A.comments, " //10 -12
					+ " C.profilepic, " //13
					+ " C.membername, A.raisedby, " //14 - 15
					+ " B.quotedprice, B.finalprice, " //16-17
					+ " B.allitems, B.comments, A.status, B.status, A.sentto, " //18-22
					+ " A.coord, A.distfromstore, B.distfromstore, " //23-25
					+ " B.ratingvalue, B.ratingcomment, " //26-27
					+ " C.ratingvalue, C.ratingcount "
					+ " FROM porders A "
					+ " LEFT JOIN porderoffers B "
					+ " on A.orderid = B.orderid ");
			String[] args = null;
			if(userName != null) {
				// This condition joins the ON clause of the offers join, not a WHERE, so it only
				// picks which offer row is joined. An order with no offer from this user still
				// comes back, with null offer columns.
				sbQuery.append(" AND B.pharmausername = ?"); //prioritize this B table selection
				args = new String[]{userName};
			}
			sbQuery.append(" LEFT JOIN mycontacts C "
					+ " on B.pharmausername = C.username "
					+ " WHERE A.orderid = " + orderID);

			try{
				Cursor oCursor = db.rawQuery(sbQuery.toString(), args);
				// Only the first row is read. Without a userName, an order with several offers
				// gives several rows, and the query has no ORDER BY to pick among them.
				if(oCursor.moveToNext()){
					pOrder = new OrderRowItem();
					pOrder.orderID = oCursor.getLong(0);
					if(oCursor.getString(1) != null)
						pOrder.orderDateInMs = Utils.StringToDateTime(oCursor.getString(1), "yyyy-MM-dd HH-mm-ss").getTime();
					if(oCursor.getString(2) != null)
						pOrder.offerDateInMs = Utils.StringToDateTime(oCursor.getString(2), "yyyy-MM-dd HH-mm-ss").getTime();
					pOrder.msgID = oCursor.getLong(3);
					pOrder.pharmaUserName = oCursor.getString(4);
					pOrder.profile_pic = ImageHelper.byteToDrawable(oCursor.getBlob(13));
					pOrder.pharmaName = oCursor.getString(14);
					pOrder.senttoUserName = oCursor.getString(15);
					pOrder.customerName = oCursor.getString(5);
					pOrder.custHomeNumber = oCursor.getString(6);
					pOrder.custAddress = oCursor.getString(7);
					pOrder.imgPrescp = Utils.byteToDrawable(oCursor.getBlob(8));
					pOrder.prescpPath = oCursor.getString(9);
					pOrder.isUrgent = oCursor.getInt(10) == 1 ? true : false;
					pOrder.neededBy = oCursor.getString(11);
					pOrder.custComments = oCursor.getString(12);
					pOrder.quotedPrice = oCursor.getDouble(16);
					pOrder.finalisedPrice = oCursor.getDouble(17);
					pOrder.allItemsCovered = oCursor.getInt(18) == 1 ? true : false;
					pOrder.pharmaComments = oCursor.getString(19);
					pOrder.orderStatus = oCursor.getInt(20);
					int offerStatus = oCursor.getInt(21);
					// A -1 or 0 order status is passed through as the offer status. Any other
					// order status takes the offer's own status, and a 0 offer status becomes 1.
					if(pOrder.orderStatus == -1)
						pOrder.offerStatus = -1;
					else if(pOrder.orderStatus == 0)
						pOrder.offerStatus = 0;
					else
						pOrder.offerStatus = (offerStatus != 0) ? offerStatus : 1;
					pOrder.orderSentToUserName = oCursor.getString(22);
					pOrder.custLocCoord = oCursor.getString(23);
					// The offer's distance (25) wins, and the order's own distance (24) is the
					// fallback.
					pOrder.distanceFromStore = (oCursor.getString(25) == null) ? oCursor.getString(24) : oCursor.getString(25);
					pOrder.myRatingVal = oCursor.getString(26);
					pOrder.myRatingComment = oCursor.getString(27);
					// Without a contact rating the value is "0", never null.
					pOrder.pharmaRatingVal = (oCursor.getString(28) == null) ? "0" : oCursor.getString(28);
					pOrder.pharmaRatingCount = oCursor.getInt(29);
				}
				if(!oCursor.isClosed())oCursor.close();
			}
			catch(Exception e){}

			return pOrder;
		}
		
		/**
		 * Each entry is {msgIdFromOrigin, username, action code}, all as strings.
		 */
		public List<String[]> getPendingActionsToSend(){
			List<String[]> actionList = new ArrayList<String[]>();
			SQLiteDatabase db = this.getReadableDatabase();

			StringBuilder sbQuery = new StringBuilder();
			// The WHERE test on B.contacttype drops rows with no matching contact, so only
			// messages from contacttype 1 users are returned, oldest first by msgIdFromOrigin.
			sbQuery.append("Select A.msgIdFromOrigin, A.username, A.status, A.msgtype"
					+ " FROM user_messages A"
					+ " LEFT JOIN mycontacts B  ON A.username = B.username  WHERE  B.contacttype = 1 AND "
					+ " ((A.msgdirection = 0 AND  "
					+ " A.status IN (27,34)) "
					+ " OR (A.msgdirection = 1 AND  A.status = 39)) "
					+ " ORDER BY A.msgIdFromOrigin ASC");

			Cursor pCursor = db.rawQuery(sbQuery.toString(), null);
			if(pCursor.moveToFirst()){
				do{
					long msgID = pCursor.getLong(0);
					String userName = pCursor.getString(1);
					int type = pCursor.getInt(2);
					// Status 39, or any row whose msgtype is 40, is reported as 40. Otherwise the
					// stored status is sent unchanged.
					if(type == 39)
						type = 40;
					else if(pCursor.getInt(3) == 40)
						type = 40;
					actionList.add(new String[]{String.valueOf(msgID), userName, String.valueOf(type)});          
				}
				while(pCursor.moveToNext());
			}
			if(!pCursor.isClosed())pCursor.close();
			return actionList;
		}
		
		public List<MediaDisplayAttributes> getAllMediaPaths(String userName, int msgType){
			List<MediaDisplayAttributes> filePaths = new ArrayList<MediaDisplayAttributes>();
			SQLiteDatabase db = this.getReadableDatabase();
			StringBuilder sbQuery = new StringBuilder();

			sbQuery.append("SELECT messageID, message, msgdatetime, msgdirection, username "
						+ " FROM user_messages WHERE ");
			
			String[] args = null;
			if(userName != null) {
				sbQuery.append(" userName = ? AND ");  //username
				args = new String[]{userName};
			}
			
			// Only msgType 1 or 2 completes the WHERE clause opened above, so callers pass one of
			// those.
			if(msgType == 1)
				sbQuery.append(" msgtype = " + msgType);  
			else if(msgType == 2){
				sbQuery.append(" msgtype = " + msgType);  
			}
			
			sbQuery.append(" ORDER BY messageID;");
			Cursor mCursor = db.rawQuery(sbQuery.toString(), args);
			while(mCursor.moveToNext()){
				long msgID = mCursor.getLong(0);
				String filePath = mCursor.getString(1);
				int msgDirection = mCursor.getInt(3);

				boolean addCase = false;
				// Type 2 entries are kept only when the file counts as downloaded. Type 1 entries
				// are always kept.
				if (msgType == 2)
					addCase = MessagesHelper.getMessageInstance().isFileDownloaded(filePath, msgDirection, true);
				else if(msgType == 1)
					addCase = true;

				if(addCase) {
					// Only the text before the first ":::" and then before the first "," is kept
					// as the path, e.g. "a/b.jpg,x:::y" gives "a/b.jpg".
					filePath =  filePath.split(":::")[0];
					filePath = filePath.split(",")[0];

					String date = Utils.DateTimeToString(Utils.StringToDateTime(mCursor.getString(2), "yyyy-MM-dd HH-mm-ss"), "dd-MMM-yy");
					String senderUserName = mCursor.getString(4);
					// Received messages show the contact's display name when one is known and fall
					// back to the userName argument. Sent messages show "Me".
					String senderName = userName;
					if(msgDirection == 0) { //received
						MyContact tempContact = MessagesHelper.getMessageInstance().getContact(senderUserName);
						if(tempContact != null && tempContact.displayName != null)
							senderName = tempContact.displayName;
					}
					else
						senderName = "Me";
					// Entries whose file is no longer on disk are left out.
					if(Utils.fileExists(filePath))
						filePaths.add(new MediaDisplayAttributes(filePath, senderUserName, senderName, date));
				}
			}
			if(!mCursor.isClosed())mCursor.close();

			return filePaths;
		}

		/**
		 * Returns only contacts that have at least one msgtype 71 message.
		 */
		public List<PollGroupRowItem> getGroupsWithPolls(){

			List<PollGroupRowItem> polledGroups = new ArrayList<PollGroupRowItem>();
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor pCursor = db.rawQuery("SELECT username, membername, profilepic "
					+ " FROM mycontacts WHERE username IN (" +
					" SELECT username FROM user_messages WHERE msgtype = "+
					71 + ")", null);
			while(pCursor.moveToNext()){
				PollGroupRowItem pollItem = new PollGroupRowItem();
				pollItem.setUserName(pCursor.getString(0));
				pollItem.setGroupName(pCursor.getString(1));
				pollItem.setProfilePic(pCursor.getBlob(2));
				polledGroups.add(pollItem);
			}
			if(!pCursor.isClosed())pCursor.close();
			
			return polledGroups;
		}
		//To get my polls depending on username = group or chat
		public ArrayList<MyMessage> getPolls(String username){

			ArrayList<MyMessage> messages = new ArrayList<MyMessage>();
			SQLiteDatabase db = this.getReadableDatabase();

			String selectQuery = "Select A.messageID, A.username, A.message, A.msgtype, A.image, "
					+ "A.grpPingSenderUserName, A.grpPingSenderName, " //5,6
					+ "A.msgIdFromOrigin, "
					+ "A.msgdatetime, A.msgdirection, A.isImportant, A.status " //9,10,11
					+ "FROM user_messages A "
					+ " WHERE A.username = ? "
					+ "AND  A.msgtype = " + 71
					+ " ORDER BY A.messageID DESC";

			Date dateToBeChecked = null;
			// Rows come newest first. The first row is always marked first of its day.
			Cursor mCursor = db.rawQuery(selectQuery, new String[]{String.valueOf(username)});
			while(mCursor.moveToNext()){
				MyMessage message = new MyMessage();
				message.setMessageID(mCursor.getLong(0));
				message.messageUserName = mCursor.getString(1);
				message.messageBody = mCursor.getString(2);
				message.setMsgType(mCursor.getInt(3));
				message.setImage(mCursor.getBlob(4));
				message.setGrpPingSenderUserName(mCursor.getString(5));
				message.setGrpPingSenderName(mCursor.getString(6));
				message.setMsgIdFromOrigin(mCursor.getLong(7));
				message.messageDateTime = Utils.StringToDateTime(mCursor.getString(8), "yyyy-MM-dd HH-mm-ss");
				message.setMsgDirection(mCursor.getInt(9));
				message.setIsImportant((mCursor.getInt(10) == 0 ? true : false));
				message.setPingStatus(mCursor.getInt(11));

				//Setting 'day' boolean to mark "date" label
				if(dateToBeChecked == null){
					message.isFirstMsgOfDay = Boolean.TRUE;
					dateToBeChecked = message.getMessageDateTime();
				}
				else{
					// The comparison is always between the previous row's date and the current
					// one, and a negative result starts a new day here.
					int res = Utils.CompareDates(dateToBeChecked, message.getMessageDateTime());
					dateToBeChecked = message.getMessageDateTime();
					if(res < 0)
						message.setIsFirstMsgOfDay(true);
				}
				messages.add(message);
			}
			if(!mCursor.isClosed())mCursor.close();

			return messages;
		}

		public ArrayList<MyMessage> getMyReminders(){
			ArrayList<MyMessage> messages = new ArrayList<MyMessage>();
			SQLiteDatabase db = this.getReadableDatabase();

			String selectQuery = "Select A.messageID, A.username, A.message, A.msgtype, "
							    + "A.msgIdFromOrigin, "
							    + "A.msgdatetime, A.msgdirection, A.status " //6,7
							    + "FROM user_messages A "
							    + " WHERE "
							    + "A.msgtype = " + 80
							    + " ORDER BY A.messageID DESC";

			Date dateToBeChecked = null;
			Cursor mCursor = db.rawQuery(selectQuery, null);
			while(mCursor.moveToNext()){
				MyMessage message = new MyMessage();
				message.setMessageID(mCursor.getLong(0));
				message.messageUserName = mCursor.getString(1);
				message.messageBody = mCursor.getString(2);
				message.setMsgType(mCursor.getInt(3));
				message.setMsgIdFromOrigin(mCursor.getLong(4));
				message.messageDateTime = Utils.StringToDateTime(mCursor.getString(5), "yyyy-MM-dd HH-mm-ss");
				message.setMsgDirection(mCursor.getInt(6));
				message.setPingStatus(mCursor.getInt(7));

				//Setting 'day' boolean to mark "date" label
				if(dateToBeChecked == null){
					message.isFirstMsgOfDay = Boolean.TRUE;
					dateToBeChecked = message.getMessageDateTime();
				}
				else{
					// Here a positive result starts a new day, because the list is ordered newest
					// first.
					int res = Utils.CompareDates(dateToBeChecked, message.getMessageDateTime());
					dateToBeChecked = message.getMessageDateTime();
					if(res > 0) //latest on top
						message.setIsFirstMsgOfDay(true);
				}
				messages.add(message);
			}
			if(!mCursor.isClosed())mCursor.close();
				return messages;
		}

	/**
	 * Filters apply only when routeName is given. A userName on its own is ignored and all routes
	 * are returned, ordered by name.
	 */
	public List<Route> getSavedRoutes(String userName, String routeName){
		List<Route> routes = new ArrayList<Route>();

		StringBuilder sbQuery = new StringBuilder();
		List<String> args = new ArrayList<String>();
		sbQuery.append("SELECT id, type, routename, createdby, origin, dest, savedonsvr " +
				"FROM my_route_maps");
		if(routeName != null) {
			sbQuery.append(" WHERE routename = ?");
			args.add(routeName);
			if(userName != null) {
				sbQuery.append(" AND createdby = ?");
				args.add(userName);
			}
		}
		sbQuery.append(" ORDER BY routename;");

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor dCursor = db.rawQuery(sbQuery.toString(), args.toArray(new String[0]));
		try {
			while (dCursor.moveToNext()) {
				Route route = new Route();

				route.id = dCursor.getInt(0);
				route.type = dCursor.getInt(1);
				route.name = dCursor.getString(2);
				route.createdBy = dCursor.getString(3);

				String origin = dCursor.getString(4);
				// origin and dest are stored as "lat,lng", the format saveRoute writes. A row that
				// fails to parse stops the loop, and the routes read so far are returned.
				String[] latLng = origin.split(",");
				route.origin = new LatLng(Double.valueOf(latLng[0]), Double.valueOf(latLng[1]));
				String destination = dCursor.getString(5);
				latLng = destination.split(",");
				route.dest = new LatLng(Double.valueOf(latLng[0]), Double.valueOf(latLng[1]));
				route.savedOnServer = (dCursor.getInt(6) == 1) ? true : false;

				routes.add(route);
			}
		}
		catch(Exception e){

		}
		finally {
			try {
				if (!dCursor.isClosed()) dCursor.close();
			}
			catch(Exception e){}
		}

		return routes;
	}

	/**
	 * Updates the route matching creator and name if one exists, otherwise inserts it. Returns
	 * "id##name", e.g. "12##Home", or null when nothing was written.
	 */
	public String saveRoute(Route route){
		if(route == null) return null;
		String routeName = null;
		long id = 0;
		try{
			List<Route> savedRoutes = getSavedRoutes(route.createdBy, route.name);

			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("type", route.type);
			cv.put("origin", String.valueOf(route.origin.latitude) + "," + String.valueOf(route.origin.longitude));
			cv.put("dest", String.valueOf(route.dest.latitude) + "," + String.valueOf(route.dest.longitude));
			cv.put("savedonsvr", (route.savedOnServer ? 1 : 0));

			// routename and createdby are the match key, so they are only put on insert.
			if(savedRoutes.size() > 0){ //need to do an UPDATE based on userName AND routeName
				int updatedID = db.update("my_route_maps", cv, "routename=? AND createdby=?",
						new String[]{route.name, route.createdBy});
				// update returns a row count, not an id, so the id comes from the existing route.
				if(updatedID > 0)
					id = savedRoutes.get(0).id;
			}
			else{ //need to do an INSERT
				cv.put("routename", route.name);
				cv.put("createdby", route.createdBy);
				id = db.insert("my_route_maps", null, cv);
			}

			if(id > 0)
				routeName = id + "##" + route.name;
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return routeName;
	}

	public void deleteAllTestGroups(){
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes contacttype 2 entries whose member name starts with "Test".
		db.execSQL("DELETE FROM mycontacts WHERE membername LIKE 'Test%' AND contacttype = 2");

	}

	/**
	 * Stops at the first failing delete and returns false, but routes deleted before that stay
	 * deleted.
	 */
	public boolean deleteRoutes(List<String> routeIds){
		boolean success = false;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			for(String routeID : routeIds){
				db.delete("my_route_maps", "id=?", new String[]{routeID});
			}
			success = true;
		}
		catch(SQLException e){

		}

		return success;
	}

	public boolean updateRouteSaveStatus(List<String> routeIDs, int status){
		boolean success = false;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			// The ids are bound as parameters, while status is written into the SQL text.
			String ids = bindPlaceholders(routeIDs.size());
			String sql = String.format("UPDATE my_route_maps SET savedonsvr = "
					+ status + " WHERE id IN (%s);", ids);
			db.execSQL(sql, routeIDs.toArray());

			success = true;
		}
		catch(SQLException e){

		}

		return success;
	}

	/**
	 * The matching rows are kept, and only their status is set to 48.
	 */
	public void removeStickyNote(String userName){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("status", 48);
		db.update("user_messages", cv, "username=? AND msgtype=? AND msgdirection=?",
			new String[]{userName, String.valueOf(93),
					String.valueOf(0)});
	}

	/**
	 * Returns 1 when the delete ran and -1 on SQLException.
	 */
	public int deleteUserMessages(String[] messageIDList){
		int result = -1;

		try{
			SQLiteDatabase db = this.getWritableDatabase();
			final String ids = bindPlaceholders(messageIDList.length);
			String sql = String.format("DELETE FROM user_messages"
					+ " WHERE messageID IN (%s);", ids);

			db.execSQL(sql, messageIDList);
			result = 1;
		}
		catch(SQLException e){
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Builds a comma-separated list of "?" for an IN clause, e.g. 3 gives "?, ?, ?".
	 */
	private static String bindPlaceholders(int count){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < count; i++){
			if(i > 0) sb.append(", ");
			sb.append("?");
		}
		return sb.toString();
	}

	/**
	 * The row is kept with its text replaced, image cleared and msgtype set to 0. Returns the
	 * number of rows changed, or -1 on error.
	 */
	private int removeUserMsgsByAdmin(String groupName, String msgFullID){

		int updateID = -1;
		try{
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("message", "* Message removed by Admin");
			cv.putNull("image");
			cv.put("msgtype", 0);

			updateID = db.update("user_messages", cv, "msgIdFromOrigin = ? AND username = ?",
					new String[]{msgFullID, groupName});

		}
		catch(Exception e){
		}

		return updateID;
	}

	//Inserting participants/members for a Group
	public boolean addGroupMembers(final String groupName, final ArrayList<GroupPListRowItem> participantList){
		boolean success = true;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		try{
			//delete existing members
			db.delete("mygroupsmembers", "groupname = ?", new String[]{groupName});

			//add members
			success = true;
			for(GroupPListRowItem member : participantList){
				cv.clear();
				cv.put("groupname", groupName);
				cv.put("username", member.getUser_name());
				cv.put("full_ID", member.getFullID());
				cv.put("displayName", member.getMember_name());
				long id = db.insert("mygroupsmembers", null, cv);
				if(!success || id <= 0) success = false;
			}
		}
	catch(Exception e){
		e.printStackTrace();
	}

		return success;
	}

}
