package esa.egos.edds.streamclient.store.param;

import esa.egos.edds.streamclient.store.StoreParamToFile;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.lang.reflect.InvocationTargetException;

/**
 * Factory pattern for StoreParamToFile. The Factory gets the StoreParamToFile instance according to a parameter.
 * The StoreParamToFile class name must follow the pattern "SaveAs_" + XXX where XXX is the value passed to the factory.
 * As eg. "SaveAs_XML".
 * 
 */
public class ParamToFileFactory {
	private static final String CLASS_NAME_PREFIX = "SaveAs_";
	private static final String CLASS_PACKAGE = "esa.egos.edds.streamclient.store.param.";
	
	/**
	 * Returns the StoreParamToFile instance according to the given output format (outputFormat parameter). 
	 *
	 * Class name must follow the pattern "SaveAs_"+ outputFormat.toUpperCase()
	 *
	 * @param outputFormat  Suffix of the StoreParamToFile class to be instantiated. (Must follow the pattern described previously).
	 *
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 *
	 * @return StoreParamToFile
	 */
	public static StoreParamToFile getFileStorerByType(String outputFormat, long seconds,
			String outboxFolder, NotificationManager nm, boolean isDarcParamBinary)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException, SecurityException {
		// The suffix is upper-cased, so "xml", "Xml" and "XML" all select SaveAs_XML. A null
		// outputFormat throws NullPointerException here.
		// For example, "proto" gives "esa.egos.edds.streamclient.store.param.SaveAs_PROTO", so
		// only classes in this package can be chosen.
		String className = CLASS_PACKAGE + CLASS_NAME_PREFIX + outputFormat.toUpperCase();
		try {
			Class<?> theClass = Class.forName(className);
			// The target class must declare exactly (long, String, NotificationManager, Boolean),
			// so the flag is boxed to match. A missing constructor raises NoSuchMethodException to
			// the caller.
			return (StoreParamToFile) theClass.getDeclaredConstructor(long.class,String.class,NotificationManager.class,Boolean.class)
		                          		 .newInstance(seconds, outboxFolder, nm, Boolean.valueOf(isDarcParamBinary));
		} catch(ClassNotFoundException e) {
			// Only a missing class is rewritten as a configuration message. Other reflection
			// failures propagate unchanged.
			throw new ClassNotFoundException("The option output.format=" + outputFormat + " is not valid. Unable to find a converter. Please check your configuration and restart the application.");
		}
	}

}
