/*
 * Keeps locally cached master lists in step with versions the server publishes, schedules the next
 * check, reads device contacts, and works out payment fees. VerifyMasterInfoVersion fetches a
 * version array and compares each entry with a version kept in default SharedPreferences. It
 * refreshes a list through DbHelper or MessagesHelper and stores the new version only after that
 * refresh reports success. It then schedules the next run through the job dispatcher or
 * AlarmManager. The fee methods turn a "+"-joined amount string into a flat or slab-based fee, and
 * every method reaches the Android context through the XMPPConnHelper singleton.
 */
package com.obvavio.cclib.aggservices;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.obvavio.cclib.DbHelper;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.MyContact;
import com.obvavio.cclib.RechargeVerInfoChkJobService;
import com.obvavio.cclib.RechargeVerInfoChkService;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Utils {
    @SuppressWarnings("WeakerAccess")
    public static boolean VerifyMasterInfoVersion(boolean bForce) {
        boolean bUpdated = false;
        try {
            String[] versions = com.obvavio.cclib.Utils.getRechargeInfoVersion();
            if(versions == null) {
                scheduleRechargeInfoVerCheckTillNwUp();
                return false;
            }

            SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
            int nOpListVerLocal = spref.getInt("oplistver", -1);
            int nLlOpListVerLocal = spref.getInt("llopver", -1);
            int nCircleListVerLocal = spref.getInt("circlelistver", -1);
            int nDthOpListVerLocal = spref.getInt("dthoplistver", -1);
            int nPymtOptVerLocal = spref.getInt("pymtoptver", -1);
            int nUpiVerLocal = spref.getInt("upiver", -1);
            int nUsrDemoVerLocal = spref.getInt("usrdemover", -1);
            int nElecProvListVerLocal = spref.getInt("elecprovlistver", -1);
            int nCityListVerLocal = spref.getInt("citylistver", -1);
            int nSvcVerLocal = spref.getInt("svcver", -1);
            int nAirVerLocal = spref.getInt("airver", -1);
            int nGMapNrbyVerLocal = spref.getInt("gmapnrbyver", -1);
            spref.getInt("prefphver", -1);

            // Integer.valueOf throws NumberFormatException on a non-numeric entry; the catch below
            // then returns false, writes no timestamp and schedules no further check.
            int nOpListVerRemote = Integer.valueOf(versions[0]);
            int nLlOpListVerRemote = Integer.valueOf(versions[0]);
            int nCircleListVerRemote = Integer.valueOf(versions[1]);
            int nDthOpListVerRemote = Integer.valueOf(versions[2]);
            int nPymtOptVerRemote = Integer.valueOf(versions[3]);
            int nUpiVerRemote = Integer.valueOf(versions[4]);
            int nUsrDemoVerRemote = Integer.valueOf(versions[5]);
            int nElecProvListVerRemote = Integer.valueOf(versions[6]);
            int nCityListVerRemote = Integer.valueOf(versions[7]);
            int nSvcVerRemote = Integer.valueOf(versions[8]);
            int nAirVerRemote = Integer.valueOf(versions[9]);
            // Indices 10 and 11 are not read, but the array needs at least 13 entries. A shorter
            // array throws before any list is touched and falls to the generic catch, so no next
            // check is scheduled.
            int nGMapNrbyVerRemote = Integer.valueOf(versions[12]);

            if(bForce || nOpListVerRemote > nOpListVerLocal) {
                // The inner try keeps a failure in one list from stopping the others. The stored
                // version is left unchanged, so that list is retried on the next run.
                try {
                    List<OperatorCode> currServiceProviders = com.obvavio.cclib.Utils.GetOperators(Constants.OPERATOR_TYPE_MOBILE);
                    if (DbHelper.getDbHelperInstance().insertOperatorDetails(currServiceProviders, Constants.OPERATOR_TYPE_MOBILE) == true) {
                        SharedPreferences.Editor editor = spref.edit();
                        editor.putInt("oplistver", nOpListVerRemote);
                        editor.apply();
                        bUpdated = true;
                    }
                } catch (Exception ex) {}
            }

            if(bForce || nLlOpListVerRemote > nLlOpListVerLocal) {
                try {
                    List<OperatorCode> currLLServiceProviders = com.obvavio.cclib.Utils.GetOperators(Constants.OPERATOR_TYPE_LL);
                    if (DbHelper.getDbHelperInstance().insertOperatorDetails(currLLServiceProviders, Constants.OPERATOR_TYPE_LL) == true) {
                        SharedPreferences.Editor editor = spref.edit();
                        editor.putInt("llopver", nLlOpListVerRemote);
                        editor.apply();
                        bUpdated = true;
                    }
                } catch (Exception ex) {}
            }

            if(bForce || nCircleListVerRemote > nCircleListVerLocal) {
                try {
                    List<TelecomCircle> circles = com.obvavio.cclib.Utils.GetTelecomCircles();
                    if(DbHelper.getDbHelperInstance().insertMobileCircles(circles) == true) {
                        SharedPreferences.Editor editor = spref.edit();
                        editor.putInt("circlelistver", nCircleListVerRemote);
                        editor.apply();
                        bUpdated = true;
                    }
                } catch (Exception ex) {}
            }

            // Unlike the blocks above, this block and those after it have no inner try. An
            // exception here skips every remaining list, the timestamp and the rescheduling, and
            // the method returns whatever bUpdated holds so far.
            if(bForce || nDthOpListVerRemote > nDthOpListVerLocal) {
                List<OperatorCode> currDTHServiceProviders = com.obvavio.cclib.Utils.GetOperators(Constants.OPERATOR_TYPE_DTH);
                if(DbHelper.getDbHelperInstance().insertOperatorDetails(currDTHServiceProviders, Constants.OPERATOR_TYPE_DTH) == true) {
                    SharedPreferences.Editor editor = spref.edit();
                    editor.putInt("dthoplistver", nDthOpListVerRemote);
                    editor.apply();
                    bUpdated = true;
                }
            }

            if(bForce || nElecProvListVerRemote > nElecProvListVerLocal) {
                List<OperatorCode> curElectProviders = com.obvavio.cclib.Utils.GetOperators(Constants.OPERATOR_TYPE_ELEC);
                if(DbHelper.getDbHelperInstance().insertOperatorDetails(curElectProviders, Constants.OPERATOR_TYPE_ELEC) == true) {
                    SharedPreferences.Editor editor = spref.edit();
                    editor.putInt("elecprovlistver", nElecProvListVerRemote);
                    editor.apply();
                    bUpdated = true;
                }
            }

            if(bForce || nUpiVerRemote > nUpiVerLocal) {
                List<UpiBank> upiBanks = com.obvavio.cclib.Utils.GetUpiBanksList();
                if(DbHelper.getDbHelperInstance().insertUpiBanksList(upiBanks) == true) {
                    SharedPreferences.Editor editor = spref.edit();
                    editor.putInt("upiver", nUpiVerRemote);
                    editor.apply();
                    bUpdated = true;
                }
            }

            if(bForce || nUsrDemoVerRemote > nUsrDemoVerLocal) {
                if(MessagesHelper.getMessageInstance().fetchDemographicsMaster() == true) {
                    SharedPreferences.Editor editor = spref.edit();
                    editor.putInt("usrdemover", nUsrDemoVerRemote);
                    editor.apply();
                    bUpdated = true;
                }
            }

            if(bForce || nCityListVerRemote > nCityListVerLocal) {
                if(MessagesHelper.getMessageInstance().fetchCitiesList() == true) {
                    SharedPreferences.Editor editor = spref.edit();
                    editor.putInt("citylistver", nCityListVerRemote);
                    editor.apply();
                    bUpdated = true;
                }
            }

            if(bForce || nSvcVerRemote > nSvcVerLocal) {
                if(MessagesHelper.getMessageInstance().fetchServicesList() == true) {
                    SharedPreferences.Editor editor = spref.edit();
                    editor.putInt("svcver", nSvcVerRemote);
                    editor.apply();
                    bUpdated = true;
                }
            }

            if(bForce || nAirVerRemote > nAirVerLocal) {
                if(MessagesHelper.getMessageInstance().fetchAirportsList() == true) {
                    SharedPreferences.Editor editor = spref.edit();
                    editor.putInt("airver", nAirVerRemote);
                    editor.apply();
                    bUpdated = true;
                }
            }

            if(bForce || nGMapNrbyVerRemote > nGMapNrbyVerLocal) {
                if(MessagesHelper.getMessageInstance().fetchGMapNearbyPlacesList() == true) {
                    SharedPreferences.Editor editor = spref.edit();
                    editor.putInt("gmapnrbyver", nGMapNrbyVerRemote);
                    editor.apply();
                    bUpdated = true;
                }
            }

            if(bForce || nPymtOptVerRemote > nPymtOptVerLocal) {
                // The call sits before || so it always runs; with bUpdated on the left,
                // short-circuiting would skip the payment refresh whenever an earlier list had
                // already updated.
                bUpdated = updatePaymentOptionsFromServer(nPymtOptVerRemote) || bUpdated;
            }

            SharedPreferences.Editor editor = spref.edit();
            // Written only when every block above finished without an escaping exception, so it
            // records the last complete check rather than the last attempt.
            editor.putLong("verchk", (System.currentTimeMillis()));
            editor.apply();
            scheduleRechargeInfoVerCheck(Constants.VERINFO_CHK_FREQ); //check again day later
            return bUpdated;
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bUpdated;
    }

    /**
     * Stores remoteVer only when DbHelper reports the payment options were inserted. Any exception
     * is printed and yields false, leaving the old version so the next check tries again.
     */
    private static boolean updatePaymentOptionsFromServer(int remoteVer) {
        boolean bUpdated = false;

        try {
            List<PaymentOption> paymentOptions = com.obvavio.cclib.Utils.GetPaymentOptions();
            if(DbHelper.getDbHelperInstance().insertPaymentOptions(paymentOptions) == true) {
                SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                SharedPreferences.Editor editor = spref.edit();
                editor.putInt("pymtoptver", remoteVer);
                editor.apply();
                bUpdated = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bUpdated;
    }

    /**
     * secs_delay is in seconds. On API 24 and above a job with a fixed tag and
     * setReplaceCurrent(true) replaces any pending check instead of adding another. It runs once,
     * between secs_delay and secs_delay + 900 seconds, when any network is up; for example, 3600
     * gives a window of 3600 to 4500 seconds. Any exception is swallowed, which leaves no future
     * check scheduled.
     */
    public static void scheduleRechargeInfoVerCheck(int secs_delay) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(XMPPConnHelper.getXmppConnInstance().appContext));
                Job myJob = dispatcher.newJobBuilder()
                        //persist the task across boots
                        .setLifetime(Lifetime.FOREVER
                        )
                                //call this service when the criteria are met.
                        .setService(RechargeVerInfoChkJobService.class)
                                //unique id of the task
                        .setTag("NUWAYFBJDRECH"
                        )
                                // We are mentioning that the job is not periodic.
                        .setRecurring(false
                        ) //set retry policy using built in strategy
                        .setRetryStrategy(
                                RetryStrategy.DEFAULT_LINEAR
                        )
                                // constraints that need to be satisfied for the job to run
                        .setConstraints(
                                Constraint.ON_ANY_NETWORK
                        )
                        .setReplaceCurrent(true)
                        .setTrigger(Trigger.executionWindow(secs_delay, secs_delay + 60*15)) //Delay of 15 minutes threshold.
                        .build();
                // mustSchedule throws if the job cannot be scheduled; the empty catch at the end
                // absorbs that.
                dispatcher.mustSchedule(myJob);
            } else {
                // Below API 24 an alarm is used instead. The fixed request code and
                // FLAG_UPDATE_CURRENT reuse one PendingIntent, so each call replaces the earlier
                // alarm rather than stacking.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.add(Calendar.SECOND, secs_delay);

                Intent alarmIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeVerInfoChkService.class);
                PendingIntent sender = PendingIntent.getService(XMPPConnHelper.getXmppConnInstance().appContext, Constants.VERINFO_ALARM_REQCODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.ALARM_SERVICE);
                // Schedule the alarm!
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Only API 23 reaches this branch, because API 24 and above took the job path.
                    // setExactAndAllowWhileIdle lets the alarm fire during Doze, whereas plain set
                    // may be delayed.
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(),sender);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
                }
            }
        } catch (Exception e) {}

    }

    /**
     * Retries in one hour whatever the API level, always through AlarmManager. It shares the
     * request code used by scheduleRechargeInfoVerCheck, so on older devices it replaces that
     * alarm. On API 24 and above it runs alongside any dispatcher job.
     */
    private static void scheduleRechargeInfoVerCheckTillNwUp() {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.HOUR, 1);

            Intent alarmIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeVerInfoChkService.class);
            PendingIntent sender = PendingIntent.getService(XMPPConnHelper.getXmppConnInstance().appContext, Constants.VERINFO_ALARM_REQCODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.ALARM_SERVICE);
            // Schedule the alarm!
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queries phone data rows, not contacts, so a contact with three numbers yields three
     * MyContact entries, sorted by display name. Each entry gets only the name and number. On a
     * null context a toast is shown and an empty list returned.
     */
    public static List<MyContact> getPhoneContactsWithoutEmailIDs() {
        List<MyContact> myContacts = new ArrayList<>();
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        // A null selection with null arguments returns every phone row the provider exposes.
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";

        if(XMPPConnHelper.getXmppConnInstance().appContext == null) {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Context is not set, exiting");
            return myContacts;
        }
        Cursor cursor = null;
        try {
            ContentResolver cr = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver();
            // If the query returns null, the getCount call below throws a NullPointerException;
            // the generic catch absorbs it and the empty list is returned.
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

            // Begin the Address Book Processing
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String phoneId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    String phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    MyContact myContact = new MyContact();
                    myContact.displayName = name;
                    myContact.phone = phoneNo;
                    myContacts.add(myContact);
                }
            }

        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on success and on every caught exception, so the cursor is released even when
            // reading a row fails midway.
            if (cursor != null) {
                cursor.close();
            }
        }
        return myContacts;
    }

    /**
     * Matching is plain string equality on the stored NUMBER column, so a number saved with other
     * spacing or a prefix is not found. Returns the alphabetically first display name, or null
     * when nothing matches or any error occurs.
     */
    public static String getPhoneContactName(String targetNumber) {
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };

        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
        String[] selectionArgs = { targetNumber };
        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
        String contactName = null;
        Cursor cursor = null;
        try {
            // There is no null-context guard here, unlike the contacts list method; a null context
            // throws inside the try and the method returns null.
            ContentResolver cr = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver();
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

            // Begin the Address Book Processing
            if (cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                }
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactName;
    }

    /**
     * Reads from the local database only, so it reflects the last successful payment refresh
     * stored by updatePaymentOptionsFromServer.
     */
    public static List<PaymentOption> getPaymentOptions() {
        return  DbHelper.getDbHelperInstance().getPaymentOptions();
    }

    /**
     * strPlans holds amounts joined by '+', so "100+49.5" totals 149.5; the '+' is escaped because
     * split takes a regular expression. feeType 1 applies the slab rules, 2 adds the flat fees
     * value, and any other type gives 0. A total of zero or less gives 0, and an unparsable piece
     * throws into the empty catch, also returning 0.
     */
    public static double calcFees(String strPlans, int feeType, float fees, List<PaymentFeeSlab> paymentFeeSlabs) {
        String amtArr[] = strPlans.split("\\+");
        double dTotalFees = 0f;
        double dTotalAmount = 0f;
        try {
            for(String amount : amtArr) {
                dTotalAmount = dTotalAmount + Double.valueOf(amount);
            }

            if(Double.compare(dTotalAmount, 0) > 0) {
                switch(feeType) {
                    case 1: {
                        dTotalFees += getSlabBasedFee(dTotalAmount, fees, paymentFeeSlabs);
                    } break;

                    case 2: {
                        dTotalFees += fees;
                    } break;
                }
            }
        } catch(Exception ex) {}
        return dTotalFees;
    }

    /**
     * Scans the slabs in list order and uses the first one with a positive slabEnd that is at or
     * above the amount. Slabs with slabEnd of zero or less only set the fallback minimum, and the
     * last one seen before a match wins. Null slabs, or no match, fall to the percentage fallback
     * below.
     */
    private static double getSlabBasedFee(Double amount, float fees, List<PaymentFeeSlab> paymentFeeSlabs) {
        Double dFee = 0.0;
        boolean bFeeFound = false;
        float minFee = 0.0f;
        
        if(paymentFeeSlabs != null) {
            for (PaymentFeeSlab paymentFeeSlab : paymentFeeSlabs) {
                if (paymentFeeSlab.slabEnd > 0) {
                    if (amount.compareTo((double) paymentFeeSlab.slabEnd) <= 0) { //Within this range
                        // Example: amount 1000, fees 1.2, slab end 2000, maxFee 20, minFee 5. The
                        // fee is 12, which is not above 20, so it rounds to 12.0 and stays above
                        // 5.
                        dFee = (amount * fees) / 100;
                        // A fee above maxFee becomes maxFee exactly, with no half-unit rounding,
                        // because rounding happens only in the else branch.
                        if(dFee.compareTo((double) paymentFeeSlab.maxFee) > 0) {
                            dFee = (double) paymentFeeSlab.maxFee;
                        } else {
                            // Doubling, rounding and halving snaps the fee to the nearest 0.5. For
                            // example, 4.995 doubles to 9.99, rounds to 10 and halves to 5.0.
                            dFee = ((double) Math.round(dFee * 2) / 2.0f);
                        }

                        // The minimum is applied after the cap, so a slab whose minFee exceeds
                        // maxFee always yields minFee.
                        if(dFee.compareTo((double) paymentFeeSlab.minFee) <= 0) {
                            dFee = (double) paymentFeeSlab.minFee;
                        }
                        bFeeFound = true;
                        break;
                    }
                } else {
                    minFee = paymentFeeSlab.minFee;
                }
            }
        }

        // With no matching slab, the percentage fee is rounded up to a whole unit, and never goes
        // below the ceiling of the last seen minimum. For example, amount 5000 at 1.2 gives 60;
        // amount 500 at 1.2 gives 6, which is at most a minimum of 10, so 10 is returned.
        if(bFeeFound == false) {
            dFee = (amount * fees) / 100;
            if(dFee.compareTo((double) minFee) <= 0) {
                dFee = Math.ceil(minFee);
            } else {
                dFee = Math.ceil(dFee);
            }
        }
        return dFee;
    }

    /**
     * orderId is passed to calcFees as the '+'-joined amount string. Each payment option adds one
     * line made of its desc, the formatted fee, " Rs" and a newline. A null or empty orderId
     * returns an empty string, while a null paymentOptions with a non-empty orderId throws,
     * because nothing here catches it.
     */
    public static String getFeesDesc(String orderId, List<PaymentOption> paymentOptions) {
        StringBuilder sb = new StringBuilder();
        if (orderId != null && orderId.length() > 0) {
            for (PaymentOption paymentOption : paymentOptions) {
                double fees = calcFees(orderId, paymentOption.feeType, paymentOption.fees, paymentOption.paymentFeeSlabs);
                sb.append(paymentOption.desc + " : " + com.obvavio.cclib.Utils.DoubleFormatted(fees) + " Rs \n");
            }
        }

        return sb.toString();
    }
}
