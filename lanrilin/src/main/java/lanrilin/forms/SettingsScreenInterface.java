/*
 * Declares three operations: save settings, get settings, hide unused panels.
 */
package lanrilin.forms;

public interface SettingsScreenInterface {
    public boolean saveSettings();
    public void getSettings();
    public void hideUnusedPanels();
}
