package unnamed;

import IxbeTro.JAmain;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Emits scrolling text that may or may not be paged
 */


public final class ScrollingText {
	
		private Image image = null;
		private int imageShift = 0;
		
		public int originX;
		public int originY;
		public int width;
		public int height;

		private int padding;	// indent to make for text
		private int margin;
		private int lineCount;
		private int linesPerPage;
		private int pageCount;
		private int currentPage;
		private int dotPhase = 0;
		private boolean finished;

		private Font font;

		private int arcWidth;
		private int arcHeight;
		
		private boolean dotsAtBottom = false;		// indicator shows at botom of text
		private boolean shadowed = false;			// draw drop shadow
		private boolean rounded = false;			// use arced corners
		private int shadowOffset = 4;
		private int dotOffset = 2;


	private Vector lines = new Vector();
	private Vector words = new Vector();
	private static long lastTickTime = 0;
	private static long timeoutMillis = 0;
	private static boolean noBackground = false;
	private static boolean pageMode = false;

	//================================================================
	// Constructor
	//================================================================
	public ScrollingText(String text, int X, int Y, int width, int height, int padding, int margin, Font f, int flags ) {
		this( text, X, Y, width, height, padding, margin, f, flags, null, 0 );
	} // constructor
	
	
	public ScrollingText(String text, int X, int Y, int width, int height, int padding, int margin, Font f, int flags, String imageName, int imageShift ) {
       
		font = f;

		originX = X;
		originY = Y;
		this.width = width;
		this.height = height;
		// Three extra pixels keep the text clear of the border.
		this.padding = padding + 3;
		this.margin = margin + 3;
		currentPage = 0;
		arcWidth = 14;
		arcHeight = 10;

		// Reset on every construction so unset flag bits never carry over. noBackground and
		// pageMode are static and hold the values of the most recently built panel.
		noBackground = false;
		pageMode = false;
		dotsAtBottom = false;
		shadowed = false;
		rounded = false;

		if((flags & 0x2000) > 0)   
			dotsAtBottom = true;
		if((flags & 0x1000) > 0)   
			rounded = true;
		if((flags & 0x100) > 0) 
			shadowed = true;
		if((flags & 0x200) > 0) 
			pageMode = true;
		if((flags & 0x800) > 0) 
			noBackground = true;

		// Rows that fit between the top and bottom margins, e.g. (100 - 2*8) / 12 = 7. It is at
		// least one, so the page arithmetic below never divides by zero.
		linesPerPage = (this.height - (this.margin * 2)) / (f.getHeight());
		if(linesPerPage == 0)
			linesPerPage++;
			
		lines.setSize(0);
		wrapText(text);

		if(pageMode) {
			// Rounds up: 15 lines at 7 per page give 3 pages.
			pageCount = lineCount / linesPerPage;
			if(lineCount % linesPerPage > 0)
				pageCount++;
		} else {
			// In scroll mode a "page" is the first visible line, so pageCount counts scroll
			// positions: 10 lines at 7 per page give 4 positions, 0 through 3. At least one
			// position is always kept.
			pageCount = (lineCount + 1) - linesPerPage;	// view each line

			if(pageCount <= 0)
				pageCount = 1;
		}

		finished = false;
		timeoutMillis = 0;
		lastTickTime = 0;
		
		// Optional image drawn alongside the panel
		this.imageShift = imageShift;
		if(imageName != null)
			image = ImageCache.loadImage(imageName, JAmain.cacheit);
		
	} // constructor


	private void nextPage() {
		currentPage++;
		if(currentPage >= pageCount) 
		{
			// Stays on the last position. Only page mode finishes when paging past the end.
			currentPage = pageCount - 1;	// causes text to remain on last page if not in page mode
			if(pageMode) 
				finish();
		}
	}

