/*
 * Performs a Kerberos login for an HBase client and its ZooKeeper connection once, shared by all
 * instances until resetLoginState. doKerberosLogin returns early when already logged in or when
 * HBase security is off. Otherwise, under a class-wide lock, prepareSecurityConf sets system
 * properties for the ZooKeeper principal, the JAAS file and the krb5 file and checks the keytab,
 * then the Kerberos configuration is refreshed and User and ZKUtil log in with the keytab and
 * principal keys and the canonical local host name. A failed User login is rewrapped with a hint
 * that depends on whether getKRB5FileName's fallback chain finds an existing file.
 */
package org.apache.hadoop.hbase.security;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;

import sun.security.krb5.Config;
import sun.security.krb5.KrbException;

/**
 * 兼容 
 *  Kerberos realm name which is not 'hadoop.security.auth_to_local' defined in core-site.xml
 *  	zookeeper.server.principal 
 */
public class HBaseLoginHelper {
	private static final Log LOG = LogFactory.getLog(HBaseLoginHelper.class);
	/**
	 * Filled as a side effect of isKRB5FileExist and read only by the error message in
	 * encloseLoginException.
	 */
	private String krb5Path;
	private Configuration conf;
	private static final String SYSTEM_SECURITY_KRB5_KEY = "java.security.krb5.conf";
	private static final String CONF_PRINCIPAL = "hbase.client.kerberos.principal";
	private static final String CONF_KEYTAB = "hbase.client.keytab.file";
	private static final String CONF_JAAS_FILE = "zookeeper.client.jaas.file";
	private static final String JAVA_SECURITY_AUTH_LOGIN_CONFIG = "java.security.auth.login.config";

	/**
	 * Client configuration key used as a krb5 path fallback after the java.security.krb5.conf
	 * system property.
	 */
	private static final String CONF_KRB5_FILE = "ctbase.client.krb5.file";
	private static final String ZK_PRINCIPAL_NAME = "zookeeper.server.principal";

	private static final String DEFAULT_KRB5_NAME = "krb5.conf";
	private static final String KRB5_WIN_NAME = "krb5.ini";
	private static final String DEFAULT_KRB5_PATH = "/etc/krb5.conf";
	private static final String JAAS_CONF_FILENAME = "jaas.conf";

	private static final String KRB5_WIN = "c:\\winnt\\krb5.ini";
	private static final String KRB5_SUNOS = "/etc/krb5/krb5.conf";
	private static final String OS_WIN = "Windows";
	private static final String OS_SUNOS = "SunOS";
	private static final String OS_X = "OS X";

	private static final String MACOS_CONF_FILE = "/Library/Preferences/edu.mit.Kerberos";

	public HBaseLoginHelper(Configuration conf) {
		this.conf = conf;
	}

	/**
	 * Static, so it clears the flag for every instance; the next doKerberosLogin runs the full
	 * sequence again.
	 */
	public static void resetLoginState() {
		alreadyLogin = false;
	}

	/**
	 * Only HBase security decides the answer; Hadoop security being off just logs a warning.
	 */
	public static boolean isSecureCluster(Configuration conf) {
		if (!User.isHBaseSecurityEnabled(conf)) {
			LOG.info("HBase security is not enabled.");
			return false;
		}
		if (!User.isSecurityEnabled()) {
			LOG.warn("HBase security is enable, hadoop security is not enabled, the core-site.xml may not loaded.");
		}
		return true;
	}

	public void doKerberosLogin() throws IOException {
		// Unsynchronized fast path; the flag is checked again inside the class lock so concurrent
		// callers log in once.
		if (alreadyLogin) {
			return;
		}
		if (conf == null) {
			throw new RuntimeException("Configuration is not initialized.");
		}
		if (!isSecureCluster(conf)) {
			return;
		}
		synchronized (HBaseLoginHelper.class) {
			if (alreadyLogin) {
				return;
			}

			// System properties are set first so Config.refresh rereads Kerberos settings from the
			// krb5 path chosen there; a refresh failure only logs.
			prepareSecurityConf(conf);

			try {
				Config.refresh();
			} catch (KrbException e) {
				LOG.error("Refresh krb5.conf error.", e);
			}

			String hostName = null;
			try {
				hostName = InetAddress.getLocalHost().getCanonicalHostName();
			} catch (UnknownHostException e) {
				LOG.error("Unknown hostname.", e);
				throw e;
			}

			try {
				User.login(conf, CONF_KEYTAB, CONF_PRINCIPAL, hostName);
			} catch (IOException e) {
				IOException ioe = encloseLoginException(e);
				LOG.error("Login failed.", ioe);
				throw ioe;
			}

			// The flag is set only after both logins succeed, so an exception from either leaves
			// it false and the next call repeats everything.
			ZKUtil.loginClient(conf, CONF_KEYTAB, CONF_PRINCIPAL, hostName);

			alreadyLogin = true;
		}
	}

