/*
 * Plays a locally stored video whose record is loaded by an id passed in the intent. Until the
 * first tap, a thumbnail is shown with a round play icon over it. After that tap, the video plays
 * on a SurfaceView, with a timeline that hides itself. onCreate loads the Video and binds the
 * widgets. onResume extracts a thumbnail, creates the MediaPlayer and registers the surface
 * callback, and surfaceCreated then attaches the display and prepares the player. The first tap on
 * the surface starts playback and the onEverySecond ticks, which refresh the times while playing.
 * Completion, pausing the activity and back all finish it.
 */
package smart.travel.notes;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Video;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class VideoPlayer extends ActionBarActivity implements SurfaceHolder.Callback {

    private boolean mVideoIsPaused;
    /**
     * Stays false until the first tap on the surface starts playback; after that, taps on the
     * surface only reveal the timeline.
     */
    private boolean mFirstStart = false;
    /**
     * Times are whole seconds (milliseconds divided by 1000) so they match the seek bar's units;
     * mProgress holds the last seek bar value for onStopTrackingTouch.
     */
    private int mActualVideoTime, mTotalVideoTime, mProgress;
    private Video mVideo;

    private DbManager mDbManager;
    private MediaPlayer mMediaPlayer;
    //main surface to play the video and a mask over it which contains all the elements (thumbnail, bkg, icon, etc.)
    private SurfaceView mPreviewSv;

    private SurfaceHolder mHolder;
    private Bitmap mThumbBmp;
    private MediaMetadataRetriever mRetriever;

    private RelativeLayout mVideoThumbRelLayout;
    private ImageView mVideoThumbIv;
    private ImageView mPlayIconIv;
    private ImageView mPauseIconIv;
    private ImageView mPlayIconRoundIv;
    private TextView mCurrentTimeTv;
    private TextView mRemainingTimeTv;
    private SeekBar mTimelineSb;
    private LinearLayout mTimelineBkgr;

    /**
     * Elapsed-realtime of the last tap or seek; 0 means no timeline hide is pending, and
     * onEverySecond compares against it.
     */
    private long mLastActionTime = 0;

    private View.OnClickListener mPreviewListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Refreshing the timestamp on every tap restarts the 4-second window before the
            // timeline hides again.
            mLastActionTime = SystemClock.elapsedRealtime();
            mTimelineBkgr.setVisibility(View.VISIBLE);
            mTimelineSb.setVisibility(View.VISIBLE);

            if (!mFirstStart) {
                mCurrentTimeTv.setText("0:00");
                mVideoThumbRelLayout.setVisibility(View.GONE);
                mVideoThumbIv.setVisibility(View.GONE);
                mPlayIconRoundIv.setVisibility(View.GONE);
                mPauseIconIv.setVisibility(View.VISIBLE);
                mMediaPlayer.start();
                mVideoIsPaused = false;
                // A zero delay runs the first tick on the next pass of the message loop; each tick
                // reposts itself while playing.
                mPreviewSv.postDelayed(onEverySecond, 0);
                mFirstStart = true;
            }
        }
    };

    private View.OnClickListener mPlayIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mVideoIsPaused) {
                mPauseIconIv.setVisibility(View.VISIBLE);
                mPlayIconIv.setVisibility(View.GONE);
                mMediaPlayer.start();
                mVideoIsPaused = false;
                // Resyncs the seek bar and the label at once instead of waiting up to a second for
                // the next tick.
                mActualVideoTime = mMediaPlayer.getCurrentPosition() / 1000;
                mTimelineSb.setProgress(mActualVideoTime);
                mCurrentTimeTv.setText(Utils.getFormattedHourFromTsSpecial(mMediaPlayer.getCurrentPosition(), true));
                // If the video is resumed within a second of pausing, a tick may still be pending;
                // removing it first keeps a single chain of ticks running.
                mPreviewSv.removeCallbacks(onEverySecond);
                mPreviewSv.postDelayed(onEverySecond, 0);


            }
        }
    };

    private View.OnClickListener mPauseIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mVideoIsPaused) {
                mPauseIconIv.setVisibility(View.GONE);
                mPlayIconIv.setVisibility(View.VISIBLE);
                // The runnable is not cancelled here; the next tick sees mVideoIsPaused and does
                // not repost, so the chain ends by itself.
                mMediaPlayer.pause();
                mVideoIsPaused = true;
            }
        }
    };

    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mTimelineSb.setProgress(0);
            // The duration is truncated to whole seconds, e.g. 95,700 ms gives a seek bar maximum
            // of 95.
            mTotalVideoTime = mMediaPlayer.getDuration() / 1000;
            mTimelineSb.setMax(mTotalVideoTime);
            // The total length is shown at first; the ticks later replace it with the remaining
            // time prefixed by "-".
            mRemainingTimeTv.setText(Utils.getFormattedHourFromTsSpecial(mMediaPlayer.getDuration(), true));
        }
    };

    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            VideoPlayer.this.finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player_layout);
        mDbManager = DbManager.getInstance(getApplicationContext());
        mDbManager.openDb();
        // The id is read as a double, and -1 when the extra is absent; a null result from
        // loadVideo finishes the activity without binding the widgets.
        double videoId = getIntent().getDoubleExtra("video_id", -1);
        mVideo = mDbManager.loadVideo(videoId);
        if (mVideo == null) {
            finish();
        } else {
            getWidgetRefs();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts paused so that no tick updates the timeline before the first tap.
        mVideoIsPaused = true;

        // onStop releases the retriever and sets it to null, so a fresh one is created on each
        // resume.
        if (mRetriever == null) {
            mRetriever = new MediaMetadataRetriever();
        }

        File file = new File(mVideo.getVideoPath());
        FileInputStream fis = null;
        try {
            // The retriever reads through the file's descriptor, and the stream is closed in
            // finally. Any failure is only logged, and the method continues.
            fis = new FileInputStream(file);
            mRetriever.setDataSource(fis.getFD());
        } catch (IllegalArgumentException | IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        initElements();

        // Cropping needs the thumbnail view's measured size, so the work waits until just before
        // drawing; the listener removes itself and runs once.
        mVideoThumbIv.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        Log.d("OnPreDrawListener", "onPreDraw()");
                        mVideoThumbIv.getViewTreeObserver().removeOnPreDrawListener(this);

                        mThumbBmp = null;
                        try {
                            mThumbBmp = mRetriever.getFrameAtTime();
                            if (mThumbBmp == null) {
                                Log.d("OnPreDrawListener", "onPreDraw()--> thumb null");
                            } else {
                                // A frame larger in both dimensions gets a centered crop. For
                                // example, a 1920x1080 frame and a 1080x600 view give borders of
                                // 420 and 240, so a 1080x600 region is cut from (420,240). Smaller
                                // frames are shown unchanged.
                                if (mThumbBmp.getWidth() > mVideoThumbIv.getMeasuredWidth() && mThumbBmp.getHeight() > mVideoThumbIv.getMeasuredHeight()) {
                                    Log.d("OnPreDrawListener", "onPreDraw()--> " + mThumbBmp.getWidth() + " x " + mThumbBmp.getHeight());
                                    int xBorder = (mThumbBmp.getWidth() - mVideoThumbIv.getMeasuredWidth()) / 2;
                                    int yBorder = (mThumbBmp.getHeight() - mVideoThumbIv.getMeasuredHeight()) / 2;
                                    mThumbBmp = Bitmap.createBitmap(mThumbBmp, xBorder, yBorder, mVideoThumbIv.getMeasuredWidth(), mVideoThumbIv.getMeasuredHeight());
                                }
                                mVideoThumbIv.setImageBitmap(mThumbBmp);
                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                        // Returning true lets the current draw go ahead.
                        return true;
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoIsPaused = true;
        // Leaving the foreground ends the activity, so playback never continues from the
        // background; onStop and onDestroy then free the resources.
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The bitmap is recycled and cleared so that the next onPreDraw creates a new one.
        if (mThumbBmp != null && !mThumbBmp.isRecycled()) {
            mThumbBmp.recycle();
        }
        mThumbBmp = null;
        // The player is stopped here and released later in onDestroy.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        if (mRetriever != null) {
            try { mRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
        }
        mRetriever = null;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending tick is removed so it does not run against a released player.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        if (mPreviewSv != null) {
            mPreviewSv.removeCallbacks(onEverySecond);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void getWidgetRefs() {
        getSupportActionBar().hide();

        mPreviewSv = (SurfaceView) findViewById(R.id.previewSv);
        mPreviewSv.setOnClickListener(mPreviewListener);

        // The overlay is inflated without a parent and added over the content, filling the window,
        // so the controls sit above the surface.
        View controlsView = LayoutInflater.from(getBaseContext()).inflate(R.layout.video_player_overlay_layout, null);
        ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(controlsView, layoutParamsControl);

        mVideoThumbRelLayout = (RelativeLayout) findViewById(R.id.videoThumbRelLayout);
        // Initial state: the thumbnail mask and round play icon are visible, while the play and
        // pause icons and the timeline stay hidden until the first tap.
        mVideoThumbRelLayout.setVisibility(View.VISIBLE);

        mVideoThumbIv = (ImageView) findViewById(R.id.thumbIv);

        mPlayIconIv = (ImageView) findViewById(R.id.playVideoIconIv);
        mPlayIconIv.setOnClickListener(mPlayIconListener);
        mPlayIconIv.setVisibility(View.GONE);

        mPauseIconIv = (ImageView) findViewById(R.id.pauseVideoIconIv);
        mPauseIconIv.setOnClickListener(mPauseIconListener);
        mPauseIconIv.setVisibility(View.GONE);

        mPlayIconRoundIv = (ImageView) findViewById(R.id.playVideoRoundIv);
        mPlayIconRoundIv.setVisibility(View.VISIBLE);

        mCurrentTimeTv = (TextView) findViewById(R.id.currentTimeTv);
        mRemainingTimeTv = (TextView) findViewById(R.id.remainingTimeTv);
        mTimelineSb = (SeekBar) findViewById(R.id.timelineSb);
        mTimelineSb.setOnSeekBarChangeListener(new ProgressBarListener());
        mTimelineSb.setVisibility(View.GONE);

        mTimelineBkgr = (LinearLayout) findViewById(R.id.timelineBackground);
        mTimelineBkgr.setVisibility(View.GONE);
    }

    private void initElements() {
        mHolder = mPreviewSv.getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Sizes the surface buffers to the full display.
        mHolder.setFixedSize(
                getWindow().getWindowManager().getDefaultDisplay().getWidth(),
                getWindow().getWindowManager().getDefaultDisplay().getHeight());

        // A new player is created on each resume; it is prepared later in surfaceCreated, once the
        // holder's surface exists.
        mMediaPlayer = new MediaPlayer();
    }

    /**
     * Runs from surfaceCreated, after the display has been attached; prepare() is synchronous, and
     * the registered listener sets the seek bar range.
     */
    private void initPlayer() {
        FileInputStream fis = null;
        try {
            File file = new File(mVideo.getVideoPath());
            fis = new FileInputStream(file);
            mMediaPlayer.setDataSource(fis.getFD());
            mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mMediaPlayer.prepare();

        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    private Runnable onEverySecond = new Runnable() {
        public void run() {

            // The timeline is hidden once more than 4 s have passed since the last tap or seek.
            // For example, a tap at 10,000 ms and a tick at 14,500 ms give 4,500 > 4,000.
            // Resetting to 0 stops the hide from repeating.
            if (mLastActionTime > 0 && SystemClock.elapsedRealtime() - mLastActionTime > 4000L) {//hide the timeline after 4 sec
                mLastActionTime = 0;
                mTimelineSb.setVisibility(View.GONE);
                mTimelineBkgr.setVisibility(View.GONE);
            }
            // Reposts only while playing, so pausing ends the chain.
            if (mMediaPlayer != null && !mVideoIsPaused) {
                mActualVideoTime = mMediaPlayer.getCurrentPosition() / 1000;
                mTimelineSb.setProgress(mActualVideoTime);
                mCurrentTimeTv.setText(Utils.getFormattedHourFromTsSpecial(mMediaPlayer.getCurrentPosition(), true));
                // Remaining time is total minus elapsed in seconds, scaled back to milliseconds;
                // e.g. 95 − 30 gives 65,000 ms, shown with "-".
                mRemainingTimeTv.setText("-" + Utils.getFormattedHourFromTsSpecial((mTotalVideoTime - mActualVideoTime) * 1000, true));
                mPreviewSv.postDelayed(onEverySecond, 1000);


            }
        }
    };

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The display can be attached only once the surface exists, so preparing the player is
        // also done here.
        mMediaPlayer.setDisplay(mHolder);
        initPlayer();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * The seek bar counts whole seconds.
     */
    private class ProgressBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Fires for both tick updates and user drags, so the labels follow the thumb while it
            // is dragged.
            mProgress = progress;
            mCurrentTimeTv.setText(Utils.getFormattedHourFromTsSpecial(mProgress * 1000, true));
            mRemainingTimeTv.setText("-" + Utils.getFormattedHourFromTsSpecial((mTotalVideoTime - mProgress) * 1000, true));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mLastActionTime = SystemClock.elapsedRealtime();
            // Seeking happens only when the thumb is released, e.g. a release at 42 seeks to
            // 42,000 ms; the timestamp set above also restarts the timeline's hide timer.
            mMediaPlayer.seekTo(mProgress * 1000);
            mActualVideoTime = mProgress;
            mCurrentTimeTv.setText(Utils.getFormattedHourFromTsSpecial(mActualVideoTime * 1000, true));
            mRemainingTimeTv.setText("-" + Utils.getFormattedHourFromTsSpecial((mTotalVideoTime - mActualVideoTime) * 1000, true));
        }
    }
}
