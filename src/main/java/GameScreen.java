/*
 * Runs a side-view platform game on a MIDP canvas: it reads each stage from a binary resource,
 * then moves a player, followers that queue behind the player, walking enemies that pick up and
 * throw smaller ones, rockets and a ship, and draws them over a scrolling tile map. onFrame drives
 * everything. It gathers elapsed time into steps of at least 10 ms and dispatches on state: 0
 * loads a stage, 1 plays, 2 runs game over, 3 and 7 fly the ship out and back down, 4 and 5 show
 * the intro and ending text, and 6 only advances counters. During play the enemy, follower, rocket
 * and tile-animation updates run before updatePlayer, so the player reacts to positions already
 * moved in the same step, and the camera follows last. setup must run before startGame and any
 * stage load, because every update uses the speeds and ranges that setup derives from the tile
 * size.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas {

   /**
    * Cast from the object passed to setup; every size, font and tile image comes from it, so
    * nothing may run before setup.
    */
   private LevelSource gameData;
   /**
    * finished and running are polled from outside through isFinished and isRunning. They are set
    * together when the game-over delay or the ending text runs out.
    */
   private boolean finished = false;
   private boolean running;
   private TileMap tileMap;
   private CollisionMap collision;
   /**
    * Stage index that the next state-0 step loads; nextState is the state entered once loading is
    * done.
    */
   private int levelIndex;
   private int nextState;
   private Image[] tileImages;
   private Image numbersImage;
   private Image timeImage;
   private Image backgroundImage;
   private Image lifeImage;
   private Image playerImage;
   private Image juniorImage;
   private Image enemyImage;
   private Image smallEnemyImage;
   private Image rocketImage;
   private Image shipImage;
   private Image rocketFlameImage;
   private Image damageImage;
   private Image hintImage;
   /**
    * Pixel width and height of one map tile; pixel coordinates are divided by these to get tile
    * columns and rows.
    */
   private int mapCols;
   private int mapRows;
   private int stage;
   /**
    * Milliseconds gathered over calls to onFrame; a step only runs once this reaches 10, and the
    * whole sum is then spent as that step's elapsed time.
    */
   private int tickAccum;
   /**
    * Player sprite size in pixels; shifted left by 4 wherever it is compared with world positions.
    */
   private int playerCols;
   private int playerRows;
   /**
    * Player position in sixteenths of a pixel: x is the left edge and y the bottom edge. checkMove
    * receives y minus the height as the top.
    */
   private int playerX;
   private int playerY;
   /**
    * Ship position in sixteenths of a pixel with y at the bottom edge, matching how drawWorld
    * subtracts the ship height.
    */
   private int shipX;
   private int shipY;
   /**
    * Recomputed every fourth step of updatePlayer; true while the player's centre lies inside the
    * ship's box. drawPlayfield shows its prompt while this is set.
    */
   private boolean inRange;
   private boolean fireHeld;
   /**
    * Player vertical speed in sixteenths of a pixel per step. Negative values move up, and gravity
    * is added to it each step except in the wall states.
    */
   private int verticalSpeed;
   private int maxFallSpeed;
   private int jumpSpeed;
   private int maxRiseSpeed;
   private int maxSlide;
   /**
    * Counts up while a take-off from states 3 to 5 rises and down while it falls; reaching zero on
    * the way down returns the player to standing.
    */
   private int airTicks;
   /**
    * Player sprite frame. Bit 1 of the number, read as animFrame % 4 / 2, remembers facing: 0 for
    * frames 0, 1, 4, 5, 8, 9, 12 and 13, and 1 for the others.
    */
   private int animFrame;
   private int stepX;
   private int walkSpeed;
   private int jumpStep;
   private int slowStep;
   private int step2;
   private int step3;
   /**
    * Added to verticalSpeed each step; setup makes it 30 percent of tileH.
    */
   private int gravity;
   /**
    * Milliseconds spent in the current screen state. In the text states it also stays 0 while the
    * banner is still running, which onKeyDown reads as "skip the text".
    */
   private int stateTimer;
   /**
    * Screen state read by onFrame, onKeyDown and drawGame (0 to 7).
    */
   private int state;
   private int stateTicks;
   /**
    * Player movement state 0 to 13: 0 stand, 1 and 2 walk, 3 to 5 take off with upward speed, 6
    * fall, 7 to 9 hover, 10 to 13 hold or climb a wall.
    */
   private int playerState;
   private boolean onGround;
   private int moveX;
   private int moveY;
   private int frameCounter;
   private int deathTicks;
   /**
    * Scale from level-file units to sixteenths of a pixel, equal to twice the tile size. With
    * 16-pixel tiles it is 32, so a file value of 8 becomes 256, which is 16 pixels or one tile.
    */
   private int tileW;
   private int tileH;
   /**
    * Per-tile-code flags read from the level file, indexed by tile code and handed to the
    * collision map. The copy keeps only entries equal to 1 and is what followers collide against.
    */
   private byte[] levelFlags;
   private byte[] levelFlagsCopy;
   /**
    * Set when the focus point nears a view edge and cleared once it is back in the comfortable
    * band, so the camera does not jitter around one threshold.
    */
   private boolean scrollNeedX;
   private boolean scrollNeedY;
   /**
    * Distances in pixels from the view edges that updateCamera uses; loadLevel sets all four to
    * half the view size minus 2.
    */
   private int edgeX;
   private int edgeY;
   private int edgeXWide;
   private int edgeYWide;
   /**
    * View top-left in world pixels, kept between 0 and camMaxX or camMaxY.
    */
   private int camX;
   private int camY;
   private int camMinX;
   private int camMaxX;
   private int camMinY;
   private int camMaxY;
   private int scrollStepX;
   private int scrollStepY;
   // entity arrays are flat records of the given stride; slot 0 is the entity's state
   private final int juniorStride = 10;
   private int[] juniors;
   private final int turretStride = 7;
   private int[] turrets;
   private final int missileStride = 8;
   private int[] missiles;
   private final int rocketStride = 5;
   private int[] rockets;
   private int lives;
   private final int coinStride = 3;
   private int score;
   /**
    * Milliseconds of protection after a hit: loseLife sets it to 2000, and damage from tiles or
    * small enemies only applies once it has counted down to 0 or below.
    */
   private int timer;
   /**
    * Number of stages in the level file. onFrame moves past the last stage into the ending text.
    */
   private int stageCount;
   /**
    * Rescues needed before the ship will take off; drawPlayfield shows targetCount minus
    * rescueCount.
    */
   private int targetCount;
   private int rescueCount;
   private int nearX;
   private int nearY;
   private int chaseX;
   private int chaseY;
   private int jumpRangeX;
   private int jumpRangeY;
   private int bulletRange;
   private int rocketHitX;
   private int turretHitX;
   /**
    * Steps spent hovering without holding up; after 25 such steps the player drops into the fall
    * state.
    */
   private int idleTicks = 0;
   /**
    * Followers currently in states 1 or 2. A new follower takes this value as its queue place, and
    * each departure lowers every place at or above the leaver's.
    */
   private int activeJuniors;
   private final int MODE_NONE = 0;
   private final int MODE_A = 1;
   private final int MODE_B = 2;
   private final int MODE_C = 3;
   private final int MODE_D = 4;
   private final int MODE_E = 5;
   private final int FACE_NONE = 0;
   private final int FACE_LEFT = 1;
   private final int FACE_RIGHT = 2;
   /**
    * Ship flight phase: 0 parked, 1 shaking before lift-off, 2 moving vertically. jumpTicks is the
    * current vertical step, capped at 6 * tileH.
    */
   private int jumpPhase;
   private int jumpTicks;
   /**
    * Maps an enemy sprite frame 0 to 15 to its facing, 0 or 1. Frame choices elsewhere keep facing
    * * 2 + anim so this lookup stays valid.
    */
   private int[] flipTable = new int[]{0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1};
   /**
    * Guards revealHiddenTiles so the saved tiles are written back only once per stage.
    */
   private boolean revealed;
   private Banner banner;
   private HintPanel hint;
   /**
    * Range of string indexes shown by the banner, from levelNum up to but not including
    * endLevelNum.
    */
   private int levelNum;
   private int endLevelNum;
   /**
    * Three shorts per entry: tile index in the map, accumulated spin angle, and spin speed that
    * decays by 1 on each visit.
    */
   private short[] coinTiles;
   /**
    * Map indexes of tiles that updateAnimations toggles between two codes, one list per code pair.
    */
   private short[] upperTiles;
   private short[] lowerTiles;
   private short[] bottomTiles;
   /**
    * Set by touching a tile in the 47 to 50 range. When the stage ends it becomes bonusMode for
    * the next stage and decides how far the stage counter jumps.
    */
   private boolean bonusPending;
   private boolean bonusMode = false;
   /**
    * Bonus-stage countdown. onFrame takes 35 from it on every processed step, not real
    * milliseconds, so 30000 lasts about 857 steps.
    */
   private int timeLeft;
   /**
    * Four bytes per group: tileGroups2 holds x, y, width and height; tileGroups1 holds x, y,
    * direction 0 to 3 and length, which loadLevel widens to include both end tiles.
    */
   private byte[] tileGroups2;
   private byte[] tileGroups1;
   /**
    * Original tiles of all groups, filled by loadLevel with tileGroups1 first and then
    * tileGroups2, and read back in the same order by revealHiddenTiles.
    */
   private byte[] savedTiles;
   private final byte maxLives = 10;
   /**
    * Each timer and index pair walks one tile list in round-robin order; see updateAnimations.
    */
   private int anim1Timer;
   private int anim1Index;
   private int anim2Timer;
   private int anim2Index;
   private int anim3Timer;
   private int anim3Index;
   private int anim4Timer;
   private int anim4Index;
   /**
    * Pairs of map index and message id. Both halves become -1 once that message has fired, and
    * negative ids never fire.
    */
   private short[] triggers;
   private int messageId;
   private int messageTimer;
   /**
    * False until onFrame first processes a step; drawGame skips drawing the playfield before that.
    */
   private boolean updated = false;
   /**
    * drawMessage compares this reference, not the text, to restart messageRepeat, which counts
    * draws of the same string and drives scrolling of long text.
    */
   private String lastMessage = null;
   private int messageRepeat;
   /**
    * Seeded from the clock. Its nextInt() results can be negative, so expressions like 1500 +
    * nextInt() % 1300 range from 201 to 2799.
    */
   private Random rng;

   public GameScreen() {
   }

   /**
    * Stores the level source and derives every speed and range from tile size, so each level file
    * tuned to eighths of a tile plays the same at any tile size.
    */
   public void setup(Object source) throws Exception {
      super.initialize(source);
      this.rng = new Random(System.currentTimeMillis());
      LevelSource levelSource = (LevelSource)source;
      this.gameData = levelSource;
      this.mapCols = levelSource.getTileWidth();
      this.mapRows = levelSource.getTileHeight();
      this.playerCols = levelSource.getPlayerWidth();
      this.playerRows = levelSource.getPlayerHeight();
      this.tileMap = new TileMap();
      this.collision = new CollisionMap();
      // With 16-pixel tiles, tileW = 16 * 16 / 8 = 32, the factor loadLevel uses to turn file
      // coordinates into sixteenths of a pixel.
      this.tileW = 16 * this.mapCols / 8;
      this.tileH = 16 * this.mapRows / 8;
      // For tileH 32: maxFallSpeed 40, jumpSpeed -160, maxRiseSpeed 310 and maxSlide 70, all in
      // sixteenths of a pixel per step. The shift on the negated product rounds toward minus
      // infinity.
      this.maxFallSpeed = 20 * this.tileH >> 4;
      this.jumpSpeed = -(80 * this.tileH) >> 4;
      this.maxRiseSpeed = 155 * this.tileH >> 4;
      this.maxSlide = 35 * this.tileH >> 4;
      this.nearX = 4 * this.tileW;
      this.nearY = 4 * this.tileH;
      this.chaseX = 4 * this.tileW;
      this.chaseY = 4 * this.tileH;
      this.jumpRangeX = 28 * this.tileW;
      this.jumpRangeY = 28 * this.tileH;
      this.bulletRange = 20 * this.tileH;
      this.rocketHitX = 12 * this.tileW;
      this.turretHitX = 24 * this.tileW;
      // For tileW 32: walkSpeed 19, stepX 51, jumpStep 64, slowStep 25, step2 19 and step3 76;
      // gravity is 9 for tileH 32.
      this.walkSpeed = this.tileW * 60 / 100;
      this.stepX = 2 * this.tileW * 80 / 100;
      this.jumpStep = 2 * this.tileW * 100 / 100;
      this.gravity = 1 * this.tileH * 30 / 100;
      this.slowStep = 1 * this.tileW * 80 / 100;
      this.step2 = 1 * this.tileW * 60 / 100;
      this.step3 = 3 * this.tileW * 80 / 100;
      // The camera creeps one pixel per step when the focus is only slightly off; larger offsets
      // are handled by the snap branches in updateCamera.
      this.scrollStepX = 1;
      this.scrollStepY = 1;
   }

   /**
    * Fetches the tile images only the first time; on failure they stay null and the next load
    * tries again.
    */
   private void loadTileImages() {
      if (this.tileImages != null) {
         return;
      }

      try {
         this.tileImages = this.gameData.getTileImages();
      } catch (Exception e) {
      }

   }

   /**
    * Empties the map and collision data and drops every image so they can be reclaimed between the
    * game and the ending screens; banner and hint are not touched.
    */
   private void releaseResources() {
      this.tileMap.clear();
      this.collision.clear();
      this.numbersImage = null;
      this.timeImage = null;
      this.tileImages = null;
      this.lifeImage = null;
      this.tileImages = null;
      this.playerImage = null;
      this.juniorImage = null;
      this.enemyImage = null;
      this.smallEnemyImage = null;
      this.rocketImage = null;
      this.shipImage = null;
      this.rocketFlameImage = null;
      this.damageImage = null;
      this.backgroundImage = null;
   }

   public int getScore() {
      return this.score;
   }

   /**
    * Appending the int to an empty StringBuffer yields its decimal text, with a minus sign for
    * negatives.
    */
   public String intToString(int value) {
      return new StringBuffer().append("").append(value).toString();
   }

   /**
    * In play, numeric 1 and 3 set both axes for diagonal up moves; the other keys set one axis and
    * leave the other as it was. In the text states a press while the banner runs skips it, and
    * otherwise pushes stateTimer past the wait so the next string shows at once.
    */
   public void onKeyDown(int keyCode, int gameAction) {
      if (this.state == 6) {
         this.messageTimer = -1;
         if (!this.hint.next()) {
            this.state = 1;
         }
      } else if (this.state == 1) {
         if (keyCode == KEY_NUM3) {
            this.moveY = -1;
            this.moveX = 1;
         } else if (keyCode != KEY_NUM6 && gameAction != RIGHT) {
            if (keyCode == KEY_NUM1) {
               this.moveY = -1;
               this.moveX = -1;
            } else if (keyCode != KEY_NUM4 && gameAction != LEFT) {
               if (keyCode != KEY_NUM2 && gameAction != UP) {
                  if (keyCode != KEY_NUM8 && gameAction != DOWN) {
                     if (keyCode == KEY_NUM5 || gameAction == FIRE) {
                        this.fireHeld = true;
                     }
                  } else {
                     this.moveY = 1;
                  }
               } else {
                  this.moveY = -1;
               }
            } else {
               this.moveX = -1;
            }
         } else {
            this.moveX = 1;
         }
      } else if (this.state == 4 || this.state == 5) {
         if (this.stateTimer == 0) {
            this.banner.skip();
         } else {
            this.stateTimer = 50000;
         }
      }
   }

   /**
    * Any release clears both axes, so letting go of one of two held directions stops all movement
    * until a key is pressed again; fire is cleared only by its own key.
    */
   public void onKeyUp(int keyCode, int gameAction) {
      this.moveX = 0;
      this.moveY = 0;
      if (keyCode == KEY_NUM5 || gameAction == FIRE) {
         this.fireHeld = false;
      }

   }

   /**
    * Starts a new game from stage 0 with score 0 and shows intro strings 13 to 16 in state 4. The
    * first stage loads only after that text ends, when onFrame calls enterState.
    */
   public void startGame() {
      this.finished = false;
      this.running = true;
      this.verticalSpeed = 0;
      this.score = 0;
      this.stage = 0;

      try {
         this.backgroundImage = Image.createImage("/space.png");
      } catch (Exception e) {
      }

      this.stateTimer = 0;
      this.levelNum = 13;
      this.endLevelNum = this.levelNum + 4;
      this.banner = new Banner(this.gameData.getBannerFont());
      this.banner.setText(GameMIDlet.getStringAt(this.levelNum));
      this.state = 4;
      super.startGame();
   }

   /**
    * Defers loading to the next processed step: state 0 increments stateTicks to 1 and loads at
    * once, so screen changes and loading never share one step.
    */
   private void enterState(int level, int stateAfterLoad) {
      this.state = 0;
      this.stateTicks = 0;
      this.nextState = stateAfterLoad;
      this.levelIndex = level;
   }

   /**
    * Rebuilds all per-stage data from /level.bin. The entries are read strictly in file order:
    * flags, stage table, positions, counts, followers, enemies, small enemies, rockets, both group
    * lists, triggers, then the tile map. Any read error is printed and leaves the remaining arrays
    * as they were left.
    */
   private void loadLevel(int level) {
      this.juniors = null;
      this.turrets = null;
      this.missiles = null;
      this.rockets = null;
      this.coinTiles = null;
      this.upperTiles = null;
      this.lowerTiles = null;
      this.bottomTiles = null;
      this.tileGroups2 = null;
      this.tileGroups1 = null;
      this.savedTiles = null;
      this.triggers = null;
      this.tileMap.clear();
      this.collision.clear();
      DataInputStream stream = null;

      try {
         stream = new DataInputStream(this.getClass().getResourceAsStream("/level.bin"));
         byte flagCount = stream.readByte();
         // The flag table is read only when its size changes, so the first load fills it and later
         // loads skip the same number of bytes.
         if (this.levelFlags == null || this.levelFlags.length != flagCount) {
            this.levelFlags = new byte[flagCount];
            this.levelFlagsCopy = new byte[flagCount];

            for (int i = 0; i < flagCount; ++i) {
               this.levelFlags[i] = stream.readByte();
               this.levelFlagsCopy[i] = this.levelFlags[i];
               // Only an exact 1 survives in the copy; every other value becomes 0, which makes
               // followers collide with fewer tile codes than the player.
               if (this.levelFlagsCopy[i] != 1) {
                  this.levelFlagsCopy[i] = 0;
               }
            }
         } else {
            stream.skip(flagCount);
         }

         this.stageCount = stream.readByte();
         // skip the offset table, then the data of the preceding levels
         if (level != 0) {
            // For stage n the stream skips to table entry n - 1 and reads it; the stored short is
            // the byte distance from just after that entry to the stage data, so it must also
            // cover the table entries that follow. Stage 0 skips the whole table and starts right
            // after it.
            stream.skip((level - 1) * 2);
            stream.skip(stream.readShort());
         } else {
            stream.skip((this.stageCount - 1) * 2);
         }

         // File positions are in eighths of a tile; multiplying by tileW gives sixteenths of a
         // pixel.
         this.playerX = stream.readShort() * this.tileW;
         this.playerY = stream.readShort() * this.tileH;
         this.shipX = stream.readShort() * this.tileW;
         this.shipY = stream.readShort() * this.tileH;
         this.targetCount = stream.readByte();
         byte juniorCount = stream.readByte();
         // Junior record: [0] state, [1..2] position, [3] frame, [4] queue place, [5] rocket
         // offset, [6] vertical speed, [7] direction, [8..9] spawn point restored when the state
         // returns to 0.
         this.juniors = new int[10 * juniorCount];

         // Each follower starts idle at its file position, which is also kept as the respawn point
         // used after a bonus rescue.
         for (int i = 0; i < this.juniors.length; i += 10) {
            this.juniors[i + 1] = stream.readShort() * this.tileW;
            this.juniors[i + 2] = stream.readShort() * this.tileH;
            this.juniors[i + 8] = this.juniors[i + 1];
            this.juniors[i + 9] = this.juniors[i + 2];
            this.juniors[i] = 0;
         }

         // Turret slot 5 holds the index of a carried small enemy, or -1 when the turret carries
         // none; slot 3 is the sprite frame.
         this.turrets = new int[7 * stream.readByte()];

         for (int i = 0; i < this.turrets.length; i += 7) {
            this.turrets[i + 1] = stream.readShort() * this.tileW;
            this.turrets[i + 2] = stream.readShort() * this.tileH;
            this.turrets[i] = 0;
            this.turrets[i + 3] = 0;
            this.turrets[i + 5] = -1;
         }

         // Small enemies start idle with no carrier. Their respawn point in slots 6 and 7 is set
         // only after they have been dropped onto the ground below.
         this.missiles = new int[8 * stream.readByte()];

         for (int i = 0; i < this.missiles.length; i += 8) {
            this.missiles[i + 1] = stream.readShort() * this.tileW;
            this.missiles[i + 2] = stream.readShort() * this.tileH;
            this.missiles[i] = 0;
            this.missiles[i + 3] = 0;
            this.missiles[i + 5] = -1;
         }

         // Every stage load resets the animation cursors, player motion, rescue count, timers and
         // lives, so lost lives and rescues never carry from one stage to the next.
         this.anim4Index = 0;
         this.anim1Index = 0;
         this.anim2Index = 0;
         this.anim3Index = 0;
         this.verticalSpeed = 0;
         this.airTicks = 0;
         this.animFrame = 0;
         this.stateTimer = 0;
         this.onGround = false;
         this.moveX = 0;
         this.moveY = 0;
         this.playerState = 0;
         this.rescueCount = 0;
         this.lives = 3;
         this.timer = 0;
         this.idleTicks = 0;
         this.activeJuniors = 0;
         this.jumpPhase = 0;
         this.jumpTicks = 0;
         this.bonusPending = false;
         // 30000 is the bonus countdown start, used only when bonusMode is set.
         this.timeLeft = 30000;
         this.inRange = false;
         this.fireHeld = false;
         this.revealed = false;
         // This read must stay after the junior count, because the stream order is fixed.
         this.rockets = new int[5 * stream.readByte()];

         for (int i = 0; i < this.rockets.length; i += 5) {
            this.rockets[i + 1] = stream.readShort() * this.tileW;
            this.rockets[i + 2] = stream.readShort() * this.tileH;
            // Rocket slot 3 starts at the junior count and is decremented once per rescue; at 0
            // the rocket launches.
            this.rockets[i + 3] = juniorCount;
            this.rockets[i + 4] = 0;
            this.rockets[i] = 0;
         }

         // Each line group is widened by one tile at both ends: length grows by 2 and the start
         // moves back one tile along its direction. For example x 5, y 3, direction 0, length 4
         // becomes x 4, length 6, covering columns 4 to 9.
         byte groupCount1 = stream.readByte();
         int savedCount1 = 0;
         this.tileGroups1 = new byte[4 * groupCount1];

         for (int i = 0; i < this.tileGroups1.length; i += 4) {
            this.tileGroups1[i] = stream.readByte();
            this.tileGroups1[i + 1] = stream.readByte();
            this.tileGroups1[i + 2] = stream.readByte();
            this.tileGroups1[i + 3] = stream.readByte();
            this.tileGroups1[i + 3] += 2;
            if (this.tileGroups1[i + 2] != 0 && this.tileGroups1[i + 2] != 2) {
               this.tileGroups1[i + 1]--;
            } else {
               this.tileGroups1[i]--;
            }

            savedCount1 += this.tileGroups1[i + 3];
         }

         // Block groups are not widened; each saves width times height tiles.
         byte groupCount2 = stream.readByte();
         int savedCount2 = 0;
         this.tileGroups2 = new byte[4 * groupCount2];

         for (int i = 0; i < this.tileGroups2.length; i += 4) {
            this.tileGroups2[i] = stream.readByte();
            this.tileGroups2[i + 1] = stream.readByte();
            this.tileGroups2[i + 2] = stream.readByte();
            this.tileGroups2[i + 3] = stream.readByte();
            savedCount2 += this.tileGroups2[i + 2] * this.tileGroups2[i + 3];
         }

         // Trigger records are x, y, width, height and message id. The count of tiles they cover
         // sizes the triggers array exactly.
         byte[] triggerData = new byte[stream.readByte() * 5];
         int triggerTileCount = 0;
         int hiddenTriggerCount = 0;

         for (int i = 0; i < triggerData.length; i += 5) {
            triggerData[i] = stream.readByte();
            triggerData[i + 1] = stream.readByte();
            triggerData[i + 2] = stream.readByte();
            triggerData[i + 3] = stream.readByte();
            triggerData[i + 4] = stream.readByte();
            // a -1 by -1 size marks a single animated trigger tile
            if (triggerData[i + 2] == -1 && triggerData[i + 3] == -1) {
               triggerData[i + 2] = 1;
               triggerData[i + 3] = 1;
               triggerData[i + 4] = (byte)(-triggerData[i + 4]);
               ++hiddenTriggerCount;
            }

            triggerTileCount += triggerData[i + 2] * triggerData[i + 3];
         }

         // Holds one map index per single-tile trigger; bottomIndex fills it in the order the
         // triggers appear.
         this.bottomTiles = new short[hiddenTriggerCount];
         int bottomIndex = 0;
         // The tile map data follows the triggers in the stream, so this must come after every
         // entity and group read above.
         this.tileMap.init(this.tileImages, this.gameData.getTileImageWidth(), this.gameData.getTileImageHeight());
         this.tileMap.load(stream);
         int columns = this.tileMap.getColumns();
         this.triggers = new short[triggerTileCount * 2];
         int triggerIndex = 0;

         for (int i = 0; i < triggerData.length; i += 5) {
            // Map index of the trigger's top-left tile; each covered tile gets its own pair in
            // triggers.
            int base = triggerData[i] + triggerData[i + 1] * columns;

            for (int row = 0; row < triggerData[i + 3]; ++row) {
               for (int col = 0; col < triggerData[i + 2]; ++col) {
                  this.triggers[triggerIndex] = (short)(base + row * columns + col);
                  this.triggers[triggerIndex + 1] = (short)triggerData[i + 4];
                  triggerIndex += 2;
                  // A negative id marks the single-tile case. Its tile is overwritten with code 49
                  // before the counting pass below, so the same index also ends up in lowerTiles
                  // and is toggled by two animation lists.
                  if (triggerData[i + 4] < 0) {
                     this.bottomTiles[bottomIndex] = (short)base;
                     this.tileMap.setTile(triggerData[i], triggerData[i + 1], (byte)49);
                     ++bottomIndex;
                  }
               }
            }
         }

         byte[] tiles = this.tileMap.getTiles();
         // The two loops below count and then fill the arrays, so every array is sized
         // exactly. The tile codes must match the cases in updateAnimations and updatePlayer.
         int coinCount = 0;
         int upperCount = 0;
         int lowerCount = 0;

         for (int i = 0; i < tiles.length; ++i) {
            switch (tiles[i]) {
            case 43:
            case 45:
               ++upperCount;
               break;
            case 47:
            case 49:
               ++lowerCount;
               break;
            case 51:
               ++coinCount;
               break;
            default:
               break;
            }
         }

         // Coin entries start with zero angle and zero speed, so a coin stays on code 51 until the
         // player moves across it.
         this.coinTiles = new short[coinCount * 3];
         int coinIndex = 0;
         this.upperTiles = new short[upperCount];
         int upperIndex = 0;
         this.lowerTiles = new short[lowerCount];
         int lowerIndex = 0;

         for (int i = 0; i < tiles.length; ++i) {
            switch (tiles[i]) {
            case 43:
            case 45:
               this.upperTiles[upperIndex] = (short)i;
               ++upperIndex;
               break;
            case 47:
            case 49:
               this.lowerTiles[lowerIndex] = (short)i;
               ++lowerIndex;
               break;
            case 51:
               this.coinTiles[coinIndex * 3] = (short)i;
               this.coinTiles[coinIndex * 3 + 1] = 0;
               this.coinTiles[coinIndex * 3 + 2] = 0;
               ++coinIndex;
               break;
            default:
               break;
            }
         }

         // One saved byte per group tile, with tileGroups1 tiles first, matching both fill loops
         // below and the replay in revealHiddenTiles.
         this.savedTiles = new byte[savedCount2 + savedCount1];
         int savedIndex = 0;

         // line groups: remember their tiles and lay a bridge between both ends
         for (int g = 0; g < this.tileGroups1.length; g += 4) {
            // Start of the widened group; pos then steps by one column for directions 0 and 2 or
            // by one map row for 1 and 3.
            int pos = this.tileGroups1[g] + this.tileGroups1[g + 1] * this.tileMap.getColumns();
            byte direction = this.tileGroups1[g + 2];

            // Only the inner tiles of a line are overwritten, and its two end tiles are left for
            // the remapEdgeTiles step below. The original tiles are kept in savedTiles for
            // the reveal.
            for (int i = 0; i < this.tileGroups1[g + 3]; ++i) {
               this.savedTiles[savedIndex] = tiles[pos];
               // Vertical lines with direction 1 get code 41 and direction 3 gets 39; horizontal
               // lines always get 41. Either way only the inner tiles change.
               if (direction != 0 && direction != 2) {
                  if (i != 0 && i != this.tileGroups1[g + 3] - 1) {
                     if (direction == 1) {
                        tiles[pos] = 41;
                     } else {
                        tiles[pos] = 39;
                     }
                  }

                  pos += this.tileMap.getColumns();
               } else {
                  if (i != 0 && i != this.tileGroups1[g + 3] - 1) {
                     tiles[pos] = 41;
                  }

                  ++pos;
               }

               ++savedIndex;
            }
         }

         // block groups: remember their tiles and clear them
         for (int g = 0; g < this.tileGroups2.length; g += 4) {
            // Each block row saves its tiles and fills them with code 10, then moves down one map
            // row.
            int pos = this.tileGroups2[g] + this.tileGroups2[g + 1] * this.tileMap.getColumns();

            for (int row = 0; row < this.tileGroups2[g + 3]; ++row) {
               for (int col = 0; col < this.tileGroups2[g + 2]; ++col) {
                  this.savedTiles[savedIndex] = tiles[pos + col];
                  tiles[pos + col] = 10;
                  ++savedIndex;
               }

               pos += this.tileMap.getColumns();
            }
         }

         // shade the cleared blocks where they touch solid tiles above or to the left
         for (int g = 0; g < this.tileGroups2.length; g += 4) {
            // Only the block's top-left tile gets the corner choice: a solid neighbour above gives
            // bit 2, a solid one to the left gives bit 1, and codes 12, 13 or 11 mark left, top or
            // both. Here "solid" is any code below 10 or 39.
            byte x = this.tileGroups2[g];
            byte y = this.tileGroups2[g + 1];
            int pos = x + y * columns;
            int edges = 0;
            if (y > 0 && (tiles[pos - columns] < 10 || tiles[pos - columns] == 39)) {
               edges |= 2;
            }

            if (x > 0 && (tiles[pos - 1] < 10 || tiles[pos - 1] == 39)) {
               edges |= 1;
            }

            if (edges == 1) {
               tiles[pos] = 12;
            } else if (edges == 2) {
               tiles[pos] = 13;
            } else if (edges == 3) {
               tiles[pos] = 11;
            }

            // The rest of the left column is marked 12 where its left neighbour is below 10, 39 or
            // 41, and the rest of the top row gets 13 where the tile above is below 10 or 41.
            int leftPos = pos + columns;

            for (int row = 1; row < this.tileGroups2[g + 3]; ++row) {
               if (x > 0 && (tiles[leftPos - 1] < 10 || tiles[leftPos - 1] == 39 || tiles[leftPos - 1] == 41)) {
                  tiles[leftPos] = 12;
               }

               leftPos += columns;
            }

            int topPos = x + 1 + y * columns;

            for (int col = 1; col < this.tileGroups2[g + 2]; ++col) {
               if (y > 0 && (tiles[topPos - columns] < 10 || tiles[topPos - columns] == 41)) {
                  tiles[topPos] = 13;
               }

               ++topPos;
            }
         }

         // Each line's two end tiles are swapped, by direction, to the codes that join the inner
         // run to the walls around it; the inner tiles were already set above.
         for (int g = 0; g < this.tileGroups1.length; g += 4) {
            int pos = this.tileGroups1[g] + this.tileGroups1[g + 1] * columns;
            switch (this.tileGroups1[g + 2]) {
            case 0:
               this.remapEdgeTilesA(tiles, pos, this.tileGroups1[g + 3]);
               break;
            case 1:
               this.remapEdgeTilesB(tiles, pos, this.tileGroups1[g + 3], columns);
               break;
            case 2:
               this.remapEdgeTilesC(tiles, pos, this.tileGroups1[g + 3]);
               break;
            case 3:
               this.remapEdgeTilesD(tiles, pos, this.tileGroups1[g + 3], columns);
               break;
            default:
               break;
            }
         }

         // The collision map is built only after every tile change above, so it sees bridges and
         // cleared blocks as they now stand.
         this.collision.init(this.tileMap.getTiles(), this.tileMap.getColumns(), this.tileMap.getRows(), this.mapCols, this.mapRows, this.levelFlags);
         this.scrollNeedX = false;
         this.scrollNeedY = false;
         // Half the view minus 2 pixels; with a 176-pixel view both edges are 86.
         this.edgeX = this.gameData.getViewWidth() / 2 - 2;
         this.edgeY = this.gameData.getViewHeight() / 2 - 2;
         this.edgeXWide = this.gameData.getViewWidth() / 2 - 2;
         this.edgeYWide = this.gameData.getViewHeight() / 2 - 2;
         this.collision.setTolerance(4);

         // drop turrets and missiles onto the ground below them
         for (int t = 0; t < this.turrets.length; t += 7) {
            // Each enemy is lifted one pixel, then probed downward by (mapRows - 1) * 16 until
            // checkMove reports contact, and snapped by the returned dy so it rests on the ground.
            this.turrets[t + 2] -= 16;
            boolean landed = false;

            while (!landed) {
               if (this.collision.checkMove(this.turrets[t + 1], this.turrets[t + 2], this.gameData.getEnemyWidth() << 4, 16, 0, this.mapRows - 1 << 4)) {
                  this.turrets[t + 2] += this.collision.getDy();
                  landed = true;
               } else {
                  this.turrets[t + 2] += this.mapRows - 1 << 4;
               }
            }
         }

         for (int m = 0; m < this.missiles.length; m += 8) {
            this.missiles[m + 2] -= 16;
            boolean landed = false;

            while (!landed) {
               if (this.collision.checkMove(this.missiles[m + 1], this.missiles[m + 2], this.gameData.getSmallEnemyWidth() << 4, 16, 0, this.mapRows - 1 << 4)) {
                  this.missiles[m + 2] += this.collision.getDy();
                  landed = true;
               } else {
                  this.missiles[m + 2] += this.mapRows - 1 << 4;
               }
            }

            // The landed position becomes the respawn point used after a thrown enemy has flown
            // off screen.
            this.missiles[m + 6] = this.missiles[m + 1];
            this.missiles[m + 7] = this.missiles[m + 2];
         }

         // Centres the player horizontally and vertically, then clamps. camMax is zero when the
         // map is smaller than the view, which pins the camera at 0.
         this.camX = (this.playerX >> 4) + this.playerCols / 2 - this.edgeX;
         this.camY = (this.playerY >> 4) - this.getHeight() / 2;
         this.camMinY = 0;
         this.camMaxY = this.tileMap.getRows() * this.mapRows - this.gameData.getViewHeight();
         if (this.camMaxY < 0) {
            this.camMaxY = 0;
         }

         this.camMinX = 0;
         this.camMaxX = this.tileMap.getColumns() * this.mapCols - this.gameData.getViewWidth();
         if (this.camMaxX < 0) {
            this.camMaxX = 0;
         }

         if (this.camX < this.camMinX) {
            this.camX = this.camMinX;
         }

         if (this.camX > this.camMaxX) {
            this.camX = this.camMaxX;
         }

         if (this.camY < this.camMinY) {
            this.camY = this.camMinY;
         }

         if (this.camY > this.camMaxY) {
            this.camY = this.camMaxY;
         }

         // The ship starts above its landing spot by the distance it covers in 50 steps. For tileH
         // 32 the cap of 192 is never reached, so the lift is 1 + 2 + ... + 50 = 1275 sixteenths,
         // about 80 pixels. updateShipReturn then adds 50, 49, ... 1 and lands it exactly.
         if (!this.bonusMode) {
            // the ship starts lifted by the height it climbs in 50 ticks and lands from there
            this.jumpPhase = 2;
            this.jumpTicks = 0;
            int rise = 0;

            for (int i = 0; i < 50; ++i) {
               ++this.jumpTicks;
               if (this.jumpTicks > 6 * this.tileH) {
                  rise += 6 * this.tileH;
               } else {
                  rise += this.jumpTicks;
               }
            }

            this.shipY -= rise;
         } else {
            this.jumpPhase = 0;
            this.jumpTicks = 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (Exception e) {
         }
      }

      // Any value of 10 or more makes the very next onFrame call process a step.
      this.tickAccum = 40;
   }

   /**
    * Rewrites the left and right end tiles of a direction-0 line by lookup; codes not listed stay
    * as they are.
    */
   private void remapEdgeTilesA(byte[] tiles, int start, int length) {
      switch(tiles[start]) {
      case 0:
         tiles[start] = 2;
         break;
      case 3:
         tiles[start] = 1;
         break;
      case 5:
         tiles[start] = 4;
         break;
      case 6:
         tiles[start] = 2;
         break;
      case 7:
         tiles[start] = 4;
         break;
      case 9:
         tiles[start] = 1;
         break;
      default:
      }

      switch(tiles[start + (length - 1)]) {
      case 0:
         tiles[start + (length - 1)] = 5;
         break;
      case 2:
         tiles[start + (length - 1)] = 1;
         break;
      case 4:
         tiles[start + (length - 1)] = 5;
         break;
      case 6:
         tiles[start + (length - 1)] = 3;
         break;
      case 7:
         tiles[start + (length - 1)] = 5;
         break;
      case 8:
         tiles[start + (length - 1)] = 1;
         break;
      default:
      }
   }

   /**
    * Same end-tile rewrite for a direction-1 line, whose last tile is found (length - 1) map rows
    * below the first.
    */
   private void remapEdgeTilesB(byte[] tiles, int start, int length, int columns) {
      switch(tiles[start]) {
      case 1:
         tiles[start] = 3;
         break;
      case 4:
         tiles[start] = 0;
         break;
      case 5:
         tiles[start] = 0;
         break;
      case 6:
         tiles[start] = 0;
         break;
      case 7:
         tiles[start] = 8;
         break;
      case 8:
         tiles[start] = 3;
         break;
      default:
      }

      switch(tiles[start + (length - 1) * columns]) {
      case 1:
         tiles[start + (length - 1) * columns] = 55;
         break;
      case 2:
         tiles[start + (length - 1) * columns] = 0;
         break;
      case 6:
         tiles[start + (length - 1) * columns] = 0;
         break;
      case 8:
         tiles[start + (length - 1) * columns] = 4;
         break;
      case 9:
         tiles[start + (length - 1) * columns] = 55;
         break;
      default:
      }
   }

   /**
    * End-tile rewrite for a direction-2 line, using its own lookup for the left and right ends.
    */
   private void remapEdgeTilesC(byte[] tiles, int start, int length) {
      switch(tiles[start]) {
      case 0:
         tiles[start] = 2;
         break;
      case 3:
         tiles[start] = 2;
         break;
      case 5:
         tiles[start] = 1;
         break;
      case 6:
         tiles[start] = 2;
         break;
      case 7:
         tiles[start] = 4;
         break;
      case 9:
         tiles[start] = 1;
         break;
      default:
      }

      switch(tiles[start + (length - 1)]) {
      case 0:
         tiles[start + (length - 1)] = 3;
         break;
      case 2:
         tiles[start + (length - 1)] = 3;
         break;
      case 4:
         tiles[start + (length - 1)] = 1;
         break;
      case 6:
         tiles[start + (length - 1)] = 3;
         break;
      case 7:
         tiles[start + (length - 1)] = 5;
         break;
      case 8:
         tiles[start + (length - 1)] = 1;
         break;
      default:
      }

   }

   /**
    * End-tile rewrite for a direction-3 line, with the last tile (length - 1) rows below the
    * first.
    */
   private void remapEdgeTilesD(byte[] tiles, int start, int length, int columns) {
      switch(tiles[start]) {
      case 1:
         tiles[start] = 4;
         break;
      case 4:
         tiles[start] = 0;
         break;
      case 5:
         tiles[start] = 6;
         break;
      case 7:
         tiles[start] = 0;
         break;
      case 8:
         tiles[start] = 8;
         break;
      case 9:
         tiles[start] = 3;
         break;
      default:
      }

      switch(tiles[start + (length - 1) * columns]) {
      case 1:
         tiles[start + (length - 1) * columns] = 8;
         break;
      case 3:
         tiles[start + (length - 1) * columns] = 6;
         break;
      case 8:
         tiles[start + (length - 1) * columns] = 4;
         break;
      case 9:
         tiles[start + (length - 1) * columns] = 5;
         break;
      default:
      }

   }

   /**
    * Drops images and map data before the base class stops the game.
    */
   public void stopGame() {
      this.releaseResources();
      super.stopGame();
   }

   /**
    * Writes back every saved group tile, line groups first and then blocks, in the exact order
    * loadLevel saved them. Line groups start at their widened origin, so the end tiles are
    * restored too.
    */
   private void revealHiddenTiles() {
      if (!this.revealed) {
         this.revealed = true;
         int savedIndex = 0;

         for (int g = 0; g < this.tileGroups1.length; g += 4) {
            int x = this.tileGroups1[g];
            int y = this.tileGroups1[g + 1];

            for (int i = 0; i < this.tileGroups1[g + 3]; ++i) {
               this.tileMap.setTile(x, y, this.savedTiles[savedIndex]);
               if (this.tileGroups1[g + 2] != 0 && this.tileGroups1[g + 2] != 2) {
                  ++y;
               } else {
                  ++x;
               }

               ++savedIndex;
            }
         }

         for (int g = 0; g < this.tileGroups2.length; g += 4) {
            int y = this.tileGroups2[g + 1];

            for (int row = 0; row < this.tileGroups2[g + 3]; ++row) {
               int x = this.tileGroups2[g];

               for (int col = 0; col < this.tileGroups2[g + 2]; ++col) {
                  this.tileMap.setTile(x, y, this.savedTiles[savedIndex]);
                  ++savedIndex;
                  ++x;
               }

               ++y;
            }
         }

      }
   }

   /**
    * Phase 1 shakes the ship one pixel left and right, switching every 6 steps, until 700 ms have
    * passed. Phase 2 then climbs faster by one unit each step, up to 6 * tileH per step.
    */
   private void updateShip(int elapsed, int keyState) {
      switch(this.jumpPhase) {
      case 1:
         this.jumpTicks += elapsed;
         if (this.frameCounter / 6 % 2 == 0) {
            this.shipX += 16;
         } else {
            this.shipX -= 16;
         }

         if (this.jumpTicks > 700) {
            this.jumpTicks = 0;
            this.jumpPhase = 2;
         }
         break;
      case 2:
         ++this.jumpTicks;
         if (this.jumpTicks > 6 * this.tileH) {
            this.jumpTicks = 6 * this.tileH;
         }

         this.shipY -= this.jumpTicks;
         break;
      default:
         break;
      }

   }

   /**
    * Lowers the ship by the current step and shrinks it by one each call. onFrame ends state 7
    * once jumpTicks reaches 0, which mirrors the lift applied in loadLevel.
    */
   private void updateShipReturn(int elapsed, int keyState) {
      switch(this.jumpPhase) {
      case 2:
         if (this.jumpTicks > 6 * this.tileH) {
            this.shipY += 6 * this.tileH;
         } else {
            this.shipY += this.jumpTicks;
         }

         --this.jumpTicks;
         break;
      default:
         break;
      }

   }

   /**
    * A rocket waits in state 0 until its remaining-rescue count in slot 3 hits 0, plays a sound,
    * shakes in state 1, and climbs in state 2. Slot 4 counts steps in state 1 and holds the climb
    * speed in state 2.
    */
   private void updateRockets(int elapsed, int keyState) {

      for (int p = 0; p < this.rockets.length; p += 5) {
         switch(this.rockets[p]) {
         case 0:
            if (this.rockets[p + 3] == 0) {
               this.rockets[p + 4] = 0;
               this.rockets[p] = 1;
               SoundPlayer.playLaunch();
            }
            break;
         case 1:
            this.rockets[p + 4]++;
            // Rockets shake every other tick for 50 ticks before climbing with the same capped
            // acceleration as the ship.
            if (this.rockets[p + 4] / 2 % 2 == 0) {
               this.rockets[p + 1] += 16;
            } else {
               this.rockets[p + 1] -= 16;
            }

            if (this.rockets[p + 4] > 50) {
               this.rockets[p + 4] = 0;
               this.rockets[p] = 2;
            }
            break;
         case 2:
            this.rockets[p + 4]++;
            if (this.rockets[p + 4] > 6 * this.tileH) {
               this.rockets[p + 4] = 6 * this.tileH;
            }

            this.rockets[p + 2] -= this.rockets[p + 4];
            break;
         default:
            break;
         }
      }

   }

   /**
    * Drives each follower through five states: 0 idle until touched, 1 queued behind the player, 2
    * walking into a rocket, 3 thrown by an enemy, 4 rescued, and 5 waiting to respawn in bonus
    * stages. Sizes are precomputed in sixteenths of a pixel.
    */
   private void updateJuniors(int elapsed, int keyState) {
      int juniorW = this.gameData.getJuniorWidth();
      int juniorH = this.gameData.getJuniorHeight();
      int halfJuniorW = juniorW << 3;
      int halfJuniorH = juniorH << 3;
      int juniorW16 = juniorW << 4;
      int juniorH16 = juniorH << 4;
      int halfRocketW = this.gameData.getRocketWidth() << 3;
      int halfRocketH = this.gameData.getRocketHeight() << 3;
      int halfEnemyW = this.gameData.getEnemyWidth() << 3;
      int playerW16 = this.playerCols << 4;
      int playerH16 = this.playerRows << 4;
      int halfPlayerW = this.playerCols << 3;
      int halfPlayerH = this.playerRows << 3;
      int playerCenterX = this.playerX + (playerW16 >> 1);
      int playerBottom = this.playerY;
      int targetX = this.playerX + halfPlayerW - halfJuniorW;
      int targetY = this.playerY - halfPlayerH + halfJuniorH;

      for (int e = 0; e < this.juniors.length; e += 10) {
         switch(this.juniors[e]) {
         case 0: {
            this.juniors[e + 3] = 0 + (this.frameCounter / 9 & 1);
            int dx = playerCenterX - this.juniors[e + 1];
            int dy = playerBottom - this.juniors[e + 2];
            // Pick-up uses a box one player size wide and high in each direction, measured from
            // the player's centre x and bottom y.
            if (dx < playerW16 && dx > -playerW16 && dy < playerH16 && dy > -playerH16) {
               SoundPlayer.playAlert();
               this.juniors[e] = 1;
               this.juniors[e + 4] = this.activeJuniors;
               ++this.activeJuniors;
            }
            break;
         }
         case 1: {
            // follow the player, each one spaced by its place in the queue
            int vx = 0;
            int distX = targetX - this.juniors[e + 1];
            int vy = 0;
            int distY = targetY - this.juniors[e + 2];
            // Dividing by place + 1 makes later followers close a smaller share of the gap each
            // step, so they trail one behind another. With tileW 32, a gap of 896 at place 0 gives
            // vx = 64 * 896 / 896 = 64, and at place 1 it gives 32.
            int stepDx = distX / (this.juniors[e + 4] + 1);
            int stepDy = distY / (this.juniors[e + 4] + 1);
            if (stepDx > 0) {
               vx = this.jumpStep * stepDx / this.jumpRangeX;
            } else if (stepDx < 0) {
               vx = this.jumpStep * stepDx / this.jumpRangeX;
            }

            if (stepDy >= 0) {
               vy = this.jumpStep * stepDy / this.jumpRangeY;
               if (vx >= 0) {
                  this.juniors[e + 3] = 2 + (this.frameCounter >> 3 & 1);
               } else if (vx < 0) {
                  this.juniors[e + 3] = 4 + (this.frameCounter >> 3 & 1);
               }
            } else if (stepDy < 0) {
               // Upward gaps are divided by bulletRange (20 tiles) rather than jumpRangeY (28
               // tiles), so followers climb faster than they descend.
               vy = this.jumpStep * stepDy / this.bulletRange;
               if (vx >= 0) {
                  this.juniors[e + 3] = 2 + (this.frameCounter >> 2 & 1);
               } else if (vx < 0) {
                  this.juniors[e + 3] = 4 + (this.frameCounter >> 2 & 1);
               }
            }

            // Collision uses the filtered flag copy, so followers only stop on tiles whose flag is
            // exactly 1.
            if (this.collision.checkMoveFiltered(this.juniors[e + 1], this.juniors[e + 2] - (juniorH << 4), juniorW16, juniorH16, vx, vy, this.levelFlagsCopy)) {
               vx = this.collision.getDx();
               vy = this.collision.getDy();
            }

            this.juniors[e + 1] += vx;
            this.juniors[e + 2] += vy;
            // Each junior tests rockets and turrets only on ticks whose parity matches its
            // offset, which halves the per-tick work.
            if ((this.frameCounter & 1) == (e & 1)) {
               for (int p = 0; p < this.rockets.length; p += 5) {
                  int ex = this.juniors[e + 1];
                  int ey = this.juniors[e + 2];
                  int ddx = this.rockets[p + 1] + halfRocketW - ex;
                  int ddy = this.rockets[p + 2] - ey;
                  // Only rockets that still need rescues (slot 3 above 0) attract a follower; the
                  // last match in the list wins.
                  if (this.rockets[p + 3] > 0 && ddx < this.rocketHitX && ddx > -this.rocketHitX && ddy < this.rocketHitX && ddy > -this.rocketHitX) {
                     this.juniors[e] = 2;
                     this.juniors[e + 5] = p;
                  }
               }
            }

            if ((this.frameCounter & 1) == (e & 1)) {
               for (int t = 0; t < this.turrets.length; t += 7) {
                  int ddx = this.turrets[t + 1] + halfEnemyW - this.juniors[e + 1];
                  int ddy = this.turrets[t + 2] - this.juniors[e + 2];
                  // Only a turret in mode 3 knocks followers away. The follower leaves the queue,
                  // everyone behind moves up one place, and it is launched at half the jump speed
                  // away from the turret.
                  if (this.turrets[t] == 3 && ddx < this.turretHitX && ddx > -this.turretHitX && ddy < this.turretHitX && ddy > -this.turretHitX) {
                     int order = this.juniors[e + 4];

                     for (int o = 0; o < this.juniors.length; o += 10) {
                        if ((this.juniors[o] == 2 || this.juniors[o] == 1) && this.juniors[o + 4] >= order) {
                           this.juniors[o + 4]--;
                        }
                     }

                     --this.activeJuniors;
                     this.juniors[e] = 3;
                     this.juniors[e + 6] = this.jumpSpeed / 2;
                     if (ddx < 0) {
                        this.juniors[e + 7] = 1;
                     } else {
                        this.juniors[e + 7] = 0;
                     }
                  }
               }
            }
            break;
         }
         case 2: {
            int p = this.juniors[e + 5];
            int ex = this.juniors[e + 1];
            int ey = this.juniors[e + 2];
            // Compares the follower's centre with the rocket's centre, then walks one pixel per
            // axis while more than 2 pixels away.
            int ddx = ex + halfJuniorW - (this.rockets[p + 1] + halfRocketW);
            int ddy = ey - halfJuniorH - (this.rockets[p + 2] - halfRocketH);
            if (ddx < 0) {
               this.juniors[e + 3] = 2 + this.frameCounter / 9 % 2;
            } else if (ddx >= 0) {
               this.juniors[e + 3] = 4 + this.frameCounter / 9 % 2;
            }

            if (ddx < -32) {
               this.juniors[e + 1] += 16;
            } else if (ddx > 32) {
               this.juniors[e + 1] -= 16;
            }

            if (ddy < -32) {
               this.juniors[e + 2] += 16;
            } else if (ddy > 32) {
               this.juniors[e + 2] -= 16;
            }

            // If the rocket filled up before this follower arrived, it goes back to following.
            if (this.rockets[p + 3] <= 0) {
               this.juniors[e] = 1;
               break;
            }

            // A follower within 3 pixels of the rocket centre is rescued. It leaves the queue the
            // same way as a knocked-off follower and adds one to rescueCount.
            if (ddx < 48 && ddx > -48 && ddy < 48 && ddy > -48) {
               int order = this.juniors[e + 4];

               for (int o = 0; o < this.juniors.length; o += 10) {
                  if ((this.juniors[o] == 2 || this.juniors[o] == 1) && this.juniors[o + 4] >= order) {
                     this.juniors[o + 4]--;
                  }
               }

               // The score bonus grows with the number of followers still active. In bonus mode
               // the rocket count is restored and the junior respawns after 5000 ms.
               this.score += 1 + this.activeJuniors;
               --this.activeJuniors;
               this.rockets[p + 3]--;
               this.juniors[e] = 4;
               ++this.rescueCount;
               if (this.bonusMode) {
                  this.rockets[p + 3]++;
                  this.juniors[e + 3] = 5000;
                  this.juniors[e] = 5;
               }

               SoundPlayer.playRescue();
            }
            break;
         }
         case 3: {
            // Thrown followers move sideways at half jumpStep. Once vertical speed would pass
            // maxRiseSpeed it is clamped and sideways motion stops.
            int vx = this.jumpStep / 2;
            if (this.juniors[e + 7] == 0) {
               vx = -vx;
            }

            this.juniors[e + 6] += this.gravity / 2;
            if (this.juniors[e + 6] > this.maxRiseSpeed) {
               this.juniors[e + 6] = this.maxRiseSpeed;
               vx = 0;
            } else if (this.juniors[e + 6] < -this.maxRiseSpeed) {
               this.juniors[e + 6] = -this.maxRiseSpeed;
            }

            int vy = this.juniors[e + 6];
            if (vy > this.maxSlide / 2) {
               vy = this.maxSlide / 2;
            } else if (vy < -this.maxSlide / 2) {
               vy = -this.maxSlide / 2;
            }

            if (this.collision.checkMove(this.juniors[e + 1], this.juniors[e + 2] - (juniorH << 4), juniorW16, juniorH16, vx, vy)) {
               // A shortened vertical move means the follower hit floor or ceiling, so it turns
               // idle where it stands instead of at its spawn point.
               if (vy != this.collision.getDy()) {
                  this.juniors[e] = 0;
               }

               vx = this.collision.getDx();
               vy = this.collision.getDy();
            }

            if (vy >= 0) {
               if (vx >= 0) {
                  this.juniors[e + 3] = 2 + (this.frameCounter >> 3 & 1);
               } else if (vx < 0) {
                  this.juniors[e + 3] = 4 + (this.frameCounter >> 3 & 1);
               }
            } else if (vy < 0) {
               if (vx >= 0) {
                  this.juniors[e + 3] = 2 + (this.frameCounter >> 2 & 1);
               } else if (vx < 0) {
                  this.juniors[e + 3] = 4 + (this.frameCounter >> 2 & 1);
               }
            }

            this.juniors[e + 1] += vx;
            this.juniors[e + 2] += vy;
            if (this.juniors[e + 1] < 0) {
               this.juniors[e + 1] = 0;
               break;
            }

            // Thrown juniors are clamped to the map width; on the left edge the move ends the case
            // early.
            if (this.juniors[e + 1] > (this.tileMap.getColumns() * this.mapCols - juniorW) * 16) {
               this.juniors[e + 1] = (this.tileMap.getColumns() * this.mapCols - juniorW) * 16;
            }
            break;
         }
         case 5:
            // In this state slot 3 holds milliseconds left rather than a sprite frame; drawJuniors
            // skips states 4 and 5.
            this.juniors[e + 3] -= elapsed;
            if (this.juniors[e + 3] < 0) {
               this.juniors[e + 1] = this.juniors[e + 8];
               this.juniors[e + 2] = this.juniors[e + 9];
               this.juniors[e + 3] = 0;
               this.juniors[e] = 0;
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Moves each walking enemy through modes 0 watch, 1 walk left, 2 walk right, 3 alert, 4 picking
    * up, 5 throw left and 6 throw right. Slot 4 is a timer in ms or steps, slot 6 a counter, and
    * bit 0x10 in slot 0 is kept across mode changes.
    */
   private void updateTurrets(int elapsed, int keyState) {
      int enemyW = this.gameData.getEnemyWidth();
      int enemyH = this.gameData.getEnemyHeight();
      int enemyW16 = enemyW << 4;
      int enemyH16 = enemyH << 4;
      byte[] tiles = this.tileMap.getTiles();

      for (int t = 0; t < this.turrets.length; t += 7) {
         int tx = this.turrets[t + 1];
         int ty = this.turrets[t + 2];
         // bit 0x10 marks a turret that is patrolling
         int mode = this.turrets[t] & 0xf;
         switch(mode) {
         case 0: {
            this.turrets[t + 4] -= elapsed;
            // Distances are in pixels. For tileW 32 the facing test reaches 48 * 32 >> 4 = 96
            // pixels ahead, and any player within 64 pixels in both axes alerts the enemy.
            int distX = this.playerX - tx >> 4;
            int signedDx = distX;
            if (distX < 0) {
               distX = -distX;
            }

            int distY = this.playerY - ty >> 4;
            if (distY < 0) {
               distY = -distY;
            }

            int facing = this.flipTable[this.turrets[t + 3]];
            if (distX < 48 * this.tileW >> 4 && distY < 48 * this.tileH >> 4 && (signedDx < 0 && facing == 0 || signedDx >= 0 && facing == 1)) {
               this.turrets[t] = 3;
               this.turrets[t + 4] = 1000;
               this.turrets[t + 6] = 0;
               break;
            }

            if (distX < 32 * this.tileW >> 4 && distY < 32 * this.tileH >> 4) {
               this.turrets[t] = 3;
               this.turrets[t + 4] = 1000;
               this.turrets[t + 6] = 0;
               break;
            }

            // While watching, the frame keeps its facing and alternates every 12 steps.
            this.turrets[t + 3] = facing * 2 + this.frameCounter / 12 % 2;
            break;
         }
         case 1:
         case 2: {
            // vy is a constant downward push so the walker stays on the ground; collision trims it
            // each step.
            int vx = -this.slowStep;
            int vy = this.stepX;
            this.turrets[t + 3] = 8 + this.frameCounter / 8 % 2;
            if (mode == 2) {
               vx = this.slowStep;
               this.turrets[t + 3] = 6 + this.frameCounter / 8 % 2;
            }

            boolean blocked = false;
            // Walking past either map border counts as blocked.
            if (tx + vx <= 0 || tx + vx + (enemyW << 4) > this.tileMap.getColumns() * this.mapCols * 16) {
               vx = 0;
               blocked = true;
            }

            boolean hit = false;
            if (this.collision.checkMove(tx, ty - (enemyH << 4), enemyW16, enemyH16, vx, vy)) {
               hit = true;
               // Blocked only when collision cut both axes; cutting one axis is normal ground
               // contact.
               if (vx != this.collision.getDx() && vy != this.collision.getDy()) {
                  blocked = true;
               }

               vx = this.collision.getDx();
               vy = this.collision.getDy();
            }

            // stop at the edge of a platform
            if (!blocked && hit) {
               if (mode == 1) {
                  // The probed tile sits just below the leading foot: the left edge when walking
                  // left, the right edge when walking right. A zero flag there means open ground,
                  // which counts as blocked.
                  int index = (tx >> 4) / this.mapCols + ((ty >> 4) + 1) / this.mapRows * this.tileMap.getColumns();
                  if (this.levelFlags[tiles[index]] == 0) {
                     blocked = true;
                  }
               } else if (mode == 2) {
                  int index = ((tx >> 4) + enemyW) / this.mapCols + (ty + 16 >> 4) / this.mapRows * this.tileMap.getColumns();
                  if (this.levelFlags[tiles[index]] == 0) {
                     blocked = true;
                  }
               }
            }

            // A blocked walker without the 0x10 bit becomes alert. One with the bit turns round
            // and keeps patrolling.
            if (blocked) {
               if ((this.turrets[t] & 0x10) == 0) {
                  if (mode == 1) {
                     this.turrets[t] = 3;
                     this.turrets[t + 4] = 1000;
                     this.turrets[t + 6] = 0;
                  } else if (mode == 2) {
                     this.turrets[t] = 3;
                     this.turrets[t + 4] = 1000;
                     this.turrets[t + 6] = 0;
                  }

                  vx = 0;
               } else {
                  if (mode == 1) {
                     this.turrets[t] = 2;
                     this.turrets[t] |= 0x10;
                  } else if (mode == 2) {
                     this.turrets[t] = 1;
                     this.turrets[t] |= 0x10;
                  }

                  vx = 0;
               }
            }

            this.turrets[t + 1] += vx;
            this.turrets[t + 2] += vy;
            int distX = this.playerX - tx >> 4;
            int signedDx = distX;
            if (distX < 0) {
               distX = -distX;
            }

            // A carrying walker throws as soon as the player is within range, toward the player's
            // side.
            if (this.turrets[t + 5] != -1 && distX < 40 * this.tileW) {
               this.turrets[t + 4] = 0;
               if (signedDx > 0) {
                  this.turrets[t] = 6;
                  break;
               }

               this.turrets[t] = 5;
               break;
            }

            this.turrets[t + 4] -= elapsed;
            // Patrolling walkers turn round on each timer expiry and stop patrolling after the
            // third; the mode bits stay as they are.
            if ((this.turrets[t] & 0x10) != 0) {
               if (this.turrets[t + 4] < 0) {
                  this.turrets[t + 6]++;
                  if (this.turrets[t + 6] > 2) {
                     this.turrets[t] &= 0xf;
                  } else if (mode == 2) {
                     this.turrets[t + 4] = 1500 + this.rng.nextInt() % 1300;
                     this.turrets[t] = 1;
                     this.turrets[t] |= 0x10;
                  } else {
                     this.turrets[t + 4] = 1500 + this.rng.nextInt() % 1300;
                     this.turrets[t] = 2;
                     this.turrets[t] |= 0x10;
                  }
               }
            } else if (distX < 8 * this.tileW >> 4) {
               this.turrets[t] = 3;
               this.turrets[t + 4] = 1000;
               this.turrets[t + 6] = 0;
            } else if (this.turrets[t + 4] < 0) {
               if (signedDx < 0 && distX < 64 * this.tileW >> 4) {
                  this.turrets[t + 4] = 500;
                  this.turrets[t] = 1;
               } else if (signedDx > 0 && distX < 64 * this.tileW >> 4) {
                  this.turrets[t + 4] = 500;
                  this.turrets[t] = 2;
               } else {
                  this.turrets[t + 4] = 500;
                  this.turrets[t] = 0;
               }
            }

            if (vx < 0) {
               this.turrets[t + 3] = 8 + this.frameCounter / 8 % 2;
            } else if (vx > 0) {
               this.turrets[t + 3] = 6 + this.frameCounter / 8 % 2;
            } else {
               // A stationary walker faces its walking direction; after four standstill steps it
               // turns round with a 3000 ms timer.
               if (mode == 2) {
                  this.turrets[t + 3] = 6;
               } else {
                  this.turrets[t + 3] = 8;
               }

               this.turrets[t + 6]++;
               if (this.turrets[t + 6] > 3) {
                  this.turrets[t + 6] = 0;
                  if (mode == 2) {
                     this.turrets[t] = 1;
                  } else {
                     this.turrets[t] = 2;
                  }

                  this.turrets[t + 4] = 3000;
               }
            }

            // pick up a small enemy standing within the turret's width
            if (this.turrets[t + 5] == -1) {
               int left = this.turrets[t + 1];
               int row = this.turrets[t + 2] >> 4;
               int missileW16 = this.gameData.getSmallEnemyWidth() << 4;
               int width16 = enemyW << 4;

               for (int m = 0; m < this.missiles.length && this.turrets[t + 5] == -1; m += 8) {
                  switch(this.missiles[m]) {
                  case 0:
                  case 1:
                  case 2:
                  case 7:
                  case 8: {
                     int mx = this.missiles[m + 1];
                     if (this.missiles[m + 2] >> 4 == row && mx >= left && mx + missileW16 <= left + width16) {
                        this.turrets[t] = 4;
                        this.turrets[t + 4] = 3;
                        this.turrets[t + 5] = m;
                     }
                     break;
                  }
                  default:
                     break;
                  }
               }
            }
            break;
         }
         case 3:
            // An alert turret that carries something throws at once, toward the player.
            if (this.turrets[t + 5] != -1) {
               this.turrets[t + 4] = 0;
               if (this.playerX > this.turrets[t + 1]) {
                  this.turrets[t] = 6;
                  break;
               }

               this.turrets[t] = 5;
               break;
            }

            this.turrets[t + 3] = 4 + this.frameCounter / 6 % 2;
            this.turrets[t + 4] -= elapsed;
            // Each timer expiry in alert mode counts one. After three it starts patrolling in a
            // random direction, where an even nextInt picks left; otherwise it walks toward a
            // player beyond range.
            if (this.turrets[t + 4] < 0) {
               this.turrets[t + 6]++;
               if (this.turrets[t + 6] > 2) {
                  this.turrets[t + 4] = 500;
                  this.turrets[t + 6] = 0;
                  if (this.rng.nextInt() % 2 == 0) {
                     this.turrets[t] = 1;
                  } else {
                     this.turrets[t] = 2;
                  }

                  this.turrets[t] |= 0x10;
                  break;
               }

               int dx = this.playerX - tx >> 4;
               int range = 8 * this.tileW;
               if (dx < -range) {
                  this.turrets[t] = 1;
                  this.turrets[t + 4] = 500;
                  break;
               }

               if (dx > range) {
                  this.turrets[t] = 2;
                  this.turrets[t + 4] = 500;
               }
            }
            break;
         case 4:
            // The pick-up frame keeps facing; after the 3-step countdown the small enemy is
            // attached to this turret and the turret goes back to watching, still holding its
            // index in slot 5.
            if (this.flipTable[this.turrets[t + 3]] == 0) {
               this.turrets[t + 3] = 10;
            } else {
               this.turrets[t + 3] = 11;
            }

            this.turrets[t + 4]--;
            if (this.turrets[t + 4] == 0) {
               int m = this.turrets[t + 5];
               this.missiles[m + 5] = t;
               this.missiles[m] = 5;
               this.turrets[t] = 0;
            }
            break;
         case 5:
         case 6: {
            // Slot 4 counts throw steps: frames 12 or 14 for steps 1 to 4, release at step 5,
            // frames 13 or 15 for steps 6 to 9, then back to watching.
            this.turrets[t + 4]++;
            int facing = this.flipTable[this.turrets[t + 3]];
            if (this.turrets[t + 4] < 5) {
               this.turrets[t + 3] = 12 + facing * 2;
               break;
            }

            if (this.turrets[t + 4] == 5) {
               int m = this.turrets[t + 5];
               // Mode 6 throws rightward, so the released enemy gets mode 3, which flies right;
               // mode 5 gives mode 4, which flies left.
               if (mode == 6) {
                  this.missiles[m] = 3;
               } else {
                  this.missiles[m] = 4;
               }

               this.turrets[t + 5] = -1;
               this.missiles[m + 5] = -1;
               break;
            }

            if (this.turrets[t + 4] < 10) {
               this.turrets[t + 3] = 13 + facing * 2;
               break;
            }

            this.turrets[t + 4] = 0;
            this.turrets[t] = 0;
            break;
         }
         default:
            break;
         }
      }

   }

   /**
    * Moves each small enemy through modes 0 idle, 1 and 2 walking, 3 and 4 flying after a throw, 5
    * carried, 6 hidden before respawn, and 7 and 8 alerted. Facing is bit 1 of the frame, read as
    * frame % 4 / 2.
    */
   private void updateMissiles(int elapsed, int keyState) {
      int enemyW = this.gameData.getEnemyWidth();
      int enemyH = this.gameData.getEnemyHeight();
      int smallW = this.gameData.getSmallEnemyWidth();
      int smallH = this.gameData.getSmallEnemyHeight();
      int smallW16 = smallW << 4;
      int smallH16 = smallH << 4;
      byte[] tiles = this.tileMap.getTiles();

      for (int m = 0; m < this.missiles.length; m += 8) {
         int mx = this.missiles[m + 1];
         int my = this.missiles[m + 2];
         switch(this.missiles[m]) {
         case 0: {
            this.missiles[m + 4] -= elapsed;
            if (this.missiles[m + 4] < 0) {
               // When idle time ends the enemy walks in the direction it faces, with a new timer
               // of 1 to 9999 ms.
               if (this.missiles[m + 3] % 4 / 2 == 1) {
                  this.missiles[m] = 1;
               } else {
                  this.missiles[m] = 2;
               }

               this.missiles[m + 4] = 5000 + this.rng.nextInt() % 5000;
               break;
            }

            int facing = this.missiles[m + 3] % 4 / 2;
            this.missiles[m + 3] = facing * 2 + this.frameCounter / 8 % 2;
            break;
         }
         case 1:
         case 2: {
            int vx = -this.step2;
            int vy = this.stepX;
            // Walking works like the walkers in updateTurrets, but a blocked small enemy simply
            // turns round that step without moving.
            this.missiles[m + 3] = 6 + (this.frameCounter >> 3 & 1);
            if (this.missiles[m] == 2) {
               vx = this.step2;
               this.missiles[m + 3] = 4 + (this.frameCounter >> 3 & 1);
            }

            boolean blocked = false;
            if (mx + vx <= 0 || mx + vx + (smallW << 4) > this.tileMap.getColumns() * this.mapCols * 16) {
               vx = 0;
               blocked = true;
            }

            boolean hit = false;
            if (this.collision.checkMove(mx, my - (smallH << 4), smallW16, smallH16, vx, vy)) {
               hit = true;
               if (vx != this.collision.getDx() && vy != this.collision.getDy()) {
                  blocked = true;
               }

               vx = this.collision.getDx();
               vy = this.collision.getDy();
            }

            if (!blocked && hit) {
               if (this.missiles[m] == 1) {
                  int index = (mx >> 4) / this.mapCols + ((my >> 4) + 1) / this.mapRows * this.tileMap.getColumns();
                  if (this.levelFlags[tiles[index]] == 0) {
                     blocked = true;
                  }
               } else if (this.missiles[m] == 2) {
                  int index = ((mx >> 4) + smallW) / this.mapCols + (my + 16 >> 4) / this.mapRows * this.tileMap.getColumns();
                  if (this.levelFlags[tiles[index]] == 0) {
                     blocked = true;
                  }
               }
            }

            if (blocked) {
               if (this.missiles[m] == 1) {
                  this.missiles[m] = 2;
               } else if (this.missiles[m] == 2) {
                  this.missiles[m] = 1;
               }

               break;
            }

            this.missiles[m + 1] += vx;
            this.missiles[m + 2] += vy;
            // Walking ends after 1001 to 4999 ms, back to idle.
            this.missiles[m + 4] -= elapsed;
            if (this.missiles[m + 4] < 0) {
               this.missiles[m + 4] = 3000 + this.rng.nextInt() % 2000;
               this.missiles[m] = 0;
            }
            break;
         }
         case 3:
         case 4: {
            int vx = -this.step3;
            this.missiles[m + 3] = 13;
            if (this.missiles[m] == 3) {
               vx = this.step3;
               this.missiles[m + 3] = 12;
            }

            this.missiles[m + 1] += vx;
            // A flying enemy is hidden once it has left the view on the side it flies toward, and
            // respawns 5000 ms later.
            if (this.missiles[m] == 4 && (this.missiles[m + 1] >> 4) + smallW < this.camX || this.missiles[m] == 3 && this.missiles[m + 1] >> 4 > this.camX + this.gameData.getViewWidth()) {
               this.missiles[m + 4] = 5000;
               this.missiles[m] = 6;
            }
            break;
         }
         case 5: {
            // carried by a turret
            int t = this.missiles[m + 5];
            int tx = this.turrets[t + 1];
            int ty = this.turrets[t + 2];
            this.missiles[m + 3] = 8;
            // A carried enemy copies its carrier's position every step, so it must be updated
            // after updateTurrets, as onFrame does.
            this.missiles[m + 1] = tx + ((enemyW - smallW) / 2 >> 4);
            this.missiles[m + 2] = ty + ((enemyH - smallH) / 2 >> 4);
            break;
         }
         case 6:
            this.missiles[m + 4] -= elapsed;
            if (this.missiles[m + 4] < 0) {
               // Respawn puts the enemy back on its landed home with a 1000 ms idle timer.
               this.missiles[m + 1] = this.missiles[m + 6];
               this.missiles[m + 2] = this.missiles[m + 7];
               this.missiles[m + 4] = 1000;
               this.missiles[m] = 0;
            }
            break;
         case 7:
         case 8: {
            // Mode 7 accepts the player on either side within range; mode 8 only while the player
            // is to the right. Otherwise the enemy calms down to idle.
            int dx = this.playerX - this.missiles[m + 1];
            int dy = this.playerY - this.missiles[m + 2];
            if (this.missiles[m] == 7 && dx < 0) {
               dx = -dx;
            }

            if (dy < 0) {
               dy = -dy;
            }

            if (dx > 0 && dx < 40 * this.tileW && dy < 16 * this.tileH) {
               if (this.missiles[m] == 8) {
                  this.missiles[m + 3] = 8 + this.frameCounter / 3 % 2;
               } else {
                  this.missiles[m + 3] = 10 + this.frameCounter / 3 % 2;
               }

               this.missiles[m + 4] = 500;
               break;
            }

            this.missiles[m] = 0;
            this.missiles[m + 4] = 0;
            break;
         }
         default:
            break;
         }

         int mode = this.missiles[m];
         if (mode == 0 || mode == 1 || mode == 2) {
            // Flipping dx for facing 1 makes a positive dx mean the player is in front. A player
            // in front, within 24 * tileW horizontally and 8 * tileH vertically, alerts an idle or
            // walking enemy.
            int facing = this.missiles[m + 3] % 4 / 2;
            int dx = this.playerX - this.missiles[m + 1];
            if (facing == 1 && dx < 0) {
               dx = -dx;
            } else if (facing == 1 && dx > 0) {
               dx = -dx;
            }

            int dy = this.playerY - this.missiles[m + 2];
            if (dy < 0) {
               dy = -dy;
            }

            if (dx > 0 && dx < 24 * this.tileW && dy < 8 * this.tileH) {
               if (facing == 1) {
                  this.missiles[m] = 7;
               } else {
                  this.missiles[m] = 8;
               }
            }
         }
      }

   }

   /**
    * Draws followers that are not rescued or waiting. Positions are bottom-anchored, so the
    * visible test and the drawn top both subtract the sprite height.
    */
   private void drawJuniors(Graphics g, int offsetX, int offsetY) {
      int juniorW = this.gameData.getJuniorWidth();
      int juniorH = this.gameData.getJuniorHeight();
      int viewW = this.gameData.getViewWidth();
      int visibleH = this.gameData.getViewHeight() + juniorH;
      int top = offsetY - juniorH;

      for (int e = 0; e < this.juniors.length; e += 10) {
         if (this.juniors[e] < 4) {
            int sx = (this.juniors[e + 1] >> 4) - this.camX;
            int sy = (this.juniors[e + 2] >> 4) - this.camY;
            if (sx >= -juniorW && sx <= viewW && sy >= 0 && sy < visibleH) {
               int x = sx + offsetX;
               int y = sy + top;
               g.setClip(x, y, juniorW, juniorH);
               // Frames are laid out left to right and wrap in the sheet: frame * width modulo the
               // image width is the column offset, and the quotient picks the row. For example,
               // frame 5 at width 16 in a 64-wide sheet gives offset 80, which is column 16, row
               // 1.
               int frame = this.juniors[e + 3] * juniorW;
               int imageX = x - frame % this.juniorImage.getWidth();
               int imageY = y - frame / this.juniorImage.getWidth() * juniorH;
               g.drawImage(this.juniorImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }
   }

   /**
    * Starts 2000 ms of protection and removes a life; at zero lives the game-over state begins
    * with its timer reset.
    */
   private void loseLife() {
      Vibrator.vibrate(100, 50);
      SoundPlayer.playHurt();
      this.timer = 2000;
      --this.lives;
      if (this.lives == 0) {
         this.stateTimer = 0;
         this.state = 2;
      }

   }

   /**
    * Turns held directions into a new movement state, applies gravity and collision, moves the
    * player, then handles the tile under the player's centre, message triggers, the ship prompt
    * and hits from small enemies. The state chosen first can be overridden by later steps, such as
    * collision turning a move into a wall state.
    */
   private void updatePlayer(int elapsed, int keyState) {
      ++this.frameCounter;
      int newState = this.playerState;
      this.timer -= elapsed;
      if (newState == 0 || newState == 1 || newState == 2) {
         // From standing or walking, up combined with a side starts a side take-off with onGround
         // set, and up alone starts a straight take-off; all three begin at jumpSpeed.
         if (this.moveY < 0 && this.moveX < 0) {
            newState = 3;
            this.onGround = true;
            this.verticalSpeed = this.jumpSpeed;
            this.airTicks = 0;
         } else if (this.moveY < 0 && this.moveX > 0) {
            newState = 5;
            this.onGround = true;
            this.verticalSpeed = this.jumpSpeed;
            this.airTicks = 0;
         } else if (this.moveY < 0) {
            newState = 4;
            this.verticalSpeed = this.jumpSpeed;
            this.airTicks = 0;
         } else if (this.moveX < 0) {
            newState = 1;
         } else if (this.moveX > 0) {
            newState = 2;
         } else if (this.moveX == 0) {
            newState = 0;
         }
      }

      // states 10 to 13: hanging on or climbing a wall
      if (newState == 12 || newState == 13 || newState == 10 || newState == 11) {
         // The player stays on the wall while not pressing down or away from it. Holding still
         // keeps 10 or 11; pressing up climbs as 12 or 13.
         if (this.moveY <= 0 && (newState != 10 && newState != 12 || this.moveX <= 0) && (newState != 11 && newState != 13 || this.moveX >= 0)) {
            if (this.moveY == 0) {
               if (newState == 12) {
                  newState = 10;
               } else if (newState == 13) {
                  newState = 11;
               }
            } else if (this.moveY < 0) {
               // Climbing checks the tile beside the player's middle: left of the left edge for
               // 12, right of the right edge for 13. If that tile's flag is not 1, the player
               // jumps straight up off the top.
               int col = this.playerX >> 4;
               int row = ((this.playerY >> 4) - this.playerRows / 2) / this.mapRows;
               if (newState != 12 && newState != 10) {
                  if (newState == 13 || newState == 11) {
                     newState = 13;
                     col = (col + this.playerCols + 1) / this.mapCols;
                  }
               } else {
                  newState = 12;
                  col = (col - 1) / this.mapCols;
               }

               byte tile = this.tileMap.getTiles()[col + row * this.tileMap.getColumns()];
               if (this.collision.getFlags()[tile] != 1) {
                  newState = 4;
                  this.verticalSpeed = this.jumpSpeed;
                  this.airTicks = 0;
               }
            }
         } else {
            // Pressing down or away lets go into a fall, unless up is also held, which turns it
            // into a side take-off away from the wall.
            newState = 6;
            if (this.moveX > 0 && this.moveY < 0) {
               newState = 5;
               this.onGround = true;
               this.verticalSpeed = this.jumpSpeed;
               this.airTicks = 0;
            } else if (this.moveX < 0 && this.moveY < 0) {
               newState = 3;
               this.onGround = true;
               this.verticalSpeed = this.jumpSpeed;
               this.airTicks = 0;
            }
         }
      }

      if (newState == 7 || newState == 8 || newState == 9) {
         // Hovering stays in 7 to 9 according to the horizontal key for up to 25 steps, then
         // falls; holding up resets the count.
         ++this.idleTicks;
         if (this.moveY >= 0) {
            if (this.idleTicks > 25) {
               newState = 6;
            } else if (this.moveX == 0) {
               newState = 8;
            } else if (this.moveX < 0) {
               newState = 7;
            } else if (this.moveX > 0) {
               newState = 9;
            }
         } else {
            this.idleTicks = 0;
         }
      }

      // Holding up while not rising, in any state except walking or wall states, selects the hover
      // states 7 to 9. These reduce the fall speed below.
      if (newState != 2 && newState != 1 && newState != 10 && newState != 11 && newState != 12 && newState != 13 && this.verticalSpeed >= 0 && this.moveY < 0) {
         if (this.moveX < 0) {
            newState = 7;
         } else if (this.moveX > 0) {
            newState = 9;
         } else {
            newState = 8;
         }
      }

      // Walking moves at jumpStep, hovering at walkSpeed, and take-offs and falls at stepX when
      // steered; climbing moves up by jumpStep with no gravity.
      int dx = 0;
      int dy = 0;
      switch(newState) {
      case 1:
         dx = -this.jumpStep;
         break;
      case 2:
         dx = this.jumpStep;
         break;
      case 3:
      case 5:
         // Side take-offs drift at stepX while onGround is still set from take-off. Pressing one
         // side alone steers and clears onGround, so releasing it afterwards stops the drift.
         if (this.moveX < 0 && this.moveY == 0) {
            dx = -this.stepX;
            this.onGround = false;
            break;
         }

         if (this.moveX > 0 && this.moveY == 0) {
            dx = this.stepX;
            this.onGround = false;
            break;
         }

         if (this.onGround) {
            if (newState == 3) {
               dx -= this.stepX;
               break;
            }

            dx = this.stepX;
         }
         break;
      case 4:
      case 6:
         if (this.moveX < 0) {
            dx = -this.stepX;
            break;
         }

         if (this.moveX > 0) {
            dx = this.stepX;
         }
         break;
      case 7:
         dx = -this.walkSpeed;
         break;
      case 9:
         dx = this.walkSpeed;
         break;
      case 12:
      case 13:
         dy -= this.jumpStep;
         break;
      default:
         break;
      }

      if (newState != 10 && newState != 11 && newState != 12 && newState != 13) {
         // Gravity applies in every state except the wall states, and the step is clamped to plus
         // or minus maxSlide. With gravity 9 and maxSlide 70, a fall settles at 70 sixteenths,
         // just over 4 pixels per step.
         this.verticalSpeed += this.gravity;
         if (this.verticalSpeed < -this.maxSlide) {
            dy = -this.maxSlide;
         } else if (this.verticalSpeed > this.maxSlide) {
            dy = this.maxSlide;
         } else {
            dy = this.verticalSpeed;
         }
      }

      // Keeps the player inside the map: the left edge at 0 or more, the right edge one pixel
      // short of the map width, and the top at 0 or more, where hitting the top also stops upward
      // speed.
      if (this.playerX + dx < 0) {
         dx = -this.playerX;
      } else if (this.playerX + (this.playerCols << 4) + dx > this.tileMap.getColumns() * this.mapCols - 1 << 4) {
         dx = (this.tileMap.getColumns() * this.mapCols - 1 << 4) - (this.playerX + (this.playerCols << 4));
      }

      if (this.playerY - (this.playerRows << 4) + dy < 0) {
         dy = -(this.playerY - (this.playerRows << 4));
         this.verticalSpeed = 0;
      } else if (this.playerY > this.tileMap.getRows() * this.mapRows - 1 << 4) {
         dy = (this.tileMap.getRows() * this.mapRows - 1 << 4) - this.playerY;
      }

      boolean landed = false;
      int playerW16 = this.playerCols << 4;
      int playerH16 = this.playerRows << 4;
      if (this.collision.checkMove(this.playerX, this.playerY - playerH16, playerW16, playerH16, dx, dy)) {
         // Touching a wall while moving left gives wall state 12, otherwise 13. A cut upward move
         // turns into a fall with zero speed, and a cut downward move lands, so airborne states
         // become standing.
         if (this.collision.touchedWall()) {
            if (dx < 0) {
               newState = 12;
            } else {
               newState = 13;
            }
         } else if (dy != this.collision.getDy()) {
            if (dy < 0) {
               newState = 6;
               this.verticalSpeed = 0;
            } else {
               landed = true;
               if (newState == 6 || newState == 3 || newState == 4 || newState == 5 || newState == 7 || newState == 8 || newState == 9) {
                  newState = 0;
               }
            }
         }

         dx = this.collision.getDx();
         dy = this.collision.getDy();
      }

      // Moving down without landing while standing or walking means the ground ended, so the
      // player falls.
      if (!landed && newState != 6 && dy > 0 && newState != 3 && newState != 4 && newState != 5 && newState != 7 && newState != 8 && newState != 9 && newState != 11
            && newState != 13 && newState != 10 && newState != 12) {
         newState = 6;
      }

      // pressing down drops through the floor tile
      if (this.moveY > 0 && newState != 6) {
         // Pressing down looks up the tile under the moved position, wrapped into the map. A flag
         // other than 1 drops the player one pixel into a fall.
         int col = (this.playerX + dx >> 4) / this.mapCols;
         int row = (this.playerY + dy >> 4) / this.mapRows;
         int wrappedCol = col % this.tileMap.getColumns();
         if (wrappedCol < 0) {
            wrappedCol += this.tileMap.getColumns();
         }

         int wrappedRow = row % this.tileMap.getRows();
         if (wrappedRow < 0) {
            wrappedRow += this.tileMap.getRows();
         }

         byte tile = this.tileMap.getTiles()[wrappedCol + wrappedRow * this.tileMap.getColumns()];
         if (this.collision.getFlags()[tile] != 1) {
            newState = 6;
            dy += 16;
         }
      }

      switch(newState) {
      case 0:
         // Standing keeps the facing remembered in animFrame and shows its second frame only in
         // one of every six 20-step periods.
         if (this.animFrame % 4 / 2 == 0) {
            this.animFrame = 0 + this.frameCounter / 20 % 6 / 5;
            break;
         }

         this.animFrame = 2 + this.frameCounter / 20 % 6 / 5;
         break;
      case 1:
         this.animFrame = 6 + this.frameCounter / 3 % 2;
         break;
      case 2:
         this.animFrame = 4 + this.frameCounter / 3 % 2;
         break;
      case 3:
      case 5:
         if (this.moveX < 0 && this.moveY == 0) {
            this.animFrame = 10;
         } else if (this.moveX > 0 && this.moveY == 0) {
            this.animFrame = 8;
         } else if (newState == 3) {
            this.animFrame = 10;
         } else {
            this.animFrame = 8;
         }

         // Take-off states count airTicks up while rising and down while falling; when the count
         // returns to 0 the player stands.
         if (this.verticalSpeed <= 0) {
            ++this.airTicks;
            break;
         }

         --this.airTicks;
         if (this.airTicks == 0) {
            newState = 0;
         }
         break;
      case 4:
         if (this.moveX < 0) {
            this.animFrame = 10;
         } else if (this.moveX > 0) {
            this.animFrame = 8;
         } else if (this.animFrame % 4 / 2 == 0) {
            this.animFrame = 8;
         } else {
            this.animFrame = 10;
         }

         if (this.verticalSpeed <= 0) {
            ++this.airTicks;
            break;
         }

         --this.airTicks;
         if (this.airTicks == 0) {
            newState = 0;
         }
         break;
      case 6:
         if (this.moveX < 0) {
            this.animFrame = 10;
            break;
         }

         if (this.moveX > 0) {
            this.animFrame = 8;
            break;
         }

         if (this.animFrame % 4 / 2 == 0) {
            this.animFrame = 8;
            break;
         }

         this.animFrame = 10;
         break;
      case 7:
      case 8:
      case 9:
         if (newState == 9) {
            this.animFrame = 8 + this.frameCounter / 8 % 2;
         } else if (newState == 7) {
            this.animFrame = 10 + this.frameCounter / 8 % 2;
         } else if (this.animFrame % 4 / 2 == 0) {
            this.animFrame = 8 + this.frameCounter / 8 % 2;
         } else {
            this.animFrame = 10 + this.frameCounter / 8 % 2;
         }

         // Hovering subtracts 5/3 of gravity after the one gravity added above, so the net change
         // is two thirds of gravity upward. The result is kept between gravity / 4 and
         // maxFallSpeed.
         this.verticalSpeed -= this.gravity * 5 / 3;
         if (this.verticalSpeed > this.maxFallSpeed) {
            this.verticalSpeed = this.maxFallSpeed;
         }

         if (this.verticalSpeed < this.gravity / 4) {
            this.verticalSpeed = this.gravity / 4;
         }
         break;
      case 10:
      case 11:
      case 12:
      case 13:
         if (newState == 12) {
            this.animFrame = 14 + this.frameCounter / 4 % 2;
            break;
         }

         if (newState == 13) {
            this.animFrame = 12 + this.frameCounter / 4 % 2;
            break;
         }

         // Holding a wall keeps the last climbing frame's facing: 13 after frames 12 or 13,
         // otherwise 15.
         if (this.animFrame != 12 && this.animFrame != 13) {
            this.animFrame = 15;
            break;
         }

         this.animFrame = 13;
         break;
      default:
         break;
      }

      // The new state and position are committed only here, after every rule above has adjusted
      // them.
      this.playerState = newState;
      this.playerX += dx;
      this.playerY += dy;
      int pixelX = this.playerX >> 4;
      int pixelY = this.playerY >> 4;
      // The tile under the player's centre decides pick-ups and damage.
      int col = (pixelX + this.playerCols / 2) / this.mapCols;
      int row = (pixelY - this.playerRows / 2) / this.mapRows;
      int index = col + row * this.tileMap.getColumns();
      byte tile = this.tileMap.getTiles()[index];
      switch(tile) {
      case 14:
      case 15:
         // Damage tiles only hurt once the protection timer has run out, so standing on them costs
         // one life every 2000 ms.
         if (this.timer <= 0) {
            this.loseLife();
         }
         break;
      case 39:
      case 40:
      case 41:
      case 42:
         SoundPlayer.playSwitch();
         this.revealHiddenTiles();
         break;
      case 43:
      case 44:
      case 45:
      case 46:
         // Collected tiles are replaced by fixed codes so they cannot be taken twice; each adds 2
         // points and restores one life up to 3.
         if (tile != 43 && tile != 44) {
            this.tileMap.setTile(col, row, (byte)25);
         } else {
            this.tileMap.setTile(col, row, (byte)35);
         }

         SoundPlayer.playLife();
         this.score += 2;
         if (this.lives < 3) {
            ++this.lives;
         }
         break;
      case 47:
      case 48:
      case 49:
      case 50:
         // These tiles also show message 5 for 3000 ms and mark the next stage as a bonus stage.
         if (tile != 47 && tile != 48) {
            this.tileMap.setTile(col, row, (byte)24);
         } else {
            this.tileMap.setTile(col, row, (byte)35);
         }

         SoundPlayer.playBonus();
         this.messageId = 5;
         this.messageTimer = 3000;
         this.bonusPending = true;
         this.score += 5;
         break;
      case 51:
      case 52:
      case 53:
         for (int c = 0; c < this.coinTiles.length; c += 3) {
            // Only horizontal movement over a coin tile starts its spin at speed 64;
            // updateAnimations then turns it.
            if (this.coinTiles[c] == index && dx != 0) {
               this.coinTiles[c + 2] = 64;
            }
         }
         break;
      default:
         break;
      }

      this.messageTimer -= elapsed;

      // The first enabled trigger on the player's tile shows its message for 3000 ms; all tiles
      // sharing that id are then disabled together.
      for (int i = 0; i < this.triggers.length; i += 2) {
         if (this.triggers[i] == index && this.triggers[i + 1] >= 0) {
            this.messageId = this.triggers[i + 1];
            this.messageTimer = 3000;

            // every tile of the same message fires only once
            for (int j = 1; j < this.triggers.length; j += 2) {
               if (this.triggers[j] == this.messageId) {
                  this.triggers[j] = -1;
                  this.triggers[j - 1] = -1;
               }
            }
            break;
         }
      }

      // Every fourth step the player's centre is tested against the ship's box. Holding fire there
      // with every rescue done, outside bonus stages, starts take-off in state 3.
      if (this.frameCounter % 4 == 0 && this.state == 1) {
         this.inRange = false;
         int centerX = (this.playerX >> 4) + this.playerCols / 2;
         int centerY = (this.playerY >> 4) - this.playerRows / 2;
         int relX = centerX - (this.shipX >> 4);
         int relY = (this.shipY >> 4) - centerY;
         if (relX > 0 && relX < this.gameData.getShipWidth() && relY > 0 && relY < this.gameData.getShipHeight()) {
            this.inRange = true;
            if (this.fireHeld && !this.bonusMode && this.targetCount - this.rescueCount == 0) {
               SoundPlayer.playTakeoff();
               this.stateTimer = 0;
               this.state = 3;
               this.jumpPhase = 1;
               this.jumpTicks = 0;
            }
         }
      }

      // test at most five small enemies per tick against the player
      if (this.missiles.length > 0) {
         int count = this.missiles.length / 8;
         int checks = 5;
         if (checks > count) {
            checks = count;
         }

         // Checks start at frameCounter % count and stop at the array end. With 12 small enemies
         // on step 10 only slots 10 and 11 are tested, so some steps test fewer than five.
         int first = this.frameCounter % count;
         int centerX = this.playerX + (this.playerCols << 3);
         int centerY = this.playerY - (this.playerRows << 3);
         int hitW = this.gameData.getSmallEnemyWidth() << 4;
         int hitH = this.gameData.getSmallEnemyHeight() << 4;

         for (int m = first * 8; checks > 0 && m < this.missiles.length; m += 8, checks--) {
            int ddx = centerX - this.missiles[m + 1];
            int ddy = this.missiles[m + 2] - centerY;
            // Hidden enemies are skipped. The test box spans one small-enemy size to the left of
            // and below the player's centre, and hits only count once protection has expired.
            if (this.missiles[m] != 6 && ddx > 0 && ddx < hitW && ddy > 0 && ddy < hitH && this.timer <= 0) {
               this.loseLife();
            }
         }
      }

   }

   /**
    * Plays the game-over sound on the first step, then ends the game once more than 3000 ms have
    * passed.
    */
   private void updateTransition(int elapsed, int keyState) {
      ++this.frameCounter;
      if (this.stateTimer == 0) {
         SoundPlayer.playGameOver();
      }

      this.stateTimer += elapsed;
      if (this.stateTimer > 3000) {
         this.running = false;
         this.finished = true;
      }

   }

   /**
    * Adjusts camX and camY toward the focus point. With a 176-pixel view, edgeXWide is 86 and its
    * four fifths is 68: scrolling stops when the focus is 86 or more from both edges, snaps to
    * keep it 68 from an edge when it is closer than 68, and otherwise creeps one pixel per step.
    */
   private void updateCamera(int focusX, int focusY, int viewX, int viewY, int viewW, int viewH) {
      if (!this.scrollNeedX) {
         this.scrollNeedX = focusX - viewX < this.edgeX || viewX + viewW - focusX < this.edgeX + this.mapCols;
      }

      if (!this.scrollNeedY) {
         this.scrollNeedY = focusY - viewY < this.edgeY || viewY + viewH - focusY < this.edgeY + this.mapRows;
      }

      if (this.scrollNeedX) {
         if (focusX - viewX >= this.edgeXWide && viewX + viewW - focusX >= this.edgeXWide) {
            this.scrollNeedX = false;
         } else if (focusX - viewX < this.edgeXWide * 4 / 5) {
            this.camX = focusX - this.edgeXWide * 4 / 5;
         } else if (viewX + viewW - focusX < this.edgeXWide * 4 / 5) {
            this.camX = focusX + this.edgeXWide * 4 / 5 - viewW;
         } else if (focusX - viewX < this.edgeXWide) {
            this.camX -= this.scrollStepX;
         } else if (viewX + viewW - focusX < this.edgeXWide) {
            this.camX += this.scrollStepX;
         }
      }

      if (this.scrollNeedY) {
         if (focusY - viewY >= this.edgeYWide && viewY + viewH - focusY >= this.edgeYWide) {
            this.scrollNeedY = false;
         } else if (focusY - viewY < this.edgeYWide * 4 / 5) {
            this.camY = focusY - this.edgeYWide * 4 / 5;
         } else if (viewY + viewH - focusY < this.edgeYWide * 4 / 5) {
            this.camY = focusY + this.edgeYWide * 4 / 5 - viewH;
         } else if (focusY - viewY < this.edgeYWide) {
            this.camY -= this.scrollStepY;
         } else if (viewY + viewH - focusY < this.edgeYWide) {
            this.camY += this.scrollStepY;
         }
      }

      // Clamping to the map also clears the scroll flag, since the camera cannot move further that
      // way.
      if (this.camX < 0) {
         this.camX = 0;
         this.scrollNeedX = false;
      } else if (this.camX > this.camMaxX) {
         this.camX = this.camMaxX;
         this.scrollNeedX = false;
      }

      if (this.camY < this.camMinY) {
         this.camY = this.camMinY;
         this.scrollNeedY = false;
      } else if (this.camY > this.camMaxY) {
         this.camY = this.camMaxY;
         this.scrollNeedY = false;
      }
   }

   /**
    * Processes one step per call once at least 10 ms have gathered, passing the whole gathered
    * time as the step length. States that wait use it directly; updateTimes and ticks then see the
    * larger value after slow frames.
    */
   public void onFrame(int elapsed, int keyState) {
      this.tickAccum += elapsed;
      if (this.tickAccum < 10) {
         return;
      }

      this.updated = true;
      int step = this.tickAccum;
      this.tickAccum = 0;
      boolean followCamera = true;
      switch(this.state) {
      case 0:
         ++this.stateTicks;
         if (this.stateTicks > 0) {
            // levelIndex is set by enterState, so state 0 loads the stage and any images still
            // missing. Enemy images load only for normal stages, the time digits only for bonus
            // stages.
            if (this.levelIndex >= 0) {
               this.timeImage = null;
               this.enemyImage = null;
               this.smallEnemyImage = null;
               this.loadTileImages();
               this.loadLevel(this.levelIndex);

               try {
                  if (this.numbersImage == null) {
                     this.numbersImage = Image.createImage("/numbers.png");
                  }

                  if (this.bonusMode && this.timeImage == null) {
                     this.timeImage = Image.createImage("/time.png");
                  }

                  if (!this.bonusMode && this.enemyImage == null) {
                     this.enemyImage = Image.createImage("/enemy.png");
                     this.smallEnemyImage = Image.createImage("/smallenemy.png");
                  }

                  if (this.lifeImage == null) {
                     this.lifeImage = Image.createImage("/life.png");
                     this.playerImage = Image.createImage("/player.png");
                     this.juniorImage = Image.createImage("/junior.png");
                     this.rocketImage = Image.createImage("/rocket.png");
                     this.shipImage = Image.createImage("/ship.png");
                     this.rocketFlameImage = Image.createImage("/rocketflames.png");
                     this.damageImage = Image.createImage("/damage.png");
                  }
               } catch (Exception e) {
               }
            }

            // The hint panel is built only when a hint image exists and no panel has been made
            // yet.
            if (this.hint == null && this.hintImage != null) {
               int hintX = this.gameData.getViewWidth() - 12 - 8;
               int hintY = this.gameData.getViewHeight() * 75 / 100 - this.hintImage.getHeight() / 3 - 8;
               this.hint = new HintPanel(this.gameData.getFont(), hintX, hintY);
            }

            this.state = this.nextState;
            SoundPlayer.playLevelStart();
         }
         break;
      case 1:
         // Enemies move before followers so followers test the positions from this step, and
         // carried small enemies follow their carriers within the same step.
         this.updateTurrets(step, keyState);
         this.updateMissiles(step, keyState);
         this.updateJuniors(step, keyState);
         this.updateRockets(step, keyState);
         this.updateAnimations(step, keyState);
         this.updatePlayer(step, keyState);
         if (this.bonusMode) {
            // The bonus clock runs out into state 3, where the ship stays put and the stage ends
            // after 5000 ms.
            this.timeLeft -= 35;
            if (this.timeLeft < 0) {
               this.timeLeft = 0;
               this.stateTimer = 0;
               this.state = 3;
            }
         }
         break;
      case 2:
         this.updateTransition(step, keyState);
         break;
      case 3:
      case 7:
         ++this.frameCounter;
         if (this.state == 7) {
            this.updateShipReturn(step, keyState);
         } else {
            this.updateShip(step, keyState);
         }

         // During take-off and landing the rest of the world keeps moving, but updatePlayer does
         // not run, so the player is frozen.
         this.updateTurrets(step, keyState);
         this.updateMissiles(step, keyState);
         this.updateJuniors(step, keyState);
         this.updateRockets(step, keyState);
         this.updateAnimations(step, keyState);
         if (this.state == 3) {
            this.stateTimer += step;
            if (this.stateTimer > 5000) {
               // After the 5000 ms take-off: a pending bonus moves on one stage into bonus mode;
               // without one, a stage that has lowerTiles skips ahead two; otherwise it moves one.
               // Bonus stages start playing directly, normal stages start with the ship landing.
               if (!this.bonusPending && this.lowerTiles.length != 0) {
                  this.stage += 2;
               } else {
                  ++this.stage;
               }

               this.bonusMode = this.bonusPending;
               if (this.stage < this.stageCount) {
                  if (this.bonusMode) {
                     this.enterState(this.stage, 1);
                  } else {
                     this.enterState(this.stage, 7);
                  }
               } else {
                  try {
                     this.releaseResources();
                     this.backgroundImage = Image.createImage("/space.png");
                  } catch (Exception e) {
                  }

                  // Past the last stage, the ending strings 17 to 21 run in state 5, after which
                  // the game is marked finished.
                  this.levelNum = 17;
                  this.endLevelNum = this.levelNum + 5;
                  this.stateTimer = 0;
                  this.banner = new Banner(this.gameData.getBannerFont());
                  this.banner.setText(GameMIDlet.getStringAt(this.levelNum));
                  this.state = 5;
               }
            }
         } else if (this.jumpTicks <= 0) {
            this.jumpPhase = 0;
            this.jumpTicks = 0;
            this.state = 1;
         }
         break;
      case 4:
      case 5:
         // The wait between strings starts once the banner is done: 500 ms, or 1000 ms before the
         // last string. A key press can push stateTimer past it.
         this.banner.update(step);
         if (this.banner.isDone()) {
            this.stateTimer += step;
            int delay = 500;
            if (this.levelNum + 1 == this.endLevelNum) {
               delay += 500;
            }

            if (this.stateTimer > delay) {
               ++this.levelNum;
               this.stateTimer = 0;
               if (this.levelNum < this.endLevelNum) {
                  this.stateTimer = 0;
                  this.banner.setText(GameMIDlet.getStringAt(this.levelNum));
               } else {
                  this.banner = null;
                  this.backgroundImage = null;
                  if (this.state == 4) {
                     this.enterState(this.stage, 7);
                  } else {
                     this.running = false;
                     this.finished = true;
                  }
               }
            }
         } else {
            this.stateTimer = 0;
         }
         break;
      case 6:
         this.messageTimer -= step;
         ++this.deathTicks;
         // Steps longer than 50 ms count twice.
         if (step > 50) {
            ++this.deathTicks;
         }
         break;
      default:
         break;
      }

      if (followCamera) {
         int viewW = this.gameData.getViewWidth();
         int viewH = this.gameData.getViewHeight();
         this.updateCamera((this.playerX >> 4) + this.playerCols / 2, (this.playerY >> 4) - this.playerRows / 2, this.camX, this.camY, viewW, viewH);
      }
   }

   /**
    * Advances four tile animations. Each coin is visited once every N steps for N coins, while the
    * three tile lists and the line groups each step one entry every 333 / count ms, so every entry
    * toggles about every 333 ms whatever the count.
    */
   private void updateAnimations(int elapsed, int keyState) {
      if (this.coinTiles.length != 0) {
         int columns = this.tileMap.getColumns();
         int slot = this.frameCounter % (this.coinTiles.length / 3);
         short pos = this.coinTiles[slot * 3];
         int x = pos % columns;
         int y = pos / columns;
         // Spin speed is added to the angle and then decays by one. From 64 the angle reaches 64,
         // 127, 189 and 250, giving phases 1, 1, 2 and 3, and it totals 2080 before the coin
         // stops.
         this.coinTiles[slot * 3 + 1] += this.coinTiles[slot * 3 + 2];
         if (this.coinTiles[slot * 3 + 2] > 0) {
            this.coinTiles[slot * 3 + 2]--;
         }

         int phase = this.coinTiles[slot * 3 + 1] / 64 % 4;
         int coinTile = 51;
         if (phase == 1) {
            coinTile = 52;
         } else if (phase == 2) {
            coinTile = 51;
         } else if (phase == 3) {
            coinTile = 53;
         }

         this.tileMap.setTile(x, y, (byte)coinTile);
      }

      this.anim1Timer -= elapsed;
      if (this.anim1Timer < 0 && this.upperTiles.length != 0) {
         this.anim1Timer = 333 / this.upperTiles.length;
         byte[] tiles = this.tileMap.getTiles();
         int columns = this.tileMap.getColumns();
         short pos = this.upperTiles[this.anim1Index];
         // The cursor wraps with modulo, so the list is walked in order.
         this.anim1Index = ++this.anim1Index % this.upperTiles.length;
         int x = pos % columns;
         int y = pos / columns;
         byte tile = tiles[pos];
         if (tile == 43) {
            tile = 44;
         } else if (tile == 44) {
            tile = 43;
         } else if (tile == 45) {
            tile = 46;
         } else if (tile == 46) {
            tile = 45;
         }

         this.tileMap.setTile(x, y, tile);
      }

      this.anim2Timer -= elapsed;
      if (this.anim2Timer < 0 && this.lowerTiles.length != 0) {
         this.anim2Timer = 333 / this.lowerTiles.length;
         byte[] tiles = this.tileMap.getTiles();
         int columns = this.tileMap.getColumns();
         short pos = this.lowerTiles[this.anim2Index];
         this.anim2Index = ++this.anim2Index % this.lowerTiles.length;
         int x = pos % columns;
         int y = pos / columns;
         byte tile = tiles[pos];
         if (tile == 47) {
            tile = 48;
         } else if (tile == 48) {
            tile = 47;
         } else if (tile == 49) {
            tile = 50;
         } else if (tile == 50) {
            tile = 49;
         }

         this.tileMap.setTile(x, y, tile);
      }

      this.anim3Timer -= elapsed;
      if (this.anim3Timer < 0 && this.bottomTiles.length != 0) {
         this.anim3Timer = 333 / this.bottomTiles.length;
         byte[] tiles = this.tileMap.getTiles();
         int columns = this.tileMap.getColumns();
         short pos = this.bottomTiles[this.anim3Index];
         this.anim3Index = ++this.anim3Index % this.bottomTiles.length;
         int x = pos % columns;
         int y = pos / columns;
         byte tile = tiles[pos];
         if (tile == 49) {
            tile = 50;
         } else if (tile == 50) {
            tile = 49;
         }

         this.tileMap.setTile(x, y, tile);
      }

      this.anim4Timer -= elapsed;
      if (this.anim4Timer < 0 && this.tileGroups1.length != 0) {
         // The line-group timer uses the number of groups, four bytes each.
         this.anim4Timer = 333 / (this.tileGroups1.length / 4);
         byte[] tiles = this.tileMap.getTiles();
         int columns = this.tileMap.getColumns();
         int base = this.anim4Index * 4;
         this.anim4Index = ++this.anim4Index % (this.tileGroups1.length / 4);
         int x = this.tileGroups1[base];
         int y = this.tileGroups1[base + 1];
         byte direction = this.tileGroups1[base + 2];
         int length = this.tileGroups1[base + 3];
         switch(direction) {
         case 0:
         case 2:
            // Starts one tile past the widened origin and covers length minus 2 tiles, which are
            // exactly the inner tiles; the end tiles are never toggled.
            ++x;
            break;
         case 1:
         case 3:
            ++y;
            break;
         default:
            break;
         }

         length -= 2;
         byte tile = tiles[x + y * columns];
         byte original = tile;
         if (tile == 41) {
            tile = 42;
         } else if (tile == 42) {
            tile = 41;
         } else if (tile == 40) {
            tile = 39;
         } else if (tile == 39) {
            tile = 40;
         }

         // The whole inner run is set to the partner code of its first tile. If that tile holds
         // none of the four codes, the group is left as it is.
         if (tile != original) {
            for (int i = 0; i < length; ++i) {
               this.tileMap.setTile(x, y, tile);
               if (direction != 0 && direction != 2) {
                  ++y;
               } else {
                  ++x;
               }
            }
         }
      }

   }

   /**
    * Centres the game view on the canvas: a 240-wide canvas with a 176-wide view shifts drawing by
    * 32. Text states draw the background and banner, and the playfield waits for the first
    * processed step.
    */
   public void drawGame(Graphics g) {
      g.translate((this.getWidth() - this.gameData.getViewWidth()) / 2, (this.getHeight() - this.gameData.getViewHeight()) / 2);
      if (this.state == 0) {
         this.drawTitle(g);
      } else if (this.state != 4 && this.state != 5) {
         if (!this.updated) {
            return;
         }

         this.drawPlayfield(g);
      } else {
         int x = (this.gameData.getViewWidth() - this.backgroundImage.getWidth()) / 2;
         int y = (this.gameData.getViewHeight() - this.backgroundImage.getHeight()) / 2;
         // A background that does not fit the view exactly leaves borders, so the view is cleared
         // to black first.
         if (x != 0 || y != 0) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.gameData.getViewWidth(), this.gameData.getViewHeight());
         }

         g.drawImage(this.backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
         this.banner.draw(g, this.gameData.getBannerX(), this.gameData.getBannerY());
      }

   }

   /**
    * Fills the view black and prints string 0 centred with its bottom 3 pixels below the middle.
    */
   private void drawTitle(Graphics g) {
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      String text = GameMIDlet.getStringAt(0);
      int y = this.gameData.getViewHeight() / 2 + 3;
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.gameData.getViewWidth(), this.gameData.getViewHeight());
      g.setColor(255, 255, 255);
      g.drawString(text, this.gameData.getViewWidth() / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
   }

   /**
    * Draws the map, then the world, then the HUD and message boxes, so text stays on top.
    */
   private void drawPlayfield(Graphics g) {
      int x = 0;
      int y = 0;
      int viewW = this.gameData.getViewWidth();
      int viewH = this.gameData.getViewHeight();
      g.setClip(0, 0, viewW, viewH);
      this.tileMap.draw(g, x, y, this.gameData.getViewWidth(), this.gameData.getViewHeight(), this.camX, this.camY);
      this.drawWorld(g, x, y);
      // The remaining-rescue counter blinks once it reaches zero: it is hidden in one of every
      // four 10-step periods.
      if (!this.bonusMode && (this.targetCount - this.rescueCount != 0 || this.frameCounter / 10 % 4 < 3)) {
         this.drawDigits(g, x + 2, y + 1, this.numbersImage, this.gameData.getDigitWidth(), 3, this.targetCount - this.rescueCount, 2);
      }

      // Score is shown in four slots, with the leftmost slot used by a symbol frame, so only its
      // last three digits appear.
      this.drawDigits(g, x + 2, y + this.numbersImage.getHeight() + 2, this.numbersImage, this.gameData.getDigitWidth(), 4, this.score, 1);
      if (this.bonusMode) {
         this.drawDigits(g, x + 2, y + 1, this.numbersImage, this.gameData.getDigitWidth(), 3, this.rescueCount, 2);
         // The bonus countdown shows whole seconds and starts blinking at 10 seconds or less,
         // visible two of every three 16-step periods.
         if (this.timeLeft > 10000 || (this.frameCounter >> 4) % 3 < 2) {
            this.drawDigits(g, x + this.gameData.getViewWidth() - this.gameData.getTimeDigitWidth() * 3 - 2, y + this.lifeImage.getHeight() + 2 + 2, this.timeImage, this.gameData.getTimeDigitWidth(), 3, this.timeLeft / 1000, 1);
         }
      }

      int lifeX = x + this.gameData.getViewWidth() - 2;
      int lifeY = y + 2;

      // Lives are drawn from the right edge leftward, one icon each, clipped to one icon width.
      for (int i = 0; i < this.lives; ++i) {
         lifeX -= this.gameData.getLifeWidth();
         g.setClip(lifeX, lifeY, this.gameData.getLifeWidth(), this.lifeImage.getHeight());
         g.drawImage(this.lifeImage, lifeX, lifeY, Graphics.TOP | Graphics.LEFT);
      }

      Font font = this.gameData.getFont();
      if (this.state == 2) {
         g.setClip(x, y, this.gameData.getViewWidth(), this.gameData.getViewHeight());
         g.setFont(font);
         this.drawMessage(g, GameMIDlet.getStringAt(1), x, y);
      }

      if (this.state == 3 && this.stateTimer > 1000) {
         g.setClip(x, y, this.gameData.getViewWidth(), this.gameData.getViewHeight());
         g.setFont(font);
         this.drawMessage(g, GameMIDlet.getStringAt(2), x, y);
      }

      if (this.state == 1 && this.inRange) {
         g.setClip(x, y, this.gameData.getViewWidth(), this.gameData.getViewHeight());
         g.setFont(font);
         if (!this.bonusMode && this.targetCount - this.rescueCount == 0) {
            this.drawMessage(g, GameMIDlet.getStringAt(3), x, y);
         } else {
            this.drawMessage(g, GameMIDlet.getStringAt(4), x, y);
         }
      }

      // Trigger and pick-up messages sit one font height below the prompt boxes so both can show
      // at once.
      if (this.messageTimer > 0) {
         g.setClip(x, y, this.gameData.getViewWidth(), this.gameData.getViewHeight());
         g.setFont(font);
         this.drawMessage(g, GameMIDlet.getStringAt(this.messageId), x, y + font.getHeight());
      }

   }

   /**
    * Draws a text box two box heights above the view bottom. Text wider than the view stays on its
    * start for 6 draws, scrolls one pixel per draw while holding messageTimer at 1000 so it cannot
    * expire, and then rests on its end.
    */
   private void drawMessage(Graphics g, String message, int x, int y) {
      if (this.lastMessage != message) {
         this.lastMessage = message;
         this.messageRepeat = 0;
      }

      ++this.messageRepeat;
      Font font = this.gameData.getFont();
      int boxW = font.stringWidth(message) + 4;
      int boxH = font.getHeight() + 2;
      int boxX = (this.gameData.getViewWidth() - boxW) / 2;
      int boxY = this.gameData.getViewHeight() - boxH * 2 - 2;
      // text wider than the view scrolls from its start to its end
      if (boxW > this.gameData.getViewWidth()) {
         if (this.messageRepeat < 7) {
            // For a 176-wide view and a 276-wide box, the centred box sits at -50; adding 50 shows
            // the start at 0, and the scroll then moves it one pixel per draw to -100, where the
            // end is shown.
            boxX += (boxW - this.gameData.getViewWidth()) / 2;
         } else if (this.messageRepeat < 7 + boxW - this.gameData.getViewWidth()) {
            boxX += (boxW - this.gameData.getViewWidth()) / 2 - this.messageRepeat + 7;
            if (this.messageTimer > 0) {
               this.messageTimer = 1000;
            }
         } else {
            boxX -= (boxW - this.gameData.getViewWidth()) / 2;
         }
      }

      g.setColor(110, 36, 50);
      g.fillRect(x + boxX, y + boxY, boxW, boxH);
      g.setColor(255, 255, 255);
      g.drawString(message, x + boxX + 2, y + boxY + 1, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws in order ship, rockets, player, damage overlay, walkers, small enemies and followers,
    * so later kinds cover earlier ones.
    */
   private void drawWorld(Graphics g, int offsetX, int offsetY) {
      if (this.shipImage != null) {
         int shipW = this.gameData.getShipWidth();
         int shipH = this.gameData.getShipHeight();
         int sx = (this.shipX >> 4) - this.camX;
         int sy = (this.shipY >> 4) - this.camY - shipH;
         if (sx >= -shipW && sx <= this.gameData.getViewWidth() && sy >= -shipH && sy < this.gameData.getViewHeight()) {
            int x = sx + offsetX;
            int y = sy + offsetY;
            int shipLeft = x;
            int shipTop = y;
            g.setClip(x, y, shipW, shipH);
            int frame = 0;
            // The second frame is the ship in flight. Flames hang below it and alternate every 9
            // steps while shaking and every 3 once climbing.
            if (this.jumpPhase != 0) {
               frame = shipW;
            }

            int imageX = x - frame % this.shipImage.getWidth();
            int imageY = y - frame / this.shipImage.getWidth() * shipH;
            g.drawImage(this.shipImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            int flameW = this.gameData.getFlameWidth();
            int flameH = this.gameData.getFlameHeight();
            if (this.jumpPhase != 0) {
               int flameX = shipLeft + (shipW - flameW) / 2;
               int flameY = shipTop + shipH;
               g.setClip(flameX, flameY, flameW, flameH);
               int flameFrame = this.frameCounter / 3 % 2;
               if (this.jumpPhase == 1) {
                  flameFrame = this.frameCounter / 9 % 2;
               }

               int flameOffset = flameFrame * flameW;
               int flameImageX = flameX - flameOffset % this.rocketFlameImage.getWidth();
               int flameImageY = flameY - flameOffset / this.rocketFlameImage.getWidth() * flameH;
               g.drawImage(this.rocketFlameImage, flameImageX, flameImageY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      this.drawRockets(g, offsetX, offsetY);
      // The player is hidden during game over, and during take-off and landing except in bonus
      // stages.
      if (this.state != 2 && (this.state != 7 && this.state != 3 || this.bonusMode)) {
         int x = offsetX + (this.playerX >> 4) - this.camX;
         int y = offsetY + (this.playerY >> 4) - this.camY - this.playerRows;
         g.setClip(x, y, this.playerCols, this.playerRows);
         int frame = this.animFrame * this.playerCols;
         int imageX = x - frame % this.playerImage.getWidth();
         int imageY = y - frame / this.playerImage.getWidth() * this.playerRows;
         g.drawImage(this.playerImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
      }

      // The overlay sheet holds two frames side by side. Shifting the image left by one frame
      // every other 8-step period makes it flicker over the player while protection lasts.
      if (this.timer > 0 && this.state != 3 && this.state != 7) {
         int frameW = this.damageImage.getWidth() / 2;
         int x = offsetX + (this.playerX >> 4) - this.camX;
         int y = offsetY + (this.playerY >> 4) - this.camY - this.playerRows;
         int damageX = x + (this.playerCols - frameW) / 2;
         int damageY = y + (this.playerRows - this.damageImage.getHeight()) / 2;
         g.setClip(damageX, damageY, frameW, this.damageImage.getHeight());
         if (this.frameCounter / 8 % 2 == 1) {
            damageX -= frameW;
         }

         g.drawImage(this.damageImage, damageX, damageY, Graphics.TOP | Graphics.LEFT);
      }

      this.drawTurrets(g, offsetX, offsetY);
      this.drawMissiles(g, offsetX, offsetY);
      this.drawJuniors(g, offsetX, offsetY);
   }

   /**
    * Rockets are drawn bottom-anchored. Each clip is the view intersected with the rocket or flame
    * box, so sprites at the view edge cannot draw outside it.
    */
   private void drawRockets(Graphics g, int offsetX, int offsetY) {
      int rocketW = this.gameData.getRocketWidth();
      int rocketH = this.gameData.getRocketHeight();
      int flameW = this.gameData.getFlameWidth();
      int flameH = this.gameData.getFlameHeight();
      if (this.rocketImage != null) {
         for (int p = 0; p < this.rockets.length; p += 5) {
            int sx = (this.rockets[p + 1] >> 4) - this.camX;
            int sy = (this.rockets[p + 2] >> 4) - this.camY;
            if (sx >= -rocketW && sx <= this.gameData.getViewWidth() && sy >= 0 && sy < rocketH + this.gameData.getViewHeight()) {
               int x = sx + offsetX;
               int y = sy + (offsetY - rocketH);
               g.setClip(offsetX, offsetY, this.gameData.getViewWidth(), this.gameData.getViewHeight());
               g.clipRect(x, y, rocketW, rocketH);
               int rocketX = x;
               int rocketY = y;
               int frame = 0;
               if (this.rockets[p] != 0) {
                  frame = rocketW;
               }

               int imageX = x - frame % this.rocketImage.getWidth();
               int imageY = y - frame / this.rocketImage.getWidth() * rocketH;
               g.drawImage(this.rocketImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
               if (this.rockets[p] != 0) {
                  int flameX = rocketX + (rocketW - flameW) / 2;
                  int flameY = rocketY + rocketH;
                  g.setClip(offsetX, offsetY, this.gameData.getViewWidth(), this.gameData.getViewHeight());
                  g.clipRect(flameX, flameY, flameW, flameH);
                  int flameFrame = this.frameCounter / 3 % 2;
                  if (this.rockets[p] == 1) {
                     flameFrame = this.frameCounter / 9 % 2;
                  }

                  int flameOffset = flameFrame * flameW;
                  int flameImageX = flameX - flameOffset % this.rocketFlameImage.getWidth();
                  int flameImageY = flameY - flameOffset / this.rocketFlameImage.getWidth() * flameH;
                  g.drawImage(this.rocketFlameImage, flameImageX, flameImageY, Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      }

   }

   /**
    * Every walker is drawn using the frame in slot 3, with no off-screen test; clipping hides
    * those outside the view.
    */
   private void drawTurrets(Graphics g, int offsetX, int offsetY) {
      int enemyW = this.gameData.getEnemyWidth();
      int enemyH = this.gameData.getEnemyHeight();
      if (this.enemyImage != null) {
         for (int t = 0; t < this.turrets.length; t += 7) {
            int x = offsetX + (this.turrets[t + 1] >> 4) - this.camX;
            int y = offsetY + (this.turrets[t + 2] >> 4) - this.camY - enemyH;
            g.setClip(x, y, enemyW, enemyH);
            int frame = this.turrets[t + 3] * enemyW;
            int imageX = x - frame % this.enemyImage.getWidth();
            int imageY = y - frame / this.enemyImage.getWidth() * enemyH;
            g.drawImage(this.enemyImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
         }

      }
   }

   /**
    * Hidden small enemies are skipped; the rest are drawn bottom-anchored using the frame in slot
    * 3.
    */
   private void drawMissiles(Graphics g, int offsetX, int offsetY) {
      int smallW = this.gameData.getSmallEnemyWidth();
      int smallH = this.gameData.getSmallEnemyHeight();

      for (int m = 0; m < this.missiles.length; m += 8) {
         if (this.missiles[m] != 6) {
            int x = offsetX + (this.missiles[m + 1] >> 4) - this.camX;
            int y = offsetY + (this.missiles[m + 2] >> 4) - this.camY - smallH;
            g.setClip(x, y, smallW, smallH);
            int frame = this.missiles[m + 3] * smallW;
            int imageX = x - frame % this.smallEnemyImage.getWidth();
            int imageY = y - frame / this.smallEnemyImage.getWidth() * smallH;
            g.drawImage(this.smallEnemyImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   /**
    * Draws value right to left in a digit strip, one digit per clip. Without a suffix, leading
    * zeros stop the loop, but at least one digit is drawn: value 0 shows a single 0. With suffix 2
    * and three slots, 7 shows 0 and 7 after symbol frame 11.
    */
   private void drawDigits(Graphics g, int x, int y, Image image, int digitWidth, int digits, int value, int suffix) {
      int drawX = x + (digits - 1) * digitWidth;

      for (int i = 0; i < digits; ++i) {
         int digit = value % 10;
         value /= 10;
         // a non-zero suffix replaces the leftmost digit with a symbol frame
         if (suffix != 0 && i == digits - 1) {
            digit = 9 + suffix;
         }

         g.setClip(drawX, y, digitWidth, image.getHeight());
         // Each digit is the matching frame of a horizontal strip, shown through a clip one digit
         // wide.
         g.drawImage(image, drawX - digit * digitWidth, y, Graphics.TOP | Graphics.LEFT);
         drawX -= digitWidth;
         if (suffix == 0 && value == 0) {
            break;
         }
      }
   }

   /**
    * True from startGame until game over or the ending text ends.
    */
   public boolean isRunning() {
      return this.running;
   }

   /**
    * Set when the game ends through game over or the ending text; startGame clears it.
    */
   public boolean isFinished() {
      return this.finished;
   }
}
