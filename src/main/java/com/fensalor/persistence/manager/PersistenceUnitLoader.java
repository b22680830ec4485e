/*
 * Reads META-INF/persistence.xml from application roots, folders or jars, into Unit records kept
 * by unit name, and later has each unit's JPA provider make an EntityManagerFactory that is cached
 * per name. addPersistenceUnitRoot must run for a root before getEntityManagerFactory can find its
 * units; an unknown name throws PersistenceException. Each Unit is the PersistenceUnitInfo the
 * provider reads: listed classes, exclude flag and properties from the XML, classes loaded by the
 * root's loader, and temporary loaders parented on the application loader. close closes the
 * factories and those temporary loaders.
 */
package com.fensalor.persistence.manager;

import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.persistence.PersistenceException;
import javax.persistence.SharedCacheMode;
import javax.persistence.ValidationMode;
import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds the persistence units of an application (META-INF/persistence.xml of each root) and
 * makes each unit's EntityManagerFactory once, through the JPA provider's container path.
 */
public class PersistenceUnitLoader {

    /**
     * Provider class used when a unit names no provider element.
     */
    private static final String DEFAULT_PROVIDER = "org.eclipse.persistence.jpa.PersistenceProvider";

    /**
     * Application loader: the parent of every unit's temporary class loaders.
     */
    private ClassLoader loader;
    private Logger log;
    /**
     * Units by name; a later root that declares the same name replaces the earlier unit.
     */
    private Map<String, Unit> units = Utils.newMap();
    /**
     * Factories already made, by unit name; an entry stays until close, even if its unit is
     * replaced.
     */
    private Map<String, EntityManagerFactoryImpl> factories = Utils.newMap();

    private PersistenceUnitLoader(ClassLoader loader, Logger log) {
        this.loader = loader;
        this.log = log;
    }

    /**
     * Returns a loader whose units load their classes under the given application loader.
     */
    public static PersistenceUnitLoader create(ClassLoader loader, Logger log) {
        return new PersistenceUnitLoader(loader, log);
    }

    /**
     * Remembers the units that the root's META-INF/persistence.xml declares, their classes
     * loaded by the application loader; a root without it is ignored.
     *
     * @param root a folder or a jar
     */
    public void addPersistenceUnitRoot(File root)
        throws IOException {
        // Delegates to the synchronized overload, so the root's classes are taken to load through
        // the application loader itself.
        addPersistenceUnitRoot(root, this.loader);
    }

