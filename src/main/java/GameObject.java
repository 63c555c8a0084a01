/*
 * Models one game entity whose position is in 8.8 fixed point: posX holds pixels shifted left by
 * 8. applyShortParams and applyParams build each type's params layout from level data.
 * dispatchBehavior runs the per-frame behavior, and draw() draws the sprite and any
 * overlays for that type. Bounds come from sprite frame rectangles, and tile and object collision,
 * path following and hit reactions are built on top of them. Static fields hold the hero and a few
 * single shared objects. The 32-slot tmpRect is shared scratch space: storeRect fills slots 0-3
 * with the other object's rectangle and slots 4-7 with this one's, and the path helpers return
 * their results in its low slots, so a value read there is only good until the next such call.
 */
import javax.microedition.lcdui.Graphics;

//-------------------------------------------------------------------------- OBJECT NODE CLASS
public class GameObject extends GameData
{	
	/**
	 * World position in 8.8 fixed point. The sprite constructor shifts pixel input left by 8, and
	 * every draw path shifts it back right by 8.
	 */
	int posX;
	int posY;
	
	/**
	 * Anchor offset of the current sprite frame in fixed point. updateOffsets negates it when
	 * attribute bits 0 or 1 are set, and setState zeroes it whenever the animation restarts.
	 */
	int frameOffsetX;
	int frameOffsetY;

	byte drawOrder;
	
	/**
	 * Selects the setup branch in applyParams, the update in dispatchBehavior, the bounds rule in
	 * computeBounds and the reaction in onInteract. After setup, type 0x1000C is rewritten to
	 * 0x10006.
	 */
	int objectType;
	short objectId = 999;
	int visibilityFlags;
	
	int spawnId = -1;
	
	int mode;
	int flags;
	int health = 1;
	
	/**
	 * Left, top, right and bottom in fixed point. Sprite-based bounds are relative to posX/posY,
	 * and storeRect adds the position. For 0x2B, 0x2F, 0x39 and 0x30, computeBounds copies them
	 * from params as absolute values, which is why storeRect skips the offset for 0x2F.
	 */
	int[] bounds;
	
	/**
	 * Per-type data. The slot layout is fixed by the matching applyParams case, and later code
	 * reads fixed slot numbers from it without length checks.
	 */
	int[] params;
	
	public boolean moveGuard;
	
	int velocityX;
	int velocityY;
	
	/**
	 * Bits that choose the checks handleContacts runs. 0x40000, 0x100000 and 0x200000 enable
	 * checkInteractions scans, and the low 0x1EF bits become the side mask passed to
	 * handleCollision.
	 */
	int stateFlags;
	
	byte poolSlot = -1;
	
	short recordIndex = -1;
	
	/**
	 * Cleared on every animation restart in setState. When stateFlags bit 0x40000000 is set,
	 * handleContacts removes the object once this is true.
	 */
	boolean animDone;
	
	/**
	 * The hero is dereferenced with no null checks in collision, drawing and interaction code, so
	 * it must be assigned before any of those run.
	 */
	static Vehicle hero;
	/**
	 * Set by the 0x1000B setup. drawHook and the kind 1 path of emitEffect read it.
	 */
	static GameObject hook;
	
	static GameObject stageObject;
	
	static GameObject marker;
	
	/**
	 * Holds three objects from spawnDrops or two from spawnPair. clearStatics nulls each slot
	 * before dropping the array.
	 */
	static GameObject[] items;
	
	static GameObject hub;
	
	static GameObject spawnedEnemy;
	
	/**
	 * Read in two layouts. The three-slot drawing and spawnDrops use x at slot*3, y at slot*3+1
	 * and a countdown at slot*3+2. The seven-slot drawing uses seven x values with one shared y at
	 * index 7.
	 */
	static int[] slotPositions;
	static boolean[] markerActive;
	
	/**
	 * Spare object that handleCollision overwrites through copyPathState to test moves without
	 * disturbing the real object. It must be non-null before any collision check runs.
	 */
	public static GameObject scratch;
	
	/**
	 * On the hero, this names the object it is standing on. handleCollision assigns it, and
	 * setState and handleContacts compare against it.
	 */
	GameObject partner;
	
	static GameObject fallback;
	
	static GameObject focus;
	static GameObject anchor;

	/**
	 * Shared scratch space. rectsOverlap calls in this code compare slots 0-3 with slots 4-7, and
	 * the path helpers write results into slots 0-2.
	 */
	static int[] tmpRect = new int[32];
	/**
	 * Three rows of eight bytes. Row 0 is the horizontal probe, row 1 the floor (when falling) or
	 * ceiling (when rising) probe, and row 2 the ground probe. Column 0 holds a summary (cell
	 * count, plus 0x10 if any cell is 1 and 0x20 if any is 2), and columns 1 onward hold the raw
	 * cells.
	 */
	public byte[][] tileGrid;
	/**
	 * In updateTileGrid, bits 0x1, 0x2 and 0x4 enable the horizontal, vertical and ground probes.
	 * In resolveTiles, 0x20 and 0x40 snap to the tile edge and 0x8 and 0x10 zero the velocity. Bit
	 * 0x80 changes how type 0x10006 takes hits.
	 */
	public int collisionMask;
	/**
	 * snapToPath reads each row as segment count at [1] and a bounding box (min x, min y, max x,
	 * max y) at [2]-[5]. Only the first pathCount rows are scanned.
	 */
	public static int[][] paths = new int[100][];
	public static int pathCount;
	/**
	 * Endpoints of the segment most recently passed to SpriteBehaviors.loadSegment. Methods read
	 * them straight after each load, and any later load replaces them.
	 */
	public static int pathX1;
	public static int pathX2;
	public static int pathY1;
	public static int pathY2;
	/**
	 * -1 means the object is not on a path. In that case setSpeed and getSpeed work on velocityX
	 * instead of pathSpeed.
	 */
	public short pathIndex = -1;
	public short pathSegment;
	/**
	 * Path-following state: the anchor point, the direction along the path and the path speed.
	 * copyPathState copies all of it, and snapToPath and attachToPath set it.
	 */
	public int anchorX;
	public int anchorY;
	public boolean forward;
	public int pathSpeed;
	public int slopePull;
	public static int focusIndex = -1;
	static int[] visibilityRect = new int[4];
	static boolean reentryGuard;
	public static final int[] attackPattern = new int[] {0, 1, 0, 1, 0, 2, 1, 1, 0, 1};
	static int cameraDelay = 0;
	public static final boolean[][] markerPatterns = new boolean[][] {{true, false, true, false, true}, {false, true, false, true, false},
			{true, true, true, false, false}, {false, false, true, true, true}, {true, true, false, true, true}};
	int modeTimer = 0;
	
	// rope anchor offsets on the hero, one row per direction step
	static final byte[][] hookOffsets = new byte[][] {{0, -20}, {0, -18}, {1, -17}, {-1, -21}, {-1, -18}, {-2, -19}, {2, -18}, {-15, 33}};
	/**
	 * Two rows per direction index (direction*2 and direction*2+1) give the far corners of the
	 * first rope triangle relative to the hook. The x values are mirrored by the side sign in
	 * drawHook.
	 */
	static final byte[][] hookLineA = new byte[][] {{-12, -26}, {-12, -14}, {-11, -26}, {-9, -15}, {-12, -20}, {-6, -11}, {-10, -18}, {-1, -7},
			{-9, -10}, {4, -8}, {-7, -8}, {5, -9}, {-4, -11}, {9, -10}, {-15, 14}, {-7, 16}};
	static final byte[][] hookLineB = new byte[][] {{-12, -24}, {-12, -16}, {-11, -23}, {-10, -17}, {-9, -17}, {-8, -13}, {-7, -14}, {-3, -10},
			{-6, -9}, {-1, -7}, {-4, -10}, {2, -10}, {-1, -11}, {5, -10}, {-14, 16}, {-9, 17}};
	public static int globalCounter = 0;
	static int checkpointIndex = -1;

	/**
	 * Drops references to the per-stage objects so a new stage starts without them. The path
	 * table, counters and fallback are left as they are.
	 */
	static void clearStatics()
	{
		hero = null;
		hook = null;
		stageObject = null;
		
		if(items != null)
		{
			for(int index = 0; index < items.length; index++)
			{
				items[index] = null;
			}
		}
		
		items = null;
		slotPositions = null;
		markerActive = null;
		marker = null;
		hub = null;
		scratch = null;
		checkpointIndex = -1;
	}

	/**
	 * Snapshot layout: [0] spawnId, [1..2] position, [3..4] frame offsets, [5] attributes, [6]
	 * mode, [7] flags, [8] left at 0, [9] animation, [10] frame, then every param from index 11.
	 * For example, an object with 4 params yields 15 ints.
	 */
	static int[] captureState(GameObject object)
	{
		int paramCount = object.params != null ? object.params.length : 0;
		
		int[] state = new int[11 + paramCount];
		
		state[0] = object.spawnId;
		state[1] = object.posX;
		state[2] = object.posY;
		state[3] = object.frameOffsetX;
		state[4] = object.frameOffsetY;
		state[5] = object.attributes;
		state[6] = object.mode;
		
		// For objectType 40 the snapshot always stores mode 0, whatever the live mode is.
		if(object.objectType == 40)
		{
			state[6] = 0;
		}
		
		state[7] = object.flags;
		state[9] = object.getAnimation();
		state[10] = object.getFrame();
		
		for(int index = 0; index < paramCount; index++)
		{
			state[11 + index] = object.params[index];
		}
		
		return state;
	}

	public static boolean isSolidCell(int value)
	{
		return value == 1;
	}

	public static boolean isEmptyCell(int value)
	{
		return value == 0;
	}

	/**
	 * Both coordinates must fall inside their ranges, using inRange's own rule. The argument order
	 * matches path rows [2]-[5].
	 */
	static final boolean overlapsRange(int x, int y, int minX, int minY, int maxX, int maxY)
	{
		return SpriteBehaviors.inRange(x, minX, maxX) && SpriteBehaviors.inRange(y, minY, maxY);
	}

	public static final boolean overlapsBounds(int x, int y, int[] rect)
	{
		return SpriteBehaviors.inRange(x, rect[0], rect[2]) && SpriteBehaviors.inRange(y, rect[1], rect[3]);
	}

	/**
	 * Edges are inclusive, so touching rectangles count: [0,0,10,10] and [10,5,20,20] intersect
	 * because 10 <= 10.
	 */
	static final boolean rectsIntersect(int[] first, int[] second)
	{
		return first[0] <= second[2] && first[2] >= second[0] && first[1] <= second[3] && first[3] >= second[1];
	}

	static final boolean boxesIntersect(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2)
	{
		return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
	}

