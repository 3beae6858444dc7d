package lanrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class EmisAPITest {

	// EMIS PCS whose COM calls give the outcomes listed; made without the constructor, which creates
	// the COM component
	static class Pcs extends EmisAPI {
		Deque<String> outcomes;
		boolean askedForCredentials;

		Pcs() {
			super(2);
		}

		@Override
		public String initializeWithID() {
			return "";
		}

		@Override
		public String logon(String login, String password) {
			outcomes.poll();
			return "";
		}

		@Override
		public String getOutcome() {
			return outcomes.peek();
		}

		@Override
		public void askForCredentialsAndConnect() {
			askedForCredentials = true;
		}
	}

	private static Pcs pcs(String... outcomes) throws Exception {
		Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Object unsafe = theUnsafe.get(null);
		Pcs api = (Pcs) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Pcs.class);
		Field system = EmisAPI.class.getDeclaredField("clinicalSystemID");
		system.setAccessible(true);
		system.setInt(api, 2);
		api.outcomes = new ArrayDeque<>(Arrays.asList(outcomes));
		return api;
	}

	// runs requireConnectionToClinicalSystem, answers Yes to each dialog; returns the messages and "exit"
	private static List<String> connect(Pcs api) throws Exception {
		List<String> shown = Collections.synchronizedList(new ArrayList<>());
		Thread job = new Thread(() -> {
			try {
				api.requireConnectionToClinicalSystem();
			} catch (ExitTrap.ExitCalled e) {
				shown.add("exit");
			}
		});
		job.start();
		while (job.isAlive()) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog) {
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					shown.add(String.valueOf(pane.getMessage()));
					SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.YES_OPTION));
				}
			job.join(100);
		}
		return shown;
	}

	@Test
	void aSuccessfulReloginKeepsTheSession() throws Exception {
		ExitTrap.install();
		try {
			// PCS is logged off and the stored credentials log on again
			assertEquals(Collections.emptyList(), connect(pcs("1", "1")));
			// they are refused, the user tries again and logs on with typed credentials
			Pcs retry = pcs("1", "4");
			assertEquals(Arrays.asList("Provided credentials are incorrect or you don't have access to this Clinical System."
					+ "\nWould you like to try again?"), connect(retry));
			assertTrue(retry.askedForCredentials);
		} finally {
			ExitTrap.uninstall();
		}
	}
}
