package com.obvavio.cclib;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.google.gson.Gson;
import com.obvavio.cclib.heathcare.Offer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads conversation messages from user_messages and fills in contact names, ratings,
 * prescriptions and order offers from the joined tables. Both message readers and
 * getRecentMessageIDList catch every exception and return whatever they gathered, so they never
 * return null.
 */
public class DbHelper extends SQLiteOpenHelper {

     /**
      * Returns the messages of the conversation with for_user_name, oldest first. If an error
      * occurs, the messages read so far are returned instead.
      */
     public ArrayList<MyMessage> getCurrContactConv(String for_user_name, int selectField,
                                                               int numToReturn, long idFromMessage) {
          Cursor cursor;
          ArrayList<MyMessage> userMsgList = new ArrayList<>();
          Date lastFullFormatDate = null;
          try {
               SQLiteDatabase db = this.getReadableDatabase();

               // Messages of this conversation: all messages with direction 0,
               // the others only when they are not of type 105.
               StringBuilder whereClauseBuilder = new StringBuilder();
               whereClauseBuilder.append(" WHERE A.username = ? ")
                     .append("AND (A.msgdirection = 0 OR  A.msgtype <> 105)");

               // A positive idFromMessage keeps only the messages whose msgIdOrigPost equals it; 0
               // or below returns the whole conversation. The value is a long, so only digits
               // enter the SQL text.
               if(idFromMessage > 0)
                    whereClauseBuilder.append(" AND A.msgIdOrigPost = ").append(idFromMessage);

               String WHERE_CLAUSE_PARAMS = whereClauseBuilder.toString();

               // The user name is bound both in the offers join and in the WHERE clause
               String userNameArg = String.valueOf(for_user_name);
               // The SQL has two placeholders, the offers join condition first and the WHERE
               // clause second. Both take the same name, so the array must hold it twice.
               // String.valueOf turns a null name into the text "null", so that text is what gets
               // bound.
               String[] queryArgs = new String[]{userNameArg, userNameArg};

               StringBuilder stringBuilder = new StringBuilder();
               String queryString = null;
               // selectField picks the query: 1 gives the newest 40 rows, 2 the newest numToReturn
               // rows and 3 every row in ascending order. Any other value leaves queryString null
               // when it reaches rawQuery.
               switch (selectField) {
                    // Cases 1 and 2 read newest first so that LIMIT keeps the latest rows. The
                    // loop below inserts each row at index 0, which returns the list oldest first.
                    // numToReturn is ignored in this case.
                    case 1:
                         queryString = "Select A.messageID, A.username, A.message, A.msgtype, A.image" +
                                 ", A.grpPingSenderUserName, A.grpPingSenderName, A.msgIdFromOrigin, A.msgIdOrigPost" +
                                 ", A.msgdatetime, A.msgdirection, A.isImportant, A.status" +
                                 ", A.msgpostedby, A.msgpostedat" +
                                 ", A.repliedby, A.replytomsgat, A.typeofmsgrepliedto, A.replytocontent" +
                                 ", A.replyto, B.membername, C.membername, D.membername, E.ratingvalue, E.ratingcount, F.prescription, F.prescplocalpath, G.offerdate, G.quotedprice, G.finalprice, G.allitems " +
                                 " FROM user_messages A " +
                                 " LEFT JOIN mycontacts B " + " ON A.repliedby = B.username" +
                                 " LEFT JOIN mycontacts C " + " ON A.replyto = C.username" +
                                 " LEFT JOIN mycontacts D " + " ON A.msgpostedby = D.username" +
                                 " LEFT JOIN mycontacts E " + " ON A.username = E.username" + // This joins on the owner of the conversation
                                 " LEFT JOIN porders F " + " ON A.msgIdOrigPost = F.msgID" +
                                 " LEFT JOIN porderoffers G " +
                                 " ON F.orderid = G.orderid " +
                                 " AND (G.pharmausername IS NULL OR G.pharmausername = ?) " + WHERE_CLAUSE_PARAMS +
                                 " ORDER BY A.messageID DESC " +
                                 " LIMIT 40";
                         break;

                    // numToReturn goes straight into LIMIT: 0 returns no rows, and SQLite treats a
                    // negative LIMIT as no limit.
                    case 2:
                         queryString = "Select A.messageID, A.username, A.message, A.msgtype, A.image" +
                                 ", A.grpPingSenderUserName, A.grpPingSenderName, A.msgIdFromOrigin, A.msgIdOrigPost" +
                                 ", A.msgdatetime, A.msgdirection, A.isImportant, A.status" +
                                 ", A.msgpostedby, A.msgpostedat" +
                                 ", A.repliedby, A.replytomsgat, A.typeofmsgrepliedto, A.replytocontent" +
                                 ", A.replyto, B.membername, C.membername, D.membername, E.ratingvalue, E.ratingcount, F.prescription, F.prescplocalpath, G.offerdate, G.quotedprice, G.finalprice, G.allitems " +
                                 " FROM user_messages A " +
                                 " LEFT JOIN mycontacts B " + " ON A.repliedby = B.username" +
                                 " LEFT JOIN mycontacts C " + " ON A.replyto = C.username" +
                                 " LEFT JOIN mycontacts D " + " ON A.msgpostedby = D.username" +
                                 " LEFT JOIN mycontacts E " + " ON A.username = E.username" +
                                 " LEFT JOIN porders F " + " ON A.msgIdOrigPost = F.msgID" +
                                 " LEFT JOIN porderoffers G " +
                                 " ON F.orderid = G.orderid " +
                                 " AND (G.pharmausername IS NULL OR G.pharmausername = ?) " + WHERE_CLAUSE_PARAMS +
                                 " ORDER BY A.messageID DESC " +
                                 " LIMIT " + numToReturn;
                         break;

                    // There is no LIMIT, so every matching row is read. Rows already arrive oldest
                    // first, so the loop appends them and sets the first-of-day flags as it goes.
                    case 3:
                         stringBuilder.append("Select A.messageID, A.username, A.message, A.msgtype, A.image" +
                                 ", A.grpPingSenderUserName, A.grpPingSenderName, A.msgIdFromOrigin, A.msgIdOrigPost" +
                                 ", A.msgdatetime, A.msgdirection, A.isImportant, A.status" +
                                 ", A.msgpostedby, A.msgpostedat" +
                                 ", A.repliedby, A.replytomsgat, A.typeofmsgrepliedto, A.replytocontent" +
                                 ", A.replyto, B.membername, C.membername, D.membername, E.ratingvalue, E.ratingcount, F.prescription, F.prescplocalpath, G.offerdate, G.quotedprice, G.finalprice, G.allitems " +
                                 " FROM user_messages A " +
                                 " LEFT JOIN mycontacts B " + " ON A.repliedby = B.username" +
                                 " LEFT JOIN mycontacts C " + " ON A.replyto = C.username" +
                                 " LEFT JOIN mycontacts D " + " ON A.msgpostedby = D.username" +
                                 " LEFT JOIN mycontacts E " + " ON A.username = E.username" +
                                 " LEFT JOIN porders F " + " ON A.msgIdOrigPost = F.msgID" +
                                 " LEFT JOIN porderoffers G " +
                                 " ON F.orderid = G.orderid " +
                                 " AND (G.pharmausername IS NULL OR G.pharmausername = ?) " + WHERE_CLAUSE_PARAMS);

                         // The whole conversation is ordered by msgIdFromOrigin. The thread of one
                         // post (idFromMessage of 1 or more) is ordered by the local messageID.
                         if(idFromMessage < 1L)
                              stringBuilder.append(" ORDER BY A.msgIdFromOrigin ASC");
                         else
                              stringBuilder.append(" ORDER BY messageID ASC");

                         queryString = stringBuilder.toString();
                         break;

                    default:
                         break;
               }


               // Column indices read below follow the SELECT list exactly: 0-19 come from
               // user_messages, 20-22 are the contact names for repliedby, replyto and
               // msgpostedby, 23-24 are the conversation owner's rating, 25-26 the order's
               // prescription and 27-30 the offer. Adding or moving a column shifts every index
               // after it.
               cursor = db.rawQuery(queryString, queryArgs);
               MyMessage new_message;
                 if(cursor.moveToFirst())
                    {
                      do {
                      new_message = new MyMessage();
                      new_message.setMessageID(cursor.getLong(0));
                      new_message.messageUserName = cursor.getString(1);
                      new_message.messageBody = cursor.getString(2);
                      new_message.setMsgType(cursor.getInt(3));
                          // The direction is read here because the offer check below depends on
                          // it. Offer messages never load the image blob; every other type reads
                          // column 4.
                          new_message.setMsgDirection(cursor.getInt(10));
                      // Offer related messages of direction 0 hold an Offer as JSON, completed from the joined tables
                      if((new_message.msgType == 107 || new_message.msgType == 111 || new_message.msgType == 113 || new_message.msgType == 115 || new_message.msgType == 116) && new_message.msgdirection == 0) {
                           Gson gson = new Gson();
                           // A body that does not parse as an Offer ends the whole read in the
                           // catch block, returning only the rows gathered before it.
                           Offer msg_offer = gson.fromJson(new_message.messageBody, Offer.class);
                           msg_offer.prescpLocalPath = cursor.getString(26);
                           msg_offer.pharmaRatingVal = cursor.getString(23);
                           msg_offer.pharmaRatingCount = cursor.getInt(24);
                           // Populate the offer with status update info, if any
                              if (cursor.getString(27) != null) {
                                 // offerdate is non-null only when a porderoffers row matched the
                                 // join. Without one, the offer keeps the prices and coverage flag
                                 // already in its JSON. The Offer is then written back into
                                 // messageBody, so the returned body can differ from the stored
                                 // one.
                                 Date temp = Utils.StringToDateTime(cursor.getString(27), "yyyy-MM-dd HH-mm-ss");
                                 msg_offer.offerDateInMs = temp.getTime();
                                 msg_offer.quotedPrice = cursor.getDouble(28);
                                 msg_offer.finalisedPrice = cursor.getDouble(29);
                                    // Only 1 counts as all items covered; 0, any other number and
                                    // NULL give false.
                                    msg_offer.allItemsCovered = cursor.getInt(30) == 1 ? true : false;
                              }
                           new_message.messageBody = gson.toJson(msg_offer);
                      }
                      else
                           new_message.setImage(cursor.getBlob(4));

                      new_message.setGrpPingSenderUserName(cursor.getString(5));
                      new_message.setGrpPingSenderName(cursor.getString(6));
                      new_message.setMsgPostedBy(cursor.getString(13));
                          new_message.msgPostedByName = cursor.getString(22);

                      if(cursor.getString(14) != null)
                           new_message.setMsgPostedAt(Utils.StringToDateTime(cursor.getString(14), "yyyy-MM-dd HH-mm-ss"));

                      new_message.setMsgRepliedBy(cursor.getString(15));
                      new_message.setMsgRepliedTo(cursor.getString(18));

                          // The reply target name is worked out only when repliedby is set. It is
                          // "Me" if replyto is the current user, otherwise that contact's name
                          // from column 21, otherwise the raw user name. Both direction branches
                          // use the same order.
                          String replied_by = new_message.getMsgRepliedBy();
                          if(replied_by != null) {
                              new_message.setReplyToMsgOf(cursor.getString(19));
                              if (new_message.getMsgDirection() == 0) {
                                  if (new_message.getReplyToMsgOf() != null && new_message.getReplyToMsgOf().equals(MessagesHelper.getMessageInstance().getMyUserName()))
                                      new_message.setRepliedToName("Me");
                                  else if (cursor.getString(21) != null)
                                      new_message.setRepliedToName(cursor.getString(21));
                                  //if the replied to user has no contact name, the user name is shown
                                  else new_message.setRepliedToName(new_message.getReplyToMsgOf());
                              } else {
                                  if (new_message.getReplyToMsgOf() != null && new_message.getReplyToMsgOf().equals(MessagesHelper.getMessageInstance().getMyUserName()))
                                      new_message.setRepliedToName("Me");
                                  else if (cursor.getString(21) != null)
                                      new_message.setRepliedToName(cursor.getString(21));
                                  //if the replied to user has no contact name, the user name is shown
                                  else new_message.setRepliedToName(new_message.getReplyToMsgOf());
                              }
                          }

                      if(cursor.getString(16) != null)
                           new_message.setMsgRepliedAt(Utils.StringToDateTime(cursor.getString(16), "yyyy-MM-dd HH-mm-ss"));

                      new_message.setMsgTypeOfMsgRepliedTo(cursor.getInt(17));
                      new_message.setRepliedByName(cursor.getString(20));

                      new_message.setMsgIdFromOrigin(cursor.getLong(7));
                      new_message.setMsgIdOfOrigPost(cursor.getLong(8));
                      // msgdatetime must match the pattern with hyphens in the time, "yyyy-MM-dd
                      // HH-mm-ss".
                      Date msg_date_time = Utils.StringToDateTime(cursor.getString(9), "yyyy-MM-dd HH-mm-ss");
                      new_message.messageDateTime = msg_date_time;

                      new_message.setIsImportant(cursor.getInt(11) == 0);
                      new_message.setPingStatus(cursor.getInt(12));

                             // lastFullFormatDate holds the time of the previous message. The
                             // first message in the list is always flagged. A later one is flagged
                             // when CompareDates against its predecessor is negative.
                             if(selectField == 3) {
                                 if (lastFullFormatDate == null) {
                                     new_message.isFirstMsgOfDay = Boolean.TRUE;
                                     lastFullFormatDate = new_message.getMessageDateTime();
                                 } else {
                                     int compResuit = Utils.CompareDates(lastFullFormatDate, new_message.getMessageDateTime());
                                     lastFullFormatDate = new_message.getMessageDateTime();
                                     if(compResuit < 0)
                                         new_message.setIsFirstMsgOfDay(Boolean.TRUE);
                                 }
                                 //Add the message to the end of the array list
                                 userMsgList.add(new_message);
                             }
                             else
                             {
                                 //Add the message to the start of the array list
                                 userMsgList.add(0, new_message);
                             }
                      }while(cursor.moveToNext());

                           //Populate the first message of each day flag in progressive order
                          if(selectField != 3) {
                              // This pass runs after the loop because the list is in ascending
                              // order only once every row has been inserted at the front. If the
                              // read fails part way, the pass is skipped and no message in the
                              // list is flagged.
                              for (int i = 0; i < userMsgList.size(); i++) {
                                  if (lastFullFormatDate == null) {
                                      userMsgList.get(i).isFirstMsgOfDay = true;
                                      lastFullFormatDate = userMsgList.get(i).getMessageDateTime();
                                  } else {
                                      int compResuit = Utils.CompareDates(lastFullFormatDate, userMsgList.get(i).getMessageDateTime());
                                      lastFullFormatDate = userMsgList.get(i).getMessageDateTime();
                                      if (compResuit < 0) //this is the first message of the day
                                          userMsgList.get(i).setIsFirstMsgOfDay(true);
                                  }
                              }
                          }

                    }

                 if(!cursor.isClosed())
                      cursor.close();

            }
           catch (Exception e) {
                   // on failure the messages read so far are returned
            }

          return userMsgList;
     }


