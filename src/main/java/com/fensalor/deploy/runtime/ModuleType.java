package com.fensalor.deploy.runtime;

import com.fensalor.util.StringManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ModuleType implements Serializable
{
    // ================ Enum value definition =================

    public static final ModuleType EAR = new ModuleType(0);
    public static final ModuleType EJB = new ModuleType(1);
    public static final ModuleType CAR = new ModuleType(2);
    public static final ModuleType RAR = new ModuleType(3);
    public static final ModuleType WAR = new ModuleType(4);

    // Private values used for converting to string
    private static final String[] stringTable = { "ear", "ejb", "car", "rar", "war" };

    // ==================== attributes ========================

    protected ModuleType(int value)
    {
        this.value = value;
    }

    private int value;

    // =================== public operations ==================

    public int getValue()
    {
        return value;
    }

    public String getModuleExtension()
    {
        // EJB and CAR both map to ".jar", so an extension does not identify a single type.
        return moduleExtension[value];
    }

    public String getModuleDescriptor()
    {
        return moduleDescriptor[value];
    }

    public String getModuleConfig()
    {
        return moduleConfig[value];
    }

    public static ModuleType getModuleType(int index)
    {
        // Only 0 to 4 are valid; any other index throws ArrayIndexOutOfBoundsException.
        return enumValueTable[index];
    }

    /**
     * A static method for getting module type based on a given file. It
     * uses the J2EE standard deployment descriptors and raises an
     * InvalidModuleException if none is found, so it only determines the
     * exact module type.
     *
     * @param file the given file object
     * @return The module type of specified file.
     * @throws InvalidModuleException if this file is an invalid module.
     */
    public static ModuleType getExactModuleType(File file)
            throws InvalidModuleException
    {
        if(!file.exists())
            throw new InvalidModuleException(sm.get("MODULE_FILE_NOT_FOUND", file));
        ModuleType moduleType = getModuleTypeByDeploymentDescriptor(file);
        if(moduleType != null)
            return moduleType;
        else
            throw new InvalidModuleException(sm.get("MODULE_DD_NOT_FOUND", file));
    }

    /**
     * A static method for getting module type based on a given file. It
     * firstly tries to use J2EE standard deployment descriptors, then the
     * extension name, then the module contents.
     * 
     * <p>In case of there's no deployment descriptor and the module type is
     * undetermined, this method will judge the specified file as an EAR
     * application by default.</p>
     *
     * @param file The given file object.
     * @return The module type of specified file.
     */
    public static ModuleType getModuleType(File file)
            throws InvalidModuleException
    {
        if(!file.exists())
            throw new InvalidModuleException(sm.get("MODULE_FILE_NOT_FOUND", file));
        ModuleType moduleType = getModuleTypeByDeploymentDescriptor(file);
        if(moduleType != null)
            return moduleType;
        // Without a descriptor, the extension decides next, then a WEB-INF entry, then the
        // manifest and EJB content checks. Anything still unmatched defaults to EAR.
        String filename = file.getName().toLowerCase();
        if(filename.endsWith(".ear"))
            return EAR;
        if(filename.endsWith(".war"))
            return WAR;
        if(filename.endsWith(".rar"))
            return RAR;
        if(maybeWebModule(file))
            return WAR;
        // A directory not named *.jar skips the client and EJB checks and falls through to EAR.
        if((file.isFile() || filename.endsWith(".jar")))
        {
            if(maybeApplicationClientModule(file))
                return CAR;
            if(EJBModule.maybeEjbModule(file))
                return EJB;
        }
        return EAR;
    }

    /**
     * Returns the type of the first descriptor found in table order, or null when none exists. An
     * archive holding both application.xml and ejb-jar.xml is therefore an EAR.
     */
    private static ModuleType getModuleTypeByDeploymentDescriptor(File file)
        throws InvalidModuleException
    {
        if(!file.isDirectory())
        {
            try
            {
                JarFile jar = new JarFile(file);
                for(int i = 0; i < moduleDescriptor.length; i++)
                {
                    String dd = moduleDescriptor[i];
                    if(jar.getEntry(dd) != null)
                    {
                        jar.close();
                        return enumValueTable[i];
                    }
                }
                jar.close();
            } catch(IOException ex)
            {
                // A plain file that cannot be opened as a jar is rejected rather than treated as
                // having no descriptor.
                throw new InvalidModuleException(sm.get("INVALID_MODULE_FILE", file), ex);
            }
        } else
        {
            for(int i = 0; i < moduleDescriptor.length; i++)
            {
                String dd = moduleDescriptor[i];
                // Descriptor paths use '/', so they are converted to the platform separator for
                // directory lookups.
                File dde = new File(file, dd.replace('/', File.separatorChar));
                if(dde.exists())
                    return enumValueTable[i];
            }
        }
        return null;
    }

    private static boolean maybeApplicationClientModule(File file)
    {
        JarFile jar = null;
        InputStream input = null;
        Manifest manifest = new Manifest();
        try
        {
            if(file.isDirectory())
            {
                File mf = new File(file, JarFile.MANIFEST_NAME.replace('/',
                                                                      File.separatorChar));
                input = new FileInputStream(mf);
                manifest.read(input);
            } else
            {
                jar = new JarFile(file);
                JarEntry mf = jar.getJarEntry(JarFile.MANIFEST_NAME);
                if(mf != null)
                {
                    input = jar.getInputStream(mf);
                    manifest.read(input);
                }
            }
        } catch(IOException ex) { }
        finally
        {
            if(input != null)
                try
                {
                    input.close();
                } catch(IOException ex) { }
            if(jar != null)
            {
                try
                {
                    jar.close();
                } catch(IOException ex) { }
            }
        }
        Attributes attrs = manifest.getMainAttributes();
        if(attrs != null) {
            // Only the presence of a Main-Class attribute marks an application client; its value
            // is not checked.
            Object mainClassName = attrs.get(Attributes.Name.MAIN_CLASS);
            if(mainClassName != null)
                return true;
        }
        return false;
    }

    private static boolean maybeWebModule(File file)
    {
        boolean hasDD = false;
        if(file.isDirectory())
        {
            File dir = new File(file, "WEB-INF");
            hasDD = dir.exists() && dir.isDirectory();
        } else
        {
            try
            {
                JarFile jar = new JarFile(file);
                hasDD = jar.getEntry("WEB-INF") != null;
                jar.close();
            } catch(IOException ex)
            {
                hasDD = false;
            }
        }
        if(!hasDD)
            hasDD = isSipWebModule(file);
        return hasDD;
    }

    /**
     * With SIP on, a SIP application archive (*.sar, a name the application also strips) is a web
     * module even without a WEB-INF entry; other files keep their own checks.
     */
    private static boolean isSipWebModule(File file)
    {
        return Boolean.getBoolean("com.fensalor.sip") && file.getName().toLowerCase().endsWith(".sar");
    }

    public String toString()
    {
        return stringTable[value];
    }

    // =========== support for serialization ===========

    public Object readResolve()
    {
        return enumValueTable[value];
    }

    /**
     * Must stay declared after the five constants: static fields initialize in text order, so
     * moved above them this table would hold nulls. Index i must equal the value of the constant
     * at position i.
     */
    private static final ModuleType[] enumValueTable = { EAR, EJB, CAR, RAR, WAR };

    // Extensions supplied for each module type.
    private static final String[] moduleExtension = {".ear", ".jar", ".jar", ".rar", ".war"};

    // Deployment Descriptors file supplied for each module type.
    private static final String[] moduleDescriptor = {
            "META-INF/application.xml",
            "META-INF/ejb-jar.xml",
            "META-INF/application-client.xml",
            "META-INF/ra.xml",
            "WEB-INF/web.xml" };

    // Fensalor Specific Deployment Configuration files supplied for each module
    // type.
    private static final String[] moduleConfig = {
            "META-INF/fensalor-application.xml",
            "META-INF/fensalor-ejb-jar.xml",
            "META-INF/fensalor-client.xml",
            "META-INF/fensalor-ra.xml",
            "WEB-INF/fensalor-web.xml" };

    private static StringManager sm = StringManager.getManager();
}
