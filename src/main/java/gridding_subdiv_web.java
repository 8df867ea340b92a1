import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PVector;

/**
 * Draws a grid over the page that is subdivided further at every zoom level,
 * advancing the current line by one short segment per frame.
 */
public class gridding_subdiv_web extends PApplet {

 float MOTORSEP = 96.0f;  // mm
 float PAGEW = 66.0f;  // mm
 float PAGEH = 48.0f; // mm
 float MARGIN = 6.0f; // mm from edge of page
 float PAGE0X = (MOTORSEP - PAGEW) / 2.0f;
 float PAGE0Y = 17.0f;
 float HOMEA = 86.5f;  // mm
 float HOMEB = 86.5f;  // mm
 
 //scale
 int windowH = 900;
 float onScreenScale = windowH / PAGEH;
 int windowW = PApplet.parseInt( PAGEW*onScreenScale ); 

 float MAXLENGTH = 1.0f; // mm per segment.


 // State Signals
 static int PEN_UP = 0;
 static int PEN_DOWN = 1;

 int WAITTIME = 0; //ms

 // max subdivision
 int MAXDEPTH = 10; 
 
 int FORWARD = 0;
 int BACKWARD = 1;
 
 int START = 0;
 int PATTERN_A = 1;
 int PATTERN_B = 2;
 
 boolean On = false;
 boolean done = false;
 boolean jumping = true;
 boolean atPoint = true;
 boolean atHome = true;
 
 // Keeps track of where we are on the big grid / fractal recursion
 int zoomLevel = 0;
 int x = 0;
 int y = 0;
 
// fractal pattern state
 int count = 0; // lines done so far in the current pattern
 int s = 0; // segments done so far for LINE in question
 int inc = 1;
 int state = START;
 int dir = FORWARD;
 float segs = 0.0f;
 boolean segDone = false;

 // current position along the line being drawn, and where that line ends
 float lx;
 float ly;
 PVector Endpoint;
 PVector Last;
 
 // for serial
 boolean serialOn = false;
 
 // temp debugging flags
 boolean writeToFile = true;
 boolean printToConsole = true;
 
 // fast-forward to a stored point before enabling output
 boolean doResume = false;
 int runtoX = 0;
 int runtoY = 3;
 int runtoLine = 2;
 int runtoZoom = 2;
 
 // home position used when resuming
 float startX = 65.20017f;
 float startY = 90.21675f;

 
 public void setup() {

  size(windowW, windowH);
  
  PFont font = loadFont("Serif-24.vlw");
  textFont(font, 12);
  background(255);
  if (doResume){
    HOMEA = startX;
    HOMEB = startY;
  }
  
  if (printToConsole)
    println("(HOME: " + HOMEA + " " + HOMEB + ")");
  
  Last = new PVector(HOMEA, HOMEB); 
  Endpoint = new PVector(Last.x, Last.y);
  println("(at " + Last.x + "," + Last.y + " relative to PAGE(0,0))");  // a **page** relative coordinate for human reading
  
  noCursor();
  On = true;
 }
 
 public void draw() {
   
   stroke(120);
   strokeWeight(2);
   fill(220);
   
   if (On)
     if (!done) {

       // Each call advances the current line by at most one segment, so a full grid at one level
       // takes many frames; the grid at level z has 2^z divisions per side, e.g. level 3 gives 8x8
       // cells.
       if (drawGridAtScale(MARGIN, MARGIN, PAGEW-MARGIN, PAGEH-MARGIN, PApplet.parseInt(pow(2, zoomLevel)))) {
         // current pattern finished
         if (incrementPosition(PApplet.parseInt(pow(2, zoomLevel)))) {
           zoomLevel++;
           if (printToConsole)
             println("(grid " + zoomLevel +":" + MAXDEPTH + ")");
           // Levels 0 through MAXDEPTH are drawn; done is set once zoomLevel passes MAXDEPTH.
           if (zoomLevel > MAXDEPTH) {
             done = true;
           }
         }
       }

       // While fast-forwarding the frame is not delayed, so replay up to the resume point runs at
       // full speed.
       if (doneFFWDing())
         delay(WAITTIME);
     }
 }
 
 /**
   * Returns true when not resuming; while resuming, checks whether the
   * resume point has been reached and then turns resuming off.
   */ 
 public boolean doneFFWDing() {
   if (!doResume)
     return true;
   // The resume point matches only when all four counters agree at the same frame, so runtoLine
   // must be a valid count for the pattern being drawn (0-2, or 0-7 during START).
   if (x == runtoX && y == runtoY && zoomLevel == runtoZoom && count == runtoLine) {
     println("(found doResume point)");
     serialOn = true;
     doResume = false;
   }
   return false;
 }
 
 /**
  * Keeps track of grid position
  */ 
 public boolean incrementLine(int divisions) {
   y++;
   if (printToConsole)
     println("(line " + y + ":" + zoomLevel +")");
   // Rows run 0..divisions-1; reaching divisions means the whole grid at this level is finished.
   if (y>=divisions) {
     y = 0;
     return true;
   }
   return false;
 }
 