	private void previousPage() {
		currentPage--;
		if(currentPage <= 0)
			currentPage = 0;
	}

	
	//====================================================
	// Filter out markup substrings
	//====================================================
	private static String stripMarkup(String input, boolean strippedLines) {
 
		StringBuffer outbuf = new StringBuffer();
		for(int i = 0; i < input.length(); i++) {
			// With strippedLines false, "^:" drops two characters and any other "^" drops itself
			// plus the next two. '|' is always dropped. With true only '|' is dropped, so stored
			// lines keep markup while widths are measured without it.
			if(input.charAt(i) == '^' && strippedLines == false ) {
				if(input.charAt(i+1) == ':')
					i++;
				else
					i += 2;
			} else if( input.charAt(i) != '|')
				outbuf.append(input.charAt(i));
		} // for

		return outbuf.toString();
	} // stripMarkup()

	
	//================================================================
	// Splits source string s into words and wraps them into lines
	// that fit the panel width.
	//================================================================
	private void wrapText(String s) {

		String foundSubstr;
		int searchIndex = 0;

		// Split input line into individual words
		words.setSize(0);
		int foundIndex = 0;
		int subFoundIndex = 0;
		// Splits into pieces that end at each space or '|' and keep that delimiter: "ab|cd ef"
		// gives "ab|", "cd ", "ef".
		while (foundIndex != -1) {

			// Each piece keeps its trailing space
			if ((foundIndex = s.indexOf(" ", searchIndex)) != -1) {
				foundSubstr = s.substring(searchIndex, foundIndex + 1);
			} else {
				foundSubstr = s.substring(searchIndex);
			}
			// Further split on "|" line breaks, keeping the "|"
			subFoundIndex = 0;
			int subSearchIndex = 0;
			while (subFoundIndex != -1) {
				if ((subFoundIndex = foundSubstr.indexOf("|", subSearchIndex)) != -1) {
					words.addElement(foundSubstr.substring(subSearchIndex, subFoundIndex + 1));
				} else {
					words.addElement(foundSubstr.substring(subSearchIndex));
				}

				subSearchIndex = subFoundIndex + 1;

			} // sub while()

			searchIndex = foundIndex + 1;
		} // while()

		// Now do text wrapping
		StringBuffer sb = new StringBuffer();
		StringBuffer nonMarkup = new StringBuffer();

		for (int i = 0; i < words.size(); i++) {
			
			String word = (String)words.elementAt(i);
			String stripWord = stripMarkup(word, true);
			String stripLine = stripMarkup(word, false);

			int wordWidth = font.stringWidth(stripLine);
			// Widths are measured without markup against the width minus four paddings, e.g. 120 -
			// 4*5 = 100. The check runs before appending, so the overflowing word starts the next
			// line.
			if ( font.stringWidth(nonMarkup.toString()) + wordWidth >= width - (padding * 4)   ) {

				lines.addElement( sb.toString() );
				
				sb.setLength(0);
				nonMarkup.setLength(0);
			} // if(endOfLine)

			sb.append(stripWord);
			nonMarkup.append(stripLine);

			// A '|' ends the line after its word. The '|' itself never reaches the stored text.
			if (word.indexOf("|", 0) != -1) {
				lines.addElement( sb.toString() );
				sb.setLength(0);
				nonMarkup.setLength(0);
			} // if(linebreak);

		} // for

		// Finished with words, is there any remaining in the string buffer?
		if(sb.length() > 0 ) {

			lines.addElement( sb.toString() );
			
		} // if(lastline)

		lineCount = lines.size();

	} // wrapText()


	private void checkTimeout() {
		if(timeoutMillis > 0) {
			long currentTimeSnapshot = System.currentTimeMillis();
			if((currentTimeSnapshot - lastTickTime) >= timeoutMillis) {
				timeoutMillis = 0;
				finish();
			}
		}		
	} // checkTimeout()
	
	
	//================================================================
	// Public methods
	//================================================================
	
