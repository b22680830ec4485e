/*
 * Tests security role mapping. Roles declared by the application and its modules are merged with
 * roles that only have assignments. Assignments made through assignRole are saved to
 * META-INF/fensalor-application.xml under the install directory and read back when the application
 * is loaded again. unassignRole clears a role's users and groups, and that change is saved too.
 * Without an install directory, assignments are kept in the open instance only.
 */
package com.fensalor.deploy.runtime;

import static org.junit.Assert.*;

import com.fensalor.security.Role;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RolesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the application through the constructor and load(), so a saved config in the given
     * install directory is read back.
     */
    private J2EEApplication reopen(File ear, File installDir) throws Exception {
        J2EEApplication app = new J2EEApplication("shop.ear", ear.getPath(), null);
        app.setInstallDir(installDir);
        app.load();
        return app;
    }

    @Test
    public void mergesDeclaredModuleAndMappedRoles() throws Exception {
        J2EEApplication app = J2EEApplication.open(TestApps.shopEar(tmp.newFile("shop.ear"), "1"));
        // Assigning an undeclared role adds it to the role list; null groups are accepted.
        app.assignRole("auditor", new String[] { "al" }, null);
        assertEquals(new TreeSet<String>(Arrays.asList("admin", "auditor", "clerk", "webrole")),
            OpenApplicationTest.roleNames(app.getSecurityRoles()));
        assertEquals("Admins", app.getSecurityRole("admin").getDescription());
    }

    @Test
    public void assignedRolesAreSavedAndReadBack() throws Exception {
        File ear = TestApps.shopEar(tmp.newFile("shop.ear"), "1");
        J2EEApplication app = J2EEApplication.open(ear);
        app.assignRole("admin", new String[] { "bob" }, new String[] { "staff" });
        app.assignRole("admin", new String[] { "cy" }, null);
        // Repeated assignments add to the ann/ops mapping the shop config already holds.
        assertArrayEquals(new String[] { "ann", "bob", "cy" }, app.getAssignedUsers("admin"));
        assertArrayEquals(new String[] { "ops", "staff" }, app.getAssignedGroups("admin"));
        // Assigning a role writes the config file under the install directory.
        assertTrue(new File(app.getInstallDir(), "META-INF/fensalor-application.xml").isFile());

        J2EEApplication again = reopen(ear, app.getInstallDir());
        assertArrayEquals(new String[] { "ann", "bob", "cy" }, again.getAssignedUsers("admin"));
        assertArrayEquals(new String[] { "ops", "staff" }, again.getAssignedGroups("admin"));
        // Reloading also keeps the rest of the saved config: context root, mail host, realm and
        // password setting.
        assertEquals("/store", again.getWebModule("web.war").getContextRoot());
        assertEquals("localhost", again.getMailResource("mail/Shop").getMailProperties().get("mail.host"));
        assertEquals("shopRealm", again.getRealmName());
        assertFalse(again.isPwdTransEncrypted());

        again.unassignRole("admin");
        assertEquals(0, again.getAssignedUsers("admin").length);
        // The removal was saved: a fresh reload also finds no groups.
        assertEquals(0, reopen(ear, app.getInstallDir()).getAssignedGroups("admin").length);
    }

    @Test
    public void withoutInstallDirMappingStaysInMemory() throws Exception {
        File ear = tmp.newFolder("shop.ear");
        // The EAR is unpacked into a folder so it can be loaded with no install directory.
        com.fensalor.util.FileUtil.unpackJarFile(TestApps.shopEar(tmp.newFile("packed.ear"), "1"), ear);
        J2EEApplication app = reopen(ear, null);
        app.assignRole("admin", new String[] { "bob" }, null);
        assertArrayEquals(new String[] { "ann", "bob" }, app.getAssignedUsers("admin"));
        // A fresh load sees only the mapping from the shop config, without bob.
        assertArrayEquals(new String[] { "ann" }, reopen(ear, null).getAssignedUsers("admin"));
    }
}
