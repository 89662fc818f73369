package com.obvavio.cclib.ops;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvavio.cclib.EventsHandler;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * IntentService counterpart of ProcessIncomingMsgJobService. It parses the "msg" extra into a
 * string map on the worker thread and passes it to EventsHandler.
 */
public class ProcessIncomingMsgService extends IntentService {
    public static final String INCOMING_MSG = "msg";

    public ProcessIncomingMsgService() {
        super("ProcessIncomingMsgService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        try {
            Bundle bundle = workIntent.getExtras();
            // Intents with no extras, or with no "msg" extra, are ignored.
            if (bundle == null) return;
            String msgJson = bundle.getString(INCOMING_MSG);

            if (msgJson == null) return;
            Map<String, String> incMsg = null;
            Type recMapType = new TypeToken<Map<String, String>>() {
            }.getType();
            Gson gson = new Gson();
            // Malformed JSON throws here and is swallowed, so the message is dropped.
            incMsg = gson.fromJson(msgJson, recMapType);
            EventsHandler.getEventHandlerInstance().receivedIncomingMessage(null, incMsg);
        } catch (Exception ex)  {
        }
    }
}
