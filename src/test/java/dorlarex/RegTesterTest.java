/*
 * Drives the regex tester window the way a user would, by finding components by type and button
 * text, clicking them and checking the text, the pattern list and the highlighting. Each test gets
 * a fresh RegTester whose window opens through showGUI, and close disposes every frame afterwards.
 * Most checks run inside edt, so they happen on the Swing event thread and their failures still
 * fail the test. marked reads search and prefix results back by turning white-on-blue characters
 * into carets. The last group calls the tester's helpers (test, toLines, shortEscape, regFind,
 * regLookingAt) directly, without the window.
 */
package dorlarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/*
 * showGUI()が作るウィンドウを、ユーザーと同じように部品を探して操作するテスト
 */
class RegTesterTest {
	private RegTester app;
	private JFrame frame;

	@BeforeEach
	void open() throws Exception {
		app = new RegTester();
		// invokeAndWait returns once showGUI has run on the event thread, but waitForFrame still
		// polls until the titled frame is actually showing.
		SwingUtilities.invokeAndWait(app::showGUI);
		frame = waitForFrame(null);
	}

	@AfterEach
	void close() throws Throwable {
		// Disposes every frame in the JVM, including the second window opened by end, so no window
		// carries over into the next test.
		edt(() -> {
			for (Frame f : Frame.getFrames()) {
				f.dispose();
			}
		});
	}

	@Test
	void start() throws Throwable {
		edt(() -> {
			assertEquals("正規表現テスター", frame.getTitle());
			assertTrue(find(JRadioButton.class, "一致").isSelected());
			assertFalse(find(JRadioButton.class, "検索").isSelected());
			assertFalse(find(JRadioButton.class, "先頭").isSelected());
			JComboBox<?> listBox = find(JComboBox.class, null);
			assertTrue(listBox.isEditable());
			assertEquals(List.of(".*", ".+", "[a-z,A-Z]", "(?=.*X).*", "(?!.*X).*"), items(listBox));
			for (String label : new String[] { "M+", "正規表現をテスト", "クリア", "終了" }) {
				assertTrue(find(JButton.class, label).isShowing(), label);
			}
			assertTrue(find(JTextArea.class, null).isShowing());
		});
	}

	@Test
	void matchTest() throws Throwable {
		edt(() -> {
			JTextArea area = find(JTextArea.class, null);
			area.setText("  \n");
			// Blank and whitespace-only lines are dropped before testing, so text with no real
			// lines comes back unchanged.
			button("正規表現をテスト").doClick();
			assertEquals("  \n", area.getText());

			area.setText("abc\n\nあいう");
			find(JComboBox.class, null).setSelectedItem("[a-z]+");
			button("正規表現をテスト").doClick();
			// 最も幅の広い行は「あいう」の6桁なので、表示幅は16桁にそろう
			assertEquals("abc" + " ".repeat(13) + "〇\nあいう" + " ".repeat(10) + "×\n\n", area.getText());
			// The getters keep the pattern and the raw text of the last test, not the padded
			// result now shown in the area.
			assertEquals("[a-z]+", app.getRegexString());
			assertEquals("abc\n\nあいう", app.getTargetString());
		});
	}

	@Test
	void restoreAfterMatchTest() throws Throwable {
		edt(() -> {
			JTextArea area = find(JTextArea.class, null);
			area.setText("ab\n12");
			find(JComboBox.class, null).setSelectedItem("[a-z]+");
			button("正規表現をテスト").doClick();
			// The next test tests the lines again, not the marks of the first result.
			find(JComboBox.class, null).setSelectedItem("\\d+");
			button("正規表現をテスト").doClick();
			// The widest line is 2 columns, so both lines are padded to 2 + 10 = 12 columns before
			// their marks, which shows the second run tested "ab" and "12" rather than the first
			// result.
			assertEquals("ab" + " ".repeat(10) + "×\n12" + " ".repeat(10) + "〇\n\n", area.getText());

			// A left click puts back the tested lines, joined with a trailing newline, and moves
			// the caret to the end.
			click(area, MouseEvent.BUTTON1);
			assertEquals("ab\n12\n", area.getText());
			assertEquals(area.getText().length(), area.getCaretPosition());
		});
	}

	@Test
	void findHighlightsEveryMatch() throws Throwable {
		edt(() -> {
			button("検索").doClick();
			JTextPane pane = find(JTextPane.class, null);
			pane.setText("abc abc\nxbx b\nbbb");
			find(JComboBox.class, null).setSelectedItem("b");
			button("正規表現をテスト").doClick();
			// Every occurrence is highlighted, on every line and including adjacent ones.
			assertEquals("a^c a^c\nx^x ^\n^^^\n", marked(pane));

			find(JComboBox.class, null).setSelectedItem("c");
			button("正規表現をテスト").doClick();
			// A new test removes the old highlighting before marking the new matches.
			assertEquals("ab^ ab^\nxbx b\nbbb\n", marked(pane));
		});
	}