     /**
      * Works like getCurrContactConv but leaves out the image and msgIdOrigPost columns and the
      * single post filter. 'x' is selected in place of the image so that indices 0-7 match the
      * other method. From msgdatetime on, every index is one lower, so msgdirection is 9 here and
      * 10 there.
      */
     public ArrayList<MyMessage> getGlanceAtMsgs(String for_user_name, int selectField,
                                                 int numToReturn) {
          Cursor cursor;
          ArrayList<MyMessage> userMsgList = new ArrayList<>();
          Date lastFullFormatDate = null;
          try {
               SQLiteDatabase db = this.getReadableDatabase();

               // Messages of this conversation: all messages with direction 0,
               // the others only when they are not of type 105.
               StringBuilder whereClauseBuilder = new StringBuilder();
               whereClauseBuilder.append(" WHERE A.username = ? ")
                     .append("AND (A.msgdirection = 0 OR  A.msgtype <> 105)");

               String WHERE_CLAUSE_PARAMS = whereClauseBuilder.toString();

               // The user name is bound both in the offers join and in the WHERE clause
               String userNameArg = String.valueOf(for_user_name);
               String[] queryArgs = new String[]{userNameArg, userNameArg};

               StringBuilder stringBuilder = new StringBuilder();
               String queryString = null;
               switch (selectField) {
                    case 1:
                         // As in getCurrContactConv, case 1 ignores numToReturn and always returns
                         // at most 40 rows.
                         queryString = "Select A.messageID, A.username, A.message, A.msgtype, 'x'" +
                                 ", A.grpPingSenderUserName, A.grpPingSenderName, A.msgIdFromOrigin" +
                                 ", A.msgdatetime, A.msgdirection, A.isImportant, A.status" +
                                 ", A.msgpostedby, A.msgpostedat" +
                                 ", A.repliedby, A.replytomsgat, A.typeofmsgrepliedto, A.replytocontent" +
                                 ", A.replyto, B.membername, C.membername, D.membername, E.ratingvalue, E.ratingcount, F.prescription, F.prescplocalpath, G.offerdate, G.quotedprice, G.finalprice, G.allitems " +
                                 " FROM user_messages A " +
                                 " LEFT JOIN mycontacts B " + " ON A.repliedby = B.username" +
                                 " LEFT JOIN mycontacts C " + " ON A.replyto = C.username" +
                                 " LEFT JOIN mycontacts D " + " ON A.msgpostedby = D.username" +
                                 " LEFT JOIN mycontacts E " + " ON A.username = E.username" + // This joins on the owner of the conversation
                                 " LEFT JOIN porders F " + " ON A.msgIdOrigPost = F.msgID" +
                                 " LEFT JOIN porderoffers G " +
                                 " ON F.orderid = G.orderid " +
                                 " AND (G.pharmausername IS NULL OR G.pharmausername = ?) " + WHERE_CLAUSE_PARAMS +
                                 " ORDER BY A.messageID DESC " +
                                 " LIMIT 40";
                         break;

                    case 2:
                         queryString = "Select A.messageID, A.username, A.message, A.msgtype, 'x'" +
                                 ", A.grpPingSenderUserName, A.grpPingSenderName, A.msgIdFromOrigin" +
                                 ", A.msgdatetime, A.msgdirection, A.isImportant, A.status" +
                                 ", A.msgpostedby, A.msgpostedat" +
                                 ", A.repliedby, A.replytomsgat, A.typeofmsgrepliedto, A.replytocontent" +
                                 ", A.replyto, B.membername, C.membername, D.membername, E.ratingvalue, E.ratingcount, F.prescription, F.prescplocalpath, G.offerdate, G.quotedprice, G.finalprice, G.allitems " +
                                 " FROM user_messages A " +
                                 " LEFT JOIN mycontacts B " + " ON A.repliedby = B.username" +
                                 " LEFT JOIN mycontacts C " + " ON A.replyto = C.username" +
                                 " LEFT JOIN mycontacts D " + " ON A.msgpostedby = D.username" +
                                 " LEFT JOIN mycontacts E " + " ON A.username = E.username" +
                                 " LEFT JOIN porders F " + " ON A.msgIdOrigPost = F.msgID" +
                                 " LEFT JOIN porderoffers G " +
                                 " ON F.orderid = G.orderid " +
                                 " AND (G.pharmausername IS NULL OR G.pharmausername = ?) " + WHERE_CLAUSE_PARAMS +
                                 " ORDER BY A.messageID DESC " +
                                 " LIMIT " + numToReturn;
                         break;

                    case 3:
                         stringBuilder.append("Select A.messageID, A.username, A.message, A.msgtype, 'x'" +
                                 ", A.grpPingSenderUserName, A.grpPingSenderName, A.msgIdFromOrigin" +
                                 ", A.msgdatetime, A.msgdirection, A.isImportant, A.status" +
                                 ", A.msgpostedby, A.msgpostedat" +
                                 ", A.repliedby, A.replytomsgat, A.typeofmsgrepliedto, A.replytocontent" +
                                 ", A.replyto, B.membername, C.membername, D.membername, E.ratingvalue, E.ratingcount, F.prescription, F.prescplocalpath, G.offerdate, G.quotedprice, G.finalprice, G.allitems " +
                                 " FROM user_messages A " +
                                 " LEFT JOIN mycontacts B " + " ON A.repliedby = B.username" +
                                 " LEFT JOIN mycontacts C " + " ON A.replyto = C.username" +
                                 " LEFT JOIN mycontacts D " + " ON A.msgpostedby = D.username" +
                                 " LEFT JOIN mycontacts E " + " ON A.username = E.username" +
                                 " LEFT JOIN porders F " + " ON A.msgIdOrigPost = F.msgID" +
                                 " LEFT JOIN porderoffers G " +
                                 " ON F.orderid = G.orderid " +
                                 " AND (G.pharmausername IS NULL OR G.pharmausername = ?) " + WHERE_CLAUSE_PARAMS);

                         // Unlike getCurrContactConv, case 3 here always orders by the local
                         // messageID.
                         stringBuilder.append(" ORDER BY A.messageID ASC");

                         queryString = stringBuilder.toString();
                         break;

                    default:
                         break;
               }


               cursor = db.rawQuery(queryString, queryArgs);
               MyMessage new_message;
               if(cursor.moveToFirst()) {
                    do {
                         new_message = new MyMessage();
                         new_message.setMessageID(cursor.getLong(0));
                         new_message.messageUserName = cursor.getString(1);
                         new_message.messageBody = cursor.getString(2);
                         new_message.setMsgType(cursor.getInt(3));
                         // In this SELECT, msgdirection is column 9.
                         new_message.setMsgDirection(cursor.getInt(9));
                         // Offer related messages of direction 0 hold an Offer as JSON, completed from the joined tables
                         if((new_message.msgType == 107
                                 || new_message.msgType == 111
                                 || new_message.msgType == 113
                                 || new_message.msgType == 115
                                 || new_message.msgType == 116)
                                 && new_message.msgdirection == 0) {
                              Gson gson = new Gson();
                              Offer msg_offer = gson.fromJson(new_message.messageBody, Offer.class);
                              // These indices are one lower than in getCurrContactConv: 25 is
                              // prescplocalpath, 22-23 the rating and 26-29 the offer.
                              msg_offer.prescpLocalPath = cursor.getString(25);
                              msg_offer.pharmaRatingVal = cursor.getString(22);
                              msg_offer.pharmaRatingCount = cursor.getInt(23);
                              // Populate the offer with status update info, if any
                              if (cursor.getString(26) != null) {
                                 Date temp = Utils
                                       .StringToDateTime(cursor.getString(26), "yyyy-MM-dd HH-mm-ss");
                                 msg_offer.offerDateInMs = temp.getTime();
                                 msg_offer.quotedPrice = cursor.getDouble(27);
                                 msg_offer.finalisedPrice = cursor.getDouble(28);
                                 msg_offer.allItemsCovered =
                                       cursor.getInt(29) == 1 ? true : false;
                              }
                              new_message.messageBody = gson.toJson(msg_offer);
                         }

                         new_message.setGrpPingSenderUserName(cursor.getString(5));
                         new_message.setGrpPingSenderName(cursor.getString(6));
                         new_message.setMsgPostedBy(cursor.getString(12));
                         new_message.msgPostedByName = cursor.getString(21);

                         if (cursor.getString(13) != null)
                              new_message.setMsgPostedAt(Utils.StringToDateTime(
                                    cursor.getString(13), "yyyy-MM-dd HH-mm-ss"));

                         new_message.setMsgRepliedBy(cursor.getString(14));
                         new_message.setMsgRepliedTo(cursor.getString(17));

                         String replied_by = new_message.getMsgRepliedBy();
                         if (replied_by != null) {
                              new_message.setReplyToMsgOf(cursor.getString(18));
                              if (new_message.getMsgDirection() == 0) {
                                   if (new_message.getReplyToMsgOf() != null && new_message.getReplyToMsgOf().equals(MessagesHelper.getMessageInstance().getMyUserName()))
                                        new_message.setRepliedToName("Me");
                                   else if (cursor.getString(20) != null)
                                        new_message.setRepliedToName(cursor.getString(20));
                                   //if the replied to user has no contact name, the user name is shown
                                   else new_message.setRepliedToName(new_message.getReplyToMsgOf());
                              } else {
                                   if (new_message.getReplyToMsgOf() != null && new_message.getReplyToMsgOf().equals(MessagesHelper.getMessageInstance().getMyUserName()))
                                        new_message.setRepliedToName("Me");
                                   else if (cursor.getString(20) != null)
                                        new_message.setRepliedToName(cursor.getString(20));
                                   //if the replied to user has no contact name, the user name is shown
                                   else new_message.setRepliedToName(new_message.getReplyToMsgOf());
                              }
                         }

                         if (cursor.getString(15) != null)
                              new_message.setMsgRepliedAt(Utils.StringToDateTime(cursor.getString(15), "yyyy-MM-dd HH-mm-ss"));

                         new_message.setMsgTypeOfMsgRepliedTo(cursor.getInt(16));
                         new_message.setRepliedByName(cursor.getString(19));

                         new_message.setMsgIdFromOrigin(cursor.getLong(7));
                         Date msg_date_time = Utils.StringToDateTime(cursor.getString(8), "yyyy-MM-dd HH-mm-ss");
                         new_message.messageDateTime = msg_date_time;

                         new_message.setIsImportant(cursor.getInt(10) == 0);
                         new_message.setPingStatus(cursor.getInt(11));

                         // Same first-of-day rule as getCurrContactConv: the first message is
                         // flagged, and after that a message is flagged when CompareDates against
                         // the previous message is negative.
                         if(selectField == 3) {
                              if (lastFullFormatDate == null) {
                                   new_message.isFirstMsgOfDay = Boolean.TRUE;
                                   lastFullFormatDate = new_message.getMessageDateTime();
                              } else {
                                   int compResuit = Utils.CompareDates(lastFullFormatDate, new_message.getMessageDateTime());
                                   lastFullFormatDate = new_message.getMessageDateTime();
                                   if(compResuit < 0)
                                        new_message.setIsFirstMsgOfDay(Boolean.TRUE);
                              }
                              //Add the message to the end of the array list
                              userMsgList.add(new_message);
                         }
                         else
                         {
                              //Add the message to the start of the array list
                              userMsgList.add(0, new_message);
                         }
                    } while (cursor.moveToNext());

                    //Populate the first message of each day flag in progressive order
                    if(selectField != 3) {
                         // If a row fails to map, this pass never runs, and the partial list keeps
                         // no first-of-day flags.
                         for (int i = 0; i < userMsgList.size(); i++) {
                              if (lastFullFormatDate == null) {
                                   userMsgList.get(i).isFirstMsgOfDay = true;
                                   lastFullFormatDate = userMsgList.get(i).getMessageDateTime();
                              } else {
                                   int compResuit = Utils.CompareDates(lastFullFormatDate, userMsgList.get(i).getMessageDateTime());
                                   lastFullFormatDate = userMsgList.get(i).getMessageDateTime();
                                   if (compResuit < 0) //this is the first message of the day
                                        userMsgList.get(i).setIsFirstMsgOfDay(true);
                              }
                         }
                    }

               }

               if(!cursor.isClosed())
                    cursor.close();

          }
          catch (Exception e) {
                  // on failure the messages read so far are returned
          }

          return userMsgList;
     }


