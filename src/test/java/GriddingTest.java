/*
 * Tests for the gridding_subdiv_web sketch. Each test that calls start() launches the sketch with
 * PApplet.runSketch and captures everything it prints in a byte buffer. The test thread then polls
 * the sketch's public fields and the captured log until a condition holds. Tests set sketch fields
 * before start(), inject key presses, and sample on-screen brightness at millimetre positions.
 * close() restores the console and disposes the sketch after every test. The snake-path test calls
 * incrementPosition directly and never starts the sketch.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import processing.core.PApplet;

/** Runs the sketch as its main() does, under a display, and checks each of its jobs. */
public class GriddingTest {
  /**
   * Kept so close() can put the real console back after output has been redirected.
   */
  final PrintStream console = System.out;
  final ByteArrayOutputStream out = new ByteArrayOutputStream();
  final gridding_subdiv_web sketch = new gridding_subdiv_web();
  /**
   * Written by post() on the sketch's animation thread and read by the test thread, so both flags
   * are volatile.
   */
  volatile String resumedAt;
  volatile boolean outputBeforeResume;

  void start() throws InterruptedException {
    // Autoflush makes each println reach the buffer before the test thread searches it.
    System.setOut(new PrintStream(out, true));
    PApplet.runSketch(new String[] {"--bgcolor=#FFFFFF", "gridding_subdiv_web"}, sketch);
    // Waiting past frame 1 means setup() has run; the raised frame rate then shortens the later
    // waits.
    await(() -> sketch.frameCount > 1);
    sketch.frameRate(1000);
  }

