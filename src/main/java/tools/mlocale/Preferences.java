/*
 * Keeps the last chosen source file and target directory as properties in .ml/preferences under
 * the user's home directory. They are loaded once when the class initializes and shared through
 * one instance.
 */
package tools.mlocale;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Preferences {
	
	private static Preferences instance = new Preferences();
	public static Preferences getInstance() {
		return instance;
	}
	
	private File file = new File(System.getProperty("user.home"), ".ml/preferences"); 
	private Properties props = new Properties();
	
	private Preferences() {
		props.clear();
		try (InputStream inputStream = new FileInputStream(file)) {
			props.load(inputStream);
		} catch (FileNotFoundException e) {
			// No preferences saved yet
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Setters change memory only, so callers save after each change; the parent directory is
	 * created first, and write errors are only printed.
	 */
	public void save() {
		file.getParentFile().mkdirs();
		try (OutputStream outputStream = new FileOutputStream(file)) {
			props.store(outputStream, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An empty string, not null, means nothing was stored.
	 */
	public String getSourceFile() {
		return props.getProperty("source", "");
	}
	
	public String getTargetDirectory() {
		return props.getProperty("target", "");
	}
	
	public void setSourceFile(String value) {
		props.setProperty("source", value);
	}
	
	public void setTargetDirectory(String value) {
		props.setProperty("target", value);
	}

}
