/*
 * Tests a Swing localization tool end to end. The tests build Excel workbooks with Apache POI,
 * type paths into the tool's two text fields, press its buttons and read the modal dialogs that
 * follow. Each test gets a fresh window from openWindow, which closeWindow disposes afterwards.
 * Components are found by their position in the tree: the first text field is the source and the
 * second the target, and the buttons are source browse, target browse and Go. press clicks off the
 * test thread because a modal dialog holds the click until it closes; the caller then closes the
 * dialog, and waitForClick confirms that the click's action has returned.
 */
package tools.mlocale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window as a user would; needs a display (xvfb-run where there is none).
 */
public class MobileLocalizationToolTest {

	// A blank header is stepped over, "Klingon" has no code, and the scan ends at the missing
	// cell before "German".
	private static final Object[][] ROWS = {
		{"iOS id", "Android id", "English", "", "French", "Klingon", null, "German"},
		{"greet", "greet", "Hello %@, you have %d messages", null, "Bonjour %@, vous avez %d messages"},
		{"quote", "quote", "Say \"hi\"", null, "Dites \"salut\""},
		{"apos", "apos", "It's", null, "C'est"},
		{"lines", "lines", "Line1\nLine2", null, "Ligne1\r\nLigne2"},
		{"xml", "xml", "a < b & c", null, "a < b & c"},
		{"iosonly", null, "iOS only", null, "iOS seulement"},
		{"nofr", "nofr", "English only"},
		{"count", "count", 4.5, null, 4.5},
	};

	/**
	 * Expected French strings file. Quotes are escaped with a backslash, the cell's CRLF becomes a
	 * literal backslash-n, and the numeric cell 4.5 is written as "4.5". "nofr" is absent because
	 * its French cell is missing. Every entry ends in CRLF.
	 */
	private static final String IOS_FR = "\"greet\" = \"Bonjour %@, vous avez %d messages\";\r\n"
		+ "\"quote\" = \"Dites \\\"salut\\\"\";\r\n"
		+ "\"apos\" = \"C'est\";\r\n"
		+ "\"lines\" = \"Ligne1\\nLigne2\";\r\n"
		+ "\"xml\" = \"a < b & c\";\r\n"
		+ "\"iosonly\" = \"iOS seulement\";\r\n"
		+ "\"count\" = \"4.5\";\r\n";

	/**
	 * Expected English Android file. %@ and %d become the positional %1$s and %2$d. Quotes, the
	 * apostrophe, < and & are escaped. "iosonly" is absent because its Android id cell is null.
	 */
	private static final String ANDROID_EN = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<resources>\r\n"
		+ "\t<string name=\"greet\">Hello %1$s, you have %2$d messages</string>\r\n"
		+ "\t<string name=\"quote\">Say &quot;hi&quot;</string>\r\n"
		+ "\t<string name=\"apos\">It\\&apos;s</string>\r\n"
		+ "\t<string name=\"lines\">Line1\\nLine2</string>\r\n"
		+ "\t<string name=\"xml\">a &lt; b &amp; c</string>\r\n"
		+ "\t<string name=\"nofr\">English only</string>\r\n"
		+ "\t<string name=\"count\">4.5</string>\r\n"
		+ "</resources>\r\n";

	/**
	 * Gives each test a fresh root folder that is deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MobileLocalizationTool tool;
	private JTextField sourceField;
	private JTextField targetField;
	/**
	 * Set by go() to whether a dialog titled "Producing..." was showing when the result dialog
	 * appeared.
	 */
	private boolean producing;
	/**
	 * Written on the event thread and polled from the test thread, so it must be volatile to be
	 * seen.
	 */
	private volatile boolean clicked;

	@Before
	public void openWindow() throws Exception {
		// The window is built on the event thread, and the field lookup below depends on its
		// component order.
		SwingUtilities.invokeAndWait(() -> tool = new MobileLocalizationTool());
		List<JTextField> fields = find(tool, JTextField.class);
		sourceField = fields.get(0);
		targetField = fields.get(1);
	}

