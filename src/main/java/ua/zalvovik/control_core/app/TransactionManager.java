/*
 * Tracks commands sent by the user as pending transactions, and applies events pushed through
 * SocketIOHandler to the loaded device's SystemState while raising a notification for each. A
 * command registered with addTransaction marks its item as in progress and schedules a task that
 * runs every five seconds. The item is cleared either when an event with the same id arrives from
 * the current device, or after forty seconds, when the task sends a failed-action notification.
 * Each incoming event resolves its device, settles any matching transaction and hands its raw
 * payload to listeners registered for that action. It then switches on the action to update zones,
 * outs, scenarios, modules or wireless devices. State changes only when the event's serial matches
 * the loaded device, and init must run first because notifications and string lookups use the
 * stored Application.
 */
package ua.zalvovik.control_core.app;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.models.Action;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.IJournalItem;
import ua.zalvovik.control_core.models.Module;
import ua.zalvovik.control_core.models.Out;
import ua.zalvovik.control_core.models.StateEnum;
import ua.zalvovik.control_core.models.SystemItem;
import ua.zalvovik.control_core.models.SystemState;
import ua.zalvovik.control_core.models.WirelessDevice;
import ua.zalvovik.control_core.models.Zone;
import ua.zalvovik.control_core.utils.CollectionUtils;

/**
 * Enum singleton, so every caller shares the single transaction map, executor and listener
 * registry held by INSTANCE.
 */
public enum TransactionManager implements SocketIOHandler.EventReceivedListener {
    INSTANCE;


    /**
     * Age after which a pending command counts as failed. With the five-second period, this is
     * reached at about the eighth run of a transaction.
     */
    private static final long MAX_TIMEOUT = TimeUnit.SECONDS.toMillis(40);
    /**
     * Pending commands keyed by their transaction id. Events are matched against this map by the
     * id they carry, and a second command with the same id replaces the entry.
     */
    private final Map<Long, Transaction> transactions = new HashMap<>();
    /**
     * Five threads drive the periodic timeout checks of all pending transactions.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(5);
    /**
     * Per-action subscribers. They receive the raw payload of every event with that action, before
     * the state-updating switch runs.
     */
    private final Map<Action, Collection<OnMessageReceivedListener>> mListeners = new EnumMap<>(Action.class);
    /**
     * Set by init and read by notifications, string lookups and Transaction.run through
     * INSTANCE.mApp, so events or timeouts before init would see it unset.
     */
    private Application mApp;

    /**
     * Stores the application and subscribes to socket events. The anonymous listener only forwards
     * to onEventReceived, so all event handling lives in one place.
     */
    void init(Application application) {
        mApp = application;

        SocketIOHandler.INSTANCE.addListener(new SocketIOHandler.SimpleOnSocketListener() {
            @Override
            public void onEventReceived(int serialId, long id, JSONArray value, Action action, IJournalItem.Source source, int slot_address, NotificationUtils.NotificationContent notificationContent) {
                TransactionManager.this.onEventReceived(serialId, id, value, action, source, slot_address, notificationContent);
            }
        });
    }

    /**
     * Puts the transaction in the map before scheduling it. This way a task that finishes and
     * calls removeTransaction always finds its own entry.
     */
    private synchronized void addTransaction(Transaction transaction) {
        transactions.put(transaction.getId(), transaction);
        transaction.future = executor.scheduleWithFixedDelay(transaction, 5, 5, TimeUnit.SECONDS); // not 0: the first run would find future unset yet
    }

    /**
     * Creates a transaction for a command on the item selectedId of the given type. If there is no
     * loaded device or state yet, it returns without tracking anything. The Transaction
     * constructor marks the item as in progress right away.
     */
    public void addTransaction(final long mID, final SystemItem.SystemItemType value, final int selectedId, final boolean open) {
        Device device = DataManager.INSTANCE.getDevice();
        if (device == null || device.getState() == null) {
            return;
        }

        // The subclass removes the map entry once the base run has cancelled the future on
        // timeout. Without it, a timed-out transaction would stay in the map.
        final Transaction transaction = new Transaction(device, mID, value, selectedId, open, device.getState()) {
            @Override
            public void run() {
                super.run();
                // isDone becomes true after the cancel inside super.run, and also after a cancel
                // done by removeTransaction. In both cases removing by mID again is harmless
                // because remove returns null.
                if (future.isDone()) {
                    removeTransaction(mID);
                }
            }
        };
        addTransaction(transaction);
    }

