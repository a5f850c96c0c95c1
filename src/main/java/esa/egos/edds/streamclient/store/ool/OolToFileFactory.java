/*
 * Picks the out-of-limits report storer for a configured output format by reflection. The format
 * is upper-cased and appended to SaveAs_ in this package, and that class is built through its
 * (long, String, NotificationManager) constructor.
 */
package esa.egos.edds.streamclient.store.ool;

import esa.egos.edds.streamclient.store.StoreOolToFile;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.lang.reflect.InvocationTargetException;

public class OolToFileFactory {

	private final static String CLASS_PACKAGE = "esa.egos.edds.streamclient.store.ool.";
	private final static String CLASS_NAME_PREFIX = "SaveAs_";

	public static StoreOolToFile getFileStorerByType(String outputFormat, long secondsBeforeSaving, String outboxFolder,NotificationManager nm)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException,
			SecurityException {
		// For example "proto" resolves to esa.egos.edds.streamclient.store.ool.SaveAs_PROTO.
		String className = CLASS_PACKAGE + CLASS_NAME_PREFIX + outputFormat.toUpperCase();
		try {
			Class<?> theClass = Class.forName(className);
			return (StoreOolToFile) theClass.getDeclaredConstructor(long.class, String.class, NotificationManager.class)
					.newInstance(secondsBeforeSaving, outboxFolder, nm);
		} catch (ClassNotFoundException e) {
			// Only a missing class becomes this configuration message; other reflection errors
			// propagate unchanged.
			throw new ClassNotFoundException("The option output.format="
					+ outputFormat
					+ " is not valid. Unable to find a converter. Please check your configuration and restart the application.");
		}
	}
}
