/*
 * Runs the whole game screen: one canvas keeps a byte state machine, the key flags, the shared
 * static image arrays and a MapRenderer holding the player Sprite, while a GameConfig object holds
 * the door, event, property and relation tables that drive the story. keyPressed turns keys into
 * state changes and movement flags; setState arms a one-shot java.util.Timer task carrying an
 * action code, and tick(action) does that state's work, re-arms the same code and repaints. In
 * STATE_PLAYING each tick runs handleTileInteraction, triggerEvent and gameLoop in that order, and
 * showText diverts any dialog into STATE_TEXT. saveGame packs the tables into record stores, and
 * loadData unpacks them in the same order. loadImages, loadFrames, loadLevel and releaseImages
 * load and free the static images around level changes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas covers the whole display. paint and its helpers hard-code a 128x128 area, with the
 * map above y 93 and the HUD panel below it.
 */
final class GameCanvas extends FullCanvas {
   // How long '9' must be held before the level code box opens.
   public static final int TIMEOUT_MS = 1900000;
   /**
    * State codes are compared by value. setState arms a timer action only for PLAYING, LEVEL_MAP,
    * MENU, CODE_ENTRY and TEXT, so any other code leaves no action pending.
    */
   public static final byte STATE_LOADING = 6;
   public static final byte STATE_CREDITS = 11;
   public static final byte STATE_EXIT = 4;
   public static final byte STATE_START = 1;
   public static final byte STATE_CODE_ENTRY = 8;
   public static final byte STATE_LEVEL_MAP = 5;
   public static final byte STATE_MENU = 7;
   public static final byte STATE_TEXT = 9;
   public static final byte STATE_IDLE = 0;
   public static final byte STATE_PAUSED = 3;
   public static final byte STATE_PLAYING = 2;
   public static final byte STATE_SAVE = 10;
   /**
    * One Timer thread runs every scheduled GcTask, so the scheduled actions never run at the same
    * time as each other.
    */
   private Timer timer;
   int level;
   /**
    * Read through getState. hideNotify and showNotify write this field directly, bypassing
    * setState, so those changes neither cancel nor arm a timer task.
    */
   private byte state = STATE_IDLE;
   /**
    * Written by suspend and startGame and read back by restoreState. The constructor starts it at
    * STATE_PLAYING.
    */
   private byte savedState;
   static Image selectorImage;
   /**
    * Position and facing from before the last key press. handleTileInteraction compares them with
    * the current ones so that a step-on hint is shown again only after the player has moved or
    * turned.
    */
   int lastPlayerX;
   int lastPlayerDir;
   int lastPlayerY;
   /**
    * Counts gameLoop ticks since the last loadLevel call. Timed events fire when it equals 3 on
    * level 22 and 15 on levels 18 and 19.
    */
   int level_tickTimer;
   MapRenderer map;
   Sprite player;
   /**
    * Static image arrays are shared by every instance. A null entry means not loaded, and
    * loadImages fills only the entries that are null.
    */
   static Image[] playerFrames;
   Sprite introSpriteC;
   static Image[] startFrames;
   Sprite startSprite;
   static Image[] sprite3Frames;
   Sprite introSpriteB;
   static Image[] doorFrames;
   static Image[] npcFrames;
   Sprite npcSprite;
   static Image[] barImages;
   static Image iconImage;
   static Image bonusImage;
   static Image[] endFrames;
   static Image[] largeFrames;
   static Image[] mediumFrames;
   static Image[] finalFrames;
   Sprite endSprite;
   Sprite bossSprite;
   Sprite ladderSprite;
   Sprite finalSprite;
   static Image[] overlayFrames;
   static Image[] waterFrames;
   /**
    * Incremented on every tick and used through modulo for blinking. showText and key 1 reset it
    * to 0.
    */
   public int animCounter;
   /**
    * keyPressed sets these flags and keyReleased or clearInput clears them. After any direction
    * press only one of the four direction flags is true.
    */
   boolean leftPressed;
   boolean upPressed;
   boolean rightPressed;
   boolean downPressed;
   boolean firePressed;
   boolean key0Pressed;
   boolean key1Pressed;
   boolean key9Pressed;
   boolean starPressed;
   boolean floorClicked;
   boolean typeClicked;
   boolean pressClicked;
   boolean scrollMap;
   boolean canMove;
   /**
    * 1-based index into data.relations and GameConfig.levelNames. updateFloor recomputes it from
    * the level and the player's cell on every tick.
    */
   int floor;
   String[] menuItems;
   int menuIndex;
   /**
    * Remembers the option menu cursor between openings. It starts at 33 and is also set by
    * checkFinalCondition.
    */
   int menuSaved;
   /**
    * Property id picked in the option menu. handleTileInteraction uses it while interactMode is 3.
    */
   int selectedIndex;
   long lastKeyNineTime;
   /**
    * While true, keyPressed ignores every key unless the state is STATE_TEXT. tick clears it at
    * the start of each tick.
    */
   boolean inputLocked;
   /**
    * Each cell holds the entered digit plus one, so 0 means an empty cell.
    */
   int[] codeDigits;
   /**
    * 1 for walking, 2 after the fire key or main menu item 0, and 3 after an option menu item is
    * picked. It selects which branch of handleTileInteraction runs on the next tick.
    */
   private int interactMode;
   /**
    * True while texts is being shown as a series. keyPressed advances through the series with
    * count and clears this flag when the last entry is reached.
    */
   boolean textSeries;
   /**
    * Set to 6 by startTextTimer and decremented once per gameLoop. The saving notice is painted
    * while it is above 0.
    */
   int textTimer;
   GameConfig data;
   private String dialogText;
   private GcTask actionTask;
   String[] texts;
   /**
    * Raised in steps of 20 by event 7 while it is below 100. It also shortens the level-19 limit
    * of 300 - percent*3/2 ticks; for example, percent 40 gives 240 ticks.
    */
   int percent;
   /**
    * 1-based cursor cell in the code box, kept within 1..4.
    */
   private int index;
   int digitCount;
   /**
    * Counts ticks that gameLoop runs in STATE_PLAYING on level 19. It is compared against 300 -
    * percent*3/2.
    */
   long timerTicks;
   /**
    * Spawn cell and facing used by the next startGame. The constructor and restoreFromSave set
    * them from savedValues, and triggerEvent sets them from a door's destination.
    */
   int savedDir;
   int savedX;
   int savedY;
   Font font;
   /**
    * 1 selects the main menu in GameConfig.menuItemsMain, and 2 selects the option menu in
    * GameConfig.optionTexts.
    */
   int menuType;
   boolean playing;
   /**
    * Set by exitGame. While true, paint shows only the black fill and gameLoop returns at once.
    */
   boolean pause;
   private boolean bossDefeated;
   /**
    * Incremented on every tick. After game over it drives the closing bars in paint, and
    * checkGameOver moves to STATE_EXIT once it reaches 10.
    */
   int fadeTimer;
   /**
    * Written by drawWrappedText during paint and read by keyPressed to decide between scrolling
    * and closing or advancing the dialog.
    */
   boolean lastLineShown;
   boolean gameOver;
   boolean isInit;
   int[][] spawnPoints;
   boolean running;
   /**
    * One byte per level, 22 in all. gameLoop sets a level's entry to 1 on its first tick there,
    * and drawLevelMap outlines those levels in yellow. loadData replaces the array with the stored
    * one.
    */
   byte[] levelOpened;
   int count;
   /**
    * Index of the top wrapped line shown in the dialog. showText resets it and each key press
    * while lines remain adds one.
    */
   int firstLine;
   String[] wrappedTextList;
   public boolean key1Hit = false;
   private boolean key1Latch;
   /**
    * tick sets it on every tick. showNotify resumes from PAUSED only while it is false.
    */
   boolean pauseNotify;
   /**
    * Makes the first tick that runs while the canvas is shown call loader.resetState exactly once.
    */
   boolean notificationEnabled;
   boolean textDone;
   int auxCounter;
   int auxValue;
   int dialogStep;
   /**
    * Cycles through 1..4 on each press of key 0, and startGame sets it to 0.
    */
   int saveCycle;

