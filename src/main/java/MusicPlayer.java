import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * startPlayback runs this object on a separate Thread rather than through its own start().
 */
public class MusicPlayer extends Thread {

	public Player player;

	public boolean loop = false;

	public boolean firstPlay = true;

	public final static String TYPE_WAV = "audio/x-wav";

	public final static String TYPE_MIDI = "audio/midi";

	Thread thread;

	/**
	 * 播放来自资源文件的声音
	 * 
	 * @param resourceName
	 *            资源文件全名，如"/turn.mid"
	 * @param mediaType
	 *            以常量表示的媒体类型
	 */
	public MusicPlayer(String resourceName, String mediaType) {
		player = createPlayer(resourceName, mediaType);

		setVolume(80);
	}

	/**
	 * Returns null on any failure, after which start and play do nothing.
	 */
	private Player createPlayer(String resourceName, String mediaType) {
		Player p = null;

		try {
			InputStream is = "0".getClass().getResourceAsStream(resourceName);
			p = Manager.createPlayer(is, mediaType);
			p.realize();
		} catch (Exception ex) {
			p = null;
		}
		return p;
	}

	/**
	 * Overrides Thread.start, so calling it plays on the caller's thread. It stays silent while
	 * settingsBytes[0] is 0.
	 */
	public void start() {
		if (GameCanvas.settingsBytes[0] == 0)
			return;

		if (player == null) {
			return;
		}

		try {
			player.start();
		} catch (Exception ex) {
		}
	}

	private void play(boolean isLoop) {
		if (GameCanvas.settingsBytes[0] == 0)
			return;

		if (player == null) {
			return;
		}

		try {
			// An endless loop count is set only before the first play. Later plays reuse it.
			if (isLoop && firstPlay) {
				player.setLoopCount(-1);// 重复执行

				firstPlay = false;
			}

			player.start(); // 开始播放

		} catch (Exception ex) {
		}
	}

	public void run() {
		play(loop);
	}

	/**
	 * 播放一次或循环播放
	 * 
	 * @param isLoop 布尔值
	 *            ，是否循环播放
	 */
	public void startPlayback(boolean isLoop) {
		loop = isLoop;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * 停止播放并重新定位
	 */
	public void stopMedia() {
		if (player == null) {
			return;
		}
		try {
			player.stop(); // 停止播放
			// Rewinds so the next start plays from the beginning.
			player.setMediaTime(0); // 重新定位到开头
		} catch (Exception ex) {
		}
	}

	/**
	 * 关闭播放器并释放资源
	 */
	public void release() {
		// The player cannot be used after this call.
		if (player == null) {
			return;
		}
		player.deallocate();
		player.close();
	}

	/**
	 * 设置音量
	 * 
	 * @param volume音量值
	 */
	public void setVolume(int volume) {
		if (player == null) {
			return;
		}
		((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
	}

}
