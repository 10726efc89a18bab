/*
 * Extends Settings with OrderlyQ queue options, each held as an int constant, a double or a string
 * with a field default. setXMLSettings fills them from attributes of one XML element and an
 * optional TextMessage child, and returns false if the element is rejected or parsing throws.
 * Constants go from text to int through parse, which ignores case and accepts aliases, and back
 * through constToStr, which indexes the names array. toString prints the options, adding a size or
 * time only when a strategy is SIZE or WAIT. The text send mode is derived from textDelay rather
 * than read from its own field.
 */
package com.evdelix.orderlycalls.examples;

import com.evdelix.orderlycalls.base.Settings;

import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Provides access to attributes specific to the OrderlyQ Service.
 */ 
public class OrderlyQExampleSettings extends Settings {

	static Logger log = Logger.getLogger(
		"com.evdelix.orderlycalls.examples.OrderlyQExampleSettings");
	
	/* Generic Constants */
	
	public static final int INVALID = -1;
	/**
	 * Values 0 to 12 double as indexes into names, while INVALID at -1 falls outside it.
	 */
	public static final int FIXED = 0;
	public static final int AGENT_DEPENDENT = 1;
	public static final int ALL = 2;
	public static final int SIZE = 3;
	public static final int WAIT = 4;
	public static final int NONE = 5;
	public static final int ENTRY = 6;
	public static final int MOBILES = 7;
	public static final int IMMEDIATE = 8;
	public static final int DELAY = 9;
	public static final int BUSY = 10;
	public static final int UP = 11;
	public static final int DOWN = 12;
	
	/**
	 * Entry i must be the name of constant i; a new constant needs a matching entry here in the
	 * same position and a case in parse.
	 */
	private static final String[] names = {
		"FIXED",
		"AGENT_DEPENDENT",
		"ALL",
		"SIZE",
		"WAIT",
		"NONE",
		"ENTRY",
		"MOBILES",
		"IMMEDIATE",
		"DELAY",
		"BUSY",
		"UP",
		"DOWN"
	};
	
	/* OrderlyQ settings and their defaults */
	
	private int rateStrategy = FIXED;
	/**
	 * These defaults survive setXMLSettings only for numeric options whose attribute fails to
	 * parse, and for textMessage when no TextMessage child exists.
	 */
	private double rate = 4.2;
	private int activate = BUSY;
	private int activateSize = 2;
	private double activateWait = 1.5;
	private int hangup = NONE;
	private int hangupSize = 2;
	private double hangupWait = 1.5;
	private String music = "default";
	private int extraPrompt = ENTRY;
	private int extraOffer = NONE;
	private int extraSize = 2;
	private double extraWait = 1.5;
	private String mobilePattern = "";
	private int textAvailable = ALL;
	private int textPrompt = ENTRY;
	private int textOffer = NONE;
	private int textSize = 2;
	private double textWait = 1.5;
	private int textSend = IMMEDIATE;
	private double textDelay = 0.0;
	private double persistNoCall = 720.0;
	private double persistAfterCall = 0.0;
	private String textMessage = "";
	private int rounding = UP;
	
	public int getRounding() {
		return rounding;
	}
	public void setRounding(int rounding) {
		this.rounding = rounding;
	}
	
	public String getTextMessage() {return textMessage;}
	public void setTextMessage(String textMessage) {
		this.textMessage = textMessage;
	}
	
	public double getPersistAfterCall() {
		return persistAfterCall;
	}
	public void setPersistAfterCall(double persistAfterCall) {
		this.persistAfterCall = persistAfterCall;
	}
	
	public double getPersistNoCall() {return persistNoCall;}
	public void setPersistNoCall(double persistNoCall) {
		this.persistNoCall = persistNoCall;
	}
	
	public int getActivate() {return activate;}
	public void setActivate(int activate) {this.activate = activate;}
	
	public int getActivateSize() {return activateSize;}
	public void setActivateSize(int activateSize) {
		this.activateSize = activateSize;
	}
	
	public double getActivateWait() {return activateWait;}
	public void setActivateWait(double activateWait) {
		this.activateWait = activateWait;
	}
	
