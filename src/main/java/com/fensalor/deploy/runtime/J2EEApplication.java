/*
 * Represents one deployed application, either an EAR or a single EJB, WAR, RAR or client module,
 * as a managed Service. load() detects the module type, builds a fresh class loader and
 * persistence-unit loader, and reads application.xml (or scans the directory) into the modules
 * array. It then reads the server-side config and role mappings, trims each module's manifest
 * class path and, if the cdi property is set, starts CDI. startService runs load() and then
 * startApplication (JACC, mail binding, MBean registration, module load and start, eager
 * singletons), with the current application marked in a thread-local throughout. stopService and
 * stopApplication undo these steps roughly in reverse and finish with clear(). Host allow/deny
 * patterns, role assignment with config saving, and XML writing of the descriptors share the same
 * fields.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.cdi.CDIDeploymentLifeCycleIntegration;
import com.fensalor.cdi.DeploymentImpl;
import com.fensalor.ejb.container.EJBInvocation;
import com.fensalor.ejb.container.SingletonContainer;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.org.jboss.weld.bootstrap.WeldBootstrap;
import com.fensalor.persistence.manager.EntityManagerFactoryImpl;
import com.fensalor.persistence.manager.PersistenceUnitLoader;
import com.fensalor.security.Role;
import com.fensalor.security.RoleMapper;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;
import com.fensalor.server.ServerLifeCycleManager;
import com.fensalor.service.Service;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.web.WebService;
import com.fensalor.xml.reader.Attributes;
import com.fensalor.xml.reader.Doctype;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;
import com.fensalor.xml.ws.WebServiceEjbRegistry;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.PersistenceException;
import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.security.jacc.PolicyContextException;

import org.xml.sax.InputSource;

/**
 * J2EE应用对应的 Service 。
 *
 */
