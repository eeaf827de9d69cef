/*
 * Finds the running X servers and the display and authority file each one uses, so that a child
 * process can be pointed at the active server. Construction runs ps for X and Xorg processes and
 * lists the sockets under /tmp/.X11-unix with their owners. It then builds an XServer from each ps
 * line that mentions "auth". getActiveXServer picks the server on the highest virtual terminal,
 * and the environment methods copy its DISPLAY and XAUTHORITY into a map. Each detect call takes a
 * fresh snapshot.
 */
package valriza.ostools.unix;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valriza.ostools.RunCommandGetOutputJW;
import valriza.string.CharStackJW;
import valriza.string.StringUtil;

public class LinuxSessionUtil
{
	/**
	 * group() keeps the leading whitespace, which is why it is trimmed where it is used.
	 */
	private static final Pattern DISPLAY_PATTERN = Pattern.compile("\\s+:\\d*");//NON-NLS
	/**
	 * The .* on both sides together with DOTALL let matches() find a " vt7 " argument anywhere in
	 * the line.
	 */
	private static final Pattern VT_PATTERN = Pattern.compile(".*\\s+vt(\\d+)\\s+.*",Pattern.DOTALL);//NON-NLS

	/**
	 * One entry of /tmp/.X11-unix, with ownerPid left at -1 when no lsof or fuser line names the
	 * socket.
	 */
	static class DomainSocket
	{
		File socket = null;
		int ownerPid = -1;

		@Override
		public String toString() {
			if(socket == null) {
				return "(none) ("+ownerPid+")";
			}
			return socket+ " ("+ownerPid+")";//NON-NLS
		}

		public boolean isOwnedBy(int pid) {
			return ownerPid == pid;
		}

		/**
		 * A socket named "X0" gives 0 and "X1" gives 1; a missing socket or a non-numeric name
		 * gives -1.
		 */
		public int getDisplayValue() {
			if(socket == null) {return -1;}
			String name = socket.getName();
			if(name.startsWith("X")) {name = name.substring(1);}//NON-NLS
			try {
				return Integer.parseInt(name);
			} catch (NumberFormatException ex) {
				System.out.println("[LinuxSessionUtil] Unable to parse "+name);
			}
			return -1;
		}
	}

	public static class XServer
	{
		String psLine;
		int pid = -1;
		String XAUTHORITY;
		String DISPLAY;

		public int tty = -1; // target xserver = highest number

		/**
		 * ps is asked for "pid,args", so the leading number is the pid and the word after "-auth"
		 * becomes XAUTHORITY. Without a ":N" argument, DISPLAY comes from the socket owned by this
		 * pid, or else from the first socket in the sorted array. Example: "1234 Xorg :0 -auth F
		 * vt7" gives pid 1234, XAUTHORITY F, DISPLAY ":0" and tty 7.
		 */
		public XServer(String psLine,DomainSocket[] sockets) {
			this.psLine = psLine.trim();

			CharStackJW stack = new CharStackJW(this.psLine);
			pid = (int)stack.popInteger();
			stack.popUntil("-auth",false);//NON-NLS
			stack.popWhitespace();
			XAUTHORITY = stack.popText(true);

			Matcher matcher = DISPLAY_PATTERN.matcher(this.psLine);
			if(!matcher.find()) {
				for(DomainSocket socket: sockets) {
					if(socket.isOwnedBy(pid)) {
						DISPLAY = ":"+socket.getDisplayValue();//NON-NLS
						break;
					}
				}
				if(DISPLAY == null && sockets.length > 0) {
					DISPLAY = ":"+sockets[0].getDisplayValue();//NON-NLS
				}
			} else {
				DISPLAY = matcher.group().trim();
			}

			matcher = VT_PATTERN.matcher(this.psLine);
			if(matcher.matches()) {
				tty = Integer.parseInt(matcher.group(1));
			} else {
				// Without a vt argument, tty stays -1, so this server loses to any server whose
				// terminal is known.
				System.out.println(this.psLine);
			}


		}

		@Override
		public String toString() {
			return "("+pid+") ("+XAUTHORITY+") ("+DISPLAY+")";//NON-NLS
		}
	}

	public final ArrayList<XServer> xServers = new ArrayList<>();

	/**
	 * On a tie, the strict comparison keeps the earlier entry, which is the more recently started
	 * server because ps sorts by descending start time. Returns null when no server was found.
	 */
	public XServer getActiveXServer() {
		XServer target = null;
		for(XServer server: xServers) {
			if(target == null) {
				target = server;
				continue;
			}
			if(server.tty > target.tty) {target = server;}
		}
		return target;
	}

	public static LinuxSessionUtil detect() { return new LinuxSessionUtil(); }
	private LinuxSessionUtil() { pickupVariables(); }