    /**
     * Ids that are unknown or already removed are ignored. For a hit, the item's in-progress flag
     * is cleared and its periodic task is cancelled with interruption.
     */
    private synchronized void removeTransaction(long id) {
        final Transaction transaction = transactions.remove(id);
        if (transaction != null) {
            transaction.cleanInProgress();
            transaction.future.cancel(true);
        }
    }

    /**
     * Only empties the map. Tasks that are already scheduled keep running and still time out
     * through their own run, and their later removeTransaction then finds nothing.
     */
    public synchronized void clear() {
        transactions.clear();
    }

    @Override
    public void onEventReceived(int serialId, long id, JSONArray value, Action action, IJournalItem.Source source, int slot_address, NotificationUtils.NotificationContent notificationContent) {
        // The loaded device is preferred. Without one, a cached device is looked up by serial so
        // that notifications can still be built, but sameDevice stays false and no state is
        // mutated.
        Device device = DataManager.INSTANCE.getDevice();
        boolean sameDevice = false;
        if (device == null) {
            device = DataManager.INSTANCE.getCachedDevice(mApp, String.valueOf(serialId));
            if (device == null
                    || device.getState() == null) {
                return;
            }
        } else {
            // A zero id never counts as a match, so a device whose id is 0 never has its state
            // updated here.
            sameDevice = (device.getId() == serialId && device.getId() != 0);
            if (device.getState() == null) {
                return;
            }
        }
        final SystemState state = device.getState();
        final Transaction transaction = transactions.get(id);
        if (transaction != null) {
            // A GON event does not complete the transaction, because it only moves zones to
            // armed-not-confirmed. Any other action with the same id from the current device
            // clears the in-progress mark and stops the timeout task.
            if (sameDevice && action != Action.GON) {
                state.handleInProgress(transaction.selectedId, false, transaction.type, false);
                removeTransaction(transaction.id);
            }
        }
        final Collection<OnMessageReceivedListener> listeners = mListeners.get(action);
        if (listeners != null) {
            // Listeners get the untouched JSON array, while the switch below works on the integer
            // view of it.
            CollectionUtils.iterate(listeners, listener -> listener.onMessageReceived(action, id, value));
        }
        // Non-numeric elements become -1. For example, [3, "x"] gives [3, -1].
        final List<Integer> arguments = getIntegerList(value);
        // Collects results from the setters with a non-short-circuit or, so every setter runs even
        // after one has already reported a change.
        boolean changed = false;
        // Built only by some cases below, and only used to decide whether a notification is sent.
        // The notification itself is built from notificationContent.
        String message = null;

        switch (action) {
            case GON:
                // Each argument is taken as a zone number to move into the armed-not-confirmed
                // state.
                if (sameDevice) {
                    state.changeZonesStates(arguments, StateEnum.ZONE_ARMED_NOT_CONFIRMED_ASC);
                }
                if (notificationContent != null)
                    NotificationUtils.INSTANCE.sendDefaultNotificationArm(mApp, serialId, notificationContent);
                break;
            case GON_DONE:
                NotificationUtils.INSTANCE.sendDefaultNotificationArmDone(mApp, serialId, notificationContent);
                break;
            case GOFF:
                if (sameDevice) {
                    state.changeZonesStates(arguments, StateEnum.ZONE_DISARMED_NORM);
                }
                NotificationUtils.INSTANCE.sendNotificationDisarmedZones(mApp, serialId, value, notificationContent);
                break;
            case OUT_ON:
                if (sameDevice) {
                    state.changeSwitchableStates(SystemItem.SystemItemType.OUT, arguments, StateEnum.SWITCH_ON_NOT_FAILED);
                }
                NotificationUtils.INSTANCE.sendNotificationAutomatics(mApp, serialId, notificationContent);
                break;
            case OUT_OFF:
                if (sameDevice) {
                    state.changeSwitchableStates(SystemItem.SystemItemType.OUT, arguments, StateEnum.SWITCH_OFF_NOT_FAILED);
                }
                NotificationUtils.INSTANCE.sendNotificationAutomatics(mApp, serialId, notificationContent);
                break;
            case OUT_RESTORE:
            case OUT_FAULT:
                final boolean restored = action == Action.OUT_RESTORE;
                // Expects exactly [moduleId, outIndex]. Any other length skips both the state
                // update and the notification.
                if (arguments.size() == 2) {
                    final int index = arguments.get(1);
                    if (sameDevice) {
                        final Out out = (Out) state.getSystemItem(SystemItem.SystemItemType.OUT, index);
                        if (out != null) {
                            // Fault flag: 0 when restored, 1 on fault. The module id from the
                            // first argument is recorded on the out as well.
                            out.setFault(restored ? 0 : 1);
                            out.setModuleId(arguments.get(0));
                            state.setChanged();
                        }
                    }

                    NotificationUtils.INSTANCE.sendNotificationFault(mApp, serialId, restored, notificationContent);
                }
                break;
            case SCENARIO_ON:
                if (sameDevice) {
                    state.changeSwitchableStates(SystemItem.SystemItemType.SCENARIOS, arguments, StateEnum.SCENARIO_RUNNING);
                }
                NotificationUtils.INSTANCE.sendNotificationScenario(mApp, serialId, notificationContent);
                break;
            case SCENARIO_STOP:
                if (sameDevice) {
                    state.changeSwitchableStates(SystemItem.SystemItemType.SCENARIOS, arguments, StateEnum.SCENARIO_READY_FOR_START);
                }
                NotificationUtils.INSTANCE.sendNotificationScenario(mApp, serialId, notificationContent);
                break;

            case ZONE_ARM_AUTO:
                if (sameDevice) {
                    state.changeZonesStates(arguments, StateEnum.ZONE_ARMED_NOT_CONFIRMED_ASC);
                }
                if (notificationContent != null)
                    NotificationUtils.INSTANCE.sendDefaultNotification(mApp, serialId, notificationContent);
                break;
            case ZONE_UPDATE:
                if (sameDevice) {
                    // Old protocol: every element is an object mapping a zone number to a state
                    // code. New protocol: only the first element is read, mapping a zone number to
                    // an array of details.
                    if (!state.isNewZonesProtocol()) {
                        for (int i = 0; i < value.length(); i++) {
                            final JSONObject object = value.optJSONObject(i);
                            if (object != null) {
                                final Iterator<String> keys = object.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    StateEnum zoneState = StateEnum.getStateByCode(object.optInt(key));
                                    // Keys must be decimal zone numbers, because parseInt takes
                                    // them as they are.
                                    state.changeZoneState(Integer.parseInt(key), zoneState);
                                }
                            }
                        }
                    } else {
                        final JSONObject object = value.optJSONObject(0);
                        if (object != null) {
                            final Iterator<String> keys = object.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                JSONArray array = object.optJSONArray(key);
                                // Array layout is [type, state offset, sensor type, additional
                                // mask, optional aeration flag]. Entries shorter than four are
                                // skipped.
                                if (array != null && array.length() >= 4) {
                                    // State codes in the new protocol are offsets from 80. For
                                    // example, [2, 1, 5, 0] yields code 81 for type 2 and sensor 5
                                    // with the mask cleared.
                                    StateEnum zoneState = StateEnum.getStateByCode(80 + array.optInt(1));
                                    Zone.Type type = Zone.Type.byValue(array.optInt(0));
                                    Zone.SensorType sensorType = Zone.SensorType.byId(array.optInt(2));
                                    long additional_state = array.optLong(3);
                                    final Zone zone = (Zone) state.getSystemItem(SystemItem.SystemItemType.ZONE, Integer.parseInt(key));
                                    if (zone != null) {
                                        changed |= zone.setZoneType(type);
                                        changed |= zone.setState(zoneState);
                                        changed |= zone.setAdditionalStateMasked(additional_state);
                                        changed |= zone.setSensorType(sensorType);
                                        // The fifth element is optional, and only the value 1
                                        // turns aeration on.
                                        if (array.length() >= 5)
                                            changed |= zone.setAerationOn(array.optInt(4) == 1);
                                    }
                                }
                            }
                        }
                        // Observers are notified here only when some setter reported a difference.
                        // The final notifyObservers after the switch still runs afterwards.
                        if (changed) {
                            state.setChanged();
                            state.notifyObservers();
                        }
                    }
                }
                if (notificationContent != null)
                    NotificationUtils.INSTANCE.sendDefaultNotification(mApp, serialId, notificationContent);
                break;
            case ZONE_BREAK:
                // Under the new zone protocol this event is dropped entirely. The return also
                // skips the notification and the notifyObservers after the switch, and the other
                // zone cases that return early behave the same way.
                if (state.isNewZonesProtocol()) {
                    return;
                }
                if (sameDevice) {
                    state.changeZonesStates(arguments, StateEnum.ZONE_ALARM_BROKEN);
                }
                NotificationUtils.INSTANCE.sendNotificationAlarmZones(mApp, serialId, action, arguments, notificationContent);
                break;
            case ZONE_NORM_NA:
                if (state.isNewZonesProtocol()) {
                    return;
                }
                if (sameDevice) {
                    state.changeZonesStates(arguments, StateEnum.ZONE_DISARMED_NORM);
                }
                if (notificationContent != null)
                    NotificationUtils.INSTANCE.sendDefaultNotification(mApp, serialId, notificationContent);
                break;
            case ZONE_SHORT_CIRCUIT:
                if (state.isNewZonesProtocol()) {
                    return;
                }
                if (sameDevice) {
                    state.changeZonesStates(arguments, StateEnum.ZONE_ALARM_SHORTED);
                }
                NotificationUtils.INSTANCE.sendNotificationAlarmZones(mApp, serialId, action, arguments, notificationContent);
                break;
            case ZONE_TAMPER_ALARM:
                if (state.isNewZonesProtocol()) {
                    return;
                }
                if (sameDevice) {
                    state.changeZonesStates(arguments, StateEnum.ZONE_ALARM_TAMPER);
                }
                NotificationUtils.INSTANCE.sendNotificationAlarmZones(mApp, serialId, action, arguments, notificationContent);
                break;
            case ZONE_WIRELESS_FAULT:
            case ZONE_WIRELESS_RESTORE:
                final boolean restore2 = Action.ZONE_WIRELESS_RESTORE == action;
                if (sameDevice) {
                    // Expects [zone, fault code]. restore2 decides whether the fault is cleared
                    // from or added to that zone.
                    int fault = arguments.get(1);
                    state.updateZonesFaults(arguments.get(0), fault, restore2);
                }
                NotificationUtils.INSTANCE.sendNotificationFault(mApp, serialId, restore2, notificationContent);
                break;
            case ZONE_UNIVERSAL_FAULT:
            case ZONE_UNIVERSAL_RESTORE:
                if (state.isNewZonesProtocol()) {
                    return;
                }
                final boolean restore3 = Action.ZONE_UNIVERSAL_RESTORE == action;
                if (sameDevice) {
                    int fault = arguments.get(1);
                    state.updateZonesFaults(arguments.get(0), fault, restore3);
                }
                NotificationUtils.INSTANCE.sendNotificationFault(mApp, serialId, restore3, notificationContent);
                break;

