/*
 * Wraps a resource stream as a character reader: open marks the stream, detectEncoding consumes
 * any byte order mark and picks an encoding code, and readChar decodes one character per call
 * according to that code. Non-negative codes are passed to EncodingTables, while -1, -2 and -3
 * select the UTF-8, UTF-16BE and UTF-16LE branches.
 */
package app.text;

import app.core.MarkableByteStream;
import app.core.SeekableInputStream;

import java.io.IOException;
import java.io.InputStream;

public final
class CharSource
{
	
	public static
	CharSource open(String resName)
	throws IOException
	{
		// The stream is wrapped so that detectEncoding can mark it and rewind when no byte order
		// mark is found.
		MarkableByteStream markable = new MarkableByteStream(
			InputStream.class.getResourceAsStream(resName));
		int enc = detectEncoding(markable, EncodingTables.defaultIndex);
		// The same markable stream is handed on, so reading resumes just after any byte order
		// mark.
		return new CharSource(new ByteSource(markable), enc);
	}
    
    // Returns -1 for UTF-8, -2 for UTF-16BE, -3 for UTF-16LE (by byte order mark),
    // otherwise rewinds and returns defaultEnc
    public static
    int detectEncoding(SeekableInputStream source, int defaultEnc)
    throws IOException
    {
        // Four bytes of look-ahead covers the at most three bytes read before a reset.
        source.mark(4);
        if(source.available() >= 2) {
            int b1 = source.read();
            int b2 = source.read();
            if(b1 == 0xFE && b2 == 0xFF) return -2;
            if(b1 == 0xFF && b2 == 0xFE) return -3;
            // A UTF-8 mark needs a third byte, so with only two bytes available the stream is
            // rewound to the default.
            if(source.available() > 0) {
                int b3 = source.read();
                if(b1 == 0xEF && b2 == 0xBB && b3 == 0xBF) {
                    return -1;
                }
           }
        }
        // Rewinds any bytes that did not form a byte order mark, so they are decoded as text.
        source.reset();
        return defaultEnc;
    }
	
	public
	CharSource(ByteSource source, int enc)
	{
		encoding = enc;
		this.source = source;
	}
	
	public
	final
	char readChar()
	throws IOException
	{

        // With nothing available the method falls through to the end and returns (char)-1, which
        // is 0xFFFF.
        if(source.available() > 0) {

    		if(encoding >= 0) {
    			
    			return EncodingTables.decodeChar(source.read(), encoding);

    		} else if(encoding == -1) { // UTF8 -1

                int b1 = source.read();
                
                if(b1 == -1) {
                    return (char)-1;
                }
                
                if((b1 & 0x80) == 0) {
                    return (char)b1;
                }
    
                // Two-byte form: for example, 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                if((b1 & 0xE0) == 0xC0) {
    
                    int b2 = source.read();
                    if((b2 & 0xC0) == 0x80) {
                        return (char)(((b1 & 0x1F) << 6) | (b2 & 0x3F));
                    }
                
                } else if((b1 & 0xF0) == 0xE0) {
                    
                    // The three-byte form carries 4, 6 and 6 bits, which together make a 16-bit
                    // char.
                    int b2 = source.read();
                    int b3 = source.read();
                    if((b2 & 0xC0) == 0x80 && (b3 & 0xC0) == 0x80) {
                        return (char)(((b1 & 0x0F) << 12) | ((b2 & 0x3F) << 6) | (b3 & 0x3F));
                    }                                    
                }
                
                // Reached when continuation bytes do not start with the bits 10, and for lead
                // bytes of any other form.
                return (char)0; // invalid byte sequence
    
            } else if(encoding == -2) { // UTF16BE -2
                
                return source.readChar();

            } else if(encoding == -3) { // UTF16LE -3
                
                int b1 = source.read();
                int b2 = source.read();
                // The first byte is the low half and the second is the high half.
                return (char)(b1 | (b2 << 8));
                
            }
		
        }
		
		return (char)-1;
	}

    public
    final
    int available()
    {
        return source.available();
    }

    public
    final
    void close()
	throws IOException
    {
        source.close();
    }
    
	private ByteSource source;

	private int encoding;
	
}
