import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * MusicPlayer
 * 负责游戏音乐的播放、停止与切换。
 */
public final class MusicPlayer extends GameScreen implements PlayerListener{
	public int musicState = 0; // 为0时不播放
	private String[] trackPaths = { "/0.mid", "/1.mid", "/2.mid", "/3.mid"};
	private int volume = 50; // 音量（0-100）
	private Player player;
	private VolumeControl volumeControl;
	private int currentTrack = -1;

	/**
	 * 播放指定曲目（根据音量开关和屏幕状态决定是否播放）
	 * @param trackIndex 曲目索引
	 */
	public final void playTrack(int trackIndex, int numLoops) {
		// When this flag is on, no playback starts while the canvas is hidden.
		if (SplashScreen.soundEnabled && GameCanvasView.hidden)
			return;
		if (volume <= 0)
			return;
		// State 0 means silence; setMusicState(0) also stops any current player.
		if (musicState == 0) {
			return;
		}
		try {
			// The same track is not recreated; it is only restarted if not STARTED.
			if (player != null && currentTrack == trackIndex) {
				// 同一曲目已加载，未在播放时继续播放
				if (player.getState() != Player.STARTED) {
					player.start(); // 开始或继续播放
				}
				return;
			}
			stopPlayer(); // 停止并清理当前播放器
			player = loadPlayer(trackPaths[trackIndex]); // 加载新音轨
			player.addPlayerListener(this);
			if(player != null){
				currentTrack = trackIndex;
				player.realize();
				player.setLoopCount(numLoops);
				player.prefetch(); // 预抓取媒体数据
				volumeControl = (VolumeControl) ((Controllable) player).getControl("javax.microedition.media.control.VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(volume);
				}
				player.start(); // 开始播放
			}

		} catch (Exception e) {
			// Closing the player and forgetting the track makes the next call build a fresh player.
			if (player != null) {
				player.close();
			}
			currentTrack = -1;
			player = null;
		}
	}

	/**
	 * 停止并清理当前播放器
	 */
	public final void stopPlayer() {
		if (player != null) {
			try {
				// stop can throw in some states; it is ignored so deallocate and close still run.
				player.stop();
			} catch (Exception e) {
			}
			player.deallocate(); // 释放资源
			player.close(); // 关闭播放器
			player = null;
			volumeControl = null;
			currentTrack = -1;
		}
	}

	/**
	 * 加载音频资源
	 * @param resourcePath 资源路径
	 * @return 播放器Player
	 */
	private Player loadPlayer(String resourcePath) {
		InputStream inputStream = getResourceStream(getClass(), resourcePath);
		if (inputStream != null) {
			try {
				return Manager.createPlayer(inputStream, "audio/midi");
			} catch (Exception ex) {
			}
		}
		return null;
	}

	public final void setMusicState(int state) {
		musicState = state;
		if (musicState == 0) { // 状态为0时停止播放
			stopPlayer();
		}
	}

	/**
	 * 播放器事件监听
	 * @param player 播放器
	 * @param event 事件类型
	 * @param eventData 事件数据
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) { // 播放结束

		} else if (event == PlayerListener.STOPPED) { // 播放停止

		} else if (event == PlayerListener.DEVICE_AVAILABLE) { // 设备可用
			// When the device comes back, the current track is played again once.
			playTrack(currentTrack,1); // 重新开始当前曲目的播放
		}
	}
}
