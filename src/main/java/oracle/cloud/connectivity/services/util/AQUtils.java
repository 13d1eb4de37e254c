/*
 * Supplies fixed names for command, runtime and activation queues and their queue tables, plus
 * helpers used by queue code. Response queue names are built by appending an underscore and the
 * response marker to a request name. Short namespace keys are derived from a namespace's hash code
 * and its last characters, and are memoized in a static concurrent map shared by all callers.
 */
package oracle.cloud.connectivity.services.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AQUtils {
	/**
	 * Maps each namespace to its short key. Entries are added only by getShortNamespace and never
	 * removed, so the map grows with the number of distinct namespaces seen.
	 */
	private static Map<String,String> shortNamespaceMap = new ConcurrentHashMap<String,String>();
	static final String RESPONSE = "R";
	public static final String CPI_CMD_Q_NAME              = "CPI_Q";
	public static final String CPI_SAAS_CMD_Q_NAME         = "CPI_S_Q";
	public static final String CPI_SAAS_CMD_RES_Q_NAME     = CPI_SAAS_CMD_Q_NAME + '_' + RESPONSE;
	public static final String CPI_C2G_RUNTIME_Q           = "CPIC2G_RQ";
	public static final String CPI_C2G_RUNTIME_Q_RES       = "CPIC2GRRQ";
	public static final String CPI_ACTIVATION_Q_NAME       = "CPI_AC_Q";
	public static final String CPI_ACTIVATION_Q_NAME_RES   = "CPI_AC_RQ";
	public static final String CPI_RUNTIME_Q_NAME          = "CPI_R_Q";

	public static final String CPI_G2C_RUNTIME_Q           = "CPIG2C_RQ";
	public static final String CPI_G2C_RUNTIME_Q_RES       = "CPIG2CRRQ";


	public static final String CPI_CMD_Q_TBL              ="CPI_Q_T";
	public static final String CPI_CMD_Q_TBL_RES          ="CPI_Q_TR";
	public static final String CPI_CMD_C2G_TBL            ="CPI_CG_T";
	public static final String CPI_CMD_C2G_TBL_RES        ="CPI_CG_TR";
	public static final String CPI_CMD_G2C_TBL            ="CPI_GC_T";
	public static final String CPI_CMD_G2C_TBL_RES        ="CPI_GC_TR";
	public static String getSaasCommandRequestQueueName(){
		return CPI_SAAS_CMD_Q_NAME;
	}

	public static String getCommandRequestQueueName(){
		return CPI_CMD_Q_NAME;
	}

	public static String getSaasCommandResponseQueueName(){
		// Built at call time from the request name, giving "CPI_S_Q_R", the same value as
		// CPI_SAAS_CMD_RES_Q_NAME.
		return getSaasCommandRequestQueueName() + '_' + RESPONSE;
	}

	public static String getCommandResponseQueueName(){
		return getCommandRequestQueueName() + '_' + RESPONSE;
	}

	public static String byteBufferToHexString(byte[] buffer) {
		if (buffer == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int offset;
		for (offset = 0; offset < buffer.length; offset++) {
			// Masking with 0xff turns the signed byte into 0..255, so byte -1 gives "ff". A single
			// digit, such as "a" for 10, is padded to "0a", so each byte takes exactly two
			// characters.
			String hexrep = Integer.toHexString(buffer[offset] & 0xff);
			if (hexrep.length() == 1) {
				hexrep = "0" + hexrep;
			}
			sb.append(hexrep);
		}
		return sb.toString();
	}

	/**
	 * A null namespace fails at this lookup, because ConcurrentHashMap rejects null keys. Two
	 * threads may both compute a missing entry, which does no harm because the derivation is
	 * deterministic.
	 */
	public static String getShortNamespace(String namespace) {
		if(shortNamespaceMap.containsKey(namespace)) //Map will cache the NS
			return shortNamespaceMap.get(namespace);
		int hashcode = namespace.hashCode();
		String hashString = "" + hashcode;
		// A minus sign becomes a leading 1, so hash -123 turns into "1123". The lowest value,
		// "-2147483648", becomes "12147483648", which is already 11 digits long.
		if(hashString.startsWith("-")) {
			hashString = hashString.replace("-", "1");
		}
		// Zero-pads to 11 digits, so "1123" becomes "00000001123". Any string shorter than 11
		// characters at this point fits in an int, so the hash part always ends up exactly 11
		// digits.
		if(hashString.length()<11) {
			int i = Integer.parseInt(hashString);
			hashString = String.format("%011d", i);
		}

		String lastThreeChars = null;
		if(namespace.length() < 3) {
			lastThreeChars = namespace;
		} else
			lastThreeChars = namespace.substring(namespace.length()-3,namespace.length());

		// A namespace shorter than three characters is used whole. When the first kept character
		// is not a letter, it is swapped for the first letter anywhere in the namespace, or for
		// 'A' if there is none. For example, "x123" keeps "123" and then becomes "x23".
		boolean characterCheck = Character.isLetter(lastThreeChars.charAt(0));
		if(!characterCheck) {
			char replacementChar = 0;
			for(int i=0;i<namespace.length();i++) {
				if(Character.isLetter(namespace.charAt(i))) {
					replacementChar = namespace.charAt(i);
					break;
				}
			}
			if(replacementChar == 0)
				replacementChar = 'A';
			lastThreeChars = replacementChar+lastThreeChars.substring(1);
		}
		String shortNameSpace = lastThreeChars+hashString;
		shortNamespaceMap.put(namespace,shortNameSpace);
		return shortNameSpace;
	}

	public static void printToSysOut(String stringToPrint) {
		boolean switchFlagToPrint = false; // Use this swtich flag when you need to print messages to System.out inside AQ Code.
		if(switchFlagToPrint) {
			// print the time, thread id and string that was passed
			System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
					+" ; Thread "+ Thread.currentThread().getId()+" ; "+stringToPrint);
		}
	}

}
