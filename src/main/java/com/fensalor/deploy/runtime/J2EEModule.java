package com.fensalor.deploy.runtime;

import com.fensalor.security.Role;
import com.fensalor.service.Service;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A module of an application: its file, standard descriptor, class loader and server config.
 */
public abstract class J2EEModule
    extends Service
    implements J2EEModuleMBean
{
    protected J2EEApplication application;
    private String uri;
    private String altdd;
    private File sourceFile;
    private File moduleFile;

    private String displayName;
    private String description;
    private String deploymentDescriptor;
    private Map<String, Role> securityRoles = Utils.newMap();

    protected DynamicClassLoader loader;
    private List<File> classpathLibs;

    /**
     * @param j2eeType the JSR-77 type of the module
     * @param app the application
     * @param uri the module's path in the application, empty for a standalone module
     * @param altdd the alternative descriptor, or null
     */
    protected J2EEModule(String j2eeType, J2EEApplication app, String uri, String altdd) {
        super(j2eeType, uri.length() == 0 ? app.getName() : uri, app.objectName());
        this.application = app;
        this.uri = uri;
        this.altdd = altdd;
        this.sourceFile = uri.length() == 0 ? app.getSourceFile() : new File(app.getRootDir(), uri);
    }

    public abstract ModuleType getModuleType();

    public J2EEApplication getApplication() {
        return this.application;
    }

    public String getURI() {
        return this.uri;
    }

    public String getAltDD() {
        return this.altdd;
    }

    /**
     * Returns the name that messages give the module.
     */
    public String getModuleReadableName() {
        return getModuleType() + " module " + (this.uri.length() == 0 ? this.application.getName() : this.uri);
    }

    public File getSourceFile() {
        return this.sourceFile;
    }

    /**
     * Returns the file that the module was loaded from.
     */
    public File getModuleFile() {
        return this.moduleFile;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDeploymentDescriptor() {
        return this.deploymentDescriptor;
    }

    public Role[] getSecurityRoles() {
        return this.securityRoles.values().toArray(new Role[this.securityRoles.size()]);
    }

    public ClassLoader getClassLoader() {
        return this.loader;
    }

    public void setClasspathLibs(List<File> libs) {
        this.classpathLibs = libs;
    }

    /**
     * Returns the module's folder for temporary files, under the application's.
     */
    public File getTempDir() {
        return new File(this.application.getTempDir(),
            this.uri.length() == 0 ? this.application.getName() : this.uri.replace('/', '_'));
    }

    /**
     * Returns the URL of an entry of the module.
     */
    public URL getResource(String name)
        throws MalformedURLException {
        File root = getRoot();
        if (root.isFile()) {
            return new URL(FileUtil.getJarURL(root), name);
        }
        return FileUtil.getFileURL(new File(root, name));
    }

    /**
     * Returns the folder or jar that the module's entries are read from.
     */
    public File getRoot() {
        return this.moduleFile;
    }

    /**
     * Returns the URL of the module's own server config file.
     */
    public URL getModuleConfig()
        throws MalformedURLException {
        return getResource(getModuleType().getModuleConfig());
    }

    /**
     * Loads the module from its file: reads its standard descriptor (the alternative one first)
     * and builds its class loader under the application's.
     */
    public void load(File file, URL altDD)
        throws IOException, ScanException, InvalidModuleException {
        this.moduleFile = file;
        this.loader = new DynamicClassLoader(this.application.getClassLoader());
        addClasses(this.loader);
        URL url = altDD != null ? altDD : getResource(getModuleType().getModuleDescriptor());
        if (FileUtil.exists(url)) {
            readDescriptor(url);
        }
    }

    /**
     * Adds the module's classes to its loader.
     */
    protected void addClasses(DynamicClassLoader loader) {
        loader.addFile(this.moduleFile);
    }

    /**
     * Reads a standard descriptor: its text, description group, security roles and what the
     * module type reads of it.
     */
    protected void readDescriptor(URL url)
        throws IOException, ScanException {
        InputStream in = url.openStream();
        try {
            this.deploymentDescriptor = new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
        XmlReader xml = XmlReader.open(url, XmlUtil.getDefaultResolver());
        try {
            String root = xml.takeStart();
            readElements(xml);
            xml.takeEnd(root);
        } finally {
            xml.close();
        }
    }

    /**
     * Reads the elements of a descriptor up to the end of the element that holds them.
     */
    protected void readElements(XmlReader xml)
        throws ScanException {
        while (xml.atStart()) {
            if (xml.atStart("description") || xml.atStart("display-name") || xml.atStart("icon")) {
                Descriptor desc = Descriptor.readDescriptionGroup(xml);
                this.displayName = desc.getDisplayName() != null ? desc.getDisplayName() : this.displayName;
                this.description = desc.getDescription() != null ? desc.getDescription() : this.description;
            } else if (xml.atStart("security-role")) {
                xml.takeStart();
                String description = Descriptor.readDescription(xml);
                Role role = new Role(xml.takeLeaf("role-name"));
                role.setDescription(description);
                xml.takeEnd();
                this.securityRoles.put(role.getName(), role);
            } else if (xml.atStart("assembly-descriptor")) {
                xml.takeStart();
                readElements(xml);
                xml.takeEnd();
            } else {
                readElement(xml);
            }
        }
    }

    /**
     * Reads one element of the descriptor that the base does not know: passed over here.
     */
    protected void readElement(XmlReader xml)
        throws ScanException {
        xml.skipBranch();
    }

    /**
     * Returns the jars that the module's manifest Class-Path names, beside the module file.
     */
    public List<File> getManifestClasspathLibs()
        throws IOException {
        List<File> libs = Utils.newList();
        Manifest mf = null;
        if (this.moduleFile.isDirectory()) {
            File f = new File(this.moduleFile, JarFile.MANIFEST_NAME);
            if (f.exists()) {
                InputStream in = new FileInputStream(f);
                try {
                    mf = new Manifest(in);
                } finally {
                    in.close();
                }
            }
        } else {
            JarFile jar = new JarFile(this.moduleFile);
            try {
                mf = jar.getManifest();
            } finally {
                jar.close();
            }
        }
        String cp = mf == null ? null : mf.getMainAttributes().getValue("Class-Path");
        if (cp != null) {
            for (String entry : cp.trim().split("\\s+")) {
                if (entry.length() > 0) {
                    libs.add(new File(this.moduleFile.getParentFile(), entry).getCanonicalFile());
                }
            }
        }
        return libs;
    }

    /** The tag of the module's element in fensalor-application.xml. */
    private String configTag() {
        ModuleType t = getModuleType();
        return t == ModuleType.WAR ? "web" : t == ModuleType.EJB ? "ejb" : t == ModuleType.RAR ? "connector" : "java";
    }

    /**
     * Reads the module's own config file: its root element holds the settings.
     */
    public void readModuleConfig(XmlReader xml)
        throws ScanException {
        String root = xml.takeStart();
        readSettings(xml);
        xml.takeEnd(root);
    }

    /**
     * Reads the module's element inside module of fensalor-application.xml, when present.
     */
    public void readConfig(XmlReader xml)
        throws ScanException {
        if (xml.atStart(configTag())) {
            xml.takeStart();
            readSettings(xml);
            xml.takeEnd();
        }
    }

    /**
     * Reads the settings up to the end of the element that holds them: passed over here.
     */
    protected void readSettings(XmlReader xml)
        throws ScanException {
        while (xml.atStart()) {
            xml.skipBranch();
        }
    }

    /**
     * Writes the module's element of fensalor-application.xml.
     */
    public void writeConfig(XmlWriter xml)
        throws IOException {
        xml.writeStartTag(configTag());
        writeSettings(xml);
        xml.writeEndTag(configTag());
    }

    /**
     * Writes the settings that readSettings reads: none here.
     */
    protected void writeSettings(XmlWriter xml)
        throws IOException {
    }

    /**
     * Completes the settings once the config has been read.
     */
    public void postReadDeployConfig() {
    }

    /**
     * Resolves the references to other applications' components: none in this runtime.
     */
    public void resolveExternalReferences() {
    }

    /**
     * Enters the module into its container.
     */
    public void load()
        throws Exception {
    }

    /**
     * Takes the module out of its container.
     */
    public void unload()
        throws Exception {
    }

    /**
     * Removes what the module installed: its temporary folder.
     */
    public void undeploy()
        throws Exception {
        FileUtil.removeFile(getTempDir());
    }
}
