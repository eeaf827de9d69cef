/*
 * Turns a tool script into a runnable script, then watches that script's output for scripting API
 * calls to carry out. preprocessScript passes the script to ToolApiHelper.processScript with a
 * per-call callback: with a tech present it fills in tech macros and collects AskTech prompts.
 * Otherwise it runs queries at once, pastes in their results, and turns action calls into print
 * statements that emit the call between a start and an end marker. While the script runs, feed
 * scans its output for those markers and handleOutput makes the matching ToolAPI call. The output
 * dump file chosen during preprocessing is read by feed, so preprocessing must come first.
 */
package com.syrorio.shelp.common.toolapi;

import com.syrorio.CentralDebugging;
import com.syrorio.sgateway.ScriptingApiError;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.utils.SgSetupUtilityBase;
import com.syrorio.tests.Acculog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.RootPaneContainer;

import utils.files.FileUtil;
import utils.message.typedmap.TypedMap;
import utils.networking.URLUtil;
import utils.progtools.IncreasingWait;
import utils.stream.CircularStreamReader;
import utils.string.CharStack;
import utils.string.StringUtil;
import utils.swing.browser.Browser;
import utils.switches.LocalSwitches;

/**
 * Translates tool scripts for the given script type and also processes script output
 * for scripting API calls embedded in it.
 */
public class ToolApiProcessor implements CircularStreamReader.ByteFeed {
	
	public static String entityPrefix = "@";
	
	private static final String[] functions = {
		
		"AskUser",
		"AskTech",
		
		"SetMachineProperty",
		"GetMachineProperty",
		"AddMachineTag",
		"RemoveMachineTag",
		
		"GetMachineName",
		"GetMachineFullName",
		"GetMachineGroup",
		
		"SendEmail",
		"NotifyTechs",
		"NotifyAllTechs",
		"NotifyMachines",
		
		"GetCpuUsage",
		"GetMemoryUsage",
		
		"RunTool",
		"Log",
		
		"LogFile",
		
		"DownloadFile",
		
		"PostWebsite",
		
		"LogToServerFile",
		
		"AlertTrigger",
		"AlertReset",
		
		"PullFile",
		"PushFile",
		"PrePullFile",
		"PrePushFile",
		
		"GetWanIP",
		"GetWifiPercent",
		"GetWifiMbit",
		"GetRdpSessions",
		
		"OpenBrowser",
		
		"WakeOnLan",
		
		"CompareFiles",
		
		"WaitUntilOnline",
		
		"Debugging",
		
		"Relocate",
		
		"SetMachineGroupProperty",
		"GetMachineGroupProperty"
		
	};
	
	/**
	 * Tool being run; its name is the log source for Log and LogFile calls, and it is the tool
	 * rerun by Relocate.
	 */
	private ToolBoxItem me;
	/**
	 * Carries out every query and action the script asks for, both while preprocessing and while
	 * handling output.
	 */
	private ToolAPI api;
	
	public ToolApiProcessor(ToolBoxItem me, ToolAPI api){
		this.me = me;
		this.api = api;
	}
	