            case ASC_FAULT:
            case ASC_RESTORE:
                final boolean ascRestored = action == Action.ASC_RESTORE;
                if (sameDevice) {
                    // Module 0 carries the ASC fault, recorded under the ASC_FAULT action for both
                    // the fault and the restore events.
                    if (ascRestored) {
                        state.removeModuleOtherFault(0, Action.ASC_FAULT);
                    } else {
                        state.addModuleOtherFault(0, Action.ASC_FAULT);
                    }
                }
                NotificationUtils.INSTANCE.sendNotificationFault(mApp, serialId, ascRestored, notificationContent);
                break;

            case ZONE_ACTIVATION:
            case ZONE_DEACTIVATION:
                if (state.isNewZonesProtocol()) {
                    return;
                }
                NotificationUtils.INSTANCE.sendDefaultNotification(mApp, serialId, notificationContent);
                break;
            case CODEBREAK_REMOTE:
            case CODE_D_CHG:
            case CODEBREAK:
            case DURESS:
                NotificationUtils.INSTANCE.sendDefaultNotification(mApp, serialId, notificationContent);
                break;
            case CODECHG:
                // The application is told about the code change before the notification is posted.
                mApp.onCodeChangedMessage(serialId);
                NotificationUtils.INSTANCE.sendDefaultNotification(mApp, serialId, notificationContent);
                break;
            case ZONE_ARM_ASC_CONFIRMED:
                if (sameDevice) {
                    state.changeZonesStates(arguments, StateEnum.ZONE_ARMED_CONFIRMED_ASC);
                }
                if (notificationContent != null)
                    NotificationUtils.INSTANCE.sendDefaultNotification(mApp, serialId, notificationContent);
                break;
            case ONLINE:
            case OFFLINE:
                NotificationUtils.INSTANCE.sendDefaultNotification(mApp, serialId, notificationContent);
                if (sameDevice) {
                    // Only the full ONLINE and OFFLINE events post a notification. The semi
                    // variants below just flip the online flag.
                    device.setOnline(action == Action.ONLINE);
                }
                break;
            case SEMIOFFLINE:
            case SEMIONLINE:
                if (sameDevice) {
                    device.setOnline(Action.SEMIONLINE == action);
                }
                break;

