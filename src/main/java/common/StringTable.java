/*
 * Loads a key=value text resource into a table and answers lookups with fallbacks: getText gives
 * the key itself when missing, and getInt gives the default when missing or not a number. Static
 * helpers read resources as lines or raw text and split strings on '|' or on line ends. Lines come
 * from readLine, which reads either readUTF records or bytes ended by a carriage return.
 */
package common;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class StringTable {
   private Hashtable entries;

   public StringTable(String path, boolean utf) {
      this.entries = new Hashtable();
      this.loadEntries(path, true);
   }

   /**
    * Byte mode returns null for an empty line as well as at the end of the input, and a read error
    * keeps whatever was read so far.
    */
   public static final String readLine(DataInputStream in, boolean utf) throws IOException {
      if (utf) {
         return in.readUTF();
      } else {
         StringBuffer line = new StringBuffer();

         try {
            while(true) {
               int ch;
               if ((ch = in.readUnsignedByte()) != '\r') {
                  line.append((char)ch);
                  continue;
               }

               // skip the byte following the carriage return
               in.readByte();
               break;
            }
         } catch (Exception e) {
         }

         return line.length() > 0 ? line.toString() : null;
      }
   }

   private void loadEntries(String path, boolean utf) {
      try {
         InputStream stream = Main.getResourceAsStream(path);
         DataInputStream in = new DataInputStream(stream);

         try {
            String line;
            while((line = readLine(in, utf)) != null) {
               int separator;
               // Splits at the first '=', so 'a=b=c' stores value 'b=c' under 'a'. Lines without
               // '=' are skipped, and a repeated key keeps its last value. Reading ends at the
               // first null line or at an EOFException.
               if ((separator = line.indexOf('=')) >= 0) {
                  String key = line.substring(0, separator);
                  line = line.substring(separator + 1, line.length());
                  this.entries.put(key, line);
               }
            }
         } catch (EOFException e) {
         }

         stream.close();
         in.close();
         System.gc();
      } catch (Throwable t) {
         // Any other failure, checked or not, leaves the constructor unwrapped.
         throw rethrow(t);
      }
   }

   public final String getText(String key) {
      return this.entries.get(key) == null ? key : (String)this.entries.get(key);
   }

   public final int getInt(String key, int defaultValue) {
      if (this.entries.get(key) == null) {
         return defaultValue;
      } else {
         int value;
         try {
            value = Integer.parseInt((String)this.entries.get(key));
         } catch (Exception e) {
            value = defaultValue;
         }

         return value;
      }
   }

   // always splits on '|', the separator argument is not used
   public static final String[] splitPipes(String text, char separator) {
      int count = 1;

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == '|') {
            ++count;
         }
      }

      String[] parts = new String[count];

      // Parts are filled from the end by cutting at the last '|': 'a|b|c' yields c, then b, and
      // 'a' is left for parts[0]. Text without '|' gives one part.
      while(--count > 0) {
         parts[count] = text.substring(text.lastIndexOf('|') + 1);
         text = text.substring(0, text.lastIndexOf('|'));
      }

      parts[0] = text;
      return parts;
   }

   public StringTable() {
   }

   public static String readResourceText(String path) {
      StringBuffer text = new StringBuffer();

      try {
         DataInputStream in = new DataInputStream(Main.getResourceAsStream(path));

         try {
            while(true) {
               // Each byte becomes one char from 0 to 255; reading stops at the first exception,
               // normally the end of the input.
               text.append((char)in.readUnsignedByte());
            }
         } catch (Exception e) {
            in.close();
         }
      } catch (Exception e) {
      }

      return text.toString();
   }

   public static String[] splitLines(String text) {
      Vector lines = new Vector();
      text = new String(text);

      // Cuts at each '\r' and skips it and the char after it: 'a\r\nb' gives 'a' and 'b'.
      for(int lineEnd = 0; text != null; text = lineEnd == -1 ? null : text.substring(lineEnd + 2)) {
         String rest = text;
         lines.addElement((lineEnd = text.indexOf('\r')) == -1 ? new String(rest) : rest.substring(0, lineEnd));
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public static String[] readLines(String path, boolean utf) {
      InputStream is = Main.getResourceAsStream(path);
      DataInputStream in = new DataInputStream(is);
      Vector v = new Vector();

      try {
         String str;
         while((str = readLine(in, utf)).length() > 0) {
            v.addElement(str);
         }
      } catch (Exception e) {
      }

      // The loop mostly ends by an exception at the end of the input, so the stream is closed
      // here; closing in closes is too.
      try {
         in.close();
      } catch (Exception closing) {
      }

      String[] lines = new String[v.size()];
      v.copyInto(lines);
      return lines;
   }

   public static String readJoinedLines(String path, boolean utf) {
      // Reads in readUTF mode and puts '\r' after every line, so lines a and b become 'a\rb\r'.
      String[] src = readLines(path, true);
      String dst = "";

      for(int i = 0; i < src.length; ++i) {
         dst = dst + src[i] + '\r';
      }

      return dst;
   }

   // passes any throwable on unchanged without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
