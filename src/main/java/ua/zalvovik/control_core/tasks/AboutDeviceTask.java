/*
 * Asks one device for its descriptive state and turns the reply into a Result snapshot.
 * onCreateRequest builds a JSON object with action "getdevabout" plus the "did" and "sid" read
 * from the Device given at construction, and getChannelName answers "manage".
 * onParseSuccessfulResult reads the reply's "data" object field by field into a fresh Result.
 * Optional parts (info, power, ch, cs with its asc and cloud parts) are read only when present, so
 * a Result can hold nulls, defaults or untouched entries for whatever the device left out.
 */
package ua.zalvovik.control_core.tasks;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.models.Device;

public class AboutDeviceTask extends AbstractSocketTask<AboutDeviceTask.Result> {

    /**
     * Device whose id and session id are read each time onCreateRequest builds a request.
     */
    private final Device mDevice;

    public AboutDeviceTask(Device device) {
        mDevice = device;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject jsonRequest = new JSONObject();

        jsonRequest.put("action", "getdevabout");
        jsonRequest.put("did", mDevice.getId());
        jsonRequest.put("sid", mDevice.getSessionId());
        return jsonRequest;
    }

    @Override
    public Result onParseSuccessfulResult(JSONObject result) throws JSONException {
        Result newResult = new Result();
        // Unlike the opt calls below, getJSONObject throws JSONException when "data" is missing or
        // not an object, so such a reply fails the parse instead of yielding an empty Result.
        JSONObject data = result.getJSONObject("data");

        // tamper1 and tamper2 are three-state: 1 gives true and 0 gives false, while a missing key
        // (default -1) or any other number leaves the Boolean null, which callers of isTamperOpen
        // and isTamperDetach must handle.
        int tamper1 = data.optInt("tamper1", -1);
        if (tamper1 == 1) {
            newResult.tamperOpen = true;
        } else if (tamper1 == 0) {
            newResult.tamperOpen = false;
        }

        int tamper2 = data.optInt("tamper2", -1);
        if (tamper2 == 1) {
            newResult.tamperDetach = true;
        } else if (tamper2 == 0) {
            newResult.tamperDetach = false;
        }

        // Only the exact value 1 counts as online; a missing key, 0 or 2 all give false.
        newResult.isOnline = 1 == data.optInt("online", 0);
        newResult.deviceName = data.optString("on", "");
        // "an" falls back to the already parsed "on" value, so with {"on":"Hall"} and no "an" both
        // name and alias are "Hall"; with neither key both are empty strings.
        newResult.deviceAlias = data.optString("an", newResult.deviceName);

        JSONObject info = data.optJSONObject("info");
        if (info != null) {
            JSONObject ver = info.optJSONObject("ver");
            if (ver != null) {
                newResult.modelType = ver.optInt("ppc");
                newResult.modelName = ver.optString("name");
                // Joins three integers with dots: hw 2, sw 5, rev 1 gives "2.5.1", and missing
                // parts become 0, so an empty ver object gives "0.0.0". Without ver, version and
                // modelName stay null and modelType stays 0.
                newResult.version = ver.optInt("hw") + "." + ver.optInt("sw") + "." + ver.optInt("rev");
            }
            newResult.timeZone = info.optString("tz");

            // Slots 0 and 1 take sim1 and sim2; a missing key yields an empty string, while a
            // missing info object leaves both slots null.
            newResult.simNumbers[0] = info.optString("sim1");
            newResult.simNumbers[1] = info.optString("sim2");
        }

        JSONObject power = data.optJSONObject("power");
        if (power != null) {
            // Power entries are keyed by the strings "0" and "1" and default to 0 when absent.
            newResult.powerSupplyState = power.optInt("0");
            newResult.batteryState = power.optInt("1");
        }

        JSONObject channels = data.optJSONObject("ch");
        if (channels != null) {
            // Walks all four channels, relying on the constructor having put every Channel into
            // mChannels; the key into ch is the channel's num as text, so SIM2 reads "1". setValue
            // replaces the entry's array, and a channel whose key is absent keeps null.
            for (Map.Entry<Result.Channel, int[]> entry : newResult.mChannels.entrySet()) {
                String ch = String.valueOf(entry.getKey().num);
                switch (entry.getKey()) {
                    case SIM1:
                    case SIM2:
                    case WIFI:
                        // SIM1, SIM2 and WIFI may hold a list: "0":[2,1] stores {2,1} and skips
                        // the single-value code through continue, and "0":null stores an empty
                        // array. A non-array value reaches break and then the single-value code
                        // below, so "3":4 still stores {4}.
                        if (channels.has(ch)) {
                            if (!channels.isNull(ch)) {
                                JSONArray array = channels.optJSONArray(ch);
                                if (array != null) {
                                    int[] preferences = new int[array.length()];
                                    for (int i = 0; i < array.length(); i++) {
                                        preferences[i] = array.optInt(i);
                                    }
                                    entry.setValue(preferences);
                                    continue;
                                }
                            } else {
                                entry.setValue(new int[0]);
                                continue;
                            }
                        }
                        break;
                }
                // Single-value path, the only one ETHERNET takes: "2":5 stores {5} and JSON null
                // stores an empty array. A value optInt cannot read as a number gives -1 and
                // leaves the entry null.
                if (channels.has(ch)) {
                    if (!channels.isNull(ch)) {
                        int pref = channels.optInt(ch, -1);
                        if (pref != -1) entry.setValue(new int[]{pref});
                    } else {
                        entry.setValue(new int[0]);
                    }
                }
            }
        }

        // A missing "curch" leaves currentChannel null, and a number that matches no Channel, such
        // as 7, also ends up null through getChannel.
        int currentChannel = data.optInt("curch", -1);
        if (currentChannel != -1)
            newResult.currentChannel = Result.Channel.getChannel(currentChannel);

        // Same exact-1 rule as online: only "color":1 sets isBlack.
        newResult.isBlack = 1 == data.optInt("color", 0);

        JSONObject channelState = data.optJSONObject("cs");
        if (channelState != null) {
            JSONObject asc = channelState.optJSONObject("asc");
            if (asc != null) {
                // The map is created as soon as asc exists, so isAscAvailable becomes true even
                // for an asc object with no entries.
                newResult.channelsAsc = new EnumMap<>(Result.Channel.class);
                for (Iterator<String> iterator = asc.keys(); iterator.hasNext();) {
                    String next = iterator.next();
                    // The value is read before the key is checked; a non-numeric value becomes -1,
                    // which getChannelState turns into UNKNOWN. For {"2":2} ETHERNET maps to
                    // ACTIVE.
                    int channelState1 = asc.optInt(next, -1);
                    try {
                        // Keys that are not integers throw NumberFormatException and are dropped
                        // by the empty catch, as are numbers with no matching Channel.
                        int nextInt = Integer.parseInt(next);
                        Result.Channel channel = Result.Channel.getChannel(nextInt);
                        if (channel != null) {
                            Result.ChannelAscState channelState2 = Result.ChannelAscState.getChannelState(channelState1);
                            newResult.channelsAsc.put(channel, channelState2);
                        }
                    } catch (NumberFormatException ignore) { }
                }
            }

            JSONObject cloud = channelState.optJSONObject("cloud");
            if (cloud != null) {
                // Both cloud maps are created together whenever the cloud object exists, so
                // isCloudStateAvailable and isCloudErrorsAvailable always agree.
                newResult.channelsCloud = new EnumMap<>(Result.Channel.class);
                newResult.channelsCloudErrors = new EnumMap<>(Result.Channel.class);
                for (Iterator<String> iterator = cloud.keys(); iterator.hasNext(); ) {
                    String next = iterator.next();
                    JSONArray ar = cloud.optJSONArray(next);
                    try {
                        int nextInt = Integer.parseInt(next);
                        Result.Channel channel = Result.Channel.getChannel(nextInt);
                        // Each entry needs an array of at least two items, state then error count:
                        // {"0":[2,3]} gives SIM1 with OK and 3 errors, while [2] or a non-array
                        // value is left out of both maps.
                        if (channel != null && ar != null && ar.length() > 1) {
                            Result.ChannelCloudState channelState2 = Result.ChannelCloudState.getChannelState(ar.optInt(0));
                            newResult.channelsCloud.put(channel, channelState2);
                            int channelErrors = ar.optInt(1);
                            newResult.channelsCloudErrors.put(channel, channelErrors);
                        }
                    } catch (NumberFormatException ignore) { }
                }
            }
        }

        return newResult;
    }

