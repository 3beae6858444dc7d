package lanrilin.forms;

/**
 * Settings of EMIS LV: as EmisSettingsPanel, with the server, UCI and volume group EmisAPI reads.
 */
class LvSettingsPanel extends EmisSettingsPanel {

    LvSettingsPanel() {
        // The last argument false leaves out the CHI number choice that PcsSettingsPanel turns on.
        super("Emis LV", "lv", new String[]{"IP", "UCI", "VG"}, new String[]{"EMIS LV server IP address", "UCI", "Volume group (VG)"}, false);
    }
}
