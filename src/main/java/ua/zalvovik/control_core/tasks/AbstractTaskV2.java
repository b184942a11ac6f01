/*
 * Base for one-shot HTTP calls run as an Android AsyncTask. In the background it writes the
 * subclass's createBody text as UTF-8 to the subclass's URL, parses the JSON reply with Gson,
 * checks its "result" code and passes the object to onParsingResponse. Failures of any kind are
 * stored in mException instead of being thrown, and onPostExecute then tells the TaskListener the
 * task finished before reporting either failure or success. Listener setters return getTask(), the
 * concrete subclass, so they chain; they should be set before execution, since the listeners are
 * read only in the pre and post callbacks.
 */
package ua.zalvovik.control_core.tasks;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ua.zalvovik.control_core.BuildConfig;
import ua.zalvovik.control_core.StatusCode;
import ua.zalvovik.control_core.StatusException;

public abstract class AbstractTaskV2<T extends AbstractTaskV2, R> extends AsyncTask<Void, Integer, Void> {

    public static final String AUTH_PROD_URL = "https://auth.service.example/fireauth";
    protected final static String LOGIN_PATH = "login";
    protected final static String REGISTER_PATH = "registration";
    protected final static long CONNECTION_TIMEOUT = TimeUnit.SECONDS.toMillis(10);
    protected final static long SOCKET_TIMEOUT = TimeUnit.SECONDS.toMillis(10);

    /**
     * Written in doInBackground and read in onPostExecute and getException; any non-null value
     * means the task failed, whatever the cause.
     */
    private Exception mException;
    private R mResult;
    private TaskListener<T> mListener;
    private OnTaskSuccessListener<T, R> mSuccessfullyListener;
    private OnTaskFailedListener<T> mFailedListener;
    /**
     * Sent as the Build header on every request.
     */
    private final int buildVersion;

