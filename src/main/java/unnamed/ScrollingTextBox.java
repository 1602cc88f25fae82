package unnamed;

import IxbeTro.JAmain;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Text box that wraps its text into lines at word boundaries and lets the
// player scroll through it, either line by line or a page at a time.
// An optional badge image is drawn above the box's top right corner.

public final class ScrollingTextBox {

    private Image badgeImage = null;
    private int imageOffset = 0;

    public int left;
    public int top;
    public int width;
    public int height;
  
    private int paddingX, paddingY;
    private int lineCount;
    private int linesPerPage;
    private int pageCount;
    private int pageIndex;
    private int dotPhase = 0; // number of dots drawn after the last line while more pages follow
  
    private boolean finished;
    private Font font;
    private int arcWidth, arcHeight;
    private boolean shadowEnabled, roundCorners;
    private int shadowOffset = 4;
    
    private Vector lines = new Vector();
    private Vector words = new Vector();
    
    private static long lastTickTime;
    private static long autoAdvanceDelay;
    private static boolean transparent;
    private static boolean pageMode;
  
  
    /**
     * Shorthand for a box without a badge image.
     */
    public ScrollingTextBox(String bodyText, int left, int top,
            int width, int height, int padX, int padY, Font font, int bits) {
        this(bodyText, left, top, width, height, padX, padY, font, bits, null, 0);
    }
    /**
     * Constructing a box resets the static flags and auto-advance timer, so every open box shares
     * the settings of the last one created.
     */
    public ScrollingTextBox(String bodyText, int left, int top,
            int width, int height, int padX, int padY, Font font, int bits, String badge, int imageOffset) {

        this.font = font;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        // Three extra pixels are always added to the requested padding on each side.
        paddingX = padX + 3;
        paddingY = padY + 3;
        pageIndex = 0;
        arcWidth = 14; arcHeight = 10;
        transparent = false;
        pageMode = false;
        shadowEnabled = false;
        roundCorners = false;

        if ((bits & 0x1000) > 0) roundCorners = true;
        if ((bits & 0x100) > 0) shadowEnabled = true;
        if ((bits & 0x200) > 0) pageMode = true;
        if ((bits & 0x800) > 0) transparent = true;

        // compute how many lines this font can fit, at least 1
        TextRenderer.setFont(1);
        // For example, height 100, padY 2 (paddingY 5) and a 12 pixel line height give (100 - 10)
        // / 12 = 7 lines.
        linesPerPage = (this.height - (this.paddingY * 2)) / TextRenderer.lineHeight();
        // A box shorter than one line still shows a single line, so the page maths never divides
        // by zero.
        if (linesPerPage==0) linesPerPage++;

        // create list of lines, wrapped at word limit
        lines.setSize(0);
        wrapText(bodyText);

        // compute how many pages to scroll
        if (pageMode) {
          // in page mode, round up a page when there's leftover lines
          pageCount = lineCount / linesPerPage;
          // For example, 15 lines at 7 per page give 2 full pages plus 1 for the leftover line, so
          // 3 pages.
          if (lineCount % linesPerPage > 0) {
            pageCount++;
          }
        } else {
          // In scroll mode pageCount counts the possible top lines: 15 lines with 7 visible give
          // top lines 0 to 8, so 9 positions.
          pageCount = lineCount + 1 - linesPerPage;
          if (pageCount <= 0) pageCount = 1;
        }


        finished = false;
        autoAdvanceDelay = 0; lastTickTime = 0;

        this.imageOffset = imageOffset;
        // The badge is looked up in the image cache first, then in the loaded PAK data.
        if (badge != null) this.badgeImage = PakImageLoader.getOrLoadImage(badge, JAmain.cacheit);
    }
  

    // scroll down by one line
    // if window terminates on last line, dont scroll more
    private void scrollDown() {
        // In page mode, moving past the last page closes the box; in scroll mode the index just
        // stays on the last position.
        pageIndex++;
        if (pageIndex >= pageCount) {
            pageIndex = pageCount-1;
            if (pageMode) finish();
        }
    }


    private void scrollUp() {
        // The index never goes below the first line or page.
        pageIndex--; if (pageIndex <= 0) pageIndex = 0;
    }

