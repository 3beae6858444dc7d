// Stand-in for jacob's com.jacob.activeX.ActiveXComponent: creates the COM object of a ProgID and
// invokes its methods. Routes the EMIS Partner API (EM_PACC.PatientAccess*) and the Vision gateway to
// their Java stand-ins in stubs.hosts; any other ProgID is not registered.
package com.jacob.activeX;

import java.util.function.BiFunction;

import com.jacob.com.Variant;

import stubs.hosts.EmisPartnerApi;
import stubs.hosts.VisionGateway;

public class ActiveXComponent {

	private final BiFunction<String, Variant[], Variant> object;

	public ActiveXComponent(String progId) {
		// Unlike jacob, which throws ComFailException here, this throws IllegalStateException.
		if (progId.equals("EM_PACC.PatientAccess") || progId.equals("EM_PACC.PatientAccessEMISWebV3_2"))
			object = new EmisPartnerApi();
		else if (progId.equals(VisionGateway.PROG_ID))
			object = new VisionGateway();
		else
			throw new IllegalStateException("Can't get object clsid from progid " + progId);
	}

	public Variant invoke(String method, Variant... arguments) {
		return object.apply(method, arguments);
	}
}
