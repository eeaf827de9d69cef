/*
 * Turns incoming messages into typed message objects by looking up each integer type code in a
 * static table of message classes. The table is filled only in the static initialiser and is only
 * read after that. Both deserialise overloads take the type code from their input and call
 * instantiateType, which builds an empty object through the class's no-argument constructor while
 * holding a shared lock. The new object then fills itself from the raw Message or from the JSON
 * tree. An unknown code or a failed construction gives null rather than an exception, so callers
 * must check the result.
 */
package com.syrorio.sdesktop.server.controller.requests;

import com.syrorio.sdesktop.client.controller.types.DuplicateConnectionRequest;
import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.AsyncCommand;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandAlertScreenRecording;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandAlertUser;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandBandwidthLimit;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandBlankScreen;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandBlockControl;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandCaptureAudio;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandChatIsTyping;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandCheckMacOSPermissionsRequest;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandConsoleRequest;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandCursorLocationChange;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandDisconnectVNC;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandDoCAD;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandDoPermissionsRequest;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandEcho;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandFailover;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandGetConnectionDiagnosis;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandGetDebugInfo;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandGetMachineInfo;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandGetOSRequest;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandGetRequestedDetailsRequest;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandGetServerURLRequest;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandGetSessionStats;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandInstallCallingCard;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandInstallSG;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandLegacyCapture;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandLockDesktop;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandLoginVNC;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandLogoutDesktop;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandManageUAC;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandMonitorOff;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandNonUdpReestablish;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandPrintPDF;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRebootRequest;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRegCreateKey;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRegDeleteKey;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRegDeleteValue;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRegGetChildren;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRegSetValue;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRemotePrint;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRequestElevation;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRequestElevationAndRun;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRequestScreen;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRequestSystemPreferences;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRttEchoAsync;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRunToolboxItem;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRunToolboxItemStatus;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandSendStats;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandServices;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandSetAvatar;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandSetCaptureMethod;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandSetCompression;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandSetCompressionType;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandShowDesktop;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandSimulation;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandStatusDidActivate;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandStatusDidWake;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandStatusScreenSharing;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandStatusUAC;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandStatusUserTerminate;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandStatusWillDeactivate;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandStatusWillLogout;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandStatusWillSleep;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandStopSendStats;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandSwitchAero;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandSwitchBackground;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandSwitchGraphicsDriver;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandSwitchVNC;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandSysinfoRequest;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandTCPDirectReestablishRequest;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandTerminateMulti;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandTerminateProcess;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandTerminateSession;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandUDPReestablishRequest;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandUninstallSG;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandUseCache;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandUseHighPriority;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandUseRLE;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandWMICConsole;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.DoubleClickTime;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.RasIDMessage;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.RunCommand;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.ScreenIsWindowsConsole;
import com.syrorio.sdesktop.server.controller.requests.clipboard.ClipGetState;
import com.syrorio.sdesktop.server.controller.requests.clipboard.ClipPutState;
import com.syrorio.sdesktop.server.controller.requests.filetransfer.FTPError;
import com.syrorio.sdesktop.server.controller.requests.filetransfer.FTPNotifyFinished;
import com.syrorio.sdesktop.server.controller.requests.inputserver.AlterNumLockRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.InputBatchRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.KeyCtrlAltDel;
import com.syrorio.sdesktop.server.controller.requests.inputserver.KeyLockRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.MouseDownRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.MouseMoveRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.MouseUpRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.MouseWheelRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.StatsResponse;
import com.syrorio.sdesktop.server.controller.requests.inputserver.WiggleAllowedRequest;
import com.syrorio.sdesktop.server.controller.requests.screenserver.ScreenAsPngsRequest;
import com.syrorio.sdesktop.server.controller.requests.screenserver.ScreenContinuousRequest;
import com.syrorio.sdesktop.server.controller.requests.screenserver.ScreenForceResendAll;
import com.syrorio.sdesktop.server.controller.requests.screenserver.ScreenGrabSpecRequest;
import com.syrorio.sdesktop.server.controller.requests.screenserver.ScreenSizeResponse;
import com.syrorio.sdesktop.server.controller.requests.screenserver.mobile.ScreenPacketSimpleImage;
import com.syrorio.sdesktop.server.controller.requests.soundserver.SoundDataAcceptedRequest;
import com.syrorio.sdesktop.server.controller.requests.soundserver.SoundDataRequest;
import com.syrorio.sdesktop.server.controller.requests.terminal.KillTerminal;
import com.syrorio.sdesktop.server.controller.requests.terminal.NewTerminal;
import com.syrorio.sdesktop.server.controller.requests.terminal.TerminalCommand;
import com.syrorio.sdesktop.server.controller.requests.terminal.TerminalWinSize;
import com.syrorio.sdesktop.server.controller.requests.terminal.output.TerminalOutput;
import com.syrorio.sdesktop.server.controller.screenserver.json.ScreenAsPng;
import com.syrorio.sdesktop.server.controller.screenserver.json.ScreenBatch;
import com.syrorio.sdesktop.server.controller.screenserver.json.ScreenPacketsEnd;
import com.syrorio.shelp.common.types.MacOSPermissionsRequest;
import com.syrorio.utils.keyhandling.KeyRequest;
import com.syrorio.utils.nativeutils.mouse.CursorInfo;
import com.google.gson.JsonElement;

