/*
 * Client implementation of the tool API. Each call packs its arguments into a Message with a fixed
 * numeric type, sends it through ServerUtilityAPI to the configured server URL and blocks until
 * the reply arrives. Replies of the failure type, and timeouts, become ScriptingApiError, and
 * failed calls other than logging are also logged back to the server. Machine stats are fetched by
 * a request-then-poll cycle and cached per machine for five minutes. Every request-sending call,
 * including the send-only ones, therefore waits on the server.
 */
package com.syrorio.sgateway;

import bcutil.BCUtil;

import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sgateway.mdupload.ToolRunLogging;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.toolapi.ToolAPI;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.tests.Acculog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import valriza.message.Message;

import utils.files.FileUtil;
import utils.message.typedmap.TypedMap;
import utils.progtools.IncreasingWait;
import utils.progtools.clock.TimingClock;
import utils.progtools.collections.TimeoutMap;
import utils.switches.LocalSwitches;

public class ServerToolAPI implements MSG,ToolAPI {

	/**
	 * Appended to log messages after the tool name to record where the log came from.
	 */
	final String location;

	/**
	 * Destination passed with every request, so one instance talks to one server.
	 */
	final String udpOrHttpServerURL;
	final ServerUtilityAPI api;
	final TypedMap map;
	
	public ServerToolAPI(String location, String udpOrHttpServerURL, ServerUtilityAPI api, TypedMap map) {
		super();
		this.location = location;
		this.udpOrHttpServerURL = udpOrHttpServerURL;
		this.api = api;
		// A null run config becomes an empty map, so getRunConfig never returns null.
		if (map==null) {
			this.map = new TypedMap();
		} else {
			this.map = map;
		}
	}

	@Override
	public TypedMap getRunConfig() {
		return map;
	}
	
	/**
	 * Sends the request and waits up to BlockingServerResponse's five-minute limit. It returns the
	 * reply unless the call timed out or the reply has the failure type 1511325697; both of those
	 * cases throw.
	 */
	public Message doBlockingRequest(Message request) throws ScriptingApiError {
		
		if (LocalSwitches.DEV_acculogToolsAndScriptingAPI) {
			Acculog.log("Tool API request being sent - "+request.toPrettyHead(PC.REFS));
		}
		BlockingServerResponse response = new BlockingServerResponse();
		// The handler is registered and its ID obtained before sending, because the request
		// carries that ID so the reply can be matched to this handler.
		long responseID = api.prepareServerApiRequest(response);

		api.serverApiRequest(udpOrHttpServerURL, request, responseID);

		// This is null after a timeout, which is reported as ScriptingApiError.
		Message ret = response.waitForResponse();
		if (ret == null) {
			throw new ScriptingApiError("Tool API call timed out "+request.toPrettyHead(new Class[]{MSG.class}), (Message)null);
		}
		if (LocalSwitches.DEV_acculogToolsAndScriptingAPI) {
			Acculog.log("Tool API request received response - "+ret.toPrettyHead(PC.REFS)+" in response to "+request.toPrettyHead(PC.REFS));
		}
		if (ret.getType() == 1511325697) {
			String generalErrorMessage = "Tool API call failed "+request.toPrettyHead(new Class[]{MSG.class})+" -> "+ret.toPrettyHead(new Class[]{MSG.class});
			System.out.println("[ToolAPICallFailure] "+generalErrorMessage); 
			try {
				// Logging is skipped when the failed request is itself a log message. log() goes
				// through this method, so a failing log call would otherwise recurse.
				if (request.getType() != 1511063555) {
					log("ServerToolAPI", generalErrorMessage);
				}
			} catch (Exception x) { 
				x.printStackTrace();
			}
			throw new ScriptingApiError(generalErrorMessage,ret);
		}
		return ret;
	}


	/**
	 * The reply is discarded, but a timeout or a failure reply still throws.
	 */
	public void doNonBlockingSend(Message request) throws ScriptingApiError {
		
		// still waits for the server's response
		doBlockingRequest(request);
		
	}
	
	@Override
	public double getCpuUsage(String entityMachine) throws ScriptingApiError {
		// Fields of the stats message are 0 CPU, 1 memory, 3 WAN IP, 4 Wi-Fi Mbit, 5 Wi-Fi percent
		// and 6 RDP sessions; all the getters read from one cached fetch.
		Message stats = getMachineStats(entityMachine);
		return stats.getAsDouble(0);
	}


