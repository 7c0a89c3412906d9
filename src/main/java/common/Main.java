/*
 * Runs the game as a MIDlet: startApp creates the canvas, the GameScreen and a worker thread. The
 * thread's run loads the game, repeats canvas refresh and game update until isActive turns false,
 * then clears the display and shuts down. The static fields let other classes reach the running
 * instance, canvas and game; getResourceAsStream needs the constructor to have set self first.
 */
package common;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.KeyState;
import unnamed.PointerState;

public final class Main extends MIDlet implements Runnable {
   public static volatile boolean isActive;
   public static volatile boolean isPaused = false;
   public static boolean isHidden = false;
   public static Main self = null;
   public static GameScreen currentGame = null;
   public static Thread libThread = null;
   public String contentNameStr = null;
   public static GameCanvas libCanvas = null;
   public static long oldTime;

   public Main() {
      self = this;
   }

   public static final InputStream getResourceAsStream(String name) {
      return self.getClass().getResourceAsStream(name);
   }

   public static final void closeGame() {
      if (currentGame != null) {
         currentGame.release();
      }

      System.gc();
      self.notifyDestroyed();
   }

   public static void init() {
      try {
         currentGame.load();
      } catch (Exception e) {
         e.printStackTrace();
         // a game that did not load is not run
         isActive = false;
      }

   }

   protected final void startApp() {
      this.start();
   }

   public final void start() {
      // Only the first start builds objects and a thread; a later startApp after pauseApp just
      // shows the canvas again.
      if (!isActive) {
         libCanvas = new GameCanvas();
         currentGame = new GameScreen();
         libThread = new Thread(this);
         // set before the thread tests it
         isActive = true;
         libThread.start();
         Display.getDisplay(self).setCurrent(libCanvas);
      }

      if (isPaused) {
         Display.getDisplay(self).setCurrent(libCanvas);
         isPaused = false;
      }

   }

   protected final void pauseApp() {
      this.pause();
      isPaused = true;
   }

   public final void pause() {
      // Only a game in state 4 is moved to state 6, and held keys and the pointer are cleared so
      // input from before the pause does not carry over.
      if (currentGame.state == 4) {
         currentGame.setState(6);
         KeyState.clearKeys();
         PointerState.pressed = false;
      }

      GameScreen.soundManager.stop();
   }

   protected static void forceExit() {
      isActive = false;

      try {
         self.notifyDestroyed();
         self.notifyDestroyed();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   protected final void destroyApp(boolean unconditional) {
      isActive = false;
      this.notifyDestroyed();
   }

   public final void run() {
      init();
      oldTime = System.currentTimeMillis();

      // While paused the loop keeps spinning but skips refresh and update; isActive turning false,
      // through destroyApp, forceExit or a failed load, ends it.
      while(isActive) {
         if (!isPaused) {
            libCanvas.refresh();
            currentGame.update();
            Thread.yield();
         }

         oldTime = System.currentTimeMillis();
      }

      Display.getDisplay(this).setCurrent((Displayable)null);
      closeGame();
      libThread = null;
      System.gc();
      this.notifyDestroyed();
   }
}
