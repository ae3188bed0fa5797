/*
 * Runs a small J2ME puzzle game on a Canvas. A thread started by startGame calls updateState and
 * then repaints about every 100 ms, while keyPressed sets static flags that both updateState and
 * paint read. screenState picks the stage: publisher logo (-1), title menu (0), gameplay (1) or a
 * message-send prompt (17); helpOpen and introActive overlay help pages and an opening image. A
 * record store keeps one int, the number of sent messages, in sendCount; it is written back after
 * each successful send or on one exit path. Board logic lives in GameEngine and Level, whose
 * static fields this class reads and sets directly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable so startGame can run the frame loop in run on its own thread; the gameThread
 * field doubles as that loop's stop signal.
 */
public class MousePanicCanvas extends Canvas implements Runnable {

  /** A copy of the MIDlet object which created this canvas object. */
  private final MousePanic2MIDlet midlet;

  /** The thread which runs the game. */
  private volatile Thread gameThread;

  /** Has this object been initialized? */
  private static boolean initialized = false;

  /** 这是当开始游戏时是不是第一次的标示. */
  public static boolean firstFrame = true;

  /** What menu entry is highlighted? */
  private int menuIndex;

  private int menuCount;

  /** How long has the logo been displayed? */
  private int logoTimer;

  /** Menu x coordinate. */
  private static int menuX;

  /** Menu y-coordinate. */
  private static int menuY;

  /** What state is the canvas in? */
  public static int screenState = -1; // -1 = publisher logo, 0 = title,
                            // 1 = game, 17 = send prompt

  public static int startLevel = 1;

  /** What is the current level number. */
  public static int level = startLevel;

  /** Tick interval for countdown timer ticks. */
  private static int tickInterval = 8;

  /** Time left on countdown timer. */
  public static int timeLeft = 0;

  public static int spareCounter = 20;

  /** Frame counter for timer ticks. */
  public static int frameCounter = 0;

  /** Initial value for the hint display timer. */
  public static int initialTime = 35;

  /** 提示内容显示的时间 在此时间内关卡运行是暂停状态不计量时间. */
  public static int hintTimer = initialTime;

  /** 计时器的开关. */
  public static boolean paused = false;

  /** 指示是否需要刷新画面. */
  public static boolean needsReload = true;

  /** 计时器结束后显示Game Over 这里设定一个对应的标示. */
  public static boolean gameOverShown = false;

  /**
   * Created by startGame and cleared by stopGame; updateState and drawFrame call it only in
   * screenState 1.
   */
  public GameEngine game;

  public static long frameStamp = 0;

  public static long lastStamp = 0;

  public static long totalStamp = 0;

  /**
   * Index into Level.cells of the cell under the cursor, computed row-major with 8 cells per row
   * in keyPressed.
   */
  public int cellIndex;

  /**
   * Shared font handle; the drawing helpers reassign it before each text pass and stopGame clears
   * it.
   */
  public static Font font;

  /** 帮助内容是否在显示. */
  private boolean helpOpen = false;

  /** 是不是在显示开始的图片. */
  private boolean introActive = true;

  /**
   * Result of the last billing send, set on the sending thread and reset to false once the new
   * count is stored.
   */
  public static boolean sendSucceeded = false;

  /**
   * Set by restoreState when the stored count is 2 or 3, and cleared when the prompt is left with
   * the right soft key.
   */
  public static boolean sendPromptPending = false;

  private int idleCounter = 0;

  /** 显示帮助时所在的页码. */
  private int helpPage = 1;

  /** 点OK时所跳转到的页码. */
  private int helpNextPage = 2;

  /** 开始图片的记数. */
  private int introTick = 0;

  /**
   * Number of messages recorded as sent: 0 and 1 choose the prompt text, 2 and 3 steer
   * restoreState. It is persisted as a single int in record 1.
   */
  private int sendCount;

  /** 图片1. */
  private Image logoImage;

  /** 图片2. */
  private Image logoImageFaded;

  /** 计费发送对象. */
  BillingClient billing;

  /**
   * Store named /hgff; record 1 holds sendCount as a four-byte big-endian int written by
   * DataOutputStream.
   */
  RecordStore recordStore;

  /**
   * Construct a MousePanicCanvas.
   * 
   * @param midlet
   *          The MIDlet object which created us.
   */
  public MousePanicCanvas(final MousePanic2MIDlet midlet) {
    // With createIfNecessary set to true, the store is created empty on first run; if opening
    // fails, recordStore stays null and the exception in the next block is swallowed.
    try {// 打开或创建计费记录文件。
      recordStore = RecordStore.openRecordStore("/hgff", true);
    } catch (final RecordStoreFullException e) {
      e.printStackTrace();
    } catch (final RecordStoreNotFoundException e) {
      e.printStackTrace();
    } catch (final RecordStoreException e) {
      e.printStackTrace();
    }
    try {// 判断计费记录文件是否已经创建，如果没有则创建，并写入一个参数。
      // A fresh store has no records, so this first addRecord gets ID 1, the ID every later
      // getRecord(1) and setRecord(1) uses. sendCount is still 0 here, so the stored count starts
      // at 0.
      if (recordStore.getNumRecords() == 0) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(outputStream);
        data.writeInt(sendCount);
        final byte[] sendCountData = outputStream.toByteArray();
        recordStore.addRecord(sendCountData, 0, sendCountData.length);
        outputStream.close();
        data.close();
      } else {
        // An existing store already has record 1, so the count is read back instead of written.
        loadSendCount();
      }

    } catch (final Exception e) {

    }

