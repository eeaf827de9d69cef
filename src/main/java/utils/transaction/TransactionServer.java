package utils.transaction;

/**
 * Marker interface for transaction servers, so they can be passed around as <? extends TransactionServer>.
 */
public interface TransactionServer<T> {}
