/*
 * Runs a block-pushing puzzle on a full-screen canvas: six levels of 11 columns by 12 rows, where
 * the player pushes blocks onto targets to open gates, collects keys and walks to an exit cell.
 * keyPressed turns a key into a facing and a mode, then wakes MoveThread. MoveThread animates the
 * step or push, updates the block, target and gate tables, and on a solved level fades to the next
 * one through a captured pixel buffer. paint draws whatever the shared static state holds, and
 * SoundThread plays one of four sounds on request. resetLevel must run before the first paint,
 * because paint reads gateData and pushData.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements CommandListener
{
	/**
	 * Values of mode. STATE_IDLE lets keyPressed accept moves. STATE_PUSHING and STATE_MOVING tell
	 * MoveThread which animation to run. STATE_SOLVED makes paint show the captured pixelBuffer
	 * instead of the live board and leaves the player out.
	 */
	private final static int STATE_IDLE = 0; 
    private final static int STATE_PUSHING = 1; 
	private final static int STATE_MOVING = 2; 
	private final static int STATE_SOLVED = 3; 

	/**
	 * Positions of the bar buttons. menuSelection times 58 px gives the cursor's x offset, so this
	 * order must match buttonImages: undo, retry, exit.
	 */
	private final static int MENU_UNDO = 0; 
	private final static int MENU_RESTART = 1; 
	private final static int MENU_EXIT = 2; 
	private final static int MENU_HELP = 3; 
	   
	private static final int TILE_EMPTY	      = 0x0;
	private static final int TILE_WALL	      = 0x1;
	private static final int TILE_TARGET_SLOT = 0x3;
	private static final int TILE_PUSH_BLOCK = 0x2;    
	private static final int TILE_DOOR  	  = 0x2;    	
	/**
	 * Each image table below is filled in the constructor from numbered resources, with file 1
	 * going to index 0. Map and table entries hold 1-based image numbers, and every reader
	 * subtracts 1 before indexing.
	 */
	private static final int GROUND_TILE_COUNT = 8; 
	private static final Image[] groundImages = new Image[GROUND_TILE_COUNT]; 
	private static final int BALK_TILE_COUNT = 6;    
	private static final Image[] balkImages = new Image[BALK_TILE_COUNT];
	private static final int GATE_TILE_COUNT = 2;    
	private static final Image[] gateImages = new Image[GATE_TILE_COUNT];  	
	private static final int PUSH_TILE_COUNT = 3;   
	private static final Image[] pushImages = new Image[PUSH_TILE_COUNT];    
	private static final int TARGET_TILE_COUNT = 3;  
	private static final Image[] targetImages = new Image[TARGET_TILE_COUNT];    
	private static final int KEY_TILE_COUNT = 2;   
	private static final Image[] keyImages = new Image[KEY_TILE_COUNT];
	private static final int SWITCH_TILE_COUNT = 2;     
	private static final Image[] switchImages = new Image[SWITCH_TILE_COUNT];
	/**
	 * Player frames indexed by facing (0 down, 1 up, 2 right) and then by frame: 0 standing, 1–2
	 * walking, 3–4 pushing. Facing 3 (left) has no row of its own.
	 */
	private static final Image roleImages[][] = new Image[3][5];
	private static Image barImage = null;
	private static final int CURSOR_COUNT = 5;   
	private static final Image[] cursorImages = new Image[CURSOR_COUNT];    
	private static final Image[] digitImages = new Image[10];  
	private static final int ICON_COUNT = 3;   
	private static final Image[] buttonImages = new Image[ICON_COUNT];
	private static final int STEP_ICON_COUNT = 1;   
	private static final Image[] stepsImages = new Image[STEP_ICON_COUNT];
	private static Image endImage = null; 
	private static final Image[] doorImages = new Image[4];	
	private static Image doorOpenImage = null; 
	
	/**
	 * Off-screen image the size of the canvas. paint draws the board into it while bufferInUse is
	 * set, so the frame can be read back as pixels instead of appearing on screen.
	 */
	private Image backBuffer = null;
	/**
	 * Set by nextLevel to request one capture pass. paint clears it once the pixels have been
	 * copied, which turns the following paints into fade frames.
	 */
	private boolean bufferInUse = false ;
	/**
	 * One short per canvas pixel, in the device's native pixel format as returned by getPixels.
	 * nextLevel rewrites its top 4 bits for each fade frame.
	 */
	private short[] pixelBuffer = null ;

	// Low nibble selects the tile image; bit 0x80 marks a blocking tile drawn from the balk images.
	private static final byte[][][] levelMap = {
		{
			{0x2, (byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, 0x1, 0x2, 0x1},
			{(byte) 0x81, 0x1, 0x1, 0x1, 0x1, 0x1, 0x1, (byte) 0x81, 0x3, 0x1, 0x1},
			{0x1, 0x1, 0x1, 0x1, 0x1, 0x1, 0x1, (byte) 0x81, 0x1, 0x1, 0x1},
			{0x1, 0x1, 0x1, (byte) 0x81, (byte) 0x81, 0x1, (byte) 0x81, (byte) 0x81, 0x1, 0x2, 0x1},
			{(byte) 0x81, (byte) 0x81, 0x1, (byte) 0x81, 0x2, (byte) 0x81, 0x1, 0x1, 0x3, 0x2, 0x1},
			{0x2, (byte) 0x81, 0x1, (byte) 0x81, 0x2, 0x2, 0x1, 0x1, 0x3, 0x2, 0x2},
			{0x1, (byte) 0x81, 0x1, (byte) 0x81, (byte) 0x81, 0x1, 0x1, 0x1, 0x1, 0x2, 0x1},
			{0x1, (byte) 0x81, 0x1, 0x1, 0x1, (byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, 0x1, 0x1},
			{0x3, (byte) 0x81, 0x1, 0x1, 0x1, 0x1, 0x1, 0x1, (byte) 0x81, 0x1, 0x1},
			{0x1, (byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, 0x1, (byte) 0x81, 0x3, 0x2}, 
			{0x1, 0x2, 0x2, 0x2, 0x1, 0x3, (byte) 0x81, 0x1, (byte) 0x81, 0x3, 0x2},
			{0x1, 0x1, 0x2, 0x2, 0x3, 0x1, 0x1, 0x1, 0x1, 0x2, 0x3},
			}, 
		{
				{(byte) 0x82, 0x1, 0x1, 0x1, 0x1, (byte) 0x82, 0x1, 0x1, 0x1, 0x1, 0x1},
				{(byte) 0x82, 0x1, 0x2, 0x1, 0x1, (byte) 0x82, 0x1, 0x1, 0x1, 0x1, 0x1},
				{(byte) 0x82, (byte) 0x82, 0x1, (byte) 0x82, (byte) 0x82, (byte) 0x82, 0x1, 0x1, (byte) 0x82, (byte) 0x82, (byte) 0x82},
				{(byte) 0x82, 0x1, 0x1, 0x1, 0x1, (byte) 0x82, 0x1, 0x1, 0x1, 0x1, 0x1},
				{(byte) 0x82, 0x1, 0x1, 0x1, 0x1, 0x1, 0x1, 0x1, 0x1, 0x1, 0x1},
				{(byte) 0x82, 0x1, 0x1, 0x1, 0x1, (byte) 0x82, 0x1, 0x1, 0x1, 0x2, 0x1},
				{(byte) 0x82, (byte) 0x82, (byte) 0x82, (byte) 0x82, 0x1, (byte) 0x82, (byte) 0x82, (byte) 0x82, (byte) 0x82, 0x1, 0x2,},
				{(byte) 0x82, 0x1, 0x1, (byte) 0x82, 0x1, (byte) 0x82, 0x1, 0x1, 0x1, 0x1, 0x1},
				{(byte) 0x82, 0x1, 0x1, 0x1, 0x1, 0x1, 0x2, 0x1, 0x1, (byte) 0x82, (byte) 0x82},
				{(byte) 0x82, 0x1, 0x1, 0x2, 0x1, (byte) 0x82, 0x1, 0x1, 0x1, 0x1, 0x1},
				{(byte) 0x82, (byte) 0x82, (byte) 0x82, (byte) 0x82, 0x1, 0x1, (byte) 0x82, (byte) 0x82, (byte) 0x82, (byte) 0x82, (byte) 0x82},
				{(byte) 0x82, (byte) 0x82, (byte) 0x82, (byte) 0x82, (byte) 0x82, 0x1,(byte) 0x82, (byte) 0x82, (byte) 0x82, (byte) 0x82, (byte) 0x82},
		}, 
		{ 
				{0x2, 0x1, (byte) 0x82, (byte) 0x82, (byte) 0x82, (byte) 0x82, (byte) 0x82, 0x1, 0x1, 0x1, 0x1},
				{0x1, 0x1, (byte) 0x82, 0x2, 0x1, 0x2, (byte) 0x82, 0x1, 0x1, 0x1, 0x1},
				{0x2, 0x1, (byte) 0x82, 0x1, 0x4, 0x1, (byte) 0x82, 0x1, 0x2, 0x1, 0x1},
				{0x1, 0x1, (byte) 0x82, 0x1, 0x4, 0x1, (byte) 0x82, 0x1, 0x1, 0x1, 0x1},
				{0x1, (byte) 0x82, (byte) 0x82, 0x1, 0x4, 0x1, (byte) 0x82, 0x1, 0x1, (byte) 0x81, 0x1},
				{0x1, (byte) 0x82, 0x1, 0x1, 0x4, 0x1, (byte) 0x82, 0x4, 0x1, 0x1, 0x1},
				{0x1, (byte) 0x82, 0x2, 0x1, 0x4, 0x1, (byte) 0x82, 0x4, 0x4, 0x1, 0x1},
				{0x1, (byte) 0x82, (byte) 0x82, 0x2, 0x2, 0x1, (byte) 0x82, 0x4, 0x4, 0x1, 0x1},
				{0x1, 0x1, (byte) 0x82, 0x1, (byte) 0x82, (byte) 0x82, (byte) 0x82, 0x1, 0x1, 0x1, 0x1},
				{0x1, 0x1, 0x1, 0x1, (byte) 0x82, (byte) 0x81, 0x1, 0x1, 0x1, 0x2, 0x1},
				{0x1, 0x1, (byte) 0x82, 0x1, (byte) 0x82, 0x1, 0x1, 0x2, 0x2, 0x2, 0x2},
				{0x1, 0x1, (byte) 0x82, (byte) 0x82, (byte) 0x82, 0x1, 0x1, 0x1, 0x2, 0x2, 0x2},
		}, 
		{
				{0x6, 0x4, 0x4, 0x4, 0x4, 0x4, 0x4, 0x4, 0x4, 0x5, 0x5},
				{0x4, (byte) 0x85, (byte) 0x85, (byte) 0x85, (byte) 0x85, (byte) 0x85, (byte) 0x85, (byte) 0x85, (byte) 0x85, 0x6, 0x5},
				{0x6, (byte) 0x85, 0x4, 0x4, 0x1, 0x4, 0x5, 0x4, (byte) 0x85, 0x4, 0x4},
				{0x4, (byte) 0x85, 0x1, (byte) 0x84, 0x4, 0x4, 0x4, 0x4, (byte) 0x85, 0x4, 0x4},
				{0x5, (byte) 0x85, 0x1, 0x1, 0x4, 0x4, (byte) 0x84, 0x1, (byte) 0x85, 0x4, 0x1},
				{0x4, (byte) 0x85, (byte) 0x85, 0x1, (byte) 0x84, 0x1, 0x2, 0x1, (byte) 0x85, 0x4, 0x1},
				{0x4, 0x6, (byte) 0x85, 0x5, 0x5, 0x4, 0x1, 0x1, (byte) 0x85, 0x1, 0x6},
				{0x4, 0x6, (byte) 0x85, (byte) 0x85, (byte) 0x85, 0x1, (byte) 0x85, (byte) 0x85, (byte) 0x85, 0x4, 0x4},
				{0x2, 0x4, 0x4, 0x4, (byte) 0x85, 0x1, (byte) 0x85, 0x4, 0x4, 0x4, 0x4},
				{0x3, 0x2, 0x4, 0x4, (byte) 0x85, 0x1, 0x4, 0x4, 0x4, 0x4, 0x1},
				{0x3, 0x3, 0x1, 0x4, (byte) 0x85, (byte) 0x85, 0x6, 0x6, 0x4, 0x6, 0x4},
				{0x5, 0x1, 0x1, 0x6, 0x4, 0x4, 0x4, 0x4, 0x5, 0x4, 0x4},
		},
		{
				{0x7, 0x7, 0x1, 0x7, 0x7, 0x7, 0x7, 0x7, 0x7, 0x1, 0x7},
				{0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8},
				{0x8, 0x8, (byte) 0x83, (byte) 0x86, (byte) 0x86, (byte) 0x86, (byte) 0x86, (byte) 0x86, (byte) 0x86, (byte) 0x86, 0x8},
				{0x8, 0x8, 0x1, 0x8, 0x1, 0x8, 0x8, 0x8, 0x8, (byte) 0x86, 0x8},
				{0x8, 0x8, (byte) 0x86, (byte) 0x86, (byte) 0x86, 0x8, 0x8, 0x8, 0x8, (byte) 0x86, 0x8},
				{0x8, 0x8, (byte) 0x86, 0x1, 0x8, 0x8, 0x1, 0x1, 0x8, (byte) 0x86, 0x8},
				{0x8, 0x8, (byte) 0x86, 0x8, 0x8, 0x1, 0x1, 0x1, (byte) 0x86, (byte) 0x86, 0x8},
				{0x8, 0x1, (byte) 0x83, (byte) 0x86, (byte) 0x86, (byte) 0x86, 0x8, 0x8, (byte) 0x83, 0x8, 0x8},
				{0x8, 0x1, 0x1, 0x1, 0x8, 0x8, (byte) 0x86, (byte) 0x86, (byte) 0x86, 0x1, 0x8},
				{0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8},
				{0x7, 0x7, 0x7, 0x7, 0x7, 0x7, 0x1, 0x7, 0x7, 0x7, 0x7},
				{0x7, 0x1, 0x7, 0x7, 0x1, 0x1, 0x1, 0x7, 0x7, 0x7, 0x7},
		},
		{
				{0x4, 0x7, 0x7, 0x7, 0x7, 0x7, 0x7, 0x7, 0x7, 0x7, 0x4},
				{0x4, 0x7, (byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, 0x7, 0x4},
				{0x7, (byte) 0x86, (byte) 0x81, 0x1, 0x1, 0x1, 0x1, 0x1, (byte) 0x81, 0x7, 0x4},
				{(byte) 0x86, 0x1, 0x1, 0x2, 0x1, 0x1, 0x1, 0x2, 0x1, 0x1, (byte) 0x86},
				{0x7, (byte) 0x81, (byte) 0x81, 0x1, 0x1, 0x1, 0x1, 0x1, (byte) 0x81, 0x1, (byte) 0x86},
				{0x7, 0x1, 0x1, 0x2, 0x1, 0x1, 0x1, 0x1, (byte) 0x81, (byte) 0x86, 0x7},
				{(byte) 0x86, (byte) 0x81, (byte) 0x81, 0x1, 0x2, 0x1, 0x1, 0x1, (byte) 0x81, 0x7, 0x4},
				{0x7, (byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, 0x1, (byte) 0x81, (byte) 0x81, 0x7, 0x4},
				{0x7, 0x7, 0x7, 0x7, (byte) 0x86, 0x1, 0x1, 0x2, 0x3, (byte) 0x86, 0x4},
				{0x4, 0x4, 0x4, 0x4, (byte) 0x86, 0x1, (byte) 0x86, 0x7, (byte) 0x86, 0x7, 0x4},
				{0x4, 0x4, 0x4, 0x4, (byte) 0x86, 0x1, (byte) 0x86, 0x4, 0x4, 0x4, 0x4},
				{0x4, 0x4, 0x4, 0x4, 0x7, (byte) 0x86, 0x7, 0x4, 0x4, 0x4, 0x4}, 
		}
	};
	/**
	 * Per level: the exit gate's image number (0 would draw none), then the exit's column and row.
	 * Stepping onto that cell while every target of the level is filled solves the level.
	 */
	private static final byte exitInfo[][] = { 
		{2, 7, 11}, {2, 5, 11}, {2, 3, 10},
		{2, 8, 10}, {2, 1, 2}, {1, 5, 10},
	};

	/**
	 * Per level, one entry per gate. The first byte indexes gateData[level] and the rest index
	 * targetInfo[level]. A gate is open only while all of its listed targets hold blocks; for
	 * example, level 1's {1, 1, 3} opens gate 1 once targets 1 and 3 are filled.
	 */
	private static final byte groupInfo[][][] = { 
			{{0, 0, 1}}, {{0, 0, 2}, {1, 1, 3}}, {{0, 0, 1, 2, 3, 4}},
			{{0, 0, 1, 2}}, {{0, 0, 1, 2, 3, 4}},
			{{0, 0, 1}, {1, 4, 7}, {2, 2, 5}, {3, 0, 1, 2, 3, 4, 5, 6, 7}},  
	}; 

	/**
	 * 1-based pushImages number used for every block of that level.
	 */
	private static final byte pushImageIndex[] = {1, 3, 2, 3, 3, 2};
	
	/**
	 * Per level: column, row and 1-based targetImages number of each target. The order matters,
	 * because groupInfo and targetFilled refer to targets by their position here.
	 */
	private static final byte targetInfo[][][] = { 
			{{4, 1, 1}, {3, 2, 1}},
			{{1, 0, 1}, {10, 1, 1}, {1, 9, 1}, {10, 9, 1}},
			{{4, 2, 2}, {4, 3, 2}, {4, 4, 2}, {4, 5, 2}, {4, 6, 2}},
			{{7, 4, 1}, {5, 5, 1}, {7, 6, 1}},
			{{6, 5, 1}, {7, 5, 1}, {5, 6, 1}, {6, 6, 1}, {7, 6, 1}}, 
			{{3, 2, 3}, {5, 2, 3}, {7, 2, 3}, {3, 4, 3}, {7, 4, 3}, {3, 6, 3}, {5, 6, 3}, {7, 6, 3}},
	};
	/**
	 * Player start column and row per level, loaded by resetLevel.
	 */
	private static final byte startPositions[][] = { 
		{0, 2}, {6, 0}, {2, 5}, {5, 4}, {3, 5}, {5, 4},
	};

	/**
	 * Per level, one row per key: state (0 on the board, 1 collected, -1 for a level with no
	 * keys), image number, column and row. The -1 rows have a single element. Every reader tests
	 * element 0 first, so the missing elements are never read. The array is not final because
	 * collecting a key writes its state in place.
	 */
	private static byte keyInfo[][][] = { 
			{ { -1 } }, 
			{ { -1 } },	
			{ { 0, 1, 1, 0 } }, 
			{ { 0, 1, 1, 0 } }, 
			{ { 0, 1, 5, 8 } }, 
			{ { 0, 2, 1, 3 }, { 1, 2, 9, 3 }, { 2, 2, 1, 5 } },
	};

	/**
	 * Both tables are rebuilt from literals by resetLevel, so pushes and gate changes made during
	 * play are undone by a reset. gateData rows are column, row and state; the state's low seven
	 * bits give the switch image, and bit 0x80 means open and walkable. pushData rows are a
	 * block's column and row.
	 */
	private static byte[][][] gateData = null;
	private static byte[][][] pushData = null;

	/**
	 * Cell size in pixels, taken from the first ground image. Every cell-to-pixel conversion
	 * multiplies by these values.
	 */
	private static int tileWidth = 0;
	private static int tileHeight = 0;
	/**
	 * Player cell. It changes only when an animation ends, or through undo and reset, so during a
	 * step it still holds the starting cell.
	 */
	private static byte playerCol = 0;
	private static byte playerRow = 0;
	/**
	 * Direction code: 0 down, 1 up, 2 right, 3 left. findPushIndex, startPush and movePlayer all
	 * use these same values.
	 */
	private static int facing = 1;
	/**
	 * Base frame for roleImages: 0 when idle, 1 while walking, 3 while pushing. MoveThread sets
	 * and clears it, and keyPressed toggles the menu only while it is 0.
	 */
	private static int animFrame = 0;
	private static int level = 0;
	private static int mode = 0;
	/**
	 * Index into pushData[level] of the block being pushed, or -1 when there is none.
	 */
	private static int selectedPush = -1; 
	/**
	 * Pixel position of the pushed block during its animation. paint uses it for the selected
	 * block while mode is STATE_PUSHING.
	 */
	private static int movingX = -1;
	private static int movingY = -1;
	/**
	 * Pixel position of the player during an animation. paint uses it instead of playerCol and
	 * playerRow while a step or push runs.
	 */
	private static int playerX = -1; 
	private static int playerY = -1; 
	/**
	 * One flag per targetInfo[level] entry, true while a block sits on that target. resetLevel
	 * allocates it with the current level's size.
	 */
	private static boolean[] targetFilled = null;
	private static boolean menuOpen = false;
	private static int unusedCounter = 0;
	private static short [] unusedArray = null ;
	/**
	 * Flips between 0 and 1 on each animation tick so the two walking or pushing frames alternate.
	 * It returns to 0 when the step ends.
	 */
	private static byte toggle = 0; 
	/**
	 * Steps and pushes made on this level, shown as digits in the bar.
	 */
	private static int stepCount = 0; 
	private static int stepCountSaved = 0; 
	/**
	 * One-deep undo of the last push. startPush sets it, and undoMove and resetLevel clear it. The
	 * saved fields hold the state before that push, and lastPushCol and lastPushRow hold the
	 * block's cell before it moved. Plain steps never update them.
	 */
	private static boolean undoAvailable = false; 
	private static int savedStepCount = 0; 
	private static int savedStepSaved = 0; 
	private static int savedMovingX = -1; 
	private static int savedMovingY = -1; 
	private static int savedFacing = 1; 
	private static byte savedPlayerCol = -1;
	private static byte savedPlayerRow = -1; 
	private static int lastPushIndex = -1;
	private static byte lastPushCol = -1;
	private static byte lastPushRow = -1;
	/**
	 * Cursor frame index, cycled by MoveThread while the menu is open.
	 */
	private static int animIndex = 0; 
	private static int menuSelection = MENU_RESTART; 
	/**
	 * Keys carried between levels. The value is saved through Maze.saveProgress and comes back in
	 * through setLevel.
	 */
	private static int keyCount = 0; 
	/**
	 * Door progress on the last level: 0 to 3 show closed frames, 4 means open. At the end it also
	 * decides between the win and lose text.
	 */
	private static int doorStage = 0; 
	/**
	 * Switches paint to the end screen and ends MoveThread's loop.
	 */
	private static boolean gameFinished = false; 
	/**
	 * End-screen text. paint shows WIN_TEXT or LOSE_TEXT depending on doorStage.
	 */
	private static final String[] WIN_TEXT = {
		"历尽千辛万苦，所有宝藏尽入囊中!",
		"敬请期待我们的新版本",
		"版权所有,studio.example,2003",
		"策划:Alex",
		"程序:Sam",
		"美术:Alex",
		"音效:Sam"
	}; 
	private static final String[] LOSE_TEXT = {
		"历尽千辛万苦，可惜功亏一篑",
		"大门紧紧关闭，你束手无策",
		"仔细想想路上遗漏了什么",
		"版权所有,studio.example,2003",
		"策划:Alex",
		"程序:Sam",
		"美术:Alex",
		"音效:Sam"
	}; 
	/**
	 * Top y of the first end-screen line. nextLevel lowers it to scroll the text upward.
	 */
	private static int textY = 190; 
	/**
	 * Created and started by the constructor. They are static so that keyPressed and both nested
	 * thread classes reach the same instances.
	 */
	private static MoveThread moveThread = null; 
	private static SoundThread soundThread = null; 

	/**
	 * Loads every image from the application's resources, then resets the level, measures the
	 * tiles, starts both worker threads and allocates the capture buffers. All image loads and
	 * resetLevel share one try block.
	 */
	public GameCanvas() {
		try {
			for (int index = 0; index < GROUND_TILE_COUNT; index++) {
				groundImages[index] = Image.createImage("/ground/g" + (index + 1) + ".png");
			}
			for (int index = 0; index < BALK_TILE_COUNT; index++) {
				balkImages[index] = Image.createImage("/balk/b" + (index + 1) + ".png");
			}
			for (int index = 0; index < GATE_TILE_COUNT; index++) {
				gateImages[index] = Image.createImage("/gate/g" + (index + 1) + ".png");
			}
			for (int index = 0; index < PUSH_TILE_COUNT; index++) {
				pushImages[index] = Image.createImage("/push/p" + (index + 1) + ".png");
			}
			for (int index = 0; index < TARGET_TILE_COUNT; index++) {
				targetImages[index] = Image.createImage("/target/t" + (index + 1) + ".png");
			}
			for (int index = 0; index < KEY_TILE_COUNT; index++) {
				keyImages[index] = Image.createImage("/key/k" + (index + 1) + ".png");
			}
			for (int index = 0; index < SWITCH_TILE_COUNT; index++) {
				switchImages[index] = Image.createImage("/switch/s" + (index + 1) + ".png");
			}
			// Role resources are named by facing and then frame, both counted from 1. For example,
			// facing 1 with frame 2 loads r23.png.
			for (int col = 0; col < 3; col++) {
				for (int row = 0; row < 5; row++) {
					roleImages[col][row] = Image.createImage("/role/r" + (col + 1) + (row + 1) + ".png");
				}
			}
			barImage = Image.createImage("/bar/bar.png");
			for (int index = 0; index < CURSOR_COUNT; index++) {
				cursorImages[index] = Image.createImage("/bar/cursor" + (index + 1) + ".png");
			}
			for (int index = 0; index < 10; index++) {
				digitImages[index] = Image.createImage("/bar/" + index + ".png");
			}
			buttonImages[0] = Image.createImage("/bar/undo.png");
			buttonImages[1] = Image.createImage("/bar/retry.png");
			buttonImages[2] = Image.createImage("/bar/exit.png");
			stepsImages[0] = Image.createImage("/bar/steps.png");
			doorOpenImage = Image.createImage("/door_open.png");
			for (int index = 0; index < 4; index++) {
				doorImages[index] = Image.createImage("/door" + index + ".png");
			}
			playerCol = 4;
			playerRow = 4;
			resetLevel();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		// Every cell is taken to be the size of the first ground image.
		tileWidth = groundImages[0].getWidth();
		tileHeight = groundImages[0].getHeight();
		// Both threads keep a reference to this canvas and run until stopGame. MoveThread parks at
		// once in its wait, because mode starts idle.
		soundThread = new SoundThread(this);
		soundThread.start();
		moveThread = new MoveThread(this);
		moveThread.start();
		// The size is fixed at construction, and the fade treats pixelBuffer as exactly width
		// times height.
		backBuffer = Image.createImage(this.getWidth(), this.getHeight());
		pixelBuffer = new short [this.getWidth() * this.getHeight()];
	}

	/**
	 * Entry point for starting a given level with a carried key count. Levels outside 0–5 fall
	 * back to 0. resetLevel then loads that level's start state; on level 5 it also folds
	 * doorStage back into keyCount.
	 */
	public void setLevel(byte newLevel, byte keys) {
		level = newLevel;
		keyCount = keys;
		if (level < 0 || level > 5) {
			level = 0;
		}
		resetLevel();
	}

	/**
	 * No commands are handled. All input reaches the canvas through keyPressed and keyRepeated.
	 */
	public void commandAction(Command command, Displayable displayable) {

	}

	/**
	 * Draws one of three things: the end screen, a fade frame, or the live board. The live board
	 * is drawn as the bar, then each cell with all overlays clipped to that cell, then the door,
	 * then the player. Because of the per-cell clip, each overlay shows only the part lying inside
	 * the current cell, above that cell's tile.
	 */
	public void paint(Graphics graphics) { 
		// End screen. Credit lines are 15 px apart starting at textY, which nextLevel moves
		// upward. doorStage above 3 means the door was opened and selects the win text.
		if (gameFinished) {
			// gameFinished is set before nextLevel loads endImage, so until the image exists there
			// is nothing to draw.
			if (endImage == null) return;
            graphics.drawImage(endImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0, 0, 255);
            if (doorStage > 3) {
            	for (int line = 0; line < WIN_TEXT.length; line++) {
            		String text = WIN_TEXT[line];
            		int lineY = textY + line * 15;
            		graphics.drawString(text, 2, lineY, Graphics.TOP | Graphics.LEFT);
            	}
            } else {
                for (int line = 0; line < LOSE_TEXT.length; line++) {
            		String text = LOSE_TEXT[line];
            		int lineY = textY + line * 15;
            		graphics.drawString(text, 2, lineY, Graphics.TOP | Graphics.LEFT);
            	}
            }
            return;
        }
		// Fade frame. After nextLevel has captured a screen and rewritten its alpha, the buffer is
		// drawn over a black fill; the transparency flag lets a lower alpha show more black.
		if (!bufferInUse && mode == STATE_SOLVED) { 
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
			directGraphics.drawPixels(pixelBuffer, true, 0, this.getWidth(), 0, 0, 
					this.getWidth(), this.getHeight(), 0, directGraphics.getNativePixelFormat());
			return;
		}
		// Capture pass: the whole frame goes to backBuffer so its pixels can be copied into
		// pixelBuffer at the end of this call.
		if (bufferInUse) {
			graphics = backBuffer.getGraphics();
		}
		// The bar occupies the row just below the 12 grid rows.
		graphics.drawImage(barImage, 0, 12 * tileHeight, Graphics.TOP | Graphics.LEFT);
		// Menu bar: buttons 58 px apart, starting at index 1 (hiding undo) when there is nothing
		// to undo.
		if (menuOpen) {
			int index = 0;
			if (!undoAvailable)
				index = 1;
			for (; index < ICON_COUNT; index++) {
				graphics.drawImage(buttonImages[index], 12 + index * 58,
						2 + 12 * tileHeight, Graphics.TOP | Graphics.LEFT);
			}
			graphics.drawImage(cursorImages[animIndex], 1 + menuSelection * 58,
					2 + 12 * tileHeight, Graphics.TOP | Graphics.LEFT);
		} else {
			for (int icon = 0; icon < STEP_ICON_COUNT; icon++) {
				graphics.drawImage(stepsImages[icon], 1 + icon * 88,
						2 + 12 * tileHeight, Graphics.TOP | Graphics.LEFT);
			}
			// Each decimal digit is parsed back to its value to pick a digit image. For example,
			// stepCount 37 draws 3 at x = 1 + stepsWidth and 7 one digit width further right.
			String stepText = "" + stepCount;
			for (int digit = 0; digit < stepText.length(); digit++) {
				try {
					int digitValue = Integer.parseInt(stepText.substring(digit, digit + 1));
					graphics.drawImage(digitImages[digitValue],
							1 + digit * digitImages[digitValue].getWidth()
									+ stepsImages[0].getWidth(), 2 + 12
									* tileHeight, Graphics.TOP | Graphics.LEFT);
				} catch (Exception e) {
				}
			}
		}
		// col runs over 11 columns and row over 12, matching the levelMap[level][row][col] layout.
		for (int col = 0; col < 11; col++) {
			for (int row = 0; row < 12; row++) {
				// The low nibble is the image number and bit 0x80 picks the table. For example,
				// (byte) 0x85 & 15 = 5 draws balkImages[4], while a plain 0x5 would draw
				// groundImages[4].
				int tile = levelMap[level][row][col] & 15;
				graphics.setClip(col * tileWidth, row * tileHeight, tileWidth, tileHeight);
				if ((levelMap[level][row][col] & 128) != 0) {
					graphics.drawImage(balkImages[tile - 1], col * tileWidth, row * tileHeight,
							Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(groundImages[tile - 1], col * tileWidth, row * tileHeight,
							Graphics.TOP | Graphics.LEFT);
				}				
				// Only keys still on the board (state 0) are drawn.
				for (int key = 0; key < keyInfo[level].length; key++) {
					if (keyInfo[level][key][0] == 0) {
						graphics.drawImage(keyImages[keyInfo[level][key][1] - 1], keyInfo[level][key][2] * tileWidth,
								keyInfo[level][key][3] * tileHeight,
								Graphics.TOP | Graphics.LEFT);
					}
				}
				if (exitInfo[level][0] > 0) {
					graphics.drawImage(gateImages[exitInfo[level][0] - 1], exitInfo[level][1] * tileWidth, exitInfo[level][2]
							* tileHeight, Graphics.TOP | Graphics.LEFT);
				}
				// Gate states used in play are 0x1 and 0x82, so a closed gate shows switch image 1
				// and an open one shows image 2.
				for (int sw = 0; sw < gateData[level].length; sw++) {  
					graphics.drawImage(switchImages[(gateData[level][sw][2] & 0x7F) - 1], gateData[level][sw][0] * tileWidth,
							gateData[level][sw][1] * tileHeight, Graphics.TOP | Graphics.LEFT);
				}
				for (int tg = 0; tg < targetInfo[level].length; tg++) {
					graphics.drawImage(targetImages[targetInfo[level][tg][2] - 1], targetInfo[level][tg][0] * tileWidth,
							targetInfo[level][tg][1] * tileHeight, Graphics.TOP | Graphics.LEFT);
				}
				
				// Blocks are drawn last so they cover targets. The block being pushed is drawn at
				// its moving pixel position rather than at its stored cell.
				for (int push = 0; push < pushData[level].length; push++) {
					if (mode == STATE_PUSHING && push == selectedPush) { 
						graphics.drawImage(pushImages[pushImageIndex[level] - 1],
								movingX, movingY, Graphics.TOP | Graphics.LEFT);
						continue; 
					}
					graphics.drawImage(pushImages[pushImageIndex[level] - 1],
							pushData[level][push][0] * tileWidth,
							pushData[level][push][1] * tileHeight,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
        // On the last level the door at column 5, row 9 is drawn after the grid: one closed frame
        // per doorStage from 0 to 3, and the open image from 4 on.
        if (level == 5) {
			graphics.setClip(5 * tileWidth, 9 * tileHeight, tileWidth, tileHeight);
			if (doorStage > 3) {
				graphics.drawImage(doorOpenImage, 5 * tileWidth, 9 * tileHeight,
						Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawImage(doorImages[doorStage % 4], 5 * tileWidth,
						9 * tileHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
		// During either animation the player is drawn at playerX/playerY with frame animFrame +
		// toggle: 1–2 for a step, 3–4 for a push. In STATE_SOLVED the player is not drawn, which
		// keeps it out of the fade capture.
		if (mode == STATE_PUSHING || mode == STATE_MOVING) {
			// The clip is one tile at the moving pixel position, so only the player frame lands
			// there.
			graphics.setClip(playerX, playerY, tileWidth, tileHeight);
			if (facing == 3) {
				// Facing left reuses the right-facing frames, mirrored horizontally
				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
				// roleImages has rows 0–2 only, so facing 3 must never index it directly.
				directGraphics.drawImage(roleImages[facing - 1][animFrame + toggle], playerX,
						playerY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			} else {
				graphics.drawImage(roleImages[facing][animFrame + toggle], playerX, playerY,
						Graphics.TOP | Graphics.LEFT);
			}
		} else if (mode != STATE_SOLVED){
			// Idle player: drawn at its cell using animFrame alone, which is 0 outside animations.
			graphics.setClip(playerCol * tileWidth, playerRow * tileHeight, tileWidth, tileHeight);
			if (facing == 3) {
				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
				directGraphics.drawImage(roleImages[facing - 1][animFrame], playerCol * tileWidth,
						playerRow * tileHeight, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			} else {
				graphics.drawImage(roleImages[facing][animFrame], playerCol * tileWidth, playerRow * tileHeight,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		// Restores a full-canvas clip so later drawing on this Graphics is not limited to the
		// player's tile.
		graphics.setClip(0, 0, this.getWidth(), this.getHeight()); 
		// The capture is read back from backBuffer. Clearing bufferInUse makes the next paint in
		// STATE_SOLVED draw pixelBuffer.
		if (bufferInUse) {
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(backBuffer.getGraphics());
			directGraphics.getPixels(pixelBuffer, 0, this.getWidth(), 0, 0, 
					this.getWidth(), this.getHeight(), directGraphics.getNativePixelFormat());
			bufferInUse = false ;
		}
	}

	/**
	 * Runs on the UI thread. With the menu open, keys move or activate the cursor. Otherwise a
	 * direction turns the player and, when the move is possible, sets mode and notifies
	 * MoveThread, which does the actual movement.
	 */
	protected void keyPressed(int keyCode) {
		// Key code -6 toggles the menu, but only while no step or push is animating (animFrame 0).
		if (keyCode == -6) {
			if (animFrame == 0) {
				menuOpen = !menuOpen;
				if (menuOpen) {
					menuSelection = undoAvailable ? MENU_UNDO : MENU_RESTART;
					// Wakes MoveThread so it leaves its idle wait and starts the cursor animation
					// loop.
					synchronized (moveThread) {
						moveThread.notify();
					}
				}
				// Only the bar row needs redrawing.
				repaint(0, 12 * tileHeight, getWidth(), tileHeight);
			}
			return;
		}
		int gameAction = getGameAction(keyCode);
		if (menuOpen) {
			// With the menu open, -7 leaves the game and -5 activates the selected button.
			if (keyCode == -7) {
				stopGame();
				return;
			}
			if (keyCode == -5) {
				switch (menuSelection) {
				case MENU_UNDO:
					// undoMove repaints the whole canvas. This second repaint redraws the bar
					// without the menu.
					undoMove();
					menuOpen = !menuOpen;
					repaint(0, 12 * tileHeight, getWidth(), tileHeight);
					break;
				case MENU_EXIT:
					stopGame();
					break;
				case MENU_RESTART:
					resetLevel();
					menuOpen = !menuOpen;
					repaint();
					break;
				default:
					break;
				}
			} else {
				switch (gameAction) {
				case Canvas.LEFT:
					// Leftward wrap: going below 0, or onto undo while it is unavailable, jumps to
					// exit. For example, without undo, restart (1) minus one is 0, so the cursor
					// lands on exit (2).
					menuSelection--;
					if (menuSelection < 0
							|| (!undoAvailable && menuSelection < MENU_RESTART))
						menuSelection = MENU_EXIT;
					repaint(0, 12 * tileHeight, getWidth(), tileHeight);
					break;
				case Canvas.RIGHT:
					// Rightward wrap is modulo 3 and skips undo when it is unavailable. For
					// example, exit (2) becomes 0 and is then moved on to restart (1).
					menuSelection++;
					menuSelection %= 3;
					if (menuSelection == MENU_UNDO && !undoAvailable)
						menuSelection = MENU_RESTART;
					repaint(0, 12 * tileHeight, getWidth(), tileHeight);
					break;
				default:
					break;
				}
			}
			return;
		}
		// While a move, a push or a level's fade runs, MoveThread owns facing, selectedPush and
		// mode, so the key is dropped.
		if (mode != STATE_IDLE) {
			return;
		}
		switch (gameAction) {
		case Canvas.UP:
			// facing must be set before findPushIndex, which looks one cell past the block in that
			// direction. A block that can move starts STATE_PUSHING; otherwise a free cell starts
			// STATE_MOVING; otherwise mode stays idle and only the turn is redrawn.
			if (facing != 1) {
				facing = 1;
			}
			selectedPush = findPushIndex(playerCol, playerRow - 1);
			if (selectedPush >= 0) {
				mode = STATE_PUSHING;
			} else if (isWalkable(playerCol, playerRow - 1)) {
				mode = STATE_MOVING;
			}
			break;
		case Canvas.LEFT:
			if (facing != 3) {
				facing = 3;
			}
			selectedPush = findPushIndex(playerCol - 1, playerRow);
			if (selectedPush >= 0) {
				mode = STATE_PUSHING;
			} else if (isWalkable(playerCol - 1, playerRow)) {
				mode = STATE_MOVING;
			}
			break;
		case Canvas.RIGHT:
			if (facing != 2) {
				facing = 2;
			}
			selectedPush = findPushIndex(playerCol + 1, playerRow);
			if (selectedPush >= 0) {
				mode = STATE_PUSHING;
			} else if (isWalkable(playerCol + 1, playerRow)) {
				mode = STATE_MOVING;
			}
			break;
		case Canvas.DOWN:
			if (facing != 0) {
				facing = 0;
			}
			selectedPush = findPushIndex(playerCol, playerRow + 1);
			if (selectedPush >= 0) {
				mode = STATE_PUSHING;
			} else if (isWalkable(playerCol, playerRow + 1)) {
				mode = STATE_MOVING;
			}
			break;
		}
		// A started action is handed to MoveThread. Otherwise only the player's cell is repainted,
		// to show the new facing.
		if (mode != STATE_IDLE) {
			synchronized (moveThread) {
				moveThread.notify();
			}
			return;
		}
		repaintCell(playerCol, playerRow);
	}

	/**
	 * Held keys repeat through keyPressed, which drops them while an animation runs. A held
	 * direction therefore advances one cell each time a step finishes.
	 */
	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * True when the cell is inside the 11×12 grid, its map byte has no high-nibble bit, no closed
	 * gate stands there and no block occupies it. Keys, targets and the exit are not consulted.
	 * For example, (byte) 0x81 & 240 is 128, so that cell blocks.
	 */
	private boolean isWalkable(int col, int row) {
		if (row < 0 || row > 11 || col < 0 || col > 10) {
			return false;
		} else if ((levelMap[level][row][col] & 240) > 0) {
			return false;
		}
		for (int i = 0; i < gateData[level].length; i++) {
			if (gateData[level][i][0] == col && gateData[level][i][1] == row) {
				if ((gateData[level][i][2] & 128) == 0) {
					return false;
				}
			}
		}
		for (int i = 0; i < pushData[level].length; i++) {
			if (pushData[level][i][0] == col && pushData[level][i][1] == row) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the index of the block at the given cell when it can move one cell further in the
	 * current facing, else -1. The far cell must be inside the grid, hold no key still on the
	 * board, hold no gate (open or closed), and pass isWalkable, which also rejects a second
	 * block. For example, facing 2 with a block at (2, 2) tests cell (3, 2).
	 */
	private int findPushIndex(int col, int row) {
		if (row < 0 || row > 11 || col < 0 || col > 10) {
			return -1;
		}
		int pushIndex = -1;
		for (int push = 0; push < pushData[level].length; push++) {
			if (pushData[level][push][0] == col
					&& pushData[level][push][1] == row) {
				pushIndex = push;
				break;
			}
		}
		if (pushIndex < 0) {
			return pushIndex;
		}
		int nextCol = col;
		int nextRow = row;
		switch (facing) {
		case 0:
			nextRow++;
			break;
		case 1:
			nextRow--;
			break;
		case 2:
			nextCol++;
			break;
		case 3:
			nextCol--;
			break;
		default:
			break;
		}
		if (nextRow < 0 || nextRow > 11 || nextCol < 0 || nextCol > 10) {
			return -1;
		}
		// Blocks cannot land on keys or gates, although the player may walk onto keys and open
		// gates.
		for (int key = 0; key < keyInfo[level].length; key++) {
			if (keyInfo[level][key][0] == 0
					&& keyInfo[level][key][2] == nextCol
					&& keyInfo[level][key][3] == nextRow) {
				return -1;
			}
		}
		for (int gate = 0; gate < gateData[level].length; gate++) {
			if (gateData[level][gate][0] == nextCol
					&& gateData[level][gate][1] == nextRow) {
				return -1;
			}
		}
		if (isWalkable(nextCol, nextRow)) {
			return pushIndex;
		}
		return -1;
	}

	/**
	 * Stops both worker threads before handing control back to Maze.
	 */
	protected void stopGame() {
		moveThread.stopThread();
		soundThread.stopSounds();
		Maze.getInstance().exitGame();
	}

	/**
	 * Rebuilds this level's start state, then asks Maze to start the game.
	 */
	protected void restartLevel() {
		resetLevel();
		Maze.getInstance().startGame();
	}

	/**
	 * Reverses the single saved push. Target flags are fixed first, while pushData still holds the
	 * block's new cell: the old cell's target, if any, is marked filled and the new cell's target
	 * is cleared. Gates are then recomputed without sounds, and the saved counters, player and
	 * block position are restored.
	 */
	private void undoMove() {
		if (!undoAvailable)
			return;
		undoAvailable = false;
		for (int idx = 0; idx < targetInfo[level].length; idx++) {
			if (targetInfo[level][idx][0] == lastPushCol
					&& targetInfo[level][idx][1] == lastPushRow) {
				targetFilled[idx] = true;
				break;
			}
		}
		for (int idx = 0; idx < targetInfo[level].length; idx++) {
			if (targetInfo[level][idx][0] == pushData[level][lastPushIndex][0]
					&& targetInfo[level][idx][1] == pushData[level][lastPushIndex][1]) {
				targetFilled[idx] = false;
				break;
			}
		}
		// Same rule as in startPush: a group's gate is open (0x82) only when every listed target
		// is filled, and closed (0x1) otherwise.
		for (int group = 0; group < groupInfo[level].length; group++) {
			boolean allFilled = true;
			for (int member = 1; member < groupInfo[level][group].length; member++) {
				byte memberTarget = groupInfo[level][group][member];
				if (!targetFilled[memberTarget]) {
					allFilled = false;
					break;
				}
			}
			byte gateIndex = groupInfo[level][group][0];
			if (allFilled) {
				gateData[level][gateIndex][2] = (byte) 0x82;
			} else {
				gateData[level][gateIndex][2] = 0x1;
			}
			repaintCell(gateData[level][gateIndex][0],
					gateData[level][gateIndex][1]);
		}
		// stepCount returns to its value before the push, so any steps taken after it are dropped
		// as well.
		stepCount = savedStepCount;
		stepCountSaved = savedStepSaved;
		movingX = savedMovingX;
		movingY = savedMovingY;
		playerCol = savedPlayerCol;
		playerRow = savedPlayerRow;
		facing = savedFacing;
		// Restores selectedPush so the block index used to put pushData back is the one that was
		// pushed.
		selectedPush = lastPushIndex;
		pushData[level][selectedPush][0] = lastPushCol;
		pushData[level][selectedPush][1] = lastPushRow;
		repaint();
	}

	/**
	 * Restores the current level's start state: fresh gate and block tables for all levels, this
	 * level's keys back on the board, empty targets, player at the start cell facing down, idle
	 * mode and no undo. level and menuOpen are left unchanged, and keyCount changes only on level
	 * 5.
	 */
	private void resetLevel() {
		gateData = new byte[][][] { 
				{
					{2, 4, 1},
			}, {
					{4, 10, 1}, {5, 10, 1},
			}, {
					{3, 8, 1},
			}, {
					{5, 7, 1},
			}, {
					{4, 3, 1},
			}, {
					{2, 3, 1}, {8, 3, 1}, {2, 5, 1}, {6, 7, 1},
			},
		};
		pushData = new byte[][][] {
			{
					{2, 2}, {5, 2},
			},{
					{6, 3}, {4, 4}, {4, 5}, {9, 6},
			},{
					{4, 3}, {4, 4}, {4, 5}, {4, 6}, {3, 6},
			},{
					{4, 3}, {3, 4}, {3, 5},
			},{
					{5, 4}, {6, 4}, {7, 4}, {5, 5}, {4, 6},
			},{
					{4, 3}, {5, 3}, {6, 3}, {4, 4}, {6, 4}, {4, 5}, {5, 5},{6, 5},
			},
		};	
		// Only the current level's keys are put back. Rows marked -1 keep that marker.
		for (int keyIndex = 0; keyIndex < keyInfo[level].length; keyIndex++) {
			if (keyInfo[level][keyIndex][0] >= 0) {
				keyInfo[level][keyIndex][0] = 0;
			}
		}
		// On the last level, door stages already spent are refunded into keyCount, capped at 3.
		// Example: keyCount 1 and doorStage 2 give 3; keyCount 2 and doorStage 3 give 5, cut
		// to 3.
		if (level == 5) {
			keyCount += doorStage;
			if (keyCount > 3) {
				keyCount = 3;
			}
			doorStage = 0;
		}
		// Sized to this level's targets; a new boolean array starts all false.
		targetFilled = new boolean[targetInfo[level].length];
		for (int index = 0; index < targetFilled.length; index++) {
			targetFilled[index] = false;
		}
		playerCol = startPositions[level][0];
		playerRow = startPositions[level][1];
		facing = 0; 
		animFrame = 0; 
		mode = STATE_IDLE; 
		selectedPush = -1; 
		movingX = -1;
		movingY = -1;
		playerX = -1; 
		playerY = -1;
		toggle = 0; 
		stepCount = 0;
		stepCountSaved = 0; 
		undoAvailable = false;
		savedStepCount = 0; 
		savedStepSaved = 0; 
		savedMovingX = -1; 
		savedMovingY = -1; 
		savedFacing = 1; 
		savedPlayerCol = -1; 
		savedPlayerRow = -1;
		lastPushIndex = -1; 
		lastPushCol = -1;
		lastPushRow = -1;
	}

	/**
	 * Converts a grid cell to its pixel rectangle and schedules a repaint of just that area.
	 */
	private void repaintCell(int col, int row)
	{
		repaint(col * tileWidth, row * tileHeight, tileWidth, tileHeight);
	}

    /**
     * Worker that carries out every animation and state change a key starts, so keyPressed returns
     * at once. It waits on its own monitor while idle and runs one action per wake. While the menu
     * is open it animates the cursor instead.
     */
    static class MoveThread extends Thread
    {
        private boolean stopped;
        private final GameCanvas owner;
        MoveThread(GameCanvas canvas){
            this.owner = canvas;
            this.stopped = false;
        }
        public void run(){
            boolean forward = true;
            // Ends on stopThread, or once the end screen has started.
            while(!this.stopped && !gameFinished){
                try{
					if (!menuOpen)
                        synchronized (this){
                            // A key handled after mode = STATE_IDLE below and before this wait
                            // has set mode already, and its notify found no one waiting.
                            if (mode == STATE_IDLE)
                                this.wait();
                        }
                    else {
						// While the menu is open, animate the cursor back and forth
						try {
							// Cursor frames change every 20 ms. animIndex bounces between 0 and 4,
							// but on turning it is set to 4 or 1, so the sequence runs 3, 4, 4, 3,
							// 2, 1, 0, 1, 2.
							sleep(20);
						} catch (Exception ex) {
                        }
                        if(forward){
                            animIndex += 1;
                        }
                        else{
                            animIndex -= 1;
                        }
                        if (animIndex >= CURSOR_COUNT || animIndex < 0) {
                            forward = !forward;
                        }
                        if (animIndex >= CURSOR_COUNT)
                        {
                            animIndex = CURSOR_COUNT -1;
                        }
                        if (animIndex < 0)
                        {
                            animIndex = 1;
                        }
                        // Only the cursor's rectangle at the current selection is repainted each
                        // frame.
                        owner.repaint(1 + menuSelection * 58,
                            12 * tileHeight + 2,
                            cursorImages[animIndex].getWidth(),
                            cursorImages[animIndex].getHeight());
                        continue;
                    }
                    switch (mode)
                    {
                    case STATE_PUSHING:
                        // Pushing uses frames 3 and 4. animFrame returns to 0 afterwards, which is
                        // what keyPressed checks before toggling the menu.
                        animFrame = 3;
                        startPush();
                        animFrame = 0;
                        break;
                    case STATE_MOVING:
                        animFrame = 1;
                        movePlayer();
                        animFrame = 0;
                        // movePlayer sets STATE_SOLVED when the exit is reached with all targets
                        // filled, or when the last level's door is bumped without keys.
                        if (mode == STATE_SOLVED)
                        {
                            nextLevel();
                        }
                        break;
                    }
                    // Returning to idle re-enables key handling. It also replaces the STATE_SOLVED
                    // that nextLevel leaves behind, so keys stay ignored for the whole fade.
                    mode = STATE_IDLE;
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        /**
         * Sets the flag, then notifies in case run is parked in wait, so the loop sees the flag
         * and ends.
         */
        public void stopThread(){
            stopped = true;
            synchronized(this){
                try{
                    notify();
                }
                catch(Exception ex){}
            }
        }
        /**
         * Animates the selected block and the player one cell in the facing direction, 2 px per
         * tick. It then commits the block's new cell, updates target flags and gates, and moves
         * the player into the block's old cell. The undo snapshot is taken before anything moves.
         */
        private void startPush(){
            if (selectedPush < 0 || selectedPush > pushData[level].length)
                return;
            // A push counts as a step. The 90 px-wide rectangle covers the step display in the
            // bar.
            stepCount++;
            owner.repaint(0, 12 * tileHeight, 90, tileHeight);
            undoAvailable = true;
            // stepCount was just incremented, so one is subtracted to save the count from before
            // this push.
            savedStepCount = stepCount - 1;
            savedStepSaved = stepCountSaved;
            savedMovingX = movingX;
            savedMovingY = movingY;
            savedPlayerCol = playerCol;
            savedPlayerRow = playerRow;
            savedFacing = facing;
            lastPushIndex = selectedPush;
            lastPushCol = pushData[level][selectedPush][0];
            lastPushRow = pushData[level][selectedPush][1];
            byte oldCol = pushData[level][selectedPush][0];
            byte oldRow = pushData[level][selectedPush][1];
            byte newCol = pushData[level][selectedPush][0];
            byte newRow = pushData[level][selectedPush][1];
            int stepX = 0;
            int stepY = 0;
            byte newPlayerCol = playerCol;
            byte newPlayerRow = playerRow;
            switch (facing)
            {
            case 0:
                newRow++;
                newPlayerRow++;
                stepY = 2;
                break;
            case 1:
                newRow--;
                newPlayerRow--;
                stepY = -2;
                break;
            case 2:
                newCol++;
                newPlayerCol++;
                stepX = 2;
                break;
            case 3:
                newCol--;
                newPlayerCol--;
                stepX = -2;
                break;
            }
            if (newRow < 0 || newRow > 11 || newCol < 0 || newCol > 10)
                return;
            // Sound 1 marks the start of each push.
            soundThread.playSound( 1);
            // The pixel animation starts from the block's and the player's current cells.
            movingX = oldCol * tileWidth;
            movingY = oldRow * tileHeight;
            playerX = playerCol * tileWidth;
            playerY = playerRow * tileHeight;
            int targetPixelX = newCol * tileWidth;
            int targetPixelY = newRow * tileHeight;
            do{
                toggle ^= 1;
                if (stepX != 0)
                {
                    movingX += stepX;
                    playerX += stepX;
                    if (stepX > 0)
                    {
                        // The repaint spans both tiles plus one step on each side, which erases
                        // the trail. For example, with 16 px tiles and the player moved right from
                        // x 16 to 18, it covers x 16 to 52.
                        owner.repaint((playerX - stepX), movingY, (tileWidth + tileWidth + stepX + stepX), tileHeight);
                    }
                    else
                    {
                        owner.repaint((movingX + stepX), movingY, (tileWidth + tileWidth - stepX - stepX), tileHeight);
                    }
                }
                else
                {
                    movingY += stepY;
                    playerY += stepY;
                    if (stepY > 0)
                    {
                        owner.repaint(movingX, (playerY - stepY), tileWidth, (tileHeight + tileHeight + stepY + stepY));
                    }
                    else
                    {
                        owner.repaint(movingX, (movingY + stepY), tileWidth, (tileHeight + tileHeight - stepY - stepY));
                    }
                }
                // The push ends when at most one step remains. Because the test uses <= and >=, it
                // also ends when the tile size is not a multiple of 2. For example, a 16 px
                // rightward push from x 32 stops after 7 ticks with the block drawn at x 46, then
                // commits the new cell.
                if ((stepX > 0 && targetPixelX <= (movingX + stepX)) ||
                    (stepY > 0 && targetPixelY <= (movingY + stepY)) ||
                    (stepX < 0 && targetPixelX >= (movingX + stepX)) ||
                    (stepY < 0 && targetPixelY >= (movingY + stepY)))
                {
                    toggle = 0;
                    int idx = 0;
                    pushData[level][selectedPush][0] = newCol;
                    pushData[level][selectedPush][1] = newRow;
                    for (idx = 0; idx < targetInfo[level].length; idx++)
                    {
                        // lastPushCol and lastPushRow equal the block's old cell here, so this
                        // clears the target the block just left.
                        if (targetInfo[level][idx][0] == lastPushCol &&
                            targetInfo[level][idx][1] == lastPushRow) 
                        {
                            targetFilled[idx] = false;
                            break;
                        }
                    }
                    for (idx = 0; idx < targetInfo[level].length; idx++)
                    {
                        if (targetInfo[level][idx][0] == newCol &&
                            targetInfo[level][idx][1] == newRow) 
                        {
                            // Sound 2 marks a block landing on a target.
                            targetFilled[idx] = true;
                            soundThread.playSound( 2);
                            break;
                        }
                    }
                    // Every group's gate is recomputed after each push, and sound 4 plays only
                    // when a gate actually changes state.
                    for (int group = 0; group < groupInfo[level].length; group++)
                    {
                        boolean allFilled = true;
                        for (int member = 1; member < groupInfo[level][group].length; member++)
                        {
                            byte memberTarget = groupInfo[level][group][member];
                            if (!targetFilled[memberTarget])
                            {
                                allFilled = false;
                                break;
                            }
                        }
                        byte gateIndex = groupInfo[level][group][0];
                        if (allFilled)
                        {
                            if ((gateData[level][gateIndex][2] & 0x80) == 0) 
                                soundThread.playSound( 4);
                            gateData[level][gateIndex][2] = (byte)0x82;
                        }
                        else
                        {
                            if (gateData[level][gateIndex][2] != 0x1) 
                                soundThread.playSound( 4);
                            gateData[level][gateIndex][2] = 0x1;
                        }
                        owner.repaintCell(gateData[level][gateIndex][0], gateData[level][gateIndex][1]);
                    }
                    // The old and new block cells are repainted because the block's stored cell
                    // has just changed.
                    owner.repaintCell(oldCol, oldRow);
                    owner.repaintCell(newCol, newRow);
                    // The player ends where the block was, one cell behind it.
                    playerCol = newPlayerCol;
                    playerRow = newPlayerRow;
                    owner.repaintCell(playerCol, playerRow);
                    break;
                }
                try { sleep(1); } catch (Exception ex) {}
            }
            while (true);
        }
        /**
         * Moves the player one cell in the facing direction, 2 px per tick, then collects any key
         * on the new cell and checks the exit. On the last level, walking into the door cell
         * spends keys instead of moving while the door is shut. Every call counts a step,
         * including a door bump.
         */
        private void movePlayer()
        {
            stepCount++;
            owner.repaint(0, 12 * tileHeight, 90, tileHeight);
            byte startCol = playerCol;
            byte startRow = playerRow;
            byte newCol = startCol;
            byte newRow = startRow;
            int stepX = 0;
            int stepY = 0;
            switch (facing)
            {
                case 0:
                    newRow++;
                    stepY = 2;
                    break;
                case 1:
                    newRow--;
                    stepY = -2;
                    break;
                case 2:
                    newCol++;
                    stepX = 2;
                    break;
                case 3:
                    newCol--;
                    stepX = -2;
                    break;
            }
            if (newRow < 0 || newRow > 11 || newCol < 0 || newCol > 10)
                return;
            // The last level's door opens one stage per collected key
            if (level == 5 && newCol == 5 && newRow == 9 && doorStage < 4)
            {
                // Bumping the door with keyCount 0 and doorStage below 3 sets STATE_SOLVED,
                // which on this level ends the game with the lose text. Otherwise each bump spends
                // one key for one door stage. At doorStage 3 with none left, the door opens
                // anyway. The player never enters the door cell while doorStage is below 4.
                if (keyCount < 1 && doorStage < 3)
                {
                    mode = STATE_SOLVED;
                }
                else
                {
                    if (keyCount > 0)
                    {
                        soundThread.playSound( 3);
                        doorStage++;
                        keyCount--;
                    }
                    else if (doorStage == 3)
                    {
                        soundThread.playSound( 4);
                        doorStage = 4;
                    }
                    // The player stays put, so only the door cell needs redrawing.
                    owner.repaintCell(5, 9); 
                }
                return;
            }
            // The animation runs from the starting cell, and the cell fields change only when it
            // ends.
            playerX = startCol * tileWidth;
            playerY = startRow * tileHeight;
            int targetPixelX = newCol * tileWidth;
            int targetPixelY = newRow * tileHeight;
            do{
                toggle ^= 1;
                if (stepX != 0)
                {
                    playerX += stepX;
                    if (stepX > 0)
                    {
                        // The repaint covers the tile at its new position plus the step just left
                        // behind, so no trail remains.
                        owner.repaint((playerX - stepX), playerY, (tileWidth + stepX + stepX), tileHeight);
                    }
                    else
                    {
                        owner.repaint((playerX + stepX), playerY, (tileWidth - stepX - stepX), tileHeight);
                    }
                }
                else
                {
                    playerY += stepY;
                    if (stepY > 0)
                    {
                        owner.repaint(playerX, (playerY - stepY), tileWidth, (tileHeight + stepY + stepY));
                    }
                    else
                    {
                        owner.repaint(playerX, (playerY + stepY), tileWidth, (tileHeight - stepY - stepY));
                    }
                }
                if ((stepX > 0 && targetPixelX <= (playerX + stepX)) ||
                    (stepY > 0 && targetPixelY <= (playerY + stepY)) ||
                    (stepX < 0 && targetPixelX >= (playerX + stepX)) ||
                    (stepY < 0 && targetPixelY >= (playerY + stepY)))
                {
                    toggle = 0;
                    playerCol = newCol;
                    playerRow = newRow;
                    owner.repaintCell(playerCol, playerRow);
                    int keyIndex = 0;
                    // Walking onto an uncollected key collects it. Below the last level each key
                    // adds one to keyCount, which is later spent on the last level's door.
                    for (keyIndex = 0; keyIndex < keyInfo[level].length; keyIndex++)
                    {
                        if (keyInfo[level][keyIndex][0] == 0 &&
                            keyInfo[level][keyIndex][2] == newCol &&
                            keyInfo[level][keyIndex][3] == newRow)
                        {
                            // State 1 hides the key from paint and removes it from the push and
                            // pickup checks.
                            keyInfo[level][keyIndex][0] = 1;
                            if (level < 5) 
                                keyCount++;
                            soundThread.playSound( 2);
                            break;
                        }
                    }
                    // On the exit cell, the whole canvas is repainted and serviceRepaints waits
                    // for it, so the finished board is on screen before any fade capture. The
                    // level counts as solved only if every target is filled; otherwise the exit is
                    // an ordinary cell.
                    if (playerCol == exitInfo[level][1] &&
                        playerRow == exitInfo[level][2])
                    {
                        boolean allFilled = true;
                        owner.repaint(0, 0, owner.getWidth(), owner.getHeight());
                        owner.serviceRepaints();
                        for (int index = 0; index < targetFilled.length; index++)
                        {
                            if (!targetFilled[index])
                            {
                                allFilled = false;
                                break;
                            }
                        }
                        if (allFilled)
                        {
                            mode = STATE_SOLVED;
                        }
                    }
                    break;
                }
                try { sleep(1); } catch (Exception ex) {}
            }
            while (true);
        }
        /**
         * Level 5 is the last. It loads the end picture chosen by doorStage, scrolls the credits
         * up 2 px every 100 ms from y = 190 down to 16 (88 frames), pauses 1.5 s, then exits.
         * Other levels fade out, advance, and fade in.
         */
        private void nextLevel() {
            soundThread.playSound( 3);
            if (level == 5)
            {
				gameFinished = true;
                try {
                    if (doorStage > 3) {
                        // If loading fails, endImage stays null and paint draws nothing for the
                        // end screen.
                        endImage = Image.createImage("/end.png");
                    } else {
                        endImage = Image.createImage("/gameover.png");
                    }
				} catch (Exception ex1) { 
				}
				while (textY > 15) {
					owner.repaint();
                    textY -= 2;
                    try {
                        sleep(100);
                    } catch (Exception ex2) {
                    }
                }
                try {
                    sleep(1500);
                } catch (Exception ex){
                }
                // Hands control back to Maze once the text has scrolled and the pause is over.
                owner.stopGame();
            }
            else
            {
                // Fade out by lowering the alpha nibble of the captured screen
                owner.bufferInUse = true ;
                // With bufferInUse set, this paint goes to backBuffer and is copied into
                // pixelBuffer. mode is already STATE_SOLVED, so the player is left out of the
                // capture.
                owner.repaint(0, 0, owner.getWidth(), owner.getHeight());
                owner.serviceRepaints();
                // Seven frames, writing alpha 15, 13, …, 3 into the top 4 bits of each pixel. For
                // example, 0xF123 becomes 0x7123 when i is 7. paint draws each frame over black,
                // so the screen darkens step by step.
                for (int i = 15; i > 1; i-=2) {
                    for (int index = 0; index < owner.pixelBuffer.length; index++)
                    {
                        owner.pixelBuffer[index] = (short)(owner.pixelBuffer[index] & 0xFFF);
                        owner.pixelBuffer[index] = (short)(owner.pixelBuffer[index] | (i << 12));
                    }
                    owner.repaint();
                    // Each frame is painted and shown for 50 ms before the next changes the buffer.
                    owner.serviceRepaints();
                    try { sleep(50); } catch (Exception ex) {}
                }
                // Progress is saved with the new level number and the current keys before the next
                // board is built.
                level++;
                Maze.getInstance().saveProgress(level, keyCount);   
                owner.resetLevel();
                // resetLevel sets mode to idle. Setting STATE_SOLVED again keeps the player out of
                // the new capture and makes paint show pixelBuffer rather than the live board
                // during the fade in.
                mode = STATE_SOLVED;
                owner.bufferInUse = true;
                owner.repaint(0, 0, owner.getWidth(), owner.getHeight());
                owner.serviceRepaints();
                // Fade in over seven frames, with alpha 0, 2, …, 12 written into the new capture.
                for (int i = 0; i <= 13; i+=2)
                {
                    for (int index = 0; index < owner.pixelBuffer.length; index++)
                    {
                        owner.pixelBuffer[index] = (short)(owner.pixelBuffer[index] & 0xFFF);
                        owner.pixelBuffer[index] = (short)(owner.pixelBuffer[index] | (i << 12));
                    }
                    owner.repaint();
                    // Each frame is painted and shown for 50 ms before the next changes the buffer.
                    owner.serviceRepaints();
                    try { sleep(50); } catch (Exception ex) {}
                }
                owner.repaint(0, 0, owner.getWidth(), owner.getHeight());
            }
        }
    }   
    
    /**
     * Plays short sounds on its own thread so callers never wait for playback. By use: 1 starts a
     * push, 2 fills a target or collects a key, 3 spends a door key or ends a level, 4 changes a
     * gate or opens the door without a key.
     */
    static class SoundThread extends Thread
    {
        boolean stopped; 
        int soundId; 
        private final byte []  caseSoundData;
        private final byte []  balkSoundData;
        private final byte []  winSoundData;
        private final byte []  gameOverSoundData;
        private Sound    caseSound;
        private Sound    balkSound;
        private Sound    winSound;
        private Sound    gameOverSound;
        private final GameCanvas owner;

        
        public SoundThread(GameCanvas canvas) {
            this.owner = canvas;
            stopped = false;
            soundId = 1;
            // Sound data passed unchanged to the Sound constructor and init, with format argument
            // 1.
            caseSoundData = new byte [] {
                    2,74,58,64,4,0,15,20,-53,-27,104,66,-124,104,66,-128,0
                };
            balkSoundData = new byte [] {
                    2,74,58,64,4,0,19,20,-59,21,-95,
                    -54,21,-95,106,16,73,10,0,0
                };
            winSoundData = new byte[] {
                    2,74,58,64,4,0,61,20,-53,4,-39,92,-44,45,-88,-84,8,66,-47,56,-112,-91,
                    -124,-104,-119,10,89,81,56,-112,-67,-124,-100,-123,115,16,81,56,36,-31,0,0,
                };
            gameOverSoundData = new byte[] {
                    2,74,58,64,4,0,15,20,-59,26,-95,10,19,-95,10,0,0
                };
            caseSound = null;
            balkSound = null;
            winSound = null;
            gameOverSound = null;
            // Each sound is built in its own try block. A failure leaves only that field null, and
            // calling play on it later throws inside run's catch.
            try{
                caseSound = new Sound( caseSoundData,1);
                caseSound.init(caseSoundData,1);
            }catch(Exception ex){
                System.out.println(ex.getMessage());
            }
            try{
                balkSound = new Sound( balkSoundData,1);
                balkSound.init(balkSoundData,1);
            }catch(Exception ex){
                System.out.println(ex.getMessage());
            }
            try{
                winSound = new Sound( winSoundData,1);
                winSound.init(winSoundData,1);
            }catch(Exception ex){
                System.out.println(ex.getMessage());
            }
            try{
                gameOverSound = new Sound( gameOverSoundData,1);
                gameOverSound.init(gameOverSoundData,1);
            }catch(Exception ex){
                System.out.println(ex.getMessage());
            }
        }
        public void stopSounds()
        {
            stopped = true;
            clearSounds();
            synchronized (this)
            {
                notify();
            }
        }
        /**
         * Records the requested id and wakes run, which reads soundId once it leaves its wait.
         */
        public void playSound( int soundId)
        {
            clearSounds();
            this.soundId = soundId;
            synchronized (this)
            {
                notify();
            }
        }
        public void run()
        {
            while (!stopped)
            {
                synchronized (this)
                {
                    try
                    {
                        // Sleeps until playSound or stopSounds notifies. The stop flag is checked
                        // again after waking, so a stop request skips playback.
                        this.wait();
                    }
                    catch (Exception ex) { }
                }
                if (stopped) 
                    break;
                if (soundId == 1) {
                    try
                    {
                        // play(1) plays the sound once.
                        caseSound.play(1);
                    }
                    catch (Exception ex) { }
                }
                else if (soundId == 2) {
                    try
                    {
                        balkSound.play(1);
                    }
                    catch (Exception ex) { }
                }
                else if(soundId == 3){
                    try
                    {
                        winSound.play(1);
                    }
                    catch (Exception ex) { }
                }
                else if(soundId == 4){
                    try
                    {
                        gameOverSound.play(1);
                    }
                    catch (Exception ex) { }
                }
            }
        }
        
        public void clearSounds()
        {
        }
    }   
}
