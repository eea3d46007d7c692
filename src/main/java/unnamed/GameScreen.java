/*
 * Runs the game's one screen object: the constructor builds a SpriteManager world and registers it
 * with cooldown, timed-event, chart and tile managers and the timer queue as listeners, and start
 * either creates that object or attaches it to a new display. Input handlers do not switch scenes
 * directly; visit and onAction set requestedScene, popRequested or the show flags, and tick acts
 * on them in the next frame. tick saves a snapshot before passing a requested scene to
 * SpriteCommands.setScene, and loadScene resets the world and managers, builds the stage and, for
 * scene 1, the menus. Menus, the bottom bar and dialogs are ItemLists pushed onto and popped off
 * the screen stack. pause and resume change the paused flag under lock, and saveState and
 * restoreState copy the score, screen index, persistent values and counters in and out of static
 * snapshot fields.
 */
package unnamed;

import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * One instance is kept in the static instance field, and static methods such as onAnimationEnd
 * read instance.world, so start must have run before they are called.
 */
public final class GameScreen extends GameLoop implements TileVisitor, ActionListener {
   /**
    * createOptionEntries runs first so soundEntry and aboutEntry exist before any options menu
    * appends them. world and spriteManager refer to the same SpriteManager. TimerQueue.getInstance
    * is first called with the world and this screen, and the later no-argument call fetches the
    * queue for the listener list.
    */
   private GameScreen(Display display) {
      super(display);
      this.createOptionEntries();
      // The static soundMode is read from Platform each time an instance is built, replacing its
      // Units.DEFAULT_MODE initializer.
      soundMode = Platform.getSound();
      this.world = new SpriteManager(FULL_SIDE, SHORT_SIDE);
      this.spriteManager = this.world;
      this.listeners.addElement(this.world);
      this.levelBuilder = new LevelBuilder(this, this.world);
      TimerQueue.getInstance(this.world, this);
      this.listeners.addElement(new CooldownManager(this, this.spriteManager));
      this.listeners.addElement(new TimedEventHandler(this, this.spriteManager));
      this.listeners.addElement(new ChartScheduler(this, this.spriteManager));
      this.listeners.addElement(new TileManager(this, this.spriteManager));
      this.listeners.addElement(TimerQueue.getInstance());
      new Scheduler(this, this.world);
   }

   public static final GameScreen getInstance() {
      return instance;
   }

   /**
    * Later calls keep all game state and only rebind the existing instance to the given display
    * through setCanvas.
    */
   public static void start(Display display) {
      if(instance == null) {
         instance = new GameScreen(display);
      } else {
         instance.setCanvas(display);
      }

   }

   /**
    * Starts a new game by zeroing the score, the screen index and counters 0 to 8. loadScene calls
    * it when building scene 1.
    */
   public final void onStart() {
      SpriteCommands.setScore(0);
      screenIndex = 0;
      this.resumeSaved = false;
      GameData.counters[0] = 0;
      GameData.counters[1] = 0;
      GameData.counters[2] = 0;
      GameData.counters[3] = 0;
      GameData.counters[4] = 0;
      GameData.counters[5] = 0;
      GameData.counters[6] = 0;
      GameData.counters[7] = 0;
      GameData.counters[8] = 0;
   }