            case SUPPLY_FAULT:
            case SUPPLY_RESTORE:
                final boolean restoredSupply = action == Action.SUPPLY_RESTORE;
                // Expects [module index, supply type code, supply state code]. The text takes the
                // form "<module title> - <supply type>", and a state suffix is added unless the
                // state is IGNORE.
                if (arguments.size() == 3) {
                    final Module item;
                    if (sameDevice) {
                        item = state.getDevice(arguments.get(0));
                        if (item != null) {
                            final Module.SupplyType type = Module.SupplyType.byCode(arguments.get(1));
                            final Module.SupplyState supplyState = Module.SupplyState.byCode(arguments.get(2));
                            if (restoredSupply) {
                                item.removeSupplyFault(type);
                            } else {
                                item.addSupplyFault(type, supplyState);
                            }
                            message = item.getTitle(mApp) + " - " + mApp.getString(type.getStringID());
                            if (supplyState != Module.SupplyState.IGNORE) {
                                message += " " + mApp.getString(supplyState.getStringID());
                            }
                            state.setChanged();
                        }
                    } else {
                        item = state.getDevice(arguments.get(0));
                        if (item != null) {
                            final Module.SupplyType type = Module.SupplyType.byCode(arguments.get(1));
                            final Module.SupplyState supplyState = Module.SupplyState.byCode(arguments.get(2));
                            message = item.getTitle(mApp) + " - " + mApp.getString(type.getStringID());
                            if (supplyState != Module.SupplyState.IGNORE) {
                                message += " " + mApp.getString(supplyState.getStringID());
                            }
                        }
                    }
                    if (message != null) {
                        NotificationUtils.INSTANCE.sendNotificationFault(mApp, serialId, restoredSupply, notificationContent);
                    }
                }
                break;
            case CONNECTION_FAULT:
            case CONNECTION_RESTORE:
                final boolean restored2 = action == Action.CONNECTION_RESTORE;
                // Expects [module index, second value]. The second value is shown in parentheses
                // and is also the key passed to the module's add and remove connection fault
                // calls.
                if (arguments != null) {
                    final Module item = state.getDevice(arguments.get(0));
                    if (item != null) {
                        message = item.getTitle(mApp) + " - " + mApp.getString(restored2 ? R.string.action_connection_restored : R.string.action_connection_fault) + " (" + arguments.get(1) + ")";
                        if (sameDevice) {
                            if (restored2) {
                                item.removeConnectionFault(arguments.get(1));
                            } else {
                                item.addConnectionFault(arguments.get(1));
                            }
                            state.setChanged();
                        }
                    }
                    if (message != null) {
                        NotificationUtils.INSTANCE.sendNotificationFault(mApp, serialId, restored2, notificationContent);
                    }
                }
                break;
            case JAMMING:
            case JAMMING_RESTORE:
                Module module = null;
                if (state != null) {
                    // Jamming is always recorded on module 0. Only the JAMMING event posts an
                    // alarm, while the restore just clears the mark.
                    module = state.getDevice(0);
                }
                if (module != null) {
                    if (action == Action.JAMMING) {
                        if (sameDevice) {
                            module.addAlarm(Action.JAMMING);
                        }
                        NotificationUtils.INSTANCE.sendNotificationAlarm(mApp, serialId, Collections.singletonList(module.getTitle(mApp) + " " + mApp.getString(action.resId)), notificationContent);
                    } else {
                        if (sameDevice) {
                            module.removeAlarm(Action.JAMMING);
                        }
                    }
                    // The state is marked changed even when the event came from another device, so
                    // the final notifyObservers reports it as well.
                    state.setChanged();
                }
                break;
            case TAMPER_ALARM_DEVICE:
            case TAMPER_ALARM_DETACH:
            case TAMPER_RESTORED_DEVICE:
            case TAMPER_RESTORED_DETACH:
                final boolean restored3 = action == Action.TAMPER_RESTORED_DEVICE || action == Action.TAMPER_RESTORED_DETACH;
                final List<String> list = new ArrayList<>();
                // Expects [module index, tamper kind]. A kind of 1 means a device tamper and any
                // other value means a detach tamper, whichever of the four actions arrived.
                if (arguments.size() > 1) {
                    final Module item = state.getDevice(arguments.get(0));
                    final int tamper = arguments.get(1);
                    final Action ac = tamper == 1 ? Action.TAMPER_ALARM_DEVICE : Action.TAMPER_ALARM_DETACH;

                    if (item != null) {
                        if (sameDevice) {
                            if (restored3) {
                                item.removeAlarm(ac);
                                state.setChanged();
                            } else {
                                item.addAlarm(ac);
                                state.setChanged();
                                // The list gets an alarm line only for a new alarm on the current
                                // device.
                                list.add(item.getTitle(mApp) + " - " + mApp.getString(ac.resId) + " (" + item.getTitle(mApp) + ")");
                            }
                        }
                    }
                }
                // For a restore or another device, the notification body fills in. If there is no
                // body either, nothing is posted.
                if (list.isEmpty()) {
                    if (notificationContent != null) {
                        list.add(notificationContent.body);
                    }
                }
                if (!list.isEmpty()) {
                    if (restored3) {
                        NotificationUtils.INSTANCE.sendNotificationTamperRestored(mApp, notificationContent);
                    } else {
                        NotificationUtils.INSTANCE.sendNotificationAlarm(mApp, serialId, list, notificationContent);
                    }
                }
                break;

