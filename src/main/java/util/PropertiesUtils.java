package util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class PropertiesUtils {
	private static Logger logger = Logger.getLogger(PropertiesUtils.class);
	/**
	 * Each file is read once and cached, and computeIfAbsent loads a given name at most once
	 * across threads.
	 */
	private static Map<String, Properties> files = new ConcurrentHashMap<String, Properties>();

	/** The value of key in the properties file fileName on the classpath, or null where it has none. */
	public static String getValue(String key, String fileName) {
		return files.computeIfAbsent(fileName, PropertiesUtils::load).getProperty(key);
	}

	private static Properties load(String fileName) {
		Properties properties = new Properties();
		// A missing resource gives a null stream, and load then throws NullPointerException out of
		// getValue.
		try (InputStream in = PropertiesUtils.class.getClassLoader().getResourceAsStream(fileName)) {
			properties.load(in);
		} catch (IOException e) {
			// A read error still caches the empty Properties, so every key then gives null.
			logger.error(e.getMessage());
		}
		return properties;
	}
}
