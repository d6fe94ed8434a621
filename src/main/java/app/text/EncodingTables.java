/*
 * Builds byte-to-character tables for single-byte text encodings. load reads /enc/enc.ini, where
 * one DEFAULT entry names the default table and each other entry's value names an /enc/<name>.enc
 * resource of 128 characters. decodeChar then maps bytes 128 to 255 through the chosen table. load
 * must run before decodeChar.
 */
package app.text;

import app.core.KeyValue;
import app.core.MarkableByteStream;
import app.core.SplineResampler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final
class EncodingTables
{

	/**
	 * One row per ini entry, holding the characters for bytes 128 through 255 in order.
	 */
	private static char tables[][];

    private static String fileNames[];

    private static String keys[];

    /**
     * Left unchanged when the ini has no DEFAULT entry.
     */
    public static int defaultIndex;
	
	public
	static
	void load()
	throws IOException
	{
		
        Vector entries = new Vector();
        String defaultFile = null;
        MarkableByteStream ini = new MarkableByteStream(InputStream.class.getResourceAsStream("/enc/enc.ini"));
        int enc = CharSource.detectEncoding(ini, -1);
        ByteSource bs = new ByteSource(ini);
        CharSource cs = new CharSource(bs, enc);
        SplineResampler iniReader = new SplineResampler(cs);
        
        for(KeyValue entry; (entry = iniReader.readEntry()) != null; ) {
            
            // Only the first DEFAULT entry is taken; any later DEFAULT line is stored as an
            // ordinary table entry.
            if(defaultFile == null && entry.key.equals("DEFAULT")) {
                defaultFile = entry.value; continue;
            }

            entries.addElement(entry);
        
        }
        
        iniReader.close();
        
        tables = new char[entries.size()][];
        keys = new String[entries.size()];
        fileNames = new String[entries.size()];
        
        for(int t = 0; t < entries.size(); t++) {
            
            // The table exists before reading, so a missing or short resource is caught below, its
            // unread slots stay zero, and the remaining tables still load.
            tables[t] = new char[128];
            keys[t] = ((KeyValue)entries.elementAt(t)).key;
            fileNames[t] = ((KeyValue)entries.elementAt(t)).value;

            try {
                
                DataInputStream in = new DataInputStream(
                    InputStream.class.getResourceAsStream("/enc/" + fileNames[t] + ".enc"));
                
                for(int c = 0; c < 128; c++) {
                    // readChar takes two bytes, high byte first, per character.
                    tables[t][c] = in.readChar();
                }
                
                in.close();
            
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }

        if(defaultFile != null) {
            defaultIndex = findIndex(defaultFile);
        }
        
	}

    /**
     * Callers may pass a signed byte: -56 becomes 200, which reads tables[enc][72]. Values below
     * 128 pass through as ASCII. enc must be a row index.
     */
    public
	static
	char decodeChar(int ch, int enc)
	{
        if(ch < 0) ch += 256;
		return (ch < 128) ? (char)ch : tables[enc][ch - 128];
	}

    /**
     * An unknown name falls back to table 0.
     */
    private
    static
    int findIndex(String name)
    {
        for(int f = 0; f < fileNames.length; f++) {
            if(fileNames[f].equals(name)) {
                return f;
            }
        }
        return 0;
    }

 
}
