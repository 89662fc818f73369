/*
 * Shows a user's stored videos one at a time in a ViewFlipper, with a header fragment showing the
 * position and a footer fragment showing sender and time. onCreate builds the flipper wrapper and
 * both fragments, reads the user name and an optional start path from the intent, and calls
 * loadVideos. loadVideos fetches the user's video records from the database, adds a VideoView for
 * each file that exists, and selects the starting item. CustomViewFlipper holds the navigation
 * state: videosList and the flipper's children share indexes, and every Show method reads and
 * moves currIndex. An optional Timer slide show calls ShowNext every timerSpeed milliseconds and
 * is stopped on pause and back.
 */
package com.obvavio.cclib;

import android.app.FragmentTransaction;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ShowVideo extends AppCompatActivity {
    /**
     * Intent extra key for the path of the video to show first; loadVideos uses the first database
     * entry instead when the path is missing or its file does not exist.
     */
    public static final String CURR_IMG_PATH_TAG = "currimgpath";
    private SlidingHeaderFrag slidingHdr = null;
    private SlidingVideoFooterFrag slidingFooter = null;
    private boolean isVisibleHeaderFooter = true;
    private ViewFlipper vf = null;
    private CustomViewFlipper customVf = null;
    /**
     * Replaced by the CustomViewFlipper constructor and filled by its loadVideos, one VideoView
     * for each file that passes the existence check.
     */
    private List<VideoView> videos = null;
    private String userName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_show_video);
            vf = findViewById(R.id.vfImageShow);
            customVf = new CustomViewFlipper(vf);
            slidingHdr = SlidingHeaderFrag.newInstance();
            // The footer receives customVf, so the wrapper has to exist before this line.
            slidingFooter = SlidingVideoFooterFrag.newInstance(customVf);
            // Header and footer are added through two separate framework fragment transactions,
            // into their own containers.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.showImageHeader, slidingHdr);
            ft.commit();
            ft = getFragmentManager().beginTransaction();
            ft.add(R.id.showImageFooter, slidingFooter);
            ft.commit();
            // userName scopes the database query in loadVideos, so it has to be read before that
            // call; without extras, both it and the start path stay null.
            Bundle bundle = getIntent().getExtras();
            String fullFilePath = null;
            if (bundle != null) {
                userName = bundle.getString("username");
                fullFilePath = bundle.getString(ShowVideo.CURR_IMG_PATH_TAG);
            }
            loadVideos(fullFilePath);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels only the timer and leaves isSlideShowOn as it is, so onResume can restart a
        // slide show that was running.
        customVf.Stop();
    }

    public void onResume() {
        super.onResume();
        if (customVf.IsSlideShowOn()) customVf.Start();
    }

    @Override
    public void onBackPressed() {
        // Stopping first keeps the timer thread from posting more ShowNext steps while the
        // activity finishes.
        customVf.Stop();
        super.onBackPressed();
    }


    public CustomViewFlipper getCustomView() {
        return customVf;
    }


    /**
     * Fills the flipper, then selects the requested file by path. If the first database entry's
     * file was skipped for not existing, setDisplay finds no match and nothing is selected.
     */
    private void loadVideos(String fullfname) {
        try {
            // media type 2 selects videos
            List<MediaDisplayAttributes> videoMsgs = DbHelper.getDbHelperInstance().getAllMediaPaths(userName, MyMessage.MSG_TYPE_VIDEO);
            customVf.loadVideos(videoMsgs);
            if (fullfname != null && Utils.fileExists(fullfname)) {
                customVf.setDisplay(fullfname);
            } else if (videoMsgs.size() > 0) {
                customVf.setDisplay(videoMsgs.get(0).path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class, so it can reach runOnUiThread and the header and footer fragments. Index i in
     * videosList is taken to be flipper child i, which getChildAt relies on.
     */
    public class CustomViewFlipper {
        private ViewFlipper vf = null;
        private List<MediaDisplayAttributes> videosList = null;
        private Timer tmrSlideShow = null;
        /**
         * Period between slide-show steps, in milliseconds.
         */
        private int timerSpeed = 2000;
        private boolean isSlideShowOn = false;
        /**
         * A value of -1 means nothing is selected yet; ShowNext from -1 moves to index 0.
         */
        private int currIndex = -1;

        public CustomViewFlipper(ViewFlipper viewFlipper) {
            vf = viewFlipper;
            videosList = new ArrayList<MediaDisplayAttributes>();
            videos = new ArrayList<VideoView>();
        }

        public void loadVideos(List<MediaDisplayAttributes> videoMsgs) {
            try {
                for (MediaDisplayAttributes videoMsg : videoMsgs) {
                    // Records whose file is missing get neither a view nor a list entry, so
                    // getCount counts only playable files.
                    if (Utils.fileExists(videoMsg.path)) {
                        VideoView vidView = new VideoView(XMPPConnHelper.getXmppConnInstance().appContext);
                        videos.add(vidView);
                        vidView.setVideoURI(Uri.parse(videoMsg.path));
                        vidView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer nu_mp, int what, int extra) {
                                // Returning false means the error is not handled here, and
                                // VideoView falls back to its own error handling.
                                return false;
                            }
                        });
                        vidView.setVisibility(View.VISIBLE);
                        vidView.start();

                        MediaController mediaController = new MediaController(ShowVideo.this);
                        mediaController.setAnchorView(vidView);
                        vidView.setMediaController(mediaController);

                        // The view and its record are added in the same iteration, which keeps
                        // flipper children and videosList aligned.
                        vf.addView(vidView);
                        videosList.add(videoMsg);
                    }
                }
            } catch (Exception e) {
            }
        }

        public void Start() {
            tmrSlideShow = new Timer();
            // The first tick runs after 1 ms, then every timerSpeed ms. Each tick marks the slide
            // show as on; a failing step clears the flag, so onResume will not restart it.
            tmrSlideShow.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        isSlideShowOn = true;
                        ShowNext();
                    } catch (Exception ex) {
                        isSlideShowOn = false;
                    }
                }
            }, 1, timerSpeed);
        }

        /**
         * Safe to call repeatedly: the timer is cancelled once and then nulled.
         */
        public void Stop() {
            try {
                if (tmrSlideShow != null) {
                    tmrSlideShow.cancel();
                    tmrSlideShow = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public boolean IsSlideShowOn() {
            return isSlideShowOn;
        }

        public void IsSlideShowOn(boolean isSlideShowOnVal) {
            isSlideShowOn = isSlideShowOnVal;
        }

        /**
         * Matches paths case-insensitively and stops at the first match. An unknown path leaves
         * the current selection and currIndex untouched.
         */
        public void setDisplay(String videoPath) {
            for (int i = 0; i < videosList.size(); i++) {
                if (videosList.get(i).path.equalsIgnoreCase(videoPath)) {
                    final int index = i;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                currIndex = index;
                                vf.setDisplayedChild(currIndex);
                                // The header counts from one, so with currIndex 1 of 3 videos it
                                // reads "2 of 3".
                                slidingHdr.setText((currIndex + 1) + " of " + videosList.size());
                                slidingFooter.setName(videosList.get(currIndex).senderName);
                                slidingFooter.setTime(videosList.get(currIndex).dateTime);
                                //Load the selected video
                                ((VideoView) vf.getChildAt(currIndex)).start();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    break;
                }
            }
        }

        public void ShowNext() {
            // The bound check runs on the calling thread, which is the timer thread during a slide
            // show; the increment happens later on the UI thread. At the end, for example
            // currIndex 2 with 3 videos, 3 < 3 fails and ShowFirst wraps to index 0.
            if (currIndex + 1 < videosList.size()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            currIndex = currIndex + 1;
                            vf.setInAnimation(XMPPConnHelper.getXmppConnInstance().appContext, R.anim.in_from_right);
                            vf.setOutAnimation(XMPPConnHelper.getXmppConnInstance().appContext, R.anim.out_to_left);
                            vf.setDisplayedChild(currIndex);
                            slidingHdr.setText((currIndex + 1) + " of " + videosList.size());
                            slidingFooter.setName(videosList.get(currIndex).senderName);
                            slidingFooter.setTime(videosList.get(currIndex).dateTime);
                            //Load the next video
                            ((VideoView) vf.getChildAt(currIndex)).start();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                ShowFirst();
            }
        }

        public void ShowPrevious() {
            // From index 0, -1 >= 0 fails and ShowLast wraps to the final item; with 3 videos that
            // is index 2 and the header reads "3 of 3".
            if ((currIndex-1) >= 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            currIndex = currIndex - 1;
                            vf.setInAnimation(XMPPConnHelper.getXmppConnInstance().appContext, R.anim.in_from_left);
                            vf.setOutAnimation(XMPPConnHelper.getXmppConnInstance().appContext, R.anim.out_to_right);
                            vf.setDisplayedChild(currIndex);
                            slidingHdr.setText((currIndex + 1) + " of " + videosList.size());
                            slidingFooter.setName(videosList.get(currIndex).senderName);
                            slidingFooter.setTime(videosList.get(currIndex).dateTime);
                            //Load the previous video
                            ((VideoView) vf.getChildAt(currIndex)).start();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                ShowLast();
            }
        }

        public void ShowFirst() {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The size check is inside the runnable, so an empty list leaves the view
                        // and currIndex unchanged.
                        if (videosList.size() > 0) {
                            currIndex = 0;
                            vf.setInAnimation(XMPPConnHelper.getXmppConnInstance().appContext, R.anim.in_from_left);
                            vf.setOutAnimation(XMPPConnHelper.getXmppConnInstance().appContext, R.anim.out_to_right);
                            vf.setDisplayedChild(currIndex);
                            slidingHdr.setText((currIndex + 1) + " of " + videosList.size());
                            slidingFooter.setName(videosList.get(currIndex).senderName);
                            slidingFooter.setTime(videosList.get(currIndex).dateTime);
                            //Load the video
                            ((VideoView) vf.getChildAt(currIndex)).start();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        public void ShowLast() {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (videosList.size() > 0) {
                            // Size minus one is the last valid index, for example 2 when 3 videos
                            // are loaded.
                            currIndex = videosList.size() - 1;
                            vf.setInAnimation(XMPPConnHelper.getXmppConnInstance().appContext, R.anim.in_from_right);
                            vf.setOutAnimation(XMPPConnHelper.getXmppConnInstance().appContext, R.anim.out_to_left);
                            vf.setDisplayedChild(currIndex);
                            slidingHdr.setText((currIndex + 1) + " of " + videosList.size());
                            slidingFooter.setName(videosList.get(currIndex).senderName);
                            slidingFooter.setTime(videosList.get(currIndex).dateTime);
                            //Load the video
                            ((VideoView) vf.getChildAt(currIndex)).start();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        public int getCount() {
            return videosList.size();
        }
    }
}