	@Test
	void lookingAt() throws Throwable {
		edt(() -> {
			button("先頭").doClick();
			JTextPane pane = find(JTextPane.class, null);
			pane.setText("bbb x\nbb");
			find(JComboBox.class, null).setSelectedItem(".*");
			button("正規表現をテスト").doClick();
			// lookingAt is anchored at the start of the whole text and .* stops at the newline, so
			// only the first line is marked.
			assertEquals("^^^^^\nbb\n", marked(pane));

			find(JComboBox.class, null).setSelectedItem("x");
			button("正規表現をテスト").doClick();
			// x occurs but not at the start, so nothing is marked.
			assertEquals("bbb x\nbb\n", marked(pane));
		});
	}

	@Test
	void switchModes() throws Throwable {
		edt(() -> {
			// 一致 in 一致 mode replaces the text area as well.
			JTextArea first = find(JTextArea.class, null);
			// Clicking 一致 while already in 一致 mode still builds a new text area.
			button("一致").doClick();
			JTextArea area = find(JTextArea.class, null);
			assertNotSame(first, area);
			area.setText("x");
			button("正規表現をテスト").doClick();
			button("検索").doClick();
			JTextPane pane = find(JTextPane.class, null);
			assertNull(find(JTextArea.class, null));
			pane.setText("y");
			button("先頭").doClick();
			// Moving from 検索 to 先頭 keeps the same pane but empties it.
			assertSame(pane, find(JTextPane.class, null));
			assertEquals("", pane.getText());
			// Mode changes replace the listeners instead of adding to them, so each button keeps
			// exactly one.
			assertEquals(1, button("正規表現をテスト").getActionListeners().length);
			assertEquals(1, button("クリア").getActionListeners().length);

			// Only the 先頭 action runs: the 検索 action would highlight the second b as well.
			pane.setText("b b");
			find(JComboBox.class, null).setSelectedItem("b");
			button("正規表現をテスト").doClick();
			assertEquals("^ b\n", marked(pane));

			button("一致").doClick();
			JTextArea newArea = find(JTextArea.class, null);
			assertNotSame(area, newArea);
			assertEquals("", newArea.getText());
			assertNull(find(JTextPane.class, null));
			assertEquals(1, button("正規表現をテスト").getActionListeners().length);
			assertEquals(1, button("クリア").getActionListeners().length);
			// The result of the earlier test is gone, so a click leaves the new text as it is.
			newArea.setText("abc");
			click(newArea, MouseEvent.BUTTON1);
			assertEquals("abc", newArea.getText());
		});
	}

	@Test
	void keepPattern() throws Throwable {
		edt(() -> {
			JComboBox<?> listBox = find(JComboBox.class, null);
			find(JTextArea.class, null).setText("x");
			listBox.setSelectedItem("x+");
			button("正規表現をテスト").doClick();
			// The first M+ puts the tested pattern at the front of the list; the second finds it
			// already there and adds nothing.
			button("M+").doClick();
			button("M+").doClick();
			assertEquals(List.of("x+", ".*", ".+", "[a-z,A-Z]", "(?=.*X).*", "(?!.*X).*"), items(listBox));

			listBox.setSelectedItem(".+");
			button("正規表現をテスト").doClick();
			// ".+" is already one of the defaults, so the count stays at 6.
			button("M+").doClick();
			assertEquals(6, listBox.getItemCount());
		});
	}

	@Test
	void clear() throws Throwable {
		edt(() -> {
			JComboBox<?> listBox = find(JComboBox.class, null);
			JTextArea area = find(JTextArea.class, null);
			area.setText("a");
			button("クリア").doClick();
			assertEquals("", area.getText());
			// A first clear empties the text and selects the first item.
			assertEquals(".*", listBox.getSelectedItem());
			button("クリア").doClick();
			// A second clear in a row leaves nothing selected.
			assertEquals(-1, listBox.getSelectedIndex());

			button("検索").doClick();
			// Selects ".*" again so this mode's clear starts from the same state as the first
			// half.
			listBox.setSelectedIndex(0);
			JTextPane pane = find(JTextPane.class, null);
			pane.setText("a");
			button("クリア").doClick();
			assertEquals("", pane.getText());
			assertEquals(".*", listBox.getSelectedItem());
			button("クリア").doClick();
			assertEquals(-1, listBox.getSelectedIndex());
		});
	}

