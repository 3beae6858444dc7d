/*
 * Serves a root folder holding one JRE file, writes an access/jreu list that names that file under
 * server_path "jre/8u401/", and runs JreUpdate against the server. It then checks that the file
 * arrived under jreupdate/ in the working directory with the same content.
 */
package lanrilin.jreupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import stubs.update.UpdateServer;

class JreUpdateTest {

	@Test
	void downloadsTheListedJreFilesFromTheUpdateServer(@TempDir File root, @TempDir File wd) throws Exception {
		new File(root, "update").mkdir();
		FileUtils.write(new File(root, "jre/8u401/bin/java.txt"), "jre file", StandardCharsets.UTF_8);
		FileUtils.write(new File(wd, "access/jreu"), "{\"jre_version\":\"1.0\",\"server_path\":\"jre/8u401/\",\"files\":[\"bin/java.txt\"]}", StandardCharsets.UTF_8);
		UpdateServer server = new UpdateServer(root, "1", 0);
		// Each run gets a unique configuration identifier, and the identifier is set back to "1"
		// afterwards.
		NumedIntegrationTool.configFilePathsIdentifier = String.valueOf(System.nanoTime());
		NumedIntegrationTool.workingDirectory = wd.getPath() + File.separator;
		try {
			// The update server URL preference is set inside try, so the server is stopped even if
			// this step or the run fails.
			PreferencesManager.setPreference("updateServerUrl", server.url);
			new JreUpdate().run();
		} finally {
			server.stop();
			NumedIntegrationTool.configFilePathsIdentifier = "1";
		}
		// This check runs after the server has stopped, so run() must already have finished the
		// download.
		assertEquals("jre file", FileUtils.readFileToString(new File(wd, "jreupdate/bin/java.txt"), StandardCharsets.UTF_8));
	}
}