    @Override
    public String getChannelName() {
        return "manage";
    }

    /**
     * Parsed snapshot of one device whose fields are written only by onParseSuccessfulResult. Map
     * fields stay null when their part of the reply was absent, which the is...Available methods
     * report.
     */
    public static class Result implements Serializable {

        private String deviceAlias;
        private String deviceName;
        private int modelType;
        private String version;

        private String modelName;
        private boolean isOnline;
        private int powerSupplyState;
        private int batteryState;
        private String timeZone;
        private Channel currentChannel;
        private final String[] simNumbers;
        private Map<Channel, ChannelCloudState> channelsCloud;
        private Map<Channel, Integer> channelsCloudErrors;
        private Map<Channel, ChannelAscState> channelsAsc;
        private Boolean tamperOpen;
        private Boolean tamperDetach;
        private boolean isBlack;

        /**
         * Per-channel preference arrays, seeded with null for every Channel so the parse loop can
         * iterate over and replace each entry; null means the key was absent and an empty array
         * means it was JSON null.
         */
        private final Map<Channel, int[]> mChannels = new EnumMap<>(Channel.class);

        Result() {
            for (Channel channel : Channel.values()) {
                mChannels.put(channel, null);
            }

            // Two slots, one each for sim1 and sim2.
            simNumbers = new String[2];
        }