	/**
	 * pressed chooses edge-triggered keys, otherwise held keys. Which group of four key bits is
	 * tested depends on attribute bit 0, so the answer follows the object's current mirroring.
	 */
	public boolean checkBackKey(boolean pressed)
	{
		int keys = pressed ? GameCanvas.pressedKeys : GameCanvas.keyDown;
		
		if((attributes & 0x00000001) == 0)
		{
			if((keys & (0x00001000 | 0x00000080 | 0x00000010 | 0x00000002)) != 0)
			{
				return true;
			}
		}
		else
		{
			if((keys & (0x00002000 | 0x00000200 | 0x00000040 | 0x00000008)) != 0)
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Same two key groups as checkBackKey with the bit 0 test inverted, so exactly one of the
	 * two methods can match a given key for a given facing.
	 */
	public boolean checkForwardKey(boolean pressed)
	{
		int keys = pressed ? GameCanvas.pressedKeys : GameCanvas.keyDown;
		
		if((attributes & 0x00000001) != 0)
		{
			if((keys & (0x00001000 | 0x00000080 | 0x00000010 | 0x00000002)) != 0)
			{
				return true;
			}
		}
		else
		{
			if((keys & (0x00002000 | 0x00000200 | 0x00000040 | 0x00000008)) != 0)
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * objectType has no initializer and is still 0 here, so the test always passes and every
	 * object made this way starts with these attribute, mask and state bits.
	 */
	GameObject()
	{
		bounds = new int[4];
		
		if((objectType & 0x200000) == 0)
		{		
			attributes = 0x02000000;
			collisionMask = 0x7B;
			stateFlags |= 0x80000000;
		}
	}

	/**
	 * Takes pixel coordinates and stores them in fixed point. Type 99 matches no case in
	 * applyParams or dispatchBehavior.
	 */
	GameObject(int spriteIndex, int x, int y, int layer)
	{
		bounds = new int[4];
		
		posX = x << 8;
		posY = y << 8;
		drawOrder = (byte)layer;
		objectType = 99;
		sprite = SpriteBehaviors.getSpriteData(spriteIndex);
		
		attributes = 0x80000020;
	}

	/**
	 * Widens the level's short data to ints. A null array passes through as null. Tile grids are
	 * allocated before applyParams because computeBounds and the setup code may touch collision
	 * state.
	 */
	final void applyShortParams(short[] values)
	{
		int[] converted = null;
		
		if(values != null)
		{
			converted = new int[values.length];
			
			for(int index = 0; index < values.length; index++)
			{
				converted[index] = values[index];
			}
		}
		
		// Only these types get the 3x8 tile grid that updateTileGrid and resolveTiles need.
		// Without it both methods return early.
		switch(objectType)
		{
			case 0x32:
			case 0x35:
			case 0x36:
			case 0x37:
			case 0x3A:
			case 0x3B:
			case 0x3C:
			case 0x40:
			case 0x41:
			case 0x10003:
			case 0x10004:
			case 0x10006:
			case 0x10009:
			case 0x30000:
			{
				tileGrid = new byte[3][8];
				break;
			}
		}
		
		// One-shot request: the flag is cleared here, so only the next object built gets the extra
		// grid.
		if(Vehicle.spawnWithGrid == 1)
		{
			tileGrid = new byte[3][8];
			
			Vehicle.spawnWithGrid = 0;
		}
		
		applyParams(converted);
	}

	/**
	 * Builds params from level data for each type. Cases that keep values directly, such as the
	 * first case and 0x34, make params share the caller's array.
	 */
	final void applyParams(int[] values)
	{
		switch(objectType)
		{
			case 0x80000000:
			case 0x29:
			case 0x33:
			case 0x3E:
			{
				// Layout shared by these types: [0] direction passed to setDirectionFlag, [2]
				// drawing byte for drawOrder.
				setDirectionFlag(values[0]);
				
				params = values;
				
				drawOrder = (byte)params[2];
				
				// For 0x33, params[1] of 0 selects mode 0. Any other value selects mode 2.
				if(objectType == 0x33)
				{
					if(params[1] == 0)
					{
						mode = 0;
						
						return;
					}
					
					mode = 2;
				}
				
				return;
			}
			case 0x25:
			case 0x26:
			case 0x27:
			case 0x28:
			{
				// computeBounds reads these params as size or offset data for 0x25-0x28, so they
				// must be stored before it runs.
				params = values;
				
				computeBounds();
				
				return;
			}
			case 0x2A:
			{
				loadParams(values);
				
				stateFlags |= 0x42000;
				
				return;
			}
			case 0x2C:
			{
				// Slots 4 and 6 are converted from pixels to fixed point. Slots 7 and 8 keep the
				// spawn position for later use by the behavior.
				params = new int[10];
				
				for(int index = 0; index < values.length; index++)
				{
					params[index] = values[index];
				}
				
				// A value of 3 becomes 768, that is 3 pixels in fixed point.
				params[4] = params[4] << 8;
				params[6] = params[6] << 8;
				params[7] = posX;
				params[8] = posY;
				
				drawOrder = 9;
				
				stateFlags |= 0x00000001;
				
				if(params[0] == 15)
				{
					attributes |= 0x40000000;
				}
				
				return;
			}
			case 0x2D:
			{
				// Slot 0 takes values[1], slots 1-2 keep the start position, and slot 3 starts a
				// counter at 0. draw() derives a displayed number from slots 0 and 3 in
				// mode 4.
				mode = 1;
				
				params = new int[4];
				
				params[0] = values[1];
				params[1] = posX;
				params[2] = posY;
				params[3] = 0;
				
				drawOrder = (byte)values[2];
				
				stateFlags |= 0x00000001;
				
				return;
			}
			case 0x30:
			{
				mode = 0;
				
				params = new int[16];
				
				// The rectangle's left edge is half of (offset + width) left of the position. With
				// values[1] = 0 and width 40 px, the rectangle spans posX-20 px to posX+20 px.
				params[0] = posX - ((values[1] << 8) + (values[3] << 8)) / 2;
				params[1] = posY - ((values[2] << 8) + (values[4] << 8)) / 2;
				params[2] = params[0] + (values[3] << 8);
				params[3] = params[1] + (values[4] << 8);
				params[4] = 1;
				params[6] = 0;
				params[5] = values[5];
				// Slots 8/9 and 12/13 are screen positions that drawCounter animates, slot 10 is
				// its delay counter, and slot 15 turns the second icon on.
				params[8] = 88;
				params[9] = 39;
				params[10] = 0;
				params[11] = 0;
				params[12] = 88;
				params[13] = 0;
				params[14] = 0;
				params[15] = 0;
				
				drawOrder = (byte)values[6];
				
				hub = this;
				
				return;
			}
			case 0x32:
			{
				mode = 0;
				
				params = new int[4];
				
				// The active rectangle is the position plus the pixel offset in values[1..2], with
				// size values[3..4], all converted to fixed point. computeBounds later copies
				// slots 0-3 only for the types listed there.
				params[0] = posX + (values[1] << 8);
				params[1] = posY + (values[2] << 8);
				params[2] = params[0] + (values[3] << 8);
				params[3] = params[1] + (values[4] << 8);
				
				drawOrder = (byte)values[5];
				
				collisionMask = 0x73;
				attributes |= 0x40000000;
				
				return;
			}
			case 0x34:
			{
				mode = 0;
				
				setDirectionFlag(values[0]);
				
				params = values;
				
				drawOrder = (byte)params[2];
				
				return;
			}
			case 0x35:
			{
				mode = 0;
				
				params = new int[7];
				
				params[0] = posX + (values[1] << 8);
				params[1] = posY + (values[2] << 8);
				params[2] = params[0] + (values[3] << 8);
				params[3] = params[1] + (values[4] << 8);
				params[4] = values[5];
				params[5] = values[6];
				
				// Slot 6 holds a fixed-point speed whose sign depends on values[6]: 0 makes it
				// negative. For example, values[7] = 2 becomes -512 or +512.
				if(params[5] == 0)
				{
					params[6] = -(values[7] << 8);
				}
				else
				{
					params[6] = values[7] << 8;
				}
				
				drawOrder = (byte)values[8];
				
				return;
			}
			case 0x36:
			{
				setDirectionFlag(values[0]);
				
				params = new int[values.length];
				
				System.arraycopy(values, 0, params, 0, values.length);
				
				mode = 0;
				
				return;
			}
			case 0x37:
			{
				mode = 0;
				
				// 30 slots are reserved because the boss logic uses high indices such as 7, 8 and
				// 25. Slot 1 starts at 6 and is decremented on each hit in onInteract.
				params = new int[30];
				
				params[0] = values[1];
				
				drawOrder = 0x13;
				
				collisionMask = 0x52;
				
				attributes |= 0x40000000;
				attributes |= 0x80000000;
				
				params[1] = 6;
				params[25] = 0;
				
				return;
			}
			case 0x38:
			{
				setDirectionFlag(values[0]);
				
				params = new int[values.length];
				
				System.arraycopy(values, 0, params, 0, values.length);
				
				drawOrder = (byte)values[2];
				
				mode = 0;
				
				attributes |= 0x40000000;
				
				return;
			}
			case 0x3A:
			case 0x3B:
			case 0x10004:
			{
				mode = 1;
				
				params = new int[values.length];
				
				System.arraycopy(values, 0, params, 0, values.length);
				
				return;
			}
			case 0x3C:
			{
				mode = 0;
				
				params = new int[values.length];
				
				System.arraycopy(values, 0, params, 0, values.length);
				
				return;
			}
			case 0x3D:
			{
				setDirectionFlag(values[0]);
				
				// Only values.length entries are copied into the four slots, then slots 2-3 are
				// replaced by the object's position in whole pixels.
				params = new int[4];
				
				System.arraycopy(values, 0, params, 0, values.length);
				
				drawOrder = -10;
				
				// Slots 2 and 3 end up holding the current pixel position regardless of the level
				// data.
				params[2] = posX >> 8;
				params[3] = posY >> 8;
				
				return;
			}
			case 0x3F:
			{
				mode = 0;
				
				params = new int[1];
				
				params[0] = values[0];
				
				drawOrder = 0x1E;
				
				return;
			}
			case 0x40:
			{
				mode = 0;
				
				params = new int[1];
				
				params[0] = values[0];
				
				drawOrder = 0x1E;
				
				return;
			}
			case 0x41:
			{
				collisionMask = 0x73;
					
				break;
			}
			case 0x10001:
			{
				params = new int[10];
				
				params[0] = values[1];
				// Both velocity components are scaled to 95 percent with integer truncation, so
				// values[2] = 200 becomes 190.
				params[1] = values[2] * 95 / 100;
				params[2] = values[3] * 95 / 100;
				params[8] = values[5];
				params[9] = values[6];
				
				setDirectionFlag(values[0]);
				
				// Maps params[0] onto animation numbers: 0-7, 16-23 and 57-64 give 52 plus the
				// offset within the band, and 54/55 give 54. For example, 18 gives params[3] = 54
				// and params[4] = 26. Ids 16 and 20 then switch to animation 4 with params[5] = 0.
				if(params[0] >= 0 && params[0] <= 7 || params[0] >= 16 && params[0] <= 23
						|| params[0] >= 57 && params[0] <= 64 || params[0] == 54 || params[0] == 55)
				{
					if(params[0] >= 0 && params[0] <= 7)
					{
						params[3] = 52 + params[0];
					}
					else if(params[0] >= 16 && params[0] <= 23)
					{
						params[3] = 52 + (params[0] - 16);
					}
					else if(params[0] >= 57 && params[0] <= 64)
					{
						params[3] = 52 + (params[0] - 57);
					}
					else if(params[0] == 54 || params[0] == 55)
					{
						params[3] = 54;
					}
					
					if(params[0] != 54 && params[0] != 55)
					{
						params[4] = params[0] + 8;
					}
					else
					{
						params[4] = params[0];
					}
					
					params[5] = 16;
					
					if(params[0] == 16 || params[0] == 20)
					{
						params[3] = 4;
						params[5] = 0;
					}
				}
				else if(params[0] >= 32 && params[0] <= 39)
				{
					// Ids 32-39 give 60 plus the offset. A positive params[2] switches to 66, and
					// a negative params[1] switches to 64; the second test runs last and wins.
					params[3] = 60 + (params[0] - 32);
					
					if(params[2] > 0)
					{
						params[3] = 66;
					}
					
					if(params[1] < 0)
					{
						params[3] = 64;
					}
					
					params[4] = params[0];
					params[5] = 16;
				}
				else if(params[0] >= 40 && params[0] <= 47)
				{
					// Ids 40-47 use animation 4 with params[5] = 0. Ids outside every band leave
					// slots 3-5 at 0.
					params[3] = 4;
					params[4] = params[0];
					params[5] = 0;
				}
				
				params[6] = 1;
				
				drawOrder = (byte)values[4];
				
				return;
			}
			case 0x10002:
			{
				setDirectionFlag(values[0]);
				
				params = new int[values.length];
				
				System.arraycopy(values, 0, params, 0, values.length);
				
				mode = 0;
				
				attributes |= 0x40000000;
				stateFlags |= 0x00040000;
				
				return;
			}
			case 0x10003:
			{
				mode = 0;
				
				params = new int[30];
				
				params[0] = values[1];
				
				drawOrder = 0x13;
				
				collisionMask = 0x52;
				
				params[25] = 0;
				
				return;
			}
			case 0x10006:
			{
				// Slots 0-3 are an absolute fixed-point box built from values[2..5]. The box is
				// narrowed into a working range in slots 4-5, slots 16-18 keep level data, and
				// slots 8-15 and 22-24 hold animation numbers used by onInteract.
				mode = 0x400;
				
				setDirectionFlag(values[0]);
				
				params = new int[25];
				
				params[0] = posX + (values[2] << 8);
				params[1] = posY + (values[3] << 8);
				params[2] = params[0] + (values[4] << 8);
				params[3] = params[1] + (values[5] << 8);
				
				// The range is pulled in by 48 px (0x3000) from each side when the box allows it.
				// A 120 px box at L gives L+48 to L+72 px. An 80 px box would invert (L+48 > L+32
				// px), so the whole box is used instead.
				int rangeStart = params[0] + 0x3000;
				int rangeEnd = params[2] - 0x3000;
				
				if(rangeStart < rangeEnd)
				{
					params[4] = rangeStart;
					params[5] = rangeEnd;
				}
				else
				{
					params[4] = params[0];
					params[5] = params[2];
				}
				
				params[6] = 0;
				params[7] = posY;
				
				params[16] = values[7];
				params[17] = values[8];
				params[18] = values[9];
				
				params[21] = 0;
				
				// Only level value 0 fills the animation tables. Any other value leaves slots 8-15
				// and 22-24 at 0.
				switch(values[1])
				{
					case 0:
					{
						params[8] = 0;
						params[9] = 1;
						params[10] = 2;
						params[11] = 3;
						params[12] = 4;
						params[13] = 5;
						params[14] = 6;
						params[15] = 8;
						
						params[22] = 13;
						params[23] = 14;
						params[24] = 15;
						
						break;
					}
				}
				
				// A params[18] value above 3 sets mask bit 0x80, which sends hits in onInteract
				// through the params[22..24] animation table.
				if(params[18] > 3)
				{
					collisionMask |= 0x80;
				}
				
				drawOrder = (byte)values[6];
				
				stateFlags |= 0x240000;
				
				return;
			}
			case 0x10007:
			{
				mode = 1;
				
				setDirectionFlag(values[0]);
				
				params = new int[10];
				
				params[0] = values[1];
				params[1] = 0;
				params[2] = 0;
				params[3] = 0;
				params[4] = 0x100;
				params[5] = 0;
				params[6] = 0;
				
				// Slots 7-9 are filled from values[3..5] only when the level supplies more than three
				// values; otherwise they stay 0.
				if(values.length > 3)
				{
					params[7] = values[3];
					params[8] = values[4];
					params[9] = values[5];
				}
				
				drawOrder = (byte)values[2];
				
				return;
			}
			case 0x10009:
			{
				mode = 1;
				
				setDirectionFlag(values[0]);
				
				params = new int[5];
				
				params[0] = posX + (values[2] << 8);
				params[1] = posY + (values[3] << 8);
				params[2] = params[0] + (values[4] << 8);
				params[3] = params[1] + (values[5] << 8);
				params[4] = 0;
				
				drawOrder = (byte)values[6];
				
				return;
			}
			case 0x1000B:
			{
				// Registers this object as the shared hook used by the rope drawing and by
				// effects of kind 1.
				attributes |= 0x40800000;
				
				hook = this;
				
				params = new int[5];
				
				System.arraycopy(values, 0, params, 0, values.length);
				
				drawOrder = 0x15;
				
				return;
			}
			case 0x1000C:
			{
				// Same box, range and slot layout as 0x10006 with a different animation table.
				mode = 0x400;
				
				setDirectionFlag(values[0]);
				
				params = new int[25];
				
				params[0] = posX + (values[2] << 8);
				params[1] = posY + (values[3] << 8);
				params[2] = params[0] + (values[4] << 8);
				params[3] = params[1] + (values[5] << 8);
				
				int rangeStart = params[0] + 0x3000;
				int rangeEnd = params[2] - 0x3000;
				
				if(rangeStart < rangeEnd)
				{
					params[4] = rangeStart;
					params[5] = rangeEnd;
				}
				else
				{
					params[4] = params[0];
					params[5] = params[2];
				}
				
				params[6] = 0;
				params[7] = posY;
				
				params[16] = values[7];
				params[17] = values[8];
				params[18] = values[9];
				
				params[21] = 0;
				
				switch(values[1])
				{
					case 0:
					{
						params[8] = 0;
						params[9] = 1;
						params[10] = 2;
						params[11] = 3;
						params[12] = 4;
						params[13] = 5;
						params[14] = 8;
						params[15] = 10;
						
						break;
					}
				}
				
				if(params[18] > 3)
				{
					collisionMask |= 0x80;
				}
				
				drawOrder = (byte)values[6];
				
				stateFlags |= 0x240000;
				
				// The type is rewritten so dispatchBehavior, computeBounds and onInteract treat
				// this object exactly as 0x10006 from now on.
				objectType = 0x10006;
				
				return;
			}
		}
	}

	/**
	 * Steps of 10 or more set bit 0x400000, and odd steps set bit 0x200000. For example, 11 sets
	 * both and 4 clears both. Bit 0x200000 is the same bit that markActive sets.
	 */
	final void setStepFlags(int step)
	{
		if(step >= 0xA)
		{
			attributes |= 0x00400000;
		}
		else
		{
			attributes &= 0xFFBFFFFF;
		}
		
		if((step & 0x00000001) == 0)
		{
			attributes &= 0xFFDFFFFF;
			
			return;
		}
		
		attributes |= 0x00200000;
	}

	/**
	 * markActive and isActive share attribute bit 0x200000 with the odd-step bit of setStepFlags,
	 * so either call can change what the other reports.
	 */
	final void markActive()
	{
		attributes |= 0x00200000;
	}

	final boolean isActive()
	{
		if((attributes & 0x00200000) != 0)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Bounds are recomputed because updateOffsets and getFrameRect both depend on the mirroring
	 * bit.
	 */
	public final void setFacing(boolean flipped)
	{
		if(flipped)
		{
			attributes |= 0x00000001;
		}
		else
		{
			attributes &= 0xFFFFFFFE;
		}
		
		computeBounds();
	}

	/**
	 * Unlike setFacing, this leaves bounds alone, so it suits setup code that computes bounds
	 * later.
	 */
	final void setDirectionFlag(int direction)
	{
		if(direction == 1)
		{
			attributes |= 0x00000001;
			
			return;
		}
		
		attributes &= 0xFFFFFFFE;
	}

	/**
	 * Frames past the end of the animation clamp to the last frame. Negative frames pass through,
	 * and an animation with zero frames yields -1.
	 */
	public final int clampedIndex()
	{
		int frame;
		
		if((frame = getFrame()) >= getFrameCount())
		{
			return getFrameCount() - 1;
		}
		
		return frame;
	}

	/**
	 * Does nothing while animation or frame is negative, so offsets keep their last values.
	 */
	final void updateOffsets()
	{
		if(getAnimation() < 0 || clampedIndex() < 0)
		{
			return;
		}
		
		// animationStarts gives the first global frame of each animation, and the clamped frame is
		// added to it to index the offset tables.
		int frameSlot = sprite.animationStarts[getAnimation()] + clampedIndex();
		
		frameOffsetX = sprite.offsetsX[frameSlot] << 8;
		
		if((attributes & 0x00000001) != 0)
		{
			frameOffsetX = -frameOffsetX;
		}
		
		frameOffsetY = sprite.offsetsY[frameSlot] << 8;
		
		if((attributes & 0x00000002) != 0)
		{
			frameOffsetY = -frameOffsetY;
		}
	}

	/**
	 * Sets bounds by type. 0x25-0x28 build them from params around the position,
	 * 0x2B/0x2F/0x39/0x30 copy absolute params, and every other type reads a rectangle from the
	 * current sprite frame. The same array is returned.
	 */
	final int[] computeBounds()
	{
		if(objectType == 0x25 || objectType == 0x26)
		{
			bounds[0] = posX;
			bounds[1] = posY;
			// params[0] and params[1] are a width and height in pixels added to the absolute
			// position.
			bounds[2] = posX + (params[0] << 8);
			bounds[3] = posY + (params[1] << 8);
		}
		else
		{
			if(objectType == 0x28)
			{
				bounds[0] = posX + (params[3] << 8);
				bounds[1] = posY + (params[4] << 8);
				bounds[2] = bounds[0] + (params[5] << 8);
				bounds[3] = bounds[1] + (params[6] << 8);
			}
			else
			{
				if(objectType == 0x27)
				{
					bounds[0] = posX;
					bounds[1] = posY;
					// 0x1000 is 16 pixels in fixed point, so type 0x27 always gets a 16x16 px box.
					bounds[2] = posX + 0x1000;
					bounds[3] = posY + 0x1000;
				}
				else
				{
					if(objectType != 0x2B && objectType != 0x2F && objectType != 0x39 && objectType != 0x30)
					{
						if(sprite != null)
						{
							updateOffsets();
							
							// These types, and any with stateFlags bit 0x80000, use frame
							// rectangle 0 moved by the frame offset. Other types use the frame's
							// last rectangle with no offset.
							if(objectType == 0x30000 || objectType == 0x2C || objectType == 0x2D || objectType == 0x10007 || objectType == 0x10002 || objectType == 0x10003 || objectType == 0x35 || objectType == 0x36 || objectType == 0x10006 || objectType == 0x37 || objectType == 0x3C || (stateFlags & 0x00080000) != 0)
							{
								sprite.getFrameRect(GameCanvas.maxInt(getAnimation(), 0), GameCanvas.maxInt(clampedIndex(), 0), 0, bounds, attributes);
								
								bounds[2] += bounds[0];
								bounds[3] += bounds[1];
								
								// An offset of 0x300 moves both edges 3 px right.
								bounds[0] += frameOffsetX >> 8;
								bounds[2] += frameOffsetX >> 8;
								bounds[1] += frameOffsetY >> 8;
								bounds[3] += frameOffsetY >> 8;
							}
							else
							{
								// getRectCount on the frame key gives how many rectangles the
								// frame has, and its last index is used.
								sprite.getFrameRect(GameCanvas.maxInt(getAnimation(), 0), GameCanvas.maxInt(clampedIndex(), 0), sprite.getRectCount(
										sprite.getFrameKey(GameCanvas.maxInt(getAnimation(), 0), GameCanvas.maxInt(clampedIndex(), 0))) - 1, bounds, attributes);
								
								bounds[2] += bounds[0];
								bounds[3] += bounds[1];
							}
							
							// Rectangles are worked out in pixels and only shifted to fixed point
							// here, so the offset math above stays in pixels.
							bounds[0] <<= 8;
							bounds[2] <<= 8;
							bounds[1] <<= 8;
							bounds[3] <<= 8;
						}
					}
					else
					{
						// These types keep absolute fixed-point boxes in params[0..3], so no
						// sprite lookup happens.
						bounds[0] = params[0];
						bounds[1] = params[1];
						bounds[2] = params[2];
						bounds[3] = params[3];
					}
				}
			}
		}
		
		return bounds;
	}

	/**
	 * Same as the first sprite branch of computeBounds, but the caller chooses which frame
	 * rectangle to use.
	 */
	final void computeBoundsAt(int rectIndex)
	{
		if(sprite != null)
		{
			updateOffsets();
			sprite.getFrameRect(GameCanvas.maxInt(getAnimation(), 0), GameCanvas.maxInt(clampedIndex(), 0), rectIndex, bounds, attributes);
			
			bounds[2] += bounds[0];
			bounds[3] += bounds[1];
			
			bounds[0] += frameOffsetX >> 8;
			bounds[2] += frameOffsetX >> 8;
			bounds[1] += frameOffsetY >> 8;
			bounds[3] += frameOffsetY >> 8;
			
			bounds[0] <<= 8;
			bounds[2] <<= 8;
			bounds[1] <<= 8;
			bounds[3] <<= 8;
		}
	}

	/**
	 * Last frame rectangle with no anchor offset, matching the else branch of computeBounds.
	 */
	final void computeBoundsSimple()
	{
		if(sprite != null)
		{
			sprite.getFrameRect(GameCanvas.maxInt(getAnimation(), 0), GameCanvas.maxInt(clampedIndex(), 0), sprite.getRectCount(
					sprite.getFrameKey(GameCanvas.maxInt(getAnimation(), 0), GameCanvas.maxInt(clampedIndex(), 0))) - 1, bounds, attributes);
			
			bounds[2] += bounds[0];
			bounds[3] += bounds[1];
			
			bounds[0] <<= 8;
			bounds[2] <<= 8;
			bounds[1] <<= 8;
			bounds[3] <<= 8;
		}
	}

	/**
	 * Writes an absolute fixed-point rectangle into the caller's array. checkHeroAttack passes tmpRect,
	 * so slots 0-3 receive the hero's box.
	 */
	final void transformBounds(int[] rect)
	{
		if(sprite != null)
		{
			sprite.getRectInto(rect, GameCanvas.maxInt(getAnimation(), 0), GameCanvas.maxInt(clampedIndex(), 0), 0, 0, attributes);
			
			rect[0] = posX + (rect[0] << 8);
			rect[2] = posX + (rect[2] << 8);
			rect[1] = posY + (rect[1] << 8);
			rect[3] = posY + (rect[3] << 8);
		}
	}

	/**
	 * 0x7F7F7F7F means no speed cap. Under a cap, nothing changes while the vertical speed is
	 * already past the cap.
	 */
	public final void accelerateY(int amount, boolean stopOnReverse, int maxSpeed)
	{
		if(maxSpeed != 0x7F7F7F7F)
		{
			if(java.lang.Math.abs(velocityY) > maxSpeed)
			{
				return;
			}
		}
		
		int previous = velocityY;
		
		// The amount is applied away from zero, with zero treated as positive, so a negative
		// amount brakes. For example, -100 with amount -30 gives -70. Given stopOnReverse, 20 with
		// amount -30 gives -10, the sign flips and the result is forced to 0.
		velocityY += velocityY >= 0 ? amount : -amount;
		
		if(stopOnReverse)
		{
			if(velocityY * previous < 0)
			{
				velocityY = 0;
			}
		}
		
		if(maxSpeed != 0x7F7F7F7F)
		{
			if(velocityY > maxSpeed)
			{
				velocityY = maxSpeed;
			}
			
			if(velocityY < -maxSpeed)
			{
				velocityY = -maxSpeed;
			}
		}
	}

	/**
	 * ahead pushes along the facing set by attribute bit 0, otherwise against it. stopOnReverse
	 * clamps to 0 when the result crosses zero: facing right with ahead false, 40 minus 60 gives
	 * -20 and becomes 0.
	 */
	public final void accelerateX(int amount, boolean ahead, boolean stopOnReverse, int maxSpeed)
	{
		if(maxSpeed != 0x7F7F7F7F)
		{
			if(java.lang.Math.abs(velocityX) > maxSpeed)
			{
				return;
			}
		}
		
		if(ahead)
		{
			if((attributes & 0x00000001) == 0)
			{
				velocityX += amount;
				
				if(stopOnReverse && velocityX < 0)
				{
					velocityX = 0;
				}
			}
			else
			{
				velocityX -= amount;
				
				if(stopOnReverse && velocityX > 0)
				{
					velocityX = 0;
				}
			}
		}
		else if((attributes & 0x00000001) == 0)
		{
			velocityX -= amount;
			
			if(stopOnReverse && velocityX < 0)
			{
				velocityX = 0;
			}
		}
		else
		{
			velocityX += amount;
			
			if(stopOnReverse && velocityX > 0)
			{
				velocityX = 0;
			}
		}
		
		// After the push, the horizontal speed is clamped into [-maxSpeed, maxSpeed] unless the
		// sentinel disables the cap.
		if(maxSpeed != 0x7F7F7F7F)
		{
			if(velocityX > maxSpeed)
			{
				velocityX = maxSpeed;
			}
			
			if(velocityX < -maxSpeed)
			{
				velocityX = -maxSpeed;
			}
		}
	}

	/**
	 * Runs the per-type behavior once per frame. Objects that fail GameUi.isCollidable, or whose
	 * handleContacts check handles, removes or blocks them, skip the update.
	 */
	static void dispatchBehavior(GameObject object)
	{
		if(!GameUi.isCollidable(object))
		{
			return;
		}
		
		// handleContacts may remove the object or react to a contact; a true result skips the behavior
		// update for this frame.
		if(object.handleContacts())
		{
			return;
		}
		
		switch(object.objectType)
		{
			case 0x80000000:
			{
				SpriteBehaviors.updateBounce(object);
				
				break;
			}
			case 0x25:
			{
				SpriteBehaviors.updateLinked(object, false);
				
				break;
			}
			case 0x26:
			{
				SpriteBehaviors.updateLinked(object, true);
				
				break;
			}
			case 0x27:
			{
				SpriteBehaviors.updateGroup(object);
				
				break;
			}
			case 0x28:
			{
				SpriteBehaviors.updateActivation(object);
				
				break;
			}
			case 0x29:
			{
				SpriteBehaviors.setAnimFromParam(object);
				
				break;
			}
			case 0x2A:
			{
				SpriteBehaviors.updateRope(object);
				
				break;
			}
			case 0x2C:
			{
				SpriteBehaviors.updatePlatform(object);
				
				break;
			}
			case 0x2D:
			{
				SpriteBehaviors.updateBubble(object);
				
				break;
			}
			case 0x30:
			{
				SpriteBehaviors.updateSpawner(object);
				
				break;
			}
			case 0x31:
			case 0x40000000:
			{
				SpriteBehaviors.updateEffect(object);
				
				break;
			}
			case 0x32:
			{
				SpriteBehaviors.updateBall(object);
				
				break;
			}
			case 0x33:
			{
				SpriteBehaviors.updateCheckpoint(object);
				
				break;
			}
			case 0x34:
			{
				SpriteBehaviors.updateTimed(object);
				
				break;
			}
			case 0x35:
			{
				SpriteBehaviors.updateMovingWall(object);
				
				break;
			}
			case 0x36:
			{
				SpriteBehaviors.updateFlameThrower(object);
				
				break;
			}
			case 0x37:
			{
				SpriteBehaviors.updateFinalBoss(object);
				
				break;
			}
			// Type 0x38 never gets a per-frame update here.
			case 0x38:
			{
				return;
			}
			case 0x3A:
			{
				SpriteBehaviors.updateDrop(object);
				
				break;
			}
			case 0x3B:
			{
				SpriteBehaviors.updateSlide(object);
				
				break;
			}
			case 0x3C:
			{
				SpriteBehaviors.updateFollow(object);
				
				break;
			}
			case 0x3D:
			{
				SpriteBehaviors.placeEntity(object);
				
				break;
			}
			case 0x3E:
			{
				SpriteBehaviors.updateMagnet(object);
				
				break;
			}
			case 0x3F:
			{
				SpriteBehaviors.updateSpawnEvery(object);
				
				break;
			}
			case 0x40:
			{
				SpriteBehaviors.updateFalling(object);
				
				break;
			}
			case 0x41:
			{
				SpriteBehaviors.updateJump(object);
				
				break;
			}
			case 0x10001:
			{
				SpriteBehaviors.updateLauncher(object);
				
				break;
			}
			case 0x10002:
			{
				SpriteBehaviors.updateBlocker(object);
				
				break;
			}
			case 0x10003:
			{
				SpriteBehaviors.updateBoss(object);
				
				break;
			}
			case 0x10006:
			{
				SpriteBehaviors.updateEnemy(object);
				
				break;
			}
			case 0x10007:
			{
				SpriteBehaviors.updatePickup(object);
				
				break;
			}
			case 0x10009:
			{
				SpriteBehaviors.updateFish(object);
				
				break;
			}
			// A null target is passed here. checkInteractions passes the touching object instead.
			case 0x1000B:
			{
				SpriteBehaviors.updateFist(object, null);
				
				break;
			}
		}
	}

	/**
	 * Draws the object and any extra graphics for its type. The early returns skip objects with
	 * attribute bits 0x800000 or 0x40000, a hidden boss, and blinking objects on odd frames.
	 */
	void draw()
	{
		if(sprite == null && objectType != 0x2B && objectType != 0x2F && objectType != 0x39)
		{
			return;
		}
		
		if((attributes & 0x00800000) != 0)
		{
			return;
		}
		
		if((attributes & 0x00040000) != 0)
		{
			return;
		}
		
		if(objectType == 0x37 && GameCanvas.bossHidden)
		{
			return;
		}
		
		// On odd frames these objects are not drawn, which makes them flicker: a bouncing 0x10007
		// past three fifths of hero.params[22], or 0x10006 in animation 7 or 9.
		if((objectType == 0x10007 && params[2] == 1 && GameCanvas.frameCount % 2 == 1 && params[3] >= hero.params[22] * 3 / 5) || (objectType == 0x10006 && (getAnimation() == 9 || getAnimation() == 7) && GameCanvas.frameCount % 2 == 1))
		{
			return;
		}
		
		// Type 0x2A draws itself through drawChain and skips every overlay below.
		if(objectType == 0x2A)
		{
			drawChain(GameCanvas.gfx);
			
			return;
		}
		
		// Screen position uses the layer 1 camera, offset by the view origin.
		int drawX = (posX >> 8) - (GameData.layerCameraX(1) - GameCanvas.clipX);
		int drawY = (posY >> 8) - (GameData.layerCameraY(1) - GameCanvas.clipY);
		
		// spawnPopup sets params[5] to 1, so popups skip the sprite draw.
		if(objectType != 0x10007 || params[5] != 1)
		{
			drawAt(drawX, drawY);
		}
		
		// The hub shows its counter panel whenever params[11] is 1, even in modes 0 and 3.
		if(objectType == 0x30 && params[11] == 1)
		{
			drawCounter();
		}
		
		// In hub modes 0 and 3 the counter is the only overlay drawn.
		if(objectType == 0x30 && (mode == 0 || mode == 3))
		{
			return;
		}
		
		if(objectType == 0x30000 && hook != null && hook.mode != 0)
		{
			drawHook();
		}
		
		if(objectType == 0x3D && (stageObject.mode == 23 || stageObject.mode == 24 || stageObject.mode == 25 || stageObject.mode == 26 || stageObject.mode == 14 || stageObject.mode == 15 || stageObject.mode == 16
				|| stageObject.mode == 29 || stageObject.mode == 30 || stageObject.mode == 31))
		{
			GameCanvas.sprites[30].paintFrame(GameCanvas.gfx, 34, 0, (stageObject.params[21] >> 8) - GameCanvas.camX + 63, 175, 0, 0, 0);
		}
		
		// Refreshes screenX/screenY, which the text and icon overlays below are placed from.
		updateScreenPosition();
		
		if(objectType == 0x2D && mode == 4)
		{
			// With params[0] = 30 and params[3] = 10, the label is (30 - 5 + 1) / 3 = 8.
			int remaining = (params[0] - params[3] / 2 + 1) / 3;
			
			GameCanvas.fonts[0].drawString(GameCanvas.gfx, "" + remaining, screenX - 5, screenY - 45, 0);
		}
		else if(objectType == 0x10006 && (mode == 256 || mode == 512) && params[18] >= 1)
		{
			GameCanvas.fonts[0].drawString(GameCanvas.gfx, "" + params[18], screenX - 5, (bounds[1] >> 8) + screenY - 20, 0);
		}
		else if(objectType == 0x10003 && mode == 4)
		{
			// A value of -1 in params[16] or params[18] hides that beam end; advanceBeams sets -1
			// once the first beam has finished. Beam origins in params[5..6] are fixed point and
			// their targets are pixels.
			if(params[16] != -1)
			{
				GameCanvas.setColor(16711680);
				GameCanvas.drawLine((params[5] >> 8) - GameCanvas.camX, (params[6] >> 8) - GameCanvas.camY, params[16] - GameCanvas.camX, params[17] - GameCanvas.camY);
				GameCanvas.drawLine((params[5] >> 8) - GameCanvas.camX + 1, (params[6] >> 8) - GameCanvas.camY, params[16] - GameCanvas.camX + 1, params[17] - GameCanvas.camY);
			}
			
			if(params[25] == 0)
			{
				GameCanvas.sprites[14].paintFrame(GameCanvas.gfx, 28, GameCanvas.frameCount % 3, params[16] - GameCanvas.camX, params[17] - GameCanvas.camY, 0, 0, 0);
			}
			else if(params[25] == 1)
			{
				GameCanvas.sprites[14].paintFrame(GameCanvas.gfx, 27, GameCanvas.frameCount % 3, params[16] - GameCanvas.camX, params[17] - GameCanvas.camY, 0, 0, 0);
			}
			
			if(params[25] == 1 && params[18] != -1)
			{
				GameCanvas.setColor(16711680);
				GameCanvas.drawLine((params[5] >> 8) - GameCanvas.camX, (params[6] >> 8) - GameCanvas.camY, params[18] - GameCanvas.camX, params[19] - GameCanvas.camY);
				GameCanvas.drawLine((params[5] >> 8) - GameCanvas.camX + 1, (params[6] >> 8) - GameCanvas.camY, params[18] - GameCanvas.camX + 1, params[19] - GameCanvas.camY);
				
				GameCanvas.sprites[14].paintFrame(GameCanvas.gfx, 27, GameCanvas.frameCount % 3, params[18] - GameCanvas.camX, params[19] - GameCanvas.camY, 0, 0, 0);
			}
		}
		else if(objectType == 0x10003 && mode == 16 && hero.posY <= 45568)
		{
			if(params[12] >= 0)
			{
				// The icon goes to the left or right screen edge depending on the sign of posX.
				int iconX = posX < 0 ? 10 : 230;
				
				GameCanvas.sprites[22].paintFrame(GameCanvas.gfx, 35, params[12], iconX, 140, 0, 0, 0);
			}
		}
		else if(objectType == 0x10003 && (mode == 7 || mode == 8 || mode == 9 || mode == 11 || mode == 10 || mode == 6))
		{
			if(mode == 9)
			{
				GameCanvas.sprites[22].paintFrame(GameCanvas.gfx, 32, params[11] % 4, screenX, screenY - 20, 0, 0, 0);
			}
			
			// params[11] counts draws and drives the 18-frame animation, so it advances only while
			// this overlay is visible.
			GameCanvas.sprites[14].paintFrame(GameCanvas.gfx, 15, params[11] % 18, screenX, mode == 6 ? screenY : 50, 0, 0, 0);
			
			params[11]++;
		}
		
		if(objectType == 0x10003 && (mode == 36 || mode == 38))
		{
			// Seven markers at slotPositions[0..6] share the y stored at index 7.
			for(int slot = 0; slot < 7; slot++)
			{
				GameCanvas.sprites[14].paintFrame(GameCanvas.gfx, 16, GameCanvas.frameCount % 3, (slotPositions[slot] >> 8) - GameCanvas.camX, (slotPositions[7] >> 8) - GameCanvas.camY, 0, 0, 0);
			}
		}
		
		if(objectType == 0x10003 && (mode == 37 || mode == 38 && hero.params[17] == 50))
		{
			GameCanvas.setColor(16711680);
			
			// The hero's params[20] is rewritten on every draw in these modes, so it always equals
			// 20000 minus GameCanvas.stateTime.
			hero.params[20] = 20000 - GameCanvas.stateTime;
			
			for(int slot = 0; slot < 7; slot++)
			{
				if(markerActive[slot])
				{
					// Filled inner slots show a plain marker for 19 of every 38 counts of
					// params[11] and a line down to the arena floor for the rest. The two end
					// slots always draw the line.
					if(slot != 0 && slot != 6 && params[11] % 38 >= 0 && params[11] % 38 <= 18)
					{
						GameCanvas.sprites[14].paintFrame(GameCanvas.gfx, 30, GameCanvas.frameCount % 3, (slotPositions[slot] >> 8) - GameCanvas.camX, (slotPositions[7] >> 8) - GameCanvas.camY, 0, 0, 0);
					}
					else
					{
						GameCanvas.drawLine((slotPositions[slot] >> 8) - GameCanvas.camX, (slotPositions[7] >> 8) - GameCanvas.camY, (slotPositions[slot] >> 8) - GameCanvas.camX, (GameCanvas.heldObject.bounds[1] >> 8) + 178 - GameCanvas.camY);
						GameCanvas.drawLine((slotPositions[slot] >> 8) - GameCanvas.camX + 1, (slotPositions[7] >> 8) - GameCanvas.camY, (slotPositions[slot] >> 8) - GameCanvas.camX + 1, (GameCanvas.heldObject.bounds[1] >> 8) + 178 - GameCanvas.camY);
						
						GameCanvas.sprites[14].paintFrame(GameCanvas.gfx, 30, 0, (slotPositions[slot] >> 8) - GameCanvas.camX, (slotPositions[7] >> 8) - GameCanvas.camY, 0, 0, 0);
						GameCanvas.sprites[14].paintFrame(GameCanvas.gfx, 27, GameCanvas.frameCount % 3, (slotPositions[slot] >> 8) - GameCanvas.camX, (GameCanvas.heldObject.bounds[1] >> 8) + 178 - GameCanvas.camY, 0, 0, 0);
					}
				}
				else
				{
					GameCanvas.sprites[14].paintFrame(GameCanvas.gfx, 16, GameCanvas.frameCount % 3, (slotPositions[slot] >> 8) - GameCanvas.camX, (slotPositions[7] >> 8) - GameCanvas.camY, 0, 0, 0);
				}
			}
		}
		
		if(objectType == 0x10003 && mode == 39)
		{
			for(int slot = 0; slot < 7; slot++)
			{
				// In mode 39 the markers are drawn only on odd frames, so they blink.
				if(GameCanvas.frameCount % 2 != 0)
				{
					GameCanvas.sprites[14].paintFrame(GameCanvas.gfx, 16, 0, (slotPositions[slot] >> 8) - GameCanvas.camX, (slotPositions[7] >> 8) - GameCanvas.camY, 0, 0, 0);
				}
			}
		}
		
		if(objectType == 0x30000 && stageObject != null && stageObject.mode == 17)
		{
			GameCanvas.sprites[35].paintFrame(GameCanvas.gfx, 0, stageObject.params[15] % 5, stageObject.params[16] - GameCanvas.camX, stageObject.params[17] - GameCanvas.camY, 0, 0, 0);
		}
		
		if(objectType == 0x37 && mode == 21)
		{
			GameCanvas.sprites[30].paintFrame(GameCanvas.gfx, 27, 0, params[7] - GameCanvas.camX, params[8], 0, 0, 0);
		}
		
		if(objectType == 0x37 && mode == 22)
		{
			GameCanvas.sprites[30].paintFrame(GameCanvas.gfx, 9, 0, params[7] - GameCanvas.camX, params[8], params[25] == 0 ? 0 : 1, 0, 0);
		}
		
		if(objectType == 0x30000 && GameUi.isFinalBossLevel(GameCanvas.currentLevel) && (stageObject.mode == 17 || stageObject.mode == 4))
		{
			// Each of the three slots is drawn only while its x is non-zero. Its third value is
			// used as the frame and decremented each draw until it goes negative, after which
			// animation 2 frame 0 is shown.
			for(int slot = 0; slot < 3; slot++)
			{
				if(slotPositions[slot * 3] != 0)
				{
					if(slotPositions[slot * 3 + 2] >= 0)
					{
						GameCanvas.sprites[35].paintFrame(GameCanvas.gfx, 1, slotPositions[slot * 3 + 2], (slotPositions[slot * 3] - (GameCanvas.camX << 8)) >> 8, (slotPositions[slot * 3 + 1] - (GameCanvas.camY << 8)) >> 8, 0, 0, 0);
						
						// The countdown lives in shared static data and changes on every draw.
						slotPositions[slot * 3 + 2]--;
					}
					else
					{
						GameCanvas.sprites[35].paintFrame(GameCanvas.gfx, 2, 0, (slotPositions[slot * 3] - (GameCanvas.camX << 8)) >> 8, (slotPositions[slot * 3 + 1] - (GameCanvas.camY << 8)) >> 8, 0, 0, 0);
					}
				}
			}
		}
	}

	/**
	 * Restarts animation when it changes or when option bit 0x1 forces it, then always recomputes
	 * bounds. Clear bits 0x2, 0x4 and 0x8 reset velocityX, velocityY and pathSpeed; bit 0x80
	 * sets attribute 0x1000 and bit 0x40 sets 0x2000. For example, 0x86 keeps both velocities and
	 * sets 0x1000.
	 */
	final void setState(int animation, int options)
	{
		switch(objectType)
		{
			case 0x30000:
			{
				// For the hero type while the hero is moving and option 0x100 is clear: most
				// requests are remapped through toSlopeAction. A request for 0, 10 or 11 is dropped
				// when the current animation differs from its normalized form.
				if((options & 0x00000100) == 0 && hero.isOnTrack())
				{
					if(animation != 0 && animation != 10 && animation != 11 || Vehicle.toBaseAction(getAnimation()) == getAnimation())
					{
						animation = hero.toSlopeAction(animation);
						
						// The whole attribute word is replaced by tmpRect[0], so that slot must
						// hold the attributes to use when this branch runs.
						attributes = tmpRect[0];
						
						break;
					}
					
					return;
				}
				
				break;
			}
		}
		
		// A request for the current animation without option 0x1 keeps the running frame and
		// velocities and skips straight to the bounds update.
		if(animation != super.getAnimation() || (options & 0x00000001) != 0)
		{
			animDone = false;
			
			// With option 0x20, bounds[3] is added to posY both before the restart and again after
			// the new bounds are computed.
			if((options & 0x00000020) != 0)
			{
				posY += bounds[3];
			}
			
			super.setState(animation, -1);
			
			setFrame(0);
			
			animTimer = 0;
			frameOffsetX = 0;
			frameOffsetY = 0;
			
			// Each clear option bit resets its value, so setState(anim, 0) stops the object.
			if((options & 0x00000002) == 0)
			{
				velocityX = 0;
			}
			
			if((options & 0x00000004) == 0)
			{
				velocityY = 0;
			}
			
			if((options & 0x00000008) == 0)
			{
				pathSpeed = 0;
			}
			
			// Attribute bits 0x1000 and 0x2000 are cleared on each restart and set again only when
			// the matching option bit is present.
			attributes &= 0xFFFFEFFF;
			
			if((options & 0x00000080) != 0)
			{
				attributes |= 0x00001000;
			}
			
			attributes &= 0xFFFFDFFF;
			
			if((options & 0x00000040) != 0)
			{
				attributes |= 0x00002000;
				
				setFrame(sprite.getAnimationLength(getAnimation()) - 1);
			}
		}
		
		// Runs even when the animation did not change, so bounds always match the current frame on
		// return.
		computeBounds();
		
		if((options & 0x00000020) != 0)
		{
			posY += bounds[3];
		}
		
		// When this object carries the hero (hero mode 3 with hero.partner set to it) and
		// stateFlags bit 0x4000 is set, the hero is placed 1 px above the object's top edge.
		if((stateFlags & 0x00004000) != 0 && hero.partner == this && hero.mode == 3)
		{
			hero.posY = posY + bounds[1] - (1 << 8);
		}
	}

	/**
	 * Checks run in order: removal once animDone, then the object scans from checkInteractions, then
	 * hero contact through handleCollision using the low stateFlags bits as the side mask. The
	 * first check that returns true stops the rest.
	 */
	public final boolean handleContacts()
	{
		if((stateFlags & 0x40000000) != 0 && animDone)
		{
			GameCanvas.removeObject(this);
			
			return true;
		}
		
		if((stateFlags & 0x00040000) != 0 || (stateFlags & 0x00100000) != 0 || (stateFlags & 0x00200000) != 0)
		{
			if(checkInteractions())
			{
				return true;
			}
		}
		
		// handleCollision rarely returns true, so ordinary hero contact still lets the behavior
		// update run.
		return (stateFlags & 0x01EF) != 0 && handleCollision(hero, stateFlags);
	}

	/**
	 * Scans every live object and handles at most one match. Type 0x1000B, 0x31 and 0x32 objects
	 * give interaction kinds 1, 3 and 4, each gated by its own stateFlags bit.
	 */
	public final boolean checkInteractions()
	{
		for(int index = 0; index < GameCanvas.objectCount; index++)
		{
			GameObject other = GameCanvas.objectList[index];
			
			if((stateFlags & 0x00040000) != 0 && other.objectType == 0x1000B)
			{
				// A 0x1000B object in mode 0 or 3 cannot interact.
				if(other.mode == 0 || other.mode == 3)
				{
					continue;
				}
				
				if(overlapsWith(other, false))
				{
					SpriteBehaviors.updateFist(other, this);
					
					onInteract(other, 1);
					
					return true;
				}
			}
			
			if((stateFlags & 0x00100000) != 0 && other.objectType == 0x31)
			{
				if(overlapsWith(other, false))
				{
					onInteract(other, 3);
					
					return true;
				}
				
				if(SpriteBehaviors.overlapsMoving(other, hero))
				{
					hero.onInteract(other, 3);
					
					return true;
				}
			}
			
			if((stateFlags & 0x00200000) != 0 && other.objectType == 0x32 && overlapsWith(other, false))
			{
				onInteract(other, 4);
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Reacts to the grid built by updateTileGrid: a solid cell in row 0 blocks horizontal motion,
	 * and one in row 1 blocks vertical motion. Returns false with no grid, and true when motion
	 * was stopped or settled.
	 */
	public final boolean resolveTiles()
	{
		boolean handled = false;
		
		if(tileGrid == null)
		{
			return false;
		}
		
		// The horizontal response runs only while moving, with a cell of value 1 in the side
		// probe, and with a value in the first side cell or in the ground row summary.
		if((tileGrid[0][0] & 0x10) != 0 && velocityX != 0 && (tileGrid[0][2] != 0 || tileGrid[2][0] != 0))
		{
			if((collisionMask & 0x20) != 0)
			{
				if(velocityX > 0)
				{
					if(velocityX >= 4096)
					{
						// The right edge is placed just before the solid tile. Right edge at 34
						// px: (34+1)/16 = 2, the boundary is at 32 px, minus 1 px gives 31 px,
						// then 3 more px below 16 px per step, or a quarter of the speed beyond 16
						// px per step at higher speed.
						posX = ((posX + bounds[2] + 256 >> 8) / 0x10 << 8) * 0x10 - 0x100 - bounds[2] - (velocityX - 4096 >> 2);
					}
					else
					{
						posX = ((posX + bounds[2] + 256 >> 8) / 0x10 << 8) * 0x10 - 0x100 - bounds[2] - 0x300;
					}
				}
				else
				{
					// Moving left puts the left edge 1 px past the next tile boundary. A left edge
					// at 30 px gives (30-1+16)/16 = 2, so it moves to 33 px.
					posX = ((posX + bounds[0] - 256 + 4096 >> 8) / 0x10 << 8) * 0x10 + 0x100 - bounds[0];
				}
			}
			
			// Mask bit 0x8 stops horizontal motion directly; otherwise settleOnGround decides. The
			// grid is rebuilt afterwards because the position moved.
			if((collisionMask & 0x8) != 0)
			{
				velocityX = 0;
				
				handled = true;
			}
			else
			{
				handled = settleOnGround(true);
			}
			
			updateTileGrid();
		}
		
		if((tileGrid[1][0] & 0x10) != 0)
		{
			if((collisionMask & 0x40) != 0)
			{
				if(velocityY > 0)
				{
					// Same snapping vertically. A bottom edge at 50 px falling moves to 47 px; a
					// top edge at 30 px rising moves to 33 px.
					posY = ((posY + bounds[3] + 256 >> 8) / 0x10 << 8) * 0x10 - 0x100 - bounds[3];
				}
				else
				{
					posY = ((posY + bounds[1] - 256 + 4096 >> 8) / 0x10 << 8) * 0x10 + 0x100 - bounds[1];
				}
			}
			
			if((collisionMask & 0x10) != 0)
			{
				if(objectType == 0x10007)
				{
					if(params[2] == 1 && velocityY > 0)
					{
						// A bouncing 0x10007 reverses with half its downward speed, rounded toward
						// the bounce: 0x600 becomes -0x300.
						velocityY = -(velocityY - (velocityY >> 1));
					}
					else
					{
						velocityY = 0;
					}
				}
				else
				{
					velocityY = 0;
				}
				
				handled = true;
			}
			else
			{
				handled = settleOnGround(false);
			}
		}
		else if((tileGrid[1][0] & 0x20) != 0)
		{
			// A floor probe that only finds cells of value 2 returns false, discarding any
			// horizontal result above.
			return false;
		}
		
		return handled;
	}

	/**
	 * The static guard makes a nested call return false at once. Otherwise it returns true, and
	 * only stops horizontal motion for the hero type in modes 0 or 3 or while the hero is moving.
	 */
	public final boolean settleOnGround(boolean horizontal)
	{
		if(reentryGuard)
		{
			return false;
		}
		
		reentryGuard = true;
		
		if(objectType == 0x30000 && horizontal && (mode == 0 || mode == 3 || hero.isOnTrack()))
		{
			velocityX = 0;
		}
		
		reentryGuard = false;
		
		return true;
	}

	/**
	 * Only when the hero is in mode 10 with flags 1 and this object lies in front of it. Slots 0-3
	 * get the hero's absolute box and slots 4-7 this object's, so onInteract kind 2 can use both.
	 */
	public final boolean checkHeroAttack()
	{
		if(hero.mode == 10 && hero.flags == 1 && hero.isOnFacingSide(this))
		{
			hero.transformBounds(tmpRect);
			
			storeRect(4);
			
			if(isInRangeOfPlayer())
			{
				onInteract(hero, 2);
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Only objects with stateFlags bit 0x40000 are limited: within 48 px vertically, on the side
	 * the hero faces, and within 64 px by approxDistance. All other objects always pass.
	 */
	public final boolean isInRangeOfPlayer()
	{
		boolean facingRight = (hero.attributes & 0x00000001) == 0;
		
		if((stateFlags & 0x00040000) != 0)
		{
			if(GameCanvas.absInt(posY - hero.posY) > 12288)
			{
				return false;
			}
			
			if(facingRight)
			{
				if(posX < hero.posX)
				{
					return false;
				}
			}
			else
			{
				if(posX > hero.posX)
				{
					return false;
				}
			}
			
			if(SpriteBehaviors.approxDistance(hero.posX - posX, hero.posY - posY) > 16384)
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Attaches a moving object to the first path segment it would hit. Attachment sets
	 * pathIndex, pathSegment, forward, the anchor and pathSpeed, and zeroes velocity. A
	 * stationary object never attaches.
	 */
	public final boolean snapToPath()
	{
		if(velocityY == 0 && velocityX == 0)
		{
			return false;
		}
		
		int foundPath = -1;
		int foundSegment = -1;
		int startX = posX;
		int startY = posY;
		
		for(int path = 0; path < pathCount; path++)
		{
			int pathFlags = SpriteBehaviors.getPathFlags(path);
			
			// The hero type ignores paths whose flags include 0x4000. Others must have
			// the position inside the path's bounding box before its segments are tested.
			if((objectType != 0x30000 || (pathFlags & 0x00004000) != 16384) && overlapsRange(startX, startY, paths[path][2], paths[path][3], paths[path][4], paths[path][5]))
			{
				for(int segment = 0; segment < paths[path][1]; segment++)
				{
					// crossesSegment leaves a contact point in tmpRect[0..1]. A hit exactly at the
					// current position is ignored, so an object resting on a segment does not keep
					// re-attaching.
					if(SpriteBehaviors.crossesSegment(startX, startY, path, segment, velocityX, velocityY) && (startX != tmpRect[0] || startY != tmpRect[1]))
					{
						foundPath = path;
						foundSegment = segment;
						
						break;
					}
				}
				
				if(foundPath >= 0)
				{
					break;
				}
			}
		}
		
		if(foundPath >= 0)
		{
			pathIndex = (short)foundPath;
			pathSegment = (short)foundSegment;
			
			posX = tmpRect[0];
			posY = tmpRect[1];
			
			forward = (attributes & 0x00000001) == 0;
			
			// stepPath writes the path speed that matches the current velocity into tmpRect[0],
			// which becomes pathSpeed.
			stepPath(pathIndex, pathSegment, velocityX, velocityY, (attributes & 0x00000001) == 0);
			
			pathSpeed = tmpRect[0];
			anchorX = posX;
			anchorY = posY;
			
			clearPathIndex(0);
			
			velocityY = 0;
			velocityX = 0;
			
			if(objectType == 0x10007 && params[2] == 1)
			{
				params[4] = 0;
			}
			
			return true;
		}
		
		return false;
	}

	/**
	 * Copies position, velocity, path state and bounds. Used to load scratch before test moves.
	 */
	public final void copyPathState(GameObject source)
	{
		pathIndex = source.pathIndex;
		pathSegment = source.pathSegment;
		forward = source.forward;
		anchorX = source.anchorX;
		anchorY = source.anchorY;
		posX = source.posX;
		posY = source.posY;
		velocityX = source.velocityX;
		velocityY = source.velocityY;
		
		for(int index = 0; index < 4; index++)
		{
			bounds[index] = source.bounds[index];
		}
	}

	/**
	 * Returns a bit set of touched sides. 4 and 8 are the front and back relative to this object's
	 * facing, 1 is the other's bottom meeting this top, and 2 is the other's top meeting this
	 * bottom. A side is tested only when the objects are closing on it, or when mask bit 0x10
	 * forces the test. The result is 0 unless one of mask bits 0x1-0x4 is set.
	 */
	public final int collisionSides(GameObject other, int sideMask)
	{
		int sides = 0;
		
		if((sideMask & 0x7) == 0)
		{
			return 0;
		}
		
		other.storeRect(0);
		
		storeRect(4);
		
		int forceCheck;
		
		// Bit 0x10 forces the overlap test even when the objects are not closing.
		if((sideMask & 0x10) == 16)
		{
			forceCheck = 1;
		}
		else
		{
			forceCheck = 0;
		}
		
		if((sideMask & 0x4) == 4)
		{
			if((attributes & 0x00000001) == 0)
			{
				// Closing means the other is not behind and the two are not both moving apart.
				int approaching = other.velocityX >= 0 && velocityX <= 0 || other.posX < posX ? 0 : 1;
				
				int otherEdge = 0;
				int ownEdge = 6;
				
				if(forceCheck != 0 || approaching != 0)
				{
					if(approaching != 0)
					{
						// The facing edges are extended by each object's velocity. Own right at
						// 110 px and the other's left at 112 px moving -4 px becomes 108 px and
						// overlaps, giving side 4.
						tmpRect[otherEdge] += other.velocityX;
						tmpRect[ownEdge] += velocityX;
					}
					
					if(SpriteBehaviors.rectsOverlap(tmpRect, 0, tmpRect, 4))
					{
						sides = 4;
					}
					
					// Edges are restored so later side tests see the unshifted rectangles.
					if(approaching != 0)
					{
						tmpRect[otherEdge] -= other.velocityX;
						tmpRect[ownEdge] -= velocityX;
					}
				}
			}
			else
			{
				int approaching = other.velocityX <= 0 && velocityX >= 0 || other.posX > posX ? 0 : 1;
				
				int otherEdge = 2;
				int ownEdge = 4;
				
				if(forceCheck != 0 || approaching != 0)
				{
					if(approaching != 0)
					{
						tmpRect[otherEdge] += other.velocityX;
						tmpRect[ownEdge] += velocityX;
					}
					
					if(SpriteBehaviors.rectsOverlap(tmpRect, 0, tmpRect, 4))
					{
						sides = 4;
					}
					
					if(approaching != 0)
					{
						tmpRect[otherEdge] -= other.velocityX;
						tmpRect[ownEdge] -= velocityX;
					}
				}
			}
		}
		
		if((sideMask & 0x8) == 8)
		{
			if((attributes & 0x00000001) == 0)
			{
				int approaching = other.velocityX <= 0 && velocityX >= 0 || other.posX > posX ? 0 : 1;
				
				int otherEdge = 2;
				int ownEdge = 4;
				
				if(forceCheck != 0 || approaching != 0)
				{
					if(approaching != 0)
					{
						tmpRect[otherEdge] += other.velocityX;
						tmpRect[ownEdge] += velocityX;
					}
					
					if(SpriteBehaviors.rectsOverlap(tmpRect, 0, tmpRect, 4))
					{
						sides |= 8;
					}
					
					if(approaching != 0)
					{
						tmpRect[otherEdge] -= other.velocityX;
						tmpRect[ownEdge] -= velocityX;
					}
				}
			}
			else
			{
				int approaching = other.velocityX >= 0 && velocityX <= 0 || other.posX < posX ? 0 : 1;
				
				int otherEdge = 0;
				int ownEdge = 6;
				
				if(forceCheck != 0 || approaching != 0)
				{
					if(approaching != 0)
					{
						tmpRect[otherEdge] += other.velocityX;
						tmpRect[ownEdge] += velocityX;
					}
					
					if(SpriteBehaviors.rectsOverlap(tmpRect, 0, tmpRect, 4))
					{
						sides |= 8;
					}
					
					if(approaching != 0)
					{
						tmpRect[otherEdge] -= other.velocityX;
						tmpRect[ownEdge] -= velocityX;
					}
				}
			}
		}
		
		if((sideMask & 0x1) == 1)
		{
			// Top contact needs the other moving down onto this, or this moving up, unless this
			// object's middle is below the other's bottom edge.
			int approaching = other.velocityY <= 0 && velocityY >= 0 || posY + (bounds[1] + bounds[3]) / 2 < other.posY + other.bounds[3] ? 0 : 1;
			
			if(forceCheck != 0 || approaching != 0)
			{
				if(approaching != 0)
				{
					tmpRect[3] += other.velocityY;
					tmpRect[5] += velocityY;
				}
				
				if(SpriteBehaviors.rectsOverlap(tmpRect, 0, tmpRect, 4))
				{
					sides |= 1;
				}
				
				if(approaching != 0)
				{
					tmpRect[3] -= other.velocityY;
					tmpRect[5] -= velocityY;
				}
			}
		}
		
		if((sideMask & 0x2) == 2)
		{
			// Bottom contact mirrors the top test using the other's top edge.
			int approaching = other.velocityY >= 0 && velocityY <= 0 || posY + (bounds[3] + bounds[1]) / 2 > other.posY + other.bounds[1] ? 0 : 1;
			
			if(forceCheck != 0 || approaching != 0)
			{
				if(approaching != 0)
				{
					tmpRect[1] += other.velocityY;
					tmpRect[7] += velocityY;
				}
				
				if(SpriteBehaviors.rectsOverlap(tmpRect, 0, tmpRect, 4))
				{
					sides |= 2;
				}
				
				if(approaching != 0)
				{
					tmpRect[1] -= other.velocityY;
					tmpRect[7] -= velocityY;
				}
			}
		}
		
		return sides;
	}

	/**
	 * Two stages. First, on any contact, or while the hero already rides this object, platform
	 * types attach the hero through onInteract. Second, mask bits shifted down by 5 choose sides
	 * tested with a copy of the other, which push the hero out sideways or land or block it
	 * vertically. Invalid or empty boxes, self tests, the hero in mode 20, and other objects with
	 * attribute 0x800000 are rejected first.
	 */
	public final boolean handleCollision(GameObject other, int sideMask)
	{
		if((other.attributes & 0x00800000) != 0)
		{
			return false;
		}
		
		if(this == other)
		{
			return false;
		}
		
		if(bounds[1] <= 0 && objectType == 0x2D)
		{
			return false;
		}
		
		if(bounds[2] <= bounds[0] || bounds[3] <= bounds[1])
		{
			return false;
		}
		
		if(other.bounds[2] <= other.bounds[0] || other.bounds[3] <= other.bounds[1])
		{
			return false;
		}
		
		if(other == hero && other.mode == 20)
		{
			return false;
		}
		
		// scratch takes the other's state before the first stage, which may move or stop it.
		scratch.copyPathState(other);
		
		int touching = collisionSides(other, sideMask);
		
		// With stateFlags bit 0x80000, the hero gets an interaction of kind 0 on every contact. The
		// playMusic call passes effect -1, so it returns without playing anything.
		if(hero.mode == 3 && hero.partner == this || touching != 0)
		{
			if((stateFlags & 0x00080000) != 0)
			{
				hero.onInteract(this, 0);
				
				GameLogic.playMusic(1, -1, false);
			}
			
			switch(objectType)
			{
				case 0x2C:
				{
					if(hero.partner != this)
					{
						if(params[0] != 15)
						{
							setState(params[0] + 1, 0);
						}
						
						hero.partner = this;
						
						hero.onInteract(this, 1, 0);
					}
					
					break;
				}
				case 0x2D:
				{
					hero.partner = this;
					
					hero.posX = posX;
					
					hero.onInteract(this, 1, 0);
					
					break;
				}
				case 0x2F:
				{
					if(hero.partner != this)
					{
						hero.partner = this;
						
						hero.onInteract(this, 1, 0);
					}
					
					break;
				}
				case 0x37:
				{
					if(hero.partner != this)
					{
						hero.partner = this;
						
						hero.onInteract(this, 1, 0);
					}
					
					break;
				}
			}
		}
		
		// upper bits of the mask select the sides tested with the motion-adjusted copy
		int shiftedMask = sideMask >> 5;
		int innerMask = shiftedMask & 0x1FF;
		
		// If the first stage reversed the other's motion, the copy takes the new direction so the
		// swept test follows it.
		if(scratch.velocityX * other.velocityX < 0)
		{
			scratch.velocityX = other.velocityX;
		}
		
		if(scratch.velocityY * other.velocityY < 0)
		{
			scratch.velocityY = other.velocityY;
		}
		
		int hitSides;
		
		if((hitSides = collisionSides(scratch, innerMask)) != 0)
		{
			// A 0x10002 in mode 1 touched while the hero plays animation 4, 6 or 181 is hit
			// instead of blocking. This is the only true result.
			if(objectType == 0x10002 && mode == 1 && (hero.getAnimation() == 4 || hero.getAnimation() == 6 || hero.getAnimation() == 181))
			{
				onInteract(hero, 0);
				
				return true;
			}
			
			boolean facingRight = (attributes & 0x00000001) == 0;
			
			// Sideways contact stops the hero, or with stateFlags bit 0x8000 only caps its speed
			// at 1792 (7 px per step). It is skipped when the other already stands on this object.
			if((hitSides & (0x4 | 0x8)) != 0 && other.partner != this)
			{
				if((stateFlags & 0x00008000) == 0)
				{
					hero.setSpeed(0, true);
				}
				else
				{
					if(Math.abs(hero.getSpeed()) > 1792)
					{
						hero.setSpeed(1792, true);
					}
				}
				
				// Target x puts the hero 2 px clear of the touched edge. With the right edge at
				// 200 px and hero.bounds[0] at -8 px, targetX is 210 px, leaving the hero's left
				// edge at 202 px.
				int targetX = 0x7F7F7F7F;
				
				if((hitSides & 0x4) != 0)
				{
					if(facingRight)
					{
						targetX = posX + bounds[2] - hero.bounds[0] + 512;
					}
					else
					{
						targetX = posX + bounds[0] - hero.bounds[2] - 512;
					}
				}
				
				if((hitSides & 0x8) != 0)
				{
					if(!facingRight)
					{
						targetX = posX + bounds[2] - hero.bounds[0] + 512;
					}
					else
					{
						targetX = posX + bounds[0] - hero.bounds[2] - 512;
					}
				}
				
				if(targetX != 0x7F7F7F7F)
				{
					// The push runs through ActorMover on scratch with mask 33, which enables the
					// horizontal probe and the edge snap, so the hero cannot be pushed into a
					// wall.
					scratch.copyPathState(hero);
					
					scratch.collisionMask = 33;
					scratch.velocityX = targetX - scratch.posX;
					scratch.velocityY = 0;
					scratch.pathIndex = -1;
					
					ActorMover.updateMovement(scratch);
					
					hero.posX = scratch.posX;
				}
			}
			
			if(other == hero && (hitSides & (0x1 | 0x2)) != 0)
			{
				// How far the hero's feet sink into this object's top edge. The hero lands when
				// there is no sinking, or when the sinking is less than the two vertical speeds
				// combined.
				int overlap = hero.posY + hero.bounds[3] - (posY + bounds[1]);
				
				if((hitSides & 0x1) != 0 && hero.partner != this)
				{
					if(overlap <= 0 || overlap < velocityY + hero.velocityY)
					{
						hero.onInteract(this, 1, 0);
						
						if((stateFlags & 0x00010000) == 0)
						{
							hero.velocityY = 0;
						}
					}
				}
				
				if((hitSides & 0x2) != 0)
				{
					hero.posY = posY + bounds[3] - hero.bounds[1];
					
					if((stateFlags & 0x00010000) == 0)
					{
						hero.velocityY = 0;
					}
				}
			}
		}
		
		// Ordinary contact returns false so handleContacts does not skip the behavior update.
		return false;
	}

	/**
	 * Moves up to |speed| toward the target along a straight line and reports arrival at the same
	 * pixel. Targets closer than 1 px count as reached without moving.
	 */
	public final boolean moveTowards(int targetX, int targetY, int speed)
	{
		int distance = SpriteBehaviors.approxDistance(targetX - posX, targetY - posY);
		int step;
		
		if((step = java.lang.Math.abs(speed)) > distance)
		{
			step = distance;
		}
		
		// Being less than 1 px away also keeps the pixel divisions below from dividing by zero.
		if(distance >> 8 == 0)
		{
			return true;
		}
		
		if(step == 0)
		{
			if(posX == targetX && posY == targetY)
			{
				return true;
			}
			
			return false;
		}
		
		// Components scale by pixel distances. From the origin to (30 px, 40 px), if
		// approxDistance gives 50 px and speed is 5 px, the steps are 3 px and 4 px.
		int stepX = step * (targetX - posX >> 8) / (distance >> 8);
		int stepY = step * (targetY - posY >> 8) / (distance >> 8);
		
		if(stepX == 0)
		{
			posX = targetX;
		}
		
		if(stepY == 0)
		{
			posY = targetY;
		}
		
		int nextX = stepX + posX;
		int nextY = stepY + posY;
		
		// A step that would cross the target on either axis stops exactly on it.
		boolean wasLeft = posX <= targetX;
		boolean isLeft = nextX <= targetX;
		
		if(wasLeft != isLeft)
		{
			nextX = targetX;
		}
		
		boolean wasAbove = posY <= targetY;
		boolean isAbove = nextY <= targetY;
		
		if(wasAbove != isAbove)
		{
			nextY = targetY;
		}
		
		posX = nextX;
		posY = nextY;
		
		if(nextX >> 8 == targetX >> 8 && nextY >> 8 == targetY >> 8)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Tests this object against the other's box, whose bottom is stretched by the other's vertical
	 * speed. Without velocity, that bottom is replaced by this object's own bottom minus 1 px.
	 */
	public final boolean isCarrying(GameObject other, boolean useVelocity)
	{
		other.storeRect(0);
		
		storeRect(4);
		
		if(useVelocity)
		{
			tmpRect[3] += other.velocityY;
		}
		else
		{
			tmpRect[3] = posY + bounds[3] - (1 << 8);
		}
		
		return SpriteBehaviors.rectsOverlap(tmpRect, 0, tmpRect, 4);
	}

	/**
	 * Swept test: each box is stretched only on the side it moves toward, so fast objects cannot
	 * pass through each other within one step.
	 */
	public final boolean overlapsWith(GameObject other, boolean useVelocity)
	{
		other.storeRect(0);
		
		storeRect(4);
		
		if(useVelocity)
		{
			if(velocityY > 0)
			{
				tmpRect[7] += velocityY;
			}
			else
			{
				tmpRect[5] += velocityY;
			}
			
			if(velocityX > 0)
			{
				tmpRect[6] += velocityX;
			}
			else
			{
				tmpRect[4] += velocityX;
			}
			
			if(other.velocityY > 0)
			{
				tmpRect[3] += other.velocityY;
			}
			else
			{
				tmpRect[1] += other.velocityY;
			}
			
			if(other.velocityX > 0)
			{
				tmpRect[2] += other.velocityX;
			}
			else
			{
				tmpRect[0] += other.velocityX;
			}
		}
		
		return SpriteBehaviors.rectsOverlap(tmpRect, 0, tmpRect, 4);
	}

	/**
	 * Writes an absolute fixed-point box into tmpRect starting at offset. Type 0x2F already holds
	 * absolute bounds.
	 */
	public final void storeRect(int offset)
	{
		if(objectType == 0x2F)
		{
			tmpRect[offset] = bounds[0];
			tmpRect[offset + 1] = bounds[1];
			tmpRect[offset + 2] = bounds[2];
			tmpRect[offset + 3] = bounds[3];
		}
		else
		{
			tmpRect[offset] = posX + bounds[0];
			tmpRect[offset + 1] = posY + bounds[1];
			tmpRect[offset + 2] = posX + bounds[2];
			tmpRect[offset + 3] = posY + bounds[3];
		}
	}

	/**
	 * Rebuilds the collision grid from the tiles around the bounds. Each probe row stores the cell
	 * values it crosses and a summary in column 0. Cells are 16 px, found with GameUi.getCell.
	 */
	public final void updateTileGrid()
	{
		int floorRow = -1;
		int groundRow = -1;
		
		if(tileGrid == null)
		{
			return;
		}
		
		for(int row = 0; row < 3; row++)
		{
			for(int column = 0; column < 8; column++)
			{
				tileGrid[row][column] = 0;
			}
		}
		
		// Empty or inverted bounds leave the grid all zeros, which resolveTiles treats as no
		// contact.
		if(bounds[2] <= bounds[0] || bounds[3] <= bounds[1])
		{
			return;
		}
		
		if((collisionMask & 0x2) != 0)
		{
			if(velocityY > 0)
			{
				floorRow = 1;
			}
		}
		
		if((collisionMask & 0x4) != 0)
		{
			groundRow = 2;
		}
		
		if(floorRow >= 0 || groundRow >= 0)
		{
			int count = 0;
			boolean empty = true;
			int kinds = 0;
			
			int probe = 256;
			
			// The probe row lies 1 px below the feet. An idle, non-falling hero probes 4 px so
			// slight gaps still read as ground.
			if(objectType == 0x30000 && mode == 0 && velocityY == 0)
			{
				probe = 1024;
			}
			
			// Columns run from the left edge's tile to the tile of the right edge plus 15 px. Left
			// 20 px and right 40 px give tiles 1 and 2, a count of 2.
			int tileY = (posY + bounds[3] + probe >> 8) / 0x10;
			
			int firstX = (posX + bounds[0] >> 8) / 0x10;
			int lastX = (posX + bounds[2] + 4096 - 256 >> 8) / 0x10;
			
			// A non-zero width inside one tile still scans that tile.
			if(firstX == lastX)
			{
				if(bounds[0] != bounds[2])
				{
					lastX++;
				}
			}
			
			for(int tileX = firstX; tileX < lastX; tileX++)
			{
				int cell = GameUi.getCell(tileX, tileY);
				
				int slot = ++count;
				
				if(floorRow >= 0)
				{
					tileGrid[floorRow][slot] = (byte)cell;
				}
				
				if(groundRow >= 0)
				{
					tileGrid[groundRow][slot] = (byte)cell;
				}
				
				if(cell != 0)
				{
					empty = false;
					
					if(cell == 1)
					{
						kinds |= 0x10;
					}
					else if(cell == 2)
					{
						kinds |= 0x20;
					}
				}
			}
			
			// The summary packs count and kinds; for example, two cells with one of value 1 give
			// 0x12. It is zero when every cell is empty.
			int summary = kinds | count;
			
			if(empty)
			{
				summary = 0x0;
			}
			
			if(floorRow >= 0)
			{
				tileGrid[floorRow][0] = (byte)summary;
			}
			
			if(groundRow >= 0)
			{
				tileGrid[groundRow][0] = (byte)summary;
			}
		}
		
		// Moving up, row 1 is rebuilt from the row 1 px above the top edge and replaces any floor
		// data. Only cells of value 1 are flagged here.
		if((collisionMask & 0x2) != 0 && velocityY < 0)
		{
			int count = 0;
			boolean empty = true;
			int kinds = 0;
			int tileY = (posY + bounds[1] - 256 >> 8) / 0x10;
			
			int firstX = (posX + bounds[0] >> 8) / 0x10;
			int lastX = (posX + bounds[2] + 4096 - 256 >> 8) / 0x10;
			
			if(firstX == lastX)
			{
				if(bounds[0] != bounds[2])
				{
					lastX++;
				}
			}
			
			for(int tileX = firstX; tileX < lastX; tileX++)
			{
				int cell = GameUi.getCell(tileX, tileY);
				
				tileGrid[1][++count] = (byte)cell;
				
				if(cell != 0)
				{
					empty = false;
					
					if(cell == 1)
					{
						kinds |= 0x10;
					}
				}
			}
			
			int summary = kinds | count;
			
			if(empty)
			{
				summary = 0x0;
			}
			
			tileGrid[1][0] = (byte)summary;
		}
		
		// The side probe uses the column 1 px beyond the leading edge, across the object's height.
		if((collisionMask & 0x1) != 0 && velocityX != 0)
		{
			int count = 0;
			boolean empty = true;
			int kinds = 0;
			int tileX;
			
			if(velocityX > 0)
			{
				tileX = (posX + bounds[2] + 256 >> 8) / 0x10;
			}
			else
			{
				tileX = (posX + bounds[0] - 256 >> 8) / 0x10;
				
				// Integer division truncates toward zero, so -5 px would map to tile 0. Positions
				// left of zero are forced to column -1.
				if(posX + bounds[0] - 256 < 0 && tileX == 0)
				{
					tileX = -1;
				}
			}
			
			int firstY = (posY + bounds[1] >> 8) / 0x10;
			int lastY = (posY + bounds[3] + 4096 - 256 >> 8) / 0x10;
			
			if(firstY == lastY)
			{
				if(bounds[1] != bounds[3])
				{
					lastY++;
				}
			}
			
			for(int tileY = firstY; tileY < lastY; tileY++)
			{
				int cell = GameUi.getCell(tileX, tileY);
				
				tileGrid[0][++count] = (byte)cell;
				
				if(cell != 0)
				{
					empty = false;
					
					if(cell == 1)
					{
						kinds |= 0x10;
					}
				}
			}
			
			int summary = kinds | count;
			
			if(empty)
			{
				summary = 0x0;
			}
			
			tileGrid[0][0] = (byte)summary;
		}
	}

	/**
	 * Off a path, speed is signed by facing: 512 ahead gives +512 facing right and -512 when
	 * mirrored, and ahead false flips it. On a path the unsigned value goes to pathSpeed.
	 */
	public final void setSpeed(int speed, boolean ahead)
	{
		if(pathIndex < 0)
		{
			velocityX = speed;
			
			if(ahead && (attributes & 0x00000001) != 0 || !ahead && (attributes & 0x00000001) == 0)
			{
				velocityX = -speed;
			}
		}
		else
		{
			pathSpeed = speed;
		}
	}

	/**
	 * Inverse of setSpeed: the path speed is negated when travelling backwards along the path.
	 */
	public final int getSpeed()
	{
		if(pathIndex < 0)
		{
			return velocityX;
		}
		
		if(forward)
		{
			return pathSpeed;
		}
		
		return -pathSpeed;
	}

	/**
	 * True when the other is strictly ahead of this object's facing. Equal x is never in front.
	 */
	public final boolean isOnFacingSide(GameObject other)
	{
		if((attributes & 0x00000001) != 0 && other.posX < posX || (attributes & 0x00000001) == 0 && other.posX > posX)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Only 1 clears the path; any other value leaves it unchanged.
	 */
	public final void clearPathIndex(int value)
	{
		if(value == 1)
		{
			pathIndex = -1;
		}
	}

	/**
	 * With no speed, reports whether the segment runs the same x direction as segment 0, flipped
	 * when not facing right. Otherwise tmpRect[0] gets the path speed matching the velocity, and
	 * the result tells whether the velocity heads toward the segment's end.
	 */
	public final boolean stepPath(int path, int segment, int speedX, int speedY, boolean facingRight)
	{
		if(speedX == 0 && speedY == 0)
		{
			SpriteBehaviors.loadSegment(path, 0);
			
			boolean firstRising = pathX1 < pathX2;
			
			SpriteBehaviors.loadSegment(path, segment);
			
			boolean sameDirection = firstRising == pathX1 < pathX2;
			
			if(!facingRight)
			{
				sameDirection = !sameDirection;
			}
			
			return sameDirection;
		}
		
		SpriteBehaviors.loadSegment(path, segment);
		
		int startX = pathX1;
		int startY = pathY1;
		
		// Probes 8 px (2048) along the segment from its start to get a direction vector.
		computePathPoint(startX, startY, 2048, path, segment, true);
		
		int deltaX = tmpRect[0] - startX;
		int deltaY = tmpRect[1] - startY;
		
		tmpRect[0] = 0;
		
		if(deltaX == 0 && deltaY == 0)
		{
			return true;
		}
		
		if(deltaX != 0)
		{
			// The velocity is scaled by probe length over probe delta. On a 45 degree slope the
			// delta is 1448, so speedX 1024 gives 1448.
			tmpRect[0] = 2048 * speedX / deltaX;
		}
		else
		{
			tmpRect[0] = 2048 * speedY / deltaY;
		}
		
		tmpRect[0] = java.lang.Math.abs(tmpRect[0]);
		
		if(speedX > 0)
		{
			return deltaX > 0;
		}
		
		if(speedX < 0)
		{
			return deltaX < 0;
		}
		
		if(speedY > 0)
		{
			return deltaY > 0;
		}
		
		if(speedY < 0)
		{
			return deltaY < 0;
		}
		
		return true;
	}

	/**
	 * Builds a vector of length speed whose components swap the segment's spans, signed by
	 * collision mode for diagonals and by segment flag bit 0x8000 for straight segments. The result
	 * is left in tmpRect[0..1].
	 */
	public static void computePathNormal(int speed, int path, int segment)
	{
		SpriteBehaviors.loadSegment(path, segment);
		
		int spanX = java.lang.Math.abs(pathX1 - pathX2);
		int spanY = java.lang.Math.abs(pathY1 - pathY2);
		
		int length = SpriteBehaviors.approxDistance(spanX, spanY);
		int stepX = speed * spanY / length;
		int stepY = speed * spanX / length;
		
		if(spanX != 0 && spanY != 0)
		{
			switch(SpriteBehaviors.getCollisionMode(path, segment))
			{
				case 1:
				{
					stepY = -stepY;
					
					break;
				}
				case 2:
				{
					stepX = -stepX;
					stepY = -stepY;
					
					break;
				}
				case 3:
				{
					stepX = -stepX;
					
					break;
				}
			}
		}
		else
		{
			if(spanX == 0)
			{
				stepX = speed;
			}
			else
			{
				stepY = speed;
			}
			
			// Straight segments take their sign only from bit 0x8000 of the segment's flags.
			if((SpriteBehaviors.getSegmentFlags(path, segment) & 0x8000) == 0)
			{
				stepX = -stepX;
				stepY = -stepY;
			}
		}
		
		tmpRect[0] = stepX;
		tmpRect[1] = stepY;
	}

	/**
	 * Finds the point distance ahead of or behind (x, y) along the loaded segment and writes it to
	 * tmpRect[0..1]. Straight segments also snap the other axis onto the line.
	 */
	public static void computePathPoint(int x, int y, int distance, int path, int segment, boolean ahead)
	{
		int pointX = 0;
		int pointY = 0;
		
		SpriteBehaviors.loadSegment(path, segment);
		
		if(pathX1 == pathX2)
		{
			pointX = pathX1;
			
			if(pathY1 > pathY2)
			{
				pointY = y + (ahead ? -distance : distance);
			}
			else
			{
				pointY = y + (ahead ? distance : -distance);
			}
		}
		else if(pathY1 == pathY2)
		{
			pointY = pathY1;
			
			if(pathX1 < pathX2)
			{
				pointX = x + (ahead ? distance : -distance);
			}
			else
			{
				pointX = x + (ahead ? -distance : distance);
			}
		}
		else
		{
			// Offsets scale by span over length: spans of 3000 and 4000 with length 5000 and
			// distance 2048 give 1228 and 1638 after truncation.
			int length = SpriteBehaviors.getSegmentLength(path, segment);
			
			int offsetX = java.lang.Math.abs(distance * (pathX1 - pathX2) / length);
			int offsetY = java.lang.Math.abs(distance * (pathY1 - pathY2) / length);
			
			switch(SpriteBehaviors.getCollisionMode(path, segment))
			{
				case 1:
				case 3:
				{
					if(pathX1 < pathX2)
					{
						if(!ahead)
						{
							offsetX = -offsetX;
							offsetY = -offsetY;
						}
					}
					else
					{
						if(ahead)
						{
							offsetX = -offsetX;
							offsetY = -offsetY;
						}
					}
					
					break;
				}
				case 2:
				case 4:
				{
					if(pathX1 < pathX2)
					{
						if(ahead)
						{
							offsetY = -offsetY;
						}
						else
						{
							offsetX = -offsetX;
						}
					}
					else
					{
						if(!ahead)
						{
							offsetY = -offsetY;
						}
						else
						{
							offsetX = -offsetX;
						}
					}
					
					break;
				}
			}
			
			pointX = x + offsetX;
			pointY = y + offsetY;
		}
		
		tmpRect[0] = pointX;
		tmpRect[1] = pointY;
	}

	/**
	 * When (x, y) has left the segment, steps to the next or previous segment, wrapping only if
	 * asked. On success it writes the new segment to tmpRect[0] and its entry point (start when
	 * ahead, end when backward) to tmpRect[1..2].
	 */
	public static boolean advancePathNode(int x, int y, int path, int segment, boolean ahead, boolean wrap)
	{
		if(SpriteBehaviors.isInSegmentBox(x, y, path, segment))
		{
			return false;
		}
		
		segment = ahead ? segment + 1 : segment - 1;
		
		if(segment < 0 || segment >= SpriteBehaviors.getSegmentCount(path))
		{
			if(!wrap)
			{
				return false;
			}
			
			segment = segment < 0 ? SpriteBehaviors.getSegmentCount(path) - 1 : 0;
		}
		
		SpriteBehaviors.loadSegment(path, segment);
		
		tmpRect[0] = segment;
		
		if(ahead)
		{
			tmpRect[1] = pathX1;
			tmpRect[2] = pathY1;
		}
		else
		{
			tmpRect[1] = pathX2;
			tmpRect[2] = pathY2;
		}
		
		return true;
	}

	/**
	 * Converts a distance across the joint into the next segment by the overlap of the two segment
	 * directions, in pixels. A straight continuation keeps the distance, and a right-angle turn
	 * gives 0. At either end of the path the distance comes back unchanged.
	 */
	public static int computeJointSpeed(int path, int segment, int distance, boolean ahead)
	{
		SpriteBehaviors.loadSegment(path, segment);
		
		int startX;
		int endX;
		int startY;
		int endY;
		
		if(ahead)
		{
			startX = pathX1 >> 8;
			endX = pathX2 >> 8;
			startY = pathY1 >> 8;
			endY = pathY2 >> 8;
		}
		else
		{
			startX = pathX2 >> 8;
			endX = pathX1 >> 8;
			startY = pathY2 >> 8;
			endY = pathY1 >> 8;
		}
		
		int currentLength = SpriteBehaviors.getSegmentLength(path, segment) >> 8;
		
		if(ahead)
		{
			segment++;
		}
		else
		{
			segment--;
		}
		
		if(segment >= 0 && segment < SpriteBehaviors.getSegmentCount(path))
		{
			SpriteBehaviors.loadSegment(path, segment);
			
			int nextStartX;
			int nextEndX;
			int nextStartY;
			int nextEndY;
			
			if(ahead)
			{
				nextStartX = pathX1 >> 8;
				nextEndX = pathX2 >> 8;
				nextStartY = pathY1 >> 8;
				nextEndY = pathY2 >> 8;
			}
			else
			{
				nextStartX = pathX2 >> 8;
				nextEndX = pathX1 >> 8;
				nextStartY = pathY2 >> 8;
				nextEndY = pathY1 >> 8;
			}
			
			int nextLength = SpriteBehaviors.getSegmentLength(path, segment) >> 8;
			
			int spanX = endX - startX;
			int spanY = endY - startY;
			int nextFromX = nextStartX - startX;
			int nextToX = nextEndX - startX;
			int nextFromY = nextStartY - startY;
			int nextToY = nextEndY - startY;
			
			int flippedSpanY = -spanY;
			int flippedFromY = -nextFromY;
			int flippedToY = -nextToY;
			
			if(spanX < 0)
			{
				spanX = -spanX;
				nextFromX = -nextFromX;
				nextToX = -nextToX;
			}
			
			if(flippedSpanY < 0)
			{
				flippedSpanY = -flippedSpanY;
				flippedFromY = -flippedFromY;
				flippedToY = -flippedToY;
			}
			
			int sign = 1;
			
			if(nextToX < nextFromX)
			{
				sign = -1;
			}
			
			int absSpanX = java.lang.Math.abs(spanX);
			int absSpanY = java.lang.Math.abs(flippedSpanY);
			int absNextX = java.lang.Math.abs(nextToX - nextFromX);
			int absNextY = java.lang.Math.abs(flippedToY - flippedFromY);
			
			// With lengths equal to the spans, (0,0)-(10,0) followed by (10,0)-(20,0) gives
			// distance*100/100, the full distance.
			return java.lang.Math.abs(distance * absSpanX * absNextX / (currentLength * nextLength) + sign * (distance * absSpanY * absNextY) / (currentLength * nextLength));
		}
		
		return distance;
	}

	/**
	 * Attaches at whichever end of the path is nearer: segment 0 heading forward, or the last
	 * segment heading backward.
	 */
	public final void attachToPath(int path)
	{
		int segmentCount = SpriteBehaviors.getSegmentCount(path);
		
		pathIndex = (short)path;
		
		SpriteBehaviors.loadSegment(path, 0);
		
		int startDistance = SpriteBehaviors.approxDistance(posX - pathX1 >> 8, posY - pathY1 >> 8);
		
		pathSegment = 0;
		forward = true;
		anchorX = pathX1;
		anchorY = pathY1;
		
		SpriteBehaviors.loadSegment(path, segmentCount - 1);
		
		if(startDistance > SpriteBehaviors.approxDistance(posX - pathX2 >> 8, posY - pathY2 >> 8))
		{
			pathSegment = (short)(segmentCount - 1);
			forward = false;
			anchorX = pathX2;
			anchorY = pathY2;
		}
	}

	/**
	 * Probes 2 px along the path in the current direction and flips the direction when that point
	 * lies above posY, so the result never points uphill.
	 */
	public final boolean getDownhillDirection(int path, int segment)
	{
		boolean direction = forward;
		
		moveAlongPath(posX, posY, 1 << 9, path, segment, direction, true, false);
		
		if(tmpRect[2] < posY)
		{
			direction = !direction;
		}
		
		return direction;
	}

	/**
	 * Moves distance along the path from (x, y). tmpRect[0] gets the segment and tmpRect[1..2] the
	 * new point. If the point leaves the segment, the next segment is tried. If that fails and
	 * reattach is set, the object snaps to the nearest path end and false is returned.
	 */
	public final boolean moveAlongPath(int x, int y, int distance, int path, int segment, boolean ahead, boolean reattach, boolean wrap)
	{
		if(path >= 0 && segment >= 0)
		{
			tmpRect[0] = segment;
			tmpRect[1] = x;
			tmpRect[2] = y;
			
			if(!SpriteBehaviors.isInSegmentBox(x, y, path, segment))
			{
				return false;
			}
			
			computePathPoint(x, y, distance, path, segment, ahead);
			
			tmpRect[2] = tmpRect[1];
			tmpRect[1] = tmpRect[0];
			tmpRect[0] = pathSegment;
			
			// The membership test uses the pathSegment field, which can differ from the segment
			// argument.
			if(!SpriteBehaviors.isInSegmentBox(tmpRect[1], tmpRect[2], path, tmpRect[0]))
			{
				if(advancePathNode(tmpRect[1], tmpRect[2], path, segment, ahead, wrap))
				{
					return true;
				}
				
				// After reattaching, tmpRect holds the new anchor, not the requested point.
				if(reattach)
				{
					attachToPath(path);
					
					tmpRect[0] = pathSegment;
					tmpRect[1] = anchorX;
					tmpRect[2] = anchorY;
					
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}

	/**
	 * Steps the beam state machine once per call. params[20] is the phase, params[29] the sweep
	 * direction and params[25] the pattern. Beams move 10 px sideways or 6 px down per call, the
	 * floor line is 178 px below the arena top, and the final phase sets mode 5.
	 */
	public final void advanceBeams()
	{
		GameObject arena = GameCanvas.heldObject;
		
		if(params[25] == 0)
		{
			switch(params[20])
			{
				case 1:
				{
					params[17] += 6;
					
					// Phase 1 ends only when the beam y lands exactly on the floor line.
					if(params[17] == (arena.bounds[1] >> 8) + 178)
					{
						params[20] = 2;
					}
					
					break;
				}
				case 2:
				{
					if(params[29] == 0)
					{
						params[16] += 10;
						
						if(params[16] >= (arena.bounds[0] >> 8) + arena.params[5] * 3 / 4)
						{
							mode = 5;
						}
					}
					else
					{
						params[16] -= 10;
						
						if(params[16] <= (arena.bounds[0] >> 8) + arena.params[5] / 4)
						{
							mode = 5;
						}
					}
					
					break;
				}
			}
		}
		else if(params[25] == 1)
		{
			// Pattern 1 sweeps to near an arena edge, drops to the floor, runs to the centre, then
			// starts a second beam (params[18..19]) at the far side 48 px above the floor.
			switch(params[20])
			{
				case 1:
				{
					if(params[29] == 0)
					{
						params[16] += 10;
						
						if(params[16] >= (arena.bounds[0] >> 8) + 48)
						{
							params[20] = 2;
						}
					}
					else if(params[29] == 1)
					{
						params[16] -= 10;
						
						if(params[16] <= (arena.bounds[2] >> 8) - 42)
						{
							params[20] = 2;
						}
					}
					
					break;
				}
				case 2:
				{
					params[17] += 6;
					
					if(params[17] >= (arena.bounds[1] >> 8) + 178)
					{
						params[20] = 3;
					}
					
					break;
				}
				case 3:
				{
					if(params[29] == 0)
					{
						params[16] += 10;
						
						if(params[16] >= (arena.bounds[0] + arena.bounds[2] >> 8) / 2)
						{
							// The second beam is placed at the arena's right or left edge
							// depending on sweep direction.
							params[20] = 4;
							
							params[18] = arena.bounds[2] >> 8;
							params[19] = (arena.bounds[1] >> 8) + 178 - 48;
						}
					}
					else if(params[29] == 1)
					{
						params[16] -= 10;
						
						if(params[16] <= (arena.bounds[0] + arena.bounds[2] >> 8) / 2)
						{
							params[20] = 4;
							
							params[18] = arena.bounds[0] >> 8;
							params[19] = (arena.bounds[1] >> 8) + 178 - 48;
						}
					}
					
					break;
				}
				case 4:
				{
					if(params[29] == 0)
					{
						params[18] -= 10;
						
						if(params[18] <= (arena.bounds[2] >> 8) - 48)
						{
							params[20] = 5;
						}
						
						// The first beam keeps moving up to 20 px past the centre and is then set
						// to -1, which draw() treats as hidden. It stays -1 from then on.
						if(params[16] <= (arena.bounds[0] + arena.bounds[2] >> 8) / 2 + 20)
						{
							if(params[16] != -1)
							{
								params[16] += 10;
							}
						}
						else
						{
							params[16] = -1;
						}
					}
					else if(params[29] == 1)
					{
						params[18] += 10;
						
						if(params[18] >= (arena.bounds[0] >> 8) + 42)
						{
							params[20] = 5;
						}
						
						if(params[16] >= (arena.bounds[0] + arena.bounds[2] >> 8) / 2 - 20)
						{
							if(params[16] != -1)
							{
								params[16] -= 10;
							}
						}
						else
						{
							params[16] = -1;
						}
					}
					
					break;
				}
				case 5:
				{
					params[19] += 6;
					
					if(params[19] >= (arena.bounds[1] >> 8) + 178)
					{
						params[20] = 6;
					}
					
					break;
				}
				case 6:
				{
					if(params[29] == 0)
					{
						params[18] -= 10;
						
						if(params[18] <= (arena.bounds[0] + arena.bounds[2] >> 8) / 2 - 48)
						{
							mode = 5;
						}
					}
					else if(params[29] == 1)
					{
						params[18] += 10;
						
						if(params[18] >= (arena.bounds[0] + arena.bounds[2] >> 8) / 2 + 42)
						{
							mode = 5;
						}
					}
					
					break;
				}
			}
		}
	}

	/**
	 * Spawns three type 0x3A objects above the screen top at the x of each three-slot position,
	 * with params {18, index}, and stores them in items.
	 */
	public static void spawnDrops()
	{
		items = new GameObject[3];
		
		for(int index = 0; index < 3; index++)
		{
			short[] spawnParams = new short[2];
			
			spawnParams[0] = 18;
			spawnParams[1] = (short)index;
			
			GameObject spawned = SpriteBehaviors.spawnEntityAt(0x3A, 0x1E, slotPositions[index * 3] >> 8, -10, spawnParams);
			
			spawned.collisionMask = 4;
			spawned.markActive();
			spawned.attributes |= 0x40000000;
			
			items[index] = spawned;
		}
	}

	/**
	 * Spawns two type 0x3B objects at the stage object's x, with params 13 and 14, and stores them
	 * in items.
	 */
	public static void spawnPair()
	{
		items = new GameObject[2];
		
		for(int index = 0; index < 2; index++)
		{
			short[] spawnParams = new short[2];
			
			spawnParams[0] = (short)(13 + index);
			spawnParams[1] = (short)index;
			
			GameObject spawned = SpriteBehaviors.spawnEntityAt(0x3B, 0x1E, stageObject.posX >> 8, 0xE1, spawnParams);
			
			spawned.markActive();
			spawned.attributes |= 0x00800000;
			spawned.attributes |= 0x40000000;
			
			items[index] = spawned;
		}
	}

	/**
	 * Creates the shared marker only once; later calls do nothing while it exists. onInteract for
	 * 0x37 uses it.
	 */
	public final void spawnMarker()
	{
		if(marker != null)
		{
			return;
		}
		
		short[] spawnParams = new short[2];
		
		spawnParams[0] = 15;
		spawnParams[1] = -1;
		
		GameObject spawned = SpriteBehaviors.spawnEntityAt(0x3C, 0x1E, 0, 0, spawnParams);
		
		spawned.markActive();
		spawned.attributes |= 0x00800000;
		spawned.attributes |= 0x40000000;
		
		drawOrder = 0x13;
		marker = spawned;
	}

	/**
	 * Spawns a 0x10007 object at the hero with params {0, value, 10}. Setting params[5] to 1 keeps
	 * draw() from drawing its sprite.
	 */
	static void spawnPopup(short value)
	{
		short[] spawnParams = new short[3];
		
		spawnParams[0] = 0;
		spawnParams[1] = value;
		spawnParams[2] = 10;
		
		GameObject popup = SpriteBehaviors.spawnEntityAt(0x10007, 6, hero.posX >> 8, hero.posY >> 8, spawnParams);
		
		if(popup == null)
		{
			return;
		}
		
		popup.screenX = hero.screenX;
		popup.screenY = hero.screenY - 35;
		// Velocity is a quarter of the distance from screen point (10, 55): screenX 90 gives
		// (90-10)>>2 = 20.
		popup.velocityX = popup.screenX - 10 >> 2;
		popup.velocityY = popup.screenY - 55 >> 2;
		popup.params[5] = 1;
		
		popup.markActive();
	}

	boolean isDead()
	{
		if(health <= 0)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * params[2] is an edge mask: bit 1 keeps the object 24 px right of camMinX, bit 4 keeps it
	 * 24 px left of the screen's right edge, and either clamp stops horizontal motion.
	 */
	public final void clampToLevel(GameObject object)
	{
		int edges;
		
		if(((edges = params[2]) & 0x00000001) != 0 && object.posX < (GameCanvas.camMinX << 8) + 6144)
		{
			object.posX = (GameCanvas.camMinX << 8) + 6144;
			object.velocityX = 0;
		}
		
		if((edges & 0x00000004) != 0 && object.posX > (GameCanvas.camMaxX + GameCanvas.getScreenWidth() << 8) - 6144)
		{
			object.posX = (GameCanvas.camMaxX + GameCanvas.getScreenWidth() << 8) - 6144;
			object.velocityX = 0;
		}
	}

	/**
	 * Spawns an object with no level params, adds attribute bits 0xC0000000 and the caller's bits,
	 * and starts the animation with option 0x80.
	 */
	public static GameObject createObject(int type, int spriteIndex, int animation, int x, int y, int layer, int extraAttributes)
	{
		GameObject created = SpriteBehaviors.spawnEntityAt(type, spriteIndex, x, y, null);
		
		if(created == null)
		{
			return null;
		}
		
		created.drawOrder = (byte)layer;
		created.attributes |= 0xC0000000 | extraAttributes;
		
		created.setState(animation, 0x80);
		
		return created;
	}

	/**
	 * Adds params[0..1] to the position each call as a fixed-point velocity and refreshes bounds.
	 * It does nothing when both are zero.
	 */
	public final void applyOffset()
	{
		if(params != null && (params[0] != 0 || params[1] != 0))
		{
			posX += params[0];
			posY += params[1];
			
			computeBounds();
		}
	}

	/**
	 * Picks a hero frame in animation 81 from the angle in params[6], centred on the middle frame
	 * and mirrored by params[9]. With 9 frames and params[6] = 4550: 4550/2275 = 2, plus 4 gives
	 * 6, or 3 when mirrored. The frame is clamped to the animation.
	 */
	final void updateSwingFrame()
	{
		int frameTotal = hero.sprite.getAnimationLength(81);
		
		int frame = params[6] / 2275 + frameTotal / 2;
		
		if(params[9] == 0)
		{
			hero.setFacing(false);
		}
		else
		{
			hero.setFacing(true);
			
			frame = frameTotal - frame;
		}
		
		if(frame < 0)
		{
			frame = 0;
		}
		else if(frame >= frameTotal)
		{
			frame = frameTotal - 1;
		}
		
		hero.setState(81, 0);
		hero.setFrame(frame);
	}

	/**
	 * Draws a chain: the head animation params[0] at the object, then params[3]-1 links 9 px
	 * (2304) apart along angle params[6], bent by a sine term per link. params[4] selects the
	 * palette.
	 */
	public final void drawChain(Graphics graphics)
	{
		int drawX = (posX >> 8) - (GameCanvas.camX - GameCanvas.clipX);
		int drawY = (posY >> 8) - (GameCanvas.camY - GameCanvas.clipY);
		
		int angle = params[6];
		
		int stepX = 2304 * GameCanvas.cosAngle(angle >> 8) >> 8;
		int stepY = 2304 * GameCanvas.sinAngle(angle >> 8) >> 8;
		
		int links = params[3] - 1;
		int linkX = drawX << 8;
		int originY = drawY << 8;
		
		sprite.setPalette(params[4]);
		
		// Outside GameCanvas.state 13 the head uses frame 1 modulo its length instead of cycling.
		sprite.paintFrame(graphics, params[0], (GameCanvas.state != 13 ? 1 : GameCanvas.frameCount) % sprite.getAnimationLength(params[0]), drawX, drawY, attributes, 0, 0);
		
		int linkY = originY + 2304;
		
		for(int link = 1; link <= links; link++)
		{
			sprite.paintFrame(graphics, 1, 0, linkX >> 8, linkY >> 8, 0, 0, 0);
			
			linkX = linkX + stepX - (stepX * GameCanvas.sinAngle((link - 1) * GameCanvas.halfTurn / links) >> 10);
			
			linkY = linkY + stepY + (stepY * GameCanvas.sinAngle((link - 1) * GameCanvas.halfTurn / links) >> 10);
		}
	}

	/**
	 * Puts the object at link params[7] along the current angle, with links 9 px apart. It does
	 * nothing while toggle 0 is set.
	 */
	public final void positionRelativeTo(GameObject object)
	{
		if(GameUi.isToggled(0))
		{
			return;
		}
		
		int length = params[7] * 2304;
		int angle = params[6] >> 8;
		int offsetX = length * GameCanvas.cosAngle(angle) >> 8;
		int offsetY = length * GameCanvas.sinAngle(angle) >> 8;
		
		object.posX = posX + offsetX;
		object.posY = posY + offsetY;
	}

	/**
	 * Returns an even link index for an object touching the rope, or -1. Objects above the pivot,
	 * beyond the rope reach sideways, or more than the reach plus 40 px below are rejected before
	 * any box test.
	 */
	public final int findAttachIndex(GameObject object)
	{
		if(object.posY < posY)
		{
			return -1;
		}
		
		int reach = 2304 * params[3];
		
		if(object.posX > posX + reach)
		{
			return -1;
		}
		
		if(object.posX < posX - reach)
		{
			return -1;
		}
		
		if(object.posY > posY + reach + 10240)
		{
			return -1;
		}
		
		// The object's probe becomes a 16 px strip on the side this object faces.
		object.storeRect(0);
		
		if((attributes & 0x00000001) != 0)
		{
			tmpRect[0] = object.posX - 4096;
			tmpRect[2] = object.posX;
		}
		else
		{
			tmpRect[0] = object.posX;
			tmpRect[2] = object.posX + 4096;
		}
		
		int length = 2304 * params[7];
		int angle = params[6] >> 8;
		int offsetX = length * GameCanvas.cosAngle(angle) >> 8;
		int offsetY = length * GameCanvas.sinAngle(angle) >> 8;
		
		// This object's bounds are overwritten with the rope's swept area, so they must be
		// recomputed before any other use.
		if(offsetX > 0)
		{
			bounds[0] = posX - 1024;
			bounds[2] = posX + offsetX + 1024;
		}
		else
		{
			bounds[0] = posX + offsetX - 1024;
			bounds[2] = posX + 1024;
		}
		
		bounds[1] = posY;
		bounds[3] = posY + offsetY + reach - length;
		
		if(!rectsIntersect(tmpRect, bounds))
		{
			return -1;
		}
		
		int linkHeight = 2304 * GameCanvas.sinAngle(angle) >> 8;
		int index;
		
		// Index is the vertical distance over the per-link height, clamped to [0, params[3]-2] and
		// rounded down to even. For example, 50 px below with a 9 px link gives 5, and 5 & 0xFFFE
		// gives 4.
		if((index = (object.posY - posY) / linkHeight) < 0)
		{
			index = 0;
		}
		
		if(index > params[3] - 2)
		{
			index = params[3] - 2;
		}
		
		if(index < 0)
		{
			return -1;
		}
		
		return index & 0xFFFE;
	}

	/**
	 * Copies values into an 11-slot array. drawOrder comes from values[2], and params[7] is set
	 * to one less than the link count in params[3], which positionRelativeTo uses.
	 */
	final void loadParams(int[] values)
	{
		params = new int[11];
		
		for(int index = 0; index < values.length; index++)
		{
			params[index] = values[index];
		}
		
		drawOrder = (byte)values[2];
		
		params[9] = values[5];
		params[7] = params[3] - 1;
	}

	/**
	 * Draws the hook, then two filled triangles from a point on the hero to corners around the
	 * hook. Table rows are picked by direction (capped at 6, or 7 during hook animation 10)
	 * and mirrored by side.
	 */
	final void drawHook()
	{
		int drawX = (hook.posX >> 8) - (GameData.layerCameraX(1) - GameCanvas.clipX);
		int drawY = (hook.posY >> 8) - (GameData.layerCameraY(1) - GameCanvas.clipY);
		
		hook.drawAt(drawX, drawY);
		
		int direction;
		
		// The angle is built from absolute distances, so the direction index does not depend on
		// which side the hero is on.
		if((direction = SpriteBehaviors.directionIndex(GameCanvas.atan2Angle(Math.abs(hero.posX - hook.posX), Math.abs(hook.posY - hero.posY)))) > 6)
		{
			direction = 6;
		}
		
		int side = hero.posX < hook.posX ? 1 : -1;
		
		if(hook.getAnimation() == 10)
		{
			direction = 7;
			side = (hero.attributes & 0x00000001) == 0 ? 1 : -1;
		}
		
		// The anchor sits one hero width in front and one hero height above screenY, and it is
		// mirrored by this object's attribute bit 0.
		int anchorScreenX = hero.screenX + (hero.bounds[2] - hero.bounds[0] >> 8);
		
		if((attributes & 0x00000001) != 0)
		{
			anchorScreenX = hero.screenX - (hero.bounds[2] - hero.bounds[0] >> 8);
		}
		
		int anchorScreenY = hero.screenY - (hero.bounds[3] - hero.bounds[1] >> 8);
		
		GameCanvas.gfx.setColor(1613039);
		
		GameCanvas.fillTriangle(anchorScreenX + side * hookOffsets[direction][0], anchorScreenY + hookOffsets[direction][1], hook.screenX + side * hookLineA[direction * 2][0], hook.screenY + hookLineA[direction * 2][1],
				hook.screenX + side * hookLineA[direction * 2 + 1][0], hook.screenY + hookLineA[direction * 2 + 1][1]);
		
		GameCanvas.gfx.setColor(8421504);
		
		GameCanvas.fillTriangle(anchorScreenX + side * hookOffsets[direction][0], anchorScreenY + hookOffsets[direction][1], hook.screenX + side * hookLineB[direction * 2][0], hook.screenY + hookLineB[direction * 2][1],
				hook.screenX + side * hookLineB[direction * 2 + 1][0], hook.screenY + hookLineB[direction * 2 + 1][1]);
	}

	/**
	 * Draws the hub's two-digit counter panel. It waits 31 calls, then slides up 2 px per call
	 * until it stops at y 30. It also draws a second icon when params[15] is 1.
	 */
	final void drawCounter()
	{
		// params[10] counts up to 31 before the panel starts to move.
		if(params[10] <= 30)
		{
			params[10]++;
		}
		else
		{
			params[9] -= 2;
			
			if(params[8] >= 88)
			{
				params[8] = 88;
			}
			
			if(params[9] <= 30)
			{
				params[9] = 30;
			}
		}
		
		if(sprite != null)
		{
			sprite.paintFrame(GameCanvas.gfx, 2, 0, params[8], params[9], 0, 0, 0);
		}
		
		// Digits draw as animations 12 plus digit, so the count must stay within 0-99. For 47,
		// animation 19 draws on the right and 16 on the left.
		int ones = params[7] % 10;
		int tens = params[7] / 10;
		
		if(GameCanvas.sprites[22] != null)
		{
			GameCanvas.sprites[22].paintFrame(GameCanvas.gfx, 12 + ones, 0, params[8] + 9, params[9] + 13, 0, 0, 0);
			GameCanvas.sprites[22].paintFrame(GameCanvas.gfx, 12 + tens, 0, params[8] - 9, params[9] + 13, 0, 0, 0);
		}
		
		// The icon drops 2 px per call to y 100 and swaps frames every three calls in a six-call
		// cycle. At y 100 it is drawn a quarter of the way toward the hero's screen x, and that
		// shift is not stored.
		if(params[15] == 1)
		{
			params[13] += 2;
			
			if(params[13] >= 100)
			{
				params[13] = 100;
			}
			
			int blinkFrame = 0;
			
			if(params[14] > 2)
			{
				blinkFrame = 1;
			}
			
			int shiftX = 0;
			
			if(params[13] >= 100)
			{
				shiftX = hero.screenX - params[12] >> 2;
			}
			
			sprite.paintFrame(GameCanvas.gfx, 3, blinkFrame, params[12] + shiftX, params[13], 0, 0, 0);
			
			params[14]++;
			
			if(params[14] >= 6)
			{
				params[14] = 0;
			}
		}
	}

	/**
	 * Reacts to an interaction of a given kind. Kind 0 comes from collisions, 1 from a 0x1000B
	 * attacker, 2 from checkHeroAttack, 3 from 0x31 objects and 4 from 0x32 objects. Only the 0x2F and
	 * 0x10003 cases fall through to the shared emitEffect at the end.
	 */
	void onInteract(GameObject source, int kind)
	{
		switch(objectType)
		{
			// params[12] counts remaining hits: above zero the mode becomes 16, and at zero it
			// becomes 2.
			case 0x2F:
			{
				params[12]--;
				
				if(params[12] >= 1)
				{
					mode = 16;
					
					break;
				}
				
				mode = 2;
				params[12] = 0;
				
				break;
			}
			// While the hero plays animation 6, it is bounced and params[1] loses a hit. In mode
			// 30 only a downward hero is flipped. Otherwise, a hero sticking out past the marker's
			// sides bounces sideways, and one inside bounces vertically.
			case 0x37:
			{
				if(hero.getAnimation() == 6)
				{
					if(mode == 30)
					{
						if(hero.velocityY > 0)
						{
							hero.velocityY = -hero.velocityY;
						}
					}
					else if(hero.posX + hero.bounds[0] < marker.posX + marker.bounds[0] || hero.posX + hero.bounds[2] > marker.posX + marker.bounds[2])
					{
						hero.velocityX = -hero.velocityX;
					}
					else
					{
						hero.velocityY = -hero.velocityY;
					}
					
					params[1]--;
				}
				
				// The marker shows animation 19 while more than 3 hits remain, and 39 after that.
				int markerAnimation = params[1] > 3 ? 19 : 39;
				
				if(mode == 30)
				{
					setState(32, 0x80);
					
					return;
				}
				
				marker.setState(markerAnimation, 0x80);
				
				return;
			}
			case 0x38:
			{
				return;
			}
			// Kinds 0 and 1 advance the animation to params[1]+1 and clear stateFlags bit 0x40000,
			// so checkInteractions stops matching this object. Every kind shakes the screen.
			case 0x10002:
			{
				if(kind != 1 && kind != 0)
				{
					GameLogic.startShake(3, 3, 7);
				}
				else
				{
					setState(params[1] + 1, 0x80);
					
					GameLogic.startShake(3, 3, 7);
					
					stateFlags &= 0xFFFBFFFF;
				}
				
				emitEffect(kind);
				
				return;
			}
			// A downward hero in animation 6 is bounced up, params[1] loses a hit, and animation
			// 12 plays.
			case 0x10003:
			{
				if(hero.getAnimation() == 6 && hero.velocityY > 0)
				{
					hero.velocityY = -hero.velocityY;
				}
				
				params[1]--;
				
				setState(12, 0x80);
				
				break;
			}
			case 0x10006:
			{
				// Ignores hits in modes 16, 32 and 256 and during animation 72. Otherwise one of
				// three branches runs: stun or knock on kind 0 or 4, a combo response on kind 2,
				// or a knockback for other hits.
				if(mode != 16 && mode != 32 && mode != 256 && getAnimation() != 72)
				{
					// Kind 4, or kind 0 while params[21] <= 0 and the hero is outside the
					// isPlayerAirborne animations, resets params[18].
					if(kind == 0 && !isPlayerAirborne() && params[21] <= 0 || kind == 4)
					{
						params[18] = 0;
						
						if(source.objectType == 0x30000 && source.getAnimation() == 6 || kind == 4)
						{
							velocityX = 0;
							velocityY = 0;
							
							setState(params[12], 0x86);
						}
						else
						{
							// The knock speed is 96 percent of the source's speed by integer
							// steps: 1000 becomes 1200, then 960.
							velocityX = source.velocityX * 6 / 5 * 8 / 10;
							velocityY = 0x500;
							
							setState(params[14], 6);
						}
					}
					else if(kind != 1 && !isPlayerAirborne() && params[8] != 33)
					{
						// Only kind 2 reaches this block. The object turns to face against the
						// hero's current mirroring.
						if(kind == 2)
						{
							setFacing((hero.attributes & 0x00000001) == 0);
							
							// Without mask bit 0x80, or with params[18] below 1, hero animations
							// 226-229 map to reactions 9-12. Each new reaction spends one
							// params[18], and 232 clears the counter.
							if((collisionMask & 0x80) == 0 || params[18] < 1)
							{
								if(params[18] >= 1)
								{
									if(hero.getAnimation() == 226)
									{
										if(getAnimation() != 9)
										{
											setState(9, 0x82);
											
											params[18]--;
										}
									}
									else if(hero.getAnimation() == 227)
									{
										if(getAnimation() != 10)
										{
											setState(10, 0x82);
											
											params[18]--;
										}
									}
									else if(hero.getAnimation() == 228)
									{
										if(getAnimation() != 11)
										{
											setState(11, 0x82);
											
											params[18]--;
										}
									}
									else if(hero.getAnimation() == 229)
									{
										if(getAnimation() != 12)
										{
											setState(12, 0x82);
											
											params[18]--;
										}
									}
									else if(hero.getAnimation() == 232)
									{
										params[18] = 0;
									}
								}
							}
							else
							{
								// With mask bit 0x80 and hits left, hero animations 230-232 use
								// params[22..24], and 226-229 use params[15].
								if(hero.getAnimation() == 230)
								{
									if(getAnimation() != params[22])
									{
										setState(params[22], 0x82);
										
										params[18]--;
									}
								}
								else if(hero.getAnimation() == 231)
								{
									if(getAnimation() != params[23])
									{
										setState(params[23], 0x82);
										
										params[18]--;
									}
								}
								else if(hero.getAnimation() == 232)
								{
									if(getAnimation() != params[24])
									{
										setState(params[24], 0x82);
										
										params[18]--;
									}
								}
								else if(getAnimation() != params[15])
								{
									if(hero.getAnimation() == 226 || hero.getAnimation() == 227 || hero.getAnimation() == 228 || hero.getAnimation() == 229)
									{
										setState(params[15], 0x82);
										
										params[18]--;
									}
								}
							}
							
							// For hero animations 226-229, slots 0-3 keep the hero box from
							// checkHeroAttack; otherwise the hero's stored box replaces it. Slots 4-7
							// still hold this object's box from checkHeroAttack.
							if(hero.getAnimation() != 226 && hero.getAnimation() != 227 && hero.getAnimation() != 228 && hero.getAnimation() != 229)
							{
								hero.storeRect(0);
							}
							
							if(SpriteBehaviors.rectsOverlap(tmpRect, 0, tmpRect, 4))
							{
								// The tile row is the one just above this object's top edge.
								int tileRow = (posY + bounds[1] - 256) / 4096;
								
								// push out of the hero step by step until a solid tile is reached
								if((hero.attributes & 0x00000001) != 0)
								{
									if(posX > tmpRect[0] + 256)
									{
										do
										{
											posX -= 1536;
										}
										while(GameUi.getCell((posX + bounds[0]) / 4096, tileRow) != 1 && posX >= tmpRect[0] + 256);
										
										// The loop moves 6 px at a time toward the hero's far edge
										// until a cell of value 1 or that edge is reached. This
										// step backs off the last move.
										posX += 1536;
									}
								}
								else if(posX < tmpRect[2] - 256)
								{
									do
									{
										posX += 1536;
									}
									while(GameUi.getCell((posX + bounds[2]) / 4096, tileRow) != 1 && posX <= tmpRect[2] - 256);
									
									posX -= 1536;
								}
							}
							
							// Kind 2 ends in mode 512 without an effect or sound.
							mode = 512;
							
							return;
						}
					}
					else
					{
						if(posX > source.posX)
						{
							// Other hits knock the object 8 px per step away from the source and
							// clear its vertical speed.
							velocityX = 2048;
						}
						else
						{
							velocityX = -2048;
						}
						
						velocityY = 0;
						
						// A source with params[4] of 3 or more, outside the listed hero
						// animations, knocks harder and clears params[18]. Any other such hit
						// spends one params[18].
						if(source.params[4] >= 3 && params[8] != 33 && hero.getAnimation() != 197 && hero.getAnimation() != 199 && hero.getAnimation() != 200 && hero.getAnimation() != 201
								&& hero.getAnimation() != 202)
						{
							params[18] = 0;
							
							// Extra speed is a quarter per level above 3: params[4] = 5 and 2048
							// give 2048 + 1024 = 3072.
							velocityX += velocityX * (source.params[4] - 3) >> 2;
							velocityY = 640;
						}
						else
						{
							params[18]--;
						}
						
						// Hero animation 197 swaps reaction 9 to 10 and 7 to 8 with a shake. Any
						// other animation swaps them back.
						if(hero.getAnimation() == 197)
						{
							GameLogic.startShake(3, 3, 7);
							
							if(params[15] == 9)
							{
								params[15] = 10;
							}
							else if(params[15] == 7)
							{
								params[15] = 8;
							}
						}
						else if(params[15] == 10)
						{
							params[15] = 9;
						}
						else if(params[15] == 8)
						{
							params[15] = 7;
						}
						
						setState(params[15], 6);
					}
					
					// Hits left keep the object in mode 256. None left switches it to mode 16 with
					// the counter floored at 0.
					if(params[18] >= 1)
					{
						mode = 256;
					}
					else
					{
						mode = 16;
						params[18] = 0;
					}
					
					// A hero in animation 6 is bounced upward. If flag 0x800 is set, it is first
					// cleared and the bounce speed is taken from hero.params[11..12].
					if(hero.getAnimation() == 6)
					{
						if((hero.flags & 0x00000800) != 0)
						{
							hero.flags &= 0xFFFFF7FF;
							
							hero.velocityX = (-hero.params[11] + hero.posX) / 2;
							hero.velocityY = -hero.params[12] + hero.posY;
						}
						
						if(hero.velocityY > 0)
						{
							hero.velocityY = -hero.velocityY;
						}
					}
					
					emitEffect(kind);
					
					GameLogic.playMusic(1, -1, false);
					
					return;
				}
				
				return;
			}
			// Hands the pickup to ActorMover and counts a coin unless params[1] is 1.
			case 0x10007:
			{
				ActorMover.applyPickup(this);
				
				if(params[1] != 1)
				{
					GameCanvas.ringCount++;
				}
				
				return;
			}
			// Launches upward with the source's horizontal speed, sets mode 2 and counts the kick.
			case 0x10009:
			{
				velocityY = 0xF00;
				
				velocityX = source.velocityX;
				
				params[4] = 1;
				
				mode = 2;
				
				GameCanvas.hitCount++;
				
				GameLogic.playMusic(1, -1, false);
				
				return;
			}
			default:
			{
				return;
			}
		}
		
		// Reached only by the 0x2F and 0x10003 cases.
		emitEffect(kind);
	}

	/**
	 * Spawns the hit effect animation at this object's position. Kind 1 copies the hook's layer
	 * and attributes. Others use this object's layer plus one: animation 6 during the
	 * isPlayerAirborne animations, 7 for 0x10003, otherwise 5.
	 */
	final void emitEffect(int kind)
	{
		int effectY = this.posY;
		
		if(objectType == 0x2F)
		{
			// Type 0x2F effects appear 130 px lower, since its position is not at its visible
			// body.
			effectY += 0x8200;
		}
		
		// Kind 1 reads hook, so that field must be set whenever a 0x1000B attack reaches here.
		if(kind == 1)
		{
			createObject(0x40000000, 7, 5, posX >> 8, effectY >> 8, hook.drawOrder, hook.attributes);
			
			return;
		}
		
		if(isPlayerAirborne())
		{
			createObject(0x40000000, 7, 6, posX >> 8, effectY >> 8, drawOrder + 1, attributes);
			
			return;
		}
		
		if(objectType == 0x10003)
		{
			createObject(0x40000000, 7, 7, posX >> 8, effectY >> 8, drawOrder + 1, attributes);
			
			return;
		}
		
		createObject(0x40000000, 7, 5, posX >> 8, effectY >> 8, drawOrder + 1, attributes);
	}

	/**
	 * True only while the hero plays animations 181, 182 or 197-202.
	 */
	static boolean isPlayerAirborne()
	{
		if(hero.getAnimation() != 197 && hero.getAnimation() != 198 && hero.getAnimation() != 199 && hero.getAnimation() != 200 && hero.getAnimation() != 201 && hero.getAnimation() != 202 && hero.getAnimation() != 181
				&& hero.getAnimation() != 182)
		{
			return false;
		}
		
		return true;
	}
}
