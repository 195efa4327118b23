/*
 * Holds a package's name along with its specification and implementation title, version and vendor
 * and its seal base URL. Only the name has a public accessor; the constructor sets every field
 * once.
 */
package org.welrano.bytecode.reflect;

import java.net.URL;

/**
 * A package of classes reflected over by their bytes, as JClass.getPackage returns it.
 */
public class JPackage {
    private final String name;
    final String specTitle, specVersion, specVendor, implTitle, implVersion, implVendor;
    final URL sealBase;

    JPackage(String name, String specTitle, String specVersion, String specVendor, String implTitle,
            String implVersion, String implVendor, URL sealBase) {
        this.name = name;
        this.specTitle = specTitle;
        this.specVersion = specVersion;
        this.specVendor = specVendor;
        this.implTitle = implTitle;
        this.implVersion = implVersion;
        this.implVendor = implVendor;
        this.sealBase = sealBase;
    }

    public String getName() {
        return name;
    }
}