	@Test
	void end() throws Throwable {
		// main runs on a daemon thread so a run that never returns cannot keep the JVM alive.
		Thread main = new Thread(() -> RegTester.main(new String[0]));
		main.setDaemon(true);
		main.start();
		// Passing the test's own frame makes the wait skip it and return the window main opened.
		JFrame started = waitForFrame(frame);
		// Searches the new window, because find without a container only looks in the test's
		// frame.
		edt(() -> find(started.getContentPane(), JButton.class, "終了").doClick());
		// Waits up to 5 s: 終了 must both end main and dispose its window.
		main.join(5000);
		assertFalse(main.isAlive());
		assertFalse(started.isDisplayable());
	}

	@Test
	void contextMenu() throws Throwable {
		JTextArea area = find(JTextArea.class, null);
		// focus runs off the event thread because it sleeps while polling, and sleeping on that
		// thread would hold back focus delivery.
		focus(area);
		edt(() -> {
			area.setText("abc");
			area.select(0, 2);
			menu(area, "コピー").doClick();
			assertEquals("ab", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
			area.setCaretPosition(3);
			menu(area, "ペースト").doClick();
			assertEquals("abcab", area.getText());
			area.select(0, 2);
			menu(area, "削除").doClick();
			// In the text area, 削除 leaves the text as it was; in the pane below it removes the
			// selection.
			assertEquals("abcab", area.getText());
			button("検索").doClick();
		});
		JTextPane pane = find(JTextPane.class, null);
		focus(pane);
		edt(() -> {
			pane.setText("xyz");
			pane.select(0, 1);
			menu(pane, "削除").doClick();
			assertEquals("yz", pane.getText());
			// Pastes the "ab" copied earlier at the caret, which sits at 0 after the deletion.
			menu(pane, "ペースト").doClick();
			assertEquals("abyz", pane.getText());
		});
	}

	@Test
	void clickClearsHighlighting() throws Throwable {
		edt(() -> {
			button("検索").doClick();
			JTextPane pane = find(JTextPane.class, null);
			pane.setText("ab");
			find(JComboBox.class, null).setSelectedItem("b");
			button("正規表現をテスト").doClick();
			assertEquals("a^\n", marked(pane));
			click(pane, MouseEvent.BUTTON1);
			assertEquals("ab\n", marked(pane));
		});
	}

	@Test
	void doubledBackslashInEveryMode() throws Throwable {
		edt(() -> {
			JComboBox<?> listBox = find(JComboBox.class, null);
			JTextArea area = find(JTextArea.class, null);
			area.setText("12");
			// The literal is two backslashes followed by d+; shortEscape halves them to \d+, so
			// "12" matches.
			listBox.setSelectedItem("\\\\d+");
			button("正規表現をテスト").doClick();
			assertTrue(area.getText().endsWith("〇\n\n"));

			button("検索").doClick();
			JTextPane pane = find(JTextPane.class, null);
			pane.setText("a1");
			// The pattern chosen in 一致 mode is reused here, since the same combo box stays in the
			// window.
			button("正規表現をテスト").doClick();
			assertEquals("a^\n", marked(pane));

			button("先頭").doClick();
			pane.setText("1a");
			button("正規表現をテスト").doClick();
			assertEquals("^a\n", marked(pane));
		});
	}

	@Test
	void buttonFeedback() throws Throwable {
		edt(() -> {
			AbstractButton testButton = button("正規表現をテスト");
			testButton.dispatchEvent(mouse(testButton, MouseEvent.MOUSE_ENTERED, MouseEvent.NOBUTTON));
			// Hover, press and exit each repaint the button in a different color, read back by
			// colorOf; pressing also sets the clicked flag and releasing clears it.
			assertEquals(new Color(200, 200, 200), colorOf(testButton));
			testButton.dispatchEvent(mouse(testButton, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1));
			assertTrue(app.isButtonClicked());
			assertEquals(new Color(135, 206, 250), colorOf(testButton));
			testButton.dispatchEvent(mouse(testButton, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1));
			assertFalse(app.isButtonClicked());
			testButton.dispatchEvent(mouse(testButton, MouseEvent.MOUSE_EXITED, MouseEvent.NOBUTTON));
			assertEquals(new Color(214, 214, 214), colorOf(testButton));
		});
	}

	/*
	 * 以下は各モードが頼る規則のテスト
	 */
	@Test
	void displayWidthCountsTabsAsFourColumns() {
		// "\tあ" is 1 + 3 + 1 + 1 = 6 columns, so the widest line is "abcdefgh" and the width is 18.
		assertEquals("\tあ" + " ".repeat(12) + "〇\nabcdefgh" + " ".repeat(10) + "×\n", app.test("\\t.", "\tあ\nabcdefgh"));
		// The full-width letter, kanji, ideographic comma and ellipsis count, 4 in all; the ASCII
		// a and é do not.
		assertEquals(4, app.countJapanese("漢Ａ、…aé"));
	}

	@Test
	void toLinesDropsBlankAndWhitespaceLines() {
		// Splits on \r\n, \n and \r, drops empty and whitespace-only lines, and keeps the leading
		// tab of a line with content.
		assertEquals(List.of("a", "\tb"), app.toLines("a\r\n\r\n \t\n\tb\r"));
	}

	@Test
	void shortEscapeHalvesOnlyDoubledBackslashes() {
		assertEquals("\\d", app.shortEscape("\\d"));
		// The literal holds four backslashes, which become two.
		assertEquals("\\\\", app.shortEscape("\\\\\\\\"));
	}

	@Test
	void noMatchGivesNothingToHighlight() {
		// With no match at the start, regLookingAt gives null, while regFind gives an empty
		// result.
		assertNull(app.regLookingAt("b", "ab"));
		assertTrue(app.regFind("x", "ab").isEmpty());
	}

	// ---- helpers ----

	private static void edt(Executable body) throws Throwable {
		// The one-element array lets the lambda hand its failure out; rethrowing it here keeps the
		// original assertion error instead of the wrapper invokeAndWait would throw.
		Throwable[] error = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				body.execute();
			} catch (Throwable t) {
				error[0] = t;
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
	}

	private static JFrame waitForFrame(Frame except) throws InterruptedException {
		// Up to 200 tries 50 ms apart, about 10 s in all.
		for (int i = 0; i < 200; i++) {
			for (Frame f : Frame.getFrames()) {
				if (f != except && f.isShowing() && "正規表現テスター".equals(f.getTitle())) {
					return (JFrame) f;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the window did not open");
	}

	private void focus(Component c) throws Throwable {
		edt(() -> {
			frame.toFront();
			c.requestFocusInWindow();
		});
		// Polls off the event thread for up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && !c.isFocusOwner(); i++) {
			Thread.sleep(50);
		}
		assertTrue(c.isFocusOwner());
	}

	private <T extends Component> T find(Class<T> type, String text) {
		return find(frame.getContentPane(), type, text);
	}

	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			// A non-null text casts the component to AbstractButton, so text lookups work only for
			// button types; other types are found with null. The search is depth-first and returns
			// the first hit in component order.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private AbstractButton button(String text) {
		return find(AbstractButton.class, text);
	}

	private static List<Object> items(JComboBox<?> listBox) {
		Object[] items = new Object[listBox.getItemCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = listBox.getItemAt(i);
		}
		return List.of(items);
	}

	private static MouseEvent mouse(Component c, int id, int button) {
		// Event at (5, 5) with click count 1 and no modifier keys.
		return new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, 5, 1, false, button);
	}

	private static void click(Component c, int button) {
		c.dispatchEvent(mouse(c, MouseEvent.MOUSE_CLICKED, button));
	}

	/*
	 * 右クリックで開いたメニューの項目
	 */
	private static AbstractButton menu(Component c, String text) {
		click(c, MouseEvent.BUTTON3);
		// The right click opens the popup, which becomes the first element of the selected menu
		// path.
		JPopupMenu popupMenu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		AbstractButton item = find(popupMenu, AbstractButton.class, text);
		// Hides the popup so it does not stay open; the returned item can still be clicked through
		// doClick.
		popupMenu.setVisible(false);
		return item;
	}

	/*
	 * 白地に青で強調された文字を^に置き換えたテキスト
	 */
	private static String marked(JTextPane pane) throws Exception {
		StyledDocument doc = pane.getStyledDocument();
		StringBuilder sb = new StringBuilder(doc.getText(0, doc.getLength()));
		for (int i = 0; i < sb.length(); i++) {
			AttributeSet attr = doc.getCharacterElement(i).getAttributes();
			// Only characters with both a white foreground and a blue background count as
			// highlighted.
			if (Color.WHITE.equals(StyleConstants.getForeground(attr))
					&& Color.BLUE.equals(StyleConstants.getBackground(attr))) {
				sb.setCharAt(i, '^');
			}
		}
		return sb.toString();
	}

	private static Color colorOf(AbstractButton button) {
		// The button must already be laid out, since a zero width or height would make the image
		// constructor throw.
		BufferedImage image = new BufferedImage(button.getWidth(), button.getHeight(), BufferedImage.TYPE_INT_RGB);
		button.paint(image.getGraphics());
		// Reads a single pixel at (6, 6) of the painted button as its color.
		return new Color(image.getRGB(6, 6));
	}
}
