/*
 * Runs one request and reply exchange over a shared socket connection as a background task, then
 * reports the outcome to listeners on the main thread. A subclass supplies the channel, builds the
 * request JSON and parses a successful reply. execute or executeOnExecutor runs onPreExecute on
 * the caller's thread, runs call on a worker thread, then posts onPostExecute to the main looper.
 * call blocks its worker on the task's own monitor until one of two things happens: the socket
 * callback stores the status, code and parsed result and calls notifyAll, or 35 seconds pass.
 */
package ua.zalvovik.control_core.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.app.Application;
import ua.zalvovik.control_core.app.SocketIOHandler;
import ua.zalvovik.control_core.models.NovaStatusCode;

public abstract class AbstractSocketTask<R> implements Callable<R> {

    /**
     * Numbers the worker threads with a shared counter, so the first is "NovaTask #1" and the next
     * is "NovaTask #2".
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "NovaTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * A cached pool starts a new thread when none is idle, so tasks that each block for up to 35
     * seconds do not queue behind one another.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(sThreadFactory);
    private final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

    private final SocketIOHandler socketIOHandler;
    private TaskListener<AbstractSocketTask<R>> mListener;
    private OnTaskSuccessListener<AbstractSocketTask<R>, R> mSuccessListener;
    private OnTaskFailedListener<AbstractSocketTask<R>> mFailedListener;
    private R mResult;
    /**
     * null means no outcome yet; doRequest turns a null that is still left after waiting into
     * NETWORK_ERROR.
     */
    private NovaStatusCode mStatus = null;
    /**
     * -1 marks that no code came back with a reply; getStatusCodeString branches on it.
     */
    private int mStatusCode = -1;

    protected void onPreExecute() {
        if (mListener != null) mListener.onTaskPrepare(this);
    }

    public AbstractSocketTask() {
        socketIOHandler = SocketIOHandler.INSTANCE;
    }