public class J2EEApplication
    extends Service
    implements J2EEApplicationMBean
{

    
    //----------------------------------------
    // properties
    //----------------------------------------

    private String name;
    /**
     * Relative path resolved through Config.getFile into sourceFile; the constructor and setPath
     * always update both together.
     */
    private String path;
    /**
     * When non-empty, getConfigURL reads the server config from this file instead of the META-INF
     * config inside the application.
     */
    private String configPath;

    /**
     * Set from sourceFile at the start of every load(); EAR takes the multi-module branch and the
     * other types build exactly one module.
     */
    private ModuleType moduleType;
    private File sourceFile;
    /**
     * Root for extracted archives, temp files and saved config. When null, loadEAR reads the
     * archive without extracting it and saveConfig writes nothing.
     */
    private File installDir;
    /**
     * Plugin extension directory; stopApplication deletes its contents whenever it exists.
     */
    private File extendDir;
    /**
     * Set only by loadEAR after unpacking an archive EAR. While set, getResource, getRootDir and
     * the module file lookups read from it instead of the archive.
     */
    private File explodeDir;

    /**
     * Stays null until loadEAR assigns it or getLibraryDirectory defaults it to "lib". An empty
     * value read from application.xml makes addJars skip library jars altogether.
     */
    private String libraryDirectory;

    // descriptor info
    private String applicationName;
    /**
     * Icon, display name and description come from application.xml (or the single module's
     * descriptor) and are written back by writeXml; clear() resets them.
     */
    private String smallIcon;
    private String largeIcon;
    private String displayName;
    private String description;

    /**
     * First entry of the comma-separated host list given to setVirtualHost; virtualHostAlias holds
     * the trimmed remaining entries.
     */
    private String virtualHost;
    private String[] virtualHostAlias;
    
    /**
     * Raw host lists are kept for the getters, and the parsed pattern arrays are what isAllowHost
     * and isDenyHost test. A null array means that list is not checked.
     */
    private String denyHosts;
    private IPPattern[] denyHostsIPPattern;
    private String allowHosts;
    private IPPattern[] allowHostsIPPattern;


    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private String baseContext;
    private String startType = "auto";
    /**
     * lastModified of the source file, taken when a single module is loaded or an archive EAR is
     * unpacked; 0 until then.
     */
    private long timestamp = 0L;

    /**
     * Raw text of application.xml for an EAR, or the single module's own descriptor otherwise.
     */
    private String deploymentDescriptor = null;
    /**
     * Cached output of getDeploymentConfigurator; clear() drops it so the next call rebuilds it.
     */
    private String deploymentConfigurator = null;

    /**
     * Empty until load() fills it; clear() resets it to an empty array, so loops over it never see
     * null.
     */
    private J2EEModule modules[] = new J2EEModule[0];

    /**
     * Created in each load() and closed and nulled in stopApplication; getEntityManagerFactory
     * needs it non-null.
     */
    private PersistenceUnitLoader persistenceLoader;

    /**
     * Keyed by JNDI name, so a second mail-session with the same name replaces the first.
     */
    private Map<String, JavaMailResource>mailResources = Utils.newMap();

    /**
     * Roles declared in application.xml and by the modules; load() adds a module role only when
     * the name is not already present.
     */
    private Map<String, Role> securityRoles = Utils.newMap();
    /**
     * Role-to-principal mappings read by readRoleMapper, changed by assignRole/unassignRole and
     * written out by writeRoleMapper.
     */
    private RoleMapper roleMapper = new RoleMapper();
    /**
     * Created and committed by initialJACC when the application starts, deleted and nulled in
     * stopApplication.
     */
    private PolicyConfiguration policyConfig;

    /**
     * Replaced by a new loader on each load(); clear() calls exit() on the old one and drops it.
     */
    private DynamicClassLoader loader;

    private boolean initialize_in_order = true;

    private String realmName;
    /**
     * Only a config value of "false" (any case) turns this off, and writeRoleMapper writes the
     * element only in that case.
     */
    private boolean isPwdTransEncrypted = true; // 是否加密传输密码

    /**
     * A new AppContext is created on every start and given the shared envContext.
     */
    private AppContext appContext;
    /**
     * Holds the env-entry and reference entries read by readEnvRef from application.xml; kept
     * across restarts.
     */
    private EnvContext envContext = new EnvContext();

    static StringManager sm = StringManager.getManager();

    /**
     * Created lazily by getComparator and then shared by all callers.
     */
    private static Comparator<? super J2EEApplication> comparator;

    /**
     * Name/value pairs from the application-properties section of the server config, filled by
     * loadApplicationProperties.
     */
    private Map<String, String> applicationProperties = Utils.newMap();

    /**
     * Set from a string by setGlobalSession; only "true" in any case makes it true.
     */
    private boolean isGlobalSession = false;

    //应用版本
    private String objectVersion;
    //去除版本后缀的应用名字
    private String informalName;

    /**
     * 用于发布版本化应用之间的分隔字符
     */
    public static final String VERSION_SEPARATOR = System.getProperty("com.fensalor.version.separator", "$");

    /**
     * 应用版本的默认值 ：1.0
     */
    public static final String DEFAULT_APP_VRESION = "1.0";
    /**
     * 应用mxbean name前部
     */
    public  String oid;

    /**
     * Leading part of every OID that getMxBeanOID builds; the application oid and the module
     * numbers are appended after it.
     */
    private  static final String OID_PREFIX = "1.3.6.1.4.1.6888.4.";
    /**
     * Flag set by the caller through setSystemApplication; nothing in this class reads it.
     */
    private boolean systemApplication = false;

    /**
     * Manifest main attribute read by getFensalorApplcationVersion to get the application version.
     */
    public static final String FENSALOR_APPLICATION_VERSION = "Fensalor-Application-Version";
    private static final String META_INF_MANIFEST_PATH = "META-INF/MANIFEST.MF";

    // application load on start.
    private int loadOn = 50;

    /**
     * Singleton containers with the most recently initialized first, so iterating it destroys them
     * in reverse order of creation.
     */
    private List<SingletonContainer> singletonInitReverseOrder;

    /**负责lifecycle定制扩展*/
    private ServerLifeCycleManager slcmanager = null;
    
    /**
     * deployPolicy and waitTimeout are only stored and returned here.
     */
    private String deployPolicy;
    private Integer waitTimeout;

    /** weld bootstrap **/
    private WeldBootstrap weldBootstrap;
    /**
     * WELD 
     */
    private DeploymentImpl weldDepolyment;
    
    /**
     * CDI 是否已经 Ready 
     */
    private boolean weldContainerStarted = false;

    /**
     * Upper bound for the name of the directory an EAR is unpacked into; loadEAR shortens the
     * application name to stay within it.
     */
    private static final int MAX_PATH_LENGTH = 255;
    /**
     * Subdirectory of installDir that holds unpacked EARs; loadEAR keeps only the current
     * extraction there.
     */
    private static final String EXPLODE_DIR = "jarfiles";
    private static final String TEMP_DIR = "tmpfiles";
    /**
     * Server config path inside the application; CONFIG_FILE is the same path with the platform
     * separator for the saved copy under installDir.
     */
    private static final String CONFIG_URI = "META-INF/fensalor-application.xml";
    
    /**
     * 获取 lib 目录 
     */
    public String getLibraryDirectory(){
    	
    	// The default is stored in the field, so later reads, including addJars, also see "lib"
    	// after this getter runs.
    	if (libraryDirectory==null){
    		libraryDirectory="lib";
    	}
    	
    	return libraryDirectory;
    }
   
    /**
     * Weld 部署信息 
     * @return
     */
    public DeploymentImpl getWeldDepolyment() {
        return weldDepolyment;
    }
    
    /**
     * weld Bootstarp 信息 
     * @return
     */
    public WeldBootstrap getWeldBootstrap(){
        return weldBootstrap;
    }

    public void setWeldBootstrap(WeldBootstrap weldBootstrap){
        this.weldBootstrap = weldBootstrap;
    }

    public void setWeldDepolyment(DeploymentImpl weldDepolyment) {
        this.weldDepolyment = weldDepolyment;
    }
    
    public void setWeldContainerStarted(boolean value) {
        this.weldContainerStarted = value;
    }
    
    public boolean isWeldContainerStarted() {
        return this.weldContainerStarted;
    }
    
    /**
     * 判断应用是否支持 CDI 
     * @return
     */
	public boolean isSupportCDI() {
		boolean isCDIApp = false;

		// With no Weld deployment assigned, the application counts as not supporting CDI.
		if (weldDepolyment != null) {
			isCDIApp = weldDepolyment.getAppBeanDeploymentArchive().isAppSupportCDI();
		}

		return isCDIApp;
	}
    
    //----------------------------------------
    // constructor
    //----------------------------------------

    public J2EEApplication() {
    }

    /**
     * 构造函数。
     *
     * @param name  应用的名称
     * @param appPath  应用的路径（相对路径）
     * @param configPath  应用的配置路径（相对路径）
     */
    public J2EEApplication(String name, String appPath, String configPath) {
        // installDir is not set here, so an archive EAR is read in place until setInstallDir is
        // called before load().
        super("J2EEApplication", name, J2EEServer.OBJECT_NAME);
        this.name = name;
        this.path = appPath;
        this.sourceFile = Config.getFile(appPath);
        this.configPath = configPath;
        this.setLogger(Logger.getLogger("application." + name));
    }

    //----------------------------------------
    // utilities
    //----------------------------------------

    /**
     * 调入构造对象方法。
     *
     * @param file  应用文件。
     * @return J2EEApplication 对象。
     */
    public static J2EEApplication open(File file)
        throws IOException, ScanException, InvalidModuleException {
        return open(file, null);
    }

    /**
     * 调入构造对象方法。
     *
     * @param file  应用文件。
     * @param configFile  配置文件。
     * @return J2EEApplication 对象。
     */
    public static J2EEApplication open(File file, File configFile)
        throws IOException, ScanException, InvalidModuleException {
        // The temp directory becomes installDir, so an archive EAR is unpacked there; a shutdown
        // hook removes it when the JVM exits.
        final File tempDir = FileUtil.makeTempDir("app", null);
        Thread cleaner = new Thread() {
            public void run() {
                FileUtil.removeDir(tempDir);
            }
        };
        Runtime.getRuntime().addShutdownHook(cleaner);

        J2EEApplication app = new J2EEApplication();
        app.name = file.getName();
        app.path = file.getAbsolutePath();
        app.sourceFile = file;
        app.configPath = configFile == null ? null : configFile.getAbsolutePath();
        app.installDir = tempDir;
        app.extendDir = new File(new File(Config.getFile("deploy"), ".extends"), app.name);
        // The returned application is loaded, with its modules and config read, but not started.
        app.load();
        return app;
    }

    /**
     * Saved config, lifecycle file and temp file paths use the platform separator because they are
     * resolved against installDir as Files.
     */
    private static final String CONFIG_FILE = CONFIG_URI.replace('/', File.separatorChar);

    private static final String LIFECYCLE_URI = "META-INF/fensalor-lifecycle.xml";
    private static final String LIFECYCLE_FILE = LIFECYCLE_URI.replace('/', File.separatorChar);

    private static final String TEMP_CONFIG_FILE = "META-INF" + File.separator + "fensalor-application.tmp";

    private void makeObjectVersion(){

        // Version comes from the manifest attribute, with "1.0" when the manifest or attribute is
        // missing.
        objectVersion = getFensalorApplcationVersion(getPath());
        if(null ==objectVersion ){
            objectVersion = DEFAULT_APP_VRESION ;
        }


        // informalName is the name before the first VERSION_SEPARATOR, e.g. "shop$2.0" gives
        // "shop" with the default "$". Without a separator it stays null, and getInformalName
        // falls back to the full name.
        int index = this.name.indexOf(VERSION_SEPARATOR);

        if(   index > -1 ){
            this.informalName  = this.name.substring(0, index) ;
        }
    }

    public String getObjectVersion(){
        return this.objectVersion;
    }
    /**
     * Looks only at the first module of a WAR. The known Axis2 servlet is checked first, then Axis
     * 1, then the class named by the fensalor.axis.keyclass property. Any error counts as "normal".
     */
    public String getSpecialType(){
        // Any other module type is reported as "normal" without looking at servlets.
        if(this.getModuleType().equals(ModuleType.WAR)){
            try {
                WebModule wm = (WebModule)this.getModuleList()[0];
                ServletModel servlet = wm.getServletByClassName("org.apache.axis2.transport.http.AxisServlet");
                if(servlet != null)
                    return "axis2";

                servlet = wm.getServletByClassName("org.apache.axis.transport.http.AxisServlet");
                if(servlet != null)
                    return "axis1";
                
                String keyClass = System.getProperty("fensalor.axis.keyclass");
                if(keyClass == null)
                	return "normal";

                servlet = wm.getServletByClassName(keyClass);
                if(servlet == null)
                	return "normal";
                
                return "axis";
            } catch (Exception e) {
                return "normal";
            }
        }else{
        	return "normal";
        }
    }
    
    /**
     * The services directory is WEB-INF/services inside an exploded WAR, or
     * docroot/WEB-INF/services under the module's temp directory for an archive. If the directory
     * does not exist, File.list returns null and so does this method; non-WAR types or errors give
     * an empty array.
     */
    public String[] fetchAppAARs(){
    	if(this.getModuleType().equals(ModuleType.WAR)){
            try {
                WebModule wm = (WebModule)this.getModuleList()[0];
                File source = wm.getSourceFile();
                File servicesDir=null;
                if(source.isDirectory()){
                	servicesDir = new File(source ,"WEB-INF/services");
                }else{
                	servicesDir =  new File(wm.getTempDir(),"docroot/WEB-INF/services");
                }
                
	            String[] aars = servicesDir.list(new FilenameFilter()
	            { 
	                public boolean accept(File dir, String name)
	                { 
	                    return name.toLowerCase().endsWith(".aar");
	                }
	            }); 
	            return aars;
            } catch (Exception e) {
                // empty
            }
        }
    	
    	return new String[0];
    }
    
    /**
     * Returns false for non-WAR types or a null array, true once every name has been processed.
     * Null names and names whose canonical path falls outside the services directory are skipped,
     * e.g. "../x.aar". The delete() result is not reported.
     */
    public boolean delAppAARs(String[] names){
            	
        if(this.getModuleType().equals(ModuleType.WAR) && names!=null){
            try {
            	WebModule wm = (WebModule)this.getModuleList()[0];
            	File source = wm.getSourceFile();
                File servicesDir=null;
                if(source.isDirectory()){
                	servicesDir = new File(source ,"WEB-INF/services");
                }else{
                	servicesDir =  new File(wm.getTempDir(),"docroot/WEB-INF/services");
                }
                // The trailing separator keeps a sibling such as "services2" from passing the
                // prefix test.
                String servicesPath = servicesDir.getCanonicalPath() + File.separator;
                for(String aarName :names){
                	if (aarName == null) {
                		continue;
                	}
                	File aarFile = new File(servicesDir,aarName);
                	if (!aarFile.getCanonicalPath().startsWith(servicesPath)) {
                		continue;
                	}
                	aarFile.delete();
                }
                return true;
            } catch (Exception e) {
                return false;
            } 
        }else{
        	return false;
        }
    }
    
    /**
     * Only for a WAR and an existing file. The archive is moved, not copied, into the same
     * services directory that fetchAppAARs lists; true means no exception was thrown.
     */
    public boolean addAppAAR(String aarPath){
        
        File aar = new File(aarPath);
        
        if(this.getModuleType().equals(ModuleType.WAR) && aar.exists()){
            try {
            	WebModule wm = (WebModule)this.getModuleList()[0];
            	File source = wm.getSourceFile();
                File servicesDir=null;
                if(source.isDirectory()){
                	servicesDir = new File(source ,"WEB-INF/services");
                }else{
                	servicesDir =  new File(wm.getTempDir(),"docroot/WEB-INF/services");
                }
                File target = new File(servicesDir,aar.getName());
                aar.renameTo(target);
                return true;
            } catch (Exception e) {
                return false;
            } 
        }else{
        	return false;
        }
    }
    
    public String getInformalName(){
        // For "shop$2.0" this returns "shop"; for an unversioned name it returns the name itself.
        return this.informalName == null ? this.getName() : this.informalName;
    }


    /**
     * 返回 J2EE 应用的名字（唯一）。
     *
     * @return  J2EE 应用名字。
     */
    public String getName() {
        return this.name;
    }

    /**
     * 返回应用的本地路径名称。
     *
     * @return 应用的路径名称。
     */
    public String getPath() {
        return this.path;
    }

    /**
     * 设置应用的本地路径名称。
     *
     * @param path 新的应用本地路径名称。
     */
    public void setPath(String path) {
        // Path changes are refused while the application is running.
        if (getState() == RUNNING) {
            // The path change is refused only in the RUNNING state; otherwise sourceFile is
            // re-resolved right away.
            throw new IllegalStateException();
        }
        this.path = path;
        this.sourceFile = Config.getFile(path);
    }

    /**
     * 返回配置文件路径名称。
     *
     * @return 配置文件的路径名称。
     */
    public String getConfigPath() {
        return this.configPath;
    }

    /**
     * 设置配置文件路径名称。
     *
     * @param configPath  新的配置文件路径名称。
     */
    public void setConfigPath(String configPath) {
        // Same RUNNING-state guard as setPath; the new path is used by the next getConfigURL call.
        if (getState() == RUNNING) {
            throw new IllegalStateException();
        }
        this.configPath = configPath;
    }

    /**
     * 返回应用模块类型。
     *
     * @return 应用模块类型。
     */
    public ModuleType getModuleType() {
        return moduleType;
    }

    /**
     * 返回应用模块类型描述字符。
     *
     * @return 应用模块类型字符。
     */
    public String getModuleTypeString() {
        // Null until load() has determined the type.
        return moduleType == null ? null : moduleType.toString();
    }

    /**
     * 设置应用名字。
     *
     * @param name 新的应用名字。
     */
    public void setApplicationName(String name) {
        //Do not check app started
        this.applicationName = name;
    }

    /**
     * 返回应用名字。
     *
     * @return 应用名字。
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * 返回应用显示名称。
     *
     * @return 应用显示名称。
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * 返回应用说明性文字。
     *
     * @return 应用说明性文字。
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * 返回应用虚拟主机名。
     *
     * @return 应用虚拟主机名。
     */
    public String getVirtualHost() {
        return this.virtualHost;
    }
    public String getDenyHosts() {
        return this.denyHosts;
    }
    
    /**
     * Compiled form of one host entry. pattern holds the regex, and isSpan marks an entry whose
     * last octet range, min to max inclusive, is checked after the regex matches.
     */
    private  class IPPattern{
    	
    	Pattern pattern;
    	
    	boolean isSpan;
    	
    	int min;
    	int max;
    	
    }
    
    private IPPattern parseIP(String ip){
    	
    	StringBuilder sb = new StringBuilder();
    	// XX.XX.XX.XX-XX
    	// XX.XX.*
    	
    	// XX	  | \d{1,3}   
    	// .      | \.
    	// *	  | .*
    	// \d-\d  | min-max 
    	
    	IPPattern result = new IPPattern();
    	// Any "-" anywhere in the entry selects range parsing, which then requires all four
    	// octets.
    	result.isSpan = ip.contains("-");
    	
    	if(result.isSpan){
    		
			String [] segments = ip.split("\\.");
			// E.g. "10.0.5-9" has three segments and is rejected here.
			if(segments.length != 4){
				throw new IllegalArgumentException(" the ip is wrong, must have four segment, like 1.2.3.4 ");
			}

			// The index is advanced inside parseInt, so the loop appends exactly the first three
			// octets, each as a number followed by an escaped dot.
			for(int i=0 ;  i<3; ){
				
				int part ;
				try{
					part = Integer.parseInt(segments[i ++]);
				}catch(NumberFormatException e){
					// A "*" among the first three octets of a range entry fails parseInt and ends
					// here.
					throw new IllegalArgumentException(" wrong ip, can not use * and - together " );
				}
				sb.append(part).append("\\.");
			}

			// The fourth segment must be exactly "min-max"; "5-9-12" splits into three parts and
			// is rejected.
			String [] span = segments[3].split("-");
			if(span.length!=2){
				throw new IllegalArgumentException(" there can be only one span in the last ip segment ");
			}
			
			try{
				result.min = Integer.parseInt(span[0]);
				result.max = Integer.parseInt(span[1]);
			}catch(NumberFormatException e){
				throw new IllegalArgumentException(" must use number around - ");
			}
			
			// The regex accepts any 1-3 digit last octet; matchIPPattern then checks the range
			// numerically.
			sb.append("\\d{1,3}");
			
    	} else { // there is no span
    		
        	// Dots are escaped first so that the ".*" inserted for wildcards on the next line is
        	// not escaped as well.
        	String regex = ip.replaceAll("\\.", "\\\\.");
        	regex = regex.replaceAll("\\*", ".\\*");
        	sb.append(regex);
    	} 
    	
    	result.pattern = Pattern.compile(sb.toString());
    	
    	return result;
    }
    
    /**
     * The string is split on commas and each entry goes through parseIP, which throws
     * IllegalArgumentException for a bad entry. A null or empty string turns deny checking off.
     */
    public void setDenyHosts(String hosts) {
        this.denyHosts = hosts;
        
        if(hosts!=null && hosts.length()>0){
        	
        	String[] parts = hosts.split(",");
        	denyHostsIPPattern = new IPPattern[parts.length ];
        	
        	// preprocess the hosts into a pattern object
        	int idx = 0;
        	for(String host  : parts){
        		IPPattern pattern = parseIP(host);
        		denyHostsIPPattern[idx ++] = pattern;
        	}
        	
        } else{
        	denyHostsIPPattern = null;
        }
    }
    public String getAllowHosts(){
    	return this.allowHosts;
    }
    /**
     * Same parsing as setDenyHosts; a null or empty list makes isAllowHost accept every host.
     */
    public void setAllowHosts(String hosts){
   	 this.allowHosts=hosts;
   
        if(hosts!=null && hosts.length()>0){
        	
        	String[] parts = hosts.split(",");
        	allowHostsIPPattern = new IPPattern[parts.length ];
        	
        	// preprocess the hosts into a pattern object
        	int idx = 0;
        	for(String host  : parts){
        		IPPattern pattern = parseIP(host);
        		allowHostsIPPattern[idx ++] = pattern;
        	}
        	
        } else{
        	allowHostsIPPattern = null;
        }
   }
   
   private boolean matchIPPattern(String host, IPPattern ipPattern ){
	   
		Pattern pattern = ipPattern.pattern;
		Matcher matcher = pattern.matcher(host);

		// 匹配不成功,说明不满足正则,则肯定不会允许访问
		if (!matcher.matches()) {
			return false;
		}

		// 没有span时，正则匹配成功即可
		if (!ipPattern.isSpan) {
			return true;
		}

		// 如果有span，则需要按照span的范围进行判断
		String[] segments = host.split("\\.");
		assert (segments.length == 4);

		// get last segment
		String lastPart = segments[3];
		// The regex already guarantees a 1-3 digit last segment here, so parseInt cannot fail.
		int last = Integer.parseInt(lastPart);
		return last <= ipPattern.max && last >= ipPattern.min;
	}

    
    public boolean isCheckHost(){
    	 // True when either list is configured; a caller can skip both tests otherwise.
    	 return allowHostsIPPattern != null || denyHostsIPPattern != null;
    }
    
    public boolean isAllowHost(String host){
    	
    	
    	// With no allow list, every host is allowed; otherwise the host must match at least one
    	// entry.
    	if(allowHostsIPPattern == null){
    		return true;
    	}
    	
    	for(IPPattern p : allowHostsIPPattern){
    		if(matchIPPattern(host,p) ){
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    public boolean isDenyHost(String host){

       	// With no deny list, no host is denied; the first matching entry decides.
       	if(denyHostsIPPattern == null){
    		return false;
    	}
    	
    	for(IPPattern p : denyHostsIPPattern){
    		if( matchIPPattern(host,p) ){
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    public String[] getVirtualHostAlias() {
        return this.virtualHostAlias;
    }
    /**
     * For "a.com, b.com ,c.com" this sets virtualHost to "a.com" and aliases to ["b.com","c.com"].
     * A single host gives an empty alias array; null clears the host and also leaves an empty
     * alias array.
     */
    public void setVirtualHost(String virtualHost) {
        if (virtualHost == null) {
            this.virtualHost = null;
            this.virtualHostAlias = new String[0];
        } else {
            String hosts[] = virtualHost.split(",");
            this.virtualHost = hosts[0].trim();
            int len = hosts.length - 1;
            this.virtualHostAlias = new String[hosts.length - 1];
            if (len > 0) {
                for(int i=1; i<hosts.length; i++) {
                    hosts[i] = hosts[i].trim();
                }
                System.arraycopy(hosts, 1, this.virtualHostAlias, 0, len);
            }
        }
    }

    /**
     * 返回应用初始 URL 路径。
     *
     * @return 应用初始 URL 路径。
     */
    public String getBaseContext() {
        return this.baseContext;
    }

    /**
     * 设置应用初始 URL 路径。
     *
     * @param baseContext 新的应用初始 URL 路径。
     */
    public void setBaseContext(String baseContext) {
        this.baseContext = baseContext;
    }

    /**
     * 设置应用启动类型。
     *
     * @param type 新的应用启动类型。
     */
    public void setStartType(String type) {
        // Null falls back to "auto", so getStartType never returns null.
        if (type == null) {
            type = "auto";
        }
        this.startType = type;
    }

    /**
     * 返回应用启动类别。
     *
     * @return 应用启动类别。
     */
    public String getStartType() {
        return this.startType;
    }

    /**
     * 返回应用文件最近修改时间。
     *
     * @return 应用文件最近修改时间。
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * 返回应用文件。
     *
     * @return 应用文件。
     */
    public File getSourceFile() {
        return this.sourceFile;
    }

    /**
     * 返回应用安装目录。
     *
     * @return 应用安装目录。
     */
    public File getInstallDir() {
        return this.installDir;
    }

    /**
     * 设置应用安装目录。
     *
     * @param installDir 应用安装目录。
     */
    public void setInstallDir(File installDir) {
        this.installDir = installDir;
    }

    /**
     * 返回应用临时目录，位于安装目录（未设置时为当前工作目录）之下。
     *
     * @return 应用临时目录。
     */

    public File getTempDir() {
        File installDir = this.installDir != null ? this.installDir : new File(System.getProperty("user.dir"));
        return new File(installDir, TEMP_DIR);
    }

    //----------------------------------------
    // interface with module
    //----------------------------------------

    /**
     * 返回应用中指定资源的 URL。
     *
     * @param name 资源名字
     * @return 组成的 URL，用户定位资源。
     */
    public URL getResource(String name)
        throws MalformedURLException {
        // An archive that has not been unpacked is addressed through a jar URL with the name
        // resolved against it. Otherwise the name, with "/" turned into the platform separator, is
        // resolved as a file under explodeDir or the source directory. A null or empty name
        // returns the root URL.
        if (sourceFile.isFile() && explodeDir == null) {
            URL url = FileUtil.getJarURL(sourceFile);
            if (name == null || name.length() == 0) {
                return url;
            } else {
                return new URL(url, name);
            }
        } else {
            File file = explodeDir != null ? explodeDir : sourceFile;
            if (name == null || name.length() == 0) {
                return FileUtil.getFileURL(file);
            } else {
                name = name.replace('/', File.separatorChar);
                return FileUtil.getFileURL(new File(file, name));
            }
        }
    }

    /**
     * 返回应用的类装载器。
     *
     * @return 应用的类装载器。
     */
    public DynamicClassLoader getClassLoader() {
        return this.loader;
    }

    //----------------------------------------
    // deployer interface
    //----------------------------------------

    /**
     * 返回部署描述信息。
     *
     * @return 部署描述信息。
     */
    public String getDeploymentDescriptor() {
        return this.deploymentDescriptor;
    }


    /**
     * 返回部署信息配置。
     *
     * @return 部署信息配置。
     */
    public String getDeploymentConfigurator() {
        // Only available while running. The result is cached until clear(), and an IOException
        // caches "<error>".
        if (getState() != RUNNING) {
            return null;
        }
        // The text is built by writeServerConfig, the same writer that saveConfig uses for the
        // saved file.
        if (this.deploymentConfigurator == null) {
            try {
                StringWriter writer = new StringWriter();
                XmlWriter xml = new XmlWriter(writer);
                writeServerConfig(xml);
                xml.flush();
                this.deploymentConfigurator = writer.toString();
            } catch(IOException e) {
                this.deploymentConfigurator = "<error>";
            }
        }
        return this.deploymentConfigurator;
    }

    /**
     * 返回服务端环境的名称。
     *
     * @return 服务端环境的名称。
     */
    public String getServer() {
        return J2EEServer.OBJECT_NAME.toString();
    }

    /**
     * 返回应用部署的模块的名称。
     *
     * @return 应用部署的模块名称。
     */
    public String[] getModules() {
        // Returns the managed object names of the modules, in module order.
        String[] names = new String[modules.length];
        for(int i=0; i<names.length; i++) {
            names[i] = modules[i].getObjectName();
        }
        return names;
    }

    /**
     * 返回应用部署的模块。
     *
     * @return 应用部署的模块。
     */
    public J2EEModule[] getModuleList() {
        return this.modules;
    }

    /**
     * 返回指定资源路径的模块。
     *
     * @param uri 资源路径。
     * @return 应用部署的模块。
     */
    public J2EEModule getModule(String uri) {
        // Exact URI match, first module wins; uri must not be null because equals is called on it.
        for (J2EEModule m : modules) {
            if (uri.equals(m.getURI())) {
                return m;
            }
        }
        return null;
    }

    /**
     * 返回指定文件的模块。
     *
     * @param file 文件。
     * @return 应用部署的模块。
     */
    public J2EEModule getModule(File file) {
        // Compared with File.equals on the module's source file; addJars uses this to avoid adding
        // module archives as library jars.
        for (J2EEModule m : modules) {
            if (file.equals(m.getSourceFile())) {
                return m;
            }
        }
        return null;
    }

    /**
     * 返回指定资源路径的 WEB 模块。
     *
     * @param uri 资源路径。
     * @return 应用部署的 WEB 模块。
     */
    public WebModule getWebModule(String uri) {
        J2EEModule m = getModule(uri);
        return m instanceof WebModule ? (WebModule) m : null;
    }

    /**
     * 返回指定资源路径的 EJB 模块。
     *
     * @param uri 资源路径。
     * @return 应用部署的 EJB 模块。
     */
    public EJBModule getEJBModule(String uri) {
        J2EEModule m = getModule(uri);
        return m instanceof EJBModule ? (EJBModule) m : null;
    }

    /**
     * 返回指定资源路径的应用客户端模块。
     *
     * @param uri 资源路径。
     * @return 应用部署的应用客户端模块。
     */
    public AppClientModule getAppClientModule(String uri) {
        J2EEModule m = getModule(uri);
        return m instanceof AppClientModule ? (AppClientModule) m : null;
    }

    /**
     * 返回指定资源路径的连接器模块。
     *
     * @param uri 资源路径。
     * @return 应用部署的连接器模块。
     */
    public ConnectorModule getConnectorModule(String uri) {
        J2EEModule m = getModule(uri);
        return m instanceof ConnectorModule ? (ConnectorModule) m : null;
    }

    /**
     * 返回应用 JavaMail 接口对象。
     *
     * @return 应用 JavaMail 接口对象。
     */
    public JavaMailResource[] getMailResources() {
        // Returns a new array, so callers may change it without affecting the map.
        return this.mailResources.values().toArray(new JavaMailResource[mailResources.size()]);
    }

    /**
     * 返回指定的的 JavaMail 接口对象。
     *
     * @return 应用 JavaMail 接口对象。
     */
    public JavaMailResource getMailResource(String jndiName) {
        return this.mailResources.get(jndiName);
    }

    /**
     * 返回指定的 EntityManagerFactory 对象。
     * 
     * @param unitName 持久化单元的名称。 
     * @return EntityManagerFactory 对象。
     */
    public EntityManagerFactoryImpl getEntityManagerFactory(String unitName)
        throws PersistenceException
    {
        // Valid only between load() and stopApplication, because the loader is nulled on stop.
        return persistenceLoader.getEntityManagerFactory(unitName);
    }

    //----------------------------------------
    // Component Implementation
    //----------------------------------------

    private static final ThreadLocal<J2EEApplication> currentApp = new ThreadLocal<J2EEApplication>();

    /**
     * 返回当前线程的应用。
     *
     * @return 当前线程的应用。
     */
    public static J2EEApplication getCurrentApplication() {
        // Set only during startService, through enter() and leave(), so on other threads or
        // outside a start this returns null.
        return currentApp.get();
    }

    /**
     * 设置当前线程的应用。
     */
    private void enter() {
        currentApp.set(this);
    }

    /**
     * 重置当前线程的应用。
     */
    private void leave() {
        // Clears the slot with null instead of restoring an earlier value, so nested starts on one
        // thread do not restore the outer application.
        currentApp.set(null);
    }

    /**
     * 启动应用 Service 对象。
     */
    protected void startService()
        throws Exception {
        // The whole start runs with this application as the thread's current one, and leave() in
        // the finally clears it on success or failure. Notifications report state 0 at start, 1 on
        // success and 2 on failure.
        enter();
        try {
            DeploymentNotification n = new DeploymentNotification("deploy.start", this.name, this);
            n.setState(0);
            sendNotification(n);
            
            // A fresh AppContext each start; the env context with the descriptor references is
            // reused.
            this.appContext = new AppContext();
            this.appContext.setEnvContext(this.envContext);
           
            // load() runs on every start, so descriptors, config and the class loader are rebuilt
            // from the files each time.
            load();
            startApplication();

            // The lifecycle manager exists only when a lifecycle file was found during load().
            if (this.slcmanager != null) {
                this.slcmanager.start();
            }
                     
            n = new DeploymentNotification("deploy.start", this.name, this);
            n.setState(1);
            sendNotification(n);
            // Each WAR's context root is checked with the web service after the success
            // notification. A refusal throws into the catch below, so state 2 follows the state 1
            // already sent.
            for (J2EEModule mod : this.modules) {
				if(mod.getModuleType().equals(ModuleType.WAR)){ //is WAR
					boolean ce = WebService.getInstance().getWebServiceUtil().appCanStart(((WebModule) mod).getServerContextRoot());
					if (!ce) {
			        	throw new Exception(this.name + " does not allowed!");
					}
				}
            }
        } catch(Throwable ex) {
        	// Logging is switched off while the partial start is torn down, so cleanup errors are
        	// not logged alongside the original failure; the old level is restored even if cleanup
        	// throws.
        	Level oldLevel = log.getLevel();
        	log.setLevel(Level.OFF);
        	try {
        		stopApplication();
        	} finally {
        		log.setLevel(oldLevel);
        	}
            DeploymentNotification n = new DeploymentNotification("deploy.start", this.name, this);
            n.setState(2);
            sendNotification(n);
            // Errors and other non-Exception throwables are wrapped because this method can only
            // throw Exception.
            if (ex instanceof Exception) {
                throw (Exception) ex;
            } else {
                throw new Exception(ex);
            }
        } finally {
            leave();
        }
    }

    /**
     * 停止应用 Service 对象。
     */
    protected void stopService()
        throws Exception {
        
        // State 0 is sent before shutdown; state 1 on success, or state 2 and a rethrow if the
        // lifecycle shutdown or stopApplication fails.
        DeploymentNotification n = new DeploymentNotification("deploy.stop", this.name, this);
        n.setState(0);
        sendNotification(n);

        try {
            if (this.slcmanager != null) {
                // Lifecycle shutdown runs before the modules are stopped, the reverse of
                // startService, where it starts after them.
                this.slcmanager.shutdown();
            }
            stopApplication();
            n = new DeploymentNotification("deploy.stop", this.name, this);
            n.setState(1);
            sendNotification(n);
        } catch (Exception ex) {
            n = new DeploymentNotification("deploy.stop", this.name, this);
            n.setState(2);
            sendNotification(n);
            throw ex;
        }
    }

    /**
     * 取消部署的应用。
     */
    public void undeploy()
        throws Exception {

        // Only EJB and WAR modules are undeployed, and their errors are logged inside
        // undeployModules, so the failure branch is reached only by exceptions outside that loop.
        DeploymentNotification n = new DeploymentNotification("deploy.undeploy", this.name, this);
        n.setState(0);
        sendNotification(n);

        try {
            undeployApplication();
            n = new DeploymentNotification("deploy.undeploy", this.name, this);
            n.setState(1);
            sendNotification(n);
        } catch (Exception ex) {
            n = new DeploymentNotification("deploy.undeploy", this.name, this);
            n.setState(2);
            sendNotification(n);
            throw ex;
        }
    }

    //----------------------------------------
    // utilities
    //----------------------------------------

    private void startApplication()
        throws Exception {

    	
        //初始化 JACC
        initialJACC();

        // Bind mail resources to environment
        for (JavaMailResource mail : getMailResources()) {
            // Binding failures are swallowed inside bindMailResource, so a bad mail session does
            // not stop the start.
            bindMailResource(mail);
        }
        // Register mbeans
        MBeanServer mbeans = getMBeanServer();
        if (mbeans != null) {
            for (J2EEModule mod : this.modules) {
                try {
                    // JMX wraps exceptions thrown by the registered module; the catches rethrow
                    // the underlying cause so startService sees the module's own error.
                    mbeans.registerMBean(mod, null);
                    String dn = mod.getDisplayName();
                    // A WAR module whose display name is exactly "public_html" is also handed to
                    // the web-service EJB registry.
                    if (dn != null && dn.compareTo("public_html") == 0 && mod.getModuleType()==ModuleType.WAR) {
                    	WebServiceEjbRegistry.getRegistry().setWebModule((WebModule)mod);
                    }
                } catch(MBeanException ex) {
                    throw ex.getTargetException();
                } catch(RuntimeMBeanException ex) {
                    throw ex.getTargetException();
                } catch(RuntimeErrorException ex) {
                    throw ex.getTargetError();
                }
            }
        }
        // Connectors load first, then EJB modules, then web modules, so each later kind can find
        // resources and beans from the earlier ones. Eager singletons are created after all loads,
        // and only EJB modules are then started.
        loadModules(ModuleType.RAR);
        loadModules(ModuleType.EJB);
        loadModules(ModuleType.WAR);
        initEagerSingleton();
        startModules(ModuleType.EJB);

    }

    private void stopApplication()
        throws Exception {
        // Teardown order: singletons in reverse creation order, EJB modules stopped, all modules
        // unloaded, MBeans unregistered, mail unbound, persistence closed, the JACC policy deleted
        // and CDI stopped. clear() comes last because it closes the class loader the earlier steps
        // may still use.
        destroySingletonEJBs();
        stopModules(ModuleType.EJB);
        unloadModules(null);
        MBeanServer mbeans = getMBeanServer();
        if (mbeans != null) {
            for (J2EEModule mod : this.modules) {
                try {
                    mbeans.unregisterMBean(mod.objectName());
                } catch(Exception e) {
                    // Unregistration failures are logged at debug level only, so a module that was
                    // never registered does not interrupt the stop.
                    log.debug("Unregister J2EE module failed.", e);
                }
            }
        }
        for (JavaMailResource mail : getMailResources()) {
            unbindMailResource(mail);
        }
        if (this.persistenceLoader != null) {
            this.persistenceLoader.close();
            this.persistenceLoader = null;
        }
        if (this.policyConfig != null) {
            this.policyConfig.delete();
            this.policyConfig = null;
        }
        // 卸载CDI容器
        if(Boolean.getBoolean("com.fensalor.cdi.enabled")){
        	CDIDeploymentLifeCycleIntegration.stopCDIContainer(this);
        }
        
        clear();

        // 插件扩展
        if (this.extendDir != null && this.extendDir.exists()) {
        	FileUtil.removeDir(this.extendDir, false);
        }

        // Finalization and a full GC run once the loader and modules are released.
        System.runFinalization();
        System.gc();
    }

    private void undeployApplication()
        throws Exception {
        undeployModules(ModuleType.EJB);
        undeployModules(ModuleType.WAR);
    }

    /**
     * A null type loads every module. The first failure aborts with a DeploymentException and the
     * remaining modules are not loaded.
     */
    private void loadModules(ModuleType type)
        throws DeploymentException {
        for (J2EEModule m : modules) {
            if (type == null || m.getModuleType() == type) {
                DeploymentNotification n = new DeploymentNotification("deploy.start", this.name, this,
                    sm.get("NOTIF_LOAD_MODULE", m.getModuleReadableName()));
                n.setState(0);
                sendNotification(n);
                try {
                    m.load();
                } catch(Exception ex) {
                    throw new DeploymentException(sm.get("LOAD_MODULE_FAILED", m.getModuleReadableName()), ex);
                }
            }
        }
    }

    /**
     * Unlike loading, a failure is logged and the loop continues, so one bad module does not keep
     * the others loaded.
     */
    private void unloadModules(ModuleType type) {
        for (J2EEModule m : modules) {
            if (type == null || m.getModuleType() == type) {
                DeploymentNotification n = new DeploymentNotification("deploy.stop", this.name, this,
                    sm.get("NOTIF_UNLOAD_MODULE", m.getModuleReadableName()));
                n.setState(0);
                sendNotification(n);
                try {
                    m.unload();
                } catch(Exception ex) {
                    log.error(sm.get("UNLOAD_MODULE_FAILED", m.getModuleReadableName()), ex);
                }
            }
        }
    }

    /**
     * Same rules as loadModules: null means all types and the first failure aborts.
     */
    private void startModules(ModuleType type)
        throws DeploymentException {
        for (J2EEModule m : modules) {
            if (type == null || m.getModuleType() == type) {
                try {
                    m.start();
                } catch(Exception ex) {
                    throw new DeploymentException(sm.get("START_MODULE_FAILED", m.getModuleReadableName()), ex);
                }
            }
        }
    }

    /**
     * Failures are logged per module and the loop continues.
     */
    private void stopModules(ModuleType type) {
        for (J2EEModule m : modules) {
            if (type == null || m.getModuleType() == type) {
                try {
                    m.stop();
                } catch(Exception ex) {
                    log.error(sm.get("STOP_MODULE_FAILED", m.getModuleReadableName()), ex);
                }
            }
        }
    }

    /**
     * Failures are logged per module and the loop continues.
     */
    private void undeployModules(ModuleType type) {
        for (J2EEModule m : modules) {
            if (type == null || m.getModuleType() == type) {
                try {
                    m.undeploy();
                } catch(Exception ex) {
                    log.error(sm.get("UNDEPLOY_MODULE_FAILED", m.getModuleReadableName()), ex);
                }
            }
        }
    }

    /**
     * Both EJB and WAR modules are treated as EJB model containers. Only session beans that are
     * singletons with initOnStartup set are created now. Each creation runs inside an
     * EJBInvocation entered on InvocationContext and left in the finally; a failing bean is logged
     * and the rest still start.
     */
    private void initEagerSingleton() {
        for (J2EEModule m : modules) {
            if (m.getModuleType() == ModuleType.EJB || m.getModuleType() == ModuleType.WAR) {
                EJBModelContainer con = (EJBModelContainer) m;
                EJBModel[] ejbs = con.getEjbList();
                for (EJBModel _ejb : ejbs) {
                    if (_ejb.isSession() == false
                            || ((SessionBeanModel)_ejb).isSingleton() == false
                            || ((SessionBeanModel)_ejb).initOnStartup == false) {
                        continue;
                    }
                    SessionBeanModel ejb = (SessionBeanModel) _ejb;
                    SingletonContainer container = (SingletonContainer) ejb.getContainer();
                    EJBInvocation inv = new EJBInvocation(container, null, container.getComponent(null), null);
                    try {
                        InvocationContext.enter(inv);
                        container.createContext(inv);
                    } catch(Exception ex) {
                        log.error("Error initializing singleton session bean: " + ejb.getName(), ex);
                    } finally {
                        InvocationContext.leave(null);
                    }
                }
            }
        }
    }

    /**
     * Binds the resource in JNDI under its own name and registers it as an MBean when a server
     * exists; any failure is silently ignored.
     */
    private void bindMailResource(JavaMailResource mail) {
        try {
            InitialContext ctx = new InitialContext();
            ctx.bind(mail.getJndiName(), mail);
            if (getMBeanServer() != null) {
                getMBeanServer().registerMBean(mail, null);
            }
        } catch(Exception ex) {
        }
    }

    /**
     * Mirror of bindMailResource, with failures also ignored, so unbinding a session that was
     * never bound is harmless.
     */
    private void unbindMailResource(JavaMailResource mail) {
        try {
            InitialContext ctx = new InitialContext();
            ctx.unbind(mail.getJndiName());
            if (getMBeanServer() != null) {
                getMBeanServer().unregisterMBean(mail.objectName());
            }
        } catch(Exception ex) {
        }
    }

    /**
     * Union of declared roles and roles that only have mappings; a mapping-only role gets a new
     * Role with just its name. Declared roles win on name clashes because they are copied first.
     */
    public Role[] getSecurityRoles() {
        Map roles = new HashMap(this.securityRoles);
        for (Iterator it = this.roleMapper.getRoles().iterator(); it.hasNext();) {
            String roleName = (String) it.next();
            if ( !roles.containsKey(roleName)) {
                roles.put(roleName, new Role(roleName));
            }
        }
        return (Role[]) roles.values()
            .toArray(new Role[roles.size()]);
    }

    public Role getSecurityRole(String name) {
        return this.securityRoles.get(name);
    }

    public RoleMapper getRoleMapper() {
        return this.roleMapper;
    }

    public String getRealmName() {
        return this.realmName;
    }
    
    public boolean isPwdTransEncrypted() {
        return this.isPwdTransEncrypted;
    }

    public PolicyConfiguration getPolicyConfiguration() {
        return policyConfig;
    }
    /**
     * Users and groups are added to the named role, then the whole server config is saved; a save
     * failure is only logged, so the in-memory mapping still applies.
     */
    public void assignRole(String name, String[] users, String[] groups) {
        if (users != null) {
            for (String user : users) {
                this.roleMapper.addUserMapping(name, user);
            }
        }
        if (groups != null) {
            for (String group : groups) {
                this.roleMapper.addGroupMapping(name, group);
            }
        }
        try {
            saveConfig();
        } catch(IOException ex) {
            log.error("Failed to save application config", ex);
        }
    }

    /**
     * Removes every mapping of the role and saves the config; save failures are logged, not
     * thrown.
     */
    public void unassignRole(String name) {
        this.roleMapper.removeMapping(name);
        try {
            saveConfig();
        } catch(IOException ex) {
            log.error("Failed to save application config", ex);
        }
    }

    /**
     * Returns only principals that are not groups, in the mapper's order.
     */
    public String[] getAssignedUsers(String name) {
        List list = Utils.newList();
        for (Iterator it = this.roleMapper.getMappedPrincipals(name).iterator(); it.hasNext();) {
            Principal p = (Principal) it.next();
            if ( !(p instanceof Group)) {
                list.add(p.getName());
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Returns only Group principals, the complement of getAssignedUsers.
     */
    public String[] getAssignedGroups(String name) {
        List list = Utils.newList();
        for (Iterator it = this.roleMapper.getMappedPrincipals(name).iterator(); it.hasNext();) {
            Principal p = (Principal) it.next();
            if (p instanceof Group) {
                list.add(p.getName());
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * 加载应用配置文件。
     */
    public void load()
        throws IOException, ScanException, InvalidModuleException {
        // Steps run in this order: type, loaders, version and properties, modules, application
        // name, persistence roots, lifecycle and server config, module post-processing, roles,
        // manifest class paths and optional CDI. Later steps depend on the modules array and
        // loaders set by earlier ones.
        this.moduleType = ModuleType.getModuleType(this.sourceFile);

        this.loader = createClassLoader();
        // The persistence loader is tied to the new application loader, and both replace any
        // previous instances.
        this.persistenceLoader = PersistenceUnitLoader.create(this.loader, this.log);

        makeObjectVersion();
        loadApplicationProperties();

        if (this.moduleType == ModuleType.EAR) {
            loadEAR();
            try {
                // Application-level env entries are bound only after loadEAR has read them from
                // application.xml; naming failures become InvalidModuleException.
                this.envContext.initAppBind();
            } catch(NamingException ex) {
                throw new InvalidModuleException(ex.getMessage(), ex);
            }
        } else {
            J2EEModule module = null;
            if (this.moduleType == ModuleType.EJB) {
                // A standalone module gets the empty URI, so it resolves to the root of the source
                // file.
                module = new EJBModule(this, "", null);
            } else if (this.moduleType == ModuleType.CAR) {
                module = new AppClientModule(this, "", null);
            } else if (this.moduleType == ModuleType.RAR) {
                module = new ConnectorModule(this, "", null);
            } else if (this.moduleType == ModuleType.WAR) {
                WebModule webModule = new WebModule(this, "", null);
                // SIP support for a standalone WAR is switched on only by the com.fensalor.sip
                // system property.
                webModule.setIsSip(Boolean.getBoolean( "com.fensalor.sip"));
                module = webModule;
            } else {
                assert (false);
            }

            module.load(this.sourceFile, null);
            this.displayName = module.getDisplayName();
            this.description = module.getDescription();
            this.deploymentDescriptor = module.getDeploymentDescriptor();
            this.timestamp = this.sourceFile.lastModified();
            this.modules = new J2EEModule[] {
                module
            };
        }

        //从文件名里面获得 App 的名称，去掉常见的包后缀
        if (this.applicationName == null) {
            // Falls back to the file name minus a four-character archive suffix, case-insensitive:
            // "Shop.WAR" gives "Shop". Any other name is kept whole.
            this.applicationName = getSourceFile().getName();
            String lower = this.applicationName.toLowerCase();
            if (lower.endsWith(".ear") || lower.endsWith(".jar") || lower.endsWith(".war") || lower.endsWith(".sar")) {
                this.applicationName = this.applicationName.substring(0, this.applicationName.length() - 4);
            }
        }
        File root = this.explodeDir != null ? this.explodeDir : this.sourceFile;

        //解析persistence
        for (J2EEModule mod : this.modules) {
            // Only EJB and client modules register persistence roots here, each with its module's
            // loader. EAR-level jars were added by addJars, with the application loader.
            if (mod.getModuleType() == ModuleType.EJB || mod.getModuleType() == ModuleType.CAR) {
                // The module URI is resolved under the exploded or source root; for a standalone
                // module the empty URI gives the root itself.
                this.persistenceLoader.addPersistenceUnitRoot(new File(root, mod.getURI()), mod.getClassLoader());
            }
        }

        //加载lifecycle的配置
        loadLifeCycleConfig();
        // Lifecycle config is read before the server config, and the server config before
        // postReadDeployConfig, which runs on every module.
        loadConfig();

        for (J2EEModule mod : this.modules) {
            mod.postReadDeployConfig();
            mod.resolveExternalReferences();
        }
        for (J2EEModule mod : this.modules) {
            Role[] roles = mod.getSecurityRoles();
            for (Role role : roles) {
                // Roles from application.xml and from earlier modules take precedence over a later
                // module's role with the same name.
                if ( !this.securityRoles.containsKey(role.getName())) {
                    this.securityRoles.put(role.getName(), role);
                }
            }
        }

        // 分离lib 包下的jar ，防止将其中的 jar 重复装入classloader 中
        String libDirName = this.getLibraryDirectory();

        // For an archive source the library directory is looked up under the extraction directory.
        File lib = this.getSourceFile();
        if (lib.isFile()) {
            lib = this.getExplodeDir();
        }
        lib = new File(lib, libDirName).getCanonicalFile();

        // Canonical files of all module archives, so manifest entries that point at another module
        // are not added as plain libraries.
        ArrayList<File> mainLibs = new ArrayList<File>();
        for (J2EEModule mod : this.modules) {
            File f = mod.getModuleFile();
            try {
                if (f!=null){
                	mainLibs.add(f.getCanonicalFile());
                }
                
            } catch(IOException ex) {
            }
        }
        
        for (J2EEModule mod : this.modules) {

            ArrayList<File> libs =  new ArrayList<File>();
            List<File> files =  mod.getManifestClasspathLibs();
            
            for (File f : files) {
                // Manifest Class-Path entries that are module archives or lie directly in the
                // library directory are skipped, since addJars already put the latter on the
                // application loader. E.g. lib/util.jar is dropped while ../shared/x.jar is kept.
                if (mainLibs.contains(f) || lib.equals(f.getParentFile())) {
                    continue;
                }else{
                	libs.add(f);
                }	
            }
            
            ClassLoader cl = mod.getClassLoader();
            // Only a DynamicClassLoader receives the extra files, but every module records the
            // filtered list.
            if(cl instanceof  DynamicClassLoader){
            	 DynamicClassLoader dcl = (DynamicClassLoader)cl;
            	 for (File f : libs) {
                     dcl.addFile(f);
                 }
            }
            mod.setClasspathLibs(libs);
        }

        
        // 启用CDI时，在发布前进行CDI容器的启动
        if(Boolean.getBoolean("com.fensalor.cdi.enabled")){
            // CDI starts at the end of load, only when the system property com.fensalor.cdi.enabled
            // is true. stopApplication stops it under the same condition.
            CDIDeploymentLifeCycleIntegration.startCDIContainer(this);
        }
        
    }

    private void loadEAR()
        throws IOException, ScanException, InvalidModuleException {

        // An archive EAR is unpacked only when an install directory exists; otherwise it is read
        // in place through jar URLs.
        if (this.installDir != null && this.sourceFile.isFile()) {
            long time = this.sourceFile.lastModified();

            File extractRoot = new File(this.installDir, EXPLODE_DIR);
            String baseName = this.name;
            // The directory name is the application name plus "-" and the archive's lastModified
            // in hex, so a changed archive is unpacked into a new directory. A 250-character name
            // with a 12-character suffix is cut to 243 characters.
            String suffix = "-" + Long.toHexString(time);

            if ((baseName.length() + suffix.length()) > MAX_PATH_LENGTH) {
                baseName = baseName.substring(0, MAX_PATH_LENGTH - suffix.length());
            }
            File appDir = new File(extractRoot, baseName + suffix);
            // An existing directory with the same name is reused without unpacking again.
            if ( !appDir.exists()) {
                try {
                    appDir.mkdirs();
                    FileUtil.unpackJarFile(this.sourceFile, appDir);
                } catch(IOException ex) {
                    throw new InvalidModuleException(sm.get("INVALID_MODULE_FILE", this.sourceFile), ex);
                }
            }

            this.explodeDir = appDir;
            this.timestamp = time;
            // Every other entry under jarfiles, such as an extraction of an older archive, is
            // removed, leaving only the current one.
            File[] files = extractRoot.listFiles();
            if (files != null) {
                for (int i=0; i<files.length; i++) {
                    if ( !files[i].equals(appDir)) {
                        FileUtil.removeFile(files[i]);
                    }
                }
            }
        }
        File root = this.explodeDir != null ? this.explodeDir : this.sourceFile;

        URL url = getResource("META-INF/application.xml");
        List list = Utils.newList();
        // Without application.xml the modules are found by scanning the root, and the library
        // directory defaults to "lib" before scanning so that it is skipped.
        if (!FileUtil.exists(url)) {
            this.libraryDirectory = "lib";
            scanModules(root, "", list);
        } else {
            // The raw descriptor text is read with the platform default charset and kept for
            // getDeploymentDescriptor; the XML is then parsed separately.
            InputStreamReader reader = new InputStreamReader(url.openStream());
            try {
                int c;
                StringBuffer sb = new StringBuffer(1024);
                while ((c = reader.read()) != -1) {
                    sb.append((char) c);
                }
                this.deploymentDescriptor = sb.toString();
            } finally {
                reader.close();
            }

            XmlReader xml = XmlReader.open(url, XmlUtil.getDefaultResolver());
            try {
                // The reader consumes elements strictly in sequence: application-name, description
                // group, initialize-in-order, modules, security roles, library-directory and env
                // references, then the closing tag.
                xml.takeStart("application");
                this.applicationName = xml.peekLeaf("application-name");
                Descriptor desc = Descriptor.readDescriptionGroup(xml);
                this.description = desc.getDescription();
                this.displayName = desc.getDisplayName();
                this.smallIcon = desc.getSmallIcon();
                this.largeIcon = desc.getLargeIcon();
                if(xml.atStart("initialize-in-order") ){
                	this.initialize_in_order = Boolean.parseBoolean(xml.peekLeaf("initialize-in-order"));
                }
                while (xml.atStart("module")) {
                    xml.takeStart();
                    J2EEModule mod;
                    if (xml.atStart("connector")) {
                        String file = xml.takeLeaf("connector");
                        String altdd = xml.peekLeaf("alt-dd");
                        mod = new ConnectorModule(this, file, altdd);
                    } else if (xml.atStart("ejb")) {
                        String file = xml.takeLeaf("ejb");
                        String altdd = xml.peekLeaf("alt-dd");
                        mod = new EJBModule(this, file, altdd);
                    } else if (xml.atStart("java")) {
                        String file = xml.takeLeaf("java");
                        String altdd = xml.peekLeaf("alt-dd");
                        mod = new AppClientModule(this, file, altdd);
                    } else if (xml.atStart("web")) {
                        // A web module must give web-uri followed by context-root; the context
                        // root is stored on the module.
                        xml.takeStart("web");
                        String file = xml.takeLeaf("web-uri");
                        String ctxroot = xml.takeLeaf("context-root");
                        xml.takeEnd("web");
                        String altdd = xml.peekLeaf("alt-dd");
                        WebModule wmod = new WebModule(this, file, altdd);
                        wmod.setContextRoot(ctxroot);
                        mod = wmod;
                    } else {
                        // Any module kind other than connector, ejb, java or web stops parsing
                        // with a ScanException.
                        throw new ScanException("Unexpected tag", xml.getLocator());
                    }

                    xml.takeEnd();
                    list.add(mod);
                }
                while (xml.atStart("security-role")) {
                    xml.takeStart();
                    String description = Descriptor.readDescription(xml);
                    String roleName = xml.takeLeaf("role-name");
                    xml.takeEnd();
                    Role role = new Role(roleName);
                    role.setDescription(description);
                    // A later security-role with the same name replaces the earlier one.
                    this.securityRoles.put(roleName, role);
                }

                if (xml.atStart("library-directory")) {
                    this.libraryDirectory = xml.peekLeaf("library-directory");
                } else {
                    this.libraryDirectory = "lib";
                }

                readEnvRef(xml);

                xml.takeEnd("application");
            } finally {
                xml.close();
            }
        }
        // modules is set before addJars because addJars calls getModule(File) to leave module
        // archives off the application loader.
        this.modules = (J2EEModule[]) list.toArray(new J2EEModule[list.size()]);

        addJars(root);
        for (Iterator it = list.iterator(); it.hasNext();) {
            J2EEModule mod = (J2EEModule) it.next();
            String uri = mod.getURI();
            String altdd = mod.getAltDD();
            String filePath = uri.replace('/', File.separatorChar);
            File file = new File(root, filePath);
            // A URI that does not exist under the root but is an absolute path is used as given.
            if ((!file.exists()) && FileUtil.isAbsoluteURI(filePath)) {
            	file = new File(filePath);
            }
            URL altURL = null;
            if (altdd != null && altdd.length() > 0) {
                // alt-dd is resolved against the application root through getResource, i.e. a jar
                // URL or a file URL.
                altURL = getResource(altdd);
            }
            mod.load(file, altURL);
        }
    }

    /**
     * Each kind of reference is read as a run of consecutive elements, and the kinds are taken in
     * this fixed order only.
     */
    private void readEnvRef(XmlReader xml)
        throws IOException, ScanException {
        while (xml.atStart("env-entry")) {
            EnvEntry enventry = new EnvEntry();
            enventry.readXml(xml);
            this.envContext.addNamedObject(enventry);
        }

        while (xml.atStart("ejb-ref")) {
            EjbRef ejbRef = new EjbRef();
            ejbRef.readXml(xml);
            this.envContext.addNamedObject(ejbRef);
        }

        // ejb-local-ref 与 ejb-ref 作同样的处理
        while (xml.atStart("ejb-local-ref")) {
            // Local EJB references are stored as EjbRef entries like remote ones.
            EjbRef ejbRef = new EjbRef();
            ejbRef.readXml(xml);
            this.envContext.addNamedObject(ejbRef);
        }

        while (xml.atStart("resource-ref")) {
            ResourceRef resRef = new ResourceRef();
            resRef.readXml(xml);
            this.envContext.addNamedObject(resRef);
        }
        while (xml.atStart("resource-env-ref")) {
            ResourceEnvRef resEnvRef = new ResourceEnvRef();
            resEnvRef.readXml(xml);
            this.envContext.addNamedObject(resEnvRef);
        }
        while (xml.atStart("message-destination-ref")) {
            MessageDestinationRef mdRef = new MessageDestinationRef();
            mdRef.readXml(xml);
            this.envContext.addNamedObject(mdRef);
        }
        while (xml.atStart("persistence-context-ref")) {
            PersistenceContextRef pRef = new PersistenceContextRef();
            pRef.readXml(xml);
            this.envContext.addNamedObject(pRef);
        }
        while (xml.atStart("persistence-unit-ref")) {
            PersistenceUnitRef puRef = new PersistenceUnitRef();
            puRef.readXml(xml);
            this.envContext.addNamedObject(puRef);
        }
    }
    /**
     * Return the deployed root directory for the application.
     *
     * @return  Directory into which the module files have been installed
     */
    public File getRootDir() {
        File root = this.explodeDir != null ? this.explodeDir : this.sourceFile;
        return root;
    }

    /**
     * Names are built relative to the application root with "/" separators, e.g. "sub/app.war".
     * The library directory and entries whose type cannot be determined are skipped. A directory
     * that is neither a module nor has a META-INF directory is searched recursively.
     */
    private void scanModules(File dir, String baseName, List<J2EEModule> list) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = baseName + f.getName();
                // Only the exact relative name is compared, so "lib" is skipped at the top level
                // but "sub/lib" is not.
                if (name.equals(this.libraryDirectory)) {
                    continue;
                }
                ModuleType type = null;
                try {
                    type = ModuleType.getModuleType(f);
                } catch(InvalidModuleException ex) {
                	continue;
                }
                J2EEModule module = null;
                if (type == ModuleType.RAR) {
                	module = new ConnectorModule(this, name, null);
                } else if (type == ModuleType.EJB) {
                    module = new EJBModule(this, name, null);
                } else if (type == ModuleType.WAR) {
                    module = new WebModule(this, name, null);
                } else if (type == ModuleType.CAR) {
                    module = new AppClientModule(this, name, null);
                }
                if (module != null) {
                    list.add(module);
                } else if (f.isDirectory() && !new File(f, "META-INF").isDirectory()) {
                    scanModules(f, name + "/", list);
                }
            }
        }
    }

    /**
     * Adds to the application loader, in this order: the root, classes, APP-INF/classes, top-level
     * jars that are not modules, jars in the library directory, and APP-INF/lib jars. Each entry
     * also becomes a persistence-unit root.
     */
    private void addJars(File dir)
        throws IOException, ScanException {
        this.loader.addFile(dir);
        this.persistenceLoader.addPersistenceUnitRoot(dir);
        File classes = new File(dir, "classes");
        if (classes.exists()) {
            this.loader.addFile(classes);
            this.persistenceLoader.addPersistenceUnitRoot(classes);
        }

        // 支持APP-INF/classes 和APP-INF/lib。
        classes = new File(dir, "APP-INF/classes");
        if (classes.exists()) {
            this.loader.addFile(classes);
            this.persistenceLoader.addPersistenceUnitRoot(classes);
        }

        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (getModule(f) != null) {
                    continue;
                }
                // The suffix test is case-sensitive, so a file ending in ".JAR" is not added.
                if (f.getName().endsWith(".jar")) {
                    this.loader.addFile(f);
                    this.persistenceLoader.addPersistenceUnitRoot(f);
                }
            }
        }

        String libDirName = libraryDirectory;
        if(libDirName == null) {
            libDirName = "lib";
        }

        // An empty library directory name turns off library-jar loading.
        if (libDirName.length() > 0) {
            File lib = new File(dir, libDirName);
            files = lib.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().endsWith(".jar")) {
                        this.loader.addFile(f);
                        this.persistenceLoader.addPersistenceUnitRoot(f);
                    }
                }
            }
        }

        // APP-INF/lib is scanned separately only when it is not already the library directory, so
        // its jars are not added twice.
        if(!libDirName.equals("APP-INF/lib" ) && !libDirName.equals("APP-INF\\lib")){
            File lib = new File(dir, "APP-INF/lib");
            if (lib.exists()) {
                files = lib.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.getName().endsWith(".jar")) {
                            this.loader.addFile(f);
                            this.persistenceLoader.addPersistenceUnitRoot(f);
                        }
                    }
                }
            }
        }
    }

    public DynamicClassLoader createClassLoader()
        throws ScanException, IOException {
        // Each call returns a new loader marked as an application loader; load() replaces the
        // field with it.
        DynamicClassLoader classLoader = new DynamicClassLoader(Config.getServiceManager());
        //设置 应用类加载器
        classLoader.setAppClassLoader(true );
        
        return classLoader;
    }

    /**
     * The config comes from configPath if one is given, otherwise from META-INF inside the
     * application. A copy saved under installDir replaces it when that copy is newer than a
     * file-based config, or always when the config is inside a jar. Returns null if the chosen URL
     * does not exist.
     */
    private URL getConfigURL()
        throws IOException, ScanException {

        URL url;
        if (this.configPath != null && this.configPath.length() > 0) {
            url = Config.getFile(this.configPath).toURI().toURL();
        } else {
            url = getResource(CONFIG_URI);
        }
        if (this.installDir != null) {
            File file = new File(this.installDir, CONFIG_FILE);
            if (file.exists()) {
                // Only file URLs have a timestamp that can be compared; for jar URLs the saved
                // copy wins whenever it exists.
                if (url.getProtocol().equals("file")) {
                    File f = new File(url.getFile());
                    if (file.lastModified() > f.lastModified()) {
                        url = FileUtil.getFileURL(file);
                    }
                } else {
                    url = FileUtil.getFileURL(file);
                }
            }
        }
        return !FileUtil.exists(url) ? null : url;
    }

    private URL getLifeCycleURL()
        throws IOException, ScanException {

        // Same preference rule as getConfigURL but without a configPath override.
        URL url = getResource(LIFECYCLE_URI);
        if (this.installDir != null) {
            File file = new File(this.installDir, LIFECYCLE_FILE);
            if (file.exists()) {
                if (url.getProtocol().equals("file")) {
                    File f = new File(url.getFile());
                    if (file.lastModified() > f.lastModified()) {
                        url = FileUtil.getFileURL(file);
                    }
                } else {
                    url = FileUtil.getFileURL(file);
                }
            }
        }
        return !FileUtil.exists(url) ? null : url;
    }

    /*
     * 旧版本的配置文件先转换为新格式再读取
     */
    private XmlReader openReader(URL url)
        throws IOException, ScanException {
        // A document with no doctype or with one of the three older public IDs is converted by
        // convertConfig and reopened from memory. The original system id is kept so relative
        // references still resolve.
        XmlReader xr = XmlReader.open(url, XmlUtil.getDefaultResolver());
        Doctype doctype = xr.getDoctype();
        //旧版本的读取版本！
        if (doctype == null || "-//Fensalor//DTD Fensalor Application 2.0//EN".equals(doctype.getPublicID())
            || "-//Fensalor//DTD Fensalor Application 1.2//EN".equals(doctype.getPublicID())
            || "-//Fensalor//DTD Fensalor Application 1.0//EN".equals(doctype.getPublicID())) {
            Reader r = convertConfig(xr);
            InputSource in = new InputSource(r);
            in.setSystemId(url.toString());
            xr.close();
            xr = XmlReader.open(in, XmlUtil.getDefaultResolver());
        }
        return xr;
    }

    // 读取 life cycle 配置
    private void loadLifeCycleConfig()
     throws IOException, ScanException {

         URL url = getLifeCycleURL();
         if (url != null) {
             // The manager is built with the application loader, so load() must create the loader
             // before this runs; startService starts it after the modules.
             this.slcmanager = new ServerLifeCycleManager(url, this.loader);
         }
      }

    private void loadApplicationProperties()
        throws IOException, ScanException {
        URL url = getConfigURL();
        if (url != null) {
            XmlReader xml = openReader(url);
            try {
                xml.takeStart("fensalor-application");
                boolean find = false;
                // Earlier sibling elements are skipped whole until application-properties is
                // reached; if it is missing, the loop ends at the closing tag.
                while (xml.atStart() ) {
                    if(xml.atStart("application-properties")){
                        find = true;
                        break;
                    }
                    xml.skipBranch();
                }
                
                if(find && xml.atStart("application-properties")){
                    xml.takeStart("application-properties");
                    while (xml.atStart("property")) {
                        xml.takeStart();
                        // Each property needs name and value attributes; a repeated name
                        // overwrites the earlier value.
                        String name = xml.takeAttribute("name");
                        String value = xml.takeAttribute("value");
                        this.applicationProperties.put(name, value);
                        xml.takeEnd();
                    }
                    xml.takeEnd("application-properties");
                }
                
                xml.takeEnd("fensalor-application");
            } finally {
                xml.close();
            }
        }
    }
    
    /**
     * With no application config, each module reads its own config file, and a web module's
     * WEB-INF/fensalor-ejb-jar.xml feeds its embedded EJB module.
     */
    private void loadConfig()
        throws IOException, ScanException {

        // The else branch applies when an application config exists. For a standalone module, the
        // module's own config file takes precedence and any embedded module element is skipped.
        // For an EAR, each module element is matched by its uri attribute; an unknown uri is
        // logged and its contents are skipped.
        URL url = getConfigURL();
        if (url == null) {
            for (J2EEModule m : this.modules) {
                url = m.getModuleConfig();
                // Each module reads its own config file only if the module reports one and it
                // exists.
                if (url != null && FileUtil.exists(url)) {
                    m.readModuleConfig(openReader(url));
                }
                if (m instanceof WebModule) {
                    WebModule wm = (WebModule) m;
                    url = wm.getResource("WEB-INF/fensalor-ejb-jar.xml");
                    // The embedded EJB module of a WAR is configured from
                    // WEB-INF/fensalor-ejb-jar.xml when that file exists.
                    if (FileUtil.exists(url)) {
                        wm.getEJBModule()
                            .readModuleConfig(openReader(url));
                    }
                }
            }
        } else {
            XmlReader xml = openReader(url);
            try {
                xml.takeStart("fensalor-application");
                if (this.moduleType != ModuleType.EAR) {
                    assert (this.modules.length == 1);
                    // 如果有独立的配置文件则读取独立配置文件
                    url = this.modules[0].getModuleConfig();
                    if (url != null && FileUtil.exists(url)) {
                        this.modules[0]
                            .readModuleConfig(openReader(url));
                        //兼容application.xml 包含module的写法 ，
                        if (xml.atStart("module")) {
                            xml.takeStart("module");
                            xml.skipBranch();
                            xml.takeEnd("module");
                        }
                    } else if (xml.atStart("module")) {
                        xml.takeStart("module");
                        this.modules[0].readConfig(xml);
                        xml.takeEnd("module");
                    }
                } else {
                    while (xml.atStart("module")) {
                        xml.takeStart("module");
                        String uri = xml.takeAttribute("uri");
                        J2EEModule m = getModule(uri);
                        if (m == null) {
                            this.log.warning(sm.get("MODULE_NOT_FOUND", uri, this.path));
                            while (xml.atStart()) {
                                xml.skipBranch();
                            }
                        } else {
                            url = m.getModuleConfig();
                            if (url != null && FileUtil.exists(url)) {
                                m.readModuleConfig(openReader(url));
                                while (xml.atStart()) {
                                    xml.skipBranch();
                                }
                            } else {
                                m.readConfig(xml);
                            }
                        }
                        xml.takeEnd("module");
                    }
                }
                // Mail sessions and role mappings follow the module elements, the same order
                // writeServerConfig writes them.
                readMailResources(xml);
                readRoleMapper(xml);
                // application-properties was already read by loadApplicationProperties, so here it
                // is only skipped.
                if(xml.atStart("application-properties")){
                    xml.skipBranch();
                }
                xml.takeEnd("fensalor-application");
            } finally {
                xml.close();
            }
        }
    }

    private void readMailResources(XmlReader xml)
        throws IOException, ScanException {
        while (xml.atStart("mail-session")) {
            xml.takeStart("mail-session");
            // The optional description is consumed and discarded.
            xml.peekLeaf("description");
            String jndiName = xml.takeLeaf("jndi-name");
            Properties props = new Properties();
            while (xml.atStart("property")) {
                xml.takeStart();
                String name = xml.takeAttribute("name");
                String value = xml.takeAttribute("value");
                props.put(name, value);
                xml.takeEnd();
            }
            // Properties go into a new JavaMailResource keyed by JNDI name, replacing any earlier
            // one with that name.
            this.mailResources.put(jndiName, new JavaMailResource(jndiName, props));
            xml.takeEnd("mail-session");
        }
    }

    /**
     * realm-name and password-encrypt-transport are optional and read before the roles. Within a
     * security-role, principal and group elements may appear in any order, and the first other
     * element ends that role's list.
     */
    private void readRoleMapper(XmlReader xml)
        throws IOException, ScanException {

        // 读取 realm 名称，后续使用
        this.realmName = xml.peekLeaf("realm-name");
        
        //读取是否加密传输密码
        String value = xml.peekLeaf("password-encrypt-transport");
        if (value != null && value.equalsIgnoreCase("false")) {
            this.isPwdTransEncrypted = false;
        }

        while (xml.atStart("security-role")) {
            xml.takeStart("security-role");
            String roleName = xml.takeLeaf("role-name");
            while (xml.atStart()) {
                if (xml.atStart("principal")) {
                    String userName = xml.takeLeaf("principal");
                    this.roleMapper.addUserMapping(roleName, userName);
                } else if (xml.atStart("group")) {
                    String groupName = xml.takeLeaf("group");
                    this.roleMapper.addGroupMapping(roleName, groupName);
                } else {
                    break;
                }
            }
            xml.takeEnd("security-role");
        }
    }

    /**
     * Rewrites an older config in memory into the current layout. The icon, display-name and
     * description elements are dropped. Each module
     * <module><ejb><ejb-uri>x</ejb-uri>...</ejb></module> becomes <module
     * uri="x"><ejb>...</ejb></module> with alt-dd dropped and the other children copied unchanged.
     */
    private Reader convertConfig(XmlReader xml)
        throws IOException, ScanException {
        CharArrayWriter buffer = new CharArrayWriter();
        XmlWriter out = new XmlWriter(buffer);
        out.writeDocType("fensalor-application", "-//Fensalor//DTD Fensalor Application 4.0//EN",
            "http://www.fensalor.com/dtds/fensalor-application_4_0.dtd");
        out.writeln();

        xml.takeStart("fensalor-application");
        out.writeStartTag("fensalor-application");

        xml.peekLeaf("small-icon");
        xml.peekLeaf("large-icon");
        xml.peekLeaf("display-name");
        xml.peekLeaf("description");
        while (xml.atStart("module")) {
            xml.takeStart("module");
            // The first child names the module kind, and its URI element is that name plus "-uri",
            // e.g. web gives web-uri.
            String tag = xml.takeStart();
            String uri = xml.takeLeaf(tag + "-uri");
            xml.peekLeaf("alt-dd");
            out.writeStartTag("module");
            out.writeAttribute("uri", uri);
            out.writeStartTag(tag);
            while (xml.atStart()) {
                copyBranch(xml, out);
            }
            xml.takeEnd(tag);
            xml.takeEnd("module");
            out.writeEndTag(tag);
            out.writeEndTag("module");
        }
        // Elements after the modules, such as mail sessions and roles, are copied verbatim.
        while (xml.atStart()) {
            copyBranch(xml, out);
        }
        xml.takeEnd("fensalor-application");
        out.writeEndTag("fensalor-application");
        out.flush();
        return new CharArrayReader(buffer.toCharArray());
    }

    /**
     * Copies one element recursively, with its attributes, text and child elements, in document
     * order.
     */
    private void copyBranch(XmlReader xml, XmlWriter out)
        throws IOException, ScanException {
        assert (xml.atStart());
        String tag = xml.takeStart();
        out.writeStartTag(tag);
        if (xml.atAttributes()) {
            Attributes attrs = xml.takeAttributes();
            for (int i=0; i<attrs.getLength(); i++) {
                out.writeAttribute(attrs.getName(i), attrs.getValue(i));
            }
        }
        for (;;) {
            if (xml.atChars(2)) {
                out.writeText(xml.takeChars(2));
            } else if (xml.atStart()) {
                copyBranch(xml, out);
            } else {
                break;
            }
        }
        xml.takeEnd(tag);
        out.writeEndTag(tag);
    }

    /**
     * The config is written in UTF-8 to a temp file, then the old file is deleted and the temp
     * file renamed over it, so a failed write leaves the previous config in place. Without
     * installDir nothing is saved.
     */
    private void saveConfig()
        throws IOException {
        if (this.installDir != null) {
            File tempfile = new File(this.installDir, TEMP_CONFIG_FILE);
            File xmlfile = new File(this.installDir, CONFIG_FILE);
            xmlfile.getParentFile()
                .mkdirs();

            XmlWriter xml = null;
            try {
                xml = new XmlWriter(new OutputStreamWriter(new FileOutputStream(tempfile), "UTF-8"));
                xml.writeXmlDeclaration("UTF-8");
                writeServerConfig(xml);
                xml.close();
            } catch(IOException ex) {
                if (xml != null) {
                    xml.close();
                    tempfile.delete();
                }
                throw ex;
            }
            xmlfile.delete();
            tempfile.renameTo(xmlfile);
        }
    }

    /**
     * 写入服务端 xml 描述文件。
     */
    public void writeServerXml(XmlWriter xml)
        throws IOException {
        writeXml(xml, false);
    }

    /**
     * 写入客户端 xml 描述文件。
     */
    public void writeClientXml(XmlWriter xml)
        throws IOException {
        writeXml(xml, true);
    }

    /**
     * Server output lists every module kind; client output lists only application client modules.
     * The icon element is written only when at least one icon is set.
     */
    private void writeXml(XmlWriter xml, boolean isApp)
        throws IOException {
        xml.writeDocType("application", "-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN",
            "http://java.sun.com/dtd/application_1_3.dtd");
        xml.writeln();
        xml.writeStartTag("application");
        if (this.smallIcon != null || this.largeIcon != null) {
            xml.writeStartTag("icon");
            if (this.smallIcon != null) {
                xml.writeTaggedText("small-icon", this.smallIcon);
            }
            if (this.largeIcon != null) {
                xml.writeTaggedText("large-icon", this.largeIcon);
            }
            xml.writeEndTag("icon");
        }
        if (this.displayName != null) {
            xml.writeTaggedText("display-name", this.displayName);
        }
        if (this.description != null) {
            xml.writeTaggedText("description", this.description);
        }
        for (J2EEModule mod : this.modules) {
            if ( !isApp && mod instanceof ConnectorModule) {
                xml.writeStartTag("module");
                xml.writeTaggedText("connector", mod.getURI());
                if (mod.getAltDD() != null) {
                    xml.writeTaggedText("alt-dd", mod.getAltDD());
                }
                xml.writeEndTag("module");
            } else if ( !isApp && mod instanceof EJBModule) {
                xml.writeStartTag("module");
                xml.writeTaggedText("ejb", mod.getURI());
                if (mod.getAltDD() != null) {
                    xml.writeTaggedText("alt-dd", mod.getAltDD());
                }
                xml.writeEndTag("module");
            } else if ( !isApp && mod instanceof WebModule) {
                xml.writeStartTag("module");
                xml.writeStartTag("web");
                xml.writeTaggedText("web-uri", mod.getURI());
                xml.writeTaggedText("context-root", ((WebModule) mod).getContextRoot());
                xml.writeEndTag("web");
                if (mod.getAltDD() != null) {
                    xml.writeTaggedText("alt-dd", mod.getAltDD());
                }
                xml.writeEndTag("module");
            } else if (mod instanceof AppClientModule) {
                xml.writeStartTag("module");
                xml.writeTaggedText("java", mod.getURI());
                if (mod.getAltDD() != null) {
                    xml.writeTaggedText("alt-dd", mod.getAltDD());
                }
                xml.writeEndTag("module");
            }
        }
        xml.writeEndTag("application");
    }

    /**
     * 写入服务端配置描述。
     */
    public void writeServerConfig(XmlWriter xml)
        throws IOException {
        // Each module gets a module element with its uri attribute, followed by mail sessions and
        // role mappings, the order loadConfig reads back. application-properties is not written.
        xml.writeDocType("fensalor-application", "-//Fensalor//DTD Fensalor Application 4.0//EN",
            "http://www.fensalor.com/dtds/fensalor-application_4_0.dtd");
        xml.writeln();
        xml.writeStartTag("fensalor-application");
        for (J2EEModule mod : this.modules) {
            xml.writeStartTag("module");
            xml.writeAttribute("uri", mod.getURI());
            mod.writeConfig(xml);
            xml.writeEndTag("module");
        }
        writeMailResources(xml);
        writeRoleMapper(xml);
        xml.writeEndTag("fensalor-application");
    }

    /**
     * 写入客户端配置描述。
     */
    public void writeClientConfig(XmlWriter xml)
        throws IOException {
        // Only client modules and mail sessions are written; role mappings are left out.
        xml.writeDocType("fensalor-application", "-//Fensalor//DTD Fensalor Application 4.0//EN",
            "http://www.fensalor.com/dtds/fensalor-application_4_0.dtd");
        xml.writeln();
        xml.writeStartTag("fensalor-application");
        for (J2EEModule mod : this.modules) {
            if (mod instanceof AppClientModule) {
                xml.writeStartTag("module");
                xml.writeAttribute("uri", mod.getURI());
                mod.writeConfig(xml);
                xml.writeEndTag("module");
            }
        }
        writeMailResources(xml);
        xml.writeEndTag("fensalor-application");
    }

    private void writeMailResources(XmlWriter xml)
        throws IOException {
        for (JavaMailResource mail : getMailResources()) {
            xml.writeStartTag("mail-session");
            xml.writeTaggedText("jndi-name", mail.getJndiName());
            Properties props = mail.getMailProperties();
            // Iterates the Properties keys directly, so only entries set on the object itself are
            // written, not defaults.
            for (Enumeration e = props.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                String value = props.getProperty(name);
                xml.writeStartTag("property");
                xml.writeAttribute("name", name);
                xml.writeAttribute("value", value);
                xml.writeEndTag("property");
            }
            xml.writeEndTag("mail-session");
        }
    }

    private void writeRoleMapper(XmlWriter xml)
        throws IOException {
        // Written where readRoleMapper reads them: before the security-role entries.
        if (this.realmName != null) {
            xml.writeTaggedText("realm-name", this.realmName);
        }
        if ( !this.isPwdTransEncrypted) {
            xml.writeTaggedText("password-encrypt-transport", "false");
        }
        // Each mapped principal is written as group or principal according to its type, matching
        // what readRoleMapper reads back.
        for (Iterator it = this.roleMapper.getRoles().iterator(); it.hasNext();) {
            String roleName = (String) it.next();
            xml.writeStartTag("security-role");
            xml.writeTaggedText("role-name", roleName);
            for (Iterator it2 = this.roleMapper.getMappedPrincipals(roleName).iterator(); it2.hasNext();) {
                Principal p = (Principal) it2.next();
                if (p instanceof Group) {
                    xml.writeTaggedText("group", p.getName());
                } else {
                    xml.writeTaggedText("principal", p.getName());
                }
            }
            xml.writeEndTag("security-role");
        }
    }

    /**
     * 清除应用配置信息。
     */
    public void clear() {
        // Resets descriptor data, modules, mail sessions, roles, mappings and cached texts. The
        // persistence loader and JACC policy are released separately in stopApplication before
        // this runs.
        this.smallIcon = null;
        this.largeIcon = null;
        this.displayName = null;
        this.description = null;
        // A load that failed before its loader was made (an unreadable archive) leaves none to close.
        if (this.loader != null) this.loader.exit();
        this.loader = null;
        this.modules = new J2EEModule[0];
        this.mailResources.clear();
        this.securityRoles.clear();
        this.roleMapper.clear();
        this.deploymentDescriptor = null;
        this.deploymentConfigurator = null;
    }

    public File getExplodeDir() {
        // Null unless loadEAR unpacked an archive EAR.
        return this.explodeDir;
    }

    //插件扩展
    public File getExtendDir() {
        return this.extendDir;
    }

    public void setExtendDir(File extendDir) {
        this.extendDir = extendDir;
    }

    public void setGlobalSession(String attr) {
        this.isGlobalSession = Boolean.parseBoolean(attr);
    }

    public boolean isGlobalSession() {
        return this.isGlobalSession;
    }

    /**
     * @param oid the oid to set
     */
    public void setOid(String oid) {
        this.oid = oid;
    }

    /**
     * @return the oid
     */
    public String getOid() {
        return oid;
    }


    /**
     * 返回MBean 的 OID
     * @param module
     * @return
     */
    public String getMxBeanOID(J2EEModule module)
    {
    	// The module type picks the digit: WAR 1, EJB 2, RAR 3, any other 4. A standalone
    	// application always ends with ".1". In an EAR the last part is the 1-based position among
    	// modules of the same type, so with oid "7" the second EJB module gets OID_PREFIX +
    	// "7.2.2". Returns null without an oid or when no module has that URI.
    	String attr = null;
    	String oid = getOid();
    	
    	if (oid != null)
    	{
    		String ending = module.getModuleType() == ModuleType.WAR ? "1" :
    					    (module.getModuleType() == ModuleType.EJB ? "2" :
    					    (module.getModuleType() == ModuleType.RAR ? "3" :"4"));
    		if (this.moduleType != ModuleType.EAR)
    			attr = OID_PREFIX.concat(oid).concat(".").concat(ending).concat(".1");
    		else
    		{
    			int i = 0;
    			for (J2EEModule mod : this.modules)
    			{
    				if (mod.getModuleType() == module.getModuleType())
    				{
    					i++;
    					if (mod.getURI().equals(module.getURI()))
    					{
    						attr = OID_PREFIX.concat(oid).concat(".").concat(ending).concat(".").concat(String.valueOf(i));
    						break;
    					}
    				}
    			}
    		}
    	}
    	return attr;
    }

    // Set the application load sequence on start.
    public void setLoadOn(String loadOnStr) {
    	// Anything that is not an integer, including null, falls back to the default of 50.
    	int result = -1;
        try{
        	result = Integer.parseInt(loadOnStr);
        }catch(NumberFormatException e){
        	result = 50;
        }
        
    	this.loadOn = result;
    }

    private int getLoadOnInt() {
        return this.loadOn;
    }

    public String getLoadOn() {
        // 50 is reported as null, so an explicit 50 cannot be told apart from the default.
        if( this.loadOn == 50) {
            return null;
        } else {
            return Integer.toString(this.loadOn);
        }
    }

    public AppContext getAppContext() {
        return this.appContext;
    }

    public EnvContext getEnvContext() {
        return this.envContext;
    }

    public static Comparator<? super J2EEApplication> getComparator() {
    	if( comparator == null ) {
    		// Orders applications by ascending loadOn, e.g. 10 before 50. Comparing explicitly
    		// instead of subtracting keeps extreme values such as Integer.MIN_VALUE from
    		// overflowing.
    		comparator = new Comparator<J2EEApplication>() {
    			public int compare(J2EEApplication app1, J2EEApplication app2) {
    				int i1 = app1.getLoadOnInt();
    				int i2 = app2.getLoadOnInt();
    				return i1<i2? -1 : i1==i2? 0 : 1;
    			}
    		};
    	}
    	return comparator;
    }

    /**
     * 记录成功初始化的singlton ,之后逆序销毁它们；
     */
     public synchronized void addInitializedSingleton(SingletonContainer container) {
         // Each container is inserted at the head of the list, so the list reads in reverse
         // initialization order; synchronized with destroySingletonEJBs.
         if (this.singletonInitReverseOrder == null) {
             this.singletonInitReverseOrder = Utils.newList();
         }
         this.singletonInitReverseOrder.add(0, container);
     }

     /**
      * Iterates head first, so the last singleton initialized is destroyed first.
      */
     private synchronized void destroySingletonEJBs() {
         if (this.singletonInitReverseOrder != null) {
             for (SingletonContainer c : this.singletonInitReverseOrder) {
                 c.destroyContext();
             }
         }
     }

     // 读取部署包 MANIFEST 中的应用版本，读取不到时返回 null
     private String getFensalorApplcationVersion(String path) {
    	// An archive's manifest is read through JarFile; a directory's is read from
    	// META-INF/MANIFEST.MF. A missing manifest, an unreadable file or any other exception
    	// yields null, which makes makeObjectVersion use the default version.
    	if (null == path) {
         return null;
         }
         
         File f = Config.getFile(path);
         FileInputStream fis = null;
         java.util.jar.Attributes attrs = null;
         Manifest mf = null;
         JarFile jar = null;

         //解析部署包的 META-INF/MANIFEST.MF
         //有些文件是 无 META-INF/MANIFEST.MF的，所以找不到时 返回空
         try {
             if (!f.isDirectory()) { // file or jar
                 jar = new JarFile(f);
                 mf = jar.getManifest();
                 attrs = mf.getMainAttributes();
                 if (null == attrs) {
                    return null;
                 }
                 return attrs.getValue(FENSALOR_APPLICATION_VERSION);
             }

             // directory 扩展模式
             f = new File(f, META_INF_MANIFEST_PATH);
             fis = new FileInputStream(f);
            
             mf = new Manifest(fis);
             attrs = mf.getMainAttributes();

             if (null == attrs) {
                 return null;
              }
             return attrs.getValue(FENSALOR_APPLICATION_VERSION);
         } catch (Exception e) {
             return null;
         } finally {
             // Both the stream and the jar are closed on every path, and close failures are
             // ignored.
             if (null != fis) {
                 try {
                     fis.close();
                 } catch (Exception e) {
                     //ignore ...
                 }
              }
             if (null != jar) {
                 try {
                     jar.close();
                 } catch (Exception e) {
                     // ignore ...
                 }
             }
         }

     }
     
     public String getDeployPolicy(){
    	 return this.deployPolicy;
     }
     public void setDeployPolicy(String policy){
    	 this.deployPolicy = policy;
     }
     
     public Integer getWaitTimeout(){
    	 return this.waitTimeout;
     }
     
     public void setWaitTimeout(Integer wait){
    	 this.waitTimeout = wait;
     }

     /**
      *是否是管控台应用 
      */     
     public boolean isSystemApplication() {
        return systemApplication;
    }

    public void setSystemApplication(boolean systemApplication) {
        this.systemApplication = systemApplication;
    }
    
    /**
     * Replaces the application loader; the next load() creates and assigns a new one.
     */
    public void  setClassLoader(DynamicClassLoader loader){
    	this.loader= loader;
    }
    
    public void initialJACC() 
    throws PolicyContextException,ClassNotFoundException{

    	// getPolicyConfiguration with true discards any existing policy under this application's
    	// name and opens a fresh one, which is committed at once. stopApplication deletes it.
    	PolicyConfigurationFactory factory = PolicyConfigurationFactory.getPolicyConfigurationFactory();
    	
        this.policyConfig = factory.getPolicyConfiguration(this.getName() , true);
    	this.policyConfig.commit();
    		
    	}   

}