    // to remove control characters from a string
    // if display mode is enabled, formatting is left alone
    private static String stripMarkup(String s, boolean displayMode) {
        StringBuffer out = new StringBuffer();
        for (int i=0; i < s.length(); i++) {
          // In strip mode a caret and the characters after it are skipped, so a caret is expected
          // to be followed by at least one character.
          if (s.charAt(i) == '^' && !displayMode) {
            // if colon follows, skip it too, else skip the two characters after the caret
            if (s.charAt(i+1)==':')
              i++; else 
              i+=2;
          } else
            if (s.charAt(i)=='|') {
              // line break markers are dropped
            } else
              out.append(s.charAt(i));
        }
        return out.toString();
    }

    
    // splits the text into words and wraps them into lines that fit the box width
    private void wrapText(String text) {
      TextRenderer.setFont(1);

      
      this.words.setSize(0);
      String sub = "";
      int pos1=0, pos2=0, pos3=0;
      while (pos1 != -1) {
        // get the next word from the original string delimited by blanks
        if ((pos1 = text.indexOf(" ", pos2)) != -1) {
          // The trailing blank stays on the word, so joined words keep their spacing.
          sub = text.substring(pos2, pos1 + 1);
        } else {
          // end of the text block
          sub = text.substring(pos2);
        }
        
        // now take this sub string and split by end of lines
        pos3=0; pos2=0;
        // A word holding '|' is split after each marker, and the marker stays on the piece before
        // it so the line break can be detected later.
        while (pos3 != -1) {
          if ((pos3 = sub.indexOf("|", pos2)) != -1) {
            this.words.addElement(sub.substring(pos2, pos3 + 1));
          } else {
            // end of the text block
            this.words.addElement(sub.substring(pos2));
          }
          pos2 = pos3 + 1;
        }
  
        // pos2 is reused here as the start of the next blank-delimited word once the inner split
        // is done.
        pos2 = pos1 + 1;
      }
      
      // get each raw word and stuff into the line of lines capped by width
      int current_width = 0;
      StringBuffer nth_str = new StringBuffer();
      StringBuffer nth_str_nomark = new StringBuffer();
      String nth_word = "";
      
      // The line width limit leaves a right margin of four times the horizontal padding.
      current_width = width - (paddingX * 4); // create right side margin
  
      for (int z=0; z < this.words.size(); z++) {
        nth_word = (String) this.words.elementAt(z);
        String shown = stripMarkup(nth_word, true); // control characters should be copied
        String plain = stripMarkup(nth_word, false);
        // Width is measured on the text with markup removed, while the stored line keeps its
        // markup for display.
        if (TextRenderer.textWidth(nth_str_nomark.toString()) + TextRenderer.textWidth(plain) >= current_width) {
          // line is full: add it to the lines and start a new one
          this.lines.addElement(nth_str.toString());
          nth_str.setLength(0); nth_str_nomark.setLength(0);
        }
        nth_str.append(shown);
        nth_str_nomark.append(plain);

        // a '|' in the word ends the line
        if (nth_word.indexOf("|", 0) != -1) {
          this.lines.addElement(nth_str.toString());
          nth_str.setLength(0); nth_str_nomark.setLength(0);
        }
      }
      
      // leftovers to be added to array?
      if (nth_str.length() > 0) {
        this.lines.addElement(nth_str.toString());
      }
  
      // lineCount is the number of wrapped lines; the page counts depend on it.
      this.lineCount = this.lines.size();
    }

    // finishes the box once the delay has elapsed
    private void checkAutoAdvance() {
        // A delay of zero or less means no countdown is running.
        if (autoAdvanceDelay <= 0) return;
        if ((System.currentTimeMillis() - lastTickTime) >= autoAdvanceDelay) {
            // drop time now
            autoAdvanceDelay = 0;
            finish();
        }
    }