 // toggles drawing between forward and backwards slash on a per cell basis
 public int toggleState(int s) {
   if (s == PATTERN_A)
     return PATTERN_B;
   else
     return PATTERN_A;
 }
 
 /**
  * Keeps track of grid position, detecting when a boundary has been reached
  * returns true once every cell of the grid at this level has been visited. 
  * should be used with drawGridAtScale()
  */
 public boolean incrementPosition(int divisions) {
   
   // initial start state: skips 1st state cycle that has nothing to draw
   if (state == START){
     // START draws the outline at the page scale; entering PATTERN_A with a true return makes
     // draw() bump zoomLevel to 1 before any cell is drawn.
     state = PATTERN_A;
     return true; 
   } 
   // Alternating the state per cell swaps which diagonal and which vertical half-direction the
   // next cell uses.
   state = toggleState(state);
   
   if (dir == FORWARD) {
     x++;
     if (x>=divisions) {
       // The snake path stays in the last column and reverses, so the pen starts the next row next
       // to where it stopped.
       x = divisions-1; //prep to go other way
       dir = BACKWARD;
       // increment Y
       return incrementLine(divisions);
     } 
   } 
   else {
     x--;
     if (x < 0) {
       x = 0; //prep to go other way
       dir = FORWARD;
       // increment y
       return incrementLine(divisions);
     }
   }
   return false;

 }
 /**
  * fractal grid drawing routine. Draws the current line of the pattern for
  * cell (x, y), in the order matching the current direction.
  * returns true once all three lines of the pattern are done.
  */
 public boolean drawGridAtScale(float tlx, float tly, float trx, float bry, int divisions) {
   
   if (state == START)
     return drawFirstBox(MARGIN, MARGIN, PAGEW-MARGIN, PAGEH - MARGIN);
   
   
   // draw current point out of given grid size and position.
   float dx = (trx - tlx) / divisions;
   float dy = (bry - tly) / divisions;
   
   // Backward cells mirror each stroke's start and end so that each line starts near where the
   // previous stroke ended.
   if (dir == FORWARD) {
     switch(count) {
       
       case 0:
         // draw top left to bot right
         if(state != PATTERN_A)
           drawScaledSegment(tlx + dx * x, tly + dy * y, tlx + dx * (x + 1), tly + dy * (y + 1));
         // draw bot left to top right
         if(state != PATTERN_B)
           drawScaledSegment(tlx + dx * x, tly + dy * (y + 1), tlx + dx * (x + 1), tly + dy * y);   
         break;
       case 1:
         // draw horizontal through the middle of the cell, right to left
         drawScaledSegment(tlx + dx * (x + 1), tly + dy * (y + 0.5f), tlx + dx * (x), tly + dy * (y+0.5f));
         break;
       case 2:
         // draw vertical through the middle, top to bottom
         if(state != PATTERN_A)
           drawScaledSegment(tlx + dx * (x+0.5f), tly + dy * y, tlx + dx * (x+0.5f), tly + dy * (y + 1));
         // draw vertical through the middle, bottom to top
         if(state != PATTERN_B)
           drawScaledSegment(tlx + dx * (x+0.5f), tly + dy * (y + 1), tlx + dx * (x+0.5f), tly + dy * y);   
         break;
     }

   } 
   else {
     switch (count) {
       // 1 box pattern that goes "backwards" (bot right to top left, top right to bot left)
       case 0: 
         if(state != PATTERN_A)
           drawScaledSegment(tlx + dx * (x+1), tly + dy * (y+1), tlx + dx * x, tly + dy * y);
         if(state != PATTERN_B)
           drawScaledSegment(tlx + dx * (x+1), tly + dy * y, tlx + dx * x, tly + dy * (y+1));
         break;
       case 1:
         // draw horizontal through the middle of the cell, left to right
         drawScaledSegment(tlx  + dx * (x), tly + dy * (y+0.5f), tlx + dx * (x + 1), tly + dy * (y+0.5f));
         break;
       case 2:
         // draw vertical through the middle, bottom to top
         if(state != PATTERN_A)
           drawScaledSegment(tlx + dx * (x+0.5f), tly + dy * (y+1), tlx + dx * (x+0.5f), tly + dy * y);
         // draw vertical through the middle, top to bottom
         if(state != PATTERN_B)
           drawScaledSegment(tlx + dx * (x+0.5f), tly + dy * y, tlx + dx * (x+0.5f), tly + dy * (y+1));   
         break;
     }
   }
   
   // isLineDone is called every frame even while the line is still in progress; count moves on
   // only after the final segment.
   if (isLineDone()) {
     count++; 
     println("(line " + (count-1) + " done. current line in pattern is line " + count + ")");
     if (count>2) { //allows patterns with 3 lines

       println("(pattern " + x + "," + y + ":" + divisions + " done )");
       count = 0;
       return true;
     }
   }
   return false;
 }

 
 /**
  * Draws the start state: the outline of the area, both diagonals and
  * the two center lines, lines 0-7, starting in the top left corner.
  * returns true and resets count once all eight are done.
  */ 
 public boolean drawFirstBox(float tlx, float tly, float trx, float bry) {
   float boxW = trx-tlx;
   float boxH = bry-tly;
   switch (count) {
   case 0: 
     drawScaledSegment(tlx, tly, trx, tly);
     break;
   case 1: 
      drawScaledSegment(trx, tly, trx, bry);
     break;
   case 2: 
     drawScaledSegment(trx, bry, tlx, bry);
     break;
   case 3: 
      drawScaledSegment(tlx, bry, tlx, tly);
     break;
   case 4:
      drawScaledSegment(tlx, tly, trx, bry);
     break;
   case 5:
      drawScaledSegment(trx, tly, tlx, bry);
     break;
   case 6: 
      drawScaledSegment(tlx, tly + boxH*0.5f, trx, tly + boxH*0.5f);
     break;
   case 7: 
      drawScaledSegment(tlx + boxW*0.5f, tly, tlx + boxW*0.5f, bry);
     break;
   }
   
   if (isLineDone()) {
     count++; 
     if (count>7) {
       count = 0;
       return true;
     }
   }
   return false;
 }
  
