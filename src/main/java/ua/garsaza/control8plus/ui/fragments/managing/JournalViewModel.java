/*
 * Holds a device's event journal grouped by day, exposed as LiveData of a map from day key to item
 * list, sorted newest first. The constructor seeds up to 30 day keys back from today and starts a
 * local cache load for days the database already holds. updateDate reads one day from the database
 * off the main thread and may then fetch it over the socket through updateDateRemotely.
 * updateLastDate makes sure today's key exists and refreshes it remotely. Position-based getters
 * serve an expandable list, while isLoading and errorMessage report the state of remote fetches.
 */
package ua.garsaza.control8plus.ui.fragments.managing;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ua.garsaza.control8plus.NovaApp;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.IJournalItem;
import ua.zalvovik.control_core.models.JournalItem;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.JournalTask;
import ua.zalvovik.control_core.utils.CollectionUtils;
import ua.zalvovik.control_core.utils.JournalDBHelper;

public class JournalViewModel extends AndroidViewModel {
    /**
     * Upper bound on seeded day keys; there are fewer when the device was added within that span.
     */
    private static final int DEFAULT_DAYS_QTY = 30;
    private final MutableLiveData<TreeMap<JournalItem.DateWrapper, List<IJournalItem>>> mJournalData;
    /**
     * Stays null when there is no device at construction; ObtainCachedItemsTask then returns an
     * entry with a null list.
     */
    private JournalDBHelper dbHelper;
    private final MutableLiveData<Boolean> isLoading;
    private final MutableLiveData<String> errorMessage;

    public JournalViewModel(Application application) {
        super(application);
        Device device = DataManager.INSTANCE.getDevice();

        isLoading = new MutableLiveData<>(false);
        errorMessage = new MutableLiveData<>();

        // Parses each key's name with its own format and negates the result, so later days sort
        // first and firstKey is the newest day. A parse failure returns 0, which TreeMap treats as
        // the same key.
        mJournalData = new MutableLiveData<>(new TreeMap<>((o1, o2) -> {
            try {
                return -o1.getDateFormat().parse(o1.getName()).compareTo(o2.getDateFormat().parse(o2.getName()));
            } catch (ParseException e) {
                return 0;
            }
        }));
        List<JournalItem.DateWrapper> keysList = Collections.emptyList();
        if (device != null){
            ua.zalvovik.control_core.app.Application application1 = (ua.zalvovik.control_core.app.Application) application;
            dbHelper = new JournalDBHelper(application1, application1.obtainPrefsKey(String.valueOf(device.getId())));
            keysList = dbHelper.getAllCachedDates();
        }

        // Each seeded key is the last millisecond of its day, so the day the device was added is
        // still included.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        // Example: a device added three days ago at 10:00 gets keys for today and the three
        // previous days. The fourth previous day's 23:59:59.999 is earlier than the added time, so
        // the loop breaks there.
        for (int i = 0; i < DEFAULT_DAYS_QTY; i++) {
            // Stop at the day the device was added (no limit when there is no device)
            if ((device == null ? 0 : device.getAddedDate().getTime()) >= calendar.getTimeInMillis()) {
                break;
            }
            JournalItem.DateWrapper dateWrapper = new JournalItem.DateWrapper(calendar.getTime());
            // Only today's key (i == 0) is unfinished, so only today keeps reloading once it has
            // items.
            dateWrapper.setDayFinished(i != 0);
            //noinspection ConstantConditions
            mJournalData.getValue().put(dateWrapper, null);
            if (keysList.contains(dateWrapper)) {
                // Cached days are filled from the database only, with no remote fetch.
                updateDate(dateWrapper, false);
            }
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
    }


    public int getDatesCount() {
        TreeMap<JournalItem.DateWrapper, List<IJournalItem>> dateListTreeMap = mJournalData.getValue();
        return dateListTreeMap == null ? 0 : dateListTreeMap.size();
    }

    public int getItemsCount(JournalItem.DateWrapper date) {
        TreeMap<JournalItem.DateWrapper, List<IJournalItem>> dateListTreeMap = mJournalData.getValue();
        if (dateListTreeMap == null) return -1;
        List<IJournalItem> listItems = dateListTreeMap.get(date);
        // Returns -1 both when there is no map and when the day is not loaded, which keeps these
        // cases apart from 0 for a loaded empty day.
        return listItems != null ? listItems.size() : -1;
    }

    /**
     * Walks the entries in sorted order, so position 0 is the newest day. An out-of-range position
     * yields a placeholder wrapper instead of null.
     */
    public JournalItem.DateWrapper getDate(int pos) {
        int i = 0;
        TreeMap<JournalItem.DateWrapper, List<IJournalItem>> value = mJournalData.getValue();
        if (value == null) {
            return new JournalItem.DateWrapper("");
        }
        for (Map.Entry<JournalItem.DateWrapper, List<IJournalItem>> entry : value.entrySet()) {
            if (i == pos) {
                return entry.getKey();
            }
            i++;
        }
        return new JournalItem.DateWrapper("");
    }

    public IJournalItem getItem(int groupPos, int itemPos) {
        JournalItem.DateWrapper date = getDate(groupPos);
        List<IJournalItem> list = mJournalData.getValue().get(date);
        // An unloaded day or an out-of-bounds index yields null.
        return list != null && itemPos > -1 && itemPos < list.size() ? list.get(itemPos) : null;
    }

    public MutableLiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    public MutableLiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public void updateDate(JournalItem.DateWrapper dateWrapper, boolean updateRemote) {
        TreeMap<JournalItem.DateWrapper, List<IJournalItem>> listTreeMap = mJournalData.getValue();
        List<IJournalItem> list = listTreeMap.get(dateWrapper);
        // A finished day that already has items is treated as final and is not reloaded. Today,
        // and days with no items, go on to the cache.
        if (list != null && !list.isEmpty() && dateWrapper.isDayFinished()) {
            return;
        }
        //noinspection ConstantConditions
        ObtainCachedItemsTask task = new ObtainCachedItemsTask(dateWrapper, entry -> {
            if (entry.getValue() != null) {
                // TreeMap.put on an equal key keeps the old key object, so it is removed first to
                // let the cached key and its finished flag take its place.
                listTreeMap.remove(dateWrapper);
                //noinspection ConstantConditions
                listTreeMap.put(entry.getKey(), entry.getValue());
                mJournalData.setValue(listTreeMap);
                // Refetches only when the requested key or the cached key marks the day
                // unfinished.
                if (updateRemote &&
                        (!dateWrapper.isDayFinished() || !entry.getKey().isDayFinished())) {
                    updateDateRemotely(dateWrapper);
                }
            } else {
                // Nothing is cached, so the remote fetch is the only source when allowed.
                if (updateRemote) {
                    updateDateRemotely(dateWrapper);
                }
            }
        });
        task.execute(dbHelper);
    }

    private void updateDateRemotely(JournalItem.DateWrapper dateWrapper){
        Device device = DataManager.INSTANCE.getDevice();
        if (device == null) return;
        JournalTask task = new JournalTask(NovaApp.getInstance(), device, dateWrapper);
        task.setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<List<IJournalItem>>>() {
            @Override
            public void onTaskPrepare(AbstractSocketTask<List<IJournalItem>> task) {
                isLoading.setValue(true);
            }

            @Override
            public void onTaskFinished(AbstractSocketTask<List<IJournalItem>> task) {
                isLoading.setValue(false);
                // On success the day's list is replaced and any earlier error is cleared. On
                // failure the list stays as it was and the status text is published.
                if (task.getStatusCode() == NovaStatusCode.OK) {
                    List<IJournalItem> journalItemList = task.getResult();
                    TreeMap<JournalItem.DateWrapper, List<IJournalItem>> listTreeMap = mJournalData.getValue();
                    //noinspection ConstantConditions
                    listTreeMap.remove(dateWrapper);
                    //noinspection ConstantConditions
                    listTreeMap.put(dateWrapper, journalItemList);
                    mJournalData.setValue(listTreeMap);
                    errorMessage.setValue(null);
                } else {
                    errorMessage.setValue(task.getStatusCodeString(getApplication()));
                }
            }
        }).execute();
    }

