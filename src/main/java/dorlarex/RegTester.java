/*
 * Builds a Swing window for trying a regular expression against typed text, in one of three modes
 * chosen by radio buttons. In match mode each non-blank line of a text area is checked with
 * String.matches. The area is then rewritten with the lines padded to one column and marked 〇 or
 * ×, and clean() later trims them back using the lengths saved in sizeList. Find and lookingAt
 * modes swap the center panel for a JTextPane and highlight the Range offsets returned by regFind
 * or regLookingAt. Each mode switch removes the listeners on the test and clear buttons and
 * installs that mode's handlers. main waits on the instance monitor until the end button disposes
 * the frame and calls notify.
 */
package dorlarex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class RegTester {
	// 正規表現の文字列
	private String regexString;

	// 対象文字列
	private String targetString;

	/**
	 * Last content read from the text pane by the find and lookingAt handlers.
	 */
	private String text;

	// 北：ラジオボタン + コンボボックス
	private JPanel northContainerPanel;

	// 北：ラジオボタンパネル
	private JPanel radioButtonPanel;

	// 北：正規表現一時保存用コンボボックスパネル
	private JPanel listboxPanel;
	/**
	 * Center panel for find and lookingAt modes, built by createTextPanePanel when one of those
	 * modes is chosen.
	 */
	private JPanel textPanePanel;

	// 南：ボタンパネル
	private JPanel buttonPanel;

	// 中央：対象文字列用テキストエリアパネル
	private JPanel textAreaPanel;

	// 中央：テキストエリア
	private JTextArea textArea;

	// 正規表現を一時保存するコンボボックス
	JComboBox<String> listBox;
	
	/**
	 * Stays null until find or lookingAt mode is first selected, so the text pane handlers only
	 * run after that switch.
	 */
	private JTextPane textPane;
	
	// 「正規表現をテスト」ボタン
	private JButton testRegexButton;

	// 「クリア」ボタン
	private JButton clearButton;

	// 「終了」ボタン
	private JButton endButton;

	/**
	 * The "M+" button, which stores the last tested pattern at the top of listBox.
	 */
	private JButton addButton;

	// ウィンドウ
	private JFrame frame;

	/**
	 * One popup menu is shared by the text area and the text pane, and each is shown over the
	 * component that was right-clicked.
	 */
	private JPopupMenu popupMenu;
	private JMenuItem copyMenuItem;
	private JMenuItem pasteMenuItem;
	private JMenuItem deleteMenuItem;

	/*
	 * モード切替用ラジオボタン
	 */
	private JRadioButton matchRadioButton;
	/**
	 * Radio buttons for the find and lookingAt modes; matchRadioButton is the initial mode.
	 */
	private JRadioButton findRadioButton;
	private JRadioButton lookingAtRadioButton;

	/**
	 * Keeps exactly one of the three mode buttons selected.
	 */
	private ButtonGroup group;

	/*
	 * 以下GridBagLayoutのセットアップ用
	 */
	// North, Southのパネル用制約
	GridBagConstraints constraints = new GridBagConstraints();

	/*
	 * テキストエリア上でクリックされた位置
	 */
	private int clickedPosition = -1;
	/*
	 * textareaの最後のテストを行い、テスト実行後、textareaをクリックすると、一旦クリアー後、 新ユーザー入力を始めるように実施ー->mouseListenerに追加
	 */
	private boolean testFlag = false;

	/**
	 * True only between a mouse press and release on the test button, as tracked by the UI
	 * installed in setButtonUi.
	 */
	public boolean isButtonClicked() {
		return clicked;
	}

	/**
	 * Pattern taken from listBox by the most recent test in any mode; it stays null until the
	 * first test runs.
	 */
	public String getRegexString() {
		return regexString;
	}

	/**
	 * Set only by the match mode test, to the text area content before the results replaced it.
	 */
	public String getTargetString() {
		return targetString;
	}

	public RegTester() {
		super();
	}

	// クリックイベントを制御するフラグ
	private boolean clicked = false;

	private boolean findFlag = false;
	private boolean crFlag = false;

	/**
	 * Builds the window in a fixed order. The frame must exist first, and each create*Panel call
	 * must come before the methods that add to that panel. The buttons are created after their
	 * panel, and the later buttons reuse the shared constraints left by earlier calls.
	 */
	public synchronized void showGUI() {
		// ------- フレーム作成 --------------
		// ウィンドウの設定（WindowsのLook & Feelを設定
		createFrame();

		createContextMenu();

		// ----- northContainerPaneの設定 ------------
		// ラジオボタンパネルとコンボボックス用のボックスパネルを
		// 上下で格納する。

		// 北パネル
		northContainerPanel = new JPanel();
		// 縦に配置
		northContainerPanel.setLayout(new BoxLayout(northContainerPanel, BoxLayout.PAGE_AXIS));

		// 北パネルの上部にラジオボタンパネルを格納
		// ーー> FlowLayout
		createRadioButtonPanel();
		northContainerPanel.add(radioButtonPanel);
		northContainerPanel.add(Box.createVerticalStrut(0));

		// 北パネルにつなげてコンボボックスパネルを格納
		// ーー> GridBagLayout
		createListboxPanel();
		// createListbox and createAddButton both add to listboxPanel, so the call above must come
		// first; the add button is placed to the right of the combo box.
		createListbox();
		createAddButton();

		northContainerPanel.add(listboxPanel);

		frame.add(northContainerPanel, BorderLayout.NORTH);

		/*
		 * 中央にテキストエリアを表示
		 */
		createTextareaPanel();
		createTextarea();

		frame.add(textAreaPanel, BorderLayout.CENTER);

		// -------- ボタン類の設定 ------------
		// 南パネル
		// -------------------------------
		// 南部分に対しGridBagLayoutパネルをセットアップ
		// -------------------------------
		createButtonPanel();
		// ボタン類をパネルに格納
		// ーー> すべてGridBagLayoutに変更
		createTestRegexButton();
		createClearButton();
		createEndButton();
		frame.add(buttonPanel, BorderLayout.SOUTH);
		// pack sizes the frame from preferred sizes, mainly the 10 by 80 text area, and
		// setLocationRelativeTo(null) then centers it on the screen.
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

	}

	public void createFrame() {
		try {
			// The look and feel is set before any component is created so that every widget uses
			// it. Where this look and feel is not available, the exception is printed and the
			// default one stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
			e.printStackTrace();
		}
		frame = new JFrame();
		frame.setTitle("正規表現テスター");

		// Close ボタンを押すとプログラム終了
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// BorderLayout
		frame.setLayout(new BorderLayout());
	}

	/*
	 * 対象テキストのエリアを作成
	 */
	public void createTextareaPanel() {
		textAreaPanel = new JPanel(new BorderLayout());
		textAreaPanel.setBorder(new EmptyBorder(5, 20, 10, 20));
	}

	/*
	 * テキストエリアの設定
	 */
	public void createTextarea() {
		// テキストエリアの設定
		textArea = new JTextArea(10, 80);
		// If this font family is not installed, Font falls back to a default family and the
		// program continues.
		textArea.setFont(new Font("UD デジタル 教科書体 N-R",Font.PLAIN,22));
		// テキストエリアにboraderのmargeを設定
		textArea.setBorder(new EmptyBorder(5, 5, 5, 5));
		// スクロールパネルにセット
		JScrollPane scrollPane = new JScrollPane(textArea);
		textAreaPanel.add(scrollPane, BorderLayout.CENTER);

		// MouseListenerを設定
		addMouseListener_to_TextArea();
	}

	/*
	 * テキストエリアのクリック処理
	 */
	public void addMouseListener_to_TextArea() {
		// A left click after a test first restores the tested lines through clean() and puts the
		// caret at the end, so the user edits the original text rather than the results. Otherwise
		// the caret moves to the clicked offset. A right click opens the shared popup.
		textArea.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				if (SwingUtilities.isLeftMouseButton(evt)) {
					// マウスをクリックした位置を整数値で取り出す
					clickedPosition = textArea.viewToModel2D(evt.getPoint());
					if (testFlag == true) {
						// テスト後の検証が終わると、次の実行を行う準備
						clean();
						// フラグをリセット
						testFlag = false;
						// 文字挿入ポイントを最後にセット
						textArea.setCaretPosition(textArea.getText().length());
					} else {
						textArea.setCaretPosition(clickedPosition);
					}
				} else if (SwingUtilities.isRightMouseButton(evt)) {
					// evt.getComponent()はJTextAreareなので、このコンポーネントからアクセス
					popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
				}
			}
		});
	}

	public void createContextMenu() {
		popupMenu = new JPopupMenu();

		// The copy and paste editor actions act on the text component that has focus, so they work
		// in both the text area and the text pane.
		copyMenuItem = new JMenuItem(new DefaultEditorKit.CopyAction());
		copyMenuItem.setText("コピー");
		copyMenuItem.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), false));
		copyMenuItem.setMargin(new Insets(0,0,0,30));

		pasteMenuItem = new JMenuItem(new DefaultEditorKit.PasteAction());
		pasteMenuItem.setText("ペースト");
		pasteMenuItem.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), false));
		pasteMenuItem.setMargin(new Insets(0,0,0,30));

		deleteMenuItem = new JMenuItem("削除");
		// The delete item clears the selection only when the popup was opened over a JTextPane;
		// over the text area the instanceof check fails and nothing happens.
		deleteMenuItem.addActionListener(e -> {
			// Source（JTextPane）からpopupMenuを適用したJTextPaneのコンポーネントをget
			Component c = popupMenu.getInvoker();
			if (c instanceof JTextPane) {
				// JTextPaneにキャストし選択テキストを削除する
				((JTextPane) c).replaceSelection("");
			}
		});

		popupMenu.add(copyMenuItem);
		popupMenu.add(pasteMenuItem);
		popupMenu.add(deleteMenuItem);
		
		Font mFont=new Font("Meiryo",Font.PLAIN,18);
		copyMenuItem.setFont(mFont);
		pasteMenuItem.setFont(mFont);
		deleteMenuItem.setFont(mFont);
	}

	/*
	 * コンボボックスを配置するためのGridBagLayoutパネルをセットアップ
	 */
	public void createListboxPanel() {
		listboxPanel = new JPanel(new BorderLayout());
		listboxPanel.setBorder(new EmptyBorder(0, 20, 5, 20));
		listboxPanel.setLayout(new GridBagLayout());

	}

	/*
	 * コンボボックスの作成と、GridBagConstraintsを設定す
	 */
	public void createListbox() {
		// コンボボックスに表示するデータ
		String[] listItems= {".*",".+","[a-z,A-Z]","(?=.*X).*","(?!.*X).*"};
		
		// 正規表現履歴をJComboBoxにセット
		listBox = new JComboBox<>(listItems);
		// JComboBoxの受け取りようにEditableの設定ー->これで入力が受け取れる
		listBox.setEditable(true);

		// JComboBoxの文字フォントの設定
		listBox.setFont(new Font("UD デジタル 教科書体 N-R",Font.BOLD,22));

		// JComboBoxのvoraderをblackに設定
		Border blackBorder = BorderFactory.createLineBorder(Color.BLACK);
		listBox
				.setBorder(BorderFactory.createCompoundBorder(blackBorder, new EmptyBorder(5, 5, 5, 5)));

		// GridBagLayoutでのセット
		constraints.fill = GridBagConstraints.HORIZONTAL;
		// constraints is one object shared by every GridBagLayout call in this class, so values
		// set here carry over. With weights 0.8 and 0.2, extra width is split 4:1 between the
		// combo box and the add button.
		constraints.weightx = 0.8;
		listboxPanel.add(listBox, constraints);
	}

	public void createAddButton() {
		addButton = new JButton("M+");
		addButton.setFont(new Font("Meiryo", Font.PLAIN, 18));
		addButton.setBorder(new EmptyBorder(5, 5, 5, 5));
		// ipady 16 stays on the shared constraints until createTestRegexButton overwrites it with
		// 20.
		constraints.weightx = 0.2;
		constraints.ipady = 16;
		listboxPanel.add(Box.createHorizontalStrut(10));
		listboxPanel.add(addButton, constraints);

		addActionListener_to_AddButton();
	}

	/*
	 * ラジオボタンパネルの準備
	 */
	public void createRadioButtonPanel() {
		// １列（行）に並ぶ, 部品間の間隔位置揃えの設定(position)
		radioButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 0));
		radioButtonPanel.setBorder(new EmptyBorder(0, 20, 0, 20));
		// ラジオボタンの作成
		createRadioButton();

		radioButtonPanel.add(matchRadioButton);
		radioButtonPanel.add(findRadioButton);
		radioButtonPanel.add(lookingAtRadioButton);

	}

	/*
	 * ラジオボタンの作成とモード切替処理
	 */
	public void createRadioButton() {
		// Each mode action swaps the center component if needed. It then removes every listener on
		// the test and clear buttons before adding that mode's own, so one click runs exactly one
		// handler.
		group = new ButtonGroup();
		matchRadioButton = new JRadioButton("一致");
		matchRadioButton.setFont(new Font("Meiryo", Font.PLAIN, 18));
		matchRadioButton.setSelected(true);
		matchRadioButton.addActionListener(e -> {
			// Resetting sizeList makes clean() return at once. Without it, a testFlag left over
			// from the old area could trim the fresh area using stale lengths.
			sizeList = new ArrayList<>();
			// 中央のパネル（テキストエリアかテキストペイン）を外す
			frame.remove(((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER));
			createTextareaPanel();
			createTextarea();
			frame.add(textAreaPanel, BorderLayout.CENTER);
			frame.validate();
			frame.repaint();
			// すでに設置したActionListenerを削除して、新たなイベント処理に変更する
			for (ActionListener al : testRegexButton.getActionListeners()) {
				testRegexButton.removeActionListener(al);
			}
			addActionListener_to_RegexButton();
			for (ActionListener al : clearButton.getActionListeners()) {
				clearButton.removeActionListener(al);
			}
			addActionListener_to_Clearbutton();
		});

		group.add(matchRadioButton);
		findRadioButton = new JRadioButton("検索");
		findRadioButton.setFont(new Font("Meiryo", Font.PLAIN, 18));
		findRadioButton.addActionListener(e -> {
			// Compares by identity to see whether the match mode panel is showing. If it is, a new
			// text pane replaces it; if not, the pane is already showing and is only emptied.
			Component[] components = frame.getContentPane().getComponents();
			boolean isTextAreaPanelExists = false;
			for (Component component : components) {
				if (component.equals(textAreaPanel)) {
					isTextAreaPanelExists = true;
					break;
				}
			}
			if (isTextAreaPanelExists) {
				frame.remove(textAreaPanel);
				createTextPanePanel();
				createTextPane();
				frame.add(textPanePanel, BorderLayout.CENTER);
				frame.validate();
				frame.repaint();
			} else {
				// Switching between find and lookingAt keeps the same text pane but removes its
				// text and styles.
				cleanupTextPane();
			}
			for (ActionListener al : testRegexButton.getActionListeners()) {
				testRegexButton.removeActionListener(al);
			}
			addActionListener_to_RegexButton_find();
			for (ActionListener al : clearButton.getActionListeners()) {
				clearButton.removeActionListener(al);
			}
			addActionListener_to_Clearbutton_TextPane();
		});
		group.add(findRadioButton);
		lookingAtRadioButton = new JRadioButton("先頭");
		lookingAtRadioButton.setFont(new Font("Meiryo", Font.PLAIN, 18));
		lookingAtRadioButton.addActionListener(e -> {
			Component[] components = frame.getContentPane().getComponents();
			boolean isTextAreaPanelExists = false;
			for (Component component : components) {
				if (component.equals(textAreaPanel)) {
					isTextAreaPanelExists = true;
					break;
				}
			}
			if (isTextAreaPanelExists) {
				frame.remove(textAreaPanel);
				createTextPanePanel();
				createTextPane();
				frame.add(textPanePanel, BorderLayout.CENTER);
				frame.validate();
				frame.repaint();
			} else {
				cleanupTextPane();
			}
			for (ActionListener al : testRegexButton.getActionListeners()) {
				testRegexButton.removeActionListener(al);
			}
			addActionListener_to_RegexButton_lookingAt();
			for (ActionListener al : clearButton.getActionListeners()) {
				clearButton.removeActionListener(al);
			}
			addActionListener_to_Clearbutton_TextPane();
		});
		group.add(lookingAtRadioButton);
	}

	/*
	 * Add button処理のaction追加
	 */
	public void addActionListener_to_AddButton() {
		// Does nothing until a test has set regexString. Otherwise it scans the list with equals
		// and inserts a new pattern at index 0, so the newest comes first. For example, with the
		// five starter items, adding "\d+" makes six items with it on top, and pressing again
		// finds it at index 0 and adds nothing.
		addButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// テスト前は記憶するパターンがないので返る
				if (regexString == null) {
					return;
				}
				//登録済みデータ検索のための制御変数isDuplicateの初期化
				boolean isDuplicate = false;
				int i = 0;

				while (i < listBox.getItemCount()) {
					if (regexString.equals(listBox.getItemAt(i))) {
						isDuplicate = true;
						break;
					}
					i++;
				}

				if (!isDuplicate) {
					listBox.insertItemAt(regexString, 0);
				}
			}
		});
	}

	/*
	 * JTextPanePanelの準備
	 */
	public void createTextPanePanel() {
		textPanePanel = new JPanel(new BorderLayout());
		textPanePanel.setBorder(new EmptyBorder(5, 20, 10, 20));
	}

	/*
	 * テキストペインの設定
	 */
	public void createTextPane() {
		// テキストEditペインの設定
		textPane = new JTextPane();
		textPane.setEditable(true);
		textPane.setPreferredSize(new Dimension(900, 300));
		textPane.setFont(new Font("UD デジタル 教科書体 N-R", Font.PLAIN, 22));
		// テキストエリアにboraderのmargeを設定
		textPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		// スクロールパネルにセット
		JScrollPane scrollPane = new JScrollPane(textPane);
		textPanePanel.add(scrollPane, BorderLayout.CENTER);

		// MouseListenerを設定
		addMouseListener_to_TextPane();
	}

	/*
	 * JTextPaneのクリック処理
	 */
	public void addMouseListener_to_TextPane() {
		// A left click removes the previous highlights so that new typing starts from plain text;
		// a right click opens the shared popup.
		textPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				// セットされた左クリックの場合
				if (SwingUtilities.isLeftMouseButton(evt)) {
					// 前回の強調表示をクリア
					clearAttr();
				} else if (SwingUtilities.isRightMouseButton(evt)) {
					// evt.getComponent()はJTextPaneなので、このコンポーネントからアクセス
					popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
				}
			}
		});
	}

	/*
	 * ボタン配置のためのGridBagLayoutパネルをセットアップ
	 **/
	public void createButtonPanel() {
		buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.setBorder(new EmptyBorder(5, 20, 20, 20));

	}

	/*
	 * 「正規表現をテスト」ボタンの作成と、GridBagConstraintsの設定
	 */
	public void createTestRegexButton() {
		testRegexButton = new JButton("正規表現をテスト");
		testRegexButton.setFont(new Font("Meiryo", Font.BOLD, 18));
		testRegexButton.setBorder(BorderFactory.createRaisedBevelBorder());

		// ボタンの背景色を灰色に変更
		setButtonUi();

		/*
		 * 以下GridBagConstraintsによるLayoutのsetting
		 */
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0.7;
		constraints.ipady = 20;
		buttonPanel.add(testRegexButton, constraints);

		addActionListener_to_RegexButton();
	}

	/*
	 * Button UIのセット
	 */
	public void setButtonUi() {
		// The paint override fills the background by state: pressed (clicked), then hovered, then
		// the default gray. It then lets BasicButtonUI draw the text on top. g.create() gives a
		// copy, so the color change does not leak into the caller's Graphics, and dispose()
		// releases that copy.
		testRegexButton.setUI(new BasicButtonUI() {
			private boolean hovered = false;

			@Override
			public void paint(Graphics g, JComponent c) {
				Graphics g2 = g.create();

				if (clicked) {
					// クリック時の背景色
					g2.setColor(new Color(135, 206, 250));
				} else if (hovered) {
					// ホバー時の背景色
					g2.setColor(new Color(200, 200, 200));
				} else {
					g2.setColor(new Color(214, 214, 214));
				}

				g2.fillRect(0, 0, c.getWidth(), c.getHeight());
				super.paint(g2, c);
				g2.dispose();
			}

			// MouseEventを用いてホバー・クリック状態を取得する
			@Override
			protected void installListeners(AbstractButton b) {
				// Calling super keeps the standard button listeners, so action events still fire.
				// The extra adapter only records hover and press for painting.
				super.installListeners(b);
				b.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseEntered(MouseEvent e) {
						hovered = true;
						b.repaint();
					}

					@Override
					public void mouseExited(MouseEvent e) {
						hovered = false;
						b.repaint();
					}

					@Override
					public void mousePressed(MouseEvent e) {
						clicked = true;
						b.repaint();
					}

					@Override
					public void mouseReleased(MouseEvent e) {
						clicked = false;
						b.repaint();
					}
				});
			}
		});
	}

	/*
	 * 「正規表現をテスト」ボタンの実行動作をセットアップ
	 */
	public void addActionListener_to_RegexButton() {
		// Match mode handler. If results from the last test are still shown, they are first
		// restored with clean(), so padding and marks are not tested again. The line lengths are
		// then saved, and the area is overwritten with the result.
		testRegexButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// テスト対象テキストがなければ返る
				if (textArea.getText().isBlank()) {
					return;
				}

				/*
				 * テキストはテスト実行後にテキスト文の書き換えが行われたので、
				 * ここで、次の新テスト実行の前に、textareaのすべて文字に対し通常設定に戻る
				 */
				if (testFlag == true) {
					// テスト後の検証が終わると、次の実行を行う準備
					clean();
					// フラグをリセット
					testFlag = false;
					// 文字挿入ポイントを最後にセット
					textArea.setCaretPosition(textArea.getText().length());
				}

				// 選択している正規表現の取り出し
				regexString = (String) listBox.getSelectedItem();
				// 対象文字列としてテキストエリアの内容を取り出す
				targetString = textArea.getText();

				// Must run before setText replaces the area, because clean() later needs the
				// lengths of the lines as tested. For example, "abc\n日本" stores [3, 2].
				setSizeList(targetString);

				/*
				 * 各行に対して正規表現の一致チェックをかける
				 */
				String result = test(regexString, targetString);

				// テストの結果をテキストエリアに表示する。
				textArea.setText(result + "\n");
				// テスト実行された
				textArea.setCaretPosition(textArea.getText().length());
				testFlag = true;
			}
		});
	}

	public void addActionListener_to_RegexButton_find() {
		testRegexButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Find mode highlights every match in white text on a blue background.
				doAction_for_TextPane(Color.WHITE, Color.BLUE);
			}

		});
	}

	/**
	 * Shared by find mode. setText and clearAttr drop the old highlights before matching, and each
	 * returned Range is then styled in the document.
	 */
	public void doAction_for_TextPane(Color front, Color back) {
		// テスト対象テキストがなければ返る
		if (textPane.getText().isBlank()) {
			return;
		}

		String content = textPane.getText();
		if (!content.endsWith("\n")) {
			content += "\n";
		}

		textPane.setText(content);
		clearAttr();

		// 選択している正規表現の取り出し
		regexString = (String) listBox.getSelectedItem();
		text = textPane.getText();

		// getText() writes each line break as the platform's separator. It becomes the document's one
		// \n again before matching, so the match offsets are document offsets and . stops at a break.
		String ptext = text.replaceAll("\\r\\n?", "\n");
		List<Range> ranges = regFind(regexString, ptext);

		// addStyleを使って文字の色、背景色を変更
		Style style = textPane.addStyle("WhiteTextBlueBackground", null);
		StyleConstants.setForeground(style, front);
		StyleConstants.setBackground(style, back);

		StyledDocument doc = textPane.getStyledDocument();

		for (Range range : ranges) {
			// replace=true overwrites any earlier attributes on the range. A zero-length match,
			// such as ".*" at the end, gives length 0 and styles nothing. For example, "a" on
			// "banana\n" styles the ranges (1,2), (3,4) and (5,6).
			doc.setCharacterAttributes(range.start(), range.end() - range.start(), style, true);
		}

	}

	public void addActionListener_to_RegexButton_lookingAt() {
		testRegexButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				doAction_for_TextPane_lookingAt(Color.WHITE, Color.BLUE);
			}

		});
	}
	
	/**
	 * Same steps as doAction_for_TextPane, but it styles at most one range, which always starts at
	 * offset 0. For example, "ab" on "abc\nab" highlights only offsets 0 to 2. When nothing
	 * matches at the start, the method returns after the highlights have been cleared.
	 */
	public void doAction_for_TextPane_lookingAt(Color front, Color back) {
		// テスト対象テキストがなければ返る
		if (textPane.getText().isBlank()) {
			return;
		}

		String content = textPane.getText();
		if (!content.endsWith("\n")) {
			content += "\n";
		}

		textPane.setText(content);
		clearAttr();

		// 選択している正規表現の取り出し
		regexString = (String) listBox.getSelectedItem();
		text = textPane.getText();

		String ptext = text.replaceAll("\\r\\n?", "\n");
		Range range = regLookingAt(regexString, ptext);
		if (range == null) {
			return;
		}

		// addStyleを使って文字の色、背景色を変更
		Style style = textPane.addStyle("WhiteTextBlueBackground", null);
		StyleConstants.setForeground(style, front);
		StyleConstants.setBackground(style, back);

		StyledDocument doc = textPane.getStyledDocument();

		doc.setCharacterAttributes(range.start(), range.end() - range.start(), style, true);
	}

	/*
	 * 「クリア」ボタンの作成と、GridBagConstraintsの設定
	 */
	public void createClearButton() {
		clearButton = new JButton("クリア");
		clearButton.setFont(new Font("Meiryo", Font.PLAIN, 18));
		clearButton.setBorder(new EmptyBorder(5, 5, 5, 5));

		// Only weightx changes here, so this button keeps the fill and ipady 20 set for the test
		// button.
		constraints.weightx = 0.15;
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(clearButton, constraints);

		addActionListener_to_Clearbutton();
	}

	/*
	 * 「クリア」ボタンの実行動作をセットアップ
	 */
	public void addActionListener_to_Clearbutton() {
		// The first click empties the text area; a click on an already empty area clears the combo
		// box selection instead. testFlag is reset so the next click on the area does not call
		// clean() on text that is not a result.
		clearButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// テキストエリアが空の場合のみコンボボックスの表示も空にする。
				if (textArea.getText().isEmpty()) {
					listBox.setSelectedIndex(-1);
				} else {
					textArea.setText("");
				}
				testFlag = false;
			}

		});
	}

	/**
	 * The text pane version of the same two-step clear, using cleanupTextPane to remove the text
	 * and styles.
	 */
	public void addActionListener_to_Clearbutton_TextPane() {
		clearButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (textPane.getText().isEmpty()) {
					listBox.setSelectedIndex(-1);
				} else {
					cleanupTextPane();
				}
				testFlag = false;
			}
		});
	}

	/*
	 * 「終了」ボタンの作成と、GridBagConstraints の設定
	 */
	public void createEndButton() {
		endButton = new JButton("終了");
		endButton.setFont(new Font("Meiryo", Font.PLAIN, 18));
		endButton.setBorder(new EmptyBorder(5, 5, 5, 5));

		constraints.weightx = 0.15;
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(endButton, constraints);

		addActionListener_to_EndButton();
	}

	/*
	 * 「終了」ボタンの実行動作をセットアップ
	 */
	public void addActionListener_to_EndButton() {
		// dispose closes the window, and notify wakes main, which is waiting on this same monitor.
		// Closing the window with its close button ends the program through EXIT_ON_CLOSE instead.
		endButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// 画面を消す
				frame.dispose();
				// まちあわせのスレッドに通知する
				synchronized (RegTester.this) {
					RegTester.this.notify();
				}
			}
		});
	}

	// テキストエリアの行ごとのサイズを保存するコレクション
	private ArrayList<Integer> sizeList = new ArrayList<>();

	/*
	 * テスト前の各行の長さを保存する
	 */
	private void setSizeList(String targetString) {
		// 各行の文字列の長さを配列に保存
		this.sizeList = toLines(targetString).stream()
				.map(String::length)
				.collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Resets every character to black and then removes all text. The input attributes are set to
	 * black on white so that text typed next does not inherit a highlight. A BadLocationException
	 * is only printed.
	 */
	public void cleanupTextPane() {
		StyledDocument doc = textPane.getStyledDocument();
		try {
			// すべての属性を一括クリア
			StyleContext sc = new StyleContext();
			AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground,
					Color.BLACK);

			doc.setCharacterAttributes(0, doc.getLength(), aset, true);
			// すべての文字を一括クリア
			doc.remove(0, doc.getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		MutableAttributeSet aset = textPane.getInputAttributes();
		StyleConstants.setForeground(aset, Color.BLACK);
		StyleConstants.setBackground(aset, Color.WHITE);
		textPane.setCharacterAttributes(aset, true);
	}

	/*
	 * 前回のテスト結果の文字属性をクリアーする
	 */
	public void clearAttr() {
		// Replacing the attributes with the empty set removes the highlight from every character.
		// Removing the input attributes' own entries stops new typing from picking up the blue
		// background of a neighboring character.
		StyledDocument doc = textPane.getStyledDocument();
		doc.setCharacterAttributes(0, doc.getLength(), SimpleAttributeSet.EMPTY, true);
		MutableAttributeSet aset = textPane.getInputAttributes();
		aset.removeAttributes(aset);
		textPane.setCharacterAttributes(aset, true);
	}

	/* テキストをクリーンするメソッド */
	/*
	 * テスト結果の表示部分を取り除き、sizeListに保存した長さで各行を元に戻す
	 */
	public void clean() {
		// An empty list means no match mode test has been recorded, so the text is left as it is.
		if (sizeList.isEmpty()) {
			return;
		}

		String text = textArea.getText();
		// 各行に分解
		String[] lines = text.split("\n");

		for (int i = 0; i < lines.length && i < sizeList.size(); i++) {
			int size = sizeList.get(i);
			// Cutting each result line back to its stored length drops the padding and the 〇/×
			// mark, which restores the tested line. Blank lines removed by toLines() do not come
			// back. Lines typed or pasted into the result after the test are kept as they are.
			lines[i] = lines[i].substring(0, Math.min(size, lines[i].length()));
		}

		textArea.setText(String.join("\n", lines) + "\n");
	}

	/**
	 * 正規表現に一致する場所を特定し、その範囲のリストを返す
	 *
	 * @param reg : 正規表現を表す文字列。
	 * @param str : 正規表現を適用する対象の文字列。
	 * @return 正規表現に一致する場所の範囲のリスト。
	 *         <p1>
	 *         リスト内の要素は、正規表現に一致した範囲の開始位置と終了位置を示す。<br>
	 *         リストが空の状態の場合、一致する場所は見つからなかったことを示す。
	 */
	public List<Range> regFind(String reg, String str) {
		// Compiles the unescaped pattern, so an invalid one throws PatternSyntaxException to the
		// caller. find() moves past zero-length matches, so the loop ends, and the ranges come out
		// in increasing offset order.
		reg = shortEscape(reg);

		List<Range> list = new ArrayList<>();
		// Patternクラスのcompileメソッドを記して、正表記表現のPatternオブジェクトを構築します。
		Pattern pattern = Pattern.compile(reg);

		// 対象文字列のMatcherオブジェクトを生成
		Matcher matcher = pattern.matcher(str);

		// 対象文字列の中から正規表現に一致するものが存在する場合、その際場所をリストに記憶
		while (matcher.find()) {
			list.add(new Range(matcher.start(), matcher.end()));
		}
		return list;
	}

	/**
	 * 対象文字列の先頭から正規表現に一致する範囲を返す
	 *
	 * @param reg : 正規表現を表す文字列。
	 * @param str : 正規表現を適用する対象の文字列。
	 * @return 正規表現に一致した範囲の開始位置と終了位置。<p1>
	 *         戻り値がnullな場合、一致する場所は見つからなかったことを示す。
	 */
	public Range regLookingAt(String reg, String str) {
		// lookingAt anchors at offset 0 but does not need to reach the end of str, so the start of
		// a returned range is always 0.
		reg = shortEscape(reg);

		Range range = null;
		// Patternクラスのcompileメソッドを記して、正表記表現のPatternオブジェクトを構築します。
		Pattern pattern = Pattern.compile(reg);

		// 対象文字列のMatcherオブジェクトを生成
		Matcher matcher = pattern.matcher(str);

		// 先頭から正規表現と一致するかチェック
		if (matcher.lookingAt()) {
			range = new Range(matcher.start(), matcher.end());
		}
		return range;
	}

	public String shortEscape(String reg) {
		// Replaces each pair of backslashes with one, so a pattern written in Java source style
		// works. For example, \\d+ becomes \d+, and \\\\ is needed to match one literal backslash.
		return reg.replaceAll("\\\\\\\\", "\\\\");
	}

	/*
	 * テストを実行
	 */
	public String test(String reg, String strs) {

		// String.matches requires the whole line to match, unlike the find and lookingAt modes,
		// and it compiles reg2 again for each line.
		String reg2 = shortEscape(reg);

		ArrayList<String> list = toLines(strs);
		String sb = "";

		// size is the widest display width plus a 10-column gap. For example, with lines "ab"
		// (width 2) and "あい" (width 4), size is 14. "ab" is padded to 14 chars, while "あい" gets sz
		// = 14 - 2 = 12, so both marks line up at column 14.
		int size = length_for_display(list) + 10;
		for (String s : list) {
			// 日本語文字の数を除外用として追加
			int sz = size - countJapanese(s) - countTabs(s) * 3;
			// "%-Ns"で左詰めになる
			String str = String.format("%-" + sz + "s", s);
			boolean match = s.matches(reg2);
			sb += str + (match ? "〇" : "×") + "\n";
		}

		return sb;
	}

	/* 文字列リストの最大の長さを求めるメソッド */
	private int length_for_display(ArrayList<String> list) {
		int max = 0;
		for (String s : list) {
			int slen = countTabs(s) * 3 + countJapanese(s) + s.length();
			if (slen > max) {
				max = slen;
			}
		}
		return max;
	}

	/**
	 * 文字列を行単位の配列に変換する。
	 * <p1>
	 * 文字列を改行で分割し、空行や空白のみの行を除いた行単位の配列に変換します。
	 *
	 * @param str 変換する文字列。
	 * @return 文字列の行単位の配列
	 */
	public ArrayList<String> toLines(String str) {
		// Splitting on runs of CR and LF handles \r\n and collapses consecutive breaks. isBlank
		// then drops lines that hold only whitespace, so empty input gives an empty list.
		String[] lines = str.split("[\r\n]+"); // 改行
		ArrayList<String> list = new ArrayList<>();
		for (String s : lines) {
			if (!s.isEmpty() && !s.isBlank()) {
				list.add(s); // 空行＆空白除外
			}
		}
		return list;
	}

	/**
	 * 与えられた文字が日本語文字かどうかを判定する 日本語文字の範囲は、ひらがな、カタカナ、CJK統合漢字、CJK互換用の漢字、<br>
	 * CJK互換用漢字補充、Halfwidth and Fullwidth Forms、CJK Symbols and Punctuation、<br>
	 * General Punctuationの範囲内の文字をカバーしています。
	 *
	 * @param ch 調べる文字。
	 * @return 日本語文字の場合はtrue、違う場合はfalse
	 */
	public boolean isJapanese(char ch) {
		// Classifies a char by its Unicode block. The listed blocks, including full-width forms
		// and general punctuation, are counted as two columns wide by countJapanese.
		Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
		return Character.UnicodeBlock.HIRAGANA.equals(block) || Character.UnicodeBlock.KATAKANA.equals(block)
				|| Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(block)
				|| Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(block)
				|| Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B.equals(block)
				|| Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(block)
				|| Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT.equals(block)
				|| Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS.equals(block)
				|| Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION.equals(block)
				|| Character.UnicodeBlock.GENERAL_PUNCTUATION.equals(block);
	}

	/**
	 * 文字列に含まれる日本語文字の数をカウントする
	 * <p1>
	 * 対象の文字列の各文字に対して、日本語文字かどうかを判定することで、日本語文字の数をカウントします。
	 *
	 * @param str 対象の文字列。
	 * @return 文字列に含まれる日本語文字の数
	 */
	public int countJapanese(String str) {
		int japaneseCount = 0;

		// Counts UTF-16 chars, one at a time, against isJapanese.
		for (char ch : str.toCharArray()) {
			if (isJapanese(ch)) {
				japaneseCount++;
			}
		}

		return japaneseCount;
	}

	/**
	 * Each tab counts as 3 extra columns in the width calculations of test and length_for_display.
	 */
	public int countTabs(String str) {
		int tabCount = 0;

		for (char ch : str.toCharArray()) {
			if (ch == '\t') {
				tabCount++;
			}
		}

		return tabCount;
	}

	public static void main(String[] args) {
		final RegTester application = new RegTester();
		// The GUI is built on the event dispatch thread. showGUI synchronizes on the same monitor,
		// so it runs once wait below has released the lock.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				application.showGUI();
			}
		});

		// 処理をユーザイベント処理に委任する為にスレッドを待たせる。
		synchronized (application) {
			try {
				// Blocks the main thread until the end button calls notify on this instance.
				application.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
