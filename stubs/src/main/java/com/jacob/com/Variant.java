// Stand-in for jacob's com.jacob.com.Variant (a COM VARIANT): holds one Java value. Only the members
// the program and the COM stand-ins call. A callee fills a Variant passed by reference; one passed
// by value keeps the caller's value, as in COM.
package com.jacob.com;

public class Variant {

	private Object value;
	private final boolean byRef;

	public Variant(int value) {
		this(Integer.valueOf(value), false);
	}

	public Variant(Object value) {
		this(value, false);
	}

	public Variant(Object value, boolean byRef) {
		this.value = value;
		this.byRef = byRef;
	}

	public String getString() {
		return (String) value;
	}

	public Object toJavaObject() {
		return value;
	}

	public void putObjectRef(Object value) {
		if (byRef)
			this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
