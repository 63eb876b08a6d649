package com.a.a.a.c;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/** 
 * A very simple ProperitesFile class that retrives values from properties files.
 */
public class PropertiesFile {
   
   /** The string that marks beginning of a comment.*/
   public static final String COMMENT_PREFIX = "#";
   /** The char used for separating keys and values.*/
   public static final char KEY_VALUE_SEPARATOR = '=';
   
   /**
    * Filled by the logger initializer below, as in StreamUtils.
    */
   static Class ownerClass;

   /**
    * Logger.
    */
   private static final Logger log = LogManager.getLogger(ownerClass == null ?
         (ownerClass = classForName("com.a.a.a.c.PropertiesFile")) : ownerClass);
   
   /** The map to store the property values.*/
   private Hashtable properties;
   
   /**
    * Constructor. This does a few things. <br>
    * <ul>
    * <li>Read from input stream and store the values to a map. It splits the
    * lines by determining where the key/value is divided in the line.</li>
    * <li>If a line begins with a comment prefix, it is skipped.</li>
    * </ul>
    *
    * @param file - input stream read the content from.
    * @throws IOException - if any IO exception is thrown, or a line is malformed
    */
   public PropertiesFile(final InputStream file) throws IOException {
      // Always decoded as UTF-8, whatever the platform default. The stream is not closed here.
      final InputStreamReader in = new InputStreamReader(file, "UTF-8");
      properties = new Hashtable();
      
      // read string from streamreader.
      final StringBuffer sb = new StringBuffer();
      final char[] content = new char[1024];
      // The whole input is read into memory before any line is parsed.
      for (int bytesRead = in.read(content, 0, 1024); bytesRead != -1;
            bytesRead = in.read(content, 0, 1024)) {
         sb.append(content, 0, bytesRead);
      }
      
      // pick up each line, split them at equal and add them to the map.
      final String[] lines = StringUtils.split(sb.toString(), '\n', 0);
      for (int i = 0; i < lines.length; i++) {
         lines[i] = lines[i].trim();
         // Only a '#' that is the first non-blank character marks a comment; a '#' later in the
         // line stays part of the value.
         if (lines[i].startsWith(COMMENT_PREFIX) || (lines[i].length() == 0)) {
            continue;
         }
         if (lines[i].length() > 0 && lines[i].indexOf("=") < 0) {
        	 log.error("Error at line " + i + ": The property line to be parsed should have at least 1 equal sign.");
        	 throw new IOException("Error at line " + i + ": The property line to be parsed should have at least 1 equal sign.");        	 
         }
         
         final String line = StringUtils.stripLineEnding(lines[i]);
         // Limit 2 splits at the first '=' only, so "a=b=c" gives key "a" and value "b=c".
         String[] lineContent = StringUtils.split(line, KEY_VALUE_SEPARATOR, 2);

         // the following handles the cases where a property with empty value is encountered
         String key, value;
         // "key=" yields a single member because split drops an empty trailing part, so an empty
         // value is supplied here.
         if (lineContent.length == 1) {
        	 lineContent = new String[]{lineContent[0], ""};
         } 
         
         key = lineContent[0].trim();
         value = lineContent[1].trim();
         // the following handles the case where an empty key is encountered.
         if ("".equals(key)) {
    		 log.error("Error at line " + i + ": Key must not be empty!");
    		 throw new IOException("Error at line " + i + ": Key must not be empty!");        	 
         }
         // put returns the earlier value, so a repeated key is detected only after the new value
         // has replaced it; the exception aborts construction anyway.
         String res = (String) properties.put(key, value);
         if (res != null) {
    		 log.error("Error at line " + i + ": Key must be unique!");
       	 	throw new IOException("Error at line " + i + ": Key must be unique!");        	 
         }
      }
   }

   /**
    * Constructor to use a Hashtable as backend store.
    * @param newProperties new input hashtable.
    */
   public PropertiesFile(final Hashtable newProperties) {
      // The table is used as given, not copied, so later changes by the caller are visible. Values
      // must be Strings or getProperty fails on its cast.
      properties = newProperties;
   }
   
   /**
    * Loads a class by name, rethrowing a missing class as NoClassDefFoundError.
    * @param className The name of the class to transform to a Class instance.
    * @return Class instance for given className.
    * @see Class#forName(String)
    */
   static Class classForName(final String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /** gets the property given the key.
    * @param key - the key to get the values.
    * @return the value of that key, null if no matching key
    */
   public String getProperty(final String key) {
      return (String) properties.get(key);
   }
   
   /** returns all keys in this java properties object.
    * @return String array of keys.
    */
   public String[] keys() {
      // Keys are counted in a first pass to size the array and copied in a second; every key must
      // be a String.
      int i = 0;
      
      // count the keys first to size the array.
      for (final Enumeration e = properties.keys(); e.hasMoreElements();) {
         e.nextElement();
         ++i;
      }
      
      final String[] result = new String[i];
      
      i = 0;
      for (final Enumeration e = properties.keys(); e.hasMoreElements();) {
         result[i] = (String) e.nextElement();
         ++i;
      }
      
      return result;
   }
}
