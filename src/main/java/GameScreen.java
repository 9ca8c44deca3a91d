/*
 * Coordinates game start-up and the move between menus and the race screen. At start,
 * handleCommand(1) loads resources and blocks on lock until handleEvent, reached through posted
 * events, has run the intro splashes; then the first menu opens. Menu events pick a level and a
 * screen state. They pass through startLevel, which releases the old level's resources, selects
 * the map and queues the resources for that state. openScene then initializes or lays out the
 * single RaceSession and shows it. buildMenu and paintMenu adjust and draw menus by menu id and
 * read the same static save and progress state.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Drives loading, the intro splashes, menus and the switch to the game field (RaceSession).
 * lock, sceneSelStatus and loadProgress form a handshake between handleCommand(1) and handleEvent.
 * mode is 1 while loading, 2 on a menu and 3 on the game field.
 */
public final class GameScreen
 {
   /**
    * Each construction replaces the shared instance reference with the new object.
    */
   public GameScreen()
   {
     instance = this;
   }

   /**
    * Loads resource 34 and reads its text 1 as a language code. "es" in any letter case picks
    * langBase -28 and langOffset -5; anything else picks 24 and 0. langBase is then loaded, and
    * langOffset becomes the id used for the menu row metrics, the menu 0 sprite and the last intro
    * splash.
    */
   private void loadLanguage()
   {
     SpriteRenderer.load(34);
     lang = SpriteRenderer.getText(1);
     if (lang.toLowerCase().equals("es"))
     {
       langBase = -28;
       langOffset = -5;
     }
     else
     {
       langBase = 24;
       langOffset = 0;
     }
     SpriteRenderer.load(langBase);
   }

   /**
    * Command 1 runs start-up, 2 clears the current screen, 3 brings it back and 4 saves. A clear
    * during loading (mode 1) only sets pendingBack. That makes command 3 do nothing and makes
    * openScene post event 8 instead of showing the race.
    */
   public final void handleCommand(int cmd)
   {
     switch (cmd)
     {
       case 4:
         RaceSession.saveGame();
         break;
       case 1:
         pageMode = 0;
         // Event 3 makes handleEvent load the language and resources and start the intro while
         // this method goes on loading.
         GameMidlet.postEvent(3, this);
         SpriteRenderer.load(25);
         // loadProgress is set and sceneSelStatus tested under one lock. So either handleEvent's
         // case 4/5 sees loadProgress 4 and starts the intro at loadSeq 0, or this code sees 5 or
         // more and posts event 6 to step past the first, untimed splash.
         synchronized (lock)
         {
           loadProgress = 4;
           if (sceneSelStatus >= 5)
             GameMidlet.postEvent(6, this);
         }
         SpriteRenderer.load(26);
         Menu.listener = this;
         RaceSession.loadGame();
         RaceSession.subMode = 0;
         RaceSession.loadGame();
         setupKeys();
         // wait until the intro sequence driven by handleEvent has started
         synchronized (lock)
         {
           while (sceneSelStatus <= 4)
           {
             try { lock.wait(); } catch (InterruptedException ex) { }
           }
         }
         synchronized (lock)
         {
           // loadProgress 5 is set and sceneSelStatus tested under one lock, so either case 6 has
           // already set 7 or it will see loadProgress 5 and notify. Menu 39 opens only after the
           // intro has finished.
           loadProgress = 5;
           while (sceneSelStatus < 7)
           {
             try { lock.wait(); } catch (InterruptedException ex) { }
           }
           gotoScreen(null);
           SpriteRenderer.unload(25);
           setupKeys();
         }
         break;
       case 2:
         if (mode == 1)
         {
           pendingBack = true;
           return;
         }
         pendingBack = false;
         // On the race screen backScreen stays null, so command 3 rebuilds through event 8 instead
         // of restoring a page.
         if (mode == 3)
           backScreen = null;
         else
           backScreen = GameMidlet.getScreen();
         GameMidlet.setScreen(null, false);
         break;
       case 3:
         if (pendingBack)
           return;
         if (mode == 3)
         {
           GameMidlet.postEvent(8, this);
           return;
         }
         // A screen that is already set is left in place, and backScreen is kept for later.
         if (GameMidlet.getScreen() != null) break;
         gotoScreen(backScreen);
         backScreen = null;
         break;
     }
   }

   /**
    * menu comes from a Menu source or from a MenuItem's menu, and stays null otherwise. Several
    * cases fall through on purpose: 2/3 into 4/5 into 6, and 24 into 20 into 21 into 9/12.
    */
   public final void handleEvent(int type, Object src)
   {
     Menu menu = null;
     if ((src instanceof Menu))
       menu = (Menu)src;
     else if ((src instanceof MenuItem))
       menu = ((MenuItem)src).menu;
     switch (type)
     {
       case 2:
       case 3:
         GameMidlet.setScreen(SplashScreen.create(-1), true);
         SpriteRenderer.setPageMode(pageMode);
         loadLanguage();
         SpriteRenderer.unload(35);
         SpriteRenderer.load(35);
         SpriteRenderer.unload(36);
         SpriteRenderer.load(36);
         // The results screen stays as shown: laying it out again would pay its prize again.
         if ((gameField != null) && (RaceSession.screenState != 5))
           RaceSession.needsRelayout = true;
         // Once start-up has reached loadProgress 5, events 2 and 3 only reload these resources
         // and go to menu 43 instead of replaying the intro.
         if (loadProgress == 5)
         {
           GameMidlet.setScreen(Menu.create(43), true);
           return;
         }
         synchronized (lock)
         {
           sceneSelStatus = 3;
           lock.notify();
         }
       case 4:
       case 5:
         synchronized (lock)
         {
           sceneSelStatus = 5;
           lock.notify();
           // loadSeq 0 starts the intro at the image splash. With -1, an untimed splash is shown
           // first and stays until handleCommand(1) posts event 6.
           if (loadProgress == 4)
             loadSeq = 0;
           else
             loadSeq = -1;
         }
       case 6:
         // next step of the intro sequence; each splash posts event 6 when done
         if (loadSeq < 2)
         {
           sceneSelStatus = 6;
           loadSeq += 1;
           // Values by loadSeq: step 0 is text -1 with 16777215 and no timer, step 1 is image 88
           // with duration 3000, and step 2 is text langOffset with duration 4000. The event 6
           // after step 2 ends the intro.
           int[] vals = { -1, 88, langOffset };
           int[] cols = { 16777215, 0, 0 };
           int[] dels = { 0, 3000, 4000 };
           SplashScreen ans = null;
           if (loadSeq == 1)
             ans = SplashScreen.createImage(vals[loadSeq], cols[loadSeq]);
           else
             ans = SplashScreen.createText(vals[loadSeq], cols[loadSeq]);
           if (loadSeq > 0)
           {
             ans.nextEvent = 6;
             ans.setDuration(dels[loadSeq]);
           }
           GameMidlet.setScreen(ans, true);
           return;
         }
         // The intro is over, so the current splash must not post event 6 again.
         if ((GameMidlet.getScreen() instanceof SplashScreen))
           ((SplashScreen)GameMidlet.getScreen()).nextEvent = -1;
         // Notifies only when handleCommand(1) is already waiting at loadProgress 5; otherwise it
         // sees 7 when it gets there.
         synchronized (lock)
         {
           sceneSelStatus = 7;
           if (loadProgress == 5)
             lock.notify();
         }
         break;
       case 7:
         GameMidlet.quit();
         break;
       case 8:
         // Leaves the race or an interrupted load: back to loading mode, level resources unloaded
         // and the base ones reloaded, then menu 39 with mode 2.
         mode = 1;
         GameMidlet.setScreen(SplashScreen.create(-1), true);
         sendLevelKeys();
         setupKeys();
         gotoScreen(null);
         break;
       case 11:
         GameMidlet.setScreen(SplashScreen.create(-1), true);
         // Discards the save: session and saved parts cleared, all three saved states set to 0 and
         // hasSave cleared, then menu 43.
         RaceSession.resetSession();
         RaceSession.clearSavedParts();
         RaceSession.recordStoreExists("G", true);
         hasSave = false;
         RaceSession.screenState = 0;
         RaceSession.previousState = 0;
         RaceSession.pendingState = 0;
         GameMidlet.setScreen(Menu.create(43), true);
         break;
       case 13:
       case 26:
         GameMidlet.setScreen(SplashScreen.create(-1), true);
         int sc = 0;
         // Event 13 opens menu 48 and event 26 opens menu 49.
         if (type == 13)
           sc = 48;
         else
           sc = 49;
         GameMidlet.setScreen(Menu.create(sc), true);
         break;
       case 15:
       case 16:
       {
         // Saved states 1, 2, 3, 7 and 8 need level resources reloaded through startLevel, and so
         // does a first load, which creates the game field; others only reopen the scene.
         boolean full = (gameField == null) || (RaceSession.pendingState == 1) || (RaceSession.previousState == 1) || (RaceSession.previousState == 7) || (RaceSession.pendingState == 7) || (RaceSession.previousState == 2) || (RaceSession.pendingState == 2) || (RaceSession.previousState == 3) || (RaceSession.pendingState == 3) || (RaceSession.previousState == 8) || (RaceSession.pendingState == 8);
         mode = 1;
         GameMidlet.setScreen(SplashScreen.create(-1), true);
         if (full)
           sendLevelKeys();
         // screenState must take pendingState before startLevel, because its selectLevel and
         // queueKeys branch on it.
         RaceSession.screenState = RaceSession.pendingState;
         if (full)
           startLevel(GameState.trackIndex);
         openScene(GameState.trackIndex);
         break;
       }
       case 17:
       {
         // Item 2 is relabelled with text 34 while sound is on and text 33 while it is off.
         GameState.soundEnabled = (!GameState.soundEnabled);
         if (menu != null)
         {
           MenuItem item = menu.getItem(2);
           item.setText(SpriteRenderer.getText(GameState.soundEnabled ? 34 : 33), item.icon);
         }
         // hasSave is put back after save so toggling sound leaves it as it was.
         boolean was = hasSave;
         RaceSession.saveGame();
         hasSave = was;
         break;
       }
       case 19:
       {
         // Events 19 and 18 both drop the level state and open menu 51, in subMode 1 or 2. Event
         // 18 clears both playerTimes to -1 instead of loading the save.
         RaceSession.loadGame();
         RaceSession.subMode = 1;
         levelInitialized = false;
         RaceSession.needsRelayout = true;
         RaceSession.screenState = 0;
         RaceSession.release();
         GameMidlet.setScreen(Menu.create(51), true);
         break;
       }
       case 18:
       {
         RaceSession.playerTimes[0] = -1;
         RaceSession.playerTimes[1] = -1;
         levelInitialized = false;
         RaceSession.needsRelayout = true;
         RaceSession.screenState = 0;
         RaceSession.release();
         RaceSession.subMode = 2;
         GameMidlet.setScreen(Menu.create(51), true);
         break;
       }
       // With hasSave set and levels still locked, menu 44 is shown; otherwise this falls through to
       // reset (20), reload levels (21) and start (9/12).
       case 24:
         if ((hasSave) && (RaceSession.stage < levelIds.length))
         {
           GameMidlet.setScreen(Menu.create(44), true);
           break;
         }
       case 20:
         // Reset path: the session starts over, the save is written and hasSave is cleared before
         // case 21 reloads it.
         RaceSession.subMode = 0;
         RaceSession.release();
         lastLevel = -1;
         RaceSession.resetSession();
         RaceSession.recordStoreExists("G", true);
         RaceSession.saveGame();
         hasSave = false;
       case 21:
         RaceSession.loadGame();
       case 9:
       case 12:
       {
         // Level choice: 20 and 24 restart at stage with state 3. 9 takes the selected menu row,
         // so it needs a Menu or MenuItem source, with state 3 in subMode 2 and 2 otherwise. 12
         // uses trackIndex and 21 uses stage.
         mode = 1;
         int level = 0;
         if ((type != 20) && (type != 24))
         {
           if ((type != 12) && (type != 21))
           {
             level = menu.selectedIndex;
             if (RaceSession.subMode != 2)
               RaceSession.screenState = 2;
             else
               RaceSession.screenState = 3;
           }
           else
           {
             level = GameState.trackIndex;
             if (type == 21)
               level = RaceSession.stage;
             // For 21, or 12 with state 0, the state follows progress: with 12 levels and stage 12
             // it becomes 7, a stage with messages gives 6, and any other gives 2.
             if ((type == 21) || (RaceSession.screenState == 0))
             {
               RaceSession.subMode = 0;
               levelInitialized = false;
               RaceSession.needsRelayout = true;
               // Tested first so trackMessages is never indexed past the last level.
               if (RaceSession.stage >= levelIds.length)
                 RaceSession.screenState = 7;
               else if (RaceSession.trackMessages[RaceSession.stage].length > 0)
                 RaceSession.screenState = 6;
               else
                 RaceSession.screenState = 2;
             }
           }
         }
         else
         {
           levelInitialized = false;
           RaceSession.screenState = 3;
           level = RaceSession.stage;
         }
         startLevel(level);
         openScene(level);
         break;
       }
       case 22:
         GameMidlet.setScreen(SplashScreen.create(-1), true);
         // Clearing scores leaves hasSave as it was before the save.
         boolean was = hasSave;
         RaceSession.resetScores();
         RaceSession.saveGame();
         hasSave = was;
         GameMidlet.setScreen(Menu.create(43), true);
         break;
       case 23:
         // Event 23 releases the session and returns to menu 41 in subMode 0.
         RaceSession.subMode = 0;
         RaceSession.release();
         GameMidlet.setScreen(Menu.create(41), true);
         break;
       case 27:
       case 30:
         RaceSession.saveGame();
         break;
       case 1:
     }
   }

   /**
    * Adjusts a freshly built menu with id sc. Header and row metrics come first, then item
    * removal, labels and enabled flags for each menu. Finally both soft keys are cleared on every
    * menu except 8.
    */
   public static void buildMenu(Menu menu, int sc)
   {
     if ((sc != 8) && (sc != 3))
       menu.setHeaderVisible(false);
     if (sc == 0)
       menu.setTitle(" ", -1);
     // Row height is metric 1 minus metric 3 of langOffset, plus 4, raised to the header height
     // and never below 0.
     rowHeight = SpriteRenderer.getMetric(langOffset, 1) - SpriteRenderer.getMetric(langOffset, 3) + 4;
     if (menu.getHeaderHeight() > rowHeight)
       rowHeight = menu.getHeaderHeight();
     if (rowHeight < 0)
       rowHeight = 0;
     // Half the extra height, rounded up: rowHeight 20 and header 15 give (20 - 15 + 1) >> 1 = 3.
     menu.setParam(7, rowHeight - menu.getHeaderHeight() + 1 >> 1);
     menu.setParam(11, 4);
     // top is the header height plus parameter 11, and parameter 13 gets the height left below it:
     // header 15 on a screen 128 high gives 128 - 19 = 109.
     int top = 0 + menu.getHeaderHeight() + menu.getParam(11);
     menu.setParam(13, GameState.screenHeight - top);
     menu.setParam(14, 4);
     switch (sc)
     {
       case 2:
         // Items are removed by position according to subMode, and item 0 is dropped when no save
         // exists.
         switch (RaceSession.subMode)
         {
         case 0:
           menu.removeItem(1);
           menu.removeItem(1);
           break;
         case 1:
           menu.removeItem(1);
           break;
         case 2:
           menu.removeItem(2);
           break;
         default:
           break;
         }
         if (!hasSave)
           menu.removeItem(0);
         menu.select(0);
         break;
       case 10:
       {
         // Item 0 is replaced with text 35 formatted with the MIDlet-Version application property.
         String v = GameMidlet.midlet.getAppProperty("MIDlet-Version");
         MenuItem item = new MenuItem(SpriteRenderer.formatText(35, new String[] { v }), -1, menu);
         menu.removeItem(0);
         menu.insertItem(item, 0);
         break;
       }
       case 4:
       {
         // Menu 4 shows text 33 on item 2 while sound is off, drops item 3 and disables item 0
         // when there is no save.
         if (!GameState.soundEnabled)
         {
           MenuItem item = menu.getItem(2);
           item.setText(SpriteRenderer.getText(33), item.icon);
         }
         menu.removeItem(3);
         if (!hasSave)
           menu.getItem(0).enabled = false;
         break;
       }
       case 0:
         // Item 0 stays only while levels remain and some saved state is not 0. moreGamesIndex is
         // then 5, or 4 once item 0 is gone.
         if ((RaceSession.stage < levelIds.length) && ((RaceSession.screenState != 0) || (RaceSession.pendingState != 0) || (RaceSession.previousState != 0)))
         {
           moreGamesIndex = 5;
         }
         else
         {
           menu.removeItem(0);
           moreGamesIndex = 4;
         }
         moreGamesMode = GameMidlet.midlet.getAppProperty("MoreGames_Impl"); // more games
         moreGamesMode = "off";
         if (moreGamesMode.equals("off"))
           menu.removeItem(moreGamesIndex);
         menu.select(0);
         break;
       case 12:
         switch (RaceSession.subMode)
         {
         case 1:
           menu.setTitle(SpriteRenderer.getText(32), -1);
           if (RaceSession.carOwned[3])
             break;
           // Items from stage on are disabled; stage 3 leaves items 0 to 2 selectable.
           for (int i = RaceSession.stage; i < levelIds.length; i++)
             menu.getItem(i).enabled = false;
           break;
         case 2:
           menu.setTitle(SpriteRenderer.getText(31), -1);
           if (RaceSession.carOwned[3])
             break;
           // Item 0 always stays enabled: stage 0 gives firstLocked 1, so only the first level is
           // open.
           int firstLocked = RaceSession.stage > 0 ? RaceSession.stage : 1;
           for (int i = firstLocked; i < levelIds.length; i++)
             menu.getItem(i).enabled = false;
           break;
         default:
           break;
         }
         break;
       case 11:
         moreGamesMode.equals("static");
         menu.removeItem(1);
         break;
       case 13:
       {
         String text = null;

         // Scores of 0 or less show as "-".
         menu.addItem(new MenuItem(SpriteRenderer.getText(38) + ": " + (RaceSession.maxScore > 0 ? new StringBuffer().append("").append(RaceSession.maxScore).toString() : "-"), -1, menu));
         menu.addItem(new MenuItem(SpriteRenderer.getText(39) + ": " + (RaceSession.totalScore > 0 ? new StringBuffer().append("").append(RaceSession.totalScore).toString() : "-"), -1, menu));

         for (int i = 0; i < RaceSession.bestTimes.length; i++) {
           if (RaceSession.bestTimes[i] > 0)
           {
             // splitTime fills timeParts, and each part is padded to two digits, so parts 1, 5 and
             // 30 give 01:05:30.
             RaceSession.splitTime(RaceSession.bestTimes[i]);
             int[] pb = RaceSession.timeParts;
             text = (pb[0] < 10 ? "0" : "") + pb[0] + ":" + (pb[1] < 10 ? "0" : "") + pb[1] + ":" + (pb[2] < 10 ? "0" : "") + pb[2];
           }
           else
           {
             text = "-";
           }
           // Each row holds the 1-based number, the level name from levelIds and, on a second
           // line, the time.
           menu.addItem(new MenuItem(""+(i + 1) + ". " + SpriteRenderer.getText(levelIds[i]) + "\n" + text, -1, menu));
         }
         break;
       }
     }

     if (sc != 8)
     {
       menu.setSoftKey((String)null, 0);
       menu.setSoftKey((String)null, 1);
     }
   }

   /**
    * Sets the clip and draws nothing else until sceneSelStatus reaches 7 and loadProgress 5. After
    * that it draws the menu, a header line and button hints chosen by menu id.
    */
   public static void paintMenu(Graphics g, Menu menu, int sc2)
   {
     int[] keys = { -1, -1 };
     g.setClip(0, 0, 128, 128);
     if ((sceneSelStatus < 7) || (loadProgress < 5))
       return;
     menu.paintBackground();
     menu.paintItems();
     g.setColor(10272511);
     g.drawLine(0, 0 + menu.getHeaderHeight(), 128, 0 + menu.getHeaderHeight());
     if ((menu.menuId == 0) || (menu.menuId == 12) || (menu.menuId == 4) || (menu.menuId == 2) || (menu.menuId == 3))
     {
       // The blink timer restarts at 0 when the selection moves. Otherwise it adds the
       // milliseconds since the last paint, held at 500, and a negative sum is also set to 500.
       if (menuCursorIndex != menu.selectedIndex)
       {
         menuCursorBlinkTime = 0;
         menuCursorIndex = menu.selectedIndex;
       }
       else if (menuCursorBlinkTime < 500)
       {
         menuCursorBlinkTime += (int)(System.currentTimeMillis() - menuCursorLastTime);
         if ((menuCursorBlinkTime > 500) || (menuCursorBlinkTime < 0))
           menuCursorBlinkTime = 500;

       }
       menuCursorLastTime = System.currentTimeMillis();
       // Menu 0 draws sprite 64 of langOffset with buttons 4 and 5. The other menus of this group
       // show button 4 only when the selected item is enabled.
       if (menu.menuId == 0)
       {
         SpriteRenderer.drawSprite(64, 0, langOffset, g);
         keys[0] = 4;
         keys[1] = 5;
       }
       else
       {
         if (menu.getItem(menuCursorIndex).enabled)
           keys[0] = 4;
         else
           keys[0] = -1;
         keys[1] = 6;
       }
     }
     else if ((menu.menuId == 6) || (menu.menuId == 7) || (menu.menuId == 5) || (menu.menuId == 1))
     {
       keys[0] = 8;
       keys[1] = 9;
     }
     else
     {
       if ((menu.menuId == 11) && (moreGamesMode.equals("wap")))
       {
       }
       keys[0] = -1;
       keys[1] = 6;
     }
     g.setClip(0, 0, 128, 128);
     // Buttons are drawn when at least one side is set.
     if ((keys[0] != -1) || (keys[1] != -1))
       RaceSession.drawButtons(g, false, keys[0], keys[1]);
   }

   /**
    * null opens menu 39. Either way mode becomes 2 and any pending back request is dropped.
    */
   private void gotoScreen(Page t)
   {
     if (t == null)
       GameMidlet.setScreen(Menu.create(39), true);
     else
       GameMidlet.setScreen(t, true);
     mode = 2;
     pendingBack = false;
   }

   /**
    * Puts the prepared level on screen. State 1 initializes the level; other states lay out the
    * game field again when needsRelayout is set. A back request raised while loading turns this
    * into event 8, and the race screen is not shown.
    */
   private void openScene(int l)
   {
     if (RaceSession.screenState == 1)
     {
       // In state 1 a level is initialized once, until levelInitialized is cleared again.
       if (!levelInitialized)
       {
         GameState.initLevel(l);
         levelInitialized = true;
       }
     }
     else if (RaceSession.needsRelayout)
     {
       gameField.setupScreen();
     }
     if (pendingBack)
     {
       GameMidlet.postEvent(8, this);
       return;
     }
     // startPhase 4 and frameCounter 0 are set around showing the game field, and mode 3 marks it
     // as current.
     GameState.startPhase = 4;
     GameMidlet.setScreen(gameField, true);
     RaceSession.frameCounter = 0;
     mode = 3;
   }

   /**
    * Loads the resources that menus need, including the langBase chosen by loadLanguage.
    */
   private static void setupKeys()
   {
     SpriteRenderer.load(35);
     SpriteRenderer.load(36);
     SpriteRenderer.load(-31);
     SpriteRenderer.load(29);
     SpriteRenderer.load(langBase);
   }

   /**
    * Unloads every level resource plus 35 and 36 before a new level is loaded.
    */
   private void resetScreen()
   {
     sendLevelKeys();
     SpriteRenderer.unload(35);
     SpriteRenderer.unload(36);
   }

   private static void selectLevel(int l)
   {
     GameState.trackIndex = l;
     // trackIndex is always set, but map and tileset load only in state 1, and only for a new
     // level unless mode is 2.
     if (((lastLevel == l) && (RaceSession.subMode != 2)) || (RaceSession.screenState != 1))
       return;
     GameState.loadMap(levelNumbers[l]);
     // The tileset is chosen by GameState.levelSet, not by l.
     GameState.loadTileset(levelCodes[GameState.levelSet]);
     lastLevel = l;
   }

   /**
    * Queues resources for the screen state about to start. State 1 loads the screenKind entry for
    * themeIndex, each non-negative softKeysB entry and the softKeysA entry for variantIndex.
    * States 2 and 3 add 28 to the default set of 29, -13, -37 and 27, and states 7 and 8 have
    * their own sets.
    */
   private static void queueKeys(int l)
   {
     switch (RaceSession.screenState)
     {
       case 1:
         SpriteRenderer.load(screenKind[GameState.themeIndex]);
         for (int i = 0; i < softKeysB.length; i++)
           if (softKeysB[i] >= 0)
            SpriteRenderer.load(softKeysB[i]);
         SpriteRenderer.load(softKeysA[GameState.variantIndex]);
         if ((l != 3) && (l != 7))
         {
           if (l == 11)
             return;
           if (l < 4)
             return;
           if (l < 8)
             return;
         }
         break;
       case 2:
       case 3:
         SpriteRenderer.load(28);
       default:
         SpriteRenderer.load(29);
         SpriteRenderer.load(-13);
         SpriteRenderer.load(-37);
         SpriteRenderer.load(27);
         break;
       case 8:
         SpriteRenderer.load(29);
         SpriteRenderer.load(-30);
         break;
       case 7:
         SpriteRenderer.load(-36);
         SpriteRenderer.load(29);
         SpriteRenderer.load(-13);
     }
   }

   /**
    * Unloads 37, every menuKeys entry and every level resource listed by SpriteRenderer.
    */
   private static void sendLevelKeys()
   {
     SpriteRenderer.unload(37);
     for (int i = 0; i < menuKeys.length; i++)
      SpriteRenderer.unload(menuKeys[i]);
     for (int i = 0; i < SpriteRenderer.levelResources.length; i++)
      SpriteRenderer.unload(SpriteRenderer.levelResources[i]);
   }

   /**
    * A blank splash is shown first and old resources are released. The loads between beginLoad and
    * endLoad then cover the level map, the state's resources and, outside state 1, resources 35
    * and 37.
    */
   private void startLevel(int l)
   {
     GameMidlet.setScreen(SplashScreen.create(-1), true);
     resetScreen();
     SpriteRenderer.beginLoad();
     // One game field is created on first use and reused afterwards.
     if (gameField == null)
       gameField = new RaceSession();
     selectLevel(l);
     queueKeys(l);
     if ((RaceSession.screenState != 1))
     {
       SpriteRenderer.load(35);
       SpriteRenderer.load(37);
     }
     SpriteRenderer.endLoad();
   }

   public static GameScreen instance;
   /**
    * Map numbers by level index, used by selectLevel.
    */
   private static final int[] levelNumbers = {
      1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
   private static final int[] levelCodes = {
      13, 14, 15, 16, 17, 18, 19, 20, 21 };
   /**
    * -1 means no map is loaded yet, so the first selection in state 1 always loads one.
    */
   private static int lastLevel = -1;
   /**
    * Resources unloaded by sendLevelKeys before each level.
    */
   public static final int[] menuKeys = {
      -29, 27, -37, -12, -32, -11, -21, -22, -23, -35,
      30, 31, 32, 33, -33, -8, -9, -10, -14, -34,
      23, -7, 28, 29, -13, -36, -30, -31, 24 };
   /**
    * Indexed by GameState.variantIndex in state 1.
    */
   private static final short[] softKeysA = {
      -21, -22, -23, -24, -25, -26 };
   private static final short[] softKeysB = {
      -29, -37, -33, -14, -34, 29, 23, -7, -32, -35,
      27, -11 };
   /**
    * Indexed by GameState.themeIndex in state 1.
    */
   private static final short[] screenKind = {
      30, 31, 32, 33 };
   private static int langBase;
   private static int langOffset;
   private String lang;
   private static int moreGamesIndex;
   /**
    * Start-up handshake value: 1 initially, 3 after event 2 or 3, 5 after case 4/5, 6 while
    * splashes run and 7 once the intro is done.
    */
   private static int sceneSelStatus;
   /**
    * Passed to SpriteRenderer.setPageMode; it is -1 until handleCommand(1) sets 0.
    */
   private static int pageMode;
   /**
    * Intro step from -1 to 2, indexing the splash arrays in handleEvent case 6.
    */
   private static int loadSeq;
   /**
    * 1 initially, 4 once handleCommand(1) has loaded resource 25, and 5 while it waits for the
    * intro to end.
    */
   private static int loadProgress;
   private static Object lock;
   private boolean pendingBack;
   private Page backScreen;
   public static RaceSession gameField;
   public int mode = 1;
   public static boolean levelInitialized;
   /**
    * Cleared by resets and event 11, and kept unchanged across the saves in events 17 and 22.
    */
   public static boolean hasSave;
   /**
    * Milliseconds the selected menu row has stayed the same, up to 500.
    */
   public static int menuCursorBlinkTime;
   public static int menuCursorIndex;
   public static long menuCursorLastTime;
   /**
    * Text ids of the level names. Its length, 12, is the level count that stage is compared
    * against.
    */
   public static final short[] levelIds = {
      13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24 };
   /**
    * Recomputed by every buildMenu call.
    */
   public static int rowHeight;
   public static String moreGamesMode;
 
   static
   {
     langOffset = 0;
     langBase = 24;
     levelInitialized = false;
     hasSave = false;
     gameField = null;
     menuCursorBlinkTime = 0;
     menuCursorIndex = 0;
     menuCursorLastTime = 0L;
     moreGamesMode = null;
     moreGamesIndex = 5;
     sceneSelStatus = 1;
     pageMode = -1;
     loadSeq = -1;
     loadProgress = 1;
     lock = new Object();
   }
 }
