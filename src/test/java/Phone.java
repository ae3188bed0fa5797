/*
 * Starts the game under the MicroEmulator headless launcher in a fresh class loader and drives it
 * from tests. Input goes to the canvas's keyPressed; get, set, number and flag reach static fields
 * of any game class by name, and of reads the canvas's own fields. screen samples the emulated
 * display to tell screens apart, and waitFor polls a Condition until it holds or times out. field
 * and call reach private members by walking up the class chain.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import static org.junit.Assert.assertTrue;

/**
 * One launch of the game, as the README's headless start runs it: MicroEmulator's Headless with
 * MousePanic2MIDlet. Each launch gets a class loader of its own, so the game's statics start fresh
 * as on a phone. Keys go to the canvas's keyPressed; the game's state is read through reflection.
 */
class Phone {

  /**
   * These are the key codes passed to keyPressed: the arrows and soft keys are negative, and the
   * digits are their character codes.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6,
      RIGHT_SOFT = -7, KEY_0 = 48, KEY_2 = 50, KEY_5 = 53;

  /** The placeholder colours of the intro, the publisher logo, the title and the garden. */
  static final int INTRO = 0xF0C83C, PUBLISHER = 0x3C78C8, TITLE = 0x5A2814, GARDEN = 0x46A03C;

  final ClassLoader loader;

  final Object midlet;

  final Object canvas;

  /** Launches the game; rms is "memory", or "file" for a store kept under user.home. */
  Phone(final String rms) throws Exception {
    final String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
    final URL[] urls = new URL[paths.length];
    for (int i = 0; i < paths.length; i++) {
      urls[i] = new File(paths[i]).toURI().toURL();
    }
    // The parent skips the test's own loader, so the game and emulator classes load again here
    // with fresh statics.
    loader = new URLClassLoader(urls, Phone.class.getClassLoader().getParent());
    call(loader.loadClass("org.microemu.app.Headless"), "main", (Object) new String[] {"--rms", rms,
        "--appclassloader", "system", "MousePanic2MIDlet"});
    // Read after main returns; this expects the launcher to have started the MIDlet by then.
    midlet = call(loader.loadClass("org.microemu.MIDletBridge"), "getCurrentMIDlet");
    canvas = field(midlet.getClass(), "canvas").get(midlet);
  }

  /** Presses these keys, one after the other. */
  void keys(final int... codes) throws Exception {
    for (final int code : codes) {
      call(canvas, "keyPressed", code);
    }
  }

  /** Launches the game with a fresh memory store and waits for the title menu. */
  static Phone atTitle() throws Exception {
    final Phone phone = new Phone("memory");
    phone.waitFor(() -> phone.screen() == TITLE, 15000);
    return phone;
  }

  /** At the title, sets the level that 继续游戏 replays and plays it, up to the end of its title. */
  void playLevel(final int level) throws Exception {
    set("MousePanicCanvas", "level", Integer.valueOf(level));
    // Three ups reach entry 0 from anywhere, since the highlight stops at the top, and one down
    // lands on 1.
    keys(UP, UP, UP, DOWN, KEY_5);
    // It returns once the level's title is over and play has begun.
    waitFor(() -> !flag("GameEngine", "showingHint"), 10000);
  }

  /** Moves the aiming circle to column, row and presses 5 presses times there. */
  void cheese(final int column, final int row, final int presses) throws Exception {
    // The cursor is moved one key at a time, re-reading its position after each press.
    while (number("GameEngine", "cursorX") != column * 22) {
      keys(number("GameEngine", "cursorX") < column * 22 ? RIGHT : LEFT);
    }
    while (number("GameEngine", "cursorY") != row * 22) {
      keys(number("GameEngine", "cursorY") < row * 22 ? DOWN : UP);
    }
    for (int i = 0; i < presses; i++) {
      keys(KEY_5);
    }
  }

  /** A field of the canvas object. */
  Object of(final String name) throws Exception {
    return field(canvas.getClass(), name).get(canvas);
  }

  Object get(final String className, final String name) throws Exception {
    final Class type = loader.loadClass(className);
    // null is the target because only static fields are read.
    return field(type, name).get(null);
  }

  int number(final String className, final String name) throws Exception {
    // Unboxing fails with a ClassCastException if the field is not an int.
    return ((Integer) get(className, name)).intValue();
  }

  boolean flag(final String className, final String name) throws Exception {
    return ((Boolean) get(className, name)).booleanValue();
  }

  void set(final String className, final String name, final Object value) throws Exception {
    field(loader.loadClass(className), name).set(null, value);
  }

  int screenState() throws Exception {
    return number("MousePanicCanvas", "screenState");
  }

  /** The colour shown at the middle of the screen, where the placeholders show their own colour. */
  int screen() throws Exception {
    final Object device = call(loader.loadClass("org.microemu.device.DeviceFactory"), "getDevice");
    final Object image = call(call(device, "getDeviceDisplay"), "getDisplayImage");
    if (image == null) {
      return -1;
    }
    final int[] rgb = new int[1];
    // It reads one pixel at (88, 130), with offset 0 and scan length 1, into rgb.
    call(image, "getRGB", rgb, 0, 1, 88, 130, 1, 1);
    // The mask drops the alpha byte so the value compares with the colour constants.
    return rgb[0] & 0xFFFFFF;
  }

  /** Sets the billing stand-in to answer paid, as only a test may. */
  void answerPaid() throws Exception {
    call(loader.loadClass("BillingClient"), "answerPaid", Boolean.TRUE);
  }

  /** Waits for the condition, failing after timeout ms. */
  void waitFor(final Condition condition, final long timeout) throws Exception {
    final long end = System.currentTimeMillis() + timeout;
    // A condition that already holds returns at once; otherwise it is polled every 20 ms.
    while (!condition.holds()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** Ends the MIDlet as the host does. */
  void close() throws Exception {
    call(loader.loadClass("org.microemu.app.Common"), "dispose");
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  private static Field field(Class type, final String name) throws Exception {
    while (true) {
      try {
        final Field found = type.getDeclaredField(name);
        found.setAccessible(true);
        return found;
      } catch (final NoSuchFieldException e) {
        // It rethrows once no superclass is left.
        if (type.getSuperclass() == null) {
          throw e;
        }
        type = type.getSuperclass();
      }
    }
  }

  /** Calls the method of this name and argument count on target, a Class for a static one. */
  static Object call(final Object target, final String name, final Object... args) throws Exception {
    Class type = (target instanceof Class) ? (Class) target : target.getClass();
    for (; type != null; type = type.getSuperclass()) {
      for (final Method method : type.getDeclaredMethods()) {
        // The first method matching by name and argument count wins, searching the class before
        // its superclasses; overloads with the same count are not told apart.
        if (method.getName().equals(name) && (method.getParameterTypes().length == args.length)) {
          method.setAccessible(true);
          // A Class target means a static method, invoked on null.
          return method.invoke((target instanceof Class) ? null : target, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }
}
