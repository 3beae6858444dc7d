// Stand-in for jacob's com.jacob.com.ComThread: the program opens and closes a COM apartment around
// its COM calls. The COM stand-ins need none, and unlike the real class this one loads no Windows DLL.
package com.jacob.com;

public abstract class ComThread {

	public static void InitSTA() {
	}

	public static void Release() {
	}
}