	/**
	 * Backslash-escapes backslashes and both quote kinds, and writes newline, carriage return and
	 * tab as two-character escapes. The result is meant to sit inside the double quotes that
	 * scriptOutput wraps around it. Example: a"b becomes a\"b.
	 */
	private String escapeBashString(String s){
		StringBuilder sb = new StringBuilder();
		char[] cs = s.toCharArray();
		for(char c:cs){
			if(c=='\\' || c=='"' || c=='\''){
				sb.append('\\');
				sb.append(c);
			}else if(c=='\n'){
				sb.append('\\');
				sb.append('n');
			}else if(c=='\r'){
				sb.append('\\');
				sb.append('r');
			}else if(c=='\t'){
				sb.append('\\');
				sb.append('t');
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Prefixes backslashes and both quote kinds with a backtick. Newline, carriage return and tab
	 * become the same backslash escapes used for bash.
	 */
	private String escapePowershellString(String s){
		StringBuilder sb = new StringBuilder();
		char[] cs = s.toCharArray();
		for(char c:cs){
			if(c=='\\' || c=='"' || c=='\''){
				sb.append('`');
				sb.append(c);
			}else if(c=='\n'){
				sb.append('\\');
				sb.append('n');
			}else if(c=='\r'){
				sb.append('\\');
				sb.append('r');
			}else if(c=='\t'){
				sb.append('\\');
				sb.append('t');
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Escapes only backslashes and double quotes. scriptOutput uses it for both the Perl and the
	 * Python type.
	 */
	private String escapePerlString(String s){
		StringBuilder sb = new StringBuilder();
		char[] cs = s.toCharArray();
		for(char c:cs){
			if(c=='\\' || c=='"'){
				sb.append('\\');
				sb.append(c);
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Escapes backslashes and both quote kinds, but leaves control characters as they are.
	 */
	private String escapeRubyString(String s){
		StringBuilder sb = new StringBuilder();
		char[] cs = s.toCharArray();
		for(char c:cs){
			if(c=='\\' || c=='"' || c=='\''){
				sb.append('\\');
				sb.append(c);
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Doubles each double quote, so "x" becomes ""x"" inside a quoted string.
	 */
	private String escapeVbString(String s){
		StringBuilder sb = new StringBuilder();
		char[] cs = s.toCharArray();
		for(char c:cs){
			if(c=='"'){
				sb.append('"');
				sb.append(c);
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Builds one statement, in the given script language, that prints content to standard output.
	 * The Perl, Python and Ruby forms add the newline themselves. The batch form inserts content
	 * with no escaping, and the osa type yields an empty statement. An unknown type yields an
	 * error line instead of code.
	 */
	private String scriptOutput(String type, String content){
		switch(type){
		case "id_bash":
		case "id_sh":
			return "echo \"" + escapeBashString(content) + "\"";
			
		case "id_ps":
			return "Write-Output \"" + escapePowershellString(content) + "\"";
			
		case "id_bat":
			return "@echo " + content;
			
		case "id_perl":
			return "print STDOUT \"" + escapePerlString(content) + "\\n\"";
			
		case "id_vbs":
			return "WScript.Echo \"" + escapeVbString(content) + "\"";
			
		case "id_python":
			return "sys.stdout.write(\"" + escapePerlString(content) + "\\n\")";
			
		case "id_ruby":
			return "STDOUT.write \"" + escapeRubyString(content) + "\\n\"";
		
		case "id_osa":
			return "";
			
		default:
			return "ERROR: Unknown Script Type: " + type;
		}
	}
	
	/**
	 * Processes a given script for the given script type, assuming no tech is present,
	 * so AskUser input is gathered locally and API calls are translated into output calls.
	 * 
	 * @param script The input script to process
	 * @param scriptType The script type
	 * @return The processed output script
	 * @throws ToolErrorException
	 */
	public String preprocessScript(String script, String scriptType) throws ToolErrorException {
		// Delegates with no tech present and no tech details, so AskUser prompts are shown locally
		// and action calls become output statements.
		if(CentralDebugging.SERVER_UTILITY_API)System.out.println("[ToolApiProcessor] Original script: " + script);
		return preprocessScript(script, scriptType, false, null, null, null);
	}
	
	/**
	 * Set while preprocessing by a Debugging dumpoutputtofile call. feed then appends every raw
	 * output chunk to this file.
	 */
	File debugging_dumpOutputToFile = null;
	
	/**
	 * Processes a given script for the given script type.
	 * 
	 * If a tech is present, the tech macros are substituted and AskTech input is gathered
	 * from the tech. Otherwise the script is prepared to run right here: API calls are
	 * translated into output calls and AskUser input is gathered locally.
	 * 
	 * @param script The input script
	 * @param scriptType The script type
	 * @param techPresent True if we are processing a script with a tech present
	 * @param techRpc The root pane container to show tech input in, or null to show it as a frame
	 * @param techUsername The login of the tech, or null if not known
	 * @param techFullName The full name of the tech, or null if not known
	 * @return The output script
	 * @throws ToolErrorException 
	 */
	public String preprocessScript(String script, String scriptType, boolean techPresent, RootPaneContainer techRpc,
			String techUsername, String techFullName)
				throws ToolErrorException {
		
		// Replaces the tech macros before any API call is parsed. @TechMachine() becomes
		// @Machine(<local service id>), with a placeholder id if the lookup throws. @TechsSelf()
		// becomes @TechsByLogin(<username>), so it depends on the username fallback chosen just
		// above.
		if(techPresent){
			String myRaService = "";
			try{myRaService = SgSetupUtilityBase.getServiceSgidString();}catch(Exception x){
				System.out.println("Unable to get an RA service ID for the local tech machine: " + x);
				myRaService = "SG_NoRaServiceFoundOnTechnicianMachine";
			}
			myRaService = "@Machine(" + myRaService + ")";
			script = StringUtil.replaceAllRegex(script, "@TechMachine()", myRaService, true);
			String myTechUsername = techUsername;
			if(myTechUsername==null)myTechUsername = "NoTechnicianUsernameFound";
			script = StringUtil.replaceAllRegex(script, "@TechUsername()", myTechUsername, true);
			String myTechFullName = techFullName;
			if(myTechFullName==null)myTechFullName = "NoTechnicianFullNameFound";
			script = StringUtil.replaceAllRegex(script, "@TechFullName()", myTechFullName, true);
			script = StringUtil.replaceAllRegex(script, "@TechsSelf()", "@TechsByLogin(" + myTechUsername + ")", true);
		}
		
		// Without a tech, the script is being prepared to run on the machine where it will
		// execute, which enables the newline conversion and the script dump further down.
		final boolean amOnTargetMachine = !techPresent;
		
		// One-element arrays act as mutable cells, because the lambdas below may only capture
		// effectively final locals.
		final ToolInputProcessor[] userInputs = new ToolInputProcessor[]{null};
		final ToolInputProcessor[] techInputs = new ToolInputProcessor[]{null};
		final boolean[] userInput = new boolean[]{false};
		final boolean[] techInput = new boolean[]{false};
		
		final File[] debugging_dumpToFile = new File[]{null};
		
		ToolApiHelper.ScriptProcessor proc = null;
		if(techPresent){
			// In tech mode, each AskTech call is recorded with the current length of the processed
			// text, which is where its answer is inserted later. Every other call keeps its
			// skipped text unchanged for the later run.
			proc = (processed, call, funcName, skipped)->{
				if(CentralDebugging.SERVER_UTILITY_API)System.out.println("[ToolAPI] Preprocessing script"
						+ " for tech presence, will ask tech for any input and substitute in");
				if(funcName.equals("AskTech")){
					if(techInputs[0]==null){
						techInputs[0] = new ToolInputProcessor();
					}
					techInputs[0].addCall(call, processed.length());
					techInput[0] = true;
				}else{
					processed.append(skipped);
				}
			};
		}else{
			// For an immediate run, queries are executed now and their result is appended where
			// the call stood. Action calls set requiresOutput, so the call is emitted as a print
			// statement and carried out later from the output. Calls such as WakeOnLan or
			// DownloadFile act now and leave nothing in the script.
			proc = (processed, call, funcName, skipped)->{
				boolean requiresOutput = false;
				if(CentralDebugging.SERVER_UTILITY_API)System.out.println("[ToolAPI] Preprocessing script for immediate"
						+ " launch, will substitute in output calls");
				try{
					switch(funcName){
					case "Debugging":
						// call.get(0) is the function name, so parameters start at index 1.
						String task = call.get(1);
						if(task.equalsIgnoreCase("dumptofile")){
							System.out.println("[ToolAPI] Script will be dumped to file");
							debugging_dumpToFile[0] = new File(call.get(2));
						}
						if(task.equalsIgnoreCase("dumpoutputtofile")){
							System.out.println("[ToolAPI] Script output will be dumped to file");
							debugging_dumpOutputToFile = new File(call.get(2));
						}
						break;
					case "GetCpuUsage":
						String entityMachine = call.get(1);
						double usage = api.getCpuUsage(entityMachine);
						// The numeric results are truncated to int before insertion, so a usage of
						// 42.9 is written as 42.
						processed.append((int) usage);
						break;
					case "GetMemoryUsage":
						entityMachine = call.get(1);
						usage = api.getMemoryUsage(entityMachine);
						processed.append((int) usage);
						break;
					case "GetWanIP":
						entityMachine = call.get(1);
						String ip = api.getWanIP(entityMachine);
						processed.append(ip);
						break;
					case "GetWifiPercent":
						entityMachine = call.get(1);
						double value = api.getWifiPercent(entityMachine);
						processed.append((int) value);
						break;
					case "GetWifiMbit":
						entityMachine = call.get(1);
						value = api.getWifiMbit(entityMachine);
						processed.append((int) value);
						break;
					case "GetRdpSessions":
						entityMachine = call.get(1);
						value = api.getRdpSessions(entityMachine);
						processed.append((int) value);
						break;
					case "WakeOnLan":
						entityMachine = call.get(1);
						api.wakeOnLan(entityMachine);
						break;
					case "WaitUntilOnline":
						entityMachine = call.get(1);
						if(api.waitUntilOnline(entityMachine)){
							if(CentralDebugging.SERVER_UTILITY_API)System.out.println("[ToolAPI] All machines came online: " + entityMachine);
							processed.append(1);
						}else{
							if(CentralDebugging.SERVER_UTILITY_API)System.out.println("[ToolAPI] All machines did NOT come online: " + entityMachine);
							processed.append(0);
						}
						break;
					case "CompareFiles":
						String entityMachine1 = call.get(1);
						String filePath1 = call.get(2);
						String entityMachine2 = call.get(3);
						String filePath2 = call.get(4);
						long dirhash1 = api.getDirHash(entityMachine1, filePath1);
						long dirhash2 = api.getDirHash(entityMachine2, filePath2);
						if(CentralDebugging.SERVER_UTILITY_API)System.out.println("[ToolAPI] Hash " + dirhash1 + " for " + entityMachine1 + ":" + filePath1);
						if(CentralDebugging.SERVER_UTILITY_API)System.out.println("[ToolAPI] Hash " + dirhash2 + " for " + entityMachine2 + ":" + filePath2);
						// Writes 0 when both hashes match and 1 when they differ.
						if(dirhash1 == dirhash2){
							processed.append(0);
						}else{
							processed.append(1);
						}
						break;
					case "GetMachineProperty":
						entityMachine = call.get(1);
						String propertyName = call.get(2);
						String result = api.getMachineProperty(entityMachine, propertyName);
						processed.append(result);
						break;
					case "GetMachineGroupProperty":
						String entityGroup = call.get(1);
						propertyName = call.get(2);
						result = api.getMachineGroupProperty(entityGroup, propertyName);
						processed.append(result);
						break;
					case "GetMachineName":
						result = api.getMachineName();
						processed.append(result);
						break;
					case "GetMachineFullName":
						result = api.getMachineFullName();
						processed.append(result);
						break;
					case "GetMachineGroup":
						result = api.getMachineGroup();
						processed.append(result);
						break;
					case "AskUser":
						if(userInputs[0]==null){
							userInputs[0] = new ToolInputProcessor();
						}
						// The insertion offset is the current length of the processed text, so the
						// answer lands where the call was.
						userInputs[0].addCall(call, processed.length());
						userInput[0] = true;
						break;
					case "DownloadFile":
						// Copies the URL's content to the named local file in 100000-byte chunks
						// until read returns -1. Any failure is printed and swallowed, so
						// preprocessing goes on, and nothing is added to the script.
						try{
							String filename = call.get(1);
							URL url = new URL(call.get(2));
							OutputStream out = new BufferedOutputStream(new FileOutputStream(filename));
							try(InputStream in = new BufferedInputStream(URLUtil.openStream(url))){
								byte[] buf = new byte[100000];
								int n = 0;
								while(n!=-1){
									n = in.read(buf);
									if(n>0){
										out.write(buf, 0, n);
									}
								}
							}finally{
								FileUtil.robustClose(out);
							}
						}catch(Exception x){
							x.printStackTrace();
						}
						break;
					case "PrePullFile":
						entityMachine = call.get(1);
						String remoteFile = call.get(2);
						String localFolder = call.get(3);
						if(CentralDebugging.SERVER_UTILITY_API)System.out.println("[ToolAPI] Initiating pull transfer from " + entityMachine
								+ " / " + remoteFile + " to " + localFolder);
						// Blocks preprocessing until the transfer has finished. It sleeps once
						// before the first check, then polls isTransferFinished with the waits
						// configured on IncreasingWait.
						long transferID = api.pullFile(entityMachine, remoteFile, localFolder);
						IncreasingWait wait = new IncreasingWait(3000);
						wait.addTier(30000, 6000);
						wait.addTier(60000, 15000);
						wait.sleep();
						while(!api.isTransferFinished(transferID)){
							wait.sleep();
						}
						if(CentralDebugging.SERVER_UTILITY_API)System.out.println("[ToolAPI] Pull transfer complete");
						break;
					case "PrePushFile":
						entityMachine = call.get(1);
						String remoteFolder = call.get(2);
						String localFile = call.get(3);
						if(CentralDebugging.SERVER_UTILITY_API)System.out.println("[ToolAPI] Initiating push transfer to " + entityMachine
								+ " / " + remoteFolder + " to " + localFile);
						transferID = api.pushFile(entityMachine, remoteFolder, localFile);
						wait = new IncreasingWait(3000);
						wait.addTier(30000, 6000);
						wait.addTier(60000, 15000);
						wait.sleep();
						while(!api.isTransferFinished(transferID)){
							wait.sleep();
						}
						if(CentralDebugging.SERVER_UTILITY_API)System.out.println("[ToolAPI] Push transfer complete");
						break;
					case "AlertTrigger":
						// Emits a fixed marker string as script output, without the API start and
						// end markers.
						processed.append(scriptOutput(scriptType, "4129408387907791908955_ALERT_TRIGGER"));
						break;
					case "AlertReset":
						processed.append(scriptOutput(scriptType, "8814054872410339106536_ALERT_RESET"));
						break;
					case "RunTool":
					case "Log":
					case "LogFile":
					case "SendEmail":
					case "NotifyTechs":
					case "NotifyMachines":
					case "NotifyAllTechs":
					case "SetMachineProperty":
					case "AddMachineTag":
					case "RemoveMachineTag":
					case "PullFile":
					case "PushFile":
					case "OpenBrowser":
					case "Relocate":
					case "SetMachineGroupProperty":
						// These are action calls that are carried out only when the script's
						// output reaches handleOutput.
						requiresOutput = true;
						break;
					default:
						System.out.println("[ToolApiProcessor] Failed to translate unknown API call " + funcName + " are we out of date?s");
						api.log("ToolApiProcessor", "Failed to translate unknown API call " + funcName + ", are we out of date?");
					}
					// The marker text is built for every call but appended only when
					// requiresOutput is set. Parameters starting with @ stay unquoted as entity
					// references, and others are quoted. Example: AddMachineTag(@Machine(a), t)
					// becomes start marker + ServerUtilsAddMachineTag(@Machine(a),"t") + end
					// marker.
					StringBuilder output = new StringBuilder();
					output.append("7134136509669618402123_SCRIPT_API");
					output.append("ServerUtils");
					output.append(call.get(0));
					output.append("(");
					for(int i=1; i<call.size(); i++){
						String param = call.get(i);
						if(param.startsWith("@")){
							output.append(param);
						}else{
							output.append("\"").append(param).append("\"");
						}
						if(i<call.size()-1){
							output.append(",");
						}
					}
					output.append(")");
					output.append("SCRIPT_API_9332386195324441315379");
					if(requiresOutput)processed.append(scriptOutput(scriptType, output.toString()));
				}catch(ScriptingApiError x){
					x.printStackTrace();
					// Escapes the lambda as a ToolErrorException, which the catch around
					// processScript then rewraps with its message.
					throw new ToolErrorException(x);
				}
			};
		}
		
		StringBuffer processed;
		try{
			processed = ToolApiHelper.processScript(script, techPresent, api, proc);
		}catch(Throwable t){
			// Any failure inside processing, including a ToolErrorException from the callbacks,
			// surfaces as one ToolErrorException carrying the original message.
			throw new ToolErrorException("Unable to process scripting API calls (" + t.getMessage() + ")");
		}
		
		if(techPresent){
			if(techInput[0]){
				if(techInputs[0]==null)techInputs[0] = new ToolInputProcessor();
				// With no root pane container, the tech's prompts open as their own frame.
				// resolveScript then inserts the answers at the offsets recorded during
				// processing.
				if(techRpc==null){
					if(CentralDebugging.SERVER_UTILITY_API)System.out.println("[ToolAPI] Showing techinputs as frame");
					techInputs[0].showAsFrame();
				}else{
					if(CentralDebugging.SERVER_UTILITY_API)System.out.println("[ToolAPI] Showing techinputs as dialog");
					techInputs[0].showAsDialog(techRpc);
				}
				processed = techInputs[0].resolveScript(processed);
			}
		}else{
			if(userInput[0]){
				if(userInputs[0]==null)userInputs[0] = new ToolInputProcessor();
				userInputs[0].showAsFrame();
				processed = userInputs[0].resolveScript(processed);
			}
		}
		
		//Handle basic conversion operations like newlines for certain languages
		if(amOnTargetMachine){
			// Converts LF to CRLF for VBScript. Lines that were already CRLF first become CR CR
			// LF, and the second swap folds them back. Example: a\r\nb becomes a\r\r\nb, then
			// a\r\nb again.
			if(scriptType.equals("id_vbs")){
				String data = processed.toString();
				data = StringUtil.swapAllNoRegex(data, "\n", "\r\n");
				data = StringUtil.swapAllNoRegex(data, "\r\r", "\r");
				processed = new StringBuffer(data);
			}
			if(debugging_dumpToFile!=null && debugging_dumpToFile[0]!=null){
				try{
					FileUtil.writeFileAsStringUTF8(debugging_dumpToFile[0], processed.toString());
					System.out.println("[ToolAPI] Dumped script to " + debugging_dumpToFile[0]);
				}catch(IOException x){
					x.printStackTrace();
				}
			}
		}
		
		if(CentralDebugging.SERVER_UTILITY_API)System.out.println("[ToolAPI] Preprocessed script:\n" + processed.toString());
		return processed.toString();
	}
	
	/**
	 * Receives one marker-delimited chunk from feed and may find several calls in it. Text that
	 * does not parse as a function is skipped and the scan goes on. Unknown function names are
	 * ignored. A ScriptingApiError stops the scan and becomes a ToolErrorException.
	 */
	private void handleOutput(String output, ToolAPI api) throws ToolErrorException{
		if(CentralDebugging.SERVER_UTILITY_API)System.out.println("[ServerAPI] Script output chunk: " + output);
		if(LocalSwitches.DEV_acculogScheduledTools)Acculog.log("Script output chunk: " + output);
		CharStack cs = new CharStack(output);
		while(!cs.isEmpty()){
			//While there is any output left that is a scripting API call...
			
			//Advance to the next potential scripting API call
			cs.popUntil("7134136509669618402123_SCRIPT_API", false);
			cs.popUntil("ServerUtils", true);
			if(cs.isEmpty()){
				//If we were never able to find another one we are done with this output
				break;
			}
			
			//Attempt to pop the next function out, if we can't this is not a valid
			//API function call and we should continue looking
			ArrayList<String> call = ToolApiHelper.popNextFunction(cs);
			if(call==null){
				continue;
			}
			
			//Handle the call we just received
			try{
				if(LocalSwitches.DEV_acculogScheduledTools){
					StringBuilder log = new StringBuilder("Parsed a valid function call [");
					for(String entry:call){
						log.append(entry).append(", ");
					}
					log.setLength(log.length() - 2);
					log.append("]");
					Acculog.log(log.toString());
				}
				String funcName = call.get(0);
				switch(funcName){
				case "Log":
					String value = call.get(1);
					if(LocalSwitches.DEV_acculogScheduledTools)Acculog.log("Logging to server via ToolAPI [" + value + "]");
					api.log(me.getName(), value);
					break;
					
				case "LogFile":
					String entityMachine = call.get(1);
					String filePath = call.get(2);
					value = call.get(3);
					if(LocalSwitches.DEV_acculogScheduledTools)Acculog.log("Logging file via ToolAPI [" + value + "]");
					api.logServerFile(entityMachine, filePath, me.getName(), value);
					break;
					
				case "OpenBrowser":
					String url = call.get(1);
					try{
						Browser.openURL(new URL(url));
					}catch(Exception x){
						x.printStackTrace();
					}
					break;
					
				case "RunTool":
					entityMachine = call.get(1);
					String entityTech = call.get(2);
					String entityTool = call.get(3);
					api.runTool(entityMachine, entityTech, entityTool);
					break;
					
				case "Relocate":
					// Reruns this tool on another machine with a copy of the run config whose
					// ToolSection is one higher (absent counts as 0). Example: section 2 is rerun
					// as section 3, so the rerun can continue past the section that relocated.
					TypedMap map = api.getRunConfig();
					
					//Increase the script processing index
					int section = map.getInt("ToolSection", 0);
					TypedMap config = new TypedMap(map);
					config.setInt("ToolSection", section+1);
					
					//Get the given machine to use as the relocation target
					entityMachine = call.get(1);
					if(LocalSwitches.DEV_acculogToolApiRelocate)Acculog.log("ServerUtilsRelocate called, our section is "
							+ section + ", rerunning " + (section+1) + " on " + entityMachine);
					api.rerunTool(entityMachine, me, config);
					break;
					
				case "SendEmail":
					entityTech = call.get(1);
					String subject = call.get(2);
					String content = call.get(3);
					ArrayList<File> attachments = new ArrayList<File>();
					// Entries from index 4 onward are attachment file paths; with exactly four
					// entries the list stays empty.
					for(int i=4; i<call.size(); i++){
						attachments.add(new File(call.get(i)));
					}
					api.sendEmail(entityTech, subject, content, attachments);
					break;
					
				case "NotifyTechs":
					entityTech = call.get(1);
					subject = call.get(2);
					content = call.get(3);
					api.notifyTechs(entityTech, subject, content);
					break;
					
				case "NotifyMachines":
					entityMachine = call.get(1);
					subject = call.get(2);
					content = call.get(3);
					api.notifyMachines(entityMachine, subject, content);
					break;
				
				case "NotifyAllTechs":
					subject = call.get(1);
					content = call.get(2);
					api.notifyAllTechs(subject, content);
					break;
					
				case "AddMachineTag":
					entityMachine = call.get(1);
					String tagName = call.get(2);
					api.addMachineTag(entityMachine, tagName);
					break;
					
				case "RemoveMachineTag":
					entityMachine = call.get(1);
					tagName = call.get(2);
					api.removeMachineTag(entityMachine, tagName);
					break;
					
				case "SetMachineProperty":
					entityMachine = call.get(1);
					// With four entries the property name is passed as both the previous and the
					// new name. A fifth entry supplies a separate previous name. Any other size
					// does nothing.
					if(call.size()==4){
						String propertyName = call.get(2);
						String propertyValue = call.get(3);
						api.setMachineProperty(entityMachine, propertyName, propertyName, propertyValue);
					}else if(call.size()==5){
						String previousPropertyName = call.get(2);
						String propertyName = call.get(3);
						String propertyValue = call.get(4);
						api.setMachineProperty(entityMachine, previousPropertyName, propertyName, propertyValue);
					}
					break;
					
				case "SetMachineGroupProperty":
					String entityGroup = call.get(1);
					String propertyName = call.get(2);
					String propertyValue = call.get(3);
					api.setMachineGroupProperty(entityGroup, propertyName, propertyValue);
					break;
					
				case "PullFile":
					entityMachine = call.get(1);
					String entityRemoteFile = call.get(2);
					String localFolder = call.get(3);
					api.pullFile(entityMachine, entityRemoteFile, localFolder);
					break;
					
				case "PushFile":
					entityMachine = call.get(1);
					String entityRemoteFolder = call.get(2);
					String localFile = call.get(3);
					api.pushFile(entityMachine, entityRemoteFolder, localFile);
					break;
				}
			}catch(ScriptingApiError x){
				x.printStackTrace();
				throw new ToolErrorException(x);
			}
		}
	}
	
	/**
	 * Matching state for feed, kept across calls so that markers split between chunks are still
	 * found. sb holds the start marker and the text after it until the end marker completes.
	 */
	private boolean insideMarkers = false;
	private int markerIndex = 0;
	private final StringBuffer sb = new StringBuffer();
	
	@Override
	public void feed(byte[] data, int off, int len) {
		if(LocalSwitches.DEV_acculogScheduledTools)Acculog.log("Received tool run output ["
				+ new String(data, off, len, StandardCharsets.UTF_8) + "]");
		if(debugging_dumpOutputToFile!=null){
			// Opens in append mode, so every chunk of one run adds to the same dump file; write
			// errors are ignored.
			try(FileOutputStream fout = new FileOutputStream(debugging_dumpOutputToFile, true)){
				fout.write(data, off, len);
			}catch(Exception x){}
		}
		String decodedData = new String(data, off, len, StandardCharsets.UTF_8);
		for(int index=0; index<decodedData.length(); index++){
			char c = decodedData.charAt(index);
			if(!insideMarkers){
				// On a mismatch the check below runs again from index 0, so the mismatching
				// character can still begin a new start marker.
				if(c!="7134136509669618402123_SCRIPT_API".charAt(markerIndex)){
					markerIndex = 0;
					sb.setLength(0);
				}
				if(c=="7134136509669618402123_SCRIPT_API".charAt(markerIndex)){
					markerIndex++;
					sb.append(c);
				}
				if(markerIndex==("7134136509669618402123_SCRIPT_API").length()){
					insideMarkers = true;
					markerIndex = 0;
				}
			}else{
				sb.append(c);
				if(c!="SCRIPT_API_9332386195324441315379".charAt(markerIndex)){
					markerIndex = 0;
				}
				if(c=="SCRIPT_API_9332386195324441315379".charAt(markerIndex)){
					markerIndex++;
				}
				if(markerIndex==("SCRIPT_API_9332386195324441315379").length()){
					insideMarkers = false;
					markerIndex = 0;
					if(LocalSwitches.DEV_acculogScheduledTools)Acculog.log("Sending output for handling [" + sb + "]");
					try{
						// feed cannot throw the checked ToolErrorException, so a failing call is
						// printed and scanning continues with the next output.
						handleOutput(sb.toString(), api);
					}catch (ToolErrorException e){
						e.printStackTrace();
					}
					sb.setLength(0);
				}
			}
		}
	}
	
}
