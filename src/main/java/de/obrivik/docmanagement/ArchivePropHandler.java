/*
 * Creates and reads a properties file holding an archive URL, a user name and a DES-encrypted
 * password. The command-line entry point encrypts the password, stores it as "sx_des" plus
 * "#"-separated byte values, and writes the file. getUrlVorlage later joins the stored values into
 * one pipe-separated string.
 */
package de.obrivik.docmanagement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Erzeugen einer Property-Datei mit verschlüsseltem Passwort für DocMan MBSArchive
 *
 */
public class ArchivePropHandler {
	/**
	 * Only the constructor creates this shared cipher, so an instance must exist before encrypting
	 * or decrypting; each call re-runs init to set its mode.
	 */
	private static Cipher desCipher;
	private static final byte[] KEY_DATA = { 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final SecretKeySpec KEY = new SecretKeySpec(KEY_DATA, "DES");
	public ArchivePropHandler() {
		super();
		try {
			if(desCipher==null)
				desCipher = Cipher.getInstance("DES");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String [] args) {
	    // Exactly three arguments are needed; any other count prints the usage line and exits with
	    // status -1.
	    if(args.length!=3) {
	    	System.out.println("Usage: URL username password");
	    	System.exit(-1);
	    }
	    else {
	    	ArchivePropHandler ph=new ArchivePropHandler();
	    	ph.createPropFile(args);
	    }
	 }
	public String getUrlVorlage(String propfile) throws IOException {
		if(!new File(propfile).exists())
			throw new IOException("Properties Datei "+propfile+" nicht gefunden");
		String urlVorlage="";
		Properties props=new Properties();
		FileInputStream is=new FileInputStream(propfile);
		props.load(is);
		is.close();
		// Gives URL|username|password with the password still prefixed and encrypted; a missing
		// URL or username appears as the text null.
		urlVorlage=props.getProperty("URL")+"|"+props.getProperty("username")+"|";
		String passwd=props.getProperty("password");
		// A missing password, or one without the prefix, raises IOException.
		if(passwd!=null && passwd.startsWith("sx_des")) 
				urlVorlage +=passwd;
		else
			throw new IOException("Passwort nicht gefunden oder nicht verschluesselt");
		return urlVorlage;
	}
	private void createPropFile(String[] args) {
		try {
			Properties props=new Properties();
			props.put("URL", args[0]);
			props.put("username", args[1]);
			String verschl = encryptStringDES(args[2]);
			props.put("password", "sx_des"+verschl);
			// Written to the current working directory; failures are printed, not thrown.
			OutputStream os=new FileOutputStream("docman_mbsarchive.properties");
			props.store(os,"DocMan MBSArchive");
			os.close();
		    System.out.println("Verschluesseltes Passwort: sx_des"+verschl);
		    System.out.println("Datei docman_mbsarchive.properties erzeugt");
		}
		catch(Exception e) {
			System.out.println("Fehler bei der Verschluesselung");
			e.printStackTrace();
		}
	}
	
	public String decryptStringDES(String aValue) throws Exception {
        if (aValue == null) return null;
        desCipher.init(Cipher.DECRYPT_MODE, KEY);
        byte[] encrypted = makeArrayDES(aValue);
        byte[] decrypted = desCipher.doFinal(encrypted);
        String result = new String(decrypted);
        return result;
}

	public String encryptStringDES(String aValue) throws Exception {
        if (aValue == null) return null;
        desCipher.init(Cipher.ENCRYPT_MODE, KEY);
        // getBytes here and new String in decryptStringDES both use the platform default charset.
        byte[] values = aValue.getBytes();
        byte[] encrypted = desCipher.doFinal(values);
        return makeStringDES(encrypted);
}
	private String makeStringDES(byte[] values) {
        // Each byte becomes '#' plus its signed decimal value, so {12, -5} gives "#12#-5".
        StringBuffer buff= new StringBuffer(values.length*3);
        for (int i=0; i<values.length; i++) {
           buff.append('#');
           buff.append(values[i]);
       }
       return buff.toString();
}

	/**
	 * Reverses makeStringDES: "#12#-5" splits into "12" and "-5", giving {12, -5}.
	 */
	private byte[] makeArrayDES(String values) {
    StringTokenizer tok = new StringTokenizer(values, "#");
    byte result[] = new byte[tok.countTokens()];
    byte b;
    int i = 0;
    while (tok.hasMoreTokens()) {
        String c = tok.nextToken();
        try {
        	b = Byte.parseByte(c);
			result[i]=b;
            i+=1;
        }
        catch (NumberFormatException e) {
			// Any token that is not a byte value yields a single zero byte instead.
			return new byte[1];
		}
    }
    return result;
   }
}
