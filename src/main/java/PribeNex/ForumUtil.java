/*
 * Static helpers for a MIDlet: text measuring and line wrapping with one shared small system font,
 * turning parsed XML into a list of attribute maps, storing a string map as a length-prefixed byte
 * record, byte encoding, encryption and colour gradients. Settings go through one cached record
 * store, always in record 1. packRecords builds the bytes that writeRecord stores, and loadRecords
 * reads them back through readRecord, readBytes and readUtf. parseXmlRecords keeps its parse state
 * in static fields that every call overwrites.
 */
package PribeNex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ForumUtil {
	/**
	 * Root of the most recent parse, replaced on each parseXmlRecords call.
	 */
	private static ItemHolder xmlDocument;

	/**
	 * Cursor nodes reused by parseXmlRecords while it walks the tree.
	 */
	private static XmlNode rootNode, category, item;
	/**
	 * Shared measuring font used by firstLine, lastLine and TextItem2 sizing.
	 */
	protected static Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL );
	/**
	 * Opened lazily by getRecordStore and kept open afterwards.
	 */
	private static RecordStore recordStore = null;

	/**
	 * Failures are printed and swallowed, so the caller cannot tell whether the platform accepted
	 * the request.
	 */
	protected static final void openUrl( String url ) {
		try {
			AppMidlet.midlet.platformRequest( url );
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	protected static final byte[] encodeText( String text ) {
		return encodeUtf8( text );
	}

	/**
	 * Caller must make sure dest holds srcLen bytes starting at destPos.
	 */
	protected static final void copyBytes( byte[] dest, int destPos, byte[] src, int srcLen ) {
		for ( int i = 0; i < srcLen; i++ ) {
			dest[ destPos + i ] = src[ i ];
		}
	}

	/**
	 * Big-endian, e.g. 0x1234 becomes 0x12, 0x34, the order DataInputStream.readShort reads back
	 * in loadRecords.
	 */
	protected static final void writeShort( byte[] buf, int pos, short value ) {
		buf[ pos ] = ( byte ) ( value >> 8 );
		buf[ pos + 1 ] = ( byte ) value;
	}

	/**
	 * Writes the low 32 bits of value big-endian and drops any higher bits.
	 */
	protected static final void writeInt( byte[] buf, int pos, long value ) {
		buf[ pos ] = ( byte ) ( ( value >> 24 ) & 0xFF );
		buf[ pos + 1 ] = ( byte ) ( ( value >> 16 ) & 0xFF );
		buf[ pos + 2 ] = ( byte ) ( ( value >> 8 ) & 0xFF );
		buf[ pos + 3 ] = ( byte ) ( value & 0xFF );
	}

	/**
	 * Each char counts as charWidth + 1 pixels. When the running sum passes width, a newline goes
	 * in before that char, and the char starts the next line's sum. jump counts the inserted
	 * newlines so positions in buffer stay in step with srcbuffer. Example with width 10 and 4px
	 * chars: the third char brings the sum to 15, so the break goes before it and the sum restarts
	 * at 5.
	 */
	protected static String[] wrapText( String text, Font font, int width ) {
		if ( text == null || font == null ) {
			// Null input gives a one-line marker array instead of null.
			return new String[] { "BUG split: " + text };
		}
		StringBuffer buffer = new StringBuffer( text );
		int sum = 0;
		int count = 0;
		int jump = 0;
		int length = text.length();
		char[ ] srcbuffer = text.toCharArray();
		for ( int i = 0; i < length; i++ ) {
			if ( srcbuffer[ i ] == '\n' ) {
				sum = 0;
				count++;
			}
			else {
				sum += ( font.charWidth( srcbuffer[ i ] ) + 1 );
				if ( sum > width ) {
					buffer.insert( i + jump, '\n' );
					count++;
					jump++;
					sum = font.charWidth( srcbuffer[ i ] ) + 1;
				}
			}
		}
		// The trailing newline closes the last line, so splitLines yields exactly count pieces:
		// "ab\ncd" becomes "ab\ncd\n" with count 2, giving "ab" and "cd".
		count++;
		buffer.append( '\n' );

		return splitLines( buffer.toString(), '\n', count );
	}

	/**
	 * Cuts off count pieces at the delimiter; with count <= 0 it first counts delimiters plus one.
	 * Once no delimiter is left, every remaining slot gets the rest of the string.
	 */
	private static String[] splitLines( String str, char delimiter, int count ) {
		if ( count <= 0 ) {
			count = 1;
			int idx = -1;
			while ( ( idx = str.indexOf( delimiter, idx + 1 ) ) >= 0 ) {
				count++;
			}
			if ( count < 0 ) {
				return new String[] { str };
			}
		}
		String[] ret = new String[ count ];
		for ( int i = 0; i < count; i++ ) {
			int index = str.indexOf( delimiter );
			if ( index == -1 ) {
				ret[ i ] = str;
			}
			else {
				ret[ i ] = str.substring( 0, index );
				str = str.substring( index + 1 );
			}
		}
		return ret;
	}

	/**
	 * Measures with the shared font, not a caller's. Stops at the first newline and returns the
	 * text before it plus '\n'. If a char would pass width, it returns the prefix before that
	 * char. If it reaches the end first, it returns all of content. Example: "a\nb" gives "a\n".
	 */
	protected static final String firstLine( String content, int width ) {
		if ( content == null || content.equals( "" ) ) {
			return new String( "" );
		}
		String reStr = "";
		int driven = 0;
		int temp = 0;
		if ( content == null || content.equals( "" ) ) {
			return "";
		}
		try {
			while ( content.charAt( driven ) != '\n' ) {
				temp += ( font.charWidth( content.charAt( driven ) ) + 1 );
				if ( temp > width ) {
					return reStr;
				}
				driven++;
				if ( driven == content.length() ) {
					return content;
				}
				reStr = content.substring( 0, driven );
			}
			reStr += '\n';
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		return reStr;
	}

	/**
	 * Returns the tail of content that fits in width, dropping leading characters while the running
	 * width is over.
	 */
	protected static final String lastLine( String content, int width ) {
		if ( content == null || content.equals( "" ) ) {
			return new String( "" );
		}
		String reStr = "";
		int baseLine = 0;
		int driven = 0;
		int temp = 0;

		if ( content == null || content.equals( "" ) ) {
			return "";
		}
		try {
			// Keeps a window from baseLine to driven. After each new char it drops chars from the
			// front until the window fits. Example with width 10 and 5px chars: "abcd" drops a,
			// then b, and ends with "cd". Newlines are measured like any other char.
			while ( true ) {
				temp += ( font.charWidth( content.charAt( driven ) ) + 1 );
				while ( temp > width ) {
					temp = temp - font.charWidth( content.charAt( baseLine ) )
							- 1;
					baseLine += 1;
				}
				driven++;
				if ( driven < content.length() ) {
					continue;
				}
				break;
			}
			reStr = content.substring( baseLine, driven );
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		return reStr;
	}

	/**
	 * Two levels below the root, each element child of each root element becomes one Hashtable.
	 * "tpp" maps to the element name, and each attribute name maps to its value. Any exception
	 * stops the walk, but the records collected so far are still returned.
	 */
	protected static final Hashtable[] parseXmlRecords( byte[ ] cts ) {
		Vector output = new Vector();
		String inputXmlString = new String( "" );
		try {
			try {
				// Falls back to the lowercase charset name, then to the platform default encoding.
				inputXmlString = new String( cts, "UTF-8" );
			}
			catch ( Exception e ) {
				e.printStackTrace();
				try {
					inputXmlString = new String( cts, "utf-8" );
				}
				catch ( Exception e1 ) {
					e1.printStackTrace();
					inputXmlString = new String( cts );
				}
			}
			XmlParser aXmlParser = new XmlParser();
			aXmlParser.objectTypeName = "tml";
			aXmlParser.parse( inputXmlString );
			// Only clears the flag; this method never sets it back to true.
			if ( inputXmlString.indexOf( "<text" ) == -1 )
				ParseOptions.hasText = false;
			xmlDocument = aXmlParser.getRoot();

			rootNode = ( XmlNode ) xmlDocument.view;
			int categorysize = rootNode.items.size();
			for ( int i = 0; i < categorysize; i++ ) {
				// text between tags is kept as a ContainerItem, which makes no record
				if ( !( rootNode.get( i ) instanceof XmlNode ) )
					continue;
				category = ( XmlNode ) rootNode.get( i );
				for ( int j = 0; j < category.items.size(); j++ ) {
					if ( !( category.get( j ) instanceof XmlNode ) )
						continue;
					Hashtable temp = new Hashtable();
					item = ( XmlNode ) category.get( j );
					temp.put( "tpp", item.name );
					for ( int k = 0; k < item.attributes.count; k++ ) {
						// each attribute takes five slots: name at 1, value at 4
						String key = item.attributes.cells[ k * 5 + 1 ], value = item.attributes
								.cells[ k * 5 + 4 ];
						temp.put( key, value );
					}
					output.addElement( temp );
				}
			}
		}
		catch ( Exception e ) {
			// keep the records parsed so far
		}
		// Copies the Vector into a typed array in parse order.
		int size = output.size();
		Hashtable[] ret = new Hashtable[ size ];
		for ( int i = 0; i < size; i++ ) {
			ret[ i ] = new Hashtable();
			ret[ i ] = ( Hashtable ) output.elementAt( i );
		}
		return ret;
	}

	/**
	 * Layout: a big-endian short entry count, then per entry a one-byte key length, the key bytes,
	 * a two-byte value length and the value bytes, which is what packRecords writes. A missing or
	 * empty record gives an empty table, and a read error keeps the entries read so far.
	 */
	protected static final Hashtable loadRecords() {
		Hashtable ret = new Hashtable();
		byte[] data = readRecord();
		if ( data == null )
			return ret;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			DataInputStream dis = new DataInputStream( bais );
			short size = dis.readShort();
			for ( int i = 0; i < size; i++ ) {
				byte length1 = dis.readByte();
				String key = readUtf( readBytes( length1,
						dis ), 0, length1 );
				short length2 = dis.readShort();
				String value = readUtf( readBytes( length2,
						dis ), 0, length2 );
				ret.put( key, value );
			}
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Entries follow the Hashtable's key order. Keys and values must be Strings; any exception is
	 * printed and null is returned. Example: {"a":"bc"} packs as 00 01, 01 61, 00 02 62 63.
	 */
	protected static final byte[] packRecords(Hashtable aHashtable)
    {
		if(aHashtable==null)
			return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int size = aHashtable.size();
        Enumeration enum1 = null;
        try
        {
            enum1 = aHashtable.keys();
            byte sizeToShort[] = new byte[2];
            writeShort(sizeToShort, 0, (short) size);
            baos.write(sizeToShort);
            
            while (enum1.hasMoreElements())
            {
                String key = ((String) enum1.nextElement());
                byte[] key_bytes = key.getBytes("UTF-8");
                int len = 1 + key_bytes.length;
                String value = (String) aHashtable.get(key);
                byte[] value_bytes = value.getBytes("UTF-8");
                len += 2 + value_bytes.length;
                byte[] resultRecord = new byte[len];
                // pack key 
                resultRecord[0] = (byte) key_bytes.length;
                System.arraycopy(key_bytes, 0, resultRecord, 1, key_bytes.length);
                int pos = 1 + key_bytes.length;
                
                //  pack value
                writeShort(resultRecord, pos, (short) value_bytes.length);
                pos += 2;
                System.arraycopy(value_bytes, 0, resultRecord, pos, value_bytes.length);
                
                baos.write(resultRecord);
            }
            return baos.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
	/**
	 * Non-positive length or null stream gives null. If the stream ends early, the unread bytes
	 * stay zero.
	 */
	private static byte[] readBytes( int length, DataInputStream dis ) {
		if ( length <= 0 || dis == null ) {
			return null;
		}
		byte[] bs = null;
		try {
			bs = new byte[ length ];
			for ( int i = 0; i < length; i++ ) {

				bs[ i ] = dis.readByte();
			}
		}
		catch ( IOException ioe ) {
		}
		return bs;
	}

	/**
	 * Decodes the first dataLen bytes of buf as modified UTF-8. Any failure, including a null buf,
	 * yields "".
	 */
	private static String readUtf( byte[] buf, int dataOffset, int dataLen ) {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		String str = "";
		try {
			// prepend the two-byte length that readUTF expects
			byte[] destBuf = new byte[ dataLen + 2 ];
			destBuf[ 0 ] = ( byte ) ( dataLen >> 8 );
			destBuf[ 1 ] = ( byte ) dataLen;
			System.arraycopy( buf, 0, destBuf, 2, dataLen );
			bais = new ByteArrayInputStream( destBuf );
			dis = new DataInputStream( bais );
			str = dis.readUTF();
			dis.close();
			dis = null;
			bais.close();
			bais = null;
			return str;
		}
		catch ( java.io.IOException ioe ) {
		}
		catch ( Exception e ) {
		}
		finally {
			if ( dis != null ) {
				try {
					dis.close();
				}
				catch ( IOException e ) {
				}
			}
			if ( bais != null ) {
				try {
					bais.close();
				}
				catch ( IOException e ) {
				}
			}
		}
		return str;
	}
	/**
	 * Chars below 0x80 take one byte, below 0x800 two, and other chars take three, e.g. 0xE9
	 * becomes C3 A9. Surrogate halves are each encoded on their own.
	 */
	protected static final byte[] encodeUtf8( String aSource ) {
		if ( aSource == null ) {
			return null;
		}
		int length = aSource.length();
		// Sized for the longest branch at four bytes per char, then trimmed to pos below.
		byte[] encoded = new byte[ length << 2 ];
		int pos = 0;
		for ( int i = 0; i < length; i++ ) {
			int currentChar = aSource.charAt( i );
			if ( currentChar < 0x80 ) {
				encoded[ pos++ ] = ( byte ) currentChar;
			}
			else if ( currentChar < 0x800 ) {
				encoded[ pos++ ] = ( byte ) ( ( currentChar >> 6 ) & 0x1F | 0xC0 );
				encoded[ pos++ ] = ( byte ) ( currentChar & 0x3F | 0x80 );
			}
			else if ( currentChar < 0x10000 ) // 65536
			{
				encoded[ pos++ ] = ( byte ) ( ( currentChar >> 12 ) & 0x0F | 0xE0 );
				encoded[ pos++ ] = ( byte ) ( ( currentChar >> 6 ) & 0x3F | 0x80 );
				encoded[ pos++ ] = ( byte ) ( currentChar & 0x3F | 0x80 );
			}
			else if ( currentChar < 0x200000 ) // 2097152
			{
				encoded[ pos++ ] = ( byte ) ( ( currentChar >> 18 ) & 0x07 | 0xF0 );
				encoded[ pos++ ] = ( byte ) ( ( currentChar >> 12 ) & 0x3F | 0x80 );
				encoded[ pos++ ] = ( byte ) ( ( currentChar >> 6 ) & 0x3F | 0x80 );
				encoded[ pos++ ] = ( byte ) ( currentChar & 0x3F | 0x80 );
			}
		}
		byte[] out = new byte[ pos ];
		for ( int i = 0; i < pos; i++ ) {
			out[ i ] = encoded[ i ];
		}
		return out;
	}

	/**
	 * Opens the "pribenex" store once and caches it; every settings read and write uses record 1.
	 */
	private static RecordStore getRecordStore() throws RecordStoreException {
		if ( recordStore == null ) {
			// The true flag creates the store when it does not exist yet.
			recordStore = RecordStore.openRecordStore( "pribenex", true );
			
			// add an empty record so that record 1 exists
			byte[] tmp = new byte[ 0 ];
			if ( recordStore.getNumRecords() == 0 )
				recordStore.addRecord( tmp, 0, 0 );
		}
		return recordStore;
	}

	/**
	 * An empty record or a store error returns null, which loadRecords treats as no saved entries.
	 */
	private static byte[] readRecord() {
		byte[] data = null;
		try {
			data = getRecordStore().getRecord( 1 );
		}
		catch ( RecordStoreException e ) {

			e.printStackTrace();
		}
		if ( data == null || data.length == 0 )
			return null;
		return data;
	}


	/**
	 * Overwrites record 1, which getRecordStore creates beforehand. Errors, including null data,
	 * are printed and ignored.
	 */
	protected static void writeRecord(byte[] data)
    {
        try
        {
            getRecordStore().setRecord(1, data, 0, data.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
	/**
	 * Uses a fixed key made from a string literal in the platform default encoding.
	 */
	protected static byte[] encrypt( byte[] in ) {
		TeaCipher tc = new TeaCipher();
		return tc.encrypt( in, new String( "KEY_PLACEHOLDER!" ).getBytes() );
	}

	/**
	 * Steps are scaled by 100 as fixed-point. num must exceed 2, since the step divides by num -
	 * 2. Example: num 4, blue from 0 to 200 gives a step of 10000, so the colours are 0, 100, 200,
	 * 200. The last computed step already reaches endColor.
	 */
	protected static int[] gradientColors( int num, int startColor, int endColor ) {
		int startR = ( startColor >> 16 );
		int startG = ( startColor >> 8 & 0xFF );
		int startB = ( startColor & 0xFF );
		int endR = ( endColor >> 16 );
		int endG = ( endColor >> 8 & 0xFF );
		int endB = ( endColor & 0xFF );

		int stepR = ( endR - startR ) * 100 / ( num - 2 );
		int stepG = ( endG - startG ) * 100 / ( num - 2 );
		int stepB = ( endB - startB ) * 100 / ( num - 2 );

		int colors[] = new int[ num ];
		colors[ 0 ] = startColor;
		colors[ num - 1 ] = endColor;
		for ( int pos = 1; pos < num - 1; pos++ ) {
			colors[ pos ] = ( ( startR + pos * stepR / 100 ) << 16 )
					| ( ( startG + pos * stepG / 100 ) << 8 )
					| ( startB + pos * stepB / 100 );
		}
		return colors;
	}
}
