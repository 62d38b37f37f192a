/*
 * Runs the in-game screen of a side-scrolling shooter as a small state machine. Codes 40 (level
 * transition and loading), 41 (play), 43 (game over), 44 (game complete) and 45 (session end) are
 * screen states, and codes below 40 are handed back to the caller as requests. The caller runs
 * applyState, which performs an enter step once per change, then updateState, render and the key
 * hooks, all of which dispatch on the state already entered. During play each frame scrolls the
 * camera and fires map events, moves effects, shots, the player and enemies, and resolves hits. It
 * then rebuilds and depth-sorts a draw list that render paints through an offscreen buffer over a
 * pre-rendered background strip. Everything shares world.sprites, laid out as the level's actors,
 * then 20 effect slots, then 20 shot slots, together with the camera, visible range and key flags
 * kept in fields.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
  /**
   * Owning canvas, which supplies the music players, HUD and word images, the image loader, the
   * menu item and the shared key and frame globals.
   */
  GameCanvas engine;

  /**
   * Countdown for the transition screens: positive values count down toward 0, and after a level
   * load it runs from -8 up to -1.
   */
  public byte timer;
  /**
   * Starts at 3 and drops by one on each death; a death with 0 lives left switches to game over.
   */
  public byte lives;
  /**
   * -1 until the first transition increments it, so the first level loaded is index 0 of
   * LEVEL_NAMES.
   */
  public byte level;
  /**
   * -1 while no ending is running; 50 when a boss is beaten or 0 from map event 102, and it counts
   * down in updatePlaying.
   */
  public byte phaseTimer;

  public int score;

  /**
   * Requested state, written by the update and key handlers; applyState commits it into prevState.
   */
  private int state;
  /**
   * State whose update, render and key handlers are currently dispatched.
   */
  private int prevState;

  /**
   * Left edge of the view in world pixels; it grows by scrollSpeed each frame and is pulled back
   * by the background width on map event 101.
   */
  private int scrollX;
  private int scrollY;
  /**
   * Pixels the camera moves per frame, 6 at level start and replaced by map event 100; the player
   * is also pushed right by it every frame.
   */
  private int scrollSpeed;
  /**
   * View rectangle as x, y, width, height; index 0 tracks scrollX and index 1 is set from scrollY
   * on load.
   */
  private int[] cameraPos;
  /**
   * Inclusive range of level actors near the screen, skipping the player's index;
   * updateVisibleRange only moves both ends forward.
   */
  private int firstVisible;
  private int lastVisible;
  /**
   * Draw list rebuilt each frame: the player, live actors in the visible range, then live effect
   * and shot slots.
   */
  private int[] visibleIndices;
  private int visibleCount;
  /**
   * Next map event to check; -1 once all eventCount events have been consumed.
   */
  private int eventIndex;

  /**
   * Held direction bits, set on key press and cleared on release.
   */
  public byte keyFlags;
  /**
   * 0 means not firing, 1 fires continuously, and 2 fires one volley and then clears itself.
   */
  public byte fireMode;
  /**
   * Launch charge from 0 to 11; only a full gauge allows a launch, and kills refill it one point
   * per three.
   */
  public byte gauge;
  public boolean launched;
  public int launchDamage;
  /**
   * Kills counted toward the next gauge point; it wraps to 0 at 3.
   */
  public byte comboCount;
  /**
   * Set once the first boss drops to half health, switching its attack pattern.
   */
  public boolean endPhase;


  /**
   * Loaded level: tiles, collision map, scroll events and the sprite array of actors, effects and
   * shots.
   */
  SceneData world;
  /**
   * Log2 of the tile width (4 for 16, 5 for 32), used to turn pixel x into tile columns;
   * zoomShiftY does the same for rows.
   */
  private int zoomShift;
  private int zoomShiftY;
  /**
   * Filled with 0 to layerCount-1 on each level load.
   */
  private int[] order;
  /**
   * One image per level label; held only while loadLevel paints the background and then dropped.
   */
  public Image[] tileSheets;
  /**
   * Offscreen 176 by 208 image where the playfield is composed before it is copied to the screen
   * in one draw.
   */
  private Image buffer;
  private Graphics bufferGraphics;
  /**
   * Pre-rendered strip of tile layer 0, one screen high, drawn twice side by side so the scroll
   * wraps.
   */
  private Image background;
  /**
   * Scratch tile value read from the map during background painting.
   */
  short tileIndex;

  public GameScreen(GameCanvas parent) {
    // prevState -1 differs from the starting state 40, so the first applyState runs enterIntro;
    // level -1 then makes that first transition load level 0 straight away.
    engine = parent;
    level = -1;
    lives = 3;
    score = 0;
    prevState = -1;
    state = 40;
    cameraPos = new int[4];
    // Width and height of the view are fixed at the 176 by 208 screen size; only x and y are
    // written elsewhere.
    cameraPos[2] = 176;
    cameraPos[3] = 208;
    buffer = Image.createImage(176, 208);
    bufferGraphics = buffer.getGraphics();
  }

  /**
   * Drops every level and image reference so their memory can be reclaimed; finishGame calls it
   * when the session ends.
   */
  public void release() {
    this.cameraPos = null;
    this.visibleIndices = null;
    this.order = null;
    this.tileSheets = null;
    this.background = null;
    if (this.world != null) {
      this.world.release();
      this.world = null;
    }
    this.bufferGraphics = null;
    this.buffer = null;
    // Requests a collection right away, so the dropped level images can be reclaimed before
    // anything else allocates.
    System.gc();
  }

  public void applyState() {
    // Enter steps run once per change; calling this every frame with an unchanged state does
    // nothing.
    if (state == prevState) {
      return;
    }
    // Resets the frame count, which updatePlayer tests against fireInterval to time shots, at the
    // start of each new state.
    GameCanvas.frameCounter = 0;

    switch (state) {
      case 40:
        this.enterIntro();
        break;
      case 41:
        this.enterPlaying();
        break;
      case 43:
        this.enterGameOver();
        break;
      case 44:
        this.enterGameComplete();
        break;
      case 45:
        this.idleFinal();
        break;
    }
    // prevState is written after the enter step, and all the other dispatchers read it, so a state
    // set during an update takes effect at the next applyState.
    prevState = state;
  }

  /**
   * Runs one frame of the committed state and returns -1 unless the caller must act on a request.
   */
  public int updateState() {
    int next = -1;
    switch (prevState) {
      case 40:
        next = this.updateIntro();
        break;
      case 41:
        next = this.updatePlaying();
        break;
      case 43:
        next = this.updateGameOver();
        break;
      case 44:
        next = this.updateGameComplete();
        break;
      case 45:
        next = this.finishGame();
        // finishGame's result goes to the caller unless it is 41, which instead re-enters play.
        if (next == 41) {
          state = next;
          next = -1;
        }
        break;
    }
    // Codes below 40 are requests for the caller, not screen states: the code is returned once and
    // state falls back to 41. Example: key 1 sets state 3, the next call returns 3 and play
    // resumes as 41.
    if (state < 40) {
      next = state;
      state = 41;
    }
    return next;
  }

  public void render(Graphics g) {
    switch (prevState) {
      case 40:
        this.renderIntro(g);
        break;
      case 41:
        this.drawPlayfield(g);
        break;
      case 43:
        this.renderGameOver(g);
        break;
      case 44:
        this.renderGameComplete(g);
        break;
      case 45:
        this.renderBlank(g);
        break;
    }
  }

  /**
   * Only the play state reacts to keys; the other states' handlers are empty.
   */
  public void onKeyPressed() {
    switch (prevState) {
      case 40:
        this.pressIdleIntro();
        break;
      case 41:
        this.handlePressedKey();
        break;
      case 43:
        this.pressIdleGameOver();
        break;
      case 44:
        this.pressIdleComplete();
        break;
      case 45:
        this.pressIdleFinal();
        break;
    }
  }

  public void onKeyReleased() {
    switch (prevState) {
      case 40:
        this.releaseIdleIntro();
        break;
      case 41:
        this.handleReleasedKey();
        break;
      case 43:
        this.releaseIdleGameOver();
        break;
      case 44:
        this.releaseIdleComplete();
        break;
      case 45:
        this.releaseIdleFinal();
        break;
    }
  }

  public void enterPlaying() {
  }

  private int updatePlaying() {
    // Music starts once per run of this state: musicState 1 marks it playing, and the other
    // states' enter steps rewind it and set 0 again. Player 0 is created on first use.
    if (engine.soundEnabled && engine.musicState != 1) {
      if (engine.players[0] == null) {
        engine.players[0] = new MidiPlayer(0);
      }
      engine.players[0].startPlayback(true);
      engine.musicState = 1;
    }
    // Launch attack: while indicator.state is non-zero, every live actor in the window with health
    // left loses launchDamage (50) each frame and gets a hit effect. A boss reaching 0 starts the
    // level-end countdown instead of vanishing. Enemy shots 70-79 are cleared every frame.
    if (this.launched) {
      this.world.indicator.update();
      if (this.world.indicator.state == 0) {
        this.launched = false;
      } else {
        // Only actors in the visible range are hit; state above 0 skips removed ones, and health
        // above 0 skips a boss already counting down.
        for (int index = this.firstVisible; index <= this.lastVisible; index++) {
          if (this.world.sprites[index].state > 0 && this.world.sprites[index].health > 0) {
            this.world.sprites[index].health -= this.launchDamage;
            if (this.world.sprites[index].health <= 0) {
              if (this.world.sprites[index].typeId != 5 && this.world.sprites[index].typeId != 6) {
                this.setActorState(index, (byte) 0);
              } else {
                this.phaseTimer = 50;
              }
            }
            // An effect is spawned for every actor hit on every frame of the launch, so a crowded
            // screen can fill all 20 effect slots; spawnEffect then drops the rest.
            this.spawnEffect(this.world.sprites[index].x, this.world.sprites[index].y + 1, this.world.sprites[index].yOffset);
          }
        }
        for (int slot = this.world.actorCount + 20; slot < this.world.actorCount + 20 + 20; slot++) {
          if (this.world.sprites[slot].state > 0 && this.world.sprites[slot].typeId < 80 && this.world.sprites[slot].typeId >= 70) {
            this.setActorState(slot, (byte) 0);
          }
        }
      }
    }
    // Order matters: the camera moves first so the player's screen-edge clamps and crush test use
    // this frame's scrollX. Hits are resolved after everything has moved, and the draw list is
    // rebuilt last so render shows the positions just computed.
    this.scrollCamera();
    this.updateEffects();
    this.updateProjectiles();
    this.updatePlayer();
    this.updateEnemies();
    this.resolveCollisions();
    this.updateVisibleRange();
    this.sortVisible();
    // An ending counts phaseTimer from 50 down to 0, and each frame that finds it at 0 picks the
    // next state: 40 to load the next level, or 44 after the last entry of LEVEL_NAMES. Example:
    // with three names, finishing level 2 leads to 44. At -1 neither branch runs.
    if (this.phaseTimer > 0) {
      this.phaseTimer--;
    } else {
      if (this.phaseTimer == 0) {
        if (level < GameConstants.LEVEL_NAMES.length - 1) {
          state = 40;
        } else {
          state = 44;
        }
      }
    }
    return -1;
  }

  public void drawPlayfield(Graphics g) {
    // The screen is cleared to black, then the playfield is composed in buffer so sprites never
    // show half drawn.
    g.setClip(0, 0, 176, 208);
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    bufferGraphics.setClip(0, 0, 176, 208);
    bufferGraphics.setColor(0);
    bufferGraphics.fillRect(0, 0, 176, 208);
    // The strip is placed at minus scrollX modulo its width; anchor 20 is TOP|LEFT.
    bufferGraphics.drawImage(this.background, -(this.scrollX % (this.world.layerRows[0] << this.zoomShift)), -this.scrollY, 20);
    // A second copy fills the gap when the first ends before the right edge. Example: a 512-pixel
    // strip with scrollX 400 places the first copy at -400, ending at 112, so the second is drawn
    // at 112.
    if ((this.world.layerRows[0] << this.zoomShift) - this.scrollX % (this.world.layerRows[0] << this.zoomShift) < 176) {
      bufferGraphics.drawImage(this.background, (this.world.layerRows[0] << this.zoomShift) - this.scrollX % (this.world.layerRows[0] << this.zoomShift), -this.scrollY, 20);
    }
    // Sprites are drawn in draw-list order, so later entries appear in front.
    for (int slot = 0; slot < this.visibleCount; slot++) {
      this.world.sprites[this.visibleIndices[slot]].draw(bufferGraphics, this.scrollX, this.scrollY);
    }

    if (this.launched) {
      this.world.indicator.draw(bufferGraphics, 0, 0);
    }

    g.drawImage(this.buffer, 0, 0, 20);

    // Soft-key label at the bottom-left corner (anchor 36 is BOTTOM|LEFT), hidden while
    // engine.state is 3.
    if (this.engine.state != 3) {
      g.drawString("Меню", 0, 208, 36);
    }

    // The HUD panel is the 93 by 32 top-left region of etcImage.
    g.setClip(2, 2, 93, 32);
    g.drawImage(this.engine.etcImage, 0, 2, 20);

    g.setClip(13, 24, 8, 8);
    // The 8 by 8 clip shows one frame of a row of icons, shifted 8 pixels per life. Example: lives
    // 2 draws the image at x -3, so image columns 16 to 23 appear in the clip.
    g.drawImage(this.engine.etcImage, 13 - (this.lives << 3), -8, 20);

    g.setColor(1065056);
    g.setClip(0, 0, 176, 208);
    // Health bar: 4 pixels for each point below 12, right-aligned at x 86; health 2 gives 40
    // pixels.
    g.fillRect(86 - (12 - this.world.sprites[this.world.playerIndex].health << 2), 14, 12 - this.world.sprites[this.world.playerIndex].health << 2, 4);
    // Gauge bar: 3 pixels for each point below 11, right-aligned at x 79; a full gauge draws
    // nothing and an empty one draws 33 pixels.
    g.fillRect(79 - (11 - this.gauge) * 3, 24, (11 - this.gauge) * 3, 2);
    // Shows the last key code as text at (120, 20).
    g.drawString("" + GameCanvas.lastKey, 120, 20, 20);
  }

  private void handlePressedKey() {
    // Acts on the key code the canvas stored in lastKey.
    switch (GameCanvas.lastKey) {
      case 0:
        // A launch needs the player below state 4 and a full gauge; it empties the gauge and
        // starts the indicator, which updatePlaying runs until its state returns to 0.
        if (this.world.sprites[this.world.playerIndex].state < 4 && this.gauge == 11) {
          this.gauge = 0;
          this.launched = true;
          this.world.indicator.state = 1;
          this.world.indicator.setAction(1);
        }
        break;
      case 1:
        // Requests state 3 with currentItem 1; updateState hands the request back to the caller.
        this.engine.currentItem = 1;
        this.state = 3;
        break;
      case 2:
        // Direction keys set bits 1 up, 2 right, 4 down and 8 left, read in updatePlayer.
        if (this.world.sprites[this.world.playerIndex].state <= 3) {
          this.keyFlags |= 1;
        }
        break;
      case 4:
        if (this.world.sprites[this.world.playerIndex].state <= 3) {
          this.keyFlags |= 8;
        }
        break;
      case 6:
        if (this.world.sprites[this.world.playerIndex].state <= 3) {
          this.keyFlags |= 2;
        }
        break;
      case 7:
        // Toggles continuous fire; fireMode 2 is also turned off by this key.
        if (this.fireMode > 0) {
          this.fireMode = 0;
        } else {
          this.fireMode = 1;
        }
        break;
      case 8:
        if (this.world.sprites[this.world.playerIndex].state <= 3) {
          this.keyFlags |= 4;
        }
        break;
      case 12:
        // Jump only from the ground (state below 3, velocityZ 0); 15 is the upward speed, and
        // held directions are dropped.
        if (this.world.sprites[this.world.playerIndex].state < 3 && this.world.sprites[this.world.playerIndex].velocityZ == 0) {
          this.keyFlags = 0;
          this.setActorState(this.world.playerIndex, (byte) 3);
          this.world.sprites[this.world.playerIndex].velocityZ = 15;
        }
        break;

    }
  }

  /**
   * Clears the direction bit of the released key, so the opposite direction held at the same time
   * keeps working. Releasing key 1 also requests state 3.
   */
  private void handleReleasedKey() {
    switch (GameCanvas.lastKey) {
      case 1:
        this.engine.currentItem = 1;
        this.state = 3;
        break;
      case 2:
        // keyFlags is a byte, so the compound assignment narrows the int mask back; each mask
        // clears one bit (1, 8, 2 and 4 in order).
        this.keyFlags &= 0xFFFFFFFE;
        break;
      case 4:
        this.keyFlags &= 0xFFFFFFF7;
        break;
      case 6:
        this.keyFlags &= 0xFFFFFFFD;
        break;
      case 8:
        this.keyFlags &= 0xFFFFFFFB;
        break;
    }
  }

  private void enterIntro() {
    // Music is rewound and musicState set to 0, so updatePlaying restarts it when play resumes.
    if (engine.soundEnabled) {
      engine.players[0].rewind();
      engine.musicState = 0;
    }
    this.keyFlags = 0;
    // The first transition uses timer 1 so the load happens at once; later ones run 32 frames of
    // the finished level before loading.
    if (this.level == -1) {
      this.timer = 1;
    } else {
      this.timer = 32;
    }
  }

  /**
   * Timeline from 32: frames 31 to 1 keep the old level scrolling, with the player movable but no
   * enemies or hits, and reaching 0 advances level. The next frame loads it and sets -8, seven
   * more frames count up to -1, and then state becomes 41.
   */
  private int updateIntro() {
    if (this.timer > 0) {
      this.timer--;
      if (this.timer == 0) {
        this.level++;
      } else {
        this.scrollCamera();
        if (this.launched) {
          this.world.indicator.update();
        }
        this.updateEffects();
        this.updateProjectiles();
        this.updatePlayer();
        // The player sprite is updated here because resolveCollisions, which normally does it, is
        // not run during the transition.
        this.world.sprites[this.world.playerIndex].update();
      }
    } else if (this.timer == 0) {
      // The frame that brought timer to 0 left it there, so one render shows the loading text
      // before this load runs.
      this.loadLevel(this.level);
      this.timer = -8;
    } else if (this.timer < 0) {
      this.timer++;
      if (this.timer == -1) {
        this.state = 41;
      }
    }
    return -1;
  }

  private void renderIntro(Graphics g) {
    g.setClip(0, 0, 176, 208);
    g.setFont(Font.getFont(64, 0, 8));
    // Draws the last frames of play with the word image over them while the timer is above 8.
    if (this.timer > 8) {
      this.drawPlayfield(g);
      // The clip is half the image's height from its top, so only the upper half of wordImage
      // shows here.
      g.setClip(176 - this.engine.wordImage.getWidth() >> 1, 208 - this.engine.wordImage.getHeight() >> 1, this.engine.wordImage.getWidth(), this.engine.wordImage.getHeight() >> 1);
      g.drawImage(this.engine.wordImage, 176 - this.engine.wordImage.getWidth() >> 1, 208 - this.engine.wordImage.getHeight() >> 1, 20);
    } else if (this.timer < 9 && this.timer > 0) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 13 * (9 - this.timer));
      g.fillRect(0, 208 - 13 * (9 - this.timer), 176, 13 * (9 - this.timer));
    } else if (this.timer == 0) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.setColor(16777215);
      g.drawString("Загрузка...", 88, 104, 33);
    } else if (this.timer < 0) {
      this.drawPlayfield(g);
      g.setColor(0);
      g.setClip(0, 0, 176, 208);
      g.fillRect(0, 0, 176, 13 * -this.timer);
      g.fillRect(0, 208 - 13 * -this.timer, 176, 13 * -this.timer);
    }
  }

  private void pressIdleIntro() {
  }

  private void releaseIdleIntro() {
  }

  private void enterGameOver() {
    // 32 frames of game-over display before state 45.
    this.timer = 32;
    if (engine.soundEnabled) {
      engine.players[0].rewind();
      engine.musicState = 0;
    }
  }

  /**
   * The world keeps moving for 31 frames without the player or collisions, then state 45 ends the
   * session.
   */
  private int updateGameOver() {
    if (this.timer > 0) {
      this.timer--;
      if (this.timer == 0) {
        this.state = 45;
      } else {
        this.scrollCamera();
        if (this.launched) {
          this.world.indicator.update();
        }
        this.updateEffects();
        this.updateProjectiles();
        this.updateEnemies();
        this.updateVisibleRange();
        this.sortVisible();
      }
    }
    return -1;
  }

  private void renderGameOver(Graphics g) {
    g.setClip(0, 0, 176, 208);
    g.setFont(Font.getFont(64, 0, 8));
    if (this.timer > 8) {
      this.drawPlayfield(g);
      g.setClip(176 - this.engine.wordImage.getWidth() >> 1, 208 - this.engine.wordImage.getHeight() >> 1, this.engine.wordImage.getWidth(), this.engine.wordImage.getHeight() >> 1);
      // The image is drawn half its height higher than the clip's top, so this clip shows its
      // lower half, unlike the intro and completion screens.
      g.drawImage(this.engine.wordImage, 176 - this.engine.wordImage.getWidth() >> 1, 104 - this.engine.wordImage.getHeight(), 20);
    } else if (this.timer < 9 && this.timer >= 0) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 13 * (9 - this.timer));
      g.fillRect(0, 208 - 13 * (9 - this.timer), 176, 13 * (9 - this.timer));
    }
  }

  private void pressIdleGameOver() {
  }

  private void releaseIdleGameOver() {
  }

  private void enterGameComplete() {
    this.timer = 32;
    if (engine.soundEnabled) {
      engine.players[0].rewind();
      engine.musicState = 0;
    }
    // Held directions are cleared, so the player only drifts with the camera during the completion
    // screen.
    this.keyFlags = 0;
  }

  /**
   * Runs like the intro's first phase for 31 frames, then ends the session through state 45.
   */
  private int updateGameComplete() {
    if (this.timer > 0) {
      this.timer--;
      if (this.timer == 0) {
        this.state = 45;
      } else {
        this.scrollCamera();
        if (this.launched) {
          this.world.indicator.update();
        }
        this.updateEffects();
        this.updateProjectiles();
        this.updatePlayer();
        this.world.sprites[this.world.playerIndex].update();
      }
    }
    return -1;
  }

  private void renderGameComplete(Graphics g) {
    if (this.timer > 8) {
      this.drawPlayfield(g);
      g.setClip(176 - this.engine.wordImage.getWidth() >> 1, 208 - this.engine.wordImage.getHeight() >> 1, this.engine.wordImage.getWidth(), this.engine.wordImage.getHeight() >> 1);
      g.drawImage(this.engine.wordImage, 176 - this.engine.wordImage.getWidth() >> 1, 208 - this.engine.wordImage.getHeight() >> 1, 20);
    } else if (this.timer < 9 && this.timer > 0) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 13 * (9 - this.timer));
      g.fillRect(0, 208 - 13 * (9 - this.timer), 176, 13 * (9 - this.timer));
    }
  }

  private void pressIdleComplete() {
  }

  private void releaseIdleComplete() {
  }

  private void idleFinal() {
  }

  /**
   * Ends the session: frees all level data and returns 3 to the caller with currentItem 1.
   */
  private int finishGame() {
    GameCanvas.inGame = false;
    // World and buffer are null after this; state 45's render draws only a black screen, which
    // needs neither.
    this.release();
    this.engine.currentItem = 1;
    return 3;
  }

  private void renderBlank(Graphics g) {
    g.setClip(0, 0, 176, 208);
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
  }

  private void pressIdleFinal() {
  }

  private void releaseIdleFinal() {
  }

  public void loadLevel(int index) {
    // The old level is released and collected before the new one is built, so both are not held in
    // memory at once.
    if (this.world != null) {
      this.world.release();
      this.world = null;
    }
    System.gc();
    this.world = new SceneData(GameConstants.LEVEL_NAMES[index]);
    // Tile sizes other than 16 and 32 leave the shifts from the previous level unchanged.
    if (this.world.tileW == 16) {
      this.zoomShift = 4;
    } else if (this.world.tileW == 32) {
      this.zoomShift = 5;
    }
    if (this.world.tileH == 16) {
      this.zoomShiftY = 4;
    } else if (this.world.tileH == 32) {
      this.zoomShiftY = 5;
    }
    this.order = new int[this.world.layerCount];
    for (int idx = 0; idx < this.world.layerCount; ++idx) {
      this.order[idx] = idx;
    }
    if (this.tileSheets != null) {
      this.tileSheets = null;
    }
    System.gc();
    // One sheet per label, loaded only long enough to paint the background.
    this.tileSheets = new Image[this.world.stringCount];
    for (int idx = 0; idx < this.world.stringCount; ++idx) {
      this.tileSheets[idx] = this.engine.loader.loadImage(this.world.labels[idx]);
    }
    // Both ends of the visible range start at index 0, or 1 when the player is at index 0.
    this.firstVisible = 0;
    this.lastVisible = 0;
    if (this.firstVisible == this.world.playerIndex) {
      ++this.firstVisible;
    }
    if (this.lastVisible == this.world.playerIndex) {
      ++this.lastVisible;
    }
    if (this.visibleIndices != null) {
      this.visibleIndices = null;
    }
    // Room for every level actor plus the 40 effect and shot slots, the most updateVisibleRange
    // can list.
    this.visibleIndices = new int[this.world.actorCount + 20 + 20];
    keyFlags = 0;
    fireMode = 0;
    // The gauge starts full, so the launch is available at once. launchDamage is taken from each
    // actor every frame, and phaseTimer -1 means no ending in progress.
    gauge = 11;
    comboCount = 0;
    launchDamage = 50;
    eventIndex = 0;
    phaseTimer = -1;
    endPhase = false;
    scrollX = 0;
    scrollY = 0;
    cameraPos[0] = scrollX;
    cameraPos[1] = scrollY;
    scrollSpeed = 6;
    // Runs only after visibleIndices has been allocated above, because it fills that array.
    updateVisibleRange();
    if (this.background != null) {
      this.background = null;
    }
    System.gc();
    // The strip is layerRows[0] tiles wide, since the loop treats that value as the column count.
    // Example: 32 columns of 16-pixel tiles give 512 pixels.
    this.background = Image.createImage(this.world.layerRows[0] << this.zoomShift, 208);
    Graphics g = this.background.getGraphics();
    for (int col = 0; col < this.world.layerRows[0]; ++col) {
      // Rows needed to cover 208 pixels, rounded up: 13 for 16-pixel tiles, 7 for 32-pixel tiles.
      for (int row = 0; row < 208 + this.world.tileH - 1 >> this.zoomShiftY; ++row) {
        this.tileIndex = this.world.getTile(0, col, row);
        // -1 marks an empty cell, which is left transparent.
        if (this.tileIndex != -1) {
          g.setClip(col << this.zoomShift, row << this.zoomShiftY, this.world.tileW, this.world.tileH);
          // A tile value packs the sheet in bits 12 to 15, read unsigned after adding 65536, the
          // column in its sheet in bits 0 to 3, and the row in bits 4 to 9. Example: 0x1023 is
          // sheet 1, column 3, row 2. The clip keeps only the destination cell.
          g.drawImage(this.tileSheets[this.tileIndex + 65536 >> 12 & 15], col - (this.tileIndex & 15) << this.zoomShift, row - ((this.tileIndex & 1008) >> 4) << this.zoomShiftY, 20);
        }
      }
    }
    // Only the painted strip is kept; drawPlayfield never needs the sheets.
    this.tileSheets = null;
  }

  public int randomInt(int bound) {
    // Bound 0 gives 0, which lets callers pass index % 20 without dividing by zero.
    if (bound == 0) {
      return 0;
    }
    // Math.abs of the remainder keeps the result from 0 to |bound|-1, even for a negative nextInt.
    return Math.abs(GameCanvas.random.nextInt() % bound);
  }

  /**
   * Sets an actor's state and picks the animation that goes with it; state 0 removes an actor,
   * effects are started in state 1 and shots in state 2.
   */
  public void setActorState(int index, byte state) {
    this.world.sprites[index].state = state;
    if (index == this.world.playerIndex) {
      // In state 1 the player's animation follows its facing: facing 0 up, 1 right, 2 down, 3
      // left.
      switch (state) {
        case 1:
          if (this.world.sprites[index].facing == 0) {
            this.world.sprites[index].setAction(4);
          } else if (this.world.sprites[index].facing == 1) {
            this.world.sprites[index].setAction(1);
          } else if (this.world.sprites[index].facing == 2) {
            this.world.sprites[index].setAction(5);
          } else if (this.world.sprites[index].facing == 3) {
            this.world.sprites[index].setAction(6);
          }
          break;
        case 3:
          this.world.sprites[index].setAction(3);
          break;
        // State 4 is the player's hit-and-respawn state: the gauge refills, held keys clear, an
        // effect marks the spot, and the player returns to prevX relative to the current camera
        // and prevY.
        case 4:
          this.gauge = 11;
          this.keyFlags = 0;
          this.spawnEffect(this.world.sprites[this.world.playerIndex].x, this.world.sprites[this.world.playerIndex].y, this.world.sprites[this.world.playerIndex].yOffset);
          this.world.sprites[index].x = this.world.sprites[index].prevX + this.scrollX;
          this.world.sprites[index].y = this.world.sprites[index].prevY;
          this.world.sprites[index].yOffset = this.world.sprites[index].y - this.scrollY - this.world.sprites[index].yOffset;
          this.world.sprites[index].setAction(0);
          break;
      }
    } else {
      // Other actors only get an action for states 1 and 2; state 0 changes no animation.
      if (state == 1) {
        this.world.sprites[index].setAction(1);
      } else {
        if (state == 2) {
          this.world.sprites[index].setAction(2);
        }
      }
    }
  }

  public void updatePlayer() {
    // In state 4 the player only rides along with the camera, ignoring keys, gravity and firing.
    if (this.world.sprites[this.world.playerIndex].state == 4) {
      this.world.sprites[this.world.playerIndex].x += this.scrollSpeed;
      return;
    }
    int halfW = this.world.sprites[this.world.playerIndex].getBoxWidth() >> 1;
    int halfH = this.world.sprites[this.world.playerIndex].getBoxHeight() >> 1;
    // With no direction held, facing resets to 1 (right), and the walking animation is reselected
    // to match.
    if ((this.keyFlags & 0xF) == 0 && this.world.sprites[this.world.playerIndex].facing != 1) {
      this.world.sprites[this.world.playerIndex].facing = 1;
      if (this.world.sprites[this.world.playerIndex].state == 1) {
        this.setActorState(this.world.playerIndex, this.world.sprites[this.world.playerIndex].state);
      }
    }
    // Opposite keys cancel: moving up needs bit 1 set and bit 4 clear. speed is the step per frame.
    if ((this.keyFlags & 5) == 1) {
      if (this.world.sprites[this.world.playerIndex].facing != 0) {
        this.world.sprites[this.world.playerIndex].facing = 0;
        if (this.world.sprites[this.world.playerIndex].state == 1) {
          this.setActorState(this.world.playerIndex, this.world.sprites[this.world.playerIndex].state);
        }
      }
      // Clamps at the top edge of the map when the step would cross it.
      if (this.world.sprites[this.world.playerIndex].y <= this.world.sprites[this.world.playerIndex].speed + halfH) {
        this.world.sprites[this.world.playerIndex].y = halfH;
      } else {
        this.world.sprites[this.world.playerIndex].y -= this.world.sprites[this.world.playerIndex].speed;
        if (this.checkTileCollision(this.world.sprites[this.world.playerIndex].getHitBox(), 0) > 0) {
          // A tile hit snaps the box's top to the start of the next tile row. Example: 16-pixel
          // tiles, halfH 8, y 37: the top at 29 is in row 1, so y becomes 32 + 8 = 40.
          this.world.sprites[this.world.playerIndex].y = ((this.world.sprites[this.world.playerIndex].y - halfH >> this.zoomShiftY) + 1 << this.zoomShiftY) + halfH;
        } else {
          this.resolveInteraction(this.world.playerIndex, 0);
        }
      }
    }
    if ((this.keyFlags & 0xA) == 2) {
      if (this.world.sprites[this.world.playerIndex].facing != 1) {
        this.world.sprites[this.world.playerIndex].facing = 1;
        if (this.world.sprites[this.world.playerIndex].state == 1) {
          this.setActorState(this.world.playerIndex, this.world.sprites[this.world.playerIndex].state);
        }
      }
      this.world.sprites[this.world.playerIndex].x += this.world.sprites[this.world.playerIndex].speed;
      // Moving right is clamped at the screen's right edge.
      if (this.world.sprites[this.world.playerIndex].x - this.scrollX + halfW > 176) {
        this.world.sprites[this.world.playerIndex].x = 176 - halfW + this.scrollX;
      }
      this.resolveInteraction(this.world.playerIndex, 1);
    }
    if ((this.keyFlags & 0x5) == 4) {
      if (this.world.sprites[this.world.playerIndex].facing != 2) {
        this.world.sprites[this.world.playerIndex].facing = 2;
        if (this.world.sprites[this.world.playerIndex].state == 1) {
          this.setActorState(this.world.playerIndex, this.world.sprites[this.world.playerIndex].state);
        }
      }
      if (this.world.sprites[this.world.playerIndex].y >= this.world.mapHeight - this.world.sprites[this.world.playerIndex].speed - halfH) {
        this.world.sprites[this.world.playerIndex].y = this.world.mapHeight - halfH;
      } else {
        this.world.sprites[this.world.playerIndex].y += this.world.sprites[this.world.playerIndex].speed;
        if (this.checkTileCollision(this.world.sprites[this.world.playerIndex].getHitBox(), 2) > 0) {
          // A tile hit snaps the box's bottom to the top of its tile row. Example: 16-pixel tiles,
          // halfH 8, y 45: the bottom at 53 floors to 48, so y becomes 40.
          this.world.sprites[this.world.playerIndex].y = (this.world.sprites[this.world.playerIndex].y + halfH >> this.zoomShiftY << this.zoomShiftY) - halfH;
        } else {
          this.resolveInteraction(this.world.playerIndex, 2);
        }
      }
    }
    if ((this.keyFlags & 0xA) == 8) {
      if (this.world.sprites[this.world.playerIndex].facing != 3) {
        this.world.sprites[this.world.playerIndex].facing = 3;
        if (this.world.sprites[this.world.playerIndex].state == 1) {
          this.setActorState(this.world.playerIndex, this.world.sprites[this.world.playerIndex].state);
        }
      }
      this.world.sprites[this.world.playerIndex].x -= this.world.sprites[this.world.playerIndex].speed;
      // The left clamp applies only when this step alone crossed the screen's left edge; a player
      // already further behind stays there for the crush test below.
      if (this.world.sprites[this.world.playerIndex].x - this.scrollX - halfW < 0 && this.world.sprites[this.world.playerIndex].x - this.scrollX - halfW >= -this.world.sprites[this.world.playerIndex].speed) {
        this.world.sprites[this.world.playerIndex].x = this.scrollX + halfW;
      }
    }
    // Jump arc: yOffset gains velocityZ and velocityZ drops by 4 each frame. Starting at 15 the
    // height runs 15, 26, 33, 36, 35, 30, 21, 8 and lands on the ninth frame. While rising, an
    // object above bounces the player down; while falling, one below is landed on.
    if (this.world.sprites[this.world.playerIndex].state == 3) {
      this.world.sprites[this.world.playerIndex].yOffset += this.world.sprites[this.world.playerIndex].velocityZ;
      if (this.world.sprites[this.world.playerIndex].velocityZ > 0) {
        this.world.sprites[this.world.playerIndex].tickCounter = 1;
        this.resolveInteraction(this.world.playerIndex, 5);
      } else {
        this.world.sprites[this.world.playerIndex].tickCounter = 0;
        this.resolveInteraction(this.world.playerIndex, 4);
      }
      this.world.sprites[this.world.playerIndex].velocityZ -= 4;
      if (this.world.sprites[this.world.playerIndex].yOffset <= 0) {
        this.world.sprites[this.world.playerIndex].yOffset = 0;
        this.world.sprites[this.world.playerIndex].velocityZ = 0;
        this.setActorState(this.world.playerIndex, (byte) 1);
      }

    } else if (this.world.sprites[this.world.playerIndex].state != 4 && this.world.sprites[this.world.playerIndex].yOffset > 0) {
      this.world.sprites[this.world.playerIndex].velocityZ -= 4;
      this.world.sprites[this.world.playerIndex].yOffset += this.world.sprites[this.world.playerIndex].velocityZ;
      this.resolveInteraction(this.world.playerIndex, 4);
      if (this.world.sprites[this.world.playerIndex].yOffset <= 0) {
        this.world.sprites[this.world.playerIndex].yOffset = 0;
        this.world.sprites[this.world.playerIndex].velocityZ = 0;
        this.setActorState(this.world.playerIndex, (byte) 1);
      }
    }
    // The camera push runs every frame after the keys have moved the player; resolveInteraction
    // stops it at solid objects.
    this.world.sprites[this.world.playerIndex].x += this.scrollSpeed;
    this.resolveInteraction(this.world.playerIndex, 1);
    // A player held behind a solid object while the camera advances ends up left of scrollX and
    // dies, losing a life or causing game over with none left.
    if (this.world.sprites[this.world.playerIndex].x - halfW < this.scrollX) {
      this.world.sprites[this.world.playerIndex].health = 0;
      if (this.lives > 0) {
        --this.lives;
        this.world.sprites[this.world.playerIndex].blinkTimer = 10;
        this.setActorState(this.world.playerIndex, (byte) 4);
      } else {
        this.world.sprites[this.world.playerIndex].blinkTimer = -1;
        this.setActorState(this.world.playerIndex, (byte) 4);
        this.state = 43;
      }
    }
    if (this.fireMode > 0) {
      // fireInterval must not be zero. Shots start 18 pixels ahead and 13 higher, at their shot
      // speed: a type 60 shot moves 12 pixels a frame.
      if (GameCanvas.frameCounter % this.world.sprites[this.world.playerIndex].fireInterval == 0) {
        this.spawnShot(this.world.sprites[this.world.playerIndex].x + 18, this.world.sprites[this.world.playerIndex].y, this.world.sprites[this.world.playerIndex].yOffset + 13, this.world.sprites[this.world.playerIndex].shotType, this.getShotSpeed(this.world.sprites[this.world.playerIndex].shotType), (byte) 0, (byte) 0);
        // Shot type 63 adds four type 60 shots with dy -2, -1, 1 and 2 at speeds 10, 11, 11 and
        // 10, one less per step of spread from the base 12.
        if (this.world.sprites[this.world.playerIndex].shotType == 63) {
          for (int offset = -2; offset < 3; ++offset) {
            if (offset != 0) {
              this.spawnShot(this.world.sprites[this.world.playerIndex].x + 18, this.world.sprites[this.world.playerIndex].y, this.world.sprites[this.world.playerIndex].yOffset + 13, (short) 60, (byte) (this.getShotSpeed(this.world.sprites[this.world.playerIndex].shotType) - Math.abs(offset)), (byte) offset, (byte) 0);
            }
          }
        }
        // fireMode 2 fires a single volley and then turns itself off.
        if (this.fireMode == 2) {
          this.fireMode = 0;
        }
      }
    }
  }

  public void scrollCamera() {
    if (eventIndex >= 0) {
      // Events trigger when the screen's right edge reaches their position; at most one is handled
      // per frame.
      if (this.scrollX + 176 >= this.world.eventPositions[eventIndex]) {
        switch (this.world.eventTypes[eventIndex]) {
          case 100:
            this.scrollSpeed = this.world.eventParams[eventIndex];
            break;
          case 101:
            // Event 101 wraps the level: the camera, the player, the actors in range and the live
            // effects and shots all move back by the strip width. Example: width 512, scrollX 600
            // becomes 88.
            this.scrollX -= this.world.layerRows[0] << this.zoomShift;
            this.world.sprites[this.world.playerIndex].x -= this.world.layerRows[0] << this.zoomShift;
            for (int index = this.firstVisible; index <= this.lastVisible; index++) {
              this.world.sprites[index].x -= this.world.layerRows[0] << this.zoomShift;
            }
            // Covers both the effect and the shot slots.
            for (int slot = this.world.actorCount; slot < this.world.actorCount + 20 + 20; slot++) {
              if (this.world.sprites[slot].state > 0) {
                this.world.sprites[slot].x -= this.world.layerRows[0] << this.zoomShift;
              }
            }
            break;
          case 102:
            // Ends the level at once: updatePlaying sees phaseTimer 0 at the end of this same
            // frame.
            this.phaseTimer = 0;
            break;
        }
        // Event 101 is never consumed, so the wrap fires again every time the camera comes back to
        // it.
        if (this.world.eventTypes[eventIndex] != 101) {
          this.eventIndex++;
          if (this.eventIndex == this.world.eventCount) {
            this.eventIndex = -1;
          }
        }
      }
    }
    this.scrollX += this.scrollSpeed;
    this.cameraPos[0] = this.scrollX;
  }

  public void updateEnemies() {
    // Only actors in the visible range act; the player's index is skipped.
    for (int index = this.firstVisible; index <= this.lastVisible; index++) {
      if (index != this.world.playerIndex && this.world.sprites[index].state > 0) {
        switch (this.world.sprites[index].typeId) {
          case 1:
            // Type 1 walks left by speed each frame.
            this.world.sprites[index].x -= this.world.sprites[index].speed;
            this.resolveInteraction(index, 3);
            break;
          case 2:
            // Type 2 shuttles vertically, reversing when a tile or object stops it: facing 0 up,
            // 2 down.
            if (this.world.sprites[index].facing == 0) {
              this.world.sprites[index].y -= this.world.sprites[index].speed;
              this.resolveInteraction(index, 0);
              if (this.checkTileCollision(this.world.sprites[index].getHitBox(), 0) > 0) {
                int halfH = this.world.sprites[index].getBoxHeight() >> 1;
                this.world.sprites[index].y = ((this.world.sprites[index].y - halfH >> this.zoomShiftY) + 1 << this.zoomShiftY) + halfH;
                this.world.sprites[index].facing = 2;
              }
              break;
            }
            if (this.world.sprites[index].facing == 2) {
              this.world.sprites[index].y += this.world.sprites[index].speed;
              this.resolveInteraction(index, 2);
              if (this.checkTileCollision(this.world.sprites[index].getHitBox(), 2) > 0) {
                int halfH = this.world.sprites[index].getBoxHeight() >> 1;
                this.world.sprites[index].y = (this.world.sprites[index].y + halfH >> this.zoomShiftY << this.zoomShiftY) - halfH;
                this.world.sprites[index].facing = 0;
              }
            }
            break;
          case 3:
            // Type 3 closes on the player's y one speed step at a time, and Math.max and Math.min
            // stop it from overshooting.
            if (this.world.sprites[index].y > this.world.sprites[this.world.playerIndex].y) {
              this.world.sprites[index].y = Math.max(this.world.sprites[index].y - this.world.sprites[index].speed, this.world.sprites[this.world.playerIndex].y);
              this.resolveInteraction(index, 0);
            } else if (this.world.sprites[index].y < this.world.sprites[this.world.playerIndex].y) {
              this.world.sprites[index].y = Math.min(this.world.sprites[index].y + this.world.sprites[index].speed, this.world.sprites[this.world.playerIndex].y);
              this.resolveInteraction(index, 2);
            }
            // Fires when blinkTimer is 0, with odds of 1 in index % 20; an index divisible by 20
            // fires every time. The shot flies left at its shot speed and sinks by an eighth of the
            // firing height each frame.
            if (this.world.sprites[index].blinkTimer == 0 && this.randomInt(index % 20) == 0) {
              this.spawnShot(this.world.sprites[index].x - 10, this.world.sprites[index].y, this.world.sprites[index].yOffset - 10, this.world.sprites[index].shotType, (byte) (-this.getShotSpeed(this.world.sprites[index].shotType)), (byte) 0, (byte) (-(this.world.sprites[index].yOffset >> 3)));
              this.world.sprites[index].blinkTimer = 10;
            }
            break;
          case 4:
            this.fireEnemyShot(index);
            break;
          case 5:
            this.updateFirstBoss(index);
            break;
          case 6:
            this.updateSecondBoss(index);
            break;
        }
        // Types 1, 2 and 4 fall at a flat 4 pixels per frame until they land or reach height 0.
        // Example: 10, 6, 2, then 0.
        if ((this.world.sprites[index].typeId == 1 || this.world.sprites[index].typeId == 2 || this.world.sprites[index].typeId == 4) && this.world.sprites[index].yOffset > 0) {
          this.world.sprites[index].yOffset -= 4;
          if (this.world.sprites[index].yOffset <= 0) {
            this.world.sprites[index].yOffset = 0;
          } else {
            this.resolveInteraction(index, 4);
          }
        }
      }
    }
  }

  // Pushes the actor out of solid level objects (types 50-59); direction 0 up, 1 right, 2 down, 3 left, 4 landing, 5 bump from below
  public void resolveInteraction(int index, int direction) {
    // Map flag bit 4 turns solid objects on; without it no actor is ever pushed.
    if ((this.world.flagBits & 4) == 0) {
      return;
    }
    for (int other = this.firstVisible; other <= this.lastVisible; other++) {
      // Both the hit box and the depth box must overlap, so objects at another height do not
      // block.
      if (this.world.sprites[other].typeId >= 50 && this.world.sprites[other].typeId < 60 && this.overlaps(this.world.sprites[index].getHitBox(), this.world.sprites[other].getHitBox()) > 0
          && this.overlaps(this.world.sprites[index].getDepthBox(), this.world.sprites[other].getDepthBox()) > 0) {
        switch (direction) {
          case 0:
            // Places the actor just below the object. Example: object y 100, heights 32 and 16
            // give y 124.
            this.world.sprites[index].y = this.world.sprites[other].y + (this.world.sprites[other].getBoxHeight() + this.world.sprites[index].getBoxHeight() >> 1);
            if (this.world.sprites[index].typeId == 2) {
              this.world.sprites[index].facing = 2;
            }
            break;
          case 1:
            this.world.sprites[index].x = this.world.sprites[other].x - (this.world.sprites[other].getBoxWidth() + this.world.sprites[index].getBoxWidth() >> 1);
            break;
          case 2:
            this.world.sprites[index].y = this.world.sprites[other].y - (this.world.sprites[other].getBoxHeight() + this.world.sprites[index].getBoxHeight() >> 1);
            if (this.world.sprites[index].typeId == 2) {
              this.world.sprites[index].facing = 0;
            }
            break;
          case 3:
            this.world.sprites[index].x = this.world.sprites[other].x + (this.world.sprites[other].getBoxWidth() + this.world.sprites[index].getBoxWidth() >> 1);
            break;
          case 4:
            // Landing sets the actor on top of the object and ends any jump or fall by switching
            // to state 1.
            this.world.sprites[index].yOffset = this.world.sprites[other].yOffset + this.world.sprites[other].getBodyHeight();
            this.world.sprites[index].velocityZ = 0;
            if (this.world.sprites[index].state != 1) {
              this.setActorState(index, (byte) 1);
            }
            break;
          case 5:
            this.world.sprites[index].yOffset = this.world.sprites[other].yOffset - this.world.sprites[index].getBodyHeight();
            // Bumping from below places the actor under the object and reverses its vertical
            // speed.
            this.world.sprites[index].velocityZ = (byte) (-this.world.sprites[index].velocityZ);
            this.world.sprites[index].tickCounter = 0;
            break;
        }
      }
    }
  }

  /**
   * Every effect slot is updated whether live or not; during an ending they are also carried along
   * with the camera.
   */
  public void updateEffects() {
    for (int slot = this.world.actorCount; slot < this.world.actorCount + 20; slot++) {
      if (this.phaseTimer >= 0) {
        this.world.sprites[slot].x += this.scrollSpeed;
      }
      this.world.sprites[slot].update();
    }
  }

  public void updateProjectiles() {
    for (int slot = this.world.actorCount + 20; slot < this.world.actorCount + 20 + 20; slot++) {
      if (this.world.sprites[slot].state > 0) {
        this.world.sprites[slot].update();
        // Shots move by their own velocity each frame, and velocityZ changes their height above
        // ground.
        this.world.sprites[slot].x += this.world.sprites[slot].velocityX;
        this.world.sprites[slot].y += this.world.sprites[slot].velocityY;
        this.world.sprites[slot].yOffset += this.world.sprites[slot].velocityZ;
        // On-screen test uses the drawn position, y minus yOffset. Example: y 150, yOffset 40,
        // scrollY 0 gives 110, inside 0 to 208.
        if (this.world.sprites[slot].x - this.scrollX >= 0 && this.world.sprites[slot].x - this.scrollX <= 176 && this.world.sprites[slot].y - this.world.sprites[slot].yOffset - this.scrollY >= 0 && this.world.sprites[slot].y - this.world.sprites[slot].yOffset - this.scrollY <= 208) {
          int hit = 0;
          // Only the sides the shot is moving toward are tested against tiles.
          if (this.world.sprites[slot].velocityX > 0) {
            if (this.checkTileCollision(this.world.sprites[slot].getHitBox(), 1) > 0) {
              hit = 1;
            }
          } else if (this.world.sprites[slot].velocityX < 0) {
            if (this.checkTileCollision(this.world.sprites[slot].getHitBox(), 3) > 0) {
              hit = 1;
            }
          }
          if (this.world.sprites[slot].velocityY > 0) {
            if (this.checkTileCollision(this.world.sprites[slot].getHitBox(), 2) > 0) {
              hit = 1;
            }
          } else if (this.world.sprites[slot].velocityY < 0) {
            if (this.checkTileCollision(this.world.sprites[slot].getHitBox(), 0) > 0) {
              hit = 1;
            }
          }
          // A falling shot that reaches the ground is also spent.
          if (this.world.sprites[slot].velocityZ < 0) {
            if (this.world.sprites[slot].yOffset <= 0) {
              this.world.sprites[slot].yOffset = 0;
              hit = 1;
            }
          }
          if (hit != 0) {
            this.setActorState(slot, (byte) 0);
            this.spawnEffect(this.world.sprites[slot].x, this.world.sprites[slot].y + 1, this.world.sprites[slot].yOffset);
          }
        } else {
          // Shots that leave the screen are removed without an effect.
          this.setActorState(slot, (byte) 0);
        }
      }
    }
  }

  public void resolveCollisions() {
    // The player sprite is updated once here each play frame before any contact tests.
    this.world.sprites[this.world.playerIndex].update();
    // enemy shots (types 70-79) against the player
    for (int slot = this.world.actorCount + 20; slot < this.world.actorCount + 20 + 20; slot++) {
      if (this.world.sprites[slot].state > 0 && this.world.sprites[slot].typeId < 80 && this.world.sprites[slot].typeId >= 70 && this.world.sprites[this.world.playerIndex].state < 4
          && this.overlaps(this.world.sprites[this.world.playerIndex].getHitBox(), this.world.sprites[slot].getHitBox()) > 0 && this.overlaps(this.world.sprites[this.world.playerIndex].getDepthBox(), this.world.sprites[slot].getDepthBox()) > 0) {
        // Shots deal damage only outside state 4 and without invulnerability, and this path does
        // not set invulnerability.
        if (this.world.sprites[this.world.playerIndex].state < 4 && !this.world.sprites[this.world.playerIndex].invulnerable) {
          this.world.sprites[this.world.playerIndex].health -= this.world.sprites[slot].damage;
          if (this.world.sprites[this.world.playerIndex].health <= 0) {
            if (this.lives > 0) {
              this.lives--;
              this.world.sprites[this.world.playerIndex].blinkTimer = 10;
              this.setActorState(this.world.playerIndex, (byte) 4);
            } else {
              this.world.sprites[this.world.playerIndex].blinkTimer = -1;
              this.setActorState(this.world.playerIndex, (byte) 4);
              this.state = 43;
            }
          }
        }
        // Types 72 and 74 stay alive on contact and mark the hit at the player instead.
        if (this.world.sprites[slot].typeId != 72 && this.world.sprites[slot].typeId != 74) {
          this.spawnEffect(this.world.sprites[slot].x, this.world.sprites[slot].y + 1, this.world.sprites[slot].yOffset);
          this.setActorState(slot, (byte) 0);
        } else {
          this.spawnEffect(this.world.sprites[this.world.playerIndex].x, this.world.sprites[this.world.playerIndex].y + 1, this.world.sprites[this.world.playerIndex].yOffset);
        }
      }
    }
    for (int index = this.firstVisible; index <= this.lastVisible; index++) {
      if (index != this.world.playerIndex) {
        this.world.sprites[index].update();
        if (this.world.sprites[index].state > 0 && this.world.sprites[this.world.playerIndex].state > 0 && this.overlaps(this.world.sprites[this.world.playerIndex].getHitBox(), this.world.sprites[index].getHitBox()) > 0
            && this.overlaps(this.world.sprites[this.world.playerIndex].getDepthBox(), this.world.sprites[index].getDepthBox()) > 0) {
          switch (this.world.sprites[index].typeId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 40:
              // Ordinary enemies and type 40 are destroyed by touching the player; the two bosses,
              // types 5 and 6, are not.
              if (this.world.sprites[index].typeId < 5 || this.world.sprites[index].typeId > 6) {
                this.setActorState(index, (byte) 0);
                this.spawnEffect(this.world.sprites[index].x, this.world.sprites[index].y + 1, this.world.sprites[index].yOffset);
              }
              // Touch damage is skipped while an ending is running. A surviving player gets
              // blinkTimer 10 and invulnerability; the breaks leave only the switch.
              if (this.phaseTimer < 0 && this.world.sprites[this.world.playerIndex].state < 4 && !this.world.sprites[this.world.playerIndex].invulnerable) {
                this.world.sprites[this.world.playerIndex].health -= this.world.sprites[index].damage;
                if (this.world.sprites[this.world.playerIndex].health <= 0) {
                  if (this.lives > 0) {
                    this.lives--;
                    this.world.sprites[this.world.playerIndex].blinkTimer = 10;
                    this.setActorState(this.world.playerIndex, (byte) 4);
                    break;
                  }
                  this.world.sprites[this.world.playerIndex].blinkTimer = -1;
                  this.setActorState(this.world.playerIndex, (byte) 4);
                  this.state = 43;
                  break;
                }
                this.world.sprites[this.world.playerIndex].blinkTimer = 10;
                this.world.sprites[this.world.playerIndex].invulnerable = true;
              }
              break;
            // Pickups are removed when touched.
            case 20:
            case 22:
              // The pickup copies the shot type and fire interval that updatePlayer uses while
              // firing.
              this.world.sprites[this.world.playerIndex].shotType = this.world.sprites[index].shotType;
              this.world.sprites[this.world.playerIndex].fireInterval = this.world.sprites[index].fireInterval;
              this.setActorState(index, (byte) 0);
              break;
            case 23:
              // Extra life, with no upper limit.
              this.lives++;
              this.setActorState(index, (byte) 0);
              break;
            case 24:
              // Heals half of maxHealth, capped at maxHealth.
              this.world.sprites[this.world.playerIndex].health = Math.min(this.world.sprites[this.world.playerIndex].health + (this.world.sprites[this.world.playerIndex].maxHealth >> 1), this.world.sprites[this.world.playerIndex].maxHealth);
              this.setActorState(index, (byte) 0);
              break;
            // Types 30 and 31 hurt like enemies but are never removed by contact.
            case 30:
            case 31:
              if (this.world.sprites[this.world.playerIndex].state < 4 && !this.world.sprites[this.world.playerIndex].invulnerable) {
                this.world.sprites[this.world.playerIndex].health -= this.world.sprites[index].damage;
                if (this.world.sprites[this.world.playerIndex].health <= 0) {
                  if (this.lives > 0) {
                    this.lives--;
                    this.world.sprites[this.world.playerIndex].blinkTimer = 10;
                    this.setActorState(this.world.playerIndex, (byte) 4);
                    break;
                  }
                  this.world.sprites[this.world.playerIndex].blinkTimer = -1;
                  this.setActorState(this.world.playerIndex, (byte) 4);
                  this.state = 43;
                  break;
                }
                this.world.sprites[this.world.playerIndex].blinkTimer = 10;
                this.world.sprites[this.world.playerIndex].invulnerable = true;
              }
              break;
          }
        }
        // player shots (types below 70) against this actor
        for (int slot = this.world.actorCount + 20; slot < this.world.actorCount + 20 + 20; slot++) {
          // Player shots (typeId below 70) hit anything except types 20-39, and not while the
          // level is ending. A target whose health is already 0 still stops the shot but takes no
          // damage.
          if (this.world.sprites[slot].state > 0 && this.world.sprites[slot].typeId < 70 && this.world.sprites[index].state > 0
              && (this.world.sprites[index].typeId < 20 || this.world.sprites[index].typeId > 39) && this.phaseTimer < 0 && this.overlaps(this.world.sprites[slot].getHitBox(), this.world.sprites[index].getHitBox()) > 0
              && this.overlaps(this.world.sprites[slot].getDepthBox(), this.world.sprites[index].getDepthBox()) > 0) {
            // Damage reaches only a target still above 0 health.
            if (this.world.sprites[index].health > 0) {
              this.world.sprites[index].health -= this.world.sprites[slot].damage;
              if (this.world.sprites[index].health <= 0) {
                if (this.world.sprites[index].typeId != 5 && this.world.sprites[index].typeId != 6) {
                  this.setActorState(index, (byte) 0);
                  // While the gauge is below full, every third kill adds a point, so 33 kills fill
                  // an empty gauge.
                  if (this.gauge < 11) {
                    this.comboCount++;
                    if (this.comboCount == 3) {
                      this.comboCount = 0;
                      this.gauge++;
                    }
                  }
                } else {
                  this.phaseTimer = 50;
                }
              }
            }
            this.spawnEffect(this.world.sprites[slot].x, this.world.sprites[slot].y + 1, this.world.sprites[slot].yOffset);
            // Type 61 shots pierce: they stay alive after hitting anything except solid objects
            // (50 to 59) and the two bosses.
            if (this.world.sprites[slot].typeId != 61 || this.world.sprites[index].typeId >= 50 && this.world.sprites[index].typeId < 60 || this.world.sprites[index].typeId == 5
                || this.world.sprites[index].typeId == 6) {
              this.setActorState(slot, (byte) 0);
            }
          }
        }
      }
    }
  }

  public void fireEnemyShot(int index) {
    // Fires only when both tickCounter and blinkTimer are 0; blinkTimer 10 then holds off the next
    // shot until it is 0 again.
    if (this.world.sprites[index].tickCounter == 0 && this.world.sprites[index].blinkTimer == 0) {
      this.spawnShot(this.world.sprites[index].x - 20, this.world.sprites[index].y, this.world.sprites[index].yOffset + 15, this.world.sprites[index].shotType, (byte) (-this.getShotSpeed(this.world.sprites[index].shotType)), (byte) 0, (byte) 0);
      this.world.sprites[index].blinkTimer = 10;
    }
  }

  /**
   * The first boss's attacks are keyed to blinkTimer values, which are set to 100 when it reaches
   * its post.
   */
  public void updateFirstBoss(int index) {
    if (this.world.sprites[index].blinkTimer == 0) {
      this.world.sprites[index].x += this.world.sprites[index].speed;
      // Entry: the boss moves by speed until its screen x is at most 146, is pinned there, and
      // blinkTimer 100 starts the attack cycle. After that it keeps pace with the camera.
      if (176 - (this.world.sprites[index].x - this.scrollX) >= 30) {
        this.world.sprites[index].x = this.scrollX + 146;
        this.world.sprites[index].blinkTimer = 100;
      }
    } else {
      this.world.sprites[index].x += this.scrollSpeed;
      // During an ending, explosions appear every 5th frame within two tiles of the boss, and the
      // boss is removed when phaseTimer reaches 10.
      if (this.phaseTimer >= 10) {
        if (this.phaseTimer % 5 == 0) {
          this.spawnEffect(this.world.sprites[index].x + (this.randomInt(5) - 2 << this.zoomShift), this.world.sprites[index].y + (this.randomInt(5) - 2 << this.zoomShiftY),
              this.world.sprites[index].yOffset + (this.randomInt(4) << 4));
        }
        if (this.phaseTimer == 10) {
          this.setActorState(index, (byte) 0);
        }
      }
      if (this.phaseTimer >= 0) {
        return;
      }
      // The vertical patrol runs whenever blinkTimer is above 15, and all the time once endPhase
      // is set.
      if (!this.endPhase && this.world.sprites[index].blinkTimer > 15 || this.endPhase) {
        if (this.world.sprites[index].facing == 0) {
          this.world.sprites[index].y -= this.world.sprites[index].speed;
          this.resolveInteraction(index, 0);
          if (this.checkTileCollision(this.world.sprites[index].getHitBox(), 0) > 0) {
            int halfH = this.world.sprites[index].getBoxHeight() >> 1;
            this.world.sprites[index].y = ((this.world.sprites[index].y - halfH >> this.zoomShiftY) + 1 << this.zoomShiftY) + halfH;
            this.world.sprites[index].facing = 2;
          }
        } else if (this.world.sprites[index].facing == 2) {
          this.world.sprites[index].y += this.world.sprites[index].speed;
          this.resolveInteraction(index, 2);
          if (this.checkTileCollision(this.world.sprites[index].getHitBox(), 2) > 0) {
            int halfH = this.world.sprites[index].getBoxHeight() >> 1;
            this.world.sprites[index].y = (this.world.sprites[index].y + halfH >> this.zoomShiftY << this.zoomShiftY) - halfH;
            this.world.sprites[index].facing = 0;
          }
        }
      }
      if (!this.endPhase) {
        if (this.world.sprites[index].blinkTimer > 15) {
          // At 90, 70, 50 and 30 a type 70 shot leaves from low and forward; at 80, 60, 40 and 20
          // from high and behind. Type 70 moves 8 pixels left per frame.
          if (this.world.sprites[index].blinkTimer != 90 && this.world.sprites[index].blinkTimer != 70 && this.world.sprites[index].blinkTimer != 50 && this.world.sprites[index].blinkTimer != 30) {
            if (this.world.sprites[index].blinkTimer == 80 || this.world.sprites[index].blinkTimer == 60 || this.world.sprites[index].blinkTimer == 40 || this.world.sprites[index].blinkTimer == 20) {
              this.spawnShot(this.world.sprites[index].x - 32, this.world.sprites[index].y - 8, 32, (short) 70, (byte) (-this.getShotSpeed(this.world.sprites[index].shotType)), (byte) 0, (byte) 0);
            }
          } else {
            this.spawnShot(this.world.sprites[index].x + 12, this.world.sprites[index].y + 8, 32, (short) 70, (byte) (-this.getShotSpeed(this.world.sprites[index].shotType)), (byte) 0, (byte) 0);
          }
        } else if (this.world.sprites[index].blinkTimer > 10) {
          this.world.sprites[index].x -= 10;
        } else {
          this.world.sprites[index].x += 5;
          // Half health is checked only on the last frame of a cycle, at blinkTimer 1.
          if (this.world.sprites[index].blinkTimer == 1 && this.world.sprites[index].health <= this.world.sprites[index].maxHealth >> 1) {
            this.endPhase = true;
          }
        }
      } else if (this.world.sprites[index].blinkTimer >= 80) {
        if (this.world.sprites[index].blinkTimer % 4 == 0) {
          // Paired shots every 4th frame whose vertical speed grows with the cycle: blinkTimer 100
          // gives -15 and 80 gives -5.
          this.spawnShot(this.world.sprites[index].x + 18, this.world.sprites[index].y + 8, 46, (short) 70, (byte) (-this.getShotSpeed(this.world.sprites[index].shotType)), (byte) 0,
              (byte) ((100 - this.world.sprites[index].blinkTimer >> 1) - 15));
          this.spawnShot(this.world.sprites[index].x - 26, this.world.sprites[index].y - 8, 46, (short) 70, (byte) (-this.getShotSpeed(this.world.sprites[index].shotType)), (byte) 0,
              (byte) ((100 - this.world.sprites[index].blinkTimer >> 1) - 15));
        }
      } else if (this.world.sprites[index].blinkTimer == 75) {
        this.setActorState(index, (byte) 2);
      } else if (this.world.sprites[index].blinkTimer == 5) {
        this.setActorState(index, (byte) 1);
      } else if (this.world.sprites[index].blinkTimer % 10 == 0) {
        this.spawnShot(this.world.sprites[index].x - 12, this.world.sprites[index].y, 48, this.world.sprites[index].shotType, (byte) 2, (byte) 0, (byte) -2);
      }
    }
  }

  /**
   * Enters like the first boss, then switches patterns by health: fans of type 73 shots above half
   * health, and mixed type 71, 72 and 74 attacks at or below it.
   */
  public void updateSecondBoss(int index) {
    if (this.world.sprites[index].blinkTimer == 0) {
      this.world.sprites[index].x += this.world.sprites[index].speed;
      if (176 - (this.world.sprites[index].x - this.scrollX) >= 30) {
        this.world.sprites[index].x = this.scrollX + 146;
        this.world.sprites[index].blinkTimer = 100;
      }
    } else {
      this.world.sprites[index].x += this.scrollSpeed;
      if (this.phaseTimer >= 10) {
        if (this.phaseTimer % 5 == 0) {
          this.spawnEffect(this.world.sprites[index].x + (this.randomInt(5) - 2 << this.zoomShift), this.world.sprites[index].y + (this.randomInt(5) - 2 << this.zoomShiftY),
              this.world.sprites[index].yOffset + (this.randomInt(4) << 4));
        }
        if (this.phaseTimer == 10) {
          this.setActorState(index, (byte) 0);
        }
      }
      if (this.phaseTimer >= 0) {
        return;
      }
      if (this.world.sprites[index].health > this.world.sprites[index].maxHealth >> 1) {
        // Type 73 shots with dx 0 stay put in the world, so they drift left on screen at
        // scrollSpeed. Here dy sweeps from 6 at blinkTimer 90 down to 0 at 78.
        if (this.world.sprites[index].blinkTimer <= 90 && this.world.sprites[index].blinkTimer >= 78) {
          if ((this.world.sprites[index].blinkTimer & 1) == 0) {
            this.spawnShot(this.world.sprites[index].x - 21, this.world.sprites[index].y, this.world.sprites[index].yOffset + 22, (short) 73, (byte) 0, (byte) (this.world.sprites[index].blinkTimer - 78 >> 1),
                (byte) 0);
          }
        } else if (this.world.sprites[index].blinkTimer <= 72 && this.world.sprites[index].blinkTimer >= 60) {
          if ((this.world.sprites[index].blinkTimer & 1) == 0) {
            this.spawnShot(this.world.sprites[index].x - 21, this.world.sprites[index].y, this.world.sprites[index].yOffset + 22, (short) 73, (byte) 0, (byte) (60 - this.world.sprites[index].blinkTimer >> 1),
                (byte) 0);
          }
        } else if (this.world.sprites[index].blinkTimer % 50 == 0) {
          for (byte spread = -4; spread < 5; spread++) {
            this.spawnShot(this.world.sprites[index].x - 21, this.world.sprites[index].y, this.world.sprites[index].yOffset + 22, (short) 73, (byte) (Math.abs(spread) - 2), spread,
                (byte) 0);
          }
        } else if (this.world.sprites[index].blinkTimer <= 40 && this.world.sprites[index].blinkTimer >= 28) {
          if ((this.world.sprites[index].blinkTimer & 1) == 0) {
            this.spawnShot(this.world.sprites[index].x - 21, this.world.sprites[index].y, this.world.sprites[index].yOffset + 22, (short) 73, (byte) 0, (byte) (40 - this.world.sprites[index].blinkTimer >> 1),
                (byte) 0);
          }
        } else if (this.world.sprites[index].blinkTimer <= 22 && this.world.sprites[index].blinkTimer >= 10 && (this.world.sprites[index].blinkTimer & 1) == 0) {
          this.spawnShot(this.world.sprites[index].x - 21, this.world.sprites[index].y, this.world.sprites[index].yOffset + 22, (short) 73, (byte) 0, (byte) (this.world.sprites[index].blinkTimer - 22 >> 1),
              (byte) 0);
        }
      } else {
        // Two type 71 shots rising at 12 per frame while keeping pace with the camera, every 5th
        // frame from 75 upward.
        if (this.world.sprites[index].blinkTimer >= 75 && this.world.sprites[index].blinkTimer % 5 == 0) {
          this.spawnShot(this.world.sprites[index].x + this.scrollSpeed, this.world.sprites[index].y + 16, 56, (short) 71, (byte) this.scrollSpeed, (byte) 0, (byte) 12);
          this.spawnShot(this.world.sprites[index].x - 40 + this.scrollSpeed, this.world.sprites[index].y - 16, 48, (short) 71, (byte) this.scrollSpeed, (byte) 0, (byte) 12);
        }
        if (this.world.sprites[index].blinkTimer > 30) {
          if (this.world.sprites[index].blinkTimer % 20 == 0) {
            this.spawnShot(Math.min(this.scrollX + 176 - 16, this.world.sprites[this.world.playerIndex].x + 20 * this.scrollSpeed), this.world.sprites[this.world.playerIndex].y, this.world.sprites[this.world.playerIndex].yOffset, (short) 74,
                (byte) 0, (byte) 0, (byte) 0);
          }
          if (this.world.sprites[index].blinkTimer <= 65 && this.world.sprites[index].blinkTimer >= 40 && this.world.sprites[index].blinkTimer % 5 == 0) {
            // Falling type 71 shots land further behind the boss as the cycle goes on: 48 pixels
            // at blinkTimer 65, 128 at 40. They start high and fall 12 per frame.
            this.spawnShot(this.world.sprites[index].x - ((80 - this.world.sprites[index].blinkTimer) / 5 << 4), this.world.sprites[index].y + 16, this.world.sprites[index].y + 15 - this.scrollY, (short) 71,
                (byte) this.scrollSpeed, (byte) 0, (byte) -12);
          }
          // The same stream from the upper side, three frames later (blinkTimer 62, 57 and so on
          // down to 37).
          if (this.world.sprites[index].blinkTimer + 3 <= 65 && this.world.sprites[index].blinkTimer + 3 >= 40 && (this.world.sprites[index].blinkTimer + 3) % 5 == 0) {
            this.spawnShot(this.world.sprites[index].x - ((80 - (this.world.sprites[index].blinkTimer + 3)) / 5 << 4), this.world.sprites[index].y - 16, this.world.sprites[index].y - 17 - this.scrollY, (short) 71,
                (byte) this.scrollSpeed, (byte) 0, (byte) -12);
          }
        } else if (this.world.sprites[index].blinkTimer == 30) {
          this.setActorState(index, (byte) 2);
        } else if (this.world.sprites[index].blinkTimer == 27) {
          this.spawnShot(this.world.sprites[index].x - 10, this.world.sprites[index].y + 16, 40, (short) 72, (byte) this.scrollSpeed, (byte) 0, (byte) 0);
          this.spawnShot(this.world.sprites[index].x - 48, this.world.sprites[index].y - 16, 40, (short) 72, (byte) this.scrollSpeed, (byte) 0, (byte) 0);
        } else if (this.world.sprites[index].blinkTimer == 3) {
          this.setActorState(index, (byte) 1);
        }
      }
    }
  }

  // Shots live in the 20 slots after the effect slots; nothing is spawned when all are busy
  public void spawnShot(int x, int y, int yOffset, short type, byte dx, byte dy, byte dz) {
    // Takes the first slot whose state is 0 or below, in slot order.
    int slot = this.world.actorCount + 20;
    while (this.world.sprites[slot].state > 0) {
      slot++;
      if (slot == this.world.actorCount + 20 + 20) {
        return;
      }
    }
    this.world.sprites[slot].setType(type);
    this.world.sprites[slot].x = x;
    this.world.sprites[slot].y = y;
    this.world.sprites[slot].yOffset = yOffset;
    // dx, dy and dz become the per-frame velocity in velocityX, velocityY and velocityZ, read by
    // updateProjectiles.
    this.world.sprites[slot].velocityX = dx;
    this.world.sprites[slot].velocityY = dy;
    this.world.sprites[slot].velocityZ = dz;
    // State 2 also selects action 2, since a shot slot is never the player's index.
    this.setActorState(slot, (byte) 2);
  }

  // Effects live in the 20 slots right after the level's actors
  public void spawnEffect(int x, int y, int yOffset) {
    // Takes the first free effect slot; state 1 starts its action 1 animation.
    int slot = this.world.actorCount;
    while (this.world.sprites[slot].state > 0) {
      slot++;
      if (slot == this.world.actorCount + 20) {
        return;
      }
    }
    this.world.sprites[slot].x = x;
    this.world.sprites[slot].y = y;
    this.world.sprites[slot].yOffset = yOffset;
    this.setActorState(slot, (byte) 1);
  }

  /**
   * Speed in pixels per frame for each known shot type; any other type gives 0.
   */
  public byte getShotSpeed(short type) {
    int size = 0;
    switch (type) {
      case 60:
        size = 12;
        break;
      case 61:
        size = 16;
        break;
      case 63:
        size = 12;
        break;
      case 70:
        size = 8;
        break;
      case 71:
        size = 8;
        break;
      case 72:
        size = 8;
        break;
      case 73:
        size = 8;
        break;
      default:
        break;
    }
    return (byte) size;
  }

  // Checks the tiles along one side of the box: 0 top, 1 right, 2 bottom, 3 left
  public int checkTileCollision(int[] box, int side) {
    if (box == null) {
      return 0;
    }
    int startCol = 0;
    int startRow = 0;
    int endCol = 1;
    int endRow = 1;
    byte hit = 0;
    if (side == 0) {
      // Counts the tile columns the box spans from its first one. Example: 16-pixel tiles, x 20,
      // width 24: 20 + 24 - 16 + 15 = 43, shifted by 4 gives 2 columns.
      endCol = box[0] + box[2] - (box[0] >> this.zoomShift << this.zoomShift) + this.world.tileW - 1 >> this.zoomShift;
    } else if (side == 1) {
      endCol = box[0] + box[2] - (box[0] >> this.zoomShift << this.zoomShift) + this.world.tileW - 1 >> this.zoomShift;
      endRow = box[1] + box[3] - (box[1] >> this.zoomShiftY << this.zoomShiftY) + this.world.tileH - 1 >> this.zoomShiftY;
      // The right side tests only the last spanned column; the bottom tests only the last row, the
      // top only the first row and the left only the first column.
      startCol = endCol - 1;
    } else if (side == 2) {
      endCol = box[0] + box[2] - (box[0] >> this.zoomShift << this.zoomShift) + this.world.tileW - 1 >> this.zoomShift;
      endRow = box[1] + box[3] - (box[1] >> this.zoomShiftY << this.zoomShiftY) + this.world.tileH - 1 >> this.zoomShiftY;
      startRow = endRow - 1;
    } else if (side == 3) {
      endRow = box[1] + box[3] - (box[1] >> this.zoomShiftY << this.zoomShiftY) + this.world.tileH - 1 >> this.zoomShiftY;
    }
    for (int col = startCol; col < endCol; col++) {
      for (int row = startRow; row < endRow; row++) {
        int tileCol = (box[0] >> this.zoomShift) + col;
        int tileRow = (box[1] >> this.zoomShiftY) + row;
        if (this.world.getCollision(tileCol, tileRow) == 1) {
          hit |= 1;
        }
      }
    }
    return hit;
  }

  /**
   * Boxes are x, y, width, height; they overlap when the centre distance on each axis is less than
   * half the summed sizes. Example: [0,0,10,10] and [10,0,10,10] are 10 apart against 10, so
   * touching edges give 0.
   */
  public byte overlaps(int[] first, int[] second) {
    if (first != null && second != null) {
      if (Math.abs(first[0] + (first[2] >> 1) - second[0] - (second[2] >> 1)) < first[2] + second[2] >> 1
          && Math.abs(first[1] + (first[3] >> 1) - second[1] - (second[3] >> 1)) < first[3] + second[3] >> 1) {
        return 1;
      }
      return 0;
    }
    return 0;
  }

  /**
   * Moves the visible range forward to cover scrollX - 64 through scrollX + 240, then rebuilds the
   * draw list. The forward scans give a correct range only when actors are stored in increasing x.
   */
  public void updateVisibleRange() {
    // The left scan stops at actorCount at the latest, skipping the player's index.
    while (this.world.sprites[this.firstVisible].x < this.scrollX - 64) {
      this.firstVisible++;
      if (this.firstVisible == this.world.playerIndex) {
        this.firstVisible++;
      }
      if (this.firstVisible == this.world.actorCount) {
        break;
      }
    }
    // The right scan stops on the first actor past the margin, which stays inside the inclusive
    // range, and never goes beyond actorCount - 1.
    while (this.world.sprites[this.lastVisible].x <= this.scrollX + 176 + 64) {
      this.lastVisible++;
      if (this.lastVisible == this.world.playerIndex) {
        this.lastVisible++;
      }
      if (this.lastVisible == this.world.actorCount) {
        this.lastVisible--;
        break;
      }
    }
    this.visibleCount = 0;
    // The player is always listed first, live or not.
    this.visibleIndices[this.visibleCount] = this.world.playerIndex;
    this.visibleCount++;
    for (int index = this.firstVisible; index <= this.lastVisible; index++) {
      if (this.world.sprites[index].state > 0) {
        this.visibleIndices[this.visibleCount] = index;
        this.visibleCount++;
      }
    }
    for (int slot = this.world.actorCount; slot < this.world.actorCount + 20 + 20; slot++) {
      if (this.world.sprites[slot].state > 0) {
        this.visibleIndices[this.visibleCount] = slot;
        this.visibleCount++;
      }
    }
  }

  // Orders the visible actors for drawing by depth, then height above ground
  public void sortVisible() {
    for (int first = 0; first < this.visibleCount - 1; first++) {
      for (int second = first + 1; second < this.visibleCount; second++) {
        int swap = 0;
        int halfFirst = this.world.sprites[this.visibleIndices[first]].getBoxHeight() >> 1;
        int halfSecond = this.world.sprites[this.visibleIndices[second]].getBoxHeight() >> 1;
        // An actor whose box lies wholly below another on screen is moved later, so it is drawn in
        // front.
        if (this.world.sprites[this.visibleIndices[first]].y - halfFirst > this.world.sprites[this.visibleIndices[second]].y + halfSecond) {
          swap = 1;
        } else if (this.world.sprites[this.visibleIndices[first]].y + halfFirst > this.world.sprites[this.visibleIndices[second]].y - halfSecond) {
          if (this.world.sprites[this.visibleIndices[first]].yOffset > this.world.sprites[this.visibleIndices[second]].yOffset) {
            swap = 1;
          } else if (this.world.sprites[this.visibleIndices[first]].yOffset == this.world.sprites[this.visibleIndices[second]].yOffset) {
            if (this.world.sprites[this.visibleIndices[second]].layer == 0) {
              swap = 1;
            } else if (this.world.sprites[this.visibleIndices[first]].layer != 0 && this.world.sprites[this.visibleIndices[first]].x < this.world.sprites[this.visibleIndices[second]].x) {
              swap = 1;
            }
          }
        }
        if (swap != 0) {
          int temp = this.visibleIndices[first];
          this.visibleIndices[first] = this.visibleIndices[second];
          this.visibleIndices[second] = temp;
        }
      }
    }
  }
}