	@Override
	public double getMemoryUsage(String entityMachine) throws ScriptingApiError {
		Message stats = getMachineStats(entityMachine);
		return stats.getAsDouble(1);
	}


	@Override
	public String getWanIP(String entityMachine) throws ScriptingApiError {
		Message stats = getMachineStats(entityMachine);
		return stats.getAsString(3);
	}


	@Override
	public double getWifiMbit(String entityMachine) throws ScriptingApiError {
		Message stats = getMachineStats(entityMachine);
		return stats.getAsDouble(4);
	}


	@Override
	public double getWifiPercent(String entityMachine) throws ScriptingApiError {
		Message stats = getMachineStats(entityMachine);
		return stats.getAsDouble(5);
	}


	@Override
	public double getRdpSessions(String entityMachine) throws ScriptingApiError {
		Message stats = getMachineStats(entityMachine);
		// The session count is read as an int and widened to double to match the interface.
		return stats.getAsInt(6);
	}


	@Override
	public void wakeOnLan(String entityMachine) throws ScriptingApiError {
		Message msg = new Message(1511063574);
		msg.append(entityMachine);
		doNonBlockingSend(msg);
	}

	@Override
	public boolean waitUntilOnline(String entityMachine) throws ScriptingApiError {
		
		Message msg = new Message(1511063577);
		msg.append(entityMachine);
		
		// The deadline is fixed before the first request, and each further poll comes 10 seconds
		// after a false reply. False is returned only when a reply is still false after five
		// minutes. Each request can itself block for up to five minutes, so the total wait can
		// exceed the deadline.
		long timeout = TimingClock.currentTimeMillis()+300000;
		Message ret = doBlockingRequest(msg);
		
		while (!ret.getNextBoolean()) {
			if (TimingClock.currentTimeMillis()>timeout) {
				return false;
			}
			// An interrupted sleep is ignored and polling continues.
			try { Thread.sleep(10000); } catch (Exception x) {}
			ret = doBlockingRequest(msg);
		}
		return true;
	}
	
	@Override
	public long getDirHash(String entityMachine, String path) throws ScriptingApiError {
		
		Message msg = new Message(1511063575);
		msg.append(entityMachine);
		msg.append(path);
		Message ret = doBlockingRequest(msg);
		return ret.getNextLong();
	}
	
	/**
	 * Per-machine stats cache whose entries are put with a five-minute lifetime, so repeated
	 * getters reuse one fetch.
	 */
	final TimeoutMap<String, Message> machineStats = new TimeoutMap<String, Message>("ServerToolAPI");		
	private Message getMachineStats(String entityMachine) throws ScriptingApiError {
		
		Message stats = machineStats.get(entityMachine);
		if (stats == null) {
			// Asks the server to start collecting stats, then polls with a different type for as
			// long as the reply has the pending type 1511325698.
			Message msg = new Message(1511063572);
			msg.append(entityMachine);
			doNonBlockingSend(msg);

			
			// IncreasingWait supplies the pause before each poll, starting from 3000 ms, with the
			// two added tiers.
			IncreasingWait wait = new IncreasingWait(3000);
			wait.addTier(30000, 6000);
			wait.addTier(60000, 15000);
			
			long timeout = TimingClock.currentTimeMillis() + (3*60000);
			
			do {
				wait.sleep();
				Message msg1 = new Message(1511063573);
				msg1.append(entityMachine);
				stats = doBlockingRequest(msg1);
				
				// The deadline is checked after each reply, so a reply received after three
				// minutes is discarded and treated as a failure.
				if (TimingClock.currentTimeMillis() > timeout) {
					stats = null;
					break;
				}
				
			} while (stats.getType()==1511325698);
			
			if (stats==null) {	
				ToolRunLogging.log("Failed to get machine stats for "+entityMachine+", check monitoring is enabled for this machine");			
				throw new ScriptingApiError("Unable to get machine stats for "+entityMachine+", check monitoring is enabled", 1511325703, null);
			}
			// Only a reply of type 1511325696 is cached and returned; any other final type throws
			// with code 1511325703.
			if (stats.getType() == 1511325696) {
				machineStats.put(entityMachine, stats, 300000L);
				return stats;
			} else {
				ToolRunLogging.log("Failed to get machine stats for "+entityMachine+" ("+stats.getType()+"), check monitoring is enabled for this machine");
				throw new ScriptingApiError("Unable to get machine stats for "+entityMachine+", check monitoring is enabled", 1511325703, null);
			}
		} else {
			return stats;
		}
	}


