package lanrilin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the file version of a Windows executable from its version resource (VS_FIXEDFILEINFO).
 */
class FileInfo {

	static final int MAJOR = 0;
	static final int MINOR = 1;
	static final int BUILD = 2;
	static final int REVISION = 3;

	// dwSignature of VS_FIXEDFILEINFO, little endian.
	private static final byte[] SIGNATURE = { (byte) 0xBD, 0x04, (byte) 0xEF, (byte) 0xFE };

	/**
	 * The four parts of the file version, all 0 when the file or its version resource is missing.
	 */
	static int[] getVersionInfo(String path) {
		int[] version = new int[4];
		try {
			byte[] data = Files.readAllBytes(Paths.get(path));
			// The bound keeps i + 15, the last byte read, inside the array. Only the first
			// signature match is used.
			for (int i = 0; i + 16 <= data.length; i++) {
				if (data[i] == SIGNATURE[0] && data[i + 1] == SIGNATURE[1] && data[i + 2] == SIGNATURE[2] && data[i + 3] == SIGNATURE[3]) {
					// dwStrucVersion follows, then dwFileVersionMS and dwFileVersionLS.
					version[MAJOR] = word(data, i + 10);
					// Each 32-bit field is little endian, so its low word comes first: bytes 8-9
					// hold the minor part and bytes 10-11 the major part of dwFileVersionMS.
					version[MINOR] = word(data, i + 8);
					version[BUILD] = word(data, i + 14);
					version[REVISION] = word(data, i + 12);
					break;
				}
			}
		} catch (IOException e) {
			if (NumedIntegrationTool.isLoggingEnabled)
				System.out.println("Could not read the version of " + path + ": " + e.getMessage());
		}
		return version;
	}

	private static int word(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
	}
}
