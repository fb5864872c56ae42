/*
 * Tests Kerberos login through HBaseLoginHelper against an in-process MiniKdc. Class setup starts
 * the KDC, writes keytabs for the principals alice and bob, and writes a JAAS file whose Client
 * section logs alice in from her keytab. Each test builds a Kerberos configuration for alice with
 * a chosen keytab, calls doKerberosLogin, and checks the helper's static login flag, the login
 * user, and the JAAS and krb5 system properties. The per-test teardown clears the login state and
 * the JAAS property so that tests can run in any order. The krb5 property set when the KDC starts
 * stays in place for the whole class.
 */
package org.apache.hadoop.hbase.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Logs in against MiniKdc, a real Kerberos KDC running in this JVM.
 */
public class TestHBaseLoginHelper {
    /**
     * Name of the JDK system property that locates krb5.conf. The class-path test clears it and
     * later restores it.
     */
    private static final String KRB5_CONF = "java.security.krb5.conf";
    /**
     * Name of the JDK system property that locates the JAAS file. A successful login is expected
     * to set it, and the teardown clears it.
     */
    private static final String JAAS_CONF = "java.security.auth.login.config";

    /**
     * As a class rule, the folder exists before setUpBeforeClass runs and is deleted after
     * tearDownAfterClass. It holds the KDC work directory, both keytabs and jaas.conf.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    private static MiniKdc kdc;
    private static String principal;
    private static File keytab;
    private static File otherKeytab;
    private static File jaas;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // MiniKdc.start points java.security.krb5.conf at the KDC's krb5.conf.
        kdc = new MiniKdc(MiniKdc.createConf(), dir.newFolder("kdc"));
        kdc.start();
        // The realm-qualified name is what the login user's name must equal after a successful
        // login.
        principal = "alice@" + kdc.getRealm();
        keytab = new File(dir.getRoot(), "alice.keytab");
        kdc.createPrincipal(keytab, "alice");
        otherKeytab = new File(dir.getRoot(), "bob.keytab");
        // Bob's keytab holds no key for alice. testWrongKeytab uses it so that a login as alice
        // must fail.
        kdc.createPrincipal(otherKeytab, "bob");
        jaas = new File(dir.getRoot(), "jaas.conf");
        // The Client section logs alice in from her keytab without a ticket cache.
        // testLoginWithKeytab expects this file's path in the JAAS property because secureConf
        // names it in zookeeper.client.jaas.file.
        Files.write(jaas.toPath(), ("Client {\n  com.sun.security.auth.module.Krb5LoginModule required\n"
                + "  useKeyTab=true keyTab=\"" + keytab.getAbsolutePath() + "\" principal=\"" + principal
                + "\" storeKey=true useTicketCache=false;\n};\n").getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void tearDownAfterClass() {
        kdc.stop();
    }

    @After
    public void tearDown() {
        // Without this reset, a login left over from an earlier test would make isAlreadyLogin
        // true in the non-secure and wrong-keytab tests.
        HBaseLoginHelper.resetLoginState();
        System.clearProperty(JAAS_CONF);
    }

    /**
     * Always names alice as the principal. Only the keytab varies, so passing bob's keytab builds
     * a configuration whose login must fail.
     */
    private static Configuration secureConf(File keytabFile) {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.security.authentication", "kerberos");
        conf.set("hadoop.security.authentication", "kerberos");
        conf.set("hbase.client.kerberos.principal", principal);
        conf.set("hbase.client.keytab.file", keytabFile.getAbsolutePath());
        conf.set("zookeeper.client.jaas.file", jaas.getAbsolutePath());
        // What a core-site.xml with Kerberos on the class path gives a real client.
        UserGroupInformation.setConfiguration(conf);
        return conf;
    }

    @Test
    public void testLoginWithKeytab() throws Exception {
        new HBaseLoginHelper(secureConf(keytab)).doKerberosLogin();
        assertTrue(HBaseLoginHelper.isAlreadyLogin());
        UserGroupInformation ugi = UserGroupInformation.getLoginUser();
        assertEquals(principal, ugi.getUserName());
        // a ticket-granting ticket from the KDC
        assertTrue(ugi.hasKerberosCredentials());
        assertEquals(jaas.getAbsolutePath(), System.getProperty(JAAS_CONF));
    }

    @Test
    public void testNonSecureConfiguration() throws Exception {
        Configuration conf = HBaseConfiguration.create();
        // A default configuration has no Kerberos settings, so the helper treats the cluster as
        // non-secure and the login leaves the flag false.
        assertFalse(HBaseLoginHelper.isSecureCluster(conf));
        new HBaseLoginHelper(conf).doKerberosLogin();
        assertFalse(HBaseLoginHelper.isAlreadyLogin());
    }

    @Test
    public void testWrongKeytab() throws Exception {
        try {
            new HBaseLoginHelper(secureConf(otherKeytab)).doKerberosLogin();
            fail("login with another principal's keytab succeeded");
        } catch (IOException e) {
            // expected
        }
        // A failed login must not leave the helper marked as logged in.
        assertFalse(HBaseLoginHelper.isAlreadyLogin());
    }

    @Test
    public void testConfFilesFoundOnClassPath() throws Exception {
        // With neither system property set, jaas.conf and krb5.conf on the class path are used.
        File classes = new File(TestHBaseLoginHelper.class.getResource("/").toURI());
        File cpJaas = new File(classes, "jaas.conf");
        File cpKrb5 = new File(classes, "krb5.conf");
        // Files.copy without REPLACE_EXISTING throws if the target already exists. The finally
        // block deletes both copies so the next run can copy again.
        Files.copy(jaas.toPath(), cpJaas.toPath());
        Files.copy(kdc.getKrb5conf().toPath(), cpKrb5.toPath());
        // Saved so that later tests, which still need the KDC's krb5.conf, get the property back.
        String krb5 = System.getProperty(KRB5_CONF);
        System.clearProperty(KRB5_CONF);
        try {
            new HBaseLoginHelper(secureConf(keytab)).doKerberosLogin();
            assertTrue(HBaseLoginHelper.isAlreadyLogin());
            // The helper is expected to set both properties to the class-path copies, because
            // neither property was set beforehand.
            assertEquals(cpJaas.getPath(), System.getProperty(JAAS_CONF));
            assertEquals(cpKrb5.getPath(), System.getProperty(KRB5_CONF));
        } finally {
            System.setProperty(KRB5_CONF, krb5);
            cpJaas.delete();
            cpKrb5.delete();
        }
    }
}