	@Override
	public void log(String toolName, String value) throws ScriptingApiError {
		// Fields are tool name, location and text; the failure check in doBlockingRequest depends
		// on this message type.
		Message msg = new Message(1511063555);
		msg.append(toolName);
		msg.append(location);
		msg.append(value);
		doNonBlockingSend(msg);
	}


	@Override
	public void logServerFile(String entityMachine, String filePath, String toolName, String value) throws ScriptingApiError {
		Message msg = new Message(1511063557);
		msg.append(entityMachine);
		msg.append(filePath);
		msg.append(toolName);
		msg.append(location);
		msg.append(value);
		doNonBlockingSend(msg);
	}


	@Override
	public void runTool(String entityMachine, String entityTech, String entityTool) throws ScriptingApiError {
		Message msg = new Message(1511063556);
		msg.append(entityMachine);
		msg.append(entityTech);
		msg.append(entityTool);
		doNonBlockingSend(msg);
	}

	@Override
	public void rerunTool(String entityMachine, ToolBoxItem item, TypedMap map) throws ScriptingApiError {
		// The item and the run config are serialized into the message, the config in compressed
		// form.
		Message msg = new Message(1511063585);
		msg.append(entityMachine);
		msg.append(item.toMessage());
		msg.append(map.toCompressedMessage());
		if (LocalSwitches.DEV_acculogToolApiRelocate) {
			Acculog.log("ServerUtilsRelocate will run "+item.getName()+" on "+entityMachine);
		}
		doNonBlockingSend(msg);
	}

	/**
	 * Files over 55,000,000 bytes are left out of the email with a console message rather than
	 * failing the call.
	 */
	private static final long MAX_ALLOWED_ATTACHMENT_SIZE = 55000000L;
	@SuppressWarnings("deprecation")
	@Override
	public void sendEmail(String entityTech, String subject, String content, ArrayList<File> attachments) throws ScriptingApiError {
		Message msg = new Message(1511063558);
		msg.append(entityTech);
		msg.append(subject);
		msg.append(content);
		
		// Each attachment becomes a sub-message of name and bytes. Unreadable files are skipped,
		// and the container is appended even when it is empty.
		Message files = new Message();
		for ( File f : attachments ) {
			if ( f.length() > MAX_ALLOWED_ATTACHMENT_SIZE ) {
				System.out.println("[ServerToolAPI] Error - attachment "+f.length()+" is too large to send (> "+MAX_ALLOWED_ATTACHMENT_SIZE+")");
				continue;
			}
			try {
				
				String filename = f.getName();
				byte[] dat = FileUtil.readFile(f);
				
				Message sub = new Message();
				sub.append(filename);
				sub.append(dat);
				files.append(sub);

			} catch (IOException x) {
				x.printStackTrace();
			}
		}
		msg.append(files);
		doNonBlockingSend(msg);
	}


	@Override
	public void notifyAllTechs(String subject, String content) throws ScriptingApiError {
		Message msg = new Message(1511063559);
		msg.append(subject);
		msg.append(content);
		doNonBlockingSend(msg);
	}

	@Override
	public void notifyTechs(String entityTech, String subject, String content) throws ScriptingApiError {
		Message msg = new Message(1511063570);
		msg.append(entityTech);
		msg.append(subject);
		msg.append(content);
		doNonBlockingSend(msg);
	}

	@Override
	public void notifyMachines(String entityMachine, String subject, String content) throws ScriptingApiError {
		Message msg = new Message(1511063584);
		msg.append(entityMachine);
		msg.append(subject);
		msg.append(content);
		doNonBlockingSend(msg);
	}
	
	@Override
	public void setMachineProperty(String entityMachine, String previousPropertyName, String propertyName, String propertyValue) throws ScriptingApiError {
		// Sends both the previous and the new property name along with the value; the reply is
		// ignored.
		Message msg = new Message(1511063560);
		msg.append(entityMachine);
		msg.append(previousPropertyName);
		msg.append(propertyName);
		msg.append(propertyValue);
		doNonBlockingSend(msg);
	}