    billing = BillingClient.getInstance();

    // Full screen mode hands the whole display to paint; the drawing code itself assumes a 176x220
    // area.
    setFullScreenMode(true);

    gameThread = null;

    menuIndex = 0;
    menuCount = 3;
    logoTimer = 0;

    game = null;

    this.midlet = midlet;
    // Static flag that gates the menu and game key handling in keyPressed.
    initialized = true;

    try {
      // Both images come from the same file; drawIntro shows the first on its first paint and the
      // second over a white fill on paint 20.
      logoImage = Image.createImage("/MoveLogo.png");
      logoImageFaded = Image.createImage("/MoveLogo.png");
    } catch (final IOException e) {
      e.printStackTrace();
    }
    // Reloads the count and, for a stored 2 or 3, moves screenState to gameplay or title with the
    // prompt flag set.
    restoreState();
  }

  /**
   * 加载计费文件中的发送次数。
   */
  void loadSendCount() {

    // Decodes record 1 with DataInputStream. Any failure leaves sendCount unchanged; a record
    // shorter than four bytes raises EOFException, which the IOException branch catches.
    try {
      final ByteArrayInputStream inputStream = new ByteArrayInputStream(recordStore
          .getRecord(1));
      final DataInputStream data = new DataInputStream(inputStream);
      sendCount = data.readInt();
      System.out.println(sendCount);
      inputStream.close();
      data.close();
    } catch (final RecordStoreNotOpenException e) {

      e.printStackTrace();
    } catch (final InvalidRecordIDException e) {

      e.printStackTrace();
    } catch (final RecordStoreException e) {

      e.printStackTrace();
    } catch (final IOException e) {

      e.printStackTrace();
    }

  }

  /**
   * Start the game. 初始化基本的一些数据。
   */
  synchronized void startGame() {
    // The persisted count is reloaded first, so screenState already reflects it when the loop
    // starts.
    restoreState();
    gameThread = new Thread(this);
    gameThread.start();
    game = new GameEngine();
  }

  /** Stop the game. 结束当前的游戏运行，清空表中背景图片和角色图片。 */
  synchronized void stopGame() {
    // Clearing gameThread makes the loop in run see a different thread on its next check and
    // return; the static images are released for collection.
    game = null;
    gameThread = null;
    GameEngine.backgroundImage = null;
    GameEngine.spriteImage = null;
    font = null;
  }

  /**
   * Run the game.
   */
  public void run() {
    // Each loop thread compares itself with gameThread, so a new startGame thread replaces an old
    // one and stopGame ends it without an interrupt.
    final Thread myThread = Thread.currentThread();

    try {
      while (myThread == gameThread) {
        final long time = System.currentTimeMillis();

        // While paused, the state is not advanced but painting continues, so the pause label and
        // timer stay visible.
        if (!paused) {
          updateState();
        }
        // serviceRepaints blocks until paint has run, so each pass draws at most once and its time
        // counts toward the frame delay.
        if (isShown() == true) {
          repaint(0, 0, 176, 220);
          serviceRepaints();
        }
        // Frames aim at 100 ms: if update and paint took 30 ms, the thread waits 70. Because delay
        // is below 100, the wait is always at least 1 ms and never wait(0). Waiting on this
        // releases the canvas lock so synchronized methods can run meanwhile.
        final long delay = System.currentTimeMillis() - time;

        if (delay < 100) {
          synchronized (this) {
            this.wait(100 - delay);
          }
        } else {
          // A frame that took 100 ms or more only yields before the next pass.
          Thread.yield();
        }
      }
    } catch (final InterruptedException ie) {
      // Bail out if interrupted
    }
  }

  /**
   * Update the game's state. 游戏状态的变化，不同游戏阶段，显示状态不同。
   */
  private synchronized void updateState() {
    // needsReload marks that the current stage's background must be loaded once; clearing it lets
    // later ticks reach the timer branch. A failed load leaves backgroundImage null, and drawFrame
    // then skips it.
    if ((screenState == -1) && needsReload) {
      GameEngine.backgroundImage = null;
      try {
        GameEngine.backgroundImage = Image.createImage("/PublisherLogo.png");
      } catch (final IOException ex) {
      }
      needsReload = false;
    } else if ((screenState == -1) && (needsReload == false) && !introActive) {
      // After the intro ends, the logo is held for 35 ticks, about 3.5 s at 100 ms each. Raising
      // needsReload then makes the next tick load the title image.
      logoTimer++;
      if (logoTimer >= 35) {
        needsReload = true;
        screenState = 0;
      }
    } else if ((screenState == 0) && needsReload) {
      GameEngine.backgroundImage = null;
      try {
        GameEngine.backgroundImage = Image.createImage("/TitleScreen.png");
      } catch (final IOException ex) {
      }
      needsReload = false;
    } else if ((screenState == 1) && (GameEngine.showingHint == false)
        && (needsReload == false) && (GameEngine.timeUp == false)) {
      // Gameplay advances only when no hint, reload or time-up state is active; game.update and
      // GameEngine.resetBoard run once per tick.
      game.update();
      GameEngine.resetBoard();
      // 满足条件下升级关卡
      if ((GameEngine.dialogOpen == false) && (GameEngine.busy == false)
          && (GameEngine.scrolling == false) && (GameEngine.fading == false)
          && (GameEngine.transitioning == false) && (GameEngine.confirming == false)
          && (GameEngine.locked == false) && (GameEngine.ready == false)
          && (firstFrame == false)) {
        GameEngine.advanceLevel();
      }

      // No code here sets firstFrame back to true.
      firstFrame = false;
    }
  }

  /**
   * Draw the game.
   * 每次界面绘制刷新显示时侯调用到的方法。
   * @param g
   *          The graphics context to draw to.
   */
  @Override
  public void paint(final Graphics g) {
    // Help takes over the whole screen. Otherwise the send prompt (17) draws over the current
    // frame, the intro draws until its counter runs out, and any other state draws the normal
    // frame.
    if (!helpOpen) {
      if (screenState == 17) {
        drawFrame(g);
        drawSendPrompt(g);
        // drawSendPrompt does not change screenState, so this sees 0 only if another thread, such
        // as the key handler, switched to the title during the draw.
        if (screenState == 0) {
          drawFrame(g);
        }
      } else if (introActive) {
        drawIntro(g);
      } else {
        drawFrame(g);
      }
    } else {
      drawHelp(g);
    }

  }

  /**
   * 计费页面设定
   * 
   * @param g
   */
  private void drawSendPrompt(final Graphics g) {
    // The count is re-read from the store on every paint, so the text follows a send finished on
    // the billing thread.
    loadSendCount();
    // Count 0 shows the first-message text and count 1 the second; any other count draws no panel.
    // The left label 发送 matches the -6 key that starts a send, and 退出 matches -7, which returns to
    // the title.
    if (sendCount == 0) {
      g.setColor(0, 0, 0);
      // The black panel spans rows 133 to 219 (133 + 87 - 1), the lower part of the 220-row area.
      g.fillRect(0, 133, 176, 87);
      g.setColor(255, 255, 255);
      g.drawString("发送两条信息", 45, 133, 0);
      g.drawString("即可免费使用", 45, 148, 0);
      g.drawString("信息每条1.5元", 45, 163, 0);
      g.drawString("点击发送后请", 45, 178, 0);
      g.drawString("等待界面刷新", 45, 193, 0);
      g.drawString("发送", 0, 188, 0);
      g.drawString("退出", 145, 188, 0);

    }
    if (sendCount == 1) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 133, 176, 87);
      g.setColor(255, 255, 255);
      g.drawString("已发送一条继", 45, 133, 0);
      g.drawString("续发送第二条", 45, 148, 0);
      g.drawString("此后不在收费", 45, 163, 0);
      g.drawString("点击发送后请", 45, 178, 0);
      g.drawString("等待界面刷新", 45, 193, 0);
      g.drawString("发送", 0, 188, 0);
      g.drawString("退出", 145, 188, 0);
    }

  }

  /**
   * 开始画面的设定。
   * 
   * @param g
   */
  private void drawIntro(final Graphics g) {
    // introTick counts paint calls, not game ticks; the repaint calls below keep paints coming
    // while the intro is up.
    introTick++;
    if (introTick == 1) {
      g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      repaint();
    } else if (introTick == 20) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.drawImage(logoImageFaded, 0, 0, Graphics.TOP | Graphics.LEFT);
      repaint();

    }
    // After 41 paints the intro ends, and updateState starts counting logoTimer.
    if (introTick > 40) {
      introActive = false;
    }

  }

  /**
   * 画出帮助文档。
   * 
   * @param g
   */
  private void drawHelp(final Graphics g) {
    // Fills green, then draws the page chosen by helpPage; keyPressed only ever sets it to 1, 2 or
    // 3.
    g.setColor(0, 255, 0);
    g.fillRect(0, 0, getWidth(), getHeight());

    g.setColor(0, 0, 0);
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
        Font.SIZE_MEDIUM);
    g.setFont(font);

    switch (helpPage) {
      case 1:
        g.drawString("游戏帮助", 50, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString("游戏介绍:", 4, 15, Graphics.TOP | Graphics.LEFT);
        g.drawString("花园里有几只小老鼠在", 4, 30, Graphics.TOP | Graphics.LEFT);
        g.drawString("捣乱,它们总是破坏花园", 4, 45, Graphics.TOP | Graphics.LEFT);
        g.drawString("里的花草.人们不能再容", 4, 60, Graphics.TOP | Graphics.LEFT);
        g.drawString("忍它们了.聪明的花园主", 4, 75, Graphics.TOP | Graphics.LEFT);
        g.drawString("人决定用香甜的奶酪来", 4, 90, Graphics.TOP | Graphics.LEFT);
        g.drawString("把老鼠引进陷阱里.", 4, 105, Graphics.TOP | Graphics.LEFT);
        break;
      case 2:
        g.drawString("操作介绍:", 4, 20, Graphics.TOP | Graphics.LEFT);
        g.drawString("功能键左/数字键4为左移", 4, 35, Graphics.TOP | Graphics.LEFT);
        g.drawString("瞄准圆圈", 4, 50, Graphics.TOP | Graphics.LEFT);
        g.drawString("功能键右/数字键6为右移", 4, 65, Graphics.TOP | Graphics.LEFT);
        g.drawString("瞄准圆圈.", 4, 80, Graphics.TOP | Graphics.LEFT);
        g.drawString("功能键上/数字键2为上移", 4, 95, Graphics.TOP | Graphics.LEFT);
        g.drawString("瞄准圆圈.", 4, 110, Graphics.TOP | Graphics.LEFT);
        g.drawString("功能键下/数字键8为下移", 4, 125, Graphics.TOP | Graphics.LEFT);
        g.drawString("瞄准圆圈.", 4, 140, Graphics.TOP | Graphics.LEFT);
        g.drawString("功能键中/数字键5为放下", 4, 155, Graphics.TOP | Graphics.LEFT);
        g.drawString("奶酪,也改变奶酪放置方向.", 4, 170, Graphics.TOP | Graphics.LEFT);
        break;
      case 3:
        g.drawString("关于:", 4, 20, Graphics.TOP | Graphics.LEFT);
        g.drawString("", 4, 35, Graphics.TOP | Graphics.LEFT);
        g.drawString("", 4, 50, Graphics.TOP | Graphics.LEFT);
        g.drawString("", 4, 65, Graphics.TOP | Graphics.LEFT);
        g.drawString("", 4, 80, Graphics.TOP | Graphics.LEFT);
        g.drawString("", 4, 95, Graphics.TOP | Graphics.LEFT);
        g.drawString("", 4, 110, Graphics.TOP | Graphics.LEFT);
        g.drawString("", 4, 125, Graphics.TOP | Graphics.LEFT);
        g.drawString("", 4, 140, Graphics.TOP | Graphics.LEFT);
        g.drawString("", 4, 155, Graphics.TOP | Graphics.LEFT);
        break;
    }

    // A green strip over rows 190 to 200 sits behind the soft-key labels: 翻页 for the -6 page key
    // on the left and 退出 for -7 on the right.
    g.setColor(0, 255, 0);
    g.fillRect(0, 190, 176, 11);
    g.setColor(0, 0, 0);
    g.drawString("翻页", 2, 190, Graphics.TOP | Graphics.LEFT);
    g.drawString("退出", 140, 190, Graphics.TOP | Graphics.LEFT);

  }

  /**
   * Draw a single frame.
   * 
   * @param g
   *          The Graphics object to draw with.
   */
  private synchronized void drawFrame(final Graphics g) {
    // Clips to the full 176x220 area before drawing the background.
    g.setClip(0, 0, 176, 220);
    if (GameEngine.backgroundImage != null) {
      g.drawImage(GameEngine.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    // In the logo stage only the font is chosen; the background drawn above is the whole picture.
    if ((screenState == -1) && (needsReload == false)) {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
          Font.SIZE_MEDIUM);
      g.setFont(font);
    }
    // By the time it is drawn, updateState has loaded the title image and cleared needsReload; the
    // image is also reloaded here on every paint.
    if ((screenState == 0) && (needsReload == false)) {
      GameEngine.backgroundImage = null;
      try {
        GameEngine.backgroundImage = Image.createImage("/TitleScreen.png");
      } catch (final IOException ex) {

      }
      needsReload = false;
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
          Font.SIZE_MEDIUM);
      g.setFont(font);
      menuX = 1;
      menuY = 144;
      // The highlight moves 14 rows per menuIndex. For index 2 its top is 144 - 1 + 28 = 171,
      // behind 游戏帮助 at y 172.
      drawBox(g, menuX + 30, menuY - 1 + (menuIndex * 14), 65, 14);
      // Each entry is drawn in black one pixel right and down, then in white, which gives a drop
      // shadow.
      g.setColor(0x000000);
      g.drawString("开始游戏", (menuX + 9), (menuY + 0), 0);
      g.drawString("继续游戏", (menuX + 9), (menuY + 14), 0);
      g.drawString("游戏帮助", (menuX + 9), (menuY + 28), 0);
      g.drawString("退出游戏", (menuX + 9), (menuY + 42), 0);
      g.setColor(0xFFFFFF);
      g.drawString("开始游戏", (menuX + 10), (menuY - 1), 0);
      g.drawString("继续游戏", (menuX + 10), (menuY + 13), 0);
      g.drawString("游戏帮助", (menuX + 10), (menuY + 27), 0);
      g.drawString("退出游戏", (menuX + 10), (menuY + 41), 0);
    } else if (screenState == 1) {
      // Small font for the board; game.draw must exist by now, since it is called unguarded.
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
          Font.SIZE_SMALL);
      g.setFont(font);
      game.draw(g); // Draw gameplay screens
      // Check if the timer needs updating
      frameCounter++;
      if (timeLeft > 99) {
        timeLeft = 99;
      }
      // An equality test is enough because frameCounter is reset here every time it reaches
      // tickInterval.
      if (frameCounter == tickInterval) {
        frameCounter = 0;
        // Tick the countdown timer unless the game is halted
        if (!GameEngine.gameOver && !GameEngine.showingHint && !paused
            && !GameEngine.timeUp) {
          timeLeft--;
        }

        // If the countdown timer goes below zero, switch to
        // "time's up" mode.
        if (timeLeft <= 0) {
          timeLeft = 0;
          GameEngine.timeUp = true;
          hintTimer = initialTime;
          needsReload = true;

          paused = false;
        }
      }

      drawTimer(g);

      // Game over clears timeUp, so only the 游戏结束 message shows below, and raises needsReload for
      // the exit and continue labels.
      if (GameEngine.gameOver) {
        GameEngine.timeUp = false;
        needsReload = true;

        paused = false;
      }

      // The level title shows while showingHint is set and hintTimer is positive. drawHint takes
      // one from hintTimer per call, so with initialTime 35 the title lasts 35 paints; then the
      // else branch clears showingHint and updateState resumes play. Levels outside 1 to 24 have
      // no case, so nothing is drawn and hintTimer is not decremented.
      if ((GameEngine.showingHint == true) && (hintTimer > 0)) {
        switch (level) {
          case 1:
            drawHint(g, "伊甸园");
            break;
          case 2:
            drawHint(g, "一个接一个");
            break;
          case 3:
            drawHint(g, "向右转");
            break;
          case 4:
            drawHint(g, "四个傻瓜");
            break;
          case 5:
            drawHint(g, "老鼠麻烦");
            break;
          case 6:
            drawHint(g, "螺旋姿态");
            break;
          case 7:
            drawHint(g, "基本掩体");
            break;
          case 8:
            drawHint(g, "茂密栅栏");
            break;
          case 9:
            drawHint(g, "老酒窖 ");
            break;
          case 10:
            drawHint(g, "定期变化");
            break;
          case 11:
            drawHint(g, "岩石墙壁");
            break;
          case 12:
            drawHint(g, "干酪!");
            break;
          case 13:
            drawHint(g, "继续跑");
            break;
          case 14:
            drawHint(g, "没有路?");
            break;
          case 15:
            drawHint(g, "老鼠监狱");
            break;
          case 16:
            drawHint(g, "定期难题");
            break;
          case 17:
            drawHint(g, "桌子顶端");
            break;
          case 18:
            drawHint(g, "危险食物");
            break;
          case 19:
            drawHint(g, "突围!?");
            break;
          case 20:
            drawHint(g, "老鼠之家");
            break;
          case 21:
            drawHint(g, "左右互换");
            break;
          case 22:
            drawHint(g, "低级妨碍");
            break;
          case 23:
            drawHint(g, "从里外翻");
            break;
          case 24:
            drawHint(g, "最终关卡");
            break;
        }
      } else {
        GameEngine.showingHint = false;
      }
      // The bonus message shares hintTimer with the level title and uses it up on each paint it
      // shows; once it is spent, or play stops, bonusTime is cleared.
      if (GameEngine.bonusTime && !GameEngine.timeUp && !GameEngine.gameOver
          && !needsReload && hintTimer > 0) {
        drawHint(g, "额外时间!");
      } else {
        GameEngine.bonusTime = false;
      }

      // Either end message sets gameOverShown, which makes the -6 key return to the title.
      if (GameEngine.timeUp && !GameEngine.gameOver) {
        drawHint(g, "时间到了!");
        gameOverShown = true;
      }

      if (GameEngine.gameOver && !GameEngine.timeUp) {
        drawHint(g, "游戏结束!");
        gameOverShown = true;
      }

      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
          Font.SIZE_LARGE);
      g.setFont(font);
      // 暂停 sits at x 125, y 185, where the 继续 label goes when needsReload is set.
      if (!needsReload && !GameEngine.timeUp && paused) {
        drawOutlinedText(g, "暂停", 125, 185);
      }

      if (needsReload) {
        drawOutlinedText(g, "退出", 8, 185);
        drawOutlinedText(g, "继续", 125, 185);
      }
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
          Font.SIZE_SMALL);
      g.setFont(font);

      // keyPressed also sets gameOverShown when -6 is pressed during play. With no end state
      // active, that shows the 退出本关? question.
      if (!GameEngine.bonusTime && !GameEngine.gameOver && !GameEngine.timeUp
          && gameOverShown) {
        drawHint(g, "退出本关?");
      }

    }

  }

  /**
   * 画出一个边框、暗色的。
   * 
   * @param g
   * @param x
   * @param y
   * @param w
   * @param h
   */
  private static void drawBox(final Graphics g, final int x, final int y, final int w,
      final int h) {
    // Worked case from the menu: x 31, y 171, w 65, h 14 give a grey rectangle over columns 11 to
    // 67 and rows 171 to 186. The black one drawn over it covers columns 10 to 74 and rows 172 to
    // 185, so grey shows only as lines above and below.
    g.setColor(0x444444);
    g.fillRect(x - 20, y, w - 8, h + 2);
    g.setColor(0x000000);
    g.fillRect(x - 21, y + 1, w, h);
  }

  /** 绘制出计数器。 */
  public static void drawTimer(final Graphics g) {
    // The number is drawn in black at each of the eight one-pixel offsets around (88, 2), then in
    // white at the centre, giving an outline. It is centred horizontally on x 88.
    drawColoredText(g, String.valueOf(timeLeft), 87, 1, 0x000000);
    drawColoredText(g, String.valueOf(timeLeft), 88, 1, 0x000000);
    drawColoredText(g, String.valueOf(timeLeft), 89, 1, 0x000000);
    drawColoredText(g, String.valueOf(timeLeft), 87, 2, 0x000000);
    drawColoredText(g, String.valueOf(timeLeft), 89, 2, 0x000000);
    drawColoredText(g, String.valueOf(timeLeft), 87, 3, 0x000000);
    drawColoredText(g, String.valueOf(timeLeft), 88, 3, 0x000000);
    drawColoredText(g, String.valueOf(timeLeft), 89, 3, 0x000000);
    drawColoredText(g, String.valueOf(timeLeft), 88, 2, 0xFFFFFF);

  }

  /** 绘制提示内容，黑色描边加白色字。 */
  public static void drawHint(final Graphics g, final String hint) {
    // Same outline as drawTimer, centred on (88, 84).
    drawColoredText(g, hint, 87, 83, 0x000000);
    drawColoredText(g, hint, 88, 83, 0x000000);
    drawColoredText(g, hint, 89, 83, 0x000000);
    drawColoredText(g, hint, 87, 84, 0x000000);
    drawColoredText(g, hint, 89, 84, 0x000000);
    drawColoredText(g, hint, 87, 85, 0x000000);
    drawColoredText(g, hint, 88, 85, 0x000000);
    drawColoredText(g, hint, 89, 85, 0x000000);
    drawColoredText(g, hint, 88, 84, 0xFFFFFF);
    // Each call uses one unit of hintTimer, so a message lasts fewer paints when several drawHint
    // calls happen in the same frame.
    hintTimer--;
  }

  /** 绘制轮廓并填充，边框黑色字内部白色。 */
  public static void drawOutlinedText(final Graphics g, final String text,
      final int x, final int y) {
    // Same outline as drawHint, but anchored top-left (anchor 0), with no clip reset and no effect
    // on hintTimer.
    g.setColor(0x000000);
    g.drawString(text, x - 1, y - 1, 0);
    g.drawString(text, x, y - 1, 0);
    g.drawString(text, x + 1, y - 1, 0);
    g.drawString(text, x - 1, y, 0);
    g.drawString(text, x + 1, y, 0);
    g.drawString(text, x - 1, y + 1, 0);
    g.drawString(text, x, y + 1, 0);
    g.drawString(text, x + 1, y + 1, 0);
    g.setColor(0xFFFFFF);
    g.drawString(text, x, y, 0);
  }

  /** 为公共调用而生，(1) 为要绘制的文字内容,(2)(3)为绘制文字的坐标，(4)为文字的色彩参数。 */

  public static void drawColoredText(final Graphics g, final String text,
      final int x, final int y, final int colour) {
    g.setColor(colour);
    // The clip is reset on every call, so text is not cut by a clip narrowed by earlier drawing.
    g.setClip(0, 0, 176, 220);
    g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Handle key press.
   * 
   * @param keyCode
   *          Code for the key that was pressed.
   */
  @Override
  public void keyPressed(final int keyCode) {

    // Help input does not return, so the same key also reaches the screenState checks below. On
    // the title, -6 then reaches menu entry 2, which does nothing while help is open.
    if (helpOpen) {
      if (keyCode == -6) { // OK软键
        // helpNextPage runs one ahead of helpPage; the value 4 falls to the else and wraps back to
        // page 1.
        if (helpNextPage == 2) {
          helpPage = 2;
          repaint();
          helpNextPage = 3;
        } else if (helpNextPage == 3) {
          helpPage = 3;
          repaint();
          helpNextPage = 4;
        } else {
          helpPage = 1;
          repaint();
          helpNextPage = 2;
        }
      }

      if (keyCode == -7) { // CANCEL软键
        helpOpen = false;

        repaint();
      }

    }

    if (screenState == 17) {
      // The send runs on a new thread, so keyPressed returns without waiting for billing.send.
      if (keyCode == -6) {
        new Thread() {
          @Override
          public void run() {
            final String payCode = "YOUR_PAY_CODE";
            final String payKey = "YOUR_PAY_KEY";
            // Nothing between the two checks changes sendCount, so one press sends at most one
            // message: count 0 reaches only the first block and count 1 only the second.
            if (!sendSucceeded) {
              if (getSendCount(MousePanicCanvas.this) == 0) {
                billing = BillingClient.getInstance();
                billing.configure(payCode, payKey);
                sendSucceeded = billing.send();
              }
              if (getSendCount(MousePanicCanvas.this) == 1) {
                billing = BillingClient.getInstance();
                billing.configure(payCode, payKey);
                sendSucceeded = billing.send();
              }
            }
            // On success the count rises by one and is written back to record 1. restoreState then
            // switches to gameplay when the count reaches 2; at 1 the prompt redraws with the
            // second-message text.
            if (sendSucceeded) {
              try {
                incrementSendCount(MousePanicCanvas.this);
                System.out.println(getSendCount(MousePanicCanvas.this));
                System.out.println("信息发送成功");
                final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                final DataOutputStream data = new DataOutputStream(outputStream);
                data.writeInt(getSendCount(MousePanicCanvas.this));
                final byte[] sendCountData = outputStream.toByteArray();
                recordStore.setRecord(1, sendCountData, 0, sendCountData.length);
                outputStream.close();
                data.close();
                restoreState();
                sendSucceeded = false;
                repaint(0, 0, 176, 145);

              } catch (final Exception e) {

              }

            } else {
              // A failed send drops the billing reference and asks for garbage collection; the
              // count is unchanged.
              billing = null;
              System.gc();
            }

          }
        }.start();
      }

      // -7 leaves the prompt for the title menu.
      if (keyCode == -7) {
        sendPromptPending = false;
        screenState = 0;
        repaint();
      }
    }

    // screenState may have just changed above, so the switch sees the new state; for example, the
    // -7 that left the prompt then reaches the title case, where it matches nothing.
    if (initialized) {
      switch (screenState) {
      case 0: // title
        if (!helpOpen) {
          // Up (2 or -1) and down (8 or -2) move the highlight, clamped to the four entries 0 to
          // 3; navigation is ignored while help is open.
          if ((keyCode == Canvas.KEY_NUM2) || (keyCode == -1)) {
            menuIndex--;
            if (menuIndex <= 0) {
              menuIndex = 0;
            }
          } else if ((keyCode == Canvas.KEY_NUM8) || (keyCode == -2)) {
            menuIndex++;
            if (menuIndex >= 3) {
              menuIndex = 3;
            }
          }

        }
        // Start resets level to startLevel, while resume keeps the current level. Both prepare the
        // board, show the level title for initialTime paints and clear the pause and end flags.
        // Entry 3 exits at once.
        if (keyCode == -6) {
          switch (menuIndex) {
          case 0: // start game
            screenState = 1;
            level = startLevel;
            GameEngine.prepareLevel();
            GameEngine.resetBoard();
            GameEngine.showingHint = true;
            GameEngine.gameOver = false;
            paused = false;
            needsReload = false;
            hintTimer = initialTime;
            GameEngine.timeUp = false;
            break;
          case 1: // resume game
            screenState = 1;
            GameEngine.prepareLevel();
            GameEngine.resetBoard();
            GameEngine.showingHint = true;
            GameEngine.gameOver = false;
            paused = false;
            needsReload = false;
            hintTimer = initialTime;
            GameEngine.timeUp = false;
            break;
          case 2: // help
            if (helpOpen) {
              break;
            } else {
              helpOpen = true;
              repaint();
            }
            break;
          case 3: // 退出游戏
            midlet.exitGame();
            break;

          }
        }
        // The select keys (5 or -5) act like -6 except on exit.
        if ((keyCode == Canvas.KEY_NUM5) || (keyCode == -5)) {
          switch (menuIndex) {
          case 0: // start game
            screenState = 1;
            level = startLevel;
            GameEngine.prepareLevel();
            GameEngine.resetBoard();
            GameEngine.showingHint = true;
            GameEngine.gameOver = false;
            paused = false;
            needsReload = false;
            hintTimer = initialTime;
            GameEngine.timeUp = false;
            break;
          case 1: // resume game
            screenState = 1;
            GameEngine.prepareLevel();
            GameEngine.resetBoard();
            GameEngine.showingHint = true;
            GameEngine.gameOver = false;
            paused = false;
            needsReload = false;
            hintTimer = initialTime;
            GameEngine.timeUp = false;
            break;
          case 2: // help
            if (helpOpen) {
              break;
            } else {
              helpOpen = true;
              repaint();
            }
            break;
          case 3: // 退出游戏
            // Only this exit path stores 3 when the count is 2. restoreState then sends the next
            // launch to the title with the prompt flag set.
            if (sendCount == 2) {
              sendCount = 3;
              try {
                final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                final DataOutputStream data = new DataOutputStream(outputStream);
                data.writeInt(sendCount);
                final byte[] sendCountData = outputStream.toByteArray();
                recordStore.setRecord(1, sendCountData, 0, sendCountData.length);
                outputStream.close();
                data.close();
              } catch (final Exception e) {

              }
            }
            midlet.exitGame();
            break;
          }
        }
        break;
      case 1: // game
        // Cursor and cell keys work only while play is running. The cursor moves one CELL per
        // press and is clamped to 0 to 154 on both axes.
        if ((paused == false)
            && (needsReload == false) && (GameEngine.gameOver == false)
            && (GameEngine.timeUp == false) && (GameEngine.showingHint == false)) {
          if ((keyCode == Canvas.KEY_NUM2) || (keyCode == -1)) {
            GameEngine.cursorY -= GameEngine.CELL;
            if (GameEngine.cursorY < 0) {
              GameEngine.cursorY = 0;
            }
          } else if ((keyCode == Canvas.KEY_NUM8) || (keyCode == -2)) {
            GameEngine.cursorY += GameEngine.CELL;
            if (GameEngine.cursorY > 154) {
              GameEngine.cursorY = 154;
            }
          }
          if ((keyCode == Canvas.KEY_NUM4) || (keyCode == -3)) {
            GameEngine.cursorX -= GameEngine.CELL;
            if (GameEngine.cursorX < 0) {
              GameEngine.cursorX = 0;
            }
          } else if ((keyCode == Canvas.KEY_NUM6) || (keyCode == -4)) {
            GameEngine.cursorX += GameEngine.CELL;
            if (GameEngine.cursorX > 154) {
              GameEngine.cursorX = 154;
            }
          }

          // Integer division snaps to the grid: with cursorX and cursorY both 2*CELL, the index is
          // 2*8 + 2 = 18.
          cellIndex = (GameEngine.cursorY / GameEngine.CELL * 8)
              + (GameEngine.cursorX / GameEngine.CELL);
          // Select cycles a cell through 0, 1, 2, 3, 4 and back to 0; values outside 0 to 4 are
          // never touched.
          if (((keyCode == Canvas.KEY_NUM5) || (keyCode == -5))
              && (Level.cells[cellIndex] >= 0)
              && (Level.cells[cellIndex] <= 4)) {
            Level.cells[cellIndex]++;
            if (Level.cells[cellIndex] > 4) {
              Level.cells[cellIndex] = 0;
            }
          }

          // Key 0 resets a cell in the 0 to 4 range straight to 0.
          if ((keyCode == Canvas.KEY_NUM0)
              && (Level.cells[cellIndex] >= 0)
              && (Level.cells[cellIndex] <= 4)) {
            Level.cells[cellIndex] = 0;
          }

        }
        // While the level title shows, the pause and exit keys are ignored.
        if (GameEngine.showingHint) {
          break;
        }
        // -7 toggles pause during play. Unpausing also clears needsReload and gameOverShown, which
        // backs out of the exit question that -6 raises.
        if ((keyCode == -7) && !GameEngine.showingHint
            && (GameEngine.timeUp == false) && (GameEngine.gameOver == false)) {
          if (paused) {
            paused = false;
            needsReload = false;
            gameOverShown = false;
          } else {
            paused = true;
          }
        }

        // After time runs out, -7 (the 继续 label) restarts the same level with its title hint.
        if ((keyCode == -7) && !GameEngine.showingHint
            && GameEngine.timeUp && (GameEngine.gameOver == false)) {
          screenState = 1;
          gameOverShown = false;
          GameEngine.prepareLevel();
          GameEngine.resetBoard();
          GameEngine.showingHint = true;
          GameEngine.gameOver = false;
          paused = false;
          needsReload = false;
          hintTimer = initialTime;
          GameEngine.timeUp = false;
        }

        // -6 with an end message or a pending exit question returns to the title, and needsReload
        // makes updateState load the title image.
        if ((keyCode == -6) && !GameEngine.showingHint && gameOverShown) {
          needsReload = true;
          gameOverShown = false;
          paused = false;
          screenState = 0;
          break;
        }
        // Otherwise -6 asks to leave the level: it pauses, sets needsReload for the 退出/继续 labels
        // and gameOverShown for the 退出本关? question. A second -6 then exits through the branch
        // above, and -7 resumes.
        if ((screenState == 1) && (keyCode == -6)
            && !GameEngine.showingHint) {
          needsReload = true;
          gameOverShown = true;
          paused = true;
        }
        break;
      }
    }
  }

  /**
   * 恢复计费文件。
   */
  public void restoreState() {
    // Count 2 moves to gameplay and count 3 to the title, both with sendPromptPending set; any
    // other count leaves screenState unchanged.
    loadSendCount();
    if (sendCount == 2) {
      screenState = 1;
      sendPromptPending = true;
    }
    if (sendCount == 3) {
      screenState = 0;
      sendPromptPending = true;
    }
  }

  // 供内部线程类访问计费次数的方法。
  static int incrementSendCount(final MousePanicCanvas mousePanicCanvas) {

    // Post-increment: the returned value is the count before one is added.
    return mousePanicCanvas.sendCount++;
  }

  static int getSendCount(final MousePanicCanvas mousePanicCanvas) {

    return mousePanicCanvas.sendCount;
  }
}