	public int getExtraOffer() {return extraOffer;}
	public void setExtraOffer(int extraOffer) {this.extraOffer = extraOffer;}
	
	public int getExtraSize() {return extraSize;}
	public void setExtraSize(int extraSize) {this.extraSize = extraSize;}
	
	public double getExtraWait() {return extraWait;}
	public void setExtraWait(double extraWait) {this.extraWait = extraWait;}
	
	public int getExtraPrompt() {return extraPrompt;}
	public void setExtraPrompt(int extraPrompt) {
		this.extraPrompt = extraPrompt;
	}
	
	public int getHangUp() {return hangup;}
	public void setHangUp(int hangup) {this.hangup = hangup;}
	
	public int getHangUpSize() {return hangupSize;}
	public void setHangUpSize(int hangupSize) {
		this.hangupSize = hangupSize;
	}
	
	public double getHangUpWait() {return hangupWait;}
	public void setHangUpWait(double hangupWait) {
		this.hangupWait = hangupWait;
	}
	
	public String getMobilePattern() {return mobilePattern;}
	public void setMobilePattern(String mobilePattern) {
		this.mobilePattern = mobilePattern;
	}

	public String getMusic() {return music;}
	public void setMusic(String music) {this.music = music;}
	
	public double getRate() {return rate;}
	public void setRate(double rate) {this.rate = rate;}

	public int getRateStrategy() {return rateStrategy;}	
	public void setRateStrategy(int rateStrategyConst) {
		this.rateStrategy = rateStrategyConst;
	}
	
	public int getTextAvailable() {return textAvailable;}
	public void setTextAvailable(int textAvailableConst) {
		textAvailable = textAvailableConst;
	}
	
	public double getTextDelay() {return textDelay;}
	public void setTextDelay(double textDelay) {
		this.textDelay = textDelay;}
	
	public int getTextOffer() {return textOffer;}
	public void setTextOffer(int textOffer) {this.textOffer = textOffer;}
	
	public int getTextSize() {return textSize;}
	public void setTextSize(int textSize) {this.textSize = textSize;}
	
	public double getTextWait() {return textWait;}
	public void setTextWait(double textWait) {this.textWait = textWait;}
	
	public int getTextPrompt() {return textPrompt;}
	public void setTextPrompt(int textPrompt) {
		this.textPrompt = textPrompt;
	}
	
	public int getTextSend() {
		// Any positive delay reports DELAY; 0.0 or a negative value reports IMMEDIATE.
		if(textDelay>0) return DELAY;
		return IMMEDIATE;
	}
	public void setTextSend(int textSend) {
		// Only IMMEDIATE has an effect, zeroing the delay; DELAY or any other value leaves
		// textDelay unchanged.
		if(textSend==IMMEDIATE) textDelay = 0.0;
	}
	
	/** 
	 * Given a constant name (reflecting our constants) this method will
	 * return the corresponding integer id, or INVALID.
	 */
	public static int parse(String str) {
		if(str==null) return INVALID;
		// Upper-casing makes matching case-insensitive, so "wait" gives WAIT.
		str = str.toUpperCase();
		
		if(str.equals("ALL")) return ALL;
		if(str.equals("BUSY")) return BUSY;
		if(str.equals("DELAY")) return DELAY;
		if(str.equals("ENTRY")) return ENTRY;
		if(str.equals("FIXED")) return FIXED;
		if(str.equals("IMMEDIATE")) return IMMEDIATE;
		if(str.equals("MOBILES")) return MOBILES;
		if(str.equals("NONE")) return NONE;
		if(str.equals("SIZE")) return SIZE;
		if(str.equals("WAIT")) return WAIT;
		if(str.equals("UP")) return UP;
		if(str.equals("DOWN")) return DOWN;
		
		// Three spellings give AGENT_DEPENDENT, so "agent" parses to 1.
		if(str.equals("AGENT_DEPENDENT")) return AGENT_DEPENDENT;
		if(str.equals("AGENTDEPENDENT")) return AGENT_DEPENDENT;
		if(str.equals("AGENT")) return AGENT_DEPENDENT;
		
		// An empty string, which the DOM getAttribute returns for a missing attribute, lands here
		// as -1.
		return INVALID;
	}
	
