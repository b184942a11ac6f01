/*
 * Defines the read-only view of a journal entry, which can be compared with other entries,
 * together with two nested helpers. Source turns a numeric origin code into a constant that
 * carries the string resource for its phrase. CombinedInfo bundles the zones of a combined entry
 * with a bit-flag arming result and turns that result into a localized title. It also keeps a
 * collapsed flag that starts out true.
 */
package ua.zalvovik.control_core.models;

import android.content.Context;

import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ua.zalvovik.control_core.R;

public interface IJournalItem extends Comparable<IJournalItem> {

    Date getDate();

    long getDateAsLong();

    String[] getTitles();

    Action getType();

    String getRawType();

    String getFault();

    int getUserId();

    int getColor();

    Source getSource();

    CombinedInfo getCombinedInfo();

    boolean isCombined();

    enum Source {
        /**
         * byCode returns this constant for any code that matches no other constant.
         */
        UNKNOWN(-1),
        DEVICE(0, R.string.locally),
        GADGET(1, R.string.remotely),
        CMS(2),
        KEYPAD(3, R.string.using_keypad),
        READER(4, R.string.using_reader),
        KEY_FOB(5, R.string.using_keyfob),
        E_CARD(6, R.string.using_ecard),
        SCRIPT(7, R.string.using_script);

        /**
         * One static set shared by all constants, so supportsAction gives the same answer for
         * every source.
         */
        private static final Set<Action> supportedActions = EnumSet.of(Action.GON, Action.GONINIT,
                Action.GOFF, Action.GOFFINIT, Action.SCENARIO_ON, Action.OUT_ON,
                Action.OUT_OFF, Action.WR_ON, Action.WR_OFF, Action.ZONE_CONNECT, Action.ZONE_RELEASE);

        public final int code;
        public final int textResource;

        /**
         * Constants built with this constructor, here UNKNOWN and CMS, get textResource 0, meaning
         * no phrase resource.
         */
        Source(int code) {
            this(code, 0);
        }

        Source(int code, int textResource) {
            this.code = code;
            this.textResource = textResource;
        }

        /**
         * Linear scan over values(); an unmatched code such as 9 yields UNKNOWN, never null.
         */
        public static Source byCode(int code) {
            for (Source src : Source.values()) {
                if (src.code == code) {
                    return src;
                }
            }
            return UNKNOWN;
        }

        public boolean supportsAction(Action act) {
            return supportedActions.contains(act);
        }
    }

    class CombinedInfo implements Iterable<Zone> {

        /**
         * Bits of gonDoneState, by their names: bit 0 success, bit 1 zone bypass, bit 2 fault
         * bypass, bit 3 I-am-home. Only the I-am-home mask is public.
         */
        public static final int MASK_I_AM_HOME = 0x08;
        private static final int MASK_SUCCESSFUL = 0x01;
        private static final int MASK_FAULT_BYPASS = 0x04;
        private static final int MASK_ZONE_BYPASS = 0x02;
        private static final int MASK_BYPASSED_BOTH = MASK_FAULT_BYPASS | MASK_ZONE_BYPASS;

        /**
         * The list passed in is kept as is, and both getZones and iterator expose it.
         */
        private final List<Zone> zones;
        private boolean isCollapsed;
        private int gonDoneState;

        public CombinedInfo(List<Zone> zonesList, int gonDoneState) {
            zones = zonesList;
            isCollapsed = true;
            this.gonDoneState = gonDoneState;
        }

        /**
         * Any negative state, such as -1, means no arming result was recorded.
         */
        public boolean gonDoneInfoAvailable() {
            return gonDoneState > -1;
        }

        public int getGonDoneState() {
            return gonDoneState;
        }

        /**
         * Returns the empty string when no result is available. When the success bit is clear, it
         * picks one of two failure texts depending on whether any zone is currently armed.
         */
        public String getTitle(Context ctx) {
            String title = "";
            if (gonDoneInfoAvailable()) {
                title = getTitleGonDoneSuccessful(ctx, gonDoneState);
                if (title == null) {
                    boolean anyZoneArmed = false;
                    for (Zone zone : zones) {
                        if (zone.getState().isArmed()) {
                            anyZoneArmed = true;
                            break;
                        }
                    }
                    title = anyZoneArmed ? ctx.getString(R.string.armed_gon_done_failed_fully) : ctx.getString(R.string.armed_gon_done_failed);
                }
            }
            return title;
        }

        public static String getTitleGonDoneSuccessful(Context ctx, int state) {
            // Example: 0x0B sets success, I-am-home and zone bypass, which gives the I-am-home
            // zone-bypass text. 0x0F adds fault bypass and selects the combined text. 0x0A lacks
            // the success bit and returns null.
            if ((state & MASK_SUCCESSFUL) == MASK_SUCCESSFUL) {
                if ((state & MASK_I_AM_HOME) == MASK_I_AM_HOME) {
                    // Both bypass bits are tested before either single bit, so the combined text
                    // takes priority.
                    if ((state & MASK_BYPASSED_BOTH) == MASK_BYPASSED_BOTH) {
                        return ctx.getString(R.string.armed_gon_done_i_am_home_fault_zone_bypass);
                    } else if ((state & MASK_FAULT_BYPASS) == MASK_FAULT_BYPASS) {
                        return ctx.getString(R.string.armed_gon_done_i_am_home_fault_bypass);
                    } else if ((state & MASK_ZONE_BYPASS) == MASK_ZONE_BYPASS) {
                        return ctx.getString(R.string.armed_gon_done_i_am_home_zone_bypass);
                    } else {
                        return ctx.getString(R.string.armed_gon_done_i_am_home);
                    }
                } else {
                    if ((state & MASK_BYPASSED_BOTH) == MASK_BYPASSED_BOTH) {
                        return ctx.getString(R.string.armed_gon_done_fault_zone_bypass);
                    } else if ((state & MASK_FAULT_BYPASS) == MASK_FAULT_BYPASS) {
                        return ctx.getString(R.string.armed_gon_done_fault_bypass);
                    } else if ((state & MASK_ZONE_BYPASS) == MASK_ZONE_BYPASS) {
                        return ctx.getString(R.string.armed_gon_done_zone_bypass);
                    } else {
                        return ctx.getString(R.string.armed_gon_done);
                    }
                }
            }
            return null;
        }

        public List<Zone> getZones() {
            return zones;
        }

        public void setCollapsed(boolean collapsed) {
            isCollapsed = collapsed;
        }

        public boolean isCollapsed() {
            return isCollapsed;
        }

        @Override
        public Iterator<Zone> iterator() {
            return zones.iterator();
        }
    }
}
