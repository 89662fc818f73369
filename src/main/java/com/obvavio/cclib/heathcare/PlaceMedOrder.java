/*
 * Builds and submits a medicine order on one Android screen. The order holds a prescription photo
 * from the camera or gallery, a delivery location from GPS, a map tap or a place search, a chosen
 * store, an optional urgent need-by date and time, and typed or spoken comments. onCreate prepares
 * a single Prescription and the listeners, then showBubbles either runs a chain of tip prompts or
 * at once starts a MyThread in GETDATA mode, which loads any saved address and starts the store
 * list fetch. Worker threads and the SearchPlaces task hand view work back through MyRunnable
 * posted to the main looper, or through runOnUiThread. Submitting runs sendOrder on a worker
 * thread: it checks the inputs, fills the Prescription, serializes it with Gson and stores it as
 * an outbox message and a pending message. Location state lives in static GoogleMapUtils fields,
 * and the location event registration is removed in onDestroy or on a confirmed back press.
 */
package com.obvavio.cclib.heathcare;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obvavio.cclib.CustomDatePicker;
import com.obvavio.cclib.CustomTimePicker;
import com.obvavio.cclib.CustomToolbar;
import com.obvavio.cclib.DbHelper;
import com.obvavio.cclib.GetMyCoord;
import com.obvavio.cclib.GoogleMapUtils;
import com.obvavio.cclib.IEventsHandlerLocation;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.IEventsLocation;
import com.obvavio.cclib.IMyEnqListRowItem;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.MyContact;
import com.obvavio.cclib.MyMessage;
import com.obvavio.cclib.MyProfile;
import com.obvavio.cclib.NetworkUtil;
import com.obvavio.cclib.PendingMessage;
import com.obvavio.cclib.R;
import com.obvavio.cclib.Services;
import com.obvavio.cclib.ShowToolTip;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Implements IEventsLocation so that, once registered for "CurrLocationRecd" in onCreate,
 * CurrLocationReceived gets GPS fixes as "lat,lng" strings.
 */
public class PlaceMedOrder extends AppCompatActivity implements View.OnClickListener, IEventsLocation {
	private CustomToolbar ordMedToolBar;
	private Uri uriPrescp;
	private GoogleMap map;
	/**
	 * The one order being built. Every input step writes into it, and sendOrder serializes it. A
	 * new one is made in each onCreate.
	 */
	private Prescription prescription;
	/**
	 * Place search rows: element 0 is the text shown in the list, element 1 the place id used to
	 * look up coordinates.
	 */
	private List<List<String>> startLocList;
	/**
	 * Filled by the geocoder, or rebuilt from the saved address in getData. Its locality and admin
	 * area become the last two fields of the saved address string.
	 */
	private Address addressFromGps;
	/**
	 * Static, so it outlives this activity. onCreate keeps an existing list and only empties it,
	 * and the refresh in GETPHARMALIST changes it in place, because the store spinner's adapter
	 * wraps this same list object.
	 */
	private static List<Pharmacist> prefPharmaList;
	/**
	 * Request codes tell results apart in onActivityResult and onRequestPermissionsResult. They
	 * must stay distinct from each other and from the literal 1237 and 1240 used below.
	 */
	private final int CAMERA_REQUEST = 1441;
	private final int CAMERA_PERMISSION_CODE = 5954;
	private final int GALLERY_REQUEST = 1451;
	protected final int SPEECH_PERM = 5494;
	protected final int RESULT_SPEECH = 3948;
	/**
	 * The JPEG written for the prescription. startCamera sets it before launching the camera, and
	 * the gallery thread sets it. sendOrder reads its path and name, so it must be set whenever an
	 * image is attached.
	 */
	private File prescpFile;
	/**
	 * The need-by date and time. It starts at the current time, the date and time pickers change
	 * it, and sendOrder formats it for urgent orders.
	 */
	private Calendar calendar;
	private final long PRESCP_IMG_TARGET_SIZE = 1048576;
	/**
	 * Static pickers created in attachEvents. Their change listeners write into calendar and
	 * refresh the need-by labels.
	 */
	public static DatePicker datePicker;
	public static TimePicker time;
	/**
	 * True when GoogleMapUtils.myPos already holds a position. It is passed inverted as the
	 * initial-load flag of setMyCurrLoc.
	 */
	private boolean isInitialZoomLevelSet = false;
	/**
	 * One shared runnable, reused for SETPHARMAADAPTER, HIDESOFTKEY and SAVEADDR. runCategory is
	 * set just before each post, so setting it again before the main thread runs an earlier post
	 * changes what that post does.
	 */
	private MyRunnable runnable;
	/**
	 * Created on the first search result and then refilled, so the list view keeps a single
	 * adapter.
	 */
	private ArrayAdapter<String> locSearchListAdapter = null;
	/**
	 * Set once the speech permissions are known to be granted. Until then a tap on the microphone
	 * icon only asks for them.
	 */
	private boolean hasSpeechPermissions = false;
	private List<IMyEnqListRowItem> cityItems = null;
	private AdapterPharmacists adapterPharmacists = null;
	/**
	 * Set by a long press on the prescription image. While set, the next tap on the image leaves
	 * removal mode instead of opening the gallery.
	 */
	private boolean prescpDeleteInitiated = false;
	/**
	 * True while the store list is being fetched or an order is being sent, and the Submit menu
	 * item does nothing while it is true. The store list arriving clears it, and so does a failed
	 * save.
	 */
	private boolean submitUnderProcess = false;

	//region Super Class overrides
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// The theme must be applied before setContentView inflates the layout.
			Utils.setThemeMm(PlaceMedOrder.this, "smokywhite", "NoActionBar");

			setContentView(R.layout.activity_pharma_place_med_order);

			ordMedToolBar = (CustomToolbar) findViewById(R.id.toolbar);
			setSupportActionBar(ordMedToolBar);
			// Passes the activity so the toolbar's back action can reach it.
			ordMedToolBar.setOnBackPressed(this);

			ordMedToolBar.setIcon(null, ImageView.ScaleType.CENTER_CROP);
			ordMedToolBar.setTitle("Place your order");

			runnable = new MyRunnable();

			// The existing list object is kept and only emptied, so any adapter already wrapping
			// it sees the change.
			if (prefPharmaList == null)
				prefPharmaList = new ArrayList<>();
			else
				prefPharmaList.clear();

			prescription = new Prescription();

			// The need-by date and time start at the current date and time.
			Date date = Utils.getCurrentDateTime();
			calendar = new GregorianCalendar();
			calendar.setTime(date);

			// From here CurrLocationReceived gets location fixes. The registration is removed in
			// onDestroy and in the confirmed-exit dialog.
			IEventsHandlerLocation.getEventHandlerInstance().RegisterForEvent(this, "CurrLocationRecd");

			attachEvents();

