package com.obvavio.cclib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obvavio.cclib.model.Tracer;

/**
 * Foreground service that samples location every LOC_CHK_RUN_FREQ ms on its own HandlerThread and
 * appends moved points to GoogleMapUtils.tracer.
 */
public class LocationTraceForeGndSvc extends Service {
    private HandlerThread thread = null;
    private Looper looper = null;
    private Runnable runLocTrace = null;
    private Handler hndTrace = null;
    private String traceFileName = null;

    public static final String TRACE_FILE_NAME = "trcnm";

    public static final String START = "START";
    public static final String STOP = "STOP";
    public static final String ACTION_TAG="ACTION";
    /**
     * In metres. With a 0.03 km step, 30 m > 25, so the point is logged. A 0.02 km step (20 m) is
     * not logged.
     */
    public static final int MIN_DIST_TO_LOG=25;     // dist to log new point in line, below this old point is assumed

    public static final int LOC_CHK_RUN_FREQ=3000;     // check location every 3 seconds

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent makes getAction throw. The exception is caught, and the same value is
            // returned anyway.
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            switch (action) {
                case START:
                    startService(action, extras);
                    break;

                case STOP:
                    this.stopService(action, extras);
                    break;
            }

        } catch (Exception ex) {
        }

        return START_STICKY;
    }
    /**
     * The trace starts first, then the ongoing notification. A null Bundle still produces the
     * notification, but no trace thread.
     */
    private void startService(String action, Bundle extras) {
        try {
            this.startLocationTrace(extras);
            NotificationManager ntfm = (NotificationManager)XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(NOTIFICATION_SERVICE);
            Intent startIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, FindMyFriend.class);
            startIntent.putExtra("caller", FindMyFriend.CALLER_ROUTES);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(XMPPConnHelper.getXmppConnInstance().appContext, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(XMPPConnHelper.getXmppConnInstance().appContext, "com.obvavio.cclib.TRACELOC")
                                                     .setSmallIcon(R.drawable.nuway_logo_lp_notif)
                                                     .setContentTitle("NuWay Trace")
                                                     .setContentText("Running Location trace")
                                                     .setContentIntent(pendingIntent)
                                                     .setOngoing(true)
                                                     .setAutoCancel(false);
            // On API 26 and above the channel must exist before startForeground. Its id must equal
            // the id given to the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = "NUWAY TRACE LOCATION";
                String channelId = "com.obvavio.cclib.TRACELOC";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ntfm.createNotificationChannel(mChannel);
            }

            this.startForeground(54983, builder.build());
        } catch (Exception ex) {
        }

    }

    private void startLocationTrace(Bundle extras) {
        try {
            // The service may start before the shared appContext has been set, so it is filled
            // from this service's context.
            if (XMPPConnHelper.getXmppConnInstance().appContext==null){
                XMPPConnHelper.getXmppConnInstance().appContext=getApplicationContext()!=null?getApplicationContext():getBaseContext();
            }

            if (extras != null) {
                quitTraceThread();
                thread = new HandlerThread("LocTrace", Process.THREAD_PRIORITY_BACKGROUND);
                thread.start();
                looper = thread.getLooper();
                hndTrace = new Handler(looper);     // bind Handler to thread

                traceFileName = extras.getString(TRACE_FILE_NAME);

                // A GetMyCoord instance is created and started only if none exists yet. Otherwise
                // the running one is reused.
                if (GoogleMapUtils.myLocationObj == null) {
                    GoogleMapUtils.myLocationObj = new GetMyCoord();
                    GoogleMapUtils.myLocationObj.startUpdate();
                }
                // Starting at 0 means the first logged point is saved to file straight away.
                GoogleMapUtils.progressCounter=0;

                runLocTrace = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LatLng loc = GoogleMapUtils.myLocationObj.getCurrLocFromGps();

                            if (loc != null) {

                                GoogleMapUtils.distCoveredFromPrevPoint = GoogleMapUtils.DistanceInKms(GoogleMapUtils.prevPoint, loc) * 1000; // Meters

                                if (GoogleMapUtils.distCoveredFromPrevPoint > MIN_DIST_TO_LOG) {
                                    GoogleMapUtils.tracer.distTravelled+=GoogleMapUtils.distCoveredFromPrevPoint;
                                    // Duration is added in whole seconds since the previous logged
                                    // point. For example, 7400 ms adds 7.
                                    GoogleMapUtils.tracer.duration+=(System.currentTimeMillis()-GoogleMapUtils.tracer.endTime)/1000;
                                    GoogleMapUtils.tracer.endTime=System.currentTimeMillis();

                                    GoogleMapUtils.tracer.addPoint(loc);
                                    GoogleMapUtils.prevPoint=loc;

                                    // Plot  map
                                    if (GoogleMapUtils.polyLine!=null){
                                        // The polyline is updated on the main looper, because
                                        // Google Maps objects are touched only on the main thread.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    GoogleMapUtils.polyLine.setPoints(GoogleMapUtils.tracer.tracePoints);
                                                }
                                                catch (Exception e){

                                                }


                                            }
                                        });

                                    }

                                    try {
                                        // Saves on logged points 1, 11, 21 and so on. The reset to
                                        // 0 followed by the increment below leaves 1, so 9 more
                                        // points pass before 10 % 10 == 0 again.
                                        if (GoogleMapUtils.progressCounter%10==0){
                                            // A clone is serialized rather than the live tracer
                                            // that this loop keeps mutating.
                                            Tracer tracer=GoogleMapUtils.tracer.clone();
                                            String traceJson =new Gson().toJson(tracer);
                                            Utils.SaveToFile(GoogleMapUtils.traceLocalFileName, "NuWay/Store", traceJson);
                                            GoogleMapUtils.progressCounter=0;
                                        }
                                    }
                                    catch (Exception e){

                                    }
                                    GoogleMapUtils.progressCounter++;
                                }
                            }


                            // The runnable reschedules itself. An exception thrown earlier in run
                            // skips this line and ends the loop.
                            hndTrace.postDelayed(this, LOC_CHK_RUN_FREQ);
                        }
                        catch (Exception e){

                        }


                    }
                };

                // The first sample runs almost immediately. Later samples follow every 3 s.
                hndTrace.postDelayed(runLocTrace, 1);   // Initial run
            }
        } catch (Exception ex) {
        }

    }

    private void stopService(String action, Bundle extras) {
        try {
            // Drops every pending sample, which stops the self-rescheduling loop. If STOP arrives
            // before START the handler is null, and the finally block still stops the service.
            quitTraceThread();
            hndTrace = null;
        } catch (Exception ex) {
        } finally {
            try {
                this.stopForeground(true);
                this.stopSelf();
            } catch (Exception ex) {
            }

        }

    }
    private void quitTraceThread() {
        if (hndTrace != null) hndTrace.removeCallbacksAndMessages(null);
        if (thread != null) thread.quit();
        thread = null;
    }

    @Override
    public void onDestroy() {
        quitTraceThread();
        super.onDestroy();
    }
}