	public static String constToStr(int val) {
		// Guards the array index, so -1 or 13 prints "INVALID".
		if(val<0 || val>=names.length) return "INVALID";
		return names[val];
	}
	
	/**
	 * Parses the attributes from XML and sets them for retrieval by
	 * the calling application.
	 */
	public boolean setXMLSettings(Element xmlSettings) {
		// The base class reads its own part first; its result does not affect the value returned
		// here.
		super.setXMLSettings(xmlSettings);
		boolean success = false;
		try {
			/* OrderlyQ-specific atributes */
			setRateStrategy(parse(xmlSettings.getAttribute("rateStrategy")));
			// A missing attribute gives an empty string, and Double.parseDouble fails on it as on
			// "abc"; the exception is logged and the current value is kept.
			try {setRate(Double.parseDouble(
				xmlSettings.getAttribute("rate")));}
			catch(Exception e) {
				log.info("Rate not found: " + e.getMessage());
			}
			// Enumerated options are set unconditionally, so an absent or unknown attribute stores
			// INVALID and replaces the default.
			setActivate(parse(xmlSettings.getAttribute("activate")));
			try {setActivateSize(Integer.parseInt(
				xmlSettings.getAttribute("activateSize")));}
			catch(Exception e) {
				log.info("Activate Size not found: " + e.getMessage());
			}
			try {setActivateWait(Double.parseDouble(
				xmlSettings.getAttribute("activateWait")));}
			catch(Exception e) {
				log.info("Activate Wait not found: " + e.getMessage());
			}
			// Rounding is parsed the same way, so without the attribute it becomes INVALID rather
			// than UP.
			setRounding(parse(xmlSettings.getAttribute("rounding")));
			setHangUp(parse(xmlSettings.getAttribute("hangup")));
			try {setHangUpSize(Integer.parseInt(
				xmlSettings.getAttribute("hangupSize")));}
			catch(Exception e) {
				log.info("HangUp Size not found: " + e.getMessage());
			}
			try {setHangUpWait(Double.parseDouble(
				xmlSettings.getAttribute("hangupWait")));}
			catch(Exception e) {
				log.info("HangUp Wait not found: " + e.getMessage());
			}
			// Strings are stored as read, so a missing music attribute replaces "default" with an
			// empty string.
			setMusic(xmlSettings.getAttribute("music"));
			setExtraPrompt(parse(xmlSettings.getAttribute("extraPrompt")));
			setExtraOffer(parse(xmlSettings.getAttribute("extraOffer")));
			try {setExtraSize(Integer.parseInt(
				xmlSettings.getAttribute("extraSize")));}
			catch(Exception e) {
				log.info("Extra Offer Size not found: " + e.getMessage());
			}
			try {setExtraWait(Double.parseDouble(
				xmlSettings.getAttribute("extraWait")));}
			catch(Exception e) {
				log.info("Extra Offer Wait not found: " + e.getMessage());
			}
			setMobilePattern(xmlSettings.getAttribute("mobilePattern"));
			setTextAvailable(parse(xmlSettings.getAttribute("textAvailable")));
			setTextPrompt(parse(xmlSettings.getAttribute("textPrompt")));
			setTextOffer(parse(xmlSettings.getAttribute("textOffer")));
			try {setTextSize(Integer.parseInt(
				xmlSettings.getAttribute("textSize")));}
			catch(Exception e) {
				log.info("Text Offer Size not found: " + e.getMessage());
			}
			try {setTextWait(Double.parseDouble(
				xmlSettings.getAttribute("textWait")));}
			catch(Exception e) {
				log.info("Text Offer Wait not found: " + e.getMessage());
			}
			// The delay is read before the send mode so that textSend="IMMEDIATE" can then zero
			// it; a delay of 2.0 with IMMEDIATE ends as 0.0.
			try {setTextDelay(Double.parseDouble(
				xmlSettings.getAttribute("textDelay")));}
			catch(Exception e) {
				log.info("Text Delay not found: " + e.getMessage());
			}
			setTextSend(parse(xmlSettings.getAttribute("textSend")));
			try {setPersistNoCall(Double.parseDouble(
				xmlSettings.getAttribute("persistNoCall")));}
			catch(Exception e) {
				log.info("Persist No Call not found: " + e.getMessage());
			}
			try {setPersistAfterCall(Double.parseDouble(
				xmlSettings.getAttribute("persistAfterCall")));}
			catch(Exception e) {
				log.info("Persist After Call not found: " + e.getMessage());
			}
			
			// getElementsByTagName also matches TextMessage elements nested deeper than direct
			// children.
			NodeList textsList = xmlSettings.getElementsByTagName(
				"TextMessage");
			// Rejection happens after every attribute has already been applied, so a false result
			// still leaves those values set.
			if(textsList.getLength()>1) {
				log.severe("OrderlyQ may have at most one TextMessage child.");
				return false;
			}
			// Without a TextMessage the message keeps its earlier value.
			if(textsList.getLength()==0) return true;
			// Exactly one match exists here, so item 0 is that element.
			Element textElement = (Element)textsList.item(0);
			
			// Only the first child node is checked. A leading comment or element causes rejection,
			// while CDATA passes because CDATASection is a Text. An empty one gives an empty message.
			Node child = textElement.getFirstChild();
			if(child == null) {
				setTextMessage("");
				return true;
			}
			// The node's class and whether it is an Element are logged to help diagnose a
			// rejection below.
			log.info("Child is " + child.getClass().getName());
			log.info("Test: " + (child instanceof Element));
			if(!(child instanceof Text)) {
				log.severe("TextMessage elements may only contain text");
				return false;
			}
			Text text = (Text)child;
			// Only the first node's data is kept, so text split across several child nodes is
			// truncated to its first part.
			setTextMessage(text.getData());
			
			

			return true;
		}
		catch(Exception e) {
			log.warning("Error while parsing OrderlQ Settings: " +
				e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Print all attributes for this Settings instance (for debug)
	 */
	public String toString() {
		// Starts from the base class's text so shared settings appear ahead of the OrderlyQ ones.
		StringBuffer sb = new StringBuffer("OrderlyQExample " +
		super.toString());
		sb.append(", rateStrategy: ");
		sb.append(constToStr(getRateStrategy()));
		sb.append(", rate: ");
		sb.append(getRate());
		sb.append(", activate: ");
		int i = getActivate();
		sb.append(constToStr(i));
		// The detail follows its strategy: SIZE adds the count and WAIT adds the time, while other
		// values add nothing.
		if(i==SIZE) {
			sb.append(" size: ");
			sb.append(getActivateSize());
		} else if(i==WAIT) {
			sb.append(" time: ");
			sb.append(getActivateWait());
		}
		sb.append(", hangup: ");
		i = getHangUp();
		sb.append(constToStr(i));
		if(i==SIZE) {
			sb.append(" people: ");
			sb.append(getHangUpSize());
		} else if(i==WAIT) {
			sb.append(" time: ");
			sb.append(getHangUpWait());
		}
		sb.append(", rounding: ");
		i = getRounding();
		sb.append(constToStr(i));

		sb.append(", music: ");
		sb.append(getMusic());
		sb.append(", extra number prompt: ");
		sb.append(constToStr(getExtraPrompt()));
		sb.append(", extra number offer: ");
		i = getExtraOffer();
		sb.append(constToStr(i));
		if(i==SIZE) {
			sb.append(" people: ");
			sb.append(getExtraSize());
		} else if(i==WAIT) {
			sb.append(" time: ");
			sb.append(getExtraWait());
		}
		sb.append(", mobiles match: ");
		sb.append(getMobilePattern());
		sb.append(", texts for: ");
		sb.append(constToStr(getTextAvailable()));
		sb.append(", text prompt: ");
		sb.append(constToStr(getTextPrompt()));
		sb.append(", text offer: ");
		i = getTextOffer();
		sb.append(constToStr(i));
		if(i==SIZE) {
			sb.append(" people: ");
			sb.append(getTextSize());
		} else if(i==WAIT) {
			sb.append(" time: ");
			sb.append(getTextWait());
		}
		// The send mode, persistence times and text message are not included in this output.
		sb.append(", text delay: ");
		sb.append(getTextDelay());
		
		
		return sb.toString();
	}
}
