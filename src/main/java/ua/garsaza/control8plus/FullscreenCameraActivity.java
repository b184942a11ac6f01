/*
 * Shows a single camera's stream fullscreen with LibVLC, using the Camera parcelable that callers
 * put under CAMERA_KEY. onCreate builds the player, binds the controls and sets its media, then
 * starts playback. An event listener on the player switches between the loading animation, the
 * play button and the retry overlay. The lifecycle methods stop playback in onStop, resume it in
 * onStart only if it was playing before, and release the player and then LibVLC in onDestroy.
 */
package ua.garsaza.control8plus;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;

import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import ua.zalvovik.control_core.models.Camera;

public class FullscreenCameraActivity extends AppCompatActivity {

  /**
   * Intent extra key for the Camera to play; without it the activity finishes straight away.
   */
  public static final String CAMERA_KEY = "Camera_key";
  private MediaPlayer mMediaPlayer;
  private LibVLC mLibVLC;
  private SurfaceView mVideoView;
  private TextView mSubtitle, mTitle, mTryAgainBtn;
  private ImageView mPause, mPlay, mDecreaseButton;
  private LottieAnimationView mAnimation;
  private Camera mCurrentCamera;
  /**
   * Set in onStop so onStart resumes only a stream that was running, not one the user had stopped.
   */
  private boolean isPlayedBeforeOnStop;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // The activity owns this LibVLC instance and releases it in onDestroy, after the player built
    // on it.
    LibVLC libVLC = new LibVLC(this);
    mLibVLC = libVLC;
    mMediaPlayer = new MediaPlayer(libVLC);

    mCurrentCamera = getIntent().getParcelableExtra(CAMERA_KEY);
    // The player already exists here, but no views are bound when the activity finishes early.
    if (mCurrentCamera == null) {
      finish();
      return;
    }

    final View contentView = getWindow().getDecorView();
    contentView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                // The listener removes itself first, so the video output size is set once, to the
                // decor view's size after the first layout pass.
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mMediaPlayer.getVLCVout().setWindowSize(contentView.getWidth(), contentView.getHeight());
              }
            }
    );

    setContentView(R.layout.activity_fullscreen_camera);
    mVideoView = findViewById(R.id.video);
    mAnimation = findViewById(R.id.loading_img);

    mTitle = findViewById(R.id.title);
    mTitle.setText(mCurrentCamera.getTitle());
    mSubtitle = findViewById(R.id.subtitle);
    mPause = findViewById(R.id.pause_video_btn);
    // Pause calls stop rather than pause; the Stopped event then hides the animation and shows the
    // play button.
    mPause.setOnClickListener(v -> {
      mAnimation.playAnimation();
      mPause.setVisibility(View.GONE);
      mMediaPlayer.stop();
    });

    mPlay = findViewById(R.id.play_video_btn);
    mPlay.setOnClickListener(v -> {
      mPlay.setVisibility(View.GONE);
      mMediaPlayer.play();
    });

    mDecreaseButton = findViewById(R.id.exit_fullscreen);
    mDecreaseButton.setOnClickListener(v -> {
      mMediaPlayer.stop();
      finish();
    });

    ((View) mVideoView.getParent()).setOnClickListener(v -> {
      // A tap on the video area while playing shows pause, title and exit for 3 seconds (3000 ms);
      // each tap posts another hide action and does not cancel earlier ones.
      if (mMediaPlayer.getPlayerState() == Media.State.Playing){
        mPause.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.VISIBLE);
        mDecreaseButton.setVisibility(View.VISIBLE);
        mPause.postDelayed(() -> {
          mPause.setVisibility(View.GONE);
          mTitle.setVisibility(View.GONE);
          mDecreaseButton.setVisibility(View.GONE);
        }, TimeUnit.SECONDS.toMillis(3));
      }
    });

    mTryAgainBtn = findViewById(R.id.try_again_btn);
    mTryAgainBtn.setOnClickListener(v -> {
      ((View) mTryAgainBtn.getParent()).setVisibility(View.GONE);
      mMediaPlayer.play();
    });

    // The video surface must be attached before play is called.
    mMediaPlayer.getVLCVout().setVideoView(mVideoView);
    mMediaPlayer.getVLCVout().attachViews();

    Media media = new Media(libVLC, mCurrentCamera.getLink());
    // Hardware decoding is turned on, with the second flag left false.
    media.setHWDecoderEnabled(true, false);
    mMediaPlayer.setMedia(media);

    mMediaPlayer.setEventListener(event -> {
              switch (event.type) {
                case MediaPlayer.Event.Opening:
                  mAnimation.playAnimation();
                  mAnimation.setVisibility(View.VISIBLE);
                  mPlay.setVisibility(View.GONE);
                  ((View) mTryAgainBtn.getParent()).setVisibility(View.GONE);
                  break;
                case MediaPlayer.Event.Playing:
                  mAnimation.pauseAnimation();
                  mAnimation.setVisibility(View.GONE);
                  mPlay.setVisibility(View.GONE);
                  ((View) mTryAgainBtn.getParent()).setVisibility(View.GONE);
                  break;
                case MediaPlayer.Event.Stopped:
                  mAnimation.pauseAnimation();
                  mAnimation.setVisibility(View.GONE);
                  mPlay.setVisibility(View.VISIBLE);
                  mTitle.setVisibility(View.VISIBLE);
                  ((View) mTryAgainBtn.getParent()).setVisibility(View.GONE);
                  break;
                // End of stream and decoding errors are handled the same way: only the retry
                // overlay stays visible.
                case MediaPlayer.Event.EndReached:
                case MediaPlayer.Event.EncounteredError:
                  ((View) mTryAgainBtn.getParent()).setVisibility(View.VISIBLE);
                  mAnimation.pauseAnimation();
                  mAnimation.setVisibility(View.GONE);
                  mPause.setVisibility(View.GONE);
                  mPlay.setVisibility(View.GONE);
                  mDecreaseButton.setVisibility(View.GONE);
                  break;
              }
            }
    );
    // Starting here raises the Opening event, which shows the loading animation until Playing
    // arrives.
    mMediaPlayer.play();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Read before stop, because isPlaying reports false once the player has stopped.
    isPlayedBeforeOnStop = mMediaPlayer.isPlaying();
    mMediaPlayer.stop();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Reattaches the surface only when it is detached, so views are never attached twice.
    if (!mMediaPlayer.getVLCVout().areViewsAttached()) {
      mMediaPlayer.getVLCVout().setVideoView(mVideoView);
      mMediaPlayer.getVLCVout().attachViews();
    }
    if (isPlayedBeforeOnStop) {
      mMediaPlayer.play();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The views are detached before release.
    if (mMediaPlayer.getVLCVout().areViewsAttached()) {
      mMediaPlayer.getVLCVout().detachViews();
    }
    mMediaPlayer.release();
    mLibVLC.release();
  }
}