    /**
     * Remembers the units of the root, their classes loaded by the loader that loads the root.
     *
     * @param root a folder or a jar
     * @param loader the loader of the root's classes
     */
    public synchronized void addPersistenceUnitRoot(File root, ClassLoader loader)
        throws IOException {
        // A folder root is read from its file; a path that is neither a folder nor a file adds
        // nothing and throws nothing.
        if (root.isDirectory()) {
            File xml = new File(root, "META-INF/persistence.xml");
            if (xml.isFile()) {
                try (InputStream in = new FileInputStream(xml)) {
                    readUnits(root, in, loader);
                }
            }
        } else if (root.isFile()) {
            // Opening a file that is not a valid jar throws here as an IOException to the caller.
            try (JarFile jar = new JarFile(root)) {
                ZipEntry entry = jar.getEntry("META-INF/persistence.xml");
                if (entry != null) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        readUnits(root, in, loader);
                    }
                }
            }
        }
    }

    private void readUnits(File root, InputStream in, ClassLoader loader)
        throws IOException {
        NodeList list;
        try {
            // The default factory is not namespace aware, so persistence-unit, class, property and
            // the other elements are matched by their literal tag names, anywhere below the
            // element searched.
            list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getElementsByTagName("persistence-unit");
        } catch(Exception ex) {
            // Any parse or parser setup failure becomes an IOException naming the root, and units
            // read earlier from other roots stay recorded.
            throw new IOException(root + ": " + ex.getMessage(), ex);
        }
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            // The unit's root URL is the folder or jar itself; its temporary loaders get the
            // application loader as parent, its classes the root's own loader.
            Unit unit = new Unit(e.getAttribute("name"), root.toURI().toURL(), this.loader, loader);
            unit.provider = text(e, "provider");
            NodeList classes = e.getElementsByTagName("class");
            for (int j = 0; j < classes.getLength(); j++) {
                unit.classes.add(classes.item(j).getTextContent().trim());
            }
            String exclude = text(e, "exclude-unlisted-classes");
            // Any text but exactly "false" sets the flag: an empty <exclude-unlisted-classes/>
            // gives "" and so true, "false" gives false, and "FALSE" gives true because the
            // compare is case-sensitive.
            unit.excludeUnlisted = exclude != null && !exclude.equals("false");
            NodeList props = e.getElementsByTagName("property");
            for (int j = 0; j < props.getLength(); j++) {
                Element p = (Element) props.item(j);
                unit.properties.setProperty(p.getAttribute("name"), p.getAttribute("value"));
            }
            // Same name as a unit already recorded: the new unit replaces it.
            this.units.put(unit.name, unit);
            this.log.debug("Persistence unit " + unit.name + " in " + root, null);
        }
    }

    private static String text(Element e, String tag) {
        NodeList list = e.getElementsByTagName(tag);
        // Trimmed text of the first matching descendant, or null when there is none.
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    /**
     * Returns the unit's factory, made by its provider on the first call.
     *
     * @throws PersistenceException for an unknown unit or when the provider fails
     */
    public synchronized EntityManagerFactoryImpl getEntityManagerFactory(String unitName)
        throws PersistenceException {
        // A cached factory is returned even if it has since been closed through the wrapper; only
        // close empties the cache.
        EntityManagerFactoryImpl emf = this.factories.get(unitName);
        if (emf != null) {
            return emf;
        }
        Unit unit = this.units.get(unitName);
        if (unit == null) {
            throw new PersistenceException("Persistence unit not found: " + unitName);
        }
        PersistenceProvider provider;
        try {
            // The provider is created anew for each unit's first factory; nothing is shared
            // between units.
            String name = unit.provider != null ? unit.provider : DEFAULT_PROVIDER;
            // Loaded through the unit's class loader, so the provider class must be visible to the
            // loader of the unit's root.
            provider = (PersistenceProvider) Class.forName(name, true, unit.getClassLoader())
                .getDeclaredConstructor().newInstance();
        } catch(ReflectiveOperationException ex) {
            // Class lookup and constructor failures surface as PersistenceException, and nothing
            // is cached, so a later call tries again.
            throw new PersistenceException(ex);
        }
        Map<String, Object> map = Utils.newMap();
        // Turns off EclipseLink weaving, which would need class transformers; addTransformer below
        // drops any transformer it is given.
        map.put("eclipselink.weaving", "false");
        // If the provider throws, nothing is cached and the exception reaches the caller.
        emf = new EntityManagerFactoryImpl(provider.createContainerEntityManagerFactory(unit, map));
        this.factories.put(unitName, emf);
        return emf;
    }

    /**
     * Closes every factory made and the units' temporary class loaders.
     */
    public synchronized void close() {
        // Closes only factories still open, then forgets them all; units stay recorded, so a later
        // getEntityManagerFactory makes a fresh factory.
        for (EntityManagerFactoryImpl emf : this.factories.values()) {
            if (emf.isOpen()) {
                emf.close();
            }
        }
        this.factories.clear();
        for (Unit unit : this.units.values()) {
            // Each temporary loader a provider asked for is closed; a failed close is only logged,
            // so the rest still close.
            for (URLClassLoader cl : unit.loaders) {
                try {
                    cl.close();
                } catch(IOException ex) {
                    this.log.debug("Close class loader failed.", ex);
                }
            }
        }
    }

    /**
     * One unit of a persistence.xml, as the provider sees it.
     */
    private static class Unit implements PersistenceUnitInfo {

        private String name;
        private String provider;
        private List<String> classes = Utils.newList();
        private boolean excludeUnlisted;
        private Properties properties = new Properties();
        private URL root;
        /**
         * Parent of the temporary loaders, the application loader.
         */
        private ClassLoader parent;
        /**
         * Loader of the unit's classes, the one given for its root.
         */
        private ClassLoader loader;
        private List<URLClassLoader> loaders = Utils.newList();

        Unit(String name, URL root, ClassLoader parent, ClassLoader loader) {
            this.name = name;
            this.root = root;
            this.parent = parent;
            this.loader = loader;
        }

        public String getPersistenceUnitName() { return this.name; }
        public String getPersistenceProviderClassName() { return this.provider; }
        /**
         * Always resource-local with no data sources, so any connection the provider opens must be
         * set through the unit's properties.
         */
        public PersistenceUnitTransactionType getTransactionType() {
            return PersistenceUnitTransactionType.RESOURCE_LOCAL;
        }
        public DataSource getJtaDataSource() { return null; }
        public DataSource getNonJtaDataSource() { return null; }
        public List<String> getMappingFileNames() { return Utils.newList(); }
        public List<URL> getJarFileUrls() { return Utils.newList(); }
        public URL getPersistenceUnitRootUrl() { return this.root; }
        public List<String> getManagedClassNames() { return this.classes; }
        public boolean excludeUnlistedClasses() { return this.excludeUnlisted; }
        public SharedCacheMode getSharedCacheMode() { return SharedCacheMode.UNSPECIFIED; }
        public ValidationMode getValidationMode() { return ValidationMode.AUTO; }
        public Properties getProperties() { return this.properties; }
        /**
         * Reported as 2.2 whatever version the file declares.
         */
        public String getPersistenceXMLSchemaVersion() { return "2.2"; }
        public void addTransformer(ClassTransformer transformer) { }

        /** The loader of the unit's classes: the one that loads its root for the application. */
        public ClassLoader getClassLoader() {
            return this.loader;
        }

        public synchronized ClassLoader getNewTempClassLoader() {
            // Each call makes a new loader over the root alone, parented on the application
            // loader, and records it so close can release it.
            URLClassLoader cl = new URLClassLoader(new URL[] { this.root }, this.parent);
            this.loaders.add(cl);
            return cl;
        }
    }
}
