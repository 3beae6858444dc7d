package lanrilin.forms;

/**
 * Settings of EMIS PCS: as EmisSettingsPanel, with the server and database EmisAPI reads and the
 * CHI number choice.
 */
class PcsSettingsPanel extends EmisSettingsPanel {

    PcsSettingsPanel() {
        // Keys and labels pair up by position: IP with the server label, databaseName with the
        // database label.
        super("Emis PCS", "pcs", new String[]{"IP", "databaseName"}, new String[]{"EMIS PCS server IP address", "Database name"}, true);
    }
}
