/*
 * Describes macOS with a version array and a system architecture that may differ from the JRE's,
 * such as an Intel JRE on Arm hardware. The detecting constructor parses os.version, probes the
 * architecture, and then replaces the version with sw_vers output when that command succeeds.
 */
package valriza.ostools.osx;

import java.io.InputStream;

import valriza.ostools.OSArch;
import valriza.ostools.OSJW;
import valriza.ostools.OSType;
import valriza.ostools.RunCommandGetOutputJW;
import valriza.stream.StreamUtils;

public class OSMacJW extends OSJW
{
	/**
	 * Version parts with at least three entries, missing ones zero; null when built from values,
	 * while the comparison methods need it non-null.
	 */
	private int[] OSXBuild;

	public OSMacJW(int variant, OSArch architectureJRE, OSArch architectureSystem)
	{
		super(OSType.MACOS,variant,architectureJRE,architectureSystem);
	}
	
	public OSMacJW()
	{
		// The implicit superclass constructor has already set both architectures to the JRE's.
		base_type = OSType.MACOS;

		// macos version
		String osver = System.getProperty("os.version");
		if(osver==null)
			osver="";

		osver = osver.toLowerCase().trim();
		String[] versionSplit = osver.split("\\.");
		try
		{
			// Sized to at least three so isVersionOrLater can read index 2, e.g. "14.2" becomes
			// {14,2,0}; a non-numeric part leaves that entry and later ones zero.
			OSXBuild=new int[Math.max(versionSplit.length, 3)];
			for(int i = 0; i < versionSplit.length; i++)
				OSXBuild[i] = Integer.parseInt(versionSplit[i]);
		} catch(Throwable t)
		{
			t.printStackTrace();
		}

		// Reset so that updateMacOSArch probes the hardware instead of keeping the JRE guess.
		architectureSystem=OSArch.UNKNOWN;
		updateMacOSArch();
		updateOSVersion();
	}

	@Override
	public String getOSIdentifier()
	{
		StringBuilder builder=new StringBuilder();
		builder.append("m");
		for (int i=0;OSXBuild!=null && i<OSXBuild.length;i++)
		{
			if (i>0)
				builder.append("-");
			builder.append(OSXBuild[i]);
		}
		return builder.toString();
	}

	private void updateOSVersion()
	{
		// Only a zero exit code replaces the os.version result; asArray pads the new value to
		// three entries.
		RunCommandGetOutputJW.CommandResponse commandResponse=RunCommandGetOutputJW.runCommand(new String[]{"sw_vers","-productVersion"});
		if (commandResponse!=null && commandResponse.returnCode==0)
			OSXBuild=asArray(commandResponse.stdout.trim(),3);
	}

	/**
	 * The version numbers, e.g. {14, 2, 1}; null for an instance built from values.
	 */
	public int[] getVersion()
	{
		return OSXBuild==null ? null : OSXBuild.clone();
	}

	public static boolean isMacOSVersionOrLater(int major, int minor)
	{
		OSJW detect = detect();
		return detect instanceof OSMacJW && ((OSMacJW)detect).isVersionOrLater(major,minor);
	}

	public static boolean isMacOSVersionOrLater(int major, int minor, int sub)
	{
		OSJW detect = detect();
		return detect instanceof OSMacJW && ((OSMacJW)detect).isVersionOrLater(major,minor,sub);
	}

	/**
	 * sub only counts when major and minor match exactly, e.g. 14.2.1 checked against (14,2,3) is
	 * false; otherwise the two-part check decides.
	 */
	public boolean isVersionOrLater(int major, int minor, int sub)
	{
		if(OSXBuild[0] == major && OSXBuild[1] == minor)
			return OSXBuild[2] >= sub;

		return isVersionOrLater(major,minor);
	}

	/**
	 * A larger major wins outright, and with equal majors only minor is compared, e.g. 14.1
	 * against (14,2) is false and 15.0 against (14,9) is true.
	 */
	public boolean isVersionOrLater(int major, int minor)
	{
		if(OSXBuild[0] > major)
			return true;

		if(OSXBuild[0] < major)
			return false;

		if(OSXBuild[1] < minor)
			return false;

		return true;
	}

	/**
	 * Probes only while architectureSystem is UNKNOWN; an Arm/64 JRE settles it without running
	 * any command.
	 */
	private void updateMacOSArch()
	{
		if (architectureSystem==OSArch.UNKNOWN)
		{
			if (architectureJRE==OSArch.ARM_64)
				architectureSystem=OSArch.ARM_64;
			else
			{
				String output;

				// check if ARM kernel via sysctl
				String[] result= RunCommandGetOutputJW.runCommandGetOutput(new String[]{"sysctl","-ni","hw.optional.arm64"});
				// A value of 1 marks Arm/64 hardware even when the JRE itself is Intel.
				if (result!=null && result.length>0 && result[0].trim().equalsIgnoreCase("1"))
					architectureSystem=OSArch.ARM_64;
				else
				{
					// brute force output parsing
					try
					{
						Process p = Runtime.getRuntime().exec("uname -m");
						p.getErrorStream().close();
						InputStream in = p.getInputStream();
						try
						{
							output = StreamUtils.readAllAsStringUTF8(in);
						}
						finally
						{
							in.close();
						}
					}
					catch(Exception x)
					{
						// arch is tried only if running uname -m throws; if arch throws as well,
						// Intel/64 is assumed.
						try
						{
							Process p = Runtime.getRuntime().exec("arch");
							p.getErrorStream().close();
							InputStream in = p.getInputStream();
							try
							{
								output = StreamUtils.readAllAsStringUTF8(in);
							}
							finally
							{
								in.close();
							}
						}
						catch(Exception xx)
						{
							System.out.println("[OSJW] Failed to detect MacOS architecture: "+xx);
							architectureSystem=OSArch.INTEL_64;
							return;
						}
					}

					// Output without arm64, aarch64 or x86_64, including empty output, becomes
					// Intel/32.
					output=output.toLowerCase();
					if (output.contains("arm64") || output.contains("aarch64"))
						architectureSystem=OSArch.ARM_64;
					else if (output.contains("x86_64"))
						architectureSystem=OSArch.INTEL_64;
					else
						architectureSystem=OSArch.INTEL_32;
				}
			}
		}
	}
	
}
