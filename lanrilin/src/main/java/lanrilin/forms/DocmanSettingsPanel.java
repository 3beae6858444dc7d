/*
 * Settings panel that loads upload preferences into Swing controls, lets the user edit them, and
 * writes them back when saveForm is called. initForm fills every control from PreferencesManager
 * and hides the server URL and API credential fields, which serverSettingsBtnActionPerformed shows
 * only after an administration password passes Utils.isValidCSAPassword. saveForm validates the
 * fields, calls Docman.fetchToken, Docman.disableDocman or Docman.revokeToken depending on what
 * changed, and then stores every value. The test button runs a token fetch on the current field
 * values without saving anything.
 */
package lanrilin.forms;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.Utils;
import lanrilin.docman.Docman;
import lanrilin.exceptions.DocmanException;

public class DocmanSettingsPanel extends JPanel {

	/**
	 * Master switch: its state decides whether the upload and clinical-code checkboxes are usable,
	 * and whether saveForm validates the fields and connects.
	 */
	private JCheckBox enabledCheckbox;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    /**
     * Public, as are serverUrl and username, so code outside the panel can reach these text fields
     * directly.
     */
    public JTextField odsCode;
    /**
     * Read through getPassword and turned into a String wherever a value is needed.
     */
    private JPasswordField password;
	private JCheckBox postClinicalCodes;
	private JButton serverSettingsBtn;
	public JTextField serverUrl;
	private JButton testButton;
	private JCheckBox uploadByDefault;
    public JTextField username;
	
    /**
     * Creates new DocmanSettingsPanel
     */
    public DocmanSettingsPanel() {
        // The controls must exist before initForm fills them and hides the server fields, so this
        // order is required.
        initComponents();
        initForm();
    }
    