			// Without tips this starts the GETDATA thread at once. With tips it starts only after
			// the last prompt, so the saved address and store list load after the walkthrough.
			showBubbles();
		} catch (Exception ex1) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Records this screen as the last one shown each time the activity goes to the background.
		Utils.storeLastScreenName(this.getClass().getName());
	}

	@Override
	protected void onDestroy() {
		try {
			// Stops location updates and clears the shared GetMyCoord, so the next screen that
			// needs location makes a new one.
			if (GoogleMapUtils.myLocationObj != null) {
				GoogleMapUtils.myLocationObj.removeUpdates();
				GoogleMapUtils.myLocationObj = null;
			}
			IEventsHandlerLocation.getEventHandlerInstance().UnregisterEvent(PlaceMedOrder.this, "CurrLocationRecd");
		} catch (Exception ex) {
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		try {
			final RelativeLayout lytLocationMap = (RelativeLayout) findViewById(R.id.lytLocationMap);

			// Back first closes the map overlay if it is open, and asks to discard the order only
			// when the overlay is hidden. Clearing myPos makes the next map opening count as an
			// initial load.
			if (lytLocationMap.getVisibility() == View.VISIBLE) {
				GoogleMapUtils.myPos = null;
				lytLocationMap.setVisibility(View.GONE);
			} else {
				new AlertDialog.Builder(PlaceMedOrder.this, R.style.AppThemeMm_AlertDialog)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Leave order screen")
						.setMessage("Do you wish to leave this screen and discard your entry ?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Location updates stop and the CurrLocationRecd registration from
								// onCreate is removed on this confirmed exit, and in onDestroy.
								GoogleMapUtils.myPos = null;
								if (GoogleMapUtils.myLocationObj != null) {
									GoogleMapUtils.myLocationObj.removeUpdates();
									GoogleMapUtils.myLocationObj = null;
								}
								IEventsHandlerLocation.getEventHandlerInstance().UnregisterEvent(PlaceMedOrder.this, "CurrLocationRecd");

								// Starts Services from the application context before this screen
								// closes.
								Intent svcIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, Services.class);
								startActivity(svcIntent);

								// The qualified super call is needed inside the anonymous listener
								// to run the activity's own back handling, which finishes the
								// screen.
								PlaceMedOrder.super.onBackPressed();
							}
						})
						.setNegativeButton("No", null)
						.create()
						.show();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pharma_ord_med_action_items, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();

		if (itemId == R.id.phOrdMedSubmit) {
			// Taps are ignored while the store list is loading or an order is being sent.
			if (!submitUnderProcess) {
				new AlertDialog.Builder(PlaceMedOrder.this, R.style.AppThemeMm_AlertDialog)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Place order")
						.setMessage("Submit this order for medicines ?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// sendOrder runs off the main thread. It posts its view work back
								// through MyRunnable or runOnUiThread.
								MyThread myThread = new MyThread();
								myThread.runCategory = MyThread.SENDORDER;
								myThread.start();
							}
						})
						.setNegativeButton("No", null)
						.show();
			}
		} else if (itemId == R.id.phOrdMedInfo) {
			showBubbles();
		}

		// Returns true for every item, so the menu event is always consumed here.
		return true;
	}

	private void startCamera() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The prescriptions folder is created on first use, so the camera has somewhere to write.
		File outputDir = new File(Utils.GetRootDirectory().getAbsolutePath(), "NuWay/Prescriptions");
		if (!outputDir.exists())
			outputDir.mkdirs();

		// Named by the current millisecond time plus ".jpg", so each capture gets its own file.
		prescpFile = new File(outputDir.getAbsolutePath(), String.valueOf(System.currentTimeMillis()) + ".jpg");
		// The camera app gets a FileProvider content URI, not a raw file path. The authority comes
		// from a string resource and must match the provider declared for the app.
		uriPrescp = FileProvider.getUriForFile(PlaceMedOrder.this, getResources().getString(R.string.file_provider_authority), prescpFile);

		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriPrescp);

		// The result arrives in onActivityResult under CAMERA_REQUEST, where the image is read
		// back from uriPrescp if no thumbnail comes back.
		startActivityForResult(cameraIntent, CAMERA_REQUEST);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			switch (requestCode) {
				// 1237 is the code used by GETLOCATION and setMyCurrLoc for the coarse and fine
				// location pair. Only when both are granted does it go on to getLocation.
				case 1237: {
					if (grantResults.length > 1) {
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
							getLocation();
						}
					}
					break;
				}
				case CAMERA_PERMISSION_CODE: {
					// Both permissions asked for in onClick must be granted.
					if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
						startCamera();
					} else {
						ShowToast("Enable permission to use camera and then take picture");
					}
					break;
				}
				// This only records the grant. The user has to tap the microphone icon again to
				// start recognition.
				case SPEECH_PERM: {
					if (grantResults.length > 1) {
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
							hasSpeechPermissions = true;
						}
					}
					break;
				}
				default:
					// Codes not handled here go to the superclass.
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results fall straight through to super, with nothing changed.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// On 1240 location updates start, creating the shared GetMyCoord first if none
				// exists.
				case 1240:
					try {
						if (GoogleMapUtils.myLocationObj == null) {
							GoogleMapUtils.myLocationObj = new GetMyCoord();
						}

						GoogleMapUtils.myLocationObj.startUpdate();
					} catch (Exception ex1) {

					}

					break;
				case CAMERA_REQUEST:
					try {
						Bitmap bm;
						// A small bitmap may come back under the "data" extra. If there is none,
						// the full image the camera wrote to uriPrescp is decoded instead.
						if (data == null) {
							bm = null;
						} else {
							Bundle bundle = data.getExtras();
							bm = bundle == null ? null : (Bitmap) bundle.get("data");
						}

						// Makes sure the prescriptions folder exists before the file is rewritten.
						File tmpFile = new File(Utils.GetRootDirectory().getAbsolutePath(), "NuWay/Prescriptions");
						if (!tmpFile.exists())
							tmpFile.mkdirs();

						if (bm == null && uriPrescp != null) {
							bm = MediaStore.Images.Media.getBitmap(PlaceMedOrder.this.getContentResolver(), uriPrescp);
						}

						if (bm != null) {
							// JPEG quality depends on the current file size: over 20 MiB gives 1,
							// over 10 gives 5, over 5 gives 20, over 3 gives 50, over 2 gives 70,
							// and anything else gives 90. A 4 MiB capture (4194304 bytes) is over
							// 3 MiB but not over 5, so it gets 50.
							int quality = 1;
							if (prescpFile.length() > 1024 * 1024 * 20L) {
								quality = 1;
							} else if (prescpFile.length() > 1024 * 1024 * 10L) {
								quality = 5;
							} else if (prescpFile.length() > 1024 * 1024 * 5L) {
								quality = 20;
							} else if (prescpFile.length() > 1024 * 1024 * 3L) {
								quality = 50;
							} else if (prescpFile.length() > 1024 * 1024 * 2L) {
								quality = 70;
							} else
								quality = 90;

							prescpFile = new File(prescpFile.getAbsolutePath());

							// Writes the recompressed JPEG over the camera's file at the same
							// path.
							Utils.CompressBitmapToFile(bm, prescpFile.getAbsolutePath(), Bitmap.CompressFormat.JPEG, quality);

							// The copy shown on screen and kept in prescription.imgPrescp is
							// compressed separately from the file written above.
							Bitmap bmx = Utils.CompressBitmap(bm, 3);
							prescription.imgPrescp = new BitmapDrawable(getResources(), bmx);

							ImageView imgPrescp = (ImageView) findViewById(R.id.imgPrescription);
							imgPrescp.setImageDrawable(prescription.imgPrescp);

							ImageView imgCamera = (ImageView) findViewById(R.id.launch_camera);
							// Hides the camera button while an image is attached. Removing the
							// image shows it again.
							imgCamera.setVisibility(View.INVISIBLE);
						}
					} catch (Exception ex) {
					}

					break;
				case GALLERY_REQUEST:
					try {
						// If no data intent comes back, getData throws and the catch skips the
						// whole gallery case.
						final Uri uri = data.getData();
						// A null path lookup means no image is attached and nothing changes.
						final String[] imageAttr = Utils.getMediaFilePathFromUri(uri);
						if (imageAttr != null) {
							// Decoding and compressing run on a separate thread to keep the main
							// thread free. Only the ImageView update and the camera button change
							// go back to the main looper.
							Thread thread = new Thread() {
								@Override
								public void run() {
									try {
										Bitmap bm;

										bm = MediaStore.Images.Media.getBitmap(XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver(), uri);
										if (bm == null)
											return;

										File tmpFile = new File(Utils.GetRootDirectory().getAbsolutePath(), "NuWay/Prescriptions");
										if (!tmpFile.exists())
											tmpFile.mkdirs();

										// The copy keeps the source file's name but sits in the
										// prescriptions folder.
										String newImgName = Utils.getFileName(imageAttr[0]);
										prescpFile = new File(tmpFile.getAbsolutePath(), newImgName);

										// The size tested is that of the destination file before
										// it is written. If no file of that name exists yet, its
										// length is 0 and quality becomes 90.
										int quality = 1;
										if (prescpFile.length() > 1024 * 1024 * 20L) {
											quality = 1;
										} else if (prescpFile.length() > 1024 * 1024 * 10L) {
											quality = 5;
										} else if (prescpFile.length() > 1024 * 1024 * 5L) {
											quality = 20;
										} else if (prescpFile.length() > 1024 * 1024 * 3L) {
											quality = 50;
										} else if (prescpFile.length() > 1024 * 1024 * 2L) {
											quality = 70;
										} else
											quality = 90;

										Utils.CompressBitmapToFile(bm, prescpFile.getAbsolutePath(), Bitmap.CompressFormat.JPEG, quality);

										Bitmap bmx = Utils.CompressBitmap(bm, 3);
										prescription.imgPrescp = new BitmapDrawable(getResources(), bmx);

										final ImageView imgPrescp = (ImageView) findViewById(R.id.imgPrescription);
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												imgPrescp.setImageDrawable(prescription.imgPrescp);
											}
										});

										// A fresh MyRunnable is used, so the shared one's category
										// is left alone.
										MyRunnable myRunnable = new MyRunnable();
										myRunnable.runCategory = MyRunnable.LAUNCHCAMERA;
										(new Handler(Looper.getMainLooper())).post(myRunnable);
									} catch (Exception ex) {
									}
								}
							};

							thread.start();
						}
					} catch (Exception ex) {
					}

					break;
				case RESULT_SPEECH:
					// The first recognition result, sentence-cased, replaces the comments text.
					// With no results the method returns early and skips super.onActivityResult.
					if (null != data) {
						try {
							ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
							if (text == null || text.size() < 1)
								return;

							EditText editText = (EditText) findViewById(R.id.comments);
							editText.setText(Utils.toSentenceCase(text.get(0)));
						} catch (Exception ex) {
						}
					}

					break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	//endregion

	private void getLocation() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With GPS off the user is asked to turn it on. On yes, the settings request runs from a
		// TURNONGPS worker thread.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			new AlertDialog.Builder(PlaceMedOrder.this, R.style.AppThemeMm_AlertDialog)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Turn on GPS")
					.setMessage("Turn on GPS so that your location is used to easily deliver medicines ?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MyThread myThread = new MyThread();
							myThread.runCategory = MyThread.TURNONGPS;
							myThread.start();
						}
					})
					.setNegativeButton("No", null)
					.show();
		} else {
			// Updates start even if a fix is already cached, so later fixes can still arrive
			// through CurrLocationReceived.
			if (GoogleMapUtils.myLocationObj == null) {
				GoogleMapUtils.myLocationObj = new GetMyCoord();
			}

			GoogleMapUtils.myLocationObj.startUpdate();

			// Expected as "lat,lng", for example "12.5,77.25" gives lat 12.5 and lng 77.25. If it
			// is null, nothing is set here and a later location event has to supply the position.
			String currLoc = GoogleMapUtils.myLocationObj.getCurrLocation();
			if(currLoc != null) {
				try {
					String[] latLng = currLoc.split(",");
					Double lat = Double.valueOf(latLng[0]);
					Double lng = Double.valueOf(latLng[1]);
					setAddressFromGps(new LatLng(lat, lng));
				}
				catch (Exception ex) {

				}
			}
		}
	}

	/**
	 * One worker thread class whose job is chosen by runCategory. Set runCategory before start(),
	 * because run() reads it only once.
	 */
	private class MyThread extends Thread {
		protected static final int GETDATA = 1;
		protected static final int TURNONGPS = 2;
		protected static final int SENDORDER = 3;
		protected static final int GETPHARMALIST = 4;
		protected static final int SENDPENDINGMSGS = 5;
		public int runCategory;

		@Override
		public void run() {
			try {
				switch (runCategory) {
					case GETDATA:
						// Loads the saved address and the store adapter, then makes sure the
						// contact "1800000000" is known to MessagesHelper. If it is missing, it is
						// fetched as a group contact and added.
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
						getData();

						MyContact admin = MessagesHelper.getMessageInstance().getContact("1800000000");
						if (admin == null) {
							admin = XMPPConnHelper.getXmppConnInstance().getGroupContact("1800000000");

							if (admin != null) {
								MessagesHelper.getMessageInstance().addContact(admin);
							}
						}

						break;
					case TURNONGPS:
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
						// Asks the user to turn on location, passing this activity.
						MessagesHelper.getMessageInstance().displayLocationSettingsRequest(PlaceMedOrder.this);

						break;
					case SENDORDER:
						sendOrder();
						break;
					case GETPHARMALIST: {
						try {
							List<Pharmacist> fetched;
							try {
								// If the fetch throws, an empty list is used instead, so the
								// spinner still gets the all-stores entry.
								fetched = Utils.GetPrefPharmaList(prescription.coord);
							} catch (Exception ex) {
								fetched = new ArrayList<>();
							}
							final List<Pharmacist> list = fetched;

							// A fixed first entry under user name "1800000000", labelled to send
							// to all stores in the area. sendOutThePrescription checks for this
							// name to set the contact type.
							final Pharmacist pharma = new Pharmacist("1800000000", "<Send to all stores in the area>", -1, -1, null, 0);

							final Spinner spPharmaStores = (Spinner) findViewById(R.id.spPharmaStores);

							// The shared list is changed only on the main thread, because the
							// spinner's adapter reads it there.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										prefPharmaList.clear();
										prefPharmaList.addAll(list);
										// Put at index 0 so it is the default selection after the
										// refresh.
										prefPharmaList.add(0, pharma);
										adapterPharmacists.notifyDataSetChanged();
										spPharmaStores.setSelection(0);
										// Picks the all-stores name again and clears the busy
										// flag, which lets Submit work again.
										prescription.sentToUserName = "1800000000";
										submitUnderProcess = false;
									} catch (Exception ex) {
									}
								}
							});
						} catch (Exception ex) {

						}

						break;
					}
					case SENDPENDINGMSGS:
						// Flushes queued outgoing messages after an order is saved.
						XMPPConnHelper.getXmppConnInstance().sendPendingMessages(null, MyMessage.PENDING_ALL_EXCEPT_RECEIPTS, 18);

						break;
				}
			} catch (IllegalArgumentException ex6) {
				ex6.printStackTrace();
			} catch (SecurityException ex7) {
				ex7.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Runs main-thread tasks chosen by runCategory. inputObj is read only by SHOWTOAST.
	 */
	private class MyRunnable implements Runnable {
		protected static final int LAUNCHCAMERA = 1;
		protected static final int PBARSHOW = 2;
		protected static final int PBARHIDE = 3;
		protected static final int HIDESOFTKEY = 4;
		protected static final int SHOWTOAST = 5;
		protected static final int SETPHARMAADAPTER = 6;
		protected static final int SAVEADDR = 7;
		protected static final int GETLOCATION = 8;
		protected static final int GETPERMISSIONS = 9;
		protected static final int STARTLOCATIONUPDATE = 10;

		protected Object inputObj;
		protected int runCategory;

		@Override
		public void run() {
			switch (runCategory) {
				case LAUNCHCAMERA:
					ImageView imgCamera = (ImageView) findViewById(R.id.launch_camera);
					imgCamera.setVisibility(View.INVISIBLE);
					break;
				case PBARSHOW:
					ordMedToolBar.showProgressBar();
					break;
				case PBARHIDE:
					ordMedToolBar.hideProgressBar();
					break;
				case HIDESOFTKEY:
					// The list view's window token is used to hide the keyboard.
					ListView placesLL = (ListView) findViewById(R.id.lstPlaces);
					InputMethodManager imm = (InputMethodManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(placesLL.getWindowToken(), 0);

					break;
				case SHOWTOAST:
					Utils.ShowToast((String) inputObj, Toast.LENGTH_SHORT);

					break;
				case SETPHARMAADAPTER:
					final Spinner spPharmaStores = (Spinner) findViewById(R.id.spPharmaStores);
					// getData builds the adapter on a worker thread and posts this, so the
					// spinner's adapter is set on the main thread.
					spPharmaStores.setAdapter(adapterPharmacists);
					break;
				case SAVEADDR:
					// Shown only when a saved address differs from this order's address or
					// coordinates. Both answers show the closing message and finish the screen,
					// which is why sendOutThePrescription leaves that to this dialog.
					new AlertDialog.Builder(PlaceMedOrder.this, R.style.AppThemeMm_AlertDialog)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Save this Address")
							.setMessage("Save this address for future orders ?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String locality = addressFromGps.getLocality();
									String state = addressFromGps.getAdminArea();
									// Five fields joined by ":::", for example "A:::12:::Main
									// Rd:::Town:::State". getData splits on the same separator and
									// reads indexes 0 to 4, so the order of the fields must stay
									// the same.
									String addr = prescription.name + ":::" + prescription.homeNumber + ":::" + prescription.address + ":::" + locality + ":::" + state;

									DbHelper.getDbHelperInstance().updateMyDestLocation(prescription.coord, addr);
									MessagesHelper.getMessageInstance().getMyProfile().myDestAddress = addr;
									MessagesHelper.getMessageInstance().getMyProfile().myDestLocation = prescription.coord;

									showClosureMsg();
									finish();
								}
							})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showClosureMsg();
									finish();
								}
							})
							.create()
							.show();
					break;
				case GETLOCATION: {
					boolean permitted = true;
					// On newer platforms both location permissions are checked first. If any is
					// missing, they are requested with 1237, and a grant later calls getLocation
					// from onRequestPermissionsResult.
					if (Utils.isMMOrLater) {
						String permissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
						if (Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, permissions)) {
							permitted = true;
						} else {
							permitted = false;
							Utils.askForPermissions(PlaceMedOrder.this, permissions, 1237,
									getResources().getString(R.string.lbl_location_permissions));
						}
					}

					if (permitted)
						getLocation();

					break;
				}
				case GETPERMISSIONS:
					checkSpeechPermissions();

					break;
				case STARTLOCATIONUPDATE:
					// Starts location updates, creating the shared GetMyCoord if none exists.
					if (GoogleMapUtils.myLocationObj == null) {
						GoogleMapUtils.myLocationObj = new GetMyCoord();
					}

					GoogleMapUtils.myLocationObj.startUpdate();
					break;
			}
		}
	}

	private void getData() {
		try {
			// The adapter wraps the static prefPharmaList, so filling that list later fills the
			// spinner.
			adapterPharmacists = new AdapterPharmacists(PlaceMedOrder.this, R.layout.spinner_pharmacists, prefPharmaList);
			// Until a store list arrives, the order is addressed to the all-stores name.
			prescription.sentToUserName = "1800000000";

			runnable.runCategory = MyRunnable.SETPHARMAADAPTER;
			(new Handler(Looper.getMainLooper())).post(runnable);

			// A new list for place search rows. SearchPlaces clears and refills this same object.
			startLocList = new ArrayList<>();

			MyProfile mProfile = MessagesHelper.getMessageInstance().getMyProfile();
			// With no saved destination, the location lookup is posted to the main thread because
			// it may ask for permissions or show dialogs.
			if (mProfile.myDestLocation == null) {
				MyRunnable myRunnable = new MyRunnable();
				myRunnable.runCategory = MyRunnable.GETLOCATION;
				(new Handler(Looper.getMainLooper())).post(myRunnable);
			} else {
				// The saved coordinates are used even when no saved address text exists. Stores
				// are fetched only when the address text is present too.
				prescription.coord = mProfile.myDestLocation;
				if (mProfile.myDestAddress != null) {
					String address = mProfile.myDestAddress;
					// Expects five ":::" fields. A string with fewer fields throws on indexing,
					// and the catch skips the rest of the method.
					String[] addrLines = address.split(":::");

					// Only locality and admin area are restored, which is all the address-saving
					// code reads back.
					addressFromGps = new Address(Locale.ENGLISH);

					EditText editText1 = (EditText) findViewById(R.id.name);
					editText1.setText(addrLines[0]);

					editText1 = (EditText) findViewById(R.id.address1);
					editText1.setText(addrLines[1]);

					editText1 = (EditText) findViewById(R.id.address2);
					editText1.setText(addrLines[2]);

					addressFromGps.setLocality(addrLines[3]);
					addressFromGps.setAdminArea(addrLines[4]);

					TextView locationLbl = (TextView) findViewById(R.id.lblSetLocation);
					locationLbl.setText("Location is set");

					// Stores are fetched for the saved coordinates, which also blocks Submit until
					// the list arrives.
					getPharmacistList();
				}
			}
		} catch (Exception ex) {

		}
	}

	private void attachEvents() {
		try {
			findViewById(R.id.launch_camera).setOnClickListener(this);
			final ImageView imgRemovePrescp = (ImageView)findViewById(R.id.imgRemovePrescp);
			final ImageView imgPrescp = (ImageView) findViewById(R.id.imgPrescription);
			imgPrescp.setOnClickListener(this);
			// A long press only shows the remove button. The image is removed when that button is
			// tapped.
			imgPrescp.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					prescpDeleteInitiated = true;
					imgRemovePrescp.setVisibility(View.VISIBLE);
					return true;
				}
			});
			imgRemovePrescp.setOnClickListener(this);

			findViewById(R.id.lblSetLocation).setOnClickListener(this);
			findViewById(R.id.getMyLocation).setOnClickListener(this);
			findViewById(R.id.btnCloseMap).setOnClickListener(this);

			EditText edtSearchPlace = (EditText) findViewById(R.id.txtSearchPlace);
			edtSearchPlace.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// A search starts only after more than two non-space characters: "ab" sends
					// nothing, "abc" sends a request.
					if (s.toString().trim().length() > 2) {
						String input = null;
						try {
							// The query text is URL-encoded with UTF-8 before it goes into the
							// request string.
							input = URLEncoder.encode(s.toString(), "UTF-8");
						} catch (UnsupportedEncodingException ue) {
						}

						if (input != null) {
							StringBuilder googlePlacesUrl = new StringBuilder();

							googlePlacesUrl.append("input=" + input);
							// When a position is known, results are biased to it with a radius of
							// 10000. The US locale keeps the decimal point a dot whatever the
							// device language.
							if (GoogleMapUtils.myPos != null) {
								googlePlacesUrl.append("&location=" +
										String.format(Locale.US, "%.5f", GoogleMapUtils.myLocLat) + "," + String.format(Locale.US, "%.5f", GoogleMapUtils.myLocLng));
								googlePlacesUrl.append("&radius=10000");
							}

							googlePlacesUrl.append("&language=en");

							// Each qualifying keystroke starts its own task, and the results
							// replace the list in the order the tasks finish.
							SearchPlaces searchListTask = new SearchPlaces(GoogleMapUtils.GMAPS_PLACES);
							searchListTask.execute(new String[]{googlePlacesUrl.toString()});
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
				                              int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			final ListView placesLL = (ListView) findViewById(R.id.lstPlaces);
			placesLL.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// The progress bar is hidden again in finally right after the lookup
						// starts, and onPostExecute hides it once more.
						ordMedToolBar.showProgressBar();
						runnable.runCategory = MyRunnable.HIDESOFTKEY;
						(new Handler(Looper.getMainLooper())).post(runnable);

						if (startLocList != null && startLocList.size() > 0) {
							// A row needs a place id at index 1 before its coordinates can be
							// looked up.
							if (startLocList.get(position).size() > 1) {
								String placeId = startLocList.get(position).get(1);
								SearchPlaces searchListTask = new SearchPlaces(GoogleMapUtils.GMAPS_PLACECOORD);
								searchListTask.execute(new String[]{"placeid=" + placeId});

								placesLL.setVisibility(View.GONE);

								EditText txtPlace = (EditText) findViewById(R.id.txtSearchPlace);
								txtPlace.clearFocus();
							}
						}
					} catch (Exception ex) {
					} finally {
						ordMedToolBar.hideProgressBar();
					}
				}
			});

			Spinner spPharmaStores = (Spinner) findViewById(R.id.spPharmaStores);
			spPharmaStores.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes prefPharmaList directly because the spinner's adapter
					// wraps that same list.
					prescription.sentToUserName = prefPharmaList.get(position).userName;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			final CheckBox chkIsUrgent = (CheckBox) findViewById(R.id.chkIsUrgent);
			final TextView txtNeedByDate = (TextView) findViewById(R.id.txtNeedByDate);
			final TextView txtNeedByTime = (TextView) findViewById(R.id.txtNeedByTime);

			chkIsUrgent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The need-by time can be edited only for urgent orders. The date field stays
					// clickable either way.
					txtNeedByTime.setEnabled(chkIsUrgent.isChecked());
					txtNeedByTime.setText(Utils.DateTimeToAMPMString(calendar.getTime()));
				}
			});

			if (!chkIsUrgent.isChecked()) {
				txtNeedByTime.setEnabled(false);
			}

			// The pickers are built with the application context. Their listeners are the only
			// link back to calendar.
			datePicker = new DatePicker(XMPPConnHelper.getXmppConnInstance().appContext);
			time = new TimePicker(XMPPConnHelper.getXmppConnInstance().appContext);
			time.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					// Only the hour and minute change. The date in calendar is kept.
					calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calendar.set(Calendar.MINUTE, minute);
					txtNeedByTime.setText(Utils.DateTimeToAMPMString(calendar.getTime()));

				}
			});

			txtNeedByDate.setText(Utils.DateTimeToString(calendar.getTime(), "dd-MMM-yy"));
			txtNeedByTime.setText(Utils.DateTimeToAMPMString(calendar.getTime()));
			txtNeedByDate.setOnClickListener(this);
			// The picker starts at calendar's date, and each change updates the year, month, day
			// and the date label.
			datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, monthOfYear);
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					txtNeedByDate.setText(Utils.DateTimeToString(calendar.getTime(), "dd-MMM-yy"));
				}
			});

			txtNeedByTime.setOnClickListener(this);

			EditText txtComments = (EditText) findViewById(R.id.comments);
			txtComments.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					ImageView imgGetComments = (ImageView) findViewById(R.id.imgGetComments);

					// The microphone icon shows only while the comments field is empty.
					if (s.toString().length() > 0)
						imgGetComments.setVisibility(View.GONE);
					else
						imgGetComments.setVisibility(View.VISIBLE);
				}

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
				                              int after) {

				}
			});
			findViewById(R.id.imgGetComments).setOnClickListener(this);
		} catch (Exception ex) {
		}
	}

	private void showBubbles() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
		// Tips show by default until "bubordmed" is stored as false. Once it is false, the data
		// load starts straight away and nothing else is shown.
		boolean showBubbles = prefs.getBoolean("bubordmed", true);
		if (!showBubbles) {
			MyThread myThread = new MyThread();
			myThread.runCategory = MyThread.GETDATA;
			myThread.start();

			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("* Turn on GPS and set your location automatically\n");
		sb.append("* Or touch this and choose your location on map");
		sb.append("\n\nYour location and address get saved, easier for future orders");

		// getColor with a theme argument is used from M on, and the one-argument form on older
		// versions.
		int _bubbleBgColor = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.bubblebg, null) : getResources().getColor(R.color.bubblebg);
		int _bubblePriTextColor = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.bubblepritext, null) : getResources().getColor(R.color.bubblepritext);
		int _bubbleSecTextColor = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.bubblesectext, null) : getResources().getColor(R.color.bubblesectext);

		// The first of four chained prompts, pointing in turn at the location label, the
		// prescription image, the store spinner and the urgent checkbox.
		new MaterialTapTargetPrompt.Builder(this)
				.setTarget(findViewById(R.id.lblSetLocation))
				.setPrimaryText("Set GPS Location")
				.setSecondaryText(sb.toString())
				.setFocalColour(0)
				.setBackgroundColour(_bubbleBgColor)
				.setPrimaryTextColour(_bubblePriTextColor)
				.setSecondaryTextColour(_bubbleSecTextColor)
				.setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
				.setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
				.setAutoDismiss(true)
				.setAutoFinish(true)
				.setCaptureTouchEventOutsidePrompt(true)
				.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
					@Override
					public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
						// Each prompt opens the next only on state 8 or 4. The data load and the flag
						// that stops the tips from reappearing happen only after the fourth
						// prompt.
						if (state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_FINISHED) {
							prompt.dismiss();

							StringBuilder sb = new StringBuilder();;
							sb.append("Select photo of either Prescription or List of medicines");
							new MaterialTapTargetPrompt.Builder(PlaceMedOrder.this)
									.setTarget(findViewById(R.id.imgPrescription))
									.setPrimaryText("Select Prescription photo")
									.setSecondaryText(sb.toString())
									.setFocalColour(0)
									.setBackgroundColour(_bubbleBgColor)
									.setPrimaryTextColour(_bubblePriTextColor)
									.setSecondaryTextColour(_bubbleSecTextColor)
									.setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
									.setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
									.setAutoDismiss(true)
									.setAutoFinish(true)
									.setCaptureTouchEventOutsidePrompt(true)
									.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
										@Override
										public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
											if (state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_FINISHED) {
												prompt.dismiss();

												StringBuilder sb = new StringBuilder();;
												sb.append("You can send to all Stores in your area or you can select which store to send");
												new MaterialTapTargetPrompt.Builder(PlaceMedOrder.this)
														.setTarget(findViewById(R.id.spPharmaStores))
														.setPrimaryText("Select the store")
														.setSecondaryText(sb.toString())
														.setFocalColour(0)
														.setBackgroundColour(_bubbleBgColor)
														.setPrimaryTextColour(_bubblePriTextColor)
														.setSecondaryTextColour(_bubbleSecTextColor)
														.setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
														.setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
														.setAutoDismiss(true)
														.setAutoFinish(true)
														.setCaptureTouchEventOutsidePrompt(true)
														.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
															@Override
															public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
																if (state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_FINISHED) {
																	prompt.dismiss();

																	StringBuilder sb = new StringBuilder();;
																	sb.append("If you need the medicines urgently, mark it and set a Date and time");
																	new MaterialTapTargetPrompt.Builder(PlaceMedOrder.this)
																			.setTarget(findViewById(R.id.chkIsUrgent))
																			.setPrimaryText("Mark your order as Urgent")
																			.setSecondaryText(sb.toString())
																			.setFocalColour(0)
																			.setBackgroundColour(_bubbleBgColor)
																			.setPrimaryTextColour(_bubblePriTextColor)
																			.setSecondaryTextColour(_bubbleSecTextColor)
																			.setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
																			.setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
																			.setAutoDismiss(true)
																			.setAutoFinish(true)
																			.setCaptureTouchEventOutsidePrompt(true)
																			.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
																				@Override
																				public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
																					if (state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_FINISHED) {
																						prompt.dismiss();

																						// After the last prompt both flags are stored as
																						// false, so the tips are skipped next time. Then the
																						// data load starts.
																						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
																						SharedPreferences.Editor editor = prefs.edit();
																						editor.putBoolean("bubordmed", false);
																						editor.putBoolean("keyft", false);
																						editor.apply();

																						MyThread myThread = new MyThread();
																						myThread.runCategory = MyThread.GETDATA;
																						myThread.start();
																					}
																				}
																			})
																			.show();

																	return;
																}
															}
														})
														.show();

												return;
											}
										}
									})
									.show();

							return;
						}
					}
				})
				.show();
	}

	private void checkSpeechPermissions() {
		// Below M, permissions are granted at install time, so the flag is set without asking.
		if (Utils.isMMOrLater) {
			// Both permissions must be present. Otherwise they are requested, and the answer comes
			// back under SPEECH_PERM.
			String permissions[] = {Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO};
			if (Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, permissions)) {
				hasSpeechPermissions = true;
			} else {
				Utils.askForPermissions(PlaceMedOrder.this, permissions, SPEECH_PERM,
						getResources().getString(R.string.lbl_call_permissions));
			}
		} else {
			hasSpeechPermissions = true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.launch_camera:
				boolean permitted = true;

				// From M on, both storage write and camera permissions are needed. If either is
				// missing they are requested, and the camera starts from
				// onRequestPermissionsResult once both are granted.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
					if (Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, permissions)) {
						permitted = true;
					} else {
						permitted = false;
						Utils.askForPermissions(PlaceMedOrder.this, permissions, CAMERA_PERMISSION_CODE,
								"Need your permission to access camera");
					}
				}

				if (permitted) {
					startCamera();
				}

				break;
			case R.id.imgPrescription:
				// A tap after a long press leaves removal mode instead of opening the picker.
				if(!prescpDeleteInitiated) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_REQUEST);
				}
				else {
					prescpDeleteInitiated = false;
					findViewById(R.id.imgRemovePrescp).setVisibility(View.GONE);
				}

				break;
			case R.id.imgRemovePrescp:
				// Restores the placeholder and the camera button. Clearing imgPrescp makes
				// sendOrder reject the order until a new image is attached.
				ImageView imgPrescp = (ImageView) findViewById(R.id.imgPrescription);
				View imgRemoveBtn = findViewById(R.id.imgRemovePrescp);

				imgPrescp.setImageResource(R.drawable.ic_prescription);
				ImageView imgCamera = (ImageView) findViewById(R.id.launch_camera);
				imgCamera.setVisibility(View.VISIBLE);
				imgRemoveBtn.setVisibility(View.INVISIBLE);
				prescription.imgPrescp = null;
				prescpDeleteInitiated = false;

				break;
			case R.id.getMyLocation:
				// With no known position this calls setMyCurrLoc with an initial-load value of
				// true. With a known position it passes false.
				isInitialZoomLevelSet = GoogleMapUtils.myPos == null ? false : true;
				setMyCurrLoc(!isInitialZoomLevelSet, false);

				break;
			case R.id.btnCloseMap:
				// Closing the map clears the cached position, so the next opening starts as an
				// initial load.
				GoogleMapUtils.myPos = null;
				RelativeLayout lytLocationMap = (RelativeLayout) findViewById(R.id.lytLocationMap);
				lytLocationMap.setVisibility(View.GONE);

				break;
			case R.id.lblSetLocation:
				loadMap();

				break;
			case R.id.txtNeedByDate:
				// Sends the date as "year#month#day", with the month zero-based as Calendar.MONTH
				// gives it. NEW_TASK is added because the activity starts from the application
				// context.
				Intent calDateChooser = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, CustomDatePicker.class);
				calDateChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				calDateChooser.putExtra("caller", this.getClass().getSimpleName());
				calDateChooser.putExtra("date", String.valueOf(calendar.get(Calendar.YEAR)) + "#" +
						String.valueOf(calendar.get(Calendar.MONTH)) + "#" +
						String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
				startActivity(calDateChooser);
				break;
			case R.id.txtNeedByTime:
				Intent calTimeChooser = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, CustomTimePicker.class);
				calTimeChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				calTimeChooser.putExtra("caller", this.getClass().getSimpleName());
				// Sends the time as "hour#minute" in 24-hour form with no padding, so 14:05
				// becomes "14#5".
				calTimeChooser.putExtra("time", String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + "#" + String.valueOf(calendar.get(Calendar.MINUTE)));
				startActivity(calTimeChooser);
				break;
			case R.id.imgGetComments:
				// Without permission the first tap only asks for it. A later tap starts
				// recognition.
				if (!hasSpeechPermissions) {
					MyRunnable myRunnable = new MyRunnable();
					myRunnable.runCategory = MyRunnable.GETPERMISSIONS;
					(new Handler(Looper.getMainLooper())).post(myRunnable);
				} else {
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

					try {
						// Devices without a speech recognizer throw ActivityNotFoundException,
						// which shows a toast instead.
						startActivityForResult(intent, RESULT_SPEECH);
					} catch (ActivityNotFoundException ex) {
						ShowToast("Sorry, your device does not seem to support this feature");
					}
				}

				break;
		}
	}

	@Override
	public void CurrLocationReceived(String fromName, String message) {
		// Fixes are ignored once coordinates are set, so a place chosen by tap, search or saved
		// address isn't overwritten by later GPS updates.
		if (prescription.coord == null) {
			isInitialZoomLevelSet = GoogleMapUtils.myPos == null ? false : true;
			setMyCurrLoc(!isInitialZoomLevelSet, false);

			// The message is "lat,lng", parsed the same way as in getLocation.
			String[] latLng = message.split(",");
			Double lat = Double.valueOf(latLng[0]);
			Double lng = Double.valueOf(latLng[1]);

			setAddressFromGps(new LatLng(lat, lng));
		}
	}

	@Override
	public void LocationShareCancelled() {

	}

	private void loadMap() {
		// The map loads asynchronously. The overlay is shown straight away below, before
		// onMapReady runs.
		MapFragment fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapCustLocation);
		fragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap mMap) {
				try {
					map = mMap;
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

					// With no destination set, an existing location source centres the map on the
					// current position. Otherwise only a hint is shown, based on the GPS and
					// permission state, and nothing is requested here.
					if (prescription.coord == null) {
						if (GoogleMapUtils.myLocationObj != null) {
							isInitialZoomLevelSet = GoogleMapUtils.myPos == null ? false : true;
							setMyCurrLoc(!isInitialZoomLevelSet ? true : false, false);
						} else {
							boolean permitted = true;

							LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

							if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								ShowToast("Search and choose your location on the map");
							} else {
								if (Utils.isMMOrLater) {
									String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
									if (Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, permissions)) {
										permitted = true;
									} else {
										permitted = false;
									}
								}

								if (permitted) {
									ShowToast("Please wait, your GPS location is being fetched");
								} else {
									ShowToast("Search and choose your location on the map");
								}
							}
						}
					} else {
						// With a destination already set, the map is cleared and a marker is
						// placed there.
						map.clear();
						String[] latLng = prescription.coord.split(",");
						Double lat = Double.valueOf(latLng[0]);
						Double lng = Double.valueOf(latLng[1]);

						GoogleMapUtils.setCurrLoc(map, MessagesHelper.getMessageInstance().getMyUserName(), "Dest.", lat, lng, true, false);
					}

					map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
						@Override
						public void onMapClick(LatLng latLng) {
							try {
								// A tap replaces the marker and sets the destination. The address
								// field is emptied first so the reverse geocode can fill it.
								map.clear();

								GoogleMapUtils.setCurrLoc(map, MessagesHelper.getMessageInstance().getMyUserName(), "Dest.",
										latLng.latitude, latLng.longitude, false, false);

								EditText address2 = (EditText) findViewById(R.id.address2);
								address2.setText("");

								setAddressFromGps(latLng);

								TextView locationLbl = (TextView) findViewById(R.id.lblSetLocation);
								locationLbl.setText("Location is Set");
							} catch (Exception ex) {
							}
						}
					});
				} catch (Exception ex) {
				}
			}
		});

		RelativeLayout lytLocationMap = (RelativeLayout) findViewById(R.id.lytLocationMap);
		lytLocationMap.setVisibility(View.VISIBLE);
	}

	private void setMyCurrLoc(boolean isInitialLoad, boolean addMarker) {
		try {
			boolean permitted = true;
			// A missing permission triggers a request with 1237. Its grant calls getLocation, not
			// this method.
			if (Utils.isMMOrLater) {
				String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
				if (Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, permissions)) {
					permitted = true;
				} else {
					permitted = false;
					Utils.askForPermissions(this, permissions, 1237,
							getResources().getString(R.string.lbl_location_permissions));
				}
			}

			if (permitted) {
				LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

				// With GPS off, the location settings request is shown instead of moving the map.
				if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					MessagesHelper.getMessageInstance().displayLocationSettingsRequest(this);
				} else {
					GoogleMapUtils.setMyLoc(map, isInitialLoad, addMarker);
				}
			}
		} catch (Exception ex) {

		}
	}

	private void setAddressFromGps(LatLng latLng) {
		try {
			// Uses the full precision of String.valueOf, so 12.5 and 77.25 become "12.5,77.25".
			// sendOutThePrescription compares this exact text with the saved location.
			prescription.coord = String.valueOf(latLng.latitude) + "," + String.valueOf(latLng.longitude);
			TextView locationLbl = (TextView) findViewById(R.id.lblSetLocation);
			locationLbl.setText("Location is Set");
			// The store fetch starts before geocoding, so it still runs if the geocoder fails or
			// finds nothing.
			getPharmacistList();

			List<Address> addresses;
			Geocoder geocoder;

			geocoder = new Geocoder(this, Locale.getDefault());
			// A blocking lookup for at most one address. An exception leaves the address field and
			// addressFromGps as they were.
			addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

			// With no match, addressFromGps keeps its earlier value and the address field stays as
			// it is.
			if (addresses.size() == 0)
				return;

			addressFromGps = addresses.get(0);
			String addressLine = addressFromGps.getAddressLine(0);
			EditText address2 = (EditText) findViewById(R.id.address2);
			address2.setText(addressLine);

		} catch (Exception ex) {
		}
	}

	/**
	 * apiType picks the call: GMAPS_PLACES returns search rows for the list, and GMAPS_PLACECOORD
	 * returns coordinates for one place id.
	 */
	protected class SearchPlaces extends AsyncTask<String, Void, String> {
		private int apiType = 0;

		public SearchPlaces(int apiType) {
			this.apiType = apiType;
		}

		@Override
		protected String doInBackground(String... strings) {
			// The network call runs on the background thread. Only the query part is passed in.
			return GoogleMapUtils.callGoogleMapsApi(apiType, strings[0]);
		}

		@Override
		protected void onPostExecute(String string) {
			super.onPostExecute(string);

			try {
				// A null response changes nothing, and for a coordinate lookup it leaves the
				// progress bar as it is.
				if (string != null) {
					switch (apiType) {
						case GoogleMapUtils.GMAPS_PLACES:
							try {
								List<List<String>> _startingLocations = GoogleMapUtils.searchListParse(new JSONObject(string));

								ListView placesLL = (ListView) findViewById(R.id.lstPlaces);
								// An empty result hides the list and shows a toast.
								if (_startingLocations.size() < 1) {
									Toast.makeText(getBaseContext(), "No search results", Toast.LENGTH_SHORT).show();

									placesLL.setVisibility(View.GONE);
								}
								else {
									List<String> arrayAdapterSource = new ArrayList<String>();
									for (int i = 0; i < _startingLocations.size(); i++) {
										// Rows with no text are left out of the shown list.
										if (_startingLocations.get(i).size() > 0) {
											arrayAdapterSource.add(_startingLocations.get(i).get(0));
										}
									}

									// Filled in place because the item click handler reads
									// startLocList.
									startLocList.clear();
									startLocList.addAll(_startingLocations);

									if (locSearchListAdapter == null) {
										locSearchListAdapter = new ArrayAdapter<String>(PlaceMedOrder.this, R.layout.autocomplete_list_layout_whitetext, arrayAdapterSource);
										placesLL.setAdapter(locSearchListAdapter);
									} else {
										locSearchListAdapter.clear();
										locSearchListAdapter.addAll(arrayAdapterSource);
										locSearchListAdapter.notifyDataSetChanged();
									}

									placesLL.setVisibility(View.VISIBLE);
								}
							} catch (Exception ex1) {
							}

							break;
						case GoogleMapUtils.GMAPS_PLACECOORD:
							LatLng placeCoord = GoogleMapUtils.getPlaceCoord(string);
							ordMedToolBar.hideProgressBar();

							// Without coordinates the map stays where it is.
							if (placeCoord != null) {
								GoogleMapUtils.zoomInCamera(map, placeCoord, GoogleMapUtils.MAP_ANIMATED_ZOOM_IN_SCALE_SEL_PLACE, false, true);
							}

							break;
					}
				}
			} catch (Exception ex2) {
				ordMedToolBar.hideProgressBar();
			}
		}
	}

	private void getPharmacistList() {
		// Submit stays blocked and no store is chosen until GETPHARMALIST puts the list in place.
		submitUnderProcess = true;
		prescription.sentToUserName = null;

		MyThread myThread = new MyThread();
		myThread.runCategory = MyThread.GETPHARMALIST;
		myThread.start();
	}

	private void sendOrder() {
		String errMsg = null;

		// The checks run in order: image, then location, then store. Only the first one that fails
		// is reported.
		if (prescription.imgPrescp == null) {
			errMsg = "Photo of Prescription or list of medicines is mandatory, please attach";
		}

		if (errMsg != null) {
			ShowToast(errMsg);
			return;
		}

		// With no location, a prompt points at the location label. Dismissing it opens the map. It
		// runs on the main thread because sendOrder runs on a worker thread.
		if (prescription.coord == null) {
			int _bubbleBgColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.bubblebg, null) : getResources().getColor(R.color.bubblebg);
			int _bubblePriTextColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.bubblepritext, null) : getResources().getColor(R.color.bubblepritext);
			int _bubbleSecTextColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.bubblesectext, null) : getResources().getColor(R.color.bubblesectext);

			StringBuilder sb = new StringBuilder();
			sb.append("Your GPS location is mandatory, please select your location on Map");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			new MaterialTapTargetPrompt.Builder(PlaceMedOrder.this)
					.setTarget(findViewById(R.id.lblSetLocation))
					.setPrimaryText("Select the store")
					.setSecondaryText(sb.toString())
					.setFocalColour(0)
					.setBackgroundColour(_bubbleBgColor)
					.setPrimaryTextColour(_bubblePriTextColor)
					.setSecondaryTextColour(_bubbleSecTextColor)
					.setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
					.setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
					.setAutoDismiss(true)
					.setAutoFinish(true)
					.setCaptureTouchEventOutsidePrompt(true)
					.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
						@Override
						public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
							// Only states 8 and 4 lead on to the map. Any other prompt state leaves the
							// order screen as it is.
							if (state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_FINISHED) {
								prompt.dismiss();

								loadMap();

								return;
							}
						}
					})
					.show();
				}
			});

			return;
		}

		// The store is null while a store list is loading.
		if (prescription.sentToUserName == null) {
			IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Store not selected");

			return;
		}

		// On success the flag stays true and the screen finishes. It is cleared only on a failed
		// save.
		submitUnderProcess = true;
		MyRunnable pbarRunnable = new MyRunnable();
		pbarRunnable.runCategory = MyRunnable.PBARSHOW;
		(new Handler(Looper.getMainLooper())).post(pbarRunnable);

		// Two separate time reads, so the order id and the order time can differ by a millisecond.
		prescription.orderID = System.currentTimeMillis();
		prescription.orderDateInMs = System.currentTimeMillis();
		prescription.userName = MessagesHelper.getMessageInstance().getMyUserName();

		EditText editText1 = (EditText) findViewById(R.id.name);
		prescription.name = editText1.getText().toString();

		editText1 = (EditText) findViewById(R.id.address1);
		prescription.homeNumber = editText1.getText().toString();

		editText1 = (EditText) findViewById(R.id.address2);
		prescription.address = editText1.getText().toString();

		CheckBox chk1 = (CheckBox) findViewById(R.id.chkIsUrgent);
		prescription.isUrgent = chk1.isChecked();

		String needBy = null;
		// The need-by value is written only for urgent orders, as "dd-MMM-yy HH:mm", and an empty
		// string becomes null. A non-urgent order keeps neededBy as it was, which is null for a
		// new Prescription.
		if (prescription.isUrgent) {
			needBy = Utils.DateTimeToString(calendar.getTime(), "dd-MMM-yy HH:mm");
			prescription.neededBy = needBy.length() > 0 ? needBy : null;
		}

		EditText comments = (EditText) findViewById(R.id.comments);
		prescription.comments = comments.getText().toString();

		prescription.status = Prescription.TOBESENT;

		// Needs prescpFile, which is set whenever an image has been attached.
		prescription.prescpPathLocal = prescpFile.getAbsolutePath();

		prescription.prescpName = prescpFile.getName();
		// The server path is "healthcare/" plus the local file name.
		prescription.prescpPathOnSvr = "healthcare/" + prescpFile.getName();

		// The full Prescription is serialized, including the image drawable field.
		String serializedPrescp = new Gson().toJson(prescription, Prescription.class);

		sendOutThePrescription(serializedPrescp);
	}

	private void sendOutThePrescription(String serializedPrescp) {
		try {
			// Addressed to the chosen store's user name with outbox status. This same message
			// object is queued as a pending message below.
			MyMessage msg = new MyMessage(-1L, prescription.sentToUserName,
					prescription.sentToUserName + "@@chat.example/Spark 2.6.3",
					1,
					serializedPrescp, null,
					MyMessage.MSG_TYPE_PHARMA_PRESCP, MessagesHelper.getMessageInstance().getMyUserName(),
					null, null, null, -1L, -1L, null, null, null, -1, null,
					1,
					Utils.getCurrentDateTime(), false, MyMessage.MSG_TYPE_STATUS_OUTBOX, false, false);
			// If the insert returns 0 or less, nothing more happens: the progress bar stays shown
			// and Submit stays blocked.
			long msgId = DbHelper.getDbHelperInstance().insertDataInUserMessages(msg);

			if (msgId > 0) {
				msg.setMessageID(msgId);
				msg.setMsgIdFromOrigin(msgId);

				prescription.msgID = msgId;

				boolean showClosureMsg = true;
				try {
					MyProfile mProfile = MessagesHelper.getMessageInstance().getMyProfile();
					String locality = addressFromGps.getLocality();
					String state = addressFromGps.getAdminArea();
					String addr = prescription.name + ":::" + prescription.homeNumber + ":::" + prescription.address + ":::" + locality + ":::" + state;
					// The first order saves the address silently. A later order whose address or
					// coordinates differ, ignoring case, asks through SAVEADDR instead. An
					// identical one saves nothing.
					if (mProfile.myDestAddress == null) {
						DbHelper.getDbHelperInstance().updateMyDestLocation(prescription.coord, addr);
						mProfile.myDestAddress = addr;
						mProfile.myDestLocation = prescription.coord;
					} else if (!mProfile.myDestAddress.equalsIgnoreCase(addr) ||
							!mProfile.myDestLocation.equalsIgnoreCase(prescription.coord)) {
						try {
							// The SAVEADDR dialog shows the closing message and finishes itself,
							// so that is skipped here.
							showClosureMsg = false;
							runnable.runCategory = MyRunnable.SAVEADDR;
							(new Handler(Looper.getMainLooper())).post(runnable);
						} catch (Exception ex) {
						}
					}
				} catch (Exception ex) {
				}

				// The order row is stored before the message is queued. Queueing happens only when
				// this succeeds.
				if (DbHelper.getDbHelperInstance().addNewPrescriptionOrder(prescription)) {
					PendingMessage pMsg = new PendingMessage();
					pMsg.setMessage(msg);
					// Contact type 2 for the all-stores name, 1 for a single store.
					pMsg.setContactType(prescription.sentToUserName.equalsIgnoreCase("1800000000") ? 2 : 1);
					pMsg.setPingStatus(msg.getPingStatus());
					pMsg.setSkipCounter(0);
					MessagesHelper.getMessageInstance().addPendingMsg(pMsg);

					if (showClosureMsg) {
						showClosureMsg();

						finish();
					}
				} else {
					// On failure an error tip is shown with the order id, Submit is re-enabled and
					// the progress bar is hidden.
					Intent toolTipIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
					toolTipIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					toolTipIntent.putExtra("hdr", "Order ID : " + String.valueOf(prescription.orderID));
					toolTipIntent.putExtra("freetext", "Error submitting prescription, please try again");
					XMPPConnHelper.getXmppConnInstance().appContext.startActivity(toolTipIntent);

					submitUnderProcess = false;
					MyRunnable pbarRunnable = new MyRunnable();
					pbarRunnable.runCategory = MyRunnable.PBARHIDE;
					(new Handler(Looper.getMainLooper())).post(pbarRunnable);
				}
			}
		} catch (Exception ex) {

		}
	}

	private void showClosureMsg() {
		String closureMsg = null;

		// When offline, the order waits in the pending queue and the message says so. When online,
		// a SENDPENDINGMSGS thread sends the queue now.
		if (NetworkUtil.TYPE_NOT_CONNECTED == NetworkUtil.getConnectivityStatus(XMPPConnHelper.getXmppConnInstance().appContext)) {
			closureMsg = "Your order will be posted once you have internet connection. Thank you.";
		} else {
			MyThread myThread = new MyThread();
			myThread.runCategory = MyThread.SENDPENDINGMSGS;
			myThread.start();

			closureMsg = "Your Order will be sent out now. Thank you.";
		}

		Intent closingIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
		// NEW_TASK is needed because the tip activity is started from the application context.
		closingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		closingIntent.putExtra("hdr", "Order ID : " + String.valueOf(prescription.orderID));
		closingIntent.putExtra("freetext", closureMsg);
		XMPPConnHelper.getXmppConnInstance().appContext.startActivity(closingIntent);
	}

	public void ShowToast(String msg) {
		// A new MyRunnable, so a later post of the shared one can't change this toast before the
		// main thread reaches it. This path exists because callers such as sendOrder run on
		// worker threads.
		MyRunnable runnable = new MyRunnable();
		runnable.runCategory = MyRunnable.SHOWTOAST;
		runnable.inputObj = msg;
		(new Handler(Looper.getMainLooper())).post(runnable);
	}

}