    public AbstractTaskV2(int buildVersion) {
        this.buildVersion = buildVersion;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground, so a listener can react before the
        // network call starts.
        if (mListener != null) mListener.onTaskPrepare(getTask());
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {

            // The body is built and encoded even when isPOST returns false, but it is written out
            // only for POST.
            byte[] input = createBody().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection urlConnection = (HttpURLConnection) getUrl().openConnection();
            for (Map.Entry<String, String> header : addHeaders().entrySet()) {
                urlConnection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Timeouts are long milliseconds narrowed to int; the 10-second defaults become 10000.
            urlConnection.setConnectTimeout((int) getConnectionTimeOut());
            urlConnection.setReadTimeout((int) getSocketTimeout());
            if (isPOST()) {
                // setDoOutput has to be set before getOutputStream is called, and with it
                // HttpURLConnection sends the request as POST.
                urlConnection.setDoOutput(true);
                if (BuildConfig.DEBUG) {
                    Log.i("DEVICE_CONNECT", "***REQUEST***\n" + new String(input, StandardCharsets.UTF_8));
                    Log.i("DEVICE_CONNECT", "***URL***\n" + getUrl());
                }
                urlConnection.getOutputStream().write(input);
            }
            // Only 200 counts as success; 401 becomes a StatusException with AUTHORIZE_ERROR and
            // any other code an IOException carrying that code.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

                JsonElement jsonElement = JsonParser.parseReader(new InputStreamReader(in));

                if (BuildConfig.DEBUG) {
                    Log.i("DEVICE_CONNECT", "***RESPONSE***\n" + jsonElement + "\n");
                }

                // getAsJsonObject throws if the reply is valid JSON but not an object; the catch
                // below records that like any other failure.
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                // The result code is checked before parsing, so onParsingResponse sees only
                // replies whose code maps to OK.
                onResultCodeProcessing(jsonObject);
                mResult = onParsingResponse(jsonObject);
            } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new StatusException(HttpURLConnection.HTTP_UNAUTHORIZED, AuthStatusCode.AUTHORIZE_ERROR);
            } else {
                throw new IOException("Connection error. Response code not OK. Its " + urlConnection.getResponseCode());
            }

        } catch (Exception ex) {
            // Catching Exception keeps the failure on this task instead of the background thread;
            // the outcome surfaces in onPostExecute.
            mException = ex;
        } finally {
            if (mException != null && BuildConfig.DEBUG) mException.printStackTrace();
        }
        return null;
    }

    /**
     * A missing "result" member fails with code -1 and UNKNOWN; otherwise the number is mapped
     * through AuthStatusCode.getStatus and anything but OK throws with the original code. A
     * non-numeric result makes getAsInt throw, which doInBackground also records.
     */
    void onResultCodeProcessing(JsonObject jsonObject) throws StatusException {
        JsonElement resultElement = jsonObject.get("result");
        if (resultElement == null) {
             throw new StatusException(-1, AuthStatusCode.UNKNOWN);
        }
        int resultCode = resultElement.getAsInt();

        StatusCode status = AuthStatusCode.getStatus(resultCode);
        if (status != AuthStatusCode.OK) {
            throw new StatusException(resultCode, status);
        }
    }

    public boolean isPOST() {
        return true;
    }

    protected abstract String createBody();

    public abstract R onParsingResponse(JsonObject object);

    protected abstract URL getUrl() throws MalformedURLException;

    @Override
    protected void onCancelled(Void aVoid) {
        // On cancel only the TaskListener hears that the task finished; neither the success nor
        // the failure listener is called.
        if (mListener != null) mListener.onTaskFinished(getTask());
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The finished callback always comes first, then exactly one of the failure or success
        // listeners, chosen by whether mException is set.
        if (mListener != null) mListener.onTaskFinished(getTask());

        if (mException != null) {
            if (mFailedListener != null) mFailedListener.onTaskFailed(getTask());
        } else {
            if (mSuccessfullyListener != null) mSuccessfullyListener.onTaskSucceeded(getTask(), mResult);
        }
    }

    protected abstract T getTask();

    public R getResult() {
        return mResult;
    }

    public T setListener(TaskListener<T> listener) {
        mListener = listener;
        return getTask();
    }

    public T setSuccessfullyListener(OnTaskSuccessListener<T, R> listener) {
        mSuccessfullyListener = listener;
        return getTask();
    }

    public T setFailedListener(OnTaskFailedListener<T> listener) {
        mFailedListener = listener;
        return getTask();
    }

    public Exception getException() {
        return mException;
    }

    public boolean isTaskFinishedSuccessfully() {
        // Also true before the task has run, since no exception has been recorded yet.
        return mException == null && !isCancelled();
    }

    /**
     * Value is in milliseconds; subclasses override this or getSocketTimeout to change the limits.
     */
    public long getConnectionTimeOut() {
        return CONNECTION_TIMEOUT;
    }

    public long getSocketTimeout() {
        return SOCKET_TIMEOUT;
    }

    /**
     * A new map is built on each call, so a subclass can override, call super and add or replace
     * entries.
     */
    protected Map<String, String> addHeaders(){
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Platform", "android");
        headers.put("Platform-Version", String.valueOf(Build.VERSION.SDK_INT));
        headers.put("Build", String.valueOf(buildVersion));
        return headers;
    }


    public interface TaskListener<T> {
        void onTaskPrepare(T task);

        void onTaskFinished(T task);
    }

    /**
     * Joins both callback types so one object can be given to both setSuccessfullyListener and
     * setFailedListener.
     */
    public interface OnTaskListener<T, R> extends OnTaskFailedListener<T>, OnTaskSuccessListener<T, R> {
    }

    public interface OnTaskSuccessListener<T, R> {
        void onTaskSucceeded(T task, R result);
    }

    public interface OnTaskFailedListener<T> {
        void onTaskFailed(T task);
    }
}
