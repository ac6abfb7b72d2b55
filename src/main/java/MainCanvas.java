/*
 * Singleton full-screen canvas that runs the game loop, tracks held keys and handles payment
 * results. run() repeats while running: each visible frame repaints, then, unless paused, wraps
 * frameCount within 0..31, swaps in any scene queued by setScreen (dispose old, enter new) and
 * calls update(). It then sleeps to fill a 40 ms frame. Key events set and clear bits in the
 * static keyState through mapKey and keyToMask, and scenes poll those bits with isKeyDown and
 * consumeKey. hideNotify pauses the loop, and any key press resumes it. pay() is the SmsPay
 * callback and routes a result by the shop's selected action.
 */
import com.PayCanvas;
import com.SmsPay;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements SmsPay, Runnable {

   /**
    * Cleared only by exit(); run() then finishes its current frame, leaves the loop and destroys
    * the MIDlet.
    */
   private boolean running = true;
   /**
    * Sum of frame times, counting each frame as at least 40 ms; run() calls System.gc() and resets
    * it once it passes 7000.
    */
   private long frameTimer;
   /**
    * Set by hideNotify and cleared by showNotify; while it is set, run() keeps looping but does no
    * frame work.
    */
   private boolean hidden = false;
   /**
    * Set on hide. While set, paint() draws the fixed pause overlay instead of the scene and run()
    * skips update() until a key is pressed.
    */
   private static boolean paused = false;
   /**
    * Set by exit(); showNotify resumes at once while it is set, and resuming from a key press or
    * pay() clears it.
    */
   public static boolean exiting = false;
   private Scene screen;
   /**
    * Scene queued by setScreen; run() moves it into screen at the start of the next unpaused
    * frame.
    */
   private Scene nextScreen;
   /**
    * When true, run() never sleeps, so frames run as fast as they finish.
    */
   private boolean fastMode = false;
   /**
    * Bitmask of held keys, one bit per mask returned by keyToMask; written from key events and the
    * loop, and read by scenes.
    */
   public static int keyState;
   /**
    * Counts unpaused frames and wraps from 31 back to 0.
    */
   public static byte frameCount;
   public boolean animating = false;
   /**
    * Transition state: [0] cell size, [1] row count, [2] direction, [3] pattern, [4] progress.
    */
   private int[] animParams = new int[5];
   private static MainCanvas instance;
   public PayCanvas payCanvas;
   /**
    * Whether paint() draws the hint banner across the top; each key press recomputes it.
    */
   private static boolean showHint = false;

   // 构造函数，负责初始化 MainCanvas 对象
   private MainCanvas() {
   // When ShopCanvas.canSendSms() is true, running is already false when the constructor finishes,
   // so a later run() skips its loop and goes straight to destroying the MIDlet.
   if( ShopCanvas.canSendSms()){
   exit();
   }

      this.setFullScreenMode(true);
      ShopCanvas.loadConfig();
      this.screen = StageScreen.getInstance();
      // enter() runs on the first scene here, and run() does the same for each later scene before
      // its first update().
      this.screen.enter();
      // Passes this canvas as the SmsPay listener, so purchase results come back through
      // pay(status).
      this.payCanvas = new PayCanvas(Midlet.midletInstance, this, "YOUR_GAME_ID", ShopCanvas.channelId, "01", "YOUR_APP_NAME", 320, 240, false, false);
   }

   /**
    * The first call builds the canvas, which also loads the shop config and enters the first
    * scene.
    */
   public static MainCanvas getInstance() {
   if (instance == null) {
   instance = new MainCanvas();
   }

   return instance;
   }

   public final void setFastMode(boolean fast) {
      this.fastMode = fast;
   }

   /**
    * Clears held keys so no key stays latched while hidden, and pauses so the game waits for a key
    * on return.
    */
   protected final void hideNotify() {
      ComboMeter.stop();
      keyState = 0;
      paused = true;
      this.hidden = true;
   }

   /**
    * Resumes immediately only when exiting is set or the current GameView screenId is 107;
    * otherwise the loop stays paused until a key is pressed.
    */
   public final void showNotify() {
   ComboMeter.stop();
   keyState = 0;
   if(exiting==true){
   paused = false;
   ComboMeter.play(ComboMeter.track);
   }
   if(GameView.getInstance().screenId==107){
   paused = false;
   ComboMeter.play(ComboMeter.track);
   }
      this.hidden = false;
   }

   public final void openUrl(String url) {
      try {
         // platformRequest returns true when the MIDlet must quit before the request can be
         // served, so the loop is stopped; a thrown exception is ignored and the game keeps
         // running.
         if(Midlet.midletInstance.platformRequest(url)) {
            this.exit();
         }
      } catch (Exception e) {
         return;
      }

   }

   public final void exit() {
   exiting = true;
      this.running = false;
   }

   /**
    * Cells are 40 px, so 239 / 40 + 1 = 6 rows cover the 240 px height and the 8 columns in
    * paint() cover 320 px. Progress steps by 2 per paint and the effect stops after the paint at
    * 40, that is after 21 paints.
    */
   public final void startAnimation(int direction) {
      this.animParams[0] = 40;
      this.animParams[1] = 239 / this.animParams[0] + 1;
      this.animParams[2] = direction;
      this.animParams[3] = ImageLoader.randomRange(0, 7);
      this.animParams[4] = 0;
      this.animating = true;
   }

   /**
    * Listed raw codes (soft keys, digits, star, pound and the letter codes) pass through unchanged
    * so keyToMask can match them directly; every other code is turned into a game action such as
    * UP or FIRE.
    */
   private int mapKey(int key) {
      if(key != -6 && key != -7 && key != 109 && key != 116 && key != 102 && key != 103 && key != 104 && key != 98 && key != 110 && key != 117 && key != 106 && key != 114 && key != 121 && key != 118 && key != Canvas.KEY_NUM1 && key != Canvas.KEY_POUND && key != Canvas.KEY_NUM2 && key != Canvas.KEY_NUM3 && key != Canvas.KEY_NUM4 && key != Canvas.KEY_NUM5 && key != Canvas.KEY_NUM6 && key != Canvas.KEY_NUM7 && key != Canvas.KEY_NUM8 && key != Canvas.KEY_NUM9 && key != 58 && key != 59 && key != Canvas.KEY_STAR && key != Canvas.KEY_NUM0) {
         return this.getGameAction(key);
      } else {
         return key;
      }
   }

   /**
    * The switch is deferred: run() swaps screens at the start of its next unpaused frame, so a
    * scene is never replaced during its own update() call.
    */
   public final void setScreen(Scene s) {
      this.nextScreen = s;
   }

   /**
    * Resetting frameTimer delays the loop's own periodic gc by another 7000 ms of frames.
    */
   public final void collectGarbage() {
      System.gc();
      this.frameTimer = 0L;
   }

   /**
    * Maps a raw code or game action to a bit in keyState; digit keys, their letter aliases and
    * game actions share bits, for example UP, KEY_NUM2 and 116 all give 8.
    */
   private static int keyToMask(int key) {
      switch(key) {
      case -7:
         return 256;
      case -6:
         return 128;
      case Canvas.UP:
      case Canvas.KEY_NUM2:
      case 116:
         return 8;
      case Canvas.LEFT:
      case Canvas.KEY_NUM4:
      case 102:
         return 2;
      case Canvas.RIGHT:
      case Canvas.KEY_NUM6:
      case 104:
         return 1;
      case Canvas.DOWN:
      case Canvas.KEY_NUM8:
      case 98:
         return 4;
      case Canvas.FIRE:
      case Canvas.KEY_NUM5:
      case 103:
         return 16;
      case Canvas.KEY_POUND:
      case 106:
         return 8192;
      case Canvas.KEY_STAR:
      case 117:
         return 16384;
      case Canvas.KEY_NUM0:
      case 109:
         return 32;
      case Canvas.KEY_NUM1:
      case 114:
         return 1024;
      case Canvas.KEY_NUM3:
      case 121:
         return 2048;
      case Canvas.KEY_NUM7:
      case 118:
         return 4096;
      case Canvas.KEY_NUM9:
      case 110:
         return 64;
      default:
         if(Math.abs(key) == Math.abs(-6)) {
            return 128;
         } else {
            if(Math.abs(key) == Math.abs(-7)) {
               return 256;
            }

            return 0;
         }
      }
   }

   public final void keyPressed(int keyCode) {
    // Only a press of code 9312 shows the hint; any other press hides it again.
    showHint = keyCode==9312; 
      // Shares the class lock with the static synchronized consumeKey, so a press cannot be lost
      // between its test and its clear.
      synchronized (MainCanvas.class) { keyState |= keyToMask(this.mapKey(keyCode)); }
   }

   public final void keyReleased(int keyCode) {
      synchronized (MainCanvas.class) { keyState &= ~keyToMask(this.mapKey(keyCode)); }
   }

   /**
    * Unsynchronized read; a key seen here stays set until released or consumed.
    */
   public static boolean isKeyDown(int mask) {
      return (keyState & mask) != 0;
   }

   /**
    * Clearing the bit makes one press count once even while the key is held. When GameScene is in
    * state 2, it also flags GameView for a redraw.
    */
   public static synchronized boolean consumeKey(int mask) {
      if(isKeyDown(mask)) {
         keyState &= ~mask;
         if(GameScene.getInstance().sceneState == 2) {
            GameView.getInstance().needRedraw = true;
         }

         return true;
      } else {
         return false;
      }
   }

   public final void run() {
      while(this.running) {
         if(!this.hidden) {
            long startTime = System.currentTimeMillis();
            ComboMeter.update();
            // Painting runs before update(), so each frame shows the state left by the previous
            // update.
            this.repaint();
            this.serviceRepaints();
            if(!paused) {
               ++frameCount;
               frameCount = frameCount>31?0:frameCount;
               // The old scene is disposed before the new one enters, so both never hold their
               // resources at the same time.
               if(this.nextScreen != null) {
                  if(this.screen != null) {
                     this.screen.dispose();
                     this.screen = null;
                  }

                  this.screen = this.nextScreen;
                  this.nextScreen = null;
                  this.screen.enter();
                  this.nextScreen = null;
               }

               this.screen.update();
            } else {
               // Any held key resumes the game, and keyState is cleared so that key does not also
               // act in the scene.
               if(keyState != 0) {
                  keyState = 0;
            paused = false;
            exiting = false;
            ComboMeter.play(ComboMeter.track);
               }
            }

            long elapsedTime = System.currentTimeMillis() - startTime;
            // At 40 ms per frame, 175 frames reach exactly 7000, so gc runs on the 176th frame,
            // about every 7 seconds.
            this.frameTimer += elapsedTime > 40L?elapsedTime:40L;
            if(this.frameTimer > 7000L) {
               System.gc();
               this.frameTimer = 0L;
            }

            // Frames shorter than 40 ms sleep the rest, capping the loop near 25 frames per
            // second.
            if(!this.fastMode && elapsedTime < 40L) {
               try {
                  Thread.sleep(40L - elapsedTime);
               } catch (final InterruptedException e) {
               }
            }
         }
      }

      // Runs only after the loop ends, which needs exit() or a construction with sending allowed.
      Midlet.midletInstance.destroyApp(true);
      Midlet.midletInstance = null;
   }

   /**
    * Draws the scene plus the optional transition when unpaused, otherwise a fixed 320x240
    * overlay; the hint banner is drawn last, on top of either.
    */
   protected final void paint(Graphics g) {
      g.setFont(FontSize.font);
      if(!paused) {
         this.screen.paint(g);
         if(this.animating) {
            // Transition effect: a grid of 40px squares that grow or shrink in one of 8 patterns
            g.setColor(0);
            int size = 0;

            int next;
            // Walks 8 columns (i) by animParams[1] rows (j), drawing one black square per cell.
            for(int i = 0; i < 8; ++i) {
               for(int j = 0; j < this.animParams[1]; ++j) {
                  // Direction -1 starts each cell at 0 and grows it; direction 1 starts at the
                  // full 40 and shrinks it.
                  switch(this.animParams[2]) {
                  case -1:
                     size = 0;
                     break;
                  case 1:
                     size = this.animParams[0];
                  }

                  // The pattern picks each cell's delay from its row, column or diagonal. For
                  // direction -1, pattern 0, progress 10 and row 3, size = 0 + (3 - 10) * -1 = 7,
                  // clamped to 0..40.
                  switch(this.animParams[3]) {
                  case 0:
                     next = size + (j - this.animParams[4]) * this.animParams[2];
                     size = next < 0?0:(next > this.animParams[0]?this.animParams[0]:next);
                     break;
                  case 1:
                     next = size + (this.animParams[1] - j - this.animParams[4]) * this.animParams[2];
                     size = next < 0?0:(next > this.animParams[0]?this.animParams[0]:next);
                     break;
                  case 2:
                     next = size + (i - this.animParams[4]) * this.animParams[2];
                     size = next < 0?0:(next > this.animParams[0]?this.animParams[0]:next);
                     break;
                  case 3:
                     next = size + (8 - i - this.animParams[4]) * this.animParams[2];
                     size = next < 0?0:(next > this.animParams[0]?this.animParams[0]:next);
                     break;
                  case 4:
                     next = size + ((i + j >> 1) - this.animParams[4]) * this.animParams[2];
                     size = next < 0?0:(next > this.animParams[0]?this.animParams[0]:next);
                     break;
                  case 5:
                     next = size + ((8 - i + j >> 1) - this.animParams[4]) * this.animParams[2];
                     size = next < 0?0:(next > this.animParams[0]?this.animParams[0]:next);
                     break;
                  case 6:
                     next = size + ((i + this.animParams[1] - j >> 1) - this.animParams[4]) * this.animParams[2];
                     size = next < 0?0:(next > this.animParams[0]?this.animParams[0]:next);
                     break;
                  case 7:
                     next = size + ((8 - i + this.animParams[1] - j >> 1) - this.animParams[4]) * this.animParams[2];
                     size = next < 0?0:(next > this.animParams[0]?this.animParams[0]:next);
                  }

                  // The square is centred in its cell; a 7 px square sits (40 - 7) >> 1 = 16 px in
                  // from the cell's corner.
                  g.fillRect(this.animParams[0] * i + (this.animParams[0] - size >> 1), this.animParams[0] * j + (this.animParams[0] - size >> 1), size, size);
               }
            }

            this.animParams[4] += 2;
            if(this.animParams[4] > 40) {
               this.animating = false;
            }
         }
      } else {
         // Pause overlay: black screen, a small filled box and two centred labels; the scene is
         // not drawn.
         g.setFont(FontSize.font);
         Renderer.fillColorRect(g, 0, 0, 0, 320, 240);
         Renderer.fillColorRect(g, 2111039, 132, 95, 58, 30);
         Hud.getInstance();
         Renderer.drawText(g, "\u6682\u505c", 160, 120, Graphics.BOTTOM | Graphics.HCENTER, 11458768);
         g.drawString("-\u6309\u4efb\u610f\u952e\u8fd4\u56de\u6e38\u620f-", 160, 230, Graphics.BOTTOM | Graphics.HCENTER);
      }

       // Covers the top 25 px with black before the hint text, so it stays readable over any
       // scene.
       if(showHint) {          
          g.setColor(0);
          g.fillRect(0, 0, 320, 25);
          Renderer.drawText(g, "\u8bf7\u53cc\u51fb\u5de6\u4e0b\u89d2\u6309\u952e\u5207\u6362\u81f3\u6570\u5b57\u952e\u76d8", 160, 0, Graphics.TOP | Graphics.HCENTER, 16777215);
      }

   }

   /**
    * Status 1 confirms the shop action and returns without touching pause or exit state; any other
    * status unpauses GameScene and then completes the selected action directly.
    */
   public final void pay(int status) {
      String text = "";
      System.out.println(text += status);
      if(status == 1) {
         ShopCanvas.getInstance().confirmAction();
         return;
      }
         GameScene.paused = false;
          // In shop mode 0 the shop goes back to state 0 and playback resumes; this return skips
          // the reset of exiting at the end.
          if(ShopCanvas.getInstance().mode==0) {
         ShopCanvas.getInstance().changeState(0);
         ComboMeter.play(ComboMeter.track);
         return;
          }
      // Dispatches on the shop action at the selected index: 0 returns the scene to state 1 and
      // hides its message, 8 restarts the battle, 6 and 7 move scene and flow states, and 2
      // depends on pendingOption. Any other value changes nothing here.
      switch (ShopCanvas.actionList[ShopCanvas.selectedIndex]) {
      case 0:
      {
         GameScene gameScene0 = GameScene.getInstance();
         gameScene0.setSceneState(1);
          GameScene.messageVisible = false;  
         break;
      }
      case 8:
      {
         FlowController flowControllerInstance2 = FlowController.getInstance();
         flowControllerInstance2.restartBattle();
         break;
      }

      case 6:
      {
         FlowController flowControllerInstance = FlowController.getInstance();
         flowControllerInstance.setState((byte)2);
         GameScene gameScene = GameScene.getInstance();
         gameScene.setSceneState(3);
         break;
      }
      case 7:
      {
         GameScene gameScene1 = GameScene.getInstance();
         gameScene1.setSceneState(1);
         ShopCanvas.getInstance().changeState(0);
         ComboMeter.play(ComboMeter.track);
         break;
      }
      case 2:
      {
         int newOption = ShopCanvas.getInstance().pendingOption;

         // Option 1 moves the scene to state 5 and sets GameView's pending action by slotChoice (1
         // or 2 give 1, 3 gives 0); option 2 sets flow state 2, scene state 3 and sub-state 7.
         // Playback resumes for any option.
         switch(newOption) {
            case 1:
               GameScene.getInstance().setSceneState(5);
               switch(GameView.getInstance().slotChoice) {
                  case 1:
                  case 2:
                     GameView.getInstance().setPendingAction(1);
                     break;
                  case 3:
                     GameView.getInstance().setPendingAction(0);
               }
               break;
            case 2:
               FlowController flowController = FlowController.getInstance();
               flowController.setState((byte)2);
               GameScene gameScene = GameScene.getInstance();
               gameScene.setSceneState(3);
               FlowController stepController = FlowController.getInstance();
               stepController.changeSubState(7);
         }

         ComboMeter.play(ComboMeter.track);
      }
      }

         // Reached on every path except status 1 and shop mode 0.
         exiting = false;
   }
}
