/*
 * Shows every product from Products.getAllProductsOrdered(false) as a check box, grouped under a
 * bold heading per module, and saves the ticked ones. productIds and productCheckBoxes are filled
 * in the same loop, so index i of one matches index i of the other; save relies on this. On save,
 * active products missing from productIds are kept and the ticked ones are appended. The result is
 * stored, an open settingsPanel refreshes its tabs, and the window is closed.
 */
package lanrilin.forms;

import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lanrilin.PreferencesManager;
import lanrilin.Products;

/**
 * "Manage products": the user ticks the products in use, by module. Save stores them as the
 * active products; the hidden ECG On-Demand product keeps its state.
 */
public class productsPanel extends JPanel {

    /**
     * The ids are fixed when the panel is built; save maps the check boxes back to them by
     * position.
     */
    private final int[] productIds = Products.getAllProductsOrdered(false);
    private final ArrayList<JCheckBox> productCheckBoxes = new ArrayList<JCheckBox>();

    public productsPanel() {
        ArrayList<JComponent[]> rows = new ArrayList<JComponent[]>();
        JLabel jLabel1 = new JLabel("Manage Products");
        jLabel1.setFont(new Font("Utsaah", Font.BOLD, 24));
        rows.add(new JComponent[]{jLabel1});
        rows.add(new JComponent[]{new JLabel("Choose the products you use:")});

        int[] activeProducts = PreferencesManager.getActiveProducts();
        // This starts empty, so the first product always gets a heading. A new heading is added
        // whenever the module name changes, so only adjacent products share one: modules A, A, B
        // give two headings, and A, B, A give three.
        String module = "";
        for (int id : productIds) {
            if (!Products.getProductName(id).equals(module)) {
                module = Products.getProductName(id);
                JLabel moduleLabel = new JLabel(module);
                moduleLabel.setFont(moduleLabel.getFont().deriveFont(Font.BOLD));
                rows.add(new JComponent[]{moduleLabel});
            }
            // The box starts ticked if its id is among the stored active products.
            JCheckBox checkBox = new JCheckBox(Products.getIndividualProductName(id), contains(activeProducts, id));
            productCheckBoxes.add(checkBox);
            rows.add(new JComponent[]{checkBox});
        }

        JButton jButton1 = new JButton("Save");
        jButton1.addActionListener(evt -> save());
        JButton jButton2 = new JButton("Cancel");
        jButton2.addActionListener(evt -> SwingUtilities.getWindowAncestor(this).dispose());
        // Cancel and Save share the last row, with Cancel first.
        rows.add(new JComponent[]{jButton2, jButton1});
        EcgSettingsPanel.layoutRows(this, rows.toArray(new JComponent[0][]));
    }

    /**
     * This is a linear scan that returns true on the first match; an empty array returns false.
     */
    private static boolean contains(int[] ids, int id) {
        for (int i : ids)
            if (i == id)
                return true;
        return false;
    }

    private void save() {
        ArrayList<Integer> active = new ArrayList<Integer>();
        // Stored products that are not listed here come first, unchanged, followed by the ticked
        // ones in list order. For example, stored {3, 9} with only 9 unlisted, and boxes ticked
        // for 2 and 5, gives {9, 2, 5}.
        for (int id : PreferencesManager.getActiveProducts())
            if (!contains(productIds, id))
                active.add(id);
        for (int i = 0; i < productIds.length; i++)
            if (productCheckBoxes.get(i).isSelected())
                active.add(productIds[i]);
        int[] ids = new int[active.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = active.get(i);
        PreferencesManager.setActiveProducts(ids);

        // An open settings dialog shows the tabs of the products now in use.
        if (homePanel.settingsDialog != null && homePanel.settingsDialog.getContentPane().getComponentCount() > 0
                && homePanel.settingsDialog.getContentPane().getComponent(0) instanceof settingsPanel)
            ((settingsPanel) homePanel.settingsDialog.getContentPane().getComponent(0)).hideUnusedPanels();
        // The window closes only after the products are stored and any settings panel is
        // refreshed.
        SwingUtilities.getWindowAncestor(this).dispose();
    }
}
