package utils.networking.symbiotic;

/**
 * Ties connections together: when one of them ends and calls killOthers, the others are ended
 * too, once.
 */
public class SymbioticManager {

	private final SymbioticKillable[] members;
	private boolean killed = false;

	public SymbioticManager(SymbioticKillable... members) {
		this.members = members;
		for (SymbioticKillable m : members) m.setSymbioticManager(this);
	}

	public void killOthers(SymbioticKillable source, boolean immediate) {
		synchronized (this) {
			if (killed) return;
			killed = true;
		}
		for (SymbioticKillable m : members) {
			if (m == source) continue;
			try {
				m.symbioticTermination(immediate);
			} catch (Throwable t) {
				System.out.println("[SymbioticManager] Unable to terminate " + m + ": " + t);
			}
		}
	}
}