   /**
    * The stop is requested before the save, and a failed save is only printed, so quitting still
    * goes ahead.
    */
   public final void quitGame() {
      this.requestStop();

      try {
         Platform.save();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Hiding the display pauses the game, and the matching onShow resumes it.
    */
   protected final void onHide() {
      this.pause();
   }

   /**
    * skipShow starts true, so the first onShow only clears it; every later show resumes.
    */
   protected final void onShow() {
      if(!this.skipShow) {
         this.resume();
      } else {
         this.skipShow = false;
      }

   }

   public final void pause() {
      synchronized(this.lock) {
         this.paused = true;
         this.clearFlags();
      }

   }

   /**
    * The flag changes happen under lock, and notifyAll wakes threads waiting on it while paused.
    * openBottomBar opens the bottom bar if a playable scene is loaded.
    */
   public final void resume() {
      synchronized(this.lock) {
         this.markFrameStart();
         this.openBottomBar();
         this.clearFlags();
         this.paused = false;
         this.resumed = true;
         this.lock.notifyAll();
      }

   }

   /**
    * This goes through onAction with barButton, so the same check applies as for a key press:
    * sceneMode must be 1 or more and no scene load may be in progress.
    */
   public final void openBottomBar() {
      this.onAction(this.barButton, null);
   }

   /**
    * Called when a sprite's play-once animation ends: the sprite is removed when its type and the
    * finished animation are one of the pairs below. Each pair is checked on its own, so several
    * can match and each makes the same call.
    */
   public static final void onAnimationEnd(int animation, Level level) {
      SpriteManager manager = instance.world;
      // currentSprite and currentSlot both end up at the sprite's index in the manager, and that
      // index is what scheduleRemoval receives.
      GameData.currentSprite = manager.indexOf(level);
      GameData.currentSlot = GameData.currentSprite;
      if(level.containsType((short)11) && animation == 22) {
         SpriteCommands.scheduleRemoval(manager, GameData.currentSlot, true);
      }

      if(level.containsType((short)22) && animation == 19) {
         SpriteCommands.scheduleRemoval(manager, GameData.currentSlot, true);
      }

      if(level.containsType((short)23) && animation == 1) {
         SpriteCommands.scheduleRemoval(manager, GameData.currentSlot, true);
      }

      if(level.containsType((short)34) && animation == 1) {
         SpriteCommands.scheduleRemoval(manager, GameData.currentSlot, true);
      }

   }

   public static final void restoreSelection(int key, Level level) {
      SpriteManager manager = instance.world;
      int previousIndex = GameData.currentSlot;
      GameData.currentSlot = manager.indexOf(level);
      GameData.currentSlot = previousIndex;
   }

   /**
    * Points currentSlot at index only while the sprite is fetched, then restores currentSlot,
    * currentSprite and currentGroup, so callers see the selection unchanged.
    */
   public final void drawLayer(int layer, int index) {
      int previousSlot = GameData.currentSlot;
      int previousSprite = GameData.currentSprite;
      ObjectGroup previousGroup = GameData.currentGroup;
      GameData.currentSlot = index;
      this.world.getSprite(index);
      GameData.currentSlot = previousSlot;
      GameData.currentSprite = previousSprite;
      GameData.currentGroup = previousGroup;
   }

   /**
    * Does nothing until loadScene has created sceneScreen and graphics.
    */
   public final void flushScreen() {
      if(null != this.sceneScreen) {
         this.sceneScreen.refresh();
         this.sceneScreen.paint(graphics);
         this.display.flushGraphics();
      }

   }

   public final void loadScene(int scene, int unused) {
      // graphics is fetched on the first load only and reused after.
      if(!this.graphicsReady) {
         this.graphicsReady = true;
         graphics = this.display.getOrientedGraphics();
      }

      // transitioning stays true until the end of this method, and while it is set onAction will
      // not open the bottom bar.
      transitioning = true;
      this.tickCount = 0;
      this.world.clearDirty();
      this.world.reset();
      TimerQueue.getInstance().clear();
      Resources.resetSprites();
      if(ChartScheduler.getInstance() != null) {
         ChartScheduler.getInstance().reset();
      }

      if(CooldownManager.getInstance() != null) {
         CooldownManager.getInstance().resetAll();
      }

      if(TileManager.getInstance() != null) {
         TileManager.getInstance().reset();
      }

      // The view returns to the origin with no focus target, and the unit and turn counts go to
      // zero, so the new stage starts from a blank world.
      this.world.setScrollX(0);
      this.world.setScrollY(0);
      this.world.setFocus(null, false);
      Units.unitCount = 0;
      Units.turnCount = 0;
      // Entries queued for the timer queue that tick has not yet inserted are dropped, so they do
      // not carry over into the new scene.
      this.pendingEntries.removeAllElements();
      this.clearScreens();
      // Pending repaints are served and the collector is run with a short pause before the new
      // stage is built, and the same is done again after building.
      this.display.serviceRepaints();
      System.gc();

      try {
         Thread.sleep(80L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      // For scene 1 and above the overlay and bottom bar are rebuilt and the cached menus dropped,
      // and the overlay is pushed first so it lies under every later screen. Scene 0 skips this.
      if(scene >= 1) {
         this.createSceneOverlay();
         this.createBottomBar();
         this.clearMenus();
         this.pushScreen(this.sceneOverlay);
      }

      // A new SceneScreen is made on each load. It is pushed while a stage builds and popped near
      // the end.
      this.sceneScreen = new SceneScreen(0, 0, FULL_SIDE, SHORT_SIDE, 0, 100, 1, Resources.strings[34], true, instance, BitmapFont.presets[0]);
      // Scene 1 starts a new game, so score and counters are reset before its stage is built.
      if(scene == 1) {
         this.onStart();
      }

      if(scene == 3) {
         this.pushScreen(this.sceneScreen);
         LevelBuilder.buildStageThree();
      } else if(scene == 2) {
         this.pushScreen(this.sceneScreen);
         LevelBuilder.buildStageTwo();
      } else if(scene == 1) {
         this.pushScreen(this.sceneScreen);
         LevelBuilder.buildStageOne();
      } else if(scene == 0) {
         this.pushScreen(this.sceneScreen);
         LevelBuilder.buildStageFour();
      } else {
         // Any number other than 0 to 3 pops the top screen and asks for scene 1. requestScene
         // always accepts scene 1, so this replaces any pending request, and tick loads it in a
         // later frame.
         this.popScreen();
         this.requestScene(1, true);
      }

      System.gc();

      try {
         Thread.sleep(80L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      if(this.sceneScreen != null) {
         this.popScreen();
      }

      // Scene 1 is the main menu: the menus are built anew after clearMenus and the main one shown.
      if(scene == 1) {
         this.buildMenus();
         this.pushScreen(this.mainMenu);
      }

      // Clearing transitioning lets the bottom bar open again, and the scene clock restarts from
      // now with gameTime at zero.
      transitioning = false;
      sceneStartTime = System.currentTimeMillis();
      this.gameTime = 0;
   }

   /**
    * Called once per frame. It first flushes pending tile changes, updates the view and applies
    * and removes dirty sprites. After that it acts on the flags that input handlers set: a scene
    * request, queued timer entries, the highscore and story screens, and a pop request.
    */
   protected final void tick() {
      TileManager tileManager = TileManager.getInstance();
      if(tileManager != null) {
         tileManager.flushPending();
      }

      spriteManager.updateView();
      // sceneMode is copied before the scene request is handled, so the highscore and story checks
      // below use the value from the start of this tick.
      int mode = this.sceneMode;
      this.world.processDirty();
      this.world.flushRemovals();
      GameData.currentGroup = null;
      // The points are read before the scene request is handled and are later passed to
      // insertScore.
      int points = this.getScorePoints();
      // A request is used only once: the field returns to -1 before the switch. The current state
      // is saved first so that the load entry can restore it later.
      if(this.requestedScene != -1) {
         int scene = this.requestedScene;
         this.requestedScene = -1;
         saveState();
         SpriteCommands.setScene(scene);
      }

      // Entries gathered in pendingEntries since the last tick are inserted into the timer queue
      // here, and the stack is then emptied.
      for(int i = 0; i < this.pendingEntries.size(); ++i) {
         TimerQueue.getInstance().insert((RegionEntry)this.pendingEntries.elementAt(i));
      }

      this.pendingEntries.removeAllElements();
      // The highscore and story flags are cleared even when mode is 1, so a request made while
      // mode is 1 is dropped rather than kept for later.
      if(this.showHighscore) {
         if(mode != 1) {
            if(highscoreScreen == null) {
               createHighscoreScreen();
            }

            this.pushScreen(highscoreScreen);
            highscoreScreen.insertScore(points);
         }

         this.showHighscore = false;
      }

      if(this.showStory) {
         if(mode != 1) {
            if(storyScreen == null) {
               createStoryScreen();
            }

            this.pushScreen(storyScreen);
         }

         this.showStory = false;
      }

      // If the bottom bar is on top after the pop, it is closed too. For example, cancel on a help
      // dialog opened from the bar pops the dialog and then the bar, which returns straight to
      // play.
      if(this.popRequested) {
         this.popScreen();
         if(this.getCurrentScreen() == this.bottomBar) {
            this.popScreen();
         }

         this.display.serviceRepaints();

         try {
            Thread.sleep(10L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         this.popRequested = false;
      }

   }

   protected final boolean runFrame() {
      return super.runFrame();
   }

   public final void paint(OrientedGraphics graphics) {
      this.world.render(graphics, this.backgroundColor);
      // while the bottom bar is open, black bands cover the top and bottom of the view
      if(this.bottomBar != null && this.getCurrentScreen() == this.bottomBar) {
         int color = graphics.getColor();
         graphics.setColor(0);
         // Each band is OVERLAY_HEIGHT (38) pixels tall. The second band starts at SHORT_SIDE -
         // 38, so its lower edge meets the bottom of the view. The previous colour is restored
         // afterwards so later drawing is unaffected.
         graphics.fillRotatedRect(offsetX, offsetY, FULL_SIDE, OVERLAY_HEIGHT);
         graphics.fillRotatedRect(offsetX, offsetY + SHORT_SIDE - OVERLAY_HEIGHT, FULL_SIDE, OVERLAY_HEIGHT);
         graphics.setColor(color);
      }

   }

   /**
    * Copies the screen index, score, persistent values and counters into the static saved fields
    * and then stores the persistent values through GameData. The copies need persistentValues to
    * fit savedProgress (length 1) and counters to fit savedCounters (length 9); otherwise
    * arraycopy throws IndexOutOfBoundsException.
    */
   private static final void saveState() {
      savedIndex = screenIndex;
      savedScore = score;
      System.arraycopy(GameData.persistentValues, 0, savedProgress, 0, GameData.persistentValues.length);
      System.arraycopy(GameData.counters, 0, savedCounters, 0, GameData.counters.length);
      GameData.savePersistent();
   }

   /**
    * Puts the snapshot back in memory only, with nothing written to storage. The score goes back
    * through setScore and is not assigned directly.
    */
   private static final void restoreState() {
      screenIndex = savedIndex;
      setScore(savedScore);
      System.arraycopy(savedProgress, 0, GameData.persistentValues, 0, GameData.persistentValues.length);
      System.arraycopy(savedCounters, 0, GameData.counters, 0, GameData.counters.length);
   }

   /**
    * A request is accepted only when none is pending, except that scene 1 always replaces a
    * pending one. For example, with scene 2 pending, requestScene(3) is ignored but
    * requestScene(1) takes over.
    */
   public final void requestScene(int scene, boolean force) {
      if(this.requestedScene == -1 || 1 == scene) {
         this.requestedScene = scene;
      }

   }

   public final void requestScene(int scene) {
      this.requestScene(scene, false);
   }

   /**
    * createMainMenu reads optionsMenu, storyScreen and instructionsScreen, so it must stay after
    * the calls that build them.
    */
   private final void buildMenus() {
      createStoryScreen();
      createInstructionsScreen();
      createHighscoreScreen();
      createOptionsMenu();
      createMainMenu();
   }

   /**
    * Drops the cached screens so that buildMenus or the lazy creators make new ones. mainMenu is
    * not cleared here; createMainMenu replaces it.
    */
   private final void clearMenus() {
      storyScreen = null;
      instructionsScreen = null;
      highscoreScreen = null;
      optionsMenu = null;
      dialogMenu = null;
   }

   private final void createHighscoreScreen() {
      highscoreScreen = new HighscoreScreen(0, 0, FULL_SIDE, SHORT_SIDE, getInstance(), BitmapFont.presets[0]);
   }

   /**
    * The story screen gets true as its last argument and the instructions screen gets false.
    * createMainMenu uses isFinished on both screens to decide whether their entries appear.
    */
   private final void createStoryScreen() {
      String[] storyLines = new String[]{"Love is in the air", "", "Help cupid hit the hearts", " and bring the two lovers ", "together", "", "Created by studio.example"};
      this.storyScreen = new TextScreen(0, 0, FULL_SIDE, SHORT_SIDE, storyLines, instance, BitmapFont.presets[0], true);
   }

   private final void createInstructionsScreen() {
      String[] instructionLines = new String[]{"No instructions, the game is easy..."};
      this.instructionsScreen = new TextScreen(0, 0, FULL_SIDE, SHORT_SIDE, instructionLines, instance, BitmapFont.presets[0], false);
   }

   /**
    * The dialog list is built once and reused, with its old text cleared. dialogText keeps the
    * shown string, and onAction compares it by reference with the same Resources.strings entries
    * to tell which dialog a button came from.
    */
   private final void showDialog(String dialogText) {
      if(this.dialogMenu == null) {
         this.dialogMenu = new ItemList(0, 0, FULL_SIDE, SHORT_SIDE, ItemList.ALIGN_CENTER, ItemList.MODE_STACKED, 7, instance, BitmapFont.presets[0], null);
         this.dialogMenu.setPrimaryButton(this.cancelButton);
         this.dialogMenu.setSecondaryButton(this.quitButton);
         this.dialogMenu.setListener(this);
      } else {
         this.dialogMenu.clear();
      }

      this.dialogMenu.append(new MenuEntry(dialogText, ItemList.ALIGN_CENTER, false, BitmapFont.presets[0]));
      this.dialogText = dialogText;
   }

   /**
    * Holds the sound and about entries made in the constructor, with back on the primary key and
    * action on the secondary key.
    */
   private final void createOptionsMenu() {
      this.optionsMenu = new ItemList(0, 0, FULL_SIDE, SHORT_SIDE, ItemList.ALIGN_CENTER, ItemList.MODE_STACKED, 6, instance, BitmapFont.presets[0], null);
      this.optionsMenu.append(this.soundEntry);
      this.optionsMenu.append(this.aboutEntry);
      this.optionsMenu.setPrimaryButton(this.backButton);
      this.optionsMenu.setSecondaryButton(this.actionButton);
      this.optionsMenu.setListener(this);
   }

   /**
    * Start is always listed. Options appears only if the options menu has items, scores only when
    * Units.showScores is set, story and instructions only while their screens are not finished,
    * and the extra entry only when extraEnabled is set. storyScreen, instructionsScreen and
    * optionsMenu must already exist.
    */
   private final void createMainMenu() {
      this.mainMenu = new ItemList(0, 0, FULL_SIDE, SHORT_SIDE, ItemList.ALIGN_CENTER, ItemList.MODE_STACKED, 6, instance, BitmapFont.presets[0], null);
      this.mainMenu.setPrimaryButton(this.helpButton);
      this.mainMenu.setSecondaryButton(this.selectButton);
      this.startEntry = addOption(this.mainMenu, Resources.strings[37], ItemList.ALIGN_CENTER, true);
      if(this.optionsMenu.getItemCount() > 0) {
         this.optionsEntry = addOption(this.mainMenu, Resources.strings[38], ItemList.ALIGN_CENTER, true);
      }

      if(Units.showScores) {
         this.scoresEntry = addOption(this.mainMenu, Resources.strings[30], ItemList.ALIGN_CENTER, true);
      }

      if(!this.storyScreen.isFinished()) {
         this.storyEntry = addOption(this.mainMenu, Resources.strings[39], ItemList.ALIGN_CENTER, true);
      }

      if(!this.instructionsScreen.isFinished()) {
         this.instructionsEntry = addOption(this.mainMenu, Resources.strings[40], ItemList.ALIGN_CENTER, true);
      }

      if(this.extraEnabled) {
         this.extraEntry = addOption(this.mainMenu, Resources.strings[42], ItemList.ALIGN_CENTER, true);
      }

      this.mainMenu.setListener(this);
   }

   /**
    * The bar is 172 pixels tall and anchored to the bottom edge, so its top is at SHORT_SIDE -
    * 172. Its four entries are created without the highlight font.
    */
   private final void createBottomBar() {
      int height = 172;
      this.bottomBar = new ItemList(0, SHORT_SIDE - height, FULL_SIDE, height, ItemList.ALIGN_RIGHT, ItemList.MODE_SINGLE, 5, this, BitmapFont.presets[0], null);
      boolean highlighted = false;
      this.resumeEntry = addOption(this.bottomBar, Resources.strings[43], ItemList.ALIGN_CENTER, highlighted);
      this.loadEntry = addOption(this.bottomBar, Resources.strings[44], ItemList.ALIGN_CENTER, highlighted);
      this.restartEntry = addOption(this.bottomBar, Resources.strings[45], ItemList.ALIGN_CENTER, highlighted);
      this.helpEntry = addOption(this.bottomBar, Resources.strings[57], ItemList.ALIGN_CENTER, highlighted);
      this.bottomBar.setListener(this);
   }

   /**
    * The overlay is disabled and not focusable; it only places barButton on both soft keys so that
    * either key can open the bottom bar.
    */
   private final void createSceneOverlay() {
      this.sceneOverlay = new ItemList(0, 0, FULL_SIDE, SHORT_SIDE, ItemList.ALIGN_RIGHT, ItemList.MODE_SINGLE, 0, instance, BitmapFont.presets[0], null);
      this.sceneOverlay.setPrimaryButton(this.barButton);
      this.sceneOverlay.setSecondaryButton(this.barButton);
      this.sceneOverlay.setEnabled(false);
      this.sceneOverlay.setFocusable(false);
      this.sceneOverlay.setListener(this);
   }

   /**
    * A highlighted entry gets BitmapFont.presets[1] as its second font, and any other entry gets
    * null. Each entry has this screen set as its owner before it is appended.
    */
   private final MenuEntry addOption(ItemList list, String text, int align, boolean highlighted) {
      MenuEntry entry;
      if(!highlighted) {
         entry = new MenuEntry(text, align, BitmapFont.presets[0], null);
      } else {
         entry = new MenuEntry(text, align, BitmapFont.presets[0], BitmapFont.presets[1]);
      }

      entry.setOwner(this);
      list.append(entry);
      return entry;
   }

   /**
    * These two entries are made once, not on each menu build, so the same objects are appended to
    * every new options menu.
    */
   private final void createOptionEntries() {
      this.aboutEntry = new MenuEntry(Resources.strings[82], ItemList.ALIGN_CENTER, BitmapFont.presets[0], BitmapFont.presets[1]);
      this.aboutEntry.setOwner(this);
      this.soundEntry = new MenuEntry(Resources.strings[83], ItemList.ALIGN_CENTER, BitmapFont.presets[0], BitmapFont.presets[1]);
      this.soundEntry.setOwner(this);
   }

   /**
    * Most entries react only to the fire bit, the event onAction fires for the selected item. Help
    * and about react to any event.
    */
   public final void visit(MenuEntry entry, int event) {
      if(entry == this.startEntry && event == GameCanvas.FIRE_PRESSED) {
         this.requestScene(2, true);
      } else if(entry == this.optionsEntry && event == GameCanvas.FIRE_PRESSED) {
         this.pushScreen(this.optionsMenu);
      } else if(entry == this.storyEntry && event == GameCanvas.FIRE_PRESSED) {
         this.storyScreen.reset();
         this.pushScreen(this.storyScreen);
      } else if(entry == this.instructionsEntry && event == GameCanvas.FIRE_PRESSED) {
         this.instructionsScreen.reset();
         this.pushScreen(this.instructionsScreen);
      } else if(entry == this.scoresEntry && event == GameCanvas.FIRE_PRESSED) {
         this.pushScreen(highscoreScreen);
      } else if(entry == this.extraEntry && event == GameCanvas.FIRE_PRESSED) {
         ;
      } else if(entry == this.resumeEntry && event == GameCanvas.FIRE_PRESSED) {
         this.popRequested = true;
      } else if(entry == this.restartEntry && event == GameCanvas.FIRE_PRESSED) {
         this.requestScene(1, true);
      } else if(entry == this.loadEntry && event == GameCanvas.FIRE_PRESSED) {
         this.resumeSaved = true;
         // The current scene is requested again and the snapshot from the last scene change is put
         // back at once, before tick loads the scene.
         this.requestScene(sceneMode, true);
         restoreState();
      } else if(entry == this.helpEntry) {
         this.showDialog(Resources.strings[35]);
         this.pushScreen(this.dialogMenu);
      } else if(entry == this.aboutEntry) {
         this.showDialog(Resources.strings[82]);
         this.pushScreen(this.dialogMenu);
      } else if(entry == this.soundEntry && event == GameCanvas.FIRE_PRESSED) {
         // Sound modes 1 and 2 swap on the platform; any other value leaves the platform setting
         // as it is. toggleMode then flips the static soundMode the same way.
         if(soundMode == 1) {
            Platform.setSound(2);
         } else if(soundMode == 2) {
            Platform.setSound(1);
         }

         this.popScreen();
         this.toggleMode();
      }

   }

   /**
    * Select and action send a fire event to the selected entry of the current list, which leads to
    * visit. The other buttons are told apart by the button and, for back and quit, by the dialog
    * text shown. On the about dialog, back pops at once and quit clears persistent data and
    * returns to scene 1. On the help dialog, quit stops the game. Otherwise back and cancel leave
    * the pop to tick and save.
    */
   public final void onAction(Button button, Object data) {
      if(button == this.helpButton) {
         this.showDialog(Resources.strings[35]);
         this.pushScreen(this.dialogMenu);
      } else if(button != this.selectButton && button != this.actionButton) {
         if(button == this.backButton && this.dialogText == Resources.strings[82]) {
            this.popScreen();
         } else if(button == this.quitButton && this.dialogText == Resources.strings[82]) {
            GameData.clearPersistent();
            instance.requestScene(1, true);
         } else if(button == this.quitButton && this.dialogText == Resources.strings[35]) {
            this.requestStop();
         } else if(button != this.backButton && button != this.cancelButton) {
            if(button == this.barButton) {
               if(sceneMode >= 1 && !transitioning) {
                  this.pushScreen(this.bottomBar);
               }
            } else if(button == this.quitButton) {
               this.requestStop();
            }
         } else {
            // The pop is left to tick, which also closes a bottom bar lying under the closed
            // screen.
            this.popRequested = true;

            try {
               Platform.save();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      } else {
         // The current screen must be an ItemList here. If nothing is selected, nothing happens.
         ItemList list = (ItemList)this.getCurrentScreen();
         MenuEntry selected = list.getSelectedItem();
         if(selected != null) {
            selected.fire(GameCanvas.FIRE_PRESSED);
         }
      }

   }

   public final String passThrough(String token) {
      return token;
   }

   private final String rejectToken(String token) {
      throw new IllegalArgumentException("Error: The specified token is invalid");
   }

   /**
    * Flips soundMode between 1 and 2, lays out the viewport again for the display's current size,
    * drops cached sprites and returns to scene 1, so everything is rebuilt for the new mode.
    */
   public void toggleMode() {
      if(soundMode == 1) {
         soundMode = 2;
      } else if(soundMode == 2) {
         soundMode = 1;
      }

      this.layoutViewport(this.display.getWidth(), this.display.getHeight());
      Resources.resetSprites();
      instance.requestScene(1, true);
   }

   private boolean graphicsReady = false;
   /**
    * Holds RegionEntry objects until tick moves them into the timer queue. loadScene empties it.
    */
   public Stack pendingEntries = new Stack();
   public SceneScreen sceneScreen;
   public SpriteManager world;
   SpriteManager spriteManager;
   public LevelBuilder levelBuilder;
   public static GameScreen instance;
   /**
    * Starts at -1 before any scene. onAction opens the bottom bar only when this is 1 or more, and
    * tick skips the highscore and story screens when it is 1.
    */
   public int sceneMode = -1;
   /**
    * -1 means no scene request is pending, and tick resets it to -1 when it takes a request.
    */
   private int requestedScene = -1;
   public int spareIndex = 0;
   public int spareCount = 0;
   /**
    * 16777215 is 0xFFFFFF, white, which paint passes to world.render as the background.
    */
   public int backgroundColor = 16777215;
   boolean popRequested = false;
   public static final int OVERLAY_HEIGHT = 38;
   private MenuEntry extraEntry;
   private boolean extraEnabled = false;
   private boolean skipShow = true;
   public boolean showHighscore = false;
   public boolean showStory = false;
   public boolean resumeSaved = false;
   private TextScreen storyScreen;
   private TextScreen instructionsScreen;
   private ItemList mainMenu;
   private HighscoreScreen highscoreScreen;
   private ItemList optionsMenu;
   private ItemList bottomBar;
   private ItemList sceneOverlay;
   private ItemList dialogMenu;
   private String dialogText;
   private Button barButton = new Button(Resources.strings[56], 8, 1);
   private Button helpButton = new Button(Resources.strings[57], 7, 1);
   private Button selectButton = new Button(Resources.strings[58], 8, 1);
   private Button backButton = new Button(Resources.strings[16], 2, 1);
   private Button actionButton = new Button(Resources.strings[59], 8, 1);
   private Button quitButton = new Button(Resources.strings[47], 8, 1);
   private Button cancelButton = new Button(Resources.strings[48], 2, 1);
   private MenuEntry startEntry;
   private MenuEntry optionsEntry;
   private MenuEntry scoresEntry;
   private MenuEntry storyEntry;
   private MenuEntry instructionsEntry;
   private MenuEntry resumeEntry;
   private MenuEntry restartEntry;
   private MenuEntry loadEntry;
   private MenuEntry helpEntry;
   private MenuEntry aboutEntry;
   private MenuEntry soundEntry;
   public static int offsetX;
   public static int offsetY;
   public static int rotatedX;
   public static int rotatedY;
   public int worldWidth;
   public int worldHeight;
   public static int soundMode = Units.DEFAULT_MODE;
   private static int screenIndex = 0;
   private long sceneStartTime;
   private boolean resumed = false;
   public boolean pendingFlag = false;
   public static int overlayX = 24;
   public static int overlayY = 0;
   public static int spareX;
   public static int spareY;
   private static int savedIndex = 0;
   private static int savedScore = 0;
   /**
    * Static, and set only while loadScene runs. onAction checks it before opening the bottom bar.
    */
   private static boolean transitioning = false;
   /**
    * Snapshot buffers filled by saveState and read by restoreState. Their lengths, 1 and 9, limit
    * how many values can be snapshotted.
    */
   private static int[] savedProgress = new int[1];
   private static int[] savedCounters = new int[9];
}