	@After
	public void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> tool.dispose());
	}

	@Test
	public void mainOpensCentredWindow() throws Exception {
		// main is called directly, and the showing frames are then searched for the tool's window.
		MobileLocalizationTool.main(new String[0]);
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && f instanceof MobileLocalizationTool) {
				JFrame frame = (JFrame) f;
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
				assertEquals("Mobile Localization", frame.getTitle());
				// Under Xvfb with no window manager AWT may record the frame at 0,0 while it stands
				// centred, so the screen itself is read: the frame's corner is at the centred point.
				int x = (screen.width - frame.getWidth()) / 2;
				// With a 1024-pixel-wide screen and a 400-pixel frame, x is (1024 - 400) / 2 =
				// 312.
				int y = (screen.height - frame.getHeight()) / 2;
				Color inside = frame.getContentPane().getBackground();
				Robot robot = new Robot();
				// Painting is asynchronous, so the pixel is polled for up to 30 × 100 ms until it
				// takes the content pane's colour.
				for (int i = 0; i < 30 && !inside.equals(robot.getPixelColor(x, y)); i++) {
					Thread.sleep(100);
				}
				assertEquals(inside, robot.getPixelColor(x, y));
				// The pixel one step up and to the left must differ, which pins the frame's corner
				// exactly at the centred point.
				assertFalse(inside.equals(robot.getPixelColor(x - 1, y - 1)));
				assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
				List<String> labels = new ArrayList<String>();
				for (JLabel label : find(frame, JLabel.class)) {
					labels.add(label.getText());
				}
				assertEquals(Arrays.asList("Source XLSX file:", "Target directory:"), labels);
				SwingUtilities.invokeAndWait(() -> frame.dispose());
				return;
			}
		}
		// Reached only when no showing frame is a MobileLocalizationTool.
		throw new AssertionError("main showed no window");
	}

	@Test
	public void goExportsXlsxAndXls() throws Exception {
		// Both workbook formats must give byte-identical output.
		for (String name : new String[] {"strings.xlsx", "strings.xls"}) {
			File target = tmp.newFolder();
			File old = new File(target, "iOS/fr.lproj/Localizable.strings");
			old.getParentFile().mkdirs();
			// A file already at the French output path must be replaced rather than appended to.
			Files.write(old.toPath(), "old".getBytes());
			type(sourceField, workbook(name, ROWS).getPath());
			type(targetField, target.getPath());
			assertEquals("Info: Completed!", go());
			assertTrue(producing);
			assertEquals(IOS_FR, read(old));
			assertEquals(ANDROID_EN, read(new File(target, "Android/values-en/localized_strings.xml")));
			// Only en and fr directories appear: the blank header is skipped, Klingon resolves to
			// no code, and German lies beyond the null cell.
			assertArrayEquals(new String[] {"en.lproj", "fr.lproj"}, list(new File(target, "iOS")));
			assertArrayEquals(new String[] {"values-en", "values-fr"}, list(new File(target, "Android")));
		}
	}

	@Test
	public void goSkipsSideWithoutIdColumnAndReportsFailure() throws Exception {
		File target = tmp.newFolder();
		// The sheet has an iOS id column but no Android id column, so only the iOS side is
		// written.
		type(sourceField, workbook("ios.xlsx", new Object[] {"iOS id", "English"}, new Object[] {"a", "b"}).getPath());
		type(targetField, target.getPath());
		assertEquals("Info: Completed!", go());
		assertArrayEquals(new String[] {"iOS"}, list(target));

		File bad = tmp.newFile("bad.xls");
		Files.write(bad.toPath(), "not a workbook".getBytes());
		type(sourceField, bad.getPath());
		// A file that is not a workbook still ends with a dialog, titled Error, whose message
		// starts with "Failed: ".
		assertTrue(go().startsWith("Error: Failed: "));
	}

	@Test
	public void goRefusesBadPaths() throws Exception {
		// An empty source path is refused before the target is checked.
		type(sourceField, "");
		type(targetField, tmp.getRoot().getPath());
		assertEquals("Error: Invalid source file path", go());
		type(sourceField, workbook("ok.xlsx", ROWS).getPath());
		// A plain file is given as the target directory.
		type(targetField, tmp.newFile().getPath());
		assertEquals("Error: Invalid target directory path", go());
		// Neither refused run may create output.
		assertFalse(new File(tmp.getRoot(), "iOS").exists());
	}

	@Test
	public void pathsAreRemembered() throws Exception {
		File source = workbook("remembered.xlsx", ROWS);
		File target = tmp.newFolder();
		type(sourceField, source.getPath());
		type(targetField, target.getPath());
		// Typing alone saves the absolute paths to the preferences file, without pressing Go.
		assertEquals(source.getAbsolutePath(), preferences().getProperty("source"));
		assertEquals(target.getAbsolutePath(), preferences().getProperty("target"));

		// Reopening the window must restore both fields from the saved preferences.
		closeWindow();
		openWindow();
		assertEquals(source.getAbsolutePath(), sourceField.getText());
		assertEquals(target.getAbsolutePath(), targetField.getText());
		assertEquals("Info: Completed!", go());

		type(sourceField, new File(tmp.getRoot(), "missing.xlsx").getPath());
		// The source file's path is used as the target, so the target is invalid because it is not
		// a directory.
		type(targetField, source.getPath());
		// Invalid paths are saved as empty strings.
		assertEquals("", preferences().getProperty("source"));
		assertEquals("", preferences().getProperty("target"));
	}

	@Test
	public void browseFillsFields() throws Exception {
		File source = workbook("chosen.xlsx", ROWS);
		type(sourceField, source.getPath());
		// The first button opens a chooser whose starting directory is the parent of the file
		// already in the source field.
		JFileChooser chooser = press(find(tool, JButton.class).get(0), JFileChooser.class);
		assertEquals(tmp.getRoot().getPath(), chooser.getCurrentDirectory().getPath());
		assertEquals(JFileChooser.FILES_ONLY, chooser.getFileSelectionMode());
		assertEquals("Excel", chooser.getFileFilter().getDescription());
		// The filter accepts directories and matches .xls and .xlsx without regard to case.
		assertTrue(chooser.getFileFilter().accept(tmp.getRoot()));
		assertTrue(chooser.getFileFilter().accept(new File("a.XLS")));
		assertTrue(chooser.getFileFilter().accept(new File("a.xlsx")));
		assertFalse(chooser.getFileFilter().accept(new File("a.txt")));
		File other = tmp.newFile("other.xls");
		approve(chooser, other);
		assertEquals(other.getAbsolutePath(), sourceField.getText());

		File target = tmp.newFolder();
		// The second button opens a chooser limited to directories.
		chooser = press(find(tool, JButton.class).get(1), JFileChooser.class);
		assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser.getFileSelectionMode());
		approve(chooser, target);
		assertEquals(target.getAbsolutePath(), targetField.getText());
	}

	@Test
	public void languageNamesResolveFromLangsTxt() {
		assertEquals("en", LanguageResolver.getInstance().resolveCode("english"));
		assertNull(LanguageResolver.getInstance().resolveCode("klingon"));
	}

	private void type(JTextField field, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	/**
	 * Presses Go!, reads the message dialog that ends it, closes it and returns "title: message".
	 */
	private String go() throws Exception {
		// Go is the third button in component order.
		JButton goButton = find(tool, JButton.class).get(2);
		JOptionPane pane = press(goButton, JOptionPane.class);
		// This is checked while the result dialog is open, because the progress dialog is expected
		// to be showing alongside it.
		producing = false;
		for (Window w : Window.getWindows()) {
			producing |= w.isShowing() && w instanceof Dialog && "Producing...".equals(((Dialog) w).getTitle());
		}
		String result = ((Dialog) SwingUtilities.getWindowAncestor(pane)).getTitle() + ": " + pane.getMessage();
		// Setting a value closes the option pane, which lets the blocked doClick finish.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		waitForClick();
		return result;
	}

	private void approve(JFileChooser chooser, File file) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		waitForClick();
	}

	/**
	 * Clicks the button and waits for a modal dialog that holds a component of the given type.
	 */
	private <T extends Component> T press(JButton button, Class<T> type) throws Exception {
		// Reset before clicking so that waitForClick can only see this click's return.
		clicked = false;
		// invokeLater rather than invokeAndWait, because doClick stays blocked while the modal
		// dialog is open.
		SwingUtilities.invokeLater(() -> {
			button.doClick();
			clicked = true;
		});
		// Polls up to 300 × 100 ms, about 30 seconds, for a showing JDialog containing the wanted
		// component.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				List<T> found = find(w, type);
				if (w.isShowing() && w instanceof JDialog && !found.isEmpty()) {
					return found.get(0);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog with a " + type.getSimpleName());
	}

	private void waitForClick() throws Exception {
		// Waits the same 30 seconds for the click started in press to return once its dialog is
		// closed.
		for (int i = 0; i < 300 && !clicked; i++) {
			Thread.sleep(100);
		}
		assertTrue("the button's action has not returned", clicked);
	}

	/**
	 * Depth-first and parent-first, so list indexes follow the order in which components were
	 * added.
	 */
	private static <T> List<T> find(Component c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	private File workbook(String name, Object[]... rows) throws Exception {
		File file = new File(tmp.getRoot(), name);
		// The file name picks the format: .xlsx gives XSSF, and any other name gives HSSF (.xls).
		try (Workbook workbook = name.endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
				FileOutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet();
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					// A null leaves the cell absent. Any other non-string value must be a Number
					// and becomes a numeric cell.
					if (rows[r][c] instanceof String) {
						row.createCell(c).setCellValue((String) rows[r][c]);
					} else if (rows[r][c] != null) {
						row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
					}
				}
			}
			workbook.write(out);
		}
		return file;
	}

	private static Properties preferences() throws Exception {
		Properties p = new Properties();
		// Read fresh on each call from ~/.ml/preferences. A missing file throws.
		try (FileInputStream in = new FileInputStream(new File(System.getProperty("user.home"), ".ml/preferences"))) {
			p.load(in);
		}
		return p;
	}

	private static String read(File file) throws Exception {
		// Output files are decoded as UTF-8.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String[] list(File dir) {
		String[] names = dir.list();
		// File.list gives no order, so the names are sorted before they are compared.
		Arrays.sort(names);
		return names;
	}
}
