package com.fensalor.deploy.runtime;

import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;
import com.fensalor.web.WebService;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * A web module (WAR). A packed WAR is unpacked to getTempDir()/docroot; its classes are
 * WEB-INF/classes and the jars of WEB-INF/lib. The beans of WEB-INF/ejb-jar.xml and of annotated
 * classes form its EJB part.
 */
public class WebModule extends J2EEModule implements EJBModelContainer {

    private boolean isSip;
    private String contextRoot;
    private List<ServletModel> servlets = Utils.newList();
    private EJBModule ejbModule;

    public WebModule(J2EEApplication app, String uri, String altdd) {
        super("WebModule", app, uri, altdd);
    }

    public ModuleType getModuleType() {
        return ModuleType.WAR;
    }

    public void setIsSip(boolean isSip) {
        this.isSip = isSip;
    }

    public String getContextRoot() {
        return this.contextRoot;
    }

    public void setContextRoot(String contextRoot) {
        this.contextRoot = contextRoot;
    }

    /**
     * Returns the context root as served: the application's base context joined with the context
     * root, starting with '/'.
     */
    public String getServerContextRoot() {
        String base = this.application.getBaseContext();
        String path = ("/" + (base == null ? "" : base) + "/" + (this.contextRoot == null ? "" : this.contextRoot))
            .replaceAll("/+", "/");
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    public ServletModel getServletByClassName(String className) {
        for (ServletModel servlet : this.servlets) {
            if (className.equals(servlet.className)) {
                return servlet;
            }
        }
        return null;
    }

    /**
     * Returns the folder that the module's entries are read from: the unpacked docroot of a packed
     * WAR.
     */
    public File getRoot() {
        File file = getModuleFile();
        return file.isFile() ? getDocRoot() : file;
    }

    /** The folder that a packed WAR is unpacked to. */
    private File getDocRoot() {
        return new File(getTempDir(), "docroot");
    }

    public EJBModule getEJBModule() {
        return this.ejbModule;
    }

    public EJBModel[] getEjbList() {
        return this.ejbModule.getEjbList();
    }

    public void load(File file, URL altDD)
        throws IOException, ScanException, InvalidModuleException {
        this.servlets.clear();
        if (file.isFile()) {
            File docroot = getDocRoot();
            FileUtil.removeFile(docroot);
            docroot.mkdirs();
            FileUtil.unpackJarFile(file, docroot);
        }
        super.load(file, altDD);
        this.ejbModule = new EJBModule(this.application, getURI(), null);
        this.ejbModule.loadInWar(getRoot(), this.loader);
    }

    protected void addClasses(DynamicClassLoader loader) {
        File root = getRoot();
        loader.addFile(new File(root, "WEB-INF/classes"));
        File[] jars = new File(root, "WEB-INF/lib").listFiles();
        if (jars != null) {
            for (File jar : jars) {
                if (jar.getName().endsWith(".jar")) {
                    loader.addFile(jar);
                }
            }
        }
    }

    /**
     * Reads the servlets of web.xml.
     */
    protected void readElement(XmlReader xml)
        throws ScanException {
        if (xml.atStart("servlet")) {
            NamedObject servlet = new NamedObject("servlet-name");
            servlet.readXml(xml);
            this.servlets.add(new ServletModel(servlet.getName(), servlet.values.get("servlet-class")));
        } else {
            super.readElement(xml);
        }
    }

    protected void readSettings(XmlReader xml)
        throws ScanException {
        String root = xml.peekLeaf("context-root");
        if (root != null) {
            this.contextRoot = root;
        }
        super.readSettings(xml);
    }

    protected void writeSettings(XmlWriter xml)
        throws IOException {
        if (this.contextRoot != null) {
            xml.writeTaggedText("context-root", this.contextRoot);
        }
    }

    /**
     * Without a context root, a standalone WAR is served under the application's name, a WAR of
     * an EAR under its file name less .war.
     */
    public void postReadDeployConfig() {
        if (this.contextRoot == null) {
            String uri = getURI();
            this.contextRoot = uri.length() == 0 ? this.application.getApplicationName()
                : uri.endsWith(".war") ? uri.substring(0, uri.length() - 4) : uri;
        }
    }

    /**
     * Enters the module into the web service and gives its singletons their containers.
     */
    public void load() {
        WebService.getInstance().enter(this);
        this.ejbModule.load();
    }

    public void unload() {
        WebService.getInstance().leave(this);
        this.ejbModule.unload();
    }
}
