/*
 * Holds the wireless-device list for the UI, together with loading and error flags, as LiveData,
 * and refreshes the list by running UpdateWirelessListTask.
 */
package ua.garsaza.control8plus.ui.fragments.wireless;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import ua.zalvovik.control_core.models.WirelessDevice;

public class WirelessViewModel extends AndroidViewModel {
    private MutableLiveData<List<WirelessDevice>> mLiveData;

    private final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();

    public WirelessViewModel(Application app) {
        super(app);
        mLiveData = new MutableLiveData<>(new ArrayList<>());
    }

    public MutableLiveData<List<WirelessDevice>> getLiveData() {
        if (mLiveData == null) {
            mLiveData = new MutableLiveData<>();
            forceUpdate();
        }
        return mLiveData;
    }

    public MutableLiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    public MutableLiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public void forceUpdate() {
        // setValue must run on the main thread, so forceUpdate must be called from it.
        isLoading.setValue(true);
        new UpdateWirelessListTask()
                .setSuccessfulListener((task, devices) -> {
                    // Success replaces the whole list and clears any earlier error.
                    mLiveData.setValue(devices);
                    isLoading.setValue(false);
                    errorMessage.setValue(null);
                }).setFailedListener(task -> {
                    // On failure the previous list is kept and the error carries the task's status
                    // text.
                    isLoading.setValue(false);
                    errorMessage.setValue(task.getStatusCodeString(getApplication()));
                }).execute();
    }
}