 public boolean isLineDone() {
   // segs can be fractional, e.g. 3.4 for a 3.4 mm line; the loop stops once s passes the whole
   // part, and this final line covers the remainder up to Endpoint.
   if (s >= segs) { 

     // A line of 1 mm or less was already drawn whole in drawScaledSegment, so no closing stroke
     // is drawn for it.
     if (segs > 1) {
       line(lx * onScreenScale, ly * onScreenScale, Endpoint.x*onScreenScale, Endpoint.y*onScreenScale);
       if (serialOn) {

       }
     } 
     s = 0;
     segDone = true;
     // Last carries the end of this line as the start of the faint travel stroke for the next
     // line.
     Last.x = Endpoint.x;
     Last.y = Endpoint.y;
     return true;
   }
   return false;
 }
 /**
  * Draws from last to current, at a set max step length
  */ 
 public void drawScaledSegment(float x1, float y1, float x2, float y2) { 
   // When initializing drawing this stage (first segment)
   if (s == 0) {
     
     if (printToConsole)
       println("(" + zoomLevel + ":" + x + "," + y + ":" + count + ":" + s + ")");


     // Faint red stroke, offset 2 px, marks the pen's travel from the previous endpoint to this
     // line's start.
     stroke(240,0,0,24);
     line(Last.x*onScreenScale - 2.0f, Last.y*onScreenScale - 2.0f, x1*onScreenScale - 2.0f, y1*onScreenScale - 2.0f);

     if(serialOn){
 
     }
     
     segDone = false;
     float d = dist(x1, y1, x2, y2);
     if (d > MAXLENGTH) {
       lx = x1;
       ly = y1;
       // With MAXLENGTH 1 mm, a 13.5 mm diagonal gives segs 13.5 and is drawn over about 14
       // frames.
       segs = d/MAXLENGTH;
       s = 1;

       // need to know/remember where we are going
       Endpoint.x = x2;
       Endpoint.y = y2;
     }
     // short enough to draw in one go
     else {
      
       stroke(0);
       line(x1*onScreenScale, y1*onScreenScale, x2*onScreenScale, y2*onScreenScale);
       if (serialOn) {}
 
       s = 1;
       segs = 1;
       // segDone keeps the stepping block below from drawing again this frame, and s 1 with segs 1
       // makes isLineDone finish the line now.
       segDone = true;
       Endpoint.x = x2;
       Endpoint.y = y2;
       Last.x = x2;
       Last.y = y2;
       
     }
   }   
   if (s > 0 && !segDone) {
     if (printToConsole)
       println("(" + zoomLevel + ":" + x + "," + y + ":" + count + ":" + s + ")");
     // Each step lerps from the line's start by s/segs, so rounding does not build up across
     // steps.
     float cx = lerp(x1, x2, s/segs);
     float cy = lerp(y1, y2, s/segs);

     stroke(0);
     line(lx*onScreenScale, ly*onScreenScale, cx*onScreenScale, cy*onScreenScale);
     if (serialOn) {}
       
     lx = cx;
     ly = cy;
     s++;
   }
 }
 
 /**
  * Draws a cross hair centered at (x,y)
  * (x,y) in WORLD COORDINATES
  */ 
 public void drawCrossHairs(float x, float y) {
   
   float xmid = x *onScreenScale;
   float ymid = y *onScreenScale;
   
   
   line(xmid-5, ymid-5, xmid+5, ymid+5);
   line(xmid+5, ymid-5, xmid-5, ymid+5);
   
 }
 
 public void stop(){

 }
 
 // debugging keys for runtime change
 public void keyPressed() {
   
   if (key == 'g') {
     On = true;
     if (printToConsole)
       println("(GO!)");
     jumping = true;
   }
   if (key == 's') {
     On = false;
     if (printToConsole) 
       println("(STOP)");
   }
   if (!On) {
     switch(key) {
     case '0':
       if (printToConsole)
         println("(going to stored home position)");
       break;
   
     }
   }
 }
 
 public static void main(String[] args) {
   PApplet.main(new String[] { "--bgcolor=#FFFFFF", "gridding_subdiv_web" });
 }
 
}