   /**
    * Restores level, spawn cell, facing and percent from GameConfig.savedValues. loadImages must
    * run before the Sprites are built because they take playerFrames and npcFrames. inputLocked
    * ends up true, after an earlier false, so keys are ignored until the first tick clears it.
    * npcSprite is created here but added to the map only by loadSprites. isInit stays false until
    * the canvas is fully built.
    */
   GameCanvas() {
      this.savedState = STATE_PLAYING;
      this.leftPressed = false;
      this.upPressed = false;
      this.rightPressed = false;
      this.downPressed = false;
      this.firePressed = false;
      this.key0Pressed = false;
      this.key1Pressed = false;
      this.key9Pressed = false;
      this.starPressed = false;
      this.canMove = true;
      this.floor = 1;
      this.level = GameConfig.savedValues[0];
      this.savedX = GameConfig.savedValues[1];
      this.savedY = GameConfig.savedValues[2];
      this.savedDir = GameConfig.savedValues[3];
      this.percent = GameConfig.savedValues[7];
      this.lastPlayerX = 0;
      this.lastPlayerY = 0;
      this.lastPlayerDir = 1;
      this.dialogStep = 0;
      this.menuType = 1;
      this.selectedIndex = 0;
      this.typeClicked = false;
      this.auxCounter = 0;
      this.inputLocked = false;
      this.pressClicked = false;
      this.textSeries = false;
      this.timerTicks = 0L;
      this.levelOpened = new byte[22];
      this.floorClicked = false;
      this.running = false;
      this.menuSaved = 33;
      this.firstLine = 0;
      this.saveCycle = 1;
      this.count = 1;
      this.auxValue = 0;
      this.bossDefeated = false;
      this.inputLocked = true;
      this.data = new GameConfig();
      this.isInit = false;
      loadImages();
      this.map = new MapRenderer(this, 128, 96);
      this.player = new Sprite(this.map, playerFrames, 7, 24, 1, 1);
      this.map.addUnit(this.player);
      this.player.health = GameConfig.maxStats[0];
      this.player.ammo = GameConfig.maxStats[1];
      this.player.stamina = GameConfig.maxStats[2];
      this.npcSprite = new Sprite(this.map, npcFrames, 8, 24, 3, 2);
      this.timer = new Timer();
      this.isInit = true;
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   /**
    * Actions 1 to 4 match the codes that setState schedules for PLAYING, MENU/CODE_ENTRY, TEXT and
    * LEVEL_MAP. Each action re-arms itself only while the state still matches, then the frame is
    * painted at once through serviceRepaints.
    */
   public void tick(short action) {
      if (!this.notificationEnabled && this.isShown()) {
         GameMidlet.instance.loader.resetState();
         this.notificationEnabled = true;
      }

      ++this.animCounter;
      ++this.fadeTimer;
      this.checkTimeout();
      this.pauseNotify = true;
      this.inputLocked = false;
      // The intro series runs on level 1 while event 6 is unset. A pending gameStarted flag is
      // cleared instead, which skips the intro for that one tick.
      if (GameMidlet.gameStarted || this.level != 1 || data.eventFlags[6][0] != 0) {
         GameMidlet.gameStarted = false;
      } else {
         this.texts = GameConfig.introTexts;
         this.textSeries = true;
         this.showText(this.texts[0]);
         // Setting event 6 at once makes sure the intro series starts only once.
         data.eventFlags[6][0] = 1;
      }

      // The floor must match the current cell before interaction, because handleTileInteraction
      // indexes data.relations by floor.
      this.updateFloor();
      if (action == 1 && this.state == STATE_PLAYING) {
         // The task is re-armed before the work. If the work moves to a non-playing state,
         // setState cancels this newly armed task, and the playing loop stops.
         this.scheduleAction((short)1, 300);
         this.handleTileInteraction();
         this.triggerEvent();
         this.gameLoop();
      }

      // These states only need a repaint for blinking and cursors, so they re-arm at shorter
      // delays and do no game work.
      if (action == 2 && (this.state == STATE_CODE_ENTRY || this.state == STATE_MENU || this.state == STATE_LEVEL_MAP)) {
         this.scheduleAction((short)2, 150);
      }

      if (action == 3 && this.state == STATE_TEXT) {
         this.scheduleAction((short)3, 100);
      }

      if (action == 4 && this.state == STATE_LEVEL_MAP) {
         this.scheduleAction((short)4, 100);
      }

      this.repaint();
      this.serviceRepaints();
   }

   /**
    * A fresh GcTask is created each time because a java.util.TimerTask cannot be scheduled twice.
    * The field keeps the latest task so that setState, openMenu and suspend can cancel it.
    */
   private void scheduleAction(short action, int delayMs) {
      this.actionTask = new GcTask(this, action);
      this.timer.schedule(this.actionTask, delayMs);
   }

   synchronized void restoreState() {
      this.setState(this.savedState);
   }

   /**
    * Writes tileId into the cell the player faces, with tiles indexed [column][row]. Mode 1
    * targets row+1, mode 2 column+1, mode 3 row-1 and mode 4 column-1; for example, a player at
    * (5,7) in mode 2 changes tiles[6][7]. Any other mode writes nothing.
    */
   void placeTile(byte tileId) {
      int tileX = this.player.column;
      int tileY = this.player.row;
      if (tileX <= this.map.mapWidth && tileX >= 0 && (tileY <= this.map.mapHeight && tileY >= 0)) {
         switch(this.player.getMode()) {
         case 1:
            this.map.tiles[tileX][tileY + 1] = tileId;
            break;
         case 2:
            this.map.tiles[tileX + 1][tileY] = tileId;
            break;
         case 3:
            this.map.tiles[tileX][tileY - 1] = tileId;
            break;
         case 4:
            this.map.tiles[tileX - 1][tileY] = tileId;
         }

      }
   }

   /**
    * Level 22 first drops the earlier level art and loads the four "b" frames and the bonus image,
    * with the packed player image data held only during that load. Leaving level 17 for 10 or
    * level 18 for 20 sets an event flag and opens a door. For an index outside 1..22 only
    * level_tickTimer is reset, so a code such as 0 or 1189 changes nothing else.
    */
   public void loadLevel(int levelIndex) {
      if (levelIndex == 22) {
         selectorImage = null;
         npcFrames = null;
         startFrames = null;
         doorFrames = null;
         sprite3Frames = null;
         mediumFrames = null;
         largeFrames = null;
         finalFrames = null;
         System.gc();
         if (GameMidlet.playerImageData == null) {
            GameMidlet.playerImageData = GameMidlet.loadPackedImages("/playerImg.pkg");
         }

         if (endFrames == null) {
            endFrames = this.loadFrames(endFrames, 4, "b");
         }

         if (bonusImage == null) {
            bonusImage = GameMidlet.loadImage("/playerImg/b-5.png");
         }

         GameMidlet.playerImageData = null;
         GameMidlet.textureIds = null;
      }

      this.level_tickTimer = 0;
      if (levelIndex >= 1 && levelIndex <= 22) {
         if (this.level == 17 && levelIndex == 10) {
            data.eventFlags[8][0] = 1;
            data.doors[43][8] = 1;
         } else if (this.level == 18 && levelIndex == 20) {
            data.eventFlags[9][0] = 1;
            data.doors[62][8] = 1;
         }

         this.level = levelIndex;
         // suspend records the current state and cancels the pending action before
         // GameMidlet.refreshScreen takes over the level switch.
         this.suspend();
         GameMidlet.instance.refreshScreen();
      }
   }

   /**
    * Door rows hold [1] floor, [2] column, [3] row, [4] required facing, [5] target floor, [6] and
    * [7] destination cell, and [8] an open flag of 1. The nested loops scan the doors in order and
    * stop at the first open door that the player stands on with the required facing.
    */
   void triggerEvent() {
      int i = 0;

      while(true) {
         while(true) {
            if (i >= data.doors.length) {
               return;
            }

            if (data.doors[i][8] == 1 && data.doors[i][1] == this.floor && data.doors[i][3] == this.player.row && data.doors[i][2] == this.player.column && this.player.getMode() == data.doors[i][4]) {
               // When the tile to the door's left is 8 or 9, the player arrives facing mode 2, one
               // column to the right of the stored destination.
               if (this.map.tiles[data.doors[i][2] - 1][data.doors[i][3]] != 8 && this.map.tiles[data.doors[i][2] - 1][data.doors[i][3]] != 9) {
                  this.savedDir = data.doors[i][4];
                  this.savedX = data.doors[i][6];
                  this.savedY = data.doors[i][7];
               } else {
                  this.savedDir = 2;
                  this.savedX = data.doors[i][6] + 1;
                  this.savedY = data.doors[i][7];
               }

               // The target floor is turned into a level number by findLevelIndex. Level 19 is
               // entered only after event 2 is set; otherwise no switch happens, although the
               // spawn fields have already changed.
               if (this.findLevelIndex(data.doors[i][5]) != 19 || data.eventFlags[2][0] == 1) {
                  this.setState(STATE_LOADING);
                  // The static tile image array is dropped before loadLevel, so the old level's
                  // tiles are not kept.
                  MapRenderer.tileImages = null;
                  this.loadLevel(this.findLevelIndex(data.doors[i][5]));
               }

               return;
            }

            ++i;
         }
      }
   }

   /**
    * Relation rows for the current floor hold [0] object id (indexing tileInfo), [1] and [2] cell,
    * [3] kind (1 step-on, 2 examine), [4] and [5] required flags, [6] granted property, [7]
    * default text, [8] text when only [4] is set, [9] text when only [5] is set, [10] success
    * text, [11] event id and [13] done flag. The loop fires every matching entry, and the code
    * after the loop gives a generic reply when nothing handled the action.
    */
   void handleTileInteraction() {
      try {
         boolean elseInteract = false;
         String message;
         StringBuffer textBuffer;

         for(int i = 0; i < data.relations[this.floor - 1].length; ++i) {
            // Step-on entries fire only when the player is exactly on the entry's cell and the
            // entry is not yet done.
            if (data.relations[this.floor - 1][i][13] == 0 && data.relations[this.floor - 1][i][3] == 1 && this.player.column == data.relations[this.floor - 1][i][1] && this.player.row == data.relations[this.floor - 1][i][2]) {
               // A [4] value of -2 keeps the entry from firing automatically; it then only shows
               // hints.
               if (data.relations[this.floor - 1][i][4] != -2 && this.isFlagSet(data.relations[this.floor - 1][i][4]) && this.isFlagSet(data.relations[this.floor - 1][i][5])) {
                  this.showText(GameConfig.texts[data.relations[this.floor - 1][i][10]]);
                  data.relations[this.floor - 1][i][13] = 1;
                  // Neighbouring entries that share an event id in 10..24 are marked done
                  // together, so a paired trigger cannot fire a second time.
                  if (i < data.relations[this.floor - 1].length - 1 && data.relations[this.floor - 1][i][11] == data.relations[this.floor - 1][i + 1][11] && (data.relations[this.floor - 1][i][11] >= 10 && data.relations[this.floor - 1][i][11] <= 24)) {
                     data.relations[this.floor - 1][i + 1][13] = 1;
                  }

                  if (i > 0 && data.relations[this.floor - 1][i][11] == data.relations[this.floor - 1][i - 1][11] && (data.relations[this.floor - 1][i][11] >= 10 && data.relations[this.floor - 1][i][11] <= 24)) {
                     data.relations[this.floor - 1][i - 1][13] = 1;
                  }

                  // Event ids up to 9 and from 25 up set their own flag. Ids 10..24 instead open
                  // up to three doors whose indices are in eventFlags[id][0..2], where 0 means no
                  // door.
                  if (data.relations[this.floor - 1][i][11] <= 9 || data.relations[this.floor - 1][i][11] >= 25) {
                     data.eventFlags[data.relations[this.floor - 1][i][11]][0] = 1;
                  } else {
                     if (data.eventFlags[data.relations[this.floor - 1][i][11]][0] != 0) {
                        data.doors[data.eventFlags[data.relations[this.floor - 1][i][11]][0]][8] = 1;
                     }

                     if (data.eventFlags[data.relations[this.floor - 1][i][11]][1] != 0) {
                        data.doors[data.eventFlags[data.relations[this.floor - 1][i][11]][1]][8] = 1;
                     }

                     if (data.eventFlags[data.relations[this.floor - 1][i][11]][2] != 0) {
                        data.doors[data.eventFlags[data.relations[this.floor - 1][i][11]][2]][8] = 1;
                     }
                  }
               } else if (this.lastPlayerX != this.player.column || this.lastPlayerY != this.player.row || this.lastPlayerDir != this.player.getMode()) {
                  this.interactMode = 1;
                  int j = 0;

                  while(true) {
                     if (j >= data.doors.length) {
                        break;
                     }

                     if (this.floor == data.doors[j][1] && data.relations[this.floor - 1][i][1] == data.doors[j][2] && data.relations[this.floor - 1][i][2] == data.doors[j][3] && data.doors[j][4] == this.player.mode) {
                        if (data.relations[this.floor - 1][i][5] != 0 && this.isFlagSet(data.relations[this.floor - 1][i][4]) && !this.isFlagSet(data.relations[this.floor - 1][i][5])) {
                           this.showText(GameConfig.texts[data.relations[this.floor - 1][i][8]]);
                        } else if (data.relations[this.floor - 1][i][5] != 0 && this.isFlagSet(data.relations[this.floor - 1][i][5]) && !this.isFlagSet(data.relations[this.floor - 1][i][4])) {
                           this.showText(GameConfig.texts[data.relations[this.floor - 1][i][9]]);
                        } else {
                           this.showText(GameConfig.texts[data.relations[this.floor - 1][i][7]]);
                        }
                        break;
                     }

                     ++j;
                  }
               }
            } else if (this.interactMode == 2 && data.relations[this.floor - 1][i][13] == 0 && this.collidesWithTile(this.player.column, this.player.row, this.player.getMode(), this.floor, i)) {
               if (data.relations[this.floor - 1][i][3] == 2 && data.relations[this.floor - 1][i][4] != -2 && this.isFlagSet(data.relations[this.floor - 1][i][4]) && this.isFlagSet(data.relations[this.floor - 1][i][5])) {
                  // Object 50 on floor 24 responds only when GameMidlet.currentHour returns 23 or
                  // 0. At any other hour it shows text 70 and the method returns.
                  if (this.floor == 24 && data.relations[this.floor - 1][i][0] == 50 && GameMidlet.currentHour() != 23 && GameMidlet.currentHour() != 0) {
                     this.interactMode = 1;
                     this.showText(GameConfig.texts[70]);
                     return;
                  }

                  // When the entry grants an item, the message is texts[1], then the item name,
                  // then the success text.
                  if (data.relations[this.floor - 1][i][6] != 0) {
                     textBuffer = new StringBuffer();
                     message = textBuffer.append(GameConfig.texts[1]).append(GameConfig.optionTexts[data.relations[this.floor - 1][i][6]]).append(GameConfig.texts[data.relations[this.floor - 1][i][10]]).toString();
                  } else {
                     message = GameConfig.texts[data.relations[this.floor - 1][i][10]];
                  }

                  // Event 7 adds 20 to percent and appends texts[66] with the new value; for
                  // example, 60 becomes 80 and the message ends in "80%".
                  if (data.relations[this.floor - 1][i][11] == 7 && this.percent < 100) {
                     this.percent += 20;
                     textBuffer = (new StringBuffer()).append(message);
                     message = textBuffer.append(GameConfig.texts[66]).append(this.percent).append("%").toString();
                  }

                  this.showText(message);
                  data.properties[data.relations[this.floor - 1][i][6]][0] = 1;
                  data.relations[this.floor - 1][i][13] = 1;
                  data.eventFlags[data.relations[this.floor - 1][i][11]][0] = 1;
                  // checkFinalCondition may replace this dialog with a longer one when the final
                  // item set is complete.
                  this.checkFinalCondition(message);
               } else if (data.relations[this.floor - 1][i][5] != 0 && this.isFlagSet(data.relations[this.floor - 1][i][4]) && !this.isFlagSet(data.relations[this.floor - 1][i][5])) {
                  this.showText(GameConfig.texts[data.relations[this.floor - 1][i][8]]);
               } else if (data.relations[this.floor - 1][i][5] != 0 && this.isFlagSet(data.relations[this.floor - 1][i][5]) && !this.isFlagSet(data.relations[this.floor - 1][i][4])) {
                  this.showText(GameConfig.texts[data.relations[this.floor - 1][i][9]]);
               } else if (data.relations[this.floor - 1][i][0] == 51) {
                  this.showText(GameConfig.texts[62]);
               } else {
                  this.showText(GameConfig.texts[data.relations[this.floor - 1][i][7]]);
               }

               // Marks the action as handled, so the generic replies after the loop are skipped.
               elseInteract = true;
            } else if (this.interactMode == 3 && data.relations[this.floor - 1][i][13] == 0 && this.collidesWithTile(this.player.column, this.player.row, this.player.getMode(), this.floor, i)) {
               // The first entry in front that needs neither [4] nor [5] ends the whole loop.
               // Later entries are not checked, and unless an earlier entry was handled, the
               // generic use reply follows.
               if (this.selectedIndex != data.relations[this.floor - 1][i][4] && this.selectedIndex != data.relations[this.floor - 1][i][5]) {
                  break;
               }

               // The selected item matches [4] while [5] is 0 or already set, or matches [5] while
               // [4] is set.
               if (this.selectedIndex == data.relations[this.floor - 1][i][4] && (data.relations[this.floor - 1][i][5] == 0 || this.isFlagSet(data.relations[this.floor - 1][i][5])) || this.selectedIndex == data.relations[this.floor - 1][i][5] && this.isFlagSet(data.relations[this.floor - 1][i][4])) {
                  // Item 26 is refused until event 4 is set, and also while door 57 is closed and
                  // the level-19 count is below 300 - percent*3/2; for example, percent 20 gives a
                  // limit of 270.
                  if (data.relations[this.floor - 1][i][4] == 26 && (data.eventFlags[4][0] == 0 || this.timerTicks < 300 - this.percent * 3 / 2 && data.doors[57][8] == 0)) {
                     this.showText(GameConfig.texts[3]);
                     return;
                  }

                  // A property with [4] equal to 0 is used up. Both required items are removed
                  // from the inventory and the menu cursor moves to entry 33.
                  if (data.properties[data.relations[this.floor - 1][i][4]][4] == 0) {
                     data.properties[data.relations[this.floor - 1][i][4]][0] = 0;
                     if (data.relations[this.floor - 1][i][5] != 0) {
                        data.properties[data.relations[this.floor - 1][i][5]][0] = 0;
                     }

                     this.menuIndex = 33;
                  }

                  if (data.relations[this.floor - 1][i][6] != 0) {
                     textBuffer = new StringBuffer();
                     message = textBuffer.append(GameConfig.texts[1]).append(GameConfig.optionTexts[data.relations[this.floor - 1][i][6]]).append(GameConfig.texts[data.relations[this.floor - 1][i][10]]).toString();
                  } else {
                     message = GameConfig.texts[data.relations[this.floor - 1][i][10]];
                  }

                  if (data.relations[this.floor - 1][i][11] == 7 && this.percent < 100) {
                     this.percent += 20;
                     textBuffer = (new StringBuffer()).append(message);
                     message = textBuffer.append(GameConfig.texts[66]).append(this.percent).append("%").toString();
                  }

                  this.showText(message);
                  data.properties[data.relations[this.floor - 1][i][6]][0] = 1;
                  data.relations[this.floor - 1][i][13] = 1;
                  if (i < data.relations[this.floor - 1].length - 1 && data.relations[this.floor - 1][i][11] == data.relations[this.floor - 1][i + 1][11] && (data.relations[this.floor - 1][i][11] >= 10 && data.relations[this.floor - 1][i][11] <= 24)) {
                     data.relations[this.floor - 1][i + 1][13] = 1;
                  }

                  if (i > 0 && data.relations[this.floor - 1][i][11] == data.relations[this.floor - 1][i - 1][11] && (data.relations[this.floor - 1][i][11] >= 10 && data.relations[this.floor - 1][i][11] <= 24)) {
                     data.relations[this.floor - 1][i - 1][13] = 1;
                  }

                  if (data.relations[this.floor - 1][i][11] <= 9 || data.relations[this.floor - 1][i][11] >= 25) {
                     data.eventFlags[data.relations[this.floor - 1][i][11]][0] = 1;
                  } else {
                     // On level 18, tick 15 shows GameConfig.specialText once, and the repaint
                     // forces it onto the screen before the door updates continue.
                     if (this.level == 18 && this.level_tickTimer == 15 && data.eventFlags[2][1] == 0) {
                        this.showText(GameConfig.specialText);
                        data.eventFlags[2][1] = 1;
                        this.repaint();
                        this.serviceRepaints();
                     }

                     if (data.eventFlags[data.relations[this.floor - 1][i][11]][0] != 0) {
                        data.doors[data.eventFlags[data.relations[this.floor - 1][i][11]][0]][8] = 1;
                     }

                     if (data.eventFlags[data.relations[this.floor - 1][i][11]][1] != 0) {
                        data.doors[data.eventFlags[data.relations[this.floor - 1][i][11]][1]][8] = 1;
                     }

                     if (data.eventFlags[data.relations[this.floor - 1][i][11]][2] != 0) {
                        data.doors[data.eventFlags[data.relations[this.floor - 1][i][11]][2]][8] = 1;
                     }
                  }

                  this.checkFinalCondition(message);
               } else if (this.selectedIndex == data.relations[this.floor - 1][i][4] && !this.isFlagSet(data.relations[this.floor - 1][i][5]) || this.selectedIndex == data.relations[this.floor - 1][i][5] && !this.isFlagSet(data.relations[this.floor - 1][i][4])) {
                  String tempText;
                  if (this.selectedIndex == data.relations[this.floor - 1][i][4]) {
                     tempText = GameConfig.texts[data.relations[this.floor - 1][i][8]];
                  } else {
                     tempText = GameConfig.texts[data.relations[this.floor - 1][i][9]];
                  }

                  this.showText(tempText);
               }

               elseInteract = true;
            }
         }

         // When firing at nothing handled: tiles 38, 34 and 49 restore full health. Tile 29
         // refills ammo once property 1 is owned. A 6..11 square on floor 29 has its own text.
         // Tiles whose tileInfo[4] is 1 share text 48, and any other tile is described by name.
         if (this.interactMode == 2 && !elseInteract) {
            if (this.getTileAhead() != 38 && this.getTileAhead() != 34 && this.getTileAhead() != 49) {
               if (this.getTileAhead() == 29 && data.properties[1][0] == 1) {
                  this.showText(GameConfig.texts[47]);
                  this.map.player.ammo = GameConfig.maxStats[1];
                  this.map.player.attacking = false;
               } else if (this.floor == 29 && this.player.column >= 6 && this.player.column <= 11 && this.player.row >= 6 && this.player.row <= 11) {
                  this.showText(GameConfig.texts[71]);
               } else if (this.map.tileInfo[this.getTileAhead()][4] == 1) {
                  this.showText(GameConfig.texts[48]);
               } else {
                  textBuffer = new StringBuffer();
                  message = textBuffer.append(GameConfig.texts[2]).append(GameConfig.tileNames[this.getTileAhead()]).append(GameConfig.texts[0]).toString();
                  this.showText(message);
               }
            } else {
               this.showText(GameConfig.texts[46]);
               this.map.player.health = GameConfig.maxStats[0];
            }
         }

         // When using an item on nothing handled, the item's own text from properties[id][1] is
         // shown. Item 32 is prefixed with texts[49] and the current hour, and a non-zero
         // properties[id][3] sets that event flag.
         if (this.interactMode == 3 && !elseInteract) {
            if (this.selectedIndex == 20 && data.eventFlags[1][1] == 0) {
               data.eventFlags[1][1] = 1;
            }

            String text = "";
            if (this.selectedIndex == 32) {
               textBuffer = new StringBuffer();
               text = textBuffer.append(GameConfig.texts[49]).append(GameMidlet.currentHour()).toString();
            }

            textBuffer = (new StringBuffer()).append(text);
            message = textBuffer.append(GameConfig.texts[data.properties[this.selectedIndex][1]]).toString();
            this.showText(message);
            if (data.properties[this.selectedIndex][3] != 0) {
               data.eventFlags[data.properties[this.selectedIndex][3]][0] = 1;
            }
         }

         // Item 7 facing tile 22 or 13 turns the cell ahead into tile 5. It returns early when the
         // cell ahead is inside floor 26's relation 0 while property 26 is not owned.
         if (this.interactMode == 3 && this.selectedIndex == 7 && (this.getTileAhead() == 22 || this.getTileAhead() == 13)) {
            if (this.collidesWithTile(this.player.column, this.player.row, this.player.getMode(), 26, 0) && data.properties[26][0] == 0) {
               return;
            }

            this.placeTile((byte)5);
            if (!elseInteract) {
               this.showText(GameConfig.texts[60]);
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Takes the cell in front for the given facing, or (0,0) for an unknown facing, and tests it
    * against the relation's footprint. The stored cell is the bottom-right corner, and
    * tileInfo[id][0] and [1] give the width and height. For example, an object at (10,8) that is 3
    * wide and 2 high covers columns 8..10 and rows 7..8, so a cell ahead of (9,7) hits it.
    */
   final boolean collidesWithTile(int playerX, int playerY, int direction, int floorId, int relationId) {
      int heroX = 0;
      int heroY = 0;
      switch(direction) {
      case 1:
         heroX = playerX;
         heroY = playerY + 1;
         break;
      case 2:
         heroX = playerX + 1;
         heroY = playerY;
         break;
      case 3:
         heroX = playerX;
         heroY = playerY - 1;
         break;
      case 4:
         heroX = playerX - 1;
         heroY = playerY;
      }

      byte x = data.relations[floorId - 1][relationId][1];
      byte y = data.relations[floorId - 1][relationId][2];
      short width = this.map.tileInfo[data.relations[floorId - 1][relationId][0]][0];
      short height = this.map.tileInfo[data.relations[floorId - 1][relationId][0]][1];
      if (width == 1 && height == 1) {
         return heroX == x && heroY == y;
      } else {
         return heroX <= x && heroX >= x - width + 1 && (heroY <= y && heroY >= y - height + 1);
      }
   }

   /**
    * Returns 0 when the cell in front is off the map. mapWidth bounds columns and mapHeight bounds
    * rows.
    */
   int getTileAhead() {
      int nextX = this.player.column;
      int nextY = this.player.row;
      int nextTile = 0;
      switch(this.player.getMode()) {
      case 1:
         ++nextY;
         break;
      case 2:
         ++nextX;
         break;
      case 3:
         --nextY;
         break;
      case 4:
         --nextX;
      }

      if (nextX >= 0 && nextX < this.map.mapWidth && nextY >= 0 && nextY < this.map.mapHeight) {
         // Tile ids above 60 are variants of the base tile, and negative ids are drawn mirrored
         if (this.map.tiles[nextX][nextY] > 60) {
            // For example, a stored 65 yields 5 and a stored -12 yields 12.
            nextTile = this.map.tiles[nextX][nextY] - 60;
         } else {
            nextTile = Math.abs(this.map.tiles[nextX][nextY]);
         }
      }

      return nextTile;
   }

   void checkTimeout() {
      // Holding key 9 long enough opens the level code entry
      if (this.key9Pressed && System.currentTimeMillis() - this.lastKeyNineTime > TIMEOUT_MS) {
         // Opening the box resets it to four empty cells with the cursor on the first cell.
         this.codeDigits = null;
         this.index = 1;
         this.digitCount = 4;
         this.codeDigits = new int[this.digitCount];
         this.setState(STATE_CODE_ENTRY);
      }

   }

   /**
    * levelBounds rows hold [0] the default floor, [1] an inner floor, and [2..5] an inclusive
    * rectangle x1, y1, x2, y2, which is ignored when all four are 0. For example, with
    * {3,4,2,2,5,6}, column 4 row 3 gives floor 4, and column 7 gives floor 3.
    */
   void updateFloor() {
      if (GameConfig.levelBounds[this.level - 1][2] + GameConfig.levelBounds[this.level - 1][3] + GameConfig.levelBounds[this.level - 1][4] + GameConfig.levelBounds[this.level - 1][5] != 0 && this.player.column >= GameConfig.levelBounds[this.level - 1][2] && this.player.column <= GameConfig.levelBounds[this.level - 1][4] && this.player.row >= GameConfig.levelBounds[this.level - 1][3] && this.player.row <= GameConfig.levelBounds[this.level - 1][5]) {
         this.floor = GameConfig.levelBounds[this.level - 1][1];
      } else {
         this.floor = GameConfig.levelBounds[this.level - 1][0];
      }

   }

   /**
    * pause stops paint and gameLoop, and suspend stops the timer. Images are freed and collected
    * before the loader image is reloaded. The game-over check comes last, so it wins over
    * resumable.
    */
   public void exitGame() {
      // loadProgress 5 is what the loader screen shows while the game is torn down.
      GameMidlet.loadProgress = 5;
      this.pause = true;
      this.suspend();
      this.releaseImages();
      System.gc();
      GameMidlet.instance.loader.reloadImage();
      GameMidlet.instance.showLoadingScreen();
      if (GameMidlet.instance.resumable) {
         GameMidlet.instance.loader.selectedIndex = 1;
      }

      if (this.getState() == STATE_EXIT) {
         GameMidlet.instance.loader.selectedIndex = 0;
      }

   }

   /**
    * Finds the current level's map group in levelRects, whose rows hold [0] group, [1] level and
    * [2..5] a rectangle; group 3 is used when the level is absent. Every rectangle of that group
    * is outlined in green, visited levels get a yellow inner frame, and the current level blinks
    * filled.
    */
   void drawLevelMap(Graphics g) {
      byte currentMap = 3;

      int y;
      for(y = 0; y < GameConfig.levelRects.length; ++y) {
         if (this.level == GameConfig.levelRects[y][1]) {
            currentMap = GameConfig.levelRects[y][0];
            break;
         }
      }

      // Anchor 24 is TOP|RIGHT, so the title hangs from the top-right corner.
      this.drawOutlinedText(g, GameConfig.mapTitles[currentMap], 127, 1, 24);
      int originX = 1;
      int originY = 1;
      byte gridSize = 48;
      byte gridHeight = 34;
      // Group 0 uses a narrower black backdrop, 30 px instead of 48.
      if (currentMap == 0) {
         gridSize = 30;
      }

      g.setColor(0);
      g.fillRect(originX - 1, originY - 1, gridSize + 2, gridHeight + 2);

      for(int i = 0; i < GameConfig.levelRects.length; ++i) {
         if (currentMap == GameConfig.levelRects[i][0] && this.level == GameConfig.levelRects[i][1]) {
            g.setColor(0, 191, 243);
            // The fill shows on 3 of every 8 ticks, when animCounter % 8 is 5, 6 or 7.
            if (this.animCounter % 8 > 4) {
               g.fillRect(originX + GameConfig.levelRects[i][2] + 2, originY + GameConfig.levelRects[i][3] + 2, GameConfig.levelRects[i][4] - 3, GameConfig.levelRects[i][5] - 3);
            }
         }

         if (currentMap == GameConfig.levelRects[i][0]) {
            g.setColor(0, 166, 81);
            g.drawRect(originX + GameConfig.levelRects[i][2], originY + GameConfig.levelRects[i][3], GameConfig.levelRects[i][4], GameConfig.levelRects[i][5]);
         }
      }

      for(y = 0; y < GameConfig.levelRects.length; ++y) {
         if (currentMap == GameConfig.levelRects[y][0] && this.levelOpened[GameConfig.levelRects[y][1] - 1] != 0) {
            g.setColor(255, 242, 0);
            g.drawRect(originX + GameConfig.levelRects[y][2] + 1, originY + GameConfig.levelRects[y][3] + 1, GameConfig.levelRects[y][4] - 2, GameConfig.levelRects[y][5] - 2);
         }
      }

   }

   /**
    * Draws the highlighted menu entry on a grey band ending at y 81. The dashes alternate between
    * "--" and "-" every 2 ticks, and anchor 33 is BOTTOM|HCENTER.
    */
   void drawMenuItem(Graphics g) {
      String mode = null;
      if (this.animCounter % 4 < 2) {
         mode = "--";
      } else {
         mode = "-";
      }

      g.setColor(192, 192, 192);
      g.fillRect(0, 81 - g.getFont().getHeight() - 2, 128, g.getFont().getHeight() + 4);
      this.drawOutlinedText(g, "<" + mode + this.menuItems[this.menuIndex] + mode + ">", 64, 81, 33);
   }

   /**
    * Each bar image is drawn full and then covered from the top by the missing fraction. For
    * example, with maxStats[0] 100, health 75 and a 24 px image, the top 6 px are blacked out. The
    * ammo image appears only once property 1 is owned, and the floor name is centred between the
    * two bars.
    */
   void drawHud(Graphics g) {
      this.drawPanel(g, 0, 93, 128, 35);
      g.setColor(6650026);
      g.fillRect(26, 98, barImages[0].getWidth() + 8, 25);
      g.drawImage(iconImage, 5, 99, 20);
      g.drawImage(barImages[0], 30, 98, 20);
      g.setColor(0);
      g.fillRect(30, 98, barImages[0].getWidth(), (GameConfig.maxStats[0] - this.player.health) * barImages[0].getHeight() / GameConfig.maxStats[0]);
      g.setColor(6650026);
      g.fillRect(123 - barImages[1].getWidth(), 98, barImages[1].getWidth(), barImages[1].getHeight());
      if (data.properties[1][0] == 1) {
         g.drawImage(barImages[1], 123, 98, 24);
      }

      g.setColor(6650026);
      g.fillRect(123 - barImages[1].getWidth() + 1, 98, barImages[1].getWidth() - 1, (GameConfig.maxStats[1] - this.player.ammo) * barImages[1].getHeight() / GameConfig.maxStats[1]);
      g.setColor(6650026);
      g.fillRect(34 + barImages[0].getWidth(), 119, 98 - barImages[0].getWidth() - barImages[1].getWidth() - 8, 1);
      g.setColor(19072);
      g.fillRect(34 + barImages[0].getWidth(), 120, 98 - barImages[0].getWidth() - barImages[1].getWidth() - 8, 3);
      g.setColor(65535);
      // The stamina bar's width scales with stamina / maxStats[2]; maxStats entries must be
      // non-zero.
      g.fillRect(34 + barImages[0].getWidth(), 121, (98 - barImages[0].getWidth() - barImages[1].getWidth() - 8) * this.player.stamina / GameConfig.maxStats[2], 1);
      g.setColor(16777215);
      g.drawString(GameConfig.levelNames[this.floor - 1], 34 + barImages[0].getWidth() + (94 - barImages[0].getWidth() - 5 - barImages[1].getWidth()) / 2, 109 + g.getFont().getHeight() / 2, 33);
   }

   /**
    * Fills the area black and draws four nested rounded frames one pixel apart, in three colours.
    */
   void drawPanel(Graphics g, int x, int y, int w, int h) {
      g.setColor(0);
      g.fillRect(x, y, w, h);
      g.setColor(0, 33, 87);
      g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 3, 3);
      g.drawRoundRect(x + 3, y + 3, w - 7, h - 7, 3, 3);
      g.setColor(0, 114, 118);
      g.drawRoundRect(x + 2, y + 2, w - 5, h - 5, 3, 3);
      g.setColor(46, 49, 146);
      g.drawRoundRect(x + 4, y + 4, w - 9, h - 9, 3, 3);
   }

   /**
    * spawnPoints rows hold an x and y pair.
    */
   void teleportToSpawn(int index) {
      this.player.setPosition(this.spawnPoints[index][0], this.spawnPoints[index][1]);
   }

   /**
    * Copies a row-major byte array into a grid whose rows all share grid[0]'s length. For a 3x9
    * grid, row 2 comes from bytes 18..26. It is the inverse of packGrid, and the source must hold
    * at least rows*rowLength bytes.
    */
   void unpackGrid(byte[] source, byte[][] grid) {
      int rowLength = grid[0].length;
      int rows = grid.length;

      for(int row = 0; row < rows; ++row) {
         System.arraycopy(source, row * rowLength, grid[row], 0, rowLength);
      }

   }

   /**
    * Fills one column of every relation entry, floor by floor and then entry by entry, in the same
    * order packRelations writes them. Only column 13, the done flag, is passed in here.
    */
   void unpackRelations(byte[] source, byte[][][] relations, int column) {
      int pos = 0;

      for(int floorIndex = 0; floorIndex < relations.length; ++floorIndex) {
         for(int entry = 0; entry < relations[floorIndex].length; ++entry) {
            relations[floorIndex][entry][column] = source[pos];
            ++pos;
         }
      }

   }

   /**
    * The first call starts the fade and, unless the boss was beaten, shows the death text. While
    * that text is open, its closing key resets fadeTimer. Later calls keep input locked until
    * fadeTimer reaches 10, then switch to STATE_EXIT.
    */
   void checkGameOver() {
      if (!this.gameOver) {
         this.fadeTimer = 0;
         this.gameOver = true;
         this.map.visible = true;
         if (!this.bossDefeated) {
            this.showText(GameConfig.texts[68]);
         }
      }

      if (this.fadeTimer < 10) {
         this.inputLocked = true;
      } else {
         this.inputLocked = false;
         this.setState(STATE_EXIT);
      }

   }

   /**
    * Fires only when door 59 is closed, items 2, 11, 22, 25 and 26 are all owned, and event 4 is
    * unset. It appends "，" and texts[69], sets event 4, takes away items 2, 11, 22 and 25 but
    * keeps 26, and puts both menu cursors on 26.
    */
   void checkFinalCondition(String textBase) {
      if (data.doors[59][8] == 0 && data.properties[2][0] == 1 && data.properties[11][0] == 1 && data.properties[22][0] == 1 && data.properties[25][0] == 1 && data.properties[26][0] == 1 && data.eventFlags[4][0] == 0) {
         StringBuffer buffer = (new StringBuffer()).append(textBase).append("，");
         textBase = buffer.append(GameConfig.texts[69]).toString();
         this.showText(textBase);
         data.eventFlags[4][0] = 1;
         data.properties[2][0] = 0;
         data.properties[11][0] = 0;
         data.properties[22][0] = 0;
         data.properties[25][0] = 0;
         this.menuSaved = this.menuIndex = 26;
      }

   }

   /**
    * Reads the cells as a decimal number, subtracting the +1 stored per digit. Keys 0,0,1,2 are
    * stored as 1,1,2,3 and give 12. An empty cell counts as -1 in its place, so typing only 1 and
    * 2 gives 1000+200-10-1 = 1189.
    */
   int computeCode() {
      int value = 0;

      for(int i = 0; i < this.codeDigits.length; ++i) {
         value += (this.codeDigits[i] - 1) * this.power(10, this.codeDigits.length - i - 1);
      }

      return value;
   }

   /**
    * keyPressed has already stepped menuIndex, so the search starts at the new index, wraps at
    * both ends, and returns the first entry whose property is owned. The search moves backward
    * when decrement is true.
    */
   int nextMenuIndex(boolean decrement) {
      int candidate = this.menuIndex;

      while(true) {
         if (candidate == this.menuItems.length) {
            candidate = 0;
         }

         if (candidate < 0) {
            candidate = this.menuItems.length - 1;
         }

         if (data.properties[candidate][0] == 1) {
            return candidate;
         }

         candidate = decrement ? candidate - 1 : candidate + 1;
      }
   }

   public final byte getState() {
      return this.state;
   }

   /**
    * Returns the 1-based level whose default or inner floor equals floorValue, or 0 when none
    * does. A match in row index 4 returns 5.
    */
   int findLevelIndex(int floorValue) {
      int level = 0;

      for(int i = 0; i < GameConfig.levelBounds.length; ++i) {
         if (floorValue == GameConfig.levelBounds[i][0] || floorValue == GameConfig.levelBounds[i][1]) {
            level = i + 1;
            break;
         }
      }

      return level;
   }

   /**
    * Hiding the canvas drops the held directions and turns PLAYING into PAUSED. gameLoop then
    * stops running, and any key resumes through setState.
    */
   protected void hideNotify() {
      this.clearInput();
      if (this.state == STATE_PLAYING) {
         this.state = STATE_PAUSED;
      }

      this.inputLocked = false;
   }

   /**
    * True when unit1 is within range cells ahead of unit2's facing, excluding unit2's own row or
    * column, and within range/2 cells to either side. For example, range 4 with mode 1 covers rows
    * unit2.row+1..+4 and columns unit2.column-2..+2. Either unit being null gives false.
    */
   boolean isNearby(Sprite unit1, Sprite unit2, int range) {
      if (unit1 != null && unit2 != null) {
         int x = unit1.column;
         int y = unit1.row;
         return unit2.getMode() == 1 && y > unit2.row && y - unit2.row <= range && x - unit2.column <= range / 2 && x - unit2.column >= -range / 2 || unit2.getMode() == 3 && y < unit2.row && unit2.row - y <= range && x - unit2.column <= range / 2 && x - unit2.column >= -range / 2 || unit2.getMode() == 4 && x < unit2.column && unit2.column - x <= range && y - unit2.row <= range / 2 && y - unit2.row >= -range / 2 || unit2.getMode() == 2 && x > unit2.column && x - unit2.column <= range && y - unit2.row <= range / 2 && y - unit2.row >= -range / 2;
      } else {
         return false;
      }
   }

   // Ids below 50 are items, 50 and up are events, negative ids refer to an event's door
   boolean isFlagSet(int flagId) {
      // For example, 12 reads properties[12], 53 reads eventFlags[3], -3 reads the door indexed by
      // eventFlags[3][0], and -4 reads eventFlags[4] itself.
      if (flagId < 50 && flagId > -1) {
         return data.properties[flagId][0] == 1;
      } else if (flagId == -4) {
         return data.eventFlags[-flagId][0] == 1;
      } else if (flagId < 0) {
         return data.doors[data.eventFlags[-flagId][0]][8] == 1;
      } else {
         return data.eventFlags[flagId - 50][0] == 1;
      }
   }

   /**
    * Loads the packed map images if needed and the level file "a<level>.dat", then places the
    * player on the saved spawn cell and facing. loadSprites runs next, and the packed data is
    * released at the end. The caller must have set level and the saved spawn cell beforehand.
    */
   public synchronized void startGame() {
      System.out.println("fuckinit");
      if (GameMidlet.mapImages == null) {
         GameMidlet.mapImages = GameMidlet.loadPackedImages("/mapImg.pkg");
      }

      this.map.loadLevel("a" + this.level + ".dat");
      this.player.setPosition(this.savedX, this.savedY);
      this.player.setMode(this.savedDir);
      this.player.setVisible(true);
      this.loadSprites();
      this.map.player = this.player;
      this.savedState = STATE_PLAYING;
      this.saveCycle = 0;
      this.interactMode = 1;
      this.player.frameTimer = 100;
      GameMidlet.mapImageNames = null;
      GameMidlet.mapImages = null;
   }

   /**
    * The facing is recorded before the key is handled, so the next tick can tell whether this key
    * turned the player.
    */
   public void keyPressed(int keyCode) {
      this.lastPlayerDir = this.player.getMode();
      if (this.inputLocked && this.getState() != STATE_TEXT) {
         return;
      }

      // Key code -7 is ignored, and -6 leaves the game through exitGame.
      if (keyCode == -7) {
         return;
      }

      if (keyCode == -6) {
         this.exitGame();
         return;
      }

      int action = this.getGameAction(keyCode);

      try {
         // Any key resumes from PAUSED or closes the level map.
         if (this.getState() == STATE_PAUSED || this.getState() == STATE_LEVEL_MAP) {
            this.setState(STATE_PLAYING);
            this.interactMode = 1;
            return;
         }

         if (this.getState() == STATE_MENU) {
            // Game actions 2 and 5 are LEFT and RIGHT, and 8 is FIRE. In the option menu,
            // nextMenuIndex skips items that are not owned.
            if (action == 2) {
               --this.menuIndex;
               if (this.menuType == 2) {
                  this.menuIndex = this.nextMenuIndex(true);
               }
            } else if (action == 5) {
               ++this.menuIndex;
               if (this.menuType == 2) {
                  this.menuIndex = this.nextMenuIndex(false);
               }
            } else if (action == 8) {
               this.handleMenuKey(this.menuIndex);
            } else if (keyCode == 42 || keyCode == 51 && this.menuType == 2) {
               this.setState(STATE_PLAYING);
            }

            // Main menu items wrap at both ends here, because only the option menu uses
            // nextMenuIndex.
            if (this.menuIndex < 0) {
               this.menuIndex = this.menuItems.length - 1;
               return;
            }

            if (this.menuIndex >= this.menuItems.length) {
               this.menuIndex = 0;
            }

            return;
         }

         if (this.getState() == STATE_EXIT) {
            this.exitGame();
            return;
         }

         // lastLineShown is true once the last wrapped line is visible. Until then a key scrolls
         // one line. After that it either closes the dialog or, for a series in texts, moves on to
         // the next entry.
         if (this.getState() == STATE_TEXT) {
            if (this.lastLineShown) {
               if (!this.textSeries) {
                  this.setState(STATE_PLAYING);
                  if (this.gameOver) {
                     this.fadeTimer = 0;
                  }

                  this.interactMode = 1;
                  this.dialogStep = 0;
               } else {
                  // texts[0] was already shown through showText, so count starts at 1. When count
                  // reaches texts.length, the last entry is on screen, and textSeries false
                  // makes the next key close it.
                  this.dialogText = this.texts[this.count++];
                  this.firstLine = 0;
                  this.wrappedTextList = GameMidlet.instance.wrapText(this.dialogText, 103, this.font);
                  if (this.count == this.texts.length) {
                     this.count = 1;
                     this.textSeries = false;
                     if (this.level == 18) {
                        this.loadLevel(19);
                     }

                     if (this.level == 1) {
                        data.eventFlags[6][0] = 1;
                     } else if (this.level == 19) {
                        data.eventFlags[2][0] = 1;
                        this.timerTicks = 0L;
                     }
                  }
               }
            } else {
               ++this.firstLine;
            }
         } else if (this.getState() == STATE_CODE_ENTRY) {
            // Codes 48..57 are keys '0'..'9'. The digit plus one goes into the current cell, so
            // '7' stores 8, and the cursor advances up to cell 4. '*' submits the code and LEFT or
            // RIGHT move the cursor.
            if (keyCode >= 48 && keyCode <= 57) {
               this.codeDigits[this.index - 1] = keyCode - 48 + 1;
               if (this.index < 4) {
                  ++this.index;
               }
            } else {
               if (keyCode == 42) {
                  this.loadLevel(this.computeCode());
               }

               if (action == 2 && this.index > 1) {
                  --this.index;
               }

               if (action == 5 && this.index < 4) {
                  ++this.index;
               }
            }
         } else if (this.getState() == STATE_PLAYING) {
            switch(keyCode) {
            // '#' toggles running, but only while stamina remains.
            case 35:
               if (this.map.player.stamina > 0) {
                  this.running = !this.running;
               }
               break;
            case 42:
               this.openMenu(1);
               break;
            case 48:
               GameMidlet.elapsedTime = 0L;
               ++this.saveCycle;
               if (this.saveCycle > 4) {
                  this.saveCycle = 1;
               }

               this.key0Pressed = true;
               // Saving is refused on level 22 and during the level-19 countdown before door 57
               // opens; the same rule guards main menu item 2.
               if (this.level == 19 && data.doors[57][8] == 0 && this.timerTicks < 300 - this.percent * 3 / 2 || this.level == 22) {
                  this.showText(GameConfig.texts[65]);
                  break;
               }

               this.startTextTimer();
               this.saveGame();
               break;
            // Key 1 also restarts animCounter. gameLoop clears key1Pressed every third tick.
            case 49:
               this.key1Pressed = true;
               this.key1Latch = true;
               this.animCounter = 0;
               this.key1Hit = true;
               break;
            case 51:
               this.openMenu(2);
               break;
            case 55:
               this.setState(STATE_LEVEL_MAP);
               break;
            // Holding '9' starts the timing that checkTimeout compares against TIMEOUT_MS.
            case 57:
               this.lastKeyNineTime = System.currentTimeMillis();
               this.key9Pressed = true;
            }

            // Each direction press clears the other three flags, so only the last pressed
            // direction stays held.
            switch(action) {
            case 1:
               this.rightPressed = false;
               this.leftPressed = false;
               this.downPressed = false;
               this.upPressed = false;
               this.upPressed = true;
               break;
            case 2:
               this.rightPressed = false;
               this.leftPressed = false;
               this.downPressed = false;
               this.upPressed = false;
               this.leftPressed = true;
               break;
            case 5:
               this.rightPressed = false;
               this.leftPressed = false;
               this.downPressed = false;
               this.upPressed = false;
               this.rightPressed = true;
               break;
            case 6:
               this.rightPressed = false;
               this.leftPressed = false;
               this.downPressed = false;
               this.upPressed = false;
               this.downPressed = true;
               break;
            // Fire switches to examine mode, which handleTileInteraction acts on during the next
            // tick.
            case 8:
               this.firePressed = true;
               this.interactMode = 2;
            }
         }
      } catch (Exception ex) {
      }

      // Runs after every key press, even when the state handlers returned early or threw.
      // map.player must be set first.
      this.map.player.update();
      // Recorded after the update so that the next interaction check sees the cell this key led
      // to.
      this.lastPlayerX = this.player.column;
      this.lastPlayerY = this.player.row;
   }

   public void clearInput() {
      this.upPressed = false;
      this.downPressed = false;
      this.leftPressed = false;
      this.rightPressed = false;
   }

   /**
    * Clears only the flag of the released key, so a different direction pressed in the meantime
    * stays held.
    */
   public void keyReleased(int keyCode) {
      switch(keyCode) {
      case 42:
         this.starPressed = false;
         break;
      case 48:
         this.key0Pressed = false;
         break;
      case 49:
         this.key1Pressed = false;
         break;
      case 57:
         this.key9Pressed = false;
      }

      switch(this.getGameAction(keyCode)) {
      case 1:
         this.upPressed = false;
         break;
      case 2:
         this.leftPressed = false;
         break;
      case 5:
         this.rightPressed = false;
         break;
      case 6:
         this.downPressed = false;
         break;
      case 8:
         this.firePressed = false;
      }

   }

   /**
    * Brings the images back after releaseImages: the sprite art through loadImages and the tiles
    * through map.loadTileImages. The packed map data is held only during that load, and input is
    * unlocked at the end.
    */
   void reloadAssets() {
      loadImages();
      System.gc();
      if (GameMidlet.mapImages == null) {
         GameMidlet.mapImages = GameMidlet.loadPackedImages("/mapImg.pkg");
      }

      this.map.loadTileImages();
      GameMidlet.mapImageNames = null;
      GameMidlet.mapImages = null;
      this.inputLocked = false;
   }

   /**
    * Each image group loads only when still null. loadProgress steps 8, 30, 48, 68, 95, 98 are
    * painted on the loader screen between groups as progress.
    */
   synchronized void loadImages() {
      // The packed player image data is loaded before any frame and cleared at the end of this
      // method.
      if (GameMidlet.playerImageData == null) {
         GameMidlet.playerImageData = GameMidlet.loadPackedImages("/playerImg.pkg");
      }

      if (overlayFrames == null) {
         overlayFrames = this.loadFrames(overlayFrames, 2, "o");
      }

      GameMidlet.loadProgress = 8;
      GameMidlet.instance.loader.repaint();
      GameMidlet.instance.loader.serviceRepaints();
      if (playerFrames == null) {
         playerFrames = this.loadFrames(playerFrames, 24, "y");
      }

      if (startFrames == null) {
         startFrames = this.loadFrames(startFrames, 1, "l");
      }

      if (sprite3Frames == null) {
         sprite3Frames = this.loadFrames(sprite3Frames, 1, "m");
      }

      GameMidlet.loadProgress = 30;
      GameMidlet.instance.loader.repaint();
      GameMidlet.instance.loader.serviceRepaints();
      if (doorFrames == null) {
         doorFrames = this.loadFrames(doorFrames, 1, "f");
      }

      if (npcFrames == null) {
         npcFrames = this.loadFrames(npcFrames, 8, "a");
      }

      GameMidlet.loadProgress = 48;
      GameMidlet.instance.loader.repaint();
      GameMidlet.instance.loader.serviceRepaints();
      if (barImages == null) {
         barImages = this.loadFrames(barImages, 2, "state");
      }

      GameMidlet.loadProgress = 68;
      GameMidlet.instance.loader.repaint();
      GameMidlet.instance.loader.serviceRepaints();
      if (waterFrames == null) {
         waterFrames = this.loadFrames(waterFrames, 5, "water");
      }

      if (iconImage == null) {
         iconImage = GameMidlet.loadImage("/playerImg/icon-4.png");
      }

      GameMidlet.loadProgress = 95;
      GameMidlet.instance.loader.repaint();
      GameMidlet.instance.loader.serviceRepaints();
      if (selectorImage == null) {
         selectorImage = GameMidlet.loadImage("/playerImg/a-9.png");
      }

      // The boss art is loaded only on level 22 and the three level-19 sprite sets only on level
      // 19.
      if (this.level == 22) {
         if (endFrames == null) {
            endFrames = this.loadFrames(endFrames, 4, "b");
         }

         if (bonusImage == null) {
            bonusImage = GameMidlet.loadImage("/playerImg/b-5.png");
         }
      }

      if (this.level == 19) {
         if (largeFrames == null) {
            largeFrames = this.loadFrames(largeFrames, 4, "lg");
         }

         if (mediumFrames == null) {
            mediumFrames = this.loadFrames(mediumFrames, 4, "mg");
         }

         if (finalFrames == null) {
            finalFrames = this.loadFrames(finalFrames, 1, "fg");
         }
      }

      GameMidlet.textureIds = null;
      GameMidlet.playerImageData = null;
      GameMidlet.loadProgress = 98;
      GameMidlet.instance.loader.repaint();
      GameMidlet.instance.loader.serviceRepaints();
   }

   /**
    * Keeps an array whose first frame is present. Otherwise it loads "/playerImg/<prefix>-1.png"
    * and onward, adding width*height*2 per frame to imageMemory; a 24x24 frame adds 1152.
    */
   Image[] loadFrames(Image[] images, int frameCount, String prefix) {
      if (images != null && images[0] != null) {
         return images;
      } else {
         Image[] frames = new Image[frameCount];

         for(int i = 1; i <= frameCount; ++i) {
            frames[i - 1] = GameMidlet.loadImage("/playerImg/" + prefix + "-" + i + ".png");
            // A frame that fails to load stays null and is not counted in imageMemory.
            if (frames[i - 1] != null) {
               GameMidlet.imageMemory += frames[i - 1].getWidth() * frames[i - 1].getHeight() * 2;
            }
         }

         return frames;
      }
   }

   /**
    * Always returns true.
    */
   public final boolean isAvailable() {
      return true;
   }

   /**
    * savedValues layout: 0 level, 1/2 position, 3 mode, 4 health, 5 ammo, 6 stamina, 7 percent,
    * 8 running. A saved ammo of 0 or less marks the player as attacking.
    */
   void restoreFromSave() {
      this.level = GameConfig.savedValues[0];
      this.savedX = GameConfig.savedValues[1];
      this.savedY = GameConfig.savedValues[2];
      this.savedDir = GameConfig.savedValues[3];
      this.player.health = GameConfig.savedValues[4];
      this.player.ammo = GameConfig.savedValues[5];
      this.player.stamina = GameConfig.savedValues[6];
      this.percent = GameConfig.savedValues[7];
      if (this.player.ammo <= 0) {
         this.player.attacking = true;
      } else {
         this.player.attacking = false;
      }

      this.running = GameConfig.savedValues[8] == 1;
   }

   public void paint(Graphics g) {
      // In STATE_LOADING nothing is drawn. In every other state the screen is cleared to black
      // first.
      if (this.getState() != STATE_LOADING) {
         g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         g.setColor(0);
         g.fillRect(0, 0, 128, 128);
         if (!this.pause) {
            if (this.getState() == STATE_PLAYING) {
               this.playing = true;
            } else {
               this.playing = false;
            }

            g.setColor(16777215);
            // The layers are drawn in a fixed order, so later ones cover earlier ones: map,
            // dialog, code box, menu item, HUD, fade bars, game over, saving notice, level map and
            // pause text.
            if (this.getState() == STATE_PLAYING || this.getState() == STATE_LEVEL_MAP || this.getState() == STATE_MENU || this.getState() == STATE_TEXT || this.getState() == STATE_PAUSED) {
               this.map.paint(g);
            }

            if (this.getState() == STATE_TEXT) {
               this.drawPanel(g, 0, 54, 128, 40);
               this.drawWrappedText(g, this.dialogText, 6, 60, 116, 28);
            }

            if (this.getState() == STATE_CODE_ENTRY) {
               this.drawCodeBox(g, 80, 20, 4);
            }

            if (this.getState() == STATE_MENU) {
               this.drawMenuItem(g);
            }

            this.drawHud(g);
            if (this.getState() == STATE_PLAYING) {
               g.setColor(0);
               if (this.gameOver) {
                  // The two 64 px bars close in as fadeTimer grows. At 5 the top bar spans y
                  // -32..32 and the bottom one 96..160; at 10 they meet at y 64 and cover the
                  // screen.
                  g.fillRect(0, 128 * this.fadeTimer / 20 - 64, 128, 64);
                  g.fillRect(0, 128 - 128 * this.fadeTimer / 20, 128, 64);
               }
            }

            if (this.getState() == STATE_EXIT) {
               this.drawGameOver(g);
            }

            // Shown for the 6 ticks started by startTextTimer after a save.
            if (this.textTimer > 0 && this.getState() == STATE_PLAYING) {
               this.drawOutlinedText(g, "存储中…", 64, 3, 17);
            }

            if (this.getState() == STATE_LEVEL_MAP) {
               this.drawLevelMap(g);
            }

            if (this.getState() == STATE_PAUSED) {
               this.drawOutlinedText(g, "暂停,任意键继续", 64, 64 - this.font.getHeight() / 2, 33 | 1);
            }

         }
      }
   }

   /**
    * For example, a 12 px font gives 13 px lines, so a height of 28 fits 2 lines. A 5-line text
    * reaches its end at firstLine 3.
    */
   void drawWrappedText(Graphics g, String fullText, int x, int y, int width, int height) {
      g.setColor(0);
      int lineHeight = g.getFont().getHeight() + 1;
      int maxLines = height / lineHeight;
      this.lastLineShown = false;
      int lineIndex = 0;

      // Lines come from wrappedTextList, starting at firstLine and stopping at maxLines or at the
      // end of the list.
      for(g.setColor(15658734); lineIndex < maxLines && this.firstLine + lineIndex < this.wrappedTextList.length; ++lineIndex) {
         g.drawString(this.wrappedTextList[this.firstLine + lineIndex], x + 2, y + 2 + lineIndex * lineHeight, 20);
      }

      if (this.firstLine + maxLines >= this.wrappedTextList.length) {
         this.lastLineShown = true;
      }

   }

   /**
    * Draws the text at four one-pixel offsets in a dark colour, then once on top in the main
    * colour, to give it an outline.
    */
   void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
      g.setColor(10281);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.setColor(53973);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Removes every special sprite before adding the current level's ones, so no sprite carries
    * over from the previous level. Level 1 adds the three intro sprites until event 6 is set, and
    * level 22 adds the boss with bossHealth[0]. The first visit to level 19 frees the intro art
    * and adds three timed sprites. Other levels get the wandering sprite when nextRandomPositive()
    * % 5 is 2, 3 or 4, which is 3 of the 5 remainders.
    */
   void loadSprites() {
      System.out.println(new StringBuffer().append("strs.event2,0").append(data.eventFlags[2][0]).toString());
      this.map.removeUnit(this.endSprite);
      this.endSprite = null;
      this.map.removeUnit(this.bossSprite);
      this.bossSprite = null;
      this.map.removeUnit(this.startSprite);
      this.startSprite = null;
      this.map.removeUnit(this.introSpriteB);
      this.introSpriteB = null;
      this.map.removeUnit(this.finalSprite);
      this.finalSprite = null;
      this.map.removeUnit(this.introSpriteC);
      this.introSpriteC = null;
      this.map.removeUnit(this.ladderSprite);
      this.ladderSprite = null;
      this.map.removeUnit(this.npcSprite);
      if (this.level == 1) {
         if (data.eventFlags[6][0] == 0) {
            this.startSprite = new Sprite(this.map, startFrames, 7, 24, 4, 5);
            this.map.addUnit(this.startSprite);
            this.startSprite.setPosition(15, 14);
            this.startSprite.setMode(1);
            this.startSprite.setVisible(true);
            this.introSpriteB = new Sprite(this.map, doorFrames, 7, 24, 4, 5);
            this.map.addUnit(this.introSpriteB);
            this.introSpriteB.setPosition(14, 12);
            this.introSpriteB.setMode(1);
            this.introSpriteB.setVisible(true);
            this.introSpriteC = new Sprite(this.map, sprite3Frames, 7, 24, 4, 5);
            this.map.addUnit(this.introSpriteC);
            this.introSpriteC.setPosition(13, 13);
            this.introSpriteC.setMode(1);
            this.introSpriteC.setVisible(true);
         }
      } else if (this.level == 22) {
         this.endSprite = new Sprite(this.map, endFrames, 17, 48, 4, 3);
         this.endSprite.health = GameConfig.bossHealth[0];
         this.map.addUnit(this.endSprite);
         this.endSprite.setPosition(8, 9);
         this.endSprite.setMode(1);
         this.endSprite.setVisible(true);
      } else if (this.level == 19 && this.levelOpened[this.level - 1] == 0) {
         // The intro art is freed and collected before the three level-19 frame sets are loaded.
         startFrames = null;
         doorFrames = null;
         sprite3Frames = null;
         System.gc();
         if (GameMidlet.playerImageData == null) {
            GameMidlet.playerImageData = GameMidlet.loadPackedImages("/playerImg.pkg");
         }

         if (largeFrames == null) {
            largeFrames = this.loadFrames(largeFrames, 4, "lg");
         }

         if (mediumFrames == null) {
            mediumFrames = this.loadFrames(mediumFrames, 4, "mg");
         }

         if (finalFrames == null) {
            finalFrames = this.loadFrames(finalFrames, 1, "fg");
         }

         GameMidlet.playerImageData = null;
         GameMidlet.textureIds = null;
         System.out.println("fuck19");
         this.bossSprite = new Sprite(this.map, largeFrames, 7, 24, 4, 4);
         this.map.addUnit(this.bossSprite);
         this.bossSprite.setPosition(12, 6);
         this.bossSprite.setMode(1);
         this.bossSprite.setVisible(true);
         this.finalSprite = new Sprite(this.map, finalFrames, 7, 24, 4, 5);
         this.map.addUnit(this.finalSprite);
         this.finalSprite.setPosition(3, 1);
         this.finalSprite.setMode(1);
         this.finalSprite.setVisible(true);
         this.ladderSprite = new Sprite(this.map, mediumFrames, 7, 24, 4, 4);
         this.map.addUnit(this.ladderSprite);
         this.ladderSprite.setPosition(13, 8);
         this.ladderSprite.setMode(1);
         this.ladderSprite.setVisible(true);
      } else if (GameMidlet.nextRandomPositive() % 5 >= 2 && this.level != 19) {
         this.npcSprite.setPosition(5, 5);
         this.map.addUnit(this.npcSprite);
         this.npcSprite.setMode(this.savedDir);
         this.npcSprite.setVisible(true);
      }

   }

   /**
    * Integer power by repeated multiplication; an exponent of 0 or less returns 1.
    */
   int power(int base, int exponent) {
      int result = 1;

      for(int i = 0; i < exponent; ++i) {
         result *= base;
      }

      return result;
   }

   /**
    * Reads the stores in the same order saveGame writes them, then applies the restored values to
    * the player. Any exception returns false, and tables read before the failure stay overwritten.
    */
   boolean loadData() {
      try {
         this.unpackGrid(GameMidlet.readWriteRms(true, null, "door"), data.doors);
         this.unpackGrid(GameMidlet.readWriteRms(true, null, "event"), data.eventFlags);
         this.unpackGrid(GameMidlet.readWriteRms(true, null, "property"), data.properties);
         this.unpackRelations(GameMidlet.readWriteRms(true, null, "relation"), data.relations, 13);
         GameConfig.savedValues = GameMidlet.readWriteRms(true, null, "dramatis");
         this.levelOpened = GameMidlet.readWriteRms(true, null, "ifOpen");
         this.restoreFromSave();
         return true;
      } catch (Exception ex) {
         ex.printStackTrace();
         return false;
      }
   }

   /**
    * Drops every static image so they can be collected. The tile image array is replaced by an
    * empty one sized to tileInfo, and input stays locked until reloadAssets unlocks it.
    */
   void releaseImages() {
      try {
         this.inputLocked = true;
         overlayFrames = null;
         playerFrames = null;
         largeFrames = null;
         startFrames = null;
         mediumFrames = null;
         sprite3Frames = null;
         finalFrames = null;
         doorFrames = null;
         npcFrames = null;
         barImages = null;
         endFrames = null;
         waterFrames = null;
         iconImage = null;
         selectorImage = null;
         bonusImage = null;
         MapRenderer.tileImages = new Image[this.map.tileInfo.length];
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Every value is cast to a byte, so a value above 127 wraps; a health of 200 would be stored as
    * -56.
    */
   void saveProgress() {
      GameConfig.savedValues[0] = (byte)this.level;
      GameConfig.savedValues[1] = (byte)this.player.column;
      GameConfig.savedValues[2] = (byte)this.player.row;
      GameConfig.savedValues[3] = (byte)this.map.player.getMode();
      GameConfig.savedValues[4] = (byte)this.map.player.health;
      GameConfig.savedValues[5] = (byte)this.map.player.ammo;
      GameConfig.savedValues[6] = (byte)this.map.player.stamina;
      GameConfig.savedValues[7] = (byte)this.percent;
      GameConfig.savedValues[8] = (byte)(this.running ? 1 : 0);
   }

   /**
    * Main menu items are 0 examine, 1 options, 2 save (with the same level-19 and level-22 block
    * as key 0) and 3 level map. In the option menu, item 0 just closes it, and any other item
    * selects that property for use on the next tick.
    */
   public void handleMenuKey(int itemId) {
      if (this.menuType == 1) {
         if (itemId == 0) {
            this.setState(STATE_PLAYING);
            this.interactMode = 2;
         } else if (itemId == 1) {
            this.openMenu(2);
         } else if (itemId == 2) {
            if (this.level == 19 && data.doors[57][8] == 0 && this.timerTicks < 300 - this.percent * 3 / 2 || this.level == 22) {
               this.showText(GameConfig.texts[65]);
            } else {
               this.startTextTimer();
               this.saveGame();
               this.setState(STATE_PLAYING);
            }
         } else if (itemId == 3) {
            this.setState(STATE_LEVEL_MAP);
         }
      } else if (this.menuType == 2) {
         if (itemId == 0) {
            this.setState(STATE_PLAYING);
         } else {
            this.setState(STATE_PLAYING);
            this.interactMode = 3;
            this.selectedIndex = itemId;
         }
      }

   }

   /**
    * Stores the state, cancels the pending task for any non-playing state, and then arms the
    * action for the new state with a first delay of 200 ms. Entering PLAYING while menuType is 2
    * copies the menu cursor into menuSaved.
    */
   public final void setState(byte newState) {
      try {
         this.state = newState;
         if (this.getState() != STATE_PLAYING) {
            this.actionTask.cancel();
         }

         switch(this.state) {
         case STATE_PLAYING:
            this.scheduleAction((short)1, 200);
            if (this.menuType == 2) {
               this.menuSaved = this.menuIndex;
            }
            break;
         case STATE_LEVEL_MAP:
            this.scheduleAction((short)4, 200);
            break;
         case STATE_MENU:
         case STATE_CODE_ENTRY:
            this.scheduleAction((short)2, 200);
            break;
         case STATE_TEXT:
            this.scheduleAction((short)3, 200);
            break;
         default:
            break;
         }

      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Shows messages[0] at once and leaves the rest to keyPressed, which advances through the
    * series with count.
    */
   void showMessages(String[] messages) {
      this.texts = messages;
      this.textSeries = true;
      this.showText(messages[0]);
   }

   /**
    * Also clears resumable on every frame drawn.
    */
   void drawGameOver(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      g.setColor(192, 12, 12);
      g.drawRect(1, 1, 125, 125);
      this.drawOutlinedText(g, "游戏结束", 64, 64, 33 | 1);
      GameMidlet.instance.resumable = false;
   }

   /**
    * Centres a box on (64,64) and splits it into cellWidth columns; 80/4 gives 20 px cells, which
    * matches the 20 px digit spacing. Digits are drawn minus the stored +1, and the cursor under
    * cell index blinks on 3 of every 6 ticks.
    */
   void drawCodeBox(Graphics g, int boxWidth, int boxHeight, int cellWidth) {
      int cx = 64 - boxWidth / 2;
      int cy = 64 - boxHeight / 2;
      g.setColor(0);
      g.fillRect(cx, cy, boxWidth, boxHeight);
      g.setColor(16777215);
      g.drawRect(cx, cy, boxWidth, boxHeight);

      int i;
      for(i = 1; i < cellWidth; ++i) {
         g.drawLine(cx + boxWidth / cellWidth * i, cy, cx + boxWidth / cellWidth * i, 64 + boxHeight / 2);
      }

      for(i = 0; i < this.codeDigits.length; ++i) {
         if (this.codeDigits[i] > 0) {
            g.drawString((new StringBuffer()).append("").append(this.codeDigits[i] - 1).toString(), cx + 2 + i * 20, 64 + boxHeight / 2 - 2, 36);
         }
      }

      g.setColor(192, 192, 192);
      if (this.animCounter % 6 < 3) {
         g.fillRect(cx + (this.index - 1) * 20 + 2, 64 + boxHeight / 2 - 3, 13, 2);
      }

   }

   /**
    * The main menu always opens on item 1, and the option menu reopens on the last saved cursor
    * with the selection reset to 0.
    */
   void openMenu(int menuType) {
      this.actionTask.cancel();
      this.menuType = menuType;
      if (menuType == 1) {
         this.menuIndex = 1;
      } else {
         this.menuIndex = this.menuSaved;
      }

      if (menuType == 1) {
         this.menuItems = GameConfig.menuItemsMain;
         this.setState(STATE_MENU);
      } else if (menuType == 2) {
         this.selectedIndex = 0;
         this.menuItems = GameConfig.optionTexts;
         this.setState(STATE_MENU);
      }

   }

   void showText(String text) {
      // This compares references, so only the interned " " literal skips the dialog and returns to
      // walk mode. A string built at run time with the same content still opens a dialog.
      if (text == " ") {
         this.interactMode = 1;
      } else {
         this.firstLine = 0;
         this.wrappedTextList = GameMidlet.instance.wrapText(text, 103, this.font);
         this.textDone = false;
         this.animCounter = 0;
         this.dialogText = text;
         this.setState(STATE_TEXT);
      }
   }

   protected void showNotify() {
      if (this.state == STATE_PAUSED && !this.pauseNotify) {
         this.state = STATE_PLAYING;
         this.pauseNotify = true;
      }

      this.clearInput();
   }

   private void startTextTimer() {
      this.textTimer = 6;
   }

   /**
    * Keeps the current state for restoreState and cancels the pending task.
    */
   synchronized void suspend() {
      this.savedState = this.getState();
      this.actionTask.cancel();
   }

   public final void gameLoop() {
      if (this.getState() != STATE_LOADING) {
         // Nothing advances while the canvas is hidden or after exitGame has set pause.
         if (!this.isShown() || this.pause) {
            return;
         }

         if (this.textTimer > 0) {
            --this.textTimer;
         }

         ++this.level_tickTimer;
         // Running (facing 2) applies only while a direction is held and stamina is still above 0.
         if (this.running && (this.upPressed || this.leftPressed || this.downPressed || this.rightPressed) && this.player.stamina > 0) {
            this.player.setFacing(2);
         } else {
            this.player.setFacing(1);
         }

         this.map.tickUnits();
         if (this.map.player != null && this.map.player.health <= 0) {
            this.checkGameOver();
         }

         // The boss's death picks the ending series: endTexts when percent > 90 on day 15 of the
         // month, winTexts when percent > 90 otherwise, loseTexts else. Setting bossDefeated routes into
         // checkGameOver once play resumes.
         if (this.endSprite != null && this.endSprite.health <= 0) {
            this.map.removeUnit(this.endSprite);
            this.endSprite = null;
            if (GameMidlet.currentDayOfMonth() == 15 && this.percent > 90) {
               this.texts = GameConfig.endTexts;
            } else if (this.percent > 90) {
               this.texts = GameConfig.winTexts;
            } else {
               this.texts = GameConfig.loseTexts;
            }

            this.textSeries = true;
            this.showText(this.texts[0]);
            this.bossDefeated = true;
         }

         if (this.bossDefeated && this.getState() == STATE_PLAYING) {
            this.checkGameOver();
         }

         // On level 18, once door 54 opens, the hint series is shown once and event 2 is set.
         if (this.level == 18 && data.eventFlags[2][0] == 0 && data.doors[54][8] == 1) {
            this.texts = GameConfig.hintTexts;
            this.textSeries = true;
            this.showText(this.texts[0]);
            data.eventFlags[2][0] = 1;
         }

         // When the level-19 count passes 300 - percent*3/2, the three timed sprites are removed
         // and doors 57 and 58 open. At the 300 ms re-arm interval, percent 0 allows about 90 s
         // and percent 100 about 45 s.
         if (this.level == 19 && this.getState() == STATE_PLAYING && this.bossSprite != null && this.ladderSprite != null && this.finalSprite != null && this.timerTicks > 300 - this.percent * 3 / 2) {
            this.map.removeUnit(this.bossSprite);
            this.map.removeUnit(this.ladderSprite);
            this.map.removeUnit(this.finalSprite);
            this.bossSprite = null;
            this.ladderSprite = null;
            this.finalSprite = null;
            System.out.println("time is dao le");
            data.doors[57][8] = 1;
            data.doors[58][8] = 1;
         }

         // The level-1 intro sprites leave once event 6 is set, which happens when the intro
         // starts or when its series ends.
         if (this.level == 1 && this.startSprite != null && this.introSpriteB != null && this.introSpriteC != null && data.eventFlags[6][0] == 1) {
            this.textSeries = false;
            this.map.removeUnit(this.startSprite);
            this.startSprite = null;
            this.map.removeUnit(this.introSpriteB);
            this.introSpriteB = null;
            this.map.removeUnit(this.introSpriteC);
            this.introSpriteC = null;
         }

         // Once the intro sprite is gone, its frame arrays are dropped for collection.
         if (this.startSprite == null && startFrames != null) {
            startFrames = null;
            doorFrames = null;
            this.introSpriteC = null;
         }

         if (this.level == 22 && this.level_tickTimer == 3) {
            this.showText(GameConfig.bonusText);
         }

         // The first tick on a level marks it visited for drawLevelMap, and that flag is saved in
         // "ifOpen".
         if (this.levelOpened[this.level - 1] == 0) {
            this.levelOpened[this.level - 1] = 1;
         }

         if (this.level == 19 && this.level_tickTimer == 15 && data.eventFlags[2][1] == 0) {
            this.showText(GameConfig.specialText);
            data.eventFlags[2][1] = 1;
         }

         if (this.level == 19 && this.getState() == STATE_PLAYING) {
            ++this.timerTicks;
         }

         // Clearing key1Pressed every third tick makes key 1 act as a short pulse.
         if (this.level_tickTimer % 3 == 0) {
            this.key1Pressed = false;
         }

      }
   }

   /**
    * Row-major inverse of unpackGrid. Every row must have grid[0]'s length.
    */
   byte[] packGrid(byte[][] grid) {
      int rowLength = grid[0].length;
      int rows = grid.length;
      byte[] packed = new byte[rowLength * rows];

      for(int row = 0; row < rows; ++row) {
         System.arraycopy(grid[row], 0, packed, row * rowLength, rowLength);
      }

      return packed;
   }

   /**
    * Writes one byte per entry, floor by floor, into a fixed 100-byte buffer. More than 100
    * entries in total throws, and saveGame then returns false.
    */
   byte[] packRelations(byte[][][] relations, int column) {
      int pos = 0;
      byte[] packed = new byte[100];

      for(int floorIndex = 0; floorIndex < relations.length; ++floorIndex) {
         for(int entry = 0; entry < relations[floorIndex].length; ++entry) {
            packed[pos] = relations[floorIndex][entry][column];
            ++pos;
         }
      }

      return packed;
   }

   /**
    * Writes every store. saveProgress must run before "dramatis"
    * is written so it holds the current values. "haveRms" is written last to mark a save as
    * present.
    */
   boolean saveGame() {
      try {
         GameMidlet.readWriteRms(false, this.packGrid(data.doors), "door");
         GameMidlet.readWriteRms(false, this.packGrid(data.eventFlags), "event");
         GameMidlet.readWriteRms(false, this.packGrid(data.properties), "property");
         GameMidlet.readWriteRms(false, this.packRelations(data.relations, 13), "relation");
         this.saveProgress();
         GameMidlet.readWriteRms(false, GameConfig.savedValues, "dramatis");
         GameMidlet.readWriteRms(false, this.levelOpened, "ifOpen");
         // rmsAvailable is set before the "haveRms" marker is written.
         GameMidlet.rmsAvailable = 1;
         GameMidlet.readRmsByte(false, 1, "haveRms");
         return true;
      } catch (Exception ex) {
         ex.printStackTrace();
         return false;
      }
   }
}
