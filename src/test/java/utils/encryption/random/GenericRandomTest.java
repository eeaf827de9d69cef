package utils.encryption.random;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/** Byte seeds as RSAKeyGen hands them to its ISAAC generators. */
class GenericRandomTest {

	@Test
	void seedBytesAbove0x7FKeepTheBytesBeforeThem() {
		ISAAC first = new ISAAC(), second = new ISAAC();
		first.init(new byte[] { 0, 0, 0, (byte) 0x80 });
		second.init(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x80 });
		assertNotEquals(first.nextInt(), second.nextInt());
	}
}