    @Override
    public final R call(){
        try {
            JSONObject request = onCreateRequest();
            doRequest(getChannelName(), request, (status, statusCode, result) -> {
                // Inside the lambda, this is the task, so the callback takes the monitor that
                // doRequest waits on. Because wait releases the monitor, the callback can store
                // its results and notifyAll can wake the worker.
                synchronized (this) {
                    mStatus = status;
                    mStatusCode = statusCode;
                    if (mStatus == NovaStatusCode.OK) {
                        try {
                            mResult = onParseSuccessfulResult(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply with OK status that cannot be parsed is downgraded to
                            // UNKNOWN but keeps its received code, and it is handed to
                            // onParseFailedResult like any other failure.
                            mStatus = NovaStatusCode.UNKNOWN;
                            onParseFailedResult(mStatus, result);
                        }
                    } else {
                        onParseFailedResult(mStatus, result);
                    }
                    notifyAll();
                }
            });
        } catch (JSONException e){
            e.printStackTrace();
            mStatus = NovaStatusCode.WRONG_REQUEST;
        } catch (InterruptedException e) {
            e.printStackTrace();
            mStatus = NovaStatusCode.NETWORK_ERROR;
        }
        // Remains null on every path that does not end with OK.
        return mResult;
    }

    protected void onPostExecute(R result) {
        if (mListener != null) mListener.onTaskFinished(this);

        // mListener is told first either way; then any status other than OK, including
        // NETWORK_ERROR after a timeout, goes to the failed listener.
        if (mStatus == NovaStatusCode.OK) {
            if (mSuccessListener != null) mSuccessListener.onTaskSucceeded(this, result);
        } else {
            if (mFailedListener != null) mFailedListener.onTaskFailed(this);
        }
    }

    public final void execute() {
        onPreExecute();
        executor.execute(() -> {
            mResult = call();
            handler.post(() -> onPostExecute(mResult));
        });
    }

    /**
     * The parameter shadows the static pool, so the work runs on the executor the caller passes
     * in.
     */
    public final void executeOnExecutor(Executor executor) {
        onPreExecute();
        executor.execute(() -> {
            mResult = call();
            handler.post(() -> onPostExecute(mResult));
        });
    }

    private void doRequest(String channelName, JSONObject request, SocketIOHandler.SocketResponse response) throws InterruptedException {
        synchronized (this) {
            // A false return from sendMessage is handled as "not connected", and the request waits
            // for a reconnect.
            if (socketIOHandler.sendMessage(channelName, request, response)) {
                wait(35_000);
            } else {
                // Socket not connected: resend once it reports CONNECTED
                SocketIOHandler.StateListener stateListener = new SocketIOHandler.StateListener() {
                    @Override
                    public void onConnectionStateChanged(SocketIOHandler.State state) {
                        if (state == SocketIOHandler.State.CONNECTED) {
                            // The listener removes itself before resending, so a later CONNECTED
                            // event does not send the request again.
                            SocketIOHandler.INSTANCE.removeConnectionStateListener(this);
                            // The resend runs on its own thread so this listener returns at once.
                            // That nested doRequest can enter the monitor because the waiting
                            // worker released it, and it then waits its own 35 seconds.
                            new Thread(() -> {
                                try {
                                    doRequest(channelName, request, response);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    mStatus = NovaStatusCode.NETWORK_ERROR;
                                }
                            }).start();
                        }
                    }
                };
                SocketIOHandler.INSTANCE.addConnectionStateListener(stateListener);
                // Waits up to 35000 ms for a reconnect and a reply; removing the listener
                // afterwards stops a later reconnect from resending.
                wait(35_000);
                SocketIOHandler.INSTANCE.removeConnectionStateListener(stateListener);
            }
            // Still null means neither a reply nor an error arrived in time, so a timeout counts
            // as a network error.
            if (mStatus == null) mStatus = NovaStatusCode.NETWORK_ERROR;
        }
    }

    public abstract String getChannelName();

    public abstract JSONObject onCreateRequest() throws JSONException;

    public abstract R onParseSuccessfulResult(JSONObject result) throws JSONException;

    public void onParseFailedResult(NovaStatusCode status, JSONObject result) {

    }

    public R getResult() {
        return mResult;
    }

    public NovaStatusCode getStatusCode(){
        return mStatus;
    }

    public String getStatusCodeString(Context context) {
        // When a code was received, the application's error text for it comes first. If there is
        // none, UNKNOWN formats the number into error_unknown; otherwise the status's own message
        // is returned.
        if (mStatusCode != -1) {
            String errorCodeString = ((Application) context.getApplicationContext()).getErrorString(mStatusCode);
            if (errorCodeString != null) {
                return errorCodeString;
            } else if (mStatus == NovaStatusCode.UNKNOWN){
                return context.getString(ua.zalvovik.control_core.R.string.error_unknown, mStatusCode);
            } else {
                return mStatus.getMessage(context);
            }
        } else {
            // With no received code, the message comes from NovaStatusCode.getStatus(-1), not from
            // mStatus.
            return NovaStatusCode.getStatus(mStatusCode).getMessage(context);
        }
    }

    public int getStatusCodeInt() {
        return mStatusCode;
    }

    public AbstractSocketTask<R> setListener(TaskListener<AbstractSocketTask<R>> listener) {
        mListener = listener;
        return this;
    }

    public AbstractSocketTask<R> setSuccessfulListener(OnTaskSuccessListener<AbstractSocketTask<R>, R> listener) {
        mSuccessListener = listener;
        return this;
    }

    public AbstractSocketTask<R> setFailedListener(OnTaskFailedListener<AbstractSocketTask<R>> listener) {
        mFailedListener = listener;
        return this;
    }

    public interface TaskListener<T> {
        void onTaskPrepare(T task);

        void onTaskFinished(T task);
    }

    public interface OnTaskFailedListener<T> {
        void onTaskFailed(T task);
    }

    public interface OnTaskSuccessListener<T, R> {
        void onTaskSucceeded(T task, R result);
    }

    public interface OnTaskListener<T, R> extends OnTaskFailedListener<T>, OnTaskSuccessListener<T, R> {
    }
}
