/*
 * Shows the user's cameras as a vertical, pull-to-refresh list of video rows, and plays at most
 * one selected stream at a time with LibVLC. Each resume or swipe runs CameraTask, which sends a
 * socket request and parses the camera list. The result replaces `list` and calls updateUi, which
 * matches grid children to list entries by index. Each row keeps a ViewHolder and its own
 * MediaPlayer in view tags, and every player shares the fragment's LibVLC. That LibVLC is created
 * in onCreate and released in onDestroy, while the players are released earlier in onDestroyView.
 */
package ua.garsaza.control8plus.ui.fragments.managing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import ua.garsaza.control8plus.FullscreenCameraActivity;
import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Camera;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

/**
 * The Observer and OnlineListener callbacks below have empty bodies, so no notification changes
 * this screen.
 */
public class CamerasFragment extends Fragment implements Observer, Device.OnlineListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private GridLayout mGridLayout;

    private boolean isVisible;
    /**
     * Created once per fragment instance, so it outlives view recreation. Every row player and
     * every Media built in updateUi depends on it, so it must not be released while rows still
     * exist.
     */
    private LibVLC libVLC;

    /**
     * Positions here match child positions in mGridLayout: entry i is drawn by child i, and
     * stopPlaying relies on this.
     */
    private List<Camera> list;
    /**
     * The only camera whose player may run; null means nothing is selected. It is matched against
     * list entries with equals, so it stays valid after a refresh replaces the list objects.
     */
    private Camera mCurrentSelected;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context rather than the activity, so the shared LibVLC does not
        // hold the activity.
        libVLC = new LibVLC(NovaApp.getContext());
        list = new ArrayList<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A one-column grid placed in a ScrollView stacks the camera rows vertically and lets them
        // scroll.
        ScrollView scrollView = new ScrollView(inflater.getContext());
        mGridLayout = new GridLayout(inflater.getContext());
        mGridLayout.setOrientation(GridLayout.HORIZONTAL);
        mGridLayout.setColumnCount(1);

        scrollView.addView(mGridLayout);

        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        swipeRefreshLayout = new SwipeRefreshLayout(inflater.getContext());
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.green_light));
        // Pulling down reruns the camera request. updateState ignores the pull if the fragment is
        // not resumed.
        swipeRefreshLayout.setOnRefreshListener(this::updateState);
        view.addView(swipeRefreshLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        swipeRefreshLayout.addView(scrollView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Every child was added by updateUi together with a player tag, so each cast yields a
        // player. It is stopped, detached from its surface and released before the views go.
        // Removing the children afterwards means a recreated view starts with no rows.
        if (mGridLayout != null) {
            for (int i = 0; i < mGridLayout.getChildCount(); i++) {
                View child = mGridLayout.getChildAt(i);
                if (child != null) {
                    MediaPlayer mediaPlayer = (MediaPlayer) child.getTag(R.id.media_player_tag);
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    // The surface is detached before release so the native player no longer draws
                    // into a view that is being destroyed.
                    if (mediaPlayer.getVLCVout().areViewsAttached()) {
                        mediaPlayer.getVLCVout().detachViews();
                    }
                    mediaPlayer.release();
                }
            }
            mGridLayout.removeAllViews();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Runs after onDestroyView has released every row player that used this instance.
        if (libVLC != null) {
            libVLC.release();
            libVLC = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // updateState checks isResumed, which is already true here because super.onResume ran
        // first.
        updateState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback but keeps mCurrentSelected, so the next resume's updateUi handles that
        // camera as selected again.
        stopPlaying();
    }

    /**
     * Finds the selected camera's index in `list` and takes the grid child at the same index.
     */
    private void stopPlaying() {
        if (mCurrentSelected != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).equals(mCurrentSelected)) {
                    View root = mGridLayout.getChildAt(i);
                    if (root != null) {
                        MediaPlayer mediaPlayer = (MediaPlayer) root.getTag(R.id.media_player_tag);
                        // stop runs on a new thread so the caller does not wait for it. Detaching
                        // below can therefore happen before stop has finished.
                        new Thread(mediaPlayer::stop).start();
                        if (mediaPlayer.getVLCVout().areViewsAttached()) {
                            mediaPlayer.getVLCVout().detachViews();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStateChanged(boolean online) {

    }

    private void updateState() {

        // A request started while paused is dropped rather than queued.
        if (!isResumed()) return;

        new CameraTask()
                .setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<List<Camera>>>() {
                    @Override
                    public void onTaskPrepare(AbstractSocketTask<List<Camera>> task) {
                        swipeRefreshLayout.setRefreshing(true);
                    }

                    @Override
                    public void onTaskFinished(AbstractSocketTask<List<Camera>> task) {
                        swipeRefreshLayout.setRefreshing(false);
                        // On a null result the old list and rows are left as they are, and only a
                        // toast with the task's status text is shown.
                        if (task.getResult() != null) {
                            list.clear();
                            list.addAll(task.getResult());
                            updateUi();
                        } else {
                            Toast.makeText(NovaApp.getContext(), task.getStatusCodeString(NovaApp.getContext()), Toast.LENGTH_LONG).show();
                        }
                    }
                }).execute();

    }

    /**
     * Rebuilds the rows in place. Child i is reused if it exists, otherwise it is inflated with a
     * new player. Every click listener is reassigned on each pass, so the lambdas capture the
     * current camera and player for that position.
     */
    private void updateUi() {

        GridLayout root = mGridLayout;
        Context context = NovaApp.getContext();

        for (int i = 0; i < list.size(); i++) {
            Camera camera = list.get(i);
            View v = root.getChildAt(i);

            if (v == null) {
                v = LayoutInflater.from(context).inflate(R.layout.list_video, root, false);
                ViewHolder holder = new ViewHolder(v);
                MediaPlayer mediaPlayer = new MediaPlayer(libVLC);
                // The video height was set in ViewHolder to 0.75 of the screen width, so on a 1080
                // px wide screen the window is the grid width by 810.
                mediaPlayer.getVLCVout().setWindowSize(root.getWidth(), holder.videoView.getLayoutParams().height);
                v.setTag(holder);
                v.setTag(R.id.media_player_tag, mediaPlayer);
                root.addView(v, i);
            }

            ViewHolder holder = (ViewHolder) v.getTag();
            MediaPlayer mediaPlayer = (MediaPlayer) v.getTag(R.id.media_player_tag);

            holder.root.setVisibility(View.VISIBLE);

            // Selecting a camera and rebuilding starts this row and stops every other row in the
            // same pass, because only one camera can equal mCurrentSelected.
            holder.playBtn.setOnClickListener(view -> {
                holder.playBtn.setVisibility(View.GONE);
                mCurrentSelected = camera;
                updateUi();
            });


            // Clearing the selection makes the rebuild take the non-selected branch for every row,
            // so every player is stopped.
            holder.pauseBtn.setOnClickListener(view -> {
                holder.animateImageView.playAnimation();
                view.setVisibility(View.GONE);
                mCurrentSelected = null;
                updateUi();
            });

            // Tapping a playing video shows the pause and fullscreen buttons for 3000 ms. Each tap
            // queues another hide, so the earliest pending one hides them.
            holder.root.setOnClickListener(view -> {
                if (mediaPlayer.getPlayerState() == Media.State.Playing) {
                    holder.pauseBtn.setVisibility(View.VISIBLE);
                    holder.fullscreenBtn.setVisibility(View.VISIBLE);
                    holder.pauseBtn.postDelayed(() -> {
                        holder.pauseBtn.setVisibility(View.GONE);
                        holder.fullscreenBtn.setVisibility(View.GONE);
                    }, TimeUnit.SECONDS.toMillis(3));
                }
            });

            // Hides the failure panel first so the rebuild treats the row as a fresh start.
            holder.tryAgainBtn.setOnClickListener(view -> {
                holder.streamFailedLayout.setVisibility(View.GONE);
                mCurrentSelected = camera;
                updateUi();
            });

            holder.fullscreenBtn.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), FullscreenCameraActivity.class);
                // Sends mCurrentSelected rather than this row's camera. Only the selected row
                // plays, and the tap handler shows the button only while the player is playing.
                intent.putExtra("Camera_key", mCurrentSelected);
                getActivity().startActivity(intent);
            });

            holder.title.setText(camera.getTitle());
            // The number is the 1-based list position, so it can change after a refresh reorders
            // the cameras.
            holder.subtitle.setText(context.getString(R.string.camera) + " " + (i + 1));
            if (camera.equals(mCurrentSelected)) {

                int playerState = mediaPlayer.getPlayerState();
                // For a state in 1..3 the existing media and surface are kept and play is called
                // again. Any other state detaches the surface, binds this row's SurfaceView and
                // builds a new Media from the camera link.
                if (playerState >= 1 && playerState <= 3) {

                    mediaPlayer.play();

                    holder.playBtn.setVisibility(View.GONE);
                    holder.fullscreenBtn.setVisibility(View.GONE);
                    holder.animateImageView.setVisibility(View.GONE);

                } else {
                    if (mediaPlayer.getVLCVout().areViewsAttached()) {
                        mediaPlayer.getVLCVout().detachViews();
                    }
                    mediaPlayer.getVLCVout().setVideoView(holder.videoView);
                    mediaPlayer.getVLCVout().attachViews();
                    Media media = new Media(libVLC, camera.getLink());
                    // Hardware decoding is enabled but not forced, as the second argument is
                    // false.
                    media.setHWDecoderEnabled(true, false);
                    mediaPlayer.setMedia(media);
                    // The player's events drive the row overlays: a spinner while opening, the
                    // play button after a stop, and a clear video while playing.
                    mediaPlayer.setEventListener(event -> {
                        switch (event.type) {
                            case MediaPlayer.Event.Opening:
                                holder.animateImageView.playAnimation();
                                holder.animateImageView.setVisibility(View.VISIBLE);
                                holder.playBtn.setVisibility(View.GONE);
                                holder.streamFailedLayout.setVisibility(View.GONE);
                                holder.fullscreenBtn.setVisibility(View.GONE);
                                break;
                            case MediaPlayer.Event.Stopped:
                                holder.animateImageView.pauseAnimation();
                                holder.animateImageView.setVisibility(View.GONE);
                                holder.playBtn.setVisibility(View.VISIBLE);
                                holder.streamFailedLayout.setVisibility(View.GONE);
                                holder.fullscreenBtn.setVisibility(View.GONE);
                                break;
                            case MediaPlayer.Event.Playing:
                                holder.animateImageView.pauseAnimation();
                                holder.animateImageView.setVisibility(View.GONE);
                                holder.playBtn.setVisibility(View.GONE);
                                holder.streamFailedLayout.setVisibility(View.GONE);
                                holder.fullscreenBtn.setVisibility(View.GONE);
                                break;
                            // An error and the end of the stream are handled alike: the failure
                            // panel is shown. The listener is then removed so later events leave
                            // it in place until the try-again button rebuilds the row.
                            case MediaPlayer.Event.EncounteredError:
                            case MediaPlayer.Event.EndReached:
                                holder.streamFailedLayout.setVisibility(View.VISIBLE);
                                holder.animateImageView.pauseAnimation();
                                holder.animateImageView.setVisibility(View.GONE);
                                holder.pauseBtn.setVisibility(View.GONE);
                                holder.playBtn.setVisibility(View.GONE);
                                holder.fullscreenBtn.setVisibility(View.GONE);
                                mediaPlayer.setEventListener(null);
                                break;
                        }

                    });
                    mediaPlayer.play();
                }


            } else {
                // A row that is not selected is always stopped and detached, including on the pass
                // that switches to another camera.
                mediaPlayer.stop();
                if (mediaPlayer.getVLCVout().areViewsAttached()) {
                    mediaPlayer.getVLCVout().detachViews();
                }

                holder.animateImageView.pauseAnimation();
                holder.animateImageView.setVisibility(View.GONE);

                // A row showing the failure panel does not get the play button, so try-again stays
                // the only action.
                if (holder.streamFailedLayout.getVisibility() == View.GONE)
                    holder.playBtn.setVisibility(View.VISIBLE);
                holder.pauseBtn.setVisibility(View.GONE);
                holder.fullscreenBtn.setVisibility(View.GONE);
            }
        }

        for (int index = list.size(); index < root.getChildCount(); index++) {

            View v = root.getChildAt(index);
            ViewHolder holder = (ViewHolder) v.getTag();
            MediaPlayer player = (MediaPlayer) v.getTag(R.id.media_player_tag);

            player.stop();
            if (player.getVLCVout().areViewsAttached()) {
                player.getVLCVout().detachViews();
            }
            holder.root.setVisibility(View.GONE);
        }
    }


    /**
     * Caches a row's subviews and sizes the video and failure areas to the full screen width at a
     * 3:4 height. For example, a width of 1080 gives a height of 810.
     */
    private static class ViewHolder {

        private final View root;
        private final TextView title;
        private final TextView subtitle;
        private final LottieAnimationView animateImageView;
        private final ImageView playBtn;
        private final ImageView pauseBtn;
        private final ImageView fullscreenBtn;
        private final View streamFailedLayout;
        private final View tryAgainBtn;
        private final SurfaceView videoView;

        ViewHolder(View v) {
            root = v;
            DisplayMetrics metrics = v.getContext().getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = (int) (width * 0.75f);

            title = v.findViewById(R.id.title);
            subtitle = v.findViewById(R.id.subtitle);

            videoView = v.findViewById(R.id.video);
            // The surface buffer and the view's layout size are both fixed to the same width and
            // height.
            videoView.getHolder().setFixedSize(width, height);
            videoView.getLayoutParams().height = height;
            videoView.getLayoutParams().width = width;

            animateImageView = v.findViewById(R.id.loading_img);
            playBtn = v.findViewById(R.id.play_video_btn);
            pauseBtn = v.findViewById(R.id.pause_video_btn);
            fullscreenBtn = v.findViewById(R.id.enter_fullscreen);

            streamFailedLayout = v.findViewById(R.id.stream_failed);
            streamFailedLayout.getLayoutParams().height = height;
            streamFailedLayout.getLayoutParams().width = width;
            tryAgainBtn = v.findViewById(R.id.try_again_btn);

            // Needed so the changed layout params take effect.
            v.requestLayout();
        }
    }

    @Override
    public void update(Observable o, Object arg) {

    }

    /**
     * Describes the camera-list request and how its reply becomes Camera objects for
     * AbstractSocketTask, which runs them and passes the result to the listener in updateState.
     */
    public static class CameraTask extends AbstractSocketTask<List<Camera>> {

        @Override
        public JSONObject onCreateRequest() throws JSONException {
            JSONObject json = new JSONObject();
            // The request carries the current device id and session id from DataManager and the
            // user's internal uid.
            json.put("action", "getlstu");
            json.put("did", DataManager.INSTANCE.getDevice().getId());
            json.put("sid", DataManager.INSTANCE.getDevice().getSessionId());
            json.put("uid", NovaApp.getInstance().getCredentials().getUidInternal());

            return json;
        }

        @Override
        public List<Camera> onParseSuccessfulResult(JSONObject json) throws JSONException {

            List<Camera> list = new ArrayList<>();

            // A reply without "data" throws JSONException, whereas a missing "cameras" object just
            // yields an empty list.
            final JSONObject dataJson = json.getJSONObject("data");

            final JSONObject jsonCameras = dataJson.optJSONObject("cameras");
            if (jsonCameras != null) {

                Iterator<String> i = jsonCameras.keys();

                while (i.hasNext()) {
                    //through all cameras
                    final String id = i.next();
                    // Each key of "cameras" is used as the camera id. Entries that are not objects
                    // are skipped, and so are entries without a "props" object.
                    final JSONObject mJsonCamera = jsonCameras.optJSONObject(id);
                    if (mJsonCamera != null) {
                        final String title = mJsonCamera.optString("title");
                        // A missing type becomes -1 and a missing title becomes an empty string.
                        int type = mJsonCamera.optInt("type", -1);
                        final JSONObject jsonCameraProps = mJsonCamera.optJSONObject("props");
                        if (jsonCameraProps != null) {
                            // A missing link becomes an empty string, which is still parsed into a
                            // Uri and added.
                            final String link = jsonCameraProps.optString("link");
                            list.add(new Camera(id, Uri.parse(link), type, title));
                        }
                    }
                }
            }

            return list;
        }

        @Override
        public String getChannelName() {
            // The channel this task's request is sent on.
            return "cameras";
        }
    }
}
