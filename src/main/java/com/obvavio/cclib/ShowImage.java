/*
 * Full-screen, swipeable viewer for the images exchanged with one user, with an optional timed
 * slideshow. onCreate reads that user's image media paths from DbHelper and wraps the ViewFlipper
 * in CustomViewFlipper. It adds header and footer fragments, then loads a window of images around
 * the path given in the intent. Two positions are kept together: currImgPos indexes imagesList,
 * while currIndex indexes the flipper's children. The two differ because only some images are
 * loaded and earlier ones get inserted at the front. Navigation loads further images lazily, often
 * on background threads that post addView to the UI thread. Each loaded entry is marked
 * loadedInView and counted in loadedCount.
 */
package com.obvavio.cclib;

import android.app.FragmentTransaction;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ShowImage extends AppCompatActivity {

    private SlidingHeaderFrag slidingHdr = null;
    private SlidingFooterFrag slidingFooter = null;
    private boolean isVisibleHeaderFooter = true;
    private ViewFlipper vf = null;
    private CustomViewFlipper customVf = null;
	/**
	 * Count of ImageViews added to the flipper. It is compared with the list size to decide
	 * whether any image is still left to load, and the CustomViewFlipper constructor resets it to
	 * 0.
	 */
	private int loadedCount = 0;
    private String userName = null;
    /**
     * Position in imagesList of the image on screen. It stays -1 until loadImages finds the
     * requested path or falls back to 0.
     */
    private int currImgPos = -1;
    public static int IMG_MAX_WIDTH = 1260;
    public static int IMG_MAX_HEIGHT = 1260;
    /**
     * Intent extra key holding the path of the image to open first.
     */
    public static final String CURR_IMG_PATH_TAG = "currimgpath";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_show_image);

            userName = getIntent().getStringExtra("username");
            // Only messages of the image type are fetched, for the user named in the "username"
            // extra.
            List<MediaDisplayAttributes> imageMsgs = DbHelper.getDbHelperInstance().getAllMediaPaths(userName, MyMessage.MSG_TYPE_IMAGE);

            vf = (ViewFlipper) findViewById(R.id.vfImageShow);
            customVf = new CustomViewFlipper(vf, imageMsgs);

            slidingHdr = SlidingHeaderFrag.newInstance();
            slidingFooter = SlidingFooterFrag.newInstance(customVf);

            FragmentTransaction fmTransaction = getFragmentManager().beginTransaction();
            fmTransaction.add(R.id.showImageHeader, slidingHdr);
            fmTransaction.commit();

            fmTransaction = getFragmentManager().beginTransaction();
            fmTransaction.add(R.id.showImageFooter, slidingFooter);
            fmTransaction.commit();

            String currImgPath = getIntent().getStringExtra(CURR_IMG_PATH_TAG);

            // A window size of 2 loads up to two images on each side of the requested one, so at
            // most five views at the start.
            customVf.loadImages(currImgPath, 2);

        }
        catch (Exception exp){
            // Any failure during setup is logged and the activity closes rather than showing a
            // partial viewer.
            Utils.Log(exp, "ExcpnShowImage_nuw", "");
            finish();
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Only the timer is cancelled; isSlideShowOn stays as it was, so onResume restarts a
        // slideshow that was running.
        customVf.Stop();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(customVf.IsSlideShowOn()){
            customVf.Start();
        }
    }

    @Override
    public void onBackPressed() {
        customVf.Stop();
        super.onBackPressed();
    }

    public CustomViewFlipper getCustomView(){
        return customVf;
    }

    /**
     * Inner class, so it reads and writes the activity's currImgPos, loadedCount and header and
     * footer fragments directly.
     */
    public class CustomViewFlipper{

        private ViewFlipper vf = null;
        private List<MediaDisplayAttributes> imagesList = null;
		private int currIndex = -1;
		private int countToLoad = 0;
        private boolean isSlideShowOn = false;
        private Timer tmrSlideShow = null;
        /**
         * Slideshow period in milliseconds.
         */
        private int timerSpeed = 2500;

        public CustomViewFlipper(ViewFlipper vf, List<MediaDisplayAttributes> imagesList) {
            this.vf = vf;
            this.imagesList = imagesList;
			loadedCount = 0;
        }

		public void loadImages(String currImgPath, int countToLoad){

            try {

                int maxLimit = imagesList.size();
				this.countToLoad = countToLoad;

                // The first case-insensitive path match wins. If nothing matches, currImgPos keeps
                // its earlier value, which is -1 on first load.
                if(currImgPath != null){
					int totImages = imagesList.size();
					for(int index = 0; index < totImages; index++){
						if(imagesList.get(index).path.equalsIgnoreCase(currImgPath)){
							currImgPos = index;
							break;
						}
					}
				}

                int firstPos = 0;
				int lastPos = maxLimit;

                // Load only a window of images around the current one
                if(currImgPos > -1){
					// Example: currImgPos 5, countToLoad 2 and 7 images give firstPos 3, lastPos
					// min(8, 7) = 7 and currIndex 2, so images 3 to 6 load. With currImgPos 0,
					// firstPos is 0 and lastPos is 3.
					firstPos = (((currImgPos - countToLoad) > -1) ? (currImgPos - countToLoad) : 0);
					lastPos = (((currImgPos + countToLoad + 1) > imagesList.size()) ? imagesList.size() : (currImgPos + countToLoad + 1));
					currIndex = (currImgPos) - firstPos;
				}
				else{
					// Without a match the whole list is loaded (firstPos 0, lastPos size) and the
					// first image is shown.
					currImgPos = 0;
					currIndex = 0;
				}

                for(int index = firstPos; index < lastPos; index++){

                    MediaDisplayAttributes mda = imagesList.get(index);
                    // A null image gets no view, so from here on child indexes and list positions
                    // no longer line up one-to-one.
                    BitmapDrawable img = MessagesHelper.getMessageInstance().getNewImage(1L, mda.path, false, true);
                    if(img == null){
                        continue;
                    }

                    ImageView imgView = new ImageView(XMPPConnHelper.getXmppConnInstance().appContext);
                    // The tag stores the list position, which setDisplay(String) uses to find the
                    // view again.
                    imgView.setTag(index);
					loadedCount++;
					mda.loadedInView = true;
                    imgView.setOnTouchListener(new Touch(false));
                    imgView.setImageDrawable(img);
                    if(index == currImgPos){
                        // Images before it that gave no view are not counted.
                        currIndex = vf.getChildCount();
                    }
                    vf.addView(imgView);
                }

                // Swallowed exceptions below mean a load failure leaves whatever views were added
                // so far.
                setDisplay(currIndex);
            }
            catch(Exception exp){
            }
		}

        public void Start(){
            // Each call creates a new Timer. The first tick comes after 1 ms, then one every
            // timerSpeed ms at a fixed rate.
            tmrSlideShow = new Timer();
            tmrSlideShow.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {

                        // Set from the timer thread on each tick, so IsSlideShowOn reports true
                        // only once the first tick has run.
                        isSlideShowOn = true;
                        // ShowNext changes views, so it is run on the UI thread rather than the
                        // timer thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                CustomViewFlipper.this.ShowNext();
                            }
                        });

                    }
                    catch(Exception exp){
                        isSlideShowOn = false;
                    }
                }
            }, 1, timerSpeed);
        }

        /**
         * Cancelling leaves isSlideShowOn unchanged; that flag only changes through the setter or
         * a failed tick.
         */
        public void Stop(){
            try {
                if (tmrSlideShow != null){
                    tmrSlideShow.cancel();
                    tmrSlideShow = null;
                }
            }
            catch(Exception exp){
                exp.printStackTrace();
            }
        }

        public boolean IsSlideShowOn(){
            return isSlideShowOn;
        }

        public void IsSlideShowOn(boolean isSlideShowOnVal){
            isSlideShowOn = isSlideShowOnVal;
        }

		public void setDisplay(int index){

            // The argument is a flipper child index, while the header and footer are filled from
            // currImgPos. For example, currImgPos 4 with 7 images shows "5 of 7".
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        currIndex = index;
                        CustomViewFlipper.this.vf.setDisplayedChild(currIndex);

                        int sizeList = CustomViewFlipper.this.imagesList.size();
                        slidingHdr.setText((currImgPos + 1) + " of " + sizeList);
                        slidingFooter.setName(CustomViewFlipper.this.imagesList.get(currImgPos).senderName);
                        slidingFooter.setTime(CustomViewFlipper.this.imagesList.get(currImgPos).dateTime);

                    }
                    catch(Exception exp){
                        exp.printStackTrace();
                    }
                }
            });
		}

		/**
		 * Looks up the first case-insensitive path match and shows the view tagged with its list
		 * position. If nothing matches, nothing happens.
		 */
		public void setDisplay(String currImgPath){
			
			for(int index = 0; index< imagesList.size(); index++){
				if(imagesList.get(index).path.equalsIgnoreCase(currImgPath)){
					final int matchIndex = index;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                currImgPos = matchIndex;
                                currIndex = vf.indexOfChild(vf.findViewWithTag(matchIndex));
                                CustomViewFlipper.this.vf.setDisplayedChild(currIndex);

                                int sizeList = CustomViewFlipper.this.imagesList.size();
                                slidingHdr.setText((currImgPos + 1) + " of " + sizeList);
                                slidingFooter.setName(CustomViewFlipper.this.imagesList.get(currImgPos).senderName);
                                slidingFooter.setTime(CustomViewFlipper.this.imagesList.get(currImgPos).dateTime);

                            }
                            catch(Exception exp){
                            }
                        }
                    });

					break;
				}
			}
		}

		/**
		 * Advances one image. Past the last one it wraps to ShowFirst, which is how the slideshow
		 * loops.
		 */
		public void ShowNext(){
			
			try{

	            if((currImgPos + 1) < imagesList.size()) {

					vf.setInAnimation(XMPPConnHelper.getXmppConnInstance().appContext, R.anim.in_from_right);
	        		vf.setOutAnimation(XMPPConnHelper.getXmppConnInstance().appContext, R.anim.out_to_left);
	        		
	        		currImgPos++;
	        		currIndex++;
	        		
	        		vf.setDisplayedChild(currIndex);

	                slidingHdr.setText((currImgPos + 1) + " of " + imagesList.size());
	                slidingFooter.setName(imagesList.get(currImgPos).senderName);
	                slidingFooter.setTime(imagesList.get(currImgPos).dateTime);
			       
					// Background loading only starts while some image in the list still has no
					// view.
					if(loadedCount < imagesList.size()){
						Thread t = new Thread(){
							public void run(){
								try {
									// More are loaded when few loaded views remain past the
									// current one. Example: loadedCount 5, currIndex 4 and
									// countToLoad 2 give 1 < 3, so loadNextSet runs.
									if(((loadedCount - currIndex) < (countToLoad + 1))){
										loadNextSet();
									}
								}
								catch(Exception exp){
								}
							}
						};
						t.start();
					}
	            }
				else{
					ShowFirst();
				}
			}
			catch(Exception exp){
				exp.printStackTrace();
			}
		}

		/**
		 * Steps back one image. Before the first one it wraps to ShowLast.
		 */
		public void ShowPrevious(){

	        if(currImgPos > 0) {

				currImgPos--;
				currIndex--;
    		
	            vf.setInAnimation(XMPPConnHelper.getXmppConnInstance().appContext, R.anim.in_from_left);
	            vf.setOutAnimation(XMPPConnHelper.getXmppConnInstance().appContext, R.anim.out_to_right);

	            vf.setDisplayedChild(currIndex);
	            
	            slidingHdr.setText((currImgPos + 1) + " of " + imagesList.size());
	            slidingFooter.setName(imagesList.get(currImgPos).senderName);
	            slidingFooter.setTime(imagesList.get(currImgPos).dateTime);
	            
				// Earlier images are fetched only when the current view sits within countToLoad of
				// the front of the flipper.
				if((loadedCount < imagesList.size()) && (currIndex < countToLoad)){
					Thread t = new Thread(){
						public void run(){
							
							try {

								// Loads up to countToLoad images ending countToLoad before the
								// current one, walking backwards. Example: currImgPos 6 and
								// countToLoad 2 give endPos 4 and startPos 2, so indexes 4 and 3
								// load. With currImgPos 3 it loads indexes 1 and 0, and with
								// currImgPos 1 endPos is -1 and nothing loads.
								int endPos = (((currImgPos - countToLoad) > -1) ? (currImgPos - countToLoad) : -1);
				    			int startPos = (((endPos - countToLoad) >= 0) ? (endPos - countToLoad) : -1);

				    			for(int index = endPos; index > startPos; index--){
				    				
	                                MediaDisplayAttributes mda = imagesList.get(index);
				    				BitmapDrawable img = MessagesHelper.getMessageInstance().getNewImage(1L, mda.path, false, true);
				    				
									if(img != null){
				    					// loadedInView keeps an image from being added to the
				    					// flipper twice.
				    					if(mda.loadedInView == false) {
											final ImageView imgView = new ImageView(XMPPConnHelper.getXmppConnInstance().appContext);
											imgView.setImageDrawable(img);
											imgView.setTag(index);
											loadedCount++;
											mda.loadedInView = true;
											imgView.setOnTouchListener(new Touch(false));

											runOnUiThread(new Runnable() {
												public void run() {
													// Each view is put at child index 0, ahead of the
													// views already shown, so the shown one moves up by one.
													vf.addView(imgView, 0);
													currIndex++;
												}
											});
										}
									}
				    			}
							}
							catch(Exception exp){
		                    	exp.printStackTrace();
							}
						}
					};
					t.start();
				}
	        }
			else{
	        	ShowLast();
	        }
		}
		
		/**
		 * Loads every not-yet-loaded image before currImgPos on the calling thread, then shows the
		 * first child. Walking downward and inserting each view at index 0 leaves them in list
		 * order ahead of the existing views.
		 */
		public void ShowFirst(){
			int maxLimit = imagesList.size();
			// Skipped when the list is empty or every image already has a view.
			if((maxLimit > 0) && (loadedCount < maxLimit)){
				for(int index = (currImgPos -1); index > -1; index--){

                    MediaDisplayAttributes mda = imagesList.get(index);
                    BitmapDrawable img = MessagesHelper.getMessageInstance().getNewImage(1L, mda.path, false, true);
					if(img != null){
						if(mda.loadedInView == false){
                            ImageView imgView = new ImageView(XMPPConnHelper.getXmppConnInstance().appContext);
                            imgView.setImageDrawable(img);
                            imgView.setTag(index);
							loadedCount++;
                            vf.addView(imgView, 0);
							mda.loadedInView = true;
                            imgView.setOnTouchListener(new Touch(false));
						}
					}
    			}
			}
            // Both positions are reset on the calling thread before the display update is posted.
            currIndex = 0; currImgPos = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        vf.setInAnimation(XMPPConnHelper.getXmppConnInstance().appContext, R.anim.in_from_left);
                        vf.setOutAnimation(XMPPConnHelper.getXmppConnInstance().appContext, R.anim.out_to_right);

                        vf.setDisplayedChild(currIndex);

                        int totImages = imagesList.size();

                        slidingHdr.setText((currImgPos + 1) + " of " + totImages);
                        slidingFooter.setName(imagesList.get(currImgPos).senderName);
                        slidingFooter.setTime(imagesList.get(currImgPos).dateTime);
                    }
                    catch(Exception exp){
                        exp.printStackTrace();
                    }
                }
            });
		}
		
		/**
		 * Appends every not-yet-loaded image after currImgPos in list order, then shows the last
		 * one.
		 */
		public void ShowLast(){
			int maxLimit = imagesList.size();
			if((maxLimit > 0) && (loadedCount < maxLimit)){
				for(int index = (currImgPos + 1); index < maxLimit; index++){

                    MediaDisplayAttributes mda = imagesList.get(index);
                    BitmapDrawable img = MessagesHelper.getMessageInstance().getNewImage(1L, mda.path, false, true);
					if(img != null){
						if(mda.loadedInView == false){
                            ImageView imgView = new ImageView(XMPPConnHelper.getXmppConnInstance().appContext);
                            imgView.setImageDrawable(img);
                            imgView.setTag(index);
							loadedCount++;
                            vf.addView(imgView);
							mda.loadedInView = true;
                            imgView.setOnTouchListener(new Touch(false));
						}
					}
    			}
			}
            final int totImages = maxLimit;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Both positions are set to the last list position, totImages - 1.
                        currIndex = currImgPos = (totImages - 1);

                        vf.setInAnimation(XMPPConnHelper.getXmppConnInstance().appContext, R.anim.in_from_right);
                        vf.setOutAnimation(XMPPConnHelper.getXmppConnInstance().appContext, R.anim.out_to_left);

                        vf.setDisplayedChild(currIndex);

                        slidingHdr.setText((currImgPos + 1) + " of " + totImages);
                        slidingFooter.setName(imagesList.get(currImgPos).senderName);
                        slidingFooter.setTime(imagesList.get(currImgPos).dateTime);
                    }
                    catch(Exception exp){
                        exp.printStackTrace();
                    }
                }
            });
		}
		
		/**
		 * Synchronized on this flipper, so overlapping background calls from repeated ShowNext run
		 * one at a time. Example: 10 images, currImgPos 3 and countToLoad 2 give endPos 7, so
		 * unloaded images 3 to 6 are loaded. With 6 images, 6 - 7 is not positive, so endPos is 6.
		 */
		private synchronized void loadNextSet(){
			final int maxLimit = imagesList.size();
			int endPos = (((maxLimit - (currImgPos + (countToLoad * 2))) > 0) ? (currImgPos + (countToLoad * 2)) : maxLimit);
			for(int index = currImgPos; index < endPos; index++){

                MediaDisplayAttributes mda = imagesList.get(index);

                BitmapDrawable img = MessagesHelper.getMessageInstance().getNewImage(1L, mda.path, false, true);
				if(img != null){
					if(mda.loadedInView == false){
						final ImageView imgView = new ImageView(XMPPConnHelper.getXmppConnInstance().appContext);
						imgView.setImageDrawable(img);
                        imgView.setTag(index);
                        loadedCount++;
						mda.loadedInView = true;
						imgView.setOnTouchListener(new Touch(false));
                        // Views are built on the background thread, but adding them to the flipper
                        // is posted to the UI thread and appends them at the end.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                vf.addView(imgView);
                            }
                        });
					}
				}
			}
		}

        /**
         * Counts every image in the list, including any that failed to load into a view.
         */
        public int getCount(){
            return imagesList.size();
        }
    }

}
