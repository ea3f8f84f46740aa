/*
 * Axis handler whose invoke leaves every message untouched; its only visible effect is printing a
 * line to standard output when Axis initialises it.
 */
package it.csi.wso2.apiman.oauth2.helper.extra.axis1;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

public class FaultHandler extends BasicHandler {
	
	private static final long serialVersionUID = 1L;

	@Override
	public void init() {
		super.init();
		System.out.println("init called");
	}

	@Override
	public void cleanup() {
		super.cleanup();
	}

	@Override
	public void invoke(MessageContext mc) throws AxisFault {
	}

}
