package com.syrorio.shelp.customer;

import com.syrorio.shelp.common.CommonHelpUIInterface;
import com.syrorio.shelp.common.CommonStandalone;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.MatchedVersionServerUnavailableDialog;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import utils.swing.customlaf.SHLF;

/**
 * The customer app: connects to the support server named by the launch properties' update_url
 * and waits there for a technician, once the customer has answered what the server asks for.
 */
public class CustomerStandalone extends CommonStandalone {

	public CustomerStandalone() {
		super("Customer");
	}

	/**
	 * Started by the launcher with the launch properties file among the arguments.
	 */
	public static void main(String[] args) throws Exception {
		new CustomerStandalone().start();
	}

	/**
	 * Builds the frame, reaches the server (asking the user while it can't be reached), shows the
	 * frame and starts the session.
	 */
	public void start() throws Exception {
		SwingUtilities.invokeAndWait(this::initFrame);
		establishConnectionToServer(false);
		SwingUtilities.invokeLater(() -> {
			mainFrame.setSize(getDesiredWidth(SHLF.scale(400)), getDesiredHeight(SHLF.scale(600)));
			mainFrame.setVisible(true);
		});
		((CustomerWindow) helpUtil.initialiseUI()).askCustomer(false, false);
		helpUtil.connect(null);
	}

	@Override
	public boolean isTechnicianConsole() {
		return false;
	}

	@Override
	protected String getTitle() {
		return Language.get("REMOTE_SUPPORT_SESSION");
	}

	@Override
	protected MatchedVersionServerUnavailableDialog showUnavailableDialog() {
		System.out.println("[CustomerStandalone] Server unavailable at " + connectHostname + ":" + connectPort);
		return new CustomerServerUnavailableDialog();
	}

	@Override
	public CommonHelpUIInterface initialiseHelpUI(JFrame rpc, boolean demoConnection, boolean rescueSession) {
		return new CustomerWindow(rpc, helpUtil);
	}
}
