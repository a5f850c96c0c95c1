/*
 * Builds the event-record file storer for a configured output format by reflection. A new format
 * only needs a class in this package named SaveAs_ plus the upper-cased format, with a (long,
 * String, NotificationManager) constructor.
 */
package esa.egos.edds.streamclient.store.ev;

import esa.egos.edds.streamclient.store.StoreEvToFile;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.lang.reflect.InvocationTargetException;

public class EvToFileFactory {

	private final static String CLASS_PACKAGE = "esa.egos.edds.streamclient.store.ev.";
	private final static String CLASS_NAME_PREFIX = "SaveAs_";

	public static StoreEvToFile getFileStorerByType(String outputFormat, long secondsBeforeSaving, String outboxFolder, NotificationManager nm)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException,
			SecurityException {
		// For example "xml" becomes esa.egos.edds.streamclient.store.ev.SaveAs_XML; a null format
		// throws NullPointerException here.
		String className = CLASS_PACKAGE + CLASS_NAME_PREFIX + outputFormat.toUpperCase();
		try {
			Class<?> theClass = Class.forName(className);
			return (StoreEvToFile) theClass.getDeclaredConstructor(long.class, String.class, NotificationManager.class)
					.newInstance(secondsBeforeSaving, outboxFolder, nm);
		} catch (ClassNotFoundException e) {
			// Only a missing class is turned into this configuration message; other reflection
			// failures and a failed cast propagate unchanged.
			throw new ClassNotFoundException("The option output.format="
					+ outputFormat
					+ " is not valid. Unable to find a converter. Please check your configuration and restart the application.");
		}
	}
}
