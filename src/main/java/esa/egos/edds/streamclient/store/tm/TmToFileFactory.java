/*
 * Picks and builds the storer for a configured output format by reflection. The format text is
 * mapped to a class name in this package, and that class is loaded and created through its (long,
 * String, NotificationManager) constructor. Any SaveAs_ class here that has that constructor and
 * extends StoreTmToFile can be chosen this way without changing this factory.
 */
package esa.egos.edds.streamclient.store.tm;

import esa.egos.edds.streamclient.store.StoreTmToFile;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.lang.reflect.InvocationTargetException;

public class TmToFileFactory {

	private final static String CLASS_NAME_PREFIX = "SaveAs_";
	private final static String CLASS_PACKAGE = "esa.egos.edds.streamclient.store.tm.";
	
	public static StoreTmToFile getFileStorerByType(String outputFormat, 
			long seconds, String outboxFolder, NotificationManager nm) 
					throws ClassNotFoundException, InstantiationException, IllegalAccessException,
						   IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
						   SecurityException {
		
		// Upper-casing makes the option case-insensitive, for example "xml" resolves to
		// SaveAs_XML.
		// SaveAs_<OUTPUT format as in configuration file, upper case>
		String className = CLASS_PACKAGE + CLASS_NAME_PREFIX + outputFormat.toUpperCase();
		
		try {
			// A missing class is rethrown below with a message naming the bad option. Other
			// reflection failures reach the caller unchanged.
			Class<?> theClass = Class.forName(className);
			
			return (StoreTmToFile) theClass.getDeclaredConstructor(long.class, String.class, NotificationManager.class)
					.newInstance(seconds, outboxFolder, nm);
			
		} catch (ClassNotFoundException e) {
			throw new ClassNotFoundException("The option output.format=" + outputFormat + " is not valid. " 
                    +  "Unable to find a converter. Please check your configuration and restart the application.");
		}
						
	}
	
}
