/*
 * Lists the routes returned by DbHelper.getSavedRoutes(null, null) through
 * CustomRouteDeleteAdapter. The user can select all of them, clear the selection, delete the
 * selected routes or share one. While resumed, the activity is registered with the events handler
 * for ShowToast, and it shows each toast it receives on the UI thread. A successful delete
 * finishes with RESULT_OK, while a successful share simply finishes.
 */
package com.obvavio.cclib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.adapter.CustomRouteDeleteAdapter;

import java.util.List;

public class SavedRoutesDelete extends AppCompatActivity implements IEventsProgressInd {

    private ListView lstSavedRoutes = null;
    private CustomRouteDeleteAdapter adapter = null;
    private List<Route> savedRoutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the layout is inflated with it.
        Utils.setThemeMm(this,"smokywhite","Dialog");
        setContentView(R.layout.activity_saved_routes_delete);

        onLoad();
    }

    /**
     * This registration must stay paired with the unregister call in onPause, so the handler only
     * holds this activity while it is in front.
     */
    @Override
    public void onResume() {
        //be sure to register for the Events Handler to call us
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ShowToast");

        super.onResume();
    }

    @Override
    protected void onPause() {
        //de-register from the Events handler
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");

        super.onPause();
    }

    private void onLoad() {

        // When getSavedRoutes returns null, no adapter is made and no click listeners are
        // attached, so the buttons do nothing and the handlers below never meet a null adapter.
        savedRoutes = DbHelper.getDbHelperInstance().getSavedRoutes(null, null);

        if (savedRoutes != null) {

            adapter = new CustomRouteDeleteAdapter(this, savedRoutes);

            lstSavedRoutes = findViewById(R.id.lstSavedRoutes);
            lstSavedRoutes.setAdapter(adapter);

            attachEvents();
        }
    }

    private void attachEvents() {

        findViewById(R.id.icSelAllRoutes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAllItems();
            }
        });

        findViewById(R.id.icUnselAllRoutes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unSelectAllItems();
            }
        });

        findViewById(R.id.icDelSelRoutes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelectedRoutes();
            }
        });

        findViewById(R.id.icShareRoute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareSelectedRoute();
            }
        });
    }

    private void selectAllItems() {
        adapter.selectAll();
        // notifyDataSetChanged redraws the rows so the list shows the adapter's new selection.
        adapter.notifyDataSetChanged();
    }

    private void unSelectAllItems() {
        adapter.removeSelection();
        adapter.notifyDataSetChanged();
    }

    private void deleteSelectedRoutes() {
        // When deleteRoutes returns false the activity stays open, and no message is shown here.
        if (adapter.deleteRoutes()) {

            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    private void shareSelectedRoute() {
        // A false result is taken to mean nothing is selected, and the prompt toast is shown
        // instead of finishing.
        if (adapter.shareSelectedRoute()) {
            finish();
        }
        else {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Select a route");
        }
    }

    @Override
    public void ShowToast(final String toastMsg) {

        // ShowToast can be called off the UI thread, so runOnUiThread moves the toast onto it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void ProgressBarShow() {
        //we don't use
    }

    @Override
    public void ProgressBarHide() {
        //we don't use
    }


}
