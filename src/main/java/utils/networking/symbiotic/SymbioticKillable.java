package utils.networking.symbiotic;

/**
 * A connection that ends together with the others of its SymbioticManager.
 */
public interface SymbioticKillable {
	void symbioticTermination(boolean immediate);

	void setSymbioticManager(SymbioticManager manager);
}