     /**
      * Returns one entry for each incoming message (direction 0) stamped within the last
      * last_sync_ms milliseconds, as {username, msgIDFromOrigin, message time in epoch ms}, all as
      * text. last_sync_ms is a window length, not a point in time: 3600000 covers the hour before
      * the call. A null argument fails on unboxing and yields an empty list.
      */
     public List<String[]> getRecentMessageIDList(Long last_sync_ms) {
          Cursor cursor;
          List<String[]> msgIDList = new ArrayList<>();
          try {
               SQLiteDatabase db = this.getReadableDatabase();
               // The cutoff is embedded as a quoted literal, so SQLite compares msgdatetime
               // against it as text, character by character.
               String query = "SELECT username, msgIDFromOrigin, msgdatetime" +
                     " " + " FROM user_messages WHERE msgdirection = 0 AND " +
                     " msgdatetime >= '" +
                     Utils.DateTimeToString(new Date(System.currentTimeMillis() - last_sync_ms.longValue()), "yyyy-MM-dd HH:mm:ss") + "';";
               cursor = db.rawQuery(query, null);
               while (cursor.moveToNext()) {
                    Date msgDTime = Utils.StringToDateTime(cursor.getString(2), "yyyy-MM-dd HH-mm-ss");
                    // The stored time is parsed with the hyphenated pattern and returned as
                    // milliseconds, so callers get a number they can compare without parsing.
                    msgIDList.add(new String[]{cursor.getString(0), cursor.getString(1), String.valueOf(msgDTime.getTime())});
               }

               if (!cursor.isClosed())
                    cursor.close();
          }
          catch (Exception e) {
               // on failure the entries read so far are returned
          }

          return msgIDList;
     }



}
