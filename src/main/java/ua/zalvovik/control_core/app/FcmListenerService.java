/*
 * Receives Firebase Cloud Messaging data messages and reads their string fields from the payload
 * map. Only while the app reports it is not in the foreground, a new thread converts those fields
 * into typed values and passes them to TransactionManager.INSTANCE.onEventReceived. Missing fields
 * become defaults: 0 for the device, -1 for the object and user, and Source.UNKNOWN for the
 * source. New tokens are only passed to the superclass.
 */
package ua.zalvovik.control_core.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONArray;

import ua.zalvovik.control_core.models.Action;
import ua.zalvovik.control_core.models.IJournalItem;

/**
 * listening messages from FCM
 */
public class FcmListenerService extends FirebaseMessagingService {

    private static final String TAG = FcmListenerService.class.getName();
    public static String ACTION_FCM_RECEIVED = "FCM_RECEIVED_ACTION";
    /**
     * Called when message is received; events are handed over only while the app is in background
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        if (!data.isEmpty()) {
            String actionName = data.get("action");
            String src = data.get("src");
            String deviceStr = data.get("did");
            String userStr = data.get("uid");
            String object = data.get("objid");
            String date = data.get("date");
            String elementsStr = data.get("elements");
            String ashowIcon = data.get("ashow_icon");
            String ashowTitle = data.get("ashow_title");
            String ashowBody = data.get("ashow_body");
            String ashowShow = data.get("ah");
            // Only the exact string "1" turns the alert on; a missing "ah" key gives false.
            boolean show_alert = "1".equals(ashowShow);
            Action action = Action.byName(actionName);
            // Parsed before the foreground check, so a non-numeric "did" throws
            // NumberFormatException here even when the event would not be forwarded.
            int did = deviceStr == null ? 0 : Integer.parseInt(deviceStr);
            // In the foreground, the message is dropped without further handling.
            if (!((Application)getApplication()).isForeground()) {
                new Thread(() -> {
                    JSONArray elements = new JSONArray();
                    if (elementsStr != null && !elementsStr.isEmpty()) {
                        // Brackets are stripped and the text is split on commas; for example, "[3,
                        // 7]" becomes "3" and " 7". The second keeps its space, because trim
                        // applies only to the whole string.
                        String str = elementsStr.replace("[", "").replace("]", "").trim();
                        String[] arr = str.split(",");
                        for (String el : arr) {
                            if (!el.isEmpty()) {
                                elements.put(el);
                            }
                        }
                    }
                    // Notification content is built only if icon, title and body are all present;
                    // otherwise null is passed.
                    NotificationUtils.NotificationContent notificationContent = (ashowIcon == null || ashowTitle == null || ashowBody == null) ? null : new NotificationUtils.NotificationContent(ashowIcon, ashowTitle, ashowBody, show_alert);
                    TransactionManager.INSTANCE.onEventReceived(did,
                            object == null ? -1 : Long.parseLong(object),
                            elements,
                            action,
                            src == null ? IJournalItem.Source.UNKNOWN : IJournalItem.Source.byCode(Integer.parseInt(src)),
                            userStr == null ? -1 : Integer.parseInt(userStr),
                            notificationContent);
                }).start();
            }
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }
}