import java.util.HashMap;

import valriza.message.Message;

import utils.osstats.types.SessionInfo;
import utils.transaction.messages.AbstractTypedSerialisableMessage;
import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Every member is static and there is no instance state, so callers use the class directly without
 * constructing it. To support a new message kind, add one put with its type code and class to the
 * static block below.
 */
public class ServerRequestHandler implements MSG
{
	/**
	 * Static monitor held by instantiateType for the whole lookup-and-construct step, so
	 * concurrent decodes build their objects one at a time. getClassForType reads the map without
	 * taking this lock.
	 */
	private final static Object MAP_LOCK = new Object();

	/**
	 * Maps a wire type code to the class that decodes it. Because of the bounded wildcard, only
	 * subclasses of AbstractTypedSerialisableMessage compile as values. Several codes can share
	 * one class: 131073 and 131089 both yield MouseMoveRequest, so the class alone does not say
	 * which code arrived. Keys are boxed Integers compared by value, so negative codes behave like
	 * any other.
	 */
	private static HashMap<Integer, Class<? extends AbstractTypedSerialisableMessage>> typeToClassMap = new HashMap<Integer, Class<? extends AbstractTypedSerialisableMessage>>();

	/**
	 * Runs once, when the class is first initialised, before any static method can read the map.
	 * HashMap.put replaces an existing key, so for a repeated code the later line wins. The
	 * repeats of 655361, 655362 and 655364 further down use the same classes, which leaves those
	 * entries unchanged. Giving a repeat a different class would override the earlier entry with
	 * no warning. TerminalOutput at 655363 is registered only once.
	 */
	static
	{
		//ScreenSizeResponse
		typeToClassMap.put(196613, ScreenSizeResponse.class);

		//ServerApiResponse, the answers ReverseApiController hands to the tool API
		typeToClassMap.put(1589727282, ServerApiResponse.class);

		//ScreenContinuousRequest
		typeToClassMap.put(196624, ScreenContinuousRequest.class);

		//ScreenForceResendAll
		typeToClassMap.put(196627, ScreenForceResendAll.class);

		//ScreenAsPngsRequest
		typeToClassMap.put(196630, ScreenAsPngsRequest.class);

		//ScreenGrabSpecRequest
		typeToClassMap.put(196609, ScreenGrabSpecRequest.class);

		//SoundDataAcceptedRequest
		typeToClassMap.put(655367, SoundDataAcceptedRequest.class);

		//SoundDataRequest
		typeToClassMap.put(655361, SoundDataRequest.class);

		//TerminalWinSize
		typeToClassMap.put(655364, TerminalWinSize.class);

		//TerminalCommand
		typeToClassMap.put(655362, TerminalCommand.class);

		//NewTerminal
		typeToClassMap.put(655369, NewTerminal.class);

		//KillTerminal
		typeToClassMap.put(655370, KillTerminal.class);

		//FTPNotifyFinished
		typeToClassMap.put(458792, FTPNotifyFinished.class);

		//KeyRequest
		typeToClassMap.put(65536, KeyRequest.class);

		//KeyLockRequest
		typeToClassMap.put(65539, KeyLockRequest.class);

		//KeyCtrlAltDel
		typeToClassMap.put(65540, KeyCtrlAltDel.class);

		//RunCommand
		typeToClassMap.put(65543, RunCommand.class);

		//WiggleAllowedRequest
		typeToClassMap.put(65544, WiggleAllowedRequest.class);

		//Do duplicate connection request
		typeToClassMap.put(65545, DuplicateConnectionRequest.class);

		//InstallSG
		typeToClassMap.put(65552, CommandInstallSG.class);

		//KillSG
		typeToClassMap.put(65553, CommandUninstallSG.class);

		//InputBatchRequest
		typeToClassMap.put(65554, InputBatchRequest.class);

		typeToClassMap.put(65557, CommandRequestElevation.class);

		typeToClassMap.put(65558, CommandRequestElevationAndRun.class);

		//DoubleClickTime
		typeToClassMap.put(65568, DoubleClickTime.class);

		//AlterNumLockRequest
		typeToClassMap.put(65570, AlterNumLockRequest.class);

		//MouseMoveRequest
		typeToClassMap.put(131073, MouseMoveRequest.class);

		//MouseDownRequest
		typeToClassMap.put(131074, MouseDownRequest.class);

		//MouseUpRequest
		typeToClassMap.put(131075, MouseUpRequest.class);

		//MouseWheelRequest
		typeToClassMap.put(131076, MouseWheelRequest.class);

		//MouseRightClickRequest
		typeToClassMap.put(131077, MouseDownRequest.class);

		//MouseRightReleaseRequest
		typeToClassMap.put(131078, MouseUpRequest.class);

		//MouseMoveRequest
		typeToClassMap.put(131089, MouseMoveRequest.class);

		//MouseDownRequest
		typeToClassMap.put(131090, MouseDownRequest.class);

		//MouseUpRequest
		typeToClassMap.put(131091, MouseUpRequest.class);

		//MouseWheelRequest
		typeToClassMap.put(131092, MouseWheelRequest.class);

		//MouseRightClickRequest
		typeToClassMap.put(131093, MouseDownRequest.class);

		//MouseRightReleaseRequest
		typeToClassMap.put(131094, MouseUpRequest.class);

		//KeyRequest
		typeToClassMap.put(131104, KeyRequest.class);

		//ScreenPacketsEnd
		typeToClassMap.put(196612, ScreenPacketsEnd.class);

		//ScreenBatch
		typeToClassMap.put(196617, ScreenBatch.class);

		typeToClassMap.put(196643, ScreenIsWindowsConsole.class);

		typeToClassMap.put(196644, ScreenPacketSimpleImage.class);

		// update the connect id message.
		typeToClassMap.put(196646, RasIDMessage.class);

		//Capture Screen as Png
		typeToClassMap.put(196631, ScreenAsPng.class);

		// print pdf
		typeToClassMap.put(196649, CommandPrintPDF.class);

		// request macos permission
		typeToClassMap.put(196656, MacOSPermissionsRequest.class);

		// ClipGetState
		typeToClassMap.put(262162, ClipGetState.class);

		// ClipPutState
		typeToClassMap.put(262163, ClipPutState.class);
		// A second clipboard code also decodes into ClipPutState, so 262163 and 262164 produce
		// objects of the same class.
		typeToClassMap.put(262164, ClipPutState.class);

		// SessionChatMessage
		typeToClassMap.put(327681, SessionChatMessage.class);

		// 458792 is already registered earlier with FTPNotifyFinished, and this put replaces it
		// with the same class, so the entry is unchanged. If either line is edited, both must
		// match, or this later one takes effect.
		typeToClassMap.put(458792, FTPNotifyFinished.class);
		typeToClassMap.put(458802, FTPError.class);

		// Both 524288 and 524289 build an AsyncCommand. The constructed type is the same for
		// either code, so any difference between them has to come from the data the object loads
		// afterwards.
		typeToClassMap.put(524288, AsyncCommand.class);
		typeToClassMap.put(524289, AsyncCommand.class);


		// From here on most codes are negative ints. They are ordinary keys and are matched
		// exactly, with no special handling in the lookup.
		typeToClassMap.put(-1061158764, CommandEcho.class);

		//SoundDataRequest
		typeToClassMap.put(655361, SoundDataRequest.class);

		//TerminalCommand
		typeToClassMap.put(655362, TerminalCommand.class);

		//TerminalOutput
		typeToClassMap.put(655363, TerminalOutput.class);

		//TerminalWinSize
		typeToClassMap.put(655364, TerminalWinSize.class);

		// Codes in this negative run are not contiguous. A skipped value simply has no entry, so a
		// message carrying it makes instantiateType log a warning and return null.
		typeToClassMap.put(-1061158911, CommandSysinfoRequest.class);

		typeToClassMap.put(-1061158910, CommandConsoleRequest.class);

		// StatsResponse comes from the input-server package but sits among the command codes. Its
		// position in this list has no effect; only the key matters for lookup.
		typeToClassMap.put(-1061158908, StatsResponse.class);

		typeToClassMap.put(-1061158906, CommandSendStats.class);

		typeToClassMap.put(-1061158905, CommandStopSendStats.class);

		typeToClassMap.put(-1061158904, CommandTerminateProcess.class);

		typeToClassMap.put(-1061158903, CommandTerminateMulti.class);

		typeToClassMap.put(-1061158894, CommandGetOSRequest.class);

		typeToClassMap.put(-1061158893, CommandServices.class);

		typeToClassMap.put(-1061158892, CommandWMICConsole.class);

		typeToClassMap.put(-1061158891, CommandGetDebugInfo.class);

		typeToClassMap.put(-1061158889, CommandSwitchBackground.class);

		typeToClassMap.put(-1061158888, CommandSwitchAero.class);

		typeToClassMap.put(-1061158887, CommandSwitchGraphicsDriver.class);

		typeToClassMap.put(-1061158880, CommandLegacyCapture.class);

		typeToClassMap.put(-1061158879, CommandRebootRequest.class);

		typeToClassMap.put(-1061158878, CommandGetMachineInfo.class);

		typeToClassMap.put(-1061158876, CommandDoCAD.class);

		typeToClassMap.put(-1061158875, CommandGetConnectionDiagnosis.class);

		// Session stats for graphs
		typeToClassMap.put(-1061158874, CommandGetSessionStats.class);

		// Blank Screen feature
		typeToClassMap.put(-1061158873, CommandBlankScreen.class);
		typeToClassMap.put(-1061158872, CommandBlockControl.class);
		typeToClassMap.put(-1061158871, CommandSetAvatar.class);

		typeToClassMap.put(-1061158864, CommandDoPermissionsRequest.class);

		// This code maps to TypedSerialisableMessage itself rather than to a command subclass, so
		// instantiateType constructs that class directly. Like every value here, it needs a
		// no-argument constructor accessible from this class, or the lookup logs and returns null.
		typeToClassMap.put(-1061158862, TypedSerialisableMessage.class);
		typeToClassMap.put(-1061158861, CommandUseHighPriority.class);

		typeToClassMap.put(-1061158860, CommandUDPReestablishRequest.class);
		typeToClassMap.put(-1061158859, CommandSwitchVNC.class);
		typeToClassMap.put(-1061158858, CommandLoginVNC.class);
		typeToClassMap.put(-1061158857, CommandDisconnectVNC.class);
		// CursorInfo comes from the native mouse utilities rather than the request packages. It
		// can be stored here only because it is a subtype of AbstractTypedSerialisableMessage.
		typeToClassMap.put(-1061158856, CursorInfo.class);       // when the cursor changes image
		typeToClassMap.put(-1061158855, CommandCursorLocationChange.class);

		typeToClassMap.put(-1061158848, CommandRegGetChildren.class);
		typeToClassMap.put(-1061158847, CommandRegDeleteKey.class);
		typeToClassMap.put(-1061158846, CommandRegCreateKey.class);
		typeToClassMap.put(-1061158845, CommandRegDeleteValue.class);
		typeToClassMap.put(-1061158844, CommandRegSetValue.class);

		typeToClassMap.put(-1061158843, CommandCaptureAudio.class);

		//switches and setting the usage of the shelp driver and compression technologies
		typeToClassMap.put(-1061158842, CommandUseCache.class);
		typeToClassMap.put(-1061158841, CommandUseRLE.class);
		typeToClassMap.put(-1061158840, CommandSetCompression.class);
		typeToClassMap.put(-1061158839, CommandSetCompressionType.class);

		//session notification sending
		typeToClassMap.put(-1061158832, CommandStatusWillLogout.class);
		typeToClassMap.put(-1061158831, CommandStatusWillSleep.class);
		typeToClassMap.put(-1061158830, CommandStatusDidActivate.class);
		typeToClassMap.put(-1061158829, CommandStatusWillDeactivate.class);
		typeToClassMap.put(-1061158828, CommandStatusDidWake.class);
		typeToClassMap.put(-1061158827, CommandStatusUserTerminate.class);
		typeToClassMap.put(-1061158826, CommandStatusScreenSharing.class);
		typeToClassMap.put(-1061158825, CommandStatusUAC.class);

		typeToClassMap.put(-1061158816, CommandAlertUser.class);
		typeToClassMap.put(-1061158815, CommandInstallCallingCard.class);
		typeToClassMap.put(-1061158814, CommandAlertScreenRecording.class);
		typeToClassMap.put(-1061158811, CommandRunToolboxItem.class);

		typeToClassMap.put(-1061158810, CommandRunToolboxItemStatus.class);

		// ask Shelp to auto request all the required permissions
		typeToClassMap.put(-1061158809, CommandCheckMacOSPermissionsRequest.class);

		// -1061158864 was registered earlier with the same class, so this repeat leaves the entry
		// unchanged. If the two lines ever differ, this later one is the one that counts.
		typeToClassMap.put(-1061158864, CommandDoPermissionsRequest.class);

		typeToClassMap.put(-1061158800, CommandMonitorOff.class);

		typeToClassMap.put(-1061158799, CommandChatIsTyping.class);

		typeToClassMap.put(-1061158798, CommandNonUdpReestablish.class);

		typeToClassMap.put(-1061158794, CommandGetServerURLRequest.class);

		typeToClassMap.put(-1061158793, CommandFailover.class);

		typeToClassMap.put(-1061158791, CommandRttEchoAsync.class);

		typeToClassMap.put(-1061158784, CommandLockDesktop.class);
		typeToClassMap.put(-1061158783, CommandBandwidthLimit.class);
		typeToClassMap.put(-1061158782, CommandTCPDirectReestablishRequest.class);

		// Simulate an action for the current user, see CommandSimulation for details
		typeToClassMap.put(-1061158781, CommandSimulation.class);

		typeToClassMap.put(-1061158780, CommandShowDesktop.class);

		typeToClassMap.put(-1061158779, CommandLogoutDesktop.class);

		// This group uses positive codes outside the ranges above. Like all others they are looked
		// up by exact value, with no range or mask logic.
		typeToClassMap.put(202113158, CommandTerminateSession.class);

		// 202113159 and 196656 both decode into MacOSPermissionsRequest, so the two codes produce
		// the same class.
		typeToClassMap.put(202113159, MacOSPermissionsRequest.class);

		typeToClassMap.put(202113160, CommandRequestSystemPreferences.class);

		typeToClassMap.put(202113168, CommandSetCaptureMethod.class);

		typeToClassMap.put(202113169, CommandRemotePrint.class);

		typeToClassMap.put(-1061158766, CommandManageUAC.class);

		typeToClassMap.put(-1061158765, CommandGetRequestedDetailsRequest.class);
		typeToClassMap.put(-791674880, CommandRequestScreen.class);

		// Last registration in the block. Nothing outside the static initialiser writes the map,
		// so the codes put here are the complete set instantiateType can build.
		typeToClassMap.put(-791674879, SessionInfo.class);
	}

