package utils.string;

import valriza.string.CharStackJW;

public class CharStack extends CharStackJW {

	public CharStack(String s) {
		super(s);
	}

	public CharStack(char[] chars) {
		super(chars);
	}
}