  void await(BooleanSupplier condition) throws InterruptedException {
    // A two-minute deadline for every wait; once it passes, assertTrue fails the test instead of
    // hanging it.
    long end = System.currentTimeMillis() + 120_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(2);
    }
  }

  void frames(int n) throws InterruptedException {
    // The target is fixed when the call is made: at frameCount 40, frames(10) waits for frame 50
    // or later.
    int last = sketch.frameCount + n;
    await(() -> sketch.frameCount >= last);
  }

  void press(char c) {
    // Delivers a key press with no modifiers to the sketch, as if the key had been typed.
    sketch.dispatchEvent(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
        KeyEvent.getExtendedKeyCodeForChar(c), c));
  }

  /** The sketch's position, printed as it prints the segment it draws next. */
  String position() {
    return "(" + sketch.zoomLevel + ":" + sketch.x + "," + sketch.y + ":" + sketch.count + ":" + sketch.s + ")";
  }

  float brightness(float xmm, float ymm) {
    // Scales millimetres by onScreenScale and truncates to whole pixels; at a scale of 4, (25, 6)
    // samples pixel (100, 24).
    return sketch.brightness(sketch.get((int) (xmm * sketch.onScreenScale), (int) (ymm * sketch.onScreenScale)));
  }

  /** Called by the sketch after each frame's draw(), once registered. */
  public void post() {
    // Sticky flag: it stays true once any frame has had output on while resume was still pending.
    outputBeforeResume |= sketch.doResume && sketch.serialOn;
    // Records only the first frame after resume ends, with the serialOn state appended.
    if (!sketch.doResume && resumedAt == null)
      resumedAt = position() + sketch.serialOn;
  }

  @After
  public void close() {
    System.setOut(console);
    sketch.dispose();
    if (sketch.frame != null)
      sketch.frame.dispose();
  }

  @Test
  public void setupLoadsFontSetsHomeAndTurnsDrawingOn() throws InterruptedException {
    sketch.HOMEA = 10;
    sketch.HOMEB = 20;
    start();
    assertEquals("Serif", sketch.g.textFont.getName());
    assertTrue(out.toString().contains("(at 10.0,20.0 relative to PAGE(0,0))"));
    assertTrue(sketch.On);
  }

  @Test
  public void drawsStartBoxThenEveryLevelUpToMaxDepthThenStops() throws InterruptedException {
    sketch.MAXDEPTH = 1;
    start();
    await(() -> sketch.done);
    String log = out.toString();
    int level1 = log.indexOf("(grid 1:1)");
    for (int line = 0; line < 8; line++)
      assertTrue(log.indexOf("(0:0,0:" + line + ":0)") < level1);
    assertTrue(log.indexOf("(0:0,0:7:0)") >= 0);
    assertTrue(log.indexOf("(pattern 0,1:2 done )") < log.indexOf("(grid 2:1)"));
    assertFalse(log.contains("(2:"));
    // outline, a diagonal and a centre line are dark; the margin and an empty spot are white
    assertTrue(brightness(25, 6) < 100 && brightness(11.4f, 9.6f) < 100 && brightness(15, 24) < 100);
    assertTrue(brightness(3, 3) > 200 && brightness(45, 10) > 200);
    // Once done is set, ten more frames must change neither the log nor the position.
    String position = position();
    frames(10);
    assertEquals(log, out.toString());
    assertEquals(position, position());
  }

  @Test
  public void keysStopReportHomeOnlyWhileStoppedAndGoOn() throws InterruptedException {
    start();
    press('0');
    press('s');
    await(() -> out.toString().contains("(STOP)"));
    // A '0' press while running must not print the home message.
    assertFalse(out.toString().contains("(going to stored home position)"));
    frames(2);
    String stoppedAt = position();
    frames(10);
    assertEquals(stoppedAt, position());
    press('0');
    await(() -> out.toString().contains("(STOP)\n(going to stored home position)\n"));
    press('g');
    // After GO, the sketch prints the position it stopped at, in the same format that position()
    // builds.
    await(() -> out.toString().contains("(GO!)\n" + stoppedAt + "\n"));
  }

  @Test
  public void resumeStartsAtStoredHomeAndTurnsOutputOnAtTheStoredPoint() throws InterruptedException {
    sketch.doResume = true;
    sketch.runtoZoom = 1;
    sketch.runtoX = 1;
    sketch.runtoY = 1;
    sketch.runtoLine = 1;
    sketch.registerMethod("post", this);
    start();
    await(() -> resumedAt != null);
    // The ")true" ending shows output was already on in the frame where resume ended.
    assertTrue(resumedAt.startsWith("(1:1,1:1:") && resumedAt.endsWith(")true"));
    assertFalse(outputBeforeResume);
    assertTrue(out.toString().contains("(HOME: 65.20017 90.21675)"));
    assertTrue(out.toString().contains("(found doResume point)"));
  }

  @Test
  public void linesAreSteppedByMaxLengthAndEndAtTheirEndPoint() throws InterruptedException {
    start();
    // With drawing off, only the test's own calls advance the segment; s is reset so the first
    // line starts fresh.
    sketch.On = false;
    frames(2);
    sketch.s = 0;
    int steps = 0;
    do {
      // Each call advances by at most one step, so the 3.5 mm line needs several calls.
      sketch.drawScaledSegment(10, 30, 13.5f, 30);
      steps++;
    } while (!sketch.isLineDone());
    assertTrue(steps > 1);
    assertEquals(13.5f, sketch.Last.x, 0);
    assertEquals(30f, sketch.Last.y, 0);
    assertTrue(brightness(13.4f, 30) < 200); // black, or grey where draw() set its stroke meanwhile
    // A 1 mm line finishes in a single call.
    sketch.drawScaledSegment(20, 10, 20, 11);
    assertTrue(sketch.isLineDone());
    assertEquals(20f, sketch.Last.x, 0);
    assertEquals(11f, sketch.Last.y, 0);
  }

  @Test
  public void snakePathVisitsLevelOneCellsInTurnAndFinishesAfterTheLastRow() {
    // On a fresh sketch the first call returns true; after that, true is expected only after the
    // fourth cell.
    assertTrue(sketch.incrementPosition(2));
    StringBuilder path = new StringBuilder();
    for (int cell = 0; cell < 4; cell++) {
      path.append(sketch.x).append(',').append(sketch.y)
          .append(sketch.state == sketch.PATTERN_A ? 'A' : 'B').append(sketch.dir == sketch.FORWARD ? '>' : '<');
      assertEquals(cell == 3, sketch.incrementPosition(2));
    }
    // Row 0 runs forward and row 1 runs back, with the pattern alternating from cell to cell.
    assertEquals("0,0A>1,0B>1,1A<0,1B<", path.toString());
    assertEquals(0, sketch.x + sketch.y + sketch.dir);
  }
}