	// Draws the panel and its text
	// Returns true when finished
	public boolean paint( Graphics g ) {
		int t;
	
		if(finished == true)
			return finished;

		// A timeout that fires here still draws this frame. paint reports finished on the next
		// call.
		checkTimeout();

		Font f = font;
		g.setFont(f);

		int W = width;
		int H = height;
		int tH = f.getHeight();


		// Draw ScrollingText panel
		int clr_drop_shadow = 0x440000;
		int clr_back = 0xBB0000;
		int clr_border = 0x00FF00;
		
		if(noBackground == false) {
			if(shadowed == true) {
				g.setColor(clr_drop_shadow);
				if(rounded == true) 
					g.fillRoundRect(originX + shadowOffset, originY + shadowOffset, W, H, arcWidth, arcHeight);
				else
					g.fillRect(originX + shadowOffset, originY + shadowOffset, W, H);
			}
			g.setColor( clr_back );	
			if(rounded == true)
				g.fillRoundRect(originX, originY, W, H, arcWidth, arcHeight); 
			else
				g.fillRect(originX, originY, W, H); 
			
			g.setColor( clr_border ); 
			if(rounded == true) 
				g.drawRoundRect(originX, originY, W - 1, H - 1, arcWidth, arcHeight); 
			else
				g.drawRect(originX, originY, W - 1, H - 1); 
		}

		int numLines = lineCount;
		if( (numLines) > linesPerPage)
			numLines = linesPerPage;

		g.setColor( 0xffffff );

		int lastTakenIndex = 0;
		int lastLineWidth = 0;
		
		int scrpos = 0;
		// First line to draw: steps by a whole page of lines in page mode, by one line in scroll
		// mode.
		if( pageMode == true)
			scrpos = currentPage * linesPerPage;
		else
			scrpos = currentPage;

		int boundary = lines.size();
		for (int i = 0; i < numLines; i++) {
			// The last page may hold fewer lines than numLines.
			if((scrpos + i) < boundary) {
				lastTakenIndex = i;
				g.drawString(((String)lines.elementAt(scrpos+i)), originX + padding, originY + margin + (tH * i), Graphics.TOP | Graphics.LEFT);
				lastLineWidth = font.stringWidth( ((String)lines.elementAt(scrpos+i)) );
			}
		}

		if(pageCount > 1) {

			// Paging mode uses a blinking dot indicator to show more to read....
			if(pageMode == false) {
				// Draw scroll bar...
				g.setColor(0xFFAA00);
				g.fillRect(originX + width - padding, originY + margin, margin / 2, height - (margin * 2));  // use (margin) to correct for border offsets
				// Track height in 10-bit fixed point, so thumb size and offset keep fractions: an
				// 84-pixel track over 4 positions gives t = 21504, a 21-pixel thumb, and position
				// 2 starts 42 pixels down.
				t = (((height - (margin * 2)) << 10) / pageCount);   // convert to fixed point
				g.setColor(0x00ff00);
				g.fillRect(originX + width - padding, originY + margin + ((currentPage * t) >> 10), margin / 2, t >> 10);
				g.setColor(0);
				g.drawRect(originX + width - padding, originY + margin, (margin / 2) - 1, (height - (margin * 2)) - 1);
			} else {

				// Dots appear only while lines remain past this page. dotPhase steps 0 to 3 once
				// per paint, so the animation rate follows the paint rate.
				if((scrpos + numLines) < lineCount) {

					// Draw moving three-dot indicator
					int w = f.charWidth('.');
					for(int i = 0; i < dotPhase; i++)  {

						if(dotsAtBottom == true ) {
							g.setColor(0x0);
							g.drawChar('.', originX + padding + (i * w) + dotOffset, originY + margin + (tH * (numLines - 1)) + dotOffset, Graphics.TOP | Graphics.LEFT);
						}

						g.setColor(0xFFFFFF);
						g.drawChar('.', originX + padding + lastLineWidth + (i * w), originY + margin + (tH * lastTakenIndex), Graphics.TOP | Graphics.LEFT);

					}
					dotPhase++;
					if(dotPhase > 3)
						dotPhase = 0;
				}  // if

			}
		}

		// Draw associated image
		if(image != null) {
			int imageWidth = image.getWidth() / 2;
			int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
			// Safe region to clip drawn image to
			g.setClip(originX + width - imageWidth - margin, originY - image.getHeight() + 10, imageWidth, image.getHeight());
			// The image sits above the panel and overlaps it by 10 pixels. It holds two frames side
			// by side; imageShift moves it left by one frame width, so the clip shows the other.
			g.drawImage(image, originX + width - imageWidth - margin - (imageWidth*imageShift), originY - image.getHeight() + 10, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		
		return false;
	} // paint();



	public void handleKey( int keystate ) {

		// Keys are ignored while a timeout is pending.
		if(timeoutMillis > 0)
			return;

		// select keys advance in page mode, otherwise close the text
		if( (keystate & 0x100) != 0 || (keystate & 0x10000) != 0 ) {
			if(pageMode == true)
				nextPage();
			else 
				finish();

		} else if(pageMode != true) {
			// In scroll mode up and down move one line.
			if((keystate & 0x2) != 0 ) {	// up
				previousPage();
			} else if((keystate & 0x40) != 0 ) {	// down
				nextPage();
			}
		}
	} // handleKey()

	private void finish() {
		finished = true;
	} // finish()


} // class ScrollingText
