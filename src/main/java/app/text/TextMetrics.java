/*
 * Measures text in pixels for a Font and splits it into lines. forFont hands out one shared
 * instance per distinct font, so every caller with that font shares one width cache. stringWidth
 * and wrapText both get their widths from charWidth, which asks the font only on the first use of
 * each character.
 */
package app.text;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Caches Font.charWidth results per character, in lazily allocated
 * pages of 256 entries.
 */
public final
class TextMetrics
{
	
	/**
	 * Parallel lists: the font at position i belongs to the metrics at position i. Lookup is a
	 * linear scan using equals.
	 */
	private static Vector allMetrics = new Vector();
	private static Vector allFonts = new Vector();
	private Font font;
	private byte widths[][];
    /**
     * Scratch values that every charWidth call overwrites.
     */
    private int page, entry;
	
	public
	static 
	TextMetrics forFont(Font font)
	{
		for(int i = 0; i < allMetrics.size(); i++) {
			if(allFonts.elementAt(i).equals(font)) {
				return (TextMetrics)allMetrics.elementAt(i);
			}
		}
		allFonts.addElement(font);
		allMetrics.addElement(new TextMetrics(font));
		return (TextMetrics)allMetrics.lastElement();
	}
	
	private TextMetrics(Font font)
	{
		this.font = font;
		widths = new byte[256][];
        for(int i = 0; i < 256; i++) widths[i] = null;
	}
	
	/**
	 * The character splits into a page (high byte) and an entry (low byte); for example, 0x0416
	 * gives page 4 and entry 0x16. A byte of -1 marks a width not yet measured. Reading it back
	 * with & 0xFF returns widths 0 to 254, while a width of 255 matches the marker and is measured
	 * again on each call.
	 */
	private
	int
	charWidth(char ch)
	{
		page = (ch >> 8) & 0xFF;
		entry = ch & 0xFF;
		if(widths[page] == null) {
			widths[page] = new byte[256];
			for(int k = 0; k < 256; k++) {
				widths[page][k] = (byte)-1;
			}
		}
		if(widths[page][entry] == -1) { 
			widths[page][entry] = (byte)font.charWidth(ch);
		}
		return widths[page][entry] & 0xFF;
	}

	public
	final 
	int
	stringWidth(String str)
	{
		int len = str.length();
		int result = 0;
		for(int i = 0; i < len; i++) {
			result += charWidth(str.charAt(i));
		}
		return result;
	}
	
	/**
	 * Splits str into lines for the given column width, breaking at
	 * newlines and, where possible, after spaces.
	 */
	public
	final
	String []
	wrapText(String str, int width)
	{
		
		char ch = 0;
		int pos = 0, lineWidth = 0, wordLength = 0, scanIndex = 0;
		boolean hasWord;
		
		Vector strings = new Vector();
		
		while(scanIndex < str.length()) {
			
			// wordLength counts the characters after the last space on this line and is -1 while
			// the line has no space.
			wordLength = -1;
			lineWidth = 0; 
			hasWord = true;
			
   			while(lineWidth < width) {
				
				if(scanIndex >= str.length()) {
					hasWord = false;
					break;
				}
									
				ch = str.charAt(scanIndex++);					
				if(ch == '\n') {
					hasWord = false;
					break;
				}
				lineWidth += charWidth(ch);
				if(ch == ' ') {
					wordLength = 0;
				} else 
				if(wordLength >= 0) {
					wordLength++;
				}
			}
			
			// With one pixel per character, width 5 and the text "ab cdefg", the scan stops after
			// "ab cd" with wordLength 2. It backs up 2, so the line is "ab " and "cd" starts the
			// next line. A line with no space that overflows backs up one character instead.
			int offset = 0;
			if(hasWord && wordLength >= 0) {
				offset = offset + wordLength;
			} else 
			if(lineWidth > width && ch != ' ') {
				offset = 1;
			}
			
			scanIndex -= offset;
			
			// A line that ended on a newline leaves the newline out.
			strings.addElement(str.substring(pos, ch == '\n' ? scanIndex - 1 : scanIndex));
			
			pos = scanIndex; 
		}
		
		if(pos < scanIndex) {
			strings.addElement(str.substring(pos, scanIndex));
		}
		
		String lines[] = new String[strings.size()];
		strings.copyInto(lines);
        return lines;
	}
	
}