	@Override
	public String getMachineProperty(String entityMachine, String propertyName) throws ScriptingApiError {
		Message msg = new Message(1511063561);
		msg.append(entityMachine);
		msg.append(propertyName);
		Message ret = doBlockingRequest(msg);
		System.out.println("[ServerToolAPI] Got machine property response "+ret);
		// The property value is the first string of the reply.
		return ret.getNextString();
	}

	@Override
	public void addMachineTag(String entityMachine, String tagName) throws ScriptingApiError {
		Message msg = new Message(1511063589);
		msg.append(entityMachine);
		msg.append(tagName);
		doNonBlockingSend(msg);
	}

	@Override
	public void removeMachineTag(String entityMachine, String tagName) throws ScriptingApiError {
		Message msg = new Message(1511063590);
		msg.append(entityMachine);
		msg.append(tagName);
		doNonBlockingSend(msg);
	}
	
	@Override
	public void setMachineGroupProperty(String entityGroup, String propertyName, String propertyValue) throws ScriptingApiError {
		Message msg = new Message(1511063587);
		msg.append(entityGroup);
		msg.append(propertyName);
		msg.append(propertyValue);
		doNonBlockingSend(msg);
	}

	@Override
	public String getMachineGroupProperty(String entityGroup, String propertyName) throws ScriptingApiError {
		Message msg = new Message(1511063588);
		msg.append(entityGroup);
		msg.append(propertyName);
		Message ret = doBlockingRequest(msg);
		System.out.println("[ServerToolAPI] Got machine group property response "+ret);
		return ret.getNextString();
	}
	
	@Override
	public String getMachineName() throws ScriptingApiError { 
		// Type 1511063586 replies with the machine name followed by its group; each of the three
		// name getters sends it and reads a different part.
		Message msg = new Message(1511063586);
		Message ret = doBlockingRequest(msg);
		System.out.println("[ServerToolAPI] Got machine name response "+ret);
		String machineName = ret.getNextString();
		ret.getNextString();
		return machineName;
	}
	
	@Override
	public String getMachineFullName() throws ScriptingApiError { 
		Message msg = new Message(1511063586);
		Message ret = doBlockingRequest(msg);
		System.out.println("[ServerToolAPI] Got machine name response "+ret);
		String machineName = ret.getNextString();
		String machineGroup = ret.getNextString();
		if (machineGroup==null) {
			return machineName;
		} else {
			// For example, group "Office" and name "PC1" give "Office/PC1"; a null group gives
			// just the name.
			return machineGroup+"/"+machineName;
		}
	}	
	
	@Override
	public String getMachineGroup() throws ScriptingApiError {
		Message msg = new Message(1511063586);
		Message ret = doBlockingRequest(msg);
		System.out.println("[ServerToolAPI] Got machine name response "+ret);
		ret.getNextString();
		String machineGroup = ret.getNextString();
		if (machineGroup==null) {
			// A machine without a group yields an empty string rather than null.
			return "";
		} else {
			return machineGroup;
		}
	}	


	@Override
	public long pullFile(String entityMachine, String remotePath, String localPath) throws ScriptingApiError {
		Message msg = new Message(1511063568);
		// The transfer ID is created locally and sent as the first field, so the caller can poll
		// isTransferFinished with it without waiting for the transfer.
		long transferID = BCUtil.getNextAbsID();
		msg.append(transferID);
		msg.append(entityMachine);
		msg.append(remotePath);
		msg.append(localPath);
		this.doNonBlockingSend(msg);
		return transferID;
	}
	

	@Override
	public long pushFile(String entityMachine, String remotePath, String localPath) throws ScriptingApiError {
		Message msg = new Message(1511063569);
		long transferID = BCUtil.getNextAbsID();
		msg.append(transferID);
		msg.append(entityMachine);
		msg.append(remotePath);
		msg.append(localPath);
		this.doNonBlockingSend(msg);
		return transferID;
	}

	@Override
	public boolean isTransferFinished(long transferID) throws ScriptingApiError {
		System.out.println("[ToolAPI] Checking if transfer is done...");
		Message msg = new Message(1511063571);
		msg.append(transferID);
		Message ret = doBlockingRequest(msg);
		// The reply starts with the transfer ID, which is skipped before the finished flag is
		// read.
		ret.getNextLong();
		return ret.getNextBoolean(); 
	}

}
