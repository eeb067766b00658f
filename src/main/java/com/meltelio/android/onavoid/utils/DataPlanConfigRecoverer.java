/*
 * Reads another app's shared preferences XML at a fixed path to rebuild a monthly preset-cap data
 * plan and its cycle start day. The constructor runs the recovery once. Callers then check
 * isSuccessful before using getDataPlan and getCycleStart. A missing file, a parse error or a
 * missing value leaves the fields at their null and -1 defaults, and errors are logged rather than
 * thrown.
 */
package com.meltelio.android.onavoid.utils;

import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.dataplan.DataPlan;
import com.meltelio.android.onavoid.dataplan.PresetCapDataPlan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataPlanConfigRecoverer {

	public static final String CONFIG_FILE_PATH = "/data/data/net.example.android.g3watchdog/shared_prefs/SETTINGS.xml"; 
	
	private DataPlan dataPlan      = null;
	/**
	 * -1 means no cycle start was recovered; isSuccessful tests it together with dataPlan.
	 */
	private int      cycleStart    = -1;
	
	public DataPlanConfigRecoverer() {
		super();
		
		recoverPreconfiguredDataPlan();
	}
	
	// Try to read 3GWatchdog config.
	public void recoverPreconfiguredDataPlan() {

		// An absent or unreadable file only logs a warning, and the fields keep their defaults.
		if (!is3GConfigAvailable()) {
			Logger.w("isConfigAvailable()=false");
		}
		else {
			try {
				recoverDataPlanFrom3GWSettings();
			} catch (Exception e) {
				ExceptionLogger.logException(e);
			}
		}
	}
	
	private static boolean is3GConfigAvailable() {
		return new File(CONFIG_FILE_PATH).exists() && new File(CONFIG_FILE_PATH).canRead();
	}
	
	private void recoverDataPlanFrom3GWSettings() {
		FileInputStream  in;
		in         = null;
		// MONTHLY is the default, so a file with no quotaPeriodType entry still counts as monthly.
		DataPlan.LimitType type = DataPlan.LimitType.MONTHLY;
		int        cycleStart = -1;
		long capInBytes = -1;
		
		try {
		    in = new FileInputStream(CONFIG_FILE_PATH);
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // A shared preferences file needs no DTD or external entities
		    try {
		    	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    } catch (ParserConfigurationException e) {
		    	// If the parser rejects the doctype feature, entity reference expansion is turned
		    	// off instead.
		    	dbf.setExpandEntityReferences(false);
		    }
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document doc = db.parse(in);
		    
		    // Get "quota" value.
		    NodeList nodeList = doc.getElementsByTagName("long");
		    // Scans every long element, and a later quota entry overwrites an earlier one. If an
		    // element lacks a name or value attribute, getNamedItem returns null. The resulting
		    // NullPointerException aborts the whole parse into the catch below.
		    for (int i = 0; i < nodeList.getLength(); i++) {
		    	
		    	Node currentNode = nodeList.item(i);
			    NamedNodeMap attrs = currentNode.getAttributes();
			    
			    String itemName  = attrs.getNamedItem("name").getNodeValue();
			    String itemValue = attrs.getNamedItem("value").getNodeValue();
			    
			    if (itemName.equals("quota")) {
					capInBytes = Long.parseLong(itemValue);
					Logger.w("cap=" + capInBytes);
				}
		    }
		    
		    // Get "quotaPeriodMonthStartDay" and "quotaPeriodType" value.
		    nodeList = doc.getElementsByTagName("int");
		    for (int i = 0; i < nodeList.getLength(); i++) {
		    	
		    	Node currentNode = nodeList.item(i);
			    NamedNodeMap attrs = currentNode.getAttributes();
			    
			    String itemName  = attrs.getNamedItem("name").getNodeValue();
			    String itemValue = attrs.getNamedItem("value").getNodeValue();
			    
			    if (itemName.equals("quotaPeriodMonthStartDay")) {
					cycleStart = Integer.parseInt(itemValue);
					Logger.w("cycleStart=" + cycleStart);
				}
			    else if (itemName.equals("quotaPeriodType")) {
					// The stored integer is used as an ordinal into LimitType. An out-of-range
					// value throws, is caught below, and leaves nothing recovered.
					type = DataPlan.LimitType.values()[Integer.parseInt(itemValue)];
					Logger.w("limitType=" + type);
				}
		    }
		    
		    // All three values must be found, and the type must be monthly. For example, a quota
		    // with start day 5 and type MONTHLY yields a plan, but a missing start day yields
		    // none.
		    if (capInBytes != -1 && type == DataPlan.LimitType.MONTHLY && cycleStart != -1) {
		    	dataPlan = new PresetCapDataPlan("Recovered preset data plan", type, capInBytes, -1d, "XXX");
		    	// The local cycleStart is copied to the field only here, so dataPlan and
		    	// cycleStart are set together or not at all.
		    	this.cycleStart = cycleStart;
		    	
		    	Logger.w("dataPlan=" + dataPlan.serialize());
		    	Logger.w("cycleStart=" + cycleStart);
		    }
		    
		} catch (Exception e) {
		    Logger.e(e);
		}
		finally {
			// The stream is closed whether parsing succeeded or not, and a failure to close is
			// ignored.
			if (in != null) {
				try { in.close(); } catch (IOException e1) {}
			}
		}    
	}

	public boolean isSuccessful() {
		// True only when the recovery built a plan and also stored a cycle start.
		return (dataPlan != null && cycleStart != -1);
	}
	
	public DataPlan getDataPlan() {
		return dataPlan;
	}

	public int getCycleStart() {
		return cycleStart;
	}
}
