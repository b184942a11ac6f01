/*
 * Exposes the exclusion list, a loading flag and an error message as LiveData, and refreshes them
 * by running UpdateExclusionsListTask. forceUpdate raises the loading flag. The task's success or
 * failure listener then clears the flag and stores either the new list or the status text.
 */
package ua.garsaza.control8plus.ui.fragments.prefs.exclusions;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

public class ExclusionViewModel extends AndroidViewModel {

    private final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();

    private MutableLiveData<List<Exclusion>> mLiveData = new MutableLiveData<>(null);

    public MutableLiveData<List<Exclusion>> getLiveData() {
        if(mLiveData == null) {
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
        isLoading.setValue(true);
        new UpdateExclusionsListTask()
                .setSuccessfulListener((task, data) -> {
                    mLiveData.setValue(data);
                    isLoading.setValue(false);
                    errorMessage.setValue(null);
                })
                .setFailedListener(task -> {
                    isLoading.setValue(false);
                    // On failure the earlier list stays in mLiveData; only the error text is
                    // replaced.
                    errorMessage.setValue(task.getStatusCodeString(getApplication()));
                })
                .execute();
    }

    public ExclusionViewModel(@NonNull Application application) {
        super(application);
    }
}