            case SIREN_FAULT:
            case SIREN_RESTORE:
                final boolean sirenRestored = action == Action.SIREN_RESTORE;
                // The first two arguments are read without a size check: the module index and a
                // value shown in parentheses.
                final Module item = state.getDevice(arguments.get(0));
                if (sameDevice) {
                    if (item != null) {
                        message = item.getTitle(mApp) + " - " + mApp.getString(sirenRestored ? R.string.action_siren_restored : R.string.action_siren_fault) + " (" + arguments.get(1) + ")";
                        if (sirenRestored) {
                            item.removeOtherFaults(Action.SIREN_FAULT);
                        } else {
                            item.addOtherFaults(Action.SIREN_FAULT);
                        }
                        state.setChanged();
                    }
                } else {
                    if (item != null) {
                        message = item.getTitle(mApp) + " - " + mApp.getString(sirenRestored ? R.string.action_siren_restored : R.string.action_siren_fault) + " (" + arguments.get(1) + ")";
                    }
                }
                if (message != null) {
                    NotificationUtils.INSTANCE.sendNotificationFault(mApp, serialId, sirenRestored, notificationContent);
                }

                break;

            case WR_ALARM:
            case WR_ALARM_RESTORED:
                final boolean wrAlarmRestored = action == Action.WR_ALARM_RESTORED;
                // Expects [serial, wireless type id, alarm number]. The alarm number counts from
                // 1, so [1234, 2, 3] gives alarmId 2.
                if (arguments.size() == 3) {
                    final int serial = arguments.get(0);
                    final WirelessDevice.Type typeW = WirelessDevice.Type.byId(arguments.get(1));
                    final int alarmId = arguments.get(2) - 1;
                    boolean update;
                    if (sameDevice) {
                        update = state.updateWirelessAlarm(serial, typeW, alarmId, wrAlarmRestored);
                        if (update) {
                            state.setChanged();
                        }
                    }
                    // When the alarm id has a known text, it becomes "<wireless name> - <text>".
                    // Otherwise the notification body is used, and with neither, nothing is
                    // posted.
                    message = WirelessDevice.Fault.getAlarmString(mApp, alarmId);
                    if (message != null) {
                        message = state.getWirelessName(serial, typeW) + " - " + message;
                    }
                    if (message == null && notificationContent != null) {
                        message = notificationContent.body;
                    }
                    if (message != null) {
                        if (wrAlarmRestored) {
                            NotificationUtils.INSTANCE.sendNotificationTamperRestored(mApp, notificationContent);
                        } else {
                            NotificationUtils.INSTANCE.sendNotificationAlarm(mApp, serialId, Collections.singletonList(message), notificationContent);
                        }
                    }
                }

