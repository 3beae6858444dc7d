package lanrilin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Window;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import lanrilin.ExitTrap;
import lanrilin.xml.Patient;

class SecaFilingScreenTest {

	// keeps the screen also when a missing Seca receiver ends it (JPanel's constructor calls updateUI)
	static class Screen extends SecaFilingScreen {
		static SecaFilingScreen built;

		Screen(Patient p) {
			super(p);
		}

		@Override
		public void updateUI() {
			super.updateUI();
			built = this;
		}
	}

	// the option pane shown next, or null after 5 s
	private static JOptionPane nextPane(Window besides) throws Exception {
		for (int i = 0; i < 50; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w.isShowing() && w != besides)
					return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
		return null;
	}

	private static AbstractButton button(String name) throws Exception {
		Field f = SecaFilingScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return (AbstractButton) f.get(Screen.built);
	}

	@Test
	void sendingWithEveryReadingUntickedAsksFirst() throws Exception {
		Patient p = new Patient();
		p.setFirstName("Anna");
		p.setSurname("Smith");
		ExitTrap.install();
		JDialog dialog = new JDialog();
		try {
			Thread build = new Thread(() -> {
				try {
					new Screen(p);
				} catch (ExitTrap.ExitCalled e) {
				}
			});
			build.start();
			// without a receiver the screen says so and ends the program
			while (build.isAlive()) {
				for (Window w : Window.getWindows())
					if (w.isShowing())
						((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue(JOptionPane.OK_OPTION);
				build.join(100);
			}
			// a height and a weight were received, then both unticked
			AbstractButton height = button("heightReadingFile"), weight = button("weightReadingFile"), send = button("sendButton");
			SwingUtilities.invokeAndWait(() -> {
				dialog.add(Screen.built);
				dialog.setVisible(true);
				height.setEnabled(true);
				weight.setEnabled(true);
				send.setEnabled(true);
			});
			SwingUtilities.invokeLater(send::doClick);
			JOptionPane asked = nextPane(dialog);
			assertNotNull(asked);
			assertEquals("No information will be filed in the patient record. Continue?", asked.getMessage());
			SwingUtilities.invokeAndWait(() -> asked.setValue(JOptionPane.NO_OPTION));
		} finally {
			ExitTrap.uninstall();
			SwingUtilities.invokeAndWait(dialog::dispose);
		}
	}
}
