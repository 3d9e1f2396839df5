/*
 * Loads key/value settings from a UTF-8 properties file into an in-memory table, then reads two
 * XML definition files whose paths come from that table, and answers lookups against all three
 * tables. LoadConfig fixes the order: the properties must load first, because both XML paths are
 * read from them before either parser runs. The static helpers format the current or a given time
 * as compact digit strings, join array elements with commas, turn stack traces into text, zip
 * folders and sleep until a deadline.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppConfig {


		/**
		 * Filled by ParseAttrFile, with each entry mapping an id to that same id, so a lookup
		 * returns its own key when present.
		 */
		private Hashtable htAttrs = new Hashtable();              //hash table with attribute file id to attribute mapping
		/**
		 * Filled by ParseResourceDefFile, mapping each ResourceDef "type" attribute to its
		 * "displayName" attribute.
		 */
		private Hashtable htResources = new Hashtable(); 
		private  Hashtable<String, String> perfConfigParams = new Hashtable<String, String>(); 
		private String attributeDefFile = "Config/AttributeDef.xml";
		private String resourceDefFile = "Config/ResourceDef.xml";

		public boolean LoadConfig(String configname) {
		
		// Returns before touching the XML files when the properties cannot be loaded, since the
		// definition paths come from them.
		if (loadAppConfig(configname) == false) {
			return false;
		}

		// An absent key yields the empty string here and replaces the initial path, so the
		// properties must name both files.
		attributeDefFile = getPerfConfigVal("attribute.def.file", "");
		resourceDefFile = getPerfConfigVal("resource.def.file", "");

		if (ParseAttrFile() == false) {
			return false;
		}

		return ParseResourceDefFile();

		}

		public void updateConfigProperties(Hashtable<String,String> params)
		{
			if(null==params)
				return ;
			perfConfigParams.putAll(params);
		}
		/**
		 * Returns true only when the file exists and loads without an exception; a missing file
		 * returns false without logging, and a read failure is logged and also returns false.
		 */
		private boolean loadAppConfig(String configname) {

			boolean result = false;
			InputStreamReader inputStreamReader = null;

			try {

				File file = new File(configname);
				if (!file.exists()) {
					return result;
				}

				Properties p = new Properties();
				// A UTF-8 reader is used rather than the raw stream, because Properties.load on a
				// byte stream assumes ISO-8859-1.
				inputStreamReader = new InputStreamReader(new FileInputStream(configname), "UTF-8");
				p.load(inputStreamReader);
			
				Enumeration names = p.propertyNames();
				String tempKey = "";
				while (names.hasMoreElements()) {
					tempKey = (String) names.nextElement();
					perfConfigParams.put(tempKey, p.getProperty(tempKey));
				}
				result = true;

			} catch (Exception e) {
				AppLogger.log(LogCategory.probe, LogLevel.debug,
						"Exception while parsing properties file:" + configname + " in loadAppConfig");
				AppLogger.log(LogCategory.probe, LogLevel.error, getStackTrace(e));
			}
			finally {
				if (inputStreamReader != null) {
					try {
						inputStreamReader.close();
					} catch (IOException e) {
						AppLogger.trace(e, LogCategory.probe,"Failed to close input stream reader after reading configuration file, Filename: %s" , configname);
					}
				}
			}
			return result;
		}

		public  String getPerfConfigVal(String key, String defValue) {

			// Seeding value with the default means the catch path also returns the default, for
			// instance when key is null and Hashtable.get throws.
			String value = defValue;
			try {
				value = perfConfigParams.get(key);
				if (value != null) {
					return value;
				} else {
					return defValue;
				}

			} catch (Exception e) {
				AppLogger.log(LogCategory.probe, LogLevel.error, "Config file has no such key %s", key);
				AppLogger.log(LogCategory.probe, LogLevel.error, "Exception %s in getPerfConfigVal", e.toString());
				AppLogger.log(LogCategory.probe, LogLevel.error, getStackTrace(e));
			}

			return value;

		}

		public int getPerfConfigValInt(String key, int defValue) {
			// Passing null as the default tells an absent key apart from a present one, so only
			// present values reach the parser.
			String raw = getPerfConfigVal(key, null);

			if (raw == null)
				return defValue;

			return AppUtil.parseInt(raw, defValue);
		}

			
		public boolean ParseAttrFile() {

			NodeList items = null;
			Element elm = null;
			int i = 0;
			try {
				// Each AttributeDef element becomes one entry; a later element with the same id
				// replaces an earlier one.
				items = XmlUtils.parseFile(attributeDefFile).getElementsByTagName("AttributeDef");
				if (items != null) {
					for (i = 0; i < items.getLength(); i++) {
						if (items.item(i) instanceof Element) {
							elm = (Element) items.item(i);
							htAttrs.put(XmlUtils.getAttribute(elm, "id", ""), XmlUtils.getAttribute(elm, "id", ""));
						}
					}
				}

				
			} catch (Exception e) {
				// Any exception returns false without logging; entries added before the failure
				// stay in the table.
				return false;
			}

			return true;

		}

		public String getAttrId(String key) {

			String value = "";

			try {

				// For an unknown key get returns null, and the resulting NullPointerException is
				// caught, so callers get an empty string instead of an exception.
				value = htAttrs.get(key).toString();
			} catch (Exception e) {

				AppLogger.log(LogLevel.error, "Attr file has no such key " + key);
			}

			return value;
		}
		
		public boolean ParseResourceDefFile() {

			NodeList items = null;
			Element elm = null;
			int i = 0;
			try {
				// For duplicate types the last ResourceDef element in document order wins.
				items = XmlUtils.parseFile(resourceDefFile).getElementsByTagName("ResourceDef");
				if (items != null) {
					for (i = 0; i < items.getLength(); i++) {
						if (items.item(i) instanceof Element) {
							elm = (Element) items.item(i);
							htResources.put(XmlUtils.getAttribute(elm, "type", ""), XmlUtils.getAttribute(elm, "displayName", ""));
						}
					}
				}

				
			} catch (Exception e) {
				return false;
			}

			return true;

		}

		public String getResourceName(String key) {

			String value = "";

			try {

				value = htResources.get(key).toString();
			} catch (Exception e) {

				AppLogger.log(LogLevel.error, "Resource file has no such key " + key);
			}

			return value;
		}

		 public static String getHMS(TimeZone tz) {

	        String FORMAT_DATE = "HHmmss";

	        Calendar calendar = Calendar.getInstance();
	        // A new formatter is built on each call because SimpleDateFormat holds mutable state
	        // and must not be shared between threads.
	        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE);
	        sdf.setTimeZone(tz);
	        return sdf.format(calendar.getTime());
	    }

		 public static String getYMD(TimeZone tz) {

		        String FORMAT_DATE = "yyyyMMdd";

		        Calendar calendar = Calendar.getInstance();
		        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE);
		        sdf.setTimeZone(tz);
		        return sdf.format(calendar.getTime());
		    }

		 public static String getYMD(Calendar calendar) {

		        String FORMAT_DATE = "yyyyMMdd";
		        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE);
		        // The calendar's own time zone is applied, so the digits match its wall-clock
		        // fields rather than the JVM default zone.
		        sdf.setTimeZone(calendar.getTimeZone());
		        return sdf.format(calendar.getTime());
		    }


		 

		public static String getTime(TimeZone tz) {

			String FORMAT_DATE = "yyyyMMdd_HHmmss";
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE);
			sdf.setTimeZone(tz);
			return sdf.format(calendar.getTime());
		}
		
		public static String getTime(Calendar calendar) {

		      String FORMAT_DATE = "yyyyMMdd_HHmmss";
		      SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE);
		      sdf.setTimeZone(calendar.getTimeZone());
		      return sdf.format(calendar.getTime());
		      
		  }

		public static String getTime(String rfcTime) {

			// Turns text shaped like yyyy-MM-dd HH:mm:ss.0 into yyyyMMdd_HHmmss by dropping dashes
			// and colons, turning the space into an underscore and removing each ".0" sequence.
			rfcTime = rfcTime.replaceAll("-", "");
			rfcTime = rfcTime.replaceAll(":", "");
			rfcTime = rfcTime.replaceAll(" ", "_");
			rfcTime = rfcTime.replaceAll("[.]0", "");
			return rfcTime;
		}
		
		public static String convertTimeToUTC(long timeInLong){
			
			String FORMAT_DATE = "yyyyMMdd_HHmmss";
	        Calendar cal = Calendar.getInstance();
	        cal.setTimeInMillis(timeInLong);
	        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE);
	        // The millis are read as time since the epoch and always rendered in UTC, whatever the
	        // JVM default zone.
	        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	        return sdf.format(cal.getTime());
			
		}

		public static String arrayToString(Object obj){
		 		// Array.getLength throws IllegalArgumentException when obj is not an array;
		 		// primitive arrays work as well as object arrays.
		 		int length = Array.getLength(obj);
		 		int lastIndex = length -1;
		 		StringBuffer sb=new StringBuffer( 2*(length+1) );
		 		// A comma goes between elements but not after the last, e.g. int[]{1, 2, 3} gives
		 		// "1,2,3", and an empty array gives "".
		 		for(int i=0;i<length;i++){  
		 			sb.append(Array.get(obj, i));
		 			if(i!=lastIndex){
		 				sb.append(',');
		 			}		 			
		 		}		 		  		  	   
		    return sb.toString();
		}
		
		public static String arrayToString(String message, Object obj){
	 		int length = Array.getLength(obj);
	 		int lastIndex = length -1;
	 		StringBuffer sb=new StringBuffer( 2*(length+1) + message.length() );
	 		for(int i=0;i<length;i++){  
	 			// Each element is prefixed with message and '#', e.g. message "id" and {4, 5} give
	 			// "id#4,id#5".
	 			sb.append(message+"#"+Array.get(obj, i));
	 			if(i!=lastIndex){
	 				sb.append(',');
	 			}		 			
	 		}		 		  		  	   
	    return sb.toString();
	}
		
		public static String getStackTrace(final Exception e) {

			
			
			final StringWriter errors = new StringWriter();                                  

			 e.printStackTrace(new PrintWriter(errors));

			return errors.toString();                                                         
	    }

		public static void zipDirectory(String dirPath, String outputFileName, boolean includeRoot)
		{
			// The output name is passed before the directory, the reverse of this method's own
			// parameter order.
			AppUtil.zipDirectory(outputFileName, dirPath, includeRoot, null);
		}
		
		public static void zipDir(String dirName, String nameZipFile, ZipOutputStream zos, boolean includeRoot) {
			
			// The folder's files become entries of the caller's stream, named relative to dirName;
			// includeRoot takes in subfolders too.
			File dir = new File(dirName);
			try {
				for (File file : FileUtils.listFiles(dir, null, includeRoot)) {
					// For example, with dirName "logs" the file logs/a/b.txt becomes the entry
					// "a/b.txt". The stream stays open for the caller to finish. An IOException
					// ends the loop, so files not yet added are left out, and it is only traced.
					zos.putNextEntry(new ZipEntry(dir.toPath().relativize(file.toPath()).toString()));
					Files.copy(file.toPath(), zos);
					zos.closeEntry();
				}
			} catch (IOException e) {
				AppLogger.trace(e, LogCategory.probe, "Failed to zip folder %s", dirName);
			}
		}
		
		/**
		 * 
		 * @param msec
		 * Sleeps for the input parameter passed.
		 */
		public static void MeghaSleep(Long msec) {
		    
		    // The deadline is fixed once, so sleeping in 200 ms steps can overshoot it by up to
		    // about one step; zero or negative values return at once, and a null argument fails on
		    // unboxing.
		    Long time =  System.currentTimeMillis() + msec ;
		    while(true) {
		    
		        if(System.currentTimeMillis() >= time) {
		                break;
		        }
		        else {
		            try {
		                Thread.sleep(200);
		            }	
		           catch (InterruptedException e) {
		        	   // An interrupt is only logged and the loop carries on, so it does not end
		        	   // the wait early.
		        	   AppLogger.log(LogCategory.probe, LogLevel.debug, "Exception "+e.toString()+" in MeghaSleep");
		  				AppLogger.log(LogCategory.probe, LogLevel.error, getStackTrace(e));
		                
		            }
		       }
		    }
		   
		  }

	}
