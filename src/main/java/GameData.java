/*
 * The animated-sprite part of every GameObject (sprite, attribute word, current animation and
 * frame, screen point), and the static tile layers and sounds.
 *
 * Tile layers: each layer is built from three resources of the level pack "/(12+level)", 0-2 for
 * layer 0 and 3-5 for layer 1 (each with the pack's leading byte, which readBytes drops):
 *   dims   u16 cols, u16 rows (little-endian), in tiles
 *   tiles  cols * rows bytes, row-major: unsigned frame number in the layer's tile-set Sprite,
 *          0 = empty cell (not drawn)
 *   flags  cols * rows bytes, row-major: bit 0 mirrors the tile horizontally, bit 1 vertically;
 *          a shorter or empty block reads as 0
 * A tile is drawn with Sprite.drawFrame(g, tile, x, y, flags) at the cell's top-left corner.
 * Layer 1 sets the map size, so it must have the collision grid's columns and rows. Layer 0 is
 * built with wrap on, so it repeats when it is smaller than the map.
 *
 * Sounds: resource i of pack "/3" is sound slot i: a leading byte (any value, dropped by
 * readBytes) and then a complete standard MIDI file, played as "audio/midi". Channel 0 plays the
 * music, channel 1 the jingles.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameData {
	Sprite sprite;
	// bits 0 and 1 mirror the frame, 0x1000 holds the last frame, 0x2000 plays backwards; the
	// other bits belong to the game
	int attributes;
	// time into the current frame; negative freezes the animation
	int animTimer;
	// screen point of the last drawAt
	int screenX;
	int screenY;

	private int currentAnimation = -1;
	private int currentFrame;

	int getAnimation() {
		return currentAnimation;
	}

	// The second argument is not used: GameObject passes -1 and sets the frame itself.
	void setState(int animation, int arg) {
		currentAnimation = animation;
		currentFrame = 0;
		animTimer = 0;
	}

	int getFrame() {
		return currentFrame;
	}

	void setFrame(int frame) {
		currentFrame = frame;
	}

	int getFrameCount() {
		if (sprite == null || currentAnimation < 0) {
			return 0;
		}
		return sprite.getAnimationLength(currentAnimation);
	}

	int getFrameDuration() {
		return sprite.getFrameDuration(currentAnimation, currentFrame);
	}

	void drawAt(int x, int y) {
		screenX = x;
		screenY = y;
		if (sprite != null && currentAnimation >= 0) {
			sprite.paintFrame(GameCanvas.gfx, currentAnimation, currentFrame, x, y, attributes, 0, 0);
		}
	}

	// drawAt already keeps the screen point, and objects that skip drawAt keep the one they set.
	void updateScreenPosition() {
	}

	void clear() {
		sprite = null;
		attributes = 0;
		animTimer = 0;
		screenX = 0;
		screenY = 0;
		currentAnimation = -1;
		currentFrame = 0;
	}

	// ---- Tile layers

	private static int viewWidth;
	private static int viewHeight;
	private static int tileWidth;
	private static int tileHeight;

	private static int[] layerCols = new int[3];
	private static int[] layerRows = new int[3];
	private static byte[][] layerTiles = new byte[3][];
	private static byte[][] layerFlags = new byte[3][];
	private static Sprite[] layerSprites = new Sprite[3];
	private static boolean[] layerWrapX = new boolean[3];
	private static boolean[] layerWrapY = new boolean[3];
	private static int[] layerCamX = new int[3];
	private static int[] layerCamY = new int[3];

	static void setViewport(int width, int height, int tileW, int tileH) {
		viewWidth = width;
		viewHeight = height;
		tileWidth = tileW;
		tileHeight = tileH;
	}

	// originX/originY are the view origin, which drawLayer is given as well.
	static void initLayer(int layer, byte[] dims, byte[] tiles, byte[] flags, Sprite tileSet,
						  int originX, int originY, int wrapX, int wrapY) {
		layerCols[layer] = GameCanvas.readShort(dims, 0);
		layerRows[layer] = GameCanvas.readShort(dims, 2);
		layerTiles[layer] = tiles;
		layerFlags[layer] = flags;
		layerSprites[layer] = tileSet;
		layerWrapX[layer] = wrapX != 0;
		layerWrapY[layer] = wrapY != 0;
	}

	// x, y is the map pixel shown at the top-left of the view.
	static void setLayerPosition(int layer, int x, int y) {
		layerCamX[layer] = x;
		layerCamY[layer] = y;
	}

	static int layerCameraX(int layer) {
		return layerCamX[layer];
	}

	static int layerCameraY(int layer) {
		return layerCamY[layer];
	}

	static int getLayerWidth(int layer) {
		return layerCols[layer] * tileWidth;
	}

	static int getLayerHeight(int layer) {
		return layerRows[layer] * tileHeight;
	}

	// Draws the view of the layer into the screen rectangle at (x, y) and leaves the clip there.
	static void drawLayer(Graphics g, int x, int y, int layer) {
		byte[] tiles = layerTiles[layer];
		byte[] flags = layerFlags[layer];
		int cols = layerCols[layer];
		int rows = layerRows[layer];
		int camX = layerCamX[layer];
		int camY = layerCamY[layer];

		if (tiles == null || cols <= 0 || rows <= 0) {
			return;
		}
		g.setClip(x, y, viewWidth, viewHeight);

		// The first cell may start left of or above the view; a negative camera rounds down.
		int firstCol = camX / tileWidth - (camX < 0 ? 1 : 0);
		int firstRow = camY / tileHeight - (camY < 0 ? 1 : 0);

		for (int r = firstRow; r * tileHeight < camY + viewHeight; r++) {
			int row = r;
			if (layerWrapY[layer]) {
				row = (r % rows + rows) % rows;
			} else if (r < 0 || r >= rows) {
				continue;
			}
			for (int c = firstCol; c * tileWidth < camX + viewWidth; c++) {
				int col = c;
				if (layerWrapX[layer]) {
					col = (c % cols + cols) % cols;
				} else if (c < 0 || c >= cols) {
					continue;
				}
				int cell = row * cols + col;
				int tile = tiles[cell] & 0xFF;
				if (tile == 0) {
					continue;
				}
				int mirror = flags != null && cell < flags.length ? flags[cell] & 3 : 0;
				layerSprites[layer].drawFrame(g, tile, x + c * tileWidth - camX,
											  y + r * tileHeight - camY, mirror);
			}
		}
	}

	static void clearLayer(int layer) {
		layerCols[layer] = 0;
		layerRows[layer] = 0;
		layerTiles[layer] = null;
		layerFlags[layer] = null;
		layerSprites[layer] = null;
	}

	// ---- Sounds: slots hold the clip bytes, and each channel plays one slot at a time.

	private static byte[][] soundData;
	private static Player[] channelPlayers = new Player[2];
	private static int[] channelSounds = { -1, -1 };
	private static int masterVolume = 100;

	static void initSounds(int count) {
		soundData = new byte[count][];
	}

	static void setVolume(int percent) {
		masterVolume = percent;
	}

	static void loadSound(String pack, int index) {
		GameCanvas.openPack(pack);
		soundData[index] = GameCanvas.readBytes(index);
	}

	static void unloadSound(int index) {
		soundData[index] = null;
		for (int i = 0; i < channelPlayers.length; i++) {
			if (channelSounds[i] == index) {
				stopSound(i);
			}
		}
	}

	// Plays slot sound on channel, replacing what it played. loopCount 0 loops forever, n plays n
	// times; volume is a percentage of the master volume. priority is not used. A clip that cannot
	// play throws, and the caller ignores it.
	static void playSound(int channel, int sound, int loopCount, int volume, int priority)
		throws Exception {
		stopSound(channel);

		Player p = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), "audio/midi");
		p.realize();
		p.setLoopCount(loopCount == 0 ? -1 : loopCount);
		VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
		if (vc != null) {
			vc.setLevel(volume * masterVolume / 100);
		}
		channelPlayers[channel] = p;
		channelSounds[channel] = sound;
		p.start();
	}

	static void stopSound(int channel) {
		Player p = channelPlayers[channel];
		if (p != null) {
			channelPlayers[channel] = null;
			channelSounds[channel] = -1;
			p.close();
		}
	}

	static void stopAllSounds() {
		for (int i = 0; i < channelPlayers.length; i++) {
			stopSound(i);
		}
	}

	static boolean isPlaying(int channel) {
		Player p = channelPlayers[channel];
		return p != null && p.getState() == Player.STARTED;
	}

	// Releases the channels whose clip has ended.
	static void updateSound() {
		for (int i = 0; i < channelPlayers.length; i++) {
			if (channelPlayers[i] != null && !isPlaying(i)) {
				stopSound(i);
			}
		}
	}
}
