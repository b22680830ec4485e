/*
 * Tests how ModuleType classifies an archive or folder. A descriptor found in the content decides
 * first; for example, application.xml outweighs both ejb-jar.xml and a .war name. Without a
 * descriptor, the extension decides, then content such as a manifest Main-Class or the bean
 * classes present. getExactModuleType instead requires a descriptor and reports missing,
 * unreadable or undescribed files through InvalidModuleException messages. The tests also cover
 * the SIP property's effect, the names a type reports, and that deserialization keeps constant
 * identity. The type helper zips alternating entry names and contents into a file of the given
 * name.
 */
package com.fensalor.deploy.runtime;

import static org.junit.Assert.*;

import com.fensalor.testapp.Beans;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleTypeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ModuleType type(String name, Object... entries) throws Exception {
        return ModuleType.getModuleType(TestApps.zip(new File(tmp.getRoot(), name), entries));
    }

    @Test
    public void detectsTypeByDescriptorNameAndContent() throws Exception {
        // application.xml makes an EAR even inside a .war that also holds ejb-jar.xml.
        assertSame(ModuleType.EAR, type("a.war", "META-INF/application.xml", "", "META-INF/ejb-jar.xml", ""));
        assertSame(ModuleType.EJB, type("b.war", "META-INF/ejb-jar.xml", ""));
        // With no descriptor, the extension decides: .war gives WAR and .rar gives RAR.
        assertSame(ModuleType.WAR, type("c.war", "x", ""));
        assertSame(ModuleType.RAR, type("d.rar", "x", ""));
        // The .ear extension wins over a WEB-INF entry, while a .jar with a WEB-INF/ folder is
        // taken as a web module.
        assertSame(ModuleType.EAR, type("e.ear", "WEB-INF/x", ""));
        assertSame(ModuleType.WAR, type("f.jar", "WEB-INF/", ""));
        // A jar whose manifest names a Main-Class is an application client.
        assertSame(ModuleType.CAR, type("g.jar", "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: A\n"));
        // With no descriptor, the classes inside decide: the startup bean alone makes an EJB
        // module, while the listener class alone makes an EAR.
        assertSame(ModuleType.EJB, type("h.jar", "", Beans.StartupBean.class));
        assertSame(ModuleType.EAR, type("i.jar", "", Beans.Listener.class));
        // Exploded folders are classified the same way as archives.
        assertSame(ModuleType.WAR, ModuleType.getModuleType(TestApps.dir(tmp.newFolder("j"), "WEB-INF/x", "")));
        assertSame(ModuleType.EJB, ModuleType.getExactModuleType(TestApps.dir(tmp.newFolder("k"), "META-INF/ejb-jar.xml", "")));
    }

    @Test
    public void sipMakesOnlySipArchivesWebModules() throws Exception {
        // With the SIP property set, a .sar is a web module, while the client jar and bean jar
        // keep their types; finally clears the property so it cannot leak into other tests.
        System.setProperty("com.fensalor.sip", "true");
        try {
            assertSame(ModuleType.WAR, type("s.sar", "x", ""));
            assertSame(ModuleType.CAR, type("g.jar", "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: A\n"));
            assertSame(ModuleType.EJB, type("h.jar", "", Beans.StartupBean.class));
        } finally {
            System.clearProperty("com.fensalor.sip");
        }
    }

    @Test
    public void rejectsMissingBrokenAndUndescribedFiles() throws Exception {
        File missing = new File(tmp.getRoot(), "none.ear");
        File broken = tmp.newFile("broken.ear");
        Files.write(broken.toPath(), "not a jar".getBytes());
        File plain = TestApps.zip(tmp.newFile("plain.war"), "x", "");
        // The expected messages, matched by index with the files below.
        String[] messages = {
            "Module file " + missing + " does not exist.",
            "Module file " + broken + " is not a valid module archive.",
            "Module file " + plain + " holds no deployment descriptor." };
        File[] files = { missing, broken, plain };
        for (int i=0; i<files.length; i++) {
            try {
                ModuleType.getExactModuleType(files[i]);
                fail();
            } catch(InvalidModuleException ex) {
                assertEquals(messages[i], ex.getMessage());
            }
        }
        // getModuleType also rejects an unreadable archive; a plain .war without a descriptor is
        // accepted there, as the first test shows.
        try {
            ModuleType.getModuleType(broken);
            fail();
        } catch(InvalidModuleException ex) {
            assertEquals(messages[1], ex.getMessage());
        }
    }

    @Test
    public void namesAndSerialization() throws Exception {
        // The numeric code 4 maps to the WAR type, whose names are then checked.
        ModuleType t = ModuleType.getModuleType(4);
        assertEquals("war", t.toString());
        assertEquals(".war", t.getModuleExtension());
        assertEquals("WEB-INF/web.xml", t.getModuleDescriptor());
        assertEquals("WEB-INF/fensalor-web.xml", t.getModuleConfig());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(ModuleType.EJB);
        // Deserialization must return the same constant, so that assertSame and == comparisons
        // keep working.
        assertSame(ModuleType.EJB, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
    }
}
