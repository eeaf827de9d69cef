package com.syrorio.shelp.util;

import bcutil.BCUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import valriza.message.Message;
import valriza.message.MessageUtils;

/**
 * Sends Messages over a stream, encrypted with the connection's BCUtil once the handshake has
 * made one, else as they are.
 */
public class BCUtilMessenger {
	public static void writeMsg(BCUtil bcu, OutputStream out, Message m) throws IOException {
		if (bcu == null) {
			MessageUtils.writeMessage(out, m);
			return;
		}
		byte[] plain = MessageUtils.messageToBytes(m);
		DataOutputStream dout = new DataOutputStream(out);
		bcu.wrap(plain, plain.length, dout);
		dout.flush();
	}

	public static Message readMsg(BCUtil bcu, InputStream in) throws IOException {
		if (bcu == null) {
			return MessageUtils.readMessage(in);
		}
		return MessageUtils.bytesToMessage(bcu.unwrap(new DataInputStream(in)));
	}
}
