/*
 * Fetches one URL given on the command line and copies the response body byte for byte into a
 * local file, optionally through an HTTP or SOCKS proxy, to check whether a host can be reached
 * from this machine. main first prints the local IP addresses, then lets initProxyIfFound set the
 * shared static proxy, and only then opens the connection, so the proxy is chosen before any
 * network access. A first argument that does not start with "http" is read as a file whose text
 * becomes the URL.
 */
package de.obrivik.docmanagement;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Enumeration;

// Hilfsklasse, um eine Verbindung testen zu koennen
public class ConnectionTest {

	/**
	 * Stays null unless a third argument names a proxy host, and main then opens a direct
	 * connection.
	 */
	private static Proxy proxy;
	private static boolean isSocksDebug=false;
    
	/**
	 * initProxyIfFound uses this type to build the proxy, so the SOCKS switch at the start of main
	 * has to happen before that call.
	 */
	private static Proxy.Type proxyType=Proxy.Type.HTTP;  
	
	public static void main(String[] args) {

		if (isSocksDebug) {
			proxyType=Proxy.Type.SOCKS;
		} 

		if (args.length < 2) {
			System.out
					.println("Usage URL outfile z.B. https://archive-host.example:8090/  out.html optional 3. Parameter ProxyHost 4. Parameter ProxyPort\n+ Beispiel 1 https://archive-host.example:8090/  out.html\n+ Beispiel 2 https://archive-host.example:8090/ out.html proxy.example 8080\n Wenn eine TestURL sehr lang, ist kann man als 1.Parameter eine Quelldatei angeben, in der die URL steht (wird erkannt, wenn Parameter nicht mit http startet),z.B.\n Beispiel 2 testurl.txt out.html proxy.example 8080\"+");
			System.exit(-1);
		}
		try {
			System.out.println("Version 1.3 (2023-06-10)");
			printIPs();

			initProxyIfFound(args);
			System.out.print("Starte Abruf..");
			String urlparam = args[0];
			// The whole file text is used as the URL, and readFile adds "\n" after every line.
			if (!urlparam.startsWith("http")) {
				 urlparam = readFile(new File(urlparam));
				
			}
			System.out.println("    ZielURL:" + urlparam);
			URL url = new URL(urlparam);

			FileOutputStream fout = new FileOutputStream(args[1]);
			URLConnection con = null;
			if (proxy==null) con=url.openConnection();
			else con=url.openConnection( proxy);
			// Only connecting is limited to 15 seconds; no read timeout is set here.
			con.setConnectTimeout(15000);
			BufferedInputStream bis = new BufferedInputStream(
					con.getInputStream());
			byte[] res = new byte[8192];
			int got;
			// Copies in 8 KB chunks and writes only the got bytes of each read, so a short last
			// chunk adds no stale buffer data.
			while ((got = bis.read(res)) != -1) {
				fout.write(res, 0, got);
			}
			fout.flush();
			fout.close();
			bis.close();
			System.out.println("..Erledigt");
		} catch (Exception e) {
			System.out.println("Fehler " + e);
		}
	}

	private static void initProxyIfFound(String[] args) {
		// Example: "url out.html proxy.example" gives host proxy.example on the default port 8080.
		// A fourth argument replaces the port, and a non-numeric one throws NumberFormatException,
		// which main catches and prints.
		if (args.length > 2) {
			if (args[2] == null)
				return;
			else {
				String host = args[2];
				int port = 8080;
				if (args.length > 3) {
					if (args[3] != null) {
						port = Integer.parseInt(args[3]);
					}
				}
				System.out.println(" versuche mit Proxy " + host + " port "
						+ port);
				proxy = new Proxy(proxyType, new InetSocketAddress(host,
						port));
			}
		}

	}

	private static void printIPs() throws SocketException {
		System.out.println("IP Adressen dieser Maschine:");
		Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
		// Prints every address of every interface, loopback included, one per line.
		while (e.hasMoreElements()) {
			NetworkInterface n = e.nextElement();
			Enumeration<InetAddress> ee = n.getInetAddresses();
			while (ee.hasMoreElements()) {
				InetAddress i = ee.nextElement();
				System.out.println(i.getHostAddress());
			}
		}
	}

	/**
	 * quick and dirty reading of a file
	 * 
	 * @param file
	 */
	private static String readFile(File file) throws IOException {
		return readFile(file, Charset.defaultCharset());
	}

	private static String readFile(File file, Charset charset)
			throws IOException {
		FileInputStream fileinputstream = new FileInputStream(file);
		InputStreamReader inputstreamreader = new InputStreamReader(
				fileinputstream, charset);
		BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
		StringBuffer result = new StringBuffer();
		String line;
		while ((line = bufferedreader.readLine()) != null) {
			result.append(line + "\n");
		}
		bufferedreader.close();
		inputstreamreader.close();
		fileinputstream.close();
		return result.toString();
	}
}