                break;
            case WR_FAULT:
            case WR_FAULT_RESTORED:
                if (arguments.size() == 3) {
                    final boolean wrFaultRestored = action == Action.WR_FAULT_RESTORED;
                    final int serial = arguments.get(0);
                    final WirelessDevice.Type typeW = WirelessDevice.Type.byId(arguments.get(1));
                    // Same 1-based numbering as WR_ALARM. The fault notification is sent whenever
                    // three arguments are present, whether or not the state changed.
                    final int alarmId = arguments.get(2) - 1;
                    boolean update;
                    if (sameDevice) {
                        update = state.updateWirelessFault(serial, typeW, alarmId, wrFaultRestored);
                        if (update) {
                            state.setChanged();
                        }
                    }
                    NotificationUtils.INSTANCE.sendNotificationFault(mApp, serialId, wrFaultRestored, notificationContent);
                }

                break;
            // The sensor cases all pass the full JSON array to changeAdditionalState. ZA, BA, UF
            // and IA set the additional-state bit, while BR, ZR, UR and IR clear it.
            case SENSOR_ZA:
                NotificationUtils.INSTANCE.sendNotificationAlarm(mApp, serialId, Collections.singletonList(mApp.getString(action.resId)), notificationContent);
                if (sameDevice) {
                    if (changeAdditionalState(state, value, true)) {
                        state.setChanged();
                        state.notifyObservers();
                    }
                }
                break;
            case SENSOR_BA:
                if (sameDevice) {
                    if (changeAdditionalState(state, value, true)) {
                        state.setChanged();
                        state.notifyObservers();
                    }
                }
                break;
            case SENSOR_UF:
                NotificationUtils.INSTANCE.sendNotificationFault(mApp, serialId, false, notificationContent);
                if (sameDevice) {
                    if (changeAdditionalState(state, value, true)) {
                        state.setChanged();
                        state.notifyObservers();
                    }
                }
                break;
            case SENSOR_IA:
                if (notificationContent != null) {
                    NotificationUtils.INSTANCE.sendDefaultNotification(mApp, serialId, notificationContent);
                }
                if (sameDevice) {
                    if (changeAdditionalState(state, value, true)) {
                        state.setChanged();
                        state.notifyObservers();
                    }
                }
                break;
            case SENSOR_BR:
                if (sameDevice) {
                    if (changeAdditionalState(state, value, false)) {
                        state.setChanged();
                        state.notifyObservers();
                    }
                }
                break;
            case SENSOR_ZR:
            case SENSOR_UR:
            case SENSOR_IR:
                if (notificationContent != null) {
                    NotificationUtils.INSTANCE.sendDefaultNotification(mApp, serialId, notificationContent);
                }
                if (sameDevice) {
                    if (changeAdditionalState(state, value, false)) {
                        state.setChanged();
                        state.notifyObservers();
                    }
                }
                break;
            default:
                if (notificationContent != null) {
                    NotificationUtils.INSTANCE.sendDefaultNotification(mApp, serialId, notificationContent);
                }
        }
        // Runs for every action that reaches the end of the switch. Cases that return early under
        // the new zone protocol skip it.
        state.notifyObservers();
    }

    /**
     * Applies a sensor event laid out as [zone, type, state offset, sensor type, additional index]
     * to one zone. It returns true if any setter reported a change.
     */
    private boolean changeAdditionalState(SystemState state, JSONArray value, boolean set) {
        boolean result = false;
        // Needs at least five elements. A missing zone number becomes -1 and is passed to the
        // lookup as it is.
        if (value != null && value.length() > 4) {
            final Zone zone = (Zone) state.getSystemItem(SystemItem.SystemItemType.ZONE, value.optInt(0, -1));
            if (zone != null) {
                result |= zone.setZoneType(Zone.Type.byValue(value.optInt(1)));
                // Uses the same offset from 80 as ZONE_UPDATE. For example, an offset of 2 gives
                // code 82.
                result |= zone.setState(StateEnum.getStateByCode(80 + value.optInt(2)));
                result |= zone.setSensorType(Zone.SensorType.byId(value.optInt(3)));
                int additionalState = value.optInt(4);
                // A positive index sets or clears a single bit, so index 3 touches bit 2. Zero or
                // a negative value clears the whole additional mask instead, whatever set says.
                if (additionalState > 0) {
                    //index from 1
                    result |= zone.changeAdditionalState(additionalState - 1, set);
                } else {
                    result |= zone.setAdditionalStateMasked(0);
                }
            }
        }
        return result;
    }

    /**
     * Returns an immutable empty list for null input. Callers that check sizes therefore skip
     * their work, but code that indexes into the list without a check would throw.
     */
    private List<Integer> getIntegerList(JSONArray array) {
        if (array == null) {
            return Collections.emptyList();
        }
        final List<Integer> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(array.optInt(i, -1));
        }
        return result;
    }

    /**
     * Joins item titles with ", ". An id with no item in the state falls back to the type's
     * default name plus the id, for example "<default name> 1, <title of item 4>" for ids [1, 4]
     * when only 4 exists.
     */
    private String getDefaultTitles(Device device, Context context, SystemItem.SystemItemType type, List<Integer> ids) {
        final List<String> names = new ArrayList<>();
        for (int id : ids) {
            String name = context.getString(type.defaultName) + " " + id;
            if (device != null && device.getState() != null) {
                final SystemItem systemItem = device.getState().getSystemItem(type, id);
                if (systemItem != null) {
                    name = systemItem.getTitle(context);
                }
            }
            names.add(name);
        }
        return TextUtils.join(", ", names);
    }

    /**
     * Sets are created lazily per action. A copy-on-write set ignores duplicate listeners and lets
     * callbacks add or remove listeners while the event loop iterates.
     */
    public void addListener(Action action, OnMessageReceivedListener listener) {
        Collection<OnMessageReceivedListener> collection = mListeners.get(action);
        if (collection == null) {
            collection = new CopyOnWriteArraySet<>();
            mListeners.put(action, collection);
        }
        collection.add(listener);
    }

    /**
     * Empty sets stay in the map after their last listener is removed, and an action that was
     * never registered is ignored.
     */
    public void removeListener(Action action, OnMessageReceivedListener listener) {
        Collection<OnMessageReceivedListener> collection = mListeners.get(action);
        if (collection != null) {
            collection.remove(listener);
        }
    }

    /**
     * Receives the action, the transaction id the event carried, and the raw argument array.
     */
    public interface OnMessageReceivedListener {
        void onMessageReceived(Action action, long transactionId, JSONArray arguments);
    }

    /**
     * One pending command on one item. It is scheduled periodically by addTransaction, and its run
     * only acts once MAX_TIMEOUT has passed since construction.
     */
    private static class Transaction implements Runnable {
        private final long id;
        private final SystemItem.SystemItemType type;
        private final int selectedId;
        private final Device device;
        /**
         * Assigned by addTransaction right after scheduling, and read by run and by
         * removeTransaction to cancel the periodic task.
         */
        ScheduledFuture<?> future;
        /**
         * Taken when the object is built, before scheduling, so the timeout counts from command
         * creation.
         */
        private final long timeStamp = System.currentTimeMillis();

        /**
         * Marks the item as in progress on the state passed in as a side effect of construction.
         * inProgress is forwarded as the fourth argument of handleInProgress.
         */
        Transaction(Device device, long id, SystemItem.SystemItemType type, int selectedId, boolean inProgress, SystemState state) {
            this.id = id;
            this.type = type;
            this.selectedId = selectedId;
            this.device = device;

            state.handleInProgress(selectedId, true, type, inProgress);
        }

        public long getId() {
            return id;
        }

        public SystemItem.SystemItemType getType() {
            return type;
        }

        @Override
        public void run() {
            if (System.currentTimeMillis() - timeStamp >= MAX_TIMEOUT) {
                // Looks up the item through the device's current state at timeout time, not the
                // state given to the constructor.
                NotificationUtils.INSTANCE.sendNotificationFailedAction(INSTANCE.mApp, device.getId(), device.getState().getSystemItem(type, selectedId));
                cleanInProgress();
                // Cancels without interrupting, since this call runs on the task's own thread. The
                // subclass run then sees isDone and removes the map entry.
                future.cancel(false);
            }
        }

        /**
         * Clears the in-progress mark on the device's current state. It is called both on timeout
         * and from removeTransaction, so it may run twice for the same item.
         */
        void cleanInProgress() {
            device.getState().handleInProgress(selectedId, false, type, false);
        }
    }

}
