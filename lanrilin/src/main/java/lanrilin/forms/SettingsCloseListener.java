/*
 * Clears homePanel.settingsOpened when the settings window starts closing.
 */
package lanrilin.forms;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class SettingsCloseListener extends WindowAdapter{

    public void windowClosing(WindowEvent evt){
        homePanel.settingsOpened = false;
    }
}
