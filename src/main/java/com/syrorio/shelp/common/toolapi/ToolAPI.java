package com.syrorio.shelp.common.toolapi;

import com.syrorio.sgateway.ScriptingApiError;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;

import java.io.File;
import java.util.ArrayList;

import utils.message.typedmap.TypedMap;

/**
 * The scripting API a tool run calls into: machine queries, notifications, properties, tags and
 * file transfers, each answered by the server.
 */
public interface ToolAPI {
	TypedMap getRunConfig();

	double getCpuUsage(String entityMachine) throws ScriptingApiError;
	double getMemoryUsage(String entityMachine) throws ScriptingApiError;
	String getWanIP(String entityMachine) throws ScriptingApiError;
	double getWifiMbit(String entityMachine) throws ScriptingApiError;
	double getWifiPercent(String entityMachine) throws ScriptingApiError;
	double getRdpSessions(String entityMachine) throws ScriptingApiError;
	void wakeOnLan(String entityMachine) throws ScriptingApiError;
	boolean waitUntilOnline(String entityMachine) throws ScriptingApiError;
	long getDirHash(String entityMachine, String path) throws ScriptingApiError;

	void log(String toolName, String value) throws ScriptingApiError;
	void logServerFile(String entityMachine, String filePath, String toolName, String value) throws ScriptingApiError;
	void runTool(String entityMachine, String entityTech, String entityTool) throws ScriptingApiError;
	void rerunTool(String entityMachine, ToolBoxItem item, TypedMap map) throws ScriptingApiError;

	void sendEmail(String entityTech, String subject, String content, ArrayList<File> attachments) throws ScriptingApiError;
	void notifyAllTechs(String subject, String content) throws ScriptingApiError;
	void notifyTechs(String entityTech, String subject, String content) throws ScriptingApiError;
	void notifyMachines(String entityMachine, String subject, String content) throws ScriptingApiError;

	void setMachineProperty(String entityMachine, String previousPropertyName, String propertyName, String propertyValue) throws ScriptingApiError;
	String getMachineProperty(String entityMachine, String propertyName) throws ScriptingApiError;
	void addMachineTag(String entityMachine, String tagName) throws ScriptingApiError;
	void removeMachineTag(String entityMachine, String tagName) throws ScriptingApiError;
	void setMachineGroupProperty(String entityGroup, String propertyName, String propertyValue) throws ScriptingApiError;
	String getMachineGroupProperty(String entityGroup, String propertyName) throws ScriptingApiError;

	String getMachineName() throws ScriptingApiError;
	String getMachineFullName() throws ScriptingApiError;
	String getMachineGroup() throws ScriptingApiError;

	long pullFile(String entityMachine, String remotePath, String localPath) throws ScriptingApiError;
	long pushFile(String entityMachine, String remotePath, String localPath) throws ScriptingApiError;
	boolean isTransferFinished(long transferID) throws ScriptingApiError;
}
