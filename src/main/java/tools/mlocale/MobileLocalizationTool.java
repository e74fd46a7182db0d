/*
 * Swing window that turns the first sheet of an Excel workbook into per-language string files for
 * iOS and Android. The two text fields feed document listeners that keep sourceFile and
 * targetDirectory, and the stored preferences, in step with what is typed. The Go button checks
 * those fields and then runs produceLocalizationFiles on a worker thread behind a modal progress
 * dialog. The export reads the header row to find the id columns and the language columns,
 * resolves each language name to a code through LanguageResolver, and writes one file per language
 * and platform under the target directory.
 */
package tools.mlocale;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class MobileLocalizationTool extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Null whenever the typed path is empty or names nothing on disk; go() refuses to run while it
	 * is null.
	 */
	private File sourceFile;
	/**
	 * Same as sourceFile, but also null when the path names an existing non-directory.
	 */
	private File targetDirectory;
	
	public MobileLocalizationTool() {
		super("Mobile Localization");
		
		final JTextField sourceFileField = new JTextField();
		final JTextField targetDirectoryField = new JTextField();
		JButton browseSource = new JButton("Browse");
		JButton browseTarget = new JButton("Browse");
		
		// Only the width is widened to 400 pixels; the height stays the field's own preferred
		// height.
		Dimension d = sourceFileField.getPreferredSize();
		d.width = 400;
		sourceFileField.setPreferredSize(d);
		d = targetDirectoryField.getPreferredSize();
		d.width = 400;
		targetDirectoryField.setPreferredSize(d);
		
		// The filter shows directories, so the user can navigate, and files ending in .xls or
		// .xlsx in any letter case.
		browseSource.addActionListener(new BrowseFilesButtonActionListener(sourceFileField, 
			new FileFilter() {
			@Override
			public String getDescription() {
				return "Excel";
			}
			@Override
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				} else {
					String name = f.getName().toLowerCase();
					if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
						return true;
					} else {
						return false;
					}
				}
			}
		}));
		browseTarget.addActionListener(new BrowseDirectoriesButtonActionListener(targetDirectoryField));
		
		sourceFileField.getDocument().addDocumentListener(new DocumentListener() {
			// Runs on every edit, including each keystroke and each setText, so the preferences
			// file is rewritten on every change; a path that does not exist is stored as an empty
			// string.
			public void updateSourceFile() {
				sourceFile = parseFile(sourceFileField.getText());
				Preferences p = Preferences.getInstance();
				p.setSourceFile(sourceFile != null ? sourceFile.getAbsolutePath() : "");
				p.save();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateSourceFile();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateSourceFile();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				updateSourceFile();
			}
		});
		targetDirectoryField.getDocument().addDocumentListener(new DocumentListener() {
			public void updateTargetDirectory() {
				targetDirectory = parseDirectory(targetDirectoryField.getText());
				Preferences p = Preferences.getInstance();
				p.setTargetDirectory(targetDirectory != null ? targetDirectory.getAbsolutePath() : "");
				p.save();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateTargetDirectory();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateTargetDirectory();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				updateTargetDirectory();
			}
		});

		// Three-column grid with one row per path: a label, a field that takes all extra width
		// through weightx 1, and a Browse button.
		JPanel directoriesPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		directoriesPanel.add(new JLabel("Source XLSX file:"), c);
		c.gridx = 1;
		c.weightx = 1;
		directoriesPanel.add(sourceFileField, c);
		c.gridx = 2;
		c.weightx = 0;
		directoriesPanel.add(browseSource, c);

		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0;
		directoriesPanel.add(new JLabel("Target directory:"), c);
		c.gridx = 1;
		c.weightx = 1;
		directoriesPanel.add(targetDirectoryField, c);
		c.gridx = 2;
		c.weightx = 0;
		directoriesPanel.add(browseTarget, c);
		
		JButton goButton = new JButton("Go!");
		goButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				go();
			}
		});
		JPanel actionsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		actionsPanel.add(goButton);
		
		JPanel all = new JPanel(new BorderLayout(5, 5));
		all.setBorder(new EmptyBorder(5, 5, 5, 5));
		all.add(directoriesPanel, BorderLayout.NORTH);
		all.add(actionsPanel, BorderLayout.SOUTH);
		
		setContentPane(all);
		pack();
		
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frame = getSize();
		// Centers the packed window; for example, a 1920-pixel-wide screen and a 600-pixel frame
		// give x = 660.
		int x = (screen.width - frame.width) / 2;
		int y = (screen.height - frame.height) / 2;
		setLocation(x, y);
		
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// Restored after the listeners are attached, so setText fills sourceFile and
		// targetDirectory through them; a stored path that no longer exists is thereby saved back
		// as empty.
		Preferences p = Preferences.getInstance();
		String sourcePath = p.getSourceFile();
		String targetPath = p.getTargetDirectory();
		if (sourcePath.length() > 0) sourceFileField.setText(sourcePath);
		if (targetPath.length() > 0) targetDirectoryField.setText(targetPath);
	}
	
	/**
	 * Trims the path and returns a File only if it exists; a null, blank or missing path gives
	 * null.
	 */
	private File parseFile(String path) {
		if (path == null) {
			return null;
		}
		path = path.trim();
		if (path.length() == 0) {
			return null;
		}
		File f = new File(path);
		if (!f.exists()) {
			return null;
		} else {
			return f;
		}
	}
	
	/**
	 * Adds to parseFile the check that the existing path is a directory.
	 */
	private File parseDirectory(String path) {
		File f = parseFile(path);
		if (f != null && !f.isDirectory()) {
			return null;
		} else {
			return f;
		}
	}
	
	/**
	 * Opens a single-file chooser starting at the field's current text and writes the chosen
	 * absolute path back into the field, which fires its document listener.
	 */
	private class BrowseFilesButtonActionListener implements ActionListener {

		private JTextField textField;
		private FileFilter fileFilter;
		
		public BrowseFilesButtonActionListener(JTextField textField, FileFilter fileFilter) {
			this.textField = textField;
			this.fileFilter = fileFilter;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			String path = textField.getText();
			JFileChooser ch = new JFileChooser(path.length() > 0 ? path : "");
			ch.setFileSelectionMode(JFileChooser.FILES_ONLY);
			ch.setMultiSelectionEnabled(false);
			ch.setFileFilter(fileFilter);
			int r = ch.showDialog(MobileLocalizationTool.this, "Choose");
			if (r == JFileChooser.APPROVE_OPTION) {
				File file = ch.getSelectedFile();
				if (file != null) {
					textField.setText(file.getAbsolutePath());
				}
			}
		}
		
	}
	
	/**
	 * Both fields must hold valid paths before anything is created; otherwise only an error
	 * message is shown.
	 */
	private void go() {
		if (this.sourceFile == null) {
			error("Invalid source file path");
			return;
		}
		if (this.targetDirectory == null) {
			error("Invalid target directory path");
			return;
		}
		
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		JPanel all = new JPanel(new BorderLayout(5, 5));
		all.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		all.add(progressBar, BorderLayout.CENTER);
		
		// The dialog is modal, so setVisible(true) at the end of go() does not return until the
		// worker disposes the dialog.
		final Dialog dialog = new Dialog(this, "Producing...", true);
		dialog.add(all);
		dialog.pack();
		dialog.setResizable(false);
		dialog.setLocationRelativeTo(this);
		
		// The worker first polls every 100 ms until the dialog is showing, so dispose can never
		// run before the dialog opens and leave it open with nothing to close it; an interrupt
		// during that wait ends the worker without exporting.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Wait until the modal progress dialog is shown
				while (!dialog.isVisible()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
				// Null means success; otherwise it carries the exception message for the error
				// dialog.
				String failure = null;
				try {
					produceLocalizationFiles(sourceFile, targetDirectory);
				} catch (Exception e) {
					e.printStackTrace();
					failure = "Failed: " + e.getMessage();
				}
				final String message = failure;
				// The message and the disposal belong on the event dispatch thread
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (message == null) {
							info("Completed!");
						} else {
							error(message);
						}
						// Runs only after the modal message dialog is dismissed, so the progress
						// dialog stays behind the message until then.
						dialog.dispose();
					}
				});
			}
		});
		t.start();
		
		dialog.setVisible(true);
	}
	
	private void error(String msg) {
		JOptionPane.showMessageDialog(this,
			   msg,
			   "Error",
			   JOptionPane.ERROR_MESSAGE);
	}
	
	private void info(String msg) {
		JOptionPane.showMessageDialog(this,
			   msg,
			   "Info",
			   JOptionPane.INFORMATION_MESSAGE);
	}
	
	private class BrowseDirectoriesButtonActionListener implements ActionListener {

		private JTextField textField;
		
		public BrowseDirectoriesButtonActionListener(JTextField textField) {
			this.textField = textField;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			String path = textField.getText();
			JFileChooser ch = new JFileChooser(path.length() > 0 ? path : "");
			ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			ch.setMultiSelectionEnabled(false);
			int r = ch.showDialog(MobileLocalizationTool.this, "Choose");
			if (r == JFileChooser.APPROVE_OPTION) {
				File dir = ch.getSelectedFile();
				if (dir != null) {
					textField.setText(dir.getAbsolutePath());
				}
			}
		}
		
	}
	
	/**
	 * Pairs a resolved language code, not the header text, with the column it came from.
	 */
	private static class LanguageColumn {
		public String language;
		public int index;
	}
	
	private void produceLocalizationFiles(File sourceFile, File targetDirectory) throws Exception {
		try (FileInputStream inputStream = new FileInputStream(sourceFile)) {
			Workbook workbook;
			// Only a .xlsx suffix selects the XML-based reader; any other name, including .xls, is
			// read as the older binary format.
			if (sourceFile.getName().toLowerCase().endsWith(".xlsx")) {
				workbook = new XSSFWorkbook(inputStream);
			} else {
				workbook = new HSSFWorkbook(inputStream);
			}
			// Only the first sheet is read; row 0 is the header and data rows follow it.
			Sheet sheet = workbook.getSheetAt(0);
			
			int iosColumn = -1;
			int androidColumn = -1;
			List<LanguageColumn> languageColumns = new ArrayList<LanguageColumn>();
			
			int i = 0;
			Row header = sheet.getRow(0);
			String name;
			// Scans header cells left to right and stops at the first missing cell, so columns
			// after a gap are never seen; blank cells are skipped but do not stop the scan.
			// Headers are matched case-insensitively after trimming.
			while (header != null && (name = getCellValue(header, i)) != null) {
				if (name.length() > 0) {
					name = name.trim().toLowerCase();
					if (name.equals("ios id")) {
						iosColumn = i;
					} else if (name.equals("android id")) {
						androidColumn = i;
					} else {
						// Any other header is taken as a language name; an unknown one only
						// produces a warning and gets no files.
						String code = LanguageResolver.getInstance().resolveCode(name);
						if (code == null) {
							System.err.println("WARNING: language code not found for language: " + name);
						} else {
							System.out.println("FOUND LANGUAGE: " + name + " (" + code + ")");
							LanguageColumn column = new LanguageColumn();
							column.language = code;
							column.index = i;
							languageColumns.add(column);
						}
					}
				}
				i++;
			}
			
			// If neither id column was found, the loop still runs but opens no files.
			for (LanguageColumn languageColumn : languageColumns) {
				System.out.println("Exporting language: " + languageColumn.language);
				
				File iosFile = null;
				if (iosColumn != -1) {
					// For example, code fr gives iOS/fr.lproj/Localizable.strings and
					// Android/values-fr/localized_strings.xml, with parent directories created as
					// needed.
					iosFile = new File(targetDirectory, "iOS/" + languageColumn.language + ".lproj/Localizable.strings");
					iosFile.getParentFile().mkdirs();
				}
				File androidFile = null;
				if (androidColumn != -1) {
					androidFile = new File(targetDirectory, "Android/values-" + languageColumn.language + "/localized_strings.xml");
					androidFile.getParentFile().mkdirs();
				}
				
				BufferedWriter iosWriter = null, androidWriter = null;
				
				try {
					if (iosColumn != -1) {
						iosWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(iosFile), "UTF-8"));
					}
					if (androidColumn != -1) {
						androidWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(androidFile), "UTF-8"));
						androidWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
						androidWriter.write("<resources>\r\n");
						androidWriter.flush();
					}
					
					// getLastRowNum is inclusive, hence <=. Missing rows and rows with no text in
					// this language are skipped, and a row is written for a platform only if its
					// id cell for that platform is non-empty.
					for (int rowCounter=1; rowCounter<=sheet.getLastRowNum(); rowCounter++) {
						Row row = sheet.getRow(rowCounter);
						if (row == null) continue;
						
						String value = getCellValue(row, languageColumn.index);
						if (value == null || value.length() == 0) continue;
						
						if (iosColumn != -1) {
							String id_ios = getCellValue(row, iosColumn);
							if (id_ios != null && id_ios.length() > 0) {
								// Strips carriage returns, turns line feeds into the two
								// characters \n, and backslash-escapes double quotes in both key
								// and value, giving lines like "greeting" = "Hi\nthere";.
								String iosValue = value.replaceAll("\r","").replaceAll("\n","\\\\n");
								iosWriter.write("\"" + id_ios.replaceAll("\"","\\\\\"") + "\" = \"" + iosValue.replaceAll("\"","\\\\\"") + "\";\r\n");
								iosWriter.flush();
							}
						}
						
						if (androidColumn != -1) {
							String id_android = getCellValue(row, androidColumn);
							if (id_android != null && id_android.length() > 0) {
								// Rewrites every format specifier to a numbered one, numbering by
								// position and dropping any existing n$ prefix, and maps %@ to %s;
								// for example, "Hi %@, %d new" becomes "Hi %1$s, %2$d new".
								Pattern p = Pattern.compile("%(\\d+\\$)*([^\\s])");
								Matcher m = p.matcher(value);
								String androidValue = "";
								int index = 0, counter=1;
								while (m.find()) {
									androidValue += value.substring(index,m.start());
									androidValue += "%" + (counter++) + "$";
									if ("@".equals(m.group(2))) {
										androidValue += "s";
									} else {
										androidValue += m.group(2);
									}
									index = m.end();
								}
								// Appends the text after the last specifier, or the whole value if
								// nothing matched.
								if (index < value.length()) {
									androidValue += value.substring(index); 
								}
								// Apostrophes are backslash-escaped and line breaks become \n
								// before XML escaping, which leaves backslashes unchanged, so
								// these escapes reach the file as written.
								androidValue = androidValue.replaceAll("'","\\\\'")
										   				   .replaceAll("\r","")
										   				   .replaceAll("\n","\\\\n");
								
								androidWriter.write("\t<string name=\"" + StringEscapeUtils.escapeXml(id_android) + "\">" + StringEscapeUtils.escapeXml(androidValue) + "</string>\r\n");
								androidWriter.flush();
							}
						}
					}
					
					// The resources element is closed only when every row was written; on an
					// exception the finally block still closes the writers.
					if (androidColumn != -1) {
						androidWriter.write("</resources>\r\n");
						androidWriter.flush();
					}
				} finally {
					// Close failures are ignored, and the completion line is printed even when
					// writing stopped part way.
					if (iosWriter != null) {
						try {
							iosWriter.close();
						} catch (Throwable e) {
						}
						System.out.println("iOS file completed: " + iosFile.getAbsolutePath());
					}
					if (androidWriter != null) {
						try {
							androidWriter.close();
						} catch (Throwable e) {
						}
						System.out.println("Android file completed: " + androidFile.getAbsolutePath());
					}
				}
			}
		}
	}
	
	/**
	 * Converts a non-string cell to string type in place, so numeric cells are read in their
	 * string form; returns the trimmed text, or null for a missing cell.
	 */
	private String getCellValue(Row row, int index) {
		Cell cell = row.getCell(index);
		if (cell == null) {
			return null;
		}
		if (cell.getCellType() != Cell.CELL_TYPE_STRING) {
			cell.setCellType(Cell.CELL_TYPE_STRING);
		}
		String value = cell.getStringCellValue();
		if (value == null) {
			return null;
		}
		return value.trim();
	}
	
	public static void main(String[] args) {
		MobileLocalizationTool f = new MobileLocalizationTool();
		f.setVisible(true);
	}

}
