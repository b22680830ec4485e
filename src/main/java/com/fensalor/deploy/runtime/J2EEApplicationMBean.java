/*
 * Exposes a deployed application to management clients. Getters report identity, descriptor text,
 * modules, realm and state. Paired getters and setters carry the editable settings: path, config
 * path, virtual host, allowed and denied hosts, base context, start type and load-on. Role
 * assignment to users and groups, AAR packages, and the start, stop and undeploy operations
 * complete it. Each implementation decides how a call acts.
 */
package com.fensalor.deploy.runtime;

/**
 * The management surface of an application.
 */
public interface J2EEApplicationMBean {

    String getName();

    String getObjectName();

    String getPath();

    void setPath(String path);

    String getConfigPath();

    void setConfigPath(String configPath);

    String getModuleTypeString();

    String getApplicationName();

    String getInformalName();

    String getObjectVersion();

    String getDisplayName();

    String getDescription();

    String getVirtualHost();

    void setVirtualHost(String virtualHost);

    String[] getVirtualHostAlias();

    String getAllowHosts();

    void setAllowHosts(String hosts);

    String getDenyHosts();

    void setDenyHosts(String hosts);

    boolean isCheckHost();

    boolean isAllowHost(String host);

    boolean isDenyHost(String host);

    String getBaseContext();

    void setBaseContext(String baseContext);

    String getStartType();

    void setStartType(String type);

    String getLoadOn();

    void setLoadOn(String loadOn);

    String getDeploymentDescriptor();

    String getDeploymentConfigurator();

    String getServer();

    String[] getModules();

    String getRealmName();

    boolean isPwdTransEncrypted();

    void assignRole(String name, String[] users, String[] groups);

    void unassignRole(String name);

    String[] getAssignedUsers(String name);

    String[] getAssignedGroups(String name);

    String getSpecialType();

    String[] fetchAppAARs();

    boolean addAppAAR(String aarPath);

    boolean delAppAARs(String[] names);

    boolean isSupportCDI();

    int getState();

    void start() throws Exception;

    void stop() throws Exception;

    void undeploy() throws Exception;
}