    /**
     * Each call reads the preferences afresh and adds one more item listener to enabledCheckbox.
     */
    public void initForm() {
    	
    	boolean isDocmanEnabled = PreferencesManager.isDocmanEnabled();

    	// Server URL and credentials start hidden; only a valid administration password shows
    	// them.
    	toggleServerSettings(false);
    	toggleDocmanSettingsEnabled(isDocmanEnabled);
    	
    	enabledCheckbox.setSelected(isDocmanEnabled);
    	uploadByDefault.setSelected(PreferencesManager.isDocmanUploadByDefaultEnabled());
    	postClinicalCodes.setSelected(PreferencesManager.isDocmanPostClinicalCodesEnabled());
    	odsCode.setText(PreferencesManager.getDocmanOdsCode());
    	serverUrl.setText(PreferencesManager.getDocmanServerUrl());
    	username.setText(PreferencesManager.getDocmanApiUsername());
    	password.setText(PreferencesManager.getDocmanApiPassword());
    	
    	// Registered after setSelected, so loading the saved state does not fire it; from then on
    	// every check or uncheck enables or greys out the two dependent checkboxes.
    	enabledCheckbox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				
				toggleDocmanSettingsEnabled(enabledCheckbox.isSelected());
			}
    	});
    }
    
    /**
     * Shows or hides the three server fields together with their labels; GroupLayout skips
     * invisible components by default, so hidden ones take no space.
     */
    private void toggleServerSettings(boolean visible) {
    	
    	jLabel3.setVisible(visible);
    	serverUrl.setVisible(visible);
    	jLabel4.setVisible(visible);
    	username.setVisible(visible);
    	jLabel5.setVisible(visible);
    	password.setVisible(visible);
    }
    
    /**
     * Affects only the two dependent checkboxes; their selected state is kept, and saveForm stores
     * it even while they are greyed out.
     */
    private void toggleDocmanSettingsEnabled(boolean isEnabled) {
    	
    	uploadByDefault.setEnabled(isEnabled);
	   	postClinicalCodes.setEnabled(isEnabled);
    }
    
    /**
     * Throws before writing any preference when the feature is enabled with missing fields, so the
     * stored settings stay as they were; a failed connection only shows a dialog, and the new
     * values are still saved.
     */
    public void saveForm() throws DocmanException {
    	
    	boolean isDocmanEnabled = enabledCheckbox.isSelected();
    	String odsCodeValue = odsCode.getText();
    	String serverUrlValue = serverUrl.getText();
    	String apiPassword = new String(password.getPassword());
    	String apiUsername = username.getText();
    	
    	// Stored values are read before the setters at the end, so the comparisons below see what
    	// was saved, not what was typed.
    	String oldServerUrl = PreferencesManager.getDocmanServerUrl();
    	String oldApiUsername = PreferencesManager.getDocmanApiUsername();
    	String oldApiPassword = PreferencesManager.getDocmanApiPassword();
    	
    	if (isDocmanEnabled) {
    		    		
    		// Example: enabled with URL and username set but an empty password throws the first
    		// message; all three set but an empty ODS code throws the second.
    		if (serverUrlValue.isEmpty() 
    				|| apiUsername.isEmpty() 
    				|| apiPassword.isEmpty()) {
    			
    			throw new DocmanException("Please fill server url, API username and API password fields if you want to enable Docman.");
    		}
    		else if (odsCodeValue.isEmpty()) {
    			
    			throw new DocmanException("Please enter ODS Code if you want to enable Docman.");
    		}
    		else {
	    		/**
	    		 * If any of the server settings changed or Docman was 
	    		 * not enabled before, fetch new token.
	    		 */
	    		if (!oldServerUrl.equals(serverUrlValue) 
	    				|| !oldApiUsername.equals(apiUsername) 
	    				|| !oldApiPassword.equals(apiPassword) 
	    				|| !PreferencesManager.isDocmanEnabled()) {
	    			
	    			try {
	    				// Reached only when a server value changed or the feature is being
	    				// switched on, so saving unchanged settings does not contact the server
	    				// again.
	    				Docman.fetchToken(apiUsername, apiPassword, serverUrlValue, true);
	    				
	    				JOptionPane.showMessageDialog(null, 
	    						"Connection to Docman server succeeded!", 
	    						"Docman Connection", 
	    						JOptionPane.PLAIN_MESSAGE);
	    			}
	    			catch (IOException e) {
	    				
	    				// Details go to standard output only when logging is on; the dialog always
	    				// shows a generic message.
	    				if (NumedIntegrationTool.isLoggingEnabled) {
	    					System.out.println("Connection to Docman server failed! Exception message: " + e.getMessage());
	    				}
	    				
	    				JOptionPane.showMessageDialog(null, 
	    						"Connection to Docman server failed! Please check server settings.", 
	    						"Docman Connection", 
	    						JOptionPane.ERROR_MESSAGE);
	    			}
	    			catch (DocmanException e) {
	    				
	    				// Shows the message carried by the exception from fetchToken instead of a
	    				// generic one.
	    				JOptionPane.showMessageDialog(null, 
	    						e.getMessage(), 
	    						"Docman Connection", 
	    						JOptionPane.ERROR_MESSAGE);
	    			}
	    		}
    		}
    	}
    	else {
    		/**
    		 * Disable Docman if already enabled.
    		 */
    		if (PreferencesManager.isDocmanEnabled()) {
    			
    			// Runs only on the switch from enabled to disabled, not on every save with the box
    			// unchecked.
    			Docman.disableDocman();
    		}
    		
    		/**
    		 * Revoke the token in case the server settings 
    		 * have changed. 
    		 */
    		if (!oldServerUrl.equals(serverUrlValue) 
    				|| !oldApiUsername.equals(apiUsername) 
    				|| !oldApiPassword.equals(apiPassword)) {
    			
    			// Compares the same three values as the enabled branch; a changed ODS code alone
    			// never triggers this.
    			Docman.revokeToken();
    		}
    	}
    	
    	// Reached on every path that does not throw, including after a failed-connection dialog;
    	// the two dependent checkboxes are stored even when disabled.
    	PreferencesManager.setDocmanEnabled(isDocmanEnabled);
    	PreferencesManager.setDocmanUploadByDefaultEnabled(uploadByDefault.isSelected());
    	PreferencesManager.setDocmanPostClinicalCodesEnabled(postClinicalCodes.isSelected());
    	PreferencesManager.setDocmanOdsCode(odsCodeValue);
    	PreferencesManager.setDocmanServerUrl(serverUrlValue);
    	PreferencesManager.setDocmanApiUsername(apiUsername);
    	PreferencesManager.setDocmanApiPassword(apiPassword);
    }
    
    /**
     * Creates every control and lays them out in one left-aligned column; it must run before
     * initForm, which dereferences these fields.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        enabledCheckbox = new JCheckBox();
        uploadByDefault = new JCheckBox();
        postClinicalCodes = new JCheckBox();
        serverSettingsBtn = new JButton();
        testButton = new JButton();
        jLabel2 = new JLabel();
        odsCode = new JTextField();
        jLabel3 = new JLabel();
        serverUrl = new JTextField();
        jLabel4 = new JLabel();
        username = new JTextField();
        jLabel5 = new JLabel();
        password = new JPasswordField();

        // The 310-pixel trailing gap in the horizontal group keeps the column to the left within
        // this preferred width.
        setPreferredSize(new Dimension(588, 315));

        enabledCheckbox.setText("Enable document upload to Docman");
        enabledCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                enabledCheckboxActionPerformed(evt);
            }
        });

        uploadByDefault.setText("Upload to Docman by default");

        postClinicalCodes.setText("Also post clinical codes to Docman");
        postClinicalCodes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                postClinicalCodesActionPerformed(evt);
            }
        });

        serverSettingsBtn.setText("Docman Server Settings");
        serverSettingsBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                serverSettingsBtnActionPerformed(evt);
            }
        });

        testButton.setText("Test Connection");
        testButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                testButtonActionPerformed(evt);
            }
        });

        jLabel2.setText("Practice ODS Code");

        jLabel3.setText("Docman server URL");

        jLabel4.setText("Docman API Username");

        jLabel5.setText("Docman API Password");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(enabledCheckbox)
                    .addComponent(uploadByDefault)
                    .addComponent(postClinicalCodes)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(serverSettingsBtn)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(testButton))
                    .addComponent(jLabel2)
                    .addComponent(odsCode)
                    .addComponent(jLabel3)
                    .addComponent(serverUrl)
                    .addComponent(jLabel4)
                    .addComponent(jLabel5)
                    .addComponent(username)
                    .addComponent(password))
                .addContainerGap(310, Short.MAX_VALUE))
        );
        // Top-to-bottom order is set only here; the horizontal group is a single parallel column,
        // where the order of components does not matter.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(enabledCheckbox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(uploadByDefault)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(postClinicalCodes)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(odsCode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(serverSettingsBtn)
                    .addComponent(testButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(serverUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(username, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel5)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(password, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private void enabledCheckboxActionPerformed(ActionEvent evt) {	
    }
    
    private void postClinicalCodesActionPerformed(ActionEvent evt) {	
    }
    
    /**
     * On cancel, or with a password rejected by Utils.isValidCSAPassword, the server fields stay
     * hidden and no message is shown.
     */
    private void serverSettingsBtnActionPerformed(ActionEvent evt) {

    	PasswordPanel pp = new PasswordPanel();
    	
    	pp.jTextPane1.setText("Server settings amendment is password protected. Please contact Acme Technical Support on 01632 960000 for assistance.");
		
    	int okCxl = JOptionPane.showConfirmDialog(null, 
    			pp,
                "Enter Administration Password", 
                JOptionPane.OK_CANCEL_OPTION, 
                JOptionPane.PLAIN_MESSAGE);
    	
    	if (okCxl == JOptionPane.OK_OPTION) {
    		
    		String password = new String(pp.pf.getPassword());
    		
    		if (Utils.isValidCSAPassword(password)) {
    								
				toggleServerSettings(true);
			}
    	}
    }
    
    /**
     * Tests whatever is typed now and never writes preferences; the empty-field branch and both
     * catch blocks all fall through to the last line, so the button is always re-enabled.
     */
    private void testButtonActionPerformed(ActionEvent evt) {
        
    	testButton.setEnabled(false);
    	
    	String url = serverUrl.getText();
    	String user = username.getText();
    	String passwd = new String(password.getPassword());
    	
    	// Mirrors the empty-field check in saveForm, but shows a dialog instead of throwing, and
    	// does not require the ODS code.
    	if (url.isEmpty() 
    			|| user.isEmpty() 
    			|| passwd.isEmpty()) {
    		
    		JOptionPane.showMessageDialog(null, 
    				"Please fill server url, API username and API password fields.", 
    				"Docman Connection Test", 
    				JOptionPane.ERROR_MESSAGE);
    	}
    	else {
	    	// Passes the saved enabled flag as the last argument, where saveForm passes true, so
	    	// the two calls differ in that argument.
	    	try {
	        	// Just test the connection to Docman.
	        	Docman.fetchToken(user, passwd, url, PreferencesManager.isDocmanEnabled());
	        	
	        	JOptionPane.showMessageDialog(null, 
	    				"Connection to Docman server succeeded!", 
	    				"Docman Connection Test", 
	    				JOptionPane.PLAIN_MESSAGE);
	        }
	        catch (IOException e) {
	
	        	if (NumedIntegrationTool.isLoggingEnabled) {
	        		System.out.println("Connection to Docman server failed! Exception message: " + e.getMessage());
	        	}
	        	
	        	JOptionPane.showMessageDialog(null, 
	    				"Connection to Docman server failed! Please check server settings.", 
	    				"Docman Connection Test", 
	    				JOptionPane.ERROR_MESSAGE);
	        }
	    	catch (DocmanException e) {
				
				JOptionPane.showMessageDialog(null, 
						e.getMessage(), 
						"Docman Connection Test", 
						JOptionPane.ERROR_MESSAGE);
			}
    	}
    	
        testButton.setEnabled(true);
    }
}
