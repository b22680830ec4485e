package com.fensalor.cdi;

/**
 * The CDI deployment of an application.
 */
public class DeploymentImpl {

    public AppArchive getAppBeanDeploymentArchive() {
        return new AppArchive();
    }

    /** The application's bean archive. */
    public static class AppArchive {
        public boolean isAppSupportCDI() {
            return false;
        }
    }
}