    /**
     * Returns true once the box has finished, in which case nothing is drawn.
     */
    public final boolean paint(Graphics g) {
        if (finished) return true;

        checkAutoAdvance();

        g.setFont(font);
        int ow = width;
        int oh = height;
        int fillColor = 0x00BB0000;
        int shadowColor = 0x00440000;
        int rectColor = 0x0000FF00;

        // draw the box unless transparent
        if (!transparent) {
            if (shadowEnabled) {
                g.setColor(shadowColor);
                if (roundCorners)
                    g.fillRoundRect(left+shadowOffset, top+shadowOffset, ow, oh, arcWidth, arcHeight);
                else
                    g.fillRect(left+shadowOffset, top+shadowOffset, ow, oh);
            }

            g.setColor(fillColor);
            if (roundCorners)
                g.fillRoundRect(left, top, ow, oh, arcWidth, arcHeight);
            else
                g.fillRect(left, top, ow, oh);

            g.setColor(rectColor);
            if (roundCorners)
                g.drawRoundRect(left, top, ow-1, oh-1, arcWidth, arcHeight);
            else
                g.drawRect(left, top, ow-1, oh-1);
        }

        // number of lines shown at once
        int indexEntries = lineCount;
        // Never draw more rows than fit in the box.
        if (indexEntries > linesPerPage) indexEntries = linesPerPage;

        // compute where to print the lines
        TextRenderer.setFont(1);
        int dy = TextRenderer.lineHeight();
        int indexStart;
        if (pageMode) {
            // Page mode jumps a whole page of lines at a time; scroll mode moves one line per
            // step.
            indexStart = pageIndex * linesPerPage;
        } else {
            indexStart = pageIndex;
        }
        
        int ndx = lines.size();
        int lastlen = 0;
        int lastRow = 0;
        for (int i=0; i < indexEntries; i++) {
            // The last page in page mode may hold fewer lines than fit in the box.
            if (indexStart+i >= ndx) break; // insufficient lines to fill up this page
            lastRow = i;
            TextRenderer.drawText(g, (String) lines.elementAt(indexStart+i), left+paddingX, top+paddingY+(dy * i));
            lastlen = TextRenderer.textWidth((String)lines.elementAt(indexStart+i));
        }

        
        // scroll bar
        if (pageCount>1) {
            if (!pageMode) {
                g.setColor(0x00FFAA00);
                g.fillRect(left + width - paddingX, top+paddingY, paddingY/2, height-(paddingY*2));
    
                // The bar size uses 10 fractional bits: a 90 pixel track and 9 positions give (90
                // << 10) / 9 = 10240, which is 10 pixels.
                int barsize = ((height-(paddingY*2))<<10) / pageCount;
                g.setColor(0x0000FF00);
                g.fillRect(left+width-paddingX, top+paddingY+((pageIndex*barsize)>>10), paddingY/2, (barsize>>10));
    
                g.setColor(0);
                g.drawRect(left+width-paddingX, top+paddingY, paddingY/2-1, height-(paddingY*2)-1);
            } else {
                // if there's more lines, print ... waiting
                if (indexStart+indexEntries <lineCount) {
                    // The dots are drawn after the last row shown, using that row's measured
                    // width.
                    int ddx = TextRenderer.charWidth('.');
                    for (int i=0; i < dotPhase; i++) {
                        TextRenderer.drawChar(g, '.', left+paddingX+lastlen+(i*ddx), top+paddingY+(dy * lastRow));
                    }

                    // dotPhase cycles from 0 to 3, adding one dot per paint and then starting
                    // over.
                    dotPhase++; if (dotPhase > 3) dotPhase = 0;
                }
            }
        }

        if (this.badgeImage!=null) {
            // The badge image holds two frames side by side; the clip shows one half, and
            // imageOffset chooses which half.
            int z0 = this.badgeImage.getWidth()/2;
            int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
            g.setClip(left+width-z0-paddingY, top-this.badgeImage.getHeight()+10, z0, this.badgeImage.getHeight());
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(this.badgeImage, left+width-z0-paddingY-(z0*imageOffset), top-this.badgeImage.getHeight()+10, 20);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        
        // box is still open
        return false;
    }


    // handles the key state bits passed in by the caller
    public final void handleKey(int buttons) {
        // if counting down seconds, no buttons are accepted
        if (autoAdvanceDelay > 0) return;


        // fire or select key: next page in page mode, otherwise close the box
        if ((buttons & 0x100) != 0 || (buttons & 0x10000) != 0) {
            // In page mode the fire key turns the page, and finishes the box only after the last
            // page.
            if (pageMode) {
                scrollDown(); return;
            }
            finish();
        } else {
            // Up and down keys only scroll in scroll mode.
            if (!pageMode) {
                // up and down keys
                if ((buttons & 2) != 0) {
                    scrollUp();
                } else if ((buttons & 0x40) != 0) {
                    scrollDown();
                }
            }
        }
    }


    private void finish() {
        finished = true;
    }

}
