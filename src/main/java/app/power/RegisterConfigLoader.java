/*
 * Loads register definitions from JSON. loadRegisterFile reads one register file into a map keyed
 * by device id, then by section name ("Control", "Search", "Setup"), then by register address, and
 * parseRegister turns each JSON entry into a RegisterInfo. loadUnitMap reads a name-to-address
 * table from an app asset. JSON and I/O errors are printed, and whatever was built so far is
 * returned.
 */
package app.power;

import android.content.Context;

import app.model.RegisterInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterConfigLoader {
	
	/**
	 * Copies each key that is present into the matching field and leaves the other fields
	 * untouched; every value is read as a string. Hex fields must start with a two-character
	 * prefix, so "0x1A" gives 26. A non-hex value throws NumberFormatException, which neither
	 * loader catches.
	 */
	public static RegisterInfo parseRegister(JSONObject object) throws  JSONException
	{
		RegisterInfo regInfo = new RegisterInfo();
		if(object.has("addr")){
			String strAddr = object.getString("addr");
			regInfo.strAddr = strAddr;
			regInfo.addr = Integer.parseInt(strAddr.substring(2),16);//移去0x前缀，且以16进示法转换
		}
		// realAddr is parsed only when its text is longer than one character, so an empty value is
		// skipped.
		if(object.has("realAddr") && object.getString("realAddr").length() > 1){
			regInfo.realAddr = Integer.parseInt(object.getString("realAddr").substring(2),16);
		}
		if(object.has("content")){
			regInfo.content = object.getString("content");
		}
		if(object.has("len")){
			regInfo.strLen = object.getString("len");
		}
		if(object.has("unit")){
			regInfo.unit = object.getString("unit");
		}
		if(object.has("express")){
			regInfo.express = object.getString("express");
		}
		if(object.has("minValue")){
			regInfo.minValue = object.getString("minValue");
		}
		if(object.has("maxValue")){
			regInfo.maxValue = object.getString("maxValue");
		}
		if(object.has("isMaxMin")){
			regInfo.isMaxMin = object.getString("isMaxMin");
		}
		if(object.has("deviceId")){
			regInfo.deviceId = Integer.parseInt(object.getString("deviceId").substring(2),16);
		}
		return regInfo;
	}
	
	public static HashMap<String, String> loadUnitMap(Context context, String unitFileName)
	{
		HashMap<String, String> unitMap = new HashMap<String, String>();
		InputStreamReader isr;
		BufferedReader input = null;
		StringBuilder builder = new StringBuilder();
		try {
			isr = new InputStreamReader(context.getAssets().open(unitFileName));		
			input = new BufferedReader(isr);
			String line;
			while((line = input.readLine()) != null)
				builder.append(line);	
			input.close();
			isr.close();
			JSONObject object = new JSONObject(builder.toString());
			JSONArray unitArray = new JSONArray();
			if(object.has("unit")){
				unitArray = object.getJSONArray("unit");
			}
			
			int unitCount = unitArray.length();
			for(int i = 0; i < unitCount; i++){
				JSONObject innerObject = unitArray.getJSONObject(i);
				// Entries missing name or addr are skipped, and a repeated name keeps the later
				// addr.
				if(innerObject.has("name") && innerObject.has("addr")){
					String strName = innerObject.getString("name");
					String strAddr = innerObject.getString("addr");
					unitMap.put(strName, strAddr);
				}
			}	
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { if (input != null) input.close(); } catch (IOException e) { }
		}
		// Never null: an unreadable asset, bad JSON or a missing "unit" array yields an empty or
		// partly filled map.
		return unitMap;
	}
	
	public static HashMap<Integer, HashMap<String, Map<Integer, RegisterInfo>>> loadRegisterFile(String registerFilePath)
	{
		InputStreamReader isr;
		BufferedReader input = null;
		HashMap<Integer, HashMap<String, Map<Integer, RegisterInfo>>> deviceMap = new HashMap<Integer, HashMap<String, Map<Integer, RegisterInfo>>>();
		HashMap<String, Map<Integer, RegisterInfo>> fileMap = new HashMap<String, Map<Integer, RegisterInfo>>();
		
		StringBuilder builder = new StringBuilder();
		try {
			File registerFile = new File(registerFilePath);
			if(registerFile.exists() == false){
				// A missing file returns null, unlike the other failures, which return the map.
				return null;
			}

            // The device id is the hex prefix of the file name before the first '_'
            String[] nameParts = registerFile.getName().split("_");
            // split returns at least one part, so a name without '_' is parsed whole as hex;
            // "1F_regs.json" maps to device 31. The entry goes in before the file is read, so a
            // later JSON or I/O error still returns this id with an empty or partial section map.
            if(nameParts.length > 0)
            {
                deviceMap.put(Integer.parseInt(nameParts[0], 16), fileMap);
            }

			FileInputStream fis = new FileInputStream(registerFile);
			isr = new InputStreamReader(fis);		
			input = new BufferedReader(isr);
			String line;
			while((line = input.readLine()) != null)
				builder.append(line);	
			input.close();
			isr.close();
			JSONObject object = new JSONObject(builder.toString());
			JSONArray searchArray  = new JSONArray();
            JSONArray controlArray = new JSONArray();
            JSONArray setupArray   = new JSONArray();
            if(object.has("Control")){
                controlArray = object.getJSONArray("Control");
            }
			if(object.has("Search")){
				searchArray = object.getJSONArray("Search");
            }
            if(object.has("Setup")){
                setupArray = object.getJSONArray("Setup");
            }

			int controlCount = controlArray.length();
			int searchCount = searchArray.length();
            int setupCount = setupArray.length();

            Map<Integer,RegisterInfo> controlRegMap = new HashMap<Integer, RegisterInfo>();
            Map<Integer,RegisterInfo> setupRegMap   = new HashMap<Integer, RegisterInfo>();
			Map<Integer,RegisterInfo> searchRegMap  = new HashMap<Integer, RegisterInfo>();
            for(int i = 0; i < controlCount; i++){
                RegisterInfo regInfo = parseRegister(controlArray.getJSONObject(i));
                controlRegMap.put(regInfo.addr, regInfo);
            }
            // Control is stored before the other loops run, so a failure while parsing Search or
            // Setup leaves only Control in the section map.
            fileMap.put("Control", controlRegMap);

			for(int i = 0; i < searchCount; i++){
				RegisterInfo regInfo = parseRegister(searchArray.getJSONObject(i));
				searchRegMap.put(regInfo.addr, regInfo);
			}
            // Every Setup register is also added to the Search map. This loop runs after the
            // Search loop, so a Setup entry replaces a Search entry at the same address. Within
            // any section, a repeated address keeps the later entry.
            for(int i = 0; i < setupCount; i++){
                RegisterInfo regInfo = parseRegister(setupArray.getJSONObject(i));
                setupRegMap.put(regInfo.addr, regInfo);
                searchRegMap.put(regInfo.addr, regInfo);
            }



			fileMap.put("Search", searchRegMap);
			fileMap.put("Setup",  setupRegMap);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { if (input != null) input.close(); } catch (IOException e) { }
		}
		return deviceMap;
	}
}
