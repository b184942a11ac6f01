/*
 * Models one journal entry and turns raw event records into a display sentence with item titles, a
 * colour and an optional combined zone summary. Entries are either restored from a database row,
 * which already holds the finished text, or produced by Builder. Builder gathers an action name,
 * element indices in a JSON array, a source code and optional merged per-action index lists, then
 * resolves them against SystemState and Android string resources. build rewrites the builder's own
 * action, titles, text and colour in a fixed order (per-action text, merged zones, title prefix,
 * source suffix) and only then copies them into the item. DateWrapper groups entries by a local
 * calendar-day key and carries a per-day closed flag.
 */
package ua.zalvovik.control_core.models;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.utils.CollectionUtils;

public class JournalItem implements IJournalItem {
  /**
   * When one of these actions reaches the related-item branch of build, its text comes from
   * getNewProtocolText and only the first element is treated as an item index. That method has
   * tables for SENSOR_ZA and SENSOR_ZR only, so the other six keep their plain action string.
   */
  private static final Set<Action> NEW_PROTOCOL_ACTIONS = EnumSet.of(
      Action.SENSOR_ZA,
      Action.SENSOR_ZR,
      Action.SENSOR_BA,
      Action.SENSOR_BR,
      Action.SENSOR_UF,
      Action.SENSOR_UR,
      Action.SENSOR_IA,
      Action.SENSOR_IR
  );

  /**
   * Identifies a calendar day by its yyyy-MM-dd string. Two wrappers are equal when the strings
   * match, whatever their day-finished flags, so it can serve as a map key or group for journal
   * days.
   */
  public static final class DateWrapper {
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The default time
     * zone is read once per thread when that instance is created, so a thread that has already
     * formatted does not see a later change of the device zone.
     */
    private static final ThreadLocal<SimpleDateFormat> simpleDateFormat = new ThreadLocal<SimpleDateFormat>() {
      @Override
      protected SimpleDateFormat initialValue() {
        // Locale.US keeps the digits Latin, so keys formatted from a Date compare equal to keys
        // built elsewhere regardless of the user's locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format;
      }
    };

    private final String name;
    /**
     * Set by callers through setDayFinished and left out of equals and hashCode.
     */
    private boolean isDayClosed;

    /**
     * The string is stored as given. isToday and isYesterday compare it with the yyyy-MM-dd form,
     * so a name in any other format never matches them.
     */
    public DateWrapper(@NonNull String name) {
      this.name = name;
    }

    public DateWrapper(@NonNull Date date) {
      name = getDateFormat().format(date);
    }

    public String getName() {
      return name;
    }

    public boolean isDayFinished() {
      return isDayClosed;
    }

    public boolean isToday() {
      // Formats the current time with the same pattern and zone, so the check follows the local
      // calendar day rather than a 24-hour window.
      return getDateFormat().format(new Date()).equals(name);
    }