    /**
     * Loads last available date
     */
    public void updateLastDate() {
        Device device = DataManager.INSTANCE.getDevice();
        if (device == null) return;
        TreeMap<JournalItem.DateWrapper, List<IJournalItem>> listTreeMap = mJournalData.getValue();
        JournalItem.DateWrapper dateWrapper = null;
        if (listTreeMap != null && !listTreeMap.isEmpty()) {
            //noinspection ConstantConditions
            dateWrapper = listTreeMap.firstKey();
        }
        if (dateWrapper == null) {
            return;
        }
        // When the newest key is not today, today's key is inserted with an empty list; the
        // comparator places it first. The empty list reports a count of 0 instead of -1.
        if (!dateWrapper.isToday()) {
            dateWrapper = new JournalItem.DateWrapper(new Date());
            dateWrapper.setDayFinished(false);
            //noinspection ConstantConditions
            listTreeMap.put(dateWrapper, new ArrayList<>());
            //noinspection ConstantConditions
            mJournalData.setValue(listTreeMap);
        }

        updateDateRemotely(dateWrapper);
    }

    public MutableLiveData<TreeMap<JournalItem.DateWrapper, List<IJournalItem>>> getLiveData() {
        return mJournalData;
    }

    /**
     * Reads one day from the JournalDBHelper on a background thread and hands the resulting entry
     * to the callback, with a null list meaning nothing cached.
     */
    private static class ObtainCachedItemsTask extends AsyncTask<JournalDBHelper, Void, Map.Entry<JournalItem.DateWrapper, List<IJournalItem>>> {

        private final JournalItem.DateWrapper wrapper;
        private final CollectionUtils.Action<Map.Entry<JournalItem.DateWrapper, List<IJournalItem>>> listener;

        public ObtainCachedItemsTask(JournalItem.DateWrapper wrapper, CollectionUtils.Action<Map.Entry<JournalItem.DateWrapper, List<IJournalItem>>> action) {
            this.wrapper = wrapper;
            listener = action;
        }

        @Override
        protected Map.Entry<JournalItem.DateWrapper, List<IJournalItem>> doInBackground(JournalDBHelper... journalDBHelper) {
            JournalDBHelper dbHelper = journalDBHelper[0];
            if (dbHelper == null) return new AbstractMap.SimpleEntry<>(wrapper, null);
            // The helper's entry may carry its own key, which the callback then puts into the map.
            return dbHelper.getDate(wrapper.getName());
        }

        @Override
        protected void onPostExecute(Map.Entry<JournalItem.DateWrapper, List<IJournalItem>> entry) {
            listener.run(entry);
        }
    }
}
