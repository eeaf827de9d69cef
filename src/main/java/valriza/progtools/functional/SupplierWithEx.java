package valriza.progtools.functional;

import java.io.IOException;

/** A Supplier whose get may throw IOException */
@FunctionalInterface
public interface SupplierWithEx<T> {
	public T get() throws IOException;
}