	/**
	 * Builds the message object for a raw Message from its getType() code and has it populate
	 * itself through loadFromMessage. When the code is unknown or construction fails, it returns
	 * null without calling loadFromMessage. Exceptions thrown by loadFromMessage are not caught
	 * here and reach the caller.
	 */
	public static AbstractTypedSerialisableMessage deserialise(Message message)
	{

		AbstractTypedSerialisableMessage instantiation = instantiateType(message.getType());
		if (instantiation != null) instantiation.loadFromMessage(message);

		return instantiation;
	}

	/**
	 * JSON counterpart of the method above. The code is read from the top-level "type" member,
	 * then the new object fills itself through fromJSON, which receives the whole element with the
	 * type member still in it.
	 */
	public static AbstractTypedSerialisableMessage deserialise(JsonElement message)
	{
		// These Gson calls sit outside any try, so malformed input ends in an exception rather
		// than null. A non-object element makes getAsJsonObject throw IllegalStateException. A
		// missing "type" member makes get return null, so getAsInt throws NullPointerException. A
		// value that is not a number also throws. For example, {"type":65536} yields code 65536,
		// and instantiateType returns a new KeyRequest.
		int type = message.getAsJsonObject().get("type").getAsInt();

		AbstractTypedSerialisableMessage instantiation = instantiateType(type);
		if (instantiation != null) instantiation.fromJSON(message);

		return instantiation;
	}

