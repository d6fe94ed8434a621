package app.ui;

import app.core.XorShiftRandom;

import javax.microedition.lcdui.Graphics;

public final class AnimationLayer {
  // min x
  private int minX;

  // max x
  private int maxX;

  // min y
  private int minY;

  // max y
  private int maxY;

  // x1, y1, x2, y2, x1x, y1y, x2x, y2y, x1r, y1r, x2r, y2r
  private int[] coords = new int[12];

  private long interval;

  /**
   * constructor
   * <p>
   * The layer always starts at (1, 1); x and y are not used.
   * </p>
   *
   * @param x the value (ignored).
   * @param y the value (ignored).
   * @param w the value.
   * @param h the value.
   */
  public AnimationLayer(int x, int y, int w, int h) {
    minX = 1;
    minY = 1;
    maxX = 1+w-1;
    maxY = 1+h-1;

    interval = 8000/(w > h ? h : w);

    XorShiftRandom rand = new XorShiftRandom();

    // random start coords...
    this.coords[0] = 1+Math.abs(rand.next()) % w;
    this.coords[1] = 1+Math.abs(rand.next()) % h;
    this.coords[2] = 1+Math.abs(rand.next()) % w;
    this.coords[3] = 1+Math.abs(rand.next()) % h;

    // random x and y movement
    this.coords[4] = (rand.next() > 0) ? 1 : -1;
    this.coords[5] = (rand.next() > 0) ? 1 : -1;
    this.coords[6] = (rand.next() > 0) ? 1 : -1;
    this.coords[7] = (rand.next() > 0) ? 1 : -1;

    // x and y redraw flags
    this.coords[8] = (rand.next() > 0) ? 1 : -1;
    this.coords[9] = (rand.next() > 0) ? 1 : -1;
    this.coords[10] = -this.coords[8];
    this.coords[11] = -this.coords[9];
  }

  /**
   * Draw lines with the currently set color.
   *
   * @param g the value.
   */
  public final void draw(Graphics g) {
    g.drawLine(coords[0], minY, coords[0], maxY);
    g.drawLine(minX, coords[1], maxX, coords[1]);
    g.drawLine(coords[2], minY, coords[2], maxY);
    g.drawLine(minX, coords[3], maxX, coords[3]);
  }

  /**
   * Method update.
   */
  public final void update() {
    if(0 == coords[8]) {
      coords[8] = 1;
    } else {
      coords[0] += coords[4];
      if(1 == coords[8]) {
        coords[8] = 0;
      }
    }

    if(0 == coords[9]) {
      coords[9] = 1;
    } else {
      coords[1] += coords[5];
      if(1 == coords[9]) {
        coords[9] = 0;
      }
    }

    if(0 == coords[10]) {
      coords[10] = 1;
    } else {
      coords[2] += coords[6];
      if(1 == coords[10]) {
        coords[10] = 0;
      }
    }

    if(0 == coords[11]) {
      coords[11] = 1;
    } else {
      coords[3] += coords[7];
      if(1 == coords[11]) {
        coords[11] = 0;
      }
    }

    if(coords[0] < minX) {
      coords[0] = minX;
      coords[4] = -coords[4];
    } else if(coords[0] > maxX) {
      coords[0] = maxX;
      coords[4] = -coords[4];
    }

    if(coords[1] < minY) {
      coords[1] = minY;
      coords[5] = -coords[5];
    } else if(coords[1] > maxY) {
      coords[1] = maxY;
      coords[5] = -coords[5];
    }

    if(coords[2] < minX) {
      coords[2] = minX;
      coords[6] = -coords[6];
    } else if(coords[2] > maxX) {
      coords[2] = maxX;
      coords[6] = -coords[6];
    }

    if(coords[3] < minY) {
      coords[3] = minY;
      coords[7] = -coords[7];
    } else if(coords[3] > maxY) {
      coords[3] = maxY;
      coords[7] = -coords[7];
    }
  }

  /**
   * Accessor for interval.
   *
   * @return long
   */
  public final long getInterval() {
    return interval;
  }


  /**
   * Method drawOutlinedText.
   *
   * @param g the value.
   * @param txt the value.
   * @param x the value.
   * @param y the value.
   */
  public static void drawOutlinedText(Graphics g, String txt, int x, int y) {
    g.drawString(txt, x, y - 1, Graphics.LEFT|Graphics.TOP);
    g.drawString(txt, x + 1, y - 1, Graphics.LEFT|Graphics.TOP);
    g.drawString(txt, x + 1, y, Graphics.LEFT|Graphics.TOP);
    g.drawString(txt, x + 1, y + 1, Graphics.LEFT|Graphics.TOP);
    g.drawString(txt, x, y + 1, Graphics.LEFT|Graphics.TOP);
    g.drawString(txt, x - 1, y + 1, Graphics.LEFT|Graphics.TOP);
    g.drawString(txt, x - 1, y, Graphics.LEFT|Graphics.TOP);
    g.drawString(txt, x - 1, y - 1, Graphics.LEFT|Graphics.TOP);
  }
}