    public boolean isYesterday() {
      // Formats the instant exactly 24 hours before now and compares that key with this day's
      // name.
      return getDateFormat().format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))).equals(name);
    }

    public DateFormat getDateFormat() {
      // ThreadLocal.get runs initialValue on first use in each thread, so the result is never
      // null; requireNonNull only asserts that.
      return Objects.requireNonNull(simpleDateFormat.get());
    }

    public void setDayFinished(boolean isDayClosed) {
      this.isDayClosed = isDayClosed;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      DateWrapper that = (DateWrapper) o;
      // Only the day key is compared; the constructors take a non-null name.
      return name.equals(that.name);
    }

    @Override
    public int hashCode() {
      return name.hashCode();
    }
  }

  /**
   * Event time in epoch milliseconds. getDate wraps it in a new Date on each call, so callers
   * cannot change the stored value.
   */
  private final long date;
  /**
   * The action name exactly as received. If build swaps the action for a tamper detach variant,
   * this keeps the original string while type holds the new action.
   */
  private final String rawType;
  private final Action type;
  private final int userId;
  private final int color;
  /**
   * Names of the items the event refers to. In database rows they are stored joined by ",,,".
   */
  private final String[] titles;
  /**
   * The finished display sentence. It is read from the "faults" column and returned by getFault.
   */
  private final String text;
  private final Source source;

  /**
   * Set after construction, and only by build when merged elements were given. A null value marks
   * a plain entry, which isCombined reports.
   */
  private CombinedInfo combinedInfo;

  /**
   * Copies the builder's fields after build has finished rewriting them, including a possibly
   * replaced action. The title list is copied into a new array, so later changes to the builder's
   * list do not reach the item.
   */
  private JournalItem(@NonNull final Builder builder) {
    this.date = builder.date;
    this.type = builder.action;
    this.rawType = builder.rawType;
    this.titles = builder.titles.toArray(new String[]{});
    this.userId = builder.userId;
    this.color = builder.color;
    this.text = builder.text;
    this.source = builder.source;
  }

  /**
   * Restores a stored entry from a row whose query selects the columns d, action, ui, color,
   * titles, faults and es. The text is taken as stored, so no resources or system state are
   * needed, and combinedInfo stays null.
   */
  public JournalItem(Cursor cursor) {
    date = cursor.getLong(cursor.getColumnIndex("d"));
    rawType = cursor.getString(cursor.getColumnIndex("action"));
    type = Action.byName(rawType);
    userId = cursor.getInt(cursor.getColumnIndex("ui"));
    color = cursor.getInt(cursor.getColumnIndex("color"));
    // Splits on the literal ",,," separator, so a title that contains this sequence comes back as
    // two titles.
    titles = TextUtils.split(cursor.getString(cursor.getColumnIndex("titles")), ",,,");
    text = cursor.getString(cursor.getColumnIndex("faults"));
    // Decodes the same int code that Builder.setSource accepts.
    source = Source.byCode(cursor.getInt(cursor.getColumnIndex("es")));
  }

  @Override
  public int getUserId() {
    return userId;
  }

  @Override
  public Action getType() {
    return type;
  }

  @Override
  public String getRawType() {
    return rawType;
  }

  @Override
  public boolean isCombined() {
    return combinedInfo != null;
  }

  @Override
  public CombinedInfo getCombinedInfo() {
    return combinedInfo;
  }

  /**
   * Replaces or clears (with null) the combined data, and isCombined follows it.
   */
  public void setCombinedInfo(CombinedInfo combinedInfo) {
    this.combinedInfo = combinedInfo;
  }

  @Override
  public Date getDate() {
    return new Date(date);
  }

  @Override
  public long getDateAsLong() {
    return date;
  }

  @Override
  public int getColor() {
    return color;
  }

  @Override
  public int compareTo(@NonNull IJournalItem item) {
    // Negated so that sorting puts the newest entry first. An item at 2000 ms compared with one at
    // 1000 ms gives -1 and sorts before it.
    return -getDate().compareTo(item.getDate());
  }

  @NonNull
  @Override
  public String[] getTitles() {
    return titles;
  }

  @Override
  @NonNull
  public String getFault() {
    return text;
  }

  @Override
  public Source getSource() {
    return source;
  }

  /**
   * Collects raw event fields and turns them into a JournalItem in build. build changes the
   * builder's own action, titles, text and colour, so each builder is built once; a second call
   * would append the titles again.
   */
  public static class Builder {
    private final List<String> titles = new ArrayList<>();
    /**
     * Defaults when the caller sets nothing: date 0 (the epoch), the UNKNOWN action with an empty
     * raw name, colour 0, user -1 and gonDoneInfo -1. source and elements start as null. build
     * always dereferences source and reads elements in nearly every branch, so setSource and
     * setElements are called first.
     */
    private long date = 0;
    private Action action = Action.UNKNOWN;
    private String rawType = "";
    private int color = 0;
    private String text;
    private Source source;
    /**
     * Passed unchanged into CombinedInfo; -1 when unset.
     */
    private int gonDoneInfo = -1;
    private JSONArray elements;
    private int userId = -1;
    /**
     * Item indices per action, sorted, gathered from several raw events that are folded into one
     * entry. It stays null until the first setMergedElements call, and only a non-null map makes
     * build create a CombinedInfo.
     */
    private Map<Action, List<Integer>> mergedElements;

    public Builder setDate(@NonNull Date date) {
      // Only the millisecond value is stored, so later changes to the passed Date do not affect
      // the builder.
      this.date = date.getTime();
      return this;
    }

    public Builder setDate(long date) {
      this.date = date;
      return this;
    }

    /**
     * Keeps both the parsed action and the exact string. build may later replace action but never
     * rawType.
     */
    public Builder setType(@NonNull String type) {
      action = Action.byName(type);
      rawType = type;
      return this;
    }

    public Builder setUserId(int userId) {
      this.userId = userId;
      return this;
    }

    /**
     * The array is kept by reference, not copied. build reads positions from it according to the
     * action.
     */
    public Builder setElements(JSONArray elements) {
      this.elements = elements;
      return this;
    }

    /**
     * Stores the decoded Source rather than the raw code.
     */
    public Builder setSource(int source) {
      this.source = Source.byCode(source);
      return this;
    }

    public Builder setColor(int color) {
      this.color = color;
      return this;
    }

    /**
     * Appends to any list already stored for the same action and sorts again, so calls accumulate:
     * [3, 1] followed by [2] leaves [1, 2, 3]. Duplicates are kept, and optInt turns a non-numeric
     * element into 0.
     */
    public Builder setMergedElements(final Action action, final JSONArray elements) {
      if (mergedElements == null) {
        mergedElements = new HashMap<>();
      }
      List<Integer> list = mergedElements.get(action);
      if (list == null) {
        list = new ArrayList<>();
      }
      for (int i = 0; i < elements.length(); i++) {
        list.add(elements.optInt(i));
      }
      // The sorted order sets the order in which build inserts this action's zones into its
      // LinkedHashMap, and so the order in which they are shown.
      Collections.sort(list);
      mergedElements.put(action, list);
      return this;
    }

    public Builder setGonDoneInfo(final int gonDoneInfo) {
      this.gonDoneInfo = gonDoneInfo;
      return this;
    }

    /**
     * Produces the sentence in three exclusive branches (module actions, actions with a related
     * item type, the rest), then adds the merged-zone summary, the title prefix and the source
     * suffix. context supplies strings and colours; state is used to look up devices, items,
     * users, wireless names and configs.
     */
    public IJournalItem build(final Context context, final SystemState state) {
      // Starts from the action's own string. The branches below replace or extend it, and any case
      // they do not match keeps it.
      text = context.getString(action.resId);
      Module device = null;
      int createElementCount = 0;
      // A module action with at least one element names a device by its first element and skips
      // the other branches. With no elements it falls through to the related-type test.
      if (Module.ACTIONS.contains(action) && elements.length() > 0) {
        device = state.getDevice(elements.optInt(0));
        if (device != null) {
          // A device with id 0 is shown by its title alone; any other device adds its uid in
          // parentheses, e.g. "Title (12)".
          if (device.getId() == 0) {
            titles.add(device.getTitle(context));
          } else {
            titles.add(device.getTitle(context) + " (" + device.getUid() + ")");
          }
        }
        switch (action) {
          case TAMPER_ALARM_DEVICE:
            // A second element of 2 turns the event into the detach variant. The action field
            // itself is replaced, so the built item's type differs from its rawType, and the text
            // is reloaded to match.
            if (elements.optInt(1) == 2) {
              action = Action.TAMPER_ALARM_DETACH;
              text = context.getString(action.resId);
            }
            break;
          case TAMPER_RESTORED_DEVICE:
            if (elements.optInt(1) == 2) {
              action = Action.TAMPER_RESTORED_DETACH;
              text = context.getString(action.resId);
            }
            break;
          case SUPPLY_FAULT:
          case SUPPLY_RESTORE:
            Module.SupplyType supplyType = Module.SupplyType.byCode(elements.optInt(1));
            Module.SupplyState supplyState = Module.SupplyState.byCode(elements.optInt(2));
            // Builds "<fault or restored, lower-cased>: <supply type>" and adds " - <state,
            // lower-cased>" unless the state is IGNORE. The action's default text is dropped.
            text = context.getString(action == Action.SUPPLY_FAULT ? R.string.fault : R.string.fault_restored).toLowerCase() + ": " +
                context.getString(supplyType.getStringID());
            if (supplyState != Module.SupplyState.IGNORE) {
              text += (" - " + context.getString(supplyState.getStringID()).toLowerCase());
            }
            break;
          case OUT_FAULT:
          case OUT_RESTORE:
            final int outIndex = elements.optInt(1);
            final Out out = (Out) state.getSystemItem(SystemItem.SystemItemType.OUT, outIndex);
            // The out, not the device, becomes the only title, and the device name moves into the
            // text in parentheses.
            titles.clear();
            titles.add(out != null ? out.getTitle(context) : (context.getString(SystemItem.SystemItemType.OUT.defaultName) + " " + outIndex));
            text = context.getString(action.resId);
            if (device != null) {
              text += " (" + device.getTitle(context) + ")";
            }
            break;
        }
      } else if (action.relatedType != null) {
        // These four zone actions carry a fault code in the second element, so only the first
        // element is an item index.
        if (action == Action.ZONE_WIRELESS_FAULT || action == Action.ZONE_UNIVERSAL_FAULT || action == Action.ZONE_WIRELESS_RESTORE || action == Action.ZONE_UNIVERSAL_RESTORE) {
          text = context.getString(action.resId) + " (" + Zone.getFaultByCode(context, elements.optInt(1)) + ")";
          createElementCount = 1;
        } else if (NEW_PROTOCOL_ACTIONS.contains(action)) {
          text = getNewProtocolText(context);
          createElementCount = 1;
        } else {
          // Every element is then an item index, and each one gives one title.
          createElementCount = elements.length();
        }
        for (int i = 0; i < createElementCount; i++) {
          final int itemIndex = elements.optInt(i);
          final SystemItem systemItem = state.getSystemItem(action.relatedType, itemIndex);
          // A missing item falls back to its type's default name plus the index, e.g. index 7
          // gives "<default name> 7".
          titles.add(systemItem != null ? systemItem.getTitle(context) : (context.getString(action.relatedType.defaultName) + " " + itemIndex));
        }
      } else {
        switch (action) {
          case CODECHG:
          case CODE_D_CHG:
            // With no elements, user -1 is looked up. When no user is found, the text is the
            // action string followed by a single space.
            final User userA = state.getUser(elements.length() > 0 ? elements.optInt(0) : -1);
            final String userTitleA = userA != null ? "\"" + userA.getTitle(context) + "\"" : "";
            text = context.getString(action.resId) + " " + userTitleA;
            break;
          case CODEBREAK_REMOTE:
            // Overrides the user id with the second element, read as a string. Integer.parseInt
            // throws NumberFormatException when that element is missing (optString gives "") or is
            // not a number, and the exception ends build.
            userId = Integer.parseInt(elements.optString(1));
            break;
          case WR_CALIBRATED:
            // Any element count other than three keeps the default action text and adds no serial.
            if (elements.length() == 3) {
              if (elements.optInt(1) == 65535) {
                text = context.getString(R.string.event_calibration_failed);
              } else {
                text = context.getString(action.resId);
              }
              // The first element indexes the wireless config; a negative value skips the serial.
              final int configIdx = elements.optInt(0, -1);
              if (configIdx > -1) {
                final WirelessDevice.Config config = state.getWirelessConfigs(configIdx);
                if (config != null) {
                  text += " (S/N: " + config.serial + ")";
                }
              }

            }
            break;
          case WR_FAULT:
          case WR_FAULT_RESTORED:
            if (elements.length() == 3) {
              final int number = elements.optInt(0);
              final WirelessDevice.Type type = WirelessDevice.Type.byId(elements.optInt(1));
              // The stored code is shifted down by one before the lookup, so a third element of 3
              // asks for fault 2.
              final int faultCode = elements.optInt(2) - 1;
              titles.add(state.getWirelessName(number, type));
              // Restore events prefix the fault string with the restored label; fault events show
              // the fault string alone.
              text = action == Action.WR_FAULT_RESTORED ? (context.getString(R.string.fault_restored) + ": ") : "";
              text += (WirelessDevice.Fault.getFaultString(context, type, faultCode));
            }
            break;
          case WR_ON:
          case WR_OFF:
            if (elements.length() > 0) {
              final int number = elements.optInt(0);
              // These events send no device type, so the name is looked up with UNDEFINED.
              titles.add(state.getWirelessName(number, WirelessDevice.Type.UNDEFINED));
              text = context.getString(action.resId);
            }
            break;
          case WR_ALARM_RESTORED:
          case WR_ALARM:
            if (elements.length() == 3) {
              final int number = elements.optInt(0);
              final WirelessDevice.Type type = WirelessDevice.Type.byId(elements.optInt(1));
              titles.add(state.getWirelessName(number, type));
              text = context.getString(action.resId);
            }
            break;
          case WR_INFO:
            // Here the layout is shifted by one: number at index 1, type at index 2 and a flag at
            // index 3. A flag other than 1 keeps the action's default text.
            if (elements.length() == 4) {
              final int number = elements.optInt(1);
              final WirelessDevice.Type type = WirelessDevice.Type.byId(elements.optInt(2));
              titles.add(state.getWirelessName(number, type));
              if (elements.optInt(3, 0) == 1) {
                text = context.getString(R.string.detector_shifted);
              }
            }
            break;
          case SWCHG:
          case SWCUR:
            // The text is rebuilt from scratch as "[device name ]<action>: a.b.c". With four
            // elements the last three become titles joined by dots, so [t, 1, 2, 0] ends in ":
            // 1.2.0".
            text = "";
            if (elements.length() == 4) {
              for (int i = 1; i < elements.length(); i++) {
                titles.add(elements.optString(i));
              }
              DeviceType type = DeviceType.getById(elements.optInt(0));
              if (type != null) {
                text = type.deviceName + " ";
              }
            }
            text += context.getString(action.resId).concat(": ");
            if (!titles.isEmpty()) {
              text += TextUtils.join(".", titles);
            }
            break;
          case UPDATE_STARTED:
            if (elements.length() > 0) {
              // Codes 0 and 5 share the generic message, and a code outside 0..5 keeps the
              // action's own text.
              switch (elements.optInt(0)) {
                case 0:
                  text = context.getString(R.string.device_shutting_down);
                  break;
                case 1:
                  text = context.getString(R.string.device_shutting_down_w_start);
                  break;
                case 2:
                  text = context.getString(R.string.device_shutting_down_bat_low);
                  break;
                case 3:
                  text = context.getString(R.string.device_shutting_down_updating);
                  break;
                case 4:
                  text = context.getString(R.string.device_shutting_down_settings);
                  break;
                case 5:
                  text = context.getString(R.string.device_shutting_down);
                  break;
              }
            }
            break;
          case DEVICE_OFF:
            if (elements.length() > 0) {
              // Codes are mapped as for UPDATE_STARTED: 0 and 5 give the generic restart text, and
              // others outside 0..5 keep the default.
              switch (elements.optInt(0)) {
                case 0:
                  text = context.getString(R.string.device_restarting);
                  break;
                case 1:
                  text = context.getString(R.string.device_restarting_w_start);
                  break;
                case 2:
                  text = context.getString(R.string.device_restarting_bat_low);
                  break;
                case 3:
                  text = context.getString(R.string.device_restarting_update);
                  break;
                case 4:
                  text = context.getString(R.string.device_restarting_settings);
                  break;
                case 5:
                  text = context.getString(R.string.device_restarting);
                  break;
              }
            }
            break;
        }
      }
      // Folds several merged events into one zone list. Only GONINIT and GOFFINIT fill it; any
      // other action with merged elements gets a CombinedInfo with no zones.
      CombinedInfo combinedInfo = null;
      if (mergedElements != null) {
        // Keyed by zone index in insertion order. A later put for the same index replaces the zone
        // but keeps its first position.
        Map<Integer, Zone> mergedData = new LinkedHashMap<>();
        if (action == Action.GONINIT) {
          List<Integer> list = mergedElements.get(Action.GON);
          if (list != null) {
            for (final int itemIndex : list) {
              final SystemItem systemItem = state.getSystemItem(SystemItem.SystemItemType.ZONE, itemIndex);
              final String itemTitle = systemItem != null ? systemItem.getTitle(context) : (context.getString(action.relatedType.defaultName) + " " + itemIndex);
              // Zones named in the GON list start as armed but not confirmed.
              mergedData.put(itemIndex, Zone.createInstance(itemTitle, StateEnum.ZONE_ARMED_NOT_CONFIRMED_ASC, state));
            }
            setColor(ContextCompat.getColor(context, R.color.green_light));
          }
          list = mergedElements.get(Action.ZONE_ARM_ASC_CONFIRMED);
          if (list != null) {
            for (final int itemIndex : list) {
              // Confirmation upgrades only zones already added from the GON list, and other
              // indices are ignored.
              Zone zone = mergedData.get(itemIndex);
              if (zone != null) {
                zone.setState(StateEnum.ZONE_ARMED_CONFIRMED_ASC);
              }
            }
            // Each list that is present overwrites the colour, so the last present one decides:
            // bypass or home lists give the partial colour, and a GON_DONE list recomputes it
            // below.
            setColor(ContextCompat.getColor(context, R.color.green_light));
          }
          list = mergedElements.get(Action.ZONE_BYPASS);
          if (list != null) {
            for (final int itemIndex : list) {
              final SystemItem systemItem = state.getSystemItem(SystemItem.SystemItemType.ZONE, itemIndex);
              final String itemTitle = systemItem != null ? systemItem.getTitle(context) : (context.getString(action.relatedType.defaultName) + " " + itemIndex);
              mergedData.put(itemIndex, Zone.createInstance(itemTitle, StateEnum.ZONE_DISARMED_BYPASS, state));
            }
            setColor(ContextCompat.getColor(context, R.color.partly_drawable_color));
          }
          list = mergedElements.get(Action.GON_I_AM_HOME);
          if (list != null) {
            for (final int itemIndex : list) {
              final SystemItem systemItem = state.getSystemItem(SystemItem.SystemItemType.ZONE, itemIndex);
              final String itemTitle = systemItem != null ? systemItem.getTitle(context) : (context.getString(action.relatedType.defaultName) + " " + itemIndex);
              mergedData.put(itemIndex, Zone.createInstance(itemTitle, StateEnum.ZONE_DISARMED_NORM, state));
            }
            setColor(ContextCompat.getColor(context, R.color.partly_drawable_color));
          }
          // The GOFF list is applied only inside the GON_DONE step, turning those zones from the
          // shorted state back to disarmed normal.
          list = mergedElements.get(Action.GON_DONE);
          if (list != null) {
            for (final int itemIndex : list) {
              final SystemItem systemItem = state.getSystemItem(SystemItem.SystemItemType.ZONE, itemIndex);
              final String itemTitle = systemItem != null ? systemItem.getTitle(context) : (context.getString(action.relatedType.defaultName) + " " + itemIndex);
              mergedData.put(itemIndex, Zone.createInstance(itemTitle, StateEnum.ZONE_DISARMED_NOT_READY_SHORTED, state));
            }
            list = mergedElements.get(Action.GOFF);
            if (list != null) {
              for (final int itemIndex : list) {
                final SystemItem systemItem = state.getSystemItem(SystemItem.SystemItemType.ZONE, itemIndex);
                final String itemTitle = systemItem != null ? systemItem.getTitle(context) : (context.getString(action.relatedType.defaultName) + " " + itemIndex);
                mergedData.put(itemIndex, Zone.createInstance(itemTitle, StateEnum.ZONE_DISARMED_NORM, state));
              }
            }
            // After the GOFF pass the colour is partial when any zone's state reports isArmed, and
            // gray otherwise.
            setColor(ContextCompat.getColor(
                context,
                CollectionUtils.findItem(mergedData.values(), zone -> zone.getState().isArmed()) != null ? R.color.partly_drawable_color : R.color.gray_light)
            );
          }
        } else if (action == Action.GOFFINIT) {
          List<Integer> list = mergedElements.get(Action.GOFF);
          if (list != null) {
            for (final int itemIndex : list) {
              final SystemItem systemItem = state.getSystemItem(SystemItem.SystemItemType.ZONE, itemIndex);
              final String itemTitle = systemItem != null ? systemItem.getTitle(context) : (context.getString(action.relatedType.defaultName) + " " + itemIndex);
              mergedData.put(itemIndex, Zone.createInstance(itemTitle, StateEnum.ZONE_DISARMED_NORM, state));
            }
          }
          // GOFFINIT uses the fixed disarmed text and gray even when no GOFF list was merged.
          text = context.getString(R.string.disarmed_gon_done);
          setColor(ContextCompat.getColor(context, R.color.gray_light));
        }
        // Zones are passed in map order. When CombinedInfo reports gonDoneInfo as available, its
        // title replaces the text built so far.
        combinedInfo = new CombinedInfo(new ArrayList<>(mergedData.values()), gonDoneInfo);
        if (combinedInfo.gonDoneInfoAvailable()) {
          text = combinedInfo.getTitle(context);
        }
      }

      // SWCHG and SWCUR already put their titles in the text, so they skip the prefix; every other
      // action with titles becomes "A, B - text".
      if (action != Action.SWCHG && action != Action.SWCUR) {
        if (!titles.isEmpty()) {
          text = TextUtils.join(", ", titles) + " - " + text;
        }
      }

      // source must be non-null here. The suffix is appended only when the source supports this
      // action and has a non-zero string resource.
      if (source.supportsAction(action)) {
        final String sourceDescription = source.textResource != 0 ? " " + context.getString(source.textResource) : null;
        if (sourceDescription != null) {
          text += sourceDescription;
        }
      }

      // Built last so the item copies the final action, titles, text and colour, including any
      // colour set through setColor above; combinedInfo is attached after construction.
      final JournalItem logItem = new JournalItem(this);
      logItem.setCombinedInfo(combinedInfo);
      return logItem;
    }

    /**
     * Maps a sensor type and code pair to alarm or restore text for SENSOR_ZA and SENSOR_ZR. Any
     * other action, any event with fewer than five elements and any unlisted code return the
     * action's own string.
     */
    private String getNewProtocolText(final Context context) {
      String text = context.getString(action.resId);
      // More than four elements are required because indices 3 (sensor type) and 4 (event code)
      // are read.
      if (elements.length() > 4) {
        Zone.SensorType sensorType = Zone.SensorType.byId(elements.optInt(3));
        // The same code means different things per sensor type: code 3 is a short for WIRED but an
        // opening for X_SHIFT_PLUS.
        switch (action) {
          case SENSOR_ZA:
            switch (sensorType) {
              case WIRED: {
                switch (elements.optInt(4)) {
                  case 0:
                    text = context.getString(R.string.alarm);
                    break;
                  case 1:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_no_connection);
                    break;
                  case 2:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_housing_open);
                    break;
                  case 3:
                    text = context.getString(R.string.action_zones_short);
                    break;
                  case 4:
                    text = context.getString(R.string.action_zones_break);
                    break;
                  case 5:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_expired_disarming_delay);
                    break;
                }
                break;
              }
              case AJAX: {
                switch (elements.optInt(4)) {
                  case 0:
                    text = context.getString(R.string.alarm);
                    break;
                  case 1:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_no_connection_wireless);
                    break;
                  case 2:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_housing_open_wireless);
                    break;
                  case 3:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_triggering);
                    break;
                  case 4:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_expired_disarming_delay);
                    break;
                }
                break;
              }
              // Code 7 is special for X_SHIFT alone and means a hardware fault here, while
              // X_SHIFT_PLUS reads 7 as a tilt.
              case X_SHIFT:
                if (elements.optInt(4) == 7) {
                  text = context.getString(R.string.alarm) + ": " + context.getString(R.string.hardware_malfunction_detected);
                  break;
                }
                // other codes fall through to the X_SHIFT_PLUS handling
              case X_SHIFT_PLUS: {
                switch (elements.optInt(4)) {
                  case 0:
                    text = context.getString(R.string.alarm);
                    break;
                  case 1:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_no_connection_common, sensorType.title);
                    break;
                  case 2:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_housing_open_common, sensorType.title);
                    break;
                  case 3:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.opening);
                    break;
                  case 4:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_sabotage_x_shift, sensorType.title);
                    break;
                  case 5:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_reed_switch_x_shift);
                    break;
                  case 6:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_expired_disarming_delay);
                    break;
                  case 7:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_tilt_detected);
                    break;
                  case 8:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_hit_detected);
                    break;
                  case 9:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.not_calibrated);
                    break;
                  case 10:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.hardware_malfunction_detected);
                    break;
                }
                break;
              }
              // Code 5 means a hardware fault for X_MOTION and X_MOTION_ALARM, but glass break for
              // X_MOTION_PLUS.
              case X_MOTION:
              case X_MOTION_ALARM:
                if (elements.optInt(4) == 5) {
                  text = context.getString(R.string.alarm) + ": " + context.getString(R.string.hardware_malfunction_detected);
                  break;
                }
                // other codes fall through to the X_MOTION_PLUS handling
              case X_MOTION_PLUS: {
                switch (elements.optInt(4)) {
                  case 0:
                    text = context.getString(R.string.alarm);
                    break;
                  case 1:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_no_connection_common, sensorType.title);
                    break;
                  case 2:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_housing_open_common, sensorType.title);
                    break;
                  case 3:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.motion_detected);
                    break;
                  case 4:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_expired_disarming_delay);
                    break;
                  case 5:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_glass_break);
                    break;
                  case 6:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.hardware_malfunction_detected);
                    break;
                }
                break;
              }
              // X_KEY code 0 shows the alarm-button text instead of the plain alarm that X_WATER
              // uses for 0.
              case X_KEY:
                if (elements.optInt(4) == 0) {
                  text = context.getString(R.string.alarm_button);
                  break;
                }
                // other codes fall through to the X_WATER handling
              case X_WATER: {
                switch (elements.optInt(4)) {
                  case 0:
                    text = context.getString(R.string.alarm);
                    break;
                  case 1:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.sensor_no_connection_common, sensorType.title);
                    break;
                  case 2:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.water_leak_detected);
                    break;
                  case 3:
                    text = context.getString(R.string.alarm) + ": " + context.getString(R.string.hardware_malfunction_detected);
                    break;
                }
                break;
              }
            }
            break;
          // The restore texts mirror the alarm tables. X_KEY has no restore case here, so it keeps
          // the action's own string.
          case SENSOR_ZR:
            switch (sensorType) {
              case WIRED: {
                switch (elements.optInt(4)) {
                  case 0:
                    text = context.getString(R.string.sensor_wireless_recovery);
                    break;
                  case 1:
                    text = context.getString(R.string.sensor_no_connection_restored);
                    break;
                  case 2:
                    text = context.getString(R.string.sensor_housing_open_restored);
                    break;
                  // Codes 3 and 4 both restore to the normal zone text.
                  case 3:
                  case 4:
                    text = context.getString(R.string.action_zones_norm);
                    break;
                }
                break;
              }
              case AJAX: {
                switch (elements.optInt(4)) {
                  case 0:
                    text = context.getString(R.string.sensor_wireless_recovery);
                    break;
                  case 1:
                    text = context.getString(R.string.sensor_no_connection_wireless_restored);
                    break;
                  case 2:
                    text = context.getString(R.string.sensor_housing_open_wireless_restored);
                    break;
                  case 3:
                    text = context.getString(R.string.sensor_wireless_restored);
                    break;
                }
                break;
              }
              // As with alarms, X_SHIFT code 7 is a hardware restore, while X_SHIFT_PLUS groups 6
              // to 8 under one generic restore.
              case X_SHIFT:
                if (elements.optInt(4) == 7) {
                  text = context.getString(R.string.hardware_malfunction_restored);
                  break;
                }
                // other codes fall through to the X_SHIFT_PLUS handling
              case X_SHIFT_PLUS: {
                switch (elements.optInt(4)) {
                  case 0:
                    text = context.getString(R.string.sensor_wireless_recovery);
                    break;
                  case 1:
                    text = context.getString(R.string.sensor_no_connection_common_restored, sensorType.title);
                    break;
                  case 2:
                    text = context.getString(R.string.sensor_housing_open_common_restored, sensorType.title);
                    break;
                  case 3:
                    text = context.getString(R.string.closing);
                    break;
                  case 4:
                    text = context.getString(R.string.sensor_sabotage_x_shift_restored, sensorType.title);
                    break;
                  case 5:
                    text = context.getString(R.string.sensor_reed_switch_x_shift_restored);
                    break;
                  case 6:
                  case 7:
                  case 8:
                    text = context.getString(R.string.sensor_wireless_common_restored, sensorType.title);
                    break;
                  case 9:
                    // Builds "<sensor title> <calibrated>" from the enum's title field.
                    text = sensorType.title.concat(" ").concat(context.getString(R.string.calibrated));
                    break;
                  case 10:
                    text = context.getString(R.string.hardware_malfunction_restored);
                    break;
                }
                break;
              }
              // X_MOTION code 5 restores the hardware fault, while X_MOTION_PLUS maps 3 to 5 to
              // one generic restore.
              case X_MOTION:
              case X_MOTION_ALARM:
                if (elements.optInt(4) == 5) {
                  text = context.getString(R.string.hardware_malfunction_restored);
                  break;
                }
                // other codes fall through to the X_MOTION_PLUS handling
              case X_MOTION_PLUS: {
                switch (elements.optInt(4)) {
                  case 0:
                    text = context.getString(R.string.sensor_wireless_recovery);
                    break;
                  case 1:
                    text = context.getString(R.string.sensor_no_connection_common_restored, sensorType.title);
                    break;
                  case 2:
                    text = context.getString(R.string.sensor_housing_open_common_restored, sensorType.title);
                    break;
                  case 3:
                  case 4:
                  case 5:
                    text = context.getString(R.string.sensor_wireless_common_restored, sensorType.title);
                    break;
                  case 6:
                    text = context.getString(R.string.hardware_malfunction_restored);
                    break;
                }
                break;
              }
              case X_WATER: {
                switch (elements.optInt(4)) {
                  case 0:
                    text = context.getString(R.string.sensor_wireless_recovery);
                    break;
                  case 1:
                    text = context.getString(R.string.sensor_no_connection_common_restored, sensorType.title);
                    break;
                  case 2:
                    text = context.getString(R.string.leak_sensor_normal);
                    break;
                  case 3:
                    text = context.getString(R.string.hardware_malfunction_restored);
                    break;
                }
                break;
              }
            }
            break;
        }
      }
      return text;
    }
  }
}