	/**
	 * Plain map lookup with no lock, logging or instantiation. It returns null for an unregistered
	 * code, so callers can test whether a code is supported without triggering the warning that
	 * instantiateType prints.
	 */
	public static Class<? extends AbstractTypedSerialisableMessage> getClassForType(int type)
	{
		return typeToClassMap.get(type);
	}

	/**
	 * Creates an empty instance for a type code, or returns null. The lock covers both the map
	 * read and the reflective construction, so a slow constructor delays every other caller
	 * waiting on MAP_LOCK.
	 */
	public static AbstractTypedSerialisableMessage instantiateType(int type)
	{

		synchronized (MAP_LOCK)
		{
			try
			{
				Class<? extends AbstractTypedSerialisableMessage> typedSerialisableMessageClass = typeToClassMap.get(type);

				if (typedSerialisableMessageClass == null)
				{
					// The unknown code is printed to standard output in both decimal and
					// hexadecimal, and null is returned instead of throwing.
					System.out.println("[ServerRequestHandler] **************** [WARNING] No class exists for message type: " + type + " (" + Integer.toHexString(type) + ") (Perhaps add it to ServerRequestHandler?)");
					return null;
				}

				// getDeclaredConstructor() finds only a no-argument constructor. A class without
				// one throws NoSuchMethodException, an abstract class throws
				// InstantiationException, and a constructor not accessible from this class throws
				// IllegalAccessException; the catch below handles all three. An exception thrown
				// by the constructor itself arrives wrapped in InvocationTargetException, whose
				// getMessage may be null in the log.
				return typedSerialisableMessageClass.getDeclaredConstructor().newInstance();

			}catch (Throwable t)
			{
				// Because the catch is for Throwable, Errors raised while loading or constructing
				// the target class are logged with a stack trace here too, such as
				// ExceptionInInitializerError from its static setup. Execution then falls through
				// to return null.
				System.out.println("[ServerRequestHandler] [WARNING] Unable to instantiate class for type " + type + ": " + t.getMessage());
				t.printStackTrace();
			}
		}

		// Reached only after the catch block runs; the successful path and the unknown-code path
		// both return from inside the synchronized block.
		return null;
	}
}
