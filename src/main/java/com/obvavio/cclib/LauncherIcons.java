package com.obvavio.cclib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obvavio.cclib.adapter.CustomMainScrMenuAdapter;

import java.util.List;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Home screen of tiles plus a right-side drawer menu. It listens for "ShowToast" events only
 * between onResume and onPause.
 */
public class LauncherIcons extends AppCompatActivity implements IEventsProgressInd, View.OnClickListener {
    private boolean showAsLauncher = false;
    private DrawerLayout drawerLayout = null;
    /**
     * Preference key for whether this screen is remembered as the last screen. It defaults to true
     * when unset.
     */
    public static final String USE_AS_lAUNCHER_PREF_KEY = "lnch";
    private ListView mDrawerList;
    private CustomMainScrMenuAdapter mMnuAdapter=null;
    private int currMenuPos=-1;
    private List<MainScrMenuRowItem> menuItems=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. The theme is applied before setContentView so that inflation uses it.
        // onLoad reads the bubble preference that showBubbles checks. Any exception skips all
        // later steps.
        super.onCreate(savedInstanceState);

        try {
            Utils.setThemeMm(this, "smokywhite", "NoActionBar");
            setContentView(R.layout.activity_launcher_icons);
            this.onLoad();
            addMenuItems();

            showBubbles();

            verifyDeviceStatus();
        }
        catch (Exception e) {

        }

    }

    @Override
    public void onResume(){
        // Paired with the unregister in onPause, so the event handler refers to this activity only
        // while it is in the foreground.
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this,"ShowToast");
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this,"ShowToast");
        super.onPause();
        // Saves which screen counts as last: this class when showAsLauncher is on, otherwise
        // ChatMainScreen.
        try {
            if (showAsLauncher){
                Utils.storeLastScreenName(this.getClass().getName());
            }
            else{
                Utils.storeLastScreenName(ChatMainScreen.class.getName());
            }


        }
        catch (Exception e){

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.launcher_screen_action_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer button toggles the right-hand drawer. The result of super is still returned
        // for every item.
        if (item.getItemId()==R.id.mnuLauncherDrawer){
            if (drawerLayout!=null){
                try {
                    if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                    else
                        drawerLayout.openDrawer(Gravity.RIGHT);
                }
                catch (Exception e){

                }

            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires every tile and the drawer button to onClick, then loads the preferences this screen
     * uses.
     */
    private void onLoad(){
        try{
            findViewById(R.id.ld_drawer).setOnClickListener(this);
            findViewById(R.id.tile_chats).setOnClickListener(this);
            findViewById(R.id.tile_imp_pings).setOnClickListener(this);
            findViewById(R.id.tile_unread_pings).setOnClickListener(this);
            findViewById(R.id.tile_reminders).setOnClickListener(this);
            findViewById(R.id.tile_find_my_friend).setOnClickListener(this);
            findViewById(R.id.tile_check_routes).setOnClickListener(this);

            // Reads the same default preferences that the checkbox listener and the bubble
            // listener write to.
            SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
            Constants.showBubbleLauncherLoad =sp.getBoolean("bublnch",true);

            showAsLauncher=sp.getBoolean(USE_AS_lAUNCHER_PREF_KEY,true);

            CheckBox chkKeepLauncher=(CheckBox)findViewById(R.id.chkKeepLauncher);
            // The saved value is set before the listener is attached, so this initial setChecked
            // does not write the preference back.
            chkKeepLauncher.setChecked(showAsLauncher);
            chkKeepLauncher.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                    SharedPreferences.Editor spEd=sp.edit();
                    spEd.putBoolean(USE_AS_lAUNCHER_PREF_KEY,isChecked);
                    spEd.apply();
                    showAsLauncher=isChecked;


                }
            });
        }
        catch (Exception e){

        }

    }

    /**
     * Sizes the drawer list, loads its rows and sets up row clicks.
     */
    private void addMenuItems(){

        try {
            mDrawerList = (ListView) findViewById(R.id.drawerlistlauncher);
            drawerLayout=(DrawerLayout)findViewById(R.id.drawerlayoutlauncher);

            DisplayMetrics display=getResources().getDisplayMetrics();
            // The drawer takes half the screen width. For example, 1080 px wide gives a 540 px
            // drawer.
            int mnulen=(display.widthPixels)/2;
            DrawerLayout.LayoutParams params=(DrawerLayout.LayoutParams)mDrawerList.getLayoutParams();
            params.width=mnulen;
            mDrawerList.setLayoutParams(params);

            menuItems= Utils.getMenuItems(LauncherIcons.class.getSimpleName(),true);


            // Fall back to the full menu list when the filtered one is empty
            if (menuItems==null || menuItems.size()==0) {
                menuItems = Utils.getMenuItems(LauncherIcons.class.getSimpleName(), false);
            }

            mMnuAdapter=new CustomMainScrMenuAdapter(this,menuItems);

            // setAdapter is deferred to a later message on the UI thread rather than run inside
            // this call.
            mDrawerList.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerList.setAdapter(mMnuAdapter);
                }
            });

            mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        currMenuPos=position;
                        // The row is read into a final local before the thread starts. A later
                        // click that changes currMenuPos cannot change which item this thread acts
                        // on.
                        final MainScrMenuRowItem currMenuItem=menuItems.get(currMenuPos);

                        // The menu action runs on a new thread, so the drawer closes without
                        // waiting for it.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    onMenuItemSelected(currMenuItem.getMenuID());

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();
                        drawerLayout.closeDrawer(Gravity.RIGHT);

                    }
                    catch (Exception e){

                    }

                }
            });

        }
        catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Shows a one-time tap-target prompt on the check-routes tile. It is skipped once the
     * "bublnch" flag is false.
     */
    private void showBubbles(){

        if (!Constants.showBubbleLauncherLoad){
            return;
        }
        SpannableString content = new SpannableString("Find out which route is best and" + " " + "what time to start");
        // The text is "Find out which route is best and" (32 chars), a space (index 32), then
        // "what time to start" (18 chars). Span 33 to 51 therefore underlines exactly "what time
        // to start".
        content.setSpan(new UnderlineSpan(), 33, 51, 0);
        int focalColor=0;
        int bgclr=0;
        int primText=0;
        int secText=0;

        // API 23 and above use the getColor overload that takes a theme. Older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            bgclr=getResources().getColor(R.color.bubblebg,null);
            primText=getResources().getColor(R.color.bubblepritext,null);
            secText=getResources().getColor(R.color.bubblesectext,null);
        }
        else{
            bgclr=getResources().getColor(R.color.bubblebg);
            primText=getResources().getColor(R.color.bubblepritext);
            secText=getResources().getColor(R.color.bubblesectext);
        }
        new MaterialTapTargetPrompt.Builder(LauncherIcons.this)
                .setTarget(findViewById(R.id.tile_check_routes))
                .setPrimaryText("Choose a time and check traffic")
                .setSecondaryText(content)
                .setFocalColour(focalColor)
                .setBackgroundColour(bgclr)
                .setPrimaryTextColour(primText)
                .setSecondaryTextColour(secText)
                .setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
                .setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
                .setAutoDismiss(true)
                .setAutoFinish(true)
                .setCaptureTouchEventOutsidePrompt(true)
               .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                        // On these states the prompt is dismissed and the flag is cleared in both
                        // the preferences and Constants, so the prompt does not appear on later
                        // loads.
                        if (state == 8 || state == MaterialTapTargetPrompt.STATE_FINISHED) {
                            prompt.dismiss();
                            SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                            SharedPreferences.Editor spEd=sp.edit();
                            spEd.putBoolean("bublnch",false);
                            spEd.apply();

                            Constants.showBubbleLauncherLoad =false;

                        }
                    }
                })
                .show();

    }

    /**
     * Opens VerifyPhoneNum when Utils.deviceID is set and differs, ignoring case, from the
     * profile's password field. A null deviceID skips the check.
     */
    private void verifyDeviceStatus(){

        if (Utils.deviceID!=null && !Utils.deviceID.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyProfile().password)) {
            Intent i = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, VerifyPhoneNum.class);
            // NEW_TASK is required because the activity is started from the application context,
            // not from this activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            XMPPConnHelper.getXmppConnInstance().appContext.startActivity(i);
        }
    }

    /**
     * Called on the worker thread from a drawer row click. IDs that match no branch do nothing.
     */
    private void onMenuItemSelected(int menuID){

        if (menuID==ChatMainScreen.MNU_ITEM_CREATE_GROUP){

            startActivity(new Intent(XMPPConnHelper.getXmppConnInstance().appContext, Group_Creation_Scr_One.class));
        }
        else if (menuID==ChatMainScreen.MNU_ITEM_SHOW_MY_CONTACTS){
            Intent i=new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ContactsMain.class);
            startActivity(i);
        }
        else if (menuID==ChatMainScreen.MNU_ITEM_SHOW_CALLS_LOG){
            Intent i=new Intent(XMPPConnHelper.getXmppConnInstance().appContext, CallLogs.class);
            startActivity(i);
        }
        else if (menuID==ChatMainScreen.MNU_ITEM_SHOW_MY_PROFILE){

            MyProfile prf=MessagesHelper.getMessageInstance().getMyProfile();
            // Wraps the user's own profile as a contact, so ContactProfileScreen shows the user.
            MyContact mc=new MyContact(prf.userName,prf.memberName,prf.full_ID,1,prf.profilePicID,prf.profilePic,null,prf.email,prf.phoneNumber,prf.vehicleRegnNumber);
            MessagesHelper.getMessageInstance().setCurrentContactProfile(mc);

            Intent i=new Intent(XMPPConnHelper.getXmppConnInstance().appContext,ContactProfileScreen.class);
            startActivity(i);
        }
        else if (menuID==ChatMainScreen.MNU_ITEM_FIND_MY_FRIEND) {

            Intent fmf=new Intent(XMPPConnHelper.getXmppConnInstance().appContext,FindMyFriend.class);
            // caller 2 and caller 1 match the extras sent by the find-my-friend and check-routes
            // tiles in onClick.
            fmf.putExtra("caller",FindMyFriend.CALLER_FRIENDS);
            startActivity(fmf);
        }
        else if (menuID==ChatMainScreen.MNU_ITEM_SHOW_ROUTES) {
            Intent fmf=new Intent(XMPPConnHelper.getXmppConnInstance().appContext,FindMyFriend.class);
            fmf.putExtra("caller",FindMyFriend.CALLER_ROUTES);
            startActivity(fmf);
        }
        else if (menuID==ChatMainScreen.MNU_ITEM_BACKUP_ALL_CONV){
            Runnable backupRunnable=new Runnable() {
                @Override
                public void run() {
                    try {
                        Utils.backupAll(LauncherIcons.this);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }
            };
            // The backup runs on the UI thread even though this method is reached from a worker
            // thread.
            runOnUiThread(backupRunnable);
        }
        else if (menuID==ChatMainScreen.MNU_ITEM_RESTORE_CONV){
            Utils.getBackedUpFilePath(this, 1155);
        }
        else if (menuID==ChatMainScreen.MNU_ITEM_SETTINGS){
            Intent i=new Intent(XMPPConnHelper.getXmppConnInstance().appContext,Settings.class);
            startActivity(i);
        }
        else if (menuID==ChatMainScreen.MNU_ITEM_WRITE_PING){
            // Clears the current contact and the whole task stack. SecondScreen is stored as the
            // last screen before it starts.
            MessagesHelper.getMessageInstance().setCurrentContactProfile(null);

            Intent i=new Intent(XMPPConnHelper.getXmppConnInstance().appContext,SecondScreen.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("mode", SecondScreen.MODE_NEW_PING);

            Utils.storeLastScreenName(SecondScreen.class.getName());
            startActivity(i);
        }
        else{
            // These IDs have their own try, so an exception here does not reach the click thread's
            // handler.
            try {
                if (menuID == ChatMainScreen.MNU_ITEM_SET_MY_REMINDER) {
                    // Set reminder

                    Intent i = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, AddReminder.class);
                    // NEW_TASK is needed because this start goes through the application context.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("username", MessagesHelper.getMessageInstance().getMyUserName());
                    XMPPConnHelper.getXmppConnInstance().appContext.startActivity(i);

                } else if (menuID == ChatMainScreen.MNU_ITEM_MY_RECHARGE) {
                    // Recharge details
                    Intent rch=new Intent(XMPPConnHelper.getXmppConnInstance().appContext,RechargeDetails.class);
                    rch.putExtra("phonenumber",MessagesHelper.getMessageInstance().getMyProfile().phoneNumber);
                    // The opcode extra is added only when both the operator-code object and its
                    // code are non-null.
                    if (MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode!=null && MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode.operator_code!=null)
                         rch.putExtra("opcode",MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode.operator_code);
                    rch.putExtra("name","Me");

                    startActivity(rch);
                } else if (menuID == ChatMainScreen.MNU_ITEM_SERVICE) {
                    // Services
                    Intent services = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, Services.class);
                    startActivity(services);

                } else if (menuID == ChatMainScreen.MNU_ITEM_SHOW_MY_POLLS) {
                    // My Polls
                    Intent i=new Intent(XMPPConnHelper.getXmppConnInstance().appContext,MyPolls.class);
                    startActivity(i);
                }


            }
            catch (Exception e){

            }

        }



    }

    @Override
    public void ShowToast(final String toastMsg) {

        Runnable toast=new Runnable() {
            @Override
            public void run() {
                Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
            }
        };

        runOnUiThread(toast);
    }

    @Override
    public void onClick(View v) {

        // Each tile finishes this activity after starting its target, so Back does not return
        // here.
        switch (v.getId()){
            case R.id.tile_chats:
                Intent chatsAll=new Intent(XMPPConnHelper.getXmppConnInstance().appContext,ChatMainScreen.class);
                startActivity(chatsAll);
                finish();
                break;

            case R.id.tile_imp_pings:
                Intent chatsImp=new Intent(XMPPConnHelper.getXmppConnInstance().appContext,FilteredChats.class);
                chatsImp.putExtra("filt",FilteredChats.FILTER_TYPE_CHAT_IMP);
                startActivity(chatsImp);
                finish();
                break;

            case R.id.tile_unread_pings:
                Intent chatsUnread=new Intent(XMPPConnHelper.getXmppConnInstance().appContext,FilteredChats.class);
                chatsUnread.putExtra("filt",FilteredChats.FILTER_TYPE_CHAT_UNREAD);
                startActivity(chatsUnread);
                finish();
                break;

            case R.id.tile_reminders:
                Intent rems=new Intent(XMPPConnHelper.getXmppConnInstance().appContext,ShowMyReminders.class);
                startActivity(rems);
                finish();
                break;

            case R.id.tile_find_my_friend:
                Intent fmf=new Intent(XMPPConnHelper.getXmppConnInstance().appContext,FindMyFriend.class);
                fmf.putExtra("caller",FindMyFriend.CALLER_FRIENDS);
                startActivity(fmf);
                finish();
                break;

            case R.id.tile_check_routes:
                Intent map=new Intent(XMPPConnHelper.getXmppConnInstance().appContext,FindMyFriend.class);
                map.putExtra("caller",FindMyFriend.CALLER_ROUTES);
                startActivity(map);
                finish();
                break;

            case R.id.ld_drawer:
                // The drawer-button tile toggles the right drawer, the same as the action-bar
                // item.
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)){
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                }
                else{
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
                break;
        }

    }

    @Override
    public void ProgressBarHide() {

    }

    @Override
    public void ProgressBarShow() {

    }
}
