/*
 * Plays one video file full screen, using the name, path and uuid passed through start. onCreate
 * reads these extras and closes the screen if the name or path is empty; otherwise it looks up a
 * cover image by uuid and hands playback to VideoPlayerManager. The player's back button pauses
 * playback and closes the screen. Playback also pauses and resumes with the activity.
 */
package xyz.britetra.space.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import xyz.britetra.space.R;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.view.video.SampleCoverVideo;
import xyz.britetra.space.view.video.VideoPlayerManager;

public class VideoPlayerActivity extends Activity {

    private SampleCoverVideo player;
    private String fileName;
    private String filePath;
    private String fileUuid;

    /**
     * The uuid may be null; it is used only to find the cover image.
     */
    public static void start(Context context, String name, String path, String uuid) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("path", path);
        intent.putExtra("uuid", uuid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        player = findViewById(R.id.video_player);

        // finish() only schedules the close, so playback is not started once it has been called.
        readIntentExtras();
        if (isFinishing()) {
            return;
        }

        // An empty thumbnail path is passed as null, so no empty path reaches the player.
        String coverPath = FileApi.getThumbImagePath(this, fileUuid);
        VideoPlayerManager.play(this, player, filePath, fileName,
                TextUtils.isEmpty(coverPath) ? null : coverPath, 0, true,
                new VideoPlayerManager.OnBackClickListener() {
                    @Override
                    public void onBackClick() {
                        VideoPlayerManager.pause();
                        VideoPlayerActivity.this.finish();
                    }
                });
        VideoPlayerManager.startPlayer(this);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        fileName = intent.getStringExtra("name");
        filePath = intent.getStringExtra("path");
        fileUuid = intent.getStringExtra("uuid");
        // The uuid is not required; only a missing name or path closes the screen.
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath)) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing in onPause stops the sound once the screen is hidden; onResume resumes it when
        // the screen returns.
        VideoPlayerManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VideoPlayerManager.resume(this);
    }
}