	private IOException encloseLoginException(IOException e) {
		String msg = null;
		// Calling isKRB5FileExist here also sets krb5Path, which the message below reads.
		if (!isKRB5FileExist()) {
			msg = "The krb5.conf file not found, Please set the file path to propert "
					+ SYSTEM_SECURITY_KRB5_KEY + " or check the default path : " + krb5Path;
		} else {
			msg = "Got IOException when user login. Please check the username, keytab file and time.";
		}

		// The new exception carries e's cause and stack trace but replaces e's message with the
		// hint above.
		IOException ioe = new IOException(msg, e.getCause());
		ioe.setStackTrace(e.getStackTrace());
		LOG.error(ioe);
		return ioe;
	}

	/**
	 * Prepare the krb5.conf/hbase.jaas/keytab file if needed.
	 */
	void prepareSecurityConf(Configuration conf) throws IOException {
		if (LOG.isDebugEnabled()) {
			// Set before Config.refresh in doKerberosLogin, so Kerberos debug output follows debug
			// logging.
			System.setProperty("sun.security.krb5.debug", "true");
		}

		// Recognize the kerberos with different realm names, defined by user.
		String zkPrincipal = conf.get(ZK_PRINCIPAL_NAME);
		if (!StringUtils.isEmpty(zkPrincipal)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("User specified " + ZK_PRINCIPAL_NAME + " is " + zkPrincipal);
			}
			System.setProperty(ZK_PRINCIPAL_NAME, zkPrincipal);
		}

		// Prepare the jaas file.
		String jaasFile = System.getProperty(JAVA_SECURITY_AUTH_LOGIN_CONFIG);
		// Order: existing system property, then jaas.conf on the classpath, then the client
		// configuration key; an exception comes only when all three give nothing.
		if (StringUtils.isEmpty(jaasFile)) {
			try {
				jaasFile = getSourceFilePath(JAAS_CONF_FILENAME);
			} catch (IOException e) {
				jaasFile = conf.get(CONF_JAAS_FILE);
				if (StringUtils.isEmpty(jaasFile)) {
					String msg = "jaas.conf file was not specified. Please check system property of " +
							JAVA_SECURITY_AUTH_LOGIN_CONFIG + " OR client configuration of " + CONF_JAAS_FILE + ".";
					LOG.error(msg);
					throw new IOException(msg);
				}
			}
		}
		LOG.info("The jaas.conf file path is " + jaasFile);
		System.setProperty(JAVA_SECURITY_AUTH_LOGIN_CONFIG, jaasFile);

		// Prepare the Krb5.conf file.
		String krb5filePath = getProperty(SYSTEM_SECURITY_KRB5_KEY);

		// A set system property wins, even if empty. Otherwise krb5.conf on the classpath is
		// tried, then the configuration key; if both give nothing, the property stays unset.
		if (krb5filePath == null) {
			try {
				krb5filePath = getSourceFilePath(DEFAULT_KRB5_NAME);
			} catch (IOException e) {
				krb5filePath = conf.get(CONF_KRB5_FILE);
			}

			if (!StringUtils.isEmpty(krb5filePath)) {
				LOG.info("Using " + CONF_KRB5_FILE + " path as the krb5.conf property.");
				System.setProperty(SYSTEM_SECURITY_KRB5_KEY, krb5filePath);
			}
		}

		// Check the principal.
		String principal = conf.get(CONF_PRINCIPAL);
		// A missing principal or keytab key only logs; a keytab path that is set but absent
		// throws.
		if (StringUtils.isEmpty(principal)) {
			LOG.error("Principal " + CONF_PRINCIPAL + " should be configured");
		}

