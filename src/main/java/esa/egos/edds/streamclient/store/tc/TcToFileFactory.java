package esa.egos.edds.streamclient.store.tc;

import esa.egos.edds.streamclient.store.StoreTcToFile;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.lang.reflect.InvocationTargetException;

/**
 * Factory pattern for StoreTcToFile. The Factory gets the StoreTcToFile instance according to a parameter.
 * The StoreTcToFile class name must follow the pattern "SaveAs_" + XXX where XXX is the value passed to the factory.
 * As eg. "SaveAs_XML".
 * 
 */
public class TcToFileFactory {
	private static final String CLASS_NAME_PREFIX = "SaveAs_";
	private static final String CLASS_PACKAGE = "esa.egos.edds.streamclient.store.tc.";
	
	/**
	 * Returns the StoreTcToFile instance according to the given output format (outputFormat parameter). 
	 *
	 * Class name must follow the pattern "SaveAs_"+ outputFormat.toUpperCase()
	 *
	 * @param outputFormat  Suffix of the StoreTcToFile class to be instantiated. (Must follow the pattern described previously).
	 *
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 *
	 * @return StoreTcToFile
	 */
	public static StoreTcToFile getFileStorerByType(String outputFormat, long seconds,
			String outboxFolder, NotificationManager nm)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException, SecurityException {
		// The suffix is upper-cased, so "xml", "Xml" and "XML" all select SaveAs_XML. A null
		// outputFormat throws NullPointerException here.
		// For example, "gdds" gives "esa.egos.edds.streamclient.store.tc.SaveAs_GDDS", so only
		// classes in this package can be chosen.
		String className = CLASS_PACKAGE + CLASS_NAME_PREFIX + outputFormat.toUpperCase();
		try {
			Class<?> theClass = Class.forName(className);
			// The target class must declare exactly (long, String, NotificationManager). A missing
			// constructor raises NoSuchMethodException, and a class of another type raises
			// ClassCastException.
			return (StoreTcToFile) theClass.getDeclaredConstructor(long.class,String.class,NotificationManager.class)
		                          		.newInstance(seconds, outboxFolder, nm);
		} catch(ClassNotFoundException e) {
			// Only a missing class is rewritten as a configuration message. Other reflection
			// failures propagate unchanged.
			throw new ClassNotFoundException("The option output.format=" + outputFormat + " is not valid. Unable to find a converter. Please check your configuration and restart the application.");
		}
	}

}
