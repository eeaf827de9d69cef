package utils.progtools;

public class JavaVersionUtil {

	public static boolean isJava17OrLater() {
		return Runtime.version().feature() >= 17;
	}
}