	/**
	 * With no server detected this returns true; otherwise both DISPLAY and XAUTHORITY must equal
	 * the server's values.
	 */
	public boolean canCurrentProcessAccessActiveXServer() {
		XServer server = getActiveXServer();
		if(server == null) {return true;}
		Map<String,String> processEnvironment = System.getenv();
		if(StringUtil.equalSafe(processEnvironment.get("DISPLAY"),server.DISPLAY) //NON-NLS
				&& StringUtil.equalSafe(processEnvironment.get("XAUTHORITY"),server.XAUTHORITY)) //NON-NLS
			{return true;}
		else {return false;}
	}

	public void modifyEnvironment(Map<String,String> environment, XServer server) {
		if(server != null) {
			if(server.DISPLAY != null) {environment.put("DISPLAY",server.DISPLAY);}//NON-NLS
			if(server.XAUTHORITY != null) {environment.put("XAUTHORITY",server.XAUTHORITY);}//NON-NLS
		}
	}

	/**
	 * ProcessBuilder.environment() starts as a copy of this process's environment, so the result
	 * is that environment with the server's values laid over it.
	 */
	public Map<String,String> getModifiedEnvironment(XServer server) {
		ProcessBuilder builder = new ProcessBuilder();
		Map<String,String> environment = builder.environment();
		modifyEnvironment(environment,server);
		return environment;
	}

	/**
	 * lsof -U is tried first, and fuser on every socket path is run only if lsof yields nothing.
	 * For each socket, the first output line containing its path is used: its first token is
	 * skipped and the next number is read as the owner pid.
	 */
	private DomainSocket[] getDomainSockets() {
		ArrayList<DomainSocket> result = new ArrayList<>();

		File x11UnixDir = new File("/tmp/.X11-unix");//NON-NLS
		if(x11UnixDir.exists()) {
			File[] domainSockets = x11UnixDir.listFiles();
			System.out.println("[LinuxSessionUtil] Identified domain sockets: "+Arrays.toString(domainSockets));
			if(domainSockets != null) {
				RunCommandGetOutputJW.CommandResponse lsofRespose =
						RunCommandGetOutputJW.runCommand(new String[] {"lsof","-U"});//NON-NLS
				String lsofOutput = null;
				if(lsofRespose != null) {lsofOutput = lsofRespose.stdout;}

				if(lsofOutput == null || lsofOutput.trim().length() == 0) {
					ArrayList<String> args = new ArrayList<>();
					args.add("fuser");//NON-NLS
					for(File socketFile: domainSockets) {
						args.add(socketFile.getAbsolutePath());
					}
					lsofRespose = RunCommandGetOutputJW.runCommand(args.toArray(new String[0]));
					if(lsofRespose != null) {lsofOutput = lsofRespose.stdout;}
				}
				for(File socket: domainSockets) {
					DomainSocket domainSocket = new DomainSocket();
					domainSocket.socket = socket;

					if(lsofOutput != null && lsofOutput.trim().length() > 0) {
						String[] lines = lsofOutput.split("\n");
						for(String line: lines) {
							line = line.trim();
							if(line.contains(socket.getAbsolutePath())) {
								CharStackJW stack = new CharStackJW(line);
								stack.popText(false);
								stack.popWhitespace();
								domainSocket.ownerPid = (int)stack.popInteger();
								break;
							}
						}
					}
					System.out.println("[LinuxSessionUtil] Found socket: "+domainSocket);
					result.add(domainSocket);
				}
			}
		}
		
		try {
			// Unparsable names (-1) sort first, and a failure while sorting is printed and leaves
			// the list unsorted.
			result.sort(Comparator.comparingInt(DomainSocket::getDisplayValue));
		} catch (Throwable t) {t.printStackTrace();} 

		return result.toArray(new DomainSocket[0]);
	}


	/**
	 * Sockets are gathered only after ps has answered. Dropping lines without "auth" removes the
	 * ps header and any server started without an authority file. An exception is printed, and the
	 * servers parsed before it are kept.
	 */
	private void pickupVariables() {
		xServers.clear();
		try {
			String[] command = new String[] {"ps","ww","-C","X,Xorg","-o","pid,args=","--sort=-stime"};//NON-NLS
			RunCommandGetOutputJW.CommandResponse commandResponse = RunCommandGetOutputJW.runCommand(command);
			if(commandResponse == null) {return;}

			DomainSocket[] sockets = getDomainSockets();
			String output = commandResponse.stdout;
			for(String line: output.split("\n")) {//NON-NLS
				if(line.contains("auth")) {xServers.add(new XServer(line,sockets));}//NON-NLS
			}
		} catch (Throwable t) {t.printStackTrace();}
	}

}
