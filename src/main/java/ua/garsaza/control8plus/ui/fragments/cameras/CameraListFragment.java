/*
 * Lists the current object's cameras in a pull-to-refresh list built in code, and lets the admin
 * add, edit or delete them. The list reloads through CamerasFragment.CameraTask on resume, on a
 * swipe, and when the socket reports CONNECTED while the fragment is started. Each load sorts the
 * result and replaces the adapter's content. A tap or the add button opens CameraEditFragment in
 * place of this screen on the back stack, and a long press asks to delete. The static helpers are
 * shared with the nested editor, and CameraListLinkFragment uses sortCameras and getCameraTitle
 * for its own list.
 */
package ua.garsaza.control8plus.ui.fragments.cameras;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.tasks.cameras.CameraAddTask;
import ua.garsaza.control8plus.tasks.cameras.CameraDelTask;
import ua.garsaza.control8plus.tasks.cameras.CameraEditTask;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.managing.CamerasFragment;
import ua.garsaza.control8plus.ui.fragments.user.DefaultTextWatcher;
import ua.zalvovik.control_core.app.SocketIOHandler;
import ua.zalvovik.control_core.models.Camera;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Video monitoring settings (admin): the RTSP cameras of the current object, with add, edit and delete.
 */
public class CameraListFragment extends NovaFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public static final String TAG = CameraListFragment.class.getName();

    /**
     * Created once in onCreate, so the same instance is passed to addConnectionStateListener in
     * onStart and to removeConnectionStateListener in onStop.
     */
    private SocketIOHandler.StateListener mConnectionListener;
    /**
     * Its spinner is turned on by the load task's prepare callback and off on finish, or at once
     * when a load is refused because the fragment is not resumed.
     */
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Holds the sorted cameras; setCameras replaces the whole content on each successful load.
     */
    private CameraListAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConnectionListener = state -> {
            if (state == SocketIOHandler.State.CONNECTED) {
                // Reloads after a connect or reconnect. Between onStart and onResume,
                // updateCameras ignores the call and only clears the spinner.
                updateCameras();
            }
        };
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final Context context = inflater.getContext();

        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        mRefreshLayout = new SwipeRefreshLayout(context);
        mRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.green_light));
        // A swipe while the fragment is not resumed only stops the spinner.
        mRefreshLayout.setOnRefreshListener(this::updateCameras);
        root.addView(mRefreshLayout, MATCH_PARENT, MATCH_PARENT);

        ListView listView = new ListView(context);
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(context, R.color.gray_light)));
        listView.setDividerHeight(1);
        // room for the add button under the last camera
        listView.setClipToPadding(false);
        // 88 dp is a 56 dp floating button plus its 16 dp margins above and below. At density 2.0,
        // dp returns 176 px. Because clipToPadding is off, rows scroll through the padding instead
        // of being cut at it.
        listView.setPadding(0, 0, 0, dp(context, 88));
        mAdapter = new CameraListAdapter(context);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        mRefreshLayout.addView(listView, MATCH_PARENT, MATCH_PARENT);

        TextView emptyView = new TextView(context);
        emptyView.setText(ua.zalvovik.nova.R.string.no_cameras);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(ContextCompat.getColor(context, R.color.gray_text_title));
        root.addView(emptyView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The ListView shows this text whenever the adapter is empty, which includes the time
        // before the first load finishes.
        listView.setEmptyView(emptyView);

        FloatingActionButton addButton = new FloatingActionButton(context);
        addButton.setImageResource(R.drawable.ic_add);
        addButton.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        addButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.green_light)));
        addButton.setContentDescription(getString(R.string.add_camera));
        // A null camera opens the editor in add mode.
        addButton.setOnClickListener(v -> openCameraEditor(null));
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        int margin = dp(context, 16);
        buttonParams.setMargins(margin, margin, margin, margin);
        root.addView(addButton, buttonParams);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        SocketIOHandler.INSTANCE.addConnectionStateListener(mConnectionListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        SocketIOHandler.INSTANCE.removeConnectionStateListener(mConnectionListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView toolbarSubtitle = getActivity().findViewById(R.id.toolbar_subtitle);
        toolbarSubtitle.setText(R.string.video_monitoring);
        // Runs on every resume, which includes returning from the editor by a back-stack pop, so
        // additions, edits and deletions made there appear here.
        updateCameras();
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }

    /**
     * Loads are refused unless the fragment is resumed; the refused path stops the spinner so a
     * swipe or connect event never leaves it spinning. On an OK status with a non-null result the
     * adapter content is replaced. On any other outcome the previous list stays and the status
     * text is shown.
     */
    private void updateCameras() {
        if (!isResumed()) {
            mRefreshLayout.setRefreshing(false);
            return;
        }

        new CamerasFragment.CameraTask()
                .setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<List<Camera>>>() {
                    @Override
                    public void onTaskPrepare(AbstractSocketTask<List<Camera>> task) {
                        mRefreshLayout.setRefreshing(true);
                    }

                    @Override
                    public void onTaskFinished(AbstractSocketTask<List<Camera>> task) {
                        mRefreshLayout.setRefreshing(false);
                        List<Camera> result = task.getResult();
                        if (task.getStatusCode() == NovaStatusCode.OK && result != null) {
                            mAdapter.setCameras(result);
                        } else if (isAdded()) {
                            Toast.makeText(getActivity(), task.getStatusCodeString(getActivity()), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passing the tapped camera opens the editor in edit mode.
        openCameraEditor(mAdapter.getItem(position));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Camera camera = mAdapter.getItem(position);
        if (camera == null) {
            // Returning false leaves the long press unconsumed.
            return false;
        }
        // A successful delete reloads the list.
        confirmAndDelete(getActivity(), camera, this::updateCameras);
        return true;
    }

    private void openCameraEditor(@Nullable Camera camera) {
        // The editor replaces the main container and is added to the back stack under its TAG, so
        // back or the editor's close() brings this list back and triggers a reload in onResume.
        CameraEditFragment fragment = CameraEditFragment.createInstance(camera);
        getParentFragmentManager().beginTransaction()
                .replace(R.id.main_fragment, fragment, CameraEditFragment.TAG)
                .addToBackStack(CameraEditFragment.TAG)
                .commit();
    }

    /**
     * Asks for confirmation, then removes the camera from the object.
     */
    static void confirmAndDelete(@Nullable FragmentActivity activity, @NonNull Camera camera, @NonNull Runnable onDeleted) {
        // With no activity (the caller detached), no dialog is shown and nothing is deleted.
        if (activity == null) {
            return;
        }
        // Position -1 makes an untitled camera appear by its id rather than a list number. The
        // delete task starts only from the OK button; cancel just dismisses the dialog.
        new AlertDialog.Builder(activity, R.style.NovaAlertDialogStyleMaterial)
                .setCancelable(true)
                .setTitle(R.string.attention)
                .setMessage(activity.getString(R.string.sure_to_delete_camera, getCameraTitle(activity, camera, -1)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> new CameraDelTask(camera.getId())
                        .setListener(progressListener(activity, R.string.successfully_done, onDeleted))
                        .execute())
                .show();
    }

    /** Shows the loading dialog while a camera request runs; on success a short message and {@code onDone}. */
    static AbstractSocketTask.TaskListener<AbstractSocketTask<Boolean>> progressListener(@NonNull FragmentActivity activity,
                                                                                      int doneMessage, @NonNull Runnable onDone) {
        // Each call returns a new listener with its own loadingDialog field, so each task needs
        // its own listener. The dialog shown in onTaskPrepare is dismissed in onTaskFinished,
        // which relies on prepare running before finish.
        return new AbstractSocketTask.TaskListener<AbstractSocketTask<Boolean>>() {
            private LoadingDialog loadingDialog;

            @Override
            public void onTaskPrepare(AbstractSocketTask<Boolean> task) {
                loadingDialog = LoadingDialog.show(activity);
            }

            @Override
            public void onTaskFinished(AbstractSocketTask<Boolean> task) {
                loadingDialog.dismiss();
                // onDone runs only on an OK status. On failure the server's status text is shown
                // and onDone is skipped, so the editor stays open and the list is not reloaded.
                if (task.getStatusCode() == NovaStatusCode.OK) {
                    Toast.makeText(activity, doneMessage, Toast.LENGTH_SHORT).show();
                    onDone.run();
                } else {
                    Toast.makeText(activity, task.getStatusCodeString(activity), Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * @param position position in the list, used for the default title; -1 when unknown
     */
    static String getCameraTitle(Context context, Camera camera, int position) {
        // A non-empty title always wins over the numbered default.
        if (!TextUtils.isEmpty(camera.getTitle())) {
            return camera.getTitle();
        }
        // Position is zero-based, so an untitled camera at position 2 is shown as the camera
        // string followed by " 3". With position -1 and id "7", the id is appended instead, giving
        // the camera string followed by " 7".
        return context.getString(R.string.camera) + " " + (position >= 0 ? String.valueOf(position + 1) : camera.getId());
    }

    /**
     * Orders cameras by their numeric id (the server sends them as object keys).
     */
    static void sortCameras(List<Camera> cameras) {
        // Numeric ids are ordered as numbers, not text. Ids "10", "2", "x", "a" become "2", "10",
        // "a", "x": 2 and 10 compare numerically, and "x" and "a" both map to Long.MAX_VALUE and
        // are ordered by the string tie-break.
        Collections.sort(cameras, (first, second) -> {
            int result = Long.compare(numericId(first), numericId(second));
            // String.valueOf turns a null id into "null", so the tie-break does not throw.
            return result != 0 ? result : String.valueOf(first.getId()).compareTo(String.valueOf(second.getId()));
        });
    }

    /**
     * Any id that Long.parseLong rejects (non-numeric text, or null, which also raises
     * NumberFormatException) maps to Long.MAX_VALUE and sorts after every numeric id.
     */
    private static long numericId(Camera camera) {
        try {
            return Long.parseLong(camera.getId());
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    static boolean isCorrectLink(String link) {
        if (TextUtils.isEmpty(link) || link.contains(" ")) {
            return false;
        }
        // Uri.parse does not throw on malformed text; a link without a scheme yields a null
        // scheme, which is handled below.
        Uri uri = Uri.parse(link);
        String scheme = uri.getScheme();
        return scheme != null
                && ("rtsp".equals(scheme.toLowerCase(Locale.ROOT)) || "rtsps".equals(scheme.toLowerCase(Locale.ROOT)))
                && !TextUtils.isEmpty(uri.getHost());
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels, rounding to the nearest pixel.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static class CameraListAdapter extends ArrayAdapter<Camera> {

        CameraListAdapter(@NonNull Context context) {
            super(context, R.layout.list_camera);
        }

        /**
         * The caller's list is copied, so sorting never reorders it. Notification is off while
         * clear and addAll run, so they trigger no intermediate redraws. The single
         * notifyDataSetChanged afterwards also switches ArrayAdapter's automatic notification back
         * on.
         */
        void setCameras(List<Camera> cameras) {
            List<Camera> sorted = new ArrayList<>(cameras);
            sortCameras(sorted);
            setNotifyOnChange(false);
            clear();
            addAll(sorted);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused, and its title is overwritten below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_camera, parent, false);
            }

            final Camera camera = getItem(position);
            TextView titleView = convertView.findViewById(R.id.camera_item_title);
            // The default title uses the row position, so untitled cameras are numbered by their
            // sorted place in the list.
            titleView.setText(camera != null ? getCameraTitle(getContext(), camera, position) : "");

            return convertView;
        }
    }

    /**
     * Adds a camera (no arguments) or edits / removes the camera passed with {@link #createInstance(Camera)}.
     * Layout {@code fragment_add_camera}.
     */
    public static class CameraEditFragment extends NovaFragment {

        public static final String TAG = CameraEditFragment.class.getName();
        public static final String CAMERA_KEY = "camera_key";
        /**
         * Titles shorter than 3 characters after trimming are rejected in commit().
         */
        private static final int MIN_TITLE_LENGTH = 3;

        /**
         * Null means add mode. Non-null means edit mode, which also turns on the remove menu, the
         * Save label and the editing subtitle.
         */
        private Camera mCamera;

        private TextInputLayout mTitleLayout;
        private TextInputLayout mLinkLayout;
        private EditText mTitleInput;
        private EditText mLinkInput;

        public static CameraEditFragment createInstance(@Nullable Camera camera) {
            CameraEditFragment fragment = new CameraEditFragment();
            Bundle args = new Bundle();
            // The camera may be null; onCreate reads it back from the same key.
            args.putParcelable(CAMERA_KEY, camera);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                mCamera = args.getParcelable(CAMERA_KEY);
            }
            // The remove menu exists only when there is a camera to remove.
            setHasOptionsMenu(mCamera != null);
        }

        @Override
        public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
            inflater.inflate(R.menu.remove, menu);
        }

        @Override
        public boolean onOptionsItemSelected(@NonNull MenuItem item) {
            if (item.getItemId() == R.id.remove_item && mCamera != null) {
                // After a successful delete the editor closes, and the list reloads on resume.
                confirmAndDelete(getActivity(), mCamera, this::close);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_add_camera, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            mTitleLayout = view.findViewById(R.id.add_camera_title_layout);
            mLinkLayout = view.findViewById(R.id.add_camera_link_layout);
            mTitleInput = view.findViewById(R.id.add_camera_title);
            mLinkInput = view.findViewById(R.id.add_camera_link);
            Button commitButton = view.findViewById(R.id.add_camera_button);

            // Prefills only on first creation. After recreation, the EditTexts restore the user's
            // typed text themselves, and prefilling would overwrite it.
            if (mCamera != null && savedInstanceState == null) {
                mTitleInput.setText(mCamera.getTitle());
                Uri link = mCamera.getLink();
                mLinkInput.setText(link != null ? link.toString() : "");
            }
            commitButton.setText(mCamera != null ? R.string.save : R.string.add);

            // Typing clears that field's error set by commit().
            mTitleInput.addTextChangedListener(new DefaultTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    mTitleLayout.setError(null);
                }
            });
            mLinkInput.addTextChangedListener(new DefaultTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    mLinkLayout.setError(null);
                }
            });

            commitButton.setOnClickListener(v -> commit());
        }

        @Override
        public void onResume() {
            super.onResume();
            TextView toolbarSubtitle = getActivity().findViewById(R.id.toolbar_subtitle);
            toolbarSubtitle.setText(mCamera != null ? R.string.camera_editing : R.string.camera_adding);
        }

        @Override
        protected MenuDrawerController.Group getDrawerGroup() {
            return MenuDrawerController.Group.SETTINGS;
        }

        /**
         * Both fields are checked before returning, so the title error and the link error can show
         * at the same time.
         */
        private void commit() {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            final String title = mTitleInput.getText().toString().trim();
            final String link = mLinkInput.getText().toString().trim();

            boolean correct = true;
            if (title.length() < MIN_TITLE_LENGTH) {
                mTitleLayout.setError(getString(R.string.camera_name_too_short));
                correct = false;
            }
            if (!isCorrectLink(link)) {
                mLinkLayout.setError(getString(R.string.camera_link_not_correct));
                correct = false;
            }
            if (!correct) {
                return;
            }

            // An edit with no change to the title or the link closes without a request. If the
            // camera has no stored link, the request is always sent.
            if (mCamera != null
                    && title.equals(mCamera.getTitle())
                    && mCamera.getLink() != null && link.equals(mCamera.getLink().toString())) {
                close();
                return;
            }

            // Edit mode updates the camera by its id; add mode creates a new one.
            AbstractSocketTask<Boolean> task = mCamera != null
                    ? new CameraEditTask(title, link, mCamera.getId())
                    : new CameraAddTask(title, link);

            // On success a "data saved" toast is shown and the editor closes. On failure it stays
            // open with the inputs intact.
            task.setListener(progressListener(activity, R.string.data_saved, this::close)).execute();
        }

        /**
         * Does nothing when the fragment is detached, for example when a task finishes after the
         * user has left. Otherwise it hides the keyboard and pops this editor off the back stack.
         */
        private void close() {
            View view = getView();
            FragmentActivity activity = getActivity();
            if (activity == null || !isAdded()) {
                return;
            }
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
            getParentFragmentManager().popBackStack();
        }
    }
}
