/*
 * Builds and returns a fresh, empty map from string keys to lists of string arrays on every call,
 * so callers may fill it freely.
 */
package lanrilin;

import java.util.ArrayList;
import java.util.HashMap;

public class AdditionalReadcodesManager  {

	private static final String readcodesFile = "rcatt.if";

	public static HashMap<String,ArrayList<String[]>> getAdditionalReadcodes()  {

		HashMap<String,ArrayList<String[]>> readcodesMap = new HashMap<String,ArrayList<String[]>>();

		return readcodesMap;

	}

}
