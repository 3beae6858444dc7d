package lanrilin.forms;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;

/**
 * Test support: drives the screens as a user would (find a shown component, press a button,
 * answer a JOptionPane) on the event thread.
 */
final class Screens {

	/** Settings of their own for a test: a fresh settings file. */
	static void freshSettings(String id) {
		NumedIntegrationTool.configFilePathsIdentifier = id;
		// Deleting the file makes the identifier start from default settings.
		PreferencesManager.getSettingsFile().delete();
	}

	static void edt(Runnable action) throws Exception {
		// invokeAndWait runs the action and waits for it. Swing refuses it when called from the
		// event thread itself.
		SwingUtilities.invokeAndWait(action);
	}

	/** Presses the button later on the event thread, as it may open a modal dialog. */
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Components other than these three types have no text. They match find only when the text
	 * asked for is null.
	 */
	static String text(Component c) {
		return c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText()
				: c instanceof JOptionPane ? String.valueOf(((JOptionPane) c).getMessage()) : null;
	}

	/** The first component of the type whose text contains the given text (any text when null). */
	static <T extends Component> T find(Component root, Class<T> type, String text) {
		// The search is depth-first and checks the root before its children, so the outermost
		// match wins.
		if (type.isInstance(root) && (text == null || (text(root) != null && text(root).contains(text))))
			return type.cast(root);
		if (root instanceof Container)
			for (Component child : ((Container) root).getComponents()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Waits until a shown window holds such a component. */
	static <T extends Component> T await(Class<T> type, String text) throws InterruptedException {
		// The search is retried 150 times at 100 ms intervals, which gives about 15 seconds before
		// failing.
		for (int i = 0; i < 150; i++) {
			for (Window window : Window.getWindows())
				if (window.isShowing() && find(window, type, text) != null)
					return find(window, type, text);
			Thread.sleep(100);
		}
		throw new AssertionError("Not shown: " + type.getSimpleName() + " " + text);
	}

	/** Answers the JOptionPane that holds the component. */
	static void answer(Component inPane, int option) throws Exception {
		// Setting the value is what the pane's own buttons do. The dialog showing the pane then
		// closes.
		edt(() -> ((JOptionPane) (inPane instanceof JOptionPane ? inPane : SwingUtilities.getAncestorOfClass(JOptionPane.class, inPane))).setValue(option));
	}

	/** Shows the panel in a dialog that does not block, as the program hosts it. */
	static JDialog show(Component panel) throws Exception {
		// A one-element array is used so the lambda can hand the new dialog back to this method.
		JDialog[] dialog = new JDialog[1];
		edt(() -> {
			dialog[0] = new JDialog();
			dialog[0].add(panel);
			dialog[0].pack();
			// A new JDialog is not modal, so setVisible returns and invokeAndWait does not block.
			dialog[0].setVisible(true);
		});
		return dialog[0];
	}

	static void closeAll() throws Exception {
		edt(() -> {
			// This disposes every window, including hidden ones, so no dialog carries over into
			// the next test.
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}
}
