/*
 * Holds the monitoring screen's state as three LiveData values: the parsed MonitoringInfo, a
 * loading flag and an error text. forceUpdate refreshes them through a socket task. The task's
 * listener sets the loading flag around the request and then publishes either the result or the
 * error.
 */
package ua.garsaza.control8plus.ui.fragments.monitoring;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import ua.garsaza.control8plus.tasks.MonitoringTask;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

public class MonitoringViewModel extends AndroidViewModel {

    private final MutableLiveData<MonitoringInfo> data = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();

    public MonitoringViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<MonitoringInfo> getData() {
        return data;
    }

    public MutableLiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    public MutableLiveData<String> getErrorMessage() {
        return errorMessage;
    }

    /**
     * Each call starts a separate task, and overlapping calls are not merged. setValue is used, so
     * the listener callbacks must arrive on the main thread. On failure, data keeps its previous
     * value and only errorMessage changes; success clears the error to null.
     */
    public void forceUpdate() {
        new MonitoringTask()
                .setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<MonitoringInfo>>() {
                    @Override
                    public void onTaskPrepare(AbstractSocketTask<MonitoringInfo> task) {
                        isLoading.setValue(true);
                    }

                    @Override
                    public void onTaskFinished(AbstractSocketTask<MonitoringInfo> task) {
                        isLoading.setValue(false);

                        if (task.getStatusCode() == NovaStatusCode.OK) {
                            data.setValue(task.getResult());
                            errorMessage.setValue(null);
                        } else {
                            errorMessage.setValue(task.getStatusCodeString(getApplication()));
                        }
                    }
                }).execute();
    }
}
