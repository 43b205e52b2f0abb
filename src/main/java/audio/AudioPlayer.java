package audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.example.lowstraintestingdemo.R;
import com.example.util.Logger;

import java.io.IOException;

/**
 * Wraps one MediaPlayer that plays a bundled sound; once release has run, this instance cannot
 * play again.
 */
public class AudioPlayer {
    private Context context;
    private MediaPlayer player;

    public AudioPlayer(Context context) {
        this.context = context;
        player = new MediaPlayer();
    }

    /**
     * Stops first, which only happens while playing, then frees the player.
     */
    public void release() {
        stop();
        player.release();
    }

    public void play() {
        // 当前在播放不用重复播放
        if (player.isPlaying()) {
            return;
        }

        // 设置播放的资源
        try {
            // An IOException here is only logged; prepareAsync below still runs. reset returns a
            // stopped or still-preparing player to the idle state that setDataSource needs.
            player.reset();
            player.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm));
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.debug("AlarmManager", e.toString());
        }

        // 异步准备，准备好后执行start
        player.prepareAsync();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                Logger.debug("AlarmManager", "开始播放......");
            }
        });
        // 播放完成后重新开始，循环播放
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarting on completion loops the sound until stop or release is called.
                mp.start();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.debug("AlarmManager", "播放发生了错误......");
                // Returning true marks the error handled, so the completion listener does not
                // restart a player in the error state.
                return true;
            }
        });
    }

    public void stop() {
        // 在播放中才需要停止
        if (player.isPlaying()) {
            player.stop();
        }
    }
}