        public Boolean isTamperOpen() {
            return tamperOpen;
        }

        public Boolean isTamperDetach() {
            return tamperDetach;
        }

        public int getModelType() {
            return modelType;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getDeviceAlias() {
            return deviceAlias;
        }

        public String getModelName() {
            return modelName;
        }

        public String getVersion() {
            return version;
        }

        public String getTimeZone() {
            return timeZone;
        }

        public boolean isOnline() {
            return isOnline;
        }

        /**
         * Returns the raw integer from power key "0", which is 0 when absent.
         */
        public int isSupplyState() {
            return powerSupplyState;
        }

        public int getBatteryState() {
            return batteryState;
        }

        public Channel getCurrentChannel() {
            return currentChannel;
        }

        /**
         * May return null, an empty array or one or more values, as described for mChannels; the
         * stored array itself is returned, so changes made by the caller alter this Result.
         */
        public int[] getPrefsByChannel(Channel channel) {
            return mChannels.get(channel);
        }

        /**
         * Null both when no cloud object was received and when this channel had no usable entry;
         * isCloudStateAvailable tells the two apart.
         */
        public ChannelCloudState getCloudState(Channel channel) {
            if (channelsCloud != null) {
                return channelsCloud.get(channel);
            }
            return null;
        }

        public boolean isCloudStateAvailable() {
            return channelsCloud != null;
        }

        public ChannelAscState getAscState(Channel channel) {
            if (channelsAsc != null) {
                return channelsAsc.get(channel);
            }
            return null;
        }

        public boolean isAscAvailable() {
            return channelsAsc != null;
        }

        /**
         * Boxed so a missing entry can be told apart from zero errors.
         */
        public Integer getErrors(Channel channel) {
            if (channelsCloudErrors != null) {
                return channelsCloudErrors.get(channel);
            }
            return null;
        }

        public boolean isCloudErrorsAvailable() {
            return channelsCloudErrors != null;
        }

        public String getSimNumber(int index) {
            // Indexes 0 and 1 are valid; 2 or more gives null rather than throwing.
            if (index >= simNumbers.length) return null;
            return simNumbers[index];
        }

        public boolean isBlack() {
            return isBlack;
        }

        public enum Channel {
            SIM1(0, "SIM1"),
            SIM2(1, "SIM2"),
            ETHERNET(2, "Ethernet"),
            WIFI(3, "Wi-Fi");

            public final int num;
            public final String channelName;

            Channel(int num, String channelName) {
                this.num = num;
                this.channelName = channelName;
            }

            /**
             * Linear search over the four constants; any number outside 0 to 3 gives null, which
             * the parser checks before use.
             */
            static Channel getChannel(int num) {
                for (Channel channel : values()) if (channel.num == num) return channel;
                return null;
            }
        }

        public enum ChannelCloudState {
            NOT_ALLOWED(0),
            NO_INTERNET(1),
            OK(2),
            UNKNOWN(3);

            public final int num;

            ChannelCloudState(int num) {
                this.num = num;
            }

            /**
             * Any number without a constant, such as -1 or 9, falls back to UNKNOWN, so this never
             * returns null; 3 also maps to UNKNOWN directly.
             */
            static ChannelCloudState getChannelState(int num){
                for (ChannelCloudState state : values()) {
                    if (state.num == num) return state;
                }
                return UNKNOWN;
            }
        }

        public enum ChannelAscState {
            NOT_CONFIGURED(0),
            NO_CONNECTION(1),
            ACTIVE(2),
            UNKNOWN(3);

            public final int num;

            ChannelAscState(int num) {
                this.num = num;
            }

            /**
             * Same lookup as the cloud states: unmatched numbers, including the -1 the parser uses
             * for unreadable values, give UNKNOWN.
             */
            static ChannelAscState getChannelState(int num){
                for (ChannelAscState state : values()) {
                    if (state.num == num) return state;
                }
                return UNKNOWN;
            }
        }
    }
}