		// Check the keytab file
		String keytab = conf.get(CONF_KEYTAB);
		if (!StringUtils.isEmpty(keytab)) {
			File file = new File(keytab);
			if (!file.exists()) {
				throw new IOException("The keytab file " + keytab + " does not exist");
			}
		} else {
			LOG.error("Keytab file name " + CONF_KEYTAB + " should be configured");
		}
		LOG.info("The keytab file path is " + keytab);

	}

	/**
	 * 获取资源文件配置路径
	 */
	String getSourceFilePath(String fileName) throws IOException {
		URL url = null;

		// A null class loader is treated like a missing resource and ends in the IOException
		// below.
		ClassLoader loader = HBaseLoginHelper.class.getClassLoader();
		if (loader != null) {
			url = loader.getResource(fileName);
		}

		if (null == url) {
			String msg = "The resource file " + fileName + " not exist in class path.";
			LOG.error(msg);
			throw new IOException(msg);
		}

		// URL.getPath does not decode, so a space in the location stays as %20.
		return url.getPath();
	}

	/**
	 * 
	 * Check the krb5.conf file exist or not.
	 * 获取krb5文件，判断是否存在。
	 */
	boolean isKRB5FileExist() {
		// An empty name counts as not found, as for macOS Lion or later below.
		krb5Path = getKRB5FileName();
		if (StringUtils.isEmpty(krb5Path)) {
			return false;
		}
		return fileExists(krb5Path);
	}

	/**
	 * Resolution order: system property, client configuration key, the JRE's
	 * lib/security/krb5.conf if it exists, then an OS default. The result is logged and may be
	 * empty; the OS defaults are not checked for existence here.
	 */
	String getKRB5FileName() {
		String krb5filePath = getProperty(SYSTEM_SECURITY_KRB5_KEY);

		if (null == krb5filePath) {
			krb5filePath = conf.get(CONF_KRB5_FILE);
		}

		if (krb5filePath == null) {
			krb5filePath = conf.get(CONF_KRB5_FILE);
		}

		/*
		 * If the API still doesn't provide one, fall back to system-dependent values.
		 */
		if (krb5filePath == null || StringUtils.isEmpty(krb5filePath)) {
			String javaPath = File.separator + "lib" + File.separator + "security" + File.separator + DEFAULT_KRB5_NAME;
			krb5filePath = getProperty("java.home") + javaPath;
			if (!fileExists(krb5filePath)) {
				// not there, use default
				krb5filePath = null;
				String osName = getProperty("os.name");

				// For example, windir C:\Windows gives C:\Windows\krb5.ini when that file exists,
				// otherwise the fixed KRB5_WIN path.
				if (osName.startsWith(OS_WIN)) {
					String windowsDir = System.getenv("windir");
					if (windowsDir != null) {
						if (windowsDir.endsWith(File.separator)) {
							windowsDir = windowsDir + KRB5_WIN_NAME;
						} else {
							windowsDir = windowsDir + File.separator
									+ KRB5_WIN_NAME;
						}
						if (fileExists(windowsDir)) {
							krb5filePath = windowsDir;
						}
					}
					if (krb5filePath == null) {
						krb5filePath = KRB5_WIN;
					}
				} else if (osName.startsWith(OS_SUNOS)) {
					krb5filePath = KRB5_SUNOS;
				} else if (osName.contains(OS_X)) {
					if (isMacosLionOrBetter()) {
						return "";
					} else {
						krb5filePath = findMacosConfigFile();
					}
				} else {
					krb5filePath = DEFAULT_KRB5_PATH;
				}
			}
		}

		LOG.info("Krb5.conf Config name: " + krb5filePath);

		return krb5filePath;
	}

	/**
	 * Requires major version 10 and minor 7 or more: 10.6.8 gives false, 10.15 gives true, and
	 * 11.2 gives false because the major part is not 10.
	 */
	private static boolean isMacosLionOrBetter() {

		String osVersion = System.getProperty("os.version");
		String[] versionParts = osVersion.split("\\.");
		if (!versionParts[0].equals("10")) {
			return false;
		}

		if (versionParts.length < 2) {
			return false;
		}

		try {
			int i = Integer.parseInt(versionParts[1]);
			if (i < 7) {
				return false;
			} else {
				return true;
			}
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private boolean fileExists(String fileName) {
		return (new File(fileName)).exists();
	}

	private String getProperty(String propertyName) {
		return System.getProperty(propertyName);
	}

	/**
	 * Checks the user's preferences file, the system-wide one, then /etc/krb5.conf, returning the
	 * first that exists or an empty string.
	 */
	private String findMacosConfigFile() {
		// Find user specific krb5 configuration.
		String userHome = getProperty("user.home");
		String userConfigFile = userHome + "/Library/Preferences/edu.mit.Kerberos";
		if (fileExists(userConfigFile)) {
			return userConfigFile;
		}

		// If no user specific config file is found, then find the config file
		// macos system wide.
		if (fileExists(MACOS_CONF_FILE)) {
			return MACOS_CONF_FILE;
		}

		// If there's no macos System wide krb5.conf file is present then check
		// whether default krb5.conf file is present.
		if (fileExists(DEFAULT_KRB5_PATH)) {
			return DEFAULT_KRB5_PATH;
		}

		// None of the configuration files are there. This is a clear
		// configuration issue.
		return "";
	}

	public static boolean isAlreadyLogin() {
		return alreadyLogin;
	}

	public Configuration getConf() {
		return conf;
	}

	/**
	 * Static and volatile, so all instances share one login state and the unlocked checks see the
	 * write made inside the synchronized block.
	 */
	private static volatile boolean alreadyLogin = false;

}
