package numed.licensing;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

import lanrilin.Products;
import lanrilin.filters.ResponseCodeFilter;
import lanrilin.forms.RequestFocusListener;

/**
 * Activation by telephone: the user quotes the licence key to support and types in the response
 * code given. Only the licence server can tell whether a response code belongs to the key, so it
 * is refused (the reason is in Licensing.activationError).
 */
public class TelephoneActivation {

	public static boolean startWithActivationDialog(int productId, String key) {
		String products = "";
		// validProducts is static, so products set for an earlier key still apply until replaced.
		// When it is empty, only productId is listed.
		for (int id : Licensing.validProducts.length > 0 ? Licensing.validProducts : new int[] { productId })
			products += (products.isEmpty() ? "" : ", ") + Products.getIndividualProductName(id);

		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.add(new JLabel("<html>Please call Contoso Technical Support on 01632 960000 and quote the licence key<br><b>" + key
				+ "</b> (" + products + ").<br><br>Enter the response code you are given:</html>"), BorderLayout.NORTH);
		JTextField responseCode = new JTextField();
		((AbstractDocument) responseCode.getDocument()).setDocumentFilter(new ResponseCodeFilter());
		responseCode.addAncestorListener(new RequestFocusListener());
		panel.add(responseCode, BorderLayout.CENTER);

		int option = JOptionPane.showConfirmDialog(null, panel, "Telephone Activation", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Cancel, closing the dialog or an empty code returns false without asking the server,
		// leaving activationError as it was.
		if (option != JOptionPane.OK_OPTION || responseCode.getText().isEmpty())
			return false;
		// askLicenceServer always refuses, so a typed code never activates anything.
		return Licensing.askLicenceServer("check the response code");
	}
}
